/*
 * Runs the app on a simulated television configuration and prints what each screen shows, one
 * screen after another. TestEnv.setUp prepares the back end, client singletons and TV provider,
 * the UI mode is switched to television, and MainActivity is built first. After that, the test
 * builds whichever activity the previous screen asked to start, up to five of them. show and
 * printTexts walk each window's view tree depth first, so texts print in layout order.
 */
package com.dalnebex.androidtv;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.ui.OnboardingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app as its host would, with the back-end and TV provider
 * stand-ins, starting MainActivity and then each activity the app asks for, and prints each
 * screen's visible texts. -Donboarded=true starts as a device that finished onboarding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television")
public class StartExample {

    @Test
    public void start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        TestEnv.setUp(app);
        // The UI mode is set after setUp and before any activity is built, so any check of the UI
        // mode during creation sees a television.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // Only the exact string "true" counts; an absent or different property leaves the
        // onboarding flag unset. commit() writes synchronously, so the flag is stored before
        // MainActivity is built.
        if ("true".equals(System.getProperty("onboarded"))) {
            app.getSharedPreferences(app.getString(R.string.settings_file_key), Context.MODE_PRIVATE)
                    .edit().putBoolean(OnboardingFragment.COMPLETED_ONBOARDING, true).commit();
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity);
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each request is started once.
        // The loop stops at the first null or after five follow-on screens; for example, a
        // MainActivity that opens one screen which opens none prints two screens.
        for (int i = 0; i < 5 && (next = shadowOf(app).getNextStartedActivity()) != null; i++) {
            // The class is loaded from the intent's component name, so this expects explicit
            // intents. The intent itself is passed on so the new activity sees its action, data
            // and extras.
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Lets the player's 500 ms channel switch and the screens' first frames run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            show(activity);
        }
    }

    private static void show(Activity activity) {
        // "(finished)" marks a screen that called finish during setup, such as one that only
        // forwards to another activity.
        System.out.println("== Screen: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so returning here skips
        // the whole hidden subtree.
        if (!view.isShown()) return;
        // Empty texts are left out; TextView subclasses such as buttons print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
