package com.dalnebex.androidtv.apimodel;

/**
 * A stream of a channel or show: its URI, type ("Live", "Timeshifting") and timeshift length in
 * seconds.
 */
public class Stream {
    private String Uri;
    private String StreamType;
    private Integer TimeshiftingDuration;

    public String getUri() {
        return Uri;
    }

    public String getStreamType() {
        return StreamType;
    }

    public Integer getTimeshiftingDuration() {
        return TimeshiftingDuration;
    }
}
