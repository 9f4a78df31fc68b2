/*
 * Lets the user pick channels from a group and then order them, in a leanback guided-step screen.
 * The list holds, in order, an info header, a cancel row, a subscribe row that starts disabled,
 * and one checkbox row per channel. Each click on a channel row recounts the checked rows.
 * Reaching the group's DeviceChannelCount enables subscribe and locks the unchecked channels, and
 * dropping below it disables subscribe and unlocks them again. Subscribe passes the group id and
 * the checked ids to the OrderGroupInterface callback from the constructor, while cancel triggers
 * the activity's back handling.
 */
package com.dalnebex.androidtv.tv.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.dalnebex.androidtv.apimodel.Channel;
import com.dalnebex.androidtv.apimodel.Group;
import com.dalnebex.androidtv.penkitvinput.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TvChannelsSelectionFragment extends GuidedStepSupportFragment {
    /**
     * The group being ordered; its ID goes to the callback, and its DeviceChannelCount is the
     * number of channels that must be checked.
     */
    private Group mGroup;
    /**
     * These channels become the checkbox rows; the list is also searched for IsAvailable when rows
     * are unlocked.
     */
    private ArrayList<Channel> mGroupChannels;
    private TvServicesFragment.OrderGroupInterface mOrderGroupInterface;
    
    public TvChannelsSelectionFragment(Group group, ArrayList<Channel> groupChannels, TvServicesFragment.OrderGroupInterface orderGroup) {
        mGroup = group;
        mGroupChannels = groupChannels;
        mOrderGroupInterface = orderGroup;
    }

    @Override
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View v = inflater.inflate(com.dalnebex.medialibrary.R.layout.lb_guidedstep_background, container, false);
        super.collapseSubActions();
        v.setBackground(null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Position 1 is the cancel row, because the header at 0 is not focusable.
        setSelectedActionPosition(1);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // An empty guidance shown in a custom layout leaves the side pane with no title,
        // description, breadcrumb or icon.
        return new GuidanceStylist.Guidance(
                null,
                null,
                null,
                null);
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public int onProvideLayoutId() {
                return R.layout.guidedstep_second_guidance;
            }
        };
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        String description = getResources().getString(R.string.choose_channels_description);
        // The header description is the localized text with the required channel count appended; a
        // count of 3 gives that text followed by 3.
        GuidedAction header = new GuidedAction.Builder(getContext())
                .id(0)
                .title(getResources().getString(R.string.choose_channels))
                .description(description + mGroup.DeviceChannelCount)
                .multilineDescription(true)
                .infoOnly(true)
                .enabled(false)
                .focusable(false)
                .build();
        actions.add(header);

        GuidedAction cancel = new GuidedAction.Builder(getContext())
                .title(getString(R.string.rich_setup_cancel))
                .id(-23L)
                .build();
        actions.add(cancel);

        // Subscribe starts disabled and is enabled only by onGuidedActionClicked once enough
        // channels are checked.
        GuidedAction subscribe = new GuidedAction.Builder(getContext())
                .title(getString(R.string.rich_setup_service_subscribe))
                .id(-22L)
                .enabled(false)
                .focusable(false)
                .build();
        actions.add(subscribe);

        for (Channel channel : mGroupChannels) {
            // Channels marked IsAvailable are shown disabled and unfocusable, so only the other
            // channels can be checked. Row ids are the int values of the channel IDs.
            GuidedAction action =  new GuidedAction.Builder(getContext())
                            .id(channel.ID.intValue())
                            .title(channel.FullName)
                            .description(channel.Description)
                            .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                            .enabled(!channel.IsAvailable)
                            .focusable(!channel.IsAvailable)
                            .build();
            // Every row starts unchecked, so the count after the first click is zero or one.
            action.setChecked(false);
            actions.add(action);
        }

    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == -23L) {
            this.getActivity().onBackPressed();
        }
        else {
            // Only checkbox rows can be checked, so this collects the ids of the selected
            // channels.
            List<Long> selectedChannelIds = getActions().stream().filter(item -> item.isChecked()).map(item -> item.getId()).collect(Collectors.toList());
            if (action.getId() == -22L) {
                mOrderGroupInterface.OrderGroup(mGroup.ID.intValue(), selectedChannelIds);
            }
            else {
                List<GuidedAction> guidedActions = getActions();
                // Worked example: with DeviceChannelCount 3, checking a third channel gives 3 >= 3
                // and takes this branch. Unchecking one of them then gives 2 and takes the else
                // branch.
                if (selectedChannelIds.size() >= mGroup.DeviceChannelCount.intValue()) {
                    // The loop starts at 1 because index 0 is the header; the cancel row is
                    // skipped inside the loop.
                    for (int i=1; i<guidedActions.size(); i++) {
                        if (guidedActions.get(i).getId() == -22L) {
                            guidedActions.get(i).setEnabled(true);
                            guidedActions.get(i).setFocusable(true);
                            notifyActionChanged(i);
                        }
                        else {
                            if (guidedActions.get(i).getId() != -23L) {
                                // Checked rows stay enabled, so the user can still uncheck them
                                // and drop back below the count.
                                if (!guidedActions.get(i).isChecked()) {
                                    guidedActions.get(i).setFocusable(false);
                                    guidedActions.get(i).setEnabled(false);
                                    notifyActionChanged(i);
                                }
                            }
                        }
                    }
                } else {
                    for (int i=1; i<guidedActions.size(); i++) {
                        if (guidedActions.get(i).getId() == -22L) {
                            guidedActions.get(i).setEnabled(false);
                            guidedActions.get(i).setFocusable(false);
                            notifyActionChanged(i);
                        }
                        else {
                            if (guidedActions.get(i).getId() != -23L) {
                                long channelId = guidedActions.get(i).getId();
                                // The channel is matched by int id, the same way the row ids were
                                // built from ID.intValue().
                                Channel channel = mGroupChannels.stream().filter(item -> item.ID.intValue() == channelId).findFirst().orElse(null);
                                // Rows for IsAvailable channels stay disabled, keeping the state
                                // set in onCreateActions. A row is refreshed only when its state
                                // actually changes.
                                if (!channel.IsAvailable) {
                                    if (!guidedActions.get(i).isEnabled()) {
                                        guidedActions.get(i).setFocusable(true);
                                        guidedActions.get(i).setEnabled(true);
                                        notifyActionChanged(i);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    @Override
    public void popBackStackToGuidedStepSupportFragment(Class clazz, int flags) {
        // Delegates unchanged to the leanback implementation.
        super.popBackStackToGuidedStepSupportFragment(clazz, flags);
    }
}
