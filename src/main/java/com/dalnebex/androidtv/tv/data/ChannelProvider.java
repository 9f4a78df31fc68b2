/*
 * Serves one SQLite channel table through three URI shapes: the whole table, one row by numeric
 * id, and search suggestions. Each query and update first calls getFilledDatabase, so the table is
 * populated on the first access that finds it empty rather than in onCreate. Only single-row
 * updates are accepted, and they notify the row's URI; inserts and deletes are refused, so rows
 * come only from that fill.
 */
package com.dalnebex.androidtv.tv.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.tv.data.ChannelContract.VideoEntry;

/**
 * Serves the channel table: the favourites row's queries, watch-count updates and the system
 * search's suggestions. The table is filled from the data client's channels (one row per
 * channel, row id = channel ID) when it is first used empty.
 */
public class ChannelProvider extends ContentProvider {
    /**
     * Match codes returned by sUriMatcher; the query and update switches branch on them.
     */
    private static final int VIDEO = 100;
    private static final int VIDEO_WITH_ID = 101;
    private static final int SEARCH_SUGGEST = 102;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(ChannelContract.CONTENT_AUTHORITY, ChannelContract.PATH_VIDEO, VIDEO);
        // The # wildcard matches only a numeric segment, so video/1202 gives VIDEO_WITH_ID while a
        // non-numeric id gets no match and the unknown-uri exception.
        sUriMatcher.addURI(ChannelContract.CONTENT_AUTHORITY, ChannelContract.PATH_VIDEO + "/#", VIDEO_WITH_ID);
        sUriMatcher.addURI(ChannelContract.CONTENT_AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
    }

    private ChannelDbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        mDbHelper = new ChannelDbHelper(getContext());
        return true;
    }

    /**
     * Opens the database and, if the channel table has no rows, fills it from the data client's
     * channel list with each channel's ID as the row id. If that list is empty the table stays
     * empty and the fill is tried again on the next call.
     */
    private SQLiteDatabase getFilledDatabase() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(db, VideoEntry.TABLE_NAME) == 0) {
            ChannelDbBuilder builder = new ChannelDbBuilder(getContext());
            for (Channel channel : TvDataClient.getInstance(getContext()).getChannels()) {
                ContentValues values = builder.buildMedia(channel);
                values.put(VideoEntry._ID, channel.ID);
                db.insert(VideoEntry.TABLE_NAME, null, values);
            }
        }
        return db;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getFilledDatabase();
        Cursor cursor;
        switch (sUriMatcher.match(uri)) {
            case VIDEO:
                cursor = db.query(VideoEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case VIDEO_WITH_ID:
                // The id comes from the path and the caller's selection is ignored here; for
                // video/1202 this selects the row whose _ID is 1202.
                cursor = db.query(VideoEntry.TABLE_NAME, projection, VideoEntry._ID + " = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            // Matches the text anywhere in the name, so sport becomes %sport% and finds Eurosport;
            // results are sorted by name and capped by the limit parameter, with no cap when it is
            // absent.
            case SEARCH_SUGGEST:
                // The search text comes as the only selection argument (searchSuggestSelection);
                // the searchable's intent data plus this id ends in the channel id.
                cursor = db.query(VideoEntry.TABLE_NAME,
                        new String[]{"*", VideoEntry._ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID},
                        VideoEntry.COLUMN_NAME + " LIKE ?", new String[]{"%" + selectionArgs[0] + "%"},
                        null, null, VideoEntry.COLUMN_NAME, uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The cursor watches the queried URI, so the notifyChange in update refreshes it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return VideoEntry.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert is not supported: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete is not supported: " + uri);
    }

    /**
     * Updates one channel row (video/{channel ID}).
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != VIDEO_WITH_ID) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        int rows = getFilledDatabase().update(VideoEntry.TABLE_NAME, values, VideoEntry._ID + " = ?",
                new String[]{uri.getLastPathSegment()});
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }
}
