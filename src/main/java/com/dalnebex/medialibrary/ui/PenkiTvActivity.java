package com.dalnebex.medialibrary.ui;

import androidx.fragment.app.FragmentActivity;

/**
 * Entry of the video library, opened from the main menu. The library module is not part of this
 * source, so the screen is empty.
 */
public class PenkiTvActivity extends FragmentActivity {
}
