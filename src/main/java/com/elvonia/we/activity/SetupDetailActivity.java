/*
 * Builds one of six settings pages in a single activity, chosen by the integer "type" extra read
 * in onCreate, which picks the layout and wires the views to this class's touch, click, long-click
 * and gallery listeners. Touch handling only swaps pressed and released images, while onClick and
 * onLongClick do the work: saving profile fields to the XMPP vCard and shared preferences,
 * changing the account password, toggling WeService flags and broadcast receivers, syncing
 * favorites, checking for and downloading a new version, and recording and sending spoken
 * feedback. Worker threads report back through the static MyHandler, which holds the activity only
 * weakly. The face change runs as a chain of activity results: request 0 or 1 obtains a bitmap,
 * and request 3 uploads it.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AmrInputStream;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeGalleryAdapter;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.data.WeVersion;
import com.elvonia.we.otherview.BatteryInfoReceiver;
import com.elvonia.we.otherview.PhotoPickView;
import com.elvonia.we.otherview.TimeTickReceiver;
import com.elvonia.we.otherview.WeGallery;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.upyunapi.UpYunUtils;
import com.elvonia.we.util.MediaFileManager;
import com.elvonia.we.util.PasswdEncoder;
import com.elvonia.we.util.ServerUtil;
import com.elvonia.we.xmpputil.XmppTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

/**
 * 设置第二级页面
 */
