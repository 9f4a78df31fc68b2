/*
 * Runs live and archive (timeshift) TV playback on an ExoPlayer wrapped in Leanback glue, and
 * hosts the channel, EPG, language and services overlays. onCreate builds the ordered channel list
 * and picks the start channel from intent extras, global search or the saved last channel. onStart
 * and onResume create the player and call play. Live play() only records state and posts
 * ChannelSwitchTask 500 ms later, which fetches a stream and prepares it. The positioned play()
 * swaps in a timeshift adapter and prepares at once. mChannel, mCurrentTvShow, mPlayerAdapter,
 * mPlayerGlue and mPlaylist are shared by these paths and the handler tasks, and releasePlayer in
 * onStop nulls the player objects so the next play rebuilds them.
 */
package com.dalnebex.androidtv.tv.ui;

import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.media.PlaybackGlue;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.NttClient;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.data.ChannelContract;
import com.dalnebex.androidtv.tv.data.ChannelViewStatisticsManager;
import com.dalnebex.androidtv.tv.data.PlayerAnalyticsListener;
import com.dalnebex.androidtv.tv.model.ChannelCursorMapper;
import com.dalnebex.androidtv.tv.model.Playlist;
import com.dalnebex.androidtv.tv.player.ExtendedPlayerAdapter;
import com.dalnebex.androidtv.tv.player.TimeshiftPlayerAdapter;
import com.dalnebex.androidtv.tv.player.TopChannelsAdapter;
import com.dalnebex.androidtv.tv.player.VideoPlayerGlue;
import com.dalnebex.androidtv.tv.player.WatchNextAdapter;
import com.dalnebex.androidtv.tv.presenter.CardPresenter;
import com.dalnebex.androidtv.tv.presenter.ExtendedImageCardView;
import com.dalnebex.androidtv.tv.ui.contextMenu.ChannelMenuFragment;
import com.dalnebex.androidtv.tv.ui.contextMenu.LanguageFragment;
import com.dalnebex.androidtv.tv.ui.dialogs.ChannelsDialog;
import com.dalnebex.androidtv.tv.ui.dialogs.EpgDialog;
import com.dalnebex.androidtv.tv.ui.dialogs.EpgFavoritesDialog;
import com.dalnebex.androidtv.tv.ui.menu.TvMenuFragment;
import com.dalnebex.androidtv.tv.ui.menu.TvServicesFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class TvPlaybackFragment extends VideoSupportFragment implements Player.EventListener {
    private String TAG = "TvPlaybackFragment";
    /**
     * Passed as the update delay to every ExtendedPlayerAdapter and TimeshiftPlayerAdapter this
     * fragment builds.
     */
    private static final int UPDATE_DELAY = 16;
    /**
     * Delay in ms (5 s) before OverlayControlsHideTask runs when showSuperControlsOverlay is asked
     * to auto-hide.
     */
    private static final int CONTROLS_OVERLAY_AUTO_HIDE_MS = 5000;
    /**
     * Preference key for the ID of the last channel played while available; setLastChannel writes
     * it and getLastPlayedChannel reads it.
     */
    private static final String LAST_CHANNEL_ID = "lastChannelId";
    private SharedPreferences mPreferences;
    private Playlist mPlaylist;
    /**
     * Preference key for the user's channel order, stored as a JSON list of channel IDs.
     */
    private static final String CHANNEL_INDEXATION_JSON = "channelIndexationJson";
    /**
     * Preference key for the audio language; setAudioTrack saves it and initializePlayer and
     * setCaptionTrack read it back, defaulting to "lit".
     */
    private static final String PREFERED_AUDIO_LANGUAGE = "preferedAudioLanguage";
    private static final String PREFERED_CAPTIONS_LANGUAGE = "preferedCaptionsLanguage";
    private static final String STREAM_TIMESHIFING = "Timeshifting";
    /**
     * Stream type matched when ChannelSwitchTask falls back to the channel's own stream list.
     */
    private static final String STREAM_LIVE = "Live";
    private static final int WIFI_AC_SPEED = 867;

    private ChannelMenuFragment mChannelMenuFragment;
    private LanguageFragment mLanguageFragment;
    private ChannelsDialog mChannelsDialog;
    private EpgFavoritesDialog mEpgFavoritesDialog;
    private EpgDialog mEpgDialog;

    private TvDataClient mTvDataClient;
    protected TvMenuFragment mTvMenuFragment;
    private VideoPlayerGlue mPlayerGlue;
    private ExtendedPlayerAdapter mPlayerAdapter;
    private SimpleExoPlayer mPlayer;
    private DefaultTrackSelector mTrackSelector;
    /**
     * Bound to the looper of the thread that constructs the fragment. The three tasks below are
     * posted here and cancelled with removeCallbacks, which matches by instance, so these fields
     * must keep the same objects for cancelling to work.
     */
    private final Handler mHandler = new Handler();
    /**
     * Posted 500 ms after each live play() so that only the last of several quick channel changes
     * loads a stream.
     */
    private ChannelSwitchTask channelSwitchTask = new ChannelSwitchTask();
    private CurrentTvShowUpdateTask currentTvShowUpdateTask = new CurrentTvShowUpdateTask();
    private OverlayControlsHideTask overlayControlsHideDelay = new OverlayControlsHideTask();

    /**
     * Full channel list in display order, rebuilt by ReloadChannels; mPlaylist is built over this
     * list.
     */
    protected ArrayList<Channel> mChannels;
    /**
     * Channel now playing or about to play; null only if the list was empty when a start channel
     * was picked.
     */
    protected Channel mChannel;
    /**
     * Show shown in the glue. play() sets it, and null asks ChannelSwitchTask for live. On live,
     * CurrentTvShowUpdateTask then fills it with the show now airing, so a non-null value does not
     * by itself mean archive playback.
     */
    private TvShow mCurrentTvShow;
    /**
     * Backs the favorites row and is fed by VideoLoaderCallbacks; its items are model Channel
     * cards, which the click and select listeners expect.
     */
    private CursorObjectAdapter mVideoCursorAdapter;

    private ChannelViewStatisticsManager mStatsManager;

    /**
     * Protected so a subclass can open the EPG in another type; onCreate reads it once when
     * building mEpgDialog.
     */
    protected EpgDialog.Type getFormType() {
        return EpgDialog.Type.TV;
    }
    private TvServicesFragment  tvServicesFragment;

    public void updateChannelsDialog () {
        mChannelsDialog.updateChannels();
    }

    public void updateEpgDialog () {
        mEpgDialog.updateChannels();
    }

    /**
     * Sends an intent with action "com.intent.MAIN" to a component given in flattened
     * "package/class" form. If the string has no slash, unflattenFromString returns null and the
     * intent keeps only its action. Only ActivityNotFoundException is caught; it shows a long
     * toast naming the component.
     */
    void launchComponent(Context context, String componentName) {
        try {

            Intent listChannels = new Intent("com.intent.MAIN");
            ComponentName comp = ComponentName.unflattenFromString(componentName);
            listChannels.setComponent(comp);

            context.startActivity(listChannels);

        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(context, String.format("Component %s not found.", componentName), Toast.LENGTH_LONG).show();
        }
    }

    public PlayerAdapter getPlayerAdapter() {return mPlayerAdapter;}

    /**
     * Rebuilds mChannels with available channels first, then unavailable ones, each group keeping
     * its server order. If a saved order exists, it is applied on top. mPreferences must be set
     * before this runs. The playlist is rebuilt over the new list, at the current channel.
     */
    public void ReloadChannels (){
        // Guards callers that reach this before onCreate has set the client.
        if (mTvDataClient==null) mTvDataClient = TvDataClient.getInstance(getContext());
        var channels = new ArrayList<>(Arrays.asList(mTvDataClient.getChannels()));
        // Stream filters keep the input order, so each of the two groups stays in server order.
        var availableChannels = channels.stream().filter(x -> x.IsAvailable).collect(Collectors.toList());
        var emptyChannels = channels.stream().filter(x ->!x.IsAvailable).collect(Collectors.toList());;
        mChannels = new ArrayList<>(availableChannels);
        mChannels.addAll(emptyChannels);

            if (mPreferences.contains(CHANNEL_INDEXATION_JSON))
            {
                String json = mPreferences.getString(CHANNEL_INDEXATION_JSON, null);
                Gson gsonObj = new GsonBuilder().create();
                // The saved IDs in the user's order; their position in this list is the sort key
                // below.
                List<Integer> indexes = gsonObj.fromJson(json, new TypeToken<List<Integer>>(){}.getType());
                // IDs absent from the saved list get indexOf -1 and sort first; the loop below
                // moves them to the end. Because the sort is stable, they keep the available-first
                // order among themselves. Example: saved [5,3] and channels [3,7,5] sort to
                // [7,5,3], then become [5,3,7].
                Collections.sort(mChannels, Comparator.comparing(s -> indexes.indexOf(s.ID)));
                var channelsToMove = new ArrayList<Channel>();
                for (var i=0;i<mChannels.size();i++) {
                    if (indexes.indexOf(mChannels.get(i).ID)==-1) channelsToMove.add(mChannels.get(i));
                }
                if (channelsToMove.size()>0){
                    mChannels.removeAll(channelsToMove);
                    mChannels.addAll(channelsToMove);
                }
            }
        mPlaylist = new Playlist(mChannels);
        // On the first call from onCreate mChannel is still null, so the playlist starts at its
        // default position.
        if (mChannel != null) mPlaylist.setCurrentPosition(mChannel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before ClearGlideCache and ReloadChannels, which both read these preferences.
        mPreferences = getActivity().getSharedPreferences(getString(R.string.settings_file_key), Context.MODE_PRIVATE);

        // Load the TV channel list from the TV data client.
        mTvDataClient = TvDataClient.getInstance(getContext());
        ClearGlideCache();
        ReloadChannels();

        this.mChannelsDialog = new ChannelsDialog(this);
        this.mEpgFavoritesDialog = new EpgFavoritesDialog(this);
        // A "Channel" extra of 0 means none was given. A nonzero ID is matched against the list by
        // int value, and a miss falls back to getLastPlayedChannel.
        Long channelId = getActivity().getIntent().getLongExtra("Channel", 0);
        Log.d(TAG, "Watch next movie, channelid:" + channelId);
        if (channelId != 0){
            mChannel = mChannels.stream().filter(x-> x.ID.intValue()==channelId.intValue()).findAny().orElse(getLastPlayedChannel());
        } else {
            mChannel = getLastPlayedChannel();
        }
        this.mEpgDialog = new EpgDialog(this, getFormType());
        mPlaylist = new Playlist(mChannels);
        // Receives the previous and new channel from the positioned play() for view statistics.
        mStatsManager = new ChannelViewStatisticsManager(getContext());

        mVideoCursorAdapter = new CursorObjectAdapter(new CardPresenter(getActivity()));
        mVideoCursorAdapter.setMapper(new ChannelCursorMapper());

        // Starts the favorites query once; results reach mVideoCursorAdapter through
        // VideoLoaderCallbacks.
        LoaderManager.getInstance(this).initLoader(VideoLoaderCallbacks.RELATED_VIDEOS_LOADER, null,
                new VideoLoaderCallbacks());
    }

    private void ClearGlideCache(){
        // Glide's disk clear runs in doInBackground, off the main thread, and the memory clear
        // runs in onPostExecute on the main thread, matching the threads each Glide call needs.
        AsyncTask<Void, Void, Void> clearCacheTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
               Glide.get(getActivity()).clearDiskCache();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Glide.get(getActivity()).clearMemory();
            }
        };
        // Any failure reading or writing the timestamp is swallowed, and onCreate continues
        // without clearing.
        try {
            var intiallyCleared = mPreferences.getLong("lastCacheClear",0);
            // On first run the stored value is 0, and the clear happens through the first
            // condition. After that it clears once a week (seven days) has passed.
            var previousClear = intiallyCleared == 0 ?  System.currentTimeMillis() : intiallyCleared;
            // Example: last clear at time T and now T plus 8 days, so T plus 7 days is below now
            // and the cache is cleared.
            var clearCache = (previousClear + DateUtils.WEEK_IN_MILLIS) < System.currentTimeMillis();
            if (intiallyCleared==0 || clearCache){
                clearCacheTask.execute();
                SharedPreferences.Editor editor = mPreferences.edit();
                // The new timestamp is committed synchronously, so the next weekly check measures
                // from this run.
                editor.putLong("lastCacheClear", System.currentTimeMillis());
                editor.commit();
            }
        } catch (Exception e){
        }


    }

    /**
     * Needs mPlayerGlue, which exists only after the first play and until releasePlayer.
     */
    public void PlayPause(){
        if (mPlayerGlue.isPlaying()) mPlayerGlue.pause();
        else mPlayerGlue.play();
    }

    /**
     * Returns the last path segment of the intent data when the action equals the global search
     * string resource, and null otherwise. Any exception, such as missing data, is logged and
     * reported through sendAppLog with level 2 and the first stack frame.
     */
    private String getChannelIdFromGlobalSearch() {
        try {
            var intent = getActivity().getIntent();
            var action = intent.getAction();

            if (getString(R.string.global_search).equalsIgnoreCase(action)) {
                return intent.getData().getLastPathSegment();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting channel from search");
            var stacktrace = e.getStackTrace().length>0 ? e.getStackTrace()[0].toString() : "";
            TvDataClient.getInstance(getContext()).sendAppLog(2, "Error getting channel from search", stacktrace , getClass().getName());
        }
        return null;
    }
    public Channel getCurrentChannel() {return mChannel;}
    /**
     * Returns null for an empty list. A search channel ID is matched without checking
     * availability, while the saved last ID must be an available channel. Either way a miss falls
     * back to the first channel in the list.
     */
    private Channel getLastPlayedChannel(){
        if (mChannels == null || mChannels.size()==0) return null;
        var globalSearchChannel = getChannelIdFromGlobalSearch();
        return globalSearchChannel != null ? mChannels.stream().filter(x -> x.ID.intValue() == Integer.parseInt(globalSearchChannel)).findAny().orElse(mChannels.get(0)) : mChannels.stream().filter(x -> x.ID.intValue() == mPreferences.getInt(LAST_CHANNEL_ID,0) && x.IsAvailable).findAny().orElse( mChannels.get(0));
    }

    /**
     * Last auto-hide choice; a null argument to showSuperControlsOverlay reuses it.
     */
    private boolean mLastAutoHide;
    /**
     * Calls super because this class's own showControlsOverlay is empty, so the overlay appears
     * only through this method. Each call removes the pending hide before posting a new one, so
     * the 5 s count restarts from the latest call; with auto-hide off, the pending hide is
     * cancelled and the overlay stays up.
     */
    public void showSuperControlsOverlay(boolean runAnimation, Boolean autohide){
        super.showControlsOverlay(runAnimation);
        mLastAutoHide = autohide != null ? autohide: mLastAutoHide;
        if (mLastAutoHide) {
            mHandler.removeCallbacks(overlayControlsHideDelay);
            mHandler.postDelayed(overlayControlsHideDelay, CONTROLS_OVERLAY_AUTO_HIDE_MS);
        }
        else{
            mHandler.removeCallbacks(overlayControlsHideDelay);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new player is built on every start because onStop released the previous one.
        initializePlayer();
        if (mChannel != null) {
            // A nonzero "TvShowId" extra plays that show from the archive; 0 starts live.
            Long tvShowId = getActivity().getIntent().getLongExtra("TvShowId", 0);
            var currentTvShow = tvShowId != 0 ? TvDataClient.getInstance(getContext()).getTvShow(String.valueOf(tvShowId) ,TvDataClient.TvShowDirection.Current ) : null;
            play(mChannel, currentTvShow, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        var intent = getActivity().getIntent();
        // For a VIEW intent, the last path segment is taken as a show ID. The show is fetched and
        // matched to a channel by EPG channel ID, then played with the overlay auto-hiding.
        if (android.content.Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())){
            var searchId = intent.getData().getLastPathSegment();
            try {
                // The parsed value is only a numeric check; a non-numeric segment lands in the
                // catch and nothing plays.
                Integer searchIdInt = Integer.parseInt(searchId);
                var tvShow = TvDataClient.getInstance(getContext()).getTvShow(searchId, TvDataClient.TvShowDirection.Current);
                if (tvShow != null) {
                    var channel= mChannels.stream().filter(x-> tvShow.EpgChannelID.equals(x.EpgChannelID)).findAny().orElse(null);
                    if (channel != null) play(channel, tvShow, true);
                }
            } catch (NumberFormatException nfe) {
               // Not a numeric tv show id.
            }
        }

        // Rebuilds the player if none exists by now, with the same start logic as onStart.
        if (mPlayer == null) {
            initializePlayer();
            if (mChannel != null) {
                Long tvShowId = getActivity().getIntent().getLongExtra("TvShowId", 0);
                var currentTvShow = tvShowId != 0 ? TvDataClient.getInstance(getContext()).getTvShow(String.valueOf(tvShowId) ,TvDataClient.TvShowDirection.Current ) : null;
                play(mChannel, currentTvShow, true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }
    public TvShow getCurrentTvShow() {return mCurrentTvShow;}
    private ExtendedPlayerAdapter initializePlayerAdapter(SimpleExoPlayer player) {
        // Live adapter bound to the player, the Leanback subtitle view and tvShowChangeListener,
        // through which it calls back into this fragment.
        return new ExtendedPlayerAdapter(getActivity(), player, UPDATE_DELAY, getActivity().findViewById(R.id.leanback_subtitles), tvShowChangeListener);
    }

    private ExtendedPlayerAdapter initializeTimeshiftPlayerAdapter(SimpleExoPlayer player) {
        // Timeshift variant with the same arguments; play() and the skip methods check for this
        // class to tell archive playback from live.
        return new  TimeshiftPlayerAdapter(getActivity(), player, UPDATE_DELAY, getActivity().findViewById(R.id.leanback_subtitles), tvShowChangeListener);
    }

    /**
     * Callbacks from the player adapter. Show start and end dates are Unix seconds, multiplied by
     * 1000 for the glue's millisecond times.
     */
    ExtendedPlayerAdapter.TvShowChangeListener tvShowChangeListener = new ExtendedPlayerAdapter.TvShowChangeListener(){

        @Override
        public void showPreviousTvShow() {
            mCurrentTvShow = mTvDataClient.getTvShow(mCurrentTvShow.ID, TvDataClient.TvShowDirection.Previous);
            // Positions the glue 60 s before the previous show's end. Example: end 1000 s gives
            // (1000-60)*1000 = 940000 ms.
            mPlayerGlue.setTvShow(mCurrentTvShow, (mCurrentTvShow.UnixEndDate -60) *1000);
        }

        @Override
        public void showNextTvShow() {
            mCurrentTvShow = mTvDataClient.getTvShow(mCurrentTvShow.ID, TvDataClient.TvShowDirection.Next);
            mPlayerGlue.setTvShow(mCurrentTvShow, mCurrentTvShow.UnixStartDate *1000);
        }

        @Override
        public void seekTo(long currentTime) {
            if (mCurrentTvShow != null && mCurrentTvShow.UnixStartDate * 1000 + currentTime < System.currentTimeMillis())
                play(mChannel, mCurrentTvShow, currentTime, false);
            else
                play(mChannel, null, false );
        }
    };
    /**
     * Each call makes a new glue with its own host and replaces the fragment's rows, so the
     * controls row always belongs to the newest glue. playWhenPrepared makes playback start as
     * soon as the prepared source is ready.
     */
    protected VideoPlayerGlue initializeVideoPlayerGlue(ExtendedPlayerAdapter playerAdapter) {
        VideoPlayerGlue playerGlue = new VideoPlayerGlue(this, playerAdapter,
                new PlaylistActionListener());
        playerGlue.setHost(new VideoSupportFragmentGlueHost(this));
        playerGlue.setControlsOverlayAutoHideEnabled(true);
        playerGlue.playWhenPrepared();
        playerGlue.setSeekEnabled(true);
        WatchNextAdapter watchAdapter = new WatchNextAdapter();
        playerGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
            @Override
            public void onPlayStateChanged(PlaybackGlue glue) {
                super.onPlayStateChanged(glue);
                // Progress goes to the watch-next adapter only for a show that has already ended,
                // meaning a recording, and only while the position is before the end.
                if (playerGlue != null && mCurrentTvShow != null && mCurrentTvShow.UnixEndDate != null) {
                    var position = playerGlue.getCurrentPosition();
                    var duration = playerGlue.getDuration();
                        if ((mCurrentTvShow.UnixEndDate * 1000 < System.currentTimeMillis()) && position < duration) {
                            watchAdapter.updateProgress(getContext(), mChannel.ID, mCurrentTvShow, position);
                        }
                }
            }
        });

        // setAdapter replaces any rows left by an earlier glue.
        var relatedVideosRow = initializeRelatedVideosRow(playerGlue);
        setAdapter(relatedVideosRow);

        return playerGlue;
    }

    private void initializePlayer() {
        // The saved audio language is applied before the player exists, so the first track
        // selection already uses it.
        mTrackSelector = new DefaultTrackSelector();
        var selector = mTrackSelector.buildUponParameters();
        selector.setPreferredAudioLanguage(mPreferences.getString(PREFERED_AUDIO_LANGUAGE, "lit"));
        mTrackSelector.setParameters(selector);

        // In ms: a 4096 minimum buffer, an 8192 maximum, 2000 buffered before playback starts and
        // 4000 after a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                4096,
                8192,
                2000,
                4000).createDefaultLoadControl();

        DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(getContext());
        // Extension renderers are allowed and are placed after the built-in renderers of the same
        // type.
        rendererFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        mPlayer = new SimpleExoPlayer.Builder(getActivity(),
                rendererFactory)
                .setTrackSelector(mTrackSelector)
                .setLoadControl(loadControl).build();
        mPlayer.addListener(this);
        mPlayer.addAnalyticsListener(new PlayerAnalyticsListener());
        // Keeps the screen awake while this video surface is shown.
        getSurfaceView().setKeepScreenOn(true);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "Player state changed to " + playbackState + ", PWR: " + playWhenReady);
        // A finished stream moves on to the next show only when a show is set; a live stream with
        // no show is left as it is.
        if (mCurrentTvShow != null && playbackState == Player.STATE_ENDED)
            skipToNextProgramm();
    }

    public SimpleExoPlayer getPlayer () {return mPlayer;}
    /**
     * The glue and adapter are cleared together with the player so the next play() binds fresh
     * ones to the new player. A pending channel switch is dropped; onStart plays mChannel again.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mTrackSelector = null;
            mPlayerGlue = null;
            mPlayerAdapter = null;
            mHandler.removeCallbacks(currentTvShowUpdateTask);
            mHandler.removeCallbacks(channelSwitchTask);
        }
    }

    public void play(Channel channel, TvShow currentTvShow, boolean showControlOverlay) {
        // An unavailable channel with no groups is ignored. One with groups goes on and opens the
        // services fragment through showChannelLockView, which relies on Groups being non-empty.
        if (!channel.IsAvailable && (channel.Groups == null || channel.Groups.length==0)) return;
        mChannel = channel;
        mCurrentTvShow =currentTvShow;
        // Leaving archive playback finalizes the timeshift adapter so that a live adapter and a
        // new glue replace it.
        if (TimeshiftPlayerAdapter.class.isInstance(mPlayerAdapter))  {
            mPlayerAdapter.finalize();
            mPlayerAdapter =null;
        }
        if (mPlayerAdapter == null) {
            mPlayerAdapter = initializePlayerAdapter(mPlayer);
            mPlayerGlue = initializeVideoPlayerGlue(mPlayerAdapter);
        }

        if (!mChannel.IsAvailable) showChannelLockView();
        else setLastChannel();
        mPlayerGlue.setTitle(mChannel.FullName);
        mPlayerGlue.setSubtitle(" ");
        // Cancelling before posting debounces switches. Example: three next-channel presses within
        // 500 ms load a stream only for the third channel.
        mHandler.removeCallbacks(channelSwitchTask);
        mHandler.postDelayed(channelSwitchTask, 500);
        // The overlay is shown either way; showControlOverlay only decides whether it auto-hides
        // after 5 s.
        showSuperControlsOverlay(true, showControlOverlay);
    }

    /**
     * Plays mCurrentTvShow from the archive at position ms after its start. currentTvShow must be
     * non-null, since its start date is read below. Unlike the live play(), the stream is prepared
     * immediately instead of through the 500 ms task.
     */
    public void play(Channel channel, TvShow currentTvShow, long position, boolean showControlOverlay) {
        if (!channel.IsAvailable && (channel.Groups == null || channel.Groups.length==0)) return;
        var prevChannel = mChannel;
        mChannel = channel;
        mCurrentTvShow =currentTvShow;

        // A fixed show is being replayed, so the live current-show refresh is stopped.
        mHandler.removeCallbacks(currentTvShowUpdateTask);
        if (!mChannel.IsAvailable) showChannelLockView();
        else setLastChannel();

        // An existing timeshift adapter and glue are reused; otherwise new ones replace the live
        // pair.
        if (mPlayerAdapter==null || !TimeshiftPlayerAdapter.class.isInstance(mPlayerAdapter))  {
            mPlayerAdapter = initializeTimeshiftPlayerAdapter(mPlayer);
            mPlayerGlue = initializeVideoPlayerGlue(mPlayerAdapter);
        }
        mPlayerGlue.updateActions(true,true,true,true, true);

        // The start point in ms, which getStream receives in seconds. Example: show start 3600 s
        // with position 90000 ms gives 3690000 ms, so getStream receives 3690.
        var startDate = mCurrentTvShow.UnixStartDate * 1000 + position;
        var stream = NttClient.getInstance(getContext()).getStream(mChannel.ID,startDate /1000);
        // With no stream, nothing is prepared; the channel and show fields set above keep their
        // new values.
        if (stream ==null) return;
        mPlayerGlue.setTitle(channel.FullName);
        mPlayerGlue.setTvShow(mCurrentTvShow, startDate);
        prepareMediaForPlaying(Uri.parse(stream.getUri()));
        mPlayerGlue.play();
        mPlaylist.setCurrentPosition(mChannel);
        showSuperControlsOverlay(true, showControlOverlay);
        // Records the channel for the top-channels list, and posts stats for the switch from the
        // channel that was current on entry.
        new TopChannelsAdapter().addChannel(getContext(), mChannel);
        mStatsManager.postChannelViewStats(prevChannel, mChannel, 0);
        Log.d(TAG, stream.getUri());
    }

    private void setLastChannel(){
        // commit writes synchronously, so the saved ID is on disk before playback continues.
        mPreferences.edit().putInt(LAST_CHANNEL_ID, mChannel.ID).commit();
    }

    /**
     * Saves the current channel order as a JSON list of ids, which ReloadChannels reads back as
     * CHANNEL_INDEXATION_JSON. The playlist, which shares the reordered list, moves to the current
     * channel's new place.
     */
    public void updateChannelIndexation () {
        mPlaylist.setCurrentPosition(mChannel);
        var ids = getChannels().stream().map(s->s.ID).collect(Collectors.toList());
        Gson gsonObj = new GsonBuilder().create();
        String json = gsonObj.toJson(ids);
        mPreferences.edit().putString(CHANNEL_INDEXATION_JSON, json).commit();
    }

    private void prepareMediaForPlaying(Uri mediaSourceUri) {
        String userAgent = Util.getUserAgent(getActivity(), "VideoPlayerGlue");

        BaseMediaSource mediaSource;
        // Any URI whose text contains "m3u8" anywhere, the query included, is played as HLS; all
        // others use a progressive source with the default extractors.
        if (mediaSourceUri.toString().contains("m3u8")) {
            // The TS payload reader flag lets playback start on non-IDR keyframes. Chunkless
            // preparation below lets the HLS source prepare from playlist data without first
            // loading media chunks.
            var extractorsFactory = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, false);
            var bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext()).build();
            var mediaDataSourceFactory = new DefaultDataSourceFactory(getContext(), userAgent);
            mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).setAllowChunklessPreparation(true).setExtractorFactory(extractorsFactory).createMediaSource(mediaSourceUri);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(
                    new DefaultDataSourceFactory(getActivity(), userAgent),
                    new DefaultExtractorsFactory()).createMediaSource(mediaSourceUri);
        }
        // Preparing a new source replaces whatever the player held. mPlayer must already exist, as
        // initializePlayer guarantees from onStart.
        mPlayer.prepare(mediaSource);
        Log.w(TAG, "Play channel ID:" + mChannel.ID);
        Log.w(TAG, "Play:" + mediaSourceUri.toString());
    }

    private ArrayObjectAdapter initializeRelatedVideosRow(VideoPlayerGlue playerGlue) {
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        // The controls row's presenter comes from the glue, so its class is registered from the
        // live row instance.
        presenterSelector.addClassPresenter(playerGlue.getControlsRow().getClass(), playerGlue.getPlaybackRowPresenter());
        presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());

        ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenterSelector);

        // Row order is the playback controls first, then the favorites row.
        adapter.add(playerGlue.getControlsRow());

        HeaderItem header = new HeaderItem( getString(R.string.favorites));
        adapter.add(new ListRow(header, mVideoCursorAdapter));
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (!(item instanceof com.dalnebex.androidtv.tv.model.Channel)) {
                return;
            }
            com.dalnebex.androidtv.tv.model.Channel videoCard = (com.dalnebex.androidtv.tv.model.Channel) item;
            // Cards link to channels by title against FullName; the channel already playing is
            // ignored, and a matching channel is played live.
            if (mChannel.FullName.equals(videoCard.title)) return;
            var channel = mChannels.stream().filter(x -> x.FullName.equals(videoCard.title)).findAny().orElse(null);
            if (channel != null) play(channel, null, true);
        });

        // View selected (e.g. focused) program
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (!(item instanceof com.dalnebex.androidtv.tv.model.Channel)) {
                return;
            }
            com.dalnebex.androidtv.tv.model.Channel videoCard = (com.dalnebex.androidtv.tv.model.Channel) item;
            if (itemViewHolder == null) return;
            var tvShow = TvDataClient.getInstance(getContext()).getCurrentTvShows(videoCard.epgId);
            if (tvShow != null && tvShow.Name != null){
                ExtendedImageCardView v = (ExtendedImageCardView) itemViewHolder.view;
                v.setEpgViewText(tvShow.StartTimeText + " " + tvShow.Name);
                // Progress is in seconds, elapsed time against show length. Example: a show from
                // 1000 s to 4600 s, at 2800 s, shows 1800 of 3600.
                v.setProgress(System.currentTimeMillis() / 1000 - tvShow.UnixStartDate, tvShow.UnixEndDate - tvShow.UnixStartDate);
            }
        });
        return adapter;
    }

    /**
     * If the next show has already started, it is played from the archive at offset 0. Otherwise
     * archive playback returns to live, and live playback is left as it is.
     */
    public void skipToNextProgramm() {
       if (mCurrentTvShow != null) {
           var nextTvShow = mTvDataClient.getTvShow(mCurrentTvShow.ID, TvDataClient.TvShowDirection.Next);
           if (nextTvShow != null && nextTvShow.ID != null && nextTvShow.UnixStartDate*1000 < System.currentTimeMillis()) {
               play(mChannel, nextTvShow, 0, false);
           }
           else
           {
               if (TimeshiftPlayerAdapter.class.isInstance(mPlayerAdapter) ) play(mChannel, null,  false);
           }
       }
    }

    public void skipToPreviousProgramm() {
        if (mCurrentTvShow != null) {
            TvDataClient.TvShowDirection direction = TvDataClient.TvShowDirection.Current;
            // Within the first 30 s of an archive show, this steps back to the previous show.
            // Otherwise, including on live, the current show is restarted from its start through
            // the archive.
            if (TimeshiftPlayerAdapter.class.isInstance(mPlayerAdapter) && mPlayerGlue.getCurrentPosition() <= 1000 * 30) direction = TvDataClient.TvShowDirection.Previous;
            var nextTvShow = mTvDataClient.getTvShow(mCurrentTvShow.ID, direction);
            if (nextTvShow != null && nextTvShow.ID != null)
                play(mChannel, nextTvShow,0, false);
        }
    }

    /**
     * Steps back 60 s when the duration is known. Example: at 20000 ms the target is -40000, so
     * the previous show is loaded and playback lands 60 s before its end; for a 3600 s show that
     * is 3540000 ms.
     */
    public void rewind(){
        if (mPlayerGlue.getDuration()>-1) {
            Long newTs = Long.valueOf(1000 * 60);
            newTs = mPlayerGlue.getCurrentPosition() - newTs;
            if (newTs< 0 ) {
                mCurrentTvShow = mTvDataClient.getTvShow(mCurrentTvShow.ID, TvDataClient.TvShowDirection.Previous);
                newTs = (mCurrentTvShow.UnixEndDate - mCurrentTvShow.UnixStartDate - 60) * 1000;
            }
            play(mChannel, mCurrentTvShow,  newTs, false);
        }
    }

    /**
     * Works only in archive playback with a known duration, and steps 60 s ahead. If that lands
     * later than 20 s before now, for example 10 s before now, playback goes live instead.
     */
    public void fastForward(){
        if (!TimeshiftPlayerAdapter.class.isInstance(mPlayerAdapter) || mPlayerGlue.getDuration()<=-1) return;

        Long newTs = Long.valueOf(1000 * 60);
        newTs = mPlayerGlue.getCurrentPosition() + newTs;
        if (newTs + mCurrentTvShow.UnixStartDate*1000 >  System.currentTimeMillis() - 20000) {
            play(mChannel, null,  false);
        }
        else if (newTs >= 0){
            play(mChannel, mCurrentTvShow,  newTs, false);
        }
    }

    /**
     * Runs 5 s after an auto-hiding showSuperControlsOverlay call, and hides the overlay only if
     * it is still visible.
     */
    class OverlayControlsHideTask implements Runnable {
        @Override
        public void run() {
            if (isControlsOverlayVisible()) {
                hideControlsOverlay(true);
        }
    }}

    /**
     * Runs on the handler 500 ms after live play(). It rebuilds the adapter and glue if
     * releasePlayer cleared them, then chooses a stream.
     */
    class ChannelSwitchTask implements Runnable {
        @Override
        public void run() {
            mHandler.removeCallbacks(currentTvShowUpdateTask);
            if (mPlayerGlue == null || mPlayerAdapter ==null) {
                mPlayerAdapter = initializePlayerAdapter(mPlayer);
                mPlayerGlue = initializeVideoPlayerGlue(mPlayerAdapter);
            }
            // With a show set, the archive stream covers the show's window, from its start for its
            // length in seconds, and the glue starts at position 0.
            var stream = mCurrentTvShow != null ? NttClient.getInstance(getContext()).getStream(mChannel.ID,mCurrentTvShow.UnixStartDate, mCurrentTvShow.UnixEndDate - mCurrentTvShow.UnixStartDate) : null;
            if (mCurrentTvShow != null){
                mPlayerGlue.setTvShow(mCurrentTvShow, 0);
            } else {
                // On live, the current-show refresh starts at once, with no delay.
                startTvShowUpdateTimer(0);
                stream = NttClient.getInstance(getContext()).getLiveStream(mChannel.ID);
                // If the live stream lookup finds nothing, the first of the channel's own streams
                // typed "Live" is used.
                if (stream==null) stream = new ArrayList<>(Arrays.asList(mChannel.Streams)).stream().filter(x-> x.getStreamType().equals(STREAM_LIVE)).findAny().orElse(null);
                // Channels without HasNdvr get all five glue actions turned off; the rest get them
                // on.
                if (!mChannel.HasNdvr) {
                    mPlayerGlue.updateActions(false, false, false, false, false);
                } else mPlayerGlue.updateActions(true,true,true,true, true);
            }
            // With no stream, nothing is prepared or played and the playlist position is not
            // updated.
            if (stream==null) {
                return;}
            prepareMediaForPlaying(Uri.parse(stream.getUri()));
            mPlayerGlue.play();
            // Seeks once to the Position extra of the launching intent when it is nonzero.
            Long position = getActivity().getIntent().getLongExtra("Position", 0);
            getActivity().getIntent().removeExtra("Position");
            if (position!= 0)  mPlayerAdapter.seekTo(position);
            // Keeps the playlist in step so that next or previous channel moves from the channel
            // just loaded.
            mPlaylist.setCurrentPosition(mChannel);
        }
    }

    protected class VideoLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        static final int RELATED_VIDEOS_LOADER = 1;
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Loads the channels table sorted by watch_count descending, with LIMIT 10 appended to
            // the sort order, so the favorites row shows at most ten channels.
            return new CursorLoader(TvPlaybackFragment.this.getActivity(),
                    ChannelContract.VideoEntry.CONTENT_URI,
                    null,
                    null,
                    null,
                    "watch_count DESC LIMIT 10");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // An empty cursor leaves the row's previous contents in place.
            if (data != null && data.moveToFirst() && loader.getId() == RELATED_VIDEOS_LOADER) {
                mVideoCursorAdapter.changeCursor(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Detaches the cursor when the loader resets, so the adapter no longer reads from it.
            mVideoCursorAdapter.changeCursor(null);
        }
    }

    /**
     * Steps through the fragment's current playlist, which is replaced when the channels reload.
     */
    class PlaylistActionListener implements VideoPlayerGlue.OnActionClickedListener {
        public void onPreviousChannel() {
            // Channel steps play live, with the overlay auto-hiding.
            play(mPlaylist.previous(), null, true);
        }

        public void onNextChannel() {
            play(mPlaylist.next(), null, true);
        }
        public void onPreviousProgram() {
            skipToPreviousProgramm();
        }
        public void onNextProgram() {
            skipToNextProgramm();
        }
    }

    /**
     * Live current-show refresh. It re-posts itself for the moment the current show ends, so the
     * glue always names the show on air.
     */
    class CurrentTvShowUpdateTask implements Runnable {
        @Override
        public void run() {
            // Channels with no EPG ID, null or 0, show no show, and the refresh stops.
            if (mChannel.EpgChannelID == null || mChannel.EpgChannelID==0) {
                mPlayerGlue.setTvShow(null, 0);
                return;
            }
            mCurrentTvShow = mTvDataClient.getCurrentTvShows(mChannel.EpgChannelID);
            if (mCurrentTvShow != null) {
                if (mCurrentTvShow.UnixEndDate!= null && mCurrentTvShow.UnixStartDate!= null){
                    mPlayerGlue.setTvShow(mCurrentTvShow, 0);
                    // Example: a show ending at 5000 s, with now at 4990000 ms, schedules the next
                    // refresh in 10000 ms. A missing show or missing dates leave nothing
                    // scheduled.
                    startTvShowUpdateTimer(mCurrentTvShow.UnixEndDate *1000 - System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Left empty, so the base fragment's handling of video size changes does not run.
     */
    @Override
    protected void onVideoSizeChanged(int width, int height) {}

    public ChannelsDialog getChannelsDialog(){
        return mChannelsDialog;
    }

    public TvMenuFragment getMainMenuFragment() {
            return mTvMenuFragment;
    }

    /**
     * Back handling that closes one layer per call and returns true when it closed something. The
     * order is: sub-sub menu, sub menu, main menu, language menu, channel menu, then services.
     * Channels are reloaded first if the main menu reports changes.
     */
    public Boolean hideMainMenu(){
        if (mTvMenuFragment!=null && mTvMenuFragment.hasChanges()){
            ReloadChannels();
            mPlaylist = new Playlist(mChannels);
            mPlaylist.setCurrentPosition(mChannel);
        }
        if (mTvMenuFragment!=null && mTvMenuFragment.hideSubSubMenu()) return true;
        // After a sub menu closes, focus returns to the main menu view so key presses keep
        // reaching it.
        if (mTvMenuFragment!=null  && mTvMenuFragment.hideSubMenu()) {mTvMenuFragment.getView().requestFocus(); return true;}
        if (mTvMenuFragment!=null && mTvMenuFragment.isVisible()) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mTvMenuFragment);
            ft.commit();
            return true;
        }
        if (mLanguageFragment!=null && mLanguageFragment.isVisible()) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mLanguageFragment);
            ft.commit();
            return true;
        }
        if (mChannelMenuFragment!=null && mChannelMenuFragment.isVisible()) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mChannelMenuFragment);
            ft.commit();
            return true;
        }
        if (tvServicesFragment!=null && tvServicesFragment.isVisible()) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (tvServicesFragment.getTvChannelsSelectionFragment()!=null && tvServicesFragment.GetTvChannelsSelectionFragment().isVisible()) ft.remove(tvServicesFragment.getTvChannelsSelectionFragment());
            if (tvServicesFragment.hasChanges()) {
                // After service changes, the current channel is looked up again by ID in the new
                // list, falling back to the first channel. If it is now unavailable, the first
                // channel is played.
                ReloadChannels();
                mChannel = mChannels.stream().filter(x->x.ID.equals(mChannel.ID)).findAny().orElse(mChannels.get(0));
                if (!mChannel.IsAvailable) play(mChannels.get(0), null, true);
                mPlaylist = new Playlist(mChannels);
                mPlaylist.setCurrentPosition(mChannel);
                setLastChannel();
            }
            ft.remove(tvServicesFragment);
            ft.commit();
            // If the channel is still unavailable after the services screen closes, playback falls
            // back to the last played channel.
            if (!mChannel.IsAvailable) {
                mChannel = getLastPlayedChannel();
                play(mChannel, null,true);

            }
            return true;
        }
        return false;
    }

    public void showMainMenu(){
        // The menu fragment is created once and added again on each show, on top of the activity
        // content.
        if (mTvMenuFragment==null) mTvMenuFragment = new TvMenuFragment(this);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, mTvMenuFragment);
        ft.commit();
    }

    public void showLanguageMenu(){
        MappingTrackSelector.MappedTrackInfo info = getTrackSelector().getCurrentMappedTrackInfo();
        // Track info exists only after a source has been prepared; before that, the language menu
        // does not open.
        if (info == null) return;
        mLanguageFragment = new LanguageFragment(this, mChannel);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(android.R.id.content, mLanguageFragment);
        ft.commit();
    }



    /**
     * Applies the audio language to the running player now and saves it, so that later
     * initializePlayer calls start with it.
     */
    public void setAudioTrack(String preferedAudioLanguage){
        var selector = mTrackSelector.buildUponParameters();
        selector.setPreferredAudioLanguage(preferedAudioLanguage);
        mTrackSelector.setParameters(selector);
        mPreferences.edit().putString(PREFERED_AUDIO_LANGUAGE, preferedAudioLanguage).commit();
    }

    public DefaultTrackSelector getTrackSelector (){
        return mTrackSelector;
    }
    public void setCaptionTrack(String preferedCaptionsLanguage)
    {
        SubtitleView mSubtitleView = getActivity().findViewById(R.id.leanback_subtitles);
        // With null, the saved audio preference is applied again and the subtitle view is hidden.
        if (preferedCaptionsLanguage == null) {
            var selector = mTrackSelector.buildUponParameters();
            selector.setPreferredAudioLanguage(mPreferences.getString(PREFERED_AUDIO_LANGUAGE, "lit"));
            mTrackSelector.setParameters(selector);
            mSubtitleView.setVisibility(View.GONE);
            return;
        }
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
        // Scans only text renderers. The loop does not stop at a match, so the last group whose
        // first format has the requested language wins, and its track 0 is selected as an
        // override. With no match, nothing changes.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) != C.TRACK_TYPE_TEXT) continue;
            TrackGroupArray trackGroups = mappedTrackInfo == null ? null : mappedTrackInfo.getTrackGroups(i);
            DefaultTrackSelector.SelectionOverride override = null;
            for (int j=0; j < trackGroups.length; j++){
                if (preferedCaptionsLanguage.equals(trackGroups.get(j).getFormat(0).language))
                    override = new DefaultTrackSelector.SelectionOverride(j, 0);
            }
            if (override!= null){
                var selector = mTrackSelector.buildUponParameters();
                selector.setSelectionOverride(i, trackGroups, override);
                mTrackSelector.setParameters(selector);
                mSubtitleView.setVisibility(View.VISIBLE);
                return;
            }
        }
    }


    private void startTvShowUpdateTimer(long delay){
        // Cancels any pending refresh first, so only one is ever queued.
        mHandler.removeCallbacks(currentTvShowUpdateTask);
        mHandler.postDelayed(currentTvShowUpdateTask,delay);
    }

    public void showTvChannelsView() {
        mChannelsDialog.ShowDialg();
    }

    public void showEpgFavoritesView() {mEpgFavoritesDialog.ShowDialg();}

    public boolean hideEpgView(){ return mEpgDialog.hideEpgWindow();}

    /**
     * Empty, so calls to show the overlay from the base classes do nothing; the overlay appears
     * only through showSuperControlsOverlay.
     */
    @Override
    public void showControlsOverlay(boolean runAnimation) {
    }

    public void showEpgView(){
        // Hides the playback overlay before the EPG dialog opens.
        hideControlsOverlay(true);
        mEpgDialog.ShowDialog();
    }

    public EpgDialog getEpgDialog(){return mEpgDialog;  }

    public void showChannelLockView() {
        // Opens the services fragment for the channel's first group that is not ordered. If every
        // group is ordered, nothing opens. hideMainMenu later closes it and reloads the channels
        // if it reports changes.
        var group  = Arrays.stream(mChannel.Groups).filter( x-> !x.IsOrdered).findFirst().orElse(null);
        if (group!=null){
            tvServicesFragment = new TvServicesFragment(true, group.AccountingId);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.add(android.R.id.content, tvServicesFragment);
            ft.commit();

            hideControlsOverlay(true);
        }
    }

    /**
     * The context must be a TvPlaybackActivity; the picture-in-picture source hint is a 20 by 20
     * rectangle at the origin.
     */
    public void enterPictureInPicture() {
        hideControlsOverlay(true);
            ((TvPlaybackActivity)getContext()).enterPictureInPictureMode(
                    new PictureInPictureParams.Builder()
                            .setSourceRectHint(new Rect(0, 0, 20, 20))
                            .build());
    }

    private int getWifiSpeed(Context context) {

        WifiManager wifiMgr = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        WifiInfo info = wifiMgr.getConnectionInfo();

        // WifiInfo link speed, in Mbps.
        return info.getLinkSpeed();
    }

    private Boolean ifWifiConnected(Context context) {
        var connectivityManager =(ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        @SuppressLint("MissingPermission") Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork==null) return false;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        // True only when an active network exists and it has Wi-Fi transport.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

    }

    public void returnToLive() {
        // Passing a null show makes ChannelSwitchTask load the live stream.
        play(mChannel, null, true);
    }

    public void playTvShow(Integer epgChannelID, String channelName) {
        // The epgChannelID argument is compared with each channel's ID. The show is looked up by
        // channelName with a null direction, and it plays from its start only if both lookups
        // succeed.
        var channel = mChannels.stream().filter(x -> epgChannelID != null && epgChannelID.equals(x.ID)).findAny().orElse(null);
        var tvShow = mTvDataClient.getTvShow(channelName, null);
        if (channel == null || tvShow == null) return;
        play(channel, tvShow, 0, true);
    }

    public ArrayList<Channel> getChannels() {return mChannels;}
}
