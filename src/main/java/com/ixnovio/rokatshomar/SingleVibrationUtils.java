package com.ixnovio.rokatshomar;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Static helper for one vibration pulse. All failures are reported as false and never thrown to
 * the caller.
 */
public class SingleVibrationUtils {
    /**
     * Performs a single vibration.
     *
     * @param timeMillis Duration of the vibration in milliseconds.
     * @param context Context to access system services.
     * @return true if vibration was started, false otherwise.
     */
    public static boolean singleVibrate(int timeMillis, Context context) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Returns false when there is no vibrator service or no vibrator hardware.
            if (vibrator == null || !vibrator.hasVibrator()) return false;

            // VibrationEffect needs API 26. Older devices use the plain duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // createOneShot throws for durations of zero or less. The catch turns that into
                // false.
                vibrator.vibrate(VibrationEffect.createOneShot(timeMillis, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(timeMillis);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
