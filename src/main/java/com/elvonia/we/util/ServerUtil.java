/*
 * Wraps every HTTP call the client makes to its backend: email checks, registration, login,
 * password recovery, timed and favourite messages, suggestions, schedules, alarms and version
 * lookups. All requests go through excuteGet or excutePost, which share one lazily built
 * HttpClient and set a per-request timeout. Each public method builds a query string or form,
 * reads the whole body as UTF-8, and splits the answer on ';', where the first field is usually a
 * status code and "0" means success. Registration and login also fill app.me and app.ta, cache
 * face and couple photos locally through MediaFileManager, and move media through UpYunUtils.
 * Exceptions never escape: each method falls back to a default message, false, 0 or null.
 */
package com.elvonia.we.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.elvonia.we.R;
import com.elvonia.we.activity.RegisterActivity2;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeImageMessage;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.data.WeSoundMessage;
import com.elvonia.we.data.WeTextMessage;
import com.elvonia.we.data.WeVersion;
import com.elvonia.we.upyunapi.UpYunException;
import com.elvonia.we.upyunapi.UpYunUtils;
import com.elvonia.we.xmpputil.XmppTool;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.packet.Message;

public class ServerUtil {

	/**
	 * Base address for every endpoint. The host comes from the system property "we.server", with a
	 * built-in fallback, and the trailing slash lets callers append page names such as
	 * "checkmail.aspx" directly.
	 */
	private static final String serverUrl = "http://" + System.getProperty("we.server", "203.0.113.15") + "/";

	/**
	 * Created on the first request and then reused by all later calls, including the background
	 * thread in deleteTmpUser. Access goes only through the synchronized getHttpClient, so two
	 * first calls cannot each build their own client.
	 */
	private static HttpClient customerHttpClient;

	/**
	 * 初始化一个 HttpClient 对象
	 * 
	 * @param timeout
	 *            连接超时时间
	 */
	private static synchronized HttpClient getHttpClient(int timeout) {
		// The timeout passed in shapes the client's defaults only on the very first call; later
		// callers get the existing client unchanged.
		if (null == customerHttpClient) {
			HttpParams params = new BasicHttpParams();
			// 设置一些基本参数
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			// With expect-continue on, POST requests send the Expect: 100-continue header and wait
			// for the server before sending the form body.
			HttpProtocolParams.setUseExpectContinue(params, true);

			ConnManagerParams.setTimeout(params, timeout);
			// Sets both the per-route limit and the total limit to the same value, so the single
			// backend host may use the whole pool.
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(8000);
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
			ConnManagerParams.setMaxTotalConnections(params, 8000);

			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);

			// 仅支持 HTTP
			SchemeRegistry schReg = new SchemeRegistry();
			// Only the plain http scheme on port 80 is registered, so every URL built from
			// serverUrl must use http.
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			// A thread-safe connection manager is needed because the one shared client is used
			// from the caller's thread and from deleteTmpUser's own thread at the same time.
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					params, schReg);

