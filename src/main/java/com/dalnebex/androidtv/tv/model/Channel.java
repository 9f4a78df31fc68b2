package com.dalnebex.androidtv.tv.model;

/**
 * A card of the player's favourites row: the channel's name, logo and EPG channel id.
 */
public class Channel {
    public final String title;
    public final String cardImageUrl;
    public final Integer epgId;

    public Channel(String title, String cardImageUrl, Integer epgId) {
        this.title = title;
        this.cardImageUrl = cardImageUrl;
        this.epgId = epgId;
    }
}
