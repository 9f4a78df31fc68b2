/*
 * Lists one channel's programme guide inside a popup window as a RecyclerView, with focusable show
 * rows broken up by date divider rows. Each show row shares one description panel in the popup:
 * gaining focus fills it with that show's weekday, description, season and episode, and poster,
 * and losing focus hides it. A click, or Play in the long-press menu, starts catch-up playback
 * through the dialog's playback fragment and closes the popup. The bookmark key and the menu's
 * watch-later entry add or remove the show as a favorite through TvDataClient. After each change
 * the adapter reloads its favorites snapshot and rebinds the row, so the bookmark icon follows the
 * stored state.
 */
package com.dalnebex.androidtv.tv.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.EpgFavorite;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.ui.dialogs.EpgDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Row type 0 is a show and type 1 is a date divider; getItemViewType picks the type, and
 * onCreateViewHolder and onBindViewHolder branch on it.
 */
public class EpgTvShowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   private static final String TAG = "EpgTvShowsAdapter";

   /**
    * These views belong to the popup, not to any row, so every show row's focus listener writes
    * into the same panel.
    */
   private final RelativeLayout tvShowsLayout;
   private final RelativeLayout descriptionLayout;
   private final ImageView descriptionImageView;
   private final TextView descriptionTextView;
   private final TextView dayTextView;
   private final TextView descriptionSeriesTextView;

   private PopupWindow mPopupWindow;
   private TvShow mSelectedTvShow;
   private ArrayList<TvShow> mTvShowsArray;
   private Channel mChannel;
   private EpgDialog mEpgDoalog;
   /**
    * Snapshot of the stored favorites, filled in the constructor and again after every toggle;
    * onBindViewHolder matches rows against it by TvShowId.
    */
   private EpgFavorite[] mEpgFavorites;

   public EpgTvShowsAdapter(EpgDialog epgDalog, ArrayList<TvShow> tvShowsArray, Channel channel, PopupWindow popupWindow) {

      mEpgDoalog = epgDalog;
      mTvShowsArray = tvShowsArray;
      mChannel = channel;
      mPopupWindow = popupWindow;

      // Views are looked up in the popup's content view, so that content must already hold these
      // IDs when the adapter is built.
      tvShowsLayout = mPopupWindow.getContentView().findViewById(R.id.tvshowsLayout);
      descriptionLayout = mPopupWindow.getContentView().findViewById(R.id.descriptionLayout);
      // Hidden until a show row gains focus; INVISIBLE keeps the panel's space so the layout does
      // not shift.
      descriptionLayout.setVisibility(View.INVISIBLE);
      descriptionImageView = mPopupWindow.getContentView().findViewById(R.id.descriptionImageView);
      descriptionTextView = mPopupWindow.getContentView().findViewById(R.id.descriptionTextView);
      dayTextView = mPopupWindow.getContentView().findViewById(R.id.dayTextView);
      descriptionSeriesTextView = mPopupWindow.getContentView().findViewById(R.id.descriptionSeriesTextView);

      // Must run before the first bind, because onBindViewHolder streams over mEpgFavorites.
      loadFavorites();
   }

   public class TvShowsViewHolder extends RecyclerView.ViewHolder {
      /**
       * Set on every bind; the listeners read it when an event fires, so on a recycled holder they
       * act on the show currently bound.
       */
      public TvShow tvShow;

      private final ImageView actionImageView;
      private final ImageView favoriteImageView;
      private final TextView timeTextView;
      private final TextView titleTextView;
      /**
       * Recomputed on each bind from the favorites snapshot; the key handler and the menu pass its
       * opposite to onFavorite to toggle the state.
       */
      private Boolean isFavorite;
      private View dividerView;
      private int positioninList;

      public TvShowsViewHolder(View itemView) {
         super(itemView);

         itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
               // Any focused show row also ends the dialog's channel position change mode.
               mEpgDoalog.exitChannelPositionChangeMode();

               v.setBackgroundColor(ContextCompat.getColor(mEpgDoalog.getTvPlaybackFragment().getActivity(), R.color.overlay_background));

               Calendar calendar = Calendar.getInstance();
               // UnixStartDate holds seconds and Calendar wants milliseconds, so 1700000000
               // becomes 1700000000000.
               calendar.setTimeInMillis(tvShow.UnixStartDate * 1000);

               // "EEEE" gives the full weekday name in the default locale, followed by the day of
               // the month.
               dayTextView.setText(new SimpleDateFormat("EEEE").format(calendar.getTime()) + ", " + calendar.get(Calendar.DAY_OF_MONTH));
               descriptionLayout.setVisibility(View.VISIBLE);
               if(tvShow.Description != null) {
                  descriptionTextView.setText(tvShow.Description);
                  descriptionTextView.setVisibility(View.VISIBLE);
               } else {
                  descriptionTextView.setVisibility(View.GONE);
               }

               // The series line appears when either field is present; buildSeriesString then
               // holds only the parts that exist.
               if(tvShow.Season != null || tvShow.Episode != null) {
                  descriptionSeriesTextView.setText(buildSeriesString(tvShow));
                  descriptionSeriesTextView.setVisibility(View.VISIBLE);
               } else {
                  descriptionSeriesTextView.setVisibility(View.GONE);
               }

               // Shown by Glide in place of the poster when the image fails to load.
               Drawable errorDrawable = mEpgDoalog.getTvPlaybackFragment().getResources().getDrawable(R.drawable.image_not_found, null);

               if(tvShow.PosterUri != null) {
                  descriptionImageView.setVisibility(View.VISIBLE);
                  Glide.with(mEpgDoalog.getTvPlaybackFragment()).load(tvShow.PosterUri).apply(RequestOptions.errorOf(errorDrawable)).into(descriptionImageView);
               } else {
                  descriptionImageView.setVisibility(View.GONE);
               }
            } else {
               // Because the panel is shared, focus moving to the next row hides it here, and that
               // row's own listener shows it again.
               v.setBackground(null);
               descriptionLayout.setVisibility(View.INVISIBLE);
            }
         });

         EpgActionEventListenerImpl itemActionListener = new EpgActionEventListenerImpl();

         // Only ACTION_DOWN is handled, so each press toggles once; returning false lets the key
         // still reach other handlers.
         itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN)
               return false;

            if(keyCode == KeyEvent.KEYCODE_BOOKMARK) {
               itemActionListener.onFavorite(isFavorite == false);
            }

            return false;
         });

         itemView.setOnClickListener((v) -> playSelectedShow());

         itemView.setOnLongClickListener((v) -> {
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.getMenuInflater().inflate(R.menu.tvshow_menu, popupMenu.getMenu());
            // The watch-later entry is checked to match the row's current favorite state.
            popupMenu.getMenu().findItem(R.id.epgMenuWatchLater).setChecked(isFavorite);
            TvShow[] allTvShowSeries = new TvShow[0];

            // Episode entries are added only for shows with a SerialID; the list is fetched from
            // TvDataClient while the menu is being built.
            if(tvShow.SerialID != null) {
               popupMenu.getMenu().findItem(R.id.epgMenuSeries).setVisible(true);
               allTvShowSeries = TvDataClient.getInstance(mEpgDoalog.getTvPlaybackFragment().getContext()).getTvShowSeries(tvShow.SerialID);

               showSeries(popupMenu.getMenu(), allTvShowSeries);

            } else {
               popupMenu.getMenu().findItem(R.id.epgMenuSeries).setVisible(false);
            }

            // Effectively final copy so the anonymous listener below can read the fetched
            // episodes.
            TvShow[] finalAllTvShowSeries = allTvShowSeries;

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
               @Override
               public boolean onMenuItemClick(MenuItem item) {
                  switch (item.getItemId()) {
                     case R.id.epgMenuPlay:
                        playSelectedShow();
                        break;
                     case R.id.epgMenuWatchLater:
                        itemActionListener.onFavorite(isFavorite == false);
                        break;
                     case R.id.epgMenuSeries:
                        // Entries added by showSeries carry the parsed show ID as their group ID;
                        // a group ID of 0, or an empty episode list, plays nothing.
                        if(item.getGroupId() == 0 || finalAllTvShowSeries.length <= 0) {
                           break;
                        }

                        // Series entries carry the show ID as their group ID
                        String id = Integer.toString(item.getGroupId());
                        TvDataClient tvDataClient = TvDataClient.getInstance(mEpgDoalog.getTvPlaybackFragment().getContext());
                        // The picked episode is looked up again by ID with direction Current; a
                        // null result plays nothing.
                        TvShow selectedTvShow = tvDataClient.getTvShow(id, TvDataClient.TvShowDirection.Current);

                        if(selectedTvShow != null)
                           playShow(selectedTvShow);

                        break;
                  }

                  return false;
               }
            });

            popupMenu.show();

            // Returning true consumes the long press, so the click listener does not also start
            // playback.
            return true;
         });

         this.actionImageView = itemView.findViewById(R.id.actionImageView);
         this.favoriteImageView = itemView.findViewById(R.id.favoriteImageView);
         this.timeTextView = itemView.findViewById(R.id.timeTextView);
         this.titleTextView = itemView.findViewById(R.id.titleTextView);
         this.dividerView = itemView.findViewById(R.id.dividerHorizontal);
      }

      /**
       * Adds one menu entry per episode that has started, with the episode's ID as group ID and
       * epgMenuSeries as item ID. Its label is the season and episode text, or the start date when
       * both are missing, or NameWithTime when that date cannot be parsed.
       */
      private void showSeries(Menu menu, TvShow[] allTvShowSeries) {
         int id;

         for(int i = 0; i < allTvShowSeries.length; i++) {
            // Parsed outside the try, so every episode ID must be a plain integer string.
            id = Integer.parseInt(allTvShowSeries[i].ID);
            try {
               SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
               // StartDate is parsed in the device's default time zone; if parsing fails, the
               // empty catch lets the episode be listed anyway.
               long startDate = dateFormat.parse(allTvShowSeries[i].StartDate).getTime();

               // Only episodes that have already started are listed
               if(startDate > System.currentTimeMillis())
                  continue;
            } catch (Exception ex) {}

            if(allTvShowSeries[i].Season != null || allTvShowSeries[i].Episode != null) {
               menu.add(id, R.id.epgMenuSeries, 0, buildSeriesString(allTvShowSeries[i]));
            } else {
               try {
                  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                  Date startDate = dateFormat.parse(allTvShowSeries[i].StartDate);
                  // "hh" gives a 12-hour clock with no AM/PM marker.
                  String startDateString = new SimpleDateFormat("yyyy-MM-dd hh:mm").format(startDate);
                  menu.add(id, R.id.epgMenuSeries, 0, startDateString);
               } catch(Exception ex) {
                  menu.add(id, R.id.epgMenuSeries, 0, allTvShowSeries[i].NameWithTime);
               }
            }
         }
      }

      /**
       * With Season "2" and Episode "5" the result is the localized season label, " 2 | ", then
       * the episode label and " 5"; with only a season it ends in " | ".
       */
      private String buildSeriesString(TvShow tvShow) {
         StringBuffer stringBuffer = new StringBuffer();

         if(tvShow.Season != null) {
            stringBuffer.append(mEpgDoalog.getTvPlaybackFragment().getContext().getString(R.string.season) + " " + tvShow.Season + " | ");
         }

         if(tvShow.Episode != null) {
            stringBuffer.append(mEpgDoalog.getTvPlaybackFragment().getContext().getString(R.string.episode) + " " + tvShow.Episode);
         }

         return stringBuffer.toString();
      }

      /**
       * Plays the bound show on this adapter's channel from offset 0, and only when canPlay allows
       * it.
       */
      private void playSelectedShow()
      {
         if (canPlay() == false)
            return;

         mEpgDoalog.getTvPlaybackFragment().play(mChannel, tvShow, 0, true);
         mPopupWindow.dismiss();
      }

      /**
       * An episode picked from the series menu can air on another channel, so the channel is found
       * by matching EpgChannelID against the playback fragment's channels. No match passes null as
       * the channel. Shows that have not started, or whose date fails to parse, are skipped
       * without notice.
       */
      private void playShow(TvShow tvShow)
      {
         if(tvShow == null)
            return;

         try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            long startDate = dateFormat.parse(tvShow.StartDate).getTime();

            if(startDate < System.currentTimeMillis()) {
               Channel channel = mEpgDoalog.getTvPlaybackFragment().getChannels().stream().filter(ch -> tvShow.EpgChannelID.equals(ch.EpgChannelID)).findAny().orElse(null);
               mEpgDoalog.getTvPlaybackFragment().play(channel, tvShow, 0, true);
               mPopupWindow.dismiss();
            }
         } catch(Exception ex) {}
      }

      private Boolean canPlay() {
         // Compares in seconds: a current time of 1700000500000 ms gives 1700000500, which is
         // greater than a UnixStartDate of 1700000000, so the show can be played if the channel
         // has HasNdvr.
         return mChannel.HasNdvr && System.currentTimeMillis() / 1000 > tvShow.UnixStartDate;
      }

      /**
       * Sends the key and menu actions to the row's play and favorite logic, using the holder's
       * bound show.
       */
      public class EpgActionEventListenerImpl implements EpgItemActionEventListener {
         @Override
         public void onPlay() {
            playSelectedShow();
         }

         @Override
         public void onFavorite(Boolean isFavorite) {
            TvDataClient tvDataClient = TvDataClient.getInstance(mEpgDoalog.getTvPlaybackFragment().getContext());

            // Stored times use a 24-hour, minute-precision local format; the show's second-based
            // times are multiplied by 1000 first.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            if(isFavorite) {
               EpgFavorite favorite = new EpgFavorite();
               favorite.Name = tvShow.Name;
               favorite.StartDate = format.format(new Date(tvShow.UnixStartDate * 1000));
               favorite.EndDate = format.format(new Date(tvShow.UnixEndDate * 1000));
               favorite.TvShowId = tvShow.ID;
               favorite.ChannelName = mChannel.FullName;
               favorite.ChannelId = mChannel.ID;

               tvDataClient.addEpgFavorites(favorite);
            } else
               tvDataClient.removeEpgFavorites(tvShow.ID);

            // The reload must come before notifyItemChanged, because the rebind recomputes
            // isFavorite and the bookmark icon from mEpgFavorites.
            loadFavorites();

            notifyItemChanged(getAdapterPosition());
         }
      }
   }

   /**
    * Holds the date heading that is shown above a day's shows.
    */
   public class DividerViewHolder extends RecyclerView.ViewHolder {
      private final TextView dividerDateTextView;

      public DividerViewHolder(View itemView) {
         super(itemView);

         this.dividerDateTextView = itemView.findViewById(R.id.dateTextView);
      }
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view;

      switch (viewType) {
         case 0:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tvshow_item_view, parent, false);
            // Lets the row take focus in touch mode too, so the focus listener and its description
            // panel still work there.
            view.setFocusableInTouchMode(true);
            return new TvShowsViewHolder(view);
         case 1:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.divider_layout, parent, false);
            return new DividerViewHolder(view);
         default:
            return null;
      }
   }

   @Override
   public int getItemViewType(int position) {
      // Entries without an ID are day dividers
      if(mTvShowsArray.get(position).ID == null)
         return 1;

      return 0;
   }

   /**
    * Converts both bounds to milliseconds and is true only while now lies strictly between start
    * and end.
    */
   private Boolean isNowPlaying(TvShow tvShow) {
      return tvShow.UnixStartDate * 1000 < System.currentTimeMillis() && tvShow.UnixEndDate * 1000 > System.currentTimeMillis();
   }

   /**
    * Returns 0 when year, month and day of month all match, and -2 when each of day1's fields is
    * at least day2's. Otherwise it returns 1. The three fields are compared one by one, not as a
    * single combined date.
    */
   public int compareDay(Calendar day1, Calendar day2) {
      int year1 = day1.get(Calendar.YEAR);
      int month1 = day1.get(Calendar.MONTH);
      int dayOfMonth1 = day1.get(Calendar.DAY_OF_MONTH);

      int year2 = day2.get(Calendar.YEAR);
      int month2 = day2.get(Calendar.MONTH);
      int dayOfMonth2 = day2.get(Calendar.DAY_OF_MONTH);

      if(year1 == year2 && month1 == month2 && dayOfMonth1 == dayOfMonth2)
         return 0;

      if(year1 >= year2 && month1 >= month2 && dayOfMonth1 >= dayOfMonth2)
         return -2;

      return  1;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if(holder.getItemViewType() == 0) {
         if (mTvShowsArray == null) {
            return;
         }

         TvShowsViewHolder tvShowsViewHolder = (TvShowsViewHolder)holder;

         // StartTimeText is shown as given, with no formatting here.
         tvShowsViewHolder.timeTextView.setText(mTvShowsArray.get(position).StartTimeText);
         String title = mTvShowsArray.get(position).Name;

         tvShowsViewHolder.titleTextView.setText(title);
         tvShowsViewHolder.tvShow = mTvShowsArray.get(position);
         // The row counts as a favorite if any favorite in the snapshot has a TvShowId equal to
         // this show's ID.
         tvShowsViewHolder.isFavorite = Arrays.stream(mEpgFavorites).anyMatch(f -> f.TvShowId.equals(tvShowsViewHolder.tvShow.ID));

         // Same test as canPlay, so the play icon appears on exactly the rows that a click can
         // play.
         if(mChannel.HasNdvr && System.currentTimeMillis() / 1000 > mTvShowsArray.get(position).UnixStartDate) {
            // Icons are scaled down to 30x30 by resize before display.
            tvShowsViewHolder.actionImageView.setImageDrawable(resize(mEpgDoalog.getTvPlaybackFragment().getActivity().getDrawable(R.drawable.play_50)));
            tvShowsViewHolder.actionImageView.setVisibility(View.VISIBLE);
         } else {
            tvShowsViewHolder.actionImageView.setImageDrawable(null);
            tvShowsViewHolder.actionImageView.setVisibility(View.GONE);
         }

         if(tvShowsViewHolder.isFavorite) {
            tvShowsViewHolder.favoriteImageView.setImageDrawable(resize(mEpgDoalog.getTvPlaybackFragment().getActivity().getDrawable(R.drawable.bookmark_50)));
            tvShowsViewHolder.favoriteImageView.setVisibility(View.VISIBLE);

            // With no play icon, the bookmark icon is moved to the right edge to take that space.
            // With one, it goes back beside it.
            if(tvShowsViewHolder.actionImageView.getVisibility() == View.GONE) {
               RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvShowsViewHolder.favoriteImageView.getLayoutParams();
               layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
               ((RelativeLayout.LayoutParams) tvShowsViewHolder.favoriteImageView.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
         } else {
            tvShowsViewHolder.favoriteImageView.setImageDrawable(null);
            // INVISIBLE rather than GONE keeps the icon's slot in the row layout.
            tvShowsViewHolder.favoriteImageView.setVisibility(View.INVISIBLE);
         }
      } else if(holder.getItemViewType() == 1) {
         switch (holder.getItemViewType()) {
            case 1:
               DividerViewHolder dividerViewHolder = (DividerViewHolder)holder;

               Calendar calendar = Calendar.getInstance();
               // The divider's label comes from the start time of the next entry, so each divider
               // must be followed by a show.
               calendar.setTimeInMillis(mTvShowsArray.get(position + 1).UnixStartDate * 1000);
               dividerViewHolder.dividerDateTextView.setText(new SimpleDateFormat("EEEE").format(calendar.getTime()) + ", " + calendar.get(Calendar.DAY_OF_MONTH));
               break;
         }
      }
   }

   private Drawable resize(Drawable image) {
      // The cast needs the drawable to be a BitmapDrawable; scaling to 30x30 pixels with filtering
      // off uses nearest-neighbour sampling.
      Bitmap b = ((BitmapDrawable)image).getBitmap();
      Bitmap bitmapResized = Bitmap.createScaledBitmap(b, 30, 30, false);
      return new BitmapDrawable(mEpgDoalog.getTvPlaybackFragment().getResources(), bitmapResized);
   }

   private void loadFavorites() {
      // Replaces the whole snapshot; rows already bound keep their old favorite state until they
      // are bound again.
      mEpgFavorites = TvDataClient.getInstance(mEpgDoalog.getTvPlaybackFragment().getContext()).getEpgFavorites();
   }

   @Override
   public int getItemCount() {
      // A null show list counts as zero rows, so nothing is bound.
      return mTvShowsArray == null ? 0 : mTvShowsArray.size();
   }
}
