/*
 * Plain data holder for one guide entry returned by the TV data API; UnixStartDate and UnixEndDate
 * are in seconds, since the channel sync multiplies them by 1000 to get milliseconds.
 */
package com.dalnebex.androidtv.apimodel;

public class TvShow {
    public String ID;
    public Integer SerialID;
    public Long UnixStartDate;
    public Long UnixEndDate;
    public String Name;
    public String Description;
    public String PosterUri;
    public String ImdbUrl;
    public String ProviderShowId;
    public String[] AndroidTvGenres;
    public Integer Episode;
    public Integer Season;
    public Integer RecordStatus;
    public Integer RecordDuration;

    public Integer EpgChannelID;
    public String StartDate;
    public String StartTimeText;
    public String EndTimeText;
    public String StartDateText;
    public String EndDateText;
    public String NameWithTime;
}
