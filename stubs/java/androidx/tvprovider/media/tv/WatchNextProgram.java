/* Stand-in for androidx.tvprovider's WatchNextProgram (not served), used by the app and its tests. */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

/**
 * A row of the TV provider's Watch Next programs (android.media.tv.TvContract.WatchNextPrograms).
 */
public final class WatchNextProgram {
    private final ContentValues mValues;

    private WatchNextProgram(ContentValues values) {
        mValues = values;
    }

    /** Reads the program at the cursor's current row. */
    public static WatchNextProgram fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new WatchNextProgram(values);
    }

    public long getId() {
        // A row with no ID throws a NullPointerException on unboxing here, while androidx returns
        // -1.
        return mValues.getAsLong(WatchNextPrograms._ID);
    }

    public int getWatchNextType() {
        // A missing type also throws here, while androidx returns -1.
        return mValues.getAsInteger(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE);
    }

    public ContentValues toContentValues() {
        return new ContentValues(mValues);
    }

    public static final class Builder {
        private final ContentValues mValues = new ContentValues();

        public Builder setType(int type) {
            mValues.put(WatchNextPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setWatchNextType(int watchNextType) {
            mValues.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
            return this;
        }

        public Builder setLastEngagementTimeUtcMillis(long lastEngagementTimeUtcMillis) {
            mValues.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, lastEngagementTimeUtcMillis);
            return this;
        }

        public Builder setLastPlaybackPositionMillis(int lastPlaybackPositionMillis) {
            mValues.put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, lastPlaybackPositionMillis);
            return this;
        }

        public Builder setDurationMillis(int durationMillis) {
            mValues.put(WatchNextPrograms.COLUMN_DURATION_MILLIS, durationMillis);
            return this;
        }

        public Builder setTitle(String title) {
            mValues.put(WatchNextPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setContentId(String contentId) {
            mValues.put(WatchNextPrograms.COLUMN_CONTENT_ID, contentId);
            return this;
        }

        public Builder setDescription(String description) {
            mValues.put(WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setPosterArtUri(Uri posterArtUri) {
            mValues.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, posterArtUri == null ? null : posterArtUri.toString());
            return this;
        }

        public Builder setIntentUri(Uri intentUri) {
            // A null URI throws a NullPointerException in this stub, while androidx stores null.
            mValues.put(WatchNextPrograms.COLUMN_INTENT_URI, intentUri.toString());
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(mValues));
        }
    }
}
