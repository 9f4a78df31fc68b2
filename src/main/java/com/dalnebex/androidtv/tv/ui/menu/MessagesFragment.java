/*
 * Lists message summaries from TvDataClient in a leanback guided-step screen and opens a chosen
 * message in a full-screen popup. onCreateActions adds a disabled title row, then one row per
 * message with its creation time reformatted and an icon on unread messages. Clicking a row
 * fetches the full message by the row id, shows its subject and body, and removes the icon from
 * that row.
 */
package com.dalnebex.androidtv.tv.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.dalnebex.androidtv.apimodel.FullMessage;
import com.dalnebex.androidtv.apimodel.Message;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.medialibrary.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessagesFragment extends GuidedStepSupportFragment {

    private TvDataClient mTvDataClient;

    public MessagesFragment() {
        mTvDataClient = TvDataClient.getInstance(MessagesFragment.this.getContext());
    }

    @Override
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
        // Creating the background collapses any open sub-action list, and the cleared background
        // lets the screen behind show through.
        super.collapseSubActions();
        v.setBackground(null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Position 1 skips the disabled title row at 0, so the first message starts selected.
        setSelectedActionPosition(1);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        actions.add(new GuidedAction.Builder(getContext())
                .id(1)
                .enabled(false)
                .focusable(false)
                .title(getString(com.dalnebex.androidtv.penkitvinput.R.string.messages))
                .build());

        for (Message message : mTvDataClient.getMessages()) {
            // Creation times include milliseconds. A new parser is needed for each message because
            // the variable is switched to the display pattern inside the try.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            String createDate = "";
            try {
                Date date = dateFormat.parse(message.CreateDate);
                // The display pattern gives year, full month name, day and then hours and minutes.
                // If parsing fails, the description stays an empty string.
                dateFormat = new SimpleDateFormat("yyyy MMMM dd, HH:mm");
                createDate = dateFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The action id is the int value of the message Id; onGuidedActionClicked later turns
            // it back into the string passed to getMessage.
            GuidedAction messageAction = new GuidedAction.Builder(getContext())
                    .id(message.Id.intValue())
                    .title(message.Subject)
                    .description(createDate)
                    .build();
            if (!message.IsRead) {
                messageAction.setIcon(getResources().getDrawable(com.dalnebex.androidtv.penkitvinput.R.drawable.new_48));
            }
            actions.add(messageAction);
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The action id, a long, is converted to its decimal string to fetch the full message.
        FullMessage message = mTvDataClient.getMessage(String.valueOf(action.getId()));

        LayoutInflater inflater = LayoutInflater.from(MessagesFragment.this.getContext());
        View contentView = inflater.inflate(com.dalnebex.androidtv.penkitvinput.R.layout.message_layout, null);
        TextView subject = contentView.findViewById(com.dalnebex.androidtv.penkitvinput.R.id.subjectTextView);
        subject.setText(message.Subject);

        TextView body = contentView.findViewById(com.dalnebex.androidtv.penkitvinput.R.id.bodyTextView);
        body.setText(message.Body);

        PopupWindow messageWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        messageWindow.setFocusable(true);
        // Making the popup focusable lets it take remote input; it is anchored to its own content
        // view.
        messageWindow.showAsDropDown(contentView);

        // Clearing the icon and notifying the selected position redraws the row without the unread
        // marker. This relies on the clicked row being the selected one.
        action.setIcon(null);
        notifyActionChanged(getSelectedActionPosition());
    }
}
