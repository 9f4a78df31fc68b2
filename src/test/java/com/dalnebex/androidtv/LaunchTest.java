/*
 * Drives MainActivity, BootReceiver and NoInternetActivity under Robolectric and checks which
 * activity each one starts. Connectivity comes from the shadow ConnectivityManager and settings
 * from the same preferences file the app reads, so each test sets both before acting.
 */
package com.dalnebex.androidtv;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.dalnebex.androidtv.penkitvinput.NoInternetActivity;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.model.AppLinkHelper;
import com.dalnebex.androidtv.tv.ui.OnboardingActivity;
import com.dalnebex.androidtv.tv.ui.OnboardingFragment;
import com.dalnebex.androidtv.tv.ui.TvPlaybackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launcher routing, start on boot and the no-internet screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestEnv.setUp(app);
        // Mode 0 is MODE_PRIVATE, the same file and mode the launcher and the boot receiver open.
        prefs = app.getSharedPreferences(app.getString(R.string.settings_file_key), 0);
    }

    private void setOnline(boolean online) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(online);
    }

    private Intent launch(Intent intent) {
        // setup() runs create, start and resume; because MainActivity starts one activity and
        // finishes, the next started intent is its routing decision.
        return shadowOf(Robolectric.buildActivity(MainActivity.class, intent).setup().get()).getNextStartedActivity();
    }

    @Test
    public void launcherRoutesAndPassesAppLinks() {
        // Offline wins even though onboarding is not done, because the internet check comes first.
        // Online with the flag unset, its default of false leads to onboarding.
        setOnline(false);
        assertEquals(NoInternetActivity.class.getName(), launch(null).getComponent().getClassName());
        setOnline(true);
        assertEquals(OnboardingActivity.class.getName(), launch(null).getComponent().getClassName());

        // commit writes synchronously, so the next launch already sees onboarding as completed.
        prefs.edit().putBoolean(OnboardingFragment.COMPLETED_ONBOARDING, true).commit();
        Intent player = launch(new Intent(Intent.ACTION_VIEW, AppLinkHelper.buildPlaybackUri(1202, "998765002", 5000)));
        assertEquals(TvPlaybackActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1202L, player.getLongExtra("Channel", 0));
        assertEquals(998765002L, player.getLongExtra("TvShowId", 0));
        assertEquals(5000L, player.getLongExtra("Position", 0));
    }

    @Test
    public void bootStartsAppOnlyWithAutostart() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast; with autostart unset, its default of true
        // starts MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putBoolean("autostart", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes what it returns, so only the second broadcast is checked
        // here.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noInternetScreenRetriesAndOpensSettings() {
        setOnline(false);
        NoInternetActivity activity = Robolectric.buildActivity(NoInternetActivity.class).setup().get();
        // Try again while offline only shows the toast and starts nothing.
        activity.findViewById(R.id.tryAgainButton).performClick();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.networkSettingsButton).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        setOnline(true);
        activity.findViewById(R.id.tryAgainButton).performClick();
        // Once online, try again routes through MainActivity and closes the no-internet screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
