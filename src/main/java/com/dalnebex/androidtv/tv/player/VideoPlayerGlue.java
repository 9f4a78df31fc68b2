/*
 * Connects the leanback transport controls to the TV playback fragment and player adapter for live
 * and timeshifted TV. The constructor creates each control action once. The leanback callbacks
 * onCreatePrimaryActions and onCreateSecondaryActions store the adapters they receive, and
 * buildActions, updateActions and setTvShow later edit those stored adapters, so those methods may
 * run only after the controls row exists. Remote keys and action clicks mostly open fragment views
 * or call fragment playback methods, while channel and program skipping go to the
 * OnActionClickedListener. A series popup lists already-started episodes fetched from TvDataClient
 * and plays the one chosen.
 */
package com.dalnebex.androidtv.tv.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.PlaybackTransportRowPresenter;

import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class VideoPlayerGlue extends PlaybackTransportControlGlue<PlayerAdapter> {
    private String TAG = "VideoPlayerGlue";

    private final OnActionClickedListener mActionListener;
    /**
     * Sixty thousand milliseconds.
     */
    private static final long ONE_MINNUTE = TimeUnit.SECONDS.toMillis(60);
    private PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;
    private PlaybackControlsRow.SkipNextAction mSkipNextAction;
    private PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private PlaybackControlsRow.RewindAction mRewindAction;
    private ExtendedPlaybackControlRow.LanguageAction mLanguageAction;
    private PlaybackControlsRow.PictureInPictureAction mPipAction;
    private ExtendedPlaybackControlRow.ChannelsAction mChannelGridAction;
    /**
     * Each action is created once in the constructor and reused, because clicks are matched by
     * reference in shouldDispatchAction and dispatchAction.
     */
    private ExtendedPlaybackControlRow.FavoritesAction mFavoritesGridAction;
    private ExtendedPlaybackControlRow.SeriesAction mSeriesAction;

    /**
     * Set by the leanback row-creation callbacks; null until those have run.
     */
    private ArrayObjectAdapter primaryAdapter;
    private ArrayObjectAdapter secondaryAdapter;

    private ExtendedPlayerAdapter mPlayerAdapter;
    private TvPlaybackFragment mPlaybackFragment;
    /**
     * Set after a channel key has switched channel so that the next key skips the overlay shortcut
     * at the top of onKey; cleared only when a key reaches the end of onKey.
     */
    private Boolean mSwitchingChannel = false;

    /**
     * Interface definition for a callback to be invoked when Tv transport control's actions are
     * clicked.
     */
    public interface OnActionClickedListener {
        /**
         * Called when the Next Program action is clicked.
         */
        void onNextProgram();

        /**
         * Called when the Previous Program action is clicked.
         */
        void onPreviousProgram();

        void onNextChannel();

        void onPreviousChannel();
    }

    public VideoPlayerGlue(TvPlaybackFragment playbackFragment, ExtendedPlayerAdapter playerAdapter,
                           OnActionClickedListener actionListener) {
        // The fragment's context is used both for the glue and for building every action, so the
        // fragment must be attached when the glue is built.
        super(playbackFragment.getContext(), playerAdapter);
        mPlayerAdapter = playerAdapter;

        Context context = playbackFragment.getContext();
        // SeekProvider is responsible for providing next/previous positions for the SeekBar.
        setSeekProvider(new ExtendedSeekProvider());

        mActionListener = actionListener;

        mSkipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(context);
        mSkipNextAction = new PlaybackControlsRow.SkipNextAction(context);
        mFastForwardAction = new PlaybackControlsRow.FastForwardAction(context);
        mRewindAction = new PlaybackControlsRow.RewindAction(context);
        mLanguageAction = new ExtendedPlaybackControlRow.LanguageAction(context);
        mPipAction = new PlaybackControlsRow.PictureInPictureAction(context);
        mChannelGridAction = new ExtendedPlaybackControlRow.ChannelsAction(context);
        mFavoritesGridAction = new ExtendedPlaybackControlRow.FavoritesAction(context);
        mSeriesAction = new ExtendedPlaybackControlRow.SeriesAction(context);

        mPlaybackFragment = playbackFragment;
    }

    /**
     * Blocks on network I/O, so it must not run on the main thread, where Android raises
     * NetworkOnMainThreadException. The result is a centre-cropped square of the downloaded image;
     * data that is not an image throws IOException.
     */
    public Drawable drawableFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        Bitmap decoded;
        try {
            connection.connect();
            InputStream input = connection.getInputStream();

            decoded = BitmapFactory.decodeStream(input);
            input.close();
        } finally {
            connection.disconnect();
        }
        if (decoded == null) throw new IOException("Not an image: " + url);
        Bitmap img = getResizedBitmap(decoded);
        Drawable drawable = new BitmapDrawable(Resources.getSystem(), img);
        // A level of 0 with scale factors of 10 is passed to the wrapper, whose getDrawable hands
        // back the wrapped BitmapDrawable.
        ScaleDrawable scaled = new ScaleDrawable(drawable, 0, 10, 10);
        return scaled.getDrawable();
    }

    /**
     * Crops the largest centred square: for a 1920x1080 image the x offset is 960 - 540 = 420 and
     * the result is 1080x1080; a portrait 600x800 image gets y offset 400 - 300 = 100 and a
     * 600x600 square.
     */
    public Bitmap getResizedBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        if (width >= height) {
            return Bitmap.createBitmap(bm, width / 2 - height / 2, 0, height, height);
        } else {
            return Bitmap.createBitmap(bm, 0, height / 2 - width / 2, width, width);
        }
    }

    public void setTvShow(TvShow show, long unixtimestamp) {
        // The adapter receives the show even when it is null, before the subtitle is rebuilt.
        mPlayerAdapter.setTvShow(show, unixtimestamp);

        if (show == null) {
            setSubtitle(null);
        } else {
            StringBuffer subtitle = new StringBuffer();
            // With start text 20:15, name News, season 2 and episode 5 the subtitle becomes "20:15
            // News (<season> 2 | <episode> 5)", using the localized season and episode words.
            subtitle.append(show.StartTimeText + " " + show.Name);
            if (show.Season != null || show.Episode != null)
                subtitle.append(" (");
            if (show.Season != null) {
                subtitle.append(this.getContext().getString(R.string.season) + " " + show.Season + " | ");
            }
            if (show.Episode != null) {
                subtitle.append(this.getContext().getString(R.string.episode) + " " + show.Episode);
            }
            if (show.Season != null || show.Episode != null)
                subtitle.append(")");
            setSubtitle(subtitle);
        }
        // The secondary row is rebuilt because it holds the series action only while the
        // fragment's current show has a SerialID; secondaryAdapter must already be set.
        secondaryAdapter.clear();
        onCreateSecondaryActions(secondaryAdapter);

        // Refreshes duration and progress for the new show through the base glue.
        updateProgress();
    }

    @Override
    protected PlaybackRowPresenter onCreateRowPresenter() {
        // The cast relies on the transport glue's default presenter type.
        PlaybackTransportRowPresenter rowPresenter = (PlaybackTransportRowPresenter) super.onCreateRowPresenter();

        rowPresenter.setSecondaryProgressColor(Color.parseColor("#C0C0C0"));
        return rowPresenter;
    }

    private void showReturnToLiveDialog() {
        // Yes switches the fragment back to live; No has no listener and just closes the dialog.
        DialogInterface.OnClickListener listener = (dialogInterface, i) -> {
            mPlaybackFragment.returnToLive();
        };

        AlertDialog dialog = new AlertDialog.Builder(getContext()).setMessage(getContext().getString(R.string.return_to_live)).setCancelable(true).setPositiveButton(getContext().getString(R.string.yes), listener).setNegativeButton(getContext().getString(R.string.no), null).show();
        TextView textView = dialog.findViewById(android.R.id.message);
        // A measure spec of 0 means unspecified, so the text reports its natural one-line width;
        // 80 pixels of padding are added and the dialog window is sized to that instead of the
        // theme's default width.
        textView.measure(0, 0);
        int message_width = textView.getMeasuredWidth() + 80;
        dialog.getWindow().setLayout(message_width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // While the controls overlay is up, the overlay is shown again to restart its display and
        // the key is passed on unhandled, so leanback can move focus within the controls.
        if (mPlaybackFragment.isControlsOverlayVisible() && !mSwitchingChannel) {
            mPlaybackFragment.showSuperControlsOverlay(true, null);
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            // Up and channel-up both move to the next channel, acting only on the press while
            // consuming both press and release.
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // During timeshift the key asks whether to return to live instead of switching
                    // channel.
                    if (mPlaybackFragment.getPlayerAdapter() instanceof TimeshiftPlayerAdapter) {
                        showReturnToLiveDialog();
                    } else {
                        mActionListener.onNextChannel();
                        mSwitchingChannel = true;
                    }
                }
                return true;
            }
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mPlaybackFragment.getPlayerAdapter() instanceof TimeshiftPlayerAdapter) {
                        showReturnToLiveDialog();
                    } else {
                        mActionListener.onPreviousChannel();
                        mSwitchingChannel = true;
                    }
                }
                return true;
            }
            // Left always consumes the key, opening the program guide on the press.
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mPlaybackFragment.showEpgView();
                }
                return true;
            }
            // Right, centre, menu and bookmark act on the press; their release falls through to
            // clear mSwitchingChannel.
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mPlaybackFragment.showMainMenu();
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mPlaybackFragment.showSuperControlsOverlay(true, false);
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_MENU: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mPlaybackFragment.showTvChannelsView();
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_BOOKMARK: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mPlaybackFragment.showEpgFavoritesView();
                    return true;
                }
                break;
            }
            // Other keys are left unhandled and do not clear mSwitchingChannel.
            default:
                return false;
        }

        mSwitchingChannel = false;
        return false;
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        // Kept so buildActions and updateActions can later change the primary row.
        primaryAdapter = primaryActionsAdapter;
        // The base glue adds play/pause first, so the full row has five entries in the order
        // play/pause, skip previous, rewind, fast forward, skip next.
        super.onCreatePrimaryActions(primaryActionsAdapter);

        // Add custom actions.
        primaryActionsAdapter.add(mSkipPreviousAction);
        primaryActionsAdapter.add(mRewindAction);
        primaryActionsAdapter.add(mFastForwardAction);
        primaryActionsAdapter.add(mSkipNextAction);
    }

    /**
     * The Boolean arguments are unboxed, so none may be null.
     */
    public void buildActions(Boolean playPause, Boolean prevChannel, Boolean rewind, Boolean forward, Boolean nextChannel) {
        // When all five are wanted and the row already holds five entries, the existing row is
        // kept untouched.
        if ((playPause && prevChannel && rewind && forward && nextChannel) && primaryAdapter.size() == 5)
            return;

        if (primaryAdapter != null) {
            // Rebuilding from empty keeps the fixed order play/pause, skip previous, rewind, fast
            // forward, skip next for whichever actions are enabled.
            primaryAdapter.clear();
        }

        if (playPause) {
            super.onCreatePrimaryActions(primaryAdapter);
        }

        if (prevChannel)
            primaryAdapter.add(mSkipPreviousAction);

        if (rewind)
            primaryAdapter.add(mRewindAction);

        if (forward)
            primaryAdapter.add(mFastForwardAction);

        if (nextChannel)
            primaryAdapter.add(mSkipNextAction);
    }

    /**
     * Unlike buildActions this edits the row in place and appends re-enabled actions at the end,
     * so order can drift: turning rewind off and on again in a full row moves it after skip next.
     */
    public void updateActions(Boolean playPause, Boolean prevChannel, Boolean rewind, Boolean forward, Boolean nextChannel) {
        int index = primaryAdapter.indexOf(mSkipPreviousAction);
        if (prevChannel && index == -1) {
            primaryAdapter.add(mSkipPreviousAction);
        }
        else if (!prevChannel && index != -1) {
            primaryAdapter.remove(mSkipPreviousAction);
        }

        index = primaryAdapter.indexOf(mSkipNextAction);
        if (nextChannel && index == -1) {
            primaryAdapter.add(mSkipNextAction);
        }
        else if (!nextChannel && index != -1) {
            primaryAdapter.remove(mSkipNextAction);
        }

        index = primaryAdapter.indexOf(mRewindAction);
        if (rewind && index == -1) {
            primaryAdapter.add(mRewindAction);
        }
        else if (!rewind && index != -1) {
            primaryAdapter.remove(mRewindAction);
        }

        index = primaryAdapter.indexOf(mFastForwardAction);
        if (forward && index == -1) {
            primaryAdapter.add(mFastForwardAction);
        }
        else if (!forward && index != -1) {
            primaryAdapter.remove(mFastForwardAction);
        }

        // The secondary row is rebuilt in full each time so the series action follows the current
        // show.
        secondaryAdapter.clear();
        onCreateSecondaryActions(secondaryAdapter);
    }

    @Override
    protected void onCreateSecondaryActions(ArrayObjectAdapter secondaryActionsAdapter) {
        // The base actions come first, then channel grid, favourites, optional series, language
        // and picture in picture.
        super.onCreateSecondaryActions(secondaryActionsAdapter);

        // Stored for later rebuilds from setTvShow and updateActions.
        secondaryAdapter = secondaryActionsAdapter;
        // Add custom actions.
        secondaryActionsAdapter.add(mChannelGridAction);
        secondaryActionsAdapter.add(mFavoritesGridAction);
        if (mPlaybackFragment.getCurrentTvShow() != null && mPlaybackFragment.getCurrentTvShow().SerialID != null) {
            secondaryActionsAdapter.add(mSeriesAction);
        }
        secondaryActionsAdapter.add(mLanguageAction);
        secondaryActionsAdapter.add(mPipAction);
    }

    @Override
    public void onActionClicked(Action action) {
        // Actions the base glue has no callback for are handled here; play/pause and skip actions
        // go to the base glue, which calls next() and previous().
        if (shouldDispatchAction(action)) {
            dispatchAction(action);
            return;
        }
        // Super class handles play/pause and delegates to next()/previous().
        super.onActionClicked(action);
    }

    // Should dispatch actions that the super class does not supply callbacks for.
    private boolean shouldDispatchAction(Action action) {
        return action == mRewindAction
                || action == mFastForwardAction
                || action == mLanguageAction
                || action == mPipAction
                || action == mChannelGridAction
                || action == mFavoritesGridAction
                || action == mSeriesAction;
    }

    private void dispatchAction(Action action) {
        // The overlay is shown first so it stays visible while the action runs.
        mPlaybackFragment.showSuperControlsOverlay(true, null);
        // Primary actions are handled manually.
        if (action == mRewindAction) {
            mPlaybackFragment.rewind();
        } else if (action == mFastForwardAction) {
            mPlaybackFragment.fastForward();
        } else if (action == mLanguageAction) {
            mPlaybackFragment.showLanguageMenu();
        } else if (action == mPipAction) {
            mPlaybackFragment.enterPictureInPicture();
        } else if (action == mChannelGridAction) {
            mPlaybackFragment.showTvChannelsView();
        } else if (action == mFavoritesGridAction) {
            mPlaybackFragment.showEpgFavoritesView();
        } else if (action == mSeriesAction) {
            mPlaybackFragment.showSuperControlsOverlay(true, false);
            // The focused view becomes the anchor for the popup menu.
            View view = mPlaybackFragment.getActivity().getCurrentFocus();
            showSeriesMenu(mPlaybackFragment.getCurrentTvShow(), view);
        } else if (action instanceof PlaybackControlsRow.MultiAction) {
            PlaybackControlsRow.MultiAction multiAction = (PlaybackControlsRow.MultiAction) action;
            // Advances the action to its next state and refreshes only its cell in the secondary
            // row.
            multiAction.nextIndex();
            // Notify adapter the action changed.
            notifyActionChanged(
                    multiAction, (ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter());
        }
    }

    private void showSeriesMenu(TvShow show, View view) {
        final PopupMenu fpopupMenu = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = fpopupMenu.getMenuInflater();
        inflater.inflate(R.menu.tvshow_menu, fpopupMenu.getMenu());
        // The menu resource is shared with the program guide; its watch-later and play entries are
        // hidden here.
        fpopupMenu.getMenu().findItem(R.id.epgMenuWatchLater).setVisible(false);
        fpopupMenu.getMenu().findItem(R.id.epgMenuPlay).setVisible(false);

        TvShow[] tvShowSeries = {};

        if (show.SerialID != null) {
            fpopupMenu.getMenu().findItem(R.id.epgMenuSeries).setVisible(true);
            // The episodes are fetched synchronously on the calling thread.
            tvShowSeries = TvDataClient.getInstance(getContext()).getTvShowSeries(show.SerialID);
            showSeries(fpopupMenu.getMenu(), tvShowSeries);
        } else {
            fpopupMenu.getMenu().findItem(R.id.epgMenuSeries).setVisible(false);
        }

        final TvShow[] finalAllTvShowSeries = tvShowSeries;
        fpopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only entries added by showSeries qualify: they carry the series item id and a
                // non-zero group id.
                if (item.getItemId() != R.id.epgMenuSeries || item.getGroupId() == Menu.NONE || finalAllTvShowSeries.length <= 0) {
                    return false;
                }

                // The group id of a series entry holds the show id.
                String showId = Integer.toString(item.getGroupId());

                // The show is looked up again by id to get its current start date and channel.
                TvShow series = TvDataClient.getInstance(getContext()).getTvShow(showId, TvDataClient.TvShowDirection.Current);
                if (series == null)
                    return false;

                try {
                    // The start date is parsed in the device's default time zone; only shows that
                    // have already started are played, and a parse failure skips playback
                    // silently.
                    long unix = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(series.StartDate).getTime();
                    if (unix < System.currentTimeMillis()) {
                        // The channel is found by matching EPG channel id; if none matches, null
                        // is passed to play.
                        Channel ch = mPlaybackFragment.getChannels().stream().filter(channel -> channel.EpgChannelID.equals(series.EpgChannelID)).findAny().orElse(null);
                        mPlaybackFragment.play(ch, series, 0, true);
                    }
                } catch (Exception e) {
                }
                // The click is always reported as unhandled.
                return false;
            }
        });

        fpopupMenu.show();
    }

    private void showSeries(Menu rootMenu, TvShow[] tvShows) {
        for (int j = 0; j < tvShows.length; j++) {
            // The show id is stored as the menu group id, so it must be a numeric string within
            // int range or parseInt throws.
            int showid = Integer.parseInt(tvShows[j].ID);

            // Only shows that have already started are listed.
            try {
                // If the start date cannot be parsed the entry is still listed.
                long unixStart = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(tvShows[j].StartDate).getTime();
                if (unixStart > System.currentTimeMillis()) {
                    continue;
                }
            } catch (Exception e) {
            }

            // Episodes with season or episode numbers are labelled with them; others by start date
            // as year-month-day hours:minutes, or by NameWithTime if the date cannot be parsed.
            if (tvShows[j].Season != null || tvShows[j].Episode != null) {
                rootMenu.add(showid, R.id.epgMenuSeries, Menu.NONE, buildSeriesString(tvShows[j]));
            } else {
                try {
                    String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(tvShows[j].StartDate));
                    rootMenu.add(showid, R.id.epgMenuSeries, Menu.NONE, date);
                } catch (Exception e) {
                    rootMenu.add(showid, R.id.epgMenuSeries, Menu.NONE, tvShows[j].NameWithTime);
                }
            }
        }
    }

    /**
     * Same text as the subtitle's bracketed part, without brackets; empty when both season and
     * episode are null.
     */
    private String buildSeriesString(TvShow show) {
        StringBuffer subtitle = new StringBuffer();
        if (show.Season != null) {
            subtitle.append(this.getContext().getString(R.string.season) + " " + show.Season + " | ");
        }
        if (show.Episode != null) {
            subtitle.append(this.getContext().getString(R.string.episode) + " " + show.Episode);
        }
        return subtitle.toString();
    }

    private void notifyActionChanged(PlaybackControlsRow.MultiAction action, ArrayObjectAdapter adapter) {
        if (adapter != null) {
            int index = adapter.indexOf(action);
            if (index >= 0) {
                // Notifies just this one item so only that cell is rebound.
                adapter.notifyArrayItemRangeChanged(index, 1);
            }
        }
    }

    public void updateProgress() {
        // Makes the base glue re-read duration from the player adapter and redraw the progress
        // bar.
        super.onUpdateDuration();
    }

    @Override
    public void next() {
        // The skip actions move between programs, not channels; channel changes come from keys in
        // onKey.
        mActionListener.onNextProgram();
    }

    @Override
    public void previous() {
        mActionListener.onPreviousProgram();
    }
}
