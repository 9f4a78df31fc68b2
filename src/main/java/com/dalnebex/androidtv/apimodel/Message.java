package com.dalnebex.androidtv.apimodel;

/**
 * A message in the customer's list.
 */
public class Message {
    public Integer Id;
    public String Subject;
    /**
     * "yyyy-MM-dd'T'HH:mm:ss.SSS".
     */
    public String CreateDate;
    public boolean IsRead;
}
