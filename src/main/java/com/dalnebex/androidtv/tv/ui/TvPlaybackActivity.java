package com.dalnebex.androidtv.tv.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.dalnebex.androidtv.penkitvinput.R;

/**
 * The player screen. Hosts TvPlaybackFragment on a television and MobilePlaybackFragment
 * otherwise, with the subtitles over the video. Back first closes the fragment's menus and EPG.
 * Supports picture-in-picture.
 */
public class TvPlaybackActivity extends FragmentActivity {
    private TvPlaybackFragment mPlaybackFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_playback_activity);
        // After a recreation the fragment manager has restored the fragment.
        if (savedInstanceState == null) {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            mPlaybackFragment = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                    ? new TvPlaybackFragment() : new MobilePlaybackFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.tv_playback_fragment, mPlaybackFragment).commit();
        } else {
            mPlaybackFragment = (TvPlaybackFragment) getSupportFragmentManager().findFragmentById(R.id.tv_playback_fragment);
        }
    }

    @Override
    public void onBackPressed() {
        if (mPlaybackFragment.hideMainMenu() || mPlaybackFragment.hideEpgView()) return;
        super.onBackPressed();
    }
}
