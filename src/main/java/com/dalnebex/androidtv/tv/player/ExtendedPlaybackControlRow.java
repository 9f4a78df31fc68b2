/*
 * Defines the Leanback playback actions used by the player: series, favorites, channels, menu,
 * language and guide. Each action sets an icon, a label and a remote-control key code from the
 * given Context. It also provides a helper that rescales a bitmap drawable. The actions hold no
 * state beyond what Action stores, so they can be created freely for each row.
 */
package com.dalnebex.androidtv.tv.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.PlaybackControlsRow;

import com.dalnebex.androidtv.penkitvinput.R;

public class ExtendedPlaybackControlRow extends PlaybackControlsRow {
    public static class SeriesAction extends Action {
        public SeriesAction(Context context) {
            // Every action in this class passes this same id, so getId() alone cannot tell them
            // apart. Compare them by class instead.
            super(2131296565L);

            setIcon(context.getDrawable(R.drawable.list96));
            setLabel1(context.getString(R.string.all_series));
            // GuideAction registers the same key code.
            addKeyCode(KeyEvent.KEYCODE_GUIDE);
        }
    }

    public static class FavoritesAction extends Action {
        public FavoritesAction(Context context) {
            super(2131296565L);

            setIcon(context.getDrawable(R.drawable.favorite96));
            setLabel1(context.getString(R.string.favorites));
            addKeyCode(KeyEvent.KEYCODE_BOOKMARK);
        }
    }

    public static class ChannelsAction extends Action {
        public ChannelsAction(Context context) {
            super(2131296565L);

            setIcon(context.getDrawable(R.drawable.channel_list));
            setLabel1(context.getString(R.string.channels));
            // MenuAction registers this same key code as well.
            addKeyCode(KeyEvent.KEYCODE_MENU);
        }
    }

    public static class MenuAction extends Action {
        public MenuAction(Context context) {
            super(2131296565L);

            setIcon(context.getDrawable(R.drawable.menu_64));
            setLabel1(context.getString(R.string.menu));
            addKeyCode(KeyEvent.KEYCODE_MENU);
        }
    }

    public static class LanguageAction extends Action {
        public LanguageAction(Context context) {
            super(2131296565L);

            setIcon(context.getDrawable(R.drawable.lang));
            setLabel1(context.getString(R.string.language_settings));
            // This is the dedicated language-switch key, so no other action here competes for it.
            addKeyCode(KeyEvent.KEYCODE_LANGUAGE_SWITCH);
        }
    }

    public static class GuideAction extends Action {
        public GuideAction(Context context) {
            super(2131296565L);

            setIcon(context.getDrawable(R.drawable.menu_64));
            setLabel1(context.getString(com.dalnebex.medialibrary.R.string.epg_title));
            addKeyCode(KeyEvent.KEYCODE_GUIDE);
        }
    }

    public static class Resizer {
        /**
         * Scales to exactly width by height, ignoring aspect ratio. For example, a 96x96 icon
         * resized to 48x32 is squashed vertically. The false filter flag gives nearest-neighbour
         * sampling.
         */
        public static Drawable resize(Context context, Drawable image, int width, int height) {
            // The drawable must be bitmap-backed; a vector or other drawable type throws
            // ClassCastException here.
            Bitmap b = ((BitmapDrawable)image).getBitmap();
            Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
            return new BitmapDrawable(context.getResources(), bitmapResized);
        }
    }
}
