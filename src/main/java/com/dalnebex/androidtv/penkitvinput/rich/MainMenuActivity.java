/*
 * Hosts the TV main menu. On first creation it installs a TvMenuFragment as the root guided step
 * in the content view. After recreation the fragment manager restores that fragment, so it is not
 * added a second time.
 */
package com.dalnebex.androidtv.penkitvinput.rich;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.dalnebex.androidtv.tv.ui.menu.TvMenuFragment;

public class MainMenuActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == savedInstanceState) {
            final GuidedStepSupportFragment mTVFragment= new TvMenuFragment();
            GuidedStepSupportFragment.addAsRoot(this, mTVFragment, android.R.id.content);
        }
    }
}
