/*
 * Callbacks for the play and favourite-toggle actions of an EPG item.
 */
package com.dalnebex.androidtv.tv.adapters;

public interface EpgItemActionEventListener
{
    public void onPlay();
    public void onFavorite(Boolean isActive);
}
