/*
 * Keeps one static Smack XMPP connection to a configured server alive for WeService.
 * openConnection sets global Smack options, registers a creation listener that waits for
 * WeService.service and then reattaches its listeners, connects, and attaches a
 * ConnectionListener. That listener shows the network-bad banner and starts reConnect on errors,
 * or stops the service when the error mentions "conflict". If connecting throws, a background
 * thread retries every 10 seconds and logs in with stored credentials. conSuccess is the shared
 * flag that ends a reconnect loop.
 */
package com.elvonia.we.xmpputil;

import android.content.SharedPreferences;
import android.view.View;

import com.elvonia.we.activity.MainActivity;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.PasswdEncoder;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;

public class XmppTool {

	/**
	 * The host comes from the "we.server" system property, with a fixed default when it is unset.
	 */
	private static final String OPENFIRE_SERVERIP = System.getProperty("we.server", "203.0.113.15");
	private static final int OPENFIRE_SERVERPORT = 5222;
	public static XMPPConnection con;
	public static final String RESOURCE = "we_love";
	public static final String DOMAIN = "messenger.example";
	private static ConnectionListener listener;
	private static ConnectionCreationListener ccListener;
	/**
	 * Volatile because reConnect's thread polls it. It is set true by a successful reconnect or by
	 * closeConnection, and false by the error callbacks.
	 */
	static volatile boolean conSuccess;

