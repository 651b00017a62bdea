/*
 * Drives the background service's battery and clock receivers through Robolectric broadcasts and
 * checks what reaches a live partner session or the local message store. Each test logs the app in
 * for one side of a TestCouple, opens a raw XMPP session for the other side, and collects every
 * chat message that side receives into a queue. Battery tests broadcast level/scale pairs and
 * expect exactly one low-battery notice each time the level drops below 10 %. Greeting tests fake
 * the wall clock by shifting the default time zone, so the default zone is always put back
 * afterwards.
 */
package com.elvonia.we.otherview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.data.WeTextMessage;
import com.elvonia.we.xmpputil.XmppTool;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Low battery notices (BatteryInfoReceiver) and hourly greetings (TimeTickReceiver). */
@RunWith(RobolectricTestRunner.class)
public class NoticeReceiverTest {
	/**
	 * The tests share one application instance and one preferences file, so whatever one test
	 * writes through sp is what the service reads.
	 */
	private WeApplication app = (WeApplication) RuntimeEnvironment.getApplication();
	private SharedPreferences sp = app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
	private TimeZone zone = TimeZone.getDefault();
	/**
	 * This is filled from the partner's listener thread and drained with timed polls, which is why
	 * it has to be a blocking queue.
	 */
	private BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
	/**
	 * This is set only after phone() runs, so tearDown checks for null before disconnecting it.
	 */
	private XMPPConnection partner;

	@After
	public void tearDown() {
		if (partner != null)
			partner.disconnect();
		TestCouple.shutDown();
		// tick() replaces the JVM-wide default zone, and later tests would read shifted clocks if
		// it were not restored here.
		TimeZone.setDefault(zone);
	}

	/** he's app with its service; she's phone online, keeping what reaches it. */
	private WeService online(TestCouple c) throws Exception {
		// The order matters: the app account logs in first, the partner comes online next, and
		// only then is the service created, so it finds the partner and the wait below can end in
		// chat mode.
		c.loginApp(c.he);
		phone(c);
		WeService s = Robolectric.buildService(WeService.class).create().get();
		TestCouple.await(() -> s.taOnlineState == Presence.Mode.chat);
		return s;
	}

	private void phone(TestCouple c) throws Exception {
		partner = TestCouple.session(c.she);
		// Any chat the partner opens or receives gets a listener that queues every message on it,
		// whatever its type.
		partner.getChatManager().addChatListener((chat, local) -> chat.addMessageListener((ch, m) -> got.add(m)));
	}

