/*
 * Builds a leanback guided-step list of invoices fetched from TvDataClient. Position 0 always
 * holds a disabled, non-focusable title row. It is followed by one expandable row per invoice, or
 * by a single disabled row when no invoices come back. Each invoice row opens into a details row
 * and a cancel entry. Server timestamps are reparsed into a year, month-name and day form for
 * display, and invoices not yet viewed are marked with an icon.
 */
package com.dalnebex.androidtv.tv.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.dalnebex.androidtv.apimodel.Invoice;
import com.dalnebex.androidtv.apimodel.Invoices;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.medialibrary.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvoicesFragment extends GuidedStepSupportFragment {

    private TvDataClient mTvDataClient;

    public InvoicesFragment() {
        // The client instance is looked up once here and reused by every later onCreateActions
        // call.
        mTvDataClient = TvDataClient.getInstance(InvoicesFragment.this.getContext());
    }

    @Override
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
        // Creating the background also collapses any open sub-action list, and clearing the
        // background lets the screen behind show through.
        super.collapseSubActions();
        v.setBackground(null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Position 0 is the disabled title row, so selection starts on the first invoice or, when
        // there are none, on the empty-list row.
        setSelectedActionPosition(1);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        actions.add(new GuidedAction.Builder(getContext())
                .id(1)
                .enabled(false)
                .focusable(false)
                .title(getString(com.dalnebex.androidtv.penkitvinput.R.string.invoices))
                .build());

        Invoices invoices = mTvDataClient.getInvoices();
        // A null response, null Items and an empty array all fall through to the single empty-list
        // row.
        if (invoices != null && invoices.Items != null && invoices.Items.length != 0) {
            for (Invoice invoice : invoices.Items) {
                // A new parser is created for each invoice because the variable is switched to the
                // display pattern inside the try block.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String invoiceDate = "";
                String invoicePayDate = "";
                // Both dates are parsed before either is formatted, so if either string fails to
                // parse, both display strings stay empty and only the stack trace records the
                // error.
                try {
                    Date date = dateFormat.parse(invoice.Date);
                    Date payDate = dateFormat.parse(invoice.ExpireDate);
                    dateFormat = new SimpleDateFormat("yyyy MMMM dd");
                    invoiceDate = dateFormat.format(date);
                    invoicePayDate = dateFormat.format(payDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                List<GuidedAction> invoiceSubActions = new ArrayList<>();
                // The details row is multi-line and not focusable; each labeled field is joined
                // with the platform line separator, so every field shows on its own line.
                invoiceSubActions.add(new GuidedAction.Builder(getContext())
                        .focusable(false)
                        .multilineDescription(true)
                        .description(getString(com.dalnebex.androidtv.penkitvinput.R.string.invoice_create_date) + ": " + invoiceDate + System.getProperty("line.separator") +
                                getString(com.dalnebex.androidtv.penkitvinput.R.string.invoce_pay_date) + ": " + invoicePayDate + System.getProperty("line.separator") +
                                getString(com.dalnebex.androidtv.penkitvinput.R.string.number) + ": " + invoice.Number + System.getProperty("line.separator") +
                                getString(com.dalnebex.androidtv.penkitvinput.R.string.amount) + ": " + invoice.SumText + System.getProperty("line.separator") +
                                getString(com.dalnebex.androidtv.penkitvinput.R.string.amount_paid) + ": " + invoice.PaidText)
                        .build());

                // The cancel entry uses id -23, the same id TvChannelsSelectionFragment gives its
                // cancel action.
                invoiceSubActions.add(new GuidedAction.Builder(getContext())
                        .title(getString(com.dalnebex.androidtv.penkitvinput.R.string.rich_setup_cancel))
                        .id(-23L)
                        .build());

                // The row id is the int value of the invoice ID, and the title joins the number
                // and the sum text. hasNext together with subActions makes the row expand into the
                // details above.
                GuidedAction invoiceAction = new GuidedAction.Builder(getContext())
                        .id(invoice.ID.intValue())
                        .title(invoice.Number + ", " + invoice.SumText)
                        .description(invoiceDate)
                        .hasNext(true)
                        .subActions(invoiceSubActions)
                        .build();

                // Invoices not yet viewed get the new_48 icon; viewed ones get no icon.
                if (!invoice.Viewed) {
                    invoiceAction.setIcon(getResources().getDrawable(com.dalnebex.androidtv.penkitvinput.R.drawable.new_48));
                }

                actions.add(invoiceAction);
            }
        }
        else {
            // Id 2 keeps the empty-list row distinct from the title row, which has id 1.
            actions.add(new GuidedAction.Builder(getContext())
                    .id(2)
                    .enabled(false)
                    .focusable(false)
                    .title(getString(com.dalnebex.androidtv.penkitvinput.R.string.invoices_empty))
                    .build());
        }

    }
}
