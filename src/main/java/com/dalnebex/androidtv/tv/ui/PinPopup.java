/*
 * Shows a fresh AlertDialog on each askPin call, with an inflated PIN field; OK reads the field
 * and calls the registered listener, while Cancel only closes the dialog.
 */
package com.dalnebex.androidtv.tv.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.StringRes;

import com.dalnebex.androidtv.penkitvinput.R;

/**
 * Dialog asking for the four-digit PIN; OK hands the entered PIN to the listener.
 */
public class PinPopup {

    public interface OnPinEnterListener {
        void onPinEnter(String pin);
    }

    private final Context mContext;
    private OnPinEnterListener mOnPinEnterListener;

    public PinPopup(Context context) {
        mContext = context;
    }

    public void setOnPinEnterListener(OnPinEnterListener listener) {
        mOnPinEnterListener = listener;
    }

    /**
     * setOnPinEnterListener must be called before the user presses OK, because the button calls
     * the listener directly; the title is a string resource id.
     */
    public void askPin(@StringRes int title) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.pin_popup, null);
        EditText pinText = view.findViewById(R.id.pin_popup_text);
        // The text is passed exactly as typed, including an empty string.
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> mOnPinEnterListener.onPinEnter(pinText.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
