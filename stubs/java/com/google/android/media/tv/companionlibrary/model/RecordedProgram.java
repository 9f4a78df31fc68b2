/* Stand-in for the TV companion library's RecordedProgram, used by the app and its tests. */
package com.google.android.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract.Programs;
import android.media.tv.TvContract.RecordedPrograms;

/**
 * A recorded program row of the TV provider (TvContract.RecordedPrograms) with the input's own
 * data.
 */
public class RecordedProgram {
    private final ContentValues mValues;
    private final InternalProviderData mInternalProviderData;

    private RecordedProgram(ContentValues values, InternalProviderData internalProviderData) {
        mValues = values;
        mInternalProviderData = internalProviderData;
    }

    /** Reads the recorded program at the cursor's current row. */
    public static RecordedProgram fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new RecordedProgram(values, new InternalProviderData(values.getAsByteArray(RecordedPrograms.COLUMN_INTERNAL_PROVIDER_DATA)));
    }

    public InternalProviderData getInternalProviderData() {
        return mInternalProviderData;
    }

    public long getStartTimeUtcMillis() {
        return mValues.getAsLong(RecordedPrograms.COLUMN_START_TIME_UTC_MILLIS);
    }

    /** The values of the recorded program's provider row, its internal data included. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(mValues);
        values.put(RecordedPrograms.COLUMN_INTERNAL_PROVIDER_DATA, mInternalProviderData.toBytes());
        return values;
    }

    public static class Builder {
        private final ContentValues mValues;
        private InternalProviderData mInternalProviderData;

        /** Starts from the program's channel, title, times, description, genres and images. */
        public Builder(Program program) {
            mValues = program.toContentValues();
            mValues.remove(Programs._ID);
            mValues.remove(Programs.COLUMN_RECORDING_PROHIBITED);
            mInternalProviderData = program.getInternalProviderData();
        }

        public Builder setInputId(String inputId) {
            mValues.put(RecordedPrograms.COLUMN_INPUT_ID, inputId);
            return this;
        }

        public Builder setRecordingDataUri(String recordingDataUri) {
            mValues.put(RecordedPrograms.COLUMN_RECORDING_DATA_URI, recordingDataUri);
            return this;
        }

        public Builder setRecordingDurationMillis(long recordingDurationMillis) {
            mValues.put(RecordedPrograms.COLUMN_RECORDING_DURATION_MILLIS, recordingDurationMillis);
            return this;
        }

        public Builder setInternalProviderData(InternalProviderData internalProviderData) {
            mInternalProviderData = internalProviderData;
            return this;
        }

        public RecordedProgram build() {
            return new RecordedProgram(new ContentValues(mValues), mInternalProviderData);
        }
    }
}
