/*
 * Checks the main screen's startup and menu through Host: the permission request and what a
 * refusal shows, the Do Not Disturb access dialog, the help and about dialogs, the Timer thread
 * that polls the image of the day, the store page opened from btn_review, and the update dialog
 * driven by the store's version service. Whether the store is present and which version it reports
 * are set up through the package manager and bind-service shadows before the screen starts.
 */
package com.ixnovio.rokatshomar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.farsitel.bazaar.IUpdateCheckService;

import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWhichAsksPermissionsThenWiresTheMenu() {
        MainActivity main = Host.startMainReady();
        assertEquals(3, main.perms.length);
        // The request asks for all three entries of perms at once.
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions.length == 3);

        main.btn_2r.performClick();
        Intent started = Host.nextStarted(main);
        assertEquals(RktShActivity.class.getName(), started.getComponent().getClassName());
        // getIntExtra's default of 0 makes a missing RokatCount extra fail this check.
        assertEquals(2, started.getIntExtra("RokatCount", 0));
    }

    @Test
    public void aRefusalShowsADialogThatCannotBeCancelledAndWhoseButtonAsksAgain() {
        MainActivity main = Host.startMain(false);
        AlertDialog dialog = Host.nextDialog(null);
        assertFalse(shadowOf(dialog).isCancelable());
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();

        Host.press(dialog);
        // The button sends a new request, a different object from the first, for the same perms.
        Host.waitUntil(() -> shadowOf(main).getLastRequestedPermission() != first);
        assertArrayEquals(main.perms, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void withoutDoNotDisturbAccessItsDialogOpensTheSettingsAndTheScreenStillLoads() {
        // startMain grants the permissions but leaves Do Not Disturb access off, so the access
        // dialog shows.
        MainActivity main = Host.startMain(true);
        AlertDialog dialog = Host.nextDialog(null);
        assertFalse(shadowOf(dialog).isCancelable());
        Host.press(dialog);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, Host.nextStarted(main).getAction());

        // Even with access still missing, the screen goes on to load its background bitmap and
        // wire its buttons.
        Host.waitUntil(() -> main.bgImg != null && main.bgImg.getDrawable() instanceof BitmapDrawable);
        assertTrue(main.btn_settings.hasOnClickListeners());
    }

    @Test
    public void helpAndAboutShowTheirDialogsAndAboutTellsTheVersionName() throws Exception {
        MainActivity main = Host.startMainReady();
        main.btn_help.performClick();
        AlertDialog help = Host.nextDialog(null);
        assertEquals("رہنمائی", Host.title(help));
        help.dismiss();

        main.btn_about.performClick();
        // Passing help makes the wait skip the dismissed help dialog and return the about dialog.
        AlertDialog about = Host.nextDialog(help);
        assertEquals("ہمارے بارے میں", Host.title(about));
        String versionName = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals("1.0", versionName);
        // The version name must appear in the message between a space and a closing parenthesis,
        // as in " 1.0) ".
        assertTrue(Host.message(about).contains(" " + versionName + ") "));
    }

    private static Set<Thread> timerThreads() {
        // java.util.Timer names its threads by default as Timer- followed by a number.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void theImageOfTheDayPollingEndsWithTheScreen() throws Exception {
        // The screen is built directly here rather than through Host.startMain, so its permissions
        // are granted beforehand; a fresh MainActivity is made only to read its perms.
        shadowOf(Host.app()).grantPermissions(new MainActivity().perms);
        shadowOf(Host.notificationManager()).setNotificationPolicyAccessGranted(true);
        Set<Thread> before = timerThreads();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitUntil(() -> screen.get().btn_about != null && screen.get().btn_about.hasOnClickListeners());
        Set<Thread> polling = timerThreads();
        // Timer threads that were alive before the screen are removed, leaving only the one it
        // started.
        polling.removeAll(before);
        assertEquals(1, polling.size());

        screen.pause().stop().destroy();
        Thread timer = polling.iterator().next();
        timer.join(5000);
        // Destroying the screen must end its Timer thread within 5 s.
        assertFalse(timer.isAlive());
    }

    private static final String STORE = "com.android.vending";
    private static final Uri STORE_PAGE = Uri.parse("market://details?id=com.ixnovio.alhussaini");

    private static void installStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        // A bare PackageInfo is enough for the package manager to report the store package as
        // installed.
        shadowOf(Host.app().getPackageManager()).installPackage(store);
    }

    @Test
    public void reviewOpensTheStorePageWhenTheStoreIsInstalled() {
        installStore();
        MainActivity main = Host.startMainReady();
        main.btn_review.performClick();
        Intent review = Host.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        // The intent views the store page and is limited to the store package.
        assertEquals(STORE_PAGE, review.getData());
        assertEquals(STORE, review.getPackage());
    }

    @Test
    public void reviewWithoutTheStoreOnlyToasts() {
        MainActivity main = Host.startMainReady();
        main.btn_review.performClick();
        // Without the store installed nothing is started and only a toast shows.
        assertEquals(null, Host.nextStarted(main));
        assertEquals("کافه\u200cبازار نصب نشده است. ixo81", ShadowToast.getTextOfLatestToast());
    }

    /** The store app's update service, as the store would hand it over, knowing the given version. */
    private static void storeKnowsVersion(long version) {
        installStore();
        // Binding to this component hands back the stub, which reports the given version for any
        // package name.
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(new ComponentName(STORE, "UpdateCheckService"),
                new IUpdateCheckService.Stub() {
                    @Override
                    public long getVersionCode(String packageName) {
                        return version;
                    }
                });
    }

    @Test
    public void aNewerVersionInTheStoreShowsTheUpdateDialogWhoseButtonOpensTheStorePage() {
        // A store version of 2 counts as newer here, so the update dialog shows.
        storeKnowsVersion(2);
        MainActivity main = Host.startMainReady();
        AlertDialog update = Host.nextDialog(null);
        assertEquals("نسخۀ جدید رسید! ixo65", Host.title(update));
        assertFalse(shadowOf(update).isCancelable());
        Host.press(update);
        Intent store = Host.nextStarted(main);
        assertEquals(STORE_PAGE, store.getData());
        assertEquals(STORE, store.getPackage());
    }

    @Test
    public void anEqualOrUnknownVersionShowsNothing() {
        storeKnowsVersion(1);
        MainActivity main = Host.startMainReady();
        // Waits until the screen has the store's answer before changing it.
        Host.waitUntil(() -> main.receivedLatestVersion);
        // With latestVersion set to 0, an unknown version, checkVersion runs again; neither this
        // case nor the equal version from startup may show a dialog.
        main.latestVersion = 0;
        main.checkVersion();
        Host.settle(500);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }
}
