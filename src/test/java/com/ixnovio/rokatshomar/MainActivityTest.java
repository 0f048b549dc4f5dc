package com.ixnovio.rokatshomar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWhichAsksPermissionsThenWiresTheMenu() {
        MainActivity main = Host.startMainReady();
        assertEquals(3, main.perms.length);
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions.length == 3);

        main.btn_2r.performClick();
        Intent started = Host.nextStarted(main);
        assertEquals(RktShActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("RokatCount", 0));
    }

    @Test
    public void aRefusalShowsADialogThatCannotBeCancelledAndWhoseButtonAsksAgain() {
        MainActivity main = Host.startMain(false);
        AlertDialog dialog = Host.nextDialog(null);
        assertFalse(shadowOf(dialog).isCancelable());
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();

        Host.press(dialog);
        Host.waitUntil(() -> shadowOf(main).getLastRequestedPermission() != first);
        assertArrayEquals(main.perms, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void withoutDoNotDisturbAccessItsDialogOpensTheSettingsAndTheScreenStillLoads() {
        MainActivity main = Host.startMain(true);
        AlertDialog dialog = Host.nextDialog(null);
        assertFalse(shadowOf(dialog).isCancelable());
        Host.press(dialog);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, Host.nextStarted(main).getAction());

        Host.waitUntil(() -> main.bgImg != null && main.bgImg.getDrawable() instanceof BitmapDrawable);
        assertTrue(main.btn_settings.hasOnClickListeners());
    }
}
