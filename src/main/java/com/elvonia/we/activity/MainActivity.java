/*
 * Runs the couple's chat screen: it loads messages from the local database a page at a time and
 * sends text, emoji, image, voice and scheduled messages, and it shows the partner's typing state,
 * online state, read receipts and love note. Sending runs on background threads that upload any
 * file to UpYun and then send a Smack Message through WeService. Results and events from those
 * threads, WeService and XmppTool reach the UI only through MyHandler and the HANDLER_MSG_* codes.
 * The list adapter is attached only when the first HANDLER_MSG_STATE arrives, because row views
 * need the service.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.MessageListViewAdapter;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeDatabaseAdapter;
import com.elvonia.we.data.WeImageMessage;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.data.WeSoundMessage;
import com.elvonia.we.data.WeTextMessage;
import com.elvonia.we.otherview.PhotoPickView;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.upyunapi.UpYunUtils;
import com.elvonia.we.util.MediaFileManager;
import com.elvonia.we.util.ServerUtil;
import com.elvonia.we.xmpputil.XmppTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

/**
 * 聊天主界面：消息列表（下拉查看更早的消息）、文字表情图片语音消息、定时发送、合照与对方的爱情细语
 */
public class MainActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener {
	// 线程消息，3、5、13由其他界面和XmppTool发来
	public static final int HANDLER_MSG_NEWMSG = 0;// 新消息，obj为消息
	public static final int HANDLER_MSG_INPUTING = 1;// 对方正在输入
	public static final int HANDLER_MSG_INPUTEND = 2;// 对方结束输入
	public static final int HANDLER_MSG_FACECHANGED = 3;// 头像改变
	public static final int HANDLER_MSG_STATE = 4;// 连接或对方在线状态改变
	public static final int HANDLER_MSG_LISTCHANGED = 5;// 列表改变
	public static final int HANDLER_MSG_SHOWLOVE = 6;// 对方的爱情细语改变
	public static final int HANDLER_MSG_RECEIVED = 7;// 已接收回执，obj为消息标识
	public static final int HANDLER_MSG_READ = 8;// 已阅读回执，obj为消息标识
	public static final int HANDLER_MSG_NETBAD = 9;// 登录失败
	public static final int HANDLER_MSG_OURPHOTO = 10;// 合照改变
	public static final int HANDLER_MSG_RECORDTIME = 11;// 录音时长
	public static final int HANDLER_MSG_TOAST = 12;// 提示，obj为文字
	public static final int HANDLER_MSG_RELOGIN = 13;// 在别处登录
	/**
	 * Also the page size of the pull-down loader; -1 as the boundary id asks getMessages for the
	 * newest page.
	 */
	private static final int PAGE = 20;// 每次读取的消息数
	private static final int EMOJI_COUNT = 12;// 表情emoji001起
	/**
	 * Indexed by bgIndex - 4, so only bgIndex 4, 5 and 6 read this array.
	 */
	private static final int[] BG_COLORS = { 0xFF303030, 0xFFDDF5D0, 0xFFF8D8D8 };// 背景4-6

	/**
	 * Static handoff to the crop screen: onActivityResult fills it before starting
	 * PhotoPickActivity, and saveOurPhoto later writes and uploads it.
	 */
	public static Bitmap bmpPhoto;// 合照（PhotoPickView类型2的结果）

	public WeApplication app;
	public WeService weService;
	public MyHandler handler;
	public ListView lvMessage;
	public AudioManager audioMgr;
	/**
	 * Toggled by the earmode button; the flag is public so other code can read it, but this class
	 * never changes the audio route itself.
	 */
	public boolean isEarMode;// 听筒播放
	public boolean isDownMsg;// 正在下拉列表，消息不响应触摸
	/**
	 * Stored per account under weId + "bgIndex"; setBg falls back to the default image when index
	 * 3 has no saved file.
	 */
	public int bgIndex;// 聊天背景1-6，3为自己的图片msgbg.jpg
	public TextView tvNetBad;

