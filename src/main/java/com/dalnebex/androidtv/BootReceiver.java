package com.dalnebex.androidtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalnebex.androidtv.penkitvinput.R;

/**
 * Receives BOOT_COMPLETED and starts MainActivity while the "autostart" setting (start on boot,
 * default on) is set.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        if (sharedPref.getBoolean("autostart", true)) {
            Intent start = new Intent(context, MainActivity.class);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start);
        }
    }
}
