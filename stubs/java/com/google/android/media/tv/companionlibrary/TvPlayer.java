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

    /** Hears when the player starts playing or fails. */
    abstract class Callback {
        public void onStarted() {
        }

        public void onError(Exception error) {
        }
    }
}
