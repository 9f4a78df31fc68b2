/*
 * Resets the process-wide state that the clients and the TV provider depend on, so every test
 * starts from the same point. setUp has to run before the first TvDataClient.getInstance or
 * NttClient.getInstance call in a test, because it clears their cached instances and points their
 * SERVER_ADDRESS at the penki.server system property. setStatic is the reflective writer for those
 * private static fields, and tests also use it to swap a token or address partway through.
 */
package com.dalnebex.androidtv;

import android.content.Context;
import android.media.tv.TvContract;
import android.provider.Settings;

import com.dalnebex.androidtv.apimodel.NttClient;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.stubs.BackendStandIn;
import com.dalnebex.stubs.TvProviderStandIn;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * Shared test set-up: a fresh back-end stand-in, this device's ANDROID_ID (device key
 * {@link #DEVICE_KEY}, registered in the data file), fresh client singletons pointed at the stand-in
 * and the TV provider stand-in.
 */
public final class TestEnv {
    public static final String DEVICE_KEY = "01:23:45:67:89:ab";

    private TestEnv() {
    }

    public static BackendStandIn setUp(Context context) {
        BackendStandIn backend = BackendStandIn.start();
        // reset follows start, so each setUp begins from the back end's reset data whatever
        // earlier tests changed.
        backend.reset();
        // TvDataClientTest expects the clients to report DEVICE_KEY for this ANDROID_ID, which the
        // back end treats as registered.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        setStatic(TvDataClient.class, "_instance", null);
        // Clearing the cached token makes the next request fetch a new one from the server address
        // set below.
        setStatic(TvDataClient.class, "token", null);
        // If penki.server is not set, null is written as the address.
        setStatic(TvDataClient.class, "SERVER_ADDRESS", System.getProperty("penki.server"));
        setStatic(NttClient.class, "_instance", null);
        setStatic(NttClient.class, "SERVER_ADDRESS", System.getProperty("penki.server"));
        // Registering under TvContract.AUTHORITY routes every TvContract URI query, insert and
        // delete to TvProviderStandIn.
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        return backend;
    }

    /**
     * Works only on static fields, because null is passed as the target object. Any reflective
     * failure, such as a misspelled field name, is rethrown as an unchecked IllegalStateException
     * so callers need no throws clause.
     */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
