/*
 * Turns channels from TvDataClient into ContentValues rows keyed by SearchManager suggestion
 * columns and ChannelContract columns. fetch takes every channel from the client, and the array
 * overload maps each one through the single-channel buildMedia, one row each and in order. Each
 * row gets the channel's name, description, EPG ID and logo plus fixed values: HLS content type,
 * live flag, stereo audio, a five-star rating style and a 3.5 score. The fallback image and the
 * price and intent-action strings come from the context, so without one the fallback is null and
 * those three columns are left out.
 */
package com.dalnebex.androidtv.tv.data;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.support.v4.media.RatingCompat;

import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.penkitvinput.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats the list of channels into an internal format
 */
public class ChannelDbBuilder {
    private static final String TAG = "ChannelDbBuilder";

    // Media filed tag names
    public static final String TAG_CATEGORY = "category";
    public static final String TAG_TITLE = "title";
    public static final String TAG_CARD_THUMB = "card";
    public static final String TAG_BACKGROUND = "background";
    public static final String TAG_DESCRIPTION = "description";
    public static final String TAG_MEDIA = "videos";
    public static final String TAG_STUDIO = "studio";
    public static final String TAG_SOURCES = "sources";
    public static final String TAG_GOOGLE_VIDEOS = "googlevideos";

    /**
     * Stays null when the no-argument constructor is used.
     */
    private Context mContext;

    public ChannelDbBuilder() {
    }

    public ChannelDbBuilder(Context context) {
        mContext = context;
    }

    public List<ContentValues> fetch() {
        return buildMedia(TvDataClient.getInstance(mContext).getChannels());
    }

    /**
     * Builds the content values for a single channel.
     */
    public ContentValues buildMedia(Channel channelEntry) {
        ContentValues values = new ContentValues();
        // A null description is stored as an empty string rather than left null.
        values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, channelEntry.FullName);
        values.put(SearchManager.SUGGEST_COLUMN_TEXT_2,
                channelEntry.Description != null ? channelEntry.Description : "");
        values.put(ChannelContract.VideoEntry.COLUMN_EPG_ID, channelEntry.EpgChannelID);

        // Fallback image for both the card and the background when the channel has no logo URI. It
        // is resolved even when a logo exists, and only with a context.
        String uri = mContext != null ? resourceToUri(mContext, R.drawable.your_company) : null;

        // The logo URI fills both the card image and the background.
        values.put(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                channelEntry.LogoUri != null ? channelEntry.LogoUri : uri);
        values.put(ChannelContract.VideoEntry.COLUMN_BG_IMAGE_URL,
                channelEntry.LogoUri != null ? channelEntry.LogoUri : uri);
        values.put(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
                "application/vnd.apple.mpegurl");
        values.put(SearchManager.SUGGEST_COLUMN_IS_LIVE, true);
        values.put(SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG,
                "2.0");
        values.put(SearchManager.SUGGEST_COLUMN_RATING_STYLE,
                RatingCompat.RATING_5_STARS);
        values.put(SearchManager.SUGGEST_COLUMN_RATING_SCORE,
                3.5f);
        // Price and intent-action strings are added only when a context exists.
        if (mContext != null) {
            values.put(SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE,
                    mContext.getResources().getString(R.string.buy_2));
            values.put(SearchManager.SUGGEST_COLUMN_RENTAL_PRICE,
                    mContext.getResources().getString(R.string.rent_2));
            values.put(SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                    mContext.getResources().getString(R.string.global_search));
        }
        return values;
    }

    /**
     * Keeps array order; an empty array gives an empty list.
     */
    public List<ContentValues> buildMedia(Channel[] channelsEntry) {
        List<ContentValues> contentValuesList = new ArrayList<>();

        for (Channel channel : channelsEntry)
            contentValuesList.add(buildMedia(channel));

        return contentValuesList;
    }

    public static String resourceToUri(Context context, int resID) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + '/' +
                context.getResources().getResourceEntryName(resID);
    }

}
