/*
 * Checks the settings screen against the AppPrefs preferences file. Its rows and switches flip
 * dismissCallsDuringNamaz and sendSmsWhenDismiss, and a text dialog sets smsTextWhenDismiss. Each
 * change is checked in the file and then on a freshly built screen, which must show what was
 * saved.
 */
package com.ixnovio.rokatshomar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the menu; the call receivers and the prayer read its keys. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The defaults passed when reading are the opposite of the expected values, so a check passes
     * only once the screen has written the key.
     */
    private final SharedPreferences prefs = Host.app().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

    private SettingsActivity open() {
        return Host.openFromMenu(R.id.btn_settings, SettingsActivity.class).get();
    }

    /**
     * Searches the view tree depth first and returns the first EditText found, or null when there
     * is none; the dialog's text field is looked for from its decor view.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types a text into the SMS text dialog and saves it. */
    private void enterSmsText(SettingsActivity settings, String text) {
        // Taken before the click so that nextDialog returns the dialog this click opened, not one
        // from an earlier call; the blank-text test enters text twice.
        AlertDialog before = Host.latestDialog();
        settings.option3.performClick();
        AlertDialog dialog = Host.nextDialog(before);
        assertEquals("کال کرنے والے کے لئے میسج", Host.title(dialog));
        editText(dialog.getWindow().getDecorView()).setText(text);
        Host.press(dialog);
    }

    @Test
    public void settingsChangedOnTheScreenAreSavedAndShownAgain() {
        SettingsActivity settings = open();
        assertTrue(settings.switch1.isChecked());
        assertTrue(settings.switch2.isChecked());
        assertEquals(SettingsActivity.DEFAULT_SMS_TEXT_WHEN_DISMISS, settings.option3_txt.getText().toString());

        // Clicking the row flips switch1, and clicking switch2 flips it directly; both start
        // checked, so both end unchecked.
        settings.option1.performClick();
        settings.switch2.performClick();
        enterSmsText(settings, "Praying, call back soon");
        // Polled because the write may land after the click returns.
        Host.waitUntil(() -> !prefs.getBoolean("sendSmsWhenDismiss", true));
        assertFalse(prefs.getBoolean("dismissCallsDuringNamaz", true));
        assertEquals("Praying, call back soon", prefs.getString("smsTextWhenDismiss", ""));

        // A new screen built with setup() reads its state from the saved keys.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(again.switch1.isChecked());
        assertFalse(again.switch2.isChecked());
        assertEquals("Praying, call back soon", again.option3_txt.getText().toString());
    }

    @Test
    public void turningSmsOnWarnsOfTheChargesAndTurningItOffDoesNot() {
        SettingsActivity settings = open();
        // Turning SMS off shows no dialog; the 300 settle gives a late dialog time to appear
        // before the count is checked.
        settings.option2.performClick();
        Host.waitUntil(() -> !prefs.getBoolean("sendSmsWhenDismiss", true));
        Host.settle(300);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        settings.switch2.performClick();
        AlertDialog warning = Host.nextDialog(null);
        assertEquals("توجہ", Host.title(warning));
        assertTrue(Host.message(warning).endsWith("میسج کے چارجز آپ کے بلینس سے کاٹے جائیں گے۔"));
        assertTrue(prefs.getBoolean("sendSmsWhenDismiss", false));
    }

    @Test
    public void aBlankSmsTextKeepsTheOldOne() {
        SettingsActivity settings = open();
        enterSmsText(settings, "First text");
        // A text of only spaces counts as blank, so neither the shown text nor the saved key
        // changes.
        enterSmsText(settings, "   ");
        assertEquals("First text", settings.option3_txt.getText().toString());
        assertEquals("First text", prefs.getString("smsTextWhenDismiss", ""));
    }
}
