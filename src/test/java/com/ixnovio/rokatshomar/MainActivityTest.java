package com.ixnovio.rokatshomar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
