/*
 * Exercises the reminder list, its editor, the shared reminder and the schedule and alarm screens,
 * opened from a MainActivity started for TestCouple's he account. Outcomes are read from
 * app.dbAdapter and from the alarms that WeService sets through its AlarmManager, seen through
 * Robolectric's shadow. The couple is created once and kept across tests, while setUp starts a new
 * main screen and takes the running service from WeService.service. Date and time helpers press a
 * dialog's positive button and then idle the main looper, so that the screen has updated before
 * the next assertion. The shared reminder is followed to the partner over a second XMPP session.
 */
package com.elvonia.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.data.WeRemind;
import com.elvonia.we.otherview.GravitySensorView;
import com.elvonia.we.otherview.RemindAlarmReceiver;
import com.elvonia.we.otherview.ScheduleAlarmReceiver;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.ServerUtil;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The reminder list, its editor and the shared reminder, as the main screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class RemindActivityTest {
	/**
	 * Static and created only when null, so every test reuses the same registered couple.
	 */
	private static TestCouple c;
	private WeApplication app;
	private MainActivity main;
	private WeService service;

	@Before
	public void setUp() throws Exception {
		if (c == null)
			c = new TestCouple();
		main = c.startMain(c.he);
		app = main.app;
		// Taken after main starts; alarms() reads this service's alarm manager.
		service = WeService.service;
	}

	@After
	public void tearDown() {
		TestCouple.shutDown();
	}

	private RemindActivity openList() {
		main.findViewById(R.id.main_add_love).performClick();
		return started(main, RemindActivity.class);
	}

	/**
	 * Asserts that the next started intent targets cls and builds that activity from it, so a
	 * wrong screen fails here rather than at a later cast.
	 */
	private static <T extends Activity> T started(Activity a, Class<T> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf(service.alarmManager).getScheduledAlarms();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks the day in the editor's date dialog. */
	private static void pickDate(Activity e, Calendar day) {
		e.findViewById(R.id.remind_setdate).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is Calendar's 0-based value, which is what updateDate takes.
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Picks hour and minute in the time dialog that the view opens. */
	private static void pickTime(Activity e, int view, int hour, int minute) {
		e.findViewById(view).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Millis for hour:minute on day's date, with seconds and milliseconds zeroed so they match the
	 * stored time exactly.
	 */
	private static long at(Calendar day, int hour, int minute) {
		Calendar c = (Calendar) day.clone();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Checks that the alarm goes to RemindAlarmReceiver and returns the row id from its id extra,
	 * or 0 if the extra is missing.
	 */
	private static long alarmId(ScheduledAlarm a) {
		Intent i = shadowOf(a.operation).getSavedIntent();
		assertEquals(RemindAlarmReceiver.class.getName(), i.getComponent().getClassName());
		return i.getLongExtra("id", 0);
	}

	@Test
	public void listTabsHelpAndLoveDays() {
		RemindActivity a = openList();
		// No first meeting is set yet, so the count is 0 days.
		assertEquals("0天", text(a, R.id.remind_lovedays));
		// alerts tab: every row but the days (type 1), the add button shown
		assertEquals(1, a.lvRemind.getAdapter().getCount());
		a.findViewById(R.id.remind_day).performClick();
		assertEquals(7, a.lvRemind.getAdapter().getCount());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.remind_add).getVisibility());
		a.findViewById(R.id.remind_alert).performClick();
		assertEquals(1, a.lvRemind.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.remind_add).getVisibility());
		// the help overlay goes on the first touch and stays away
		View help = a.findViewById(R.id.remind_help);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(View.GONE, help.getVisibility());
		// A freshly opened list keeps the overlay hidden, so the dismissal outlives the activity.
		assertEquals(View.GONE, openList().findViewById(R.id.remind_help).getVisibility());
		// the love days open the first meeting: a past date, rung yearly three days ahead
		a.findViewById(R.id.remind_lovedays).performClick();
		RemindContentActivity e = started(a, RemindContentActivity.class);
		assertEquals("第一次相遇", text(e, R.id.remind_title));
		assertEquals(View.GONE, e.findViewById(R.id.remind_repeat).getVisibility());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -30);
		pickDate(e, day);
		// Midnight of the day 30 days ago; at() below gives the same millis.
		pickTime(e, R.id.remind_alerttime, 0, 0);
		((CheckBox) e.findViewById(R.id.remind_cbalert)).setChecked(true);
		((Spinner) e.findViewById(R.id.remind_aheaddays)).setSelection(3);
		e.findViewById(R.id.remind_save).performClick();
		assertTrue(e.isFinishing());
		// The first meeting is row 3, and the picked date and time are stored there.
		assertEquals(at(day, 0, 0), app.dbAdapter.getRemind(3).time);
		// The alarm rings at next year's anniversary less the 3 days chosen: 30 days ago, plus a
		// year, minus 3 days, at 00:00.
		day.add(Calendar.YEAR, 1);
		day.add(Calendar.DATE, -3);
		assertEquals(at(day, 0, 0), alarms().get(0).triggerAtTime);
		assertEquals(3, alarmId(alarms().get(0)));
		a = openList();
		// The first meeting was 30 days ago, so the list now counts 30 days.
		assertEquals("30天", text(a, R.id.remind_lovedays));
		// the same row opens again with its date; with the alert off its alarm goes
		a.findViewById(R.id.remind_lovedays).performClick();
		e = started(a, RemindContentActivity.class);
		assertEquals(3, e.getIntent().getLongExtra("id", 0));
		// %tF prints the stored time as year-month-day, which is how the date button shows it.
		assertEquals(String.format("%tF", app.dbAdapter.getRemind(3).time), text(e, R.id.remind_setdate));
		assertEquals(3, ((Spinner) e.findViewById(R.id.remind_aheaddays)).getSelectedItemPosition());
		((CheckBox) e.findViewById(R.id.remind_cbalert)).setChecked(false);
		e.findViewById(R.id.remind_save).performClick();
		// Saving with the alert unchecked cancels the row's alarm.
		assertTrue(alarms().isEmpty());
		assertEquals(30, app.dbAdapter.getLoveDays());
	}

	@Test
	public void newReminderArmedEditedAndDeleted() {
		RemindActivity list = openList();
		list.findViewById(R.id.remind_add).performClick();
		RemindContentActivity e = started(list, RemindContentActivity.class);
		// The days section is hidden for a new reminder.
		assertEquals(View.GONE, e.findViewById(R.id.remind_days).getVisibility());
		((EditText) e.findViewById(R.id.remind_title)).setText("买花");
		Calendar day = Calendar.getInstance();
		// Yesterday at 20:00 is refused as past; two days later it is tomorrow, which is accepted.
		day.add(Calendar.DATE, -1);
		pickDate(e, day);
		pickTime(e, R.id.remind_settime, 20, 0);
		e.findViewById(R.id.remind_save).performClick();
		assertEquals("温馨提示：提醒时间应晚于当前时间", ShadowToast.getTextOfLatestToast());
		day.add(Calendar.DATE, 2);
		pickDate(e, day);
		((Spinner) e.findViewById(R.id.remind_repeattype)).setSelection(1);
		e.findViewById(R.id.remind_save).performClick();
		assertEquals("爱心提醒已设定", ShadowToast.getTextOfLatestToast());
		WeRemind r = app.dbAdapter.getReminds(1).get(0);
		assertEquals(12, r.type);
		assertEquals(at(day, 20, 0), r.time);
		// The alarm fires at the stored time and carries the new row's id.
		assertEquals(r.time, alarms().get(0).triggerAtTime);
		assertEquals(r.id, alarmId(alarms().get(0)));
		// a tap edits the same row, its alarm replaced
		list = openList();
		ListView lv = list.lvRemind;
		// getView builds the first row, and clicking it opens the editor on that row, with its
		// repeat choice restored.
		lv.getAdapter().getView(0, null, lv).performClick();
		e = started(list, RemindContentActivity.class);
		assertEquals(1, ((Spinner) e.findViewById(R.id.remind_repeattype)).getSelectedItemPosition());
		((EditText) e.findViewById(R.id.remind_title)).setText("买玫瑰");
		pickTime(e, R.id.remind_settime, 21, 0);
		e.findViewById(R.id.remind_save).performClick();
		assertEquals("买玫瑰", app.dbAdapter.getRemind(r.id).title);
		// Still 2 rows and 1 alarm: the edit changed the row and replaced its alarm, adding
		// neither.
		assertEquals(2, app.dbAdapter.getReminds(1).size());
		assertEquals(1, alarms().size());
		assertEquals(at(day, 21, 0), alarms().get(0).triggerAtTime);
		// a long press deletes it and its alarm
		list = openList();
		lv = list.lvRemind;
		// true means the long press was handled; confirming the dialog deletes the row and cancels
		// its alarm.
		assertTrue(lv.getAdapter().getView(0, null, lv).performLongClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(alarms().isEmpty());
		assertNull(app.dbAdapter.getRemind(r.id));
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void addRefusesEmptyThenSharesWithPartner() throws Exception {
		XMPPConnection she = TestCouple.session(c.she);
		// Only system remind messages are queued; the queue holds at most 5.
		BlockingQueue<Message> got = new ArrayBlockingQueue<Message>(5);
		she.addPacketListener(p -> {
			if (Integer.valueOf(WeMessage.MESSAGE_TYPE_SYSTEM_REMIND).equals(p.getProperty("type")))
				got.add((Message) p);
		}, new PacketTypeFilter(Message.class));
		RemindActivity list = openList();
		list.findViewById(R.id.remind_add).performClick();
		RemindContentActivity e = started(list, RemindContentActivity.class);
		View save = e.findViewById(R.id.remind_save);
		save.performClick();
		// The title is checked before the time, so each missing field gets its own toast.
		assertEquals("温馨提示：标题不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) e.findViewById(R.id.remind_title)).setText("看电影");
		((EditText) e.findViewById(R.id.remind_content)).setText("七点");
		save.performClick();
		assertEquals("温馨提示：时间不能为空", ShadowToast.getTextOfLatestToast());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		pickDate(e, day);
		pickTime(e, R.id.remind_settime, 19, 0);
		// sent together: stored as shared (2) once the server took it
		((CheckBox) e.findViewById(R.id.remind_checkbox)).setChecked(true);
		save.performClick();
		assertTrue(e.isFinishing());
		WeRemind r = app.dbAdapter.getReminds(1).get(0);
		// The row is stored with type 2 and the typed title.
		assertEquals(2, r.type);
		assertEquals("看电影", r.title);
		// the partner gets type 13; its WeService stores the reminder and arms its alarm
		Message m = got.poll(20, TimeUnit.SECONDS);
		she.disconnect();
		assertEquals(2, m.getProperty("remindtype"));
		assertEquals("七点", m.getProperty("content"));
		assertEquals(r.time, m.getProperty("time"));
		// Feeding the message to this device's service plays the partner's side against the same
		// database, so the counts include both copies.
		service.processMessage(null, m);
		assertEquals(3, app.dbAdapter.getReminds(1).size());// with the stored 112 row
		// Both alarms, the sender's and the copy's, fire at the same time and point to
		// RemindAlarmReceiver.
		assertEquals(2, alarms().size());
		for (ScheduledAlarm a : alarms()) {
			assertEquals(r.time, a.triggerAtTime);
			alarmId(a);
		}
	}

	/** The other version's editor, from its own list. */
	@Test
	public void scheduleEditorResetsAndReplacesDailyAlarm() {
		// A type 11 row an hour ahead, armed with the row id as both the request code and the id
		// extra, so that saving can replace this alarm.
		long old = app.dbAdapter.addRemind(11, "吃药", "维C", System.currentTimeMillis() + 3600000, true, 0, 0);
		Intent armed = new Intent(app, ScheduleAlarmReceiver.class).putExtra("id", old);
		service.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000,
				PendingIntent.getBroadcast(app, (int) old, armed, 0));
		ScheduleActivity list = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
		list.lvSchedule.getAdapter().getView(0, null, list.lvSchedule).performClick();
		ScheduleContentActivity e = started(list, ScheduleContentActivity.class);
		assertEquals(" 每日提醒", text(e, R.id.schedule_type));
		EditText title = (EditText) e.findViewById(R.id.schedule_title);
		title.setText("吃饭");
		// Reset restores the stored title and drops the edit.
		e.findViewById(R.id.schedule_reset).performClick();
		assertEquals("吃药", title.getText().toString());
		// a time already passed today moves to tomorrow
		e.findViewById(R.id.schedule_clock).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		// The current hour and minute with seconds cut off are already past, so the daily alarm
		// starts tomorrow.
		d.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The time is shown as hour:minute without zero padding.
		assertEquals(now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE), text(e, R.id.schedule_settime));
		e.findViewById(R.id.schedule_ok).performClick();
		WeRemind r = app.dbAdapter.getReminds(1).get(0);
		assertEquals(11, r.type);
		assertEquals("吃药", r.title);
		assertEquals(2, app.dbAdapter.getReminds(1).size());
		// One alarm remains: the one armed above was replaced. It repeats daily and starts more
		// than 23 h from now.
		assertEquals(1, alarms().size());
		ScheduledAlarm a = alarms().get(0);
		assertEquals(r.id, shadowOf(a.operation).getSavedIntent().getLongExtra("id", 0));
		assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
		assertTrue(a.triggerAtTime > now.getTimeInMillis() + 23 * 3600000L);
		// a time picked and then reset is not the one saved
		list = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
		list.lvSchedule.getAdapter().getView(0, null, list.lvSchedule).performClick();
		e = started(list, ScheduleContentActivity.class);
		String shown = text(e, R.id.schedule_settime);
		e.findViewById(R.id.schedule_clock).performClick();
		d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// One hour later, wrapping 23 to 0.
		d.updateTime((now.get(Calendar.HOUR_OF_DAY) + 1) % 24, now.get(Calendar.MINUTE));
		d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		e.findViewById(R.id.schedule_reset).performClick();
		assertEquals(shown, text(e, R.id.schedule_settime));
		e.findViewById(R.id.schedule_ok).performClick();
		// The reset time was saved, so both the row and its alarm keep the earlier time.
		assertEquals(r.time, app.dbAdapter.getReminds(1).get(0).time);
		assertEquals(r.time, alarms().get(0).triggerAtTime);
	}

	@Test
	public void scheduleScreenRuns() {
		app.dbAdapter.addRemind(12, "买花", "玫瑰", System.currentTimeMillis() + 3600000, true, 0, 0);
		ActivityController<ScheduleActivity> ac = Robolectric.buildActivity(ScheduleActivity.class).setup();
		ScheduleActivity s = ac.get();
		// With the added row the list holds 2 entries.
		assertEquals(2, s.lvSchedule.getAdapter().getCount());
		GravitySensorView bg = (GravitySensorView) s.findViewById(R.id.schedule_bg);
		ShadowSensorManager sm = shadowOf((SensorManager) s.getSystemService(Context.SENSOR_SERVICE));
		// The background view is registered for sensor events while the screen is running and
		// unregistered on pause.
		assertTrue(sm.hasListener(bg));
		s.findViewById(R.id.schedule_day).performClick();
		assertEquals(" 每日提醒", text(started(s, ScheduleContentActivity.class), R.id.schedule_type));
		s.findViewById(R.id.schedule_time).performClick();
		assertEquals(" 定时提醒", text(started(s, ScheduleContentActivity.class), R.id.schedule_type));
		ac.pause();
		assertFalse(sm.hasListener(bg));
	}

	@Test
	public void alarmScreenRuns() throws Exception {
		String weId = c.he.weId;
		// The alarm file for this id lives under the directory named by WE_DATA; setAlarmTime
		// creates it.
		File f = new File(System.getenv("WE_DATA"), "we/alarms/" + weId);
		assertTrue(ServerUtil.setAlarmTime(app, System.currentTimeMillis() + 3600000));
		assertTrue(f.exists());
		SharedPreferences sp = app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
		// Both flags are set so that the alarm screen can be seen clearing them.
		sp.edit().putBoolean(weId + "issetalarm", true).putBoolean(weId + "isaskwake", true).commit();
		// Alarm type 1 shows the dialog for the user's own alarm, clears both flags and removes
		// the file, which is awaited.
		Robolectric.buildActivity(AlarmActivity.class, new Intent().putExtra("alarmtype", 1)).setup();
		assertEquals("您设置的闹铃时间到了", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(sp.getBoolean(weId + "issetalarm", true));
		assertFalse(sp.getBoolean(weId + "isaskwake", true));
		TestCouple.await(() -> !f.exists());
		// the partner's alarm a minute away: WeService's piTaAlarm opens type 2
		service.piTaAlarm.send();
		// The pending intent starts AlarmActivity from the main screen and shows the partner's
		// dialog.
		started(main, AlarmActivity.class);
		assertEquals("Ta设置的闹铃还有1分钟就到了，赶紧打电话提醒一下吧",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
