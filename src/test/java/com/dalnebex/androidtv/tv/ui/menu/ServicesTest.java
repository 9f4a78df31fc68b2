/*
 * Exercises the services step of the playback activity through the MenuSteps helpers. It covers
 * ordering a channel group behind the PIN, and picking channels for a group that asks the device
 * to choose a fixed number of them. It also covers reaching a locked channel's group from
 * playback, and keeping the step across activity recreation. Each test checks the rows, the toast
 * and the request sent, then whether the player's channel list shows the effect.
 */
package com.dalnebex.androidtv.tv.ui.menu;

import android.os.Looper;
import android.view.KeyEvent;

import com.dalnebex.androidtv.penkitvinput.rich.PenkiTvAction;
import com.dalnebex.androidtv.tv.ui.TvPlaybackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The services step: ordering groups behind the PIN, choosing a group's channels, and the locked
 * channel's way into it.
 */
public class ServicesTest extends MenuSteps {

    /**
     * True only if the player's current channel list holds this ID and marks it available; an ID
     * absent from the list also gives false.
     */
    boolean available(int channelId) {
        return player().getChannels().stream().anyMatch(c -> c.ID == channelId && c.IsAvailable);
    }

    @Test
    public void orderingNeedsTheRightPinAndReloadsThePlayersChannels() {
        TvServicesFragment services = open(PenkiTvAction.ACTION_ID_SERVICES, TvServicesFragment.class);
        assertEquals("Sport (4.99 EUR)|Ordered", text(services, 9002));
        assertEquals("Cinema (6.99 EUR)|", text(services, 9003));
        // A group row takes two clicks before anything is asked.
        click(services, 9003);
        click(services, 9003);
        enterPin("0000");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        // After the refused PIN the row reads Subscribe and no order went out; from this state a
        // single click asks for the PIN again.
        assertEquals("Subscribe|", text(services, 9003));
        assertFalse(received("GET /DataV2/ChannelGroups/OrderChannelGroup?id=9003"));

        click(services, 9003);
        enterPin("1234");
        assertEquals("Subscribed", ShadowToast.getTextOfLatestToast());
        assertTrue(received("GET /DataV2/ChannelGroups/OrderChannelGroup?id=9003"));
        assertEquals("Cinema (6.99 EUR)|Ordered", text(services, 9003));
        // The group is ordered, but the player still holds its old channel list; only closing the
        // services step reloads it, so 1204 turns available after back().
        assertFalse(available(1204));
        back();
        assertNull(shown(TvServicesFragment.class));
        assertTrue(available(1204));
    }

    @Test
    public void groupWithDeviceChannelsFirstAsksForThatManyChannels() {
        TvServicesFragment services = open(PenkiTvAction.ACTION_ID_SERVICES, TvServicesFragment.class);
        // The same two clicks as for ordering, but for this group they lead to a channel choice
        // instead of the PIN.
        click(services, 9004);
        click(services, 9004);
        TvChannelsSelectionFragment choice = shown(TvChannelsSelectionFragment.class);
        assertEquals("Choose channels|Channels to choose: 2", text(choice, 0));
        // Cancel goes back, which closes only the innermost layer.
        click(choice, PenkiTvAction.SUBACTION_ID_BACK);
        assertNull(shown(TvChannelsSelectionFragment.class));
        assertTrue(services.isVisible());
        click(services, 9004);
        click(services, 9004);
        choice = shown(TvChannelsSelectionFragment.class);
        click(choice, 1207);
        // The group asks for two channels, so with one picked the order action stays disabled.
        assertFalse(choice.findActionById(PenkiTvAction.SUBACTION_ID_ORDERGROUP).isEnabled());
        click(choice, 1208);
        // With two picked, the remaining channel 1209 can no longer be chosen.
        assertFalse(choice.findActionById(1209).isEnabled());
        click(choice, PenkiTvAction.SUBACTION_ID_ORDERGROUP);
        enterPin("1234");
        assertTrue(received("GET /DataV2/ChannelGroups/AddChannelsToGroup?id=9004&channels=1207&channels=1208"));
        assertNull(shown(TvChannelsSelectionFragment.class));
        assertTrue(services.isVisible());
        // Only the chosen channels become available; 1209 stays locked although it is in the same
        // group.
        assertTrue(available(1207) && available(1208) && !available(1209));
    }

    @Test
    public void lockedChannelOpensServicesWithItsGroupExpanded() {
        // The previous channel of the first is the last, Choice C, locked in group Choice.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        TvServicesFragment services = shown(TvServicesFragment.class);
        assertEquals(9004, services.getGuidedActionsStylist().getExpandedAction().getId());
        back();
        assertNull(shown(TvServicesFragment.class));
        // Leaving the step does not tune to the locked channel; playback stays on 1201.
        assertEquals(1201, (int) player().getCurrentChannel().ID);
    }

    @Test
    public void servicesStepIsRestoredWhenThePlayerIsRecreated() {
        // A fresh activity with its own controller, since recreate() needs one; six seconds of
        // main-looper time run before the menu is opened.
        ActivityController<TvPlaybackActivity> controller = Robolectric.buildActivity(TvPlaybackActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        open(PenkiTvAction.ACTION_ID_SERVICES, TvServicesFragment.class);
        controller.recreate();
        activity = controller.get();
        idle();
        // After recreation the shown fragment must again be the services step with its group rows
        // filled in.
        assertEquals("Cinema (6.99 EUR)|", text(shown(TvServicesFragment.class), 9003));
    }
}
