/*
 * Shows a full-screen popup that lists favorites from TvDataClient in a leanback vertical grid.
 * The constructor builds the popup and the grid once, using the playback fragment's context. Each
 * ShowDialg call hides the playback controls, takes a fresh copy of the favorites, binds a new
 * EpgFavoritesAdapter that receives this object and the popup, and shows the popup. The adapter
 * can read the current list through getFavorites and reload it with updateFavorites, which
 * replaces the list rather than changing it in place.
 */
package com.dalnebex.androidtv.tv.ui.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.leanback.widget.VerticalGridView;

import com.dalnebex.androidtv.apimodel.EpgFavorite;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.adapters.EpgFavoritesAdapter;
import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class EpgFavoritesDialog {
    private final TvDataClient mTvDataClient;
    private final PopupWindow mEpgFavoritesWindow;
    private final VerticalGridView mFavoriteTvShowsGridView;

    public TvPlaybackFragment getTvPlaybackFragment() {
        return mTvPlaybackFragment;
    }

    private TvPlaybackFragment mTvPlaybackFragment;
    private ArrayList<EpgFavorite> mEpgFavorites;
    private  EpgFavoritesAdapter adapter;

    public EpgFavoritesDialog(TvPlaybackFragment tvPlaybackFragment)
    {
        mTvPlaybackFragment = tvPlaybackFragment;
        mTvDataClient = TvDataClient.getInstance(mTvPlaybackFragment.getContext());

        LayoutInflater inflater = LayoutInflater.from(mTvPlaybackFragment.getContext());
        View contentView = inflater.inflate(R.layout.epg_favorites_layout, null);
        mEpgFavoritesWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mFavoriteTvShowsGridView = contentView.findViewById(R.id.favoriteTvShowsVerticalGridView);
        // View type 0 keeps no recycled views, so rows of that type are never reused from the pool
        // after scrolling or rebinding.
        mFavoriteTvShowsGridView.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }

    public void ShowDialg()
    {
        mTvPlaybackFragment.hideControlsOverlay(true);
        // Copying into an ArrayList lets the list be replaced or changed without writing through
        // to the array the client returned.
        mEpgFavorites = new ArrayList<EpgFavorite>(Arrays.asList(mTvDataClient.getEpgFavorites()));

        adapter = new EpgFavoritesAdapter(this, mEpgFavoritesWindow);

        mFavoriteTvShowsGridView.setAdapter(adapter);

        // This second inflation of the same layout serves only as the anchor for showAsDropDown;
        // the popup itself shows contentView from the constructor.
        View rootView = LayoutInflater.from(mTvPlaybackFragment.getContext()).inflate(R.layout.epg_favorites_layout, null);

        mEpgFavoritesWindow.setFocusable(true);
        mEpgFavoritesWindow.setAnimationStyle(R.style.TvChannelsAnimation);
        // A drawable with color value 0 is fully transparent, so the popup gets a background
        // without painting over the playback behind it.
        mEpgFavoritesWindow.setBackgroundDrawable(new ColorDrawable(0));
        mEpgFavoritesWindow.showAsDropDown(rootView);
        // Focus moves into the grid after the popup is shown, so remote key presses reach the
        // favorites rows.
        mFavoriteTvShowsGridView.requestFocus();
    }

    public ArrayList<EpgFavorite> getFavorites(){
        return mEpgFavorites;
    }

    public void updateFavorites() {
        mEpgFavorites = new ArrayList<EpgFavorite>(Arrays.asList(mTvDataClient.getEpgFavorites()));
    }
}
