/* Stand-in for the TV companion library's SyncStatusBroadcastReceiver, used by the app and its tests. */
package com.google.android.media.tv.companionlibrary.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Passes the status broadcasts of one input's sync to a listener; it unregisters itself from the
 * LocalBroadcastManager when the sync ends.
 */
public class SyncStatusBroadcastReceiver extends BroadcastReceiver {
    private final String mInputId;
    private final SyncListener mListener;

    /** Hears a sync's progress and end. */
    public interface SyncListener {
        void onScanStepCompleted(int completedStep, int totalSteps);

        void onScanFinished();

        void onScanError();
    }

    public SyncStatusBroadcastReceiver(String inputId, SyncListener listener) {
        mInputId = inputId;
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!mInputId.equals(intent.getStringExtra(EpgSyncJobService.BUNDLE_KEY_INPUT_ID))) {
            return;
        }
        String status = intent.getStringExtra(EpgSyncJobService.BUNDLE_KEY_SYNC_STATUS);
        if (EpgSyncJobService.SYNC_SCANNED.equals(status)) {
            mListener.onScanStepCompleted(intent.getIntExtra(EpgSyncJobService.BUNDLE_KEY_STEP, 0),
                    intent.getIntExtra(EpgSyncJobService.BUNDLE_KEY_TOTAL, 0));
            return;
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        if (EpgSyncJobService.SYNC_FINISHED.equals(status)) {
            mListener.onScanFinished();
        } else {
            mListener.onScanError();
        }
    }
}
