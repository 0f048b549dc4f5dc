/*
 * Rejects incoming calls while a stored preference says the service is on, keeps a persistent
 * count of rejected calls, texts each rejected caller, and on shutdown restores the phone's
 * earlier ringer or interruption mode. A ringing PHONE_STATE broadcast reloads the static flag
 * from the service1Status preference, ends the call through the internal ITelephony interface,
 * increments service1_rejectCount and can send the dismissal SMS. DISABLE_SERVICE shows and zeroes
 * the count through toastRejectCount, turns service1Status off, restores the mode saved under
 * service1_lastRingerMode and cancels a notification. DISABLE_CALLS sets the static flag with a
 * six-hour timer, and TOAST_REJECT_COUNT only shows and zeroes the count.
 */
package com.ixnovio.rokatshomar;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class IncomingCallReceiver2 extends BroadcastReceiver {

    /**
     * Shared by every instance in the process. DISABLE_CALLS, the timer thread and DISABLE_SERVICE
     * write it, and each ring overwrites it from the stored preference.
     */
    public static volatile boolean disableCalls = false;
    /** The thread that ends the current time off; a later DISABLE_CALLS replaces it. */
    public static Thread disableCallsTimeout = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Log.e("ICR", "onReceive Action=" + intent.getAction());

            if (intent.getAction().equals("com.ixnovio.rokatshomar.DISABLE_CALLS")) {
                // A missing extra reads as false; a false value leaves any running timer in place.
                disableCalls = intent.getBooleanExtra("value", false);
                Log.e("ICR", "com.ixnovio.rokatshomar.DISABLE_CALLS = " + (disableCalls ? "true" : "false"));

                if (disableCalls) {
                    // Keep calls disabled for 6 hours, counted from this broadcast: an earlier
                    // thread would end them before that.
                    if (disableCallsTimeout != null) disableCallsTimeout.interrupt();
                    disableCallsTimeout = new Thread(new Runnable() {
                        @Override
                        public void run() {


                            try {
                                // 6*60*60*1000 = 21,600,000 ms, six hours, still within int range.
                                // An interrupt from a newer DISABLE_CALLS lands in the catch, so
                                // the replaced thread never clears the flag.
                                Thread.sleep(6*60*60*1000);

                                Log.e("ICR", "disableCalls Timeout");
                                disableCalls = false;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    disableCallsTimeout.start();
                }

            } else if (intent.getAction().equals("com.ixnovio.rokatshomar.TOAST_REJECT_COUNT")) {
                toastRejectCount(context);

            } else if (intent.getAction().equals("com.ixnovio.rokatshomar.DISABLE_SERVICE")) {
                // Disable calls and restore ringer mode
                Log.e("ICR", "Disabling dismiss call service...");
                // toastRejectCount also zeroes service1_rejectCount, so the count is shown once
                // and the next session starts from zero.
                toastRejectCount(context);
                try {
                    SharedPreferences prefs1 = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor1 = prefs1.edit();
                    // Turning service1Status off is what stops rejection, because the ringing
                    // branch reads this preference rather than the static flag.
                    editor1.putBoolean("service1Status", false);
                    editor1.apply();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Each service lookup has its own catch, so a null manager only surfaces later as
                // an exception in the restore or cancel step, which that step's catch absorbs.
                AudioManager audioManager = null;
                try {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                NotificationManager notificationManager = null;
                try {
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Switch back to previous mode
                try {
                    SharedPreferences prefs1 = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    // From API 23 the saved value is read as a NotificationManager interruption
                    // filter; before that it is read as an AudioManager ringer mode, so the same
                    // key carries a different kind of value on each path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int lastmode = prefs1.getInt("service1_lastRingerMode", NotificationManager.INTERRUPTION_FILTER_ALL);
                        // Each known filter is set back unchanged; any unrecognised stored value
                        // falls back to INTERRUPTION_FILTER_ALL, which is also the result when
                        // nothing was saved.
                        if (lastmode == NotificationManager.INTERRUPTION_FILTER_NONE)
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                        else if (lastmode == NotificationManager.INTERRUPTION_FILTER_ALL)
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                        else if (lastmode == NotificationManager.INTERRUPTION_FILTER_ALARMS)
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                        else if (lastmode == NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                        else if (lastmode == NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_UNKNOWN);
                        else
                            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);

                    } else {
                        int lastmode = prefs1.getInt("service1_lastRingerMode", AudioManager.RINGER_MODE_NORMAL);
                        // The stored int goes straight to setRingerMode; with nothing saved, the
                        // phone returns to RINGER_MODE_NORMAL.
                        audioManager.setRingerMode(lastmode);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                disableCalls = false;

                try {
                    // cancel uses the id alone, so it removes only a notification posted with this
                    // same id and no tag.
                    notificationManager.cancel(769234);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            } else if (intent.getAction().equals("android.intent.action.PHONE_STATE") &&
                    intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                Log.e("ICR", "Incoming Call Received.");
                try {
                    SharedPreferences prefs1 = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    // The preference overrides the in-memory flag on every ring, so a
                    // DISABLE_CALLS value or its timer does not decide rejection here; if the read
                    // throws, the previous flag value is used.
                    disableCalls = prefs1.getBoolean("service1Status", false);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                Log.e("ICR", "disableCalls = " + (disableCalls ? "true" : "false"));

                if (disableCalls) {
                    Log.e("ICR", "Trying to reject incoming call...");

                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    // getITelephony is hidden, so it is found by reflection on the runtime class;
                    // any failure in this lookup or in endCall is swallowed by the outer catch and
                    // leaves the call unended.
                    Class<?> c = Class.forName(tm.getClass().getName());
                    Method m = c.getDeclaredMethod("getITelephony");
                    m.setAccessible(true);
                    ITelephony telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
                    String phoneNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    Log.e("ICR", "phoneNumber is " + (phoneNumber == null ? "null" : phoneNumber));
                    // A ring without a number in the extras is neither ended, counted nor answered
                    // by SMS.
                    if (phoneNumber != null) {
                        telephonyService.silenceRinger();
                        telephonyService.endCall();
                        // Increase Reject Count
                        try {
                            // Read-modify-write of the stored count; for example 4 becomes 5.
                            // apply writes asynchronously, and this step's own catch means a
                            // failure here does not stop the SMS.
                            SharedPreferences prefs1 = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                            long rejectCount = prefs1.getLong("service1_rejectCount", 0);
                            SharedPreferences.Editor editor1 = prefs1.edit();
                            editor1.putLong("service1_rejectCount", rejectCount + 1);
                            editor1.apply();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // Send SMS To phoneNumber ......
                        try {
                            SharedPreferences prefs1 = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                            // Texting stays on unless sendSmsWhenDismiss was stored as false;
                            // divideMessage splits long text into SMS-sized parts, and the null
                            // intents mean there is no sent or delivery callback.
                            if (prefs1.getBoolean("sendSmsWhenDismiss", true)) {

                                String smsTextWhenDismiss = prefs1.getString("smsTextWhenDismiss", SettingsActivity.DEFAULT_SMS_TEXT_WHEN_DISMISS);

                                SmsManager smsManager = SmsManager.getDefault();

                                ArrayList<String> parts = smsManager.divideMessage(smsTextWhenDismiss);

                                Log.e("ICR", "Sending SMS to " + phoneNumber + "...");
                                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
                                Log.e("ICR", "SMS sent to " + phoneNumber + ": " + smsTextWhenDismiss);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored reject count in a long toast, then zeroes it. The message is one of three
     * fixed strings: a count above one is prefixed to the first, a count of exactly one is
     * prefixed to the second, and zero or less gives the third, which carries no number. For
     * example, a count of 3 yields "3 " followed by the first string.
     */
    public void toastRejectCount(Context context) {

        try {
            SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            long rejectCount = prefs.getLong("service1_rejectCount", 0);
            String s = "";
            if (rejectCount > 0) {
                if (rejectCount > 1)
                    s = rejectCount + " \u06a9\u0627\u0644 \u0646\u0645\u0627\u0632 \u06a9\u06d2 \u062f\u0648\u0631\u0627\u0646 \u0645\u0633 \u06c1\u0648\u0626\u06cc \u06c1\u06cc\u06ba\u06d4";
                else
                    s = rejectCount + " \u06a9\u0627\u0644 \u0646\u0645\u0627\u0632 \u06a9\u06d2 \u062f\u0648\u0631\u0627\u0646 \u0645\u0633 \u06c1\u0648\u0626\u06cc \u06c1\u06d2\u06d4";
            } else {
                s = "\u0646\u0645\u0627\u0632 \u06a9\u06d2 \u062f\u0648\u0631\u0627\u0646 \u06a9\u0648\u0626\u06cc \u06a9\u0627\u0644 \u0646\u06c1\u06cc\u06ba \u0622\u0626\u06cc\u06d4";
            }

            // Toast Alert.
            try {
                // A failed toast is caught separately so the counter below is still reset.
                Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Reset Counter
            SharedPreferences.Editor editor = prefs.edit();
            // Zeroing after display means each count is shown once; a failure before this point
            // leaves the count stored.
            editor.putLong("service1_rejectCount", 0);
            editor.apply();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