	private SharedPreferences sp;
	private ArrayList<WeMessage> messages;
	private MessageListViewAdapter adapter;
	private View layoutList, layoutAdd, layoutPop;
	private ImageView ivOurPhoto, ivOnline, ivHelp;
	private TextView tvShowLove, tvInputState, tvRecord, tvHead, tvTalkSwitch,
			tvSendSound, tvEarMode;
	private GridView gvEmoticon;
	private EditText etText;
	private MediaRecorder recorder;
	/**
	 * Bare file name (weId plus start millis) that stopRecord either deletes or sends.
	 */
	private String amrFileName;
	private long recordStart;
	private boolean isTyping, isResume;
	/**
	 * Doubles as the request code for the crop activity, so its result is routed back to the
	 * matching onActivityResult case.
	 */
	private int pickFor;// 选图的用途：2合照，3图片消息
	/**
	 * -1 means no pull has started; otherwise the Y position where the touch began while the list
	 * was at its top.
	 */
	private float downY = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		app = (WeApplication) getApplication();
		app.activitys.add(this);
		// Cleared here so that a reached MainActivity marks the relogin as finished;
		// HANDLER_MSG_RELOGIN sets it again.
		WeService.isRelogin = false;// 已重新登录：关闭登录界面时不再结束应用
		sp = getSharedPreferences(app.sharedPreferName, MODE_PRIVATE);
		// 自动登录时从保存的信息恢复双方信息
		if (app.me.getWeId() == null)
			app.reload(sp);
		// The database is opened once per process and shared through app; getMessages below needs
		// it.
		if (app.dbAdapter == null) {
			app.dbAdapter = new WeDatabaseAdapter(this, app);
			app.dbAdapter.open();
		}
		handler = new MyHandler(this);
		audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
		bgIndex = sp.getInt(app.me.getWeId() + "bgIndex", 1);

		layoutList = findViewById(R.id.main_listlayout);
		layoutAdd = findViewById(R.id.main_addwindow);
		layoutPop = findViewById(R.id.main_popwindow);
		ivOurPhoto = (ImageView) findViewById(R.id.main_ourphoto);
		ivOnline = (ImageView) findViewById(R.id.main_online);
		ivHelp = (ImageView) findViewById(R.id.main_help);
		tvShowLove = (TextView) findViewById(R.id.main_show_love);
		tvInputState = (TextView) findViewById(R.id.main_input_state);
		tvNetBad = (TextView) findViewById(R.id.main_netbad);
		tvRecord = (TextView) findViewById(R.id.main_record);
		tvTalkSwitch = (TextView) findViewById(R.id.main_talkswitch);
		tvSendSound = (TextView) findViewById(R.id.main_sendsound);
		tvEarMode = (TextView) findViewById(R.id.main_earmode);
		gvEmoticon = (GridView) findViewById(R.id.main_gridviewemoticon);
		etText = (EditText) findViewById(R.id.main_text);
		for (int id : new int[] { R.id.main_add, R.id.main_add_baohe, R.id.main_add_love,
				R.id.main_add_map, R.id.main_add_setup, R.id.main_pop, R.id.main_pop_emoticon,
				R.id.main_pop_picture, R.id.main_pop_camero, R.id.main_send, R.id.main_talkswitch,
				R.id.main_earmode })
			findViewById(id).setOnClickListener(this);
		findViewById(R.id.main_send).setOnLongClickListener(this);
		ivOurPhoto.setOnClickListener(this);
		ivHelp.setOnClickListener(this);
		tvShowLove.setOnClickListener(this);
		tvSendSound.setOnTouchListener(this);
		if (app.me.getOurPhoto() != null)
			ivOurPhoto.setImageBitmap(app.me.getOurPhoto());

