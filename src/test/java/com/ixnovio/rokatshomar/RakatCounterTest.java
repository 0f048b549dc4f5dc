/*
 * Drives the prayer-counting screen under Robolectric the way a phone would. Each test opens it
 * from a menu button, with or without a proximity sensor registered, and lets the first-run notice
 * go. It then feeds near and far readings through sejdeh() and checks the three-line state text,
 * the fading images and the closing dialog. Readings and dialogs take effect later, so checks go
 * through Host.waitUntil or Host.nextDialog. The static fields of IncomingCallReceiver are shared
 * with the screen and outlive each test, so phone() resets them before every test.
 */
package com.ixnovio.rokatshomar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The rakat counter, started from the menu, with the proximity sensor driven as the phone's. */
@RunWith(RobolectricTestRunner.class)
public class RakatCounterTest {
    private static final String LS = System.lineSeparator();
    private SensorManager sensors;
    private Sensor proximity;
    private ActivityController<RktShActivity> controller;
    private RktShActivity prayer;

    @Before
    public void phone() {
        // Static fields keep their values between tests in one run; without this reset, a count of
        // 2 set in one test could appear in another test's closing dialog.
        IncomingCallReceiver.disableCalls = false;
        IncomingCallReceiver.rejectedCalls = 0;
        sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // sejdeh() sends 0 as the near reading and 5, this maximum range, as the far one.
        shadowOf(proximity).setMaximumRange(5f);
    }

    /** Opens the prayer from its menu button, on a phone with or without a proximity sensor. */
    private void start(int button, boolean withSensor) {
        // The sensor is registered before the screen is created; leaving it out is what brings up
        // the error dialog in the no-sensor test.
        if (withSensor) shadowOf(sensors).addSensor(proximity);
        controller = Host.openFromMenu(button, RktShActivity.class);
        prayer = controller.get();
    }

    /** The first-run notice, shown once, is let go. */
    private AlertDialog dismissNotice() {
        // Passing null takes the first dialog shown; the notice is returned so that later calls
        // can pass it and get the dialog that follows it.
        AlertDialog notice = Host.nextDialog(null);
        assertEquals("توجہ", Host.title(notice));
        notice.dismiss();
        return notice;
    }

    private String state() {
        return prayer.txtNamazState.getText().toString();
    }

    private void waitForState(String text) {
        // The match is exact, so the two line separators and the single spaces standing for empty
        // lines must be given, e.g. "رکعت اول" + LS + " " + LS + "سجده اول" after the first
        // sejdeh.
        Host.waitUntil(() -> state().equals(text));
    }

    /**
     * The head comes down to the sensor, then lifts: one step of the prayer. The phone hands in
     * its readings one after another in the same event, which it fills anew each time.
     */
    private void sejdeh() {
        SensorEvent reading = SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build();
        shadowOf(sensors).sendSensorEventToListeners(reading);
        // The same event object is refilled, so a listener that kept the event instead of reading
        // values[0] during its call would see 5 for both readings.
        reading.values[0] = 5f;
        shadowOf(sensors).sendSensorEventToListeners(reading);
    }

    /** A fade starts from the image shown before it, not from the whole chain of earlier fades. */
    private void assertOneFade(Drawable shown) {
        // Layer 0 is the image the fade starts from; if each new fade took the current drawable as
        // its start, layer 0 would itself be a TransitionDrawable.
        assertFalse(((TransitionDrawable) shown).getDrawable(0) instanceof TransitionDrawable);
    }

    @Test
    public void aTwoRakatPrayerIsCountedFromTheSensorToTheClosingDialog() {
        start(R.id.btn_2r, true);
        assertEquals(2, prayer.rokatCount);
        AlertDialog notice = dismissNotice();
        waitForState("رکعت اول" + LS + " " + LS + " ");

        // Each call moves the state text one step: four steps for two rakats, and then the closing
        // dialog.
        sejdeh();
        waitForState("رکعت اول" + LS + " " + LS + "سجده اول");
        // Polled because the fade is applied later; the check passes once the sejdeh image is a
        // TransitionDrawable whose shown colour is 0x00bcd4.
        Host.waitUntil(() -> prayer.imgNamazStateSejdeh.getDrawable() instanceof TransitionDrawable
                && Host.shownColour(prayer.imgNamazStateSejdeh.getDrawable()) == 0x00bcd4);

        sejdeh();
        waitForState("رکعت دوم و قنوت" + LS + " " + LS + " ");
        Host.waitUntil(() -> Host.shownColour(prayer.imgNamazState.getDrawable()) == 0xff9800);

        sejdeh();
        waitForState("رکعت دوم " + LS + " " + LS + "سجده اول");
        sejdeh();
        waitForState("تشهد و سلام " + LS + " " + LS + " ");
        // Checked after four steps, by which time each image has faded more than once, so any
        // nesting would already show.
        assertOneFade(prayer.imgNamazState.getDrawable());
        assertOneFade(prayer.imgNamazStateSejdeh.getDrawable());

        // Passing the notice makes this wait for a dialog other than the notice, the one that ends
        // the prayer.
        AlertDialog closing = Host.nextDialog(notice);
        assertEquals("نماز پوری ہوئی", state());
        // It is not cancelable, so back cannot close it; pressing its button is the way out, and
        // that finishes the screen.
        assertFalse(shadowOf(closing).isCancelable());
        assertEquals("التماس دعا" + LS + LS + LS + "(نماز کے دوران کوئی کال نہیں آئی۔)", Host.message(closing));
        Host.press(closing);
        assertTrue(prayer.isFinishing());
    }

