/*
 * Publishes a channel as a watch-list entry in the Android TV "Watch Next" provider. addChannel
 * looks up the first watch-list program returned by the provider query. It updates that row with
 * the new channel's data when one exists, and inserts a new row otherwise, so repeated calls keep
 * reusing one row.
 */
package com.dalnebex.androidtv.tv.player;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.tv.model.AppLinkHelper;

public class TopChannelsAdapter {
    private static final String TAG = "TopChannelsAdapter";

    /**
     * Returns the first "Watch Next" program of the watch-list type. Returns {@code null} if no
     * such program has been added to the TV provider.
     */
    private WatchNextProgram getWatchNextProgram(Context context) {
        // Queries all columns with no selection or sort order. A null cursor is treated as having
        // no program.
        Cursor watchNextCursor = context.getContentResolver().query(TvContractCompat.WatchNextPrograms.CONTENT_URI, null, null, null, null);
        if (watchNextCursor == null) {
            return null;
        }
        while (watchNextCursor.moveToNext()) {
            WatchNextProgram program = WatchNextProgram.fromCursor(watchNextCursor);
            if (program.getWatchNextType() == TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_WATCH_LIST) {
                // The cursor is closed on both the match path and the no-match path.
                watchNextCursor.close();
                return program;
            }
        }
        watchNextCursor.close();
        return null;
    }

    public void addChannel (Context context, Channel  channel)
    {
        // Any exception, including one from a null LogoUri or insert result, is caught and
        // dropped, so the caller gets no sign of failure.
        try {
            WatchNextProgram existingProgram = getWatchNextProgram(context);
            WatchNextProgram nextProgram = createWatchNextChannel(channel);
            if (existingProgram == null) {
                Uri watchNextUri = context.getContentResolver().insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, nextProgram.toContentValues());
                // parseId reads the new row id from the end of the URI returned by insert.
                long watchNextId = ContentUris.parseId(watchNextUri);
                Log.d(TAG, "Watch Next program added: " + watchNextId);
            } else {
                // Overwrites the existing row's values by its id instead of adding a second
                // watch-list entry.
                context.getContentResolver().update(
                        TvContractCompat.buildWatchNextProgramUri(existingProgram.getId()),
                        nextProgram.toContentValues(), null, null);
            }
        } catch (Exception e) {
        }
    }

    private WatchNextProgram createWatchNextChannel(Channel channel) {
        // The channel's LogoUri becomes the poster art, and the channel ID is turned into the
        // deep-link intent URI.
        Uri posterArtUri = Uri.parse(channel.LogoUri);
        Uri intentUri = AppLinkHelper.buildChannelUri(String.valueOf(channel.ID));

        WatchNextProgram.Builder builder = new WatchNextProgram.Builder();
        // The engagement time is set to the current time on every call, so an update also
        // refreshes it.
        builder.setType(TvContractCompat.PreviewProgramColumns.TYPE_CHANNEL)
                .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_WATCH_LIST)
                .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                .setTitle(channel.FullName)
                .setDescription(channel.Description)
                .setPosterArtUri(posterArtUri);

        builder.setIntentUri(intentUri);

        return builder.build();
    }

}