		// Builds 12 items [emoji001] to [emoji012]; each becomes an image span, and tapping one
		// inserts that span text at the cursor.
		ArrayList<CharSequence> emojis = new ArrayList<CharSequence>();
		for (int i = 1; i <= EMOJI_COUNT; i++)
			emojis.add(getSpanStr(String.format("[emoji%03d]", i)));
		gvEmoticon.setAdapter(new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_list_item_1, emojis));
		gvEmoticon.setOnItemClickListener(this);

		// 输入时通知对方正在输入，清空时通知结束
		etText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires only on a change between empty and non-empty, so typing more characters
				// sends no further state messages.
				if (isTyping != s.length() > 0) {
					isTyping = s.length() > 0;
					sendInputState(isTyping ? WeMessage.MESSAGE_TYPE_INPUTING
							: WeMessage.MESSAGE_TYPE_INPUTEND);
				}
			}
		});

		// 列表有一行表头，消息在position + 1
		lvMessage = (ListView) findViewById(R.id.main_list);
		tvHead = (TextView) LayoutInflater.from(this).inflate(R.layout.listview_head, null);
		lvMessage.addHeaderView(tvHead, null, false);
		lvMessage.setOnTouchListener(this);
		// Loads the newest PAGE messages and sorts them by WeMessage's natural order before
		// wrapping them in the adapter.
		messages = app.dbAdapter.getMessages(PAGE, -1);
		Collections.sort(messages);
		adapter = new MessageListViewAdapter(this, app, messages);
		// 行视图要用到服务，服务建立后才显示列表
		weService = WeService.service;
		// If the service already exists, it is hooked to this activity and the STATE message
		// attaches the adapter at once. Otherwise the list stays empty until a STATE message
		// arrives later.
		if (weService != null) {
			weService.mainActivity = this;
			weService.sendPresence(Presence.Mode.chat);
			postHandlerMessage(HANDLER_MSG_STATE);
		}
		startService(new Intent(this, WeService.class));
		showHelp("help_main", R.drawable.help_main);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WeService.isFront = true;
		isResume = true;
		if (WeService.service != null)
			WeService.service.showLockScreen();
		setBg();
		// Runs again on each return to the screen, so incoming messages shown while paused are
		// marked read now.
		setRead();
		// 对方的爱情细语每天显示一次，TimeTickReceiver零点时重置
		if (!sp.getBoolean(app.me.getWeId() + "isshowlove", false) && app.ta.getShowLove() != null
				&& !app.ta.getShowLove().equals("")) {
			postHandlerMessage(HANDLER_MSG_SHOWLOVE);
			// The flag is written after posting, so the note appears at most once until the flag
			// is reset.
			sp.edit().putBoolean(app.me.getWeId() + "isshowlove", true).commit();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		WeService.isFront = false;
		isResume = false;
		// Leaving the screen stops playback, and it ends any recording in progress, which is then
		// sent if it lasted at least one second.
		adapter.stopSound();
		stopRecord();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.activitys.remove(this);
		// Clears the back-reference only when the service still points to this instance, so a
		// newer MainActivity stays hooked.
		if (weService != null && weService.mainActivity == this)
			weService.mainActivity = null;
	}

	public void postHandlerMessage(int what) {
		handler.sendEmptyMessage(what);
	}

	/**
	 * 把[emoji001]形式的表情代码显示为表情图片
	 */
	public SpannableString getSpanStr(String str) {
		SpannableString ss = new SpannableString(str);
		Matcher m = Pattern.compile("\\[(emoji\\d{3})\\]").matcher(str);
		// The icon side is 24 dp converted to pixels; at density 2.0 it is 48 px.
		int len = Math.round(24 * app.dm.density);
		while (m.find()) {
			int id = getResources().getIdentifier(m.group(1), "drawable", getPackageName());
			// getIdentifier returns 0 for a code with no drawable, so such a code stays as plain
			// text.
			if (id != 0) {
				Drawable d = getResources().getDrawable(id);
				d.setBounds(0, 0, len, len);
				ss.setSpan(new ImageSpan(d), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ss;
	}

	public void clearMessage() {
		messages.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 保存（重发时已保存）并显示自己的消息，后台上传文件后发给对方，失败时标记发送错误
	 */
	public void sendMessage(final WeMessage msg) {
		// Runs on the calling thread, because showMessage touches the list; only the network part
		// runs on the new thread.
		showMessage(msg);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String weId = app.me.getWeId();
					Message m = new Message();
					m.setProperty("type", msg.type);
					m.setProperty("id", msg.id);
					if (msg.type == WeMessage.MESSAGE_TYPE_TEXT) {
						// Text goes as Base64 of its UTF-8 bytes in the body, so any characters
						// survive the transport.
						m.setBody(Base64.encodeToString(((WeTextMessage) msg).msg.getBytes("utf-8"),
								Base64.DEFAULT));
					} else {
						String name = msg.type == WeMessage.MESSAGE_TYPE_IMAGE ? ((WeImageMessage) msg).fileName
								: ((WeSoundMessage) msg).fileName;
						// The file is uploaded to /weId/name before the message is sent, so the
						// receiver gets only the name once the file exists remotely. A failed
						// upload throws, which marks the message failed.
						if (!UpYunUtils.uploadFile(MediaFileManager.readMediaFile(MainActivity.this, weId, name)
								.getAbsolutePath(), "/" + weId + "/" + name))
							throw new IOException(name);
						m.setBody(name);
						if (msg.type == WeMessage.MESSAGE_TYPE_IMAGE) {
							m.setProperty("longitude", ((WeImageMessage) msg).longitude);
							m.setProperty("latitude", ((WeImageMessage) msg).latitude);
						} else
							m.setProperty("timeLength", ((WeSoundMessage) msg).timeLength);
					}
					weService.send(m);
				} catch (Exception e) {
					// Any failure in encoding, upload or send ends here; the list refresh goes
					// through the handler because this thread cannot touch views.
					msg.sentError = true;
					postHandlerMessage(HANDLER_MSG_LISTCHANGED);
				}
			}
		}).start();
	}

	private void showMessage(WeMessage msg) {
		// A message with id 0 has not been stored yet; a resent one already has an id and is not
		// stored twice.
		if (msg.id == 0)
			app.dbAdapter.addMessage(msg);
		messages.add(msg);
		adapter.notifyDataSetChanged();
		// The header row sits at position 0, so position messages.size() is the last message.
		lvMessage.setSelection(messages.size());
	}

	/**
	 * 显示着的对方的文字、图片消息记为已读并通知对方；语音播放后才算已读
	 */
	private void setRead() {
		for (WeMessage msg : messages) {
			// Only the partner's messages (who == 1) count; each one sends its own read receipt,
			// and the receipt is skipped when the service is absent.
			if (msg.who == 1 && msg.unRead && msg.type != WeMessage.MESSAGE_TYPE_SOUND) {
				msg.unRead = false;
				app.dbAdapter.setRead(msg.id);
				if (weService != null)
					weService.sendMessageRead(msg);
			}
		}
	}

	// 对方在线时才发送正在输入的状态
	private void sendInputState(int type) {
		// The state is dropped when the partner is offline or unknown, and send errors are
		// ignored, since typing state is not critical.
		if (weService != null && (weService.taOnlineState == Presence.Mode.chat
				|| weService.taOnlineState == Presence.Mode.away)) {
			Message m = new Message();
			m.setProperty("type", type);
			try {
				weService.send(m);
			} catch (Exception e) {
			}
		}
	}

	// 读取更早的一页消息
	private void loadOlder() {
		ArrayList<WeMessage> older = app.dbAdapter.getMessages(PAGE,
				messages.isEmpty() ? -1 : messages.get(0).id);
		if (older.isEmpty()) {
			Toast.makeText(this, "没有更早的消息了", Toast.LENGTH_SHORT).show();
			return;
		}
		Collections.sort(older);
		messages.addAll(0, older);
		adapter.notifyDataSetChanged();
		// The older messages take list positions 1 to n, so selecting n keeps the last of them at
		// the top and the view stays near where the user was.
		lvMessage.setSelection(older.size());
	}

	// 每个帮助图只显示一次
	private void showHelp(String key, int resId) {
		// The key is weId + key, so each help image is shown once per account, not once per
		// device.
		if (!sp.getBoolean(app.me.getWeId() + key, false)) {
			ivHelp.setImageResource(resId);
			ivHelp.setVisibility(View.VISIBLE);
			sp.edit().putBoolean(app.me.getWeId() + key, true).commit();
		}
	}

	private void setBg() {
		// Only index 3 reads the saved file. If that file is missing, bmp is null and the code
		// falls through to the default image.
		Bitmap bmp = bgIndex == 3 ? MediaFileManager.readBitmap(this, app.me.getWeId(), "msgbg.jpg") : null;
		if (bmp != null)
			layoutList.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
		else if (bgIndex >= 4 && bgIndex <= 6)
			layoutList.setBackgroundColor(BG_COLORS[bgIndex - 4]);
		else
			layoutList.setBackgroundResource(bgIndex == 2 ? R.drawable.msgbgf : R.drawable.msgbgm);
	}

	private void startRecord() {
		// Name is weId plus start millis, so each recording gets its own file.
		amrFileName = app.me.getWeId() + System.currentTimeMillis();
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(MediaFileManager.makeSoundFile(this, app.me.getWeId(), amrFileName)
					.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// On a failed prepare or start the recorder is dropped, so stopRecord returns early
			// and no timer is started.
			recorder = null;
			Toast.makeText(this, "无法录音", Toast.LENGTH_SHORT).show();
			return;
		}
		recordStart = System.currentTimeMillis();
		tvRecord.setText("0\"");
		tvRecord.setVisibility(View.VISIBLE);
		// Starts the one-second HANDLER_MSG_RECORDTIME loop that updates the counter and ends at
		// 60 seconds.
		handler.sendEmptyMessageDelayed(HANDLER_MSG_RECORDTIME, 1000);
	}

	// 停止录音，满一秒才发送
	private void stopRecord() {
		if (recorder == null)
			return;
		try {
			// stop() can throw when nothing was recorded; the error is ignored so that release and
			// cleanup still run.
			recorder.stop();
		} catch (Exception e) {
		}
		recorder.release();
		recorder = null;
		tvRecord.setVisibility(View.GONE);
		// Length is truncated to whole seconds: 1.9 s gives 1 and is sent, 0.8 s gives 0 and the
		// file is deleted. Longer takes are capped at 60.
		int len = (int) ((System.currentTimeMillis() - recordStart) / 1000);
		if (len < 1) {
			MediaFileManager.delete(this, app.me.getWeId(), amrFileName);
			Toast.makeText(this, "录音时间太短", Toast.LENGTH_SHORT).show();
		} else
			sendMessage(new WeSoundMessage(amrFileName, Math.min(len, 60), 0, System.currentTimeMillis()));
	}

	/**
	 * 定时发送输入框中的文字，由服务器按时转发
	 */
	private void showSendTime() {
		final String text = etText.getText().toString();
		if (text.trim().equals("")) {
			Toast.makeText(this, "请先输入要定时发送的内容", Toast.LENGTH_SHORT).show();
			return;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_setsendtime, null);
		final DatePicker dp = (DatePicker) view.findViewById(R.id.dialog_setsendtime_datepicker);
		final TimePicker tp = (TimePicker) view.findViewById(R.id.dialog_setsendtime_timepicker);
		tp.setIs24HourView(true);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("定时发送").setView(view).create();
		view.findViewById(R.id.dialog_setsendtime_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.dialog_setsendtime_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				c.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(),
						tp.getCurrentMinute(), 0);
				// The seconds are zeroed, so a minute equal to the current one is rejected as not
				// later than now.
				if (c.getTimeInMillis() <= System.currentTimeMillis()) {
					Toast.makeText(MainActivity.this, "发送时间应晚于当前时间", Toast.LENGTH_SHORT).show();
					return;
				}
				dialog.dismiss();
				// The message keeps the chosen future time as its timestamp and is shown and
				// stored at once; the server is asked to deliver it at that time.
				final WeMessage msg = new WeTextMessage(text, 0, c.getTimeInMillis());
				showMessage(msg);
				etText.setText("");
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (ServerUtil.sendTimeMessage(app, MainActivity.this, msg, msg.time)) {
							handler.obtainMessage(HANDLER_MSG_TOAST, "定时消息已设定").sendToTarget();
						} else {
							msg.sentError = true;
							postHandlerMessage(HANDLER_MSG_LISTCHANGED);
						}
					}
				}).start();
			}
		});
		dialog.show();
	}

	// 选图：相册或拍照，结果再交给PhotoPickActivity裁剪
	private void pickPhoto(int which) {
		Intent intent;
		// The request code is the choice index (0 album, 1 camera), which matches the item order
		// in the photo dialog and the first cases of onActivityResult.
		if (which == 0) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent = Intent.createChooser(intent, "选择图片");
		} else
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, which);
	}

	private Bitmap decodeUri(Uri uri) throws IOException {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so the sample size can be chosen before any
		// pixels are decoded.
		opt.inJustDecodeBounds = true;
		InputStream is = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(is, null, opt);
		is.close();
		// 长边缩到800左右
		opt.inSampleSize = Math.max(1, Math.max(opt.outWidth, opt.outHeight) / 800);
		opt.inJustDecodeBounds = false;
		is = getContentResolver().openInputStream(uri);
		Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
		is.close();
		return bmp;
	}

	/**
	 * 等比缩小到长边不超过len
	 */
	public static Bitmap scaleBitmap(Bitmap bmp, int len) {
		if (bmp.getWidth() <= len && bmp.getHeight() <= len)
			return bmp;
		// Example: 1600x1200 with len 800 gives rate 0.5 and a 800x600 result; smaller images are
		// returned as is, not copied.
		float rate = (float) len / Math.max(bmp.getWidth(), bmp.getHeight());
		return Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * rate),
				Math.round(bmp.getHeight() * rate), false);
	}

	/**
	 * 上传合照（放在男方目录，名字依次为ourphoto1、ourphoto2…），记在自己的名片上并通知对方
	 */
	private void saveOurPhoto() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String weId = app.me.getWeId();
					VCard card = new VCard();
					// Reads this user's vCard over the shared XMPP connection to get the last
					// photo name.
					card.load(XmppTool.con);
					String name = card.getField("ourphoto");
					// "ourphoto" is 8 characters, so "ourphoto3" yields 3 and the new name is
					// ourphoto4; the bare "ourphoto" yields ourphoto1.
					name = "ourphoto" + (name.equals("ourphoto") ? 1 : Integer.parseInt(name.substring(8)) + 1);
					String path = MediaFileManager.writeBitmap(MainActivity.this, weId, "ourphoto.jpg", bmpPhoto);
					// Both partners upload to the male partner's directory, so the numbered names
					// form one sequence per couple.
					if (!UpYunUtils.uploadFile(path, "/" + (app.me.getGender() == '男' ? weId
							: app.ta.getWeId()) + "/" + name + ".jpg"))
						throw new IOException(name);
					// The vCard, the preferences and app.me are updated only after a successful
					// upload. Any exception skips them all and shows a toast instead.
					card.setField("ourphoto", name);
					card.save(XmppTool.con);
					sp.edit().putString(weId + "ourphoto", name).commit();
					app.me.setOurPhoto(bmpPhoto, app);
					postHandlerMessage(HANDLER_MSG_OURPHOTO);
					Message m = new Message();
					m.setProperty("type", WeMessage.MESSAGE_TYPE_SYSTEM_OURPHOTOCHANGED);
					m.setBody(name);
					weService.send(m);
				} catch (Exception e) {
					handler.obtainMessage(HANDLER_MSG_TOAST, "未能成功设置合照，请检查网络环境").sendToTarget();
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		String weId = app.me.getWeId();
		try {
			switch (requestCode) {
			case 0:// 相册
			case 1:// 拍照
				// The camera result is the thumbnail bitmap in the extras under "data"; the album
				// result is decoded from its content Uri at reduced size.
				Bitmap bmp = requestCode == 0 ? decodeUri(data.getData()) : (Bitmap) data.getExtras().get("data");
				if (bmp == null)
					return;
				Intent i = new Intent(this, PhotoPickActivity.class);
				// A static field tells the crop screen what it is cropping.
				PhotoPickView.pickType = pickFor;
				if (pickFor == PhotoPickView.PICK_TYPE_OURPHOTO) {
					// The couple photo is handed over in memory through bmpPhoto, while an image
					// message is handed over as a temporary file name.
					bmpPhoto = bmp;
				} else {// 图片消息经临时文件交给裁剪界面
					String tmp = weId + System.currentTimeMillis();
					MediaFileManager.writeBitmap(this, weId, tmp, bmp);
					i.putExtra("bmpfile", tmp);
				}
				// pickFor is the request code, so the crop result comes back to one of the two
				// cases below.
				startActivityForResult(i, pickFor);
				break;
			case PhotoPickView.PICK_TYPE_OURPHOTO:
				saveOurPhoto();
				break;
			case PhotoPickView.PICK_TYPE_IMGMSG:// 返回的是裁剪结果的路径
				// Only the file name is kept; MediaFileManager resolves it under the user's
				// directory.
				String name = new File(data.getStringExtra("bmpfile")).getName();
				// The bitmap is scaled to app.bmpMessageLength for the message, and the current
				// location from the service is attached.
				sendMessage(new WeImageMessage(scaleBitmap(MediaFileManager.readBitmap(this, weId, name),
						app.bmpMessageLength), name, weService.longitudeme, weService.latitudeme, 0,
						System.currentTimeMillis()));
				break;
			case 23:// 图片消息设为聊天背景
				// Index 3 means the saved msgbg.jpg file, which setBg reads on this call and on
				// later resumes.
				bgIndex = 3;
				sp.edit().putInt(weId + "bgIndex", bgIndex).commit();
				MediaFileManager.writeBitmap(this, weId, "msgbg.jpg", SetMsgBgActivity.bmpMsgBg);
				setBg();
				Toast.makeText(this, "聊天背景已设置", Toast.LENGTH_SHORT).show();
				break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_setting:
			startActivity(new Intent(this, SetupActivity.class));
			break;
		case R.id.menu_feedback:
			Intent intent = new Intent(this, SetupDetailActivity.class);
			intent.putExtra("type", 6);
			startActivity(intent);
			break;
		// Every tracked activity is finished. The service stays online as away when background
		// receiving is on, and exits otherwise.
		case R.id.menu_exit:// 设置了后台接收消息时服务留在后台
			for (Activity activity : app.activitys)
				activity.finish();
			app.activitys.clear();
			if (weService != null) {
				if (weService.runService)
					weService.sendPresence(Presence.Mode.away);
				else
					weService.doExit();
			}
			break;
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.main_sendsound:// 按住说话
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tvSendSound.setBackgroundColor(0xFF57A500);
				startRecord();
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				tvSendSound.setBackgroundColor(0xFF70C900);
				stopRecord();
			}
			// Consumes the gesture so the button receives the whole press.
			return true;
		case R.id.main_list:// 列表在顶端时向下拉过一段距离，松开后读取更早的消息
			// The start point is taken on the first event seen while the header row is visible,
			// which is not necessarily a down event.
			if (downY < 0 && lvMessage.getFirstVisiblePosition() == 0)
				downY = event.getY();
			// The pull must exceed 50 dp (100 px at density 2.0) below the start point to count.
			if (event.getAction() == MotionEvent.ACTION_MOVE && downY >= 0
					&& event.getY() - downY > 50 * app.dm.density)
				isDownMsg = true;
			else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (isDownMsg)
					loadOlder();
				isDownMsg = false;
				downY = -1;
			}
			break;
		}
		// Returns false so the ListView still scrolls and handles clicks normally.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_add:
			layoutAdd.setVisibility(layoutAdd.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			showHelp("help_addbaohe", R.drawable.help_addbaohe);
			break;
		case R.id.main_add_baohe:
			layoutAdd.setVisibility(View.GONE);
			startActivity(new Intent(this, BaoheActivity.class));
			break;
		case R.id.main_add_love:
			layoutAdd.setVisibility(View.GONE);
			startActivity(new Intent(this, RemindActivity.class));
			break;
		case R.id.main_add_map:
			layoutAdd.setVisibility(View.GONE);
			startActivity(new Intent(this, MapViewActivity.class));
			break;
		case R.id.main_add_setup:
			layoutAdd.setVisibility(View.GONE);
			startActivity(new Intent(this, SetupActivity.class));
			break;
		case R.id.main_pop:
			layoutPop.setVisibility(layoutPop.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			gvEmoticon.setVisibility(View.GONE);
			break;
		case R.id.main_pop_emoticon:
			gvEmoticon.setVisibility(gvEmoticon.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.main_pop_picture:
		case R.id.main_pop_camero:
			layoutPop.setVisibility(View.GONE);
			pickFor = PhotoPickView.PICK_TYPE_IMGMSG;
			// Reuses pickPhoto with the same 0/1 meaning as the couple-photo dialog.
			pickPhoto(v.getId() == R.id.main_pop_picture ? 0 : 1);
			break;
		case R.id.main_ourphoto:
			// Set before the dialog, because onClick(DialogInterface) only passes the chosen index
			// to pickPhoto.
			pickFor = PhotoPickView.PICK_TYPE_OURPHOTO;
			new AlertDialog.Builder(this).setTitle("设置合照")
					.setItems(new String[] { "从相册选择", "拍照" }, this).create().show();
			break;
		case R.id.main_send:
			String text = etText.getText().toString();
			if (!text.trim().equals("")) {
				sendMessage(new WeTextMessage(text, 0, System.currentTimeMillis()));
				etText.setText("");
			}
			break;
		case R.id.main_talkswitch:// 文字与语音输入切换
			boolean toSound = etText.getVisibility() == View.VISIBLE;
			etText.setVisibility(toSound ? View.GONE : View.VISIBLE);
			tvSendSound.setVisibility(toSound ? View.VISIBLE : View.GONE);
			tvTalkSwitch.setText(toSound ? "文字" : "语音");
			if (toSound)
				showHelp("help_sound", R.drawable.help_sound);
			break;
		case R.id.main_earmode:
			isEarMode = !isEarMode;
			tvEarMode.setText(isEarMode ? "扬声器" : "听筒");
			Toast.makeText(this, isEarMode ? "已切换为听筒播放" : "已切换为扬声器播放", Toast.LENGTH_SHORT).show();
			break;
		case R.id.main_show_love:
		case R.id.main_help:
			v.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Long-pressing send opens the scheduled-send dialog instead of sending at once.
		showSendTime();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		pickPhoto(which);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getSelectionStart returns -1 when the field has no cursor, so the emoji is then inserted
		// at the start.
		etText.getText().insert(Math.max(0, etText.getSelectionStart()),
				(CharSequence) parent.getItemAtPosition(position));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public static class MyHandler extends Handler {
		/**
		 * A weak reference keeps delayed messages such as the recording timer from holding a
		 * finished activity; messages are dropped once it is collected.
		 */
		WeakReference<MainActivity> mActivity;

		MyHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			MainActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			switch (msg.what) {
			case HANDLER_MSG_NEWMSG:
				theActivity.showMessage((WeMessage) msg.obj);
				// Read receipts are sent only while the screen is in front; otherwise onResume
				// marks the messages read later.
				if (theActivity.isResume)
					theActivity.setRead();
				break;
			case HANDLER_MSG_INPUTING:
			case HANDLER_MSG_INPUTEND:
				theActivity.tvInputState.setVisibility(msg.what == HANDLER_MSG_INPUTING ? View.VISIBLE
						: View.GONE);
				break;
			case HANDLER_MSG_STATE:
				if (theActivity.lvMessage.getAdapter() == null) {
					theActivity.lvMessage.setAdapter(theActivity.adapter);
					theActivity.lvMessage.setSelection(theActivity.messages.size());
				}
				Presence.Mode mode = theActivity.weService == null ? null : theActivity.weService.taOnlineState;
				theActivity.ivOnline.setImageResource(mode == Presence.Mode.chat ? R.drawable.onlinestate1
						: mode == Presence.Mode.away ? R.drawable.onlinestate2 : R.drawable.onlinestate0);
				if (XmppTool.con != null && XmppTool.con.isAuthenticated())
					theActivity.tvNetBad.setVisibility(View.GONE);
				break;
			case HANDLER_MSG_RECEIVED:
			case HANDLER_MSG_READ:
				for (WeMessage m : theActivity.messages) {
					// Matches only own messages (who == 0) by id; obj must be a Long, and a read
					// receipt also marks the message received.
					if (m.who == 0 && m.id == (Long) msg.obj) {
						m.isReceived = true;
						if (msg.what == HANDLER_MSG_READ)
							m.unRead = false;
					}
				}
				theActivity.adapter.notifyDataSetChanged();
				break;
			case HANDLER_MSG_FACECHANGED:
			case HANDLER_MSG_LISTCHANGED:
				theActivity.adapter.notifyDataSetChanged();
				break;
			case HANDLER_MSG_SHOWLOVE:
				theActivity.tvShowLove.setText(theActivity.app.ta.getShowLove());
				theActivity.tvShowLove.setVisibility(View.VISIBLE);
				break;
			case HANDLER_MSG_NETBAD:
				theActivity.tvNetBad.setVisibility(View.VISIBLE);
				break;
			case HANDLER_MSG_OURPHOTO:
				theActivity.ivOurPhoto.setImageBitmap(theActivity.app.me.getOurPhoto());
				break;
			case HANDLER_MSG_RECORDTIME:// 录音最长60秒
				if (theActivity.recorder != null) {
					// Each tick recomputes from the start time rather than counting ticks, so
					// delayed ticks do not drift; the loop ends when the recorder is gone.
					long len = (System.currentTimeMillis() - theActivity.recordStart) / 1000;
					theActivity.tvRecord.setText(len + "\"");
					if (len >= 60)
						theActivity.stopRecord();
					else
						sendEmptyMessageDelayed(HANDLER_MSG_RECORDTIME, 1000);
				}
				break;
			case HANDLER_MSG_TOAST:
				Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case HANDLER_MSG_RELOGIN:// 被挤下线：回到登录界面
				// The flag is set before LoginActivity starts, and every activity in the list,
				// this one included, is then finished.
				WeService.isRelogin = true;
				Toast.makeText(theActivity, "您的帐号已在别处登录", Toast.LENGTH_LONG).show();
				theActivity.startActivity(new Intent(theActivity, LoginActivity.class));
				for (Activity activity : theActivity.app.activitys)
					activity.finish();
				theActivity.app.activitys.clear();
				break;
			}
		}
	}
}
