/*
 * Publishes the show being watched to the Android TV Watch Next row through the TvContract
 * provider. updateProgress looks for an existing continue-watching row, builds a program from the
 * TvShow, channel and playback timestamp, and then either inserts a new row or overwrites the one
 * found.
 */
package com.dalnebex.androidtv.tv.player;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.dalnebex.androidtv.apimodel.TvShow;
import com.dalnebex.androidtv.tv.model.AppLinkHelper;

public class WatchNextAdapter {
    private static final String TAG = "WatchNextAdapter";

    /**
     * Reads every Watch Next row and returns the first of type continue, whatever its content id,
     * or null if there is none or the query fails; the cursor is closed on both paths.
     */
    private WatchNextProgram getWatchNextProgram(Context context, String contentId) {
        Cursor c =
                context
                        .getContentResolver()
                        .query(
                                TvContractCompat.WatchNextPrograms.CONTENT_URI,
                                null,
                                null,
                                null,
                                null);
        if (c == null) {
            return null;
        }
        while (c.moveToNext()) {
            WatchNextProgram program = WatchNextProgram.fromCursor(c);
            if (program.getWatchNextType() == TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE) {
                c.close();
                return program;
            }
        }
        c.close();
        return null;
    }

    // Update or create a new watch next program based on video.
    public void updateProgress(Context context, long channelId, TvShow show, long unixtimestamp) {
        try {
            // Any exception in the lookup, build, insert or update is caught and dropped, so the
            // caller never sees a failure.
            WatchNextProgram prev_program = getWatchNextProgram(context, show.ID);

            WatchNextProgram program;
            program = createWatchNextProgram(channelId, show, unixtimestamp);

            if (prev_program == null) {
                Uri impressionUri = context.getContentResolver().insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, program.toContentValues());
                // The new row's id is the last segment of the returned uri.
                long watchNextId = ContentUris.parseId(impressionUri);
                Log.d(TAG, "Watch Next program added: " + watchNextId);
            } else {
                // The existing row, addressed by its own id, is overwritten with the new values.
                Uri existingEntryUri = TvContractCompat.buildWatchNextProgramUri(prev_program.getId());
                context.getContentResolver().update(existingEntryUri, program.toContentValues(), null, null);
            }
        } catch (Exception ex) {
        }
    }

    private WatchNextProgram createWatchNextProgram(long channelId, TvShow show, long unixtimestamp) {
        Uri posterArtUri = show.PosterUri != null ? Uri.parse(show.PosterUri) : null; // The poster art uri.
        // Opening the entry launches playback for this channel and show at the given timestamp.
        Uri playbackUri = AppLinkHelper.buildPlaybackUri(channelId, show.ID, unixtimestamp);

        WatchNextProgram.Builder programBuilder =
                new WatchNextProgram.Builder()
                        .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                        .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                        .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                        .setLastPlaybackPositionMillis((int) unixtimestamp)
                        .setDurationMillis((int) (show.UnixEndDate - show.UnixStartDate) * 1000)
                        .setTitle(show.Name)
                        .setContentId(show.ID)
                        .setDescription(show.Description)
                        .setPosterArtUri(posterArtUri)
                        .setIntentUri(playbackUri); // The intent to start your playback activity when clicking the program

        return programBuilder.build();
    }
}
