/*
 * Runs a five-page first-run flow on leanback's onboarding fragment: welcome, device registration,
 * PIN change, a timed wait and finish. The page index drives everything. The title, description
 * and image arrays are read by page, onPageChanged switches the overlay views and runs each page's
 * work, and moveToNextPage blocks leaving registration until a token exists and the wait page
 * until a timer has counted sixty one-second ticks. Registration either reuses an existing token,
 * registers keyless devices directly, or lists devices as radio buttons that register when
 * pressed. Finishing stores a completion flag in shared preferences and starts the main activity.
 */
package com.dalnebex.androidtv.tv.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.leanback.app.OnboardingSupportFragment;

import com.dalnebex.androidtv.MainActivity;
import com.dalnebex.androidtv.apimodel.Device;
import com.dalnebex.androidtv.apimodel.TvDataClient;
import com.dalnebex.androidtv.penkitvinput.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles the onboarding process for first time users
 */
public class OnboardingFragment extends OnboardingSupportFragment {
    /**
     * Key of the boolean that onFinishFragment writes as true to the settings file.
     */
    public static final String COMPLETED_ONBOARDING = "completed_onboarding";

    /**
     * Page indexes must match positions in pageTitles, pageDescriptions and pageImages, because
     * each array is read by page number.
     */
    private static final int PAGE_WELCOME = 0;
    private static final int PAGE_REGISTRATION = 1;
    private static final int PAGE_PIN = 2;
    private static final int PAGE_CHANNEL_SCANING = 3;
    private static final int PAGE_FINISH = 4;

    /**
     * The length of this array is the page count, so a new page needs an entry in all three
     * arrays, in the same order.
     */
    private static final int[] pageTitles =
            {
                    R.string.onboarding_title_welcome,
                    R.string.onboarding_title_registration,
                    R.string.onboarding_title_pin,
                    R.string.be_patient,
                    R.string.onboarding_title_finish,
            };

    private static final int[] pageDescriptions =
            {
                    R.string.onboarding_description_welcome,
                    R.string.onboarding_description_registration,
                    R.string.onboarding_description_pin,
                    R.string.be_patient_description,
                    R.string.onboarding_description_finish
            };

    /**
     * Each drawable is cast to AnimationDrawable and started when shown, so every entry must be an
     * animation drawable or the cast throws.
     */
    private final int[] pageImages =
            {
                R.drawable.welcome,
                R.drawable.tv_animation_b,
                R.drawable.tv_animation_b,
                R.drawable.tv_animation_c,
                R.drawable.rocket
            };

    /**
     * A page change plays a fade-out and then a fade-in, so the image swap takes about twice this
     * duration.
     */
    private static final long ANIMATION_DURATION = 500; // msec

    private Animator mContentAnimator;

    private ImageView mContentView;

    private ProgressBar mProgress;

    private LinearLayout mPinLayout;

    private Timer mTimer;

    /**
     * Counts the wait timer's ticks, one per second, from 0 up to 60; it also drives the progress
     * bar.
     */
    private int timerSeconds = 0;

    /**
     * Set once a token is obtained; until then moveToNextPage keeps the user on the registration
     * page.
     */
    private Boolean isRegistrationCompleted = false;

    /**
     * Set by WaitTimerTask after 60 ticks; until then the wait page cannot be left.
     */
    private Boolean isDelayTaskCompleted = false;

    private ScrollView deviceListScrollView;

    private TvDataClient tvDataClient;

