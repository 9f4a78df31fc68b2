/*
 * Exercises TvDataClient and NttClient end to end against BackendStandIn, one user flow per test.
 * setUp resets the environment before taking the client singleton, so every test gets a client
 * bound to freshly reset back-end data. Tests change server-side state through the client, such as
 * subscriptions, favourites and the PIN, and read it back with later client calls. The channel
 * helper searches a fresh getChannels result each time, so availability checks see the latest
 * server state. The last tests cover refused and unreachable requests, and check that player
 * errors and logs arrive as POST requests.
 */
package com.dalnebex.androidtv.apimodel;

import android.content.Context;
import android.provider.Settings;

import com.dalnebex.androidtv.TestEnv;
import com.dalnebex.androidtv.tv.data.PlayerAnalyticsListener;
import com.dalnebex.stubs.BackendStandIn;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * TvDataClient and NttClient against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TvDataClientTest {
    private Context context;
    private BackendStandIn backend;
    private TvDataClient client;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        backend = TestEnv.setUp(context);
        client = TvDataClient.getInstance(context);
    }

    /**
     * Returns null when no channel has that ID, so a missing channel surfaces as a
     * NullPointerException at the caller's field access.
     */
    private Channel channel(int id) {
        return Arrays.stream(client.getChannels()).filter(c -> c.ID == id).findFirst().orElse(null);
    }

    @Test
    public void tokenOnlyForRegisteredDevice() {
        assertEquals(TestEnv.DEVICE_KEY, client.getMacAddr());
        assertNotNull(client.getToken().getTokenString());

        // For an ANDROID_ID whose key is not registered, the test expects getToken to return null
        // and getChannels to return an empty array rather than null.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "ffeeddccbbaa9988");
        client.setDeviceId(null);
        assertNull(client.getToken());
        assertEquals(0, client.getChannels().length);
    }

    @Test
    public void orderingGroupMakesItsChannelsAvailable() {
        // Group 9003 starts unordered. Subscribing makes 1204 and 1205 available and unsubscribing
        // takes 1204 back. For 9004, only the channels added with addChannelsToGroup become
        // available, so 1208 stays unavailable between 1207 and 1209.
        assertFalse(channel(1204).IsAvailable);
        assertTrue(client.subscribeGroup(9003).IsOrdered);
        assertTrue(channel(1204).IsAvailable);
        assertTrue(channel(1205).IsAvailable);
        assertFalse(client.unsubscribeGroup(9003).IsOrdered);
        assertFalse(channel(1204).IsAvailable);

        assertTrue(client.subscribeGroup(9004).IsOrdered);
        assertTrue(client.addChannelsToGroup(9004, Arrays.asList(1207L, 1209L)));
        assertTrue(channel(1207).IsAvailable);
        assertFalse(channel(1208).IsAvailable);
        assertTrue(channel(1209).IsAvailable);
    }

    @Test
    public void addAndRemoveEpgFavorite() {
        // The favourite is built from the show currently on EPG channel 4401. The list is expected
        // to hold exactly that one entry after adding and to be empty after removing, so it starts
        // empty.
        TvShow show = client.getCurrentTvShows(4401);
        EpgFavorite favorite = new EpgFavorite();
        favorite.Name = show.Name;
        favorite.TvShowId = show.ID;
        favorite.ChannelId = 1201;
        favorite.ChannelName = "One";
        assertTrue(client.addEpgFavorites(favorite));
        assertTrue(client.isEpgFavorite(show.ID));
        assertEquals(show.ID, client.getEpgFavorites()[0].TvShowId);

        assertTrue(client.removeEpgFavorites(show.ID));
        assertFalse(client.isEpgFavorite(show.ID));
        assertEquals(0, client.getEpgFavorites().length);
    }

    @Test
    public void pinCheckAndChange() {
        // The initial PIN is expected to be "1234". A change attempted with a wrong old PIN is
        // refused and leaves the PIN as it was.
        assertTrue(client.validatePin("1234"));
        assertFalse(client.validatePin("0000"));
        assertFalse(client.changePin("0000", "5678"));
        assertTrue(client.changePin("1234", "5678"));
        assertFalse(client.validatePin("1234"));
        assertTrue(client.validatePin("5678"));
    }

    @Test
    public void epgWindowAndCurrentAndNextShow() {
        TvShow current = client.getCurrentTvShows(4401);
        // The window starts at the current show's start and spans 3 * 3600 seconds, so shows[0] is
        // the current show and six shows are expected in it.
        TvShow[] shows = client.getTvShows("4401", current.UnixStartDate, current.UnixStartDate + 3 * 3600);
        assertEquals(6, shows.length);
        assertEquals(current.ID, shows[0].ID);

        TvShow next = client.getTvShow(current.ID, TvDataClient.TvShowDirection.Next);
        assertEquals(shows[1].ID, next.ID);
        // Consecutive shows are contiguous: the next show starts at the current show's end, and
        // stepping Previous from it returns to the current show.
        assertEquals(current.UnixEndDate, next.UnixStartDate);
        assertEquals(current.ID, client.getTvShow(next.ID, TvDataClient.TvShowDirection.Previous).ID);

        // The lowercase query still finds "Match of the Day", and every hit has exactly that name.
        // A query containing & is expected to find nothing.
        TvShow[] found = client.searchTvShows("match of");
        assertTrue(found.length > 0 && Arrays.stream(found).allMatch(s -> s.Name.equals("Match of the Day")));
        assertEquals(0, client.searchTvShows("Day & Night").length);

        // A null EPG ID gives null for the current show but an empty array for a window.
        assertNull(client.getCurrentTvShows(null));
        assertEquals(0, client.getTvShows(null, current.UnixStartDate, current.UnixEndDate).length);
    }

    @Test
    public void refusedOrFailedRequestsGiveEmptyResults() {
        // A token the back end no longer accepts: its answers are 403.
        TestEnv.setStatic(TvDataClient.class, "token", new Gson().fromJson("{\"access_token\":\"token-02:00:00:00:00:01\"}", Token.class));
        assertEquals(0, client.getMessages().length);
        assertEquals(0, client.getChannels().length);

        // The back end unreachable.
        TestEnv.setStatic(TvDataClient.class, "token", null);
        // The token is cleared first so getToken has to contact the server. Port 1 on localhost
        // refuses the connection, and the test expects null for single objects and empty arrays
        // for lists.
        TestEnv.setStatic(TvDataClient.class, "SERVER_ADDRESS", "https://localhost:1");
        assertNull(client.getToken());
        assertNull(client.getTvShow("8001", TvDataClient.TvShowDirection.Next));
        assertEquals(0, client.getDevices().length);
    }

    @Test
    public void hasNdvrFromChannelMap() {
        Channel[] channels = client.getChannels();
        assertEquals(9, channels.length);
        for (Channel channel : channels) {
            // Of the nine channels, HasNdvr is expected to be true exactly for IDs up to 1204.
            assertEquals(channel.ID <= 1204, channel.HasNdvr);
        }
    }

    @Test
    public void nttStreams() {
        NttClient ntt = NttClient.getInstance(context);
        // Four channel maps are expected. getStream puts start=1000 into the URI and, given a
        // duration, adds duration=1800. Channel 1206 has no map entry, so both calls return null
        // for it.
        assertEquals(4, ntt.getChannelsMaps().length);
        assertTrue(ntt.getStream(1201, 1000L).getUri().contains("start=1000"));
        assertTrue(ntt.getStream(1201, 1000L, 1800L).getUri().contains("duration=1800"));
        assertEquals("Live", ntt.getLiveStream(1203).getStreamType());
        assertNull(ntt.getLiveStream(1206));
        assertNull(ntt.getStream(1206, 1000L));
    }

    @Test
    public void playerErrorsAndLogsAreRecorded() {
        // The token is fetched first so that the later posts are made on behalf of the registered
        // device, whose key must appear in the ExoPlayer error report.
        client.getToken();
        // The EventTime uses empty timelines and zero positions, which is enough to call
        // onPlayerError outside a running player.
        new PlayerAnalyticsListener().onPlayerError(new AnalyticsListener.EventTime(0, Timeline.EMPTY, 0, null, 0,
                Timeline.EMPTY, 0, null, 0, 0), ExoPlaybackException.createForSource(new IOException("gone")));
        client.sendAppLog(2, "message", "trace", "group");
        // received() lists each request the back end got as text starting with method and path.
        // The test expects an error report, a portal log and an audit log among them.
        assertTrue(backend.received().stream().anyMatch(r -> r.startsWith("POST /ExoPlayer") && r.contains(TestEnv.DEVICE_KEY)));
        assertTrue(backend.received().stream().anyMatch(r -> r.startsWith("POST /Portal")));
        assertTrue(backend.received().stream().anyMatch(r -> r.startsWith("POST /DataV2/AuditLogs")));
    }
}