public class SetupDetailActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener, DialogInterface.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * Created in onCreate on the main thread before any worker can post to it; the recording,
	 * favorite sync and version download threads send their progress here, so their UI changes run
	 * on the main thread.
	 */
	public MyHandler handler;
	// 线程消息
	private static final int HANDLER_MSG_RECORDTIME = 0;// 录音时长
	private static final int HANDLER_MSG_STOPRECORD = 1;// 录音达到上限
	private static final int HANDLER_MSG_RECORDTIMECOUNT = 2;// 录音时长倒计时
	/**
	 * Sent by the favorite sync thread; arg1 is 0 when at least one favorite was fetched and 1
	 * when the server returned none, and in both cases the handler finishes the page.
	 */
	private static final int HANDLER_MSG_FINISHUPDATE = 3;
	/**
	 * Posted when the user accepts a newer version, only to show a toast while the download thread
	 * runs.
	 */
	private static final int HANDLER_MSG_UPDATINGNEWVERSION = 4;

	/**
	 * Taken from the running WeService in onCreate; its weService fields hold the runService, mute
	 * and vibrate flags that the type 3 page toggles.
	 */
	private MainActivity mainActivity;
	private WeApplication app;
	/**
	 * Most keys are the current user's WeId followed by a suffix, e.g. WeId 123 gives the key
	 * 123timetick, so each account keeps its own settings in this one file.
	 */
	private SharedPreferences sp;

	/**
	 * Any other value makes onCreate return right after reading it, before a layout or the back
	 * button is set up.
	 */
	private int type;// 1=个人信息设置,2=屏幕锁定设置,3=信息提醒设置,4=帮助中心设置,5=通用设置,6=意见反馈

	// type 1
	private ImageView ivFace;
	private EditText etNickName, etShowLove;
	private TextView tvWeId, tvEmail;
	private TextView tvOk, tvClose;

	/**
	 * Second tab of the type 1 page: only the phone field can be edited there; the other views
	 * just show app.ta's stored values.
	 */
	private ImageView ivFace1;
	private TextView tvNickName1, tvShowLove1, tvWeId1;
	private EditText etTel1;
	private TextView tvOk1;

	// type 2
	private TextView tvOpen, tvModi;
	private EditText etNewPwd1, etNewPwd2;

	// type 3
	private ImageView ivReceiveMsg, ivTimeTick, ivBatteryTick, ivMute,
			ivVibrate;
	private RelativeLayout layoutSetMsgBg;
	private TextView tvGetFavorites;

	// type 4
	private WeGallery gallery;
	/**
	 * Indicator dots under the help gallery; onItemSelected lights the one at the selected
	 * position.
	 */
	public ImageView ivPoint0, ivPoint1, ivPoint2, ivPoint3;

	// type 5
	private TextView tvCheckVersion, tvShare, tvOpenWeb;

	/**
	 * Shown by the version check task's onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog progress;
	/**
	 * Written by the version check's background step and read on the main thread by onPostExecute
	 * to fill the update dialog.
	 */
	private WeVersion version;

	// type 6
	private ImageView ivRecord,ivSend;
	private EditText etContent;
	/**
	 * Created once per type 6 page and reused for every recording; onDestroy sets it to null,
	 * which the recording thread checks to decide whether it must release the recorder itself and
	 * whether to keep its output.
	 */
	private AudioRecord audioRecord;
	private TextView tvRecordTime, tvRecordTimeCount;
	private TableLayout tlRecordContent;
	private MediaPlayer playerMessage, playerSoundEnd;
	/**
	 * Raw PCM temp file named tmp; it is deleted after conversion to AMR, and playSound treats a
	 * non-null but missing file as the sign that a conversion has finished.
	 */
	private File wavFile;

	/**
	 * Minimum AudioRecord buffer for 8 kHz mono 16-bit PCM; also the size of every read in the
	 * recording loop.
	 */
	private int bufferSize;
	/**
	 * Holds the start time in milliseconds while recording; after the loop ends it is replaced by
	 * the elapsed duration.
	 */
	private long timeLength;
	/**
	 * Pixels the seconds label moves right per recorded second; derived at the end of onCreate
	 * case 6.
	 */
	private int stepLen;
	/**
	 * Set by a long press on the record button and cleared by lifting the finger, the 60-second
	 * limit or onDestroy; the recording thread loops while it is true.
	 */
	private boolean isRecording = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (WeApplication) this.getApplication();
		// Registered in app.activitys so the application can reach every open activity; onDestroy
		// removes it again.
		app.activitys.add(this);

		sp = this.getSharedPreferences(app.sharedPreferName, MODE_PRIVATE);

		mainActivity = WeService.service.mainActivity;
		// Made before the switch so it exists for any thread started from whichever page is built.
		handler = new MyHandler(this);

		Intent intent = this.getIntent();
		type = intent.getIntExtra("type", 0);
		switch (type) {
		case 1:
			this.setContentView(R.layout.activity_setup1);
			ivFace = (ImageView) this.findViewById(R.id.setup_face);
			ivFace.setImageBitmap(app.me.getFace());
			ivFace.setOnClickListener(this);
			etNickName = (EditText) this.findViewById(R.id.setup_nickname);
			etNickName.setText(app.me.getName());
			etShowLove = (EditText) this.findViewById(R.id.setup_show_love);
			etShowLove.setText(app.me.getShowLove());
			// Drops a trailing newline as soon as it is typed, so Enter cannot end the text with a
			// line break; a newline inserted in the middle of the text stays.
			etShowLove.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 0
							&& s.charAt(s.length() - 1) == ('\n')) {
						s.delete(s.length() - 1, s.length());
					}
				}
			});
			tvWeId = (TextView) this.findViewById(R.id.setup_weid);
			tvWeId.setText(app.me.getWeId());
			tvEmail = (TextView) this.findViewById(R.id.setup_email);
			tvEmail.setText(app.me.getEmail());
			tvOk = (TextView) this.findViewById(R.id.setup_ok);
			tvOk.setOnTouchListener(this);
			tvOk.setOnClickListener(this);

			ivFace1 = (ImageView) this.findViewById(R.id.setup_face1);
			ivFace1.setImageBitmap(app.ta.getFace());
			tvNickName1 = (TextView) this.findViewById(R.id.setup_nickname1);
			tvNickName1.setText(app.ta.getName());
			etTel1 = (EditText) this.findViewById(R.id.setup_tel1);
			etTel1.setText(app.ta.getTel());
			tvShowLove1 = (TextView) this.findViewById(R.id.setup_show_love1);
			tvShowLove1.setText(app.ta.getShowLove());
			tvWeId1 = (TextView) this.findViewById(R.id.setup_weid1);
			tvWeId1.setText(app.ta.getWeId());
			tvOk1 = (TextView) this.findViewById(R.id.setup_ok1);
			tvOk1.setOnTouchListener(this);
			tvOk1.setOnClickListener(this);
			
			// Only the type 1 layout has tabs; the "tab" extra chooses which opens first, 0 for
			// the first tab labelled with the user's own details and 1 for the second.
			tabHost = (TabHost) super.findViewById(R.id.tabhost);
			tabHost.setup();

			TabHost.TabSpec spec1 = tabHost.newTabSpec("我的信息");
			spec1.setIndicator("我的信息", this.getResources().getDrawable(R.drawable.tab1));
			spec1.setContent(R.id.tab1);
			tabHost.addTab(spec1);

			TabHost.TabSpec spec2 = tabHost.newTabSpec("Ta的信息");
			spec2.setIndicator("Ta的信息", this.getResources().getDrawable(R.drawable.tab1));
			spec2.setContent(R.id.tab2);
			tabHost.addTab(spec2);
			
			intent = this.getIntent();
			tabHost.setCurrentTab(intent.getIntExtra("tab", 0));
			break;
		case 2:
			this.setContentView(R.layout.activity_setup2);
			tvOpen = (TextView) this.findViewById(R.id.setup_open);
			tvOpen.setOnTouchListener(this);
			tvOpen.setOnClickListener(this);
			tvClose = (TextView) this.findViewById(R.id.setup_close);
			tvClose.setOnTouchListener(this);
			tvClose.setOnClickListener(this);
			tvModi = (TextView) this.findViewById(R.id.setup_modi);
			tvModi.setOnTouchListener(this);
			tvModi.setOnClickListener(this);
			etNewPwd1 = (EditText) this.findViewById(R.id.setup_newpwd1);
			etNewPwd2 = (EditText) this.findViewById(R.id.setup_newpwd2);
			tvOk = (TextView) this.findViewById(R.id.setup_ok);
			tvOk.setOnTouchListener(this);
			tvOk.setOnClickListener(this);
			break;
		case 3:
			this.setContentView(R.layout.activity_setup3);
			ivReceiveMsg = (ImageView) this.findViewById(R.id.setup_receivemsg);
			// A setup_checkbox1 image means the option is on; the time and battery ticks count as
			// on when no preference has been stored yet.
			if (mainActivity.weService.runService)
				ivReceiveMsg.setImageResource(R.drawable.setup_checkbox1);
			else
				ivReceiveMsg.setImageResource(R.drawable.setup_checkbox0);
			ivTimeTick = (ImageView) this.findViewById(R.id.setup_timetick);
			if (sp.getBoolean(app.me.getWeId() + "timetick", true))
				ivTimeTick.setImageResource(R.drawable.setup_checkbox1);
			else
				ivTimeTick.setImageResource(R.drawable.setup_checkbox0);
			ivBatteryTick = (ImageView) this
					.findViewById(R.id.setup_batterytick);
			if (sp.getBoolean(app.me.getWeId() + "batterytick", true))
				ivBatteryTick.setImageResource(R.drawable.setup_checkbox1);
			else
				ivBatteryTick.setImageResource(R.drawable.setup_checkbox0);
			ivMute = (ImageView) this.findViewById(R.id.setup_ismute);
			ivVibrate = (ImageView) this.findViewById(R.id.setup_vibrate);
			// The box shows sound as enabled, so it is ticked when isMute is false, the reverse of
			// the stored flag.
			if (!mainActivity.weService.isMute)
				ivMute.setImageResource(R.drawable.setup_checkbox1);
			else
				ivMute.setImageResource(R.drawable.setup_checkbox0);
			if (mainActivity.weService.isVibrate)
				ivVibrate.setImageResource(R.drawable.setup_checkbox1);
			else
				ivVibrate.setImageResource(R.drawable.setup_checkbox0);
			layoutSetMsgBg = (RelativeLayout) this.findViewById(R.id.setup_setbg);
			layoutSetMsgBg.setOnTouchListener(this);
			layoutSetMsgBg.setOnClickListener(this);

			tvGetFavorites = (TextView) this
					.findViewById(R.id.setup_getfavorites);

			ivReceiveMsg.setOnClickListener(this);
			ivTimeTick.setOnClickListener(this);
			ivBatteryTick.setOnClickListener(this);
			ivMute.setOnClickListener(this);
			ivVibrate.setOnClickListener(this);
			tvGetFavorites.setOnTouchListener(this);
			tvGetFavorites.setOnClickListener(this);
			break;
		case 4:
			this.setContentView(R.layout.activity_setup4);

			gallery = (WeGallery) this.findViewById(R.id.setup_gallery);
			// Four help images, matching the four indicator dots that onItemSelected updates.
			gallery.setAdapter(new WeGalleryAdapter(this, new int[] {
					R.drawable.helpcenter_01, R.drawable.helpcenter_02,
					R.drawable.helpcenter_03, R.drawable.helpcenter_04 }));
			ivPoint0 = (ImageView) this.findViewById(R.id.setup_pointimg0);
			ivPoint1 = (ImageView) this.findViewById(R.id.setup_pointimg1);
			ivPoint2 = (ImageView) this.findViewById(R.id.setup_pointimg2);
			ivPoint3 = (ImageView) this.findViewById(R.id.setup_pointimg3);

			gallery.setOnItemSelectedListener(this);
			break;
		case 5:
			this.setContentView(R.layout.activity_setup5);
			TextView tvVersion = (TextView) this
					.findViewById(R.id.setup_version);
			// If the package lookup fails, the version label keeps the text from the layout.
			PackageManager pm = null;
			PackageInfo pi = null;
			try {
				pm = getPackageManager();
				pi = pm.getPackageInfo(getPackageName(), 0);
				tvVersion.setText(pi.versionName);
			} catch (NameNotFoundException e) {

			}

			tvCheckVersion = (TextView) this
					.findViewById(R.id.setup_checkversion);
			tvShare = (TextView) this.findViewById(R.id.setup_share);
			tvOpenWeb = (TextView) this.findViewById(R.id.setup_openweb);

			tvCheckVersion.setOnTouchListener(this);
			tvCheckVersion.setOnClickListener(this);
			tvShare.setOnTouchListener(this);
			tvShare.setOnClickListener(this);
			tvOpenWeb.setOnTouchListener(this);
			tvOpenWeb.setOnClickListener(this);
			break;
		case 6:
			this.setContentView(R.layout.activity_setup6);			
			etContent = (EditText) this.findViewById(R.id.setup_content);
			ivRecord = (ImageView) this.findViewById(R.id.setup_record);
			ivSend =(ImageView) this.findViewById(R.id.setup_send);
			tlRecordContent = (TableLayout) this.findViewById(R.id.setup_sound);
			tvRecordTime = (TextView) this.findViewById(R.id.setup_recordtime);
			tvRecordTimeCount = (TextView) this
					.findViewById(R.id.setup_recordtimecount);
			ivRecord.setOnTouchListener(this);
			ivRecord.setOnLongClickListener(this);
			ivSend.setOnTouchListener(this);
			ivSend.setOnClickListener(this);
			tlRecordContent.setOnTouchListener(this);
			tlRecordContent.setOnClickListener(this);
			tlRecordContent.setOnLongClickListener(this);
			// 8 kHz, mono, 16-bit PCM matches the input that AmrInputStream encodes when the
			// recording is converted in onLongClick.
			bufferSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			playerMessage = new MediaPlayer();
			playerMessage.setVolume(1.0f, 1.0f);

			// Short cue played after the recorded message finishes, unless WeService reports mute.
			playerSoundEnd = MediaPlayer.create(this, R.raw.soundend);
			playerSoundEnd.setVolume(1.0f, 1.0f);
			
			// Spreads 60% of the screen width over the 60-second limit: a 720-pixel-wide screen
			// gives round(432 / 60) = 7, so at 30 seconds the seconds label is padded 210 pixels
			// from the left.
			stepLen = Math.round(app.dm.widthPixels * 0.6f / 60f);
			break;
		default:
			// An unknown type returns before the back button is looked up, leaving an empty page.
			return;
		}

		// Every layout from 1 to 6 has a setup_back view; clicking it just finishes the page.
		ivBack = (ImageView) this.findViewById(R.id.setup_back);
		ivBack.setOnTouchListener(this);
		ivBack.setOnClickListener(this);
	}

	private ImageView ivBack;
	private TabHost tabHost;
	
	@Override
	protected void onResume() {
		super.onResume();
		// isFront tells WeService that one of the app's activities is in front; onPause clears it.
		WeService.isFront = true;
		WeService.service.showLockScreen();
		// Recomputed on every resume, so coming back from ScreenLockActivity after opening or
		// closing the lock redraws the buttons from the stored pwd preference rather than from the
		// isLock value set in onClick.
		if (type == 2)
			if (!sp.getString(app.me.getWeId() + "pwd", "").equals("")) {
				// A stored non-empty lock password means the lock is on: offer Close and show
				// Modify as active with white text.
				isLock = true;
				tvOpen.setVisibility(View.GONE);
				tvClose.setVisibility(View.VISIBLE);
				tvModi.setBackgroundResource(R.drawable.setup_button_bg0);
				Drawable drawable = getResources().getDrawable(
						R.drawable.setup_lock_modi1);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tvModi.setCompoundDrawables(drawable, null, null, null);
				tvModi.setTextColor(Color.WHITE);
				tvOpen.setVisibility(View.GONE);
				tvClose.setVisibility(View.VISIBLE);
			} else {
				// No stored password: offer Open and show Modify greyed with the lighter text
				// colour; onTouch and onClick ignore Modify while isLock is false.
				isLock = false;
				tvOpen.setVisibility(View.VISIBLE);
				tvClose.setVisibility(View.GONE);
				tvModi.setBackgroundResource(R.drawable.setup_button_bg2);
				Drawable drawable = getResources().getDrawable(
						R.drawable.setup_lock_modi0);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tvModi.setCompoundDrawables(drawable, null, null, null);
				tvModi.setTextColor(0xFFB9C5B9);
				tvOpen.setVisibility(View.VISIBLE);
				tvClose.setVisibility(View.GONE);
			}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		WeService.isFront = false;
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.activitys.remove(this);
		// A recorder that the recording thread still uses (held, or not yet stopped) is released
		// by that thread once it stops it; clearing isRecording ends its loop.
		boolean inUse = isRecording || audioRecord != null
				&& audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
		isRecording = false;
		if (audioRecord != null) {
			if (!inUse)
				audioRecord.release();
			audioRecord = null;
		}

		// Removes the feedback recording still named in amrFileName; a successful send or a
		// confirmed delete clears that name beforehand.
		File f = MediaFileManager.makeSoundFile(this, app.me.getWeId(),amrFileName);
		if (f != null && f.exists())
			f.delete();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only gives pressed feedback: ACTION_DOWN loads the pressed image, and any later action
		// other than MOVE, such as UP or CANCEL, restores the normal one. Returning false leaves
		// the event to the click and long-click listeners that do the work.
		switch (v.getId()) {
		case R.id.setup_back:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				ivBack.setImageResource(R.drawable.reg2_back1);
			else if (event.getAction() != MotionEvent.ACTION_MOVE)
				ivBack.setImageResource(R.drawable.reg2_back0);
			break;
		case R.id.setup_ok:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				tvOk.setBackgroundResource(R.drawable.login_btnbgg1);
			else if (event.getAction() != MotionEvent.ACTION_MOVE)
				tvOk.setBackgroundResource(R.drawable.login_btnbgg0);
			break;
		case R.id.setup_ok1:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				tvOk1.setBackgroundResource(R.drawable.login_btnbgg1);
			else if (event.getAction() != MotionEvent.ACTION_MOVE)
				tvOk1.setBackgroundResource(R.drawable.login_btnbgg0);
			break;
		case R.id.setup_open:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				tvOpen.setBackgroundResource(R.drawable.setup_button_bg1);
			else if (event.getAction() != MotionEvent.ACTION_MOVE)
				tvOpen.setBackgroundResource(R.drawable.setup_button_bg0);
			break;
		case R.id.setup_close:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				tvClose.setBackgroundResource(R.drawable.setup_button_bg1);
			else if (event.getAction() != MotionEvent.ACTION_MOVE)
				tvClose.setBackgroundResource(R.drawable.setup_button_bg0);
			break;
		case R.id.setup_modi:
			// While the lock is off, Modify gets no pressed image.
			if (!isLock)
				return false;
			else if (event.getAction() == MotionEvent.ACTION_DOWN)
				tvModi.setBackgroundResource(R.drawable.setup_button_bg1);
			else if (event.getAction() != MotionEvent.ACTION_MOVE)
				tvModi.setBackgroundResource(R.drawable.setup_button_bg0);
			break;
		case R.id.setup_setbg:// 设定信息提醒载体
			// The row's first child is its label and its second the arrow image; both are
			// recoloured along with the background.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				layoutSetMsgBg.setBackgroundColor(0xFF7A7A7A);
				((TextView) layoutSetMsgBg.getChildAt(0)).setTextColor(Color.WHITE);
				((ImageView) layoutSetMsgBg.getChildAt(1)).setImageResource(R.drawable.setup_enter1);
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				layoutSetMsgBg.setBackgroundColor(Color.TRANSPARENT);
				((TextView) layoutSetMsgBg.getChildAt(0)).setTextColor(Color.BLACK);
				((ImageView) layoutSetMsgBg.getChildAt(1)).setImageResource(R.drawable.setup_enter0);
			}
			break;
		case R.id.setup_getfavorites:// 收藏宝盒信息到本地
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				tvGetFavorites.setBackgroundResource(R.drawable.setup_button_bg1);
			else if (event.getAction() != MotionEvent.ACTION_MOVE)
				tvGetFavorites.setBackgroundResource(R.drawable.setup_button_bg0);
			break;
		case R.id.setup_share:// 分享应用
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				tvShare.setBackgroundResource(R.drawable.setup_button_bg1);
			else if (event.getAction() != MotionEvent.ACTION_MOVE)
				tvShare.setBackgroundResource(R.drawable.setup_button_bg0);
			break;
		case R.id.setup_checkversion:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				tvCheckVersion.setBackgroundResource(R.drawable.setup_button_bg1);
			else if (event.getAction() != MotionEvent.ACTION_MOVE)
				tvCheckVersion.setBackgroundResource(R.drawable.setup_button_bg0);
			break;
		case R.id.setup_openweb:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				tvOpenWeb.setBackgroundResource(R.drawable.setup_button_bg1);
			else if (event.getAction() != MotionEvent.ACTION_MOVE)
				tvOpenWeb.setBackgroundResource(R.drawable.setup_button_bg0);
			break;
		case R.id.setup_sound:
			// Recolours the nine-cell frame of the recording bubble: row 0 is the top, row 1 the
			// middle with the content cell in column 1, and row 2 the bottom; the set loaded on
			// ACTION_DOWN differs from the one restored afterwards.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageView) ((TableRow) tlRecordContent.getChildAt(0))
						.getChildAt(0))
						.setBackgroundResource(R.drawable.msgframe_top01d);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(0))
						.getChildAt(1))
						.setBackgroundResource(R.drawable.msgframe_top11d);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(0))
						.getChildAt(2))
						.setBackgroundResource(R.drawable.msgframe_top21d);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(1))
						.getChildAt(0))
						.setBackgroundResource(R.drawable.msgframe_left1d);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(1))
						.getChildAt(2))
						.setBackgroundResource(R.drawable.msgframe_right1d);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(1))
						.getChildAt(2))
						.setImageResource(R.drawable.msgframe_top31d);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(2))
						.getChildAt(0))
						.setBackgroundResource(R.drawable.msgframe_bottom01d);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(2))
						.getChildAt(1))
						.setBackgroundResource(R.drawable.msgframe_bottom11d);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(2))
						.getChildAt(2))
						.setBackgroundResource(R.drawable.msgframe_bottom21d);
				((TableRow) tlRecordContent.getChildAt(1)).getChildAt(1)
						.setBackgroundColor(0xff57a500);
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				((ImageView) ((TableRow) tlRecordContent.getChildAt(0))
						.getChildAt(0))
						.setBackgroundResource(R.drawable.msgframe_top01);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(0))
						.getChildAt(1))
						.setBackgroundResource(R.drawable.msgframe_top11);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(0))
						.getChildAt(2))
						.setBackgroundResource(R.drawable.msgframe_top21);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(1))
						.getChildAt(0))
						.setBackgroundResource(R.drawable.msgframe_left1);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(1))
						.getChildAt(2))
						.setBackgroundResource(R.drawable.msgframe_right1);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(1))
						.getChildAt(2))
						.setImageResource(R.drawable.msgframe_top31);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(2))
						.getChildAt(0))
						.setBackgroundResource(R.drawable.msgframe_bottom01);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(2))
						.getChildAt(1))
						.setBackgroundResource(R.drawable.msgframe_bottom11);
				((ImageView) ((TableRow) tlRecordContent.getChildAt(2))
						.getChildAt(2))
						.setBackgroundResource(R.drawable.msgframe_bottom21);
				((TableRow) tlRecordContent.getChildAt(1)).getChildAt(1)
						.setBackgroundColor(0xff70c900);
			}
			break;
		case R.id.setup_record:
			// Recording is hold-to-talk: onLongClick starts it, and lifting or cancelling the
			// touch clears isRecording, which ends the thread's loop and leads to the AMR
			// conversion.
			if (event.getAction() != MotionEvent.ACTION_MOVE) {
				ivRecord.setBackgroundResource(R.drawable.main_sendsound0);
				if (isRecording)
					isRecording = false;
			}
			break;
		case R.id.setup_send:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				ivSend.setImageResource(R.drawable.main_send1);
			else if (event.getAction() != MotionEvent.ACTION_MOVE)
				ivSend.setImageResource(R.drawable.main_send0);
			break;
		}
		return false;
	}

	/**
	 * isLock mirrors whether a lock password is set on the type 2 page. isUpdating is one flag
	 * shared by the favorite sync and the new-version download; each sets it before starting its
	 * thread.
	 */
	private boolean isLock, isUpdating;

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.setup_back:
			this.finish();
			break;
		case R.id.setup_face:
			// The chosen item index goes to onClick(DialogInterface, int): 0 opens the image
			// picker, 1 the camera.
			AlertDialog.Builder builder = new Builder(this);
			builder.setTitle("设置自己头像");
			builder.setItems(new String[] { "从相册选择", "拍照" }, this);
			builder.create().show();
			break;
		case R.id.setup_ok:
			// setup_ok exists in both the type 1 and type 2 layouts, so the page type decides
			// whether it saves the profile or changes the password.
			if (type == 1) {
				// The trimmed name and love text must both be non-empty and at least one must
				// differ from the stored values; each failure shows a toast and stops.
				if (etNickName.getText().toString().trim().equals("")) {
					Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
					return;
				} else if (etShowLove.getText().toString().trim().equals("")) {
					Toast.makeText(this, "爱情细语不能为空", Toast.LENGTH_SHORT).show();
					return;
				} else if (etNickName.getText().toString().trim()
						.equals(app.me.getName())
						&& etShowLove.getText().toString().trim()
								.equals(app.me.getShowLove())) {
					Toast.makeText(this, "内容没有修改", Toast.LENGTH_SHORT).show();
					return;
				}
				// app.me is updated first; the preferences are written only after the vCard save
				// has succeeded, and any exception shows the network toast.
				try {
					app.me.setName(etNickName.getText().toString().trim());
					app.me.setShowLove(etShowLove.getText().toString().trim());
					// Loads the existing vCard so its other fields survive the save; name and love
					// text are stored as Base64 of their UTF-8 bytes, e.g. Li is stored as TGk=.
					VCard card = new VCard();
					card.load(XmppTool.con);
					card.setNickName(Base64.encodeToString(
							app.me.getName().getBytes("UTF-8"), Base64.DEFAULT));
					card.setField("showlove",
							Base64.encodeToString(app.me.getShowLove()
									.getBytes("UTF-8"), Base64.DEFAULT));
					card.save(XmppTool.con);
					Editor editor = sp.edit();
					editor.putString(app.me.getWeId() + "name",
							app.me.getName());
					editor.putString(app.me.getWeId() + "showlove",
							app.me.getShowLove());
					editor.commit();
				} catch (Exception e) {
					Toast.makeText(this, "个人信息修改失败,请检查网络环境",
							Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(this, "个人信息修改成功", Toast.LENGTH_SHORT).show();

				// Notifies in the background: creates the chat with app.ta's WeId at
				// XmppTool.DOMAIN, resource we_love, if none exists, and sends both Base64 values
				// joined by a comma, which Base64 text never contains, with the type property
				// MESSAGE_TYPE_SYSTEM_NAMESHOWLOVECHANGED. Failures are ignored since the save
				// already succeeded.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (WeService.service.chat == null)
								WeService.service.chat = WeService.service.cm
										.createChat(app.ta.getWeId() + "@"
												+ XmppTool.DOMAIN + "/"
												+ "we_love", null);
							if (WeService.service.chat != null) {
								Message message = new Message();
								message.setBody(Base64.encodeToString(
										app.me.getName().getBytes("UTF-8"),
										Base64.DEFAULT)
										+ ","
										+ Base64.encodeToString(app.me
												.getShowLove().getBytes(
														"UTF-8"),
														Base64.DEFAULT));
								message.setProperty("type", WeMessage.MESSAGE_TYPE_SYSTEM_NAMESHOWLOVECHANGED);
								WeService.service.chat.sendMessage(message);
							}
						} catch (Exception e) {
						}
					}
				}).start();
			} else if (type == 2) {
				// Both entries must be at least 6 characters after trimming and equal; the trimmed
				// text becomes the new account password.
				if (etNewPwd1.getText().toString().trim().length() < 6
						|| etNewPwd2.getText().toString().trim().length() < 6) {
					Toast.makeText(this, "密码长度至少要6位", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!etNewPwd1.getText().toString().trim()
						.equals(etNewPwd2.getText().toString().trim())) {
					Toast.makeText(this, "新密码两次输入不相同", Toast.LENGTH_SHORT).show();
					return;
				}
				// The server password changes first; the remembered login password is rewritten
				// only when isRemPwd is set, so a saved login keeps working. The passwd and
				// isRemPwd keys carry no WeId prefix.
				AccountManager account = XmppTool.con.getAccountManager();
				try {
					account.changePassword(etNewPwd1.getText().toString()
							.trim());
				} catch (XMPPException e) {
					Toast.makeText(this, "密码修改失败,请检查网络环境",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (sp.getBoolean("isRemPwd", false)) {
					Editor editor = sp.edit();
					editor.putString("passwd", PasswdEncoder
							.encodeLoginPwd(etNewPwd1.getText().toString()
									.trim()));
					editor.commit();
				}
				Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.setup_ok1:
			// Only the phone number is editable here; it goes to the current user's vCard field
			// tatel, and only after that save succeeds to app.ta and the WeId-prefixed tatel
			// preference.
			if (etTel1.getText().toString().trim().equals("")) {
				Toast.makeText(this, "电话号码不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (etTel1.getText().toString().trim()
					.equals(app.ta.getTel())) {
				Toast.makeText(this, "内容没有修改", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				VCard card = new VCard();
				card.load(XmppTool.con);
				card.setField("tatel", etTel1.getText().toString().trim());
				card.save(XmppTool.con);
				app.ta.setTel(etTel1.getText().toString().trim());
				Editor editor = sp.edit();
				editor.putString(app.me.getWeId() + "tatel", etTel1.getText()
						.toString().trim());
				editor.commit();
			} catch (Exception e) {
				Toast.makeText(this, "个人信息修改失败,请检查网络环境",
						Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(this, "个人信息修改成功", Toast.LENGTH_SHORT).show();
			break;
		// ScreenLockActivity gets type 1 from Open, 5 from Close and 2 from Modify; onResume later
		// re-reads the real lock state from preferences.
		case R.id.setup_open:
			isLock = true;
			intent = new Intent(this, ScreenLockActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.setup_close:
			isLock = false;
			intent = new Intent(this, ScreenLockActivity.class);
			intent.putExtra("type", 5);
			startActivity(intent);
			break;
		case R.id.setup_modi:
			// Modify does nothing unless a lock is set.
			if (isLock) {
				intent = new Intent(this, ScreenLockActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
			}
			break;
		case R.id.setup_receivemsg:
			// Flips the service's runService flag and stores the new value under WeId +
			// runService, so preference and field agree after the click.
			if (mainActivity.weService.runService) {
				mainActivity.weService.runService = false;
				ivReceiveMsg.setImageResource(R.drawable.setup_checkbox0);
			} else {
				mainActivity.weService.runService = true;
				ivReceiveMsg.setImageResource(R.drawable.setup_checkbox1);
			}
			Editor editor = sp.edit();
			editor.putBoolean(app.me.getWeId() + "runService",
					mainActivity.weService.runService);
			editor.commit();
			break;
		case R.id.setup_timetick:
			editor = sp.edit();
			// Time ticks default to on. The receivers live with the service, which outlasts this
			// page. unregisterReceiver throws if the receiver is not registered, so the error is
			// ignored.
			if (sp.getBoolean(app.me.getWeId() + "timetick", true)) {
				ivTimeTick.setImageResource(R.drawable.setup_checkbox0);
				editor.putBoolean(app.me.getWeId() + "timetick", false);
				try {
					WeService.service.unregisterReceiver(WeService.service.timeTickReceiver);
				} catch (Exception ce) {
				}
			} else {
				ivTimeTick.setImageResource(R.drawable.setup_checkbox1);
				editor.putBoolean(app.me.getWeId() + "timetick", true);
				// A new receiver object is made on each re-enable and stored in the service's
				// field, so a later disable unregisters this instance.
				WeService.service.timeTickReceiver = new TimeTickReceiver(
						WeService.service);
				// 注册广播
				WeService.service.registerReceiver(WeService.service.timeTickReceiver,
						new IntentFilter(Intent.ACTION_TIME_TICK));
			}
			editor.commit();
			break;
		case R.id.setup_batterytick:
			editor = sp.edit();
			// Same pattern as the time tick: default on, disabling unregisters while ignoring
			// errors, enabling registers a fresh BatteryInfoReceiver for ACTION_BATTERY_CHANGED.
			if (sp.getBoolean(app.me.getWeId() + "batterytick", true)) {
				ivBatteryTick.setImageResource(R.drawable.setup_checkbox0);
				editor.putBoolean(app.me.getWeId() + "batterytick", false);
				try {
					WeService.service.unregisterReceiver(WeService.service.batteryInfoReceiver);
				} catch (Exception ce) {
				}
			} else {
				ivBatteryTick.setImageResource(R.drawable.setup_checkbox1);
				editor.putBoolean(app.me.getWeId() + "batterytick", true);
				WeService.service.batteryInfoReceiver = new BatteryInfoReceiver(
						app);
				WeService.service.registerReceiver(WeService.service.batteryInfoReceiver,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
			editor.commit();
			break;
		case R.id.setup_ismute:
			// The stored isMute value is the raw flag; only the checkbox image is inverted.
			if (mainActivity.weService.isMute) {
				mainActivity.weService.isMute = false;
				ivMute.setImageResource(R.drawable.setup_checkbox1);
			} else {
				mainActivity.weService.isMute = true;
				ivMute.setImageResource(R.drawable.setup_checkbox0);
			}
			editor = sp.edit();
			editor.putBoolean(app.me.getWeId() + "isMute",
					mainActivity.weService.isMute);
			editor.commit();
			break;
		case R.id.setup_vibrate:
			if (mainActivity.weService.isVibrate) {
				mainActivity.weService.isVibrate = false;
				ivVibrate.setImageResource(R.drawable.setup_checkbox0);
			} else {
				mainActivity.weService.isVibrate = true;
				ivVibrate.setImageResource(R.drawable.setup_checkbox1);
			}
			editor = sp.edit();
			editor.putBoolean(app.me.getWeId() + "vibrate",
					mainActivity.weService.isVibrate);
			editor.commit();
			break;
		case R.id.setup_setbg:
			// Opens SetMsgBgActivity and closes this page, so going back from there does not
			// return here.
			intent = new Intent(this, SetMsgBgActivity.class);
			this.startActivity(intent);
			this.finish();
			break;
		case R.id.setup_getfavorites:
			// Refuses a second sync while isUpdating is set, including while a version download
			// runs.
			if (isUpdating) {
				Toast.makeText(this, "同步中，请稍候", Toast.LENGTH_SHORT).show();
				return;
			} else
				isUpdating = true;
			// Worker thread: clears local favorites, then fetches them one at a time. The first
			// call passes 0L; each later call passes the server id stored locally for the previous
			// message's id, and the loop ends when the server returns null. A null first answer
			// means the server holds no favorites.
			new Thread(new Runnable() {
				@Override
				public void run() {
					app.dbAdapter.clearFavorite();
					WeMessage msg = ServerUtil.getFevoriteMsg(app,
							SetupDetailActivity.this, 0L);
					if (msg != null) {
						for(;;){
							msg = ServerUtil.getFevoriteMsg(app,
								SetupDetailActivity.this,
								app.dbAdapter.getFavoriteServerId(msg.id));
							if(msg ==null){
								android.os.Message message = handler.obtainMessage();
								message.what = HANDLER_MSG_FINISHUPDATE;
								message.arg1 = 0;
								handler.sendMessage(message);
								break;
							}
						}
					} else {
						android.os.Message message = handler.obtainMessage();
						message.what = HANDLER_MSG_FINISHUPDATE;
						message.arg1 = 1;
						handler.sendMessage(message);
					}
					isUpdating = false;
				}
			}).start();
			break;
		case R.id.setup_share:
			// Plain-text share through the system chooser, titled with this activity's title.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享一款情侣专用软件--微辣");
			intent.putExtra(
					Intent.EXTRA_TEXT,
					"亲，我刚发现了一款蛮好玩的情侣手机应用--微辣，恋爱中的情侣们，快快下载来用吧，"
							+ "安卓版下载地址为：http://www.lovechat.example/download");
			startActivity(Intent.createChooser(intent, getTitle()));
			break;
		case R.id.setup_checkversion:
			// onPreExecute shows the progress dialog, doInBackground asks the server for the
			// current version and returns a result code, and onPostExecute dismisses the dialog
			// and acts on that code.
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					progress.dismiss();
					// err1: no version could be read; err2: a newer version exists but a download
					// is already running; no: already current; ok: ask whether to update.
					if (result.equals("err1"))
						Toast.makeText(SetupDetailActivity.this,
								"温馨提示：未能正确读取版本信息，请检查网络环境",
								Toast.LENGTH_SHORT).show();
					else if (result.equals("err2"))
						Toast.makeText(SetupDetailActivity.this,
								"自动更新中，不必重复点击", Toast.LENGTH_SHORT).show();
					else if (result.equals("no"))
						Toast.makeText(SetupDetailActivity.this, "当前已是最新版本",
								Toast.LENGTH_SHORT).show();
					else if (result.equals("ok")) {
						PackageManager pm = null;
						PackageInfo pi = null;
						try {
							pm = getPackageManager();
							pi = pm.getPackageInfo(getPackageName(), 0);
						} catch (NameNotFoundException e) {
						}
						new Builder(SetupDetailActivity.this);
						Builder builder = new Builder(SetupDetailActivity.this);
						builder.setTitle("版本更新");
						builder.setMessage("当前版本为" + pi.versionName + "\n新版本为"
								+ version.versionName + "\n新版本特性：\n"
								+ version.versionDescribe + "\n是否下载更新？");
						// Accepting sets isUpdating at once, so another check reports err2, then
						// downloads on a plain thread that outlives the dialog.
						builder.setPositiveButton("马上更新",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										isUpdating = true;
										android.os.Message message = handler.obtainMessage();
										message.what = HANDLER_MSG_UPDATINGNEWVERSION;
										handler.sendMessage(message);
										new Thread() {
											@Override
											public void run() {
												// Downloads the package to we.apk at the external
												// storage root, deleting any old copy first and
												// copying in chunks of up to 1024000 bytes.
												HttpClient client = new DefaultHttpClient();
												HttpGet get = new HttpGet(
														"http://www.lovechat.example/download/we.apk");
												try {
													HttpResponse response = client
															.execute(get);
													HttpEntity entity = response
															.getEntity();
													InputStream is = entity
															.getContent();
													FileOutputStream fileOutputStream = null;
													if (is != null) {
														File file = new File(
																Environment
																		.getExternalStorageDirectory(),
																"we.apk");
														if (file.exists())
															file.delete();
														fileOutputStream = new FileOutputStream(
																file);

														byte[] buf = new byte[1024000];
														int ch = -1;

														while ((ch = is.read(buf)) != -1) {
															fileOutputStream.write(
																	buf, 0, ch);
														}
													}
													fileOutputStream.flush();
													if (fileOutputStream != null) {
														fileOutputStream.close();
													}
													File apkFile = new File(
															Environment
																	.getExternalStorageDirectory(),
															"we.apk");
													// The installer opens only if the downloaded archive
													// has this app's package name and signatures;
													// otherwise the file is deleted. Client protocol and
													// IO errors are swallowed, and isUpdating is cleared
													// after them too.
													if (hasOwnSignature(apkFile)) {
														Intent intent = new Intent(
																Intent.ACTION_VIEW);
														intent.setDataAndType(
																Uri.fromFile(apkFile),
																"application/vnd.android.package-archive");
														startActivity(intent);
													} else
														apkFile.delete();
												} catch (ClientProtocolException e) {
												} catch (IOException e) {
												}
												isUpdating = false;
											};
										}.start();
									}
								});
						builder.setNegativeButton("稍后再说", null);
						builder.create().show();
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progress = ProgressDialog.show(SetupDetailActivity.this,
							null, "更新中，请稍候...");
				}

				@Override
				protected String doInBackground(Void... param) {
					// Sends the installed versionCode to ServerUtil.getCurrentVersion. Example:
					// installed code 5 and server versionId 7 gives ok, or err2 while a download
					// runs; versionId 5 gives no; a null answer gives err1.
					PackageManager pm = null;
					PackageInfo pi = null;
					try {
						pm = getPackageManager();
						pi = pm.getPackageInfo(getPackageName(), 0);
					} catch (NameNotFoundException e) {
					}
					SetupDetailActivity.this.version = ServerUtil
							.getCurrentVersion(pi.versionCode);
					return version == null ? "err1" : (version.versionId > pi.versionCode ? (isUpdating ? "err2"
							: "ok")
							: "no");
				}
			};
			task.execute();
			break;
		case R.id.setup_openweb:
			Uri uri = Uri.parse("http://www.lovechat.example");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case R.id.setup_sound:
			playSound();
			break;
		case R.id.setup_send:
			// Text is required and the recording optional: an empty file name is sent when nothing
			// was recorded. The send runs on the main thread; on success the name and text are
			// cleared and the page finishes.
			if (etContent.getText().toString().trim().equals(""))
			{
				Toast.makeText(this, "意见内容尚未填写", Toast.LENGTH_SHORT).show();
				return;
			}
			if(ServerUtil
						.sendSuggest(this, app, (amrFileName != null ? amrFileName : ""), etContent.getText().toString().trim()))
			{
				Toast.makeText(this, "感谢您的宝贵意见，我们会尽快回复", Toast.LENGTH_SHORT).show();
				amrFileName = null;
				etContent.setText("");
				tlRecordContent.setVisibility(View.GONE);
				finish();
			}
			else
				Toast.makeText(this, "温馨提示：意见未能成功发布，请检查网络环境", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = null;
		// which is the chosen list item of the face dialog, and it doubles as the request code: 0
		// for the picker, 1 for the camera.
		switch (which) {
		case 0:
			intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			Intent phIntent = Intent.createChooser(intent, "选择图片");
			startActivityForResult(phIntent, 0);
			break;
		case 1:
			Intent intent1 = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// Camera output goes to we/face.jpg under the public DCIM folder. If that folder is
			// missing and mkdir cannot make it, no EXTRA_OUTPUT is given, so the camera returns a
			// small bitmap in the data extra that onActivityResult uses instead.
			File file = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					"/we/face.jpg");
			if (!file.getParentFile().exists()) {
				if (!file.getParentFile().mkdir())
					intent1.putExtra("orientation", 0);
				else
					intent1.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(file));
			} else
				intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent1, 1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored. Requests 0 and 1 produce a bitmap that is parked in
		// RegisterActivity2.bmpPhoto and handed to PhotoPickActivity under request 3; request 3
		// then uploads that static bitmap as the new face.
		if (resultCode == RESULT_OK) {
			if (requestCode == 3) {
				boolean success = false;
				Message message = null;
				try {
					if (RegisterActivity2.bmpPhoto != null) {
						VCard card = new VCard();
						card.load(XmppTool.con);
						String face;
						// Each change uses a new face name so the upload gets a new path: a vCard
						// value of face gives face1, and face3 gives substring(4) = 3, plus one,
						// face4.
						if (card.getField("face").equals("face"))
							face = "face1";
						else
							face = "face"
									+ (Integer.parseInt(card.getField("face")
											.substring(4)) + 1);
						// The bitmap is written locally, then uploaded to /WeId/faceN.jpg; the
						// vCard, preference and app.me change only after the upload succeeds.
						String faceFilePath = MediaFileManager.writeBitmap(this, app.me.getWeId(), face+".jpg", RegisterActivity2.bmpPhoto);
						if (faceFilePath != null) {
							success = UpYunUtils.uploadFile(faceFilePath, "/" + app.me.getWeId() + "/" + face
									+ ".jpg");
							if (success) {
								card.setField("face", face);
								card.save(XmppTool.con);
								Editor editor = sp.edit();
								editor.putString(app.me.getWeId() + "face", face);
								editor.commit();
								app.me.setFace(RegisterActivity2.bmpPhoto, app);
								// The notification is only built here and sent after the try
								// block, so a send failure cannot undo a face change that was
								// already saved.
								if (mainActivity.weService.chat == null && XmppTool.con != null)
									mainActivity.weService.chat = mainActivity.weService.cm
											.createChat(app.ta.getWeId() + "@"
													+ XmppTool.DOMAIN + "/"
													+ "we_love", null);
								if (mainActivity.weService.chat != null) {
									message = new Message();
									message.setProperty("type", WeMessage.MESSAGE_TYPE_SYSTEM_FACECHANGED);
									message.setBody(face);
								}
							}
						}
					}
				} catch (Exception e) {
					success = false;
					message = null;
				}
				// 头像已更新时通知对方
				if (message != null) {
					try {
						mainActivity.weService.chat.sendMessage(message);
					} catch (Exception e) {
					}
				}
				if (success) {
					Toast.makeText(this, "修改头像成功", Toast.LENGTH_SHORT).show();
					// Shows a square copy app.faceLength pixels wide, tells MainActivity to
					// refresh, then recycles the shared bitmap and clears the static field so it
					// is not reused.
					ivFace.setImageBitmap(Bitmap
							.createScaledBitmap(
									RegisterActivity2.bmpPhoto, app.faceLength,
									app.faceLength, false));
					mainActivity.postHandlerMessage(MainActivity.HANDLER_MSG_FACECHANGED);
					if (RegisterActivity2.bmpPhoto != null) {
						RegisterActivity2.bmpPhoto.recycle();
						RegisterActivity2.bmpPhoto = null;
					}
				} else
					Toast.makeText(this, "未能成功修改头像，请检查网络环境",
							Toast.LENGTH_SHORT).show();
			} else {
				Bitmap bitmap = null;
				File photo = null;
				BitmapFactory.Options opt = null;
				// True when the camera returned its small bitmap directly; such a bitmap is used
				// as is, without resampling.
				boolean isThum = false;
				switch (requestCode) {
				case 0: {
					if (data != null) {
						Uri uri = data.getData();
						photo = RegisterActivity2.pickedFile(this, uri);
					} else
						return;
					try {
						opt = new BitmapFactory.Options();
						// This pass reads only the dimensions into opt; decodeFile returns null
						// and loads no pixels.
						opt.inJustDecodeBounds = true;
						bitmap = BitmapFactory.decodeFile(
								photo.getAbsolutePath(), opt);
					} catch (Exception e) {

					}
				}
					break;
				case 1: {
					if (data != null && data.hasExtra("data")) {
						bitmap = (Bitmap) data.getExtras().get("data");
						isThum = true;
					} else {
						photo = new File(
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
								"/we/face.jpg");
						try {
							opt = new BitmapFactory.Options();
							opt.inJustDecodeBounds = true;
							bitmap = BitmapFactory.decodeFile(
									photo.getAbsolutePath(), opt);
						} catch (Exception e) {

						}
					}
				}
					break;
				}

				// Picks a sample size from the longer side with integer division: a 1200x3000
				// photo gives 3000 / 800 = 3, while a longer side of 1500 gives 1 and no
				// reduction.
				if (!isThum) {
					int picWidth = opt.outWidth;
					int picHeight = opt.outHeight;
					opt.inSampleSize = 1;
					if (picWidth < picHeight) {
						if (picHeight > 800)
							opt.inSampleSize = Math
									.round(picHeight
											/ 800);
					} else {
						if (picWidth > 800)
							opt.inSampleSize = Math.round(picWidth
									/ 800);
					}
					opt.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(),
							opt);
					// The camera's file is deleted once decoded; a file chosen in the gallery is
					// left in place.
					if (requestCode == 1)
						photo.delete();
				}
				// pickType is a static set to PICK_TYPE_FACE before PhotoPickActivity starts; its
				// result comes back here as request 3.
				if (bitmap != null) {
					RegisterActivity2.bmpPhoto = bitmap;
					Intent i = new Intent(this, PhotoPickActivity.class);
					PhotoPickView.pickType = PhotoPickView.PICK_TYPE_FACE;
					startActivityForResult(i, 3);
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.setup_sound:// 是否删除语音内容
			// Confirming clears amrFileName first, so Send and playSound no longer refer to the
			// recording, then hides the bubble and deletes the file.
			Builder builder = new Builder(this);
			builder.setTitle("删除语音");
			builder.setMessage("确认要删除语音吗？");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File f = MediaFileManager.makeSoundFile(
							SetupDetailActivity.this, app.me.getWeId(), amrFileName);
					amrFileName = null;
					tlRecordContent.setVisibility(View.INVISIBLE);
					if (f != null && f.exists())
						f.delete();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.create().show();
			break;
		case R.id.setup_record:// 录音按钮事件
			// A long press starts a recording unless one is already running or the previous
			// recording is playing.
			if (isRecording || playerMessage.isPlaying())
				return false;
			ivRecord.setBackgroundResource(R.drawable.main_sendsound1);
			try {
				isRecording = true;
				timeLength = 0;
				tvRecordTime.setText("");
				tvRecordTimeCount.setText("");
				tlRecordContent.setVisibility(View.VISIBLE);
				// The thread keeps its own reference: onDestroy clears the field.
				final AudioRecord recorder = audioRecord;
				// If the recorder failed to initialise, only the UI changes and nothing is
				// recorded.
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
					new Thread(new Runnable() {
						@Override
						public void run() {
							// In order: record PCM into the tmp file until isRecording clears, a
							// read returns 0 or 60 seconds pass; stop the recorder; then convert
							// the PCM to an AMR file and delete the temp file.
							recorder.startRecording();
							byte[] buffer = new byte[bufferSize];
							wavFile = MediaFileManager.makeSoundFile(
									SetupDetailActivity.this, app.me.getWeId(), "tmp");
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(wavFile);
							} catch (FileNotFoundException e) {
							}
							timeLength = System.currentTimeMillis();
							int r;
							android.os.Message message;
							while (isRecording) {
								r = recorder.read(buffer, 0, bufferSize);
								if (r == 0)
									break;
								try {
									if (fos != null)// 临时文件没能打开时不写
										fos.write(buffer, 0, r);
								} catch (IOException e) {
								}
								message = handler.obtainMessage();
								message.what = HANDLER_MSG_RECORDTIME;
								// Reports whole elapsed seconds after every buffer read, e.g. 12.7
								// s gives 12.
								message.arg1 = (int) ((System.currentTimeMillis() - timeLength) / 1000);
								handler.sendMessage(message);
								// At 60 s the handler is told to stop and the loop exits; from 51
								// s it also shows a countdown, e.g. arg1 55 displays 5 seconds
								// left.
								if (System.currentTimeMillis() - timeLength >= 60000) {
									message = handler.obtainMessage();
									message.what = HANDLER_MSG_STOPRECORD;
									message.arg1 = (int) ((System.currentTimeMillis() - timeLength) / 1000);
									handler.sendMessage(message);
									break;
								} else if (System.currentTimeMillis()
										- timeLength >= 51000) {
									message = handler.obtainMessage();
									message.what = HANDLER_MSG_RECORDTIMECOUNT;
									message.arg1 = (int) (System
											.currentTimeMillis() - timeLength) / 1000;
									handler.sendMessage(message);
								}
							}
							// From here timeLength holds the duration in milliseconds.
							timeLength = System.currentTimeMillis()
									- timeLength;
							recorder.stop();
							if (audioRecord == null)// 页面已关闭：录音机由这里释放（见 onDestroy）
								recorder.release();
							// No sound file could be opened (storage unavailable): nothing to keep.
							if (fos == null)
								return;
							try {
								fos.close();
							} catch (IOException e) {
							}
							// The page closed meanwhile: its unsent recording is not kept.
							if (audioRecord == null)
								return;
							
							// Each recording gets a new name, WeId followed by the current time in
							// milliseconds, so successive recordings land in different files.
							amrFileName = app.me.getWeId()
									+ System.currentTimeMillis();
							try {
								FileInputStream fis = new FileInputStream(
										wavFile);
								AmrInputStream ais = new AmrInputStream(fis);
								FileOutputStream out = new FileOutputStream(
										MediaFileManager
												.makeSoundFile(
														SetupDetailActivity.this,
														app.me.getWeId(),
														amrFileName));
								int len = 0;
								// AMR 文件头 "#!AMR\n"
								out.write(0x23);
								out.write(0x21);
								out.write(0x41);
								out.write(0x4D);
								out.write(0x52);
								out.write(0x0A);
								// Copies encoder output in chunks until read returns 0 or less.
								byte[] amrBuffer = new byte[409600];
								while (true) {
									len = ais.read(amrBuffer);
									if (len <= 0)
										break;
									out.write(amrBuffer, 0, len);
								}
								out.close();
								ais.close();
								fis.close();
							} catch (FileNotFoundException e) {
							} catch (IOException e) {
							}
							// Deleting the temp file is what lets playSound start playing this
							// recording.
							wavFile.delete();
						}
					}).start();
			} catch (Exception ee) {
			}
			break;
		}
		return false;
	}

	/**
	 * Compares a downloaded archive with the installed app: false when the archive cannot be
	 * parsed, has no signatures, or names another package; otherwise true only if both signature
	 * arrays are equal element by element in the same order.
	 */
	private boolean hasOwnSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName))
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Plays only after a finished conversion: wavFile set but deleted and amrFileName set. A tap
	 * while playing stops playback; otherwise the reused player is reset, which MediaPlayer needs
	 * before a new setDataSource, then prepared and started, and on completion plays the end cue
	 * unless WeService is muted.
	 */
	private void playSound() {
		if (wavFile != null && !wavFile.exists() && amrFileName != null)
			if (playerMessage.isPlaying())
				playerMessage.stop();
			else {
				playerMessage.reset();
				try 
				{
					playerMessage.setDataSource(MediaFileManager.readMediaFile(this, app.me.getWeId(), amrFileName).getAbsolutePath());
				} catch (Exception e) {

				}
				playerMessage
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (!WeService.service.isMute)
									playerSoundEnd.start();
							}
						});
				try {
					playerMessage.prepare();
					playerMessage.start();
				} catch (Exception e) {
				}
			}
	}

	/**
	 * Name of the last converted recording, set by the recording thread and cleared by a confirmed
	 * delete or a successful send; null means there is nothing to send or play.
	 */
	private String amrFileName;

	/**
	 * Runs on the main thread; each case only updates views or finishes the activity it reaches
	 * through the weak reference.
	 */
	public static class MyHandler extends Handler// Handler必须用static修饰
	{
		WeakReference<SetupDetailActivity> mActivity;

		MyHandler(SetupDetailActivity activity) {
			mActivity = new WeakReference<SetupDetailActivity>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			SetupDetailActivity theActivity = mActivity.get();
			if (msg != null)
				switch (msg.what) {// MyHandler属于静态内部类,不持有外部类SetupDetailActivity的引用，所以需要增加一个弱引用
				case HANDLER_MSG_RECORDTIME:// 录音时间赋值到控件上
					// Moves the seconds label right by stepLen pixels per second, e.g. 10 s with
					// stepLen 7 gives 70 pixels of left padding.
					theActivity.tvRecordTime.setText(msg.arg1 + "\"");
					theActivity.tvRecordTime
							.setPadding(msg.arg1 * theActivity.stepLen, 0, 0, 0);
					break;
				case HANDLER_MSG_STOPRECORD:// 强制停止录音
					theActivity.ivRecord
							.setBackgroundResource(R.drawable.main_sendsound0);
					// Clearing the flag and the record image returns the page to idle, so a new
					// long press can start another recording.
					theActivity.isRecording = false;
					theActivity.tvRecordTime.setText(msg.arg1 + "\"");// 录音的秒数
					theActivity.tvRecordTimeCount.setText("");
					break;
				case HANDLER_MSG_RECORDTIMECOUNT:// 显示录音倒计时
					theActivity.tvRecordTimeCount.setText((60 - msg.arg1) + "\"");
					break;
				case HANDLER_MSG_FINISHUPDATE:
					if (msg.arg1 == 0)
						Toast.makeText(theActivity, "同步宝盒信息完成",
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(theActivity, "您尚未收藏消息至宝盒中",
								Toast.LENGTH_SHORT).show();
					// Both outcomes close the page after the toast.
					theActivity.finish();
					break;
				case HANDLER_MSG_UPDATINGNEWVERSION:
					Toast.makeText(theActivity, "自动更新中，请不必等待",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {
		// Lights the dot for the selected page and dims only its direct neighbours; positions 0
		// and 3 have one neighbour each.
		switch (position) {
		case 0:
			ivPoint1.setImageResource(R.drawable.entrance_point0);
			ivPoint0.setImageResource(R.drawable.entrance_point1);
			break;
		case 1:
			ivPoint0.setImageResource(R.drawable.entrance_point0);
			ivPoint2.setImageResource(R.drawable.entrance_point0);
			ivPoint1.setImageResource(R.drawable.entrance_point1);
			break;
		case 2:
			ivPoint1.setImageResource(R.drawable.entrance_point0);
			ivPoint3.setImageResource(R.drawable.entrance_point0);
			ivPoint2.setImageResource(R.drawable.entrance_point1);
			break;
		case 3:
			ivPoint2.setImageResource(R.drawable.entrance_point0);
			ivPoint3.setImageResource(R.drawable.entrance_point1);
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	/**
	 * Only defers to the base class; it is called instead of a restart only for changes the
	 * manifest declares in configChanges.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
