/*
 * Activity that only sets the onboarding layout; the onboarding fragment looks up its progress
 * bar, device table and PIN pickers in this activity's views.
 */
package com.dalnebex.androidtv.tv.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.dalnebex.androidtv.penkitvinput.R;

public class OnboardingActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding);
    }
}