    /**
     * Each picker holds one PIN digit from 0 to 9, read left to right.
     */
    private NumberPicker num1;
    private NumberPicker num2;
    private NumberPicker num3;
    private NumberPicker num4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The logo must be set before super builds the view for it to be shown.
        setLogoResourceId(R.drawable.flexilogo_transparent);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scanning wait ends with the fragment, so it never reaches a detached fragment.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    protected void onFinishFragment() {
        super.onFinishFragment();
        // commit writes synchronously, so the flag is stored before this activity finishes and the
        // main activity starts.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(COMPLETED_ONBOARDING, true);
        editor.commit();
        getActivity().finish();
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected int getPageCount() {
        return pageTitles.length;
    }

    @Override
    protected String getPageTitle(int pageIndex) {
        return getString(pageTitles[pageIndex]);
    }

    @Override
    protected String getPageDescription(int pageIndex) {
        return getString(pageDescriptions[pageIndex]);
    }

    @Override
    protected View onCreateForegroundView(LayoutInflater inflater, ViewGroup container) {
        // Returning null means the pages have no foreground overlay.
        return null;
    }

    @Override
    protected View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
        View view = new View(getActivity());
        view.setBackgroundColor(getResources().getColor(R.color.fastlane_background));
        return view;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        // These views belong to the activity layout, not to the fragment's own view, so they are
        // found through getActivity().
        mProgress = getActivity().findViewById(R.id.progressBar);
        deviceListScrollView = getActivity().findViewById(androidx.preference.R.id.scrollView);
        mPinLayout = getActivity().findViewById(R.id.pinLayout);

        // Shared by the pickers so that the focused digit is highlighted and the others fall back
        // to the page background.
        View.OnFocusChangeListener colorFocus = (v, hasFocus) -> {
            if (hasFocus) {
                v.setBackgroundColor(getResources().getColor(com.dalnebex.medialibrary.R.color.side_panel_header_background));
            } else {
                v.setBackgroundColor(getResources().getColor(R.color.fastlane_background));
            }
        };

        View.OnClickListener goNext = (v) -> {
            moveToNextPage();
        };

        num1 = mPinLayout.findViewById(R.id.numberPicker1);
        num1.setMinValue(0);
        num1.setMaxValue(9);
        num1.setOnFocusChangeListener(colorFocus);
        num1.setFocusable(true);
        // Pressing a picker moves focus to the next one; only the last picker submits the PIN.
        num1.setOnClickListener((v) -> { num2.requestFocus(); });

        num2 = mPinLayout.findViewById(R.id.numberPicker2);
        num2.setMinValue(0);
        num2.setMaxValue(9);
        num2.setOnFocusChangeListener(colorFocus);
        num2.setFocusable(true);
        num2.setOnClickListener((v) -> { num3.requestFocus(); });

        num3 = mPinLayout.findViewById(R.id.numberPicker3);
        num3.setMinValue(0);
        num3.setMaxValue(9);
        num3.setFocusable(true);
        num3.setOnFocusChangeListener(colorFocus);
        num3.setOnClickListener((v) -> { num4.requestFocus(); });

        num4 = mPinLayout.findViewById(R.id.numberPicker4);
        num4.setMinValue(0);
        num4.setMaxValue(9);
        num4.setFocusable(true);
        num4.setOnFocusChangeListener(colorFocus);
        num4.setOnClickListener((v) -> {
            // The leading empty string makes this concatenation rather than addition: digits 0, 4,
            // 2, 7 give "0427", not 13.
            String newPin = "" + num1.getValue() + num2.getValue() + num3.getValue() + num4.getValue();
            // A failed change only shows an error toast; the flow still advances either way.
            if (!tvDataClient.changePin("1234", newPin)) {
                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
            goNext.onClick(null);
        });

        mContentView = new ImageView(getActivity());
        mContentView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Padding is in pixels: 32 above and below, none at the sides.
        mContentView.setPadding(0, 32, 0, 32);
        return mContentView;
    }

    /**
     * Resets every overlay to hidden with the image visible, then lets the page enable its own
     * view. Welcome and finish show only the image, and the wait page shows the progress bar over
     * the image.
     */
    private void setViewsVisible(int viewIndex) {
        deviceListScrollView.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
        mPinLayout.setVisibility(View.INVISIBLE);
        mContentView.setVisibility(View.VISIBLE);
        switch (viewIndex) {
            case PAGE_REGISTRATION:
                deviceListScrollView.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.INVISIBLE);
                break;
            case PAGE_PIN:
                mContentView.setVisibility(View.INVISIBLE);
                mPinLayout.setVisibility(View.VISIBLE);
                break;
            case PAGE_CHANNEL_SCANING:
                mProgress.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void moveToNextPage() {
        if (getCurrentPageIndex() == PAGE_CHANNEL_SCANING && !isDelayTaskCompleted) {
            return;
        }

        // On registration without a token, focus goes back to the device list instead of
        // advancing.
        if (getCurrentPageIndex() == PAGE_REGISTRATION && !isRegistrationCompleted) {
            if (getCurrentPageIndex() == PAGE_REGISTRATION) {
                deviceListScrollView.requestFocus();
            }
            return;
        } else {
            // super changes the page index, which leads to onPageChanged for the new page.
            super.moveToNextPage();
        }
    }

    @Override
    protected void onPageChanged(int newPage, int previousPage) {

        // Visibility is set first so that the page-specific work below runs against the right
        // views.
        setViewsVisible(newPage);
        if (newPage == PAGE_REGISTRATION) {
            // tvDataClient is first assigned here; the PIN picker's click handler uses it.
            tvDataClient = TvDataClient.getInstance(getContext());
            // With a token already present, the page is skipped in the direction of travel: from
            // welcome it moves on to the PIN page, and from the PIN page it moves back to welcome.
            if (tvDataClient.getToken() != null) {
                isRegistrationCompleted = true;
                if (previousPage == PAGE_WELCOME) {
                    moveToNextPage();
                }
                if (previousPage == PAGE_PIN) {
                    moveToPreviousPage();
                }
            } else {
                Device[] devices = tvDataClient.getDevices();
                ArrayList<Device> deviceList = new ArrayList<>(Arrays.asList(devices));
                TableLayout table = getActivity().findViewById(R.id.deviceTable);
                // Rows left from an earlier visit mean the list is already built, so it is not
                // added a second time.
                if (table.getChildCount() > 0) {
                    return;
                }
                for (final Device device: deviceList) {
                    // A device without a key is registered with an empty key. If that yields a
                    // token, the flow advances at once; otherwise an error is shown and the device
                    // still gets a row.
                    if (device.DeviceKey == null) {
                        tvDataClient.registerNewDevice(device.CustomerId, device.TargetId, "");
                        if (tvDataClient.getToken() != null) {
                            isRegistrationCompleted = true;
                            moveToNextPage();
                            return;
                        } else {
                            Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                    }
                    TableRow row = new TableRow(getActivity());
                    RadioButton btn = new RadioButton(getActivity());
                    // The ternary covers the whole concatenation: a device with a model shows only
                    // the model, and one without shows "not registered (unique number: key)" with
                    // a fallback text when there is no key.
                    btn.setText(device.Model != null ? device.Model : getString(R.string.not_registered) + " (" + getString(R.string.unique_number) + ": " + (device.DeviceKey != null ? device.DeviceKey : getString(R.string.not_provided)) + ")");
                    // The button id is the device's position in deviceList; the click handler uses
                    // it to look the device up again.
                    btn.setId(deviceList.indexOf(device));
                    btn.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) {
                            btn.setBackgroundColor(getResources().getColor(com.dalnebex.medialibrary.R.color.side_panel_header_background));
                        } else {
                            btn.setBackgroundColor(getResources().getColor(R.color.fastlane_background));
                        }
                    });
                    btn.setOnClickListener((boundView) -> {
                        Device clickedDevice = deviceList.get(btn.getId());
                        tvDataClient.registerNewDevice(device.CustomerId, device.TargetId, clickedDevice.DeviceKey);
                        if (tvDataClient.getToken() != null) {
                            isRegistrationCompleted = true;
                            moveToNextPage();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                    });
                    row.addView(btn);
                    table.addView(row);
                    // Focus moves to the list so the remote can select a device.
                    deviceListScrollView.requestFocus();
                }
            }
            // The registration page shows the device list instead of the animated image
            return;
        } else if (newPage == PAGE_PIN) {
            // Focus starts on the first digit so entry begins at the left.
            num1.requestFocus();
        } else if (newPage == PAGE_CHANNEL_SCANING) {
            // The timer is created only once, so returning to this page reuses the running count.
            // The first tick is immediate and then one follows every 1000 ms: ticks at 0–59 s
            // raise the count to 60, and the tick at about 60 s completes the wait.
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.schedule(new WaitTimerTask(), 0, 1000);
            }
        }

        // Ending a running fade makes its listeners run and fixes its alpha before the new
        // sequence starts.
        if (mContentAnimator != null) {
                mContentAnimator.end();
        }
        List<Animator> animators = new ArrayList<>();
        Animator fadeOut = createFadeOutAnimator(mContentView);
        // The image is swapped only after the fade-out ends, while the view is fully transparent,
        // and then the fade-in brings it back.
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mContentView.setImageDrawable(getContext().getDrawable(pageImages[newPage]));
                ((AnimationDrawable)mContentView.getDrawable()).start();
            }
        });
        animators.add(fadeOut);
        animators.add(createFadeInAnimator(mContentView));
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(animators);
        set.start();
        mContentAnimator = set;
    }

    @Override
    protected Animator onCreateEnterAnimation() {
        // The first page gets no onPageChanged call here, so the welcome image is set and faded in
        // by the enter animation.
        mContentView.setImageDrawable(getContext().getDrawable(pageImages[PAGE_WELCOME]));
        ((AnimationDrawable)mContentView.getDrawable()).start();
        mContentAnimator = createFadeInAnimator(mContentView);
        return mContentAnimator;
    }

    private Animator createFadeInAnimator(View view) {
        return ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(ANIMATION_DURATION);
    }

    private Animator createFadeOutAnimator(View view) {
        return ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f).setDuration(ANIMATION_DURATION);
    }

    /**
     * Runs on the Timer's own thread once per second, advancing the wait page's progress and
     * releasing it after sixty ticks.
     */
    class WaitTimerTask extends TimerTask {

        @Override
        public void run() {
            // The progress range is 0–60, so each tick fills one sixtieth of the bar.
            if (timerSeconds < 60) {
                timerSeconds++;
                mProgress.setMin(0);
                mProgress.setMax(60);
                mProgress.setProgress(timerSeconds, true);
            } else {
                // Once the count reaches 60, the flag is set first so that moveToNextPage does not
                // block. The timer is stopped, and moving to the next page is posted to the UI
                // thread because it changes views.
                isDelayTaskCompleted = true;
                mTimer.cancel();
                getActivity().runOnUiThread(() -> moveToNextPage());
            }
        }
    }
}
