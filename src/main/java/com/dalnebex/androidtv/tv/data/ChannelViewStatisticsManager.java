package com.dalnebex.androidtv.tv.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.tv.data.ChannelContract.VideoEntry;

/**
 * Counts channel views in the channel table; the favourites row shows the most watched channels.
 */
public class ChannelViewStatisticsManager {
    private final Context mContext;

    public ChannelViewStatisticsManager(Context context) {
        mContext = context;
    }

    /**
     * Records a view of the current channel by raising its watch_count by one.
     */
    public void postChannelViewStats(Channel previous, Channel current, int duration) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = VideoEntry.buildVideoUri(current.ID);
        try (Cursor cursor = resolver.query(uri, new String[]{VideoEntry.COLUMN_WATCH_COUNT}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return;
            ContentValues values = new ContentValues();
            values.put(VideoEntry.COLUMN_WATCH_COUNT, cursor.getInt(0) + 1);
            resolver.update(uri, values, null, null);
        }
    }
}
