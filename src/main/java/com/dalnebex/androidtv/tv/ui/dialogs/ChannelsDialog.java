/*
 * Shows a full-screen popup with a column of themes and a six-column grid of channels grouped by
 * theme, and keeps the two in step as the user moves. createModel builds the theme list, a
 * per-theme channel map and one flat list, padded with nulls, that the channel grid's adapter
 * reads; initialize builds the window and the grid listeners once, in the constructor. Selecting a
 * channel picks its theme and dims the other cells, and selecting a theme scrolls the channel grid
 * to that theme's block. updateChannels reloads channels on a single background thread, then
 * rebuilds the model and refreshes both adapters on the UI thread.
 */
package com.dalnebex.androidtv.tv.ui.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnebex.androidtv.apimodel.Category;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.Theme;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.adapters.ThemesAdapter;
import com.dalnebex.androidtv.tv.adapters.ThemesAdapter.ThemeViewHolder;
import com.dalnebex.androidtv.tv.adapters.TvChannelsByThemeAdapter;
import com.dalnebex.androidtv.tv.adapters.TvChannelsByThemeAdapter.ChannelsByThemeViewHolder;
import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class ChannelsDialog {

    /**
     * Which column has focus; the themes listener and setTvChannelsWithThemesFocusedView act on
     * it.
     */
    public enum TvChannelsWithThemesViews {
        THEMES_VIEW,
        CHANNELS_VIEW
    }

    private TvPlaybackFragment mTvPlaybackFragment;
    protected PopupWindow mChannelsWithThemesWindow;
    private TvDataClient mTvDataClient;

    protected ArrayList<Channel> getChannels(){
        return mTvPlaybackFragment.getChannels();
    }

    private ProgressBar mSpinner;

    private VerticalGridView mChannelsByThemeGridView;
    private VerticalGridView mThemesGridView;
    /**
     * Theme ID to that theme's channels; channels in more than one theme are held as single-theme
     * clones.
     */
    protected Dictionary<Integer, ArrayList<Channel>> mChannelsByThemes;
    /**
     * Each theme's channels in theme order, padded with nulls so each theme's block fills whole
     * rows of six cells.
     */
    protected ArrayList<Channel> mChannelsWithEmptySpaces;
    protected ArrayList<Theme> mThemes;
    private Channel mChannelSelected;
    private Theme mThemeSelected;
    private ThemesAdapter mThemesAdapter;
    private TvChannelsByThemeAdapter mTvChannelsByThemeAdapter;

    public ArrayList<Theme> getThemes() { return mThemes; }
    public ArrayList<Channel> getChannelsGrid() { return mChannelsWithEmptySpaces; }

    private TvChannelsWithThemesViews mTvChannelsWithThemesFocusedView;
    /**
     * A single thread, so reload requests run one at a time in the order they were made.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public ChannelsDialog(TvPlaybackFragment parent){
        mTvPlaybackFragment = parent;
        // createModel, called from initialize, needs the data client, so it is set first.
        mTvDataClient = TvDataClient.getInstance(parent.getContext());
        initialize();
    }

    public void updateChannels(){
        // The progress bar is taken from the window built in initialize, so this method works only
        // after construction.
        ProgressBar progerssBatr = mChannelsWithThemesWindow.getContentView().findViewById(R.id.loadingProgressBar);
        progerssBatr.setVisibility(View.VISIBLE);
        mTvPlaybackFragment.updateEpgDialog();
        try{
            // ReloadChannels runs off the UI thread. createModel replaces the lists on the UI
            // thread, where the adapters read them, and the adapters are notified right after.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mTvPlaybackFragment.ReloadChannels();
                    mTvPlaybackFragment.getActivity().runOnUiThread(()->{
                        createModel();
                        mThemesAdapter.notifyDataSetChanged();
                        mTvChannelsByThemeAdapter.notifyDataSetChanged();
                        progerssBatr.setVisibility(View.INVISIBLE);
                    });
                }
            });
        }catch(Exception ex){
            Log.e("UpdateChannels", ex.getMessage());
        }
    }

    /**
     * The model is built before the adapters are created, so they have lists to read from the
     * start.
     */
    private void initialize()
    {
        createModel();

        View contentView = LayoutInflater.from(mTvPlaybackFragment.getContext()).inflate(R.layout.channels_grid_themes_layout, null);
        // The window is created here but not shown; ShowDialg shows it.
        mChannelsWithThemesWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mThemesGridView = contentView.findViewById(R.id.themesVerticalGridView);

        // A pool size of zero for view type 0 stops holders of that type being kept for reuse from
        // the pool.
        mThemesGridView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        mThemesAdapter = new ThemesAdapter(this,mChannelsWithThemesWindow);
        mThemesGridView.setAdapter(mThemesAdapter);
        mChannelsByThemeGridView = contentView.findViewById(R.id.tvChannelsByThemesVerticalGridView);

        // Returning false consumes no key, so the grid's own key handling and focus movement still
        // run.
        mChannelsByThemeGridView.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return false;
            }
        });

        // Six columns, the same number createModel pads each theme's block to.
        mChannelsByThemeGridView.setNumColumns(6);
        mChannelsByThemeGridView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        mTvChannelsByThemeAdapter = new TvChannelsByThemeAdapter(this,mChannelsWithThemesWindow);
        mChannelsByThemeGridView.setAdapter(mTvChannelsByThemeAdapter);

        mChannelsByThemeGridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);

                // The channel grid's adapter is expected to supply ChannelsByThemeViewHolder,
                // since the holder is cast with no check.
                ChannelsByThemeViewHolder channelViewHolder = (ChannelsByThemeViewHolder) child;
                mChannelSelected = channelViewHolder.Channel;

                // The theme list entry whose ID matches one of the selected channel's categories;
                // null if none matches.
                Theme channelTheme = mThemes.stream().filter(
                        theme -> Arrays.stream(mChannelSelected.Themes).
                                anyMatch(category -> category.ID == theme.ID)).findAny().orElse(null);


                // This compares references, so the highlights, the scrolling and the theme-cell
                // alpha are reworked only when the selection moves to a channel of another theme.
                if(mThemeSelected != channelTheme){
                    mThemeSelected = channelTheme;
                    highlightChannelsByTheme(mThemeSelected.ID);
                    mThemesGridView.scrollToPosition(mThemes.indexOf(mThemeSelected));
                    // Only the theme cells now on screen are dimmed or lit; cells bound later take
                    // their look from the adapter.
                    for (int i = 0; i < mThemesGridView.getChildCount(); i++) {
                        View viewAux = mThemesGridView.getChildAt(i);
                        ThemeViewHolder holder = (ThemeViewHolder) mThemesGridView.getChildViewHolder(viewAux);
                        if (holder.theme != null && holder.theme.ID.equals(mThemeSelected.ID))
                            viewAux.setAlpha(1f);
                        else
                            viewAux.setAlpha(.5f);
                    }
                }

            }
        });

        mThemesGridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);

                Theme themeSelected = mThemes.get(position);

                // While the themes column has focus, moving to a theme selects that theme's first
                // channel; otherwise the channel chosen in the grid is kept.
                if(mTvChannelsWithThemesFocusedView == TvChannelsWithThemesViews.THEMES_VIEW)
                    mChannelSelected = mChannelsByThemes.get(themeSelected.ID).get(0);

                // The scroll target is the channel's index in the padded list, which is the
                // adapter's position for that channel.
                if(mChannelSelected != null)
                    mChannelsByThemeGridView.smoothScrollToPosition(mChannelsWithEmptySpaces.indexOf(mChannelSelected));


                highlightChannelsByTheme(themeSelected.ID);
            }
        });
    }

    /**
     * Replaces all three lists with new objects rather than clearing them, so anything holding the
     * old lists keeps the old data.
     */
    public void createModel() {
        mThemes = new ArrayList<>(Arrays.asList(mTvDataClient.getThemes()));
        mChannelsWithEmptySpaces = new ArrayList<>();
        mChannelsByThemes = new Hashtable<>();


        // Only channels with IsFavorite set go into the favourites theme.
        ArrayList<Channel> favoriteChannels = new ArrayList<Channel>(getChannels().stream()
                .filter(filteredChannel -> filteredChannel.IsFavorite).collect(Collectors.toList()));

        if(favoriteChannels.size() > 0){

            for(int i = 0 ; i < favoriteChannels.size() ; i++){
                Channel channel = favoriteChannels.get(i);
                // Adds a category with ID 0 to each favourite channel's own array. The channel
                // objects are the fragment's, so they keep this category after the call.
                Category[] categoryChannelAux = Arrays.copyOf(channel.Themes, channel.Themes.length + 1);
                categoryChannelAux[categoryChannelAux.length - 1] = new Category();
                categoryChannelAux[categoryChannelAux.length - 1].ID = 0;
                categoryChannelAux[categoryChannelAux.length - 1].Name = mTvPlaybackFragment.getString(R.string.favorites);
                channel.Themes = categoryChannelAux;
            }

            // A theme with ID 0 is added at the front only if the client's themes have none, so
            // favourites come first in both columns.
            if (mThemes.stream().noneMatch(t->t.ID == 0)) {
                Theme favoriteTheme = new Theme();
                // The last category of each favourite channel was just set to ID 0, so this ID is
                // always 0.
                favoriteTheme.ID = favoriteChannels.get(0).Themes[favoriteChannels.get(0).Themes.length - 1].ID;
                favoriteTheme.Name = mTvPlaybackFragment.getString(R.string.favorites);
                mThemes.add(0, favoriteTheme);
            }

            // The loop below reaches the ID 0 theme as well and puts a new list under that key.
            mChannelsByThemes.put(favoriteChannels.get(0).Themes[favoriteChannels.get(0).Themes.length - 1].ID,favoriteChannels);
        }

        // Each theme keeps only the channels with a category of the same ID.
        for (int i = 0; i < mThemes.size(); i++) {
            Theme theme = mThemes.get(i);

            ArrayList<Channel> channelsByTheme = new ArrayList<>(getChannels().stream().filter(
                    tvChannel ->
                            Arrays.stream(tvChannel.Themes).anyMatch(
                                    c -> c.ID == theme.ID
                            ))
                    .collect(Collectors.toList()));



            // A theme with no channels is removed, and i is lowered so the next theme, which has
            // moved into this index, is not skipped.
            if (channelsByTheme.size() == 0) {
                mThemes.remove(theme);
                i--;

            } else {
                for (int j = 0; j < channelsByTheme.size(); j++) {
                    Channel channel = channelsByTheme.get(j);
                    // A channel in more than one theme is cloned and given only this theme's
                    // category, so each grid cell matches one theme when highlightChannelsByTheme
                    // compares IDs.
                    if (channel.Themes.length > 1) {

                        try {
                            Channel channelAux = channel.clone();
                            Category category = Arrays.stream(channelAux.Themes).filter(t -> t.ID == theme.ID).findAny().orElse(null);
                            channelAux.Themes = new Category[1];
                            channelAux.Themes[0] = category;
                            channelsByTheme.set(j, channelAux);
                        } catch (CloneNotSupportedException e) {
                            // If cloning fails, the original channel with all its categories stays
                            // in the list.
                            e.printStackTrace();
                        }
                    }
                }

                mChannelsWithEmptySpaces.addAll(channelsByTheme);
                mChannelsByThemes.put(theme.ID, channelsByTheme);

                // fill empty channels to same number of columns
                if ((channelsByTheme.size() % 6) > 0) {
                    // 6 is the number of columns in the grid
                    int emptySpaces = 6 - (channelsByTheme.size() % 6);

                    for (int j = 0; j < emptySpaces; j++) mChannelsWithEmptySpaces.add(null);
                }
            }
        }

    }

    /**
     * Shows the window, moves focus to the channel grid, scrolls to the current channel and
     * highlights its theme.
     */
    public void ShowDialg(){
        mTvPlaybackFragment.hideControlsOverlay(true);

        // This newly inflated view serves only as the anchor for showAsDropDown; the window shows
        // the content built in initialize.
        View contentView = LayoutInflater.from(mTvPlaybackFragment.getContext()).inflate(R.layout.channels_grid_themes_layout, null);
        mChannelsWithThemesWindow.setFocusable(true);
        mChannelsWithThemesWindow.setAnimationStyle(R.style.TvChannelsAnimation);
        mChannelsWithThemesWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mChannelsWithThemesWindow.showAsDropDown(contentView);


        // Picks the first theme in mThemes that the current channel belongs to. If none matches,
        // the first theme (the grid's first block); null only when there are no themes.
        Category[] categories = mTvPlaybackFragment.getCurrentChannel().Themes;
        Theme channelTheme = mThemes.stream().filter(
                theme -> Arrays.stream(categories).
                        anyMatch(category -> category.ID == theme.ID)).findAny().orElse(mThemes.isEmpty() ? null : mThemes.get(0));

        mThemeSelected = channelTheme;

        mChannelsByThemeGridView.requestFocus();
        mThemesGridView.clearFocus();
        // Scrolls to the index of the fragment's current channel in the padded list.
        mChannelsByThemeGridView.smoothScrollToPosition(mChannelsWithEmptySpaces.indexOf(mTvPlaybackFragment.getCurrentChannel()));
        if (mThemeSelected != null) highlightChannelsByTheme(mThemeSelected.ID);
    }

    /**
     * Only on-screen cells are changed: channels with a category of this ID at full opacity,
     * others and the null padding cells at half.
     */
    private void highlightChannelsByTheme(int themeId) {
        for (int i = 0; i < mChannelsByThemeGridView.getChildCount(); i++) {
            View viewAux = mChannelsByThemeGridView.getChildAt(i);
            ChannelsByThemeViewHolder holder = (ChannelsByThemeViewHolder) mChannelsByThemeGridView.getChildViewHolder(viewAux);

                if (holder.Channel != null &&
                        Arrays.stream(holder.Channel.Themes).anyMatch(category -> category.ID == themeId)){
                    viewAux.setAlpha(1f);
                }
                else
                    viewAux.setAlpha(.5f);
            }
    }
    public Theme getThemeSelected(){
        return mThemeSelected;
    }

    /**
     * Does nothing when the column is unchanged, so repeated focus events repeat no work.
     */
    public void setTvChannelsWithThemesFocusedView(TvChannelsWithThemesViews view) {
        if(mTvChannelsWithThemesFocusedView == view)
            return;

        mTvChannelsWithThemesFocusedView = view;

        // Focus on the channels lights the theme cell of the selected theme and dims the rest.
        if(mTvChannelsWithThemesFocusedView == TvChannelsWithThemesViews.CHANNELS_VIEW){

            // Highlight themes by selected channel
            for (int i = 0; i < mThemesGridView.getChildCount(); i++) {
                View viewAux = mThemesGridView.getChildAt(i);
                ThemeViewHolder holder = (ThemeViewHolder) mThemesGridView.getChildViewHolder(viewAux);
                if (holder.theme != null && holder.theme.ID.equals(mThemeSelected.ID))
                    viewAux.setAlpha(1f);
                else
                    viewAux.setAlpha(.5f);
            }

        }
        else if(mTvChannelsWithThemesFocusedView == TvChannelsWithThemesViews.THEMES_VIEW){
            // Focus on the themes highlights the channels of whichever on-screen theme cell has
            // focus.
            for (int i = 0; i < mThemesGridView.getChildCount(); i++) {
                View viewAux = mThemesGridView.getChildAt(i);
                ThemeViewHolder holder = (ThemeViewHolder) mThemesGridView.getChildViewHolder(viewAux);
                if(viewAux.hasFocus()){
                    highlightChannelsByTheme(holder.theme.ID);
                }
            }
        }

    }

    public void play(Channel channel, boolean bypassParentalControl){
        // Forwards to the fragment with null as its second argument.
        mTvPlaybackFragment.play(channel, null, bypassParentalControl);
    }

    public void dismissDialog(){ mChannelsWithThemesWindow.dismiss(); }

    public Context getContext(){ return mTvPlaybackFragment.getContext();}

    public TvPlaybackFragment getTvPlaybackFragment(){return mTvPlaybackFragment;}

}
