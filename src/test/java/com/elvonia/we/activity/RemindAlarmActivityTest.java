/*
 * Drives reminder alarms end to end under Robolectric. Each test stores a reminder in the
 * application's database, arms and fires its broadcast on the shadow alarm manager, then builds
 * the screen that the receiver started. It then checks the dialog, the looping player and the
 * stored type. The re-arm tests skip the receiver and start RemindAlarmActivity directly. They
 * then look up what it scheduled by matching the reminder id in each alarm's saved intent.
 */
package com.elvonia.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeDatabaseAdapter;
import com.elvonia.we.otherview.RemindAlarmReceiver;
import com.elvonia.we.otherview.ScheduleAlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A reminder's alarm going off: receivers, alarm screens, sound, past marking and re-arming. */
@RunWith(RobolectricTestRunner.class)
public class RemindAlarmActivityTest {
	private WeApplication app;
	/**
	 * Holds every ShadowMediaPlayer created during the test, in creation order, so the first
	 * alarm's sound is players.get(0) and a second alarm in the same test is players.get(1).
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		app = (WeApplication) RuntimeEnvironment.getApplication();
		app.me.setWeId("7001");
		// The adapter is created and opened on the Robolectric application before any test adds a
		// reminder, so each test starts from its own database.
		app.dbAdapter = new WeDatabaseAdapter(app, app);
		app.dbAdapter.open();
		// Gives the alarm-alert setting a content URI, so the screens have a sound to open; the
		// media info provider below answers for that source like any other.
		Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT,
				"content://media/internal/audio/media/7");
		// Any data source reports a 25 ms duration and no preparation delay, so prepare and start
		// succeed whatever URI a screen plays.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(25, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
	}

	@After
	public void tearDown() {
		// The create listener is static on ShadowMediaPlayer; clearing it stops later tests'
		// players from landing in this instance's list.
		ShadowMediaPlayer.setCreateListener(null);
	}

	/** Arms the reminder's alarm on the application's manager, fires it, opens the screen its receiver starts. */
	private ActivityController<? extends Activity> goOff(long id, Class<?> receiver, Class<? extends Activity> screen) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(app, receiver).putExtra("id", id);
		// The request code is the id cast to int, so each reminder gets its own pending intent;
		// the minute ahead does not matter, because fireAlarm delivers at once.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
				PendingIntent.getBroadcast(app, (int) id, i, 0));
		ShadowAlarmManager sam = shadowOf(am);
		// get(0) fires whichever alarm is first in the list; the receiver's work runs on the main
		// looper, which the next line drains.
		sam.fireAlarm(sam.getScheduledAlarms().get(0));
		ShadowLooper.idleMainLooper();
		// The receiver must start exactly the expected screen and pass the same id on; the screen
		// is then built from that very intent, so its extras reach onCreate.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getLongExtra("id", 0));
		// setup runs create, start and resume, so the dialog is showing and the sound is started
		// by the time the controller returns.
		return Robolectric.buildActivity(screen, started).setup();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void scheduleAlarmShowsPlaysAndMarksPast() {
		// Repeat 0 makes this a one-shot reminder: its stored type goes from 12 to 112 once it
		// rings, while the dialog is still up.
		long once = app.dbAdapter.addRemind(12, "看电影", "七点", System.currentTimeMillis(), true, 0, 0);
		ActivityController<? extends Activity> ac = goOff(once, ScheduleAlarmReceiver.class, ScheduleAlarmActivity.class);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您设置的“看电影”时间到了，不要忘记哦", message(d));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(AudioManager.STREAM_ALARM, players.get(0).getTheAudioStreamType());
		assertEquals(112, app.dbAdapter.getRemind(once).type);
		// The positive button only stops the sound and finishes the screen; the player reaches END
		// only when destroy runs.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
		assertTrue(ac.get().isFinishing());
		ac.destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// a daily one stays live; back closes it and its sound
		long daily = app.dbAdapter.addRemind(11, "吃药", "维C", System.currentTimeMillis(), true, 0, 0);
		// The daily reminder's sound is the second player created in this test.
		backCloses(goOff(daily, ScheduleAlarmReceiver.class, ScheduleAlarmActivity.class), players.get(1));
		assertEquals(11, app.dbAdapter.getRemind(daily).type);
	}

	/** Back on the alarm's dialog ends the screen, and its end releases the looping player. */
	private static void backCloses(ActivityController<? extends Activity> ac, ShadowMediaPlayer player) {
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(ac.get().isFinishing());
		ac.destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void alarmClockRingsOnTheAlarmStreamUntilItsScreenEnds() {
		// Built directly, without a receiver; alarmtype 2 makes the screen show a dialog, which
		// backCloses dismisses with back.
		backCloses(Robolectric.buildActivity(AlarmActivity.class,
				new Intent().putExtra("alarmtype", 2)).setup(), players.get(0));
		assertEquals(AudioManager.STREAM_ALARM, players.get(0).getTheAudioStreamType());
		// no type: no dialog, leaving the screen ends the sound
		Robolectric.buildActivity(AlarmActivity.class).setup().destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	@Test
	public void remindAlarmShowsPlaysAndMarksPast() {
		long id = app.dbAdapter.addRemind(2, "纪念日", "晚餐", System.currentTimeMillis(), true, 0, 0);
		ActivityController<? extends Activity> ac = goOff(id, RemindAlarmReceiver.class, RemindAlarmActivity.class);
		Activity a = ac.get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("爱心提示", shadowOf(d).getTitle().toString());
		assertEquals("您设置的“纪念日”时间到了，不要忘记哦", message(d));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(AudioManager.STREAM_ALARM, players.get(0).getTheAudioStreamType());
		assertEquals(102, app.dbAdapter.getRemind(id).type);
		// The one-shot reminder leaves nothing scheduled after it rings, so the screen did not
		// re-arm it.
		assertTrue(alarms(a).isEmpty());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
		assertTrue(a.isFinishing());
		ac.destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// A second, identical reminder gets a new id, so goOff arms a new pending intent and its
		// sound is players.get(1).
		long again = app.dbAdapter.addRemind(2, "纪念日", "晚餐", System.currentTimeMillis(), true, 0, 0);
		backCloses(goOff(again, RemindAlarmReceiver.class, RemindAlarmActivity.class), players.get(1));
	}

	private static List<ScheduledAlarm> alarms(Activity a) {
		// Reads the alarms still scheduled on the manager the activity obtains, which is where a
		// re-armed reminder lands.
		return shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Starts RemindAlarmActivity for a new reminder; gives the time it re-armed (0 none) and the type after. */
	private long[] reArm(int type, long time, boolean isAlerm, int repeat, int ahead) {
		long id = app.dbAdapter.addRemind(type, "t", "c", time, isAlerm, repeat, ahead);
		// Index 0 is the trigger time found by fire, and index 1 is the type read back after the
		// screen ran.
		return new long[] { fire(id), app.dbAdapter.getRemind(id).type };
	}

	/** Starts RemindAlarmActivity for the reminder; gives the time it re-armed (0 none). */
	private long fire(long id) {
		Activity a = Robolectric.buildActivity(RemindAlarmActivity.class,
				new Intent(app, RemindAlarmActivity.class).putExtra("id", id)).setup().get();
		// Stays 0 when no scheduled alarm's saved intent carries this id; if several do, the last
		// one in the list wins.
		long at = 0;
		for (ScheduledAlarm s : alarms(a))
			if (shadowOf(s.operation).getSavedIntent().getLongExtra("id", 0) == id)
				at = s.triggerAtTime;
		return at;
	}

	/** The time moved by amount of the Calendar field. */
	private static long add(long t, int field, int amount) {
		// Uses the default zone and calendar rules, so month and year steps clamp: Jan 31 plus one
		// month gives the last day of February.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.add(field, amount);
		return c.getTimeInMillis();
	}

	@Test
	public void remindAlarmReArmRules() {
		// tm is now cut to the whole minute and moved back an hour, so the reminder time has
		// already passed; now 10:37:12.5 gives tm 09:37:00.000.
		long now = System.currentTimeMillis(), tm = now - now % 60000 - 3600000;
		// repeating ones arm a day, a month, a year after the time that rang and stay live
		assertEquals(add(tm, Calendar.DATE, 1), reArm(12, tm, true, 1, 0)[0]);
		assertEquals(add(tm, Calendar.MONTH, 1), reArm(2, tm, true, 2, 0)[0]);
		long[] r = reArm(12, tm, true, 3, 0);
		assertEquals(add(tm, Calendar.YEAR, 1), r[0]);
		assertEquals(12, r[1]);
		// each firing moves on from the one that rang: the second rings a day later, the third is armed
		long daily = app.dbAdapter.addRemind(12, "t", "c", tm, true, 1, 0);
		// The first firing stores tm plus one day as the reminder's time and arms it; the second
		// starts from that stored time, so it arms and stores tm plus two days.
		fire(daily);
		assertEquals(add(tm, Calendar.DATE, 2), fire(daily));
		assertEquals(add(tm, Calendar.DATE, 2), app.dbAdapter.getRemind(daily).time);
		// one-shot: marked past, nothing armed; no alarm wanted: neither
		r = reArm(12, tm, true, 0, 0);
		assertEquals(0, r[0]);
		assertEquals(112, r[1]);
		// With isAlerm false nothing is armed and the type is not marked past, even with repeat
		// set.
		r = reArm(12, tm, false, 1, 0);
		assertEquals(0, r[0]);
		assertEquals(12, r[1]);
		// a day (type 1) passed this year comes again next year, aheadDay days earlier
		r = reArm(1, add(tm, Calendar.YEAR, -3), true, 0, 3);
		assertEquals(add(add(tm, Calendar.YEAR, 1), Calendar.DATE, -3), r[0]);
		assertEquals(1, r[1]);
		// a day still ahead this year rings tomorrow at its hour and minute
		Calendar ahead = Calendar.getInstance();
		ahead.setTimeInMillis(tm + 3 * 3600000);
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(add(tm + 3600000, Calendar.DATE, 1));
		when.set(Calendar.HOUR_OF_DAY, ahead.get(Calendar.HOUR_OF_DAY));
		when.set(Calendar.MINUTE, ahead.get(Calendar.MINUTE));
		assertEquals(when.getTimeInMillis(), reArm(1, add(ahead.getTimeInMillis(), Calendar.YEAR, -5), true, 0, 0)[0]);
	}
}
