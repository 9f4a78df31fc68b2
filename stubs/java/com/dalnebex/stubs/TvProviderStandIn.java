/*
 * Stand-in for the TV system's content provider (android.media.tv.TvContract's authority), used by
 * tests and the start example: Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY).
 */
package com.dalnebex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An in-memory SQLite provider of TvContract's channels, programs, recorded programs and Watch
 * Next programs, addressed by TvContract's URIs: /channel, /program, /recorded_program,
 * /watch_next_program, each with an optional row id, and the input, channel and time-window query
 * parameters.
 */
public class TvProviderStandIn extends ContentProvider {
    /**
     * Each table has only these columns, fewer than TvContract defines, so values naming any other
     * contract column, such as a program's episode_title, make insertOrThrow fail here, where the
     * system TV provider accepts them.
     */
    private static final String[] TABLES = {
        "channels (_id INTEGER PRIMARY KEY, input_id TEXT, display_name TEXT, display_number TEXT,"
                + " original_network_id INTEGER, transport_stream_id INTEGER, service_id INTEGER,"
                + " app_link_intent_uri TEXT, app_link_poster_art_uri TEXT, app_link_icon_uri TEXT,"
                + " app_link_text TEXT, internal_provider_data BLOB)",
        "programs (_id INTEGER PRIMARY KEY, channel_id INTEGER, title TEXT, start_time_utc_millis INTEGER,"
                + " end_time_utc_millis INTEGER, short_description TEXT, canonical_genre TEXT,"
                + " poster_art_uri TEXT, thumbnail_uri TEXT, searchable INTEGER, recording_prohibited INTEGER,"
                + " internal_provider_data BLOB)",
        "recorded_programs (_id INTEGER PRIMARY KEY, input_id TEXT, channel_id INTEGER, title TEXT,"
                + " start_time_utc_millis INTEGER, end_time_utc_millis INTEGER, short_description TEXT,"
                + " canonical_genre TEXT, poster_art_uri TEXT, thumbnail_uri TEXT, searchable INTEGER,"
                + " recording_data_uri TEXT, recording_duration_millis INTEGER, internal_provider_data BLOB)",
        "watch_next_programs (_id INTEGER PRIMARY KEY, type INTEGER, watch_next_type INTEGER,"
                + " last_engagement_time_utc_millis INTEGER, last_playback_position_millis INTEGER,"
                + " duration_millis INTEGER, title TEXT, content_id TEXT, short_description TEXT,"
                + " poster_art_uri TEXT, intent_uri TEXT)"
    };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // A null database name makes SQLiteOpenHelper open an in-memory database, so rows last
        // only while this provider instance lives, unlike the system provider's database on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table of a URI: its first path segment plus "s", e.g. /channel/3 gives channels. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0) + "s";
    }

    /** Joins the URI's row id and query parameters with the caller's selection; fills {@code args}. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        // Rows are not limited to the caller's package and no EPG permission is checked, unlike
        // the system TV provider.
        StringBuilder where = new StringBuilder("1");
        if (uri.getPathSegments().size() > 1) {
            where.append(" AND _id=?");
            args.add(uri.getPathSegments().get(1));
        }
        if (uri.getQueryParameter("input") != null) {
            where.append(" AND input_id=?");
            args.add(uri.getQueryParameter("input"));
        }
        if (uri.getQueryParameter("channel") != null) {
            where.append(" AND channel_id=?");
            args.add(uri.getQueryParameter("channel"));
        }
        if (uri.getQueryParameter("start_time") != null) {
            // Programs overlapping the window [start_time, end_time].
            where.append(" AND start_time_utc_millis<=? AND end_time_utc_millis>?");
            args.add(uri.getQueryParameter("end_time"));
            args.add(uri.getQueryParameter("start_time"));
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(')');
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        Cursor cursor = mHelper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection, selectionArgs, args), args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri rowUri = ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insertOrThrow(table(uri), null, values));
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = mHelper.getWritableDatabase().update(table(uri), values,
                where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = mHelper.getWritableDatabase().delete(table(uri),
                where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the system TV provider returns the contract's MIME
        // types such as Channels.CONTENT_TYPE.
        return null;
    }
}
