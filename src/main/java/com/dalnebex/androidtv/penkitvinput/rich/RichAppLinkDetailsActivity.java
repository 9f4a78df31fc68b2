/*
 * Shows a fixed details screen by inflating a layout; it reads no intent data and keeps no state.
 */
package com.dalnebex.androidtv.penkitvinput.rich;

import android.app.Activity;
import android.os.Bundle;

import com.dalnebex.androidtv.penkitvinput.R;

public class RichAppLinkDetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rich_app_link_details_fragment);
    }
}
