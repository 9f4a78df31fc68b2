package com.dalnebex.androidtv.apimodel;

/**
 * A channel group (service) the customer can order or dismiss.
 */
public class Group {
    public Long ID;
    public String Name;
    public String Price;
    public String Description;
    public boolean IsOrdered;
    public boolean IsFree;
    /**
     * Local time, "yyyy-MM-dd'T'HH:mm:ss".
     */
    public String MinDismissDate;
    public Integer DeviceChannelCount;
    public Integer[] Channels;
    public String AccountingId;
}
