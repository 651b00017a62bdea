package com.elvonia.we.activity;

import static com.elvonia.we.TestCouple.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.xmpputil.XmppTool;

import java.lang.reflect.Field;
import java.net.Socket;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private TestCouple c;
	private WeApplication app;
	private MainActivity a;
	private XMPPConnection ta;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(25, 0));
		System.err.println("T0 " + System.currentTimeMillis());
		c = new TestCouple();
		System.err.println("T couple " + System.currentTimeMillis());
		a = c.startMain(c.he);
		System.err.println("T started " + System.currentTimeMillis());
		app = a.app;
	}

	@After
	public void tearDown() {
		TestCouple.shutDown();
		if (ta != null)
			ta.disconnect();
	}

	@Test
	public void connectsTracksPartnerAndReconnects() throws Exception {
		assertTrue(app.activitys.contains(a));
		assertTrue(XmppTool.con.isAuthenticated());
		ta = TestCouple.session(c.she);
		System.err.println("T ta " + System.currentTimeMillis());
		await(() -> a.weService.taOnlineState == Presence.Mode.chat);
		ImageView online = (ImageView) a.findViewById(R.id.main_online);
		assertEquals(R.drawable.onlinestate1, shadowOf(online.getDrawable()).getCreatedFromResId());
		// 连接断开：显示网络不佳，重连后重新监听
		Field f = XMPPConnection.class.getDeclaredField("socket");
		f.setAccessible(true);
		((Socket) f.get(XmppTool.con)).close();
		System.err.println("T closed " + System.currentTimeMillis());
		await(() -> a.tvNetBad.getVisibility() == View.VISIBLE);
		System.err.println("T netbad " + System.currentTimeMillis());
		await(() -> a.tvNetBad.getVisibility() == View.GONE && a.weService.cm != null);
		System.err.println("T reconnected " + System.currentTimeMillis());
	}

	@Test
	public void loginElsewhereOpensLogin() throws Exception {
		XMPPConnection other = TestCouple.session(c.he);
		await(() -> WeService.isRelogin);
		other.disconnect();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertFalse(app.getSharedPreferences(app.sharedPreferName, 0)
				.getBoolean(c.he.weId + "runService", true));
	}
}
