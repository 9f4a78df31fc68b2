/*
 * Turns each player error into one ExoPlayerAnalytics entry, keyed by the device's MAC address,
 * and passes it to the data client to send.
 */
package com.dalnebex.androidtv.tv.data;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.dalnebex.androidtv.apimodel.ExoPlayerAnalytics;
import com.dalnebex.androidtv.apimodel.TvDataClient;

/**
 * Reports the player's errors to the statistics service. Uses the TvDataClient the app has
 * already created.
 */
public class PlayerAnalyticsListener implements AnalyticsListener {

    @Override
    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
        TvDataClient client = TvDataClient.getInstance(null);
        ExoPlayerAnalytics logEntry = new ExoPlayerAnalytics();
        logEntry.DeviceKey = client.getMacAddr();
        logEntry.Event = "PlayerError";
        logEntry.Message = error.getMessage();
        // Playback position when the error occurred, in milliseconds, so the report shows where in
        // the stream it failed.
        logEntry.PositionMs = eventTime.currentPlaybackPositionMs;
        client.sendPlayerLog(logEntry);
    }
}
