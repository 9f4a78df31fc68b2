package com.dalnebex.androidtv.apimodel;

/**
 * A channel the nDVR service records; ForeignID is our channel ID.
 */
public class NttChannelsMap {
    private int ForeignID;

    public int getForeignID() {
        return ForeignID;
    }
}
