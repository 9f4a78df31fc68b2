package com.dalnebex.androidtv.apimodel;

/**
 * A TV channel as the back end lists it, with its streams, groups and themes.
 */
public class Channel implements Cloneable {
    public Integer ID;
    public String FullName;
    public String Description;
    public String Number;
    public String LogoUri;
    public Stream[] Streams;
    public Integer EpgChannelID;
    public boolean IsAvailable;
    public boolean IsFree;
    public boolean HasNdvr;
    public boolean IsFavorite;
    public Group[] Groups;
    public Category[] Themes;
    public String[] Languages;

    @Override
    public Channel clone() throws CloneNotSupportedException {
        return (Channel) super.clone();
    }
}
