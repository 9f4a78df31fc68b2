/*
 * Connects an ExoPlayer instance to Leanback's PlayerAdapter. While a TvShow is still airing,
 * duration, position and buffered position come from the show's Unix start and end times rather
 * than from the player. On attach, one ComponentListener is registered for player, video, text and
 * surface events and relays them to the glue Callback; detach unregisters that same instance. A
 * Handler reposts run() every updatePeriodMs to push position updates while progress updating is
 * enabled. Seeking is handed to TvShowChangeListener instead of the player, and pausing freezes
 * lastPosition until play or seek.
 */
package com.dalnebex.androidtv.tv.player;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.video.VideoListener;
import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.medialibrary.R;

import java.util.List;

/**
 * The {@link PlayerAdapter} implementation for ExoPlayer.
 */
public class ExtendedPlayerAdapter extends PlayerAdapter implements Runnable {
    private final Context context;
    private final Player mPlayer;
    /**
     * When null, or when its UnixEndDate is null, duration, position and buffered position all
     * report 0.
     */
    private TvShow mTvShow;
    private TvShowChangeListener mTvShowChangeListener;
    private SubtitleView mSubtitles;

    public interface TvShowChangeListener {
        void showNextTvShow();
        void showPreviousTvShow();

        void seekTo(long position);
    }

    /**
     * A single object serves all listener roles, so detaching can remove exactly what attaching
     * added.
     */
    private final ComponentListener componentListener;
    private final Handler handler;
    private final int updatePeriodMs;

    private SurfaceHolderGlueHost surfaceHolderGlueHost;
    /**
     * Only consulted when a SurfaceHolderGlueHost is attached; isPrepared requires it to be true
     * in that case.
     */
    private boolean hasSurface;
    /**
     * Starts false, so the first time isPrepared becomes true a prepared-state change is sent.
     */
    private boolean lastNotifiedPreparedState;
    private ControlDispatcher controlDispatcher;
    private ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider;

    protected TvShow getTvShow() {
        return mTvShow;
    }

    /**
     * The base class stores the show only; the position argument is used by subclasses.
     */
    public void setTvShow(TvShow tvShow, long playbackPositionMillis) {
        mTvShow = tvShow;
    }

    protected TvShowChangeListener getTvShowChangeListener() {
        return mTvShowChangeListener;
    }

    protected Player getPlayer() {
        return mPlayer;
    }

    /**
     * While true, getCurrentPosition returns lastPosition unchanged instead of recomputing it.
     */
    protected boolean mIsPaused;

    protected Long lastPosition = 0L;

    /**
     * Constructs a player adapter which will propagate state changes in the given player to
     * its callback. A {@link Handler} will be initialized to send playback progress
     * events every {@code updatePeriodMs} milliseconds.
     *
     * @param context Activity.
     * @param mPlayer {@link Player} instance to use.
     */
    public ExtendedPlayerAdapter(Context context, Player mPlayer, int updatePeriodMs, SubtitleView subtitleView,
                                 TvShowChangeListener tvShowChangeListener) {
        this.context = context;
        this.mPlayer = mPlayer;
        this.updatePeriodMs = updatePeriodMs;
        mSubtitles = subtitleView;
        // The no-argument Handler binds to the constructing thread's Looper, so the adapter must
        // be created on a thread that has one, normally the main thread.
        handler = new Handler();
        componentListener = new ComponentListener();
        controlDispatcher = new DefaultControlDispatcher();
        mTvShowChangeListener = tvShowChangeListener;
    }

