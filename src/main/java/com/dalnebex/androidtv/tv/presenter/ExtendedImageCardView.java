package com.dalnebex.androidtv.tv.presenter;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.leanback.widget.ImageCardView;

/**
 * Image card that also shows the current show's text and a progress bar under the image.
 */
public class ExtendedImageCardView extends ImageCardView {
    private final ProgressBar mProgressBar;

    public ExtendedImageCardView(Context context) {
        super(context);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setVisibility(View.GONE);
        addView(mProgressBar);
    }

    /**
     * Also sizes the progress bar to the image width.
     */
    @Override
    public void setMainImageDimensions(int width, int height) {
        super.setMainImageDimensions(width, height);
        mProgressBar.setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }

    public void setEpgViewText(String text) {
        setContentText(text);
    }

    public void setProgress(long elapsed, long total) {
        mProgressBar.setMax((int) total);
        mProgressBar.setProgress((int) elapsed);
        mProgressBar.setVisibility(View.VISIBLE);
    }
}
