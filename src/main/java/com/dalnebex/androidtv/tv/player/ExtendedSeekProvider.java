/*
 * Tracks whether the Leanback seek UI is active. The flag turns on when seek positions are
 * requested and off on reset. Positions and thumbnails come unchanged from the base provider.
 */
package com.dalnebex.androidtv.tv.player;

import androidx.leanback.widget.PlaybackSeekDataProvider;

public class ExtendedSeekProvider extends PlaybackSeekDataProvider {

    private boolean isSeekMode;

    @Override
    public long[] getSeekPositions() {
        isSeekMode = true;
        return super.getSeekPositions();
    }

    @Override
    public void reset() {
        isSeekMode = false;
        super.reset();
    }

    @Override
    public void getThumbnail(int index, ResultCallback resultCallback) {
        super.getThumbnail(index, resultCallback);
    }

    public boolean isSeekMode() {
        return isSeekMode;
    }
}
