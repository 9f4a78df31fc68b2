/*
 * Adapts the TV playback fragment for mobile use. It reports the mobile EPG form type and answers
 * an EPG request by hiding the controls overlay instead of opening a view. It opens the main menu
 * as a fragment added over the activity content, creating it once and reusing it afterwards.
 */
package com.dalnebex.androidtv.tv.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import androidx.fragment.app.FragmentTransaction;

import com.dalnebex.androidtv.tv.ui.dialogs.EpgDialog;
import com.dalnebex.androidtv.tv.ui.menu.TvMenuFragment;

public class MobilePlaybackFragment extends TvPlaybackFragment {

    @Override
    protected EpgDialog.Type getFormType() {
        return EpgDialog.Type.MOBILE;
    }

    @Override
    public void showEpgView() {
        hideControlsOverlay(true);
    }

    @Override
    public void showMainMenu() {
        // The UI mode decides which constructor builds the menu. Only the first call creates it,
        // so a later change of mode does not rebuild an existing menu.
        UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            if (mTvMenuFragment == null) {
                mTvMenuFragment = new TvMenuFragment();
            }
        } else {
            if (mTvMenuFragment == null) {
                mTvMenuFragment = new TvMenuFragment(true);
            }
        }
        if (mTvMenuFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Adding to android.R.id.content places the menu over the whole activity content
            // rather than inside this fragment's layout.
            transaction.add(android.R.id.content, mTvMenuFragment);
            transaction.commit();
        }
    }
}
