/*
 * Connects the system TV framework to the channel catalogue returned by TvDataClient. At service
 * start, the catalogue is loaded into a map keyed by channel ID. Each playback session reads that
 * map to choose a stream and drives a TvPlayer. Every play request rebuilds the player through
 * createPlayer, which first releases the previous one, and availability and time-shift status are
 * reported back to the framework. When no program is known, the session requests an EPG sync and
 * tunes again after a short delay. Recording sessions only timestamp the start; on stop they build
 * a recorded-program entry from the current program.
 */
package com.dalnebex.androidtv.penkitvinput.rich;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Point;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.media.tv.companionlibrary.BaseTvInputService;
import com.google.android.media.tv.companionlibrary.model.Advertisement;
import com.google.android.media.tv.companionlibrary.model.InternalProviderData;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.google.android.media.tv.companionlibrary.model.RecordedProgram;
import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.RecordedStream;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.penkitvinput.UpdateChannelsJobService;
import com.dalnebex.androidtv.penkitvinput.player.MediaSourceFactory;
import com.dalnebex.androidtv.penkitvinput.player.TvPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * TV input service that creates TV input sessions and recording sessions.
 */
public class TvInputService extends BaseTvInputService {

    private static final boolean DEBUG = false;

    private static final String TAG = "TvInputService";

    // The period of time delay to sync data.
    private static final long EPG_SYNC_DELAYED_PERIOD_MS = 1000 * 2; // 2 seconds

    private CaptioningManager mCaptioningManager;

    /**
     * Catalogue channels keyed by ID. The map is filled only in onCreate and read by
     * onPlayChannel, and it stays empty when the client returns null.
     */
    private Map<Integer, com.dalnebex.androidtv.apimodel.Channel> channels;

    /**
     * Builds an ID such as "1-3" from video index 1 and track index 3.
     */
    private static String getTrackId(int videoIndex, int trackIndex) {
        return videoIndex + "-" + trackIndex;
    }

    /**
     * Returns only the second dash-separated field, so "1-3" gives 3. An ID with no dash makes
     * ids[1] throw ArrayIndexOutOfBoundsException, and a non-numeric field makes parseInt throw.
     */
    private static int getIndexFromTrackId(String trackId) {
        String[] ids = trackId.split("-");
        return Integer.parseInt(ids[1]);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so each session constructor can read the system caption setting as its starting
        // caption flag.
        mCaptioningManager = (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);

        channels = new HashMap<Integer, Channel>();
        Channel[] items = TvDataClient.getInstance(getApplicationContext()).getChannels();
        if (items == null) {
            // On a null result the map stays empty, so onPlayChannel finds no match and plays the
            // locked-channel URI for every channel.
            return;
        }
        for (Channel item : items) {
            // A repeated ID overwrites the earlier entry, so the last channel with that ID is
            // kept.
            channels.put(item.ID, item);
        }
    }

    @Override
    public final BaseTvInputService.Session onCreateSession(String inputId) {
        RichTvInputSessionImpl session = new RichTvInputSessionImpl(this, inputId);
        // The overlay must be enabled for onCreateOverlayView to run; that call is what creates
        // the subtitle view used by onCues.
        session.setOverlayViewEnabled(true);
        return super.sessionCreated(session);
    }

    @Override
    public android.media.tv.TvInputService.RecordingSession onCreateRecordingSession(String inputId) {
        return new RichRecordingSession(this, inputId);
    }

