/*
 * Opens the player's popups with its keys under Robolectric and checks what they show and what
 * they send to the back end. start sets the UI mode before building the activity; in normal mode
 * the fragment found is a MobilePlaybackFragment. It then idles six seconds so the controls
 * overlay hides. Schedule loads run on executor threads, so waitFor alternates real sleeps with
 * looper idling until a condition holds, and row scrolls a list until the wanted view holder
 * exists. Some tests feed the player's track selector by hand, or point TvDataClient at a local
 * HTTPS server through reflection and restore the address afterwards. The assertions read shared
 * state: the back end's recorded requests, the client's data and the fragment's channel list.
 */
package com.dalnebex.androidtv.tv.ui.dialogs;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.GuidedAction;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnebex.androidtv.TestEnv;
import com.dalnebex.androidtv.apimodel.Category;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.EpgFavorite;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.adapters.EpgFavoritesAdapter;
import com.dalnebex.androidtv.tv.adapters.EpgTvShowsAdapter;
import com.dalnebex.androidtv.tv.adapters.TvChannelsAdapter;
import com.dalnebex.androidtv.tv.adapters.TvChannelsByThemeAdapter;
import com.dalnebex.androidtv.tv.adapters.TvChannelsByThemeAdapter.ChannelsByThemeViewHolder;
import com.dalnebex.androidtv.tv.player.TimeshiftPlayerAdapter;
import com.dalnebex.androidtv.tv.ui.MobilePlaybackFragment;
import com.dalnebex.androidtv.tv.ui.TvPlaybackActivity;
import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;
import com.dalnebex.androidtv.tv.ui.contextMenu.LanguageFragment;
import com.dalnebex.stubs.BackendStandIn;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's popups driven by its keys against the back-end stand-in: the EPG (television and
 * mobile forms), the channels-by-theme popup, the watch-later popup and the language menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television")
