/*
 * Checks the player's favourites row and the system search suggestions on a TV configuration. The
 * favourites test records channel views through ChannelViewStatisticsManager, starts
 * TvPlaybackActivity and reads the second row of its TvPlaybackFragment once it fills.
 * openFromSearch asks SearchManager for suggestions using TvPlaybackActivity's searchable
 * metadata, then builds the intent the system would build from the chosen row. Both paths start
 * the player through startPlayer, which gives the fragment half a second of looper time before
 * returning it.
 */
package com.dalnebex.androidtv.tv.data;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.dalnebex.androidtv.TestEnv;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.presenter.ExtendedImageCardView;
import com.dalnebex.androidtv.tv.ui.TvPlaybackActivity;
import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's favourites row (most watched channels) and the system search's channel suggestions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television")
public class FavouritesAndSearchTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestEnv.setUp(app);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /**
     * 500 ms of main-looper time runs delayed work posted while starting, then the fragment is
     * looked up by its container ID.
     */
    private TvPlaybackFragment startPlayer(Intent intent) {
        TvPlaybackActivity activity = Robolectric.buildActivity(TvPlaybackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return (TvPlaybackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_playback_fragment);
    }

    @Test
    public void favouritesRowShowsMostWatchedAndPlaysClickedCard() throws Exception {
        ChannelViewStatisticsManager stats = new ChannelViewStatisticsManager(app);
        // Channel 1203 is viewed three times, 1202 twice and 1206 once. The row is therefore
        // expected to start Sport Max, Two, Music Box, most watched first.
        for (int id : new int[]{1203, 1202, 1203, 1206, 1203, 1202}) {
            Channel channel = Arrays.stream(TvDataClient.getInstance(app).getChannels())
                    .filter(c -> c.ID == id).findFirst().get();
            stats.postChannelViewStats(null, channel, 0);
        }
        TvPlaybackFragment fragment = startPlayer(new Intent());
        // The row may fill after the fragment is returned. The loop sleeps 20 ms and idles the
        // looper up to 100 times, about 2 s, and stops as soon as the row has items.
        ObjectAdapter row = ((ListRow) fragment.getAdapter().get(1)).getAdapter();
        for (int i = 0; i < 100 && row.size() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("Sport Max", "Two", "Music Box"), titles(row).subList(0, 3));

        List<ExtendedImageCardView> cards = new ArrayList<>();
        findCards(fragment.getView(), cards);
        // cards.get(0) is the first card in layout order, Sport Max. Focusing it is expected to
        // show its current show as start time and name, with a progress bar whose maximum is the
        // show's length in seconds.
        ExtendedImageCardView card = cards.get(0);
        assertEquals("Sport Max", card.getTitleText());
        card.requestFocus();
        TvShow show = TvDataClient.getInstance(app).getCurrentTvShows(4403);
        assertEquals(show.StartTimeText + " " + show.Name, card.getContentText());
        ProgressBar progress = (ProgressBar) card.getChildAt(card.getChildCount() - 1);
        assertEquals(show.UnixEndDate - show.UnixStartDate, progress.getMax());

        // Started with an empty intent, the player is expected to begin on 1201. Clicking the card
        // switches it to 1203 after 500 ms of looper time.
        assertEquals(1201, fragment.getCurrentChannel().ID.intValue());
        card.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1203, fragment.getCurrentChannel().ID.intValue());
    }

    @Test
    public void searchSuggestionOpensPlayerOnChannel() throws Exception {
        assertEquals(1203, openFromSearch("Sport", "Sport Max").getCurrentChannel().ID.intValue());
    }

    /** A channel without an EPG channel (Cartoons) opened from search plays without a show. */
    @Test
    public void searchOpensChannelWithoutEpg() throws Exception {
        assertEquals(1205, openFromSearch("Cartoons", "Cartoons").getCurrentChannel().ID.intValue());
    }

    /** Asks for suggestions as the system search does and opens the only one as it does. */
    private TvPlaybackFragment openFromSearch(String query, String name) throws Exception {
        // The searchable metadata is read from TvPlaybackActivity's manifest entry, as the system
        // search does. Exactly one suggestion is expected for the query.
        ComponentName player = new ComponentName(app, TvPlaybackActivity.class);
        SearchableInfo searchable = SearchableInfo.getActivityMetaData(app,
                app.getPackageManager().getActivityInfo(player, PackageManager.GET_META_DATA), 0);
        Cursor cursor = ((SearchManager) app.getSystemService(Context.SEARCH_SERVICE))
                .getSuggestions(searchable, query);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(name, cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        String action = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
        assertEquals(app.getString(R.string.global_search), action);
        // The system builds the suggestion's data URI as the searchable's intent data, a slash and
        // the row's data ID. The action must equal R.string.global_search.
        Uri data = Uri.parse(searchable.getSuggestIntentData() + "/"
                + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        cursor.close();
        return startPlayer(new Intent(action, data).setComponent(searchable.getSearchActivity()));
    }

    private static List<String> titles(ObjectAdapter row) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < row.size(); i++) {
            // Row items are the tv.model Channel type, not the apimodel Channel, and are read by
            // their title field.
            titles.add(((com.dalnebex.androidtv.tv.model.Channel) row.get(i)).title);
        }
        return titles;
    }

    private static void findCards(View view, List<ExtendedImageCardView> cards) {
        // Collects cards depth first in layout order and does not look inside a card once it is
        // found.
        if (view instanceof ExtendedImageCardView) cards.add((ExtendedImageCardView) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findCards(((ViewGroup) view).getChildAt(i), cards);
            }
        }
    }

    /** Built without a context, a channel's row still has its name and logo. */
    @Test
    public void channelRowBuiltWithoutContext() {
        Channel sport = Arrays.stream(TvDataClient.getInstance(app).getChannels())
                .filter(c -> c.ID == 1203).findFirst().get();
        // ChannelDbBuilder is made with its no-argument constructor. The row is still expected to
        // fill the suggestion text and card image columns from the channel.
        ContentValues row = new ChannelDbBuilder().buildMedia(sport);
        assertEquals("Sport Max", row.getAsString(SearchManager.SUGGEST_COLUMN_TEXT_1));
        assertEquals(sport.LogoUri, row.getAsString(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE));
    }
}
