/*
 * Shows a Leanback settings step with rows for changing the PIN, clearing the Watch Next list and
 * toggling start on boot, plus read-only version, client number and MAC rows. The boot flag and
 * the chosen TV app are kept in a private SharedPreferences file named by a string resource.
 * Clicks are dispatched by action id, and the PIN change chains two popups, old PIN then new PIN,
 * before calling the data client once.
 */
package com.dalnebex.androidtv.tv.ui.menu;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.penkitvinput.rich.RichSetupFragment;
import com.dalnebex.androidtv.tv.ui.PinPopup;
import com.dalnebex.medialibrary.R;

import java.util.List;

public class TvSettingsFragment extends GuidedStepSupportFragment {

    @Override
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
        // The step is drawn with no background of its own.
        view.setBackground(null);
        return view;
    }
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(null, null, null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // This is the same preferences file that the click handlers write to.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                getString(com.dalnebex.androidtv.penkitvinput.R.string.settings_file_key), Context.MODE_PRIVATE);

        actions.add(new GuidedAction.Builder(getContext())
                .id(-32)
                .title(com.dalnebex.androidtv.penkitvinput.R.string.changepin)
                .hasNext(false)
                .build());

        actions.add(new GuidedAction.Builder(getContext())
                .id(-36)
                .title(com.dalnebex.androidtv.penkitvinput.R.string.clear_watch_next)
                .build());

        // When the "autostart" key has never been written, the checkbox starts checked.
        actions.add(new GuidedAction.Builder(getContext())
                .id(-33)
                .title(com.dalnebex.androidtv.penkitvinput.R.string.start_on_boot)
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(sharedPreferences.getBoolean("autostart",true))
                .build());
        actions.add(new GuidedAction.Builder(getContext())
                .id(-34)
                .title(com.dalnebex.androidtv.penkitvinput.R.string.version)
                .description("3.73")
                .focusable(false)
                .hasNext(false)
                .build());
        // The client number and the MAC are read once when the rows are built and are not
        // refreshed later.
        actions.add(new GuidedAction.Builder(getContext())
                .id(-35)
                .title(com.dalnebex.androidtv.penkitvinput.R.string.client_no)
                .description(TvDataClient.getInstance(getContext()).getDeviceInfo().ProviderCustomerId.toString())
                .focusable(false)
                .hasNext(false)
                .build());
        actions.add(new GuidedAction.Builder(getContext())
                .id(-38)
                .title(com.dalnebex.androidtv.penkitvinput.R.string.mac)
                .description(TvDataClient.getInstance(getContext()).getMacAddr())
                .focusable(false)
                .hasNext(false)
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Open the setup subfragment
        if(action.getId() == -31)
            add(getFragmentManager(), new RichSetupFragment());

        if(action.getId() == -33) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                    getString(com.dalnebex.androidtv.penkitvinput.R.string.settings_file_key), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stores the checkbox's current checked state, which the same key feeds back into the
            // row the next time the step is built.
            editor.putBoolean("autostart", action.isChecked());
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
        if(action.getId() == -32) {
            PinPopup pinPopup = new PinPopup(getContext());

            // The old PIN is captured by this listener and sent together with the new PIN in a
            // single changePin call; any failure is reported as an incorrect PIN.
            pinPopup.setOnPinEnterListener(pin -> {
                PinPopup newPinPopup = new PinPopup(getContext());

                newPinPopup.setOnPinEnterListener(newPin -> {
                    boolean success = TvDataClient.getInstance(getContext()).changePin(pin, newPin);
                    if (success) {
                        Toast.makeText(getContext(), getString(com.dalnebex.androidtv.penkitvinput.R.string.pin_change_successfully), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), getString(com.dalnebex.androidtv.penkitvinput.R.string.pin_incorrect), Toast.LENGTH_LONG).show();
                    }
                });

                newPinPopup.askPin(com.dalnebex.androidtv.penkitvinput.R.string.pin_new);
            });

            pinPopup.askPin(com.dalnebex.androidtv.penkitvinput.R.string.pin_old);
        }
        if(action.getId() == -36) {
            // The confirmation is shown whatever number of rows the delete removed.
            findAndClearWatchNext(getContext());
            Toast.makeText(getContext(), getString(com.dalnebex.androidtv.penkitvinput.R.string.cleared), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // Saves the chosen sub-action title under "tvapp" and mirrors it into the description of
        // the first row with id -37, if one exists.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                getString(com.dalnebex.androidtv.penkitvinput.R.string.settings_file_key), Context.MODE_PRIVATE).edit();
        editor.putString("tvapp", String.valueOf(action.getTitle()));
        editor.commit();
        List<GuidedAction> actions = getActions();
        for(int i=0; i<actions.size();i++) {
            if (actions.get(i).getId() == -37) {
                actions.get(i).setDescription(String.valueOf(action.getTitle()));
                break;
            }
        }

        // Returning true collapses the expanded sub-actions.
        return true;
    }

    public void findAndClearWatchNext(Context context) {
        final ContentResolver resolver = context.getContentResolver();

        // With a null selection and null arguments, the delete targets every Watch Next row the
        // resolver exposes for this URI.
        resolver.delete(
                TvContractCompat.WatchNextPrograms.CONTENT_URI,
                null,
                null
        );
    }
}
