/*
 * Builds a fixture for tests that need a paired couple. The constructor registers two fresh
 * accounts and pairs each with the other, using vCard fields and roster entries. `loginApp` and
 * `startMain` put the app into its logged-in state and start `WeService` and `MainActivity`, while
 * `session`, `send` and `next` drive the partner's side over a separate Smack connection. `await`
 * and `next` run the main looper while polling. Every connection is created through `connect`,
 * whose creation listener feeds the static waker thread.
 */
package com.elvonia.we;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.elvonia.we.activity.MainActivity;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.PasswdEncoder;
import com.elvonia.we.xmpputil.XmppTool;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test fixture: two fresh accounts (he 男, she 女) registered on the backend stand-in and prosody as
 * the app registers them, paired as MatchActivity pairs them; puts the app in the state a log-in
 * leaves it in, and gives a plain Smack session standing for the partner's phone.
 */
public class TestCouple {
	/**
	 * All test accounts share this password, and it is the one `loginApp` stores for the app's own
	 * login.
	 */
	public static final String PASSWORD = "secret1";
	public final Account he, she;

	public static class Account {
		public String weId, cert, email, name;
		public char gender;
	}

	static {
		// Smack 3.2.1's packet writer can miss the wake-up of disconnect (it waits on its queue after
		// reading "done"); disconnect then waits for ever on a read. Every writer is woken twice a second.
		List<Connection> all = new CopyOnWriteArrayList<Connection>();
		// Every connection made in the process is recorded so the waker can reach its writer
		// queue.
		XMPPConnection.addConnectionCreationListener(all::add);
		Thread waker = new Thread(() -> {
			try {
				Field writer = XMPPConnection.class.getDeclaredField("packetWriter");
				Field queue = writer.getType().getDeclaredField("queue");
				writer.setAccessible(true);
				queue.setAccessible(true);
				// Every 500 ms, each recorded connection's writer queue is notified through
				// reflection, skipping connections that have no writer yet.
				for (;; Thread.sleep(500))
					for (Connection c : all) {
						Object w = writer.get(c), q = w == null ? null : queue.get(w);
						if (q != null)
							synchronized (q) {
								q.notifyAll();
							}
					}
			} catch (Exception e) {
				// A missing field ends the waker with an error instead of silently leaving
				// disconnects hanging.
				throw new AssertionError(e);
			}
		});
		waker.setDaemon(true);
		waker.start();
	}

	public TestCouple() throws Exception {
		he = register("他", '男');
		she = register("她", '女');
		pair(he, she);
		pair(she, he);
	}

	/** An unpaired account, registered as RegisterActivity2 does. */
	public static Account register(String name, char gender) throws Exception {
		Account a = new Account();
		// A random 8-character prefix gives each run new accounts.
		a.email = UUID.randomUUID().toString().substring(0, 8) + "@test.example";
		a.name = name;
		a.gender = gender;
		// The response is ';'-separated, with the weId in field 1 and the certificate in field 2.
		String[] r = get("reguser1_1.aspx?EM=" + a.email).split(";");
		a.weId = r[1];
		a.cert = r[2];
		XMPPConnection con = connect();
		con.getAccountManager().createAccount(a.weId, PASSWORD);
		con.login(a.weId, PASSWORD, XmppTool.RESOURCE);
		VCard card = new VCard();
		card.setField("VC", a.cert, true);
		card.setField("taweid", "0", true);
		card.setField("email", a.email, true);
		card.setField("gender", String.valueOf(gender), true);
		// The nickname holds the name as Base64 of UTF-8, the same encoding the app decodes for
		// names.
		card.setNickName(Base64.encodeToString(name.getBytes("utf-8"), Base64.DEFAULT));
		card.setField("face", "face", true);
		card.setField("ourphoto", "ourphoto", true);
		card.setField("tatel", "0", true);
		card.save(con);
		con.disconnect();
		get("deleteuser1_1.aspx?VC=" + a.cert);
		return a;
	}

	private static void pair(Account me, Account ta) throws Exception {
		XMPPConnection con = session(me);
		VCard card = new VCard();
		card.load(con);
		card.setField("taweid", ta.weId);
		card.save(con);
		// With accept_all mode set in `connect`, the roster entry lets each side see the other's
		// presence.
		con.getRoster().createEntry(ta.weId + "@" + XmppTool.DOMAIN, ta.name, null);
		con.disconnect();
	}

	/** A logged-in Smack session of the account (resource we_love), available. */
	public static XMPPConnection session(Account a) throws Exception {
		XMPPConnection con = connect();
		con.login(a.weId, PASSWORD, XmppTool.RESOURCE);
		// Presence mode chat makes the partner appear online to the app under test.
		con.sendPacket(new Presence(Presence.Type.available, null, 0, Presence.Mode.chat));
		return con;
	}

