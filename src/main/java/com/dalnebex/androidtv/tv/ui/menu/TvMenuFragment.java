/*
 * Shows the main menu as a leanback guided-step screen and opens its sub-screens on top of the
 * activity content. Each constructor creates one instance each of the services, settings, messages
 * and invoices fragments, and clicks add those same instances to android.R.id.content. The
 * watch-later entry appears only when a playback fragment is given, and the video-library entry
 * only when the menu is not in mobile mode. hideSubSubMenu closes the channel-selection step
 * inside services, hideSubMenu removes whichever sub-screens are visible, and hasChanges reports
 * the services fragment's pending state.
 */
package com.dalnebex.androidtv.tv.ui.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.dalnebex.androidtv.tv.ui.TvPlaybackFragment;
import com.dalnebex.medialibrary.R;
import com.dalnebex.medialibrary.ui.PenkiTvActivity;

import java.util.List;

public class TvMenuFragment extends GuidedStepSupportFragment {
    /**
     * This field decides whether the watch-later entry is built, and it is used when that entry is
     * clicked.
     */
    private TvPlaybackFragment mTvPlaybackFragment;
    private TvServicesFragment servicesFragment;
    private TvSettingsFragment settingsFragment;
    private MessagesFragment messagesFragment;
    private InvoicesFragment invoicesFragment;
    /**
     * Defaults to false, so only the Boolean constructor can hide the video-library entry.
     */
    private Boolean mIsMobile = false;

    /**
     * With no playback fragment and mobile mode off, the menu lists messages, video library,
     * invoices, services and settings.
     */
    public TvMenuFragment() {
        servicesFragment = new TvServicesFragment(Boolean.FALSE, null);
        settingsFragment = new TvSettingsFragment();
        messagesFragment = new MessagesFragment();
        invoicesFragment = new InvoicesFragment();
    }

    /**
     * Only this constructor sets mTvPlaybackFragment; the watch-later entry (-80) is listed only with it.
     */
    public TvMenuFragment(TvPlaybackFragment tvPlaybackFragment) {
        servicesFragment = new TvServicesFragment(Boolean.FALSE, null);
        settingsFragment = new TvSettingsFragment();
        messagesFragment = new MessagesFragment();
        invoicesFragment = new InvoicesFragment();

        mTvPlaybackFragment = tvPlaybackFragment;
    }

    /**
     * When isMobile is true, the video-library entry is left out of the menu.
     */
    public TvMenuFragment(Boolean isMobile) {
        servicesFragment = new TvServicesFragment(false, null);
        settingsFragment = new TvSettingsFragment();
        messagesFragment = new MessagesFragment();
        invoicesFragment = new InvoicesFragment();

        mIsMobile = isMobile;
    }

    @Override
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
        // Clearing the background keeps the content behind the menu visible.
        v.setBackground(null);
        return v;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Empty guidance, so the menu shows no title, description, breadcrumb or icon.
        return new GuidanceStylist.Guidance(
                null,
                null,
                null,
                null /* Drawable icon */);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Entries are added in the order messages, watch later, video library, invoices, services,
        // settings, with watch later and video library conditional. Their negative ids are the
        // values matched in onGuidedActionClicked.
        GuidedAction messages = new GuidedAction.Builder(getContext())
                .id(-53L)
                .title(com.dalnebex.androidtv.penkitvinput.R.string.messages)
                .hasNext(true)
                .build();
        actions.add(messages);

        if (mTvPlaybackFragment != null) {
            GuidedAction watchLater = new GuidedAction.Builder(getContext())
                    .id(-80L)
                    .title(com.dalnebex.androidtv.penkitvinput.R.string.watch_later)
                    .hasNext(false)
                    .build();
            actions.add(watchLater);
        }

