/*
 * Opens the input's setup flow: on first creation it adds a RichSetupFragment as the root guided
 * step; on recreation the restored fragment is kept, so no second root is added.
 */
package com.dalnebex.androidtv.penkitvinput.rich;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

/**
 * The setup activity of the TV input.
 */
public class TvInputSetupActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new RichSetupFragment(),
                    android.R.id.content);
        }
    }
}
