/*
 * Runs both registration steps, the photo picker and the terms viewer against the test backend
 * reached through TestCouple. Each test checks the local outcome (toasts, shared preferences,
 * started intents and the static RegisterActivity2.bmpPhoto) and, for a full registration, the
 * server side: the uploaded face, the account's vCard read over XMPP, and the address check. Step
 * two reads the address and password from RegisterActivity1's static fields, so step one has to be
 * built first. Server answers arrive asynchronously and are waited for with TestCouple.await, and
 * tearDown shuts the couple down after every test.
 */
package com.elvonia.we.activity;

import static com.elvonia.we.TestCouple.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvonia.we.R;
import com.elvonia.we.TestCouple;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.upyunapi.UpYunUtils;
import com.elvonia.we.util.PasswdEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	@After
	public void tearDown() {
		TestCouple.shutDown();
	}

	static String email() {
		// Eight characters of a random UUID give each run a fresh address, so registrations never
		// collide with earlier runs on the same server.
		return UUID.randomUUID().toString().substring(0, 8) + "@test.example";
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Fills step one and presses go; the caller checks whatever follows, a toast or a started
	 * activity.
	 */
	private RegisterActivity1 step1(String email, String passwd, boolean agree) {
		RegisterActivity1 a = Robolectric.buildActivity(RegisterActivity1.class).setup().get();
		type(a, R.id.reg1_email, email);
		type(a, R.id.reg1_passwd, passwd);
		((CheckBox) a.findViewById(R.id.reg1_checkbox)).setChecked(agree);
		a.findViewById(R.id.reg1_go).performClick();
		return a;
	}

	@Test
	public void registerWithCameraFaceOpensPairing() throws Exception {
		String email = email();
		RegisterActivity1 a1 = step1(email, "secret1", true);
		// Step two starts only after the server has answered the address check, so its intent is
		// awaited.
		Intent i = await(() -> shadowOf(a1).getNextStartedActivity());
		RegisterActivity2 a2 = Robolectric.buildActivity(RegisterActivity2.class, i).setup().get();
		type(a2, R.id.reg2_name, "小明");
		a2.findViewById(R.id.reg2_sexm).performClick();
		a2.findViewById(R.id.reg2_face).performClick();
		// Item 1 of the face dialog is the camera; the camera intent is taken and answered with a
		// 300x200 thumbnail in the data extra.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(a2).getNextStartedActivity();
		shadowOf(a2).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data",
				Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
		// The thumbnail goes to the picker, which crops it to 160 px and writes bmpPhoto; the
		// picker's own result is then handed back to step two.
		Intent pick = shadowOf(a2).getNextStartedActivity();
		assertEquals(PhotoPickActivity.class.getName(), pick.getComponent().getClassName());
		PhotoPickActivity p = Robolectric.buildActivity(PhotoPickActivity.class, pick).setup().get();
		p.findViewById(R.id.photoclip_use).performClick();
		assertEquals(160, RegisterActivity2.bmpPhoto.getWidth());
		shadowOf(a2).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());

		// Registering uploads the face and ends on MatchActivity, which is awaited.
		a2.findViewById(R.id.reg2_btn).performClick();
		Intent match = await(() -> shadowOf(a2).getNextStartedActivity());
		assertEquals(MatchActivity.class.getName(), match.getComponent().getClassName());
		WeApplication app = (WeApplication) a2.getApplication();
		String weId = app.me.getWeId();
		SharedPreferences sp = app.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
		// The new id is stored as the login, the password is stored encoded and decodes back to
		// the typed one, and the account is not yet matched.
		assertEquals(weId, sp.getString("loginid", null));
		assertEquals("secret1", PasswdEncoder.decodeLoginPwd(sp.getString("passwd", null)));
		assertFalse(sp.getBoolean("matched", true));
		assertEquals("小明", sp.getString(weId + "name", null));
		// The uploaded face is checked by its decoded width, which matches the 160 px crop.
		byte[] face = UpYunUtils.downloadFile(weId + "/face.jpg");
		assertEquals(160, BitmapFactory.decodeByteArray(face, 0, face.length).getWidth());

		// Logs in as the new account to read the vCard that registration filled.
		TestCouple.Account me = new TestCouple.Account();
		me.weId = weId;
		XMPPConnection con = TestCouple.session(me);
		VCard card = new VCard();
		card.load(con);
		con.disconnect();
		assertEquals(email, card.getField("email"));
		assertEquals("男", card.getField("gender"));
		assertEquals(app.me.getCertificate(), card.getField("VC"));
		// the pending registration was dropped and the account kept: the address is now taken
		assertEquals("1", await(() -> TestCouple.get("checkmail.aspx?EM=" + email)
				.equals("1") ? "1" : null));
	}

	@Test
	public void step1RefusesEachFaultAndOpensTerms() throws Exception {
		// Each faulty step shows its own toast: terms not accepted, a malformed address, a
		// five-character password, and an address already registered on the server.
		step1(email(), "secret1", false);
		assertEquals("请详阅协议并选中【已阅读并同意】", ShadowToast.getTextOfLatestToast());
		step1("abc@", "secret1", true);
		assertEquals("温馨提示：请检查邮箱格式", ShadowToast.getTextOfLatestToast());
		step1(email(), "12345", true);
		assertEquals("温馨提示：密码长度须大于6位", ShadowToast.getTextOfLatestToast());
		// A real registration makes this address taken, so the refusal comes from the server check
		// and is awaited.
		String taken = TestCouple.register("甲", '男').email;
		RegisterActivity1 a = step1(taken, "secret1", true);
		assertEquals("温馨提示：该邮箱已被注册", await(() -> ShadowToast.getTextOfLatestToast()
				.contains("已被注册") ? ShadowToast.getTextOfLatestToast() : null));
		// A refused step starts no next screen.
		assertNull(shadowOf(a).getNextStartedActivity());

		// The terms link opens the viewer, whose WebView loads a fixed page.
		a.findViewById(R.id.reg1_viewclause).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewClauseActivity.class.getName(), i.getComponent().getClassName());
		ViewClauseActivity v = Robolectric.buildActivity(ViewClauseActivity.class, i).setup().get();
		assertEquals("http://www.company.example/sm.htm",
				shadowOf((WebView) v.findViewById(R.id.viewclause_webview)).getLastLoadedUrl());
	}

	@Test
	public void emailSuggestionsFollowTheTypedAddress() {
		RegisterActivity1 a = Robolectric.buildActivity(RegisterActivity1.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.reg1_list);
		// The field is focused first, as it is when the user types into it.
		RegisterActivity1.etEmail.requestFocus();
		// Without an @ every suffix is offered, 7 in all; after "bob@s" only the 2 domains
		// starting with s remain, with sina first and sohu second.
		type(a, R.id.reg1_email, "bob");
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(7, lv.getAdapter().getCount());
		assertEquals("bob@qq.com", lv.getAdapter().getItem(0));
		type(a, R.id.reg1_email, "bob@s");
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("bob@sohu.com", lv.getAdapter().getItem(1));
		// populateItems lays out the rows so that performItemClick has a row to click.
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(0);
		// Clicking a suggestion copies it into the field and hides the list; the clear button also
		// empties the field and hides the list.
		assertEquals("bob@sina.com", RegisterActivity1.etEmail.getText().toString());
		assertEquals(View.GONE, lv.getVisibility());
		type(a, R.id.reg1_email, "bob");
		a.findViewById(R.id.reg1_clear).performClick();
		assertEquals("", RegisterActivity1.etEmail.getText().toString());
		assertEquals(View.GONE, lv.getVisibility());
	}

	@Test
	public void step2RefusesNameAndGenderAndTakenAddress() throws Exception {
		String taken = TestCouple.register("乙", '女').email;
		// Step one is built only so that its static fields exist; step two takes the address and
		// password from them.
		Robolectric.buildActivity(RegisterActivity1.class).setup();
		RegisterActivity1.etEmail.setText(taken);
		RegisterActivity1.etPasswd.setText("secret1");
		RegisterActivity2 a = Robolectric.buildActivity(RegisterActivity2.class).setup().get();
		// Each press with a fault left shows one toast, in this order: missing name, a name with
		// an illegal character, missing gender, and finally the server refusing the taken address.
		a.findViewById(R.id.reg2_btn).performClick();
		assertEquals("温馨提示：请填写昵称", ShadowToast.getTextOfLatestToast());
		type(a, R.id.reg2_name, "a;b");
		a.findViewById(R.id.reg2_btn).performClick();
		assertEquals("温馨提示：昵称有非法字符", ShadowToast.getTextOfLatestToast());
		type(a, R.id.reg2_name, "乙");
		a.findViewById(R.id.reg2_btn).performClick();
		assertEquals("温馨提示：请选择性别", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.reg2_sexf).performClick();
		a.findViewById(R.id.reg2_btn).performClick();
		assertEquals("温馨提示：该邮箱已被注册", await(() -> ShadowToast.getTextOfLatestToast()
				.contains("已被注册") ? ShadowToast.getTextOfLatestToast() : null));
		// After the refusal no id is assigned and no screen is started.
		assertNull(((WeApplication) a.getApplication()).me.getWeId());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void galleryPhotoIsReadSmallerAndCropped() throws Exception {
		// A 1000x1700 JPEG on disk; the fake cursor hands its path to the activity.
		File f = new File(System.getProperty("java.io.tmpdir"), "we-gallery.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(1000, 1700, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		Uri uri = Uri.parse("content://we.test/1");
		RegisterActivity2 a = Robolectric.buildActivity(RegisterActivity2.class).setup().get();
		// Every column lookup maps to column 0, and that column holds the file path, so the
		// activity reads the gallery image by path.
		shadowOf(a.getContentResolver()).setCursor(uri, new BaseCursor() {
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			public boolean moveToFirst() {
				return true;
			}

			public String getString(int column) {
				return f.getPath();
			}
		});
		a.findViewById(R.id.reg2_face).performClick();
		// Item 0 is the gallery, which opens a chooser and is answered with the content URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		// A non-null intent shows the picker was started with the photo.
		assertNotNull(shadowOf(a).getNextStartedActivity());
		// 1700 / 800 = 2: read at half size
		assertEquals(500, RegisterActivity2.bmpPhoto.getWidth());
		assertEquals(850, RegisterActivity2.bmpPhoto.getHeight());
		RegisterActivity2.bmpPhoto = null;
	}

	/** A picked image that is only content, as document pickers give it: JPEG bytes of the size. */
	static Uri document(Activity a, int width, int height) {
		// An in-memory JPEG registered as the URI's stream: there is no cursor path here, so the
		// activity has to read through the content resolver.
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpg);
		Uri uri = Uri.parse("content://we.test/document");
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpg.toByteArray()));
		return uri;
	}

	/** A camera that saves the photo to the file it was given and answers with an empty intent. */
	static void shoot(Activity a, String name, int width, int height) throws Exception {
		// The camera is given a file in the we folder under the public DCIM directory. The JPEG is
		// written there before the result arrives, and the photo is then read from the file
		// because the intent carries no data.
		File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "we/" + name);
		shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Picks the camera item, then answers the camera intent with an empty result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
	}

	@Test
	public void documentAndCameraFileAreReadWithoutPathOrThumbnail() throws Exception {
		RegisterActivity2 a = Robolectric.buildActivity(RegisterActivity2.class).setup().get();
		// The document is 300x200 and the camera shot is 240x400; the widths in bmpPhoto show
		// which source was read.
		Uri uri = document(a, 300, 200);
		a.findViewById(R.id.reg2_face).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		assertNotNull(shadowOf(a).getNextStartedActivity());
		assertEquals(300, RegisterActivity2.bmpPhoto.getWidth());
		a.findViewById(R.id.reg2_face).performClick();
		shoot(a, "face.jpg", 240, 400);
		assertNotNull(shadowOf(a).getNextStartedActivity());
		assertEquals(240, RegisterActivity2.bmpPhoto.getWidth());
		RegisterActivity2.bmpPhoto = null;
	}
}