	public static void openConnection() {
		try {
			XMPPConnection.DEBUG_ENABLED = false;
			Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);// 设置好友添加时的默认选项
			ConnectionConfiguration config = new ConnectionConfiguration(OPENFIRE_SERVERIP, OPENFIRE_SERVERPORT, DOMAIN);
			SmackConfiguration.setKeepAliveInterval(1000 * 60 * 5); // 设置心跳时间
			SmackConfiguration.setPacketReplyTimeout(1000 * 30); // 设置超时时间
			// Smack then does not send an initial presence automatically at login.
			config.setSendPresence(false);
			XMPPConnection.removeConnectionCreationListener(ccListener);// 重试时去掉上次的监听
			ccListener = new ConnectionCreationListener() {

				@Override
				public void connectionCreated(Connection connection) {
					// The callback can fire before the service exists, so a thread polls once a
					// second until WeService.service is set, then reloads state and reattaches
					// listeners.
					new Thread(new Runnable() {

						@Override
						public void run() {
							while (WeService.service == null) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {

								}
							}
							resetListener();
						}
					}).start();
				}
			};
			XMPPConnection.addConnectionCreationListener(ccListener);
			con = new XMPPConnection(config);
			con.connect();
			// Attached only after connect returns, so this listener sees only events from later in
			// the connection's life.
			listener = new ConnectionListener() {

				@Override
				public void reconnectionSuccessful() {
					resetListener();
				}

				@Override
				public void reconnectionFailed(Exception e) {
					// 跟新ui显示连接失败
					if (WeService.service != null && WeService.service.mainActivity != null) {
						WeService.service.mainActivity.tvNetBad.post(new Runnable() {

							@Override
							public void run() {
								WeService.service.mainActivity.tvNetBad.setVisibility(View.VISIBLE);
							}
						});
					}
					conSuccess = false;
					// 连接失败，放到后台进行重新连接
					if (WeService.service != null) {
						reConnect();
					}
				}

				@Override
				public void reconnectingIn(int seconds) {

				}

				@Override
				public void connectionClosedOnError(Exception e) {
					// 跟新ui显示连接失败
					if (WeService.service != null && WeService.service.mainActivity != null) {
						WeService.service.mainActivity.tvNetBad.post(new Runnable() {

							@Override
							public void run() {
								WeService.service.mainActivity.tvNetBad.setVisibility(View.VISIBLE);
							}
						});
					}
					conSuccess = false;
					// Here no reconnect is attempted. runService is cleared, stored under the
					// current user's id in the service's preferences, and the service exits.
					if (e.toString().contains("conflict")) {// 被挤掉线
						if (WeService.service.mainActivity != null) {
							WeService.service.mainActivity.postHandlerMessage(MainActivity.HANDLER_MSG_RELOGIN);
						}
						WeService.service.runService = false;
						SharedPreferences.Editor ed = WeService.service.sp.edit();
						ed.putBoolean(WeService.service.app.me.getWeId() + "runService", WeService.service.runService);
						ed.commit();
						WeService.service.doExit();
					} else {
						// 连接失败，放到后台进行重新连接
						if (WeService.service != null) {
							reConnect();
						}
					}

				}

				@Override
				public void connectionClosed() {
					// A normal close only detaches listeners and does not reconnect.
					removeListener();// 删除对所有监听
				}
			};
			con.addConnectionListener(listener);
		} catch (Exception e) {
			// 跟新ui显示连接失败
			if (WeService.service != null && WeService.service.mainActivity != null) {
				WeService.service.mainActivity.tvNetBad.post(new Runnable() {

					@Override
					public void run() {
						WeService.service.mainActivity.tvNetBad.setVisibility(View.VISIBLE);
					}
				});
			}
			// Clearing con lets the retry thread below test whether the next openConnection
			// succeeded.
			con = null;
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1000 * 10);
					} catch (InterruptedException e2) {

					}
					if (WeService.service != null) {
						// 重新连接
						openConnection();
						// 重新登陆
						if (WeService.service != null && con != null && con.isConnected() && !con.isAuthenticated()) {
							try {
								// Credentials come from the service's "loginid" and "passwd"
								// preferences, and the password is passed through
								// PasswdEncoder.decodeLoginPwd.
								con.login(WeService.service.sp.getString("loginid", ""), PasswdEncoder.decodeLoginPwd(WeService.service.sp
										.getString("passwd", "")), RESOURCE);
								resetListener();
							} catch (Exception e) {
								closeConnection();// 登录失败：释放，10秒后再试
								// Starting a thread on this same Runnable repeats the cycle: wait
								// 10 s, reopen, log in again.
								new Thread(this).start();
							}
						}
					} else {
						// With the service gone, it stops retrying and releases the connection.
						closeConnection();
					}
				}
			}).start();
		}
	}

	/**
	 * Needs WeService.service to be set, since it is dereferenced without a check. Nulling roster
	 * and cm ensures addListener later registers on fresh objects rather than stacking on old
	 * ones.
	 */
	static void removeListener() {
		XMPPConnection.removeConnectionCreationListener(ccListener);
		if (WeService.service.roster != null) {
			WeService.service.roster.removeRosterListener(WeService.service);
			WeService.service.roster = null;
		}
		if (WeService.service.cm != null) {
			WeService.service.cm.removeChatListener(WeService.service);
			WeService.service.cm = null;
		}
	}

	public static void closeConnection() {
		XMPPConnection.removeConnectionCreationListener(ccListener);
		if (con != null) {
			try {
				con.removeConnectionListener(listener);
				con.disconnect();
				// Setting the flag true ends any running reConnect loop at its next check.
				conSuccess = true;
			} catch (Exception e) {
			}
			con = null;
		}
	}

	/**
	 * Calls con.connect every 10 s on a background thread until it succeeds or conSuccess becomes
	 * true. Listeners are detached first; one loop runs at a time.
	 */
	static void reConnect() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				removeListener();// 先删除掉所有listener
				// Locking on the class lets only one loop run. A second reConnect thread waits
				// here, and once the first has set conSuccess it skips the loop entirely.
				synchronized (XmppTool.class) {
					while (conSuccess == false) {
						try {
							con.connect();
							conSuccess = true;
						} catch (Exception e) {
							// 如果出错，继续尽试连接
							try {
								Thread.sleep(1000 * 10);
							} catch (InterruptedException e1) {
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Reloads app state and lets the service listen again (removeListener dropped its listeners).
	 * Exceptions are ignored.
	 */
	static void resetListener() {
		try {
			WeService.service.app.reload(WeService.service.sp);
			WeService.service.addListener();
		} catch (Exception e) {
		}
	}

}
