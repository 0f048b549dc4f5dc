/*
 * A tap counter screen. Tapping the background view raises a shared count shown in a text view
 * until it reaches a limit; at the limit the count stops, a sound plays and the device vibrates. A
 * minus button lowers the count to no less than zero, and a reset button sets it to zero. The
 * limit is typed into an edit text and applied either by the OK button or by the keyboard's editor
 * action, which run the same parsing steps. onCreate also colours the status bar on newer APIs,
 * and each step is wrapped so that a failure is only printed.
 */
package com.ixnovio.rokatshomar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class ZekrActivity extends AppCompatActivity
{
	
	//==================================================================================
	public long num = 0;
	/**
	 * The upper limit for the count. It stays at 1000 until the user applies a number, and it is
	 * never set below 1.
	 */
	public long maxNum = 1000L;
	
	public AppCompatTextView stattxt; 
	public AppCompatButton resetbtn;
	public AppCompatEditText editText1;
	
	public View bgv;
	public AppCompatTextView btn_minus;
	
	/**
	 * Becomes true when any non-empty text is submitted as the limit, whether or not it parses as
	 * a number.
	 */
	public boolean limitEntered = false;
	public AppCompatButton btn_ok1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		try{
			super.onCreate(savedInstanceState);
		}catch(Throwable e){
			e.printStackTrace();
		}
		
		//==========================================
		
		try{
			// Plays the entry animation for this screen.
			overridePendingTransition(R.anim.animin1,R.anim.animout1);
		}catch(Throwable e){
			e.printStackTrace();
		}
		
		try{
			setContentView(R.layout.activity_zekr);
		}catch(Throwable e){
			e.printStackTrace();
		}
		
		//==========================================
		
		try{
			//api 21
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				// On API 21, the colour only shows after clearing the translucent flag and
				// enabling system bar background drawing, which is why those two calls come first.
				window.setStatusBarColor(Color.parseColor("#8BC34A"));
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		try{
			//api23
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Asks for dark status bar icons against the light green bar; this flag exists
				// only from API 23.
				setLightStatusBar(getWindow().getDecorView(), this);
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
			
		//==========================================

		try{
			
			stattxt = (AppCompatTextView)findViewById(R.id.txt_num);
			resetbtn = (AppCompatButton)findViewById(R.id.resetbtn);
			editText1 = (AppCompatEditText)findViewById(R.id.editText1);
			
			bgv = findViewById(R.id.bgv);
			btn_minus = (AppCompatTextView)findViewById(R.id.btn_minus);
			
			btn_ok1 = (AppCompatButton)findViewById(R.id.btn_ok1);
			
			//==========================================
			
			//set listeners
			
			
			bgv.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						try{
							// The count is incremented before the check, so the tap that reaches
							// the limit triggers the alert. For example, with maxNum 3 and num 2,
							// num becomes 3 and the sound plays. A further tap makes num 4, which
							// is clamped back to 3 and alerts again.
							num=num+1;
							
							if(num>= maxNum){
								num = maxNum;
								stattxt.setText(String.valueOf(num));
								
								//music
								try{
									// Each alert creates a new player, and that player releases
									// itself when playback completes.
									MediaPlayer mp = MediaPlayer.create(ZekrActivity.this,R.raw.ding);
									mp.start();
									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
											@Override
											public void onCompletion(final MediaPlayer mediaplayer){
												try{
													mediaplayer.release();
												}catch(Throwable e){
													e.printStackTrace();
												}
											}
										});
								}catch(Throwable e){
									e.printStackTrace();
								}
								
								try{
									SingleVibrationUtils.singleVibrate(240,ZekrActivity.this);
								}catch(Throwable e){
									e.printStackTrace();
								}
								
								
							}else{
								stattxt.setText(String.valueOf(num));
							}
							
							
						}catch(Throwable e){
							e.printStackTrace();
						}
					}
				});
			
			
			
			resetbtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						try{
							
							num=0;
							stattxt.setText(String.valueOf(num));
							
						}catch(Throwable e){
							e.printStackTrace();
						}
					}
				});
			
			//==========================================
			
			try{
				// Moves focus to the reset button so the edit text does not hold focus when the
				// screen opens.
				resetbtn.requestFocus();
				editText1.clearFocus();
			}catch(Throwable e){
				e.printStackTrace();
			}
			
			//==========================================
			
			btn_ok1.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						try{
							Editable et = editText1.getText();
							
							try{
								// Hides the soft keyboard before the entered text is applied.
								InputMethodManager imm= (InputMethodManager) ZekrActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
							}catch(Throwable e){
								e.printStackTrace();
							}

							boolean isnum= false;
							long txt_num=0;
							try{
								// Long.valueOf throws for empty text, non-digit text or values
								// beyond the long range; each of these leaves isnum false.
								txt_num = Long.valueOf(et.toString());
								isnum = true;
							}catch(Throwable e){
								e.printStackTrace();
								isnum = false;
								
							}
							
							if(isnum){
								
								limitEntered=true;
								
								// A limit of zero or less becomes 1. For example, entering -5 sets
								// maxNum to 1 and rewrites the field as "1".
								if(txt_num<=0){
									maxNum = 1;
									editText1.setText(String.valueOf(maxNum));
								}else{
									maxNum = txt_num;
									editText1.setText(String.valueOf(maxNum));
								}
								
								// Pulls the count down under a new, smaller limit. For example,
								// num 40 with a new limit of 33 becomes 33.
								if(num>maxNum){
									num = maxNum;
								}
								
								if(num<0){
									num = 0;
								}
								
								stattxt.setText(String.valueOf(num));
								
								
							}else{
								
								// Non-numeric, non-empty text is replaced with the current limit.
								// Empty text is left as it is and maxNum does not change.
								if(et.toString().length()>0){
									limitEntered = true;
									
									editText1.setText(String.valueOf(maxNum));
								}
								
							}
							
							
							//========================
							
							if(editText1.getText().toString().length()>0){
								// After setText, places the cursor at the end of the field.
								editText1.setSelection(editText1.getText().toString().length());
							}
							
						}catch(Throwable e){
							e.printStackTrace();
						}
					}
				});
			
			//==========================================
			
			editText1.setOnEditorActionListener(new TextView.OnEditorActionListener(){
					// Runs the same parsing and clamping as the OK button. Returning true marks
					// the editor action as handled.
					@Override
					public boolean onEditorAction(TextView view, int actionId, KeyEvent event){
						try{
							
							Editable et = editText1.getText();
							
							try{
								InputMethodManager imm= (InputMethodManager) ZekrActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
							}catch(Throwable e){
								e.printStackTrace();
							}


							boolean isnum= false;
							long txt_num=0;
							try{
								txt_num = Long.valueOf(et.toString());
								isnum = true;
							}catch(Throwable e){
								e.printStackTrace();
								isnum = false;
								
							}
							
							if(isnum){
								
								limitEntered=true;
								
								if(txt_num<=0){
									maxNum = 1;
									editText1.setText(String.valueOf(maxNum));
								}else{
									maxNum = txt_num;
									editText1.setText(String.valueOf(maxNum));
								}
								
								if(num>maxNum){
									num = maxNum;
								}
								
								if(num<0){
									num = 0;
								}
								
								stattxt.setText(String.valueOf(num));
								
								
							}else{
								
								if(et.toString().length()>0){
									limitEntered = true;
									
									editText1.setText(String.valueOf(maxNum));
								}
								
							}
							
							
							//========================
							
							if(editText1.getText().toString().length()>0){
								editText1.setSelection(editText1.getText().toString().length());
							}
							
							
						}catch(Throwable e){
							e.printStackTrace();
						}
						return true;
					}
				});
			
			//==========================================
			
			btn_minus.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						try{
							
							// Decrements the count, but never below zero; minus at 0 keeps it at
							// 0.
							num=num-1;
							
							if(num<0){
								num = 0;
							}
							
							stattxt.setText(String.valueOf(num));
							
						}catch(Throwable e){
							e.printStackTrace();
						}
					}
				});
			
			
			//==========================================
			
			
			
		}catch(Throwable e){
			e.printStackTrace();
		}

		//==========================================

	}
	//==================================================================================
	public static void setLightStatusBar(View view, Activity activity){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			int flags = view.getSystemUiVisibility();
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			view.setSystemUiVisibility(flags);
		}
	}

	/**
	 * Removes the light-status-bar flag while keeping the other flags, then sets the given status
	 * bar colour. It does nothing below API 23.
	 */
	public static void clearLightStatusBar(Activity activity,View view,int statusbarcolor){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			int flags = view.getSystemUiVisibility();
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			view.setSystemUiVisibility(flags);
			activity.getWindow().setStatusBarColor(statusbarcolor);
		}
	}
	
	@Override
	public void onPause(){
		try{
			super.onPause();
		}catch(Throwable e){
			e.printStackTrace();
		}
		
		try{
			// The exit transition is set only when the activity is finishing, so a pause that does
			// not close the screen leaves the animation alone.
			if(isFinishing()){
				overridePendingTransition(R.anim.animin1,R.anim.animout1);
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	
}
