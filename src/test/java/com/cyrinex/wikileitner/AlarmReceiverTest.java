/*
 * Robolectric tests for the app's alarms, run against the shadow AlarmManager. Each test starts
 * from the state that Host.prepare resets. alarm() finds a scheduled alarm by the action of its
 * saved intent, and time() turns its trigger time into a local Calendar. Tests either fire a
 * scheduled alarm through the shadow or send AlarmReceiver a broadcast. They then idle the main
 * looper, or poll with Host.idleUntil where work finishes later, and check the files, preferences,
 * notifications and widget views that result.
 */
package com.cyrinex.wikileitner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.fensara.dev.widget.Leitner_WidgetProvider;
import com.fensara.dev.widget.Leitner_WidgetProvider1;
import com.fensara.dev.widget.ViewMode;

import ir.pmpdevs.widget504.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The daily reset that App.onCreate sets, the reminder that boot sets, and the reminder itself. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmReceiverTest {
	/**
	 * The shadow of the app's AlarmManager, fetched again in each setUp after Host.prepare.
	 */
	ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		Host.prepare();
		alarms = shadowOf((AlarmManager) App.instance.getSystemService(AlarmManager.class));
	}

	/**
	 * Returns the first match or null. String.valueOf on both sides turns null into "null", so
	 * alarm(null) finds an alarm whose intent has no action, which is how the reminder is found.
	 */
	ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (String.valueOf(action).equals(String.valueOf(shadowOf(alarm.operation).getSavedIntent().getAction())))
				return alarm;
		return null;
	}

	/**
	 * Uses the default time zone, so the hour and minute checks read local time.
	 */
	static Calendar time(ScheduledAlarm alarm) {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		return at;
	}

	@Test
	public void dailyResetBacksUpAndRedrawsBothWidgets() throws Exception {
		// The reset alarm must fire at 00:01 and repeat every day.
		ScheduledAlarm reset = alarm("com.fensara.dev.widget.WidgetReset");
		assertEquals(0, time(reset).get(Calendar.HOUR_OF_DAY));
		assertEquals(1, time(reset).get(Calendar.MINUTE));
		assertEquals(AlarmManager.INTERVAL_DAY, reset.interval);

		int widget = Host.placeWidget(Leitner_WidgetProvider.class);
		int widget1 = Host.placeWidget(Leitner_WidgetProvider1.class);
		// Gives one entity a level, so the backup has exactly one row to write.
		App.database.execSQL("update Entities set CurrentLevel = 2, LevelEntranceDate = '2026-01-02 10:00:00' where _id = 3");
		App.preferences.edit().putInt("viewMode", ViewMode.Leitner.getValue()).commit();
		// Closing and nulling the database makes the reset run without an open database.
		App.database.close();
		App.database = null;

		alarms.fireAlarm(reset);
		File backup = new File(App.getFilesDirPath(), "auto");
		// Polls rather than idling once, because the backup and the redraw of both widgets finish
		// later.
		assertTrue(Host.idleUntil(() -> backup.exists() && Host.widgetView(widget1, R.id.levelText).getVisibility() == View.VISIBLE));
		// Only the levelled row is written, as id, level and entrance date: 3, 2, 2026-01-02
		// 10:00:00.
		assertEquals(List.of("3,2,2026-01-02 10:00:00"), Files.readAllLines(backup.toPath()));
		for (int id : new int[] { widget, widget1 }) {
			assertEquals(View.VISIBLE, Host.widgetView(id, R.id.levelText).getVisibility());
			assertEquals("6", Host.widgetText(id, R.id.lesson_no));
		}
	}

	@Test
	public void bootSchedulesTheReminderAtTheStoredTime() {
		// The four digits read as HH:MM, so 0, 7, 3, 0 gives the 07:30 checked below.
		App.preferences.edit().putInt("firstDigit", 0).putInt("secondDigit", 7).putInt("thirdDigit", 3).putInt("forthDigit", 0).commit();
		App.instance.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(App.instance, AlarmReceiver.class));
		ShadowLooper.idleMainLooper();
		// The reminder's intent targets AlarmReceiver by class and has no action, hence the null.
		ScheduledAlarm reminder = alarm(null);
		assertEquals(7, time(reminder).get(Calendar.HOUR_OF_DAY));
		assertEquals(30, time(reminder).get(Calendar.MINUTE));
		// This must hold whatever time the test runs, so a 07:30 that has already passed today
		// must not be scheduled in the past.
		assertTrue(reminder.triggerAtTime > System.currentTimeMillis());
		assertEquals(AlarmManager.INTERVAL_DAY, reminder.interval);

		// Removes the two alarms scheduled so far from the shadow's list. After that, alarm(null)
		// can only see what the second boot schedules.
		alarms.getNextScheduledAlarm();
		alarms.getNextScheduledAlarm();
		// With notifications off, booting must schedule no reminder at all.
		App.preferences.edit().putBoolean("notificationEnabled", false).commit();
		App.instance.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(App.instance, AlarmReceiver.class));
		ShadowLooper.idleMainLooper();
		assertNull(alarm(null));
	}

	@Test
	public void reminderNotifiesSwitchesTheWidgetsToLeitnerAndPlaysTheSound() {
		List<Object> played = new ArrayList<>();
		// Records every source that is played and reports a 300 ms clip, so the test can count the
		// plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		int widget = Host.placeWidget(Leitner_WidgetProvider.class);
		NotificationManager notifications = (NotificationManager) App.instance.getSystemService(NotificationManager.class);

		// An activity date of today makes the reminder do nothing, so no notification appears.
		App.preferences.edit().putString("lastLeitnerActivityDate", App.dateFormat.format(new Date())).commit();
		App.instance.sendBroadcast(new Intent(App.instance, AlarmReceiver.class));
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// Without the activity date, the reminder notifies under id 1234, switches viewMode to
		// Leitner, redraws the widget and plays one sound.
		App.preferences.edit().remove("lastLeitnerActivityDate").commit();
		App.instance.sendBroadcast(new Intent(App.instance, AlarmReceiver.class));
		ShadowLooper.idleMainLooper();
		Notification notification = shadowOf(notifications).getNotification(1234);
		assertEquals(R.drawable.notification_icon, notification.icon);
		assertEquals(ViewMode.Leitner.getValue(), App.preferences.getInt("viewMode", 0));
		assertEquals(View.VISIBLE, Host.widgetView(widget, R.id.levelText).getVisibility());
		assertEquals("5", Host.widgetText(widget, R.id.lesson_no));
		assertEquals(1, played.size());
		// The reminder does not write the key back.
		assertFalse(App.preferences.contains("lastLeitnerActivityDate"));
	}
}