        if (!mIsMobile){
            GuidedAction videoLibrary = new GuidedAction.Builder(getContext())
                    .id(-60L)
                    .title(com.dalnebex.androidtv.penkitvinput.R.string.menu_penkitv_video_library)
                    .hasNext(false)
                    .build();
            actions.add(videoLibrary);
        }

        GuidedAction invoices = new GuidedAction.Builder(getContext())
                .id(-52L)
                .title(com.dalnebex.androidtv.penkitvinput.R.string.invoices)
                .hasNext(true)
                .build();
        actions.add(invoices);

        GuidedAction services = new GuidedAction.Builder(getContext())
                .id(-20L)
                .title(com.dalnebex.androidtv.penkitvinput.R.string.menu_additional_services)
                .hasNext(true)
                .build();
        actions.add(services);

        GuidedAction action = new GuidedAction.Builder(getContext())
                .id(-30L)
                .title(R.string.menu_settings)
                .hasNext(true)
                .build();
        actions.add(action);
    }

    /**
     * Returns true only when the services screen and its channel-selection step are both visible.
     * In that case the step is removed, focus returns to the services view and the transaction is
     * committed. Otherwise the transaction that was begun is left uncommitted and false is
     * returned.
     */
    public Boolean hideSubSubMenu() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = null;
        if (fragmentManager != null){
            fragmentTransaction = fragmentManager.beginTransaction();
        }

        if (servicesFragment.isVisible() &&
                servicesFragment.getTvChannelsSelectionFragment() != null &&
                servicesFragment.getTvChannelsSelectionFragment().isVisible()) {
            fragmentTransaction.remove(servicesFragment.getTvChannelsSelectionFragment());
            servicesFragment.getView().requestFocus();
            if (fragmentTransaction != null) {
                fragmentTransaction.commit();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes each of the four sub-screens that is currently visible in a single transaction and
     * returns whether any was removed. When none is visible, the empty transaction is still
     * committed.
     */
    public Boolean hideSubMenu() {
        Boolean hasChanges = false;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = null;
        if (fragmentManager != null){
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        if (servicesFragment.isVisible()) {
            fragmentTransaction.remove(servicesFragment);
            hasChanges = true;
        }
        if (settingsFragment.isVisible()) {
            fragmentTransaction.remove(settingsFragment);
            hasChanges = true;
        }
        if (messagesFragment.isVisible()) {
            fragmentTransaction.remove(messagesFragment);
            hasChanges = true;
        }
        if (invoicesFragment.isVisible()) {
            fragmentTransaction.remove(invoicesFragment);
            hasChanges = true;
        }
        if (fragmentTransaction != null) {
            fragmentTransaction.commit();
        }

        return hasChanges;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The ids are distinct, so at most one of these checks matches per click.
        if (action.getId() == -53L) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The sub-screen is added, not replaced, so the menu stays underneath until
            // hideSubMenu removes the sub-screen again.
            fragmentTransaction.add(android.R.id.content, messagesFragment);
            fragmentTransaction.commit();
        }

        if (action.getId() == -80L) {
            // This runs only when the watch-later entry exists, which requires the playback
            // fragment. The menu is hidden before the favorites view opens.
            mTvPlaybackFragment.hideMainMenu();
            mTvPlaybackFragment.showEpgFavoritesView();
        }

        if (action.getId() == -52L) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, invoicesFragment);
            fragmentTransaction.commit();
        }

        if (action.getId() == -20L) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, servicesFragment);
            fragmentTransaction.commit();
        }

        if (action.getId() == -30L) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, settingsFragment);
            fragmentTransaction.commit();
        }

        if (action.getId() == -60L) {
            // The video-library entry starts a separate activity instead of adding a fragment.
            startActivity(new Intent(this.getContext(), PenkiTvActivity.class));
        }
    }

    /**
     * Pending changes are tracked only by the services fragment; the other sub-screens are not
     * consulted.
     */
    public boolean hasChanges() {
        return servicesFragment.hasChanges();
    }
}