	private void battery(int level, int scale) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale));
		// Registered receivers run on the main looper, so it has to be idled before the next
		// broadcast or assertion.
		ShadowLooper.idleMainLooper();
	}

	private Object notice() throws InterruptedException {
		// If nothing arrives within 10 s, m is null and the next line fails, which turns a missing
		// notice into a test failure.
		Message m = got.poll(10, TimeUnit.SECONDS);
		assertNotNull(m.getProperty("time"));
		return m.getProperty("type");
	}

	@Test
	public void lowBatteryNoticeOncePerDrop() throws Exception {
		online(new TestCouple());
		battery(50, 100);
		// A drop from 50 to 9 crosses below 10 and sends one notice.
		battery(9, 100);
		assertEquals(WeMessage.MESSAGE_TYPE_SYSTEM_LOWBATTERY, notice());
		// 8 is still below 10 after a notice was already sent, so nothing more is expected until
		// the level recovers.
		battery(8, 100);
		// Going back to 50 rearms the notice, so the drop to 5 that follows produces a second one.
		battery(50, 100);
		battery(5, 100);
		assertEquals(WeMessage.MESSAGE_TYPE_SYSTEM_LOWBATTERY, notice());
		assertNull(got.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void partnersLowBatteryIsShown() throws Exception {
		TestCouple c = new TestCouple();
		online(c);
		Message m = new Message();
		m.setProperty("type", WeMessage.MESSAGE_TYPE_SYSTEM_LOWBATTERY);
		m.setProperty("time", System.currentTimeMillis());
		// The message goes to the app's full address, using the resource the app logs in with, so
		// it reaches the service's chat rather than some other session.
		partner.getChatManager().createChat(c.he.weId + "@" + partner.getServiceName() + "/" + XmppTool.RESOURCE, null).sendMessage(m);
		// The partner's notice should end up as this stored reminder text, which shown() reads
		// back from the database.
		TestCouple.await(() -> shown().contains("Ta的手机电量已低于10%，提醒Ta及时充电吧！"));
	}

	@Test
	public void batteryThresholdAndOfflinePartner() throws Exception {
		TestCouple c = new TestCouple();
		WeService s = online(c);
		// The first reading is already below 10 % but no notice should follow, since no level of
		// 10 % or more has been seen.
		battery(9, 100);// no level of 10 % or more seen yet
		battery(20, 200);// 10 %
		battery(19, 200);// 9.5 % counts as 9
		// Only the 19/200 reading should produce this notice, since 20/200 is exactly 10 % and
		// must not count as low.
		assertEquals(WeMessage.MESSAGE_TYPE_SYSTEM_LOWBATTERY, notice());
		battery(100, 100);
		partner.disconnect();
		TestCouple.await(() -> s.taOnlineState == null);
		// The partner is offline at this point, so nothing can be delivered yet.
		battery(5, 100);// kept until the partner is back
		phone(c);
		TestCouple.await(() -> s.taOnlineState == Presence.Mode.chat);
		battery(4, 100);
		// Once the partner is back and another low reading comes in, exactly one notice arrives,
		// and the poll after it confirms there is no second one.
		assertEquals(WeMessage.MESSAGE_TYPE_SYSTEM_LOWBATTERY, notice());
		assertNull(got.poll(1, TimeUnit.SECONDS));
	}

	/** Sets the time the app's Calendar reads to hour:minute by moving the default time zone. */
	private void tick(int hour, int minute) {
		// This takes the difference between the target minute of the day and the current UTC
		// minute of the day and normalises it to 0..1439, because Java's % can return a negative
		// result. Example: at 10:00 UTC (600) with a target of 8:05 (485), (485 - 600) % 1440 =
		// -115, adding 1440 gives 1325, and % 1440 leaves 1325.
		long offset = ((hour * 60 + minute - Instant.now().getEpochSecond() / 60 % 1440) % 1440 + 1440) % 1440;
		// This folds the offset into -719..720 so it is a valid GMT offset. In the example, 1325
		// becomes -115, which gives "GMT-01:55", and 10:00 UTC then reads as 8:05 local time.
		if (offset > 720)
			offset -= 1440;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%c%02d:%02d", offset < 0 ? '-' : '+',
				Math.abs(offset) / 60, Math.abs(offset) % 60)));
		// This goes out after the zone change, so the time-tick receiver reads the faked hour and
		// minute.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		ShadowLooper.idleMainLooper();
	}

	private List<String> shown() {
		List<String> texts = new ArrayList<String>();
		// Up to 50 stored messages are read; every one must have who equal to 2 and be a text
		// message, otherwise the cast or the assertion fails.
		for (WeMessage m : app.dbAdapter.getMessages(50, -1)) {
			assertEquals(2, m.who);
			texts.add(((WeTextMessage) m).msg);
		}
		return texts;
	}

	@Test
	public void greetingsOncePerHourAndMidnightReset() {
		// the service as the system restarts it, from the saved account
		sp.edit().putString("loginid", "1001").putString("1001taweid", "1002").putBoolean("1001isshowlove", true).commit();
		Robolectric.buildService(WeService.class).create();
		tick(8, 5);
		tick(8, 30);
		tick(8, 31);
		tick(9, 10);
		tick(14, 10);
		tick(14, 50);
		tick(21, 0);
		tick(21, 12);
		String all = shown().toString();
		// Eight ticks spread over three periods of the day should leave exactly three greetings,
		// one each for morning, afternoon and night, however many ticks fall in each period.
		assertEquals(3, shown().size());
		assertTrue(all.contains("早上好") && all.contains("现在是午后时光") && all.contains("夜了"));
		// The flag stored under 1001isshowlove stays set all day.
		assertTrue(sp.getBoolean("1001isshowlove", false));
		tick(23, 40);
		tick(0, 5);
		// The ticks across midnight clear that flag, and they add no new message.
		assertFalse(sp.getBoolean("1001isshowlove", false));
		assertEquals(3, shown().size());
	}
}
