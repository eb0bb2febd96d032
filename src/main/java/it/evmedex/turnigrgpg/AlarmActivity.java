/*
 * Builds, entirely in code, a full-screen dark-red alarm screen that can appear over the lock
 * screen and wake the display. The screen holds a status line, a countdown label, a detail line, a
 * large confirm button and, when SMS numbers exist, a send-now button. Both buttons use
 * AlarmClickListener, told apart by the index 0 or 1. While in front, the activity records itself
 * in the static weak reference and the resumed flag, posts tickRunnable to its main-thread handler
 * and clears pending notifications. Pausing clears the flag and removes the runnable, and the
 * static dismiss() reaches whichever instance last resumed.
 */
package it.evmedex.turnigrgpg;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import unnamed.AlarmClickListener;
import unnamed.AlarmUiRunnable;
import unnamed.AppStartup;
import unnamed.FallAlarmController;
import unnamed.UiTask;
import unnamed.WindowFlags;

public class AlarmActivity extends Activity {
    /**
     * Weak so that the static field does not keep a finished activity alive. It is set in onResume
     * and not cleared on pause, so get() can return a paused instance until it is collected.
     */
    public static WeakReference<AlarmActivity> instance;
    /**
     * Volatile so that reads on any thread see the latest value written in onResume or onPause.
     */
    public static volatile boolean resumed;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean active = false;
    public final AlarmUiRunnable tickRunnable = new AlarmUiRunnable(this, 0);
    public LinearLayout rootLayout;
    public TextView statusText;
    public TextView countdownText;
    public TextView detailText;
    public Button confirmButton;
    public Button sendNowButton;

    /**
     * Can be called from any thread: it looks up the last resumed instance and hands UiTask to
     * that activity's UI thread. If no instance ever resumed, or it has been collected, nothing
     * happens.
     */
    public static void dismiss() {
        AlarmActivity instance2 = instance == null ? null : instance.get();
        if (instance2 != null) instance2.runOnUiThread(new UiTask(instance2, 0));
    }

    /**
     * Text size is in scaled pixels, while the vertical padding is converted from dp by hand. With
     * density 2.0, 6 dp becomes 12 px, and the cast drops any fractional pixel.
     */
    public final TextView createLabel(String value, int size, float density) {
        final TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, (int) (6 * density), 0, (int) (6 * density));
        return view;
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        AppStartup.applyDisplaySettings(this);
        // On API 27 and later, the lock-screen and wake behaviour also goes through the
        // WindowFlags helpers. The flags below are added on every version and keep the screen on
        // for as long as the alarm is shown.
        if (Build.VERSION.SDK_INT >= 27) {
            WindowFlags.enableShowWhenLockedAlarm(this);
            WindowFlags.enableTurnScreenOnAlarm(this);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        float density = getResources().getDisplayMetrics().density;
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        // All sizes are dp multiplied by density; at density 3.0 the 24 dp padding is 72 px on
        // each side.
        rootLayout.setPadding((int) (24 * density), (int) (24 * density), (int) (24 * density), (int) (24 * density));
        rootLayout.setBackgroundColor(Color.rgb(140, 0, 0));

        TextView icon = createLabel("⚠", 64, density);
        statusText = createLabel("", 30, density);
        statusText.setTypeface(null, android.graphics.Typeface.BOLD);
        // Shows 30 before any tick has run.
        countdownText = createLabel("30", 96, density);
        countdownText.setTypeface(null, android.graphics.Typeface.BOLD);
        detailText = createLabel("", 17, density);

        confirmButton = new Button(this);
        confirmButton.setTextSize(34);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setTypeface(null, android.graphics.Typeface.BOLD);
        GradientDrawable okDrawable = new GradientDrawable();
        okDrawable.setColor(Color.rgb(22, 163, 74));
        okDrawable.setCornerRadius(28 * density);
        okDrawable.setStroke((int) (3 * density), Color.WHITE);
        confirmButton.setBackground(okDrawable);
        // The confirm button fills the width and is 120 dp tall, which is 360 px at density 3.0,
        // with 28 dp of space above it.
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (120 * density));
        okParams.topMargin = (int) (28 * density);
        confirmButton.setOnClickListener(new AlarmClickListener(this, 0));

        sendNowButton = new Button(this);
        sendNowButton.setText("📍 INVIA SUBITO\nSMS E POSIZIONE");
        sendNowButton.setTextSize(24);
        sendNowButton.setTextColor(Color.WHITE);
        sendNowButton.setTypeface(null, android.graphics.Typeface.BOLD);
        sendNowButton.setAllCaps(false);
        GradientDrawable sendDrawable = new GradientDrawable();
        sendDrawable.setColor(Color.rgb(234, 88, 12));
        sendDrawable.setCornerRadius(28 * density);
        sendDrawable.setStroke((int) (3 * density), Color.WHITE);
        sendNowButton.setBackground(sendDrawable);
        // Same listener class as the confirm button; the second argument 1 instead of 0 tells the
        // two buttons apart.
        sendNowButton.setOnClickListener(new AlarmClickListener(this, 1));
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (110 * density));

        LinearLayout centerPanel = new LinearLayout(this);
        centerPanel.setOrientation(LinearLayout.VERTICAL);
        centerPanel.setGravity(Gravity.CENTER);
        centerPanel.addView(icon);
        centerPanel.addView(statusText);
        centerPanel.addView(countdownText);
        centerPanel.addView(detailText);
        centerPanel.addView(confirmButton, okParams);
        // The "send now" button is only shown when SMS recipients are configured
        if (FallAlarmController.getSmsNumbers(this).length > 0) {
            // Added to the root before the centre panel, so it sits at the top of the screen.
            rootLayout.addView(sendNowButton, sendParams);
        }
        // Height 0 with weight 1 lets the centre panel take all vertical space left after the
        // optional send-now button.
        rootLayout.addView(centerPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(rootLayout);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Registered on every resume so that dismiss() reaches the instance currently in front.
        instance = new WeakReference<>(this);
        handler.post(tickRunnable);
        try {
            // Any failure here is swallowed, so the alarm screen still shows.
            FallAlarmController.cancelNotifications(FallAlarmController.getInstance(this).context);
        } catch (Exception ignored) {
        }
    }

    /**
     * Empty override: the back key cannot close the alarm screen.
     */
    @Override
    public final void onBackPressed() {
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
        // Removes any pending post of tickRunnable, so it does not run while the screen is in the
        // background.
        handler.removeCallbacks(tickRunnable);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the display settings used in onCreate after a configuration change.
        AppStartup.applyDisplaySettings(this);
    }
}
