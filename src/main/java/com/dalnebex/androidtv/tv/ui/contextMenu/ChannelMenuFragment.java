/*
 * Builds a Leanback guided-step menu for one channel with three rows: play, favorites, and a row
 * whose description is the channel's own description text. The two-argument constructor supplies
 * the playback fragment and channel. When the fragment was created without a channel,
 * onCreateActions removes it instead of building rows. The background is the standard guided-step
 * background layout with its drawable cleared.
 */
package com.dalnebex.androidtv.tv.ui.contextMenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;
import com.dalnebex.medialibrary.R;

import java.util.List;

public class ChannelMenuFragment extends GuidedStepSupportFragment {

    private TvPlaybackFragment mPlaybackFragment;
    private Channel mChannel;
    /**
     * Row ids given to the actions in onCreateActions.
     */
    private static final int PLAY = 1;
    private static final int ADD_REMOVE_FAVORITE = 2;
    private static final int DESCRIPTION = 3;

    /**
     * Only for the system's recreation of the fragment, which brings no channel: onCreateActions
     * then closes the menu.
     */
    public ChannelMenuFragment() {
    }

    public ChannelMenuFragment(TvPlaybackFragment playbackFragment, Channel channel) {
        mPlaybackFragment = playbackFragment;
        mChannel = channel;
    }


    @Override
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View background = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
        // Collapses any open sub-action list whenever the background view is created.
        super.collapseSubActions();
        background.setBackground(null);
        return background;
    }


    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        if (mChannel == null) {
            // The removal is committed asynchronously, so the return is what keeps the code below
            // from reading the null channel.
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        actions.add(new GuidedAction.Builder(getContext())
                .id(PLAY)
                .title(getString(com.dalnebex.androidtv.penkitvinput.R.string.play))
                .build());
        actions.add(new GuidedAction.Builder(getContext())
                .id(ADD_REMOVE_FAVORITE)
                .title(getString(com.dalnebex.androidtv.penkitvinput.R.string.favorites))
                .description("aaaaaaaaa")
                .build());

        actions.add(new GuidedAction.Builder(getContext())
                .id(DESCRIPTION)
                .title(getString(com.dalnebex.androidtv.penkitvinput.R.string.choose_channels_description))
                .description(mChannel.Description)
                .build());

    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // Reports every sub-action click as handled without acting on it.
        return true;
    }


}
