/*
 * Tests the favourites box end to end against the running backend: adding a chat row, listing by
 * type and date, playing voice and opening images, deleting, and fetching or syncing favourites
 * from the server. Each test starts from a paired couple logged in as "he" with the chat screen
 * open, and stores messages locally through the helpers below. fav() registers a message on the
 * server first and then records the returned server id locally, which is how the chat row's menu
 * keeps it too. open() reaches the box the way a user does, through the chat screen's add window,
 * and lets queued main-thread work run before assertions.
 */
package com.elvonia.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeImageMessage;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.data.WeSoundMessage;
import com.elvonia.we.data.WeTextMessage;
import com.elvonia.we.otherview.PhotoPickView;
import com.elvonia.we.upyunapi.UpYunUtils;
import com.elvonia.we.util.MediaFileManager;
import com.elvonia.we.util.ServerUtil;

import java.time.Duration;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The favourites box: add from a chat row, show, play/open, delete, fetch and sync from the backend. */
@RunWith(RobolectricTestRunner.class)
public class BaoheActivityTest {
	private TestCouple c;
	private WeApplication app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Every media source reports a 25 ms duration with no preparation delay, so idling the
		// looper 50 ms always runs a clip to its end.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(25, 0));
		c = new TestCouple();
		main = c.startMain(c.he);
		app = main.app;
	}

	@After
	public void tearDown() {
		TestCouple.shutDown();
	}

	/**
	 * GregorianCalendar months are zero-based, hence month - 1; the minute is fixed at 7, so every
	 * time shows as ":07" in the list.
	 */
	private static long at(int month, int day, int hour) {
		return new GregorianCalendar(2023, month - 1, day, hour, 7).getTimeInMillis();
	}

	private WeMessage saved(WeMessage m) {
		app.dbAdapter.addMessage(m);
		return m;
	}

	/**
	 * Writes a 40x30 bitmap into the local media store before saving the message, so the image row
	 * and the photo viewer can load it by name.
	 */
	private WeImageMessage image(String name, long time) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		MediaFileManager.writeBitmap(app, app.me.getWeId(), name, bmp);
		return (WeImageMessage) saved(new WeImageMessage(bmp, name, 1.5, 2.5, 0, time));
	}

	/**
	 * Writes three bytes under the name so the voice file exists locally; the 3 passed to the
	 * message is its length.
	 */
	private WeSoundMessage sound(String name, long time) {
		MediaFileManager.writeMediaFile(app, app.me.getWeId(), name, new byte[] { 1, 2, 3 });
		return (WeSoundMessage) saved(new WeSoundMessage(name, 3, 0, time));
	}

	/** Kept on the server and locally, as the chat row's menu keeps it. */
	private long fav(WeMessage m) {
		// A non-positive id would mean the server refused the favourite, so the helper fails early
		// instead of storing a local row with a bad id.
		long sid = ServerUtil.addFevoriteMsg(app, m);
		assertTrue(sid > 0);
		app.dbAdapter.addFavoriteMessage(m, sid);
		return sid;
	}

	private String serverFrom(long sid) throws Exception {
		// Queries the backend's favourites for this certificate; ID=0 returns the list starting
		// with the newest entry, a real id returns that entry.
		return TestCouple.get("beforechat1_1.aspx?VC=" + c.he.cert + "&ID=" + sid);
	}

	/** Opens the box from the chat screen's add window. */
	private BaoheActivity open() {
		main.findViewById(R.id.main_add_baohe).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		// The intent captured from the chat screen carries whatever extras the box expects, so the
		// box is built from it rather than from a bare intent.
		BaoheActivity a = Robolectric.buildActivity(BaoheActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * Tab labels in the order all, text, voice, image; tests compare the joined string, e.g. "3 1
	 * 1 1".
	 */
	private static String counts(BaoheActivity a) {
		return a.tvListAll.getText() + " " + a.tvListText.getText() + " " + a.tvListSound.getText()
				+ " " + a.tvListImg.getText();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void up(View v) {
		// The box's rows and help overlay react to ACTION_UP alone, so no DOWN event is sent
		// first.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Sends a text from the chat screen and adds its row to the box through the row's menu. */
	private void sendAndAdd(String text, int row) {
		((EditText) main.findViewById(R.id.main_text)).setText(text);
		main.findViewById(R.id.main_send).performClick();
		ShadowLooper.idleMainLooper();
		addFromChat(row);
	}

	private void addFromChat(int row) {
		// Message position row sits at child row + 1, since the chat list has one item ahead of
		// the messages; menu item 3 is the add-to-box entry.
		main.lvMessage.getChildAt(row + 1).findViewById(R.id.messageme).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
	}

	private void removeFromBox(BaoheActivity a, int row) {
		// The confirmation dialog's positive button runs the delete; idling afterwards lets the
		// list and tab counts refresh.
		a.lvMessage.getChildAt(row).findViewById(R.id.baohe_msgtop).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void addFromChatRowOnlyOnce() throws Exception {
		sendAndAdd("我们[emoji001]", 0);
		assertEquals("成功收藏至宝盒", ShadowToast.getTextOfLatestToast());
		WeMessage m = app.dbAdapter.getFavoriteMessages().get(0);
		long sid = app.dbAdapter.getFavoriteServerId(m.id);
		// The server entry records the message's own time and the id the local table stores, so
		// both sides agree on the same favourite.
		assertTrue(serverFrom(0).startsWith("0;" + sid + ";0;" + m.time + ";"));
		// Adding the same chat row again must be refused locally with the "already in the box"
		// toast and leave the server entry untouched.
		addFromChat(0);
		assertEquals("宝盒中已存在该条消息", ShadowToast.getTextOfLatestToast());
		assertTrue(serverFrom(sid).endsWith(";0"));
		assertEquals(1, app.dbAdapter.getFavoriteMessages().size());
	}

	@Test
	public void showsCountsListsByDateAndHelpOnce() throws Exception {
		fav(saved(new WeTextMessage("早", 1, at(3, 5, 9))));
		fav(sound("s1.amr", at(4, 6, 10)));
		fav(image("p1.jpg", at(12, 17, 23)));
		BaoheActivity a = open();
		// One of each type: all counts three, and text, voice and image one each.
		assertEquals("3 1 1 1", counts(a));
		assertEquals(3, a.lvMessage.getChildCount());
		// Rows run newest first, so child 0 is the December image and child 2 the March text.
		View first = a.lvMessage.getChildAt(0), last = a.lvMessage.getChildAt(2);
		assertEquals("2023 12 17 23:07", text(first, R.id.baohe_year) + " " + text(first, R.id.baohe_month)
				+ " " + text(first, R.id.baohe_day) + " " + text(first, R.id.baohe_time));
		assertEquals("03 05", text(last, R.id.baohe_month) + " " + text(last, R.id.baohe_day));
		// The date window shows on the oldest row because it is the only one on its day.
		assertEquals(View.VISIBLE, last.findViewById(R.id.baohe_datewindow).getVisibility());
		assertEquals(app.ta.getName(), text(last, R.id.baohe_name));
		assertEquals("早", text(last, R.id.baohe_msgtext));
		assertEquals(View.VISIBLE, first.findViewById(R.id.baohe_msgimg).getVisibility());
		int[] tabs = { R.id.baohe_listtext, R.id.baohe_listsound, R.id.baohe_listimg, R.id.baohe_listall };
		// showType values for the text, voice, image and all tabs; the all tab is checked last so
		// the list ends unfiltered.
		int[] types = { 0, 1, 2, 4 }, sizes = { 1, 1, 1, 3 };
		for (int i = 0; i < tabs.length; i++) {
			a.findViewById(tabs[i]).performClick();
			assertEquals(types[i], a.adapter.showType);
			assertEquals(sizes[i], a.adapter.getCount());
		}
		View help = a.findViewById(R.id.baohe_help);
		assertEquals(View.VISIBLE, help.getVisibility());
		// Releasing a touch on the help overlay dismisses it, and the choice is remembered: a
		// second box opened afterwards starts with help hidden.
		up(help);
		assertEquals(View.GONE, help.getVisibility());
		a.finish();
		assertEquals(View.GONE, open().findViewById(R.id.baohe_help).getVisibility());
	}

	@Test
	public void playsVoiceAndOpensImage() throws Exception {
		fav(image("p1.jpg", at(3, 5, 9)));
		fav(sound("s1.amr", at(4, 6, 10)));
		BaoheActivity a = open();
		AudioManager am = main.audioMgr;
		// Child 0 is the voice clip, since it is newer than the image.
		View row = a.lvMessage.getChildAt(0);
		up(row.findViewById(R.id.message));
		AnimationDrawable ad = (AnimationDrawable) ((ImageView) row.findViewById(R.id.baohe_sound)).getDrawable();
		assertTrue(a.adapter.playerMessage.isPlaying());
		assertTrue(ad.isRunning());
		// Without ear mode the clip plays on the speaker.
		assertTrue(am.isSpeakerphoneOn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertFalse(a.adapter.playerMessage.isPlaying());
		assertFalse(((AnimationDrawable) ((ImageView) row.findViewById(R.id.baohe_sound)).getDrawable()).isRunning());
		// Ear mode is a setting on the chat screen, and the box reads it from there: the same tap
		// now plays in call mode with the speaker off, and the mode is restored once the 25 ms
		// clip ends.
		main.findViewById(R.id.main_earmode).performClick();
		up(row.findViewById(R.id.message));
		assertTrue(a.adapter.playerMessage.isPlaying());
		assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
		assertFalse(am.isSpeakerphoneOn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());

		up(a.lvMessage.getChildAt(1).findViewById(R.id.message));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoShowActivity.class.getName(), i.getComponent().getClassName());
		// The photo viewer decides what to load from this static pick type, so it must be the
		// image-message type when the row opens it.
		assertEquals(PhotoPickView.PICK_TYPE_IMGMSG, PhotoPickView.pickType);
		PhotoShowActivity show = Robolectric.buildActivity(PhotoShowActivity.class, i).setup().get();
		PhotoPickView view = (PhotoPickView) show.findViewById(R.id.photoshow_photo);
		// The viewer loads its bitmap off the main thread; the width of 40 proves it read the file
		// image() wrote.
		TestCouple.await(() -> view.bmpPhoto != null);
		assertEquals(40, view.bmpPhoto.getWidth());
	}

	@Test
	public void cancelledRemoveKeepsTapsAndStoppingVoiceUndoesEarMode() throws Exception {
		fav(sound("s1.amr", at(4, 6, 10)));
		BaoheActivity a = open();
		View voice = a.lvMessage.getChildAt(0).findViewById(R.id.message);
		voice.performLongClick();
		// Cancelling as the back key does must leave the row's touch handling intact, which the
		// taps below depend on.
		ShadowAlertDialog.getLatestAlertDialog().cancel();// back key
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.main_earmode).performClick();
		up(voice);
		assertTrue(a.adapter.playerMessage.isPlaying());
		assertEquals(AudioManager.MODE_IN_CALL, main.audioMgr.getMode());
		// A second release on a playing clip stops it, and stopping must switch the audio mode
		// back to normal, not only finishing.
		up(voice);
		assertFalse(a.adapter.playerMessage.isPlaying());
		assertEquals(AudioManager.MODE_NORMAL, main.audioMgr.getMode());
	}

	@Test
	public void imageTabSkipsOnlyAMissingFile() throws Exception {
		fav(image("p1.jpg", at(3, 5, 9)));
		fav(image("p2.jpg", at(4, 6, 10)));
		// The second image's file is removed, so the image tab lists only the one that can still
		// be drawn, while both stay favourites.
		MediaFileManager.delete(app, app.me.getWeId(), "p2.jpg");
		BaoheActivity a = open();
		a.findViewById(R.id.baohe_listimg).performClick();
		assertEquals(1, a.adapter.getCount());
	}

	@Test
	public void deletesOnServerThenLocally() throws Exception {
		WeMessage t = saved(new WeTextMessage("晚安", 0, at(3, 5, 9)));
		long keep = fav(t);
		fav(sound("s1.amr", at(4, 6, 10)));
		BaoheActivity a = open();
		// Row 0 is the newer voice clip; once the server delete succeeds it is removed locally
		// too, leaving only the text in every count.
		removeFromBox(a, 0);
		assertEquals("1 1 0 0", counts(a));
		assertEquals(1, a.adapter.getCount());
		assertEquals(1, app.dbAdapter.getFavoriteMessages().size());
		assertEquals(keep, app.dbAdapter.getFavoriteServerId(t.id));
		// The server's newest entry is now the kept text, so the deleted voice entry is gone from
		// its list.
		assertTrue(serverFrom(0).startsWith("0;" + keep + ";"));
		assertTrue(serverFrom(keep).endsWith(";0"));
	}

	@Test
	public void unknownCertificateRefusesAddAndDelete() throws Exception {
		// The first add succeeds under the valid certificate, so there is one favourite to try
		// deleting later.
		sendAndAdd("在吗", 0);
		// Kept in the preferences too: XmppTool's reconnection reloads the profile from them.
		app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE).edit()
				.putString(app.me.getWeId() + "vc", "0000").commit();
		// With an unknown certificate the server refuses both calls; the box shows the network
		// toast and leaves local rows and counts unchanged.
		app.me.setCertificate("0000");
		sendAndAdd("好", 1);
		assertEquals("温馨提示：未能成功收藏，请检查网络环境", ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.dbAdapter.getFavoriteMessages().size());
		BaoheActivity a = open();
		removeFromBox(a, 0);
		assertEquals("温馨提示：未能删除收藏，请检查网络环境", ShadowToast.getTextOfLatestToast());
		assertEquals("1 1 0 0", counts(a));
		assertEquals(1, app.dbAdapter.getFavoriteMessages().size());
	}

	/** Three favourites only on the server: image and voice files live in the file store. */
	private long[] onServerOnly() throws Exception {
		String weId = app.me.getWeId();
		WeMessage t = saved(new WeTextMessage("想你", 1, at(3, 5, 9)));
		WeImageMessage p = image("p1.jpg", at(4, 6, 10));
		WeSoundMessage s = sound("s1.amr", at(5, 7, 11));
		for (String name : new String[] { "p1.jpg", "s1.amr" }) {
			assertTrue(UpYunUtils.uploadFile(MediaFileManager.readMediaFile(app, weId, name).getPath(),
					"/" + weId + "/" + name));
			MediaFileManager.delete(app, weId, name);
		}
		long[] ids = { t.id, p.id, s.id };
		for (WeMessage m : new WeMessage[] { t, p, s })
			assertTrue(ServerUtil.addFevoriteMsg(app, m) > 0);
		return ids;
	}

	/**
	 * Fetching must store each message's server id, bring back exactly three favourites and
	 * download both media files into the local store.
	 */
	private void assertFetched(long[] ids) {
		for (long id : ids)
			assertTrue(app.dbAdapter.getFavoriteServerId(id) > 0);
		assertEquals(3, app.dbAdapter.getFavoriteMessages().size());
		assertNotNull(MediaFileManager.readMediaFile(app, app.me.getWeId(), "p1.jpg"));
		assertNotNull(MediaFileManager.readMediaFile(app, app.me.getWeId(), "s1.amr"));
	}

	@Test
	public void emptyBoxFetchesFromServer() throws Exception {
		long[] ids = onServerOnly();
		BaoheActivity a = open();
		// The fetch runs in the background after the empty box opens; the all count leaving "0"
		// marks it done.
		TestCouple.await(() -> !counts(a).startsWith("0"));
		assertEquals("3 1 1 1", counts(a));
		assertEquals(3, a.lvMessage.getChildCount());
		assertFetched(ids);
	}

	@Test
	public void settingsSyncReplacesLocalBox() throws Exception {
		long[] ids = onServerOnly();
		// A local-only favourite with server id 999 must vanish, because the settings sync
		// replaces the local box with the server's list rather than merging.
		WeMessage stale = saved(new WeTextMessage("旧", 0, at(1, 1, 1)));
		app.dbAdapter.addFavoriteMessage(stale, 999);
		// Detail type 3 is the settings page that holds the sync-favourites button; the page
		// finishes itself when the sync ends.
		SetupDetailActivity s = Robolectric.buildActivity(SetupDetailActivity.class,
				new Intent(main, SetupDetailActivity.class).putExtra("type", 3)).setup().get();
		s.findViewById(R.id.setup_getfavorites).performClick();
		TestCouple.await(s::isFinishing);
		assertEquals("同步宝盒信息完成", ShadowToast.getTextOfLatestToast());
		assertFalse(app.dbAdapter.isFavorited(stale.id));
		assertFetched(ids);
	}

	@Test
	public void emptyEverywhereKeepsHelpAndTellsSettings() throws Exception {
		// With the help flag set and nothing stored on the server, the box keeps its help overlay
		// and both stay empty.
		app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE).edit()
				.putBoolean(app.me.getWeId() + "help_baohe", true).commit();
		BaoheActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.baohe_help).getVisibility());
		// The sleep gives any background fetch time to answer before the empty counts are checked.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals("0 0 0 0", counts(a));
		assertEquals(0, a.adapter.getCount());
		SetupDetailActivity s = Robolectric.buildActivity(SetupDetailActivity.class,
				new Intent(main, SetupDetailActivity.class).putExtra("type", 3)).setup().get();
		s.findViewById(R.id.setup_getfavorites).performClick();
		TestCouple.await(s::isFinishing);
		// Syncing with nothing on the server ends with the "no favourites yet" toast instead of
		// the completion toast.
		assertEquals("您尚未收藏消息至宝盒中", ShadowToast.getTextOfLatestToast());
	}
}
