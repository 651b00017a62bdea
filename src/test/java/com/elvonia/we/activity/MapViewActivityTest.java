/*
 * Robolectric tests of the map screen's position exchange and distance display. Each own and
 * partner coordinate is kept in the app's preferences as the raw bits of a double, under the
 * account's we id followed by a suffix. The first two tests run against live sessions: one message
 * carries the requesting side's position, and the reply carries the other side's. The rest replace
 * the shared `WeService.service` with a bare instance, set its coordinate fields and preferences
 * directly, and then check the texts, toasts and map centre the activity derives from them.
 * `tearDown` closes any partner session and the test couple's connections after every test.
 */
package com.elvonia.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.xmpputil.XmppTool;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest {
	/**
	 * JUnit builds a new test instance for each test, so these fields are read again from the
	 * Robolectric application before each one.
	 */
	private WeApplication app = (WeApplication) RuntimeEnvironment.getApplication();
	private SharedPreferences sp = app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
	private XMPPConnection partner;

	@After
	public void tearDown() {
		// Only the tests that reach a live session set `partner`; the offline tests leave it null.
		if (partner != null)
			partner.disconnect();
		TestCouple.shutDown();
	}

	/** The app logged in as he with its service online, she's phone online. */
	private WeService online(TestCouple c) throws Exception {
		// Waiting until the service reports the partner in chat mode ensures that messages sent
		// from her session meet a fully online service.
		c.loginApp(c.he);
		partner = TestCouple.session(c.she);
		WeService s = Robolectric.buildService(WeService.class).create().get();
		TestCouple.await(() -> s.taOnlineState == Presence.Mode.chat);
		return s;
	}

	private void locate(double longitude, double latitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(longitude);
		l.setLatitude(latitude);
		// The shadow location manager hands this fix to any registered listener, and idling the
		// main looper runs the resulting callbacks before the caller asserts.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	private double stored(String key) {
		// A missing key yields 0 bits, which decodes to 0.0; for example, with we id 1001 and key
		// "latitudeme", the preference read is "1001latitudeme".
		return Double.longBitsToDouble(sp.getLong(app.me.getWeId() + key, 0));
	}

	@Test
	public void ownPositionGoesToPartnerWhoAnswersWithHers() throws Exception {
		TestCouple c = new TestCouple();
		partner = TestCouple.session(c.she);
		MainActivity main = c.startMain(c.he);
		// `startMain` leaves the running service in the static `WeService.service`, which is why
		// it is read here rather than built.
		WeService s = WeService.service;
		TestCouple.await(() -> s.taOnlineState == Presence.Mode.chat);
		BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
		// Her session records every incoming message and answers with her position, 0.001 degree
		// of latitude north of the first fix below. Send failures are ignored because the test
		// only checks what was received and stored.
		partner.getChatManager().addChatListener((chat, local) -> chat.addMessageListener((ch, m) -> {
			got.add(m);
			Message answer = new Message();
			answer.setProperty("type", WeMessage.MESSAGE_TYPE_SYSTEM_RESPONSEPOSITION);
			answer.setProperty("x", 116.3975);
			answer.setProperty("y", 39.9097);
			try {
				ch.sendMessage(answer);
			} catch (Exception e) {
			}
		}));
		main.findViewById(R.id.main_add).performClick();
		main.findViewById(R.id.main_add_map).performClick();
		// The intent the menu click started is reused, so the map screen is built exactly as the
		// main screen launched it.
		Intent open = shadowOf(main).getNextStartedActivity();
		MapViewActivity a = Robolectric.buildActivity(MapViewActivity.class, open).setup().get();
		TextView distance = (TextView) a.findViewById(R.id.map_distance);
		assertEquals("本机位置获取中...", distance.getText().toString());

		locate(116.3975, 39.9087);
		// The first fix must trigger a request carrying the fix, with `x` as longitude and `y` as
		// latitude. The fix must also be stored as the own position, and the text then changes to
		// waiting for the partner.
		Message m = got.poll(10, TimeUnit.SECONDS);
		assertEquals(WeMessage.MESSAGE_TYPE_SYSTEM_REQUESTPOSITION, m.getProperty("type"));
		assertEquals(116.3975, (Double) m.getProperty("x"), 0);
		assertEquals(39.9087, (Double) m.getProperty("y"), 0);
		assertEquals(39.9087, stored("latitudeme"), 0);
		assertEquals("对方位置获取中...", distance.getText().toString());

		// The partner's reply arrives asynchronously, so the test polls the stored value instead
		// of asserting at once.
		TestCouple.await(() -> stored("latitudeta") == 39.9097);
		assertEquals(116.3975, stored("longitudeta"), 0);
		// The new fix is 0.0009 degree, about 100 m, south of her 39.9097. That is below the
		// 189.03 m that `distanceLine` already shows as together.
		locate(116.3975, 39.9088);
		assertEquals("我们，在一起。", distance.getText().toString());
		// the map draws its layer: the line and the two pins (PositionOverlayAll)
		View map = a.findViewById(R.id.mapviewall);
		// Drawing into a 100×100 bitmap exercises the overlay's drawing path, and it passes as
		// long as nothing throws.
		map.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void partnersRequestIsStoredAndAnsweredWithOwnPosition() throws Exception {
		TestCouple c = new TestCouple();
		// Writing the own position before the service starts makes it the position the service
		// answers with.
		sp.edit().putLong(c.he.weId + "longitudeme", Double.doubleToLongBits(121.47))
				.putLong(c.he.weId + "latitudeme", Double.doubleToLongBits(31.23)).commit();
		WeService s = online(c);
		BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
		Message request = new Message();
		request.setProperty("type", WeMessage.MESSAGE_TYPE_SYSTEM_REQUESTPOSITION);
		request.setProperty("x", 113.26);
		request.setProperty("y", 23.13);
		// The chat is addressed to his full address, including the app's resource, so the
		// service's listener receives the request.
		partner.getChatManager().createChat(c.he.weId + "@" + partner.getServiceName() + "/" + XmppTool.RESOURCE,
				(ch, m) -> got.add(m)).sendMessage(request);
		Message m = got.poll(10, TimeUnit.SECONDS);
		assertEquals(WeMessage.MESSAGE_TYPE_SYSTEM_RESPONSEPOSITION, m.getProperty("type"));
		assertEquals(121.47, (Double) m.getProperty("x"), 0);
		assertEquals(31.23, (Double) m.getProperty("y"), 0);
		// The request's `y` must land both in the service's field and in the preferences, and its
		// `x` in the preferences.
		assertEquals(23.13, s.latitudeta, 0);
		assertEquals(113.26, stored("longitudeta"), 0);
		assertEquals(23.13, stored("latitudeta"), 0);
	}

	/** A service with no connection: the map reads only its fields. */
	private WeService offline(double lonMe, double latMe, double lonTa, double latTa) {
		// The literal 1001 prefix in the keys below matches this id, so `stored()` and the
		// activity read the same entries.
		app.me.setWeId("1001");
		app.me.setGender('女');
		sp.edit().putLong("1001longitudeme", Double.doubleToLongBits(lonMe))
				.putLong("1001latitudeme", Double.doubleToLongBits(latMe))
				.putLong("1001longitudeta", Double.doubleToLongBits(lonTa))
				.putLong("1001latitudeta", Double.doubleToLongBits(latTa)).commit();
		// A constructed but never created service has no connection. Only its own-coordinate
		// fields are set here, and its online state keeps its initial value.
		WeService.service = new WeService();
		WeService.service.longitudeme = lonMe;
		WeService.service.latitudeme = latMe;
		return WeService.service;
	}

	@Test
	public void distanceLine() {
		WeService s = offline(0, 0, 0, 0);
		MapViewActivity a = Robolectric.buildActivity(MapViewActivity.class).setup().get();
		TextView distance = (TextView) a.findViewById(R.id.map_distance);
		assertEquals("本机位置获取中...", distance.getText().toString());
		// The calls below suggest the order (own longitude, own latitude, partner longitude,
		// partner latitude). A point at 0,0 counts as unknown, while 10,0 counts as known.
		a.getDistance(0, 0, 10, 0);
		assertEquals("本机位置获取中...", distance.getText().toString());
		a.getDistance(10, 0, 0, 0);
		// The fresh service's initial state is treated as offline. An offline partner with an
		// unknown position gets one text, and one with a known position gets the
		// historical-position text.
		assertEquals("对方离线，暂无法获取位置", distance.getText().toString());
		a.getDistance(0, 10, 0, 10.01);
		assertEquals("对方离线，其位置为历史位置", distance.getText().toString());
		s.taOnlineState = Presence.Mode.away;
		a.getDistance(10, 0, 0, 0);
		// `away` counts as online, while `dnd` below counts as offline.
		assertEquals("对方位置获取中...", distance.getText().toString());
		// 0.01 degree of a meridian is 1111.95 m; 0.0018 degree 200.15 m, 0.0017 degree 189.03 m
		a.getDistance(0, 10, 0, 10.01);
		// Metres are rounded, so 1111.95 shows as 1112 and 200.15 as 200. The together text
		// therefore starts somewhere between 189.03 and 200.15 m.
		assertEquals("我们相距1112m", distance.getText().toString());
		a.getDistance(0, 10, 0, 10.0018);
		assertEquals("我们相距200m", distance.getText().toString());
		a.getDistance(0, 10, 0, 10.0017);
		assertEquals("我们，在一起。", distance.getText().toString());
		s.taOnlineState = Presence.Mode.dnd;
		a.getDistance(0, 10, 0, 10.0017);
		assertEquals("对方离线，其位置为历史位置", distance.getText().toString());
	}

	@Test
	public void switchingFacesAndItsRefusals() {
		WeService s = offline(116.3975, 39.9087, 0, 0);
		// The first activity is kept only through its switch button, and the partner's stored
		// position is 0,0.
		View sw = Robolectric.buildActivity(MapViewActivity.class).setup().get().findViewById(R.id.map_switch);
		sw.performClick();
		assertEquals("对方离线，暂无法获取位置", ShadowToast.getTextOfLatestToast());
		s.taOnlineState = Presence.Mode.chat;
		sw.performClick();
		assertEquals("对方位置获取中...", ShadowToast.getTextOfLatestToast());
		// A refused switch leaves the stored side unchanged.
		assertFalse(sp.getBoolean("1001isshowta", false));

		offline(116.3975, 39.9087, 121.47, 31.23);
		MapViewActivity a = Robolectric.buildActivity(MapViewActivity.class).setup().get();
		a.findViewById(R.id.map_switch).performClick();
		// Switching still succeeds although the new service's state is the same one that gave the
		// offline toast above, because a partner position is stored.
		assertTrue(a.isShowTaFace);
		assertTrue(sp.getBoolean("1001isshowta", false));
		MapView map = (MapView) a.findViewById(R.id.mapviewall);
		// The `GeoPoint` takes microdegrees, latitude first, so this is 31.23, 121.47. Its pixel
		// position must equal the view's centre.
		Point centre = map.getProjection().toPixels(new GeoPoint(31230000, 121470000), null);
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), centre);
		WeService.service.longitudeme = 0;
		WeService.service.latitudeme = 0;
		// With the own position back at 0,0, switching back to one's own side is refused with the
		// own-pending toast, and the partner side stays shown.
		a.findViewById(R.id.map_switch).performClick();
		assertEquals("本机位置获取中...", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isShowTaFace);

		// the side shown is kept, and falls back to one's own while the partner's is unknown
		offline(116.3975, 39.9087, 121.47, 31.23);
		// This `offline` call rewrites only coordinates, so the true flag saved by the switch
		// above still applies.
		assertTrue(Robolectric.buildActivity(MapViewActivity.class).setup().get().isShowTaFace);
		offline(116.3975, 39.9087, 0, 0);
		// The flag is still true, but with the partner's position at 0,0 the new screen shows
		// one's own side.
		assertFalse(Robolectric.buildActivity(MapViewActivity.class).setup().get().isShowTaFace);
	}
}
