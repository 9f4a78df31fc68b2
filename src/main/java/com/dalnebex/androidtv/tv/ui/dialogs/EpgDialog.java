/*
 * Holds the programme guide popup, in a TV form or a mobile form that differ in layout. The
 * constructor inflates the layout once, through getPopupView, builds the window, sets the grid's
 * adapter and fades in the background; the mobile form also gets a list scrolled to the current
 * channel. ShowDialog scrolls to a channel and shows the window, and closing the window by any
 * path ends the adapter's position-change mode.
 */
package com.dalnebex.androidtv.tv.ui.dialogs;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.adapters.EpgChannelsAdapter;
import com.dalnebex.androidtv.tv.adapters.MobileEpgChannelAdapter;
import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;

public class EpgDialog {

    public enum Type {TV, MOBILE}
    private TvPlaybackFragment mTvPlaybackFragment;
    private View mPopupView;

    protected PopupWindow epgPopupWindow;
    private Type mFormType;

    protected VerticalGridView mChannelsGridView;

    public EpgDialog(TvPlaybackFragment parent, Type formType) {
        mTvPlaybackFragment = parent;
        mFormType = formType;
        epgPopupWindow = new PopupWindow(getPopupView(),
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams. MATCH_PARENT);
        // Both layouts are expected to contain this grid, as it is looked up for either form.
        mChannelsGridView = getPopupView().findViewById(R.id.channelsVerticalGridView);
        mChannelsGridView.setAdapter(new EpgChannelsAdapter(this, epgPopupWindow));
        setEpgGridTransparency(70);

        if (mFormType == Type.MOBILE) {
            // Only the mobile layout is searched for this list, which gets its own adapter and a
            // linear layout.
            RecyclerView recyclerView = getPopupView().findViewById(R.id.channelsRecyclerView);
            recyclerView.setAdapter(new MobileEpgChannelAdapter(this, epgPopupWindow));
            recyclerView.setLayoutManager(new LinearLayoutManager(mTvPlaybackFragment.getContext()));
            Channel ch = mTvPlaybackFragment.getChannels().stream().filter(c -> mTvPlaybackFragment.getCurrentChannel().ID.equals(c.ID)).findAny().orElse(null);
            // Falls back to position 0 when the current channel's ID is not in the fragment's
            // list.
            recyclerView.scrollToPosition(ch == null ? 0 : mTvPlaybackFragment.getChannels().indexOf(ch));
        }

        // Runs on every dismissal, whether by hideEpgWindow, by ShowDialog closing an open window,
        // or by the window itself.
        epgPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                exitChannelPositionChangeMode();
            }
        });
    }

    public void exitChannelPositionChangeMode() {
        // The cast assumes the grid's adapter is the EpgChannelsAdapter set in the constructor.
        if (mChannelsGridView.getAdapter() != null) {
            ((EpgChannelsAdapter)mChannelsGridView.getAdapter()).exitChangePoisitionMode();
        }
    }

    /**
     * Inflates on the first call only and returns the same view afterwards, so the window, the
     * grid and the background animation all share one view.
     */
    public View getPopupView() {
        if ((mPopupView == null) && (mFormType == Type.TV)) {
            mPopupView = LayoutInflater.from(mTvPlaybackFragment.getContext()).inflate(R.layout.epg_grid_layout, null);
        }

        if ((mPopupView == null) && (mFormType == Type.MOBILE)) {
            mPopupView = LayoutInflater.from(mTvPlaybackFragment.getContext()).inflate(R.layout.epg_grid_layout_mobile, null);
        }
        return mPopupView;
    }

    public void ShowDialog() {
        // An open window is closed first, so showing again starts from a fresh show call.
        if (epgPopupWindow != null && epgPopupWindow.isShowing()) epgPopupWindow.dismiss();
        // Matches the current channel by ID, not by reference, and passes null when no channel in
        // the list has that ID.
        Channel ch = mTvPlaybackFragment.getChannels().stream().filter(c -> mTvPlaybackFragment.getCurrentChannel().ID.equals(c.ID)).findAny().orElse(null);
        if (ch != null) {

            ShowDialog(ch.ID);
        } else {
            ShowDialog(null);
        }
    }

    public void ShowDialog(Integer channelId) {

        // A null ID matches no channel, so the grid is neither scrolled nor focused.
        Channel channel = mTvPlaybackFragment.getChannels().stream().filter(c -> c.ID.equals(channelId)).findAny().orElse(null);
        if (channel != null) {
            mChannelsGridView.scrollToPosition(mTvPlaybackFragment.getChannels().indexOf(channel));
            mChannelsGridView.requestFocus();
        }

        epgPopupWindow.setFocusable(true);
        epgPopupWindow.setAnimationStyle(R.style.TvChannelsAnimation);
        epgPopupWindow.showAsDropDown(getPopupView());
        epgPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        epgPopupWindow.update();
    }

    /**
     * Fades the popup background over 500 ms: 70 goes from the background30 colour to
     * background70, and 30 the other way. Any other value leaves both colours 0, so the animation
     * runs from 0 to 0.
     */
    public void setEpgGridTransparency(int transparency) {
        int colorFrom = 0;
        int colorTo = 0;
        if (transparency == 30) {
            colorFrom = mTvPlaybackFragment.getResources().getColor(R.color.epg_window_background70);
            colorTo = mTvPlaybackFragment.getResources().getColor(R.color.epg_window_background30);
        }
        if (transparency == 70) {
            colorFrom = mTvPlaybackFragment.getResources().getColor(R.color.epg_window_background30);
            colorTo = mTvPlaybackFragment.getResources().getColor(R.color.epg_window_background70);
        }

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(500);

        // Each animation frame sets the background of the shared popup view to the colour in
        // between.
        colorAnimation.addUpdateListener(animator -> getPopupView().setBackgroundColor((int) animator.getAnimatedValue()));

        colorAnimation.start();
    }

    public TvPlaybackFragment getTvPlaybackFragment() {
        return mTvPlaybackFragment;
    }

    /**
     * Returns true only if a showing window was dismissed, so a caller can tell whether this call
     * had an effect.
     */
    public boolean hideEpgWindow(){
        if(epgPopupWindow != null && epgPopupWindow.isShowing()) {
            epgPopupWindow.dismiss();
            return true;
        }
        return false;
    }

    public void updateChannels() {
        // Rebinds the grid from the adapter's data; it does not reload any channels.
        mChannelsGridView.getAdapter().notifyDataSetChanged();
    }
}
