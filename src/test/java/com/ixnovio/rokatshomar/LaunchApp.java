package com.ixnovio.rokatshomar;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start in its host: the launcher activity that the manifest names, started as the home
 * screen would, with the permissions and Do Not Disturb access granted as the user would grant
 * them, and web pages that finish loading as on a phone. It prints the menu, then what the image
 * of the day shows and, on a tap, says. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FinishingWebView.class)
public class LaunchApp {

    @Test
    public void start() {
        MainActivity main = Host.startMainReady();
        System.out.println("Started " + main.getLocalClassName() + ", menu:");
        printButtons(main.getWindow().getDecorView());

        long end = System.currentTimeMillis() + 15000;
        Host.waitUntil(() -> main.img_imageofday.getDrawable() != null || System.currentTimeMillis() > end);
        Drawable shown = main.img_imageofday.getDrawable();
        Bitmap image = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        if (image == null || image.getWidth() <= 1) {
            System.out.println("Image of the day: none");
            return;
        }
        System.out.println("Image of the day: " + image.getWidth() + "x" + image.getHeight() + " image in img_imageofday");
        main.img_imageofday.performClick();
        long end2 = System.currentTimeMillis() + 15000;
        Host.waitUntil(() -> Host.latestDialog() != null || System.currentTimeMillis() > end2);
        AlertDialog dialog = Host.latestDialog();
        if (dialog != null) {
            TextView title = dialog.findViewById(R.id.alertTitle);
            System.out.println("Its text: " + (title == null ? "" : title.getText()) + " / " + Host.message(dialog));
        }
    }

    private static void printButtons(View view) {
        if (view instanceof TextView && view.hasOnClickListeners()) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printButtons(((ViewGroup) view).getChildAt(i));
        }
    }
}
