package com.dalnebex.androidtv.tv.ui.menu;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.penkitvinput.rich.PenkiTvAction;
import com.dalnebex.medialibrary.ui.PenkiTvActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main menu over the player, its messages and its invoices.
 */
public class MenuTest extends MenuSteps {

    @Test
    public void entriesOpenTheirStepsAndBackClosesTheInnermostFirst() {
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        TvMenuFragment menu = shown(TvMenuFragment.class);
        // The entries and steps are paired by index, so both must keep the same order and length.
        long[] entries = {PenkiTvAction.ACTION_ID_ACCOUNT_MESSAGES, PenkiTvAction.ACTION_ID_ACCOUNT_INVOICES,
                PenkiTvAction.ACTION_ID_SERVICES, PenkiTvAction.ACTION_ID_SETTINGS};
        List<Class<? extends Fragment>> steps = List.of(MessagesFragment.class, InvoicesFragment.class,
                TvServicesFragment.class, TvSettingsFragment.class);
        for (int i = 0; i < entries.length; i++) {
            click(menu, entries[i]);
            assertNotNull(shown(steps.get(i)));
            // Back here closes only the opened step, which is why the menu must still be visible
            // afterwards.
            back();
            assertNull(shown(steps.get(i)));
            assertTrue(menu.isVisible());
        }
        // This entry starts another activity instead of a step, so the following back closes the
        // menu itself.
        click(menu, PenkiTvAction.ACTION_ID_PENKITV);
        assertEquals(PenkiTvActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        back();
        assertFalse(menu.isVisible());

        // The earlier menu reference is reused, so this relies on the right key showing that same
        // fragment again.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        click(menu, PenkiTvAction.ACTION_ID_FAVORITES);
        assertFalse(menu.isVisible());
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertTrue(received("GET /DataV2/Favorites"));
    }

    @Test
    public void messageShowsItsTextAndLosesTheUnreadMark() {
        MessagesFragment messages = open(PenkiTvAction.ACTION_ID_ACCOUNT_MESSAGES, MessagesFragment.class);
        // The text helper joins title and description with a bar; a hidden icon marks a read
        // message and a visible one an unread message.
        assertEquals("Welcome|2024 March 01, 10:00", text(messages, 3101));
        assertEquals(View.GONE, row(messages, 3101).getIconView().getVisibility());
        assertEquals(View.VISIBLE, row(messages, 3102).getIconView().getVisibility());

        click(messages, 3102);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("New channels", textOf(popup, R.id.subjectTextView));
        assertEquals("Cinema One is now available in the Cinema group.", textOf(popup, R.id.bodyTextView));
        assertEquals(View.GONE, row(messages, 3102).getIconView().getVisibility());
        assertTrue(received("GET /DataV2/Messages/3102"));
    }

    @Test
    public void invoicesShowTheirDetails() {
        InvoicesFragment invoices = open(PenkiTvAction.ACTION_ID_ACCOUNT_INVOICES, InvoicesFragment.class);
        assertEquals("INV-501, 11.98 EUR|2024 February 01", text(invoices, 501));
        // Clicking an invoice fills the description of the row with id 0, found as the last action
        // with that id.
        click(invoices, 502);
        assertEquals("Issued: 2024 March 01\nPay by: 2024 March 15\nNumber: INV-502\nAmount: 11.98 EUR\nPaid: Not paid",
                row(invoices, 0).getDescriptionView().getText().toString());
    }

    @Test
    public void noInvoicesShowTheEmptyNotice() {
        backend.clear("Invoices");
        InvoicesFragment invoices = open(PenkiTvAction.ACTION_ID_ACCOUNT_INVOICES, InvoicesFragment.class);
        // The empty notice has no description, hence the trailing bar.
        assertEquals(activity.getString(R.string.invoices_empty) + "|", text(invoices, 2));
        assertEquals(2, invoices.getActions().size());
    }
}
