/*
 * Channel setup step in which the companion library's ChannelSetupStepFragment runs the scan
 * through UpdateChannelsJobService. This subclass picks the input id and supplies the guidance
 * text. When the scan ends, it schedules periodic sync and returns RESULT_OK to the launching
 * screen.
 */
package com.dalnebex.androidtv.penkitvinput.rich;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.tv.TvInputInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.leanback.widget.GuidanceStylist;

import com.google.android.media.tv.companionlibrary.setup.ChannelSetupStepFragment;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.penkitvinput.UpdateChannelsJobService;

public class RichSetupFragment extends ChannelSetupStepFragment<UpdateChannelsJobService> {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system passes the input id as an intent extra; mInputId must be set here in
        // onCreate, because the base class uses it when it starts the scan.
        mInputId = getActivity().getIntent().getStringExtra(TvInputInfo.EXTRA_INPUT_ID);
        // When the activity is launched without the extra, the same fixed id as in
        // ChannelSetupLitener is used instead.
        if (mInputId == null) mInputId = "com.dalnebex.androidtv.penkitvinput/.rich.TvInputService";
    }

    @Override
    public Class<UpdateChannelsJobService> getEpgSyncJobServiceClass() {
        return UpdateChannelsJobService.class;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.rich_input_label);
        String description = getString(R.string.tif_channel_setup_description);

        Drawable icon = getActivity().getDrawable(R.drawable.flexilogo_transparent);

        return new GuidanceStylist.Guidance(title, description, null, icon);
    }

    @Override
    public void onScanFinished() {
        // Periodic sync is scheduled only once a scan has finished; RESULT_OK then tells the
        // caller that setup succeeded before the activity closes.
        setupPeriodicSync();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
