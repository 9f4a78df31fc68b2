/*
 * Shows the channel column of an EPG popup and loads the schedule for whichever channel has focus.
 * Channels come from the playback fragment on every call and are filtered by the chosen theme.
 * When an item gains focus it becomes the selected channel, and a delayed task posted on a Handler
 * fetches that channel's shows on a thread pool. The results are handed back on the UI thread, and
 * any result for a channel no longer selected is dropped. A change-position mode lets the user
 * move a channel with the D-pad: each focus move swaps the channel with the one that just lost
 * focus, and leaving the mode saves the order through the fragment.
 */
package com.dalnebex.androidtv.tv.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.Theme;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.ui.dialogs.EpgDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class EpgChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "EpgChannelsAdapter";
    /**
     * Created with no Looper argument, so it posts to the thread that builds the adapter; the
     * delayed schedule load runs there.
     */
    private final Handler mHandler = new Handler();
    private final Drawable mDefaultCardImage;
    /**
     * The channel whose schedule is shown. Click and long click act on this channel, not on the
     * holder's own channel, so they target the item last focused outside change-position mode.
     */
    protected Channel mSelectedChannel;
    /**
     * Schedule of the selected channel, including the empty separator entries between days. It
     * stays null until the first load delivers.
     */
    protected ArrayList<TvShow> mTvShowsArray;
    /**
     * Adapter position drawn with the overlay background when bound; -1 highlights nothing.
     */
    protected int selectedPosition = -1;
    protected PopupWindow mPopupWindow;
    /**
     * Kept as one instance so startTvShowsLoadTimer can cancel the pending run by reference before
     * posting again.
     */
    protected Runnable mLoadTask;
    // One pool for all schedule loads of this adapter.
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    /**
     * Adapter position of the item that last gained focus; used for wrap-around scrolling and by
     * loadTvShows.
     */
    protected int mPosition = -1;
    protected EpgDialog mEpgDialog;
    protected RelativeLayout mTvShowsLayout;
    protected RecyclerView tvShowsGridView;

    /**
     * Static, so it is shared by every instance. Each constructor resets it to true, and the first
     * delivered load sets it to false, which makes only the first load after opening skip the 500
     * ms delay.
     */
    protected static Boolean firstOpen;

    /**
     * -1 shows all channels, 0 only favorites, a positive value only channels carrying that theme
     * id.
     */
    protected int selectedThemeId = -1;

    /**
     * The popup's content view must already be set, because the schedule layout and grid are
     * looked up in it here.
     */
    public EpgChannelsAdapter(EpgDialog epgDialog, PopupWindow popupWindow) {
        firstOpen = true;
        mEpgDialog = epgDialog;
        mPopupWindow = popupWindow;
        mDefaultCardImage = epgDialog.getTvPlaybackFragment().getResources().getDrawable(R.drawable.android_48dp, null);

        mLoadTask = new UpdateTvShowsTask();

        mTvShowsLayout = mPopupWindow.getContentView().findViewById(R.id.tvshowsLayout);
        tvShowsGridView = mPopupWindow.getContentView().findViewById(R.id.tvShowsVerticalGridView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_item_view, parent, false);
        return new ChannelViewHolder(mEpgDialog.getTvPlaybackFragment().getContext(), view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getItemViewType is not overridden, so every item has type 0 and this branch always runs.
        if (holder.getItemViewType() == 0) {
            ChannelViewHolder h = (ChannelViewHolder) holder;
            Glide.with(mEpgDialog.getTvPlaybackFragment())
                    .load(getChannels().get(position).LogoUri)
                    .apply(RequestOptions.errorOf(mDefaultCardImage))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(h.mchannelLogoImageView);

            if (!getChannels().get(position).IsAvailable) {
                h.mLockImageView.setVisibility(View.VISIBLE);
            } else {
                h.mLockImageView.setVisibility(View.GONE);
            }

            if (getChannels().get(position).IsFavorite) {
                h.mFavoriteImageView.setVisibility(View.VISIBLE);
            } else {
                h.mFavoriteImageView.setVisibility(View.INVISIBLE);
            }

            // A recycled view still carries the previous item's background, so the else branch
            // clears it.
            if (selectedPosition == position) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mEpgDialog.getTvPlaybackFragment().getContext(), R.color.overlay_background));
            } else {
                holder.itemView.setBackground(null);
            }
            SetListeners(holder, position);
            // The holder's channel is what favorite toggling and position swapping read later, so
            // it must match the bound position.
            h.channel = getChannels().get(position);
        }
    }

    /**
     * Reached by the bookmark key. It writes the favorite change through TvDataClient first, then
     * mirrors it on the channel object and its icon. After that it has the fragment reload its
     * channels and refreshes the channels dialog.
     */
    private void setFavorite(ChannelViewHolder holder) {
        if (holder.channel.IsFavorite) {
            TvDataClient.getInstance(mEpgDialog.getTvPlaybackFragment().getContext()).removeChannelFromFavorites(holder.channel.ID);
            holder.channel.IsFavorite = false;
            holder.mFavoriteImageView.setVisibility(View.GONE);
        } else {
            TvDataClient.getInstance(mEpgDialog.getTvPlaybackFragment().getContext()).addChannelToFavorites(holder.channel.ID);
            holder.channel.IsFavorite = true;
            holder.mFavoriteImageView.setVisibility(View.VISIBLE);
        }

        mEpgDialog.getTvPlaybackFragment().ReloadChannels();
        mEpgDialog.getTvPlaybackFragment().updateChannelsDialog();
        notifyItemChanged(selectedPosition);
    }

    /**
     * The item that last lost focus, recorded by the focus listener; swapViews swaps the newly
     * focused item with it.
     */
    private RecyclerView.ViewHolder mOldViewHolder;
    private int mOldPosition;

    /**
     * The position argument is captured by every listener, so it stays the bind-time position
     * until the item is bound again; swapViews keeps views and positions aligned by not notifying
     * the adapter.
     */
    public void SetListeners(RecyclerView.ViewHolder holder, int position) {
        ChannelViewHolder h = (ChannelViewHolder) holder;

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The menu is suppressed while moving a channel, so the theme filter cannot change
                // during a move.
                if (!mChangePositionMode) showChannelMenu(view, mSelectedChannel);
                return true;
            }
        });

        // In change-position mode a click ends the move and saves it; otherwise it plays the
        // selected channel and closes the popup.
        holder.itemView.setOnClickListener(view -> {
            if (mChangePositionMode) {
                switchChangePositionMode(view, h.channel.ID, position);
            } else {
                mEpgDialog.getTvPlaybackFragment().play(mSelectedChannel, null, true);
                mPopupWindow.dismiss();
            }

        });

        holder.itemView.setOnKeyListener(( v,  keyCode,  event) -> {
            // Only key-down events are handled, so each press acts once rather than on both down
            // and up.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

            // Wrap around at the ends of the channel list
            VerticalGridView verticalGridView = mPopupWindow.getContentView().findViewById(R.id.channelsVerticalGridView);

            // With 20 channels, DOWN on position 19 scrolls to 0 and UP on position 0 scrolls to
            // 19. This is disabled while moving a channel so a move cannot jump across the list.
            if (mPosition == 0 && keyCode == KeyEvent.KEYCODE_DPAD_UP && !mChangePositionMode) {
                verticalGridView.scrollToPosition(getItemCount() - 1);
            } else if (mPosition == getItemCount() - 1 && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !mChangePositionMode) {
                verticalGridView.scrollToPosition(0);
            }

            if (keyCode == KeyEvent.KEYCODE_BOOKMARK) {
                setFavorite(h);
            }

            // Returning false lets the normal focus search still process the key after the scroll.
            return false;
        });

        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            // Losing focus only records this item; the swap needs it as the other side when the
            // next item gains focus, so it relies on the losing view's callback running first.
            if (!hasFocus) {
                view.setBackground(null);
                mOldViewHolder = holder;
                mOldPosition = position;
                return;
            }

            mPosition = position;
            // Schedules are not loaded while moving a channel, so mSelectedChannel keeps the
            // channel chosen before the move.
            if (!mChangePositionMode) loadTvShows();
            if (!mChangePositionMode) {
                view.setBackgroundColor(ContextCompat.getColor(mEpgDialog.getTvPlaybackFragment().getContext(), R.color.overlay_background));
            } else {
                view.setBackground(getContext().getDrawable(R.drawable.back));
            }

            // Example: focus moves from position 3 to 4 in move mode; position 3 was recorded on
            // focus loss, so channels 4 and 3 swap and the moved channel follows the focus down.
            if (mChangePositionMode) {
                swapViews(holder, mPosition);
            }
        });
    }

    /**
     * Swaps the two entries in the list getChannels returns, then rebinds logo, lock and favorite
     * icons on both holders directly instead of notifying the adapter. Without a theme filter that
     * list is the fragment's list unfiltered, and the menu only offers change-position mode when
     * selectedThemeId is -1.
     */
    private void swapViews(RecyclerView.ViewHolder newH, int newPosition) {
        Collections.swap(getChannels(), newPosition, mOldPosition);
        ChannelViewHolder oldH = (ChannelViewHolder) mOldViewHolder;

        Glide.with(mEpgDialog.getTvPlaybackFragment())
                .load(getChannels().get(mOldPosition).LogoUri)
                .apply(RequestOptions.errorOf(mDefaultCardImage))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(oldH.mchannelLogoImageView);

        if (!getChannels().get(mOldPosition).IsAvailable) {
            oldH.mLockImageView.setVisibility(View.VISIBLE);
        } else {
            oldH.mLockImageView.setVisibility(View.GONE);
        }

        if (getChannels().get(mOldPosition).IsFavorite) {
            oldH.mFavoriteImageView.setVisibility(View.VISIBLE);
        } else {
            oldH.mFavoriteImageView.setVisibility(View.INVISIBLE);
        }

        ChannelViewHolder newChannelH = (ChannelViewHolder) newH;

        Glide.with(mEpgDialog.getTvPlaybackFragment())
                .load(getChannels().get(newPosition).LogoUri)
                .apply(RequestOptions.errorOf(mDefaultCardImage))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(newChannelH.mchannelLogoImageView);

        if (!getChannels().get(newPosition).IsAvailable) {
            newChannelH.mLockImageView.setVisibility(View.VISIBLE);
        } else {
            newChannelH.mLockImageView.setVisibility(View.GONE);
        }

        if (getChannels().get(newPosition).IsFavorite) {
            newChannelH.mFavoriteImageView.setVisibility(View.VISIBLE);
        } else {
            newChannelH.mFavoriteImageView.setVisibility(View.INVISIBLE);
        }

        // The holders' channel fields are swapped last so that each holder refers to the channel
        // it now shows.
        Channel t =  oldH.channel;
        oldH.channel = newChannelH.channel;
        newChannelH.channel = t;
    }

    private boolean mChangePositionMode = false;

    public void exitChangePoisitionMode() {
        mChangePositionMode = false;
    }

    private void loadTvShows() {
        // Channels are compared by reference; filtered lists hold the same Channel objects as the
        // fragment's list, so refocusing the same channel takes the else branch.
        if (mSelectedChannel != getChannels().get(mPosition)) {
            // The grid gets an empty adapter right away, so the old channel's shows are not shown
            // while the new load is pending.
            tvShowsGridView.setAdapter(new EpgTvShowsAdapter(mEpgDialog, null, null, mPopupWindow));
            ((TextView) mPopupWindow.getContentView().findViewById(R.id.dayTextView)).setText(null);
            mSelectedChannel = getChannels().get(mPosition);
            ((TextView) mPopupWindow.getContentView().findViewById(R.id.channelTextView)).
                    setText(getChannels().get(mPosition).FullName);

            // Channels with EpgChannelID 0 or null have no schedule; the schedule panel is hidden
            // for them.
            if (mSelectedChannel.EpgChannelID != null && mSelectedChannel.EpgChannelID != 0) {
                // The 500 ms delay with cancel-and-repost means fast scrolling loads only the
                // channel selected when the delay expires.
                startTvShowsLoadTimer(firstOpen ? 0 : 500);
                mTvShowsLayout.setVisibility(View.VISIBLE);
            } else {
                mTvShowsLayout.setVisibility(View.INVISIBLE);
            }

        } else {
            // For the same channel, it scrolls back to the show that is playing or airing now. Any
            // exception, such as mTvShowsArray still being null before a load has delivered, is
            // swallowed.
            long now = System.currentTimeMillis() / 1000;
            try {
                TvShow tvShow = mTvShowsArray.stream().filter(x -> x.ID != null && ((mEpgDialog.getTvPlaybackFragment().getCurrentTvShow() != null && x.ID.equals(mEpgDialog.getTvPlaybackFragment().getCurrentTvShow().ID)) || (x.UnixStartDate < now && x.UnixEndDate > now))).findAny().orElse(null);
                if (tvShow != null) {
                    tvShowsGridView.scrollToPosition(mTvShowsArray.indexOf(tvShow));
                }
            } catch (Exception e) {

            }
        }

        // The show description panel is hidden on every focus change.
        mPopupWindow.getContentView().findViewById(R.id.descriptionLayout).setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return getChannels().size();
    }

    /**
     * The filter is recomputed on every call, so positions always refer to the list for the
     * current selectedThemeId. Filtered results are new lists, so changes to them do not reach the
     * fragment.
     */
    private ArrayList<Channel> getChannels() {
        ArrayList<Channel> channels = mEpgDialog.getTvPlaybackFragment().getChannels();

        // Theme id 0 means favorites, a positive id a specific theme
        if (selectedThemeId == 0) {
            channels = new ArrayList(channels.stream().filter(x -> x.IsFavorite).collect(Collectors.toList()));
        }

        if (selectedThemeId > 0) {
            channels = new ArrayList(channels.stream().filter(x -> Arrays.stream(x.Themes)
                    .anyMatch(c -> c.ID == selectedThemeId)).collect(Collectors.toList()));
        }

        return channels;
    }

    /**
     * The progress bar is shown at once and hidden by the load task once it delivers.
     */
    protected void startTvShowsLoadTimer(long delay) {
        mPopupWindow.getContentView().findViewById(R.id.epgLoadingProgressBar).setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mLoadTask);
        mHandler.postDelayed(mLoadTask, delay);
    }

    /**
     * Compares calendar days in each Calendar's own fields. It returns 0 for the same day, -2 only
     * when year, month and day of c1 are each at least those of c2, and 1 otherwise. For Mar 31
     * against Apr 1 it returns 1, and also 1 for Apr 1 against Mar 31, because 1 < 31. The shown
     * caller only tests for non-zero.
     */
    public int compareDay(Calendar c1, Calendar c2) {
        int y1 = c1.get(Calendar.YEAR);
        int m1 = c1.get(Calendar.MONTH);
        int d1 = c1.get(Calendar.DAY_OF_MONTH);
        int y2 = c2.get(Calendar.YEAR);
        int m2 = c2.get(Calendar.MONTH);
        int d2 = c2.get(Calendar.DAY_OF_MONTH);

        if (y1 == y2 && m1 == m2 && d1 == d2) return 0;
        if (y1 >= y2 && m1 >= m2 && d1 >= d2) return -2;
        return 1;
    }

    /**
     * The context parameter is not stored; the holder keeps the three icon views and the channel
     * it shows.
     */
    private class ChannelViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mchannelLogoImageView;
        private final ImageView mLockImageView;
        private final ImageView mFavoriteImageView;
        public Channel channel;

        public ChannelViewHolder(Context context, View itemView) {
            super(itemView);
            mchannelLogoImageView = itemView.findViewById(R.id.channelLogoImageView);
            this.mLockImageView = itemView.findViewById(R.id.lockImageView);
            this.mFavoriteImageView = itemView.findViewById(R.id.favoriteImageView);
        }
    }

    /**
     * Runs on the handler's thread and captures mSelectedChannel at that moment, not when it was
     * posted. The network fetch and list building run on the executor, and the result is applied
     * back on the UI thread.
     */
    private class UpdateTvShowsTask implements Runnable {
        public void run() {

            // The load itself runs off the UI thread, for the channel selected now.
            Channel channel = mSelectedChannel;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis() / 1000;
                    // The window spans 14 days before and after now: 3600 * 24 * 14 = 1,209,600
                    // seconds on each side.
                    long from = System.currentTimeMillis() / 1000 - 3600 * 24 * 14;
                    long to = System.currentTimeMillis() / 1000 + 3600 * 24 * 14;

                    TvShow[] tvShows = TvDataClient.getInstance(mEpgDialog.getTvPlaybackFragment().getContext())
                            .getTvShows(String.valueOf(channel.EpgChannelID), from, to);

                    // A new list is filled here and handed over on the UI thread.
                    ArrayList<TvShow> tvShowsArray = new ArrayList<>();
                    // If getTvShows returns null, reading its length throws, the exception is
                    // swallowed, and the list stays empty, which hides the panel.
                    try {
                        for (int i = 0; i < tvShows.length; i++) {
                            tvShowsArray.add(tvShows[i]);

                            // Example: shows starting 23:30 on one day and 00:10 on the next give
                            // [first, blank, second]; two shows on the same day get no separator.
                            if (tvShows.length - 1 > i) {
                                Calendar c1 = Calendar.getInstance();
                                c1.setTimeInMillis(tvShows[i].UnixStartDate * 1000L);
                                Calendar c2 = Calendar.getInstance();
                                c2.setTimeInMillis(tvShows[i + 1].UnixStartDate * 1000L);

                                // An empty entry separates shows of different days
                                if (compareDay(c1, c2) != 0) {
                                    tvShowsArray.add(new TvShow());
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // Views may only be touched on the UI thread, so the result and all view
                    // updates are applied there.
                    mEpgDialog.getTvPlaybackFragment().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A late result for a channel no longer selected is dropped.
                            if (channel != mSelectedChannel) return;
                            mTvShowsArray = tvShowsArray;
                            // An empty result hides the schedule panel.
                            if (mTvShowsArray.size() == 0) {
                                mTvShowsLayout.setVisibility(View.INVISIBLE);
                            } else {
                                tvShowsGridView.setAdapter(new EpgTvShowsAdapter(mEpgDialog, mTvShowsArray,
                                        mSelectedChannel, mPopupWindow));
                                mTvShowsLayout.setVisibility(View.VISIBLE);
                            }

                            if (mTvShowsArray.size() != 0) {
                                try {
                                    synchronized (this) {
                                        // Matches the show whose ID equals the playing show's ID,
                                        // or else any show airing at now. Here now is the time the
                                        // fetch started, and entries without an ID, such as
                                        // separators, never match.
                                        TvShow tvShow = mTvShowsArray.stream().filter(x -> x != null
                                                && x.ID != null
                                                && ((mEpgDialog.getTvPlaybackFragment().getCurrentTvShow() != null
                                                && x.ID.equals(mEpgDialog.getTvPlaybackFragment().getCurrentTvShow().ID))
                                                || (x.UnixStartDate < now && x.UnixEndDate > now))).findAny()
                                                .orElse(null);
                                        if (tvShow != null) {
                                            tvShowsGridView.scrollToPosition(mTvShowsArray.indexOf(tvShow));
                                            Calendar c = Calendar.getInstance();
                                            // The day label reads the weekday name in the default
                                            // locale plus the day of the month, such as "Tuesday,
                                            // 14".
                                            c.setTimeInMillis(tvShow.UnixStartDate * 1000L);
                                            ((TextView) mPopupWindow.getContentView().findViewById(R.id.dayTextView))
                                                    .setText(new SimpleDateFormat("EEEE").format(c.getTime())
                                                            + ", " + c.get(Calendar.DAY_OF_MONTH));
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                            // Set only on a delivered result, so the delay stays 0 until the first
                            // load for this popup completes.
                            firstOpen = false;
                            mPopupWindow.getContentView().findViewById(R.id.epgLoadingProgressBar).
                                    setVisibility(View.INVISIBLE);
                        }
                    });

                }
            });
        }
    }

    /**
     * Builds the long-press menu for the given channel. The EPG item is always removed, and
     * change-position is offered only with no move in progress and no theme filter, because moves
     * write into the unfiltered list.
     */
    private void showChannelMenu(View view, Channel channel) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.channel_menu, popupMenu.getMenu());
        MenuItem favoriteItem = popupMenu.getMenu().findItem(R.id.channelMenuFavorite);
        favoriteItem.setChecked(channel.IsFavorite);
        popupMenu.getMenu().removeItem(R.id.channelMenuEpg);

        if (mChangePositionMode || selectedThemeId != -1) {
            popupMenu.getMenu().removeItem(R.id.channelMenuChangePosition);
        }

        ArrayList<Theme> themes = mEpgDialog.getTvPlaybackFragment().getChannelsDialog().getThemes();
        if (themes.size() > 0) {
            SubMenu subMenu = popupMenu.getMenu().findItem(R.id.channelMenuThemes).getSubMenu();

            // The group id of each theme item carries the theme id
            MenuItem item = subMenu.add(-1,
                    R.id.channelMenuThemes,
                    0,
                    mEpgDialog.getTvPlaybackFragment().getActivity().getString(R.string.all));

            // The "All" entry carries group id -1, which switchCategory uses to clear the filter.
            if (selectedThemeId == -1) {
                item.setCheckable(true);
                item.setChecked(true);
            }

            for (Theme theme : themes) {
                item = subMenu.add(theme.ID,
                        R.id.channelMenuThemes,
                        0,
                        theme.Name);

                // theme.ID is compared with equals, so it is boxed and the int selectedThemeId is
                // autoboxed to match.
                if (theme.ID.equals(selectedThemeId)) {
                    item.setCheckable(true);
                    item.setChecked(true);
                }
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.channelMenuChangePosition:
                        switchChangePositionMode(view, null, null);
                        break;

                    case R.id.channelMenuEpg:
                        mEpgDialog.ShowDialog(channel.ID);
                        break;

                    case R.id.channelMenuFavorite:
                        if (channel.IsFavorite) {
                            TvDataClient.getInstance(getContext()).removeChannelFromFavorites(channel.ID);
                        } else {
                            TvDataClient.getInstance(getContext()).addChannelToFavorites(channel.ID);
                        }

                        // The flag is flipped only after the TvDataClient call, which is chosen by
                        // the old value. The fragment, the channels dialog and the EPG dialog then
                        // all refresh from it.
                        channel.IsFavorite = !channel.IsFavorite;
                        favoriteItem.setChecked(channel.IsFavorite);
                        mEpgDialog.getTvPlaybackFragment().ReloadChannels();
                        mEpgDialog.getTvPlaybackFragment().getChannelsDialog().updateChannels();
                        mEpgDialog.updateChannels();
                        return false;

                    case R.id.channelMenuPlay:
                        mEpgDialog.hideEpgWindow();
                        mEpgDialog.getTvPlaybackFragment().play(channel, null, true);
                        break;

                    case R.id.channelMenuThemes:
                        // The parent Themes item and every entry in its submenu share this item
                        // id; only the entries lack a submenu, and their group id holds the theme
                        // id.
                        if (!menuItem.hasSubMenu()) {
                            switchCategory(menuItem.getGroupId());
                        }
                        break;
                }
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Leaving the mode saves the new channel order through the fragment and restores the normal
     * highlight; entering it marks the item with the move background.
     */
    private void switchChangePositionMode(View view, Integer channelId, Integer position) {
        if (mChangePositionMode) {
            mEpgDialog.getTvPlaybackFragment().updateChannelIndexation();
            view.setBackgroundColor(ContextCompat.getColor(mEpgDialog.getTvPlaybackFragment().getContext(), R.color.overlay_background));
        } else {
            view.setBackground(getContext().getDrawable(R.drawable.back));
        }

        mChangePositionMode = !mChangePositionMode;
    }

    /**
     * Only a real change rebinds the list, because getChannels filters by the new id.
     */
    private void switchCategory(int themeId) {
        if (selectedThemeId != themeId) {
            selectedThemeId = themeId;
            notifyDataSetChanged();
        }
    }

    /**
     * Both helpers go through the playback fragment, so they return null if it is not attached.
     */
    private Activity getActivity() {
        return mEpgDialog.getTvPlaybackFragment().getActivity();
    }

    private Context getContext() {
        return mEpgDialog.getTvPlaybackFragment().getContext();
    }
}
