package com.dalnebex.androidtv.tv.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain Dialog with no added behaviour. It re-declares DialogInterface, which Dialog already
 * implements.
 */
public class PenkiAlertDialog extends Dialog implements DialogInterface {
    /**
     * Creates a dialog window that uses the default dialog theme.
     * <p>
     * The supplied {@code context} is used to obtain the window manager and
     * base theme used to present the dialog.
     *
     * @param context the context in which the dialog should run
     */
    public PenkiAlertDialog(Context context) {
        super(context);
    }
}
