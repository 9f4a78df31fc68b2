/* Stand-in for the TV companion library's TvPlayer, used by the app and its tests. */
package com.google.android.media.tv.companionlibrary;

import android.view.Surface;

/**
 * A player that a {@link BaseTvInputService.Session} shows on its surface.
 */
public interface TvPlayer {
    void setSurface(Surface surface);

    void setVolume(float volume);

    void registerCallback(Callback callback);

    void play();

    void pause();

    /** Moves to a position in ms from the start of the stream (of a live stream's window). */
    void seekTo(long positionMs);

    long getCurrentPosition();

    /** Hears when the player starts playing or fails. */
    abstract class Callback {
        public void onStarted() {
        }

        public void onError(Exception error) {
        }
    }
}
