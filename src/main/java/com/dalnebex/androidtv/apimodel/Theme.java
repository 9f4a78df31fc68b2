package com.dalnebex.androidtv.apimodel;

/**
 * A channel theme.
 */
public class Theme {
    public Integer ID;
    public String Name;
}
