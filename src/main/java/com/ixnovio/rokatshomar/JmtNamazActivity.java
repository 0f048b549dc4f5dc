/*
 * Shows a screen with one switch that turns a call-dismissing service on or off and keeps its
 * state in the "service1Status" preference. onCreate reads the stored state into the switch, then
 * starts a timer that re-reads the preference every 666 ms so changes made elsewhere show up here.
 * Each switch change, by the user or by the timer, goes through option1Changed. That method saves
 * the state, starts or stops IncomingCallReceiver2Service, silences or restores the ringer,
 * broadcasts to IncomingCallReceiver2, and posts or cancels an ongoing notification. The finished
 * flag and onDestroy stop the polling when the screen goes away.
 */
package com.ixnovio.rokatshomar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Switch;

import java.util.Timer;
import java.util.TimerTask;

public class JmtNamazActivity extends AppCompatActivity
{
	RelativeLayout option1;
	Switch switch1;
	/**
	 * In-memory copy of the stored status. The timer overwrites it on every tick and
	 * option1Changed sets it on every change.
	 */
	boolean serviceStatus = true;	
	/**
	 * Holds an AudioManager ringer mode below API 23 and a NotificationManager interruption filter
	 * from API 23 on. Both are saved under the same "service1_lastRingerMode" key.
	 */
	public int lastRingerMode = AudioManager.RINGER_MODE_NORMAL;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        try{super.onCreate(savedInstanceState);}
		catch(Throwable error){error.printStackTrace();}
		
		try{overridePendingTransition(R.anim.animin1, R.anim.animout1);}
		catch(Throwable error){error.printStackTrace();}
		
		try{setContentView(R.layout.activity_jmt_namaz);}
		catch(Throwable error){error.printStackTrace();}
		//get preference first time
		try{
		SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
		// With no stored value the service counts as off, so a fresh install starts with the
		// switch unchecked.
		serviceStatus = prefs.getBoolean("service1Status", false);
		}catch(Throwable error){error.printStackTrace();}
		
