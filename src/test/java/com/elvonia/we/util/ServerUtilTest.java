/*
 * Runs the app's own backend calls from start to end with a fresh email address. It registers
 * through ServerUtil, checks that a face picture was put into the file store, creates the matching
 * XMPP account, and then checks that the address is taken. It logs in with the right and the wrong
 * password, asks for a password reset, reads the password from the mail written to the outbox, and
 * logs in with it.
 */
package com.elvonia.we.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elvonia.we.TestCouple;
import com.elvonia.we.activity.RegisterActivity2;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.upyunapi.UpYunUtils;
import com.elvonia.we.xmpputil.XmppTool;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Register, log in and reset a password through the app's own calls to the backend and the store. */
@RunWith(RobolectricTestRunner.class)
public class ServerUtilTest {

	@Test
	public void registerLogInAndResetPassword() throws Exception {
		WeApplication app = (WeApplication) RuntimeEnvironment.getApplication();
		// A random eight-character prefix gives a new, unregistered address on every run.
		String email = UUID.randomUUID().toString().substring(0, 8) + "+we@test.example";
		assertEquals("邮箱可以使用", ServerUtil.checkEmail(email));

		// The activity is built but never created; it only serves as the context that ServerUtil
		// is given.
		RegisterActivity2 reg2 = Robolectric.buildActivity(RegisterActivity2.class).get();
		assertEquals("恭喜您", ServerUtil.register(app, reg2, email));
		// Registration sets app.me, so the new weId and certificate used below come from it.
		assertNotNull(UpYunUtils.downloadFile(app.me.getWeId() + "/face.jpg"));
		XMPPConnection con = new XMPPConnection(new ConnectionConfiguration(
				System.getProperty("we.server"), 5222, XmppTool.DOMAIN));
		con.connect();
		con.getAccountManager().createAccount(app.me.getWeId(), "secret1");
		con.disconnect();
		// This backend page is requested with the certificate that registration returned.
		TestCouple.get("deleteuser1_1.aspx?VC=" + app.me.getCertificate());
		assertEquals("温馨提示：该邮箱已被注册", ServerUtil.checkEmail(email));

		assertEquals("登录成功", ServerUtil.login(app, reg2, email, "secret1"));
		assertEquals("温馨提示：请检查用户名或密码", ServerUtil.login(app, reg2, email, "secret2"));

		// An unknown address and a registered one should return different codes.
		assertEquals("15", ServerUtil.recoverPassword("nobody" + email));
		assertEquals("0", ServerUtil.recoverPassword(email));
		String mail = new String(Files.readAllBytes(new File(System.getenv("WE_DATA"),
				"we/outbox/" + email).toPath()), "UTF-8");
		// The password is the text after the last full-width colon in the mail, trimmed.
		String mailed = mail.substring(mail.lastIndexOf('：') + 1).trim();
		// A login with the mailed password returns its own result text, not the plain success
		// text.
		assertEquals("登录成功修改密码", ServerUtil.login(app, reg2, email, mailed));
	}
}
