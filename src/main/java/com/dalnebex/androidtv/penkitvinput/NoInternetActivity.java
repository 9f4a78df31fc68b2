/*
 * Screen shown while the device is offline, with two click handlers: one rechecks connectivity and
 * returns to MainActivity, the other opens system settings.
 */
package com.dalnebex.androidtv.penkitvinput;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.dalnebex.androidtv.MainActivity;
import com.dalnebex.androidtv.penkitvinput.Helper.Util;

public class NoInternetActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_internet);
    }

    public void onClickTryAgainBtn(View view)
    {
        if(Util.isInternetAvailable(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes any activities above an existing MainActivity instead of stacking a
            // new copy; when still offline the user stays here and gets a toast.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
    }

    public void onClickNetworkSettingsBtn(View view)
    {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}