    /**
     * One session per playback surface. It also receives subtitle cues as a TextOutput and passes
     * them to the overlay's SubtitleView.
     */
    class RichTvInputSessionImpl extends BaseTvInputService.Session
            implements TextOutput {
        private boolean mCaptionEnabled;
        private String mInputId;
        private TvPlayer mPlayer;

        private SubtitleView subtitleView;


        /* package */ RichTvInputSessionImpl(Context context, String inputId) {
            super(context, inputId);
            // Starts from the system caption setting; onSetCaptionEnabled updates it later, and
            // onSelectTrack reads it.
            mCaptionEnabled = mCaptioningManager.isEnabled();
            mContext = context;
            mInputId = inputId;
        }

        @Override
        public View onCreateOverlayView() {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. Until this runs, subtitleView is null and onCues drops
            // cues.
            View view = inflater.inflate(R.layout.subtitleview, null);
            subtitleView = view.findViewById(R.id.subtitles);
            CaptioningManager captioningManager = (CaptioningManager) getApplicationContext().getSystemService(Context.CAPTIONING_SERVICE);
            // Applies the user's system caption style and font scale, so subtitles follow
            // accessibility settings.
            CaptionStyleCompat userStyle = CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
            subtitleView.setStyle(userStyle);
            subtitleView.setFractionalTextSize(captioningManager.getFontScale());
            subtitleView.setVisibility(View.VISIBLE);
            return view;
        }

        /**
         * Always an empty list, so the framework is told the stream has no selectable tracks.
         */
        private List<TvTrackInfo> getAllTracks() {
            return new ArrayList<>();
        }

        @Override
        public boolean onPlayProgram(Program program, long startPosMs) {
            // If program is not given, request an EPG sync and tune again afterwards.
            if (program == null) {
                // requestEpgSync retunes to this channel after two seconds; meanwhile the
                // framework shows the tuning state.
                requestEpgSync(getCurrentChannelUri());
                notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);
                return false;
            }

            // A program without a video URL cannot be played, so the reason reported is unknown
            // rather than tuning.
            if (program.getInternalProviderData().getVideoUrl() == null) {
                notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                return false;
            }

            // createPlayer releases any earlier player before starting the new one, so only one
            // player exists per session.
            createPlayer(program.getInternalProviderData().getVideoType(), Uri.parse(program.getInternalProviderData().getVideoUrl()));

            notifyTimeShiftStatusChanged(TvInputManager.TIME_SHIFT_STATUS_AVAILABLE);

            mPlayer.play();

            notifyVideoAvailable();
            Log.d(TAG, "The video should start playing");
            return true;
        }

        @Override
        public boolean onPlayRecordedProgram(RecordedProgram recordedProgram) {
            // Streams are looked up by the recorded program's provider ID and only the first is
            // used; an empty array makes streams[0] throw.
            RecordedStream[] streams = TvDataClient.getInstance(getApplicationContext()).getRecordedStreams(recordedProgram.getInternalProviderData().getId());

            createPlayer(recordedProgram.getInternalProviderData().getVideoType(), Uri.parse(streams[0].Uri));
            // Offset of the recording inside the program. For example, a recording start of
            // 1,000,300,000 and a program start of 1,000,000,000 give a seek to 300,000 ms, five
            // minutes in.
            long posMs = recordedProgram.getInternalProviderData().getRecordedProgramStartTime() - recordedProgram.getStartTimeUtcMillis();

            mPlayer.seekTo(posMs);

            notifyTimeShiftStatusChanged(TvInputManager.TIME_SHIFT_STATUS_AVAILABLE);
            mPlayer.play();
            notifyVideoAvailable();
            return true;
        }

        @Override
        public void onPlayChannel(com.google.android.media.tv.companionlibrary.model.Channel channel) {
            // Fallback when the channel's ID is not in the catalogue map: the locked-channel
            // resource with video type 3.
            Uri uri = Uri.parse(getString(R.string.channel_locked));

            Integer videoType = 3;


            // The framework channel's provider ID must parse as an integer, otherwise parseInt
            // throws. The parsed ID is the key into the map built in onCreate.
            if (channels.containsKey(Integer.parseInt(channel.getInternalProviderData().getId()))) {
                com.dalnebex.androidtv.apimodel.Channel apiChannel = channels.get(Integer.parseInt(channel.getInternalProviderData().getId()));
                // For an available channel, a timeshifting stream is preferred, then a live
                // stream, then the channel's own video URL.
                if (apiChannel.IsAvailable) {
                    // Default to the channel's own video URL
                    uri = Uri.parse(channel.getInternalProviderData().getVideoUrl());

                    // Try playing timeshifting stream as a first priority

                    com.dalnebex.androidtv.apimodel.Stream timeshiftStream = null;

                    // Matches the type string "Timeshifting" exactly (compareTo of 0 means equal).
                    // A stream with a null type would throw here.
                    Stream<com.dalnebex.androidtv.apimodel.Stream> timeshiftStreams = Arrays.stream(apiChannel.Streams).filter(x -> x.getStreamType().compareTo("Timeshifting") == 0);

                    if (timeshiftStreams != null) {
                        // When several streams match, the first in array order is used.
                        timeshiftStream = timeshiftStreams.findFirst().orElse(null);
                    }
                    if (timeshiftStream != null) {
                        uri = Uri.parse(timeshiftStream.getUri());
                        videoType = 2;
                        // The duration is scaled by 1000, so 7200 becomes 7,200,000. Only this
                        // branch switches to video type 2; the live and default paths keep 3.
                        NDVR_DURATION = timeshiftStream.getTimeshiftingDuration().intValue() * 1000;
                        notifyTimeShiftStatusChanged(TvInputManager.TIME_SHIFT_STATUS_AVAILABLE);
                    } else {
                        //if timeshifting streams are absent - try live stream
                        com.dalnebex.androidtv.apimodel.Stream liveStream = null;

                        Stream<com.dalnebex.androidtv.apimodel.Stream> liveStreams = Arrays.stream(apiChannel.Streams).filter(x -> x.getStreamType().compareTo("Live") == 0);
                        if (liveStreams != null) {
                            liveStream = liveStreams.findFirst().orElse(null);
                        }
                        // With no live stream either, the URI stays the channel's own video URL
                        // set above.
                        if (liveStream != null) {
                            uri = Uri.parse(liveStream.getUri());
                        }
                    }
                } else {
                    // An unavailable channel plays the locked-channel URI with video type 2 and
                    // shows a long toast explaining how to order it.
                    uri = Uri.parse(getString(R.string.channel_locked));
                    videoType = 2;
                    Toast.makeText(mContext, getString(R.string.order_channel_group), Toast.LENGTH_LONG).show();
                }
            }

            // Every branch above reaches this point, so a player is always created and started for
            // the chosen URI and type.
            createPlayer(videoType, uri);
            mPlayer.play();
        }

