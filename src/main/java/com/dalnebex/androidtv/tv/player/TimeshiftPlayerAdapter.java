/*
 * Plays a show shifted behind live time. Position is the wall clock minus an offset, measured from
 * the show's start. Pausing records the time, and resuming adds the paused span to the offset so
 * playback continues where it stopped. When the position passes the show's length, the offset is
 * cleared and the listener is asked for the next show.
 */
package com.dalnebex.androidtv.tv.player;

import android.content.Context;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.dalnebex.androidtv.apimodel.TvShow;

public class TimeshiftPlayerAdapter extends ExtendedPlayerAdapter {

    /**
     * How far playback lags behind live, in ms; 0 means live.
     */
    private Long mTimeshiftPositionOffsetMillis = 0L;
    /**
     * Wall-clock time when pause began, or -1 when not paused.
     */
    private Long pausedDateMillis = -1L;

    private PlaybackPreparer playbackPreparer;
    private ControlDispatcher controlDispatcher;

    public TimeshiftPlayerAdapter(Context context, Player player, int updatePeriodMs,
                                  SubtitleView subtitleView,
                                  TvShowChangeListener tvShowChangeListener) {
        super(context, player, updatePeriodMs, subtitleView, tvShowChangeListener);
        controlDispatcher = new DefaultControlDispatcher();
    }

    @Override
    public void setTvShow(TvShow tvShow, long playbackPositionMillis) {

        // Clears the cached position so a stale value from the previous show is not returned while
        // paused.
        lastPosition = 0L;

        if (tvShow != null) {
            // playbackPositionMillis is a wall-clock time to play from. For example, with now at
            // 2000000 and a start point of 1300000, the offset is 700000. With a show start of
            // 1000 s, the position becomes 2000000 - 700000 - 1000000 = 300000 ms.
            mTimeshiftPositionOffsetMillis = playbackPositionMillis > 0 ? System.currentTimeMillis() - playbackPositionMillis : 0L;
        }

        super.setTvShow(tvShow, playbackPositionMillis);
    }

    /**
     * Reports the full show length once the show has started, and 0 before its start.
     */
    @Override
    public long getDuration() {
        TvShow tvShow = getTvShow();
        if (tvShow == null) return 0;

        long uxNow = System.currentTimeMillis();
        long uxStart = tvShow.UnixStartDate * 1000L;

        return (uxNow > uxStart) ? (tvShow.UnixEndDate - tvShow.UnixStartDate) * 1000L : 0L;
    }

    @Override
    public long getCurrentPosition() {

        TvShow tvShow = getTvShow();
        if (mIsPaused) {
            return lastPosition;
        }

        if (tvShow == null) return 0L;

        lastPosition = System.currentTimeMillis() - mTimeshiftPositionOffsetMillis - tvShow.UnixStartDate * 1000L;

        // past the end of the current show: move on to the next one
        if (lastPosition > getDuration()) {
            // Only advances when a listener exists. The overshooting position is still returned
            // for this call.
            if (getTvShowChangeListener() != null) {
                mTimeshiftPositionOffsetMillis = 0L;
                getTvShowChangeListener().showNextTvShow();
            }
        }

        return lastPosition;
    }

    @Override
    public void play() {
        if (mIsPaused) {
            mIsPaused = false;
            // For example, pausing at 10000 and resuming at 70000 adds 60000 to the offset, so the
            // computed position is the same as when paused.
            Long pausedDiff = System.currentTimeMillis() - pausedDateMillis;
            mTimeshiftPositionOffsetMillis += pausedDiff;
            pausedDateMillis = -1L;

            // seektoposition
            seekTo(lastPosition);


            getCallback().onPlayStateChanged(this);
        }
        // mIsPaused is already cleared above, so the base play takes its non-paused branch and
        // sets play-when-ready.
        super.play();
    }

    @Override
    public void pause() {
        // Recorded before the base pause sets mIsPaused, so play() can measure the paused span.
        pausedDateMillis = System.currentTimeMillis();
        super.pause();
    }
}
