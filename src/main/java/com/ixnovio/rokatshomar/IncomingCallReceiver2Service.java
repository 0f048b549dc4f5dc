/*
 * Registers an IncomingCallReceiver2 at runtime for phone-state changes and for the app's
 * DISABLE_CALLS and DISABLE_SERVICE broadcasts, and unregisters it when the service is destroyed.
 */
package com.ixnovio.rokatshomar;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class IncomingCallReceiver2Service extends IntentService {

    /**
     * Held so onDestroy can unregister the instance that onHandleIntent registered; stays null if
     * registration never ran.
     */
    public IncomingCallReceiver2 receiver = null;

    public IncomingCallReceiver2Service() {
        super("RKH_IncomingCallReceiver2Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.PHONE_STATE");
            intentFilter.addAction("com.ixnovio.rokatshomar.DISABLE_CALLS");
            intentFilter.addAction("com.ixnovio.rokatshomar.DISABLE_SERVICE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Maximum priority places this receiver first among ordered-broadcast receivers for
            // these actions.
            intentFilter.setPriority(Integer.MAX_VALUE);

            receiver = new IncomingCallReceiver2();
            // From API 33 a runtime receiver must declare whether other apps may reach it;
            // RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(receiver, intentFilter);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (receiver != null)
                unregisterReceiver(receiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
