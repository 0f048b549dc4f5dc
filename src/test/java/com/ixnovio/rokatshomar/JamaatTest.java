/*
 * Checks jamaat mode end to end: opening its screen through a one-time notice, turning it on and
 * off from the switch, from the ongoing notification's stop button and from the saved status, and
 * the receiver and service behind it. Each test starts with Do Not Disturb access granted and the
 * interruption filter at priority, so assertOn and assertOff can check that turning the mode on
 * saves that filter and sets none, and that turning it off puts it back. The static disableCalls
 * flag shows whether calls are being dismissed, and tests wait on it with Host.waitUntil.
 */
package com.ixnovio.rokatshomar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Jamaat mode from the menu: its switch, its notification and the receiver that does its work. */
@RunWith(RobolectricTestRunner.class)
public class JamaatTest {
    private NotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void phone() {
        notifications = Host.notificationManager();
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        prefs = Host.app().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // A static field outlives each test, so it is reset here before every one.
        IncomingCallReceiver2.disableCalls = false;
    }

    /** Opens jamaat mode from the menu the first time: through its notice. */
    private JmtNamazActivity open() {
        MainActivity main = Host.startMainReady();
        main.btn_jmt.performClick();
        AlertDialog notice = Host.nextDialog(null);
        assertEquals("نماز جماعت", Host.title(notice));
        // Pressing the notice's button is what asks for the jamaat screen; the intent it starts is
        // then built into the activity.
        Host.press(notice);
        Intent intent = Host.nextStarted(main);
        return Robolectric.buildActivity(JmtNamazActivity.class, intent).setup().get();
    }

