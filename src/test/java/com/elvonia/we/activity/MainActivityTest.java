/*
 * Tests the chat screen against the live XMPP server and file store, driving the partner's side
 * through a second XMPP session. start() builds the screen and its background service and waits
 * until the service is connected, which every test needs before sending. partner() then logs in
 * the partner and collects every chat message she receives, so sends can be checked by type, body
 * and properties. Media passes through the file store under each sender's id directory, and row()
 * maps message positions to list children while allowing for the list's extra leading item and
 * scrolling. Static bitmaps kept by the screens are cleared after each test so they cannot leak
 * into the next.
 */
package com.elvonia.we.activity;

import static com.elvonia.we.TestCouple.await;
import static com.elvonia.we.TestCouple.next;
import static com.elvonia.we.TestCouple.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeDatabaseAdapter;
import com.elvonia.we.data.WeImageMessage;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.data.WeSoundMessage;
import com.elvonia.we.data.WeTextMessage;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.upyunapi.UpYunUtils;
import com.elvonia.we.util.MediaFileManager;
import com.elvonia.we.xmpputil.XmppTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Calendar;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Bytes written as the recorder's output and compared after upload, download and ringtone
	 * copy.
	 */
	static final byte[] AMR = "#!AMR\n<clip>".getBytes();
	private TestCouple c;
	private WeApplication app;
	private ActivityController<MainActivity> ctl;
	private MainActivity a;
	private XMPPConnection ta;
	private PacketCollector got;

	@Before
	public void setUp() throws Exception {
		// Each clip lasts 25 ms with no preparation delay, so idling 30 ms ends exactly one clip.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(25, 0));
		c = new TestCouple();
		app = c.loginApp(c.he);
	}

	@After
	public void tearDown() {
		TestCouple.shutDown();
		// These static bitmaps outlive the activity, so they are cleared to keep one test's
		// pictures out of the next.
		MainActivity.bmpPhoto = null;
		SetMsgBgActivity.bmpMsgBg = null;
		if (ta != null)
			ta.disconnect();
	}

	/** The chat screen as EntranceActivity opens it, then the service it starts; logged in. */
	private void start() throws Exception {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		a = ctl.get();
		Robolectric.buildService(WeService.class).create();
		// The screen only sends once the bound service has its connection helper, so tests wait
		// for both.
		await(() -> a.weService != null && a.weService.cm != null);
	}

	/** The partner's phone, online. */
	private void partner() throws Exception {
		ta = TestCouple.session(c.she);
		got = ta.createPacketCollector(new PacketTypeFilter(Message.class));
		// Waits until the service sees the partner's presence as available, so messages sent
		// afterwards are not treated as offline.
		await(() -> a.weService.taOnlineState == Presence.Mode.chat);
	}

	private View row(int position) {
		// The list's adapter has one item ahead of the messages (45 messages give a count of 46),
		// and children only exist for visible items, so the position is shifted by one and by the
		// first visible position; null means the row is not laid out yet.
		return a.lvMessage.getChildAt(position + 1 - a.lvMessage.getFirstVisiblePosition());
	}

	/** The error icon of a failed send's row, once it shows. */
	private ImageView errorIcon(int position) throws Exception {
		// A failed send marks its row only after the attempt fails in the background, so the icon
		// is awaited.
		return await(() -> row(position) != null
				&& row(position).findViewById(R.id.msgme_error).getVisibility() == View.VISIBLE
				? (ImageView) row(position).findViewById(R.id.msgme_error) : null);
	}

	private static void touch(View v, int action, float y) {
		// Touch x is fixed at 10; y matters only for the pull-down drag.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	private static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 5);
		touch(v, MotionEvent.ACTION_UP, 5);
	}

	private String started(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** Runs the picture through PhotoPickActivity as the user does and hands its result back. */
	private void pick(ShadowActivity.IntentForResult started) {
		// Clicking "use" makes the picker finish with its result, which is then handed to the chat
		// screen as the answer to that request.
		PhotoPickActivity p = Robolectric.buildActivity(PhotoPickActivity.class, started.intent).setup().get();
		p.findViewById(R.id.photoclip_use).performClick();
		shadowOf(a).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	private static String text(Message m) throws Exception {
		// Text bodies travel Base64-encoded as UTF-8.
		return new String(Base64.decode(m.getBody(), Base64.DEFAULT), "utf-8");
	}

	private static String b64(String s) throws Exception {
		return Base64.encodeToString(s.getBytes("utf-8"), Base64.DEFAULT);
	}

	private static void upload(byte[] data, String remotePath) throws Exception {
		File f = File.createTempFile("upload", null);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		assertTrue(UpYunUtils.uploadFile(f.getPath(), remotePath));
	}

	@Test
	public void textAndEmojiGoBothWays() throws Exception {
		start();
		partner();
		// A second collector keeps the typing notices separate from the one that receives the
		// text.
		PacketCollector typing = ta.createPacketCollector(new PacketTypeFilter(Message.class));
		EditText et = (EditText) a.findViewById(R.id.main_text);
		et.setText("早");
		a.findViewById(R.id.main_pop).performClick();
		a.findViewById(R.id.main_pop_emoticon).performClick();
		GridView grid = (GridView) a.findViewById(R.id.main_gridviewemoticon);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// The cursor after "早" decides where the emoji code is inserted, giving "早[emoji001]".
		et.setSelection(1);
		grid.performItemClick(null, 0, 0);
		assertEquals("早[emoji001]", et.getText().toString());
		a.findViewById(R.id.main_send).performClick();
		assertEquals("早[emoji001]", text(next(got, WeMessage.MESSAGE_TYPE_TEXT)));
		// Typing produces an INPUTING notice and sending produces INPUTEND, in that order.
		next(typing, WeMessage.MESSAGE_TYPE_INPUTING);
		next(typing, WeMessage.MESSAGE_TYPE_INPUTEND);
		TextView mine = (TextView) await(() -> row(0)).findViewById(R.id.msgme_text);
		// The row shows the code as one image span, while the database keeps the raw text with its
		// code.
		assertEquals(1, ((Spanned) mine.getText()).getSpans(0, mine.length(), ImageSpan.class).length);
		assertEquals("早[emoji001]", ((WeTextMessage) app.dbAdapter.getMessages(1, -1).get(0)).msg);
		// 对方输入、发来文字
		TextView state = (TextView) a.findViewById(R.id.main_input_state);
		send(ta, c.he, WeMessage.MESSAGE_TYPE_INPUTING, null);
		await(() -> state.getVisibility() == View.VISIBLE);
		send(ta, c.he, WeMessage.MESSAGE_TYPE_INPUTEND, null);
		// Her text has id 3 and its own emoji code; the row decodes it and the typing notice hides
		// once it arrives.
		send(ta, c.he, WeMessage.MESSAGE_TYPE_TEXT, b64("晚安[emoji002]"), "id", 3L);
		TextView hers = (TextView) await(() -> row(1)).findViewById(R.id.msgta_text);
		assertEquals("晚安[emoji002]", hers.getText().toString());
		assertEquals(1, ((Spanned) hers.getText()).getSpans(0, hers.length(), ImageSpan.class).length);
		assertEquals(View.GONE, state.getVisibility());
	}

	@Test
	public void failedSendIsResentFromItsRow() throws Exception {
		start();
		partner();
		((EditText) a.findViewById(R.id.main_text)).setText("你好");
		a.findViewById(R.id.main_send).performClick();
		assertEquals("你好", text(next(got, WeMessage.MESSAGE_TYPE_TEXT)));
		// Dropping the shared connection makes the next send fail and mark row 1.
		XmppTool.con.disconnect();// 断网
		((EditText) a.findViewById(R.id.main_text)).setText("还在吗");
		a.findViewById(R.id.main_send).performClick();
		ImageView error = errorIcon(1);
		// 重新登录中（已连上、未登录）发的也标错误
		XmppTool.con.connect();
		((EditText) a.findViewById(R.id.main_text)).setText("在吗");
		a.findViewById(R.id.main_send).performClick();
		ImageView error2 = errorIcon(2);
		// 网络恢复后点错误标记重发
		XmppTool.con.login(c.he.weId, TestCouple.PASSWORD, XmppTool.RESOURCE);
		// After a manual log-in the service's packet listeners must be added again, or sends and
		// receipts on the new session are not handled.
		a.weService.addListener();
		// Resending goes row by row after confirmation, newest first here, and each arrives with
		// its original text; afterwards neither row shows the error mark.
		error2.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("在吗", text(next(got, WeMessage.MESSAGE_TYPE_TEXT)));
		error.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("还在吗", text(next(got, WeMessage.MESSAGE_TYPE_TEXT)));
		await(() -> row(1).findViewById(R.id.msgme_error).getVisibility() != View.VISIBLE
				&& row(2).findViewById(R.id.msgme_error).getVisibility() != View.VISIBLE);
	}

	@Test
	public void imagesGoThroughTheFileStore() throws Exception {
		start();
		partner();
		a.findViewById(R.id.main_pop).performClick();
		a.findViewById(R.id.main_pop_camero).performClick();
		// The camera result carries a 400x300 thumbnail in "data", which then goes through the
		// crop screen like a real pick.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		pick(shadowOf(a).getNextStartedActivityForResult());
		Message m = next(got, WeMessage.MESSAGE_TYPE_IMAGE);
		// The message body is the uploaded file name, stored under the sender's id directory, and
		// the send carries a Double longitude.
		assertNotNull(UpYunUtils.downloadFile(c.he.weId + "/" + m.getBody()));
		assertTrue(m.getProperty("longitude") instanceof Double);
		// 对方的图片：从对方的目录下载后显示，点击查看
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		// Her picture must already be in her directory when the message arrives, since the chat
		// screen downloads it from there.
		upload(jpg.toByteArray(), c.she.weId + "/pic1");
		send(ta, c.he, WeMessage.MESSAGE_TYPE_IMAGE, "pic1", "id", 4L, "longitude", 113.3, "latitude", 23.1);
		ImageView img = (ImageView) await(() -> row(1)).findViewById(R.id.msgta_img);
		assertEquals(View.VISIBLE, img.getVisibility());
		assertNotNull(MediaFileManager.readMediaFile(a, c.he.weId, "pic1"));
		tap(row(1).findViewById(R.id.messageta));
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoShowActivity.class.getName(), show.getComponent().getClassName());
		// Tapping her image opens the viewer with the local file name in "bmpfile".
		assertEquals("pic1", show.getStringExtra("bmpfile"));
	}

	@Test
	public void voiceIsRecordedSentAndUnreadClipsPlayInChain() throws Exception {
		start();
		partner();
		a.findViewById(R.id.main_talkswitch).performClick();
		View talk = a.findViewById(R.id.main_sendsound);
		touch(talk, MotionEvent.ACTION_DOWN, 5);
		// Pressing the talk button picks the file name; the test writes the recorder's file itself
		// under that name.
		String name = ReflectionHelpers.getField(a, "amrFileName");
		try (FileOutputStream out = new FileOutputStream(MediaFileManager.makeSoundFile(a, c.he.weId, name))) {
			out.write(AMR);// 录音机写下的文件
		}
		// Holding for just over a second gives a length of 1, since timeLength is sent in whole
		// seconds.
		Thread.sleep(1100);
		touch(talk, MotionEvent.ACTION_UP, 5);
		Message m = next(got, WeMessage.MESSAGE_TYPE_SOUND);
		assertEquals(name, m.getBody());
		assertEquals(1, m.getProperty("timeLength"));
		assertArrayEquals(AMR, UpYunUtils.downloadFile(c.he.weId + "/" + name));
		// 对方的两段语音：未读点，听筒模式，播完一段接着播下一段未读的
		for (long i = 1; i <= 2; i++) {
			upload(AMR, c.she.weId + "/v" + i);
			send(ta, c.he, WeMessage.MESSAGE_TYPE_SOUND, "v" + i, "id", i, "timeLength", 3);
		}
		await(() -> row(2));
		// Her two clips arrive unread and show the unread dot.
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.msgta_unread).getVisibility());
		a.findViewById(R.id.main_earmode).performClick();
		PacketCollector reads = ta.createPacketCollector(new PacketTypeFilter(Message.class));
		tap(row(1).findViewById(R.id.messageta));
		assertEquals(AudioManager.MODE_IN_CALL, a.audioMgr.getMode());
		assertTrue(((AnimationDrawable) ((ImageView) row(1).findViewById(R.id.msgta_sound)).getDrawable()).isRunning());
		// The first clip ends after 25 ms: its dot turns invisible, a read receipt with id 1 goes
		// back, and the next unread clip starts on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		assertEquals(View.INVISIBLE, row(1).findViewById(R.id.msgta_unread).getVisibility());
		assertEquals(1L, next(reads, WeMessage.MESSAGE_TYPE_SYSTEM_READ).getProperty("id"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		assertEquals(2L, next(reads, WeMessage.MESSAGE_TYPE_SYSTEM_READ).getProperty("id"));
		// Once the chain ends, ear mode's call audio is switched back to normal.
		assertEquals(AudioManager.MODE_NORMAL, a.audioMgr.getMode());
		// The newest stored message, her second clip, is marked read as well.
		assertFalse(app.dbAdapter.getMessages(1, -1).get(0).unRead);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)// 存到相册时解码图片
	public void rowMenus() throws Exception {
		// A fresh adapter opened before start() lets the three messages exist when the list first
		// loads.
		app.dbAdapter = new WeDatabaseAdapter(app, app);
		app.dbAdapter.open();
		WeTextMessage t = new WeTextMessage("抱抱", 0, System.currentTimeMillis());
		app.dbAdapter.addMessage(t);
		MediaFileManager.writeBitmap(app, c.he.weId, "p1", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888));
		app.dbAdapter.addMessage(new WeImageMessage(null, "p1", 0, 0, 1, System.currentTimeMillis()));
		MediaFileManager.writeMediaFile(app, c.he.weId, "v1", AMR);
		app.dbAdapter.addMessage(new WeSoundMessage("v1", 2, 1, System.currentTimeMillis()));
		start();
		partner();
		await(() -> row(2));
		// 文字：复制、短信（先问对方号码）、收藏
		menu(0, R.id.messageme, 1);
		assertEquals("抱抱", ((ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());
		menu(0, R.id.messageme, 2);
		AlertDialog tel = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) tel.findViewById(R.id.dialog_settel_et)).setText("13800000000");
		tel.findViewById(R.id.dialog_settel_ok).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("smsto:13800000000", sms.getDataString());
		assertEquals("抱抱", sms.getStringExtra("sms_body"));
		// The number entered in the dialog is kept as the partner's phone number and also written
		// to his vCard field "tatel", which the partner session can read.
		assertEquals("13800000000", app.ta.getTel());
		VCard card = new VCard();
		card.load(ta, c.he.weId + "@" + XmppTool.DOMAIN);
		assertEquals("13800000000", card.getField("tatel"));
		menu(0, R.id.messageme, 3);
		assertTrue(app.dbAdapter.isFavorited(t.id));
		// 图片：存到相册、设为聊天背景
		menu(1, R.id.messageta, 1);
		assertEquals("已将该图片保存至手机相册", ShadowToast.getTextOfLatestToast());
		// Saving must not send ACTION_MEDIA_MOUNTED, since the system refuses that protected
		// broadcast from apps.
		for (Intent i : shadowOf(app).getBroadcastIntents())// 系统拒绝应用发出受保护的广播
			assertNotEquals(Intent.ACTION_MEDIA_MOUNTED, i.getAction());
		menu(1, R.id.messageta, 2);
		ShadowActivity.IntentForResult bg = shadowOf(a).getNextStartedActivityForResult();
		// Request 23 is the chat-background pick; the picked image sets bgIndex 3, draws as a
		// bitmap and is saved as "msgbg.jpg".
		assertEquals(23, bg.requestCode);
		pick(bg);
		assertEquals(3, a.bgIndex);
		assertTrue(a.findViewById(R.id.main_listlayout).getBackground() instanceof BitmapDrawable);
		assertNotNull(MediaFileManager.readBitmap(a, c.he.weId, "msgbg.jpg"));
		// 语音：设为铃声
		menu(2, R.id.messageta, 1);
		assertEquals("已将该条语音设为来电铃声", ShadowToast.getTextOfLatestToast());
		// The ringtone is a copy of the clip's bytes, so reading it back must give AMR exactly.
		Uri ring = RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE);
		try (InputStream in = a.getContentResolver().openInputStream(ring)) {
			assertArrayEquals(AMR, in.readAllBytes());
		}
		// 删除
		menu(0, R.id.messageme, 0);
		// Deleting the text leaves two messages, so the list count drops to 3 with its leading
		// item.
		await(() -> a.lvMessage.getCount() == 3);
		assertEquals(2, app.dbAdapter.getMessages(20, -1).size());
	}

	private void menu(int position, int bubbleId, int item) throws Exception {
		await(() -> row(position)).findViewById(bubbleId).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 用户把列表滑到顶端
	private void top() {
		// Scrolls half a screen at a time until the first item is fully at the top, which is where
		// a pull-down starts loading.
		while (a.lvMessage.getFirstVisiblePosition() > 0 || a.lvMessage.getChildAt(0).getTop() < 0)
			a.lvMessage.scrollListBy(-a.lvMessage.getHeight() / 2);
	}

	@Test
	public void pullDownLoadsOlderPages() throws Exception {
		app.dbAdapter = new WeDatabaseAdapter(app, app);
		app.dbAdapter.open();
		// 45 messages alternate between sent and received.
		for (int i = 0; i < 45; i++)
			app.dbAdapter.addMessage(new WeTextMessage("m" + i, i % 2, System.currentTimeMillis()));
		start();
		// The first page shows 20 messages plus the leading item, 21 in all.
		assertEquals(21, a.lvMessage.getCount());
		// Each pull adds up to 20 older ones: 21 + 20 = 41, then only 5 remain for 46, and the
		// third pull finds none.
		int[] counts = { 41, 46, 46 };
		for (int n : counts) {
			top();
			// The drag covers 60 dp converted with the screen density, which is enough to trigger
			// a load.
			float y = 10 + 60 * app.dm.density;
			touch(a.lvMessage, MotionEvent.ACTION_DOWN, 10);
			touch(a.lvMessage, MotionEvent.ACTION_MOVE, y);
			touch(a.lvMessage, MotionEvent.ACTION_UP, y);
			assertEquals(n, a.lvMessage.getCount());
		}
		assertEquals("没有更早的消息了", ShadowToast.getTextOfLatestToast());
		top();
		assertEquals("m0", ((TextView) row(0).findViewById(R.id.msgme_text)).getText().toString());
	}

	@Test
	public void timedSendIsDeliveredAtItsTime() throws Exception {
		start();
		partner();
		// The send time is the next whole minute; waiting out the last five seconds keeps that
		// time at least five seconds ahead.
		if (Calendar.getInstance().get(Calendar.SECOND) >= 55)
			Thread.sleep(6000);
		((EditText) a.findViewById(R.id.main_text)).setText("生日快乐");
		// A long click on send opens the timed-send dialog instead of sending.
		a.findViewById(R.id.main_send).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 1);
		at.set(Calendar.SECOND, 0);
		((DatePicker) d.findViewById(R.id.dialog_setsendtime_datepicker)).updateDate(at.get(Calendar.YEAR),
				at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		TimePicker tp = (TimePicker) d.findViewById(R.id.dialog_setsendtime_timepicker);
		tp.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(at.get(Calendar.MINUTE));
		d.findViewById(R.id.dialog_setsendtime_ok).performClick();
		await(() -> "定时消息已设定".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("生日快乐", ((TextView) row(0).findViewById(R.id.msgme_text)).getText().toString());
		// Sleeps until one second before the set time, then checks that no text was delivered
		// early; the row shows at once but only the background sends it at the time.
		Thread.sleep(Math.max(0, at.getTimeInMillis() - System.currentTimeMillis() - 1000));// 后台到时才发出
		for (Packet p; (p = got.pollResult()) != null;)
			assertNotEquals(WeMessage.MESSAGE_TYPE_TEXT, p.getProperty("type"));
		assertEquals("生日快乐", text(next(got, WeMessage.MESSAGE_TYPE_TEXT)));
	}

	@Test
	public void ownCouplePhotoIsAnnouncedAndLoveTextShowsOncePerDay() throws Exception {
		app.ta.setShowLove("想你");
		start();
		partner();
		TextView love = (TextView) a.findViewById(R.id.main_show_love);
		assertEquals(View.VISIBLE, love.getVisibility());
		assertEquals("想你", love.getText().toString());
		love.performClick();
		// Clicking the love text hides it for the day; resuming keeps it hidden until the
		// "isshowlove" flag is cleared, as at midnight.
		ctl.pause().resume();
		assertEquals(View.GONE, love.getVisibility());
		a.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE).edit().putBoolean(c.he.weId + "isshowlove", false).commit();// 零点
		ctl.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, love.getVisibility());
		// 自己设定合照：拍照、裁剪、上传到男方目录、记在名片上并通知对方
		a.findViewById(R.id.main_ourphoto).performClick();
		// Item 1 of the couple-photo menu takes a new photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
		pick(shadowOf(a).getNextStartedActivityForResult());
		// The partner is told the new photo name, the file is uploaded as name plus ".jpg" under
		// his directory, and his vCard field "ourphoto" records it.
		assertEquals("ourphoto1", next(got, WeMessage.MESSAGE_TYPE_SYSTEM_OURPHOTOCHANGED).getBody());
		assertNotNull(UpYunUtils.downloadFile(c.he.weId + "/ourphoto1.jpg"));
		ImageView photo = (ImageView) a.findViewById(R.id.main_ourphoto);
		// The screen shows the same bitmap object the profile holds, not a copy.
		await(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap() == app.me.getOurPhoto());
		VCard card = new VCard();
		card.load(ta, c.he.weId + "@" + XmppTool.DOMAIN);
		assertEquals("ourphoto1", card.getField("ourphoto"));
	}

	@Test
	public void addWindowMenuBackgroundAndHelp() throws Exception {
		start();
		partner();
		ImageView help = (ImageView) a.findViewById(R.id.main_help);
		// The help overlay's image changes once the add window opens.
		assertEquals(R.drawable.help_main, shadowOf(help.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		View window = a.findViewById(R.id.main_addwindow);
		a.findViewById(R.id.main_add).performClick();
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals(R.drawable.help_addbaohe, shadowOf(help.getDrawable()).getCreatedFromResId());
		int[] items = { R.id.main_add_baohe, R.id.main_add_love, R.id.main_add_map, R.id.main_add_setup };
		Class<?>[] screens = { BaoheActivity.class, RemindActivity.class, MapViewActivity.class, SetupActivity.class };
		for (int i = 0; i < items.length; i++) {
			// Each item closes the window, so it is reopened before the next one.
			if (window.getVisibility() != View.VISIBLE)
				a.findViewById(R.id.main_add).performClick();
			a.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), started(a));
			assertEquals(View.GONE, window.getVisibility());
		}
		shadowOf(a).clickMenuItem(R.id.menu_setting);
		assertEquals(SetupActivity.class.getName(), started(a));
		shadowOf(a).clickMenuItem(R.id.menu_feedback);
		Intent feedback = shadowOf(a).getNextStartedActivity();
		assertEquals(SetupDetailActivity.class.getName(), feedback.getComponent().getClassName());
		// The feedback entry opens the detail screen with type 6.
		assertEquals(6, feedback.getIntExtra("type", 0));
		// 聊天背景：设置界面选定，回到聊天界面时显示
		View list = a.findViewById(R.id.main_listlayout);
		assertEquals(R.drawable.msgbgm, shadowOf(list.getBackground()).getCreatedFromResId());
		SetMsgBgActivity bg = Robolectric.buildActivity(SetMsgBgActivity.class).setup().get();
		bg.findViewById(R.id.setup_setbg_bg5).performClick();
		ctl.pause().resume();
		// Background 5 is a plain colour, background 2 a drawable; the chat screen picks up the
		// change on resume.
		assertEquals(0xFFDDF5D0, ((ColorDrawable) list.getBackground()).getColor());
		bg.findViewById(R.id.setup_setbg_bg2).performClick();
		ctl.pause().resume();
		assertEquals(R.drawable.msgbgf, shadowOf(list.getBackground()).getCreatedFromResId());
		// 帮助图只显示一次
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A second chat screen starts with help hidden, since the help was already seen.
		assertEquals(View.GONE, again.findViewById(R.id.main_help).getVisibility());
		// 退出：界面关闭，后台接收时对方看到离开
		shadowOf(a).clickMenuItem(R.id.menu_exit);
		// Exit finishes every open screen, and the partner then sees his presence as away.
		assertTrue(a.isFinishing() && again.isFinishing());
		await(() -> ta.getRoster().getPresence(c.he.weId + "@" + XmppTool.DOMAIN).getMode() == Presence.Mode.away);
	}
}
