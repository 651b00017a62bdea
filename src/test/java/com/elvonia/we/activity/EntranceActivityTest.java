/*
 * Tests which screen the launch screen opens, based only on stored preferences. prefs() writes the
 * stored app version, login id, encoded password and pairing flag before each activity is built. A
 * version that differs from the installed versionCode means a first run: the welcome pages show
 * and every stored password is wiped. Otherwise an empty password leads to log-in, while a stored
 * password plus a pairing leads straight to the chat screen.
 */
package com.elvonia.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.util.PasswdEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntranceActivityTest {

	/**
	 * Writes the four keys the launch screen reads; login id "1001" also names the per-user key
	 * "1001pwd" checked in the first-run test.
	 */
	private SharedPreferences prefs(int version, String passwd, boolean matched) {
		WeApplication app = (WeApplication) RuntimeEnvironment.getApplication();
		SharedPreferences sp = app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
		sp.edit().putInt("version", version).putString("loginid", "1001")
				.putString("passwd", passwd).putBoolean("matched", matched).commit();
		return sp;
	}

	@Test
	public void firstRunShowsWelcomePagesAndForgetsPassword() {
		// Version 0 never matches the installed versionCode, so this counts as a first run.
		SharedPreferences sp = prefs(0, PasswdEncoder.encodeLoginPwd("secret1"), true);
		EntranceActivity a = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.entrance_gallery));
		assertNotNull(a.findViewById(R.id.entrance_reg));
		assertTrue(((WeApplication) a.getApplication()).activitys.contains(a));
		// Both the shared password and the per-user copy decode to empty, so no saved password
		// survives an upgrade or first install.
		assertEquals("", PasswdEncoder.decodeLoginPwd(sp.getString("passwd", null)));
		assertEquals("", PasswdEncoder.decodeLoginPwd(sp.getString("1001pwd", null)));
	}

	@Test
	public void emptyPasswordOpensLogin() throws Exception {
		prefs(versionCode(), "", true);
		EntranceActivity a = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The launch screen finishes itself once it hands over, so Back does not return to it.
		assertTrue(a.isFinishing());
	}

	@Test
	public void storedPasswordAndPartnerOpenChat() throws Exception {
		prefs(versionCode(), PasswdEncoder.encodeLoginPwd("secret1"), true);
		EntranceActivity a = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Reads the installed versionCode, so the stored version matches and the first-run path is
	 * skipped.
	 */
	private int versionCode() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
	}
}
