/* Stand-in for the TV companion library's ChannelSetupStepFragment, used by the app and its tests. */
package com.google.android.media.tv.companionlibrary.setup;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnebex.androidtv.penkitvinput.R;
import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.google.android.media.tv.companionlibrary.sync.SyncStatusBroadcastReceiver;

import java.util.List;

/**
 * A setup step with one action that scans: it runs the sync of {@link #getEpgSyncJobServiceClass()}
 * for {@link #mInputId}, shows its progress and calls {@link #onScanFinished()} at its end.
 */
public abstract class ChannelSetupStepFragment<T extends EpgSyncJobService> extends GuidedStepSupportFragment
        implements SyncStatusBroadcastReceiver.SyncListener {
    protected String mInputId;
    private SyncStatusBroadcastReceiver mSyncStatusReceiver;

    public abstract Class<T> getEpgSyncJobServiceClass();

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity()).title(R.string.tvinput_scan).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        mSyncStatusReceiver = new SyncStatusBroadcastReceiver(mInputId, this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSyncStatusReceiver,
                new IntentFilter(EpgSyncJobService.ACTION_SYNC_STATUS_CHANGED));
        EpgSyncJobService.requestImmediateSync(getActivity(), mInputId,
                new ComponentName(getActivity(), getEpgSyncJobServiceClass()));
    }

    @Override
    public void onScanStepCompleted(int completedStep, int totalSteps) {
        showStatus(completedStep + "/" + totalSteps);
    }

    @Override
    public void onScanError() {
        showStatus(getString(R.string.tvinput_scan_error));
    }

    private void showStatus(String status) {
        getActions().get(0).setDescription(status);
        notifyActionChanged(0);
    }

    /** Syncs every day the programs of the next two days. */
    public void setupPeriodicSync() {
        EpgSyncJobService.setUpPeriodicSync(getActivity(), mInputId,
                new ComponentName(getActivity(), getEpgSyncJobServiceClass()),
                DateUtils.DAY_IN_MILLIS, 2 * DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSyncStatusReceiver);
        super.onDestroy();
    }
}
