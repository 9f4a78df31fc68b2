/*
 * Runs the settings step end to end: the info rows, a PIN change that succeeds and one that is
 * refused, clearing the Watch Next rows, and turning off start on boot.
 */
package com.dalnebex.androidtv.tv.ui.menu;

import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;

import com.dalnebex.androidtv.penkitvinput.R;
import com.dalnebex.androidtv.penkitvinput.rich.PenkiTvAction;
import com.dalnebex.androidtv.tv.player.TopChannelsAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The settings step: PIN change, clearing Watch Next, start on boot and the info rows.
 */
public class SettingsTest extends MenuSteps {

    /**
     * Counts every Watch Next row in the TV provider visible to the app; the cursor is closed on
     * return.
     */
    int watchNextRows() {
        try (Cursor cursor = app.getContentResolver().query(TvContract.WatchNextPrograms.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void settingsChangePinClearWatchNextStoreStartOnBootAndShowTheDevice() {
        // Puts one Watch Next row in place first, so clearing later has something to remove.
        new TopChannelsAdapter().addChannel(activity, player().getCurrentChannel());
        assertEquals(1, watchNextRows());
        TvSettingsFragment settings = open(PenkiTvAction.ACTION_ID_SETTINGS, TvSettingsFragment.class);
        assertEquals("Version|3.73", text(settings, PenkiTvAction.ACTION_ID_SETTINGS_VERSION));
        assertEquals("Client number|700100", text(settings, PenkiTvAction.ACTION_ID_SETTINGS_CLIENTNO));
        assertEquals("MAC address|01:23:45:67:89:ab", text(settings, PenkiTvAction.ACTION_ID_SETTINGS_MAC));

        click(settings, PenkiTvAction.ACTION_ID_SETTINGS_PINCHANGE);
        enterPin("1234");
        enterPin("4321");
        assertEquals("PIN changed", ShadowToast.getTextOfLatestToast());
        // The old PIN goes once and the new one twice, as NewPin and ConfirmPin.
        assertTrue(received("GET /AuthNtt/Account/ChangePin?ContractNumber=&OldPin=1234&NewPin=4321&ConfirmPin=4321"));
        // The PIN is now 4321, so a second change that gives 1234 as the old PIN must fail.
        click(settings, PenkiTvAction.ACTION_ID_SETTINGS_PINCHANGE);
        enterPin("1234");
        enterPin("5555");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());

        click(settings, PenkiTvAction.ACTION_ID_SETTINGS_CLEARWATCHNEXT);
        assertEquals(0, watchNextRows());
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());

        click(settings, PenkiTvAction.ACTION_ID_SETTINGS_STARTONBOOT);
        // The default true makes this check fail if the click wrote nothing, so the step must
        // store false explicitly.
        assertFalse(app.getSharedPreferences(app.getString(R.string.settings_file_key), Context.MODE_PRIVATE)
                .getBoolean("autostart", true));
    }
}
