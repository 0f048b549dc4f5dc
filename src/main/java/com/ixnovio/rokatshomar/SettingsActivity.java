/*
 * Presents three settings rows backed by the private SharedPreferences file "AppPrefs": two on/off
 * switches and an editable SMS text. onCreate reads the stored values, shows them in the views,
 * and only then attaches the listeners. Tapping a row flips its switch, and the switch's change
 * listener does the saving. Both dialogs, the SMS text editor and the notice shown when sending
 * SMS is turned on, are built on a worker thread and then shown and styled through runOnUiThread.
 * Almost every step sits in its own catch-all block, so a failure is printed and the remaining
 * steps still run.
 */
package com.ixnovio.rokatshomar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {


    /**
     * Used as the fallback when no "smsTextWhenDismiss" value is stored, and as the starting value
     * of smsText. It is public, static and not final, so other code can reassign it before
     * onCreate reads the preferences.
     */
    public static String DEFAULT_SMS_TEXT_WHEN_DISMISS = "سلام، نماز پڑھنے میں مصروف ہوں، برای مہربانی بعد میں کال کریں۔ شکریہ";

    /**
     * Clicks on option1 and option2 only toggle the matching switch. Saving happens solely in the
     * switches' change listeners, so a row tap and a direct switch tap take the same path.
     */
    RelativeLayout option1, option2, option3;
    Switch switch1, switch2;
    AppCompatTextView option3_txt;

    /**
     * These defaults match the getBoolean defaults in onCreate, so with nothing stored both
     * switches start checked. After onCreate the switch listeners do not update these fields; the
     * switch state and the stored preferences hold the live values.
     */
    boolean dismissCalls = true, sendSms = true;
    /**
     * Updated only by the edit dialog's confirm button. It is also the text that dialog is
     * pre-filled with, so a second edit starts from the last saved text.
     */
    String smsText = DEFAULT_SMS_TEXT_WHEN_DISMISS;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Each setup step has its own try, so one failure does not skip the later steps. For
        // example, if setContentView fails, the view lookups below fail too, and that error is
        // caught by the outer handler of the wiring block.
        try {
            super.onCreate(savedInstanceState);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // Plays the custom enter animation pair; onPause plays the same pair when the activity
            // finishes.
            overridePendingTransition(R.anim.animin1, R.anim.animout1);
        } catch (Throwable e) {
            e.printStackTrace();
        }


        try {
            setContentView(R.layout.activity_settings);
        } catch (Throwable e) {
            e.printStackTrace();
        }


        try {
            // Keys and defaults here must match the writers: option1Changed, option2Changed and
            // the edit dialog's confirm button all write to the same "AppPrefs" file.
            SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            dismissCalls = prefs.getBoolean("dismissCallsDuringNamaz", true);
            sendSms = prefs.getBoolean("sendSmsWhenDismiss", true);
            smsText = prefs.getString("smsTextWhenDismiss", DEFAULT_SMS_TEXT_WHEN_DISMISS);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            option1 = (RelativeLayout) findViewById(R.id.option1);
            switch1 = (Switch) findViewById(R.id.switch1);
            option2 = (RelativeLayout) findViewById(R.id.option2);
            switch2 = (Switch) findViewById(R.id.switch2);
            option3 = (RelativeLayout) findViewById(R.id.option3);
            option3_txt = (AppCompatTextView) findViewById(R.id.option3_txt);


            // The checked state is set before the listeners are attached below. Restoring the
            // stored state therefore does not call option1Changed or option2Changed, which would
            // re-save the value and, for switch2, pop up the SMS notice on every open.
            switch1.setChecked(dismissCalls);
            switch2.setChecked(sendSms);
            option3_txt.setText(smsText);


            // Every change to switch1, whether from the user or from setChecked in the option1 row
            // handler, is saved through option1Changed.
            switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        option1Changed(isChecked);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

            option1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Changing the switch in code fires its OnCheckedChangeListener, so this
                        // row click saves the inverted value just like tapping the switch itself.
                        switch1.setChecked(!switch1.isChecked());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

            switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        option2Changed(isChecked);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

            option2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Same as option1. Flipping switch2 on this way also triggers the notice
                        // dialog in option2Changed.
                        switch2.setChecked(!switch2.isChecked());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });


            option3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // The dialog builder is assembled on a new thread; showing and styling it
                        // is handed to the UI thread through runOnUiThread. The click handler
                        // returns at once, and the dialog appears once that posted task runs.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    final AlertDialog.Builder b = new AlertDialog.Builder(SettingsActivity.this);
                                    b.setTitle("کال کرنے والے کے لئے میسج");
                                    final AppCompatEditText inputText = new AppCompatEditText(SettingsActivity.this);
                                    // Captures smsText at the moment of the tap; the edit field
                                    // starts with this text.
                                    final String prevSmsText = smsText;
                                    // TYPE_CLASS_TEXT without multi-line flags gives a single-line
                                    // field; the RTL layout and text direction align typing to the
                                    // right.
                                    inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                                    inputText.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                    inputText.setTextDirection(View.TEXT_DIRECTION_RTL);
                                    inputText.setText(prevSmsText);
                                    inputText.setFocusable(true);
                                    inputText.setTextSize(13);
                                    inputText.setTextColor(Color.parseColor("#212121"));
                                    inputText.setTypeface(ResourcesCompat.getFont(SettingsActivity.this, R.font.font1));
                                    b.setView(inputText);
                                    b.setPositiveButton("بدلیں", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                String text = inputText.getText().toString();
                                                // Empty or whitespace-only input keeps the previous
                                                // text. For example, "   " trims to "" and smsText
                                                // stays unchanged. The length check is already
                                                // covered by the trim check.
                                                if (text.length() > 0 && !text.trim().isEmpty()) {
                                                    smsText = text;
                                                }

                                                // The label refresh and the save below always run,
                                                // even when the input was rejected, so the previous
                                                // text is simply written again.
                                                option3_txt.setText(smsText);

                                                SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                                                SharedPreferences.Editor e = prefs.edit();
                                                e.putString("smsTextWhenDismiss", smsText);
                                                // apply() queues the write asynchronously and does
                                                // not report failure. The in-memory smsText is
                                                // already updated, so the label stays in step with
                                                // it.
                                                e.apply();

                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    b.setNegativeButton("واپس جائیں", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Cancelling leaves smsText, the label and the
                                                // stored value untouched.
                                                dialog.cancel();
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    // Back press or an outside tap dismisses the dialog the same
                                    // way as the negative button, without saving.
                                    b.setCancelable(true);



                                    //RUN ON UI THREAD
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Stays null if show() throws; the return in that
                                            // catch then keeps the styling block below from using
                                            // a null dialog.
                                            AlertDialog ad = null;
                                            try {
                                                // show() creates and displays the dialog and returns
                                                // it; its title and buttons only exist after this
                                                // call, so all styling comes afterwards.
                                                ad = b.show();

                                                //show keyboard
                                                boolean posted = false;
                                                try {
                                                    // post() runs the runnable on the UI thread after
                                                    // the pending work, which includes laying out the
                                                    // newly shown dialog. It returns false when the
                                                    // runnable could not be queued; that case is handled
                                                    // right after.
                                                    posted = inputText.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                inputText.requestFocus();
                                                                // Puts the caret after the last character. For
                                                                // example, a 20-character text gets selection 20, so
                                                                // typing appends instead of inserting at the start.
                                                                inputText.setSelection(inputText.getText().toString().length());
                                                            } catch (Throwable e) {
                                                                try {
                                                                    e.printStackTrace();
                                                                } catch (Throwable e2) {
                                                                    e2.printStackTrace();
                                                                    return;
                                                                }
                                                            }
                                                            try {
                                                                InputMethodManager imm = (InputMethodManager) SettingsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                // SHOW_IMPLICIT asks for the soft keyboard without
                                                                // forcing it, so the system may decline, for
                                                                // instance when a hardware keyboard is in use.
                                                                imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    // Post failed: focus and show the keyboard right away
                                                    if (!posted) {
                                                        try {
                                                            inputText.requestFocus();
                                                            inputText.setSelection(inputText.getText().toString().length());
                                                        } catch (Throwable e) {
                                                            try {
                                                                e.printStackTrace();
                                                            } catch (Throwable e2) {
                                                                e2.printStackTrace();
                                                            }
                                                        }
                                                        try {
                                                            InputMethodManager imm = (InputMethodManager) SettingsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }


                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                                return;
                                            }

                                            // Apply fonts to title and buttons
                                            try {
                                                try {
                                                    // The title view is looked up by resource name
                                                    // "alertTitle" in the app's own package; the null
                                                    // check covers a dialog layout where no view with
                                                    // that id is found.
                                                    TextView title = (TextView) ad.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                                    if (title != null) {

                                                        // Right gravity with gravity-based alignment
                                                        // right-aligns the title to suit the right-to-left
                                                        // text.
                                                        title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                                                        title.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
                                                        title.setTypeface(ResourcesCompat.getFont(SettingsActivity.this, R.font.font1b));
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // getButton returns null when a button is missing;
                                                    // the resulting exception is caught so the other
                                                    // styling steps still run.
                                                    Button positiveBtn = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                                                    positiveBtn.setTypeface(ResourcesCompat.getFont(SettingsActivity.this, R.font.font1));
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    Button negativeBtn = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                    negativeBtn.setTypeface(ResourcesCompat.getFont(SettingsActivity.this, R.font.font1));
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }




                                                try {
                                                    // Assumes the buttons' parent is a LinearLayout. RTL
                                                    // layout direction reverses the order of its
                                                    // children, and LEFT gravity then places the button
                                                    // group at the left edge.
                                                    LinearLayout container = (LinearLayout) ad.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
                                                    container.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                                    container.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                    container.setGravity(Gravity.LEFT); //Set button on the left corner
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }


                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }


                }
            });


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves the dismiss-calls flag under "dismissCallsDuringNamaz" and logs the change at error
     * level with tag RKH. It does not update the dismissCalls field, and it does nothing else when
     * the flag changes.
     */
    public void option1Changed(boolean status) {
        try {
            SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("dismissCallsDuringNamaz", status);
            e.apply();
            Log.e("RKH", "Option 'dismissCallsDuringNamaz' changed to " + (status ? "true" : "false"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the send-SMS flag on the UI thread, in the order of the switch's changes, then works
     * on a worker thread. When the flag is turned on, it also warns that messages are charged to
     * the user's balance.
     */
    public void option2Changed(final boolean status) {
        try {
            SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("sendSmsWhenDismiss", status);
            e.apply();
            Log.e("RKH", "Option 'sendSmsWhenDismiss' changed to " + (status ? "true" : "false"));

            // The save above runs synchronously on the calling thread. This outer thread only
            // checks status and, when it is true, starts one more thread that builds the notice;
            // with status false nothing further happens.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (status) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        // Built on the worker thread and, as with the edit dialog,
                                        // shown and styled only inside runOnUiThread.
                                        final AlertDialog.Builder b = new AlertDialog.Builder(SettingsActivity.this);
                                        b.setTitle("توجہ");
                                        // The two lines of the notice are joined with the platform
                                        // line separator, so they appear as two paragraphs.
                                        b.setMessage("یہ آپشن فعال کرنے سے نماز کے دوران کال آنے کی صورت میں کال کرنے والے کو ایک میسج سینڈ کر دے گا۔"
                                                +
                                                System.getProperty("line.separator")
                                                + "میسج کے چارجز آپ کے بلینس سے کاٹے جائیں گے۔");
                                        // The empty listener still gets the default button
                                        // behaviour, which closes the dialog; no choice is stored,
                                        // and the notice returns each time the switch is turned
                                        // on.
                                        b.setPositiveButton("ٹھیک ہے", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        b.setCancelable(true);


                                        //RUN ON UI THREAD
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {
                                                    // Styling follows the same steps as the edit dialog,
                                                    // plus the message body, and each step is guarded
                                                    // separately so one missing view does not block the
                                                    // rest.
                                                    AlertDialog ad = b.show();
                                                    try {
                                                        TextView title = (TextView) ad.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                                        if (title != null) {
                                                            title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                                            title.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
                                                            title.setTypeface(ResourcesCompat.getFont(SettingsActivity.this, R.font.font1b));
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        // android.R.id.message is the standard id of an
                                                        // AlertDialog's message text; it is right-aligned
                                                        // and set to RTL to match the title.
                                                        TextView messageText = (TextView) ad.findViewById(android.R.id.message);
                                                        if (messageText != null) {
                                                            messageText.setGravity(Gravity.RIGHT);
                                                            messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                            messageText.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
                                                            messageText.setTypeface(ResourcesCompat.getFont(SettingsActivity.this, R.font.font1));
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        Button positiveBtn = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                                                        positiveBtn.setTypeface(ResourcesCompat.getFont(SettingsActivity.this, R.font.font1));
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        // Same button-bar arrangement as the edit dialog:
                                                        // RTL order with the only button pushed to the left
                                                        // edge.
                                                        LinearLayout container = (LinearLayout) ad.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
                                                        container.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                                        container.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                        container.setGravity(Gravity.LEFT); //Set button on the left corner
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause() {

        try {
            super.onPause();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // isFinishing() is true only when the activity is being closed, not when another
            // activity covers it, so the exit animation plays only when leaving the settings
            // screen.
            if (isFinishing()) {
                overridePendingTransition(R.anim.animin1, R.anim.animout1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }


}
