/*
 * Builds a Leanback guided-step screen for account tasks, with a guidance panel showing the input
 * label, a setup description and a logo. Below the panel it lists three actions: login, invoices
 * and messages. This class only creates the actions and does not react to clicks, so any code
 * keyed to these ids must use the same PenkiTvAction constants.
 */
package com.dalnebex.androidtv.penkitvinput.rich;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.dalnebex.androidtv.penkitvinput.R;

import java.util.List;

public class AccountFragment extends GuidedStepSupportFragment {
    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.rich_input_label);

        String description = getString(R.string.rich_setup_first_step_description);

        // getActivity() is dereferenced directly, so guidance must only be built while the
        // fragment is attached to an activity.
        Drawable icon = getActivity().getDrawable(R.drawable.flexilogo_transparent);

        // The third argument is the breadcrumb, left null so no breadcrumb text appears above the
        // title.
        return new GuidanceStylist.Guidance(title, description, null, icon);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // hasNext(true) marks each action as leading to a further step, so Leanback draws a
        // chevron beside it.
        actions.add(
                new GuidedAction.Builder(getContext())
                        .id(PenkiTvAction.ACTION_ID_ACCOUNT_LOGIN)
                        .title(R.string.login)
                        .hasNext(true)
                        .build());
        actions.add(
                new GuidedAction.Builder(getContext())
                        .id(PenkiTvAction.ACTION_ID_ACCOUNT_INVOICES)
                        .title(R.string.invoices)
                        .hasNext(true)
                        .build());
        actions.add(
                new GuidedAction.Builder(getContext())
                        .id(PenkiTvAction.ACTION_ID_ACCOUNT_MESSAGES)
                        .title(R.string.messages)
                        .hasNext(true)
                        .build());
    }
}
