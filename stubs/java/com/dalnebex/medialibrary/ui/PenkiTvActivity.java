/* Stand-in for the video library module (not in this source): the plainest activity that opens. */
package com.dalnebex.medialibrary.ui;

import androidx.fragment.app.FragmentActivity;

/**
 * Entry of the video library, opened from the main menu. The library module is not part of this
 * source, so the screen is empty.
 */
public class PenkiTvActivity extends FragmentActivity {
}
