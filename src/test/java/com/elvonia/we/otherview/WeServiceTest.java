/*
 * Runs the chat screen and its background service against a live server, with a raw XMPP session
 * standing in for the partner's phone. setUp opens the main screen for one side, logs the partner
 * in, collects every message the partner receives, and waits until the service sees the partner in
 * chat mode. The tests then cover presence icons, reconnecting after a dropped stream, being
 * logged in elsewhere, delivery and read receipts, and profile updates that arrive as system
 * messages. Most checks wait on conditions, because the service changes the screen through posted
 * tasks.
 */
package com.elvonia.we.otherview;

import static com.elvonia.we.TestCouple.await;
import static com.elvonia.we.TestCouple.next;
import static com.elvonia.we.TestCouple.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.activity.LoginActivity;
import com.elvonia.we.activity.MainActivity;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.upyunapi.UpYunUtils;
import com.elvonia.we.util.MediaFileManager;
import com.elvonia.we.xmpputil.XmppTool;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class WeServiceTest {
	private TestCouple c;
	private MainActivity a;
	private SharedPreferences sp;
	private XMPPConnection ta;
	private PacketCollector got;

	@Before
	public void setUp() throws Exception {
		// Robolectric's media player reports a duration of 25 with no preparation delay for any
		// data source.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(25, 0));
		c = new TestCouple();
		a = c.startMain(c.he);
		sp = a.getSharedPreferences(a.app.sharedPreferName, Context.MODE_PRIVATE);
		ta = TestCouple.session(c.she);
		// This collector sees every Message packet the partner receives from now on, and next()
		// takes from it by message type.
		got = ta.createPacketCollector(new PacketTypeFilter(Message.class));
		// Tests assume the service already knows the partner is online, so setUp does not return
		// until it does.
		await(() -> a.weService.taOnlineState == Presence.Mode.chat);
	}

	@After
	public void tearDown() {
		TestCouple.shutDown();
		WeService.isRelogin = false;// 否则之后关闭的登录界面会结束进程
		// The partner session is closed last, after the app side has shut down.
		ta.disconnect();
	}

	static String b64(String s) throws Exception {
		return Base64.encodeToString(s.getBytes("utf-8"), Base64.DEFAULT);
	}

	/** The row of the message at position (the list has one header row). */
	static View row(MainActivity a, int position) {
		// getChildAt counts only visible children, so the first visible position is subtracted and
		// 1 is added for the header. Example: position 0 with the first visible position at 0
		// gives child 1.
		return a.lvMessage.getChildAt(position + 1 - a.lvMessage.getFirstVisiblePosition());
	}

	/** The partner's phone puts a picture into the file store. */
	static void upload(String remotePath, Bitmap.Config config) throws Exception {
		File f = File.createTempFile("upload", ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 64x48 bitmap is enough here, because the tests only check that the file is
			// fetched and stored.
			Bitmap.createBitmap(64, 48, config).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		assertTrue(UpYunUtils.uploadFile(f.getPath(), remotePath));
	}

	@Test
	public void tracksPartnerAndStaysConnected() throws Exception {
		ImageView online = (ImageView) a.findViewById(R.id.main_online);
		// the icon changes in a post after the presence arrives: wait for the icon itself
		await(() -> shadowOf(online.getDrawable()).getCreatedFromResId() == R.drawable.onlinestate1);
		// The away mode should switch the icon to the second state.
		ta.sendPacket(new Presence(Presence.Type.available, null, 0, Presence.Mode.away));
		await(() -> shadowOf(online.getDrawable()).getCreatedFromResId() == R.drawable.onlinestate2);
		// 连接断开（服务器一侧的流结束）：先显示网络不佳，重连后隐藏并重新监听
		Field f = XMPPConnection.class.getDeclaredField("socket");
		f.setAccessible(true);
		((Socket) f.get(XmppTool.con)).shutdownInput();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// one post at a time: the partner going offline may come before the bar
		for (int i = 0; i < 200 && a.tvNetBad.getVisibility() != View.VISIBLE; i++) {
			if (main.isIdle())
				Thread.sleep(50);
			else
				main.runOneTask();
		}
		assertEquals(View.VISIBLE, a.tvNetBad.getVisibility());
		// A non-null cm shows the service has set up its chat listener again after reconnecting.
		await(() -> a.tvNetBad.getVisibility() == View.GONE && a.weService.cm != null);
		send(ta, c.he, WeMessage.MESSAGE_TYPE_TEXT, b64("还在吗"), "id", 5L);
		// The receipt carries the same id, which shows that incoming messages are handled again
		// after the reconnect.
		assertEquals(5L, next(got, WeMessage.MESSAGE_TYPE_SYSTEM_RECEIVE).getProperty("id"));
	}

	@Test
	public void loginElsewhereEndsInLoginThenLogsInAgain() throws Exception {
		// A second session under the same account should make the service flag a relogin.
		XMPPConnection other = TestCouple.session(c.he);
		await(() -> WeService.isRelogin);
		other.disconnect();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The default of true means this passes only if the service actually stored false.
		assertFalse(sp.getBoolean(c.he.weId + "runService", true));
		// the remembered account logs in again: the chat screen opens and closing the log-in
		// screen leaves the app running
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, i).setup();
		// The form is not filled in, so the login has to use the account remembered from before.
		login.get().findViewById(R.id.login_btn).performClick();
		// await returns the intent once one has been started.
		Intent next = await(() -> shadowOf(login.get()).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity chat = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The new main screen clears the flag, so destroying the log-in screen next must not
		// finish the app.
		assertFalse(WeService.isRelogin);
		login.pause().stop().destroy();
		assertFalse(chat.isFinishing());
	}

	@Test
	public void receiptStates() throws Exception {
		((EditText) a.findViewById(R.id.main_text)).setText("在吗");
		a.findViewById(R.id.main_send).performClick();
		// The id comes from the outgoing packet, so the receipts sent back below refer to this
		// exact message.
		long id = (Long) next(got, WeMessage.MESSAGE_TYPE_TEXT).getProperty("id");
		TextView label = await(() -> row(a, 0)).findViewById(R.id.msgme_isreceived);
		// Before any receipt the label already reads as sent.
		assertEquals("送达", label.getText().toString());
		send(ta, c.he, WeMessage.MESSAGE_TYPE_SYSTEM_RECEIVE, null, "id", id);
		await(() -> a.app.dbAdapter.getMessages(1, -1).get(0).isReceived);
		// A receive receipt sets isReceived but leaves the message unread.
		assertTrue(a.app.dbAdapter.getMessages(1, -1).get(0).unRead);
		send(ta, c.he, WeMessage.MESSAGE_TYPE_SYSTEM_READ, null, "id", id);
		// A read receipt changes the label and clears unRead.
		await(() -> "已读".equals(((TextView) row(a, 0).findViewById(R.id.msgme_isreceived)).getText().toString()));
		assertFalse(a.app.dbAdapter.getMessages(1, -1).get(0).unRead);
		// 对方的消息：收到即回已接收，显示在前台时回已阅读
		PacketCollector reads = ta.createPacketCollector(new PacketTypeFilter(Message.class));
		send(ta, c.he, WeMessage.MESSAGE_TYPE_TEXT, b64("在"), "id", 9L);
		assertEquals(9L, next(got, WeMessage.MESSAGE_TYPE_SYSTEM_RECEIVE).getProperty("id"));
		assertEquals(9L, next(reads, WeMessage.MESSAGE_TYPE_SYSTEM_READ).getProperty("id"));
		WeMessage m = a.app.dbAdapter.getMessages(1, -1).get(0);
		// taId keeps the sender's id, 9, which the app echoes back in its receive and read
		// receipts.
		assertEquals(9L, m.taId);
		assertFalse(m.unRead);
	}

	@Test
	public void partnerUpdatesChangeScreenAndProfile() throws Exception {
		// The body is two Base64 parts joined by a comma: the new name, then the text shown on the
		// main screen.
		send(ta, c.he, WeMessage.MESSAGE_TYPE_SYSTEM_NAMESHOWLOVECHANGED, b64("小她") + "," + b64("想你了"));
		TextView love = (TextView) a.findViewById(R.id.main_show_love);
		await(() -> love.getVisibility() == View.VISIBLE);
		assertEquals("想你了", love.getText().toString());
		assertEquals("小她", sp.getString(c.he.weId + "taname", null));
		// 头像在对方的目录下，合照在男方（自己）的目录下并记在自己的名片上
		upload(c.she.weId + "/face4.jpg", Bitmap.Config.RGB_565);
		// The message carries only the file name; the app builds the path under the partner's
		// directory and downloads it.
		send(ta, c.he, WeMessage.MESSAGE_TYPE_SYSTEM_FACECHANGED, "face4");
		await(() -> "face4".equals(sp.getString(c.he.weId + "taface", null)));
		// The downloaded face is saved locally as taface.jpg under the user's own id.
		assertNotNull(MediaFileManager.readMediaFile(a, c.he.weId, "taface.jpg"));
		// The current bitmap is kept so the wait below can check that it was replaced by a new
		// object.
		Bitmap before = a.app.me.getOurPhoto();
		upload(c.he.weId + "/ourphoto2.jpg", Bitmap.Config.ARGB_8888);
		send(ta, c.he, WeMessage.MESSAGE_TYPE_SYSTEM_OURPHOTOCHANGED, "ourphoto2");
		await(() -> "ourphoto2".equals(sp.getString(c.he.weId + "ourphoto", null)));
		ImageView photo = (ImageView) a.findViewById(R.id.main_ourphoto);
		// Both comparisons are by reference: the stored photo must be a new bitmap, and the
		// ImageView must show that same instance.
		await(() -> a.app.me.getOurPhoto() != before
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap() == a.app.me.getOurPhoto());
		VCard card = new VCard();
		// The partner reads the user's vCard from the server, which shows the app saved the new
		// name there and not only locally.
		card.load(ta, c.he.weId + "@" + XmppTool.DOMAIN);
		assertEquals("ourphoto2", card.getField("ourphoto"));
	}
}
