package com.ixnovio.rokatshomar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** What the phone does around the app in the tests: the main looper, permissions, the launcher. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, where the app's worker threads post their view work, until done. */
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's worker threads run for a while, for checks that something does not happen. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    static NotificationManager notificationManager() {
        return app().getSystemService(NotificationManager.class);
    }

    /** Starts the launcher activity as the home screen would and answers its permission request. */
    static MainActivity startMain(boolean grant) {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        waitUntil(() -> shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        while (nextStarted(main) != null) {
            // The permission request is the phone's own screen, answered here.
        }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return main;
    }

    /** Starts the launcher activity with the permissions and Do Not Disturb access granted. */
    static MainActivity startMainReady() {
        shadowOf(notificationManager()).setNotificationPolicyAccessGranted(true);
        MainActivity main = startMain(true);
        waitUntil(() -> main.btn_about != null && main.btn_about.hasOnClickListeners());
        return main;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for a dialog other than the one given to show, and returns it. */
    static AlertDialog nextDialog(AlertDialog before) {
        waitUntil(() -> latestDialog() != null && latestDialog() != before && latestDialog().isShowing());
        return latestDialog();
    }

    /** Taps a menu button and opens the screen that it asks for, as the phone would. */
    static <T extends Activity> ActivityController<T> openFromMenu(int button, Class<T> screen) {
        MainActivity main = startMainReady();
        main.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, nextStarted(main)).setup();
    }

    /** The colour in the middle of the image that a view shows, or fades to. */
    static int shownColour(Drawable drawable) {
        Drawable last = drawable instanceof TransitionDrawable ? ((TransitionDrawable) drawable).getDrawable(1) : drawable;
        Bitmap bitmap = ((BitmapDrawable) last).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }

    /** Taps the dialog's positive button; the dialog hands the tap on through the main looper. */
    static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen that the activity asked to start, as the phone would open it. */
    static Intent nextStarted(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