    private void assertOn() {
        assertTrue(prefs.getBoolean("service1Status", false));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        // The filter that was current when the mode came on, priority from setup, is kept so it
        // can be restored.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, prefs.getInt("service1_lastRingerMode", -1));
        assertNotNull(notifications.getNotificationChannel("DISMISS_CALLS_SERVICE_STATUS"));
        // 769234 is the id of the ongoing notification, which must stay ongoing and use the
        // notification1 layout.
        Notification ongoing = shadowOf(notifications).getNotification(769234);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.notification1, ongoing.contentView.getLayoutId());
    }

    private void assertOff() {
        assertFalse(prefs.getBoolean("service1Status", true));
        // Turning the mode off restores the saved priority filter and cancels the notification.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertNull(shadowOf(notifications).getNotification(769234));
    }

    @Test
    public void theSwitchTurnsJamaatModeOnAndOff() {
        JmtNamazActivity jamaat = open();
        assertFalse(jamaat.switch1.isChecked());

        jamaat.switch1.performClick();
        // The test waits for the flag, running the main looper meanwhile, before checking the
        // rest.
        Host.waitUntil(() -> IncomingCallReceiver2.disableCalls);
        assertOn();
        assertEquals(IncomingCallReceiver2Service.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        // commit writes synchronously, so the reject count of 2 is stored before option1 is
        // tapped.
        prefs.edit().putLong("service1_rejectCount", 2).commit();
        jamaat.option1.performClick();
        Host.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertOff();
        assertFalse(IncomingCallReceiver2.disableCalls);
        // With 2 missed calls the toast uses its text for more than one call, and the count is
        // then reset to 0.
        assertEquals("2 کال نماز کے دوران مس ہوئی ہیں۔", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getLong("service1_rejectCount", -1));
        assertEquals(IncomingCallReceiver2Service.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theNotificationsStopButtonTurnsTheModeOffAndTheSwitchFollows() {
        JmtNamazActivity jamaat = open();
        jamaat.switch1.performClick();
        Host.waitUntil(() -> IncomingCallReceiver2.disableCalls);

        Notification ongoing = shadowOf(notifications).getNotification(769234);
        FrameLayout shade = new FrameLayout(Host.app());
        // The notification's layout is inflated into a throwaway frame so that its stop button can
        // be clicked, as in the shade.
        ongoing.contentView.apply(Host.app(), shade).findViewById(R.id.stopbtn).performClick();
        Host.waitUntil(() -> !IncomingCallReceiver2.disableCalls);
        assertOff();
        assertEquals("نماز کے دوران کوئی کال نہیں آئی۔", ShadowToast.getTextOfLatestToast());
        // The switch is not touched here; it unchecks by following the saved status.
        Host.waitUntil(() -> !jamaat.switch1.isChecked());
    }

    @Test
    public void theTimerSetsTheSwitchFromTheSavedStatusWithoutTheToast() {
        JmtNamazActivity jamaat = open();
        prefs.edit().putBoolean("service1Status", true).commit();
        // Only the stored status is changed, and the switch follows it both ways.
        Host.waitUntil(() -> jamaat.switch1.isChecked());
        prefs.edit().putBoolean("service1Status", false).commit();
        Host.waitUntil(() -> !jamaat.switch1.isChecked());
        Host.settle(300);
        // A change picked up this way shows no toast; the toast comes only with the option1 tap
        // below.
        assertNull(ShadowToast.getLatestToast());

        prefs.edit().putBoolean("service1Status", true).commit();
        Host.waitUntil(() -> jamaat.switch1.isChecked());
        jamaat.option1.performClick();
        Host.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("نماز کے دوران کوئی کال نہیں آئی۔", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScreenThatIsGoneNoLongerFollowsTheSavedStatus() {
        ActivityController<JmtNamazActivity> gone = Robolectric.buildActivity(JmtNamazActivity.class).setup();
        // The screen is destroyed before the status is stored as on.
        gone.pause().stop().destroy();
        prefs.edit().putBoolean("service1Status", true).commit();
        Host.settle(1500);
        // After 1.5 s the destroyed screen's switch is still off and calls are not being
        // dismissed.
        assertFalse(gone.get().switch1.isChecked());
        assertFalse(IncomingCallReceiver2.disableCalls);
    }

    @Test
    @Config(shadows = PolicyGuardedNotificationManager.class)
    public void turningTheModeOffWithoutDoNotDisturbAccessStillEndsIt() {
        JmtNamazActivity jamaat = open();
        jamaat.switch1.performClick();
        Host.waitUntil(() -> IncomingCallReceiver2.disableCalls);

        // Access is withdrawn while the mode is on, so the guarded shadow refuses the filter
        // change that turning the mode off makes.
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        jamaat.option1.performClick();
        // Turning the mode off still completes: the flag clears, the notification goes and the
        // toast shows.
        Host.waitUntil(() -> !IncomingCallReceiver2.disableCalls);
        assertNull(shadowOf(notifications).getNotification(769234));
        assertEquals("نماز کے دوران کوئی کال نہیں آئی۔", ShadowToast.getTextOfLatestToast());
    }

    /** Do Not Disturb changes are refused without the user's access, as the phone refuses them. */
    @Implements(NotificationManager.class)
    public static class PolicyGuardedNotificationManager extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void setInterruptionFilter(int filter) {
            // Throws before changing anything, so the filter stays as it was.
            if (!isNotificationPolicyAccessGranted()) throw new SecurityException("Notification policy access denied");
            super.setInterruptionFilter(filter);
        }
    }

    @Test
    public void theNoticeIsShownOnTheFirstPressOnly() {
        MainActivity main = Host.startMainReady();
        main.btn_jmt.performClick();
        // Dismissing the notice without pressing its button starts nothing.
        Host.nextDialog(null).dismiss();
        assertNull(Host.nextStarted(main));

        main.btn_jmt.performClick();
        // The second press starts the jamaat screen directly, and only one dialog having been
        // shown proves the notice does not return.
        assertEquals(JmtNamazActivity.class.getName(), Host.nextStarted(main).getComponent().getClassName());
        Host.settle(300);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theRejectCountToastHasATextForNoneOneAndMoreAndResetsTheCount() {
        IncomingCallReceiver2 receiver = new IncomingCallReceiver2();
        Intent toast = new Intent("com.ixnovio.rokatshomar.TOAST_REJECT_COUNT");
        // With no count stored yet, the toast gives its text for no missed calls.
        receiver.onReceive(Host.app(), toast);
        assertEquals("نماز کے دوران کوئی کال نہیں آئی۔", ShadowToast.getTextOfLatestToast());
        prefs.edit().putLong("service1_rejectCount", 1).commit();
        receiver.onReceive(Host.app(), toast);
        // A count of 1 gives the text for a single call and is then reset to 0.
        assertEquals("1 کال نماز کے دوران مس ہوئی ہے۔", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getLong("service1_rejectCount", -1));
    }

    @Test
    public void theServiceRegistersTheReceiverForItsActions() {
        Robolectric.buildIntentService(IncomingCallReceiver2Service.class).create().handleIntent();
        ShadowApplication.Wrapper registered = shadowOf(Host.app()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof IncomingCallReceiver2).findFirst().get();
        assertTrue(registered.intentFilter.hasAction("android.intent.action.PHONE_STATE"));
        assertTrue(registered.intentFilter.hasAction("com.ixnovio.rokatshomar.DISABLE_SERVICE"));
    }
}
