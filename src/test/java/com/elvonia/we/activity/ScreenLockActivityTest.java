/*
 * Exercises the app lock screen for the account started by TestCouple. The lock code is stored,
 * encoded, under the account's weId + "pwd" key in the app's shared preferences, and these helpers
 * read and write that key directly. Digits are typed by clicking keypad views indexed by the
 * digit, so keys(a, "12") clicks KEYS[1] and then KEYS[2]. The type extra picks the flow: 1 asks
 * for a code twice, 2 asks for the old code and then a new one twice, 5 checks the code once, and
 * 3 is what a screen opened after screen-off sends.
 */
package com.elvonia.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.PasswdEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockActivityTest {
	/**
	 * The index equals the digit, which lets keys map a character with d - '0'.
	 */
	private static final int[] KEYS = { R.id.setup_lock_0, R.id.setup_lock_1, R.id.setup_lock_2,
			R.id.setup_lock_3, R.id.setup_lock_4, R.id.setup_lock_5, R.id.setup_lock_6, R.id.setup_lock_7,
			R.id.setup_lock_8, R.id.setup_lock_9 };
	private TestCouple c;
	private WeApplication app;
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		c = new TestCouple();
		app = c.startMain(c.he).app;
		sp = app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		// isShowLock is static on WeService and would outlive the test, so it is reset here.
		WeService.isShowLock = false;
		TestCouple.shutDown();
	}

	private static ScreenLockActivity lock(Intent i) {
		// Checks that the intent really targets the lock screen before building it from that
		// intent, so extras such as type arrive.
		assertEquals(ScreenLockActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ScreenLockActivity.class, i).setup().get();
	}

	private static void keys(Activity a, String digits) {
		for (char d : digits.toCharArray())
			a.findViewById(KEYS[d - '0']).performClick();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.screenlock_title)).getText().toString();
	}

	private String code() {
		return PasswdEncoder.decodeLoginPwd(sp.getString(c.he.weId + "pwd", ""));
	}

	private void setCode(String code) {
		sp.edit().putString(c.he.weId + "pwd", PasswdEncoder.encodeLoginPwd(code)).commit();
	}

	@Test
	public void lockCodeIsSetModifiedAndClosed() {
		ActivityController<SetupDetailActivity> page = Robolectric.buildActivity(SetupDetailActivity.class,
				new Intent().putExtra("type", 2)).setup();
		SetupDetailActivity s = page.get();
		// With no code set yet, modify starts nothing.
		s.findViewById(R.id.setup_modi).performClick();
		assertNull(shadowOf(s).getNextStartedActivity());
		s.findViewById(R.id.setup_open).performClick();
		// Four digits complete an entry: the first four move to the confirm prompt, and a matching
		// second four store the code and finish.
		ScreenLockActivity l = lock(shadowOf(s).getNextStartedActivity());
		keys(l, "1234");
		assertEquals("再次输入软件锁屏密码", title(l));
		keys(l, "1234");
		assertTrue(l.isFinishing());
		assertEquals("1234", code());
		// Pausing and resuming reruns the page's resume work, which swaps the open row for the
		// close row once a code exists.
		page.pause().resume();
		assertEquals(View.GONE, s.findViewById(R.id.setup_open).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.setup_close).getVisibility());

		// Modify first asks for the current code, then for the new one twice.
		s.findViewById(R.id.setup_modi).performClick();
		l = lock(shadowOf(s).getNextStartedActivity());
		keys(l, "1234");
		assertEquals("输入新的软件锁屏密码", title(l));
		keys(l, "5678");
		assertEquals("再次输入新的软件锁屏密码", title(l));
		keys(l, "5678");
		assertTrue(l.isFinishing());
		assertEquals("5678", code());

		// Close takes the current code once and clears it, which brings the open row back on the
		// next resume.
		s.findViewById(R.id.setup_close).performClick();
		l = lock(shadowOf(s).getNextStartedActivity());
		keys(l, "5678");
		assertTrue(l.isFinishing());
		assertEquals("", code());
		page.pause().resume();
		assertEquals(View.VISIBLE, s.findViewById(R.id.setup_open).getVisibility());
	}

	@Test
	public void wrongCodesAreRefused() {
		ScreenLockActivity l = lock(new Intent(app, ScreenLockActivity.class).putExtra("type", 1));
		keys(l, "12");
		// Delete drops the last digit: after 1, 2 and delete, only the first dot shows, and 234
		// then completes the first entry as 1234.
		l.findViewById(R.id.setup_lock_del).performClick();
		assertEquals(View.INVISIBLE, l.findViewById(R.id.screenlock_lock2).getVisibility());
		assertEquals(View.VISIBLE, l.findViewById(R.id.screenlock_lock1).getVisibility());
		keys(l, "234");
		// 4321 does not match 1234, so the screen goes back to the first prompt, stays open and
		// stores nothing.
		keys(l, "4321");
		assertEquals("温馨提示：两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		assertEquals("输入软件的锁屏密码", title(l));
		assertFalse(l.isFinishing());
		assertEquals("", code());

		setCode("1234");
		l = lock(new Intent(app, ScreenLockActivity.class).putExtra("type", 2));
		// The wrong old code is refused. Then 1234 passes the old-code check, 1111 is the first
		// new entry and 2222 fails to match it, which returns to the new-code step, not the old
		// one.
		keys(l, "0000");
		assertEquals("温馨提示：原密码输入有误", ShadowToast.getTextOfLatestToast());
		keys(l, "12341111");
		keys(l, "2222");
		assertEquals("温馨提示：两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		assertEquals("输入新的软件锁屏密码", title(l));
		keys(l, "33333333");
		assertTrue(l.isFinishing());
		assertEquals("3333", code());

		// Type 5 only checks the code; a wrong one leaves the screen open and the stored code
		// unchanged.
		l = lock(new Intent(app, ScreenLockActivity.class).putExtra("type", 5));
		keys(l, "1234");
		assertEquals("温馨提示：密码输入错误", ShadowToast.getTextOfLatestToast());
		assertFalse(l.isFinishing());
		assertEquals("3333", code());
	}

	@Test
	public void afterScreenOffAnyScreenAsksForTheCode() {
		// With no code stored, screen-off does not raise the lock flag.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertFalse(WeService.isShowLock);
		setCode("1234");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertTrue(WeService.isShowLock);
		// Any screen opened while the flag is up starts the lock screen with type 3 and lowers the
		// flag.
		Robolectric.buildActivity(SetupActivity.class).setup();
		assertFalse(WeService.isShowLock);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(3, i.getIntExtra("type", 0));
		ScreenLockActivity l = lock(i);
		// Back is ignored here, so the lock stays until the right code is typed.
		l.onBackPressed();
		assertFalse(l.isFinishing());
		keys(l, "4321");
		assertEquals("温馨提示：密码输入错误", ShadowToast.getTextOfLatestToast());
		keys(l, "1234");
		assertTrue(l.isFinishing());
	}
}
