/*
 * Runs a fixed 14-minute countdown that prints the minutes and seconds left each second and shows
 * a "Done" toast at the end. The countdown is restarted in full when the activity stops without
 * window focus or when mMessageReceiver gets a non-empty message. Static flags carry focus and
 * pause state between the lifecycle callbacks: a pause from onStop restarts the timer, and onStart
 * then cancels it. The 15-minute end time set in onCreate is used only for logging.
 */
package com.lorvetix.arcade.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.lorvetix.arcade.R;

import java.util.concurrent.TimeUnit;

public class MainActivityTimer extends Activity {
    public static boolean windowFocused;
    public static boolean focusLostOnce = false;
    public static boolean timerPaused = false;
    private long startTime;
    private long endTime = 0;
    private long remainingTime;
    private long lastTime;
    private CountDownTimer countdownTimer;

    /**
     * Calls cancel on countdownTimer first, so startCountdown must already have run once.
     */
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String recievedData = intent.getStringExtra("message");
            if (recievedData.length() > 0) {
                countdownTimer.cancel();
                startCountdown();
            }
        }
    };

    /**
     * Acts only after a recorded pause: it clears the flag and cancels the timer, which leaves no
     * timer running.
     */
    private void resumeCountdown() {
        if (timerPaused) {
            timerPaused = false;
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        }
    }

    /**
     * Acts only when the window has no focus: it records the pause, cancels any timer and starts a
     * new full-length one.
     */
    public void pauseCountdown() {
        if (!windowFocused) {
            timerPaused = true;
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            startCountdown();
        }
    }

    public void startCountdown() {
        lastTime = System.currentTimeMillis();
        // Logs the whole minutes left until endTime, so 9 min 59 s logs 9; the timer itself never
        // uses remainingTime.
        if (endTime > lastTime) {
            remainingTime = endTime - lastTime;
            Log.d("Time", "" + TimeUnit.MILLISECONDS.toMinutes(remainingTime));
        } else {
            Log.d("Time", "Nothing");
        }
        // The timer always lasts 840 s, which is 14 minutes, and ticks every second.
        final long[] millis = {TimeUnit.SECONDS.toMillis(Long.parseLong("840"))};
        countdownTimer = new CountDownTimer(millis[0], 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                millis[0] = millisUntilFinished;
                // Builds hh:mm:ss from the remaining milliseconds: 125000 ms gives 00:02:05, and
                // substring(3) prints 02:05 without the hours.
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millis[0]),
                        TimeUnit.MILLISECONDS.toMinutes(millis[0]) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis[0])),
                        TimeUnit.MILLISECONDS.toSeconds(millis[0]) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis[0])));
                System.out.println("countDownTimer" + hms.substring(3));
            }

            @Override
            public void onFinish() {
                Toast.makeText(getApplicationContext(), "Done", Toast.LENGTH_SHORT).show();
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startTime = System.currentTimeMillis();
        endTime = startTime + (15 * 60 * 1000); //15 minute count down timer
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (countdownTimer != null)
                countdownTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        resumeCountdown();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pauseCountdown();
    }

    @Override
    public void onWindowFocusChanged(boolean windowFocused) {
        this.windowFocused = windowFocused;

        // While focusLostOnce is set, the next focus loss is recorded as focus instead, and the
        // flag is cleared.
        if (focusLostOnce) {
            if (windowFocused == false) {
                this.windowFocused = true;
                focusLostOnce = false;
            }
        }

        super.onWindowFocusChanged(windowFocused);
    }
}
