/*
 * Tests the settings detail screen, which is opened with a type extra for the page (1 profile, 2
 * login password, 3 message options, 4 help, 5 about, 6 feedback) and a tab extra. TestCouple
 * signs he in, and the partner tests open a second session for she to collect what he sends and to
 * load his vCard. Helpers click and then drain the main looper, while work that finishes later is
 * polled for with TestCouple.await. Uploads, the version answer and feedback are checked as files
 * under the directory named by the WE_DATA environment variable.
 */
package com.elvonia.we.activity;

import static com.elvonia.we.TestCouple.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.MediaFileManager;
import com.elvonia.we.util.PasswdEncoder;
import com.elvonia.we.xmpputil.XmppTool;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetupDetailActivityTest {
	private TestCouple c;
	private WeApplication app;
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		// The feedback page plays recordings, so every source reports a 25 ms media that prepares
		// at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(25, 0));
		c = new TestCouple();
		app = c.startMain(c.he).app;
		sp = app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		TestCouple.shutDown();
	}

	private SetupDetailActivity open(int type, int tab) {
		Intent i = new Intent().putExtra("type", type).putExtra("tab", tab);
		return Robolectric.buildActivity(SetupDetailActivity.class, i).setup().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Base64.DEFAULT ends its output with a newline, which is why the vCard checks trim it while
	 * the message body keeps it before the comma.
	 */
	private static String b64(String s) throws Exception {
		return Base64.encodeToString(s.getBytes("UTF-8"), Base64.DEFAULT);
	}

	private VCard hisCard(XMPPConnection con) throws Exception {
		VCard card = new VCard();
		// Loads his card by bare JID over whatever connection is passed, here the partner's
		// session.
		card.load(con, c.he.weId + "@" + XmppTool.DOMAIN);
		return card;
	}

	@Test
	public void profileSavesNameAndLoveTextAndTellsPartner() throws Exception {
		XMPPConnection she = TestCouple.session(c.she);
		// The collector exists before the save, so the notice sent during the save is caught.
		PacketCollector col = she.createPacketCollector(new PacketTypeFilter(Message.class));
		SetupDetailActivity a = open(1, 0);
		type(a, R.id.setup_nickname, " 阿明 ");
		type(a, R.id.setup_show_love, "一直爱你\n");
		// The love text field drops the newline as it is typed.
		assertEquals("一直爱你", ((EditText) a.findViewById(R.id.setup_show_love)).getText().toString());
		click(a, R.id.setup_ok);
		assertEquals("个人信息修改成功", toast());
		// The partner receives both fields Base64-encoded and joined by a comma; the name arrives
		// trimmed.
		assertEquals(b64("阿明") + "," + b64("一直爱你"), TestCouple.next(col, WeMessage.MESSAGE_TYPE_SYSTEM_NAMESHOWLOVECHANGED).getBody());
		VCard card = hisCard(she);
		assertEquals(b64("阿明").trim(), card.getNickName());
		assertEquals(b64("一直爱你").trim(), card.getField("showlove"));
		assertEquals("阿明", sp.getString(c.he.weId + "name", null));
		assertEquals("一直爱你", sp.getString(c.he.weId + "showlove", null));
		she.disconnect();
	}

	@Test
	public void faceFromCameraIsCroppedUploadedAsFace1AndPartnerTold() throws Exception {
		XMPPConnection she = TestCouple.session(c.she);
		PacketCollector col = she.createPacketCollector(new PacketTypeFilter(Message.class));
		SetupDetailActivity a = open(1, 0);
		// Writes a 300x200 shot where the camera route reads it; the page deletes it once read, as
		// the assert after the result shows.
		File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "we/face.jpg");
		shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		click(a, R.id.setup_face);
		// Item 1 is the camera, whose result comes back with no data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertFalse(shot.exists());
		Intent pick = shadowOf(a).getNextStartedActivity();
		PhotoPickActivity p = Robolectric.buildActivity(PhotoPickActivity.class, pick).setup().get();
		click(p, R.id.photoclip_use);
		shadowOf(a).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertEquals("修改头像成功", toast());
		// The cropped face is uploaded as face1.jpg in his folder. face1 is then sent to the
		// partner and stored in his vCard and in his preferences.
		assertTrue(new File(System.getenv("WE_DATA"), "we/files/" + c.he.weId + "/face1.jpg").isFile());
		assertEquals("face1", TestCouple.next(col, WeMessage.MESSAGE_TYPE_SYSTEM_FACECHANGED).getBody());
		assertEquals("face1", hisCard(she).getField("face"));
		assertEquals("face1", sp.getString(c.he.weId + "face", null));
		she.disconnect();
	}

	@Test
	public void faceFromDocumentOrCameraFileWithoutPathOrThumbnail() throws Exception {
		SetupDetailActivity a = open(1, 0);
		Uri uri = RegisterActivityTest.document(a, 300, 200);
		click(a, R.id.setup_face);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(PhotoPickActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(300, RegisterActivity2.bmpPhoto.getWidth());
		click(a, R.id.setup_face);
		RegisterActivityTest.shoot(a, "face.jpg", 240, 400);
		assertEquals(PhotoPickActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(240, RegisterActivity2.bmpPhoto.getWidth());
		// bmpPhoto is static on RegisterActivity2; clearing it keeps this picture out of later
		// tests.
		RegisterActivity2.bmpPhoto = null;
	}

	@Test
	public void partnerPhoneGoesToOwnVCard() throws Exception {
		// Tab 1 holds the partner's phone number.
		SetupDetailActivity a = open(1, 1);
		type(a, R.id.setup_tel1, "13800138000");
		click(a, R.id.setup_ok1);
		assertEquals("个人信息修改成功", toast());
		assertEquals("13800138000", app.ta.getTel());
		assertEquals("13800138000", sp.getString(c.he.weId + "tatel", null));
		VCard card = new VCard();
		// load with no JID reads the signed-in user's own card, where the partner's number is
		// stored as tatel.
		card.load(XmppTool.con);
		assertEquals("13800138000", card.getField("tatel"));
	}

	@Test
	public void profileRefusals() throws Exception {
		// Gives the current love text a known value, so the unchanged check below can match it.
		app.me.setShowLove("爱");
		SetupDetailActivity a = open(1, 0);
		type(a, R.id.setup_nickname, " ");
		click(a, R.id.setup_ok);
		assertEquals("昵称不能为空", toast());
		type(a, R.id.setup_nickname, "x");
		type(a, R.id.setup_show_love, "");
		click(a, R.id.setup_ok);
		assertEquals("爱情细语不能为空", toast());
		// The same nickname and love text as stored are refused as unchanged rather than saved.
		type(a, R.id.setup_nickname, c.he.name);
		type(a, R.id.setup_show_love, "爱");
		click(a, R.id.setup_ok);
		assertEquals("内容没有修改", toast());
		type(a, R.id.setup_tel1, "");
		click(a, R.id.setup_ok1);
		assertEquals("电话号码不能为空", toast());
		// 0 is refused as unchanged, so it matches the partner number the page starts with.
		type(a, R.id.setup_tel1, "0");
		click(a, R.id.setup_ok1);
		assertEquals("内容没有修改", toast());
	}

	@Test
	public void loginPasswordChangesOnServerAndIsStoredWhenRemembered() throws Exception {
		SetupDetailActivity a = open(2, 0);
		type(a, R.id.setup_newpwd1, "newpass1");
		// The trailing space on the repeat still matches, and the stored and server password is
		// newpass1, so both fields are trimmed before use.
		type(a, R.id.setup_newpwd2, "newpass1 ");
		click(a, R.id.setup_ok);
		assertEquals("密码修改成功", toast());
		assertEquals("newpass1", PasswdEncoder.decodeLoginPwd(sp.getString("passwd", null)));
		// A fresh login with the new password proves the server changed it.
		XMPPConnection con = new XMPPConnection(new ConnectionConfiguration(System.getProperty("we.server"),
				5222, XmppTool.DOMAIN));
		con.connect();
		con.login(c.he.weId, "newpass1", "check");
		con.disconnect();
		// With remember off, the change still succeeds but leaves the stored password at newpass1.
		sp.edit().putBoolean("isRemPwd", false).commit();
		type(a, R.id.setup_newpwd1, "newpass2");
		type(a, R.id.setup_newpwd2, "newpass2");
		click(a, R.id.setup_ok);
		assertEquals("密码修改成功", toast());
		assertEquals("newpass1", PasswdEncoder.decodeLoginPwd(sp.getString("passwd", null)));
	}

	@Test
	public void loginPasswordRefusals() {
		SetupDetailActivity a = open(2, 0);
		// Five characters: the length check comes before the match check.
		type(a, R.id.setup_newpwd1, "12345");
		type(a, R.id.setup_newpwd2, "12345");
		click(a, R.id.setup_ok);
		assertEquals("密码长度至少要6位", toast());
		type(a, R.id.setup_newpwd2, "123456");
		type(a, R.id.setup_newpwd1, "1234567");
		click(a, R.id.setup_ok);
		assertEquals("新密码两次输入不相同", toast());
	}

	private static int drawable(Activity a, int id) {
		// Compares drawables by the resource id they were created from.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean registered(Object receiver) {
		// True only when the receiver is registered on the service's base context; a registration
		// on another context counts as false.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver == receiver)
				return w.context == WeService.service.getBaseContext();
		return false;
	}

	@Test
	public void messageOptionsAreKeptPerAccount() {
		WeService s = WeService.service;
		String me = c.he.weId;
		SetupDetailActivity a = open(3, 0);
		assertEquals(R.drawable.setup_checkbox1, drawable(a, R.id.setup_timetick));
		// Time tick starts checked, and its receiver is already registered with the service.
		assertTrue(registered(s.timeTickReceiver));
		// One click on each of the five toggles turns them all off except mute, which turns on,
		// and unregisters both tick receivers.
		for (int id : new int[] { R.id.setup_receivemsg, R.id.setup_timetick, R.id.setup_batterytick,
				R.id.setup_ismute, R.id.setup_vibrate })
			click(a, id);
		assertFalse(s.runService || s.isVibrate);
		assertTrue(s.isMute);
		assertFalse(registered(s.timeTickReceiver) || registered(s.batteryInfoReceiver));
		for (String k : new String[] { "runService", "timetick", "batterytick", "vibrate" })
			assertFalse(k, sp.getBoolean(me + k, true));
		assertTrue(sp.getBoolean(me + "isMute", false));
		// A fresh page reads the stored flags back as unchecked boxes.
		a = open(3, 0);
		for (int id : new int[] { R.id.setup_receivemsg, R.id.setup_timetick, R.id.setup_batterytick,
				R.id.setup_ismute, R.id.setup_vibrate })
			assertEquals(R.drawable.setup_checkbox0, drawable(a, id));
		click(a, R.id.setup_timetick);
		click(a, R.id.setup_batterytick);
		assertTrue(registered(s.timeTickReceiver) && registered(s.batteryInfoReceiver));
		assertTrue(sp.getBoolean(me + "timetick", false));
		// The background row opens the picker and finishes this page.
		click(a, R.id.setup_setbg);
		assertEquals(SetMsgBgActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void helpPagesMoveTheDots() {
		SetupDetailActivity a = open(4, 0);
		Gallery g = (Gallery) a.findViewById(R.id.setup_gallery);
		// Four help pages, one dot for each.
		assertEquals(4, g.getCount());
		int[] dots = { R.id.setup_pointimg0, R.id.setup_pointimg1, R.id.setup_pointimg2, R.id.setup_pointimg3 };
		// Walks forward and back, so every dot is checked both lit and unlit.
		for (int page : new int[] { 1, 2, 3, 2, 1, 0 }) {
			g.setSelection(page);
			ShadowLooper.idleMainLooper();
			for (int i = 0; i < 4; i++)
				assertEquals(i == page ? R.drawable.entrance_point1 : R.drawable.entrance_point0, drawable(a, dots[i]));
		}
	}

	private String checkVersion(SetupDetailActivity a, String answer) throws Exception {
		// The version answer is read from this file; its old content is saved and written back in
		// finally.
		File f = new File(System.getenv("WE_DATA"), "we/version");
		String old = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		Files.write(f.toPath(), answer.getBytes("UTF-8"));
		try {
			// Clears earlier toasts and dialogs, so await sees only this check's outcome. A
			// ProgressDialog means the check is still running, so the toast is read instead.
			ShadowToast.reset();
			ShadowAlertDialog.reset();
			click(a, R.id.setup_checkversion);
			return await(() -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && !(d instanceof ProgressDialog) ? shadowOf(d).getMessage().toString() : toast();
			});
		} finally {
			Files.write(f.toPath(), old.getBytes("UTF-8"));
		}
	}

	@Test
	public void aboutShowsVersionChecksForNewOneAndShares() throws Exception {
		SetupDetailActivity a = open(5, 0);
		assertEquals("1.1", ((TextView) a.findViewById(R.id.setup_version)).getText().toString());
		// The second field of the answer is the version: 1.1 equals the shown version and reports
		// up to date, while 1.2 lists the third field as the new features.
		assertEquals("当前已是最新版本", checkVersion(a, "2;1.1;当前版本"));
		assertTrue(checkVersion(a, "3;1.2;更快").contains("当前版本为1.1\n新版本为1.2\n新版本特性：\n更快"));
		// An answer with no fields gives the read-failure toast.
		assertEquals("温馨提示：未能正确读取版本信息，请检查网络环境", checkVersion(a, "坏"));
		click(a, R.id.setup_share);
		// Share goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("微辣"));
		click(a, R.id.setup_openweb);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.lovechat.example", web.getDataString());
	}

	/**
	 * Holds the record button, lets go; Robolectric has no AMR encoder, so once the page has written
	 * the AMR header the test ends the conversion itself (drops the PCM file, as the page does).
	 */
	private String record(SetupDetailActivity a) throws Exception {
		View record = a.findViewById(R.id.setup_record);
		File pcm = MediaFileManager.makeSoundFile(a, c.he.weId, "tmp");
		File dir = pcm.getParentFile();
		// Files present before recording are excluded. The recording is the first new file that is
		// not the tmp PCM and holds at least the 6-byte AMR header.
		String[] before = dir.list();
		record.performLongClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.setup_sound).getVisibility());
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		String name = await(() -> {
			for (String f : dir.list())
				if (!Arrays.asList(before).contains(f) && !f.equals("tmp") && new File(dir, f).length() >= 6)
					return f;
			return null;
		});
		Thread.sleep(200);
		pcm.delete();
		return name;
	}

	/** Holds the record button; returns the thread that then reads the microphone. */
	private static Thread holdRecord(SetupDetailActivity a) throws Exception {
		CompletableFuture<Thread> reader = new CompletableFuture<>();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				// Reports the reading thread on its first read, then sleeps for as long as the
				// bytes would take: 1600 bytes wait 1 + 100 = 101 ms.
				reader.complete(Thread.currentThread());
				try {
					Thread.sleep(1 + size / 16);// as a microphone gives 16000 bytes a second
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		a.findViewById(R.id.setup_record).performLongClick();
		// Waits up to 20 s for the first microphone read, so the returned thread is known to be
		// recording.
		return reader.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void recordingWithoutItsFileOrPageEndsCleanly() throws Exception {
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// A background thread that dies with an exception is recorded here, so the test can assert
		// that none did; the old handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			SetupDetailActivity a = open(6, 0);
			File pcm = MediaFileManager.makeSoundFile(a, c.he.weId, "tmp");
			// A directory put in place of the temporary file makes opening it fail.
			pcm.delete();
			assertTrue(pcm.mkdirs());// the temporary sound file can't be opened
			Thread t = holdRecord(a);
			a.findViewById(R.id.setup_record).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			// The reading thread must end within 20 s of release and leave the page's recorder
			// stopped.
			t.join(20000);
			assertFalse(t.isAlive());
			assertNull(crash[0]);
			assertEquals(AudioRecord.RECORDSTATE_STOPPED,
					((AudioRecord) ReflectionHelpers.getField(a, "audioRecord")).getRecordingState());
			pcm.delete();
			// the page closes while the button is held
			ActivityController<SetupDetailActivity> page = Robolectric.buildActivity(SetupDetailActivity.class,
					new Intent().putExtra("type", 6)).setup();
			t = holdRecord(page.get());
			// Tearing the page down while the button is held must also end the reading thread
			// without a crash.
			page.pause().stop().destroy();
			t.join(20000);
			assertFalse(t.isAlive());
			assertNull(crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	@Test
	public void feedbackRecordsPlaysDeletesAndSendsWithVoice() throws Exception {
		SetupDetailActivity a = open(6, 0);
		File first = new File(MediaFileManager.makeSoundFile(a, c.he.weId, "tmp").getParentFile(), record(a));
		// A long press on the recorded sound asks to delete it; confirming removes the file and
		// hides the sound button.
		a.findViewById(R.id.setup_sound).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(first.exists());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.setup_sound).getVisibility());
		String name = record(a);
		// A click plays the recording through the page's player.
		click(a, R.id.setup_sound);
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "playerMessage")).isPlaying());
		click(a, R.id.setup_send);
		// Sending with no text is refused, even with a voice attached.
		assertEquals("意见内容尚未填写", toast());
		type(a, R.id.setup_content, "很好用");
		click(a, R.id.setup_send);
		assertEquals("感谢您的宝贵意见，我们会尽快回复", toast());
		assertTrue(a.isFinishing());
		// The voice file stays in his folder, and an opinion file holds its name followed by the
		// text on the next line.
		File data = new File(System.getenv("WE_DATA"), "we");
		assertTrue(new File(data, "files/" + c.he.weId + "/" + name).isFile());
		boolean sent = false;
		// Any opinion file may hold it, so all of them are scanned.
		for (File f : new File(data, "opinion").listFiles())
			sent |= new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(name + "\n很好用");
		assertTrue(sent);
	}
}
