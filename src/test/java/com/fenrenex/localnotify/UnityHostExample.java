/*
 * Plays one scripted session against the plug-in and, after each step, prints the notifications
 * shown and the alarms pending, so the output reads as a timeline and asserts nothing. Unlike
 * LocalNotifyTest it resets no statics, its fire helper starts LockService itself, and it uses a
 * real one-second sleep to get past the lock delay.
 */
package com.fenrenex.localnotify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start: plays a game script calling the plug-in, while Robolectric plays Android (alarms fire, the
 * alarm starts LockService, the screen turns off, the device boots). Prints what the user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		// There is no setUp here, so the activity comes first; every helper reaches the context
		// through it.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		Notification.SetRandomNotification("Your crops are ready");
		Notification.SetRandomNotification("The dragon is awake");
		// 1000 ms, so the SCREEN_OFF before the sleep schedules nothing and the one after it does.
		Notification.SetLockTimeDelay(1000);
		Notification.SheduleNotification("Reminder", "Daily bonus", "Collect it now", 60000);
		step("SetRandomNotification x2, SetLockTimeDelay(1000), SheduleNotification(.., 60000)");
		fire(AlarmReceiver.class);
		step("the alarm fired");

		Notification.SheduleOnLockNotification("Come back", "Your town", "misses you", 5000, 0);
		step("SheduleOnLockNotification(.., 5000, 0)");
		fire(LockService.class);
		step("the alarm started LockService");
		broadcast(Intent.ACTION_SCREEN_OFF);
		step("SCREEN_OFF before the lock time delay has passed");
		Thread.sleep(1000);
		broadcast(Intent.ACTION_SCREEN_OFF);
		step("SCREEN_OFF after it");
		// Fires the AlarmReceiver alarm that the SCREEN_OFF above scheduled, which posts its
		// notification.
		fire(AlarmReceiver.class);
		step("the alarm fired");

		broadcast(Intent.ACTION_BOOT_COMPLETED);
		step("BOOT_COMPLETED");
		Notification.ClearNotification();
		step("ClearNotification()");
	}

	static Context app() {
		return UnityPlayer.currentActivity.getApplicationContext();
	}

	/**
	 * Fires only the first alarm aimed at target and returns; if no alarm matches, it does
	 * nothing.
	 */
	static void fire(Class<?> target) throws Exception {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) {
				shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
				shadowOf(Looper.getMainLooper()).idle();
				Intent started = shadowOf((android.app.Application) app()).getNextStartedService();
				// Null when the alarm went to a receiver; any other queued start is built as
				// LockService, whatever its target.
				if (started != null)
					Robolectric.buildService(LockService.class, started).create().startCommand(0, 1);
				return;
			}
	}

	static void broadcast(String action) {
		app().sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Alarms are printed with their request code, which is the notification ID for AlarmReceiver
	 * alarms.
	 */
	static void step(String what) {
		System.out.println("> " + what);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification sbn : nm.getActiveNotifications()) {
			android.app.Notification n = sbn.getNotification();
			System.out.println("  shown #" + sbn.getId() + " title=" + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
					+ " text=" + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + " icon=0x" + Integer.toHexString(n.icon)
					+ " opens=" + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			System.out.println("  alarm #" + shadowOf(alarm.operation).getRequestCode() + " starts "
					+ shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName()
					+ " title=" + shadowOf(alarm.operation).getSavedIntent().getStringExtra("title"));
	}
}
