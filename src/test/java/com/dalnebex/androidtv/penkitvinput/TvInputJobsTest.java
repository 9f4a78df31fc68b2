/*
 * Drives the TV input service, its setup screen and its jobs the way the TV system would, using
 * the scheduler's pending jobs and the content provider registered by TestEnv. runJob and sync run
 * a channel sync through UpdateChannelsJobService and then drain the main looper so anything it
 * posted is delivered. query, channelUri and record read rows back from the TV provider, and
 * exoPlayer reads a session's private player to check what it actually plays. Most tests sync
 * first because tuning, recording and app links read the channel and program rows that the sync
 * writes.
 */
package com.dalnebex.androidtv.penkitvinput;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.Programs;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.dalnebex.androidtv.TestEnv;
import com.dalnebex.androidtv.penkitvinput.player.MediaSourceFactory;
import com.dalnebex.androidtv.penkitvinput.player.TvPlayer;
import com.dalnebex.androidtv.penkitvinput.rich.ChannelSetupLitener;
import com.dalnebex.androidtv.penkitvinput.rich.MainMenuActivity;
import com.dalnebex.androidtv.penkitvinput.rich.PenkiTvAction;
import com.dalnebex.androidtv.penkitvinput.rich.RichAppLinkDetailsActivity;
import com.dalnebex.androidtv.penkitvinput.rich.RichSetupFragment;
import com.dalnebex.androidtv.penkitvinput.rich.TvInputService;
import com.dalnebex.androidtv.penkitvinput.rich.TvInputSetupActivity;
import com.dalnebex.androidtv.tv.ui.menu.TvMenuFragment;
import com.dalnebex.medialibrary.ui.PenkiTvActivity;
import com.dalnebex.stubs.BackendStandIn;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.media.tv.companionlibrary.BaseTvInputService;
import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.InternalProviderData;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.google.android.media.tv.companionlibrary.model.RecordedProgram;
import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.google.android.media.tv.companionlibrary.sync.SyncStatusBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV input's jobs as the TV system drives them: setup scan, sync, tune, recording, recorded
 * playback and the app-link screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television")
