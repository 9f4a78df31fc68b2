/*
 * Reads name, card image and EPG id from a channel-table cursor, resolving the column positions
 * once and reusing them for each row.
 */
package com.dalnebex.androidtv.tv.model;

import android.database.Cursor;

import androidx.leanback.database.CursorMapper;

import com.dalnebex.androidtv.tv.data.ChannelContract.VideoEntry;

/**
 * Maps a row of the channel table to a favourites card.
 */
public class ChannelCursorMapper extends CursorMapper {
    private int mNameIndex;
    private int mCardImageIndex;
    private int mEpgIdIndex;

    @Override
    protected void bindColumns(Cursor cursor) {
        mNameIndex = cursor.getColumnIndex(VideoEntry.COLUMN_NAME);
        mCardImageIndex = cursor.getColumnIndex(VideoEntry.COLUMN_CARD_IMG);
        mEpgIdIndex = cursor.getColumnIndex(VideoEntry.COLUMN_EPG_ID);
    }

    @Override
    protected Object bind(Cursor cursor) {
        // getInt would turn a NULL EPG id into 0, so the null check keeps the missing value as
        // null on the card.
        return new Channel(cursor.getString(mNameIndex), cursor.getString(mCardImageIndex),
                cursor.isNull(mEpgIdIndex) ? null : cursor.getInt(mEpgIdIndex));
    }
}