public class PopupsTest {
    /**
     * channelMenu skips its submenu search when given this value, so the top-level menu item
     * itself is clicked.
     */
    private static final int TOP = Integer.MIN_VALUE;
    private Application app;
    private BackendStandIn backend;
    /**
     * Kept so tests can stop, restart or recreate the activity and reach its fragment manager.
     */
    private ActivityController<TvPlaybackActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        backend = TestEnv.setUp(app);
    }

    /** Starts the player in the given UI mode and lets its overlay hide again. */
    private TvPlaybackFragment start(int uiMode) {
        // The mode has to be set before the activity is built, since the activity chooses its
        // fragment when it is created.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(uiMode);
        controller = Robolectric.buildActivity(TvPlaybackActivity.class).setup();
        idle(6000);
        return (TvPlaybackFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.tv_playback_fragment);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds (loads run on executor threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of a 50 ms sleep plus 600 ms of looper time, about 10 s of real time.
        // The sleep gives executor threads time to post results, and the idle delivers them. The
        // final assertion fails if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(600);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A key pressed on the window of this view (the player's or a popup's) reaches its focused view. */
    private static void press(View window, int keyCode) {
        // Dispatching on the root view hands the key to that window's focus handling, whether the
        // window is the player's or a popup's.
        window.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(100);
    }

    /**
     * A position that is not laid out has no view holder, so the list scrolls to it and idles
     * before trying again. A position past the end still gives null and fails on itemView.
     */
    private static View row(RecyclerView list, int position) {
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            idle(100);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Checks the view's own visibility only, not its parents'. isShown is used where parents
     * matter.
     */
    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Finds the index of the channel with this ID. Null cells, such as the themed grid's padding,
     * are skipped, and get() throws if the ID is missing.
     */
    private static int position(List<Channel> channels, int id) {
        return channels.indexOf(channels.stream().filter(c -> c != null && c.ID == id).findFirst().get());
    }

    /**
     * Reads the client's channel list rather than the fragment's, to check the IsFavorite flag the
     * client reports.
     */
    private Channel backendChannel(int id) {
        return Arrays.stream(TvDataClient.getInstance(app).getChannels()).filter(c -> c.ID == id).findFirst().get();
    }

    /** Long-presses an EPG channel row and clicks a menu entry, or the themes entry of that group. */
    private static void channelMenu(View row, int itemId, int themeGroup) {
        // The long click opens the row's menu, which Robolectric's shadow returns as the latest
        // popup menu. For a theme group, the item's submenu is scanned and the last entry in that
        // group is clicked instead of the item. The listener is called directly with the chosen
        // item.
        row.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(itemId);
        Menu themes = item.getSubMenu();
        for (int i = 0; themeGroup != TOP && i < themes.size(); i++) {
            if (themes.getItem(i).getGroupId() == themeGroup) item = themes.getItem(i);
        }
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        idle(100);
    }

    @Test
    public void epgPopupShowsScheduleTogglesWatchLaterEditsChannelsAndPlaysPastShow() throws Exception {
        // DPAD_LEFT on the player opens the EPG. Per-row icons: 1202 shows a favourite without a
        // lock, 1204 shows a lock, and 1201 shows no favourite.
        TvPlaybackFragment fragment = start(Configuration.UI_MODE_TYPE_TELEVISION);
        press(fragment.getView(), KeyEvent.KEYCODE_DPAD_LEFT);
        EpgDialog epg = fragment.getEpgDialog();
        assertTrue(epg.epgPopupWindow.isShowing());
        RecyclerView channels = epg.mChannelsGridView;
        List<Channel> list = fragment.getChannels();
        assertTrue(shown(row(channels, position(list, 1202)), R.id.favoriteImageView));
        assertFalse(shown(row(channels, position(list, 1202)), R.id.lockImageView));
        assertTrue(shown(row(channels, position(list, 1204)), R.id.lockImageView));
        assertFalse(shown(row(channels, position(list, 1201)), R.id.favoriteImageView));

        // A channel without an EPG (Cartoons) hides the schedule; One (EPG 4401) loads 14 days
        // either side, with day dividers.
        View popup = epg.getPopupView();
        // The first schedule has to arrive before focus moves. Focus on 1205 then hides the shows
        // layout, and focus back on row 0 loads One's schedule.
        RecyclerView shows = popup.findViewById(R.id.tvShowsVerticalGridView);
        waitFor(() -> shows.getAdapter().getItemCount() > 0);
        row(channels, position(list, 1205)).requestFocus();
        assertFalse(shown(popup, R.id.tvshowsLayout));
        row(channels, 0).requestFocus();
        waitFor(() -> shows.getAdapter().getItemCount() > 0);
        // The request for EPG channel 4401 spans 28 × 86400 s. With show rows as view type 0 and
        // dividers as type 1, the sum of view types counts the dividers, and 28 days give at least
        // 27 of them.
        Matcher m = Pattern.compile("epgChannelId=4401&unixUtcTimeStart=(\\d+)&unixUtcTimeEnd=(\\d+)")
                .matcher(String.join(" ", backend.received()));
        assertTrue(m.find());
        assertEquals(28 * 86400, Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)));
        int dividers = 0;
        for (int i = 0; i < shows.getAdapter().getItemCount(); i++) dividers += shows.getAdapter().getItemViewType(i);
        assertTrue(dividers >= 27);
        assertEquals("One", ((TextView) popup.findViewById(R.id.channelTextView)).getText().toString());

        // The bookmark key on a past episode of a series adds it to watch later, and again removes it.
        EpgTvShowsAdapter.TvShowsViewHolder past = null;
        // Of the laid-out rows, the last one holding an episode of a series (non-null SerialID)
        // that ended before now is picked. UnixEndDate is in seconds, hence the × 1000.
        for (int i = 0; i < shows.getChildCount(); i++) {
            RecyclerView.ViewHolder h = shows.getChildViewHolder(shows.getChildAt(i));
            if (h instanceof EpgTvShowsAdapter.TvShowsViewHolder && ((EpgTvShowsAdapter.TvShowsViewHolder) h).tvShow.SerialID != null
                    && ((EpgTvShowsAdapter.TvShowsViewHolder) h).tvShow.UnixEndDate * 1000 < System.currentTimeMillis()) {
                past = (EpgTvShowsAdapter.TvShowsViewHolder) h;
            }
        }
        TvShow show = past.tvShow;
        past.itemView.requestFocus();
        assertTrue(shown(popup, R.id.descriptionLayout));
        // BOOKMARK pressed on the popup's window reaches the focused show row. Pressing it twice
        // adds the show to the client's EPG favourites and then removes it.
        press(popup, KeyEvent.KEYCODE_BOOKMARK);
        assertTrue(TvDataClient.getInstance(app).isEpgFavorite(show.ID));
        press(popup, KeyEvent.KEYCODE_BOOKMARK);
        assertFalse(TvDataClient.getInstance(app).isEpgFavorite(show.ID));

        // Its menu lists the series' started episodes; one plays in timeshift on its channel.
        past.itemView.performLongClick();
        // The last item of the long-press menu is an episode whose group id is its show ID.
        // Fetching that show confirms it is in the same series and that it was streamed on 1201
        // from its own start.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem episode = menu.getMenu().getItem(menu.getMenu().size() - 1);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(episode);
        TvShow played = TvDataClient.getInstance(app).getTvShow(String.valueOf(episode.getGroupId()), TvDataClient.TvShowDirection.Current);
        assertEquals(show.SerialID, played.SerialID);
        assertTrue(backend.received().contains("GET /Ntt/Stream?channelId=1201&start=" + played.UnixStartDate));
        assertEquals(1201, (int) fragment.getCurrentChannel().ID);

        // A past show of an nDVR channel plays in timeshift from its start.
        past.itemView.performClick();
        // A click on the past row plays it in timeshift from its start and closes the EPG.
        assertTrue(fragment.getPlayerAdapter() instanceof TimeshiftPlayerAdapter);
        assertTrue(backend.received().contains("GET /Ntt/Stream?channelId=1201&start=" + show.UnixStartDate));
        assertFalse(epg.epgPopupWindow.isShowing());

        // The channel menu: favourite, theme filter, reordering kept for the next start. After the
        // favourite reloads the channels, the EPG still opens on the playing channel (One).
        idle(6000);
        press(fragment.getView(), KeyEvent.KEYCODE_DPAD_LEFT);
        row(channels, 2).requestFocus();
        // Row 2 is Sport Max (1203), which becomes a favourite. The wait is on the loading bar in
        // the channels dialog's content view, which the reload shows until it ends.
        channelMenu(row(channels, 2), R.id.channelMenuFavorite, TOP);
        assertTrue(backendChannel(1203).IsFavorite);
        waitFor(() -> !shown(fragment.getChannelsDialog().mChannelsWithThemesWindow.getContentView(), R.id.loadingProgressBar));
        epg.epgPopupWindow.dismiss();
        press(fragment.getView(), KeyEvent.KEYCODE_DPAD_LEFT);
        // Theme filters work by group id. Group 0 leaves 2 channels, group 303 leaves 3, and -1
        // brings back all 9.
        assertEquals(0, epg.mChannelsGridView.getSelectedPosition());
        channelMenu(row(channels, 0), R.id.channelMenuThemes, 0);
        assertEquals(2, channels.getAdapter().getItemCount());
        channelMenu(row(channels, 0), R.id.channelMenuThemes, 303);
        assertEquals(3, channels.getAdapter().getItemCount());
        channelMenu(row(channels, 0), R.id.channelMenuThemes, -1);
        assertEquals(9, channels.getAdapter().getItemCount());
        row(channels, 0).requestFocus();
        // Change position is chosen on row 0 (One), then a click on row 1 moves it there. The
        // first three become 1202, 1201, 1203.
        channelMenu(row(channels, 0), R.id.channelMenuChangePosition, TOP);
        row(channels, 1).requestFocus();
        row(channels, 1).performClick();
        assertEquals(Arrays.asList(1202, 1201, 1203), fragment.getChannels().stream().limit(3).map(c -> c.ID).collect(Collectors.toList()));

        // A second start builds a new activity and fragment, which read the stored order back.
        TvPlaybackFragment next = start(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(Arrays.asList(1202, 1201, 1203), next.getChannels().stream().limit(3).map(c -> c.ID).collect(Collectors.toList()));
    }

    @Test
    public void mobileEpgListsFocusedChannelsShows() throws Exception {
        // Normal mode gives the mobile fragment, whose EPG opens through ShowDialog rather than a
        // key. The first channel row holds focus and its shows belong to 4401. 1205 lists none,
        // and row 1 (Two) loads 4402.
        TvPlaybackFragment fragment = start(Configuration.UI_MODE_TYPE_NORMAL);
        assertTrue(fragment instanceof MobilePlaybackFragment);
        fragment.getEpgDialog().ShowDialog();
        View popup = fragment.getEpgDialog().getPopupView();
        RecyclerView channels = popup.findViewById(R.id.channelsRecyclerView);
        RecyclerView shows = popup.findViewById(R.id.tvShowsRecyclerView);
        waitFor(() -> epgChannelOfShows(shows) == 4401);
        assertEquals(channels.getChildAt(0), channels.getFocusedChild());
        row(channels, position(fragment.getChannels(), 1205)).requestFocus();
        assertEquals(0, shows.getAdapter().getItemCount());
        row(channels, 1).requestFocus();
        waitFor(() -> epgChannelOfShows(shows) == 4402);
        assertEquals("Two", ((TextView) popup.findViewById(R.id.channelTextView)).getText().toString());
    }

    /**
     * Returns the EPG channel of the first laid-out show row, skipping other holders such as
     * dividers. It returns -1 while no show row is laid out.
     */
    private static int epgChannelOfShows(RecyclerView shows) {
        for (int i = 0; i < shows.getChildCount(); i++) {
            RecyclerView.ViewHolder h = shows.getChildViewHolder(shows.getChildAt(i));
            if (h instanceof EpgTvShowsAdapter.TvShowsViewHolder) return ((EpgTvShowsAdapter.TvShowsViewHolder) h).tvShow.EpgChannelID;
        }
        return -1;
    }

    @Test
    public void epgWithoutCurrentShowHidesSpinnerAndShowsDayOfShowAiringNow() throws Exception {
        // Play is called with a null show for 1206. Focus on row 0 must still load a schedule,
        // hide the spinner and fill the day label.
        TvPlaybackFragment fragment = start(Configuration.UI_MODE_TYPE_TELEVISION);
        // Music Box has no EPG, so no show is playing; One's schedule still scrolls to the show airing now.
        fragment.play(fragment.getChannels().get(position(fragment.getChannels(), 1206)), null, true);
        idle(6000);
        press(fragment.getView(), KeyEvent.KEYCODE_DPAD_LEFT);
        EpgDialog epg = fragment.getEpgDialog();
        View popup = epg.getPopupView();
        RecyclerView shows = popup.findViewById(R.id.tvShowsVerticalGridView);
        row(epg.mChannelsGridView, 0).requestFocus();
        waitFor(() -> shows.getAdapter().getItemCount() > 0);
        assertFalse(shown(popup, R.id.epgLoadingProgressBar));
        assertFalse(((TextView) popup.findViewById(R.id.dayTextView)).getText().toString().isEmpty());
    }

    @Test
    public void epgDropsLateScheduleOfChannelLeftDuringItsLoad() throws Exception {
        // The same check runs on the television EPG and then, after a new start in normal mode, on
        // the mobile EPG's lists.
        TvPlaybackFragment fragment = start(Configuration.UI_MODE_TYPE_TELEVISION);
        press(fragment.getView(), KeyEvent.KEYCODE_DPAD_LEFT);
        RecyclerView shows = fragment.getEpgDialog().getPopupView().findViewById(R.id.tvShowsVerticalGridView);
        waitFor(() -> shows.getAdapter().getItemCount() > 0);
        leaveDuringLoad(fragment.getEpgDialog().mChannelsGridView, shows);

        EpgDialog mobile = start(Configuration.UI_MODE_TYPE_NORMAL).getEpgDialog();
        mobile.ShowDialog();
        View popup = mobile.getPopupView();
        RecyclerView mobileShows = popup.findViewById(R.id.tvShowsRecyclerView);
        waitFor(() -> epgChannelOfShows(mobileShows) == 4401);
        leaveDuringLoad(popup.findViewById(R.id.channelsRecyclerView), mobileShows);
    }

    /**
     * Focuses Two, then Sport Max while Two's schedule is on its way: Two's must not show under
     * Sport Max. Three more loads follow: five in all, on no more than the adapter's four threads.
     * The loads need not finish for that: a pool starts its thread when given the load.
     */
    private void leaveDuringLoad(RecyclerView channels, RecyclerView shows) throws InterruptedException {
        // Counts the pool threads and earlier 4402 requests first. After focusing Two, it waits up
        // to 10 s in real time for Two's request to reach the back end, so the move to row 2
        // happens while that load is under way.
        long threads = poolThreads();
        long asked = backend.received().stream().filter(r -> r.contains("epgChannelId=4402&")).count();
        row(channels, 1).requestFocus();
        idle(600);
        for (int i = 0; i < 200 && backend.received().stream().filter(r -> r.contains("epgChannelId=4402&")).count() == asked; i++) {
            Thread.sleep(50);
        }
        row(channels, 2).requestFocus();
        // 1.5 s of real time lets Two's reply come back. Once the looper runs, the shows list must
        // still be empty, because that reply belongs to a channel no longer focused.
        Thread.sleep(1500);
        idle(100);
        assertEquals(0, shows.getAdapter().getItemCount());
        idle(600);
        // Focus on One, Two and One adds three loads to the two already made, five in all. Each
        // pool thread is counted once it exists, so the growth in their number bounds the pool.
        for (int i : new int[] {0, 1, 0}) {
            row(channels, i).requestFocus();
            idle(600);
        }
        assertTrue(poolThreads() - threads <= 4);
        waitFor(() -> epgChannelOfShows(shows) == 4401);
    }

    private static long poolThreads() {
        // Default executor threads are named pool-N-thread-M. Other pools in the process match
        // this too, so only the difference between two counts is compared.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("pool-\\d+-thread-\\d+")).count();
    }

    @Test
    public void channelsPopupGroupsByThemeTogglesFavouriteAndPlays() throws Exception {
        TvPlaybackFragment fragment = start(Configuration.UI_MODE_TYPE_TELEVISION);
        // MENU opens the channels-by-theme popup. The themes list starts with the localized
        // favourites title, then News, Films, Kids, Sport and Music.
        press(fragment.getView(), KeyEvent.KEYCODE_MENU);
        ChannelsDialog dialog = fragment.getChannelsDialog();
        assertTrue(dialog.mChannelsWithThemesWindow.isShowing());
        View popup = dialog.mChannelsWithThemesWindow.getContentView();
        RecyclerView themes = popup.findViewById(R.id.themesVerticalGridView);
        List<String> names = Arrays.asList(app.getString(R.string.favorites), "News", "Films", "Kids", "Sport", "Music");
        for (int i = 0; i < names.size(); i++) {
            assertEquals(names.get(i), ((TextView) row(themes, i).findViewById(R.id.themeTextView)).getText().toString());
        }
        // Each theme's block is padded to whole rows of six: favourites [1202], News [1201, 1207, 1208], ...
        RecyclerView grid = popup.findViewById(R.id.tvChannelsByThemesVerticalGridView);
        // 36 cells make six rows of six, one row per theme here. Cell 6 starts News, so it sits
        // below cell 0 with the same left, and cell 5 shares cell 0's row with the same top.
        List<Channel> cells = dialog.getChannelsGrid();
        assertEquals(36, cells.size());
        assertEquals(Arrays.asList(1202, null, 1201, 1207, 1208, null), Arrays.asList(cells.get(0).ID, cells.get(1),
                cells.get(6).ID, cells.get(7).ID, cells.get(8).ID, cells.get(9)));
        assertEquals(row(grid, 0).getLeft(), row(grid, 6).getLeft());
        assertEquals(row(grid, 0).getTop(), row(grid, 5).getTop());

        // The bookmark key removes the only favourite; the favourites theme goes.
        row(grid, 0).requestFocus();
        press(popup, KeyEvent.KEYCODE_BOOKMARK);
        assertFalse(backendChannel(1202).IsFavorite);
        waitFor(() -> !shown(popup, R.id.loadingProgressBar));
        assertEquals("News", ((TextView) row(themes, 0).findViewById(R.id.themeTextView)).getText().toString());

        // Positions are looked up in the new grid, because dropping the favourites block shifted
        // every cell. Clicking Sport Max closes the popup and asks for its live stream.
        int sport = position(dialog.getChannelsGrid(), 1203);
        row(grid, sport).performClick();
        idle(600);
        assertFalse(dialog.mChannelsWithThemesWindow.isShowing());
        assertEquals(1203, (int) fragment.getCurrentChannel().ID);
        assertTrue(backend.received().contains("GET /Ntt/LiveStream?channelId=1203"));
    }

    @Test
    public void watchLaterPopupDescribesPlaysAndDeletes() throws Exception {
        // Seeds one favourite for the show before One's current show. StartDate is its start in
        // local time as yyyy-MM-dd HH:mm, and UnixStartDate is in seconds, hence the × 1000.
        TvDataClient client = TvDataClient.getInstance(app);
        TvShow past = client.getTvShow(client.getCurrentTvShows(4401).ID, TvDataClient.TvShowDirection.Previous);
        EpgFavorite favorite = new EpgFavorite();
        favorite.Name = past.Name;
        favorite.TvShowId = past.ID;
        favorite.ChannelId = 1201;
        favorite.ChannelName = "One";
        favorite.StartDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(past.UnixStartDate * 1000));
        client.addEpgFavorites(favorite);
        TvPlaybackFragment fragment = start(Configuration.UI_MODE_TYPE_TELEVISION);

        // BOOKMARK on the player opens the watch-later popup, taken as Robolectric's latest popup
        // window. Focusing the row shows the show's description, and clicking it plays the show in
        // timeshift and closes the popup.
        press(fragment.getView(), KeyEvent.KEYCODE_BOOKMARK);
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        View popup = window.getContentView();
        RecyclerView list = popup.findViewById(R.id.favoriteTvShowsVerticalGridView);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).requestFocus();
        assertEquals(past.Description, ((TextView) popup.findViewById(R.id.favoritesDescriptionTextView)).getText().toString());
        row(list, 0).performClick();
        assertFalse(window.isShowing());
        assertTrue(fragment.getPlayerAdapter() instanceof TimeshiftPlayerAdapter);
        assertTrue(backend.received().contains("GET /Ntt/Stream?channelId=1201&start=" + past.UnixStartDate));

        // The popup is reopened after the controls hide. BOOKMARK on the focused row deletes the
        // favourite from both the client and the list.
        idle(6000);
        press(fragment.getView(), KeyEvent.KEYCODE_BOOKMARK);
        row(list, 0).requestFocus();
        press(popup, KeyEvent.KEYCODE_BOOKMARK);
        assertEquals(0, client.getEpgFavorites().length);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** The capabilities of the renderers that the app's player builds. */
    private RendererCapabilities[] rendererCapabilities() {
        // createRenderers needs a handler and event listeners. Empty ones are enough because only
        // each renderer's capabilities are read.
        return Arrays.stream(new DefaultRenderersFactory(app).createRenderers(
                new Handler(Looper.getMainLooper()), new VideoRendererEventListener() { },
                new AudioRendererEventListener() { }, cues -> { }, metadata -> { }))
                .map(Renderer::getCapabilities).toArray(RendererCapabilities[]::new);
    }

    @Test
    public void languageMenuListsTracksAndKeepsChosenAudioForNextPlayer() throws Exception {
        TvPlaybackFragment fragment = start(Configuration.UI_MODE_TYPE_TELEVISION);
        // The stream's tracks, mapped by the track selector onto the player's renderers as when
        // the player prepares the stream.
        RendererCapabilities[] renderers = rendererCapabilities();
        TrackGroupArray tracks = new TrackGroupArray(track("a1", MimeTypes.AUDIO_AAC, "lit"),
                track("a2", MimeTypes.AUDIO_AAC, "eng"), track("t1", MimeTypes.TEXT_VTT, "eng"));
        // selectTracks maps the groups onto the renderers. onSelectionActivated then hands that
        // mapping to the selector, so it becomes the selector's current mapped track info, which
        // the language menu reads.
        DefaultTrackSelector selector = fragment.getTrackSelector();
        selector.onSelectionActivated(selector.selectTracks(renderers, tracks,
                new MediaSource.MediaPeriodId(new Object()), Timeline.EMPTY).info);

        fragment.showLanguageMenu();
        idle(500);
        LanguageFragment menu = (LanguageFragment) controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LanguageFragment).findFirst().get();
        // Action 1 is audio, listing languages by their own names in track order. Action 2 is
        // text, with the localized off entry first.
        GuidedAction audio = menu.getActions().get(1);
        assertEquals(Arrays.asList("Lietuvių", "English"), titles(audio.getSubActions()));
        assertEquals(Arrays.asList(app.getString(R.string.off), "English"), titles(menu.getActions().get(2).getSubActions()));

        menu.expandSubActions(audio);
        idle(500);
        RecyclerView subActions = menu.getGuidedActionsStylist().getSubActionsGridView();
        // Sub-action row 1 is English, which becomes the audio action's description. After a stop
        // and start, the selector must prefer audio language en, the code of the chosen track.
        row(subActions, 1).performClick();
        idle(500);
        assertEquals("English", audio.getDescription().toString());

        controller.pause().stop().start().resume();
        idle(1000);
        assertEquals(Arrays.asList("en"), fragment.getTrackSelector().getParameters().preferredAudioLanguages);
    }

    @Test
    public void channelsPopupOpensWhenPlayingChannelIsInNoListedTheme() throws Exception {
        // Theme 306 is missing from the themes list, yet the popup must open with favourites
        // selected. Focusing cell 6, the start of the News block, then selects News.
        TvPlaybackFragment fragment = start(Configuration.UI_MODE_TYPE_TELEVISION);
        // The playing channel's only category is a theme the themes list lacks.
        Category regional = new Category();
        regional.ID = 306;
        regional.Name = "Regional";
        // A clone, so the fragment's own channel keeps its real themes.
        Channel channel = fragment.getCurrentChannel().clone();
        channel.Themes = new Category[]{regional};
        fragment.play(channel, null, false);
        idle(6000);
        press(fragment.getView(), KeyEvent.KEYCODE_MENU);
        ChannelsDialog dialog = fragment.getChannelsDialog();
        assertTrue(dialog.mChannelsWithThemesWindow.isShowing());
        View popup = dialog.mChannelsWithThemesWindow.getContentView();
        RecyclerView grid = popup.findViewById(R.id.tvChannelsByThemesVerticalGridView);
        assertEquals(app.getString(R.string.favorites), dialog.getThemeSelected().Name);
        row(grid, 6).requestFocus();
        idle(100);
        assertEquals("News", dialog.getThemeSelected().Name);
    }

    @Test
    public void languageMenuClosesWhenThePlayerIsRecreated() throws Exception {
        TvPlaybackFragment fragment = start(Configuration.UI_MODE_TYPE_TELEVISION);
        RendererCapabilities[] renderers = rendererCapabilities();
        DefaultTrackSelector selector = fragment.getTrackSelector();
        selector.onSelectionActivated(selector.selectTracks(renderers, new TrackGroupArray(track("a1", MimeTypes.AUDIO_AAC, "lit")),
                new MediaSource.MediaPeriodId(new Object()), Timeline.EMPTY).info);
        fragment.showLanguageMenu();
        // The channel menu is not opened by the player today; it is added as the player would.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                new com.dalnebex.androidtv.tv.ui.contextMenu.ChannelMenuFragment(fragment, fragment.getCurrentChannel())).commit();
        // Half a second lets both the language menu and the channel menu be added before the
        // recreate.
        idle(500);

        controller.recreate();
        idle(1000);
        // Fragments with id 0 have no container and are filtered out. After the recreate only the
        // playback fragment remains, and the new fragment plays One live.
        assertEquals(Arrays.asList(TvPlaybackFragment.class), controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() != 0).map(Object::getClass).collect(Collectors.toList()));
        fragment = (TvPlaybackFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.tv_playback_fragment);
        assertEquals("http://localhost/ndvr/1201/live.m3u8", fragment.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
    }

    /**
     * One format per group; the selector and the menu read the id, the sample MIME type and the
     * language.
     */
    private static TrackGroup track(String id, String mimeType, String language) {
        return new TrackGroup(new Format.Builder().setId(id).setSampleMimeType(mimeType).setLanguage(language).build());
    }

    private static List<String> titles(List<GuidedAction> actions) {
        return actions.stream().map(a -> a.getTitle().toString()).collect(Collectors.toList());
    }

    @Test
    public void channelPopupsRebindCellsCleanlyAndShowProgressOfShortShow() throws Exception {
        TvPlaybackFragment fragment = start(Configuration.UI_MODE_TYPE_TELEVISION);
        press(fragment.getView(), KeyEvent.KEYCODE_MENU);
        ChannelsDialog dialog = fragment.getChannelsDialog();
        RecyclerView grid = dialog.mChannelsWithThemesWindow.getContentView().findViewById(R.id.tvChannelsByThemesVerticalGridView);
        TvChannelsByThemeAdapter adapter = (TvChannelsByThemeAdapter) grid.getAdapter();
        List<Channel> cells = dialog.getChannelsGrid();
        // One cell bound in turn to a locked channel, the favourite (1202), a gap and a plain channel.
        ChannelsByThemeViewHolder cell = (ChannelsByThemeViewHolder) grid.getChildViewHolder(row(grid, 0));
        // One holder is rebound in turn to locked 1204, the favourite at cell 0, the gap at cell 1
        // and plain 1201. Each bind must clear the icons left by the previous one, and the gap
        // also leaves the holder's Channel null.
        adapter.onBindViewHolder(cell, position(cells, 1204));
        assertTrue(shown(cell.itemView, R.id.lockImageView));
        adapter.onBindViewHolder(cell, 0);
        assertFalse(shown(cell.itemView, R.id.lockImageView));
        assertTrue(cell.itemView.findViewById(R.id.favoriteImageView).isShown());
        adapter.onBindViewHolder(cell, 1);
        assertNull(cell.Channel);
        assertFalse(cell.itemView.findViewById(R.id.favoriteImageView).isShown());
        adapter.onBindViewHolder(cell, position(cells, 1201));
        assertFalse(shown(cell.itemView, R.id.favoriteImageView));
        assertTrue(cell.itemView.requestFocus());
        idle(500);

        // The back end's current show is a 90 s news flash, halfway through.
        HttpsServer server = currentShowServer(90);
        // SERVER_ADDRESS is a private static field, so it is set through reflection with a null
        // target. The finally block restores it from penki.server and stops the server, even when
        // an assertion fails.
        Field address = TvDataClient.class.getDeclaredField("SERVER_ADDRESS");
        address.setAccessible(true);
        address.set(null, "https://localhost:" + server.getAddress().getPort());
        try {
            View plain = row(grid, position(cells, 1207));
            plain.requestFocus();
            idle(300);
            // 45 s into a 90 s show is 50 %; assertEquals with a delta allows ±5.
            assertEquals(50, progress(plain), 5);
            // A TvChannelsAdapter is built directly and its holder's focus listener is called by
            // hand, so the other channel list's cell is checked against the same 50 %.
            TvChannelsAdapter channels = new TvChannelsAdapter(fragment, fragment.getChannels(), dialog.mChannelsWithThemesWindow);
            RecyclerView.ViewHolder channel = channels.createViewHolder(grid, 0);
            channels.bindViewHolder(channel, 0);
            channel.itemView.getOnFocusChangeListener().onFocusChange(channel.itemView, true);
            idle(300);
            assertEquals(50, progress(channel.itemView), 5);
        } finally {
            address.set(null, System.getProperty("penki.server"));
            server.stop(0);
        }
    }

    /**
     * Fails unless the cell's progress bar is visible, then returns its progress.
     */
    private static int progress(View cell) {
        assertTrue(shown(cell, R.id.tv_channel_progressBar));
        return ((ProgressBar) cell.findViewById(R.id.tv_channel_progressBar)).getProgress();
    }

    /** Serves, with the stand-in's certificate, a current show of the given length that is halfway through. */
    private static HttpsServer currentShowServer(long length) throws Exception {
        // The key store is read from the working directory, so its certificate is the one the back
        // end already serves.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which getAddress reports back.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Unix seconds: start is now minus half the length. For 90, the show started 45 s ago and
        // ends 45 s from now.
        long start = System.currentTimeMillis() / 1000 - length / 2;
        byte[] show = ("{\"ID\":\"944441001\",\"Name\":\"News flash\",\"UnixStartDate\":" + start
                + ",\"UnixEndDate\":" + (start + length) + "}").getBytes(StandardCharsets.UTF_8);
        // Only the current-show path is served. Any other path gets the server's default not-found
        // reply.
        server.createContext("/Epg/TvShows/current", exchange -> {
            exchange.sendResponseHeaders(200, show.length);
            exchange.getResponseBody().write(show);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void watchLaterRowRebindsUpcomingShowWithoutPlay() throws Exception {
        TvDataClient client = TvDataClient.getInstance(app);
        String current = client.getCurrentTvShows(4401).ID;
        // Adds two favourites: the show before One's current one, which has a play icon in row 0,
        // and the show after it.
        for (TvDataClient.TvShowDirection direction : Arrays.asList(TvDataClient.TvShowDirection.Previous, TvDataClient.TvShowDirection.Next)) {
            TvShow show = client.getTvShow(current, direction);
            EpgFavorite favorite = new EpgFavorite();
            favorite.TvShowId = show.ID;
            favorite.ChannelId = 1201;
            favorite.StartDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(show.UnixStartDate * 1000));
            client.addEpgFavorites(favorite);
        }
        TvPlaybackFragment fragment = start(Configuration.UI_MODE_TYPE_TELEVISION);
        press(fragment.getView(), KeyEvent.KEYCODE_BOOKMARK);
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        RecyclerView list = window.getContentView().findViewById(R.id.favoriteTvShowsVerticalGridView);
        // The past show's row, with its play icon, is rebound to the next show, which has not started.
        RecyclerView.ViewHolder row = list.getChildViewHolder(row(list, 0));
        // Rebinding row 0 to the next show, which has not started, must clear the play icon, and a
        // click then must not close the popup.
        ImageView action = row.itemView.findViewById(R.id.favoriteActionImageView);
        assertTrue(action.getDrawable() != null);
        ((EpgFavoritesAdapter) list.getAdapter()).onBindViewHolder(row, 1);
        assertNull(action.getDrawable());
        row.itemView.performClick();
        assertTrue(window.isShowing());
    }
}
