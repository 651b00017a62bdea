/*
 * Checks the settings list screen, opened on top of a running main screen for the account he. Each
 * row opens SetupDetailActivity with a type extra equal to its position plus one. The clear and
 * logout rows act only after their confirm dialog's positive button; confirm presses that button
 * and drains the main looper so the work has run before the asserts.
 */
package com.elvonia.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeTextMessage;
import com.elvonia.we.otherview.RemindAlarmReceiver;
import com.elvonia.we.otherview.WeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
	private TestCouple c;
	private MainActivity main;
	private WeApplication app;
	private SetupActivity a;

	@Before
	public void setUp() throws Exception {
		c = new TestCouple();
		main = c.startMain(c.he);
		app = main.app;
		a = Robolectric.buildActivity(SetupActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		TestCouple.shutDown();
	}

	private void confirm(int id) {
		a.findViewById(id).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void rowsOpenTheSixPages() {
		int[] rows = { R.id.setup_personal_layout, R.id.setup_password_layout, R.id.setup_msgset_layout,
				R.id.setup_help_layout, R.id.setup_about_layout, R.id.setup_suggest_layout };
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(SetupDetailActivity.class.getName(), next.getComponent().getClassName());
			// Personal is 1, password 2, messages 3, help 4, about 5 and suggestion 6.
			assertEquals(i + 1, next.getIntExtra("type", 0));
		}
	}

	@Test
	public void clearEmptiesHistoryAndChatList() throws Exception {
		main.sendMessage(new WeTextMessage("你好", 0, System.currentTimeMillis()));
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// One sent message gives two rows; clearing removes its row and leaves one.
		assertEquals(2, list.getAdapter().getCount());
		confirm(R.id.setup_clear);
		assertTrue(app.dbAdapter.getMessages(20, -1).isEmpty());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void logoutStopsServiceCancelsAlarmsAndClosesScreens() {
		WeService s = WeService.service;
		// Arms the partner alarm and a reminder's alarm, so logout has two to cancel and none may
		// remain.
		s.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, s.piTaAlarm);
		long id = app.dbAdapter.addRemind(12, "见面", "车站", System.currentTimeMillis() + 60000, true, 0, 0);
		s.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(
				app, (int) id, new Intent(app, RemindAlarmReceiver.class), 0));
		confirm(R.id.setup_logout);
		assertEquals(WeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(s.alarmManager).getNextScheduledAlarm());
		assertTrue(main.isFinishing() && a.isFinishing());
		assertTrue(app.activitys.isEmpty());
		assertNull(app.me);
		// The stored password is blanked, not removed: the key reads "" rather than the null
		// default.
		assertEquals("", app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE).getString("passwd", null));
	}
}
