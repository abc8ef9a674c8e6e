/*
 * Drives the plug-in's static Notification calls under Robolectric and checks the alarms, posted
 * notifications, service starts and registered receivers that result. setUp clears the plug-in's
 * statics and hands it a fresh Activity through UnityPlayer.currentActivity. The helpers pick
 * alarms by target component, fire them, and idle the main looper so that broadcasts and service
 * starts get delivered. The lock-screen tests keep a fixed order: schedule, start LockService so
 * it registers its SCREEN_OFF receiver, then cancel its alarm so that a later re-arm can be
 * counted.
 */
package com.fenrenex.localnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

/** The plug-in's calls, with Robolectric delivering alarms, service starts and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotifyTest {

	/**
	 * Set anew in setUp for each test. app is the Activity's application context, so the shadows
	 * below see what was sent through it.
	 */
	Application app;
	AlarmManager am;
	NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		// the plug-in's statics live on from one test to the next
		Notification.staticId = 0;
		// Restores the value that sheduleOnLockNotificationArmsServiceAlarm expects back in the
		// lockMessDelay extra and that screenOffWaitsForLockTimeDelay relies on. A test that
		// lowered it would otherwise change the tests after it.
		PhoneStateBroadcastReceiver.lockMessDelay = 172800000;
		PhoneStateBroadcastReceiver.prevData = null;
		// A fresh empty list, so that entries left by an earlier test do not carry over.
		PhoneStateBroadcastReceiver.messages = new ArrayList<String>();
		// LockService's private statics are cleared by reflection, so each test starts as if no
		// LockService had run.
		for (String field : new String[] { "instance", "lastReciver" }) {
			java.lang.reflect.Field f = LockService.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
		// setup() takes the activity through create, start and resume before the plug-in is given
		// it.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		app = (Application) UnityPlayer.currentActivity.getApplicationContext();
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Matches on the class name in each alarm's saved intent, which tells AlarmReceiver alarms
	 * from LockService ones. When nothing matches the list is empty, and callers that use get(0)
	 * throw IndexOutOfBoundsException.
	 */
	List<ScheduledAlarm> alarms(Class<?> target) {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName()))
				found.add(alarm);
		return found;
	}

	/**
	 * Returns the extras that the plug-in put into the intent the alarm will deliver.
	 */
	static Bundle extras(ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent().getExtras();
	}

	/** Fires the first alarm for target and lets the main looper deliver what it sends. */
	void fire(Class<?> target) {
		// Without the idle, the receiver run or the service start that the alarm triggers would
		// stay queued on the main looper.
		shadowOf(am).fireAlarm(alarms(target).get(0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fires the service alarm and starts the service with the intent that the alarm hands on. */
	ServiceController<LockService> startLockService() {
		fire(LockService.class);
		// The alarm only records a service start. The service is therefore built from the recorded
		// intent and given onCreate and onStartCommand (flags 0, startId 1) by hand.
		// getNextStartedService takes that intent off the queue.
		return Robolectric.buildService(LockService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	int screenOffReceivers() {
		// Counts the receivers registered with the application for SCREEN_OFF, which shows whether
		// LockService is listening.
		return shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size();
	}

	/** Arms the lock-screen notification, starts the service and drops its alarm, to see it re-armed. */
	void armAndListen() {
		Notification.SheduleOnLockNotification("n", "t", "l", 5000, 7);
		startLockService();
		// With this alarm cancelled, any LockService alarm found later was set by the receiver,
		// which the tests count as exactly one.
		am.cancel(alarms(LockService.class).get(0).operation);
	}

	@Test
	public void sheduleNotificationSetsAlarmForAlarmReceiver() {
		// before is read ahead of the call, so the clock time plus 60000 must lie between
		// before+60000 and now+60000. For example, with before at 1000, the trigger falls between
		// 61000 and 61000 plus the call's duration.
		long before = System.currentTimeMillis();
		Notification.SheduleNotification("n", "t", "l", 60000, 5);
		ScheduledAlarm alarm = alarms(AlarmReceiver.class).get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		// The request code is the ID, so a second schedule with ID 5 replaces this alarm instead
		// of adding one.
		assertEquals(5, shadowOf(alarm.operation).getRequestCode());
		Bundle extras = extras(alarm);
		// Joins the four extras into one string so that a single assert covers them all.
		assertEquals("n t l 5", extras.getString("name") + " " + extras.getString("title") + " " + extras.getString("label") + " " + extras.getInt("intentID"));
	}

	@Test
	public void firedAlarmPostsNotification() {
		Notification.SheduleNotification("n", "t", "l", 60000, 5);
		fire(AlarmReceiver.class);
		// Looked up by 5, the intentID given when scheduling, so the posted notification uses that
		// ID.
		android.app.Notification posted = shadowOf(nm).getNotification(5);
		assertEquals("t", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("l", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
		assertEquals("n", posted.tickerText);
		int icon = app.getResources().getIdentifier("icon_silhouette", "drawable", app.getPackageName());
		// Non-zero proves the drawable exists; otherwise the next assert could pass with two
		// zeros.
		assertNotEquals(0, icon);
		assertEquals(icon, posted.icon);
		// Masks the bit, so other flags that are set do not fail the check.
		assertEquals(android.app.Notification.FLAG_AUTO_CANCEL, posted.flags & android.app.Notification.FLAG_AUTO_CANCEL);
		assertEquals(android.app.Notification.DEFAULT_SOUND, posted.defaults & android.app.Notification.DEFAULT_SOUND);
		assertEquals("com.unity3d.player.UnityPlayerActivity", shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void clearCancelsAlarms0To9AndShownNotifications() {
		// Covers both cases: ID 2 is already shown and ID 9, the top of the range, is still
		// pending when Clear runs.
		Notification.SheduleNotification("n", "t", "l", 60000, 2);
		fire(AlarmReceiver.class);
		Notification.SheduleNotification("n", "t", "l", 60000, 9);
		Notification.ClearNotification();
		assertEquals(0, alarms(AlarmReceiver.class).size());
		assertEquals(0, nm.getActiveNotifications().length);
	}

	@Test
	public void sheduleOnLockNotificationArmsServiceAlarm() {
		Notification.SheduleOnLockNotification("n", "t", "l", 5000, 7);
		ScheduledAlarm alarm = alarms(LockService.class).get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		// A 900000 ms (15-minute) repeat. The request code is 1 whatever ID is passed, unlike
		// SheduleNotification, where it is the ID.
		assertEquals(15 * 60 * 1000, alarm.interval);
		assertEquals(1, shadowOf(alarm.operation).getRequestCode());
		Bundle extras = extras(alarm);
		assertEquals("n t l 7 5000 172800000", extras.getString("name") + " " + extras.getString("title") + " " + extras.getString("label")
				+ " " + extras.getInt("intentID") + " " + extras.getInt("delay") + " " + extras.getLong("lockMessDelay"));
		// Only checked as positive, since its value depends on the clock.
		assertTrue(extras.getLong("startTimer") > 0);
		assertEquals(PhoneStateBroadcastReceiver.messages, extras.getStringArrayList("strArray"));
	}

	@Test
	public void lockServiceListensUntilDestroyed() {
		Notification.SheduleOnLockNotification("n", "t", "l", 5000, 7);
		ServiceController<LockService> service = startLockService();
		assertEquals(1, screenOffReceivers());
		// The count drops to 0 on destroy, and a new start registers again, so nothing that blocks
		// a second registration outlives destroy.
		service.destroy();
		assertEquals(0, screenOffReceivers());
		startLockService();
		assertEquals(1, screenOffReceivers());
	}

	@Test
	public void screenOffAfterDelaySchedulesAndRearms() {
		// A delay of 0 lets the first SCREEN_OFF pass the delay check.
		Notification.SetLockTimeDelay(0);
		armAndListen();
		// Posted directly, to show that SCREEN_OFF clears notifications that are already shown.
		nm.notify(3, new android.app.Notification());
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(0, nm.getActiveNotifications().length);
		ScheduledAlarm alarm = alarms(AlarmReceiver.class).get(0);
		assertEquals(7, extras(alarm).getInt("intentID"));
		// The new alarm carries ID 7 and the 5000 ms delay, so it lies more than 4000 ms ahead;
		// the next line finds the service alarm set again.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 4000);
		assertEquals(1, alarms(LockService.class).size());
	}

	@Test
	public void bootCompletedUnregistersAndRearms() {
		armAndListen();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		// On boot the receiver goes away, and the service alarm is set again so that LockService
		// can be started anew.
		assertEquals(0, screenOffReceivers());
		assertEquals(1, alarms(LockService.class).size());
	}

	@Test
	public void screenOffWaitsForLockTimeDelay() {
		armAndListen();
		// With lockMessDelay still at the value from setUp, this SCREEN_OFF schedules nothing and
		// does not re-arm the service. The receiver stays registered, so the second broadcast
		// still reaches it.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(0, alarms(AlarmReceiver.class).size());
		assertEquals(0, alarms(LockService.class).size());
		Notification.SetLockTimeDelay(0);
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(1, alarms(AlarmReceiver.class).size());
	}

	@Test
	public void randomTitleFromList() {
		// "gone" is added and then cleared, so with an empty list the title falls back to the
		// given "t".
		Notification.SetRandomNotification("gone");
		Notification.ClearRandomNotificationArray();
		Notification.SetLockTimeDelay(0);
		armAndListen();
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals("t", extras(alarms(AlarmReceiver.class).get(0)).getString("title"));
		Notification.SetRandomNotification("r");
		// Now "r" is the only entry, so the pick must be "r". The alarm reuses ID 7 and replaces
		// the earlier one, so get(0) is the new alarm.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals("r", extras(alarms(AlarmReceiver.class).get(0)).getString("title"));
	}

	@Test
	public void idsCountUpFrom11SurviveClearAndSameIdReplaces() {
		// The call without an ID gets 11 and the one with ID 0 gets 12, as the sum below shows.
		// The two calls with 4 share request code 4, so only the second one's alarm remains, which
		// makes 3 alarms.
		Notification.SheduleNotification("n", "t", "l", 60000);
		Notification.SheduleNotification("n", "t", "l", 60000, 0);
		Notification.SheduleNotification("n", "first", "l", 60000, 4);
		Notification.SheduleNotification("n", "second", "l", 60000, 4);
		List<ScheduledAlarm> alarms = alarms(AlarmReceiver.class);
		assertEquals(3, alarms.size());
		for (ScheduledAlarm alarm : alarms)
			if (shadowOf(alarm.operation).getRequestCode() == 4)
				assertEquals("second", extras(alarm).getString("title"));
		// This cancels only 0 to 9 and leaves 11 and 12 pending. With the counter reset, the next
		// call must skip them and take 13, so the sum is 36 whatever order the alarms come back
		// in.
		Notification.ClearNotification();
		Notification.staticId = 0; // a new process, with 11 and 12 still pending
		Notification.SheduleNotification("n", "t", "l", 60000);
		alarms = alarms(AlarmReceiver.class);
		assertEquals(3, alarms.size());
		assertEquals(11 + 12 + 13, extras(alarms.get(0)).getInt("intentID") + extras(alarms.get(1)).getInt("intentID") + extras(alarms.get(2)).getInt("intentID"));
	}

	@Test
	public void lockServiceWithMissingExtraStopsItself() {
		Notification.SheduleOnLockNotification("n", "t", "l", 5000, 7);
		fire(LockService.class);
		Intent intent = shadowOf(app).getNextStartedService();
		// Without "delay" the service stops itself and registers no receiver.
		intent.removeExtra("delay");
		LockService service = Robolectric.buildService(LockService.class, intent).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, screenOffReceivers());
	}

	@Test
	public void secondLockServiceStartRegistersNoSecondReceiver() {
		// The second start goes through the full alarm and start path again, yet the receiver
		// count stays at 1.
		Notification.SheduleOnLockNotification("n", "t", "l", 5000, 7);
		startLockService();
		startLockService();
		assertEquals(1, screenOffReceivers());
	}
}
