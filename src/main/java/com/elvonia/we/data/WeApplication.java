/*
 * Holds the app-wide state: the user's and the partner's profiles (`me`, `ta`), the message
 * database, the list of open activities, screen-derived sizes and the map manager. `onCreate`
 * takes display metrics from resources, and `init` later replaces them with the window's metrics,
 * each time recomputing sizes through `setSizes`. `saveSharedPreferences` and `reload` are inverse
 * mappings between the two profiles and per-account preference keys. The `load` methods download
 * images from file storage, cache them locally through `MediaFileManager`, and record the image
 * name in preferences, while `reload` reads those cached files back.
 */
package com.elvonia.we.data;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.baidu.mapapi.BMapManager;
import com.elvonia.we.R;
import com.elvonia.we.upyunapi.UpYunUtils;
import com.elvonia.we.util.MediaFileManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 全局数据：双方信息、数据库、打开的Activity、屏幕参数
 */
public class WeApplication extends Application {
	/**
	 * `init` replaces these with fresh objects once they have been set to null; `reload` and the
	 * `load` methods fill them in place.
	 */
	public Me me = new Me();
	public Ta ta = new Ta();
	/**
	 * Created and opened by `WeService.onCreate` when it is still null, then shared for the whole
	 * process.
	 */
	public WeDatabaseAdapter dbAdapter;
	/**
	 * `WeService` scans this list for the `MainActivity` it posts handler messages to.
	 */
	public ArrayList<Activity> activitys = new ArrayList<Activity>();
	/**
	 * Name of the preferences file that `WeService` and the tests open for all stored settings.
	 */
	public String sharedPreferName = "we";
	/**
	 * Filled from resources in `onCreate` and overwritten with the window's metrics in `init`;
	 * every size in `setSizes` derives from it.
	 */
	public DisplayMetrics dm = new DisplayMetrics();
	public int faceLength;// 头像边长
	public int bmpMessageLength;// 图片消息最长边
	public int ourPhotoWidth, ourPhotoHeight;// 合照大小
	public BMapManager mBMapMan;

	@Override
	public void onCreate() {
		super.onCreate();
		mBMapMan = new BMapManager(this);
		dm.setTo(getResources().getDisplayMetrics());
		setSizes();
	}

	/**
	 * 按屏幕计算各尺寸（以hdpi为准：头像75，图片消息150）；退出登录后重新建立双方信息
	 */
	public void init(Activity activity) {
		if (me == null)
			me = new Me();
		if (ta == null)
			ta = new Ta();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		setSizes();
	}

	private void setSizes() {
		// hdpi density 1.5 is the baseline: at density 2.0 the face is 75*2/1.5 = 100 px and an
		// image message 150*2/1.5 = 200 px; at 1.5 they stay 75 and 150.
		faceLength = Math.round(75 * dm.density / 1.5f);
		bmpMessageLength = Math.round(150 * dm.density / 1.5f);
		ourPhotoWidth = dm.widthPixels;
		// The shared photo spans the screen width at a 2:1 ratio, e.g. 1080 px wide gives 540 px
		// high.
		ourPhotoHeight = Math.round(dm.widthPixels / 2f);
	}

	/**
	 * 保存双方信息（键以自己的weId开头）并提交
	 */
	public void saveSharedPreferences(Editor editor) {
		// Every key is prefixed with the own weId, so several accounts on one device keep separate
		// values, e.g. weId "123" writes "123name".
		String weId = me.getWeId();
		editor.putString(weId + "vc", me.getCertificate());
		editor.putString(weId + "email", me.getEmail());
		// Gender is stored as a boolean that is true only for '男'; `reload` maps it back to '男' or
		// '女'.
		editor.putBoolean(weId + "gender", me.getGender() == '男');
		editor.putString(weId + "name", me.getName());
		editor.putString(weId + "showlove", me.getShowLove());
		editor.putString(weId + "tatel", ta.getTel());
		editor.putString(weId + "taname", ta.getName());
		editor.putBoolean(weId + "tagender", ta.getGender() == '男');
		editor.putString(weId + "taweid", ta.getWeId());
		// This key has no weId prefix; it is true only when the match code is 100, and `reload`
		// restores it as 100 or 0.
		editor.putBoolean("matched", ta.getMatchCode() == 100);
		editor.commit();
	}

