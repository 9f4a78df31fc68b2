package com.dalnebex.androidtv.apimodel;

/**
 * A theme a channel belongs to.
 */
public class Category {
    public int ID;
    public String Name;
}
