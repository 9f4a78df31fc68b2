package com.dalnebex.androidtv.apimodel;

/**
 * A show the user keeps for later (watch later); dates are local "yyyy-MM-dd HH:mm".
 */
public class EpgFavorite {
    public Integer Id;
    public String Name;
    public String StartDate;
    public String EndDate;
    public String TvShowId;
    public String ChannelName;
    public Integer ChannelId;
}
