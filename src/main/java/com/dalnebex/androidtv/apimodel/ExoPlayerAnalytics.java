package com.dalnebex.androidtv.apimodel;

/**
 * A player error sent to the statistics service.
 */
public class ExoPlayerAnalytics {
    public String DeviceKey;
    public String Event;
    public String Message;
    public long PositionMs;
}
