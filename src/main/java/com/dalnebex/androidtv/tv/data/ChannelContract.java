package com.dalnebex.androidtv.tv.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the channel content: authority, URIs and the columns of the video table.
 */
public final class ChannelContract {
    // The "Content authority" is a name for the entire content provider, similar to the
    // relationship between a domain name and its website.  A convenient string to use for the
    // content authority is the package name for the app, which is guaranteed to be unique on the
    // device.
    public static final String CONTENT_AUTHORITY = "com.dalnebex.androidtv.penkitvinput";

    // Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
    // the content provider.
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Possible paths
    public static final String PATH_VIDEO = "video";
    /**
     * Path segment for channel URIs, separate from the video path.
     */
    public static final String PATH_CHANNEL = "channel";

    /* Inner class that defines the table contents of the video table.*/
    public static final class VideoEntry implements BaseColumns {

        public static final Uri CHANNEL_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CHANNEL).build();

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_VIDEO).build();
        /**
         * MIME type for a directory of video rows under this authority.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + ".video";
        public static final String TABLE_NAME = "video";

        // Video table columns
        public static final String COLUMN_NAME = "suggest_text_1";
        /**
         * The suggest_* names equal the SearchManager suggestion column constants that
         * ChannelDbBuilder uses as keys. Renaming one breaks that mapping.
         */
        public static final String COLUMN_DESC = "suggest_text_2";
        public static final String COLUMN_BG_IMAGE_URL = "bg_image_url";
        public static final String COLUMN_CARD_IMG = "suggest_result_card_image";
        public static final String COLUMN_VIDEO_URL = "video_url";
        public static final String COLUMN_STUDIO = "studio";
        public static final String COLUMN_CATEGORY = "category";
        public static final String COLUMN_EPG_ID = "epg_id";
        public static final String COLUMN_WATCH_COUNT = "watch_count";
        public static final String COLUMN_CONTENT_TYPE = "suggest_content_type";
        public static final String COLUMN_IS_LIVE = "suggest_is_live";
        public static final String COLUMN_AUDIO_CHANNEL_CONFIG = "suggest_audio_channel_config";
        public static final String COLUMN_PURCHASE_PRICE = "suggest_purchase_price";
        public static final String COLUMN_RENTAL_PRICE = "suggest_rental_price";
        public static final String COLUMN_RATING_STYLE = "suggest_rating_style";
        public static final String COLUMN_RATING_SCORE = "suggest_rating_score";
        public static final String COLUMN_PRODUCTION_YEAR = "suggest_production_year";
        public static final String COLUMN_DURATION = "suggest_duration";
        public static final String COLUMN_ACTION = "suggest_intent_action";


        // Build URI with video ID appended to the end.
        public static Uri buildVideoUri(long rowId){
            return ContentUris.withAppendedId(CONTENT_URI, rowId);
        }
    }
}