			customerHttpClient = new DefaultHttpClient(conMgr, params);
		}

		return customerHttpClient;
	}

	/** 客户端只建一次，本次调用的超时设在请求上 */
	private static void setTimeout(HttpParams params, int timeout) {
		ConnManagerParams.setTimeout(params, timeout);
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
	}

	private static HttpResponse excuteGet(HttpGet get, int timeout)
			throws ClientProtocolException, IOException {
		// Because the client may already exist with other defaults, the timeout for this call is
		// written onto the request's own params before it is executed.
		HttpClient client = getHttpClient(timeout);
		setTimeout(get.getParams(), timeout);
		return client.execute(get);
	}

	private static HttpResponse excutePost(HttpPost post, int timeout)
			throws ClientProtocolException, IOException {
		HttpClient client = getHttpClient(timeout);
		setTimeout(post.getParams(), timeout);
		return client.execute(post);
	}

	/**
	 * 检测邮箱地址是否已被注册
	 * 
	 * @param email
	 * @return
	 */
	public static String checkEmail(String email) {
		// Starts as the network-error text, so any failure before a valid answer, including an
		// exception, returns this message.
		String msg = "温馨提示：网络异常，请检查网络环境";
		try {
			// The email is URL-encoded because it may contain characters such as '+' or '@' that
			// would otherwise change the query.
			HttpGet get = new HttpGet(serverUrl + "checkmail.aspx?EM=" + URLEncoder.encode(email, "UTF-8"));
			HttpResponse response = excuteGet(get, 30000);

			// The body is read before the status check so the entity is always consumed and its
			// connection goes back to the pool, even on a non-200 answer.
			String responseStr = EntityUtils
					.toString(response.getEntity(), "UTF-8");

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The server answers "1" when the address is taken and "0" when it is free; any
				// other body, such as an empty one, is reported as a network problem.
				if (responseStr.equals("1")) {
					msg = "温馨提示：该邮箱已被注册";
				} else if (responseStr.equals("0")) {
					msg = "邮箱可以使用";
				} else {
					msg = "温馨提示：网络异常，请检查网络环境";
				}

			} else {
				msg = "温馨提示：网络异常，请检查网络环境";
			}

		} catch (Exception e) {
			msg = "温馨提示：网络异常，请检查网络环境";
		}

		return msg;
	}

	/**
	 * 注册用户
	 * 
	 * @param email
	 * @return 提示信息
	 */
	public static String register(final WeApplication app,
			final RegisterActivity2 reg2, String email) {
		// Stays the network-error text unless the server answers "0" or "11". Other codes, and any
		// exception, leave it unchanged.
		String msg = "温馨提示：网络异常，请检查网络环境";
		try {
			HttpGet get = new HttpGet(serverUrl + "reguser1_1.aspx?EM=" + URLEncoder.encode(email, "UTF-8"));
			HttpResponse response = excuteGet(get, 30000);

			String responseStr = EntityUtils
					.toString(response.getEntity(), "UTF-8");

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// A successful answer has the form "0;weId;certificate". A body with fewer fields
				// throws an index error, which lands in the catch block below.
				String[] respStrs = responseStr.split(";");
				if (respStrs[0].equals("0")) {
					app.me.setCertificate(respStrs[2]);
					app.me.setWeId(respStrs[1]);
					// Match code 0 is set on the partner record as soon as the account exists.
					app.ta.setMatchCode(0);

					String faceFilePath;
					// The face comes from the photo RegisterActivity2 left in its static field, or
					// from the bundled default drawable when none was taken. Either way it is
					// written as "face.jpg" under the new weId and set on app.me.
					if (RegisterActivity2.bmpPhoto != null) {
						faceFilePath = MediaFileManager.writeBitmap(reg2,
								app.me.getWeId(), "face.jpg",
								RegisterActivity2.bmpPhoto);
						app.me.setFace(RegisterActivity2.bmpPhoto, app);
					} else {
						Bitmap tmp = BitmapFactory.decodeResource(reg2
								.getResources(), R.drawable.face_default);
						faceFilePath = MediaFileManager.writeBitmap(reg2,
								app.me.getWeId(), "face.jpg",
								tmp);
						app.me.setFace(tmp, app);
					}
					// After the photo has been written and set, the static bitmap is recycled and
					// the field cleared, so a later registration starts without it.
					if (RegisterActivity2.bmpPhoto != null) {
						RegisterActivity2.bmpPhoto.recycle();
						RegisterActivity2.bmpPhoto = null;
					}

					// The local file is uploaded to "/<weId>/face.jpg"; login later downloads that
					// same path when no local copy exists. The boolean result of uploadFile is not
					// checked here, so only an exception from the upload counts as failure.
					UpYunUtils.uploadFile(faceFilePath, "/" + app.me.getWeId()
							+ "/" + "face.jpg");

					// Only reached when the face has been written and uploaded without throwing;
					// code "11" means the email is already registered.
					msg = "恭喜您";
				} else if (respStrs[0].equals("11")) {
					msg = "温馨提示：该邮箱已被注册";
				}
			}
		} catch (Exception e) {
			// 临时用户已建好而头像保存或上传失败：删掉它，邮箱可以再注册（调用者随后清空app.me）
			deleteTmpUser(app);
		}
		return msg;
	}

	/**
	 * 删除临时用户
	 * 
	 * @param app
	 */
	public static void deleteTmpUser(final WeApplication app) {
		// 凭证在调用时取下，调用者随后可能清空app.me
		final String vc = app.me.getCertificate();
		// The delete request runs on its own thread, so the caller returns at once and never
		// learns whether it succeeded; every error is swallowed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpGet get = new HttpGet(serverUrl + "deleteuser1_1.aspx?VC="
						+ vc);

				try {
					// The timeout here is 3 * 100000 = 300000 ms, ten times the 30000 ms used
					// elsewhere. Consuming the entity releases the pooled connection, since the
					// body itself is not needed.
					excuteGet(get, 3 * 100000).getEntity().consumeContent();
				} catch (Exception e) {

				}
			}
		}).start();

	}

	/**
	 * 找回密码
	 * 
	 * @param email
	 * @return 0，成功<br>
	 *         1，邮箱不存在或不正确<br>
	 *         15，密码提交失败，请稍后重试
	 */
	public static String recoverPassword(String email) {
		// Empty until set; every branch below assigns it, so an empty result cannot reach the
		// caller.
		String msg = "";
		try {
			HttpGet get = new HttpGet(serverUrl + "ForgetPass.aspx?EM=" + URLEncoder.encode(email, "UTF-8"));
			HttpResponse response = excuteGet(get, 30000);

			String responseStr = EntityUtils
					.toString(response.getEntity(), "UTF-8");

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The codes "0", "1" and "15" are returned as raw strings for the caller to
				// interpret. Any other body comes back prefixed with a server-data error text, and
				// a non-200 answer comes back with its status code and reason phrase.
				if (responseStr.equals("0")) {
					msg = "0";
				} else if (responseStr.equals("1")) {
					msg = responseStr;
				} else if (responseStr.equals("15")) {
					msg = responseStr;
				} else {
					msg = "服务器返回数据异常：" + responseStr;
				}

			} else {
				msg = "服务器执行出错："
						+ response.getStatusLine().getStatusCode() + ":"
						+ response.getStatusLine().getReasonPhrase();
			}
		} catch (Exception e) {
			// The exception text is included in the returned message, unlike the other methods,
			// which return a fixed network-error text.
			msg = "网络连接出错:" + e.toString();
		}
		return msg;
	}

	/**
	 * 登录
	 * 
	 * @param uid
	 *            用户名
	 * 
	 * @param passwd
	 *            密码
	 * @return 提示信息
	 */
	public static String login(WeApplication app, Context context, String uid,
			String passwd) {
		String msg = "";
		try {
			// The password is sent as its MD5 string from PasswdEncoder, not in plain text; only
			// the user name is URL-encoded.
			HttpGet get = new HttpGet(serverUrl + "checklogin1_1.aspx?EM="
					+ URLEncoder.encode(uid, "UTF-8") + "&PA=" + PasswdEncoder.getMD5Str(passwd));
			HttpResponse response = excuteGet(get, 30000);

			String responseStr = EntityUtils
					.toString(response.getEntity(), "UTF-8");

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// For code "0" the answer carries 13 fields: own weId, certificate, gender, email
				// and name in fields 1 to 5. Field 6 is stored as the partner's phone, field 7 is
				// the partner's weId or "0", fields 8 to 11 are the partner's certificate, gender,
				// email and name, and field 12 is stored as the user's own phone.
				String[] respStrs = responseStr.split(";");
				// Set first so that the codes "0", "110" and "111" all keep this text as a prefix;
				// the account and password-change notes below are appended to it.
				msg = "登录成功";
				if (respStrs[0].equals("0")) {
					app.me.setWeId(respStrs[1]);
					app.me.setCertificate(respStrs[2]);

					// Face lookup order is local file, then download of "<weId>/face.jpg", then
					// the default drawable. Only a successfully decoded download is cached to
					// disk. Any exception, such as a failed download or null data, falls back to
					// the default without caching.
					try {
						// 端上存在就读取，如果不存在，则从网络下载到端上

						Bitmap tmp = MediaFileManager.readBitmap(context, app.me
								.getWeId(), "face.jpg");
						if (tmp == null) {
							byte[] data = UpYunUtils.downloadFile(app.me
									.getWeId()
									+ "/" + "face.jpg");
							Bitmap bitmap = BitmapFactory.decodeByteArray(data,
									0, data.length);
							if (bitmap == null
									) {
								bitmap = BitmapFactory.decodeResource(context
										.getResources(),
										R.drawable.face_default);
							} else {
								MediaFileManager.writeBitmap(context, app.me
								.getWeId(), "face.jpg", bitmap);
							}

							app.me.setFace(bitmap, app);
						} else {
							app.me.setFace(tmp, app);
						}
					} catch (Exception e1) {
						
						Bitmap bitmap = BitmapFactory.decodeResource(context
								.getResources(), R.drawable.face_default);
						app.me.setFace(bitmap, app);
					}

					// Gender is the first character of field 3, so an empty field throws and the
					// whole login reports a network error.
					app.me.setGender(respStrs[3].charAt(0));
					app.me.setEmail(respStrs[4]);
					app.me.setName(respStrs[5]);
					app.ta.setTel(respStrs[6]);
					// A partner weId other than "0" means the account is paired, so the partner's
					// face, details and couple photo are loaded as well.
					if (!respStrs[7].equals("0")) {
						msg += "创建双方账户";
						app.ta.setWeId(respStrs[7]);
						
						
						// The partner's face is cached locally as "taface.jpg" in the user's own
						// folder, but it is downloaded from the partner's folder as "face.jpg".
						try {
							// 端上存在就读取，如果不存在，则从网络下载到端上

							Bitmap tmp = MediaFileManager.readBitmap(context, app.me
									.getWeId(), "taface.jpg");
							if (tmp == null) {
								byte[] data = UpYunUtils.downloadFile(app.ta
										.getWeId()
										+ "/" + "face.jpg");
								Bitmap bitmap = BitmapFactory.decodeByteArray(data,
										0, data.length);
								if (bitmap == null
										) {
									bitmap = BitmapFactory.decodeResource(context
											.getResources(),
											R.drawable.face_default);
								} else {
									MediaFileManager.writeBitmap(context, app.me
											.getWeId(), "taface.jpg", bitmap);
								}

								app.ta.setFace(bitmap, app);
							} else {
								app.ta.setFace(tmp, app);
							}
						} catch (Exception e1) {
							
							Bitmap bitmap = BitmapFactory.decodeResource(context
									.getResources(), R.drawable.face_default);
							app.ta.setFace(bitmap, app);
						}
						app.ta.setCertificate(respStrs[8]);
						app.ta.setGender(respStrs[9].charAt(0));
						app.ta.setEmail(respStrs[10]);
						app.ta.setName(respStrs[11]);
						app.me.setTel(respStrs[12]);
						
						
						try {
							// 端上存在就读取，如果不存在，则从网络下载到端上

							Bitmap tmp = MediaFileManager.readBitmap(context, app.me
									.getWeId(), "ourphoto.jpg");
							// The couple photo is downloaded from the user's folder when the
							// user's gender is '男' and otherwise from the partner's folder; the
							// local copy always goes into the user's own folder. Its fallback
							// image is ourphoto_default.
							if (tmp == null) {
								byte[] data;
								if(app.me.getGender()=='男'){
								data = UpYunUtils.downloadFile(app.me
										.getWeId()
										+ "/" + "ourphoto.jpg");
								}else{
									data = UpYunUtils.downloadFile(app.ta
											.getWeId()
											+ "/" + "ourphoto.jpg"); 
								}
								Bitmap bitmap = BitmapFactory.decodeByteArray(data,
										0, data.length);
								if (bitmap == null
										) {
									bitmap = BitmapFactory.decodeResource(context
											.getResources(),
											R.drawable.ourphoto_default);
								} else {
									MediaFileManager.writeBitmap(context, app.me
											.getWeId(), "ourphoto.jpg", bitmap);
								}

								app.me.setOurPhoto(bitmap, app);
							} else {
								app.me.setOurPhoto(tmp, app);
							}
						} catch (Exception e1) {
							
							Bitmap bitmap = BitmapFactory.decodeResource(context
									.getResources(), R.drawable.ourphoto_default);
							app.me.setOurPhoto(bitmap, app);
						}
						
						
					} else {
						msg += "创建自己账户";
					}
				} else if (respStrs[0].equals("110")) {
					// Code "110" stores only the weId and keeps the plain success text; "111" does
					// the same but appends the password-change note.
					app.me.setWeId(respStrs[1]);
				} else if (respStrs[0].equals("111")) {
					msg += "修改密码";
					app.me.setWeId(respStrs[1]);
				}  else if (respStrs[0].equals("10")) {
					// Code "10" replaces the success text with the wrong-credentials hint; any
					// other code gets the network-error text.
					msg = "温馨提示：请检查用户名或密码";
				} else {
					msg = "温馨提示：网络异常，请检查网络环境";
				}
			} else {
				msg = "温馨提示：网络异常，请检查网络环境";
			}
		} catch (Exception e) {

			msg = "温馨提示：网络异常，请检查网络环境";
		}

		return msg;
	}

	/**
	 * 
	 * @param app
	 * @param msg
	 * @param time
	 * @return true,成功<br>
	 *         false,失败
	 */
	public static boolean sendTimeMessage(WeApplication app, Context context,
			WeMessage msg, long time) {
		boolean success = false;
		try {
			// A sound message needs its file uploaded to "/<weId>/<fileName>" before anything is
			// posted. A missing local file or a false upload result returns false, and no timed
			// message is sent.
			switch (msg.type) {
			case WeMessage.MESSAGE_TYPE_SOUND:
				File f = MediaFileManager.makeSoundFile(context, app.me.getWeId(),
						((WeSoundMessage) msg).fileName);
				if (f == null)
					return false;
				if (!UpYunUtils.uploadFile(f.getAbsolutePath(), "/"
						+ app.me.getWeId() + "/"
						+ ((WeSoundMessage) msg).fileName))
					return false;
				break;
			}
			HttpPost post = new HttpPost(serverUrl + "timeMessage.aspx");
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);

			// Builds a 12-digit yyyyMMddHHmm string in the device's default time zone,
			// zero-padding each part below 10. For example, Calendar.MONTH 0 becomes "01" after
			// the +1 shift, and minute 7 becomes "07".
			String tm = String.valueOf(c.get(Calendar.YEAR))
					+ ((c.get(Calendar.MONTH) + 1) >= 10 ? String
							.valueOf(c.get(Calendar.MONTH) + 1)
							: ("0" + String.valueOf(c.get(Calendar.MONTH) + 1)))
					+ (c.get(Calendar.DAY_OF_MONTH) >= 10 ? String.valueOf(c
							.get(Calendar.DAY_OF_MONTH))
							: "0" + String.valueOf(c.get(Calendar.DAY_OF_MONTH)))
					+ (c.get(Calendar.HOUR_OF_DAY) >= 10 ? String.valueOf(c
							.get(Calendar.HOUR_OF_DAY))
							: "0" + String.valueOf(c.get(Calendar.HOUR_OF_DAY)))
					+ ((c.get(Calendar.MINUTE)) >= 10 ? String.valueOf(c
							.get(Calendar.MINUTE))
							: "0" + String.valueOf(c.get(Calendar.MINUTE)));

			params.add(new BasicNameValuePair("TM", tm));

			// The stored payload is a complete Smack Message. The server keeps it and delivers it
			// at the given time, so it must already carry the sender, the recipient and the type
			// properties.
			Message message = new Message();

			switch (msg.type) {
			case WeMessage.MESSAGE_TYPE_TEXT:
				// Text is Base64-encoded from its UTF-8 bytes. Image and sound messages carry only
				// the file name plus their extra properties, because the media itself lives on the
				// file store.
				message.setBody(Base64.encodeToString(((WeTextMessage) msg).msg
						.getBytes("utf-8"), Base64.DEFAULT));
				break;
			case WeMessage.MESSAGE_TYPE_IMAGE:
				message.setBody(((WeImageMessage) msg).fileName);
				message.setProperty("longitude", ((WeImageMessage) msg).longitude);
				message.setProperty("latitude", ((WeImageMessage) msg).latitude);
				break;
			case WeMessage.MESSAGE_TYPE_SOUND:
				message.setBody(((WeSoundMessage) msg).fileName);
				message.setProperty("timeLength",
						((WeSoundMessage) msg).timeLength);
				break;

			}
			message.setFrom(app.me.getWeId() + "@" + XmppTool.DOMAIN +
					"/" + "we_love");

			message.setTo(app.ta.getWeId() + "@" + XmppTool.DOMAIN + "/"
					+ "we_love");

			message.setProperty("type", msg.type);
			message.setProperty("id", msg.id);

			// The thread id is the sender's weId followed by the current time in milliseconds.
			message.setThread(app.me.getWeId() + System.currentTimeMillis());

			// The XML is posted with every '<' turned into '[' and every '>' into ']', so the form
			// value contains no angle brackets.
			String xm = message.toXML().replace('<', '[').replace('>', ']');
			params.add(new BasicNameValuePair("XM", xm));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = excutePost(post, 30000);
			String responseStr = EntityUtils
			.toString(response.getEntity(), "UTF-8");

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// Success requires both a 200 status and "0" as the first ';' field of the body.
				if (responseStr.split(";")[0].equals("0"))
					success = true;
				else
					success = false;
			} else
				success = false;
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	public static long addFevoriteMsg(WeApplication app, WeMessage msg) {

		// Zero is returned on every failure path, so the caller has to treat 0 as "not saved".
		long id = 0;

		try {
			HttpPost post = new HttpPost(serverUrl + "chat_flag1_1.aspx");
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Common fields: VC is the user's certificate, TP the message type, SD the sender flag
			// (msg.who), TM the time in milliseconds and ID the local id. CA and its companions
			// depend on the type, as built below.
			params.add(new BasicNameValuePair("VC", app.me.getCertificate()));
			params.add(new BasicNameValuePair("TP", String.valueOf(msg.type)));
			params.add(new BasicNameValuePair("SD", String.valueOf(msg.who)));
			params.add(new BasicNameValuePair("TM", String.valueOf(msg.time)));
			params.add(new BasicNameValuePair("ID", String.valueOf(msg.id)));

			switch (msg.type) {
			case WeMessage.MESSAGE_TYPE_TEXT:
				params
						.add(new BasicNameValuePair("CA", Base64.encodeToString(
								((WeTextMessage) msg).msg
										.getBytes("utf-8"), Base64.DEFAULT)));
				break;

			case WeMessage.MESSAGE_TYPE_IMAGE:
				params.add(new BasicNameValuePair("CA",
						((WeImageMessage) msg).fileName));
				params.add(new BasicNameValuePair("XP",
						String.valueOf(((WeImageMessage) msg).longitude)));
				params.add(new BasicNameValuePair("YP",
						String.valueOf(((WeImageMessage) msg).latitude)));
				break;

			case WeMessage.MESSAGE_TYPE_SOUND:
				params.add(new BasicNameValuePair("CA",
						((WeSoundMessage) msg).fileName));
				params.add(new BasicNameValuePair("LN", String
						.valueOf(((WeSoundMessage) msg).timeLength)));
				break;
			}


			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = excutePost(post, 30000);
			String responseStr = EntityUtils
					.toString(response.getEntity(), "UTF-8");

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String[] respStrs = responseStr.split(";");
				if (respStrs[0].equals("0")) {
					// On success the second field is the server-side id, which the caller later
					// passes to delFevoriteMsg. A non-numeric value throws and leaves id at 0.
					id = Long.parseLong(respStrs[1]);
				}
			}
		} catch (Exception e) {
		}

		return id;
	}

	public static boolean delFevoriteMsg(WeApplication app, long id) {
		boolean ok = false;
		try {
			HttpGet get = new HttpGet(serverUrl + "deletechat1_1.aspx?VC="
					+ app.me.getCertificate() + "&ID=" + id);
			HttpResponse response = excuteGet(get, 30000);

			String responseStr = EntityUtils
					.toString(response.getEntity(), "UTF-8");

			// The whole body must equal "0"; unlike addFevoriteMsg, this does not split on ';'.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& responseStr.equals("0")) {
				ok = true;

			}
		} catch (Exception e) {

		}

		return ok;
	}

	public static WeMessage getFevoriteMsg(WeApplication app, Context context,
			long currId) {
		WeMessage msg = null;
		try {
			// Asks for one favourite relative to currId. The answer's fields are: 1 a number
			// handed to dbAdapter, 2 the type, 3 the time, 4 the text or file name, 5 the sound
			// length, 6 and 7 the two image coordinates, 8 the sender flag and 9 the id.
			HttpGet get = new HttpGet(serverUrl + "beforechat1_1.aspx?VC="
					+ app.me.getCertificate() + "&ID=" + currId);
			HttpResponse response = excuteGet(get, 30000);

			String responseStr = EntityUtils
					.toString(response.getEntity(), "UTF-8");

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String[] respStrs = responseStr.split(";");
				if (respStrs[0].equals("0")) {
					long id = Integer.parseInt(respStrs[9]);
					// An id of 0 ends the lookup with null, and nothing is stored.
					if (id == 0L)
						return null;

					int type = Integer.parseInt(respStrs[2]);
					long time = Long.parseLong(respStrs[3]);
					String weid = null;
					// A sender flag of "0" means the media sits in the user's folder, and "1"
					// means the partner's folder.
					if (respStrs[8].equals("0"))
						weid = app.me.getWeId();
					else if (respStrs[8].equals("1"))
						weid = app.ta.getWeId();
					switch (type) {
					case WeMessage.MESSAGE_TYPE_TEXT: {
						msg = new WeTextMessage(new String(Base64.decode(
								respStrs[4],  Base64.DEFAULT), "utf-8"), Integer.parseInt(respStrs[8]), id, 0l, time, false
								, true);
						break;
					}

					case WeMessage.MESSAGE_TYPE_IMAGE: {
						// File names that are empty, ".", "..", or that contain a slash, a
						// backslash or a NUL character are rejected before they become a download
						// path and a local file name.
						if (!isPlainFileName(respStrs[4]))
							return null;
						byte[] data = UpYunUtils.downloadFile(weid + "/"
								+ respStrs[4]);
						Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,
								data.length);
						// The full-size bitmap is cached on disk; only the scaled copy is kept in
						// the message.
						MediaFileManager.writeBitmap(context, app.me.getWeId(),
								respStrs[4], bmp);
						int msgWidth;
						int msgHeight;
						// The longer side is scaled to app.bmpMessageLength and the other side
						// keeps the aspect ratio. With a length of 200, a 600x800 image becomes
						// 150x200 and an 800x600 image becomes 200x150.
						if (bmp.getWidth() < bmp.getHeight()) {
							msgWidth = Math
									.round((float) bmp.getWidth()
											/ bmp.getHeight()
											* app.bmpMessageLength);
							msgHeight = app.bmpMessageLength;
							bmp = Bitmap.createScaledBitmap(bmp, msgWidth,
									msgHeight, false);
						} else {
							msgWidth = app.bmpMessageLength;
							msgHeight = Math
									.round((float) bmp.getHeight()
											/ bmp.getWidth()
											* app.bmpMessageLength);
							bmp = Bitmap.createScaledBitmap(bmp, msgWidth,
									msgHeight, false);
						}
						msg = new WeImageMessage(bmp, respStrs[4], id, 0l, Integer.parseInt(respStrs[8]), time,
								Double.parseDouble(respStrs[6]), Double
										.parseDouble(respStrs[7]), false,  true);
						break;
					}

					case WeMessage.MESSAGE_TYPE_SOUND: {
						if (!isPlainFileName(respStrs[4]))
							return null;
						byte[] data = UpYunUtils.downloadFile(weid + "/"
								+ respStrs[4]);
						MediaFileManager.writeMediaFile(context, app.me.getWeId(),
								respStrs[4], data);
						msg = new WeSoundMessage(respStrs[4], Integer
								.parseInt(respStrs[5]), Integer
								.parseInt(respStrs[8]), id, 0l,time, false,true);
						break;
					}

					}
					// The message is stored with field 1 parsed as a long. A database failure is
					// ignored, so the message is still returned.
					try {
						app.dbAdapter.addFavoriteMessage(msg, Long
								.parseLong(respStrs[1]));
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {

		}

		return msg;
	}
	
	

	public static boolean sendSuggest(Context context, WeApplication app, String voice,
			String text) {
		boolean ok = false;
		// An empty voice name skips the upload. If no sound file exists for a non-empty name, the
		// upload is also skipped, but the name is still posted as VE.
		if (!voice.equals("")) {
			File f = MediaFileManager.makeSoundFile(context, app.me.getWeId(), voice);
			if (f != null && f.exists()) {
				try {
					ok = UpYunUtils.uploadFile(f.getAbsolutePath(), "/"
							+ app.me.getWeId() + "/" + voice);
				
				} catch (UpYunException e) {
				}

				// A failed or throwing upload returns false before the suggestion is posted.
				if (!ok)
					return false;
			}
		}

		try {
			HttpPost post = new HttpPost(serverUrl + "opinion.aspx");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("VC", app.me.getCertificate()));
			params.add(new BasicNameValuePair("VE", voice));
			params.add(new BasicNameValuePair("TT", text));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = excutePost(post, 30000);

			String responseStr = EntityUtils
					.toString(response.getEntity(), "UTF-8");
			// Success is judged by the first ';' field of the body.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& responseStr.split(";")[0].equals("0")) {
				ok = true;
			}
		} catch (Exception e) {
		}
		return ok;
	}

	/** Shared reminder: POST schedule.aspx (VC, TP type, TT title, CA content, TM millis); answer "0" is success. */
	public static boolean sendSchedule(WeApplication app, int type, String title,
			String content, long time) {
		boolean ok = false;
		try {
			HttpPost post = new HttpPost(serverUrl + "schedule.aspx");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("VC", app.me.getCertificate()));
			params.add(new BasicNameValuePair("TP", String.valueOf(type)));
			params.add(new BasicNameValuePair("TT", title));
			params.add(new BasicNameValuePair("CA", content));
			params.add(new BasicNameValuePair("TM", String.valueOf(time)));

			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = excutePost(post, 30000);

			String responseStr = EntityUtils
					.toString(response.getEntity(), "UTF-8");
			// The first ';' field must be "0", so extra fields after it are allowed.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& responseStr.split(";")[0].equals("0")) {
				ok = true;
			}
		} catch (Exception e) {
		}
		return ok;
	}

	/** Alarm time: GET setAlarmTime.aspx?VC=&TM= (millis, 0 cancels); answer "0" is success. */
	public static boolean setAlarmTime(WeApplication app, long time) {
		boolean ok = false;
		try {
			HttpGet get = new HttpGet(serverUrl + "setAlarmTime.aspx?VC="
					+ app.me.getCertificate() + "&TM=" + time);
			HttpResponse response = excuteGet(get, 30000);

			String responseStr = EntityUtils
					.toString(response.getEntity(), "UTF-8");

			// Here the whole body must equal "0" exactly.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& responseStr.equals("0")) {
				ok = true;
			}
		} catch (Exception e) {
		}
		return ok;
	}
	
	private static boolean isPlainFileName(String name) {
		// Accepts only a single non-empty path component. Null, empty, "." and "..", and any name
		// containing '/', '\\' or '\0', are refused; getFevoriteMsg returns null for these.
		return name != null && name.length() > 0 && !name.equals(".")
				&& !name.equals("..") && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	public static WeVersion getCurrentVersion(int versionId){
		WeVersion version = null;
		try {
			// The caller's version id is sent as VS, and a 200 answer of three ';' fields fills
			// WeVersion: an integer followed by two strings.
			HttpGet get = new HttpGet(serverUrl + "getVersion.aspx?VS=" + versionId);
			HttpResponse response = excuteGet(get, 30000);

			String responseStr = EntityUtils
					.toString(response.getEntity(), "UTF-8");
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String[] resps = responseStr.split(";");
				version = new WeVersion(Integer.parseInt(resps[0]), resps[1], resps[2]);
			}
			
		} catch (Exception e) {
		}
		
		// Null means a non-200 status, a failed request or a malformed answer, such as fewer than
		// three fields or a non-numeric first field.
		return version;
	}
}