    @Test
    public void callsTurnedAwayDuringAOneRakatPrayerAreCountedInTheClosingDialog() {
        start(R.id.btn_cr, true);
        // btn_cr counts one rakat, so two sejdeh steps end this prayer.
        assertEquals(1, prayer.rokatCount);
        AlertDialog notice = dismissNotice();
        waitForState("رکعت اول و قنوت " + LS + " " + LS + " ");
        assertTrue(IncomingCallReceiver.disableCalls);

        // Set directly in place of real incoming calls; the closing dialog reports this count.
        IncomingCallReceiver.rejectedCalls = 2;
        sejdeh();
        sejdeh();
        AlertDialog closing = Host.nextDialog(notice);
        assertTrue(Host.message(closing).contains("2 تماس ورودی حین نماز رد شده‌اند."));
        // Finishing the prayer sets the count back to 0 and turns call dismissal off again.
        assertEquals(0, IncomingCallReceiver.rejectedCalls);
        assertFalse(IncomingCallReceiver.disableCalls);
    }

    @Test
    public void oneTurnedAwayCallHasItsOwnText() {
        // get() without setup() runs no lifecycle, so the fields the receiver reads are set by
        // hand below.
        RktShActivity activity = Robolectric.buildActivity(RktShActivity.class).get();
        activity.namazFinished = true;
        activity.ls = LS;
        // The count arrives as a long extra named RejectedCalls; with 1, the wording differs in
        // its ending from the two-call text in the test above.
        new RktShActivity.CustomReceiver1(activity).onReceive(Host.app(),
                new Intent("com.ixnovio.rokatshomar.REJECTED_CALLS_RESULT").putExtra("RejectedCalls", 1L));
        AlertDialog closing = Host.nextDialog(null);
        assertTrue(Host.message(closing).contains("1 تماس ورودی حین نماز رد شده‌است."));
    }

    @Test
    public void withoutAProximitySensorTheErrorDialogClosesTheScreen() {
        start(R.id.btn_4r, false);
        // Both the first-run notice and the error are shown, and the test relies on no order
        // between them, so it picks the error by its title.
        Host.waitUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        AlertDialog error = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> Host.title((AlertDialog) dialog).startsWith("خطا")).findFirst().get();
        assertEquals("خطا ixo57", Host.title(error));
        Host.press(error);
        assertTrue(prayer.isFinishing());
    }

    @Test
    public void silentModeAndTurningCallsAwayLastOnlyWhileThePrayerIsInFront() {
        NotificationManager notifications = Host.notificationManager();
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        start(R.id.btn_3r, true);
        Host.waitUntil(() -> IncomingCallReceiver.disableCalls);
        // While the prayer is in front, the filter is NONE and calls are dismissed.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());

        // Pausing restores the earlier PRIORITY filter and stops dismissing calls; resuming
        // applies both again.
        controller.pause();
        Host.waitUntil(() -> !IncomingCallReceiver.disableCalls);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());

        controller.resume();
        Host.waitUntil(() -> IncomingCallReceiver.disableCalls);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void withDismissingCallsOffNoCallIsTurnedAwayAndTheClosingDialogComesDirectly() {
        Host.app().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("dismissCallsDuringNamaz", false).commit();
        start(R.id.btn_cr, true);
        AlertDialog notice = dismissNotice();
        waitForState("رکعت اول و قنوت " + LS + " " + LS + " ");
        sejdeh();
        sejdeh();
        AlertDialog closing = Host.nextDialog(notice);
        // The message carries no line about calls, and the flag stays false because dismissal was
        // never turned on.
        assertEquals("التماس دعا ixo54", Host.message(closing));
        assertFalse(IncomingCallReceiver.disableCalls);
    }
}
