/*
 * Counts a fixed sequence of rokat and sejdeh steps from the proximity sensor, and keeps the
 * device quiet while it runs. Each time a reading changes from near to far, namazStep either moves
 * currentSejdeh from 0 to 1 or goes to the next rokat; after the last rokat it starts a timed
 * finishing sequence. onCreate and onResume silence the device and, when the
 * dismissCallsDuringNamaz preference is on, broadcast DISABLE_CALLS=true to IncomingCallReceiver;
 * onPause restores the saved mode and turns calls back on. namazStep and its timer threads write
 * shared fields that uiRefresh, refreshImageState and refreshImageStateSejdeh read to redraw the
 * text and the cross-faded images on the UI thread. At the end a final dialog is shown, either
 * directly or through CustomReceiver1 once the rejected-call count comes back.
 */
package com.ixnovio.rokatshomar;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class RktShActivity extends AppCompatActivity {
    /**
     * Text view for the current state; assigned in onCreate and written only from runnables posted
     * with runOnUiThread.
     */
    public AppCompatTextView txtNamazState;
    /**
     * Shows the picture for the current rokat; refreshImageState cross-fades it to the next
     * picture.
     */
    public AppCompatImageView imgNamazState;
    /**
     * Second picture layer for the sejdeh state: sujud, sujud2 or the empty image, depending on
     * currentSejdeh and customState_SecondSejdeh.
     */
    public AppCompatImageView imgNamazStateSejdeh;
    /**
     * Background view; loadBgImg fills it from a worker thread and keeps retrying until
     * setImageBitmap succeeds.
     */
    public AppCompatImageView bgImg;
    /**
     * Set on the onCreate worker thread; onPause uses these three fields to unregister the
     * listener when the activity is finishing.
     */
    public SensorManager sensorManager = null;
    public Sensor proximitySensor = null;
    public SensorEventListener proximitySensorListener = null;
    /**
     * Number of rokat to count; replaced by the RokatCount intent extra. namazStep finishes when
     * currentRokat + 1 would exceed it, so it takes 2 * rokatCount lifts, e.g. 4 lifts for
     * rokatCount 2.
     */
    public int rokatCount = 4; /* Initial Value */
    /**
     * Replaced by the sensor's maximum range, clamped to 1..30, once registration succeeds. A
     * reading at or below half of it counts as near. Events that arrive before that assignment use
     * this initial 8, which gives a threshold of 4.
     */
    public float proximitySensorMax = 8;
    /**
     * The near/far state of the previous reading; a step fires only when this is true and the new
     * reading is far.
     */
    public boolean lastValue_isObjectNear = false;
    /**
     * Counts from 1; it is only increased by namazStep, and only while it stays at or below
     * rokatCount.
     */
    public int currentRokat = 1;
    /**
     * namazStep keeps this at 0 or 1: 0 goes to 1, and 1 goes back to 0 together with a rokat
     * increment.
     */
    public int currentSejdeh = 0;
    /**
     * Receives REJECTED_CALLS_RESULT. It is registered in onCreate and on each later onResume, and
     * unregistered in every onPause.
     */
    public CustomReceiver1 br1;
    /**
     * Set by the finishing timer about 16 s after the last step. From then on namazStep does
     * nothing, uiRefresh takes its finishing branch, onPause and onResume no longer toggle calls,
     * and CustomReceiver1 responds.
     */
    public boolean namazFinished = false;
    public String ls = "";
    /**
     * Read from the dismissCallsDuringNamaz preference on the onCreate worker thread, default
     * true. It decides whether calls are toggled and which route leads to the final dialog.
     */
    public boolean optionDismissCalls = true; /* Initial value */
    /**
     * Holds an interruption filter on API 23 and later, or a ringer mode below that; onPause hands
     * it back to the same API that produced it.
     */
    public int lastRingerMode = AudioManager.RINGER_MODE_NORMAL;
    public AudioManager audioManager = null;
    public NotificationManager notificationManager = null;
    /**
     * onCreate already silences the device and registers br1, so the first onResume skips that
     * work; later resumes redo what onPause undid.
     */
    public boolean firstResume = true;
    /**
     * When true, uiRefresh shows customStateText as it is instead of building the text from the
     * counters; namazStep and its timer threads set both fields.
     */
    public boolean customState = false;
    public String customStateText = "";
    /**
     * Counts delayed retries of loadBgImg; only the first 100 retries wait before decoding again.
     */
    public int loadBgImgTryAgainTimes = 0;
    /**
     * Set under the lock by the step that starts the finishing sequence, so lifts during the
     * following 16 s are ignored before namazFinished is set.
     */
    public boolean beforeNamazFinished = false;
    /**
     * While true, refreshImageState leaves the sejdeh view alone and refreshImageStateSejdeh shows
     * sujud2 in it.
     */
    public boolean customState_SecondSejdeh = false;
    /**
     * While true, refreshImageState shows the picture for currentRokat - 1 (never below 1), so the
     * previous rokat's picture stays during the transition text.
     */
    public boolean customState_DecRakat = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each setup step has its own try block, so a failure in one step is logged and the steps
        // after it still run.
        try {
            super.onCreate(savedInstanceState);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }

        try {
            // Entry animation; onPause uses the same pair when the activity is finishing.
            overridePendingTransition(R.anim.animin1, R.anim.animout1);
        } catch (Throwable ex) { ex.printStackTrace(); }

        try {
            setContentView(R.layout.activity_rktsh);
        }
        catch (Throwable ex) {
            ex.printStackTrace(); }

        try {
            // Used to split every state text into three lines; falls back to "\n" if the property
            // can't be read.
            ls = System.getProperty("line.separator");
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            ls = "\n";
        }

        try {
            // If either service lookup yields null, the calls on it below throw into their catch
            // and the mode is left unchanged.
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        catch (Throwable ex) { ex.printStackTrace(); }

        try {
            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        catch (Throwable ex) { ex.printStackTrace(); }

        try {
            Log.e("RKH", "Enabling silent mode...");
            // API 23 and later use the interruption filter, which needs notification policy
            // access; without it the call throws a SecurityException that the catch absorbs. Older
            // versions use the ringer mode. Either way the previous value is saved for onPause.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                lastRingerMode = notificationManager.getCurrentInterruptionFilter();
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
            }
            else {
                lastRingerMode = audioManager.getRingerMode();
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        }
        catch (Throwable ex) { ex.printStackTrace(); }

        try {
            // Keeps the display awake for the whole count, so the screen doesn't turn off between
            // lifts.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            txtNamazState = ((AppCompatTextView) findViewById(R.id.txt_namaz_state));
            imgNamazState = ((AppCompatImageView) findViewById(R.id.img_pstate));
            imgNamazStateSejdeh = ((AppCompatImageView) findViewById(R.id.img_pstate_sujud));
            bgImg = ((AppCompatImageView) findViewById(R.id.bgImg));
            // Called after bgImg is assigned, because the runnable it posts writes to that view.
            loadBgImg(false);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }

        try {
            try { br1 = new CustomReceiver1(this); }
            catch (Throwable ex) { ex.printStackTrace(); br1 = null; }
            // Matches the result broadcast that CustomReceiver1 handles after uiRefresh sends
            // REJECTED_CALLS.
            IntentFilter intentFilter = new IntentFilter("com.ixnovio.rokatshomar.REJECTED_CALLS_RESULT");
            registerReceiver(br1, intentFilter);
        }
        catch (Throwable ex) { ex.printStackTrace(); }

        try {
            // The rest of the setup runs on a worker thread: the intent extra, preferences, the
            // first-run dialog and sensor registration. Calls that must reach the UI go through
            // runOnUiThread or through the dialog methods, which post their own runnables.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            Intent intent2 = getIntent();
                            // Defaults to 4 when the extra is absent, and also when reading the
                            // intent fails.
                            rokatCount = intent2.getIntExtra("RokatCount", 4);
                        }
                        catch (Throwable ex) { ex.printStackTrace(); rokatCount = 4; }

                        try {
                            /* Disable calls: */
                            try {
                                // The shared AppPrefs file holds the setting; the first-run flag
                                // below lives in the activity's own preferences file instead.
                                final SharedPreferences prefs_ = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                                optionDismissCalls = prefs_.getBoolean("dismissCallsDuringNamaz", true);
                                Log.e("RKH", "optionDismissCalls = " + (optionDismissCalls ? "true" : "false"));
                                if (optionDismissCalls) {
                                    // An explicit broadcast to IncomingCallReceiver with
                                    // value=true; onPause and the finishing branch of uiRefresh
                                    // send value=false.
                                    Intent intent = new Intent(RktShActivity.this, IncomingCallReceiver.class);
                                    intent.setAction("com.ixnovio.rokatshomar.DISABLE_CALLS");
                                    intent.putExtra("value", true);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Log.e("RKH", "sendBroadcast...");
                                                sendBroadcast(intent);
                                            } catch (Throwable ex) { ex.printStackTrace(); }
                                        }
                                    });
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }

                            /* Show first run message: */
                            try {
                                // getPreferences uses a file private to this activity, so
                                // isFirstRun is tracked apart from the AppPrefs settings.
                                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                                boolean isFirstRun = prefs.getBoolean("isFirstRun", true);

                                // The flag is cleared before the dialog is shown, so the message
                                // appears at most once even if showing it fails.
                                if (isFirstRun) {
                                    /* Mark the first run as done: */
                                    try {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("isFirstRun", false);
                                        editor.apply();
                                    } catch (Throwable ex) { ex.printStackTrace(); }

                                    /* Show a message to the user on the first run: */
                                    showMessage("توجہ", "یہ ایپ نماز کے ٹائم آنے والی کالز کو غیر فعال کر دیتا ہے۔ اس آپشن کو کھولنے یا بند کرنے کے لئے سیٹنگ میں جائیں۔");
                                }
                            } catch (Throwable ex) { ex.printStackTrace(); }


                            // Stays false if there is no sensor manager, no proximity sensor, a
                            // failed registration or any exception, and every one of those cases
                            // leads to the error dialog below.
                            boolean sensorListenerRegisterResult = false;

                            try {
                                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                                if (sensorManager != null) {
                                    // getDefaultSensor yields null on devices without a proximity
                                    // sensor; that case skips registration.
                                    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                                    if (proximitySensor != null) {
                                        proximitySensorListener = new SensorEventListener() {
                                            @Override
                                            public void onSensorChanged(SensorEvent event) {
                                                try {
                                                    // The reading is taken and the last one kept here,
                                                    // where events come one at a time and before the
                                                    // framework reuses the event; each step then runs
                                                    // on its own thread.
                                                    boolean currentValue_isObjectNear = false;
                                                    try {
                                                        // For example, with a clamped maximum of 5, a
                                                        // reading of 0 is near (0 <= 2.5) and 5 is far; a
                                                        // two-valued sensor reporting 0 or its maximum maps
                                                        // straight onto near and far.
                                                        currentValue_isObjectNear = event.values[0] <= proximitySensorMax / 2;
                                                    }
                                                    catch (Throwable ex) { ex.printStackTrace(); }
                                                    // True only on a near-to-far edge. Readings 0, 0, 5
                                                    // give one step, on the third event; holding the
                                                    // hand near produces nothing further.
                                                    final boolean lifted = !currentValue_isObjectNear && lastValue_isObjectNear;
                                                    lastValue_isObjectNear = currentValue_isObjectNear;
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // Only lifts reach namazStep(false), which starts
                                                                // its own thread and takes the activity lock before
                                                                // changing any counter.
                                                                if (lifted)
                                                                    namazStep(false);
                                                            }
                                                            catch (Throwable ex) { ex.printStackTrace(); }
                                                        }
                                                    }).start();
                                                }
                                                catch (Throwable ex) { ex.printStackTrace(); }
                                            }


                                            @Override
                                            public void onAccuracyChanged(Sensor sensor, int accuracy) {/*Ignore*/}
                                        };

                                        // registerListener returns false when registration fails;
                                        // the range and the first redraw below depend on it
                                        // succeeding.
                                        sensorListenerRegisterResult = sensorManager.registerListener(proximitySensorListener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
                                        if (sensorListenerRegisterResult) {
                                            // Clamps the range so the threshold stays usable: 0 or
                                            // less becomes 1 (threshold 0.5), and anything above
                                            // 30 becomes 30 (threshold 15).
                                            proximitySensorMax = proximitySensor.getMaximumRange();
                                            if (proximitySensorMax <= 0) proximitySensorMax = 1;
                                            if (proximitySensorMax > 30) proximitySensorMax = 30;
                                            // dontInc=true draws the starting state, rokat 1 and
                                            // sejdeh 0, without counting a step.
                                            namazStep(true);
                                        }
                                    }
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }

                            if (!sensorListenerRegisterResult) {
                                // showFinalMessage finishes the activity when its button is
                                // pressed, so counting can't go on without a sensor.
                                showFinalMessage("خطا ixo57", "مشکلی در راه‌اندازی حسگر مجاورت رخ داد. ixo56");
                            }

                        } catch (Throwable ex) { ex.printStackTrace(); }
                    } catch (Throwable ex) { ex.printStackTrace(); }
                }
            }).start();
        }
        catch (Throwable ex) { ex.printStackTrace(); }
    }


    /**
     * Decodes the islamic_bg1 drawable on a worker thread and sets it on the UI thread. If
     * decoding or setting fails, it calls itself again with tryingAgain=true.
     */
    public void loadBgImg(final boolean tryingAgain) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e("RKH", "loadBgImg(" + tryingAgain + ")");
                        try {
                            // Retries pause 150 ms each. Once loadBgImgTryAgainTimes has passed
                            // 99, retries continue without the pause.
                            if (tryingAgain && loadBgImgTryAgainTimes <= 99) {
                                loadBgImgTryAgainTimes++;
                                Thread.sleep(150);
                            }

                        }
                        catch (Throwable ex) { ex.printStackTrace(); }
                        // Decoding happens on the worker thread so that a large bitmap doesn't
                        // block the UI thread.
                        final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.islamic_bg1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boolean loadedBitmapToImageView = false;
                                try {
                                    bgImg.setImageBitmap(b);
                                    loadedBitmapToImageView = true;
                                } catch (Throwable ex) { ex.printStackTrace(); }
                                try {
                                    if (!loadedBitmapToImageView) {
                                        // A failure to set the image, for example because bgImg is
                                        // still null, starts another attempt.
                                        loadBgImg(true);
                                    }
                                } catch (Throwable ex) { ex.printStackTrace(); }
                            }
                        });
                    }
                    catch (Throwable ex) { ex.printStackTrace(); loadBgImg(true); }
                }
            }).start();
        }
        catch (Throwable ex) { ex.printStackTrace(); }
    }


    /**
     * Posts one UI-thread pass that picks the text from namazFinished first, then customState,
     * then the counters, and refreshes the images in the last two cases. It is called from
     * namazStep and from the timer threads after each change to shared state.
     */
    public void uiRefresh() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e("RKH", "Inside uiRefresh()");
                        if (namazFinished) {
                            txtNamazState.setText("نماز پوری ہوئی");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // With call dismissal on, calls are re-enabled and
                                                    // REJECTED_CALLS asks IncomingCallReceiver for the
                                                    // count; its REJECTED_CALLS_RESULT reply reaches
                                                    // br1, which shows the final dialog. With dismissal
                                                    // off, the dialog is shown here directly.
                                                    if (optionDismissCalls) {
                                                        Intent intent = new Intent(RktShActivity.this, IncomingCallReceiver.class);
                                                        intent.setAction("com.ixnovio.rokatshomar.DISABLE_CALLS");
                                                        intent.putExtra("value", false);
                                                        sendBroadcast(intent);

                                                        Intent intent3 = new Intent(RktShActivity.this, IncomingCallReceiver.class);
                                                        intent3.setAction("com.ixnovio.rokatshomar.REJECTED_CALLS");
                                                        sendBroadcast(intent3);
                                                    }
                                                    else {
                                                        showFinalMessage("\u062a\u0642\u0628\u0644 \u0627\u0644\u0644\u0647 ixo55", "التماس دعا ixo54");
                                                    }
                                                } catch (Throwable ex) { ex.printStackTrace(); }
                                            }
                                        });
                                    }
                                    catch (Throwable ex) { ex.printStackTrace(); }
                                }
                            }).start();
                        }
                        else {
                            // Timer threads in namazStep set customStateText and call this method
                            // again after each sleep to step through their texts.
                            if (customState) {
                                refreshImageState();
                                txtNamazState.setText(customStateText);
                            }
                            else {
                                refreshImageState();
                                String state_txt = (currentSejdeh > 0) ?
                                        ("رکعت " + rktIntToString(currentRokat) + ls + " " + ls + "\u0633\u062c\u062f\u0647 " + rktIntToString(currentSejdeh))
                                        : ("رکعت " + rktIntToString(currentRokat) + ls + " " + ls + " ");
                                // The two overrides below replace the built text at the start of a
                                // one-rokat count and at rokat 2 before its sejdeh.
                                if (rokatCount == 1 && currentRokat == 1 && currentSejdeh == 0) {
                                    state_txt = "رکعت اول و قنوت ixo48" + ls + " " + ls + " ";
                                }
                                if (currentRokat == 2 && currentSejdeh == 0) {
                                    state_txt = "رکعت دوم و قنوت" + ls + " " + ls + " ";
                                }
                                txtNamazState.setText(state_txt);
                            }
                            // Runs in both the customState and the normal branch, so sujud2
                            // appears whenever customState_SecondSejdeh is set.
                            refreshImageStateSejdeh();
                        }
                    } catch (Throwable ex) { ex.printStackTrace(); }
                }
            });
        }
        catch (Throwable ex) { ex.printStackTrace(); }
    }


    /**
     * Maps 1 to 4 to fixed words, some with a trailing space. Any other value yields an empty
     * string, so a rokatCount above 4 shows the prefix without a number word.
     */
    public String rktIntToString(int value) {
        if (value == 1) return "اول";
        if (value == 2) return "\u062f\u0648\u0645 ";
        if (value == 3) return "\u0633\u0648\u0645 ";
        if (value == 4) return "\u0686\u0647\u0627\u0631\u0645 ";
        return "";
    }


    /**
     * With dontInc true it only recomputes the custom state and redraws; with false it first
     * advances the counters. Example with rokatCount 2: (1,0) becomes (1,1), then (2,0), then
     * (2,1), and the fourth lift starts finishing.
     */
    public void namazStep(final boolean dontInc) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // One step at a time, so two steps close together neither lose a count nor
                    // both start the finishing sequence.
                    try { synchronized (RktShActivity.this) {
                        // Once the finishing sequence has begun, later lifts and redraws requested
                        // through this method are dropped.
                        if (namazFinished || beforeNamazFinished)
                            return;

                        boolean preventRefreshUI = false;
                        boolean customState_AlsoRefreshImageState = false;

                        try {
                            if (!dontInc) {
                                if (currentSejdeh == 0) {
                                    currentSejdeh++;
                                }
                                else if (currentSejdeh == 1) {
                                    // Moves to the next rokat while one remains.
                                    // customState_AlsoRefreshImageState then selects the short
                                    // transition block below, unless the rokat-3 block takes over.
                                    if (currentRokat + 1 <= rokatCount) {
                                        currentSejdeh = 0;
                                        currentRokat = currentRokat + 1;
                                        customState_AlsoRefreshImageState = true;
                                    }
                                    else {
                                        // Set inside the lock before the timer starts, so a lift
                                        // arriving in the next 16 s returns at the check above.
                                        beforeNamazFinished = true;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs outside the lock: the second-sejdeh text for
                                                // 1 s, then the next text for 15 s, then
                                                // namazFinished turns uiRefresh to its finishing
                                                // branch.
                                                try {
                                                    customStateText = "رکعت " + rktIntToString(currentRokat) + ls + " " + ls + "\u0633\u062c\u062f\u0647 \u062f\u0648\u0645 ";
                                                    customState = true;
                                                    customState_SecondSejdeh = true;
                                                    refreshImageState();
                                                    uiRefresh();
                                                    Thread.sleep(1000);
                                                    customStateText = "تشهد و سلام "  + ls + " " + ls + " ";
                                                    uiRefresh();
                                                    Thread.sleep(15000);
                                                    customState = false;
                                                    namazFinished = true;
                                                    uiRefresh();
                                                } catch (Throwable ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }).start();
                                        // Marks this call as the finishing step so the
                                        // custom-state block below is skipped.
                                        preventRefreshUI = true;
                                    }
                                }
                            }

                            // This is false only on the finishing step, since preventRefreshUI is
                            // set only together with beforeNamazFinished, and the early return
                            // excludes a flag set by an earlier call.
                            if (!preventRefreshUI || !beforeNamazFinished) {
                                // A one-rokat count at its start gets custom text; for every other
                                // state, any custom text still set, including one a timer from an
                                // earlier step is showing, is cleared.
                                if (rokatCount == 1 && currentRokat == 1 && currentSejdeh == 0) {
                                    customStateText = "رکعت اول و قنوت " + ls + " " + ls + " ";
                                    customState = true;
                                    refreshImageState();
                                }
                                else {
                                    customState = false;
                                }

                                // Reached by the step from (2,1) to (3,0). It shows rokat-2 texts
                                // for 1 s and then 9 s, with DecRakat keeping the rk2 picture.
                                // This branch wins over the general transition below even though
                                // that flag is also set.
                                if (currentRokat == 3 && currentSejdeh == 0) {
                                    customStateText = "رکعت دوم " + ls + " " + ls + "\u0633\u062c\u062f\u0647 \u062f\u0648\u0645 ";
                                    customState = true;
                                    customState_SecondSejdeh = true;
                                    customState_DecRakat = true;
                                    // The timer clears all three custom flags after 10 s in total
                                    // and redraws; a lift in the meantime can change the counters
                                    // while this text is still showing.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(1000);
                                                customStateText = "رکعت دوم " + ls + " " + ls + "تشهد ";
                                                uiRefresh();
                                                Thread.sleep(9000);
                                                customState = false;
                                                customState_SecondSejdeh = false;
                                                customState_DecRakat = false;
                                                uiRefresh();
                                            } catch (Throwable ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }).start();
                                } else if (customState_AlsoRefreshImageState) {
                                    try {
                                        customStateText = "رکعت " + rktIntToString((currentRokat - 1 > 0) ? (currentRokat - 1) : 1) + ls + " " + ls + "\u0633\u062c\u062f\u0647 \u062f\u0648\u0645 ";
                                        customState = true;
                                        customState_SecondSejdeh = true;
                                        customState_DecRakat = true;
                                        refreshImageState();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Thread.sleep(1100);
                                                    customStateText = "\u0628\u062d\u0648\u0644 \u0627\u0644\u0644\u0647 " + ls + " " + ls + " ";
                                                    uiRefresh();
                                                    Thread.sleep(1600);
                                                    customState = false;
                                                    customState_SecondSejdeh = false;
                                                    customState_DecRakat = false;
                                                    uiRefresh();
                                                } catch (Throwable ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    } catch (Throwable ex) { ex.printStackTrace(); }
                                }
                            }

                            // Runs on every call that passes the early return, including the
                            // finishing step and dontInc redraws.
                            uiRefresh();
                        }
                        catch (Throwable ex) { ex.printStackTrace(); }
                    } }
                    catch (Throwable ex) { ex.printStackTrace(); }
                }
            }).start();
        }
        catch (Throwable ex) { ex.printStackTrace(); }
    }

    /**
     * Picks the rk drawable for the current (or, with DecRakat, previous) rokat and cross-fades
     * imgNamazState into it. Unless customState_SecondSejdeh is set, it then fades the sejdeh view
     * to sujud or to the empty image. Decoding happens on a worker thread; only setImageDrawable
     * and startTransition run on the UI thread.
     */
    public void refreshImageState() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            final Resources res = getResources();
                            // The drawable is found by name: currentRokat 3 gives "rk3", and with
                            // DecRakat gives "rk2". 1 is the lowest value, so the name never
                            // becomes rk0.
                            final Bitmap src = BitmapFactory.decodeResource(res,
                                    res.getIdentifier(
                                            "rk" + String.valueOf(
                                                    customState_DecRakat ? (currentRokat - 1 > 0 ? (currentRokat - 1) : 1) : currentRokat),
                                            "drawable", getPackageName()));

                            final BitmapDrawable newDrawable = new BitmapDrawable(res, src);

                            Drawable currentDrawable;
                            try {
                                // The image currently shown becomes the first layer, so the change
                                // fades from it. Of an earlier fade only the image it fades to is
                                // kept, so the layers do not pile up from step to step.
                                currentDrawable = imgNamazState.getDrawable();
                                if (currentDrawable instanceof TransitionDrawable) currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
                            }
                            catch (Throwable ex) { ex.printStackTrace(); currentDrawable = new ColorDrawable(Color.TRANSPARENT); }

                            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                                    currentDrawable,
                                    newDrawable,
                            });

                            // With cross-fade on, the old layer fades out while the new one fades
                            // in, instead of the new image being drawn over the old one.
                            td.setCrossFadeEnabled(true);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        imgNamazState.setImageDrawable(td);
                                        td.startTransition(300);
                                    }
                                    catch (Throwable ex) {
                                        ex.printStackTrace();
                                        //add fallback
                                        try {
                                            // If starting the fade fails, the new image is still
                                            // shown, without animation.
                                            imgNamazState.setImageDrawable(newDrawable);
                                        }
                                        catch (Throwable iex) { iex.printStackTrace(); }
                                    }
                                }
                            });
                        }
                        catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(RktShActivity.this, "میزان رم کافی برای بارگذاری تصویر وجود ندارد. ixo35", Toast.LENGTH_LONG).show();
                                    }
                                    catch (Throwable ex) { ex.printStackTrace(); }
                                }
                            });
                        }
                        catch (Throwable ex) { ex.printStackTrace(); }

                        try {
                            // Skipped while customState_SecondSejdeh is set;
                            // refreshImageStateSejdeh owns the sejdeh view then.
                            if (!customState_SecondSejdeh) {
                                if (currentSejdeh > 0) {

                                    final Resources res = getResources();
                                    final Bitmap src = BitmapFactory.decodeResource(res, R.drawable.sujud);

                                    final BitmapDrawable newDrawable = new BitmapDrawable(res, src);

                                    Drawable currentDrawable;
                                    try {
                                        // A view with no drawable yet fades in from transparent;
                                        // the TransitionDrawable check then reduces an earlier
                                        // fade to its target image.
                                        currentDrawable = (imgNamazStateSejdeh.getDrawable() != null) ?
                                                imgNamazStateSejdeh.getDrawable() : new ColorDrawable(Color.TRANSPARENT);
                                        if (currentDrawable instanceof TransitionDrawable) currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
                                    }
                                    catch (Throwable ex) { ex.printStackTrace(); currentDrawable = new ColorDrawable(Color.TRANSPARENT); }

                                    final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                                            currentDrawable,
                                            newDrawable,
                                    });

                                    td.setCrossFadeEnabled(true);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                imgNamazStateSejdeh.setImageDrawable(td);
                                                td.startTransition(300);
                                            }
                                            catch (Throwable ex) {
                                                ex.printStackTrace();
                                                //add fallback
                                                try {
                                                    imgNamazStateSejdeh.setImageDrawable(newDrawable);
                                                }
                                                catch (Throwable iex) { iex.printStackTrace(); }
                                            }
                                        }
                                    });

                                }
                                //If not sejdeh, hide the image:
                                else {
                                    final Resources res = getResources();
                                    // The empty image is faded in instead of clearing the view, so
                                    // the sujud picture fades out.
                                    final Bitmap src = BitmapFactory.decodeResource(res, R.drawable.empty);

                                    final BitmapDrawable newDrawable = new BitmapDrawable(res, src);

                                    Drawable currentDrawable;
                                    try {
                                        currentDrawable = (imgNamazStateSejdeh.getDrawable() != null) ?
                                                imgNamazStateSejdeh.getDrawable() : new ColorDrawable(Color.TRANSPARENT);
                                        if (currentDrawable instanceof TransitionDrawable) currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
                                    }
                                    catch (Throwable ex) { ex.printStackTrace(); currentDrawable = new ColorDrawable(Color.TRANSPARENT); }

                                    final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                                            currentDrawable,
                                            newDrawable,
                                    });

                                    td.setCrossFadeEnabled(true);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                imgNamazStateSejdeh.setImageDrawable(td);
                                                td.startTransition(300);
                                            }
                                            catch (Throwable ex) {
                                                ex.printStackTrace();
                                                //add fallback
                                                try {
                                                    imgNamazStateSejdeh.setImageDrawable(newDrawable);
                                                }
                                                catch (Throwable iex) { iex.printStackTrace(); }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(RktShActivity.this, "میزان رم کافی برای بارگذاری تصویر وجود ندارد. ixo34", Toast.LENGTH_LONG).show();
                                    }
                                    catch (Throwable ex) { ex.printStackTrace(); }
                                }
                            });
                        }
                        catch (Throwable ex) { ex.printStackTrace(); }
                    }
                    catch (Throwable ex) { ex.printStackTrace(); }
                }
            }).start();
        }
        catch (Throwable ex) { ex.printStackTrace(); }
    }


    /**
     * Fades the sejdeh view to sujud2 only while customState_SecondSejdeh is set.
     * refreshImageState leaves that view alone under the same flag, so for a given flag value only
     * one of the two methods writes to it.
     */
    public void refreshImageStateSejdeh() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        try {
                            if (customState_SecondSejdeh) {
                                final Resources res = getResources();
                                final Bitmap src = BitmapFactory.decodeResource(res, R.drawable.sujud2);

                                final BitmapDrawable newDrawable = new BitmapDrawable(res, src);

                                Drawable currentDrawable;
                                try {
                                    currentDrawable = (imgNamazStateSejdeh.getDrawable() != null) ?
                                            imgNamazStateSejdeh.getDrawable() : new ColorDrawable(Color.TRANSPARENT);
                                    if (currentDrawable instanceof TransitionDrawable) currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
                                }
                                catch (Throwable ex) { ex.printStackTrace(); currentDrawable = new ColorDrawable(Color.TRANSPARENT); }

                                final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                                        currentDrawable,
                                        newDrawable,
                                });

                                td.setCrossFadeEnabled(true);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            imgNamazStateSejdeh.setImageDrawable(td);
                                            td.startTransition(300);
                                        }
                                        catch (Throwable ex) {
                                            ex.printStackTrace();
                                            //add fallback
                                            try {
                                                imgNamazStateSejdeh.setImageDrawable(newDrawable);
                                            }
                                            catch (Throwable iex) { iex.printStackTrace(); }
                                        }
                                    }
                                });
                            }
                        }
                        catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(RktShActivity.this, "میزان رم کافی برای بارگذاری تصویر وجود ندارد. ixo33", Toast.LENGTH_LONG).show();
                                    }
                                    catch (Throwable ex) { ex.printStackTrace(); }
                                }
                            });
                        }
                        catch (Throwable ex) { ex.printStackTrace(); }
                    }
                    catch (Throwable ex) { ex.printStackTrace(); }
                }
            }).start();
        }
        catch (Throwable ex) { ex.printStackTrace(); }
    }


    /**
     * Builds a dialog that can't be cancelled and whose only button finishes the activity, so the
     * user leaves the screen through it. The builder is prepared on a worker thread, and the
     * dialog is shown and styled on the UI thread.
     */
    public void showFinalMessage(final String title, final String text) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final AlertDialog.Builder b = new AlertDialog.Builder(RktShActivity.this);
                        b.setTitle(title);
                        b.setMessage(text);

                        b.setPositiveButton("ٹھیک ہے", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try {
                                    finish();
                                } catch (Throwable ex) { ex.printStackTrace(); }
                            }
                        });

                        // setCancelable(false) also stops the back key from dismissing it, so the
                        // button is the only way out.
                        b.setCancelable(false); //Disable tapping outside to dismiss.

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AlertDialog dialog1 = b.show();

                                    /* Set related fonts + gravities: */
                                    try {
                                        // The title view is looked up by name in the app's
                                        // package; the null check covers the case where no view
                                        // with that id exists.
                                        TextView textView = (TextView) dialog1.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                        if (textView != null) {
                                            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                            textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                            textView.setTypeface(ResourcesCompat.getFont(RktShActivity.this, R.font.font1b));
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        // Right gravity, RTL text direction and gravity-based
                                        // alignment together align the message text to the right.
                                        TextView textView = (TextView) dialog1.findViewById(android.R.id.message);
                                        if (textView != null) {
                                            textView.setGravity(Gravity.RIGHT);
                                            textView.setTextDirection(View.TEXT_DIRECTION_RTL);
                                            textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                            textView.setTypeface(ResourcesCompat.getFont(RktShActivity.this, R.font.font1));
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        Button btnPositive = dialog1.getButton(DialogInterface.BUTTON_POSITIVE);
                                        btnPositive.setTypeface(ResourcesCompat.getFont(RktShActivity.this, R.font.font1));
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        // The button's parent bar is switched to RTL layout; the
                                        // LEFT gravity then places the button as the layout
                                        // resolves it for that direction.
                                        LinearLayout linearLayout = (LinearLayout) dialog1.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
                                        linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                        linearLayout.setTextDirection(View.TEXT_DIRECTION_RTL);
                                        linearLayout.setGravity(Gravity.LEFT);
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Throwable ex) { ex.printStackTrace(); }
                }
            }).start();
        } catch (Throwable ex) { ex.printStackTrace(); }
    }


    /**
     * Same building and styling as showFinalMessage, but it can be cancelled and its button only
     * dismisses the dialog, so the count goes on underneath.
     */
    public void showMessage(final String title, final String text) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final AlertDialog.Builder b = new AlertDialog.Builder(RktShActivity.this);
                        b.setTitle(title);
                        b.setMessage(text);

                        b.setPositiveButton("ٹھیک ہے", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });

                        b.setCancelable(true);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AlertDialog dialog1 = b.show();

                                    /* Set related fonts + gravities: */
                                    try {
                                        TextView textView = (TextView) dialog1.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                        if (textView != null) {
                                            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                            textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                            textView.setTypeface(ResourcesCompat.getFont(RktShActivity.this, R.font.font1b));
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        TextView textView = (TextView) dialog1.findViewById(android.R.id.message);
                                        if (textView != null) {
                                            textView.setGravity(Gravity.RIGHT);
                                            textView.setTextDirection(View.TEXT_DIRECTION_RTL);
                                            textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                            textView.setTypeface(ResourcesCompat.getFont(RktShActivity.this, R.font.font1));
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        Button btnPositive = dialog1.getButton(DialogInterface.BUTTON_POSITIVE);
                                        btnPositive.setTypeface(ResourcesCompat.getFont(RktShActivity.this, R.font.font1));
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        LinearLayout linearLayout = (LinearLayout) dialog1.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
                                        linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                        linearLayout.setTextDirection(View.TEXT_DIRECTION_RTL);
                                        linearLayout.setGravity(Gravity.LEFT);
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Throwable ex) { ex.printStackTrace(); }
                }
            }).start();
        } catch (Throwable ex) { ex.printStackTrace(); }
    }



    @Override
    public void onResume() {
        try {
            super.onResume();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        try {

            // The first resume follows onCreate, which has already done this work; later resumes
            // redo what onPause undid.
            if (firstResume) {
                firstResume = false;
            } else { //if it's not the first resume state time
                try {
                    Log.e("RKH", "Enabling silent mode...");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // Saves the current value again; after onPause that is the mode onPause
                        // restored, so the next onPause restores it once more.
                        lastRingerMode = notificationManager.getCurrentInterruptionFilter();
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                    } else {
                        lastRingerMode = audioManager.getRingerMode();
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }


                /* Register br1: */
                try {
                    // br1 is recreated only if creating it earlier failed; otherwise the same
                    // instance is registered again after onPause unregistered it.
                    if (br1 == null) {
                        try {
                            br1 = new CustomReceiver1(this);
                        } catch (Throwable ex) {
                            br1 = null;
                            ex.printStackTrace();
                        }
                    }
                    IntentFilter intentFilter = new IntentFilter("com.ixnovio.rokatshomar.REJECTED_CALLS_RESULT");
                    registerReceiver(br1, intentFilter);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }


                /* Disable calls: */
                Log.e("RKH", "optionDismissCalls = " + (optionDismissCalls ? "true" : "false"));
                // Calls are disabled again only while the count is running; after namazFinished
                // the finishing branch has already re-enabled them.
                if (!namazFinished && optionDismissCalls) {
                    Intent intent = new Intent(RktShActivity.this, IncomingCallReceiver.class);
                    intent.setAction("com.ixnovio.rokatshomar.DISABLE_CALLS");
                    intent.putExtra("value", true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.e("RKH", "sendBroadcast...");
                                sendBroadcast(intent);
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        catch (Throwable ex) { ex.printStackTrace(); }
    }




    /**
     * Undoes the silencing, the receiver registration and the call blocking on every pause. Sensor
     * cleanup happens only when the activity is finishing.
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }

        try {
            // Only when finishing: exit animation, sensor unregistration and a garbage-collection
            // request. A plain pause keeps the listener registered, so lifts still count while the
            // screen is in the background.
            if (isFinishing()) {
                try {
                    overridePendingTransition(R.anim.animin1, R.anim.animout1);
                } catch (Throwable ex) { ex.printStackTrace(); }

                try {
                    sensorManager.unregisterListener(proximitySensorListener, proximitySensor);
                }
                catch (Throwable ex) { ex.printStackTrace(); }

                try {
                    Runtime.getRuntime().gc();
                }
                catch (Throwable ex) { ex.printStackTrace(); }
            }
        }
        catch (Throwable ex) { ex.printStackTrace(); }


        /*When app is paused:*/
        try {
            try {
                Log.e("RKH", "Returning to last ringer mode...");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Each known filter value maps to itself; any other saved value falls back to
                    // INTERRUPTION_FILTER_ALL.
                    int ringerMode = NotificationManager.INTERRUPTION_FILTER_ALL;
                    if (lastRingerMode == NotificationManager.INTERRUPTION_FILTER_ALARMS)
                        ringerMode = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                    else if (lastRingerMode == NotificationManager.INTERRUPTION_FILTER_ALL)
                        ringerMode = NotificationManager.INTERRUPTION_FILTER_ALL;
                    else if (lastRingerMode == NotificationManager.INTERRUPTION_FILTER_NONE)
                        ringerMode = NotificationManager.INTERRUPTION_FILTER_NONE;
                    else if (lastRingerMode == NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                        ringerMode = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                    else if (lastRingerMode == NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
                        ringerMode = NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
                    notificationManager.setInterruptionFilter(ringerMode);
                }
                else {
                    // Below API 23, lastRingerMode holds a ringer mode saved by onCreate or
                    // onResume.
                    audioManager.setRingerMode(lastRingerMode);
                }
            }
            catch (Throwable ex) { ex.printStackTrace(); }

            Log.e("RKH", "Unregistering receiver for com.ixnovio.rokatshomar.REJECTED_CALLS_RESULT...");
            // Unregisters on every pause, paired with the registrations in onCreate and onResume.
            unregisterReceiver(br1);

            /* Enable calls if it was disabled: */
            if (!namazFinished && optionDismissCalls) {
                Log.e("RKH", "Enabling calls...");
                Intent intent = new Intent(this, IncomingCallReceiver.class);
                intent.setAction("com.ixnovio.rokatshomar.DISABLE_CALLS");
                intent.putExtra("value", false); //Enable all calls again.
                sendBroadcast(intent);
                Log.e("RKH", "Enabled calls.");
            }
        } catch (Throwable ex) { ex.printStackTrace(); }
    }


    /**
     * Receives the REJECTED_CALLS_RESULT reply and turns its count into the final dialog through
     * the activity reference passed to the constructor. It is registered and unregistered by the
     * activity itself.
     */
    public static class CustomReceiver1 extends BroadcastReceiver {
        public RktShActivity act;
        
        public CustomReceiver1(RktShActivity activity) {
            try {
                act = activity;
            }
            catch (Throwable ex) { ex.printStackTrace(); }
        }

        @Override
        public void onReceive(Context con, Intent intent) {
            try {
                Log.e("RKH", "Received RejectedCalls data.");
                // Results that arrive before namazFinished is set are ignored, so only the reply
                // to the finishing branch's request shows a dialog.
                if (act.namazFinished) {
                    if (!intent.hasExtra("RejectedCalls")) {
                        Log.e("RKH", "There are no data for RejectedCalls, we'll use the default value (0).");
                    }

                    // A missing extra reads as 0, which leads to the no-calls dialog.
                    long rejectedCalls = intent.getLongExtra("RejectedCalls", 0);
                    Log.e("RKH", "RejectedCalls = " + rejectedCalls);

                    // More than one, exactly one, and zero or fewer pick three different texts.
                    // Each goes through showFinalMessage, so its button closes the activity.
                    if (rejectedCalls > 0) {
                        if (rejectedCalls > 1)
                            act.showFinalMessage("\u062a\u0642\u0628\u0644 \u0627\u0644\u0644\u0647 ixo30",
                                    "التماس دعا ixo29" + act.ls + act.ls + act.ls +
                                            "( ixo28" + rejectedCalls + " تماس ورودی حین نماز رد شده‌اند. ixo27" + act.ls +
                                            "برای مشاهده لیست تماس های رد شده، لطفاً به فهرست تماس های تلفن مراجعه کنید.) ixo26");
                        else
                            act.showFinalMessage("\u062a\u0642\u0628\u0644 \u0627\u0644\u0644\u0647 ixo25",
                                    "التماس دعا ixo24" + act.ls + act.ls + act.ls +
                                            "( ixo23" + rejectedCalls + " تماس ورودی حین نماز رد شده‌است. ixo22" + act.ls +
                                            "برای مشاهده لیست تماس های رد شده، لطفاً به فهرست تماس های تلفن مراجعه کنید.) ixo21");
                    } else {
                        act.showFinalMessage("\u062a\u0642\u0628\u0644 \u0627\u0644\u0644\u0647",
                                "التماس دعا" + act.ls + act.ls + act.ls +
                                        "(نماز کے دوران کوئی کال نہیں آئی۔)");
                    }
                }
            }
            catch (Throwable ex) { ex.printStackTrace(); }
        }
    }
}
