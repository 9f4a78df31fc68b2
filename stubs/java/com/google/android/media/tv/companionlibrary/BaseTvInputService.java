/* Stand-in for the TV companion library's BaseTvInputService, used by the app and its tests. */
package com.google.android.media.tv.companionlibrary;

import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.view.Surface;

import com.google.android.media.tv.companionlibrary.model.Advertisement;
import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.google.android.media.tv.companionlibrary.model.RecordedProgram;

import java.util.function.Function;

/**
 * A TV input service whose sessions play what the sync wrote to the TV provider: a tuned channel
 * (or its current program) and recorded programs, with time shift through the session's player;
 * its recording sessions save recorded programs.
 */
public abstract class BaseTvInputService extends TvInputService {

    /** Returns the new session, to hand to the system. */
    public final Session sessionCreated(Session session) {
        return session;
    }

    /** Reads the first row at {@code uri}, or gives {@code null} when there is none. */
    private static <T> T read(Context context, Uri uri, Function<Cursor, T> reader) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToNext() ? reader.apply(cursor) : null;
        }
    }

    private static Program getCurrentProgram(Context context, Uri channelUri) {
        long now = System.currentTimeMillis();
        return read(context, TvContract.buildProgramsUriForChannel(channelUri, now, now), Program::fromCursor);
    }

    public abstract static class Session extends TvInputService.Session {
        private final Context mContext;
        private Uri mCurrentChannelUri;
        private Surface mSurface;
        private float mVolume = 1;
        /** The recorded program playing, or null while a channel plays. */
        private RecordedProgram mRecordedProgram;
        /** Length in ms of a live stream's time-shift window, which ends now; set by the subclass. */
        protected int NDVR_DURATION;

        public Session(Context context, String inputId) {
            super(context);
            mContext = context;
        }

        public abstract TvPlayer getTvPlayer();

        public abstract void onPlayChannel(Channel channel);

        /** Plays the program from {@code startPosMs} into it; {@code null} when the channel has none. */
        public abstract boolean onPlayProgram(Program program, long startPosMs);

        public abstract boolean onPlayRecordedProgram(RecordedProgram recordedProgram);

        public abstract void onPlayAdvertisement(Advertisement advertisement);

        public abstract void setUpPeriodicEpgSync();

        public Uri getCurrentChannelUri() {
            return mCurrentChannelUri;
        }

        /**
         * Plays the channel read from the provider: without a current program, or with one that has
         * its own video URL, through onPlayProgram; otherwise through onPlayChannel.
         */
        @Override
        public boolean onTune(Uri channelUri) {
            mCurrentChannelUri = channelUri;
            mRecordedProgram = null;
            Channel channel = read(mContext, channelUri, Channel::fromCursor);
            if (channel == null) {
                return false;
            }
            Program program = getCurrentProgram(mContext, channelUri);
            if (program == null) {
                onPlayProgram(null, 0);
            } else if (program.getInternalProviderData().getVideoUrl() != null) {
                onPlayProgram(program, System.currentTimeMillis() - program.getStartTimeUtcMillis());
            } else {
                onPlayChannel(channel);
            }
            attachPlayer();
            return true;
        }

        /** Plays the recorded program the system asks for. */
        @Override
        public void onTimeShiftPlay(Uri recordedProgramUri) {
            mRecordedProgram = read(mContext, recordedProgramUri, RecordedProgram::fromCursor);
            onPlayRecordedProgram(mRecordedProgram);
            attachPlayer();
        }

        /** Wall-clock time of the player's position 0: the recorded program's start, or the live window's. */
        private long origin() {
            return mRecordedProgram != null ? mRecordedProgram.getStartTimeUtcMillis() : System.currentTimeMillis() - NDVR_DURATION;
        }

        @Override
        public void onTimeShiftPause() {
            if (getTvPlayer() != null) {
                getTvPlayer().pause();
            }
        }

        @Override
        public void onTimeShiftResume() {
            if (getTvPlayer() != null) {
                getTvPlayer().play();
            }
        }

        @Override
        public void onTimeShiftSeekTo(long timeMs) {
            if (getTvPlayer() != null) {
                getTvPlayer().seekTo(timeMs - origin());
            }
        }

        /** The earliest time to seek to: the recording's start, or the live window's. */
        @Override
        public long onTimeShiftGetStartPosition() {
            if (getTvPlayer() == null) {
                return TvInputManager.TIME_SHIFT_INVALID_TIME;
            }
            return mRecordedProgram != null ? mRecordedProgram.getInternalProviderData().getRecordedProgramStartTime() : origin();
        }

        @Override
        public long onTimeShiftGetCurrentPosition() {
            return getTvPlayer() == null ? TvInputManager.TIME_SHIFT_INVALID_TIME : origin() + getTvPlayer().getCurrentPosition();
        }

        public void onBlockContent(TvContentRating rating) {
            notifyContentBlocked(rating);
        }

        @Override
        public boolean onSetSurface(Surface surface) {
            mSurface = surface;
            attachPlayer();
            return true;
        }

        @Override
        public void onSetStreamVolume(float volume) {
            mVolume = volume;
            attachPlayer();
        }

        /** Gives the current player the session's surface and volume. */
        private void attachPlayer() {
            if (getTvPlayer() != null) {
                getTvPlayer().setSurface(mSurface);
                getTvPlayer().setVolume(mVolume);
            }
        }

        @Override
        public void onRelease() {
        }
    }

    public abstract static class RecordingSession extends TvInputService.RecordingSession {
        private final Context mContext;
        private Uri mChannelUri;

        public RecordingSession(Context context, String inputId) {
            super(context);
            mContext = context;
        }

        /** Stops recording the tuned channel's current program. */
        public abstract void onStopRecording(Program currentProgram);

        /** Stops recording a tuned channel that has no current program. */
        public abstract void onStopRecordingChannel(Channel currentChannel);

        @Override
        public void onTune(Uri channelUri) {
            mChannelUri = channelUri;
        }

        @Override
        public void onStartRecording(Uri programUri) {
        }

        @Override
        public void onStopRecording() {
            Program program = getCurrentProgram(mContext, mChannelUri);
            if (program != null) {
                onStopRecording(program);
            } else {
                onStopRecordingChannel(read(mContext, mChannelUri, Channel::fromCursor));
            }
        }

        /** Saves the recorded program in the TV provider and gives the system its URI. */
        public void notifyRecordingStopped(RecordedProgram recordedProgram) {
            notifyRecordingStopped(mContext.getContentResolver().insert(
                    TvContract.RecordedPrograms.CONTENT_URI, recordedProgram.toContentValues()));
        }
    }
}