	/**
	 * 从保存的信息和本地图片恢复双方信息
	 */
	public void reload(SharedPreferences sp) {
		// The login id is read first because every other key is built from it.
		String weId = sp.getString("loginid", "");
		me.setWeId(weId);
		me.setCertificate(sp.getString(weId + "vc", ""));
		me.setEmail(sp.getString(weId + "email", ""));
		// Missing keys default to me being '男' and ta being '女'.
		me.setGender(sp.getBoolean(weId + "gender", true) ? '男' : '女');
		me.setName(sp.getString(weId + "name", ""));
		me.setShowLove(sp.getString(weId + "showlove", ""));
		ta.setTel(sp.getString(weId + "tatel", "0"));
		ta.setName(sp.getString(weId + "taname", ""));
		ta.setGender(sp.getBoolean(weId + "tagender", false) ? '男' : '女');
		ta.setWeId(sp.getString(weId + "taweid", "0"));
		ta.setMatchCode(sp.getBoolean("matched", false) ? 100 : 0);
		// Images come from the local cache files that the `load` methods write under the own weId,
		// falling back to bundled defaults.
		me.setFace(readBitmap("face.jpg", R.drawable.face_default), this);
		ta.setFace(readBitmap("taface.jpg", R.drawable.face_default), this);
		me.setOurPhoto(readBitmap("ourphoto.jpg", R.drawable.ourphoto_default), this);
	}

	private Bitmap readBitmap(String localName, int defaultId) {
		// A missing or unreadable local file yields the decoded default drawable instead of null.
		Bitmap bmp = MediaFileManager.readBitmap(this, me.getWeId(), localName);
		return bmp != null ? bmp : BitmapFactory.decodeResource(getResources(), defaultId);
	}

	/**
	 * 从文件存储下载图片存为本地localName；存储中没有时用默认图片
	 */
	private Bitmap loadBitmap(String remotePath, String localName, int defaultId) throws IOException {
		// Network failures propagate as `IOException` before anything is decoded, written or
		// changed.
		byte[] data = UpYunUtils.downloadFile(remotePath);
		Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		// Content that is absent or undecodable returns the default without writing it, so any
		// previously cached local file stays as it is.
		if (bmp == null)
			return BitmapFactory.decodeResource(getResources(), defaultId);
		MediaFileManager.writeBitmap(this, me.getWeId(), localName, bmp);
		return bmp;
	}

	/**
	 * Downloads from the own storage folder, e.g. name "abc" gives "123/abc.jpg", caches it as
	 * `face.jpg`, and records the name under weId+"face".
	 */
	public void loadMyFace(String name, SharedPreferences sp) throws IOException {
		me.setFace(loadBitmap(me.getWeId() + "/" + name + ".jpg", "face.jpg", R.drawable.face_default), this);
		sp.edit().putString(me.getWeId() + "face", name).commit();
	}

	public void loadTaFace(String name, SharedPreferences sp) throws IOException {
		// Reads from the partner's storage folder but caches locally as `taface.jpg` under the own
		// weId, with the name key also prefixed by the own weId.
		ta.setFace(loadBitmap(ta.getWeId() + "/" + name + ".jpg", "taface.jpg", R.drawable.face_default), this);
		sp.edit().putString(me.getWeId() + "taface", name).commit();
	}

	/**
	 * 合照在男方的目录下
	 */
	public void loadOurPhoto(String name, SharedPreferences sp) throws IOException {
		String weId = me.getGender() == '男' ? me.getWeId() : ta.getWeId();
		me.setOurPhoto(loadBitmap(weId + "/" + name + ".jpg", "ourphoto.jpg", R.drawable.ourphoto_default), this);
		sp.edit().putString(me.getWeId() + "ourphoto", name).commit();
	}
}
