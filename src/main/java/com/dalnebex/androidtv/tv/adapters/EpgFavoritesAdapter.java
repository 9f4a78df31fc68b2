/*
 * Lists the favourite EPG programmes held by the dialog in a RecyclerView inside a popup window,
 * and fills a description panel in that same window. Each row shows start time, name and channel,
 * and gets a play icon once its start time has passed. Focusing a row looks the show up through
 * TvDataClient and fills the panel's text and poster. A click plays the show through the playback
 * fragment and closes the window, while the long-press menu or the bookmark key removes the
 * favourite, makes the dialog reload and refreshes the list. The list is read from the dialog's
 * getFavorites on every call, not kept in the adapter.
 */
package com.dalnebex.androidtv.tv.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalnebex.androidtv.apimodel.EpgFavorite;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.ui.dialogs.EpgFavoritesDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EpgFavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private EpgFavoritesDialog mEpgFavoritesDialog;
    private PopupWindow mEpgFavoritesWindow;
    /**
     * The panel views sit in the popup's content view, not in rows, so every row's focus handler
     * writes into these same three views.
     */
    private final LinearLayout descriptionLayout;
    private final ImageView descriptionImageView;
    private final TextView descriptionTextView;

    public EpgFavoritesAdapter(EpgFavoritesDialog dialog, PopupWindow epgFavoritesWindow)
    {
        mEpgFavoritesDialog = dialog;
        mEpgFavoritesWindow = epgFavoritesWindow;

        descriptionLayout = mEpgFavoritesWindow.getContentView().findViewById(R.id.favoritesDescriptionLayout);
        descriptionImageView = mEpgFavoritesWindow.getContentView().findViewById(R.id.favoritesDescriptionImageView);
        descriptionTextView = mEpgFavoritesWindow.getContentView().findViewById(R.id.favoritesDescriptionTextView);

        // Clears the panel so it stays blank until a row first takes focus.
        descriptionImageView.setImageDrawable(null);
        descriptionTextView.setText(null);

        // Chooses the empty label's visibility from the list as it stands now: null or size 0
        // shows it.
        if(mEpgFavoritesDialog.getFavorites() == null || mEpgFavoritesDialog.getFavorites().size() == 0)
            mEpgFavoritesWindow.getContentView().findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
        else
            mEpgFavoritesWindow.getContentView().findViewById(R.id.emptyTextView).setVisibility(View.INVISIBLE);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_tvshow_item_view, parent, false);
        view.setFocusableInTouchMode(true);
        return new TvShowsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null list draws nothing; getItemCount already reports 0 in that case.
        if (mEpgFavoritesDialog.getFavorites() == null) return;
        TvShowsViewHolder tvShowHolder = (TvShowsViewHolder) holder;

        tvShowHolder.dateTimeTextView.setText(mEpgFavoritesDialog.getFavorites().get(position).StartDate);
        tvShowHolder.titleTextView.setText(mEpgFavoritesDialog.getFavorites().get(position).Name);
        // Kept on the holder so its listeners act on whatever favourite is currently bound to the
        // recycled row.
        tvShowHolder.epgFavoriteShow = mEpgFavoritesDialog.getFavorites().get(position);
        tvShowHolder.cahnnelTextView.setText(mEpgFavoritesDialog.getFavorites().get(position).ChannelName);

        Date starttDate = null;
        try {
            // A string that does not fit the pattern throws ParseException, which is caught, so
            // starttDate stays null and the row is treated as not playable.
            starttDate =new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(tvShowHolder.epgFavoriteShow.StartDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Both branches set CanPlay and the icon because holders are reused and must not keep a
        // previous row's state.
        if(starttDate!=null && starttDate.before(new Date()))
        {
            tvShowHolder.CanPlay = true;
            // The play icon is scaled to 30 by 30 pixels by resize.
            tvShowHolder.actionImageView.setImageDrawable(resize(mEpgFavoritesDialog.getTvPlaybackFragment().getActivity().getDrawable(R.drawable.play_50)));
        }
        else
        {
            tvShowHolder.CanPlay = false;
            tvShowHolder.actionImageView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        if (mEpgFavoritesDialog.getFavorites() == null) return 0;
        return mEpgFavoritesDialog.getFavorites().size();
    }

    public class TvShowsViewHolder extends RecyclerView.ViewHolder {
        public EpgFavorite epgFavoriteShow;
        private final ImageView actionImageView;
        private final TextView dateTimeTextView;
        private final TextView titleTextView;
        private final TextView cahnnelTextView;
        /**
         * Set on each bind and read by playSelectedShow.
         */
        private Boolean CanPlay = false;


        public TvShowsViewHolder(View v) {
            super(v);
            v.setOnFocusChangeListener((View view, boolean hasFocus) -> {
                if (hasFocus)
                {
                    TvDataClient tvClient = com.dalnebex.androidtv.apimodel.TvDataClient.getInstance(mEpgFavoritesDialog.getTvPlaybackFragment().getContext());
                    // The show is fetched again on every focus gain by its TvShowId.
                    TvShow tvShow = tvClient.getTvShow(epgFavoriteShow.TvShowId, null);

                    view.setBackgroundColor(ContextCompat.getColor(mEpgFavoritesDialog.getTvPlaybackFragment().getActivity(), R.color.overlay_background));

                    // The panel is hidden only when neither a description nor a poster exists.
                    if(tvShow.Description == null && tvShow.PosterUri == null)
                        descriptionLayout.setVisibility(View.INVISIBLE);
                    else
                        descriptionLayout.setVisibility(View.VISIBLE);

                    descriptionTextView.setText(tvShow.Description);
                    // Shown by Glide in place of the poster if loading fails.
                    Drawable resourceDrawable = mEpgFavoritesDialog.getTvPlaybackFragment().getResources().getDrawable(R.drawable.image_not_found, null);

                    if(tvShow.PosterUri != null)
                    {
                        descriptionImageView.setVisibility(View.VISIBLE);
                        Glide.with(mEpgFavoritesDialog.getTvPlaybackFragment()).load(tvShow.PosterUri)
                                .apply(RequestOptions.errorOf(resourceDrawable)).into(descriptionImageView);
                    }
                    else
                    {
                        // GONE rather than INVISIBLE, so the image takes no space in the panel.
                        descriptionImageView.setVisibility(View.GONE);
                    }

                } else {
                    // Losing focus clears the highlight colour set above.
                    view.setBackground(null);
                }
            });

            v.setOnClickListener((View view) -> {
                playSelectedShow();
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupMenu actionMenu = new PopupMenu(mEpgFavoritesDialog.getTvPlaybackFragment().getActivity(), view);
                    actionMenu.getMenuInflater().inflate(R.menu.favorite_show_menu, actionMenu.getMenu());

                    actionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            switch (menuItem.getItemId()) {
                                case R.id.epgFavotiteDelete: {
                                    deleteFavoriteEpg();
                                    break;
                                }
                            }
                            // Returns true for every menu item, so the click counts as handled.
                            return true;
                        }
                    });

                    actionMenu.show();
                    return true;
                }
            });

            // Only ACTION_DOWN is acted on, so one key press deletes once, and returning false
            // lets the event pass on to other handlers.
            v.setOnKeyListener((View view, int keyCode, KeyEvent event) -> {
                if(event.getAction()==KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_BOOKMARK:
                        {
                            deleteFavoriteEpg();
                            break;
                        }
                    }
                }
                return false;
            });

            // Runs each time a holder is created, so the panel becomes visible once rows exist.
            descriptionLayout.setVisibility(View.VISIBLE);
            actionImageView = v.findViewById(R.id.favoriteActionImageView);
            dateTimeTextView = v.findViewById(R.id.timeTextView);
            titleTextView = v.findViewById(R.id.titleTextView);
            cahnnelTextView= v.findViewById(R.id.cahnnelTextView);
        }

        /**
         * Removes the favourite by its TvShowId, asks the dialog to reload its list, then redraws
         * every row since positions have shifted.
         */
        private void deleteFavoriteEpg()
        {
            TvDataClient client = com.dalnebex.androidtv.apimodel.TvDataClient.getInstance(mEpgFavoritesDialog.getTvPlaybackFragment().getContext());
            client.removeEpgFavorites(epgFavoriteShow.TvShowId);

            mEpgFavoritesDialog.updateFavorites();
            notifyDataSetChanged();
        }

        /**
         * Does nothing for shows whose start time has not yet passed, and closes the popup only
         * after playback has been asked for.
         */
        private void playSelectedShow()
        {
            if(CanPlay)
            {
                mEpgFavoritesDialog.getTvPlaybackFragment().playTvShow(epgFavoriteShow.ChannelId, epgFavoriteShow.TvShowId);
                mEpgFavoritesWindow.dismiss();
            }
        }
    }

    /**
     * Takes the drawable's bitmap through a BitmapDrawable cast and scales it to 30 by 30 pixels
     * without filtering, using the fragment's resources for the new drawable.
     */
    private Drawable resize(Drawable image) {
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, 30, 30, false);
        return new BitmapDrawable(mEpgFavoritesDialog.getTvPlaybackFragment().getResources(), bitmapResized);
    }
}