		try{	
		    option1 = (RelativeLayout) findViewById(R.id.option1);
			switch1 = (Switch) findViewById(R.id.switch1);
			//get service running status
			switch1.setChecked(serviceStatus);
			
			try{
			//update switch for changes made elsewhere in the program
			tmr = new Timer();
			// Fires every 666 ms on the timer thread; the stored status is read and the switch
			// touched only inside runOnUiThread, so a tap in between is not undone.
			tmr.scheduleAtFixedRate(new TimerTask() 
			{
				@Override
				public void run() 
				{
					try
					{
						// finished turns true in onPause once the activity is finishing. This
						// stops ticks from posting UI work during the gap before onDestroy cancels
						// the timer.
						if(!finished)
						{
							runOnUiThread(new Runnable() {
							@Override
							public void run() 
							{
								try
								{
									try
									{
										//get preference periodically
										SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
										serviceStatus = prefs.getBoolean("service1Status", false);
									}
									catch(Throwable error){error.printStackTrace();}
									
									//if mismatch then update
									if(switch1.isChecked() != serviceStatus)
									{
										// Set before setChecked so option1Changed, which the
										// listener calls, can tell this change came from the timer
										// and skip the reject-count broadcast; cleared after it, so
										// a later change by the user is not taken for the timer's.
										timerUpdatedSwitch = true;
										switch1.setChecked(serviceStatus);
										timerUpdatedSwitch = false;
									}
								}
								catch(Throwable error){error.printStackTrace();}
								}
							});
						}
					}
					catch(Throwable error){error.printStackTrace();}
				}
			}, 666, 666);
			}catch(Throwable error){error.printStackTrace();}
			
			// The listener is attached only after the switch was set from the stored value, so
			// restoring the saved state on open does not run option1Changed.
			switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					try{option1Changed(isChecked);}
					catch(Throwable error){error.printStackTrace();}
				}
			});
			
			// Tapping anywhere on the row flips the switch, and the switch listener then calls
			// option1Changed.
			option1.setOnClickListener(new View.OnClickListener()
			{
				public void onClick (View v)
				{
					try{switch1.setChecked(!switch1.isChecked());}
					catch(Throwable error){error.printStackTrace();}
				}
			});
			
		}catch(Throwable error){error.printStackTrace();}
    }
	
	@Override
	protected void onPause()
	{
		try
		{
			super.onPause();
			// A pause caused by another screen on top leaves finished false, so the timer keeps
			// syncing while this screen is hidden.
			if(this.isFinishing())
			{
				finished = true;
				overridePendingTransition(R.anim.animin1, R.anim.animout1);
			}
		}catch(Throwable error){error.printStackTrace();}
	}
	
	@Override
	protected void onDestroy()
	{
		try{super.onDestroy();}
		catch(Throwable error){error.printStackTrace();}
		// The timer thread would otherwise poll on, holding this screen, after it is gone.
		try{tmr.cancel();}
		catch(Throwable error){error.printStackTrace();}
	}
	//flag to disable toast notification due to switch changes by timer
	public boolean timerUpdatedSwitch = false;
	/**
	 * Runs on the UI thread, whether called from the switch listener or from the timer's posted
	 * runnable. A false value turns the service off and restores sound. A true value turns it on,
	 * silences the phone and shows the notification. Any exception that escapes the inner handlers
	 * reaches the outer catch, which forces the state to off.
	 */
	public void option1Changed(boolean newCheckedValue)
	{
		// update shared preference
		try
		{
			SharedPreferences.Editor editor = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit();
			editor.putBoolean("service1Status", newCheckedValue);
			editor.apply();
			
			serviceStatus = newCheckedValue;
			
			try
			{
				// Both managers are fetched again on every call. If a fetch fails, the field stays
				// null or keeps its old value, and a later use can throw into the outer catch.
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			}catch(Throwable e){e.printStackTrace();}
			
			try
			{
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			}catch(Throwable e){e.printStackTrace();}
			
			if(!serviceStatus)
			{
				Log.e("RKH", "Disabling dismiss call service...");
				
				//stop service
				try{stopService(new Intent(this, IncomingCallReceiver2Service.class));}
				catch(Throwable error){error.printStackTrace();}
				
				//restore the ringer mode that was active before
				SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					// Defaults to INTERRUPTION_FILTER_ALL when nothing was saved. For example, a
					// stored PRIORITY filter maps to PRIORITY, and any value matching none of the
					// five constants falls back to ALL.
					lastRingerMode = prefs.getInt("service1_lastRingerMode", NotificationManager.INTERRUPTION_FILTER_ALL);
					
					int ringerMode = NotificationManager.INTERRUPTION_FILTER_ALL;
					if(lastRingerMode == NotificationManager.INTERRUPTION_FILTER_ALARMS) ringerMode = NotificationManager.INTERRUPTION_FILTER_ALARMS;
					else if(lastRingerMode == NotificationManager.INTERRUPTION_FILTER_ALL) ringerMode = NotificationManager.INTERRUPTION_FILTER_ALL;
					else if(lastRingerMode == NotificationManager.INTERRUPTION_FILTER_NONE) ringerMode = NotificationManager.INTERRUPTION_FILTER_NONE;
					else if(lastRingerMode == NotificationManager.INTERRUPTION_FILTER_PRIORITY) ringerMode = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
					else if(lastRingerMode == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) ringerMode = NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
					
					// Without Do Not Disturb access this throws; the mode is still turned off below.
					try{notificationManager.setInterruptionFilter(ringerMode);}
					catch(Throwable e){e.printStackTrace();}
				}
				else
				{
					// Below API 23, the saved ringer mode is applied directly, with
					// RINGER_MODE_NORMAL as the default. This call has no local catch, so a
					// failure here jumps to the outer catch.
					lastRingerMode = prefs.getInt("service1_lastRingerMode", AudioManager.RINGER_MODE_NORMAL);
					
					audioManager.setRingerMode(lastRingerMode);
				}
				
				//inform that it is disabled
				try
				{
					Intent intent = new Intent(this, IncomingCallReceiver2.class);
					intent.setAction("com.ixnovio.rokatshomar.DISABLE_CALLS");
					intent.putExtra("value", false);
					
					// Tells the receiver the service is off through the "value" extra set to
					// false.
					sendBroadcast(intent);
				}catch(Throwable e){e.printStackTrace();}
				
				try
				{
					// A true flag means the timer, not the user, turned the switch off, so the
					// reject-count broadcast is skipped.
					if(timerUpdatedSwitch)
					{
						//reset boolean for future use
						timerUpdatedSwitch = false;
					}
					else
					{
						Intent intent = new Intent(this, IncomingCallReceiver2.class);
						intent.setAction("com.ixnovio.rokatshomar.TOAST_REJECT_COUNT");
						
						sendBroadcast(intent);
					}
				}catch(Throwable e){e.printStackTrace();}
				
				//remove notification
				try{notificationManager.cancel(769234);}
				catch(Throwable e){e.printStackTrace();}
				
			}
			else
			{
				//start service
				try{startService(new Intent(this, IncomingCallReceiver2Service.class));}
				catch(Throwable error){error.printStackTrace();}
				
				try
				{
					Log.e("RKH", "Enabling dismiss call service...");
					//store lastringermode
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						// The current mode is read before the phone is silenced, so the disable
						// branch can later restore what the user had.
						lastRingerMode = notificationManager.getCurrentInterruptionFilter();
						//set interruption policy
						notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
					}
					else
					{
						lastRingerMode = audioManager.getRingerMode();
						//set ringer mode
						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					}
					
					// Saved on both API paths under the same key that the disable branch reads
					// back.
					SharedPreferences.Editor editor2 = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit();
					editor2.putInt("service1_lastRingerMode", lastRingerMode);
					editor2.apply();
				}catch(Throwable e){e.printStackTrace();}
				
				//inform that it is enabled
				try
				{
					// Declared final so the posted runnable can use it. When option1Changed is
					// already on the UI thread, runOnUiThread runs the runnable at once.
					final Intent intent = new Intent(this, IncomingCallReceiver2.class);
					intent.setAction("com.ixnovio.rokatshomar.DISABLE_CALLS");
					intent.putExtra("value", true);
					
					runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						try
						{
							Log.e("RKH", "sendBroadcast...");
							sendBroadcast(intent);
						}
						catch(Throwable error){error.printStackTrace();}
					}
					});
				}catch(Throwable e){e.printStackTrace();}
				
				//create notification channel for api 26+
				try
				{
					// From API 26 on, the builder's channel id must name an existing channel. The
					// channel is created only when the lookup finds none or throws.
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						boolean channelExists = false;
						try{channelExists = notificationManager.getNotificationChannel("DISMISS_CALLS_SERVICE_STATUS") != null;}
						catch(Throwable e){e.printStackTrace();}
						
						if(!channelExists)
						{
							NotificationChannel channel = new NotificationChannel("DISMISS_CALLS_SERVICE_STATUS", "سرویس قطع تماس ixo90", NotificationManager.IMPORTANCE_LOW);
							channel.setDescription("نمایش وضعیت سرویس قطع تماس ورودی ixo89");
							
							notificationManager.createNotificationChannel(channel);
						}
					}
				}catch(Throwable e){e.printStackTrace();}
				
				try
				{
					Intent disableServiceIntent = new Intent(getApplicationContext(), IncomingCallReceiver2.class);
					disableServiceIntent.setAction("com.ixnovio.rokatshomar.DISABLE_SERVICE");
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending broadcast to
					// IncomingCallReceiver2 across enables, refreshing its intent each time.
					final PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, disableServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationCompat.Action stopBtn = new NotificationCompat.Action(R.drawable.pause, "توقف ixo88", stopIntent);
					
					// The custom layout's stopbtn sends the same DISABLE_SERVICE broadcast as the
					// pending intent above.
					RemoteViews mNotificationRemoteView = new RemoteViews(getPackageName(), R.layout.notification1);
					try{mNotificationRemoteView.setOnClickPendingIntent(R.id.stopbtn, stopIntent);}
					catch(Throwable e){e.printStackTrace();}
					
					// make the overall notification
					final NotificationCompat.Builder mBuilder;
					// Only the API 21+ path sets lock-screen visibility and the status category.
					// Both paths make the notification ongoing and not auto-cancelled.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
					{
						mBuilder = new NotificationCompat.Builder(JmtNamazActivity.this, "DISMISS_CALLS_SERVICE_STATUS")
							.setSmallIcon(R.drawable.phone_minus)
							.setPriority(NotificationCompat.PRIORITY_LOW)
							.setAutoCancel(false)
							.setColor(Color.parseColor("#651fff"))
							.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
							.setCategory(NotificationCompat.CATEGORY_STATUS)
							.setOngoing(true)
							.setContent(mNotificationRemoteView);
					} 
					else 
					{
						mBuilder = new NotificationCompat.Builder(JmtNamazActivity.this, "DISMISS_CALLS_SERVICE_STATUS")
							.setSmallIcon(R.drawable.phone_minus)
							.setPriority(NotificationCompat.PRIORITY_LOW)
							.setAutoCancel(false)
							.setColor(Color.parseColor("#651fff"))
							.setOngoing(true)
							.setContent(mNotificationRemoteView);
					}

					// Uses the same id that the disable branch cancels, so enabling again replaces
					// the notification instead of adding a second one.
					notificationManager.notify(769234, mBuilder.build());
				}catch(Throwable e){e.printStackTrace();}
			}
		}
		catch(Throwable error)
		{
			error.printStackTrace();
			try
			{
				// Records the service as off so the timer does not flip the switch back on.
				SharedPreferences.Editor editor = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit();
				editor.putBoolean("service1Status", false);
				editor.apply();
			}catch(Throwable e){error.printStackTrace();}
			try
			{
				serviceStatus = false;
				runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// If the switch was checked, unchecking it fires the listener, so
					// option1Changed(false) runs the disable path.
					try{switch1.setChecked(false);}
					catch(Throwable error){error.printStackTrace();}
				}
				});
			}
			catch(Throwable e){error.printStackTrace();}
		}
	}
	
	public NotificationManager notificationManager = null;
	public AudioManager audioManager = null;
	public boolean finished = false;
	/**
	 * Created in onCreate and cancelled in onDestroy. If creation failed, it stays null and the
	 * cancel call throws into its catch.
	 */
	public Timer tmr = null;
}
