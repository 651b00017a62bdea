/*
 * Tests logging in against the live backend and XMPP server: pairing state, profile loading,
 * validation toasts, password reset by mail, and recovery when accounts are missing from the XMPP
 * server. login() fills the form and clicks; opened() then waits for either the next started
 * screen or a toast, so one helper covers success and refusal. check() asks the backend directly
 * whether a password is accepted, and dropAccount() deletes an account's data files on the XMPP
 * server so a log-in has to recreate it.
 */
package com.elvonia.we.activity;

import static com.elvonia.we.TestCouple.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.util.PasswdEncoder;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@After
	public void tearDown() {
		TestCouple.shutDown();
	}

	/**
	 * The toast is reset before clicking so that opened() can only see a toast from this log-in.
	 */
	static LoginActivity login(String id, String passwd) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RegisterActivityTest.type(a, R.id.login_email, id);
		RegisterActivityTest.type(a, R.id.login_passwd, passwd);
		ShadowToast.reset();
		a.findViewById(R.id.login_btn).performClick();
		return a;
	}

	static String opened(LoginActivity a) throws Exception {
		// Returns the started screen's class name if one was opened, otherwise the latest toast
		// text; null keeps await polling until one of the two appears.
		return await(() -> {
			Intent i = shadowOf(a).getNextStartedActivity();
			return i != null ? i.getComponent().getClassName()
					: ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast() : null;
		});
	}

	/** The backend's answer to a log-in with this password: "110;weId" when prosody takes it. */
	static String check(TestCouple.Account a, String passwd) throws Exception {
		// The backend takes the password as its MD5 string, the same form the app sends.
		return TestCouple.get("checklogin1_1.aspx?EM=" + a.weId + "&PA=" + PasswdEncoder.getMD5Str(passwd));
	}

	static void dropAccount(TestCouple.Account a) {
		// WE_DATA is the root of the servers' data; removing the account and vCard files makes the
		// XMPP server forget the user while the backend still knows it.
		File host = new File(System.getenv("WE_DATA"), "messenger%2eexample");
		new File(host, "accounts/" + a.weId + ".dat").delete();
		new File(host, "vcard/" + a.weId + ".dat").delete();
	}

	@Test
	public void pairedLogInLoadsBothProfilesAndOpensChat() throws Exception {
		TestCouple c = new TestCouple();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RegisterActivityTest.type(a, R.id.login_email, c.he.email);
		RegisterActivityTest.type(a, R.id.login_passwd, TestCouple.PASSWORD);
		((CheckBox) a.findViewById(R.id.login_checkbox)).setChecked(false);
		a.findViewById(R.id.login_btn).performClick();
		assertEquals(MainActivity.class.getName(), opened(a));
		assertTrue(a.isFinishing());
		WeApplication app = (WeApplication) a.getApplication();
		assertEquals(c.he.weId, app.me.getWeId());
		assertEquals("他", app.me.getName());
		assertEquals(c.she.weId, app.ta.getWeId());
		assertEquals("她", app.ta.getName());
		SharedPreferences sp = app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
		// A paired log-in stores the pairing and the face, partner face and couple-photo names
		// from the profiles.
		assertTrue(sp.getBoolean("matched", false));
		assertFalse(sp.getBoolean("isRemPwd", true));
		assertEquals("face", sp.getString(c.he.weId + "face", null));
		assertEquals("face", sp.getString(c.he.weId + "taface", null));
		assertEquals("ourphoto", sp.getString(c.he.weId + "ourphoto", null));
		// not remembered: the log-in screen (as after being pushed out) and the next start ask for it again
		a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("", ((TextView) a.findViewById(R.id.login_passwd)).getText().toString());
		EntranceActivity e = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusalsAndUnpairedLogIn() throws Exception {
		// A blank id fails before any network call, and a five-character password fails the
		// six-character minimum.
		login(" ", "secret1");
		assertEquals("温馨提示：请检查账号或密码", ShadowToast.getTextOfLatestToast());
		login("a@b.cn", "12345");
		assertEquals("温馨提示：密码长度至少6位", ShadowToast.getTextOfLatestToast());
		TestCouple.Account me = TestCouple.register("丙", '女');
		// A wrong password on a real account is refused by the server with a different toast.
		assertEquals("温馨提示：请检查用户名或密码", opened(login(me.email, "wrong12")));
		// the we id logs in as well as the address
		LoginActivity a = login(me.weId, TestCouple.PASSWORD);
		// An unpaired account goes to the matching screen instead of chat, stays open and records
		// matchCode 0 and matched false.
		assertEquals(MatchActivity.class.getName(), opened(a));
		assertFalse(a.isFinishing());
		WeApplication app = (WeApplication) a.getApplication();
		assertEquals(0, app.ta.getMatchCode());
		assertEquals("丙", app.me.getName());
		assertFalse(app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE).getBoolean("matched", true));
	}

	@Test
	public void forgottenPasswordMailsOneThatLogsIn() throws Exception {
		TestCouple c = new TestCouple();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.login_tvforget).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TextView alert = (TextView) d.findViewById(R.id.dialog_lorgot_alert);
		TextView email = (TextView) d.findViewById(R.id.dialog_forgot_email);
		email.setText("abc@");
		d.findViewById(R.id.dialog_forgot_ok).performClick();
		// The address is checked locally first, then against the server; only a known address
		// sends mail and closes the dialog.
		assertEquals("温馨提示：请检查邮箱格式", alert.getText().toString());
		email.setText("nobody" + c.she.email);
		d.findViewById(R.id.dialog_forgot_ok).performClick();
		await(() -> alert.getText().toString().equals("温馨提示：邮箱地址不存在，请检查邮箱后重新发送"));
		email.setText(c.she.email);
		d.findViewById(R.id.dialog_forgot_ok).performClick();
		await(() -> !d.isShowing());
		assertEquals("发送成功，请进入您注册时设置的邮箱重设密码", ShadowToast.getTextOfLatestToast());

		String mail = new String(Files.readAllBytes(new File(System.getenv("WE_DATA"),
				"we/outbox/" + c.she.email).toPath()), "UTF-8");
		// The mailed password is the text after the last full-width colon in the outbox file the
		// server wrote.
		String mailed = mail.substring(mail.lastIndexOf('：') + 1).trim();
		XMPPConnection he = TestCouple.session(c.he);
		VCard card = new VCard();
		card.load(he);
		// The partner's love text is written to his vCard as Base64, as the app stores it, so the
		// log-in must decode it into ta.
		card.setField("showlove", Base64.encodeToString("想你".getBytes("UTF-8"), Base64.DEFAULT).trim());
		card.save(he);
		he.disconnect();
		a = login(c.she.email, mailed);
		assertEquals(MainActivity.class.getName(), opened(a));
		WeApplication app = (WeApplication) a.getApplication();
		assertEquals("她", app.me.getName());
		assertEquals("他", app.ta.getName());
		assertEquals("想你", app.ta.getShowLove());
		// The mailed password is now the one the backend accepts for her.
		assertEquals("110;" + c.she.weId, check(c.she, mailed));
	}

	@Test
	public void lostAccountIsMadeAgain() throws Exception {
		TestCouple.Account me = TestCouple.register("丁", '男');
		// With the XMPP account gone, logging in must recreate it with the same password, and the
		// backend then accepts it again.
		dropAccount(me);
		LoginActivity a = login(me.email, TestCouple.PASSWORD);
		assertEquals(MatchActivity.class.getName(), opened(a));
		assertEquals("110;" + me.weId, check(me, TestCouple.PASSWORD));
		assertEquals("丁", ((WeApplication) a.getApplication()).me.getName());
	}

	@Test
	public void lostCoupleAccountsAreMadeAgain() throws Exception {
		TestCouple c = new TestCouple();
		// A log-in before the drop lets the backend keep the pairing, which is what lets both
		// accounts be rebuilt.
		check(c.he, TestCouple.PASSWORD);// an earlier log-in: the backend keeps the pairing
		dropAccount(c.he);
		dropAccount(c.she);
		LoginActivity a = login(c.he.email, TestCouple.PASSWORD);
		assertEquals(MainActivity.class.getName(), opened(a));
		assertEquals("110;" + c.he.weId, check(c.he, TestCouple.PASSWORD));
		// The partner's account is recreated too, and the backend then accepts "welove" as her
		// password.
		assertEquals("110;" + c.she.weId, check(c.she, "welove"));
		assertEquals(c.she.weId, ((WeApplication) a.getApplication()).ta.getWeId());
	}
}
