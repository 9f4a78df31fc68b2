package com.dalnebex.androidtv.apimodel;

/**
 * The stream of a recorded show.
 */
public class RecordedStream {
    public String Uri;
}