    /**
     * Clears the show when the adapter is finalized. Throwables from the superclass finalizer are
     * printed, not rethrown.
     */
    @Override
    public void finalize() {
        setTvShow(null, 0L);
        try {
            super.finalize();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void setErrorMessageProvider(
            ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider) {
        this.errorMessageProvider = errorMessageProvider;
    }

    /**
     * Both the player and its components are cast to ExoPlayer, so a Player that is not an
     * ExoPlayer fails here with ClassCastException.
     */
    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        if (host instanceof SurfaceHolderGlueHost) {
            surfaceHolderGlueHost = ((SurfaceHolderGlueHost) host);
            surfaceHolderGlueHost.setSurfaceHolderCallback(componentListener);
        }
        notifyStateChanged();
        mPlayer.addListener(componentListener);
        ExoPlayer.VideoComponent videoComponent = ((ExoPlayer) mPlayer).getVideoComponent();
        ExoPlayer.TextComponent textComponent = ((ExoPlayer) mPlayer).getTextComponent();
        if (videoComponent != null) {
            videoComponent.addVideoListener(componentListener);
        }
        if (textComponent != null ) {
            textComponent.addTextOutput(componentListener);
        }
    }

    @Override
    public void onDetachedFromHost() {
        mPlayer.removeListener(componentListener);

        ExoPlayer.VideoComponent videoComponent = ((ExoPlayer) mPlayer).getVideoComponent();
        ExoPlayer.TextComponent textComponent = ((ExoPlayer) mPlayer).getTextComponent();
        if (videoComponent != null) {
            videoComponent.removeVideoListener(componentListener);
        }
        if (textComponent != null) {
            textComponent.removeTextOutput(componentListener);
        }
        if (surfaceHolderGlueHost != null) {
            removeSurfaceHolderCallback(surfaceHolderGlueHost);
            surfaceHolderGlueHost = null;
        }
        // Resets the surface flag so a later attach starts out without a surface until
        // surfaceCreated reports one.
        hasSurface = false;
        // Update state.
        Callback callback = getCallback();
        // Tells the glue that buffering has stopped and that play and prepared state may have
        // changed, since no player events arrive after detach.
        callback.onBufferingStateChanged(this, false);
        callback.onPlayStateChanged(this);
        maybeNotifyPreparedStateChanged(callback);
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        // Removing first keeps repeated enable calls from starting two overlapping update loops.
        handler.removeCallbacks(this);
        if (enabled) {
            handler.post(this);
        }
    }

    @Override
    public boolean isPlaying() {
        if (mPlayer == null) return false;

        int playbackState = mPlayer.getPlaybackState();
        return (playbackState != Player.STATE_IDLE
                && playbackState != Player.STATE_ENDED
                && mPlayer.getPlayWhenReady());
    }

    /**
     * Times in TvShow are Unix seconds, hence the multiplication by 1000. For example, a start of
     * 1000 and an end of 4600 give 3600000 ms while the show is airing. After the end, the
     * player's own duration is used, with -1 for unknown.
     */
    @Override
    public long getDuration() {
        if (mTvShow != null && mTvShow.UnixEndDate != null) {

            if (System.currentTimeMillis() > mTvShow.UnixEndDate * 1000L) {
                // buffer is done
                long duration = mPlayer.getDuration();
                return (duration == C.TIME_UNSET) ? -1 : duration;
            } else {
                return (mTvShow.UnixEndDate - mTvShow.UnixStartDate) * 1000L;
            }

        } else {
            return 0L;
        }
    }

    /**
     * While airing, position is wall-clock time since the show's start. For example, a start of
     * 1000 s and a current time of 1900 s give 900000 ms. After the end, the player position is
     * used, or -1 when the player is idle. The result is cached in lastPosition so pause can
     * freeze it.
     */
    @Override
    public long getCurrentPosition() {
        if (mIsPaused) return lastPosition;

        if (mTvShow != null && mTvShow.UnixEndDate != null) {

            Long time = System.currentTimeMillis();

             if (time > mTvShow.UnixEndDate * 1000L) {
                 // buffer is end - use exoplayer position
                if (mPlayer.getPlaybackState() == Player.STATE_IDLE) {
                    lastPosition = -1L;
                } else {
                    lastPosition = (mPlayer.getCurrentPosition());
                }
             } else if ((time - mTvShow.UnixStartDate * 1000L)  < getDuration()) {
                 lastPosition = System.currentTimeMillis() - mTvShow.UnixStartDate * 1000L;
             } else {
                 lastPosition = getDuration();
             }

            return lastPosition;

        } else {
            return 0L;
        }

    }

    /**
     * Resuming from pause seeks back to the frozen position through the listener instead of only
     * setting play-when-ready. seekTo also clears the flag.
     */
    @Override
    public void play() {
        if (mIsPaused) {
            mIsPaused = false;

            seekTo(lastPosition);
        } else {
            if (controlDispatcher.dispatchSetPlayWhenReady(mPlayer, true)) {
                getCallback().onPlayStateChanged(this);
            }
        }
    }

    @Override
    public void pause() {
        // The flag is set before dispatching, so the position freezes even if the dispatcher
        // declines the change.
        mIsPaused = true;

        if (controlDispatcher.dispatchSetPlayWhenReady(mPlayer, false)) {
            getCallback().onPlayStateChanged(this);
        }
    }

    /**
     * Never moves the player directly; the listener decides how to reach the position. The
     * listener must be non-null.
     */
    @Override
    public void seekTo(long newPositionMillis) {
        mIsPaused = false;
        mTvShowChangeListener.seekTo(newPositionMillis);
    }

    /**
     * Buffered data reaches the current wall-clock time. For example, with a start of 1000 s, an
     * end of 4600 s and a current time of 4000 s, bufferedDiff is 600, giving 3600000 - 600000 =
     * 3000000 ms. The seconds division gives one-second resolution.
     */
    @Override
    public long getBufferedPosition() {
        if (mTvShow == null || mTvShow.UnixEndDate == null) return 0L;

        if (System.currentTimeMillis() / 1000L > mTvShow.UnixEndDate) {
            return getDuration();
        } else {
            long bufferedDiff = mTvShow.UnixEndDate - System.currentTimeMillis() / 1000L;
            return getDuration() - bufferedDiff * 1000L;
        }
    }

    /**
     * With a surface host attached, the adapter is not prepared until a surface exists, even if
     * the player itself is ready.
     */
    @Override
    public boolean isPrepared() {
        return mPlayer.getPlaybackState() != Player.STATE_IDLE
                && (surfaceHolderGlueHost == null || hasSurface);
    }

    /**
     * Reposts itself, so updates continue every updatePeriodMs until
     * setProgressUpdatingEnabled(false) removes the callback.
     */
    @Override
    public void run() {
        Callback callback = getCallback();
        callback.onCurrentPositionChanged(this);
        callback.onBufferedPositionChanged(this);
        handler.postDelayed(this, updatePeriodMs);
    }

    // Internal methods.

    /* package */ void setVideoSurface(Surface surface) {
        // A null surface, as sent from surfaceDestroyed, detaches video output and can flip
        // isPrepared to false, which is then reported.
        hasSurface = surface != null;

        ExoPlayer.VideoComponent videoComponent = ((ExoPlayer) mPlayer).getVideoComponent();
        if (videoComponent != null) {
            videoComponent.setVideoSurface(surface);
        }
        maybeNotifyPreparedStateChanged(getCallback());
    }

    /* package */ void notifyStateChanged() {
        // Prepared state is reported first, then play state, then buffering, and completion is
        // reported only in STATE_ENDED.
        int state = mPlayer.getPlaybackState();
        Callback callback = getCallback();
        maybeNotifyPreparedStateChanged(callback);
        callback.onPlayStateChanged(this);
        callback.onBufferingStateChanged(this, state == Player.STATE_BUFFERING);
        if (state == Player.STATE_ENDED) {
            callback.onPlayCompleted(this);
        }
    }

    /**
     * Sends onPreparedStateChanged only when the value differs from the last one sent, so repeated
     * state events do not produce duplicate callbacks.
     */
    private void maybeNotifyPreparedStateChanged(Callback callback) {
        boolean isPrepared = isPrepared();
        if (lastNotifiedPreparedState != isPrepared) {
            lastNotifiedPreparedState = isPrepared;
            callback.onPreparedStateChanged(this);
        }
    }

    /**
     * Relays surface, player, video-size and subtitle events from ExoPlayer and the surface host
     * into the adapter and its Callback.
     */
    private final class ComponentListener implements Player.EventListener, SurfaceHolder.Callback,VideoListener, TextOutput {
        // SurfaceHolder.Callback methods.

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            setVideoSurface(surfaceHolder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // Do nothing.
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            setVideoSurface(null);
        }

        // Player.EventListener methods.

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Both arguments are ignored; the full state is reread from the player.
            notifyStateChanged();
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {

            // A provider, when set, supplies the error code (first) and message (second).
            // Otherwise the exception type and renderer index are formatted into the library's
            // generic error string.
            Callback callback = ExtendedPlayerAdapter.this.getCallback();
            if (errorMessageProvider != null) {
                Pair<Integer, String> errorMessage = errorMessageProvider.getErrorMessage(e);
                callback.onError(ExtendedPlayerAdapter.this, errorMessage.first, errorMessage.second);
            } else {

                callback.onError(
                        ExtendedPlayerAdapter.this,
                        e.type,
                        context.getString(R.string.lb_media_player_error, e.type, e.rendererIndex));
            }
        }

        /**
         * A new timeline can change duration and both positions, so all three are refreshed
         * together.
         */
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Callback callback = ExtendedPlayerAdapter.this.getCallback();
            callback.onDurationChanged(ExtendedPlayerAdapter.this);
            callback.onCurrentPositionChanged(ExtendedPlayerAdapter.this);
            callback.onBufferedPositionChanged(ExtendedPlayerAdapter.this);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Callback callback = ExtendedPlayerAdapter.this.getCallback();
            callback.onCurrentPositionChanged(ExtendedPlayerAdapter.this);
            callback.onBufferedPositionChanged(ExtendedPlayerAdapter.this);
        }

        @Override
        public void onRenderedFirstFrame() {
        }

        @Override
        public void onVideoSizeChanged(
                int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            getCallback().onVideoSizeChanged(ExtendedPlayerAdapter.this, width, height);
        }

        @Override
        public void onCues(List<Cue> cues) {
            if (mSubtitles != null) {
                mSubtitles.setCues(cues);
            }
        }
    }

    private static void removeSurfaceHolderCallback(SurfaceHolderGlueHost surfaceHolderGlueHost) {
        surfaceHolderGlueHost.setSurfaceHolderCallback(null);
    }
}
