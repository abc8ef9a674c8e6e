/*
 * Receiver registered by LockService that shows a notification when the screen turns off once at
 * least lockMessDelay milliseconds have passed since prevData. On each broadcast it first picks a
 * random title from messages. On screen-off past the delay, and on boot, it reschedules the lock
 * service alarm with its current fields. The static settings are shared by every instance in the
 * process and are set by LockService and Notification.
 */
package com.fenrenex.localnotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver
{
    public String notify_name = "";
    public String notify_title = "";
    public String notify_label = "";
    public int notify_intentID;
    public int notify_delay;

    /**
     * 172800000 ms is 48 hours.
     */
    static public long lockMessDelay = 172800000;
    static public Date prevData = null;
    static public Random rn = new Random();
    static public ArrayList<String> messages = new ArrayList<String>(); 
   
    @Override
    public void onReceive(Context context, Intent intent) 
    {  
        // The title is replaced on every handled action, screen-on included; an empty or null list
        // keeps the current title.
        if (messages != null && messages.size() > 0)
            notify_title = messages.get(rn.nextInt(messages.size()));

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        {
            Calendar curTime = Calendar.getInstance();
            if (prevData == null)
                prevData = new Date(Calendar.getInstance().getTimeInMillis());
            Date nextData = curTime.getTime();
           
            // Example: prevData at 10:00 and screen-off at 12:00 the same day give 7200000 ms,
            // below the default 172800000, so nothing is shown.
            long msTime = nextData.getTime() - prevData.getTime();
            Log.d("Unity", "prev=" + prevData + " next=" +nextData +" diff=" + msTime + " lockMessDelay=" + lockMessDelay);

            if (msTime >= lockMessDelay )
            {
                CallNotifycation(context, intent);
                // Restarting the window means the next notification needs another full delay.
                prevData = nextData;
                
                // Sends the new random title into the service extras, so later starts of
                // LockService carry it.
                Notification.SheduleOnLockNotification(context, notify_name, notify_title, notify_label, notify_delay, notify_intentID);
            }
        }
        else
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            try {
                // Unregistering itself before rescheduling means the next service start registers
                // a fresh receiver.
                context.unregisterReceiver(this);
            }catch(Exception e){}
            
            Notification.SheduleOnLockNotification(context, notify_name, notify_title, notify_label, notify_delay, notify_intentID);
        }
        else
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
        {
           
        }
        else
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        {

        }
    }

    /**
     * Clears alarms with ids 0 to 9 and all shown notifications, then schedules one notification
     * that fires notify_delay ms later under notify_intentID, or under a generated id when that is
     * 0 or less.
     */
    public void CallNotifycation(Context context, Intent intent) {
        Notification.ClearNotification(context);
        Notification.SheduleNotification(context, notify_name, notify_title, notify_label, notify_delay, notify_intentID);
    }
}
