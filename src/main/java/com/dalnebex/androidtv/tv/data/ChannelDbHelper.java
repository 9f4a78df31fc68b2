/*
 * Opens the local tv.db SQLite database, whose single video table uses the column names from
 * ChannelContract.VideoEntry. The table is created on first use. Any change of DATABASE_VERSION,
 * up or down, drops it and builds it again empty, so every stored row is lost.
 */
package com.dalnebex.androidtv.tv.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalnebex.androidtv.tv.data.ChannelContract.VideoEntry;

/**
 * Manages a local database for channel data.
 */
public class ChannelDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tv.db";
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 4;

    /**
     * SQLiteOpenHelper opens or creates the file lazily, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public ChannelDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * _ID is an INTEGER PRIMARY KEY, so SQLite assigns it as the row ID. Inserts without a name,
     * rating score or intent action violate NOT NULL and fail, while is_live defaults to 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        final String SQL_CREATE_VIDEO_TABLE = "CREATE TABLE " + VideoEntry.TABLE_NAME + " (" +
                VideoEntry._ID + " INTEGER PRIMARY KEY," +
                VideoEntry.COLUMN_CATEGORY + " TEXT, " +
                VideoEntry.COLUMN_VIDEO_URL + " TEXT, " +
                VideoEntry.COLUMN_NAME + " TEXT NOT NULL, " +
                VideoEntry.COLUMN_DESC + " TEXT, " +
                VideoEntry.COLUMN_BG_IMAGE_URL + " TEXT, " +
                VideoEntry.COLUMN_STUDIO + " TEXT, " +
                VideoEntry.COLUMN_CARD_IMG + " TEXT , " +
                VideoEntry.COLUMN_CONTENT_TYPE + " TEXT , " +
                VideoEntry.COLUMN_IS_LIVE + " INTEGER DEFAULT 0, " +
                VideoEntry.COLUMN_AUDIO_CHANNEL_CONFIG + " TEXT, " +
                VideoEntry.COLUMN_PURCHASE_PRICE + " TEXT , " +
                VideoEntry.COLUMN_RENTAL_PRICE + " TEXT, " +
                VideoEntry.COLUMN_RATING_STYLE + " TEXT , " +
                VideoEntry.COLUMN_RATING_SCORE + " TEXT NOT NULL, " +
                VideoEntry.COLUMN_PRODUCTION_YEAR + " TEXT, " +
                VideoEntry.COLUMN_DURATION + " TEXT, " +
                VideoEntry.COLUMN_ACTION + " TEXT NOT NULL, " +
                VideoEntry.COLUMN_EPG_ID + " INTEGER, " +
                VideoEntry.COLUMN_WATCH_COUNT + " INTEGER  );";

        db.execSQL(SQL_CREATE_VIDEO_TABLE);

    }

    /**
     * Drops the table instead of migrating it, then recreates it through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + VideoEntry.TABLE_NAME);
        onCreate(db);
    }

    /**
     * Routed through onUpgrade, because SQLiteOpenHelper's default onDowngrade throws an
     * exception.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        onUpgrade(db, oldVersion, newVersion);
    }
}
