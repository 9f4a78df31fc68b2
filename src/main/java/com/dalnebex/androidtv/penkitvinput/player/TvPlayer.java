package com.dalnebex.androidtv.penkitvinput.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * The TV input session's player: an ExoPlayer playing the media source that MediaSourceFactory
 * builds for a URI and video type.
 */
public class TvPlayer implements com.google.android.media.tv.companionlibrary.TvPlayer {

    /** Hears the errors of starting and playing a stream. */
    public interface ErrorListener {
        void onError(Exception e);
    }

    private final Context mContext;
    private final DefaultTrackSelector mTrackSelector;
    private final SimpleExoPlayer mPlayer;
    private Callback mCallback;
    private ErrorListener mErrorListener;
    private boolean mStarted;

    public TvPlayer(Context context) {
        mContext = context;
        mTrackSelector = new DefaultTrackSelector(context);
        mPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(mTrackSelector).build();
        mPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Playback counts as started the first time the player is ready.
                if (state == Player.STATE_READY && !mStarted) {
                    mStarted = true;
                    mCallback.onStarted();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                mCallback.onError(error);
                mErrorListener.onError(error);
            }
        });
    }

    @Override
    public void registerCallback(Callback callback) {
        mCallback = callback;
    }

    public void registerErrorListener(ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    /** Prepares the stream; a video type MediaSourceFactory doesn't know goes to the error listener. */
    public void startPlaying(Uri uri, int videoType) {
        try {
            mPlayer.setMediaSource(MediaSourceFactory.getMediaSourceFor(mContext, uri, videoType));
            mPlayer.prepare();
        } catch (MediaSourceFactory.NotMediaException e) {
            mErrorListener.onError(e);
        }
    }

    @Override
    public void play() {
        mPlayer.play();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void seekTo(long positionMs) {
        mPlayer.seekTo(positionMs);
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public void setSurface(Surface surface) {
        mPlayer.setVideoSurface(surface);
    }

    @Override
    public void setVolume(float volume) {
        mPlayer.setVolume(volume);
    }

    public void stop() {
        mPlayer.stop();
    }

    public void release() {
        mPlayer.release();
    }

    /** Prefers the audio track of the given language. */
    public void setSelectedAudioTrack(String trackId) {
        mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setPreferredAudioLanguage(trackId));
    }

    /** Prefers the captions of the given language; {@code null} selects none. */
    public void setSelectedCaption(String trackId) {
        mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setPreferredTextLanguage(trackId));
    }
}
