/*
 * Static entry points, called from Unity through UnityPlayer.currentActivity, for local
 * notifications. SheduleNotification sets a one-shot wall-clock alarm whose broadcast reaches
 * AlarmReceiver. SheduleOnLockNotification sets a repeating alarm that starts LockService with the
 * current lock settings. The lock delay and random message list live in
 * PhoneStateBroadcastReceiver statics and are copied into the LockService intent at scheduling
 * time, so they must be set before scheduling. A messID of zero or less gets a generated id from a
 * counter kept in SharedPreferences.
 */
package com.fenrenex.localnotify;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Notification {

	static public void SheduleNotification(String name, String title, String label, int milliseconds)
	{
		// -1 asks for a generated id.
		SheduleNotification(name, title, label, milliseconds, -1);		
	}

	
	static public void SheduleNotification(String name, String title, String label, int milliseconds, int messID)
	{
		SheduleNotification(UnityPlayer.currentActivity, name,  title,  label,  milliseconds, messID);
	}
	
	static public void SheduleNotification(Context mContext, String name, String title, String label, int milliseconds, int messID)
	{
		try{
		// Wall-clock deadline; with an int the delay tops out at 2147483647 ms, about 24.8 days.
		long time =  new GregorianCalendar().getTimeInMillis()+milliseconds;
		int intentID = messID;
		if ( messID<=0 )
			intentID = NextIntentID(mContext);

		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		Intent intentAlarm = new Intent(mContext, AlarmReceiver.class);

		intentAlarm.putExtra("name",name);
		intentAlarm.putExtra("title",title);
		intentAlarm.putExtra("label",label);
		intentAlarm.putExtra("intentID",intentID);

		// An alarm with the same intentID matches the same PendingIntent, so scheduling again with
		// one messID replaces the earlier alarm and its extras.
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(mContext, intentID,	intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT));
		}catch(Exception e)
		{
			Log.i("Unity", "SheduleNotification FAILED");
		}
	}
	
	/**
	 * The counter is kept in the app's preferences, so a new process goes on after the ids that
	 * earlier ones gave to alarms that may still be pending.
	 */
	public static int staticId  = 0;
	/**
	 * Generated ids are shifted past this value, keeping them outside request codes 0 to 9, which
	 * ClearNotification cancels.
	 */
	public static int staticIdUnCancelShift = 10;

	static private int NextIntentID(Context mContext)
	{
		SharedPreferences prefs = mContext.getSharedPreferences("com.fenrenex.localnotify", Context.MODE_PRIVATE);
		// Example: memory holds 3 and preferences hold 5, so staticId becomes 6, is stored, and
		// the method returns 16; on a first-ever call it returns 11.
		staticId = Math.max(staticId, prefs.getInt("staticId", 0)) + 1;
		prefs.edit().putInt("staticId", staticId).commit();
		return staticId + staticIdUnCancelShift;
	}

	static public void SheduleOnLockNotification(String name, String title, String label, int milliseconds, int messID)
	{
		SheduleOnLockNotification(UnityPlayer.currentActivity, name, title, label, milliseconds, messID);
	}
	
	static public void SheduleOnLockNotification(Context mContext, String name, String title, String label, int milliseconds, int messID)
	{
		// The computed intentID is only passed on to the service in its extras.
		int intentID = (messID<=0) ? NextIntentID(mContext) : messID;
		
		Log.i("Unity", "SheduleOnLockNotification Processed with delay="+PhoneStateBroadcastReceiver.lockMessDelay);     
		
		try{
			Intent intentAlarm = new Intent(mContext, LockService.class);
			intentAlarm.putExtra("name",name);
			intentAlarm.putExtra("title",title);
			intentAlarm.putExtra("label",label);
			intentAlarm.putExtra("intentID",intentID);
			intentAlarm.putExtra("delay", milliseconds);
			intentAlarm.putExtra("startTimer", Calendar.getInstance().getTimeInMillis());
			intentAlarm.putExtra("lockMessDelay", PhoneStateBroadcastReceiver.lockMessDelay);
			intentAlarm.putExtra("strArray", PhoneStateBroadcastReceiver.messages);
			    
			// The fixed request code means every call replaces the single repeating service alarm
			// and its extras.
			int pendServiceID = 1;              
			PendingIntent restartServicePendingIntent = PendingIntent.getService(mContext, pendServiceID, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
			// ELAPSED_REALTIME does not wake the device, so a start due while asleep waits for
			// wake-up; the first start is about one second after scheduling.
			AlarmManager alarmService = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			// Restart the lock service about every 15 minutes
			alarmService.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, AlarmManager.INTERVAL_FIFTEEN_MINUTES, restartServicePendingIntent);
		}
		catch(Exception e)
		{
			Log.i("Unity", "SheduleOnLockNotification FAILED");
		}				
	}
	
	static public void ClearNotification()
	{
		ClearNotification(UnityPlayer.currentActivity);
	}

	static public void ClearNotification(Context mContext)
	{
		try{
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			Intent intentAlarm = new Intent(mContext, AlarmReceiver.class);
			
			Log.i("Unity", "clearNotify by range[0...100]");
			// Cancels broadcast alarms with request codes 0 to 9. Extras are ignored when matching
			// PendingIntents, so an intent without extras matches them; the LockService alarm is
			// untouched.
			for (int i=0; i < staticIdUnCancelShift; i++)
				try{alarmManager.cancel(PendingIntent.getBroadcast(mContext, i, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT));}
				catch(Exception e)
				{Log.i("Unity", "AlarmManager update was not canceled. " + e.toString());}
		}
		catch(Exception e)
		{
			Log.i("Unity", "AlarmManager.cancelAll() ERROR");
		}

		try{
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes every notification this app currently shows.
			notificationManager.cancelAll();
		}
		catch(Exception e)
		{
			Log.i("Unity", "notificationManager.cancelAll() ERROR");
		}
	}
	
	static public void SetLockTimeDelay(long _lockMessDelay)
	{
		// The static value is read by a running receiver at its next screen-off and copied into
		// the extras of later SheduleOnLockNotification calls.
		PhoneStateBroadcastReceiver.lockMessDelay = _lockMessDelay;
	}
	
	static public void ClearRandomNotificationArray()
	{
		if (PhoneStateBroadcastReceiver.messages != null)
			PhoneStateBroadcastReceiver.messages.clear();
	}
	
	static public void SetRandomNotification(String str)
	{
		if (PhoneStateBroadcastReceiver.messages != null)
			PhoneStateBroadcastReceiver.messages.add(str);
	}
}
