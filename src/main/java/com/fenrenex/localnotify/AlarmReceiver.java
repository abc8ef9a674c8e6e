/*
 * Turns an alarm broadcast into a status-bar notification. It reads name, title, label and
 * intentID from the extras that Notification.SheduleNotification put there, picks an icon, and
 * attaches a launch intent for this app. It then posts the notification under intentID, so a later
 * notification with the same id replaces the shown one.
 */
package com.fenrenex.localnotify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.d("Unity", "Alarm Recieved!");
	    
	    NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	    Bundle extras = intent.getExtras();

	    PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			// The application info is needed only for its icon; if the lookup fails, nothing is
			// posted.
			ai = pm.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("Unity", e.toString());
	        return;
		}

	    boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
	    	    
	    // Lollipop and later use the silhouette drawable instead of the app icon
	    int iconid = context.getResources().getIdentifier("icon_silhouette", "drawable", context.getPackageName());
	    // On API 21 and later the drawable named icon_silhouette is used; getIdentifier returns 0
	    // when no such resource exists.
	    int finalIcon = useWhiteIcon ? iconid : ai.icon;
	    
	    // The name extra is the ticker text, while title and label become the expanded content set
	    // below.
	    @SuppressWarnings("deprecation")
		android.app.Notification notifyDetails = new android.app.Notification(finalIcon, (String) extras.get("name"), System.currentTimeMillis());

	    Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
	    
	    Log.i("Unity", "intentIDStr(" + extras.getInt("intentID")+")");
	    int intentID = extras.getInt("intentID");
	    // Using intentID as the request code gives each notification its own PendingIntent, so
	    // tapping one does not reuse another's.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, intentID, notificationIntent, 0);
		
	    notifyDetails.setLatestEventInfo(context, (String) extras.get("title"),
	            (String) extras.get("label"), contentIntent);
	    notifyDetails.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
	    
	    notifyDetails.defaults |= android.app.Notification.DEFAULT_SOUND;
		// The default-sound flag and an explicit default notification ringtone URI are both set.
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notifyDetails.sound = soundUri;
	    
		Log.i("Unity", "notify(" + intentID + ") with "+ extras.get("title") + ", " + extras.get("label"));
	    mNM.notify(intentID, notifyDetails);
	}

}