        @Override
        public com.google.android.media.tv.companionlibrary.TvPlayer getTvPlayer() {
            // Null before the first createPlayer call and after releasePlayer.
            return mPlayer;
        }

        @Override
        public boolean onTune(Uri channelUri) {
            // The tuning state stays on screen until the player's onStarted callback calls
            // onVideoAvailable.
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);
            return super.onTune(channelUri);
        }

        @Override
        public void onPlayAdvertisement(Advertisement advertisement) {
            // The advertisement's request URL goes through the same player rebuild as channels,
            // with video type 3.
            createPlayer(3, Uri.parse(advertisement.getRequestUrl()));
        }

        /**
         * Releases the old player, registers the callbacks, then starts loading; the callers call
         * play() afterwards.
         */
        private void createPlayer(int videoType, Uri uri) {
            releasePlayer();
            mPlayer = new TvPlayer(mContext);
            mPlayer.registerCallback(new com.google.android.media.tv.companionlibrary.TvPlayer.Callback() {

                @Override
                public void onStarted() {
                    super.onStarted();
                    Log.d(TAG, "Channel available");
                    // Once playback starts, the framework gets availability and the empty track
                    // list, and the overlay is hidden.
                    onVideoAvailable();
                    setOverlayViewEnabled(false);
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                    Log.d(TAG, "Channel error");
                }
            });

            mPlayer.registerErrorListener(new TvPlayer.ErrorListener() {
                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getClass().getSimpleName() + " " +  e.getMessage());
                    // Re-enable the overlay so it is shown again
                    if (e instanceof MediaSourceFactory.NotMediaException) {
                        setOverlayViewEnabled(false);
                        setOverlayViewEnabled(true);
                    }
                }
            });
            Log.d(TAG, "Create player for " + uri);
            mPlayer.startPlaying(uri, videoType);
        }

        /**
         * Also clears any subtitle selection by reporting a null subtitle track.
         */
        public void onVideoAvailable() {
            notifyVideoAvailable();
            notifyTracksChanged(getAllTracks());
            notifyTrackSelected(TvTrackInfo.TYPE_SUBTITLE, null);
        }

        @Override
        public void onSetCaptionEnabled(boolean enabled) {
            mCaptionEnabled = enabled;
        }

        @Override
        public boolean onSelectTrack(int type, String trackId) {
            // null is selected for all tracks but default tracks
            if (trackId == null) {
                return true;
            }
            boolean selected = true;
            switch (type) {
                case TvTrackInfo.TYPE_AUDIO:
                    mPlayer.setSelectedAudioTrack(trackId);
                    notifyTrackSelected(type, trackId);
                    break;
                case TvTrackInfo.TYPE_SUBTITLE:
                    // A subtitle is selected only while captions are enabled; otherwise captions
                    // are cleared and false is returned.
                    if (mCaptionEnabled) {
                        mPlayer.setSelectedCaption(trackId);
                        notifyTrackSelected(type, trackId);
                    } else {
                        mPlayer.setSelectedCaption(null);
                        notifyTrackSelected(type, null);
                        selected = false;
                    }
                    break;
                // Track types other than audio and subtitle are rejected.
                default:
                    selected = false;
                    break;
            }
            return selected;
        }

        private int mSelectedSubtitleTrackIndex;

        private static final String UNKNOWN_LANGUAGE = "und";

        /**
         * Does nothing when there is no player. It detaches the surface before stopping and
         * releasing, then clears the field so getTvPlayer returns null.
         */
        private void releasePlayer() {
            if (mPlayer != null) {
                mPlayer.setSurface(null);
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        }

        private Context mContext;

        @Override
        public void onRelease() {
            super.onRelease();
            releasePlayer();
        }

        @Override
        public void setUpPeriodicEpgSync() {
            // Schedules a full sync once a day, covering a 48-hour window, for the input named by
            // the fixed component string.
            EpgSyncJobService.setUpPeriodicSync(
                    getApplicationContext(),
                    "com.dalnebex.androidtv.penkitvinput/.rich.TvInputService",
                    new ComponentName(mContext, UpdateChannelsJobService.class),
                    getFullSyncFrequencyMillis(),
                    getFullSyncWindowMillis());
        }

        @Override
        public void onBlockContent(TvContentRating rating) {
            super.onBlockContent(rating);
            // Blocked content tears the player down; the next play request builds a new one.
            releasePlayer();
        }

        private static final float CAPTION_LINE_HEIGHT_RATIO = 0.0533f;

        private static final int TEXT_UNIT_PIXELS = 0;
        /**
         * Takes the larger of the minimum font dimension and 5.33% of the shorter screen side. On
         * 1920x1080 the second value is 0.0533 × 1080 ≈ 57.6 px.
         */
        private float getCaptionFontSize() {
            Display display =
                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            return Math.max(getResources().getDimension(R.dimen.subtitle_minimum_font_size),
                    CAPTION_LINE_HEIGHT_RATIO * Math.min(displaySize.x, displaySize.y));
        }

        public void requestEpgSync(final Uri channelUri) {
            // Asks for an immediate sync and posts a retune on the main looper after
            // EPG_SYNC_DELAYED_PERIOD_MS. The retune is not tied to the sync finishing.
            EpgSyncJobService.requestImmediateSync(TvInputService.this, mInputId,
                    new ComponentName(TvInputService.this, UpdateChannelsJobService.class));

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTune(channelUri);
                }
            }, EPG_SYNC_DELAYED_PERIOD_MS);
        }





        @Override
        public void onCues(List<Cue> cues) {
            // Cues that arrive before the overlay view exists are dropped.
            if (subtitleView != null) {
                subtitleView.onCues(cues);
            }
        }

        public long getFullSyncFrequencyMillis() {
            return DateUtils.DAY_IN_MILLIS;
        }

        public long getFullSyncWindowMillis() {
            // 48 hours, which is 172,800,000 ms.
            return 48 * 60 * 60 * 1000;
        }
    }

    /**
     * Records by metadata only: it timestamps the start and, on stop, returns a RecordedProgram
     * describing where the recorded stream can be fetched.
     */
    private class RichRecordingSession extends BaseTvInputService.RecordingSession {
        private static final String TAG = "RecordingSession";
        private String mInputId;
        private long mStartTimeMs;

        public RichRecordingSession(Context context, String inputId) {
            super(context, inputId);
            mInputId = inputId;
        }

        @Override
        public void onTune(Uri channelUri) {
        //recording session is notified here about tuning to specified channel
            super.onTune(channelUri);
            // Reports tuned at once, since nothing has to be prepared before recording.
            notifyTuned(channelUri);
        }

        @Override
        public void onStartRecording(Uri channelUri) {
            super.onStartRecording(channelUri);
            // Wall-clock start, later stored as the recording start time in the provider data.
            mStartTimeMs = System.currentTimeMillis();
        }

        @Override
        public void onStopRecording(Program currentProgram) {
            // The duration is measured from the program's start, not from mStartTimeMs. A program
            // starting 1,800,000 ms before the stop gives 1,800,000 ms.
            long recordingEndTime = System.currentTimeMillis();
            // The program's provider data gets the start time, its own ID, a stream address built
            // from that ID and video type 2, and is then attached to the recorded program.
            InternalProviderData data = currentProgram.getInternalProviderData();
            data.setRecordingStartTime(mStartTimeMs);
            data.setId(currentProgram.getInternalProviderData().getId());
            data.setVideoUrl("http://iptv.example/Epg/Streams?eventId=" + currentProgram.getInternalProviderData().getId());
            data.setVideoType(2);

            notifyRecordingStopped(new RecordedProgram.Builder(currentProgram)
                    .setInputId(mInputId)
                    .setRecordingDataUri("http://iptv.example/Epg/Streams?eventId=" + currentProgram.getInternalProviderData().getId())
                    .setRecordingDurationMillis(recordingEndTime -
                            currentProgram.getStartTimeUtcMillis())
                    .setInternalProviderData(data)
                    .build());
        }

        @Override
        public void onRelease() {
            // Do nothing.
        }

        @Override
        public void onStopRecordingChannel(com.google.android.media.tv.companionlibrary.model.Channel currentChannel) {
            // Recording a whole channel is not handled; it is reported as an unknown recording
            // error.
            notifyError(TvInputManager.RECORDING_ERROR_UNKNOWN);
        }
    }
}
