/*
 * Robolectric tests of the pairing screen, run against the live server. Each test registers a new
 * man and woman and opens her session, which answers subscription requests manually. A collector
 * gathers every presence her session receives. His app logs in through the login screen, and the
 * test then drives the request, cancel, reject and agree windows. Her side is played by sending
 * subscription presences with an optional `type` property. Success is checked through the screen
 * MainActivity opens, the application's match state, the first stored message and the `taweid`
 * field of the server-side vCard. `tearDown` closes her session and the app's connections.
 */
package com.elvonia.we.activity;

import static com.elvonia.we.TestCouple.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.TestCouple.Account;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeTextMessage;
import com.elvonia.we.xmpputil.XmppTool;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MatchActivityTest {
	private final Account he, she;
	private final XMPPConnection ta;
	private final PacketCollector got;
	private MatchActivity a;

	/**
	 * The constructor runs before each test, so every test gets new accounts and a new collector.
	 */
	public MatchActivityTest() throws Exception {
		he = TestCouple.register("他", '男');
		she = TestCouple.register("她", '女');
		ta = TestCouple.session(she);
		// In manual mode, her session does not accept his requests by itself, so the test decides
		// every answer.
		ta.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
		// The collector exists before any action, so no presence she receives is missed.
		got = ta.createPacketCollector(new PacketTypeFilter(Presence.class));
	}

	@After
	public void tearDown() {
		ta.disconnect();
		TestCouple.shutDown();
	}

	/** Logs in through LoginActivity, which opens this screen. */
	private static MatchActivity open(Account me) throws Exception {
		// The method is static so that either account can be logged in. `await` repeats until the
		// login screen has started this screen's intent.
		LoginActivity l = LoginActivityTest.login(me.email, TestCouple.PASSWORD);
		Intent i = await(() -> shadowOf(l).getNextStartedActivity());
		return Robolectric.buildActivity(MatchActivity.class, i).setup().get();
	}

	private void open() throws Exception {
		a = open(he);
	}

	private boolean shown(int window) {
		return a.findViewById(window).getVisibility() == View.VISIBLE;
	}

	/**
	 * `click` resets the toasts first, so this waits for the toast produced by the action's
	 * asynchronous reply rather than an earlier one.
	 */
	private String toast() throws Exception {
		return await(() -> ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast() : null);
	}

	private void click(int id) {
		ShadowToast.reset();
		a.findViewById(id).performClick();
	}

	private void confirm(int id) {
		click(id);
		// This assumes the click opened a confirmation dialog, and presses its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private void ask(String weId) {
		RegisterActivityTest.type(a, R.id.match_weid, weId);
		confirm(R.id.match_go);
	}

	/** The partner's phone sends a subscription presence, as MatchActivity sends it. */
	private void send(Presence.Type type, String kind) {
		// The presence goes to his full address with the app's resource. The `type` property is
		// set only when `kind` is given, and the null case is exercised on purpose.
		Presence p = new Presence(type);
		p.setTo(he.weId + "@" + XmppTool.DOMAIN + "/" + XmppTool.RESOURCE);
		if (kind != null)
			p.setProperty("type", kind);
		ta.sendPacket(p);
	}

	/** The next presence of the type that the partner gets. */
	private Presence next(Presence.Type type) throws Exception {
		return await(() -> {
			// Presences of other types are taken from the queue and dropped. A later call
			// therefore cannot see a presence that an earlier call skipped.
			Presence p = (Presence) got.nextResult(100);
			return p != null && p.getType() == type ? p : null;
		});
	}

	private void pairedAndChatOpened(Account me, Account partner) throws Exception {
		Intent i = await(() -> shadowOf(a).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		WeApplication app = (WeApplication) a.getApplication();
		// A match code of 100 and the `matched` flag mark a completed pair. The first of the last
		// ten stored messages must be the welcome text.
		assertEquals(100, app.ta.getMatchCode());
		assertTrue(app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE).getBoolean("matched", false));
		assertEquals("亲，欢迎使用微辣，您将进入一个美丽的爱情世界！",
				((WeTextMessage) app.dbAdapter.getMessages(10, -1).get(0)).msg);
		// A separate session loads the vCard, so the check reads the copy kept on the server
		// rather than the app's own state.
		XMPPConnection con = TestCouple.session(me);
		VCard card = new VCard();
		card.load(con);
		con.disconnect();
		assertEquals(partner.weId, card.getField("taweid"));
	}

	@Test
	public void askAndPartnerAgreesOpensChat() throws Exception {
		open();
		assertEquals(he.weId, ((TextView) a.findViewById(R.id.match_myweid)).getText().toString());
		ask(she.weId);
		assertEquals("申请发送成功，请提醒TA尽快确认通过", toast());
		assertTrue(shown(R.id.main_cancelwindow));
		assertEquals("TA的昵称：她", ((TextView) a.findViewById(R.id.cancelmatch_name)).getText().toString());
		// His request must carry type "0".
		assertEquals("0", next(Presence.Type.subscribe).getProperty("type"));
		// her phone agrees
		send(Presence.Type.subscribed, null);
		// Her agreement is a `subscribed` presence followed by her own `subscribe` carrying type
		// "1". His app must then finish pairing and answer her request.
		send(Presence.Type.subscribe, "1");
		pairedAndChatOpened(he, she);
		next(Presence.Type.subscribed);
	}

	@Test
	public void bothAppsPairThroughTheServer() throws Exception {
		// With her session closed, the server holds his request until she next logs in.
		ta.disconnect();
		open();
		ask(she.weId);
		toast();
		// The same app process then logs in as her, so his connection is ended first.
		TestCouple.shutDown();
		// her phone gets the request kept by the server and agrees
		a = open(she);
		await(() -> shown(R.id.main_agreewindow));
		// The agree window names the requester by his we id.
		assertEquals("TA的we号：" + he.weId, ((TextView) a.findViewById(R.id.agreematch_weid)).getText().toString());
		confirm(R.id.agreematch_agree);
		pairedAndChatOpened(she, he);
		TestCouple.shutDown();
		// his phone, offline meanwhile, gets her agreement at the next log-in
		((WeApplication) a.getApplication()).dbAdapter = null;
		// His app must still pair at this login, because the server has kept her agreement while
		// he was offline.
		a = open(he);
		pairedAndChatOpened(he, she);
	}

	@Test
	public void askRefusalsAndInvite() throws Exception {
		// The other couple's woman serves as a target who is already paired.
		Account man = TestCouple.register("男", '男');
		TestCouple c = new TestCouple();
		open();
		RegisterActivityTest.type(a, R.id.match_weid, "1234");
		// An invalid id and his own id are refused before any dialog opens, so the toast is read
		// at once with a plain click.
		click(R.id.match_go);
		assertEquals("温馨提示：请检查匹配微号", ShadowToast.getTextOfLatestToast());
		RegisterActivityTest.type(a, R.id.match_weid, he.weId);
		click(R.id.match_go);
		assertEquals("温馨提示：请检查匹配微号", ShadowToast.getTextOfLatestToast());
		ask("99999999");
		// The remaining refusals come back from the server, so they go through the dialog and wait
		// for the toast.
		assertEquals("该账号不存在", toast());
		ask(man.weId);
		assertEquals("性别相同，匹配失败", toast());
		ask(c.she.weId);
		assertEquals("对方已经与其他用户匹配", toast());
		assertTrue(shown(R.id.main_matchwindow));

		click(R.id.match_btn);
		// The invite opens the SMS composer, and its body includes his own we id.
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").contains(he.weId));
	}

	@Test
	public void sentRequestIsCancelledOrRejected() throws Exception {
		open();
		ask(she.weId);
		toast();
		// The request must reach her before his app shuts down, so that the next login finds it
		// pending.
		next(Presence.Type.subscribe);
		// logging in again finds the request pending, and later the refusal
		TestCouple.shutDown();
		open();
		assertTrue(shown(R.id.main_cancelwindow));
		confirm(R.id.cancelmatch_ok);
		assertEquals("匹配已取消，请重新发送申请", toast());
		assertTrue(shown(R.id.main_matchwindow));
		// Cancelling must send her an `unsubscribe`.
		next(Presence.Type.unsubscribe);

		ask(she.weId);
		toast();
		// Her refusal is an `unsubscribed` presence. The reject window must come back after a new
		// login, and dismissing it must remove her from his roster.
		send(Presence.Type.unsubscribed, null);
		await(() -> shown(R.id.main_rejectwindow));
		TestCouple.shutDown();
		open();
		assertTrue(shown(R.id.main_rejectwindow));
		assertEquals("TA的昵称：她", ((TextView) a.findViewById(R.id.rejectmatch_name)).getText().toString());
		click(R.id.rejectmatch_ok);
		assertTrue(shown(R.id.main_matchwindow));
		await(() -> XmppTool.con.getRoster().getEntry(she.weId + "@" + XmppTool.DOMAIN) == null);
	}

	@Test
	public void receivedRequestIsWithdrawnOrRejected() throws Exception {
		open();
		send(Presence.Type.subscribe, "0");
		await(() -> shown(R.id.main_agreewindow));
		// An `unsubscribe` from her withdraws the request, and the screen returns to the match
		// window.
		send(Presence.Type.unsubscribe, null);
		await(() -> shown(R.id.main_matchwindow) && !shown(R.id.main_agreewindow));
		// a request without the type property: the sender's vCard says it is free
		send(Presence.Type.subscribe, null);
		await(() -> shown(R.id.main_agreewindow));
		confirm(R.id.agreematch_reject);
		assertEquals("已拒绝对方的匹配申请", toast());
		assertTrue(shown(R.id.main_matchwindow));
		next(Presence.Type.unsubscribed);
		WeApplication app = (WeApplication) a.getApplication();
		// A refusal also stores a flag under his we id followed by "rejected".
		assertTrue(app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE).getBoolean(he.weId + "rejected", false));
		// a request without the type property from one whose vCard already names him (her account made again)
		VCard card = new VCard();
		// Her vCard is edited through her own session before she sends another request without a
		// `type` property. His app then pairs at once instead of asking.
		card.load(ta);
		card.setField("taweid", he.weId);
		card.save(ta);
		send(Presence.Type.subscribe, null);
		pairedAndChatOpened(he, she);
	}

	@Test
	public void leftScreenNoLongerHandlesRequests() throws Exception {
		LoginActivity l = LoginActivityTest.login(he.email, TestCouple.PASSWORD);
		Intent i = await(() -> shadowOf(l).getNextStartedActivity());
		ActivityController<MatchActivity> screen = Robolectric.buildActivity(MatchActivity.class, i).setup();
		a = screen.get();
		click(R.id.match_back);
		assertTrue(a.isFinishing());
		// The screen is fully destroyed before her request is sent.
		screen.pause().stop().destroy();
		send(Presence.Type.subscribe, "0");
		// his app answers this query after it has handled the request sent before
		ServiceDiscoveryManager.getInstanceFor(ta).discoverInfo(he.weId + "@" + XmppTool.DOMAIN + "/" + XmppTool.RESOURCE);
		// The server delivers her packets in order, so the answer to the query also means the
		// earlier presence has arrived. Idling the main looper then runs anything that presence
		// posted.
		ShadowLooper.idleMainLooper();
		WeApplication app = (WeApplication) a.getApplication();
		// The partner record keeps we id "0" and match code 0, showing that the destroyed screen
		// did not act on the request.
		assertEquals("0", app.ta.getWeId());
		assertEquals(0, app.ta.getMatchCode());
	}
}
