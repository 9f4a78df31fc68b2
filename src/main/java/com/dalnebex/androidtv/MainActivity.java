package com.dalnebex.androidtv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.dalnebex.androidtv.penkitvinput.Helper.Util;
import com.dalnebex.androidtv.penkitvinput.NoInternetActivity;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.model.AppLinkHelper;
import com.dalnebex.androidtv.tv.ui.OnboardingActivity;
import com.dalnebex.androidtv.tv.ui.OnboardingFragment;
import com.dalnebex.androidtv.tv.ui.TvPlaybackActivity;

/**
 * Launcher. Opens the no-internet screen without a connection, the onboarding until it is
 * completed, and the player otherwise, then finishes. App links become the player's "Channel",
 * "TvShowId" and "Position" extras; other intents (global search, view) reach the player with
 * their action and data.
 */
public class MainActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.settings_file_key), Context.MODE_PRIVATE);

        Intent intent;
        if (!Util.isInternetAvailable(this)) {
            intent = new Intent(this, NoInternetActivity.class);
        } else if (!sharedPref.getBoolean(OnboardingFragment.COMPLETED_ONBOARDING, false)) {
            intent = new Intent(this, OnboardingActivity.class);
        } else {
            intent = new Intent(this, TvPlaybackActivity.class);
            if (!AppLinkHelper.putExtras(getIntent().getData(), intent)) {
                intent.setAction(getIntent().getAction());
                intent.setData(getIntent().getData());
            }
        }
        startActivity(intent);
        finish();
    }
}
