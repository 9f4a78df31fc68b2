package com.dalnebex.androidtv.tv.model;

import com.dalnebex.androidtv.apimodel.Channel;

import java.util.List;

/**
 * The player's channel list with a current position; next and previous wrap around.
 */
public class Playlist {
    private List<Channel> mChannels;
    private int mCurrentPosition;

    public Playlist(List<Channel> channels) {
        mChannels = channels;
    }

    /**
     * Moves to the channel with the same ID; the position stays when it is not in the list.
     */
    public void setCurrentPosition(Channel channel) {
        for (int i = 0; i < mChannels.size(); i++) {
            if (mChannels.get(i).ID.equals(channel.ID)) {
                mCurrentPosition = i;
                return;
            }
        }
    }

    public Channel next() {
        mCurrentPosition = (mCurrentPosition + 1) % mChannels.size();
        return mChannels.get(mCurrentPosition);
    }

    public Channel previous() {
        mCurrentPosition = (mCurrentPosition - 1 + mChannels.size()) % mChannels.size();
        return mChannels.get(mCurrentPosition);
    }
}