public class TvInputJobsTest {
    /**
     * The input ID in package/.class component form, used for setup, syncs, sessions and recording
     * sessions.
     */
    private static final String INPUT = "com.dalnebex.androidtv.penkitvinput/.rich.TvInputService";
    private Context context;
    private BackendStandIn backend;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        backend = TestEnv.setUp(context);
    }

    /** Runs the pending job {@code id} the way the job scheduler would start it: a sync for its input. */
    private void runJob(int id) {
        // Job 1 is the one-off sync that setup and startScan schedule. The test checks that it
        // targets UpdateChannelsJobService before taking the input ID from its extras.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(id);
        assertEquals(UpdateChannelsJobService.class.getName(), job.getService().getClassName());
        sync(job.getExtras().getString(EpgSyncJobService.BUNDLE_KEY_INPUT_ID));
    }

    private void sync(String inputId) {
        // sync is called on the service directly rather than through the scheduler. The second
        // argument is 3 * 3600_000 = 10,800,000 ms, three hours. Idling the main looper afterwards
        // delivers what the sync posted, such as scan status broadcasts.
        Robolectric.setupService(UpdateChannelsJobService.class).sync(inputId, 3 * 3600_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor query(Uri uri, String selection, String... args) {
        // The cursor is moved to its first row so callers can read the first match directly. An
        // empty result leaves it past the end, and getters then throw.
        Cursor cursor = context.getContentResolver().query(uri, null, selection, args, null);
        cursor.moveToFirst();
        return cursor;
    }

    private Uri channelUri(String number) {
        // Column 0 is taken as the channel's row ID, so this expects _ID to be the first column
        // when all columns are requested.
        return TvContract.buildChannelUri(query(Channels.CONTENT_URI, "display_number=?", number).getLong(0));
    }

    /** The ExoPlayer inside the session's TvPlayer. */
    private static SimpleExoPlayer exoPlayer(BaseTvInputService.Session session) throws Exception {
        // mPlayer is private in TvPlayer, so reflection is the only way to reach the ExoPlayer.
        Field field = TvPlayer.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (SimpleExoPlayer) field.get(session.getTvPlayer());
    }

    private static void assertPlays(String uri, boolean hls, BaseTvInputService.Session session) throws Exception {
        // HLS streams are expected with the M3U8 MIME type and others with none, which leaves
        // format detection to the URI.
        assertEquals(uri, exoPlayer(session).getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(hls ? MimeTypes.APPLICATION_M3U8 : null, exoPlayer(session).getCurrentMediaItem().playbackProperties.mimeType);
    }

    /** Records the current program of channel 1 and gives its recorded program's row. */
    private Cursor record(TvInputService service) {
        // Tunes channel 1, then starts and stops at once. The returned cursor sits on the first
        // recorded program row, so duration checks compare against the program's start rather than
        // the recording's length.
        android.media.tv.TvInputService.RecordingSession recording = service.onCreateRecordingSession(INPUT);
        recording.onTune(channelUri("1"));
        recording.onStartRecording(null);
        recording.onStopRecording();
        return query(TvContract.RecordedPrograms.CONTENT_URI, null);
    }

    @Test
    public void setupScanSyncsThenSchedulesPeriodicSyncAndFinishes() {
        // The input ID is passed as EXTRA_INPUT_ID, as the TV system does when it opens an input's
        // setup.
        Intent intent = new Intent(context, TvInputSetupActivity.class).putExtra(TvInputInfo.EXTRA_INPUT_ID, INPUT);
        TvInputSetupActivity activity = Robolectric.buildActivity(TvInputSetupActivity.class, intent).setup().get();
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
        assertTrue(step instanceof RichSetupFragment);

        // Clicking the first guided action starts the scan and schedules job 1. After it runs,
        // nine channels, a periodic job 2 and a finished activity with RESULT_OK are expected.
        step.getGuidedActionsStylist().getActionsGridView().getChildAt(0).performClick();
        runJob(1);

        assertEquals(9, query(TvContract.buildChannelsUriForInput(INPUT), null).getCount());
        assertTrue(context.getSystemService(JobScheduler.class).getPendingJob(2).isPeriodic());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void syncWritesChannelsAndProgramsOnlyOnProviderNetwork() throws Exception {
        List<String> events = new ArrayList<>();
        // The listener records each progress step as "done/total". With nine channels, steps 1/9
        // to 9/9 fill indexes 0 to 8, so subList(8, 10) is ["9/9", "finished"], and no "error" may
        // come between them.
        new ChannelSetupLitener(context, new SyncStatusBroadcastReceiver.SyncListener() {
            public void onScanStepCompleted(int completedStep, int totalSteps) {
                events.add(completedStep + "/" + totalSteps);
            }

            public void onScanFinished() {
                events.add("finished");
            }

            public void onScanError() {
                events.add("error");
            }
        }).startScan();
        runJob(1);
        assertEquals(Arrays.asList("9/9", "finished"), events.subList(8, 10));

        // Channel 1's row is expected to carry the back-end name, an app link labelled with
        // R.string.menu that opens MainMenuActivity, and provider data with back-end ID 1201, EPG
        // ID 4401, the live URL, the groups [Basic] and the nDVR flag.
        Cursor one = query(Channels.CONTENT_URI, "display_number=?", "1");
        assertEquals("One", one.getString(one.getColumnIndex(Channels.COLUMN_DISPLAY_NAME)));
        assertEquals(context.getString(R.string.menu), one.getString(one.getColumnIndex(Channels.COLUMN_APP_LINK_TEXT)));
        Intent appLink = Intent.parseUri(one.getString(one.getColumnIndex(Channels.COLUMN_APP_LINK_INTENT_URI)), Intent.URI_INTENT_SCHEME);
        assertEquals(MainMenuActivity.class.getName(), appLink.getComponent().getClassName());
        InternalProviderData data = Channel.fromCursor(one).getInternalProviderData();
        assertEquals(Arrays.asList("1201", "4401", "http://localhost/live/1.m3u8", "[Basic]"),
                Arrays.asList(data.getId(), data.getEpgId(), data.getVideoUrl(), data.getGroups().toString()));
        assertTrue(data.hasNdvr());
        // Channel 1 gets at least six programs, while channel 5 gets exactly one program, titled
        // with the fixed text shown.
        assertTrue(query(TvContract.buildProgramsUriForChannel(channelUri("1")), null).getCount() >= 6);
        Cursor cartoons = query(TvContract.buildProgramsUriForChannel(channelUri("5")), null);
        assertEquals(1, cartoons.getCount());
        assertEquals("Nera programos", cartoons.getString(cartoons.getColumnIndex(Programs.COLUMN_TITLE)));

        // When the back end reports the device off its network, a new sync is expected to leave no
        // channel rows at all.
        backend.setMyNetwork(false);
        sync(INPUT);
        assertEquals(0, query(Channels.CONTENT_URI, null).getCount());
    }

    @Test
    public void tunePlaysTimeshiftLiveOrLockedStreamAndSyncsWithoutProgram() throws Exception {
        sync(INPUT);
        // A session is created straight from the service and tuned without a surface; only the
        // player's current media item is checked.
        BaseTvInputService.Session session = Robolectric.setupService(TvInputService.class).onCreateSession(INPUT);

        // Channel 1 has nDVR and plays its time-shift HLS stream. Channel 2 plays its live address
        // with no MIME type, even though it ends in .m3u8. Channel 4 is not ordered, so the
        // channel_locked resource text is played as the URI and a toast asks the user to order the
        // channel group.
        session.onTune(channelUri("1"));
        assertPlays("http://localhost/timeshift/1.m3u8", true, session);
        session.onTune(channelUri("2"));
        assertPlays("http://localhost/live/2.m3u8", false, session);
        session.onTune(channelUri("4"));
        assertPlays(context.getString(R.string.channel_locked), true, session);
        assertEquals(context.getString(R.string.order_channel_group), ShadowToast.getTextOfLatestToast());

        // After deleting every program, tuning channel 2 is expected to schedule job 1 again.
        // Running it plus 2 s of looper time must leave channel 2 playing the same live stream.
        context.getContentResolver().delete(Programs.CONTENT_URI, null, null);
        session.onTune(channelUri("2"));
        runJob(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertPlays("http://localhost/live/2.m3u8", false, session);
    }

    @Test
    public void recordingSavesCurrentProgramOrReportsError() throws Exception {
        sync(INPUT);
        TvInputService service = Robolectric.setupService(TvInputService.class);
        // start is read before the query, so the program found by the start-to-start window is the
        // one airing at that instant.
        long start = System.currentTimeMillis();
        Program current = Program.fromCursor(query(TvContract.buildProgramsUriForChannel(channelUri("1"), start, start), null));
        Cursor row = record(service);
        RecordedProgram recorded = RecordedProgram.fromCursor(row);
        String showId = current.getInternalProviderData().getId();
        assertEquals(showId, recorded.getInternalProviderData().getId());
        // The recording keeps the program's show ID, starts at or after start, points its data URI
        // at eventId=showId, and lasts at least from the program's start to start.
        assertTrue(recorded.getInternalProviderData().getRecordedProgramStartTime() >= start);
        assertTrue(row.getString(row.getColumnIndex(TvContract.RecordedPrograms.COLUMN_RECORDING_DATA_URI)).endsWith("eventId=" + showId));
        long duration = row.getLong(row.getColumnIndex(TvContract.RecordedPrograms.COLUMN_RECORDING_DURATION_MILLIS));
        assertTrue(duration >= start - current.getStartTimeUtcMillis());

        // With no programs left, stopping a recording on channel 1 must report
        // RECORDING_ERROR_UNKNOWN. The framework's RecordingSession holds notifications made
        // before initialize and delivers them once a callback is set. That is why the hidden
        // initialize is called afterwards with a recording proxy.
        context.getContentResolver().delete(Programs.CONTENT_URI, null, null);
        android.media.tv.TvInputService.RecordingSession recording = service.onCreateRecordingSession(INPUT);
        recording.onTune(channelUri("1"));
        recording.onStopRecording();
        List<String> calls = new ArrayList<>();
        Class<?> callback = Class.forName("android.media.tv.ITvInputSessionCallback");
        Method initialize = android.media.tv.TvInputService.RecordingSession.class.getDeclaredMethod("initialize", callback);
        initialize.setAccessible(true);
        initialize.invoke(recording, Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[] {callback},
                (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
        assertTrue(calls.contains("onError[" + TvInputManager.RECORDING_ERROR_UNKNOWN + "]"));
    }

    @Test
    public void recordedProgramPlaysFirstRecordedStreamFromRecordingStart() throws Exception {
        sync(INPUT);
        TvInputService service = Robolectric.setupService(TvInputService.class);
        Cursor row = record(service);
        RecordedProgram recorded = RecordedProgram.fromCursor(row);
        BaseTvInputService.Session session = service.onCreateSession(INPUT);

        // Playing a recorded program's URI starts its recorded HLS stream at the recording's
        // offset into the program. For example, a program starting at 10:00 recorded from 10:12
        // starts at 720,000 ms.
        session.onTimeShiftPlay(TvContract.buildRecordedProgramUri(row.getLong(row.getColumnIndex(TvContract.RecordedPrograms._ID))));
        assertPlays("http://localhost/recorded/" + recorded.getInternalProviderData().getId() + ".m3u8", true, session);
        assertEquals(recorded.getInternalProviderData().getRecordedProgramStartTime() - recorded.getStartTimeUtcMillis(),
                exoPlayer(session).getCurrentPosition());
    }

    /** Time shift as the TV app drives it: pause, resume, seek and wall-clock positions. */
    @Test
    public void timeShiftControlsLiveWindowAndRecordedProgram() throws Exception {
        sync(INPUT);
        TvInputService service = Robolectric.setupService(TvInputService.class);
        BaseTvInputService.Session session = service.onCreateSession(INPUT);
        session.onTune(channelUri("1"));
        // Pause and resume only toggle playWhenReady on the ExoPlayer.
        session.onTimeShiftPause();
        assertFalse(exoPlayer(session).getPlayWhenReady());
        session.onTimeShiftResume();
        assertTrue(exoPlayer(session).getPlayWhenReady());
        // Channel One's time-shift stream keeps 7200 s.
        long before = System.currentTimeMillis();
        // The start position is expected to be the current time minus 7,200,000 ms. The bounds are
        // taken before and after the call, so clock movement during it is allowed.
        long start = session.onTimeShiftGetStartPosition();
        assertTrue(start >= before - 7200_000 && start <= System.currentTimeMillis() - 7200_000);
        // Seeking to 600 s before now puts the player 7,200,000 - 600,000 = 6,600,000 ms into the
        // window, within 1 s. The session reports the position back as wall-clock time.
        session.onTimeShiftSeekTo(System.currentTimeMillis() - 600_000);
        assertEquals(6600_000, exoPlayer(session).getCurrentPosition(), 1000);
        assertEquals(System.currentTimeMillis() - 600_000, session.onTimeShiftGetCurrentPosition(), 1000);

        Cursor row = record(service);
        RecordedProgram recorded = RecordedProgram.fromCursor(row);
        long recordingStart = recorded.getInternalProviderData().getRecordedProgramStartTime();
        session.onTimeShiftPlay(TvContract.buildRecordedProgramUri(row.getLong(row.getColumnIndex(TvContract.RecordedPrograms._ID))));
        // For a recorded program, positions are wall-clock times starting at the recording start.
        // A seek to recordingStart + 60,000 sets the player to recordingStart - programStart +
        // 60,000.
        assertEquals(recordingStart, session.onTimeShiftGetStartPosition());
        assertEquals(recordingStart, session.onTimeShiftGetCurrentPosition());
        session.onTimeShiftSeekTo(recordingStart + 60_000);
        assertEquals(recordingStart - recorded.getStartTimeUtcMillis() + 60_000, exoPlayer(session).getCurrentPosition());
    }

    @Test
    public void appLinkScreensShowMainMenuAndDetails() throws Exception {
        sync(INPUT);
        Cursor one = query(Channels.CONTENT_URI, "display_number=?", "1");
        Intent appLink = Intent.parseUri(one.getString(one.getColumnIndex(Channels.COLUMN_APP_LINK_INTENT_URI)), Intent.URI_INTENT_SCHEME);
        // The channel's app-link intent is used unchanged to open MainMenuActivity, whose current
        // guided step is expected to be TvMenuFragment.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, appLink).setup().get();
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(menu.getSupportFragmentManager());
        assertTrue(step instanceof TvMenuFragment);
        // Without a player there is no watch-later entry; every other entry opens.
        List<Long> ids = new ArrayList<>();
        // Each action is clicked and the looper is idled after every click so any screen it starts
        // is recorded. The collected IDs must match the expected list exactly and in order. The
        // first activity started must be PenkiTvActivity.
        for (GuidedAction action : step.getActions()) {
            ids.add(action.getId());
            step.onGuidedActionClicked(action);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(PenkiTvAction.ACTION_ID_ACCOUNT_MESSAGES, PenkiTvAction.ACTION_ID_PENKITV,
                PenkiTvAction.ACTION_ID_ACCOUNT_INVOICES, PenkiTvAction.ACTION_ID_SERVICES, PenkiTvAction.ACTION_ID_SETTINGS), ids);
        assertEquals(PenkiTvActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // The details screen is built without an intent. The third child of its content layout is
        // expected to show the app_link_details text.
        RichAppLinkDetailsActivity details = Robolectric.buildActivity(RichAppLinkDetailsActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(context.getString(R.string.app_link_details), ((TextView) layout.getChildAt(2)).getText().toString());
    }

    /** Without a video type the media source follows the stream's address. */
    @Test
    public void mediaSourceWithoutTypeFollowsUri() {
        // With no video type given, a .m3u8 address is expected to give an HLS source and a udp
        // address a progressive one.
        assertTrue(MediaSourceFactory.getMediaSourceFor(context, Uri.parse("http://localhost/live/2.m3u8")) instanceof HlsMediaSource);
        assertTrue(MediaSourceFactory.getMediaSourceFor(context, Uri.parse("udp://239.10.12.2:1234")) instanceof ProgressiveMediaSource);
    }
}
