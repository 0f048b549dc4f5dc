/*
 * Drives the zekr and tasbih counting screens by clicking their views and checks the shown count,
 * the sounds and the vibrations that each step brings. Before each test a media info provider
 * records every data source the app hands a MediaPlayer, so the size of played counts sounds, and
 * the vibrator's shadow reports the length of its last vibration.
 */
package com.ixnovio.rokatshomar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The zekr and tasbih counters, opened from the menu. */
@RunWith(RobolectricTestRunner.class)
public class CountersTest {
    /**
     * One entry per data source given to a MediaPlayer; an empty list means no sound has been set
     * up.
     */
    private final List<DataSource> played = new ArrayList<>();
    private Vibrator vibrator;

    @Before
    public void phone() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    @Test
    public void zekrCountsToTheLimitWithADingAndAVibrationThenGoesDownAndResets() {
        ZekrActivity zekr = Host.openFromMenu(R.id.btn_zkr, ZekrActivity.class).get();
        zekr.editText1.setText("3");
        zekr.btn_ok1.performClick();
        zekr.bgv.performClick();
        zekr.bgv.performClick();
        // Two taps under a limit of 3 count to 2 without any sound.
        assertEquals("2", text(zekr.stattxt));
        assertTrue(played.isEmpty());

        zekr.bgv.performClick();
        zekr.bgv.performClick();
        // Taps three and four leave the count at the limit of 3 and set up two sounds between
        // them.
        assertEquals("3", text(zekr.stattxt));
        assertEquals(2, played.size());
        assertEquals(240, shadowOf(vibrator).getMilliseconds());

        for (int i = 0; i < 4; i++) zekr.btn_minus.performClick();
        // Four minus taps from 3 stop at 0 instead of going negative.
        assertEquals("0", text(zekr.stattxt));
        zekr.bgv.performClick();
        zekr.resetbtn.performClick();
        assertEquals("0", text(zekr.stattxt));
    }

    @Test
    public void theZekrLimitFromTheKeyboardFollowsItsRules() {
        ZekrActivity zekr = Robolectric.buildActivity(ZekrActivity.class).setup().get();
        for (int i = 0; i < 5; i++) zekr.bgv.performClick();

        zekr.editText1.setText("2");
        zekr.editText1.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Setting a limit of 2 after 5 taps pulls the shown count down to the new limit.
        assertEquals(2, zekr.maxNum);
        assertEquals("2", text(zekr.stattxt));

        zekr.editText1.setText("0");
        zekr.editText1.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A limit of 0 is raised to 1, both in the field and in the count.
        assertEquals("1", text(zekr.editText1));
        assertEquals("1", text(zekr.stattxt));

        zekr.editText1.setText("many");
        zekr.editText1.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Text that is not a number puts the last valid limit, 1, back into the field.
        assertEquals("1", text(zekr.editText1));

        zekr.editText1.setText("");
        zekr.editText1.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An empty field is left empty and the limit stays 1.
        assertEquals("", text(zekr.editText1));
        assertEquals(1, zekr.maxNum);
    }

    private static void tap(TasbihActivity tasbih, int times) {
        for (int i = 0; i < times; i++) tasbih.bgv.performClick();
    }

    @Test
    public void tasbihGoesThrough34And33And33TapsToItsClosingDialog() {
        TasbihActivity tasbih = Host.openFromMenu(R.id.btn_tasbih, TasbihActivity.class).get();
        assertNull(tasbih.getSupportActionBar());
        tap(tasbih, 33);
        // The first stage needs 34 taps: after 33 the count shows 33 and nothing has vibrated yet.
        assertEquals("33", text(tasbih.txt_num));
        assertFalse(shadowOf(vibrator).isVibrating());

        tap(tasbih, 1);
        // The 34th tap ends the stage: the count wraps to 0 with a 125 ms vibration.
        assertEquals("0", text(tasbih.txt_num));
        assertEquals(125, shadowOf(vibrator).getMilliseconds());
        // The stage image changes through a TransitionDrawable, so the test runs the main looper
        // until the image it fades to has the colour 0xe91e63.
        Host.waitUntil(() -> tasbih.img_tasbih_state.getDrawable() instanceof TransitionDrawable && Host.shownColour(tasbih.img_tasbih_state.getDrawable()) == 0xe91e63);

        tap(tasbih, 33);
        // 33 more taps end the second stage, giving state 2 and an image that fades to 0x009688.
        assertEquals(2, tasbih.state);
        Host.waitUntil(() -> Host.shownColour(tasbih.img_tasbih_state.getDrawable()) == 0x009688);

        tap(tasbih, 32);
        assertEquals("32", text(tasbih.txt_num));
        tap(tasbih, 1);
        assertEquals("33", text(tasbih.txt_num));
        // The last of the third stage's 33 taps gives a 500 ms vibration and the closing dialog.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        AlertDialog closing = Host.nextDialog(null);
        assertEquals("التماس دعا", Host.message(closing));
        tap(tasbih, 1);
        // Taps made while the closing dialog shows no longer count.
        assertEquals("33", text(tasbih.txt_num));
        Host.press(closing);
        assertTrue(tasbih.isFinishing());
    }
}
