/*
 * Shows a Leanback guided step that lists the channel groups from the data client and lets the
 * user subscribe to or unsubscribe from each one behind a PIN. onCreateActions loads mGroups and
 * tvDataClient and builds one expandable row per group, and every click handler depends on those
 * fields, so it must run first. The toggle sub-action either opens a channel-selection fragment or
 * goes straight to the PIN prompt. After a valid PIN the data client is called, the group's
 * IsOrdered is updated in place, the rows are refreshed and hasChanges records whether the ordered
 * state actually flipped.
 */
package com.dalnebex.androidtv.tv.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.Group;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.tv.ui.PinPopup;
import com.dalnebex.medialibrary.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TvServicesFragment extends GuidedStepSupportFragment {
    /**
     * Filled in onCreateActions; the click handlers look groups up here by ID and overwrite
     * IsOrdered in place, so it stays in step with what the server last returned.
     */
    private Group[] mGroups;
    /**
     * The row whose group AccountingId equals mSelectedGroupId, set while the actions are built
     * and expanded once the view exists.
     */
    private GuidedAction selectedAction;
    private TvDataClient tvDataClient;
    /**
     * True only when the last PIN-confirmed request left the group in the requested state; it
     * stays false until such a request succeeds.
     */
    private Boolean hasChanges = false;
    /**
     * Unboxed in onCreateBackgroundView, so it must not be null.
     */
    private Boolean mHideBackground;
    private String mSelectedGroupId;
    /**
     * Set when the channel-selection step is opened and dropped after a successful change.
     */
    private TvChannelsSelectionFragment mTvChannelsSelectionFragment;

    /**
     * For the system's recreation of the step: the plain background and no preselected group.
     */
    public TvServicesFragment() {
        this(Boolean.FALSE, null);
    }

    /**
     * hideBackground picks the lock-screen colour over a transparent background, and
     * selectedGroupId names the group to expand on open, or null for none.
     */
    public TvServicesFragment(Boolean hideBackground, String selectedGroupId) {
        super();
        mHideBackground = hideBackground;
        mSelectedGroupId = selectedGroupId;
    }

    public TvChannelsSelectionFragment getTvChannelsSelectionFragment() {
        return mTvChannelsSelectionFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Expands the group matching the preselected group id, if any
        if (selectedAction != null) {
            super.expandAction(selectedAction, false);
        }
        // Position 1 is the first group row, because position 0 is the disabled, non-focusable
        // header added first in onCreateActions. An expansion selects its own group instead.
        if (selectedAction == null) setSelectedActionPosition(1);
    }

    @Override
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
        // Any expanded group is collapsed whenever the background view is recreated.
        super.collapseSubActions();
        if (mHideBackground) {
            view.setBackgroundResource(com.dalnebex.androidtv.penkitvinput.R.color.channel_lock_background);
        }
        else {
            view.setBackground(null);
        }
        return view;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(null, null, null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Position 0 holds a disabled, non-focusable label row that only titles the list.
        actions.add(new GuidedAction.Builder(getContext()).
                id(1).
                enabled(false).
                focusable(false).
                title(getString(com.dalnebex.androidtv.penkitvinput.R.string.additional_channel_group_label)).
                build());

        tvDataClient = TvDataClient.getInstance(getContext());

        mGroups = tvDataClient.getGroups();

        for (Group group : mGroups) {
            Date date = null;
            try {
                // A string in another format throws ParseException, which leaves date null, so the
                // group is treated as having no dismiss date.
                date = group.MinDismissDate != null ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(group.MinDismissDate) : null;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Free groups are never toggleable, and others only once the dismiss date has passed.
            // For example, a non-free group whose MinDismissDate is still in the future gets a
            // disabled, unfocusable toggle.
            boolean enabled = !group.IsFree && (date == null || new Date().compareTo(date) > 0);

            String title = getString(group.IsOrdered ? com.dalnebex.androidtv.penkitvinput.R.string.rich_setup_service_unsubscribe : com.dalnebex.androidtv.penkitvinput.R.string.rich_setup_service_subscribe);
            // At build time a parsed date is appended as " (from yyyy-MM-dd)" even when it has
            // already passed; updateGroupAction shows it only while it is in the future.
            title += date != null ? " (" + getString(com.dalnebex.androidtv.penkitvinput.R.string.from) + " " + new SimpleDateFormat("yyyy-MM-dd").format(date) + ")" : "";

            // Groups with device channels show a next arrow because clicking them opens channel
            // selection instead of the PIN prompt.
            boolean editEnabled = group.DeviceChannelCount != null && group.DeviceChannelCount > 0;

            // Preselection matches AccountingId, while every other lookup here uses ID.
            boolean isSelectedAction = mSelectedGroupId != null ? mSelectedGroupId.equals(group.AccountingId) : false;

            List<GuidedAction> subActions = new ArrayList<>();
            // The first sub-action only shows the group description and cannot take focus.
            subActions.add(
                    new GuidedAction.Builder(getContext()).
                    focusable(false).
                    multilineDescription(true).
                    description(group.Description).
                    build()
            );
            // The toggle shares group.ID with its parent row; onSubGuidedActionClicked and
            // updateGroupAction find the group through this id.
            subActions.add(new GuidedAction.Builder(getContext()).
                    title(title).
                    id(group.ID).
                    enabled(enabled).
                    focusable(enabled).
                    hasNext(editEnabled).
                    editDescription(getString(com.dalnebex.androidtv.penkitvinput.R.string.enter_pin)).
                    build()
            );
            // Id -23 marks the cancel entry, which onSubGuidedActionClicked handles by collapsing
            // without any request.
            subActions.add(new GuidedAction.Builder(getContext()).
                    title(getString(com.dalnebex.androidtv.penkitvinput.R.string.rich_setup_cancel)).
                    id(-23).
                    build()
            );
            // The parent row shows "Name (Price)" and carries the ordered label as its
            // description.
            GuidedAction action = new GuidedAction.Builder(getContext()).
                    id(group.ID).
                    subActions(subActions).
                    description(group.IsOrdered ? getString(com.dalnebex.androidtv.penkitvinput.R.string.rich_setup_service_ordered) : "").
                    title(group.Name + " (" + group.Price + ")").
                    build();

            // To preselect parent of recently expanded item
            if (isSelectedAction) {
                selectedAction = action;
            }

            actions.add(action);
        }

    }

    @Override
    public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {

    }

    private List<GuidedAction> getChannelsAvailableForGroup() {
        List<GuidedAction> actions = new ArrayList<>();
        actions.add(new GuidedAction.Builder(getContext()).
                title("channelname1").
                id(1).
                enabled(true).
                focusable(true).
                editDescription(getString(com.dalnebex.androidtv.penkitvinput.R.string.enter_pin)).
                build()
        );
        actions.add(new GuidedAction.Builder(getContext()).
                title("channelname2").
                id(2).
                enabled(true).
                focusable(true).
                editDescription(getString(com.dalnebex.androidtv.penkitvinput.R.string.enter_pin)).
                build()
        );
        return actions;
    }

    /**
     * Lets the channel-selection fragment start the PIN flow with the channel ids the user
     * checked.
     */
    interface OrderGroupInterface {
        void OrderGroup(long id, List<Long> checkedGuidedActionIds);
    }

    /**
     * Asks for the PIN, then runs the private overload. A null result (wrong PIN or no matching
     * group) changes nothing. On an effective change the selection step is closed and the rows
     * collapse.
     */
    public void subscribeGroup(long subActionId, List<Long> checkedGuidedActionIds, GuidedAction action) {
        PinPopup pinPopup = new PinPopup(getContext());

        pinPopup.setOnPinEnterListener(pin -> {
            Group group = subscribeGroup(subActionId, checkedGuidedActionIds, pin);
            if (group != null) {
                updateGroupAction(group, action);

                if (hasChanges) {
                    // Clear channels fragment after successful submit
                    if (mTvChannelsSelectionFragment != null) {
                        // The activity's back handling is run while the selection step is open,
                        // then the reference is cleared so later changes skip this branch.
                        getActivity().onBackPressed();
                        mTvChannelsSelectionFragment = null;
                    }

                    super.collapseSubActions();
                }
            }
        });

        pinPopup.askPin(com.dalnebex.androidtv.penkitvinput.R.string.enter_pin);
    }

    private Group subscribeGroup(long subActionId, List<Long> checkedGuidedActionIds, String pin) {
        // The PIN is checked before any lookup, so a wrong PIN makes no subscription call.
        boolean isValid = tvDataClient.validatePin(pin);
        if (!isValid) {
            Toast.makeText(getContext(), getString(com.dalnebex.androidtv.penkitvinput.R.string.pin_incorrect), Toast.LENGTH_SHORT).show();
            return null;
        }

        Group result = null;
        // Only the first group with this ID is handled; if none matches, null is returned.
        for (Group group: mGroups) {
            if (group.ID == subActionId) {
                if (group.IsOrdered) {
                    result = tvDataClient.unsubscribeGroup(subActionId);
                    // For an unsubscribe, success means the server now reports the group as not
                    // ordered.
                    hasChanges = !result.IsOrdered;

                    // Keeping the cached flag current makes the next click take the opposite
                    // branch.
                    group.IsOrdered = result.IsOrdered;

                    if (hasChanges) {
                        Toast.makeText(getContext(), getString(com.dalnebex.androidtv.penkitvinput.R.string.successfully_unsubscribed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    result = tvDataClient.subscribeGroup(subActionId);
                    hasChanges = result.IsOrdered;

                    group.IsOrdered = result.IsOrdered;

                    if (hasChanges) {
                        // Channel ids are sent only after a successful subscription and only on
                        // the channel-selection path; the direct path passes null.
                        if (checkedGuidedActionIds != null) {
                            tvDataClient.addChannelsToGroup(subActionId, checkedGuidedActionIds);
                        }
                        Toast.makeText(getContext(), getString(com.dalnebex.androidtv.penkitvinput.R.string.successfully_subscribed), Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            }
        }
        return result;
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        long subActionId = action.getId();

        // Cancel: returning true collapses the group without contacting the server.
        if (action.getId() == -23) {
            return true;
        }

        // The callback captures the clicked toggle so that updateGroupAction later retitles that
        // same sub-action.
        OrderGroupInterface iface = (long id, List<Long> checkedGuidedActionIds) -> subscribeGroup(id, checkedGuidedActionIds, action);

        for (Group group: mGroups) {
            // Channel selection is offered only for a not-yet-ordered group that has device
            // channels; unsubscribing always goes straight to the PIN prompt.
            if (group.ID == subActionId && group.DeviceChannelCount != null && group.DeviceChannelCount > 0 && !group.IsOrdered) {
                Channel[] allChannels = tvDataClient.getChannels();
                ArrayList<Channel> groupChannels = new ArrayList<>();
                for (Channel channel: allChannels) {
                    // Keeps every channel whose ID appears in group.Channels, in the order
                    // getChannels returns them.
                    if (Arrays.stream(group.Channels).anyMatch(id -> id.equals(channel.ID))) {
                        groupChannels.add(channel);
                    }
                }

                mTvChannelsSelectionFragment = new TvChannelsSelectionFragment(
                        group,
                        groupChannels,
                        iface
                );

                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();

                transaction.add(android.R.id.content, mTvChannelsSelectionFragment);

                transaction.commit();

                // Returning true collapses the group while the selection step is shown.
                return true;
            }
        }
        // Every other case, including an unsubscribe, prompts for the PIN at once with no channel
        // list and leaves the group expanded.
        iface.OrderGroup(subActionId, null);
        return false;
    }

    private void updateGroupAction(Group group, GuidedAction action) {
        // The parent row is found by group.ID and gets the ordered label, while the title and
        // enabled state are set on the toggle passed in, and then the parent row is redrawn.
        List<GuidedAction> actions = getActions();
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getId() == group.ID) {
                actions.get(i).setDescription(group.IsOrdered ? getString(com.dalnebex.androidtv.penkitvinput.R.string.rich_setup_service_ordered) : "");

                Date date = null;
                try {
                    date = group.MinDismissDate != null ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(group.MinDismissDate) : null;
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Here the enabled state depends only on the dismiss date: the toggle is usable
                // when no date is given or the date has passed.
                Boolean enabled = date == null || new Date().compareTo(date) > 0;

                String title = getString(group.IsOrdered ? com.dalnebex.androidtv.penkitvinput.R.string.rich_setup_service_unsubscribe : com.dalnebex.androidtv.penkitvinput.R.string.rich_setup_service_subscribe);
                // The " (from date)" suffix is shown only while the date is still in the future.
                title += date != null && new Date().compareTo(date) < 0 ? " (" + getString(com.dalnebex.androidtv.penkitvinput.R.string.from) + " " + new SimpleDateFormat("yyyy-MM-dd").format(date) + ")" : "";

                action.setTitle(title);
                action.setEnabled(enabled);
                action.setFocusable(enabled);

                notifyActionChanged(i);
            }
        }
    }

    /**
     * Returns the same field as getTvChannelsSelectionFragment.
     */
    public TvChannelsSelectionFragment GetTvChannelsSelectionFragment() {
        return mTvChannelsSelectionFragment;
    }

    /**
     * Reports the outcome of the most recent PIN-confirmed request, for callers deciding whether
     * data must be reloaded.
     */
    public boolean hasChanges() {
        return hasChanges;
    }
}
