package com.dalnebex.androidtv.apimodel;

/**
 * A message with its text.
 */
public class FullMessage {
    public String Subject;
    public String Body;
}
