/*
 * Tests the television player activity under Robolectric: channel order and key switching,
 * timeshift navigation with the Watch Next rows it writes, picture in picture, resuming from an
 * intent, action labels, a show with no end, poster loading, and a channel switch interrupted by a
 * stop. start builds the activity, finds its playback fragment and idles six seconds. The glue
 * inside the fragment's first adapter row gives the title and subtitle, and the player's current
 * media item gives the stream address. Channel order and the last channel live in the settings
 * shared preferences; tests write them before a start and read them after a switch. Requests sent
 * to the back end are checked through backend.received().
 */
package com.dalnebex.androidtv.tv.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;

import com.dalnebex.androidtv.TestEnv;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.player.ExtendedPlaybackControlRow;
import com.dalnebex.androidtv.tv.player.TimeshiftPlayerAdapter;
import com.dalnebex.androidtv.tv.player.VideoPlayerGlue;
import com.dalnebex.stubs.BackendStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen on a television: live playback, timeshift and picture in picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television")
public class PlaybackTest {
    private Application app;
    private BackendStandIn backend;
    private SharedPreferences prefs;
    private TvPlaybackActivity activity;
    /**
     * Replaced on each start, so it always refers to the latest activity's fragment.
     */
    private TvPlaybackFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        backend = TestEnv.setUp(app);
        // The preferences file where the app keeps channelIndexationJson and lastChannelId.
        prefs = app.getSharedPreferences(app.getString(R.string.settings_file_key), 0);
    }

    private void start() {
        start(null);
    }

    /**
     * A null intent starts live playback; an intent with Channel, TvShowId and Position extras
     * opens a show at a position.
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(TvPlaybackActivity.class, intent).setup().get();
        fragment = (TvPlaybackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_playback_fragment);
        // Six seconds lets the first stream start and the controls overlay settle before anything
        // is asserted.
        idle(6);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private VideoPlayerGlue glue() {
        // The controls row is the first item of the fragment's adapter. Its item is the
        // VideoPlayerGlue that holds the title, subtitle and position.
        return (VideoPlayerGlue) ((PlaybackControlsRow) ((ArrayObjectAdapter) fragment.getAdapter()).get(0)).getItem();
    }

    private String playing() {
        // playbackProperties is ExoPlayer's local configuration of the media item; its uri is the
        // address being streamed.
        return fragment.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private void press(int keyCode) {
        // A full press is a down event followed by an up event, both dispatched through the
        // activity so its key handling sees them. One second of idling lets the resulting switch
        // and its requests complete.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(1);
    }

    private String ids() {
        // Comma-joined ids make the whole channel order checkable in one assertion.
        return fragment.getChannels().stream().map(c -> String.valueOf(c.ID)).collect(Collectors.joining(","));
    }

    @Test
    public void livePlaysLastChannelAndSwitchesWithKeys() {
        start();
        // In the default order 1206 sits between 1203 and 1204. One (1201) plays and its subtitle
        // names the current show of EPG channel 4401.
        assertEquals("1201,1202,1203,1206,1204,1205,1207,1208,1209", ids());
        assertEquals("http://localhost/ndvr/1201/live.m3u8", playing());
        assertEquals("One", glue().getTitle());
        String show = TvDataClient.getInstance(app).getCurrentTvShows(4401).Name;
        assertTrue(glue().getSubtitle().toString().contains(show));
        activity.finish();

        // A stored JSON order replaces the default, and One is still played from its new second
        // place. Trace: One is at index 1. Channel down goes to index 0, Two. Channel down again
        // wraps to the last index, 1206 Music Box. Channel up wraps forward to index 0, Two again.
        prefs.edit().putString("channelIndexationJson", "[1202,1201,1203,1204,1205,1207,1208,1209,1206]").commit();
        start();
        assertEquals("1202,1201,1203,1204,1205,1207,1208,1209,1206", ids());
        assertEquals("One", glue().getTitle());
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("Two", glue().getTitle());
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("Music Box", glue().getTitle());
        // Music Box's live address has a different form from the nDVR addresses the other channels
        // use here.
        assertEquals("http://localhost/live/6.m3u8", playing());
        assertEquals(1206, prefs.getInt("lastChannelId", 0));
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Two", glue().getTitle());
    }

    private void click(Class<?> type) {
        // Actions are fired through the glue's onActionClicked, as the controls would fire them,
        // without touching any view.
        click(glue().getControlsRow().getPrimaryActionsAdapter(), type);
    }

    /**
     * Every action of the given type in the adapter is clicked, not only the first one.
     */
    private void click(ObjectAdapter actions, Class<?> type) {
        for (int i = 0; i < actions.size(); i++) {
            if (type.isInstance(actions.get(i))) {
                glue().onActionClicked((Action) actions.get(i));
            }
        }
    }

    private void assertTimeshift(TvShow show, long startSec) {
        // Only the last /Ntt/ request counts, since each navigation step asks for a new stream. It
        // must name channel 1201 and the expected start second. The player must then play the nDVR
        // index address with that same start, and the subtitle must begin with that show's start
        // text and name.
        List<String> streams = backend.received().stream().filter(r -> r.contains("/Ntt/")).collect(Collectors.toList());
        assertTrue(streams.get(streams.size() - 1).endsWith("/Ntt/Stream?channelId=1201&start=" + startSec));
        assertEquals("http://localhost/ndvr/1201/index.m3u8?start=" + startSec, playing());
        assertTrue(glue().getSubtitle().toString().startsWith(show.StartTimeText + " " + show.Name));
    }

    private List<String> watchNext() {
        // Reads the Watch Next rows the app wrote to the TV provider, each rendered as its type
        // number, a space and its intent URI; try-with-resources closes the cursor.
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(TvContract.WatchNextPrograms.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(c.getColumnIndex(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE)) + " "
                        + c.getString(c.getColumnIndex(TvContract.WatchNextPrograms.COLUMN_INTENT_URI)));
            }
        }
        return rows;
    }

    private void returnToLive() {
        // Back, then channel up, which raises a dialog; confirming it with the positive button
        // brings back One's live stream, and three seconds let it start.
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(3);
        assertEquals("http://localhost/ndvr/1201/live.m3u8", playing());
    }

    @Test
    public void timeshiftMovesThroughShowsAndReturnsToLive() {
        start();
        Channel one = fragment.getCurrentChannel();
        TvShow current = fragment.getCurrentTvShow();
        TvDataClient client = TvDataClient.getInstance(app);
        // past is the show before the current one, and before is the show before past, both
        // fetched from the client by ID.
        TvShow past = client.getTvShow(current.ID, TvDataClient.TvShowDirection.Previous);
        TvShow before = client.getTvShow(past.ID, TvDataClient.TvShowDirection.Previous);

        // Playing past from position 0 streams from its UnixStartDate and adds the channel to
        // Watch Next as a watchlist row.
        fragment.play(one, past, 0, true);
        assertTimeshift(past, past.UnixStartDate);
        assertTrue(watchNext().contains(TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_WATCHLIST + " penkitv://app/channel/1201"));
        // Trace of the steps: fast forward moves the start by +60 s and rewind takes it back to
        // the show's start. Skip previous and skip next jump to a neighbour's start. A rewind at a
        // show's start crosses into the previous show and lands 60 s before its end
        // (before.UnixEndDate - 60).
        click(PlaybackControlsRow.FastForwardAction.class);
        assertTimeshift(past, past.UnixStartDate + 60);
        click(PlaybackControlsRow.RewindAction.class);
        assertTimeshift(past, past.UnixStartDate);
        click(PlaybackControlsRow.SkipPreviousAction.class);
        assertTimeshift(before, before.UnixStartDate);
        click(PlaybackControlsRow.SkipNextAction.class);
        assertTimeshift(past, past.UnixStartDate);
        click(PlaybackControlsRow.RewindAction.class);
        assertTimeshift(before, before.UnixEndDate - 60);
        click(PlaybackControlsRow.SkipNextAction.class);
        assertTimeshift(past, past.UnixStartDate);

        // Pausing writes a continue-watching row whose intent names the channel, then the show ID,
        // then a position.
        click(PlaybackControlsRow.PlayPauseAction.class);
        assertTrue(watchNext().toString(), watchNext().stream().anyMatch(r -> r.startsWith(TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE + " penkitv://app/playback/1201/" + past.ID + "/")));

        returnToLive();
        assertEquals("One", glue().getTitle());

        // The position is an offset in ms into the running show, 30 s short of now (now −
        // start×1000 − 30000), so the show plays in timeshift. Fast forward by 60 s would pass
        // now, so the player drops back to the live stream.
        fragment.play(one, current, System.currentTimeMillis() - current.UnixStartDate * 1000 - 30000, false);
        assertTrue(fragment.getPlayerAdapter() instanceof TimeshiftPlayerAdapter);
        click(PlaybackControlsRow.FastForwardAction.class);
        idle(1);
        assertFalse(fragment.getPlayerAdapter() instanceof TimeshiftPlayerAdapter);
        assertEquals("http://localhost/ndvr/1201/live.m3u8", playing());
    }

    @Test
    public void pipActionEntersPictureInPicture() {
        start();
        // The picture-in-picture action sits among the secondary actions, not the primary ones.
        click(glue().getControlsRow().getSecondaryActionsAdapter(), PlaybackControlsRow.PictureInPictureAction.class);
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void appLinkPositionResumesShowOnlyOnce() {
        TvDataClient client = TvDataClient.getInstance(app);
        // The intent's Position of 60000 ms makes the stream start 60 s into the show. Returning
        // to live afterwards must then play live and not resume the show a second time.
        TvShow past = client.getTvShow(client.getCurrentTvShows(4401).ID, TvDataClient.TvShowDirection.Previous);
        start(new Intent(app, TvPlaybackActivity.class).putExtra("Channel", 1201L)
                .putExtra("TvShowId", Long.parseLong(past.ID)).putExtra("Position", 60000L));
        assertTimeshift(past, past.UnixStartDate + 60);
        returnToLive();
    }

    /**
     * Returns null when no action of that type exists, which makes the label assertion fail.
     */
    private String label(Class<?> type) {
        ObjectAdapter actions = glue().getControlsRow().getSecondaryActionsAdapter();
        for (int i = 0; i < actions.size(); i++) {
            if (type.isInstance(actions.get(i))) return ((Action) actions.get(i)).getLabel1().toString();
        }
        return null;
    }

    @Test
    public void controlsRowLabelsChannelsAndLanguageActions() {
        start();
        assertEquals(app.getString(R.string.channels), label(ExtendedPlaybackControlRow.ChannelsAction.class));
        assertEquals(app.getString(R.string.language_settings), label(ExtendedPlaybackControlRow.LanguageAction.class));
    }

    /** A show whose end is not known yet: the position updates keep running. */
    @Test
    public void showWithoutEndKeepsUpdatingPosition() {
        // With UnixEndDate set to null, rebinding the show at position 0 and running two seconds
        // of updates must not fail. The position must stay 0, and the live stream must stay the
        // same.
        start();
        TvShow show = fragment.getCurrentTvShow();
        show.UnixEndDate = null;
        glue().setTvShow(show, 0);
        idle(2);
        assertEquals(0, glue().getCurrentPosition());
        assertEquals("http://localhost/ndvr/1201/live.m3u8", playing());
    }

    /** A poster address that answers with something else than an image fails as I/O. */
    @Test
    public void posterThatIsNoImageFailsAsIoError() {
        // Robolectric decodes any bytes as a bitmap unless invalid data is disallowed. Once that
        // is off, the portal page's non-image reply must come out of drawableFromUrl as an
        // IOException.
        start();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertThrows(IOException.class, () -> glue().drawableFromUrl(System.getProperty("penki.server") + "/portal"));
    }

    @Test
    public void channelKeysFollowTheNewOrderAndASwitchSurvivesAStop() {
        // The controller is kept so the activity can be paused, stopped and started again later.
        ActivityController<TvPlaybackActivity> controller = Robolectric.buildActivity(TvPlaybackActivity.class).setup();
        activity = controller.get();
        fragment = (TvPlaybackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_playback_fragment);
        idle(6);
        // As the EPG's channel menu does: a favourite reloads the channels, then One moves down two.
        fragment.ReloadChannels();
        // Trace on the default order: the swap of indices 0 and 2 gives 1203, 1202, 1201, 1206,
        // and so on, with One at index 2. Channel up goes to index 3, Music Box. Two channel downs
        // go back to One and then to index 1, Two.
        Collections.swap(fragment.getChannels(), 0, 2);
        fragment.updateChannelIndexation();
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Music Box", glue().getTitle());
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("Two", glue().getTitle());

        // Leaving within the switch's 500 ms, then coming back, plays the channel switched to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_DOWN));
        controller.pause().stop();
        idle(1);
        controller.start().resume();
        idle(1);
        assertEquals("Sport Max", glue().getTitle());
        assertEquals(1203, prefs.getInt("lastChannelId", 0));
        assertEquals("http://localhost/ndvr/1203/live.m3u8", playing());
    }
}
