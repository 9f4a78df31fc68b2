/*
 * Logs every ExoPlayer state change along with its play-when-ready flag; all other player events
 * keep the interface's default handling.
 */
package com.dalnebex.androidtv.tv.player;

import android.util.Log;

import com.google.android.exoplayer2.Player;

public class PlayerListener implements Player.EventListener {
    private String TAG = "PlayerListener";


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // playbackState is logged as the raw Player state constant, not as a name.
        Log.d(TAG, "Player state changed to " + playbackState + ", PWR: " + playWhenReady);
    }
}
