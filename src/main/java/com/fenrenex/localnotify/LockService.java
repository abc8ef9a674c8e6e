/*
 * Service restarted by the repeating alarm from Notification.SheduleOnLockNotification that keeps
 * one PhoneStateBroadcastReceiver registered for screen on/off, user-present and boot broadcasts.
 * Each valid start copies the intent's notification extras into the receiver object and into that
 * receiver's static settings. The static instance and lastReciver fields outlive any one service
 * object, so a new object can find and unregister a receiver left by an earlier one.
 * START_NOT_STICKY leaves restarting to the alarm.
 */
package com.fenrenex.localnotify;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class LockService extends Service {

	/**
	 * Receiver this service object unregisters in onDestroy.
	 */
	private PhoneStateBroadcastReceiver myReciver = null;
	/**
	 * Receiver registered most recently by any LockService object in this process.
	 */
	private static PhoneStateBroadcastReceiver lastReciver;
	
	private static String TAG = "Unity";
	/**
	 * Non-null while a receiver registration made by a LockService is live.
	 */
	private static LockService instance = null;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// instance is reset in onDestroy, so only the first start with complete extras after each
		// destroy registers a receiver. Later starts keep it in myReciver for onDestroy to unregister.
		if (instance != null)
		{
			myReciver = lastReciver;
		}                
		else
		try{
			boolean isreciverBroken = false;
			// Fails when any of the six required keys is absent or the intent or extras are null;
			// startTimer and strArray are not checked.
			if (!IfExtraExist(intent))
			{
				isreciverBroken = true;
			}

			if (isreciverBroken)
			{
				instance = null;
				stopSelf();
				Log.d(TAG, "LockService onStartCommand BROKEN");
			}
			else
			{
				try{
					if (lastReciver!=null)
					{
						// Unregisters a receiver left registered by an earlier start; an
						// exception, such as one for a receiver no longer registered, is ignored.
						unregisterReceiver(lastReciver);
						lastReciver = null;
					}
				}catch(Exception e){}
				instance = this;
				
				PhoneStateBroadcastReceiver mReceiver = new PhoneStateBroadcastReceiver();
				
				// Extras are copied before registration, so the receiver holds its texts, ids and
				// delays by the time the first broadcast reaches it.
				SendExtraToBroadcastReceiver(mReceiver, intent);
				
				IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
				intentFilter.addAction(Intent.ACTION_USER_PRESENT);
				intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
				registerReceiver(mReceiver, intentFilter);

				lastReciver = mReceiver;
				myReciver = mReceiver;
				Log.d(TAG, "LockService onStartCommand isreciverBroken=" + isreciverBroken);
			}
		}
		catch(Exception e)
		{
			Log.d(TAG, "LockService onStartCommand EXPEPTION");
		}
		// The system does not recreate the service after killing it; the repeating alarm starts it
		// again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startid) 
	{
		super.onStart(intent, startid);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing instance lets the next start with complete extras register a fresh receiver.
		instance = null;
		try {
			if (myReciver!=null)
			{
				lastReciver = null;
				unregisterReceiver(myReciver);
			}
		} catch (Exception e) { }
	}
    
    /**
     * Returns true if any running service has the given class's name, using the running-services
     * list with no size limit.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
            	Log.d(TAG, "sevices=" + serviceClass.getName());
            	return true;
            }
        }
        return false;
    }

    /**
     * Returns false if reading the extras throws, for example on null extras. Fields assigned
     * before the failure keep their new values, and prevData is reset to now.
     */
    private boolean SendExtraToBroadcastReceiver(PhoneStateBroadcastReceiver mReceiver, Intent intent)
    {
		try{
			Bundle extras = intent.getExtras();
			mReceiver.notify_name = (String) extras.get("name");
			mReceiver.notify_title = (String) extras.get("title");
			mReceiver.notify_label = (String) extras.get("label");
			// getInt and getLong return 0 for missing keys, so an absent delay fires the later
			// notification at once.
			mReceiver.notify_intentID = extras.getInt("intentID");
			mReceiver.notify_delay = extras.getInt("delay");
			
			PhoneStateBroadcastReceiver.lockMessDelay = extras.getLong("lockMessDelay");
			// A missing startTimer gives a Date at time 0, so the first screen-off passes any
			// lockMessDelay check.
			PhoneStateBroadcastReceiver.prevData = new Date(extras.getLong("startTimer"));
			// A missing strArray makes messages null, after which SetRandomNotification and
			// ClearRandomNotificationArray do nothing.
			PhoneStateBroadcastReceiver.messages = extras.getStringArrayList("strArray");
		}
		catch (Exception e)
		{
			PhoneStateBroadcastReceiver.prevData = new Date(Calendar.getInstance().getTimeInMillis());
			return false;
		}
		return true;
    }    

    /**
     * A null intent or extras throws inside the try and yields false.
     */
    private boolean IfExtraExist(Intent intent)
    {
		try{
			Bundle extras = intent.getExtras();
			
			if (!extras.containsKey("name")) return false;
			if (!extras.containsKey("title")) return false;
			if (!extras.containsKey("label")) return false;
			if (!extras.containsKey("intentID")) return false;
			if (!extras.containsKey("delay")) return false;
			if (!extras.containsKey("lockMessDelay")) return false;
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
    }
}
