/*
 * Runs in the background and keeps the XMPP session, holding the only link between incoming
 * protocol messages and the UI. `onCreate` restores account data and settings from preferences,
 * registers the tick, battery and screen-off receivers, finds `MainActivity`, and logs in on a
 * worker thread that ends in `addListener`. `addListener` attaches this service as chat and roster
 * listener and announces presence. `processMessage` dispatches on each message's integer "type"
 * property: it stores chat messages, updates profiles, receipts, positions and reminders, and
 * reports everything to `MainActivity`'s handler through `post`. Other code reaches the running
 * instance through the static `service` field.
 */
package com.elvonia.we.otherview;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Base64;

import com.elvonia.we.activity.AlarmActivity;
import com.elvonia.we.activity.MainActivity;
import com.elvonia.we.activity.ScreenLockActivity;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeDatabaseAdapter;
import com.elvonia.we.data.WeImageMessage;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.data.WeSoundMessage;
import com.elvonia.we.data.WeTextMessage;
import com.elvonia.we.upyunapi.UpYunUtils;
import com.elvonia.we.util.MediaFileManager;
import com.elvonia.we.util.PasswdEncoder;
import com.elvonia.we.xmpputil.XmppTool;

import java.util.Collection;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

/**
 * 后台服务：保持XMPP连接，接收对方的各类消息，跟踪对方在线状态，注册时间、电量、锁屏广播
 */
