/*
 * Shows a full-screen popup menu with Play and Watch Later buttons for one programme guide entry
 * and passes the choice to the given listener. The favourite state is read once when the dialog is
 * built, and the favourite button's label and the value passed to onFavorite both come from it.
 * Each button closes the window after calling the listener.
 */
package com.dalnebex.androidtv.tv.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.adapters.EpgItemActionEventListener;
import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;

public class EpgContextDialog {

    private TvPlaybackFragment mTvPlaybackFragment;
    private PopupWindow mWindow;
    View mContextPopupView;
    private EpgItemActionEventListener mContextMenuEventListener;

    public EpgContextDialog(TvPlaybackFragment parent, String epgId, Boolean allowFavorite, EpgItemActionEventListener contextMenuEventListener){
        mTvPlaybackFragment = parent;
        mContextMenuEventListener = contextMenuEventListener;
        mContextPopupView = LayoutInflater.from(mTvPlaybackFragment.getContext()).inflate(R.layout.epg_context_layout, null);
        mWindow = new PopupWindow(mContextPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        // One listener is shared by both buttons: the focused button gets the overlay colour as
        // its background, and losing focus clears the background.
        android.view.View.OnFocusChangeListener onFocusChangeListener = new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundColor(ContextCompat.getColor(mTvPlaybackFragment.getContext(), R.color.overlay_background));
                }
                else {
                    v.setBackground(null);
                }
            }
        };


        View buttonPlay = mContextPopupView.findViewById(R.id.buttonPlay);
        buttonPlay.setOnClickListener(v->{
            mContextMenuEventListener.onPlay();
            mWindow.dismiss();
        });
        buttonPlay.setOnFocusChangeListener(onFocusChangeListener);

        // Read once here; the label and the click value below use this value, not any later state.
        Boolean isEpgFavorite = TvDataClient.getInstance(mTvPlaybackFragment.getContext()).isEpgFavorite(epgId);
        View buttonFavorite = mContextPopupView.findViewById(R.id.buttonFavorite);
        // Hiding the button leaves its label and click listener set up.
        if(!allowFavorite){
            buttonFavorite.setVisibility(View.GONE);
        }
        if (!isEpgFavorite)
            ((Button)buttonFavorite).setText(mTvPlaybackFragment.getText(R.string.watch_later));
        else
            ((Button)buttonFavorite).setText(mTvPlaybackFragment.getText(R.string.remove_watch_later));

        buttonFavorite.setOnClickListener(v->{
            // Passes the opposite of the state read at construction: a non-favourite entry asks to
            // be added, a favourite one to be removed.
            mContextMenuEventListener.onFavorite(!isEpgFavorite);
            mWindow.dismiss();
        });
        buttonFavorite.setOnFocusChangeListener(onFocusChangeListener);
    }

    public  void ShowDialog(){
        mWindow.setFocusable(true);
        mWindow.update();
        mWindow.setAnimationStyle(R.style.TvChannelsAnimation);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window is anchored to its own content view.
        mWindow.showAsDropDown(mContextPopupView);
    }

    public PopupWindow getDialogView(){
        return mWindow;
    }
}
