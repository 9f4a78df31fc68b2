package com.dalnebex.androidtv.tv.ui.menu;

import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.dalnebex.androidtv.TestEnv;
import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.tv.ui.TvPlaybackActivity;
import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;
import com.dalnebex.stubs.BackendStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the player on a television and drives its main menu steps as a user would: keys, clicks
 * on the steps' rows and PIN entry in the PIN popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television")
public abstract class MenuSteps {
    Application app;
    BackendStandIn backend;
    TvPlaybackActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        backend = TestEnv.setUp(app);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        activity = Robolectric.buildActivity(TvPlaybackActivity.class).setup().get();
        // Lets the channel switch run and the controls overlay hide, as keys go to it while it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    TvPlaybackFragment player() {
        return shown(TvPlaybackFragment.class);
    }

    void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    void back() {
        activity.onBackPressed();
        idle();
    }

    /** The visible fragment of this type, or null. */
    <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
        }
        return null;
    }

    /** Opens the main menu with the right key and one of its entries. */
    <T extends GuidedStepSupportFragment> T open(long entry, Class<T> step) {
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        click(shown(TvMenuFragment.class), entry);
        return shown(step);
    }

    /**
     * The row of the action with this id: among the expanded action's sub-actions first, then the
     * last such action (a title row may share its id).
     */
    static GuidedActionsStylist.ViewHolder row(GuidedStepSupportFragment step, long id) {
        GuidedActionsStylist stylist = step.getGuidedActionsStylist();
        GuidedAction expanded = stylist.getExpandedAction();
        List<GuidedAction> subActions = expanded == null ? null : expanded.getSubActions();
        for (int i = 0; subActions != null && i < subActions.size(); i++) {
            if (subActions.get(i).getId() == id) {
                return (GuidedActionsStylist.ViewHolder) stylist.getSubActionsGridView().findViewHolderForAdapterPosition(i);
            }
        }
        int position = step.getActions().size() - 1;
        while (step.getActions().get(position).getId() != id) position--;
        return (GuidedActionsStylist.ViewHolder) stylist.getActionsGridView().findViewHolderForAdapterPosition(position);
    }

    static String text(GuidedStepSupportFragment step, long id) {
        GuidedActionsStylist.ViewHolder row = row(step, id);
        return row.getTitleView().getText() + "|" + row.getDescriptionView().getText();
    }

    /** Selects the row as the remote's arrows would and clicks it. */
    static void click(GuidedStepSupportFragment step, long id) {
        GuidedActionsStylist.ViewHolder row = row(step, id);
        if (!row.isSubAction()) step.setSelectedActionPosition(row.getAdapterPosition());
        idle();
        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Types the PIN into the latest PIN popup and confirms it. */
    static void enterPin(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pin_popup_text)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Whether the back end got this request (the app's paths vary in case). */
    boolean received(String request) {
        return backend.received().stream().anyMatch(request::equalsIgnoreCase);
    }

    static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
