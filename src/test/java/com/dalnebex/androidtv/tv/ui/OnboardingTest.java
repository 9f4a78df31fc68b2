/*
 * Drives the onboarding activity under Robolectric and checks two things: the page titles it shows
 * and the requests recorded by the back end that TestEnv sets up. Each device is simulated by
 * writing a new Android ID and clearing the client's stored device id before a fresh activity is
 * built, so the activity takes the new ID as its device. The first test goes through welcome,
 * registration with a device picked from a table, the PIN change, the scanning wait and finish. It
 * moves the wait along by running the fragment's wait task by hand. The second test checks that
 * destroying the activity during the wait freezes its progress bar. Every step idles the main
 * looper for five seconds so that posted work and back-end replies are handled before the
 * assertions run.
 */
package com.dalnebex.androidtv.tv.ui;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnebex.androidtv.MainActivity;
import com.dalnebex.androidtv.TestEnv;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.stubs.BackendStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The onboarding pages: registration, PIN change, the scanning wait and finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television")
public class OnboardingTest {
    private Application app;
    /**
     * Records each request the app sends; assertReceived searches it by substring.
     */
    private BackendStandIn backend;
    private OnboardingActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        backend = TestEnv.setUp(app);
    }

    /**
     * Sets the Android ID, then clears the client's cached device id so the key is taken from the
     * new ID. It then builds the activity with setup, which runs create through resume, and lets
     * it settle.
     */
    private void newDevice(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        TvDataClient.getInstance(app).setDeviceId(null);
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        idle();
    }

    /**
     * Robolectric's main looper is paused, so posted and delayed tasks run only when its clock is
     * advanced; this runs everything due within the next five seconds.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * The leanback page indicator's click moves the onboarding on; the idle lets any request
     * started by the page change finish first.
     */
    private void next() {
        activity.findViewById(androidx.leanback.R.id.page_indicator).performClick();
        idle();
    }

    private void assertPage(int title) {
        assertEquals(app.getString(title), ((TextView) activity.findViewById(androidx.leanback.R.id.title)).getText().toString());
    }

    /**
     * The failure message is the full list of received requests, so a mismatch shows what was
     * actually sent.
     */
    private void assertReceived(String part) {
        assertTrue(backend.received().toString(), backend.received().stream().anyMatch(r -> r.contains(part)));
    }

    @Test
    public void onboardingRegistersChangesPinAndFinishes() {
        // Device aa goes from welcome straight to the PIN page. Its registration carries the
        // Android ID split into colon-separated pairs: aa0000000000 becomes aa:00:00:00:00:00.
        newDevice("aa0000000000");
        assertPage(R.string.onboarding_title_welcome);
        next();
        assertReceived("targetId=3&deviceKey=aa:00:00:00:00:00");
        assertPage(R.string.onboarding_title_pin);

        // Device bb gets the registration page instead. Clicking the first cell of the table's
        // second row registers it with an oldDeviceKey added to the request, and a token is then
        // stored in the client.
        newDevice("bb0000000000");
        next();
        assertPage(R.string.onboarding_title_registration);
        TableLayout table = activity.findViewById(R.id.deviceTable);
        assertEquals(3, table.getChildCount());
        ((TableRow) table.getChildAt(1)).getChildAt(0).performClick();
        idle();
        assertReceived("targetId=2&deviceKey=bb:00:00:00:00:00&model=robolectric&oldDeviceKey=02:00:00:00:00:02");
        assertNotNull(TvDataClient.getInstance(app).getToken());
        assertPage(R.string.onboarding_title_pin);

        // The four pickers are set to 0, 4, 2, 7, and clicking the last one submits. The request
        // carries old PIN 1234 and the new PIN 0427 twice.
        int[] pickers = {R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3, R.id.numberPicker4};
        for (int i = 0; i < 4; i++) {
            ((NumberPicker) activity.findViewById(pickers[i])).setValue(new int[] {0, 4, 2, 7}[i]);
        }
        activity.findViewById(R.id.numberPicker4).performClick();
        idle();
        assertReceived("OldPin=1234&NewPin=0427&ConfirmPin=0427");
        assertPage(R.string.be_patient);

        // On the wait page the indicator does not advance; only the wait task moves the page on.
        next();
        assertPage(R.string.be_patient);
        OnboardingFragment fragment = (OnboardingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.onboardingFragment);
        // WaitTimerTask is an inner class, so it is created on the fragment instance. Running it
        // 61 times (i from 0 to 60) reaches the finish page without any real time passing.
        OnboardingFragment.WaitTimerTask wait = fragment.new WaitTimerTask();
        for (int i = 0; i <= 60; i++) {
            wait.run();
        }
        idle();
        assertPage(R.string.onboarding_title_finish);

        // Finishing sets the completed flag in the settings file and starts MainActivity, which
        // Robolectric records instead of launching.
        activity.findViewById(androidx.leanback.R.id.button_start).performClick();
        assertTrue(app.getSharedPreferences(app.getString(R.string.settings_file_key), 0).getBoolean(OnboardingFragment.COMPLETED_ONBOARDING, false));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Device aa skips registration. Clicking the fourth picker with its default values submits the
     * PIN and reaches the wait page.
     */
    @Test
    public void leavingDuringTheScanningWaitStopsItsTimer() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aa0000000000");
        TvDataClient.getInstance(app).setDeviceId(null);
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        activity = controller.get();
        idle();
        next();
        activity.findViewById(R.id.numberPicker4).performClick();
        idle();
        assertPage(R.string.be_patient);
        ProgressBar progress = activity.findViewById(R.id.progressBar);

        // After destroy the test sleeps in real time, because looper idling would not move a timer
        // running on wall-clock time. The first 200 ms lets a tick already in flight land; the
        // progress must then stay the same for 2.5 s.
        controller.pause().stop().destroy();
        Thread.sleep(200);
        int seen = progress.getProgress();
        Thread.sleep(2500);
        assertEquals(seen, progress.getProgress());
    }
}