public class WeService extends Service implements RosterListener,
		ChatManagerListener, MessageListener {
	/**
	 * Set in `onCreate` before login begins and cleared in `onDestroy`; null means no service is
	 * running.
	 */
	public static WeService service;
	public static boolean isFront;// 有界面在前台
	public static boolean isShowLock;// 回到前台时需要锁屏
	public static boolean isRelogin;// 被挤下线后重新登录

	public WeApplication app;
	public SharedPreferences sp;
	/**
	 * Found in `app.activitys` during `onCreate`; `post` silently drops messages while it is null.
	 */
	public MainActivity mainActivity;
	public ChatManager cm;
	/**
	 * Created lazily by `send` and reset to null whenever `addListener` fetches a new chat
	 * manager.
	 */
	public Chat chat;
	public Roster roster;
	public Presence.Mode taOnlineState;// null为离线
	/**
	 * Own coordinates are loaded from preferences and the partner's arrive in position messages;
	 * both are persisted as raw long bits.
	 */
	public double longitudeme, latitudeme, longitudeta, latitudeta;
	/**
	 * Per-account switches read in `onCreate`; they default to unmuted, vibrating and running.
	 */
	public boolean isMute, isVibrate, runService;
	public AlarmManager alarmManager;
	public PendingIntent piTaAlarm;
	public TimeTickReceiver timeTickReceiver;
	public BatteryInfoReceiver batteryInfoReceiver;
	private LockScreenReceiver lockScreenReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (WeApplication) getApplication();
		sp = getSharedPreferences(app.sharedPreferName, MODE_PRIVATE);
		// 被系统重启时界面未曾加载数据
		if (app.me.getWeId() == null)
			app.reload(sp);
		if (app.dbAdapter == null) {
			app.dbAdapter = new WeDatabaseAdapter(this, app);
			app.dbAdapter.open();
		}
		String weId = app.me.getWeId();
		isMute = sp.getBoolean(weId + "isMute", false);
		isVibrate = sp.getBoolean(weId + "vibrate", true);
		runService = sp.getBoolean(weId + "runService", true);
		// `SharedPreferences` has no double type, so the double's bit pattern is stored as a long;
		// a missing key gives bits 0, which decode to 0.0.
		longitudeme = Double.longBitsToDouble(sp.getLong(weId + "longitudeme", 0));
		latitudeme = Double.longBitsToDouble(sp.getLong(weId + "latitudeme", 0));
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent i = new Intent(this, AlarmActivity.class);
		i.putExtra("alarmtype", 2);
		piTaAlarm = PendingIntent.getActivity(this, 0, i, 0);
		// Each of these receivers is registered only when its per-account switch is on (the
		// default); otherwise its field stays null.
		if (sp.getBoolean(weId + "timetick", true)) {
			timeTickReceiver = new TimeTickReceiver(this);
			registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		}
		if (sp.getBoolean(weId + "batterytick", true)) {
			batteryInfoReceiver = new BatteryInfoReceiver(app);
			registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		lockScreenReceiver = new LockScreenReceiver(app);
		registerReceiver(lockScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		// Assigned before the login thread starts so that its callbacks and other components
		// already find the instance.
		service = this;
		// Gives an already-open main screen a back-reference so it can call this service.
		for (Activity activity : app.activitys) {
			if (activity instanceof MainActivity) {
				mainActivity = (MainActivity) activity;
				mainActivity.weService = this;
			}
		}
		// Posts a state update first so the screen shows the partner as offline until login
		// completes.
		post(MainActivity.HANDLER_MSG_STATE, null);
		// 用保存的帐号登录，登录界面已登录时直接使用其连接
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (XmppTool.con == null)
						XmppTool.openConnection();
					// The stored password is Base64-decoded here. Any failure in connecting,
					// logging in or attaching listeners posts NETBAD and leaves the service
					// running without a session.
					if (!XmppTool.con.isAuthenticated())
						XmppTool.con.login(sp.getString("loginid", ""), PasswdEncoder
								.decodeLoginPwd(sp.getString("passwd", "")), XmppTool.RESOURCE);
					addListener();
				} catch (Exception e) {
					post(MainActivity.HANDLER_MSG_NETBAD, null);
				}
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		service = null;
		// Unregistering a receiver that was never registered throws; catching each one separately
		// lets the remaining receivers still be unregistered.
		for (BroadcastReceiver r : new BroadcastReceiver[] {
				timeTickReceiver, batteryInfoReceiver, lockScreenReceiver }) {
			try {
				unregisterReceiver(r);
			} catch (Exception e) {
			}
		}
		XmppTool.closeConnection();
	}

	/**
	 * 监听聊天和好友状态并上线；重复调用时只补上缺少的监听（重连后XmppTool会清掉它们）
	 */
	public synchronized void addListener() {
		// Without a connection nothing is attached and no state is posted.
		if (XmppTool.con == null)
			return;
		if (cm == null) {
			// A `Chat` belongs to the manager that created it, so `chat` is cleared and `send`
			// will open a new one on this manager.
			cm = XmppTool.con.getChatManager();
			cm.addChatListener(this);
			chat = null;
		}
		if (roster == null) {
			roster = XmppTool.con.getRoster();
			roster.addRosterListener(this);
		}
		// Presence is sent only on an authenticated connection; otherwise `taOnlineState` keeps
		// its old value.
		if (XmppTool.con.isAuthenticated()) {
			sendPresence(Presence.Mode.chat);
			taOnlineState = roster.getPresence(app.ta.getWeId() + "@" + XmppTool.DOMAIN).getMode();
		}
		post(MainActivity.HANDLER_MSG_STATE, null);
	}

	/**
	 * 前台为chat，退出界面后后台接收时为away；登录完成前不发（登录后addListener会发），
	 * 否则可能写在登录重开的流之前，服务器会断开连接
	 */
	public void sendPresence(Presence.Mode mode) {
		Presence presence = new Presence(Presence.Type.available);
		presence.setMode(mode);
		try {
			// Send errors are dropped, so presence is best-effort.
			if (XmppTool.con.isAuthenticated())
				XmppTool.con.sendPacket(presence);
		} catch (Exception e) {
		}
	}

	/**
	 * 发给对方，聊天在第一次发送时建立；登录完成前不发，和断网时一样失败
	 */
	public void send(Message message) throws XMPPException {
		if (!XmppTool.con.isAuthenticated())
			throw new IllegalStateException("Not logged in to server.");
		if (chat == null)
			chat = cm.createChat(app.ta.getWeId() + "@" + XmppTool.DOMAIN + "/" + XmppTool.RESOURCE, null);
		chat.sendMessage(message);
	}

	/**
	 * A receipt carries only "type" and "id" properties and no body; failures are swallowed and
	 * never retried.
	 */
	private void sendReceipt(int type, long id) {
		Message message = new Message();
		message.setProperty("type", type);
		message.setProperty("id", id);
		try {
			send(message);
		} catch (Exception e) {
		}
	}

	// 已阅读回执，id为对方的消息标识
	public void sendMessageRead(WeMessage msg) {
		sendReceipt(WeMessage.MESSAGE_TYPE_SYSTEM_READ, msg.taId);
	}

	private void post(int what, Object obj) {
		if (mainActivity != null)
			mainActivity.handler.obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * 保存并显示一条消息，按设置响铃、振动
	 */
	public void deliverMessage(WeMessage msg) {
		// The message is stored first, then handed to the screen, and only then announced by sound
		// and vibration.
		app.dbAdapter.addMessage(msg);
		post(MainActivity.HANDLER_MSG_NEWMSG, msg);
		if (!isMute) {
			// Uses the default notification sound; `getRingtone` can return null when no sound is
			// available.
			Ringtone ringtone = RingtoneManager.getRingtone(this,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null)
				ringtone.play();
		}
		if (isVibrate)
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);
	}

	public void showLockScreen() {
		// `isShowLock` is one-shot, cleared before launching. `FLAG_ACTIVITY_NEW_TASK` is required
		// because the activity starts from a Service context.
		if (isShowLock) {
			isShowLock = false;
			Intent i = new Intent(this, ScreenLockActivity.class);
			i.putExtra("type", 3);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

	public void doExit() {
		// `stopSelf` leads to `onDestroy`, which unregisters the receivers and closes the
		// connection.
		stopSelf();
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		// Every chat, whether opened by the partner or by `send`, routes its messages to
		// `processMessage`.
		chat.addMessageListener(this);
	}

	@Override
	public void processMessage(Chat c, Message message) {
		// Error packets and messages without a protocol "type" property, such as plain chat text,
		// are ignored.
		if (message.getType() == Message.Type.error || message.getProperty("type") == null)
			return;
		// Any exception, from a wrong property type, a missing property or a failed download,
		// drops the message silently and sends no receipt.
		try {
			int type = (Integer) message.getProperty("type");
			long time = System.currentTimeMillis();
			String body = message.getBody();
			String weId = app.me.getWeId();
			WeMessage msg = null;
			switch (type) {
			case WeMessage.MESSAGE_TYPE_TEXT:
				// The text body is Base64-encoded UTF-8.
				msg = new WeTextMessage(new String(Base64.decode(body, Base64.DEFAULT), "utf-8"), 1, time);
				break;
			case WeMessage.MESSAGE_TYPE_IMAGE:// 图片在对方的目录下
				// The image is fetched from the partner's storage folder, cached under the own
				// weId with the same name, then decoded and scaled to `bmpMessageLength`;
				// "longitude" and "latitude" must be Double properties.
				byte[] data = UpYunUtils.downloadFile(app.ta.getWeId() + "/" + body);
				MediaFileManager.writeMediaFile(this, weId, body, data);
				msg = new WeImageMessage(MainActivity.scaleBitmap(BitmapFactory.decodeByteArray(data, 0,
						data.length), app.bmpMessageLength), body, (Double) message.getProperty("longitude"),
						(Double) message.getProperty("latitude"), 1, time);
				break;
			case WeMessage.MESSAGE_TYPE_SOUND:
				MediaFileManager.writeMediaFile(this, weId, body, UpYunUtils.downloadFile(app.ta.getWeId() + "/" + body));
				// "timeLength" must be an Integer property.
				msg = new WeSoundMessage(body, (Integer) message.getProperty("timeLength"), 1, time);
				break;
			case WeMessage.MESSAGE_TYPE_INPUTING:
			case WeMessage.MESSAGE_TYPE_INPUTEND:
				// Typing indicators only update the screen; they are neither stored nor receipted.
				post(type == WeMessage.MESSAGE_TYPE_INPUTING ? MainActivity.HANDLER_MSG_INPUTING : MainActivity.HANDLER_MSG_INPUTEND, null);
				break;
			case WeMessage.MESSAGE_TYPE_SYSTEM_LOWBATTERY:
				deliverMessage(new WeTextMessage("Ta的手机电量已低于10%，提醒Ta及时充电吧！", 2, time));
				break;
			case WeMessage.MESSAGE_TYPE_SYSTEM_NAMESHOWLOVECHANGED:
				// The body is "name,showlove", each part Base64-encoded UTF-8; only the name is
				// persisted to preferences.
				String[] s = body.split(",");
				app.ta.setName(new String(Base64.decode(s[0], Base64.DEFAULT), "utf-8"));
				app.ta.setShowLove(new String(Base64.decode(s[1], Base64.DEFAULT), "utf-8"));
				sp.edit().putString(weId + "taname", app.ta.getName()).commit();
				post(MainActivity.HANDLER_MSG_SHOWLOVE, null);
				break;
			case WeMessage.MESSAGE_TYPE_SYSTEM_RECEIVE:
			case WeMessage.MESSAGE_TYPE_SYSTEM_READ:
				// The Long "id" is this side's identifier of the message it sent earlier.
				long id = (Long) message.getProperty("id");
				if (type == WeMessage.MESSAGE_TYPE_SYSTEM_RECEIVE)
					app.dbAdapter.setReceived(id);
				else
					app.dbAdapter.setRead(id);
				post(type == WeMessage.MESSAGE_TYPE_SYSTEM_RECEIVE ? MainActivity.HANDLER_MSG_RECEIVED : MainActivity.HANDLER_MSG_READ, id);
				break;
			case WeMessage.MESSAGE_TYPE_SYSTEM_FACECHANGED:
				// Downloads and caches the new face; a network failure ends processing before
				// anything is posted.
				app.loadTaFace(body, sp);
				post(MainActivity.HANDLER_MSG_FACECHANGED, null);
				break;
			case WeMessage.MESSAGE_TYPE_SYSTEM_OURPHOTOCHANGED:// 合照名也记在自己的名片上，下次登录时据此读取
				app.loadOurPhoto(body, sp);
				VCard card = new VCard();
				card.load(XmppTool.con);
				card.setField("ourphoto", body);
				card.save(XmppTool.con);
				post(MainActivity.HANDLER_MSG_OURPHOTO, null);
				break;
			case WeMessage.MESSAGE_TYPE_SYSTEM_REQUESTPOSITION:
			case WeMessage.MESSAGE_TYPE_SYSTEM_RESPONSEPOSITION:
				// Stores the partner's coordinates. A request is answered with the own saved
				// coordinates as a response, and a response only stores them, so the exchange
				// cannot loop.
				longitudeta = (Double) message.getProperty("x");
				latitudeta = (Double) message.getProperty("y");
				sp.edit().putLong(weId + "longitudeta", Double.doubleToLongBits(longitudeta))
						.putLong(weId + "latitudeta", Double.doubleToLongBits(latitudeta)).commit();
				if (type == WeMessage.MESSAGE_TYPE_SYSTEM_REQUESTPOSITION) {// 回复自己的位置
					Message m = new Message();
					m.setProperty("type", WeMessage.MESSAGE_TYPE_SYSTEM_RESPONSEPOSITION);
					m.setProperty("x", longitudeme);
					m.setProperty("y", latitudeme);
					send(m);
				}
				break;
			case WeMessage.MESSAGE_TYPE_SYSTEM_REMIND:// 对方设定的共同提醒：1每天，2一次
				// "remindtype" must be an Integer and "time" a Long in wall-clock milliseconds, as
				// `RTC_WAKEUP` expects.
				int remindType = (Integer) message.getProperty("remindtype");
				long remindTime = (Long) message.getProperty("time");
				long remindId = app.dbAdapter.addRemind(remindType, (String) message.getProperty("title"),
						(String) message.getProperty("content"), remindTime, true, 0, 0);
				Intent i = new Intent(this, RemindAlarmReceiver.class);
				i.putExtra("id", remindId);
				// Using the database row id as the request code gives each reminder its own
				// `PendingIntent` instead of replacing an earlier one.
				PendingIntent pi = PendingIntent.getBroadcast(this, (int) remindId, i, 0);
				// Type 1 repeats every day from `remindTime`; any other value fires once.
				if (remindType == 1)
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, remindTime, AlarmManager.INTERVAL_DAY, pi);
				else
					alarmManager.set(AlarmManager.RTC_WAKEUP, remindTime, pi);
				break;
			}
			// 聊天消息：保存、显示并回复已接收
			if (msg != null) {
				// The partner's Long "id" is required. The receipt is sent only after the message
				// has been stored.
				msg.taId = (Long) message.getProperty("id");
				deliverMessage(msg);
				sendReceipt(WeMessage.MESSAGE_TYPE_SYSTEM_RECEIVE, msg.taId);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void presenceChanged(Presence presence) {
		// The "@" keeps weId "12" from matching a sender such as "123@…".
		if (presence.getFrom().startsWith(app.ta.getWeId() + "@")) {
			// An unavailable presence sets the state to null, meaning offline.
			taOnlineState = presence.isAvailable() ? presence.getMode() : null;
			post(MainActivity.HANDLER_MSG_STATE, null);
		}
	}

	/**
	 * Required by `RosterListener`; roster changes are ignored.
	 */
	@Override
	public void entriesAdded(Collection<String> addresses) {
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
	}
}