	private static XMPPConnection connect() throws Exception {
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
		// Replies may wait 30 s, as on the app's own connection (XmppTool); Smack's 5 s is short for a cold first test.
		SmackConfiguration.setPacketReplyTimeout(1000 * 30);
		ConnectionConfiguration config = new ConnectionConfiguration(
				System.getProperty("we.server"), 5222, XmppTool.DOMAIN);
		// Automatic presence is off, so a session becomes available only through the explicit
		// packet in `session`.
		config.setSendPresence(false);
		XMPPConnection con = new XMPPConnection(config);
		con.connect();
		return con;
	}

	/** Puts the application in the state LoginActivity leaves for the given account, logged in and paired. */
	public WeApplication loginApp(Account me) throws Exception {
		// The partner is always the other account of this couple.
		Account ta = me == he ? she : he;
		WeApplication app = (WeApplication) RuntimeEnvironment.getApplication();
		app.me.setWeId(me.weId);
		app.me.setCertificate(me.cert);
		app.me.setEmail(me.email);
		app.me.setName(me.name);
		app.me.setGender(me.gender);
		app.me.setTel("0");
		app.ta.setWeId(ta.weId);
		app.ta.setCertificate(ta.cert);
		app.ta.setEmail(ta.email);
		app.ta.setName(ta.name);
		app.ta.setGender(ta.gender);
		app.ta.setTel("0");
		// Match code 100 makes `saveSharedPreferences` write "matched" as true.
		app.ta.setMatchCode(100);
		app.me.setFace(BitmapFactory.decodeResource(app.getResources(), R.drawable.face_default), app);
		app.ta.setFace(BitmapFactory.decodeResource(app.getResources(), R.drawable.face_default), app);
		app.me.setOurPhoto(BitmapFactory.decodeResource(app.getResources(), R.drawable.ourphoto_default), app);
		SharedPreferences sp = app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
		editor.putBoolean("isRemPwd", true);
		editor.putString("loginid", me.weId);
		editor.putString("passwd", PasswdEncoder.encodeLoginPwd(PASSWORD));
		editor.commit();
		// Reuses the same editor: the per-account keys are written and committed after the login
		// keys.
		app.saveSharedPreferences(editor);
		return app;
	}

	/** Logs in as the account, creates WeService, opens the chat screen; waits for the XMPP session. */
	public MainActivity startMain(Account me) throws Exception {
		loginApp(me);
		Robolectric.buildService(WeService.class).create();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls up to 200×50 ms (10 s) until the login thread's `addListener` has set the chat
		// manager.
		for (int i = 0; i < 200 && WeService.service.cm == null; i++)
			Thread.sleep(50);
		// Runs handler messages the service posted to the main screen.
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** The partner's phone sends a message of the protocol to the account: type, body, then property name, value pairs. */
	public static void send(XMPPConnection from, Account to, int type, String body, Object... props) {
		Message m = new Message(to.weId + "@" + XmppTool.DOMAIN + "/" + XmppTool.RESOURCE, Message.Type.chat);
		m.setProperty("type", type);
		m.setBody(body);
		// Properties come in name/value pairs, e.g. "id", 5L sets id to a Long, as
		// `processMessage` requires; an odd count fails on the missing value.
		for (int i = 0; i < props.length; i += 2)
			m.setProperty((String) props[i], props[i + 1]);
		from.sendPacket(m);
	}

	/** The next message of the protocol type that the collector gets, running the main looper meanwhile (at most 20 s). */
	public static Message next(PacketCollector col, int type) {
		for (int n = 0; n < 200; n++) {
			ShadowLooper.idleMainLooper();
			Packet p = col.nextResult(100);
			// Packets without a matching integer "type" are consumed and discarded while waiting;
			// 200 polls of 100 ms give the 20 s limit.
			if (p != null && Integer.valueOf(type).equals(p.getProperty("type")))
				return (Message) p;
		}
		throw new AssertionError("no message of type " + type);
	}

	/** Ends what a test left running in the process: the service, the app's XMPP connection. */
	public static void shutDown() {
		WeService.service = null;
		XmppTool.closeConnection();
	}

	/** Runs the main looper until the check gives a value other than null or false (at most 20 s). */
	public static <T> T await(Callable<T> check) throws Exception {
		for (int n = 0; n < 200; n++) {
			ShadowLooper.idleMainLooper();
			T t = check.call();
			// Any value other than null or `Boolean.FALSE` ends the wait and is returned.
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	public static String get(String page) throws Exception {
		URL url = new URL("http://" + System.getProperty("we.server") + "/" + page);
		try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\A" delimiter reads the whole response as one token; an empty response returns
			// "".
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}
}
