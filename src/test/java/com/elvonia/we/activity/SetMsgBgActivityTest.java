/*
 * Covers the chat background picker. Choices 1 to 6 map to TILES indexes 0 to 5. Clicking a fixed
 * tile stores its number in main.bgIndex and under the account's weId + "bgIndex" preference, and
 * marks it by showing the second child of the tile's parent. Tile 3 instead offers a picture
 * source, whose picture goes through PhotoPickActivity and is saved as msgbg.jpg before choice 3
 * is kept. chatBackground builds a fresh MainActivity to see what a newly opened chat would show.
 */
package com.elvonia.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.otherview.PhotoPickView;
import com.elvonia.we.util.MediaFileManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetMsgBgActivityTest {
	private static final int[] TILES = { R.id.setup_setbg_bg1, R.id.setup_setbg_bg2, R.id.setup_setbg_bg3,
			R.id.setup_setbg_bg4, R.id.setup_setbg_bg5, R.id.setup_setbg_bg6 };
	private TestCouple c;
	private MainActivity main;
	private SharedPreferences sp;
	private SetMsgBgActivity a;

	@Before
	public void setUp() throws Exception {
		c = new TestCouple();
		main = c.startMain(c.he);
		sp = main.getSharedPreferences(main.app.sharedPreferName, Context.MODE_PRIVATE);
		a = Robolectric.buildActivity(SetMsgBgActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		TestCouple.shutDown();
	}

	/** Asserts that only the given choice (1-6) carries the mark, and that it is kept for this account. */
	private void chosen(Activity a, int n) {
		for (int i = 0; i < 6; i++)
			assertEquals(i + 1 == n ? View.VISIBLE : View.GONE,
					((ViewGroup) a.findViewById(TILES[i]).getParent()).getChildAt(1).getVisibility());
		assertEquals(n, main.bgIndex);
		assertEquals(n, sp.getInt(c.he.weId + "bgIndex", 0));
	}

	/** The background a chat screen opened now shows. */
	private static Object chatBackground() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		return m.findViewById(R.id.main_listlayout).getBackground();
	}

	@Test
	public void fiveFixedChoicesAreKeptPerAccountAndShownInChat() {
		// Choice 3 is left out because that tile opens the own-picture flow instead of choosing at
		// once.
		for (int n : new int[] { 2, 4, 5, 6, 1 }) {
			a.findViewById(TILES[n - 1]).performClick();
			chosen(a, n);
			assertEquals("聊天背景已设置，请返回主界面查看", ShadowToast.getTextOfLatestToast());
		}
		a.findViewById(TILES[5]).performClick();
		// Choice 6 appears in chat as a plain colour drawable.
		assertEquals(0xFFF8D8D8, ((ColorDrawable) chatBackground()).getColor());
		// The key is prefixed with the signed-in weId, so the partner account gets no stored
		// choice.
		assertFalse(sp.contains(c.she.weId + "bgIndex"));
		// A freshly built picker reads the stored choice back and marks it.
		chosen(Robolectric.buildActivity(SetMsgBgActivity.class).setup().get(), 6);
	}

	@Test
	public void ownImageIsCroppedThroughPhotoPickAndShownInChat() throws Exception {
		// Writes a 240x400 JPEG where the camera route reads its shot, because the camera result
		// below carries no data.
		File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "we/msgbg.jpg");
		shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		a.findViewById(R.id.setup_setbg_bg3).performClick();
		// Until a picture is used, the choice stays at the last stored one.
		assertEquals(1, main.bgIndex);
		// Item 1 is the camera; its result is fed back as RESULT_OK with a null intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoPickView.PICK_TYPE_MSGBG, PhotoPickView.pickType);
		PhotoPickActivity p = Robolectric.buildActivity(PhotoPickActivity.class, pick).setup().get();
		p.findViewById(R.id.photoclip_use).performClick();
		ShadowLooper.idleMainLooper();
		// Hands PhotoPickActivity's own result code and intent back to the picker, as a real
		// activity result would.
		shadowOf(a).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		chosen(a, 3);
		assertNotNull(MediaFileManager.readBitmap(a, c.he.weId, "msgbg.jpg"));
		assertTrue(chatBackground() instanceof BitmapDrawable);
	}

	@Test
	public void documentAndCameraFileAreReadWithoutPathOrThumbnail() throws Exception {
		// The document route is fed a 300x200 picture's URI through item 0.
		Uri uri = RegisterActivityTest.document(a, 300, 200);
		a.findViewById(R.id.setup_setbg_bg3).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		assertNotNull(shadowOf(a).getNextStartedActivity());
		// The picture read from the URI is kept in the static bmpMsgBg at full width, not as a
		// thumbnail.
		assertEquals(300, SetMsgBgActivity.bmpMsgBg.getWidth());
		a.findViewById(R.id.setup_setbg_bg3).performClick();
		// The camera route with a 240x400 file yields a 240-wide bitmap the same way.
		RegisterActivityTest.shoot(a, "msgbg.jpg", 240, 400);
		assertNotNull(shadowOf(a).getNextStartedActivity());
		assertEquals(240, SetMsgBgActivity.bmpMsgBg.getWidth());
	}
}
