/*
 * Shows a popup list of channels with logos and a lock icon on unavailable ones; clicking a row
 * plays its channel and closes the popup. When a row gains focus, the shared
 * mSelectedTvShowTextView and mSelectedProgressBar fields point at that row's views, and
 * UpdateTvShowTask is scheduled 200 ms later. The task looks up the current show of
 * mSelectedChannel and writes its start time, name and progress into those views. Losing focus
 * cancels the pending task and clears the row's text and bar.
 */
package com.dalnebex.androidtv.tv.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;

import java.util.ArrayList;

public class TvChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Posts and cancels the single mTvShowLoadTask, so at most one lookup is pending.
     */
    private final Handler mTvShowUpdateHandler = new Handler();
    private final Drawable mDefaultCardImage;
    protected Channel mSelectedChannel;
    private int selectedPosition = -1;
    private TvPlaybackFragment mPlaybackFragment;
    private ArrayList<Channel> mChannels;
    private PopupWindow mPopupWindow;
    /**
     * Point at the focused row's views; the task writes into whichever row they point at when it
     * runs.
     */
    private TextView mSelectedTvShowTextView;
    private ProgressBar mSelectedProgressBar;
    private Runnable mTvShowLoadTask;

    public TvChannelsAdapter(TvPlaybackFragment playbackFragment, ArrayList<Channel> channels, PopupWindow popupWindow) {
        this.mPlaybackFragment = playbackFragment;
        this.mChannels = channels;
        this.mPopupWindow = popupWindow;
        mDefaultCardImage = playbackFragment.getResources().getDrawable(R.drawable.android_48dp, null);
        // Built once through getTvShowUpdateTask, which a subclass can override to supply another
        // task.
        mTvShowLoadTask = getTvShowUpdateTask();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_item_view_large, parent, false);
        return new ChannelViewHolder(mPlaybackFragment.getContext(), itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            ChannelViewHolder channelHolder = (ChannelViewHolder) holder;

            // DiskCacheStrategy.ALL keeps both the original and the resized logo on disk.
            Glide.with(mPlaybackFragment)
                    .load(mChannels.get(position).LogoUri)
                    .apply(RequestOptions.errorOf(mDefaultCardImage))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(channelHolder.mchannelLogoImageView);

            if (!mChannels.get(position).IsAvailable)
                channelHolder.mLockImageView.setVisibility(View.VISIBLE);
            else
                channelHolder.mLockImageView.setVisibility(View.INVISIBLE);

            // Highlights the row at selectedPosition when it is bound.
            if (selectedPosition == position)
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mPlaybackFragment.getContext(), R.color.overlay_background));
            else
                holder.itemView.setBackground(null);

            holder.itemView.setOnClickListener(view -> {
                mPlaybackFragment.play(mChannels.get(position), null, true);
                mPopupWindow.dismiss();
            });

            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    if (mSelectedChannel != mChannels.get(position))
                        mSelectedChannel = mChannels.get(position);
                    mSelectedTvShowTextView = channelHolder.tvShowTextView;
                    mSelectedProgressBar = channelHolder.progressBar;
                    mTvShowUpdateHandler.removeCallbacks(mTvShowLoadTask);
                    // The 200 ms delay acts as a debounce: focus passing quickly over rows
                    // restarts it, so only the row where focus stays gets a lookup.
                    mTvShowUpdateHandler.postDelayed(mTvShowLoadTask, 200);
                    view.setBackgroundColor(ContextCompat.getColor(mPlaybackFragment.getContext(), R.color.overlay_background));
                } else {
                    view.setBackground(null);
                    // Leaving a row cancels the pending lookup, clears its show text and hides its
                    // bar, so only the focused row shows them.
                    mTvShowUpdateHandler.removeCallbacks(mTvShowLoadTask);
                    if (channelHolder.tvShowTextView != null)
                        channelHolder.tvShowTextView.setText("");
                    if (channelHolder.progressBar != null)
                        channelHolder.progressBar.setVisibility(View.INVISIBLE);
                }
            });
            channelHolder.channel = mChannels.get(position);
        }
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mchannelLogoImageView;
        private final ImageView mLockImageView;
        private final TextView tvShowTextView;
        private final ProgressBar progressBar;
        public Channel channel;

        public ChannelViewHolder(Context context, View itemView) {
            super(itemView);
            mchannelLogoImageView = itemView.findViewById(R.id.channelLogoImageView);
            mLockImageView = itemView.findViewById(R.id.lockImageView);
            tvShowTextView = itemView.findViewById(R.id.tvShowTextView);
            progressBar = itemView.findViewById(R.id.tv_channel_progressBar);
        }
    }

    private class UpdateTvShowTask implements Runnable {
        @Override
        public void run() {
            // Reads mSelectedChannel when the task runs, which is the last row focused.
            TvShow currentTvShow = TvDataClient.getInstance(mPlaybackFragment.getContext()).getCurrentTvShows(mSelectedChannel.EpgChannelID);
            // With no show or no start time, the row keeps the empty text and hidden bar left by
            // the focus-out path.
            if (currentTvShow != null && currentTvShow.UnixStartDate != null) {
                mSelectedTvShowTextView.setText(currentTvShow.StartTimeText + " " + currentTvShow.Name);
                // Progress is a percentage using long division by the length, at least 1 s. A show
                // 3600 s long and 900 s in gives 900 * 100 / 3600 = 25.
                Long currentSeconds = (System.currentTimeMillis() / 1000) - currentTvShow.UnixStartDate;
                Long TvShowLength = (currentTvShow.UnixEndDate - currentTvShow.UnixStartDate);
                // Math.max keeps the divisor at least 1, so a show whose end equals its start
                // divides by 1 and not by zero.
                Integer progress = (int) (currentSeconds * 100 / Math.max(TvShowLength, 1));
                mSelectedProgressBar.setProgress(progress);
                mSelectedProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Protected so a subclass can return a different Runnable; the constructor stores its result
     * in mTvShowLoadTask.
     */
    protected Runnable getTvShowUpdateTask() {
        return new TvChannelsAdapter.UpdateTvShowTask();
    }
}
