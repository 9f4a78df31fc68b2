package com.dalnebex.androidtv.tv.model;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

/**
 * Builds the app-link URIs of the Watch Next entries (penkitv://app/channel/{channelId} and
 * penkitv://app/playback/{channelId}/{showId}/{positionMs}) and turns them back into the player's
 * "Channel", "TvShowId" and "Position" extras.
 */
public class AppLinkHelper {
    private static final String SCHEME = "penkitv";
    private static final String HOST = "app";
    private static final String PATH_CHANNEL = "channel";
    private static final String PATH_PLAYBACK = "playback";

    public static Uri buildChannelUri(String channelId) {
        return new Uri.Builder().scheme(SCHEME).authority(HOST)
                .appendPath(PATH_CHANNEL).appendPath(channelId).build();
    }

    public static Uri buildPlaybackUri(long channelId, String showId, long positionMs) {
        return new Uri.Builder().scheme(SCHEME).authority(HOST)
                .appendPath(PATH_PLAYBACK).appendPath(String.valueOf(channelId))
                .appendPath(showId).appendPath(String.valueOf(positionMs)).build();
    }

    /**
     * Puts the extras of an app-link URI into the intent. Returns false when the URI is not an
     * app link.
     */
    public static boolean putExtras(Uri uri, Intent intent) {
        if (uri == null || !SCHEME.equals(uri.getScheme())) return false;
        List<String> segments = uri.getPathSegments();
        intent.putExtra("Channel", Long.parseLong(segments.get(1)));
        if (PATH_PLAYBACK.equals(segments.get(0))) {
            intent.putExtra("TvShowId", Long.parseLong(segments.get(2)));
            intent.putExtra("Position", Long.parseLong(segments.get(3)));
        }
        return true;
    }
}
