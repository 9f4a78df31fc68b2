package com.dalnebex.androidtv.penkitvinput.Helper;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Small helpers shared by the app's screens.
 */
public class Util {

    /**
     * True when the system has an active (default) network.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetwork() != null;
    }
}
