/* Stand-in for the TV companion library's Program, used by the app and its tests. */
package com.google.android.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract.Programs;

/**
 * A program row of the TV provider (TvContract.Programs) with the input's own data.
 */
public class Program {
    private final ContentValues mValues;
    private final InternalProviderData mInternalProviderData;

    private Program(ContentValues values, InternalProviderData internalProviderData) {
        mValues = values;
        mInternalProviderData = internalProviderData;
    }

    /** Reads the program at the cursor's current row. */
    public static Program fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new Program(values, new InternalProviderData(values.getAsByteArray(Programs.COLUMN_INTERNAL_PROVIDER_DATA)));
    }

    public InternalProviderData getInternalProviderData() {
        return mInternalProviderData;
    }

    public long getStartTimeUtcMillis() {
        // When the row has no start-time column, getAsLong gives null and unboxing it throws
        // NullPointerException in this stub, unlike the library's Program, which returns a long it
        // keeps in a field.
        return mValues.getAsLong(Programs.COLUMN_START_TIME_UTC_MILLIS);
    }

    /** The values of the program's provider row, its internal data included. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(mValues);
        values.put(Programs.COLUMN_INTERNAL_PROVIDER_DATA, mInternalProviderData.toBytes());
        return values;
    }

    public static class Builder {
        private final ContentValues mValues = new ContentValues();
        private InternalProviderData mInternalProviderData = new InternalProviderData();

        public Builder setTitle(String title) {
            mValues.put(Programs.COLUMN_TITLE, title);
            return this;
        }

        public Builder setStartTimeUtcMillis(long startTimeUtcMillis) {
            mValues.put(Programs.COLUMN_START_TIME_UTC_MILLIS, startTimeUtcMillis);
            return this;
        }

        public Builder setEndTimeUtcMillis(long endTimeUtcMillis) {
            mValues.put(Programs.COLUMN_END_TIME_UTC_MILLIS, endTimeUtcMillis);
            return this;
        }

        public Builder setDescription(String description) {
            mValues.put(Programs.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setCanonicalGenres(String[] genres) {
            mValues.put(Programs.COLUMN_CANONICAL_GENRE, Programs.Genres.encode(genres));
            return this;
        }

        public Builder setPosterArtUri(String posterArtUri) {
            mValues.put(Programs.COLUMN_POSTER_ART_URI, posterArtUri);
            return this;
        }

        public Builder setThumbnailUri(String thumbnailUri) {
            mValues.put(Programs.COLUMN_THUMBNAIL_URI, thumbnailUri);
            return this;
        }

        public Builder setSearchable(boolean searchable) {
            mValues.put(Programs.COLUMN_SEARCHABLE, searchable ? 1 : 0);
            return this;
        }

        public Builder setRecordingProhibited(boolean recordingProhibited) {
            mValues.put(Programs.COLUMN_RECORDING_PROHIBITED, recordingProhibited ? 1 : 0);
            return this;
        }

        public Builder setInternalProviderData(InternalProviderData internalProviderData) {
            mInternalProviderData = internalProviderData;
            return this;
        }

        public Program build() {
            return new Program(new ContentValues(mValues), mInternalProviderData);
        }
    }
}
