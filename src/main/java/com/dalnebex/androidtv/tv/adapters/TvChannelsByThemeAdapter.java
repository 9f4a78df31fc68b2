/*
 * Shows the dialog's channel grid as large tiles in a RecyclerView, where null entries become
 * hidden, unfocusable gaps and tiles are fully opaque only when their channel carries the dialog's
 * selected theme. Focusing a tile stores its channel, show text view and progress bar in shared
 * fields and posts a delayed UpdateTvShowTask. That task reads those fields to show the channel's
 * current programme and how far it has run. Losing focus cancels the task and clears the tile. A
 * click plays the channel and closes the popup, a long press opens a channel menu, and the
 * bookmark key toggles the favourite flag through TvDataClient.
 */
package com.dalnebex.androidtv.tv.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.ui.dialogs.ChannelsDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class TvChannelsByThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ChannelsDialog mChannelsDialog;
    private TvDataClient mTvDataClient;
    private PopupWindow mPopupWindow;

    /**
     * Channel of the focused tile, set on focus gain and read by UpdateTvShowTask when it runs.
     */
    protected Channel mSelectedChannel;
    /**
     * Text view and progress bar of the focused tile; the update task writes into these, not into
     * any holder it is given.
     */
    private TextView mSelectedTvShowTextView;
    private ProgressBar mSelectedProgressBar;
    /**
     * Created with the no-argument constructor, so it uses the Looper of the thread that builds
     * the adapter, and posted tasks run on that thread.
     */
    private final Handler mTvShowUpdateHandler = new Handler();
    private Runnable mTvShowLoadTask;
    private int selectedPosition = -1; // Brak wybranego elementu

    public TvChannelsByThemeAdapter(ChannelsDialog channelsDialog, PopupWindow popupWindow)
    {
        super();
        this.mChannelsDialog = channelsDialog;
        this.mPopupWindow = popupWindow;
        // Taken once, so posting and removeCallbacks always refer to the same Runnable instance.
        mTvShowLoadTask = getTvShowUpdateTask();
    }

    protected Runnable getTvShowUpdateTask() {
        return new UpdateTvShowTask();
    }

    /**
     * Read from the dialog on every call, so item count and bound entries follow whatever list the
     * dialog holds at that moment.
     */
    private ArrayList<Channel> getChannels() {

        return mChannelsDialog.getChannelsGrid();
    }

    /**
     * viewType is ignored: every holder uses the same large tile layout and the dialog's context.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view =inflater.inflate(R.layout.channel_item_view_large, viewGroup, false);
        return new ChannelsByThemeViewHolder(mChannelsDialog.getContext(), view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        ChannelsByThemeViewHolder holder = (ChannelsByThemeViewHolder) viewHolder;

        // A null entry is a gap in the grid. It is made unfocusable and hidden, so a holder that
        // showed a channel before shows none of it, and gets no logo, alpha or listeners.
        if (getChannels().get(position) == null) {

            viewHolder.itemView.setFocusable(false);
            viewHolder.itemView.setVisibility(View.INVISIBLE);
            holder.Channel = null;

            return;
        }

        viewHolder.itemView.setFocusable(true);
        viewHolder.itemView.setVisibility(View.VISIBLE);
        holder.Channel = getChannels().get(position);

        // The logo is loaded with Glide, which falls back to the android_48dp drawable when
        // loading fails and caches both source and resized images on disk.
        RequestBuilder<Drawable> requestBuilder = Glide.with(mChannelsDialog.getContext())
                .load(getChannels().get(position).LogoUri)
                .apply(RequestOptions.errorOf(mChannelsDialog.getContext().getResources().getDrawable(R.drawable.android_48dp, null)))
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        requestBuilder.into(holder.mchannelLogoImageView);

        // Compares theme IDs with the selected theme's ID unboxed. Example: selected theme 7 and
        // channel themes {3, 7} give alpha 1.0; themes {3} give 0.5.
        if(holder.Channel != null && Arrays.stream(holder.Channel.Themes).anyMatch(themeToCheck -> themeToCheck.ID == mChannelsDialog.getThemeSelected().ID.intValue())) {
            viewHolder.itemView.setAlpha(1.0f);
        } else {
            viewHolder.itemView.setAlpha(0.5f);
        }

        if (!holder.Channel.IsAvailable)
            holder.mLockImageView.setVisibility(View.VISIBLE);
        else
            holder.mLockImageView.setVisibility(View.GONE);

        if (holder.Channel.IsFavorite) {
            holder.mFavoriteImageView.setVisibility(View.VISIBLE);
        } else {
            holder.mFavoriteImageView.setVisibility(View.GONE);
        }

        // Acts only on key down, so the matching key up does not toggle again; returning false
        // leaves the event to normal handling.
        viewHolder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BOOKMARK) {
                    setFavorite(holder);
                }
            }
            return false;
        });

        // Uses the position captured when this holder was bound to pick the channel to play.
        viewHolder.itemView.setOnClickListener(v -> {
            mChannelsDialog.play(getChannels().get(position), true);
            mPopupWindow.dismiss();
        });

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so no click follows it.
                showChannelMenu(holder, holder.Channel);
                return true;
            }
        });

        viewHolder.itemView.setOnFocusChangeListener((view, hasFocus) -> {

            if (hasFocus) {

                if (mSelectedChannel != getChannels().get(position))
                    mSelectedChannel = getChannels().get(position);

                mSelectedTvShowTextView = holder.tvShowTextView;
                mSelectedProgressBar = holder.progressBar;
                // Removing before posting leaves at most one pending run, 200 ms after the last
                // focus gain. Example: focus moving from A to B within 100 ms loads only B's show.
                mTvShowUpdateHandler.removeCallbacks(mTvShowLoadTask);
                mTvShowUpdateHandler.postDelayed(mTvShowLoadTask, 200);

                view.setBackgroundColor(ContextCompat.getColor(mChannelsDialog.getContext(), R.color.overlay_background));

                // Tells the dialog that the channel grid, not the theme list, now holds focus.
                mChannelsDialog.setTvChannelsWithThemesFocusedView(ChannelsDialog.TvChannelsWithThemesViews.CHANNELS_VIEW);

            } else {
                // On focus loss the pending task is cancelled and the show text and progress bar
                // are cleared, since the task fills them only for the focused item.
                mTvShowUpdateHandler.removeCallbacks(mTvShowLoadTask);
                view.setBackground(null);

                if (holder.tvShowTextView != null)
                    holder.tvShowTextView.setText("");

                if (holder.progressBar != null)
                    holder.progressBar.setVisibility(View.INVISIBLE);
            }

        });

    }

    /**
     * Builds the per-channel popup with the favourite item checked to match the channel and the
     * theme and change-position items removed. Play closes the dialog and starts playback through
     * the playback fragment, and EPG opens the EPG dialog for the channel ID. Favourite toggles
     * the flag through setFavorite.
     */
    public void showChannelMenu(final ChannelsByThemeViewHolder channelView, final Channel channel) {

        PopupMenu popupMenu = new PopupMenu(mChannelsDialog.getContext(), channelView.itemView);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.channel_menu, popupMenu.getMenu());

        popupMenu.getMenu().findItem(R.id.channelMenuFavorite).setChecked(channel.IsFavorite);

        popupMenu.getMenu().removeItem(R.id.channelMenuThemes);
        popupMenu.getMenu().removeItem(R.id.channelMenuChangePosition);

        popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.channelMenuPlay:
                        mChannelsDialog.dismissDialog();
                        mChannelsDialog.getTvPlaybackFragment().play(channel, null, true);

                        break;
                    case R.id.channelMenuEpg:

                        mChannelsDialog.getTvPlaybackFragment().getEpgDialog().ShowDialog(channel.ID);
                        break;
                    case R.id.channelMenuFavorite:
                        setFavorite(channelView);

                        // Favourite returns false; every other item, including any unmatched one,
                        // returns true.
                        return false;
                }

                return true;
            }

        });

        popupMenu.show();
    }

    /**
     * Reads the current flag to choose between removing and adding the channel in TvDataClient,
     * and updates the star icon to match. It then flips the flag on the shared Channel object and
     * asks the dialog to refresh its channels.
     */
    private void setFavorite(ChannelsByThemeViewHolder channelView) {
        if (channelView.Channel.IsFavorite) {
            TvDataClient.getInstance(mChannelsDialog.getContext()).removeChannelFromFavorites(channelView.Channel.ID);
            channelView.mFavoriteImageView.setVisibility(View.GONE);
        }
        else {
            TvDataClient.getInstance(mChannelsDialog.getContext()).addChannelToFavorites(channelView.Channel.ID);
            channelView.mFavoriteImageView.setVisibility(View.VISIBLE);
        }

        // The flip must come after the branch above, which relies on the old value.
        channelView.Channel.IsFavorite = !channelView.Channel.IsFavorite;

        mChannelsDialog.updateChannels();
    }


    @Override
    public int getItemCount() {

        // Null gaps count as items, so this is the full grid size.
        return getChannels().size();
    }

    public class ChannelsByThemeViewHolder extends RecyclerView.ViewHolder {

        /**
         * Null when the bound grid entry is a gap.
         */
        public Channel Channel;
        public int ThemeId;

        private final ImageView mchannelLogoImageView;
        private final ImageView mLockImageView;
        private final ImageView mFavoriteImageView;
        private final TextView tvShowTextView;
        private final ProgressBar progressBar;

        public ChannelsByThemeViewHolder(Context context, View view) {
            super(view);
            mchannelLogoImageView = view.findViewById(R.id.channelLogoImageView);
            mLockImageView = view.findViewById(R.id.lockImageView);
            mFavoriteImageView = view.findViewById(R.id.favoriteImageView);
            tvShowTextView = view.findViewById(R.id.tvShowTextView);
            progressBar = view.findViewById(R.id.tv_channel_progressBar);
        }
    }

    /**
     * Relies on a focus gain having set mSelectedChannel, mSelectedTvShowTextView and
     * mSelectedProgressBar before it runs.
     */
    private class UpdateTvShowTask implements Runnable {

        @Override
        public void run() {

            // Looks up the show airing now by the channel's EPG ID.
            TvShow currentTvShow = TvDataClient.getInstance(mChannelsDialog.getContext()).getCurrentTvShows(mSelectedChannel.EpgChannelID);

            // With no show or no start time, nothing is written, so the text and bar stay as the
            // last focus loss left them.
            if (currentTvShow != null && currentTvShow.UnixStartDate != null) {

                mSelectedTvShowTextView.setText(currentTvShow.StartTimeText + " " + currentTvShow.Name);
                // Divided by 1000 so the current time is in Unix seconds, like the show's start
                // and end times.
                Long nowInSeconds = System.currentTimeMillis() / 1000;
                Long diff = nowInSeconds - currentTvShow.UnixStartDate;
                Long diffEnd = currentTvShow.UnixEndDate - currentTvShow.UnixStartDate;

                // Elapsed seconds times 100 divided by the show length (at least 1 s), in long
                // arithmetic. Example: a 3600 s show started 900 s ago gives 90000 / 3600 = 25.
                Integer progressPercent = (int) (diff * 100 / Math.max(diffEnd, 1));

                mSelectedProgressBar.setProgress(progressPercent);
                mSelectedProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
