/* Stand-in for the TV companion library's EpgSyncJobService, used by the app and its tests. */
package com.google.android.media.tv.companionlibrary.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.Programs;
import android.net.Uri;
import android.os.PersistableBundle;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.Program;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A job that writes the input's channels, and each channel's programs for a time window, into the
 * TV provider, and broadcasts its progress locally (ACTION_SYNC_STATUS_CHANGED with the input id).
 */
public abstract class EpgSyncJobService extends JobService {
    public static final String ACTION_SYNC_STATUS_CHANGED =
            "com.google.android.media.tv.companionlibrary.sync.ACTION_SYNC_STATUS_CHANGED";
    public static final String PREFERENCE_EPG_SYNC =
            "com.google.android.media.tv.companionlibrary.sync.preference";
    public static final String BUNDLE_KEY_INPUT_ID = "input_id";
    static final String BUNDLE_KEY_SYNC_STATUS = "sync_status";
    static final String BUNDLE_KEY_STEP = "step";
    static final String BUNDLE_KEY_TOTAL = "total";
    static final String SYNC_SCANNED = "scanned";
    static final String SYNC_FINISHED = "finished";
    static final String SYNC_ERROR = "error";
    private static final String BUNDLE_KEY_WINDOW = "window_ms";
    private static final int JOB_ID_IMMEDIATE = 1;
    private static final int JOB_ID_PERIODIC = 2;
    private static final long IMMEDIATE_SYNC_WINDOW_MS = DateUtils.DAY_IN_MILLIS;

    /** Thrown by getChannels when the channels can't be had. */
    public static class EpgSyncException extends Exception {
    }

    public abstract List<Channel> getChannels() throws EpgSyncException;

    public abstract List<Program> getOriginalProgramsForChannel(Uri channelUri, Channel channel,
            long startMs, long endMs);

    /** Schedules a sync of the next day's programs to run at once. */
    public static void requestImmediateSync(Context context, String inputId, ComponentName jobService) {
        schedule(context, new JobInfo.Builder(JOB_ID_IMMEDIATE, jobService).setOverrideDeadline(0),
                inputId, IMMEDIATE_SYNC_WINDOW_MS);
    }

    /** Schedules a sync every {@code periodMs} of the programs of the next {@code windowMs}. */
    public static void setUpPeriodicSync(Context context, String inputId, ComponentName jobService,
            long periodMs, long windowMs) {
        schedule(context, new JobInfo.Builder(JOB_ID_PERIODIC, jobService).setPeriodic(periodMs),
                inputId, windowMs);
    }

    private static void schedule(Context context, JobInfo.Builder job, String inputId, long windowMs) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(BUNDLE_KEY_INPUT_ID, inputId);
        extras.putLong(BUNDLE_KEY_WINDOW, windowMs);
        context.getSystemService(JobScheduler.class).schedule(job.setExtras(extras).build());
    }

    public static void cancelAllSyncRequests(Context context) {
        context.getSystemService(JobScheduler.class).cancelAll();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            sync(params.getExtras().getString(BUNDLE_KEY_INPUT_ID), params.getExtras().getLong(BUNDLE_KEY_WINDOW));
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // This stub ignores the stop request, so the sync thread started in onStartJob keeps
        // running. The library's service cancels the running sync task for that job.
        return false;
    }

    /**
     * Does the sync on the calling thread: updates the input's channels (matched by original
     * network id), adds the new ones and deletes the gone ones, replaces each channel's programs
     * with those from now to now + {@code windowMs}, and broadcasts each step and the end.
     */
    public void sync(String inputId, long windowMs) {
        List<Channel> channels;
        try {
            channels = getChannels();
        } catch (EpgSyncException e) {
            broadcast(inputId, SYNC_ERROR, 0, 0);
            return;
        }
        ContentResolver resolver = getContentResolver();
        Map<Integer, Long> oldChannelIds = new HashMap<>();
        try (Cursor cursor = resolver.query(TvContract.buildChannelsUriForInput(inputId),
                new String[] {Channels._ID, Channels.COLUMN_ORIGINAL_NETWORK_ID}, null, null, null)) {
            while (cursor.moveToNext()) {
                oldChannelIds.put(cursor.getInt(1), cursor.getLong(0));
            }
        }
        long startMs = System.currentTimeMillis();
        for (int i = 0; i < channels.size(); i++) {
            ContentValues values = channels.get(i).toContentValues();
            values.put(Channels.COLUMN_INPUT_ID, inputId);
            Long id = oldChannelIds.remove(values.getAsInteger(Channels.COLUMN_ORIGINAL_NETWORK_ID));
            Uri channelUri;
            if (id == null) {
                channelUri = resolver.insert(Channels.CONTENT_URI, values);
            } else {
                channelUri = TvContract.buildChannelUri(id);
                resolver.update(channelUri, values, null, null);
            }
            // This stub deletes every stored program of the channel and then inserts the new ones.
            // The library's sync instead merges the new programs with the stored ones, updating
            // matching rows in place.
            resolver.delete(TvContract.buildProgramsUriForChannel(channelUri), null, null);
            for (Program program : getOriginalProgramsForChannel(channelUri, channels.get(i), startMs, startMs + windowMs)) {
                ContentValues programValues = program.toContentValues();
                programValues.put(Programs.COLUMN_CHANNEL_ID, ContentUris.parseId(channelUri));
                resolver.insert(Programs.CONTENT_URI, programValues);
            }
            broadcast(inputId, SYNC_SCANNED, i + 1, channels.size());
        }
        for (long id : oldChannelIds.values()) {
            resolver.delete(TvContract.buildProgramsUriForChannel(id), null, null);
            resolver.delete(TvContract.buildChannelUri(id), null, null);
        }
        broadcast(inputId, SYNC_FINISHED, channels.size(), channels.size());
    }

    private void broadcast(String inputId, String status, int step, int total) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SYNC_STATUS_CHANGED)
                .putExtra(BUNDLE_KEY_INPUT_ID, inputId)
                .putExtra(BUNDLE_KEY_SYNC_STATUS, status)
                .putExtra(BUNDLE_KEY_STEP, step)
                .putExtra(BUNDLE_KEY_TOTAL, total));
    }
}
