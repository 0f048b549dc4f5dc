/*
 * Rejects incoming calls while an in-memory flag is set, counts them and can text each rejected
 * caller. A DISABLE_CALLS broadcast sets the static flag and starts a background thread that
 * clears it, and the count, one hour later. A ringing PHONE_STATE broadcast reads the flag, ends
 * the call through the internal ITelephony interface and increments the count. A REJECTED_CALLS
 * broadcast reports the count back in a REJECTED_CALLS_RESULT broadcast and zeroes it. The flag,
 * count and timer are static, so every receiver instance in the process shares them and they last
 * only as long as the process.
 */
package com.ixnovio.rokatshomar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Class for handling incoming calls
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    /**
     * Written by DISABLE_CALLS and by the timer thread, and read when a call rings; volatile so
     * the broadcast thread sees the timer thread's write.
     */
    public static volatile boolean disableCalls = false;
    /**
     * Calls ended since the last report or timeout; zeroed by REJECTED_CALLS and when the hour
     * runs out.
     */
    public static volatile long rejectedCalls = 0;
    /** The thread that ends the current hour; a later DISABLE_CALLS replaces it. */
    public static Thread disableCallsTimeout = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Log.e("ICR", "onReceive Action=" + intent.getAction());

            // A null action throws here and is swallowed by the outer catch; an unknown action
            // matches no branch and does nothing.
            if (intent.getAction().equals("com.ixnovio.rokatshomar.REJECTED_CALLS")) {

                try {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.ixnovio.rokatshomar.REJECTED_CALLS_RESULT");
                    intent1.putExtra("RejectedCalls", rejectedCalls);
                    // The count is copied into the extra and zeroed before sending, so each
                    // rejected call is reported at most once; the catch zeroes it too, so a failed
                    // send drops the count.
                    rejectedCalls = 0;
                    Log.e("ICR", "Sending RejectedCalls to RktShActivity...");
                    context.sendBroadcast(intent1);
                    Log.e("ICR", "RejectedCalls sent to RktShActivity.");
                } catch (Throwable e) {
                    e.printStackTrace();
                    rejectedCalls = 0;
                }

            } else if (intent.getAction().equals("com.ixnovio.rokatshomar.DISABLE_CALLS")) {

                // A missing extra reads as false. A false value clears the flag but leaves any
                // running timer, which still zeroes rejectedCalls when its hour ends.
                disableCalls = intent.getBooleanExtra("value", false);
                Log.e("ICR", "com.ixnovio.rokatshomar.DISABLE_CALLS = " + (disableCalls ? "true" : "false"));

                if (disableCalls) {
                    // The hour counts from this broadcast: an earlier thread would end it before.
                    if (disableCallsTimeout != null) disableCallsTimeout.interrupt();
                    disableCallsTimeout = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Keep calls disabled for 1 hour
                            try {
                                // 1*60*60*1000 = 3,600,000 ms, one hour, well inside int range. An
                                // interrupt from a newer DISABLE_CALLS throws here and is caught,
                                // so the replaced thread exits without touching the flag or the
                                // count.
                                Thread.sleep(1*60*60*1000);

                                Log.e("ICR", "disableCalls Timeout");
                                rejectedCalls = 0;
                                disableCalls = false;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    disableCallsTimeout.start();
                }

            } else if (intent.getAction().equals("android.intent.action.PHONE_STATE") &&
                    intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                Log.e("ICR", "Incoming Call Received.");
                Log.e("ICR", "disableCalls = " + (disableCalls ? "true" : "false"));

                // Only the RINGING state reaches this point; a missing EXTRA_STATE throws in the
                // test above and is swallowed by the outer catch.
                if (disableCalls) {
                    Log.e("ICR", "Trying to reject incoming call...");

                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    // getITelephony is not public API, so it is looked up by reflection on the
                    // runtime TelephonyManager class; if the lookup fails, the outer catch ends
                    // onReceive and the call keeps ringing.
                    Class<?> c = Class.forName(tm.getClass().getName());
                    Method m = c.getDeclaredMethod("getITelephony");
                    m.setAccessible(true);
                    ITelephony telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
                    String phoneNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    Log.e("ICR", "phoneNumber is " + (phoneNumber == null ? "null" : phoneNumber));

                    // A call with no number in the extras is neither ended nor counted.
                    if (phoneNumber != null) {
                        telephonyService.silenceRinger();
                        telephonyService.endCall();
                        rejectedCalls++;

                        // Send SMS To phoneNumber ......
                        try {
                            // The SMS step has its own catch, so a sending failure cannot undo the
                            // rejection or the count; texting stays on unless the
                            // sendSmsWhenDismiss preference is false.
                            SharedPreferences prefs1 = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                            if (prefs1.getBoolean("sendSmsWhenDismiss", true)) {

                                String smsTextWhenDismiss = prefs1.getString("smsTextWhenDismiss", SettingsActivity.DEFAULT_SMS_TEXT_WHEN_DISMISS);

                                SmsManager smsManager = SmsManager.getDefault();

                                // divideMessage splits text longer than one SMS into parts;
                                // because the sent and delivery intents are null, nothing reports
                                // whether the send succeeded.
                                ArrayList<String> parts = smsManager.divideMessage(smsTextWhenDismiss);

                                Log.e("ICR", "Sending SMS to " + phoneNumber + "...");
                                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
                                Log.e("ICR", "SMS sent to " + phoneNumber + ": " + smsTextWhenDismiss);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        Log.e("ICR", "rejectedCalls = " + rejectedCalls);
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
