/*
 * Starts a full channel and EPG sync for the rich input and forwards its progress to a
 * caller-supplied SyncListener. startScan registers a receiver for sync-status broadcasts, cancels
 * earlier sync requests, and asks UpdateChannelsJobService for an immediate sync. It then stores
 * the input id in the sync preferences. The receiver is created and registered anew on each call.
 */
package com.dalnebex.androidtv.penkitvinput.rich;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.google.android.media.tv.companionlibrary.sync.SyncStatusBroadcastReceiver;
import com.dalnebex.androidtv.penkitvinput.UpdateChannelsJobService;

public class ChannelSetupLitener  {
    private SyncStatusBroadcastReceiver.SyncListener listener;
    private Context context;
    private SyncStatusBroadcastReceiver mSyncStatusChangedReceiver;
    private final String mInputId;

    public ChannelSetupLitener(Context context, SyncStatusBroadcastReceiver.SyncListener syncListener) {
        this.context = context;
        this.listener = syncListener;
        // The fixed id must equal the one the sync job reports in its broadcasts, because the
        // receiver only passes on status for this id.
        mInputId = "com.dalnebex.androidtv.penkitvinput/.rich.TvInputService";
    }

    public void startScan(){
        mSyncStatusChangedReceiver = new SyncStatusBroadcastReceiver(mInputId, listener);
        // The receiver is registered before the sync is requested so that status broadcasts sent
        // early in the run are not missed.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(
                        mSyncStatusChangedReceiver,
                        new IntentFilter(EpgSyncJobService.ACTION_SYNC_STATUS_CHANGED));
        // Clearing earlier requests first means only the immediate sync below runs for this scan.
        EpgSyncJobService.cancelAllSyncRequests(context);
        EpgSyncJobService.requestImmediateSync(
                context,
                mInputId,
                new ComponentName(context, UpdateChannelsJobService.class));

        // The id is written under the library's own preference file and key, where the sync
        // service can read it back later.
        SharedPreferences.Editor prefs = context.getSharedPreferences(EpgSyncJobService.PREFERENCE_EPG_SYNC, Context.MODE_PRIVATE).edit();
        prefs.putString(EpgSyncJobService.BUNDLE_KEY_INPUT_ID, mInputId);
        prefs.apply();
    }
}
