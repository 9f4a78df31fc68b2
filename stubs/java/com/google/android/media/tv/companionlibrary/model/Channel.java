/* Stand-in for the TV companion library's Channel, used by the app and its tests. */
package com.google.android.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract.Channels;

/**
 * A channel row of the TV provider (TvContract.Channels) with the input's own data.
 */
public class Channel {
    private final ContentValues mValues;
    private final InternalProviderData mInternalProviderData;

    private Channel(ContentValues values, InternalProviderData internalProviderData) {
        mValues = values;
        mInternalProviderData = internalProviderData;
    }

    /** Reads the channel at the cursor's current row. */
    public static Channel fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new Channel(values, new InternalProviderData(values.getAsByteArray(Channels.COLUMN_INTERNAL_PROVIDER_DATA)));
    }

    public InternalProviderData getInternalProviderData() {
        return mInternalProviderData;
    }

    /** The values of the channel's provider row, its internal data included. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(mValues);
        values.put(Channels.COLUMN_INTERNAL_PROVIDER_DATA, mInternalProviderData.toBytes());
        return values;
    }

    public static class Builder {
        private final ContentValues mValues = new ContentValues();
        private InternalProviderData mInternalProviderData = new InternalProviderData();

        public Builder setDisplayName(String displayName) {
            mValues.put(Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setDisplayNumber(String displayNumber) {
            mValues.put(Channels.COLUMN_DISPLAY_NUMBER, displayNumber);
            return this;
        }

        /** The provider has no column for it: the stream travels in the internal data's video URL. */
        public Builder setStreamUri(String streamUri) {
            return this;
        }

        /** The provider keeps logos as images; the logo's URI travels in the internal data. */
        public Builder setChannelLogo(String logoUri) {
            return this;
        }

        public Builder setOriginalNetworkId(int originalNetworkId) {
            mValues.put(Channels.COLUMN_ORIGINAL_NETWORK_ID, originalNetworkId);
            return this;
        }

        public Builder setTransportStreamId(int transportStreamId) {
            mValues.put(Channels.COLUMN_TRANSPORT_STREAM_ID, transportStreamId);
            return this;
        }

        public Builder setServiceId(int serviceId) {
            mValues.put(Channels.COLUMN_SERVICE_ID, serviceId);
            return this;
        }

        public Builder setAppLinkIntent(Intent intent) {
            mValues.put(Channels.COLUMN_APP_LINK_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
            return this;
        }

        public Builder setAppLinkPosterArtUri(String posterArtUri) {
            mValues.put(Channels.COLUMN_APP_LINK_POSTER_ART_URI, posterArtUri);
            return this;
        }

        public Builder setAppLinkIconUri(String iconUri) {
            mValues.put(Channels.COLUMN_APP_LINK_ICON_URI, iconUri);
            return this;
        }

        public Builder setAppLinkText(String text) {
            mValues.put(Channels.COLUMN_APP_LINK_TEXT, text);
            return this;
        }

        public Builder setInternalProviderData(InternalProviderData internalProviderData) {
            mInternalProviderData = internalProviderData;
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(mValues), mInternalProviderData);
        }
    }
}
