/* Stand-in for the TV companion library's Advertisement, used by the app and its tests. */
package com.google.android.media.tv.companionlibrary.model;

/**
 * An advertisement to play; the app's programs carry none.
 */
public class Advertisement {
    private String mRequestUrl;

    public String getRequestUrl() {
        return mRequestUrl;
    }
}
