/*
 * Runs a three-stage counter. Each tap on a full-screen button raises a count shown in a text
 * view. When a stage's target is reached, the count resets, the phone vibrates briefly, and a
 * worker thread cross-fades the stage image to the next one. Stage 0 needs 34 taps and stages 1
 * and 2 need 33 each, so the run ends after 100 taps with a long vibration and a non-cancelable
 * dialog whose button closes the activity. The fields state, num, maxnum and finished hold that
 * progress and are also read by worker threads, while the background picture is decoded off the UI
 * thread and retried on failure.
 */
package com.ixnovio.rokatshomar;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TasbihActivity extends AppCompatActivity {
    public AppCompatImageView bgImg;
    /**
     * Counts calls to loadBgImg with tryingAgain set; only the first 100 of them wait before
     * decoding.
     */
    public int loadBgImgTryAgainTimes = 0;
    public AppCompatImageView img_tasbih_state;
    public AppCompatButton bgv;
    public AppCompatTextView txt_num;
    /**
     * Current stage, from 0 to 2; it also selects the next stage image, tasbih_(state+1).
     */
    public int state = 0;
    /**
     * Taps counted in the current stage; set back to 0 whenever the stage advances.
     */
    public int num = 0;
    /**
     * Tap target for the current stage: 34 in stage 0 and 33 otherwise, recomputed from state on
     * every tap.
     */
    public int maxnum = 34;
    /**
     * Set once the last stage is done; after that the click handler ignores every tap.
     */
    public boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each setup step sits in its own try, so a failure in one is logged and the following
        // steps still run.
        try {
            super.onCreate(savedInstanceState);
        }catch(Throwable t){
            t.printStackTrace();
        }

        // Plays the entry animation pair; onPause plays the same pair when the activity is
        // finishing.
        try{overridePendingTransition(R.anim.animin1,R.anim.animout1);}catch(Throwable t){
            t.printStackTrace();
        }

        try {
            setContentView(R.layout.activity_tasbih);
        }catch(Throwable t){
            t.printStackTrace();
        }

        try{
            // Makes the status bar translucent on KitKat and up, and on Lollipop and up first
            // clears the flag that lets the window paint system bar backgrounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window w = getWindow();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    w.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                }
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }catch (Throwable t){
            t.printStackTrace();
        }

        try{

            bgImg = findViewById(R.id.bgImg);
            img_tasbih_state = findViewById(R.id.img_tasbih_state);

            txt_num = findViewById(R.id.txt_num);

            bgv= (AppCompatButton) findViewById(R.id.bgv);

            // Started before the listener is attached; decoding runs on its own thread, so taps
            // are not held up by it.
            loadBgImg(false);

            bgv.setOnClickListener(new View.OnClickListener() {

                public void onClick(View tv) {
                    try{

                        if(finished == false){
                            // maxnum is derived from state before counting, so it matches whatever
                            // stage the previous tap left.
                            if(state == 0){
                                maxnum = 34;
                            } else {
                                maxnum = 33;
                            }
                            boolean vibrate = false;

                            // Example: in stage 0 the 34th tap makes num 34 >= 34, so num returns
                            // to 0, state becomes 1 and maxnum 33, and a short vibration and an
                            // image fade follow while the display shows 0.
                            num++;
                            // Handles stages 0 and 1, where incrementing state leaves it at 1 or
                            // 2.
                            if((num >= maxnum) && (state < 2)){
                                num = 0;
                                state++;
                                if(state == 0){
                                    maxnum = 34;
                                } else {
                                    maxnum = 33;
                                }
                                vibrate = true;
                                if(state > 2){
                                    state = 2;
                                    finished = true;
                                    showFinishMsg();
                                    vibrate = false;
                                }
                            } else if ((num >= maxnum) && (state == 2)) {
                                // Final stage: the 33rd tap in stage 2 pushes state to 3, which
                                // the check below clamps back to 2 while marking the run finished
                                // and opening the end dialog.
                                num = 0;
                                state++;
                                if(state == 0){
                                    maxnum = 34;
                                } else {
                                    maxnum = 33;
                                }
                                vibrate = true;
                                if(state > 2){
                                    state = 2;
                                    finished = true;
                                    showFinishMsg();
                                    vibrate = false;
                                }
                            }
                            // While still counting, the new num is shown; the else branch runs
                            // only on the tap that finishes the run.
                            if(finished == false) {
                                txt_num.setText(String.valueOf(num));
                                // vibrate stays true only on a tap that moved from stage 0 to 1 or
                                // from 1 to 2, so the image fades at most twice per run.
                                if (vibrate == true) {
                                    SingleVibrationUtils.singleVibrate(125, TasbihActivity.this);
                                    try {
                                        // Cross-fade to the image of the next stage off the UI thread
                                        Thread thread = new Thread(new Runnable() {
                                            public void run() {
                                                try {
                                                    final Resources res = getResources();
                                                    // state is read when the thread runs, not when it
                                                    // was started; after moving to stage 1 this loads
                                                    // tasbih_2, and after stage 2 tasbih_3, looked up by
                                                    // name.
                                                    Bitmap src = BitmapFactory.decodeResource(res, res.getIdentifier("tasbih_"+String.valueOf(state+1), "drawable", getPackageName()));

                                                    final BitmapDrawable newDrawable = new BitmapDrawable(res, src);
                                                    Drawable currentDrawable;
                                                    try{
                                                        // The shown picture becomes the first layer so the
                                                        // fade starts from what is on screen; a transparent
                                                        // layer is used instead if reading it throws.
                                                        currentDrawable = img_tasbih_state.getDrawable();
                                                    }catch(Throwable t1){
                                                        t1.printStackTrace();

                                                        currentDrawable = new ColorDrawable(Color.TRANSPARENT);
                                                    }
                                                    final TransitionDrawable td =
                                                            new TransitionDrawable(new Drawable[] {
                                                                    currentDrawable,
                                                                    newDrawable
                                                            });
                                                    // With cross-fade on, the old layer fades out while
                                                    // the new one fades in, rather than the new one
                                                    // drawing over the old.
                                                    td.setCrossFadeEnabled(true);

                                                    // Views are changed only on the UI thread, so the
                                                    // finished TransitionDrawable is handed back there.
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try{
                                                                img_tasbih_state.setImageDrawable(td);
                                                                // A 600 ms fade; if installing the transition
                                                                // throws, the new image is set directly without any
                                                                // fade.
                                                                td.startTransition(600);
                                                            }catch(Throwable t1){
                                                                t1.printStackTrace();

                                                                try{
                                                                    img_tasbih_state.setImageDrawable(newDrawable);
                                                                }catch(Throwable t2){
                                                                    t2.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    });
                                                }catch(OutOfMemoryError oom){
                                                    // An image too large for memory is reported with a
                                                    // long toast on the UI thread; the count has already
                                                    // advanced by then.
                                                    oom.printStackTrace();

                                                    runOnUiThread(new Runnable() {
                                                        public void run() {

                                                            try {
                                                                Toast.makeText(TasbihActivity.this, "میزان رم کافی برای بارگذاری تصویر وجود ندارد. ixo4", Toast.LENGTH_LONG).show();
                                                            }catch (Throwable t1){
                                                                t1.printStackTrace();
                                                            }
                                                        }

                                                    });
                                                }catch(Throwable t1){
                                                    t1.printStackTrace();
                                                }
                                            }
                                        });
                                        thread.start();
                                    } catch (Throwable t1) {
                                        t1.printStackTrace();
                                    }
                                }
                            } else {
                                // On the finishing tap there is a 500 ms vibration, and the
                                // display shows 33, the last stage's target, instead of the reset
                                // 0.
                                SingleVibrationUtils.singleVibrate(500 , TasbihActivity.this);
                                txt_num.setText("33");
                            }
                        }

                    }catch(Throwable t1){
                        t1.printStackTrace();
                    }
                }
            });


        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Builds the end dialog on a worker thread, shows it on the UI thread, and then restyles it
     * right-to-left. It cannot be cancelled by the back key or an outside tap, so its single
     * positive button, which finishes the activity, is the only way to close it.
     */
    public void showFinishMsg(){
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        final AlertDialog.Builder b = new AlertDialog.Builder(TasbihActivity.this);
                        b.setTitle("تقبل الله");
                        b.setMessage("التماس دعا");
                        b.setPositiveButton("ٹھیک ہے", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    finish();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        });
                        b.setCancelable(false);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    final AlertDialog dialog = b.show();
                                    // Right-to-left layout and custom fonts for the dialog
                                    try {
                                        // The title view is looked up by the name alertTitle in
                                        // the app's package; when no view comes back, the title
                                        // keeps its default look.
                                        TextView textView = dialog.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                        if (textView != null) {

                                            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                            textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                            Typeface typeface = ResourcesCompat.getFont(TasbihActivity.this, R.font.font1b);
                                            textView.setTypeface(typeface);
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                    try {

                                        TextView messageText = dialog.findViewById(android.R.id.message);
                                        if (messageText != null) {

                                            messageText.setGravity(Gravity.RIGHT);
                                            messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
                                            messageText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                            Typeface typeface = ResourcesCompat.getFont(TasbihActivity.this, R.font.font1);
                                            messageText.setTypeface(typeface);
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                    try {

                                        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        Typeface typeface = ResourcesCompat.getFont(TasbihActivity.this, R.font.font1);
                                        positiveButton.setTypeface(typeface);
                                    } catch (Throwable tt) {
                                        tt.printStackTrace();
                                    }

                                    // This block has no try of its own: if anything here throws,
                                    // the enclosing handler logs it and the already shown dialog
                                    // stays on screen.
                                    Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    // Expects the button row to be a LinearLayout; any other
                                    // parent makes the cast throw and the row keeps its layout.
                                    LinearLayout parent = (LinearLayout) positiveBtn.getParent();
                                    parent.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                    parent.setTextDirection(View.TEXT_DIRECTION_RTL);
                                    parent.setGravity(Gravity.LEFT);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
            thread.start();
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Decodes islamic_bg2 on a worker thread and sets it on bgImg on the UI thread. If
     * setImageBitmap throws, or the decode or the posting throws (OutOfMemoryError included, as it
     * is a Throwable), the method calls itself with tryingAgain true, and each call starts a new
     * thread.
     */
    public void loadBgImg(boolean tryingAgain) {
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Log.e("RKH","loadBgImg("+tryingAgain+")");
                        try {
                            if (tryingAgain) {
                                // The counter is shared by all attempts: retries 1 to 100 each
                                // sleep 150 ms before decoding, and later retries decode at once.
                                if (loadBgImgTryAgainTimes <= 99) {
                                    loadBgImgTryAgainTimes++;
                                    Thread.sleep(150);
                                }
                            }
                        } catch (Throwable t1) {
                            t1.printStackTrace();
                        }

                        final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.islamic_bg2);

                        runOnUiThread(new Runnable() {
                            public void run() {

                                // setOk is still false only when setImageBitmap threw, which is
                                // what triggers the retry below.
                                boolean setOk = false;
                                try {
                                    bgImg.setImageBitmap(b);
                                    setOk = true;
                                } catch (Throwable t1) {
                                    t1.printStackTrace();
                                }
                                try {
                                    if (setOk == false) {
                                        loadBgImg(true);
                                    }
                                } catch (Throwable t1) {
                                    t1.printStackTrace();
                                }
                            }
                        });
                    } catch (Throwable t1) {
                        t1.printStackTrace();
                        // Also reached when decodeResource runs out of memory, so an oversized
                        // decode leads to another attempt.
                        loadBgImg(true);
                    }
                }
            });
            thread.start();
        }catch(Throwable t){
            t.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        try {
            super.onPause();
        }catch(Throwable t){
            t.printStackTrace();
        }
        // Applies the animation pair only when the activity is closing, not on an ordinary pause.
        try{if(isFinishing()){overridePendingTransition(R.anim.animin1,R.anim.animout1);}}catch(Throwable t){
            t.printStackTrace();
        }
    }
}
