package com.ixnovio.rokatshomar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: the launcher activity that the manifest names, started as the home
 * screen would, with the permissions and Do Not Disturb access granted as the user would grant
 * them. It prints the menu it shows. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() {
        MainActivity main = Host.startMainReady();
        System.out.println("Started " + main.getLocalClassName() + ", menu:");
        printButtons(main.getWindow().getDecorView());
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
