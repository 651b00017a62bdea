package com.elvonia.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.ScheduleAlarmReceiver;
import com.elvonia.we.otherview.WeService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The reminder list, its editor and the shared reminder, as the main screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class RemindActivityTest {
	private static TestCouple c;
	private WeApplication app;
	private MainActivity main;
	private WeService service;

	@Before
	public void setUp() throws Exception {
		long t0 = System.currentTimeMillis();
		if (c == null)
			c = new TestCouple();
		System.err.println("TIMING couple " + (System.currentTimeMillis() - t0));
		main = c.startMain(c.he);
		System.err.println("TIMING main " + (System.currentTimeMillis() - t0));
		app = main.app;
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

	@Test
	public void listShowsTabsLoveDaysAndHelpOnce() {
		app.dbAdapter.setRemind(3, 1, "第一次相遇", null,
				System.currentTimeMillis() - 10 * AlarmManager.INTERVAL_DAY - 1000, false, 0, 0);
		RemindActivity a = openList();
		assertEquals("10天", text(a, R.id.remind_lovedays));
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
		assertEquals(View.GONE, openList().findViewById(R.id.remind_help).getVisibility());
		// the love days open the first meeting in the editor
		a.findViewById(R.id.remind_lovedays).performClick();
		ScheduleContentActivity e = started(a, ScheduleContentActivity.class);
		assertEquals("第一次相遇", text(e, R.id.schedule_title));
		assertEquals(" 每日提醒", text(e, R.id.schedule_type));
	}

	@Test
	public void longPressDeleteCancelsAlarm() {
		long tm = System.currentTimeMillis() + 3600000;
		long id = app.dbAdapter.addRemind(12, "买花", "玫瑰", tm, true, 0, 0);
		Intent i = new Intent(app, ScheduleAlarmReceiver.class).putExtra("id", id);
		service.alarmManager.set(AlarmManager.RTC_WAKEUP, tm, PendingIntent.getBroadcast(app, (int) id, i, 0));
		RemindActivity a = openList();
		ListView lv = a.lvRemind;
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("买花", ((TextView) row.findViewById(R.id.remind_listtitle)).getText().toString());
		assertTrue(row.performLongClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(alarms().isEmpty());
		assertNull(app.dbAdapter.getRemind(id));
		assertEquals(1, lv.getAdapter().getCount());
	}
}
