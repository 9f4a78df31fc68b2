/*
 * Shows the channel list of a touch popup and loads the programme guide of the focused channel
 * into a second list in the same popup. Binding a row while mPosition is still -1 selects that
 * channel and schedules a load, and later focus changes go through changeChannel. changeChannel
 * either clears the guide and schedules a load for a new channel, or scrolls the guide to the
 * current show when the same channel is focused again. The load task fetches shows on a pool
 * thread, marks each change of day with an empty TvShow, and hands the list back on the UI thread.
 * Those steps share mHandler, mLoadTask, mSelectedChannel and mTvShowsArray.
 */
package com.dalnebex.androidtv.tv.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.ui.dialogs.EpgDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MobileEpgChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so every instance shares it: set true by each constructor and false once a load
     * result for the selected channel reaches the UI thread. While true, changeChannel schedules
     * loads with no delay instead of 500 ms.
     */
    protected static Boolean firstOpen;
    long doubleTouchStartTime;
    private static final String TAG = "EpgChannelsAdapter";
    private final Drawable mDefaultCardImage;
    private final Handler mHandler = new Handler();
    /**
     * Stays -1 until a row gains focus. onBindViewHolder uses -1 to start the first load, and the
     * key listener compares it with the first and last index to wrap the list.
     */
    protected int mPosition = -1;
    /**
     * The channel whose guide is shown or loading, compared by reference in changeChannel and in
     * the load result to drop results for another channel.
     */
    protected Channel mSelectedChannel;
    protected EpgDialog mEpgDialog;
    protected PopupWindow mPopupWindow;
    /**
     * One Runnable instance, so removeCallbacks in startTvShowsLoadTimer can cancel a pending post
     * before the next one.
     */
    protected Runnable mLoadTask;
    /**
     * One pool for all programme loads of this adapter.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    protected RelativeLayout mTvShowsLayout;
    protected RecyclerView TvShowsGridView;
    /**
     * Null until the first load result arrives; it holds the empty TvShow day separators as well
     * as real shows.
     */
    protected ArrayList<TvShow> mTvShowsArray;

    /**
     * Looks up the guide views by id in the popup's content view, so the popup must already have
     * that content view.
     */
    public MobileEpgChannelAdapter(EpgDialog epgDialog, PopupWindow popupWindow) {
        firstOpen = true;
        this.mEpgDialog = epgDialog;
        this.mPopupWindow = popupWindow;
        mDefaultCardImage = epgDialog.getTvPlaybackFragment().getResources().getDrawable(R.drawable.android_48dp, null);
        mTvShowsLayout = mPopupWindow.getContentView().findViewById(R.id.tvshowsLayout);
        TvShowsGridView = mPopupWindow.getContentView().findViewById(R.id.tvShowsRecyclerView);
        TvShowsGridView.setLayoutManager(new LinearLayoutManager(mEpgDialog.getTvPlaybackFragment().getContext()));
        mLoadTask = new MobileUpdateTvShowsTask();

        RecyclerView recyclerView = mPopupWindow.getContentView().findViewById(R.id.channelsRecyclerView);

        // Any scroll of the channel list clears the focus held inside it, which removes a row's
        // highlight through its focus listener.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                recyclerView.clearFocus();
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_mobile_item_view, parent, false);
        // A focusable-in-touch-mode view takes focus on its first tap instead of clicking. So the
        // first tap selects a channel and loads its guide through the focus listener, and a second
        // tap plays it.
        itemView.setFocusableInTouchMode(true);
        return new ChannelViewHolder(mEpgDialog.getTvPlaybackFragment().getContext(), itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // getItemViewType is not overridden here, so it returns 0 and every row takes this branch.
        if (holder.getItemViewType() == 0) {
            ChannelViewHolder channelHolder = (ChannelViewHolder) holder;

            // Shows mDefaultCardImage when the logo fails to load.
            Glide.with(mEpgDialog.getTvPlaybackFragment())
                    .load(mEpgDialog.getTvPlaybackFragment().getChannels().get(position).LogoUri)
                    .apply(RequestOptions.errorOf(mDefaultCardImage))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(channelHolder.mchannelLogoImageView);

            if (!mEpgDialog.getTvPlaybackFragment().getChannels().get(position).IsAvailable)
                channelHolder.mLockImageView.setVisibility(View.VISIBLE);
            else
                channelHolder.mLockImageView.setVisibility(View.INVISIBLE);
            // Listeners are set again on each bind, so they capture the position this holder now
            // shows.
            SetListeners(holder, position);
            // While nothing has been focused, each bound row becomes the selected channel,
            // schedules an immediate load and asks for focus. removeCallbacks in
            // startTvShowsLoadTimer leaves only the latest of these posts pending.
            if (mPosition == -1) {
                mSelectedChannel = mEpgDialog.getTvPlaybackFragment().getChannels().get(position);
                startTvShowsLoadTimer(0);
                holder.itemView.requestFocus();
            }
            channelHolder.channel = mEpgDialog.getTvPlaybackFragment().getChannels().get(position);
        }
    }

    /**
     * Clicking plays the row's channel and closes the popup, the key listener wraps the list at
     * both ends, and focus drives changeChannel and the highlight.
     */
    public void SetListeners(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setOnClickListener(view -> {
            mEpgDialog.getTvPlaybackFragment().play(mEpgDialog.getTvPlaybackFragment().getChannels().get(position), null, true);
            mPopupWindow.dismiss();
        });

        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            RecyclerView recyclerView = mPopupWindow.getContentView().findViewById(R.id.channelsRecyclerView);
            // On the first row, UP scrolls to the last row; on the last row, DOWN scrolls to the
            // first. Only ACTION_DOWN counts, so one press scrolls once, and returning false
            // leaves the key to normal focus handling.
            if (mPosition == 0 && keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                recyclerView.scrollToPosition(getItemCount() - 1);
            } else if (mPosition == (getItemCount() - 1) && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                recyclerView.scrollToPosition(0);
            }
            return false;
        });

        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                changeChannel(position);
                v.setBackgroundColor(ContextCompat.getColor(mEpgDialog.getTvPlaybackFragment().getContext(), R.color.overlay_background));
            } else
                v.setBackground(null);
        });
    }

    /**
     * Channels are compared by reference. A different channel clears the guide and the day label,
     * shows its name and schedules a load. The same channel only scrolls the loaded guide.
     */
    private void changeChannel(int position) {
        mPosition = position;
        if (mSelectedChannel != mEpgDialog.getTvPlaybackFragment().getChannels().get(position)) {
            // An adapter with a null list and no channel empties the guide until the new result
            // arrives.
            TvShowsGridView.setAdapter(new EpgTvShowsAdapter(mEpgDialog, null, null, mPopupWindow));
            ((TextView) mPopupWindow.getContentView().findViewById(R.id.mobileDayTextView)).setText(null);
            mSelectedChannel = mEpgDialog.getTvPlaybackFragment().getChannels().get(position);
            ((TextView) mPopupWindow.getContentView().findViewById(R.id.channelTextView)).setText(mEpgDialog.getTvPlaybackFragment().getChannels().get(position).FullName);
            // A channel with EpgChannelID 0 or null gets no load, so the list stays on the empty
            // adapter set above.
            if (mSelectedChannel.EpgChannelID != null && mSelectedChannel.EpgChannelID != 0) {
                // After the first load, a 500 ms delay acts as a debounce: moving quickly across
                // rows restarts the timer, so only the channel where focus rests is loaded.
                startTvShowsLoadTimer(firstOpen ? 0 : 500);
                mTvShowsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Show times are compared in Unix seconds.
            long currentTimestamp = System.currentTimeMillis() / 1000;

            // mTvShowsArray is null before the first load. The catch absorbs that, and the list is
            // then simply not scrolled. Without a current show the show airing now is the target.
            try {
                // Day separators have a null ID, so the ID check skips them.
                TvShow tvShow = mTvShowsArray.stream()
                        .filter(show -> show.ID != null && ((mEpgDialog.getTvPlaybackFragment().getCurrentTvShow() != null && show.ID.equals(mEpgDialog.getTvPlaybackFragment().getCurrentTvShow().ID)) || (show.UnixStartDate < currentTimestamp && show.UnixEndDate > currentTimestamp)))
                        .findAny()
                        .orElse(null);
                if (tvShow != null) {
                    TvShowsGridView.scrollToPosition(mTvShowsArray.indexOf(tvShow));
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public int getItemCount() {
        return mEpgDialog.getTvPlaybackFragment().getChannels().size();
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mchannelLogoImageView;
        public Channel channel;
        private final ImageView mLockImageView;

        public ChannelViewHolder(Context context, View itemView) {
            super(itemView);
            mchannelLogoImageView = itemView.findViewById(R.id.channelLogoImageView);
            mLockImageView = itemView.findViewById(R.id.lockImageView);
        }
    }

    /**
     * Shows the progress bar, which the load result hides again, then replaces any pending load
     * with one delayed by delayMs.
     */
    protected void startTvShowsLoadTimer(long delayMs) {
        mPopupWindow.getContentView().findViewById(R.id.epgLoadingProgressBar).setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mLoadTask);
        mHandler.postDelayed(mLoadTask, delayMs);
    }

    /**
     * Runs on mHandler and only hands the fetch to mExecutor, so the handler thread does not wait
     * on the network.
     */
    private class MobileUpdateTvShowsTask implements Runnable {
        @Override
        public void run() {
            // The fetch runs off the UI thread, for the channel selected now. All view changes go
            // back through runOnUiThread.
            Channel channel = mSelectedChannel;
            mExecutor.execute(new Runnable() {
                public void run() {
                    long currentTimestamp = System.currentTimeMillis() / 1000;
                    // The window runs from 1,209,600 s (14 days) before now to the same span after
                    // now.
                    long start = ((System.currentTimeMillis() / 1000) - (86400 * 14));
                    long end = ((System.currentTimeMillis() / 1000) + (86400 * 14));
                    TvDataClient tvDataClient = TvDataClient.getInstance(mEpgDialog.getTvPlaybackFragment().getContext());
                    // A blocking fetch on a pool thread, keyed by the channel's EpgChannelID as a
                    // string.
                    TvShow[] currentTvShows = tvDataClient.getTvShows(String.valueOf(channel.EpgChannelID), start, end);
                    // A new list is filled here and handed over on the UI thread.
                    ArrayList<TvShow> tvShowsArray = new ArrayList<>();
                    // If the fetch returns null, reading its length throws and the catch leaves
                    // the list empty.
                    try {
                        for (int i = 0; i < currentTvShows.length; i++) {
                            tvShowsArray.add(currentTvShows[i]);
                            // Each show is compared with the next one's start day, so the last
                            // show has no successor to check. Start times are in seconds, so they
                            // are multiplied by 1000 for Calendar. Shows starting at 23:30 and
                            // 00:15 the next day get one separator between them.
                            if ((currentTvShows.length - 1) > i) {
                                Calendar calendarFirst = Calendar.getInstance();
                                calendarFirst.setTimeInMillis(currentTvShows[i].UnixStartDate * 1000);
                                Calendar calendarSecond = Calendar.getInstance();
                                calendarSecond.setTimeInMillis(currentTvShows[i + 1].UnixStartDate * 1000);
                                // an empty show marks the boundary between two days
                                if (compareDay(calendarFirst, calendarSecond) != 0) {
                                    tvShowsArray.add(new TvShow());
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // Views may only be changed on the UI thread, so the result is applied there.
                    mEpgDialog.getTvPlaybackFragment().getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // A late result for a channel no longer selected is dropped.
                            if (channel != mSelectedChannel) return;
                            mTvShowsArray = tvShowsArray;
                            // An empty result keeps the guide already shown, such as the empty one
                            // set by changeChannel.
                            if (mTvShowsArray != null && mTvShowsArray.size() != 0) {
                                TvShowsGridView.setAdapter(new EpgTvShowsAdapter(mEpgDialog, mTvShowsArray, mSelectedChannel, mPopupWindow));
                                mTvShowsLayout.setVisibility(View.VISIBLE);
                            }
                            if (mTvShowsArray != null && mTvShowsArray.size() != 0) {
                                try {
                                    synchronized (this) {
                                        // The target is the fragment's current show by ID, or else
                                        // any show airing now.
                                        TvShow tvShow = mTvShowsArray.stream()
                                                .filter(show -> show != null && show.ID != null && ((mEpgDialog.getTvPlaybackFragment().getCurrentTvShow() != null && show.ID.equals(mEpgDialog.getTvPlaybackFragment().getCurrentTvShow().ID)) || (show.UnixStartDate < currentTimestamp && show.UnixEndDate > currentTimestamp)))
                                                .findAny()
                                                .orElse(null);
                                        if (tvShow != null) {
                                            TvShowsGridView.scrollToPosition(mTvShowsArray.indexOf(tvShow));
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTimeInMillis(tvShow.UnixStartDate * 1000);
                                            TextView dayTextView = mPopupWindow.getContentView().findViewById(R.id.mobileDayTextView);
                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE");
                                            // The day label is the full weekday name in the
                                            // default locale, then a comma and the day of month.
                                            dayTextView.setText(simpleDateFormat.format(calendar.getTime()) + ", " + calendar.get(Calendar.DAY_OF_MONTH));
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            // A result dropped for a stale channel returns above, so the bar stays
                            // visible and firstOpen stays true until the selected channel's result
                            // arrives.
                            mPopupWindow.getContentView().findViewById(R.id.epgLoadingProgressBar).setVisibility(View.INVISIBLE);
                            firstOpen = false;
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns 0 for the same calendar day. Otherwise year, month and day are compared one by one:
     * -2 when each field of the first is at least the second's, else 1. Jan 5 against Jan 3 of one
     * year gives -2, while Feb 1 against Jan 31 gives 1 because 1 < 31. The loader only tests for
     * 0.
     */
    public int compareDay(Calendar calendarFirst, Calendar calendarSecond) {
        int yearFirst = calendarFirst.get(Calendar.YEAR);
        int monthFirst = calendarFirst.get(Calendar.MONTH);
        int dayFirst = calendarFirst.get(Calendar.DAY_OF_MONTH);

        int yearSecond = calendarSecond.get(Calendar.YEAR);
        int monthSecond = calendarSecond.get(Calendar.MONTH);
        int daySecond = calendarSecond.get(Calendar.DAY_OF_MONTH);

        if (yearFirst == yearSecond && monthFirst == monthSecond && dayFirst == daySecond) {
            return 0;
        } else if (yearFirst >= yearSecond && monthFirst >= monthSecond && dayFirst >= daySecond) {
            return -2;
        } else
            return 1;
    }
}
