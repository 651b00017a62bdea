/*
 * Drives the login screen and the sign-in that follows it. On start it fills the account field
 * and, if the remember flag is set, the decoded password from shared preferences. A login click
 * runs a background task that calls ServerUtil.login, then acts on the exact success string
 * returned. It logs into the XMPP connection, or rebuilds accounts or changes the XMPP password
 * first, and loads both users' vCards into the shared app.me and app.ta objects. Pairing state
 * ends up as a match code on app.ta, which onPostExecute reads to pick the next screen. A separate
 * dialog checks an email address and asks the server to start a password reset.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.WeLinearLayout;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.PasswdEncoder;
import com.elvonia.we.util.ServerUtil;
import com.elvonia.we.xmpputil.XmppTool;

import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Serves as its own touch and click listener for the buttons and both edit fields, and tells them
 * apart by view id.
 */
public class LoginActivity extends Activity implements OnTouchListener,
		OnClickListener {
	/**
	 * Shared application object: the activity registers itself in app.activitys, and every login
	 * step writes the user's and partner's data into app.me and app.ta.
	 */
	private WeApplication app;
	private TextView tvReg, tvLog, tvForgot;
	private ImageView ivClear, ivLogo;
	private EditText etEmail, etPasswd;
	private CheckBox cbRemPwd;

	/**
	 * One field shared by the login task and the reset task; each onPreExecute replaces it and
	 * each onPostExecute dismisses whichever dialog it currently holds.
	 */
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		app = (WeApplication) this.getApplication();
		// Added here and removed in onDestroy, so the application's list only holds instances that
		// are still alive.
		app.activitys.add(this);
		init();
	}

	private void init() {
		tvReg = (TextView) findViewById(R.id.regist_btn);
		tvReg.setOnTouchListener(this);
		tvReg.setOnClickListener(this);
		tvLog = (TextView) findViewById(R.id.login_btn);
		tvLog.setOnTouchListener(this);
		tvLog.setOnClickListener(this);
		ivClear = (ImageView) findViewById(R.id.login_clear);
		ivClear.setOnTouchListener(this);
		ivClear.setOnClickListener(this);
		etEmail = (EditText) findViewById(R.id.login_email);
		etPasswd = (EditText) findViewById(R.id.login_passwd);
		cbRemPwd = (CheckBox) findViewById(R.id.login_checkbox);
		// Same preferences file the login task writes on success; on first run there is no stored
		// id, and the remember flag defaults to true.
		SharedPreferences sp = getSharedPreferences(app.sharedPreferName, MODE_PRIVATE);
		etEmail.setText(sp.getString("loginid", ""));
		if (sp.getBoolean("isRemPwd", true))// 未选记住密码时不回填
			etPasswd.setText(PasswdEncoder.decodeLoginPwd(sp.getString("passwd", "")));
		etEmail.setOnTouchListener(this);
		etPasswd.setOnTouchListener(this);
		// Uses the same default of true as the refill check above, so a first launch shows the box
		// ticked.
		cbRemPwd.setChecked(sp.getBoolean("isRemPwd", true));
		tvForgot = (TextView) findViewById(R.id.login_tvforget);
		tvForgot.setOnClickListener(this);
		tvForgot.setOnTouchListener(this);
		// The logo's parent is cast to WeLinearLayout on the next line, so the layout must place
		// it there or the cast throws; the layout is given this activity.
		ivLogo = (ImageView) findViewById(R.id.login_logo);
		((WeLinearLayout) ivLogo.getParent()).setActivity(this);//键盘隐藏
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.activitys.remove(this);
		if (WeService.isRelogin) {//因挤出而重新登录，关闭应用
			System.exit(0);
		}
	}

	/**
	 * Restores the logo and hides the keyboard on both fields, so the screen comes back in its
	 * non-editing layout, as in the first branch of onBackPressed.
	 */
	protected void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);
		ivLogo.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etPasswd.getWindowToken(), 0);
		
	}

	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * The logo is GONE only after onTouch on an edit field, so it marks the editing state; the
	 * first Back press only leaves that state, and a second press with the logo visible leaves the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if(ivLogo.getVisibility()==View.GONE){//输入状态下先恢复logo并收起输入法
			ivLogo.setVisibility(View.VISIBLE);		
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etPasswd.getWindowToken(), 0);
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * 验证邮箱
	 * 
	 * @param email
	 */
	private boolean isEmail(String email) {
		String reg = "\\w+(\\.\\w+)*@\\w+(\\.\\w+)+";
		Pattern pat = Pattern.compile(reg);
		Matcher mat = pat.matcher(email);
		return mat.matches();
	}

	/**
	 * Only DOWN and UP swap the pressed and normal backgrounds; other actions such as MOVE leave
	 * the current background.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.login_btn:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 按钮按下
				tvLog.setBackgroundResource(R.drawable.login_btnbgg1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// 按钮松开
				tvLog.setBackgroundResource(R.drawable.login_btnbgg0);
			}
			break;
		case R.id.regist_btn:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 按钮按下
				tvReg.setBackgroundResource(R.drawable.login_btnbgr1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// 按钮松开
				tvReg.setBackgroundResource(R.drawable.login_btnbgr0);
			}
			break;
		case R.id.login_clear:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 按钮按下
				ivClear.setBackgroundResource(R.drawable.clear1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// 按钮松开
				ivClear.setBackgroundResource(R.drawable.clear0);
			}
			break;
		case R.id.login_email:// 两个EditText点击时需要隐藏logo，弹出输入法
			ivLogo.setVisibility(View.GONE);
			etEmail.requestFocus();
			break;
		case R.id.login_passwd:
			ivLogo.setVisibility(View.GONE);
			etPasswd.requestFocus();
			break;
		}
		// Returning false leaves the event unconsumed, so the edit fields still take focus and
		// raise the keyboard, and onClick still fires for the buttons.
		return false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.regist_btn:// 注册按钮
			Intent intent = new Intent(this, RegisterActivity1.class);
			startActivity(intent);
			break;
		case R.id.login_btn:// 登陆按钮
			// Blank fields are tested after trim, but the length test counts the untrimmed
			// password: " abcde" (6 chars) passes, while the trimmed "abcde" is what gets sent.
			if (etEmail.getText().toString().trim().equals("")
					|| etPasswd.getText().toString().trim().equals("")) {
				Toast.makeText(this, "温馨提示：请检查账号或密码", Toast.LENGTH_SHORT).show();
			} else if (etPasswd.getText().toString().length() < 6) {
				Toast.makeText(this, "温馨提示：密码长度至少6位", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The anonymous task reads etEmail and etPasswd directly inside doInBackground and
				// writes results into app, the activity's progress field and preferences.
				new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						progress.dismiss();
						// All four success strings from doInBackground start with this prefix, so
						// the test covers each of them; any other result is an error text and is
						// shown as it stands.
						if (result.startsWith("登录成功")) {
							// Only code 100 finishes this activity; the pairing screen opens on
							// top of it, so Back from there returns to login.
							if (app.ta.getMatchCode() == 100) {// 已配对则进入主界面
								Intent intent = new Intent(LoginActivity.this,
										MainActivity.class);
								startActivity(intent);
								finish();
							} else {// 未配对则进入配对页面
								Intent intent = new Intent(LoginActivity.this,
										MatchActivity.class);
								startActivity(intent);
							}
						} else {
							Toast.makeText(LoginActivity.this, result,
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progress = ProgressDialog.show(LoginActivity.this,
								null, "登录中，请稍候...");
					}

					@Override
					protected String doInBackground(Void... param) {
						// ServerUtil.login returns a status string; when it is not a success, me
						// and ta are cleared so nothing is kept from this attempt.
						String result = ServerUtil
								.login(app, LoginActivity.this, etEmail
										.getText().toString().trim(), etPasswd
										.getText().toString().trim());
						if (!result.startsWith("登录成功")) {
							app.me.clearAll();
							app.ta.clearAll();
							return result;
						}
						try {
							SharedPreferences sp = getSharedPreferences(
									app.sharedPreferName, MODE_PRIVATE);
							// Closing first keeps a connection from an earlier login from being
							// reused; a null con after opening means the connection could not be
							// made.
							XmppTool.closeConnection();// 先释放原连接
							XmppTool.openConnection();
							if (XmppTool.con == null) {
								result = "温馨提示：网络异常，请检查网络环境";
							} else {
								// Plain success: the XMPP account already has the typed password,
								// so log in with it and the "we_love" resource, then read the
								// user's own vCard.
								if (result.equals("登录成功")) {
									XmppTool.con
											.login(app.me.getWeId(), etPasswd
													.getText().toString().trim(),"we_love");// 登陆到服务器
									VCard myCard = new VCard();// 获取登陆成功后，用户的信息
									myCard.load(XmppTool.con);
									app.me.setCertificate(myCard
											.getField("VC"));
									app.me.setEmail(myCard.getField("email"));
									// Only the first character of the gender field is kept.
									app.me.setGender(myCard.getField("gender")
											.charAt(0));
									// Nickname and showlove are stored on the card as Base64 of
									// UTF-8 text and decoded here; only showlove is null-checked,
									// since it may be absent.
									app.me.setName(new String(Base64.decode(
											myCard.getNickName(), Base64.DEFAULT), "utf-8"));
									if (myCard.getField("showlove") != null) {
										app.me.setShowLove(new String(
												Base64.decode(
														myCard.getField("showlove"),
														Base64.DEFAULT), "utf-8"));
									}
									app.ta.setTel(myCard.getField("tatel"));
									app.ta.setWeId(myCard.getField("taweid"));
									// The face is reloaded only when the card's value differs from
									// the one cached under "<weId>face", so an unchanged avatar is
									// not fetched again.
									if (!myCard.getField("face").equals(
											sp.getString(app.me.getWeId()
													+ "face", ""))) {
										app.loadMyFace(myCard.getField("face"),
												sp);
									}
									// A taweid of "0" means not paired; the roster then tells
									// whether a pairing request is in progress in either
									// direction.
									if (app.ta.getWeId().equals("0")) {// 未配对
										Roster roster = XmppTool.con
												.getRoster();
										Collection<RosterEntry> entries = roster
												.getEntries();
										if (!entries.isEmpty()) {// 配对中,或已申请配对未被通过，或已被申请配对
											Iterator<RosterEntry> iterator = entries
													.iterator();
											RosterEntry entry = null;
											// The loop leaves entry pointing at the last roster
											// item, so with several entries only the last one
											// decides the code and the partner id.
											while (iterator.hasNext()) {
												entry = iterator.next();
											}
											VCard taCard = new VCard();
											taCard.load(XmppTool.con,
													entry.getUser());
											// A partner whose own card has a taweid other than "0"
											// gives code 0.
											if (!taCard.getField("taweid")
													.equals("0")) {// 被申请配对
												app.ta.setMatchCode(0);// 回退到无
											} else {
												// Codes for the last entry: null status gives 12, or
												// 0 once the "<weId>rejected" flag is already true;
												// SUBSCRIPTION_PENDING gives 10; any other status
												// gives 0.
												if (entry.getStatus() == null) {// 自己的申请被拒绝
													if (sp.getBoolean(
															app.me.getWeId()
																	+ "rejected",
															false)) {// 已提示过配对被拒
														app.ta.setMatchCode(0);
													} else {// 未提示过配对被拒
														app.ta.setMatchCode(12);
													}
												} else if (entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {// 对方的status为pending
													app.ta.setMatchCode(10);
												} else {
													app.ta.setMatchCode(0);
												}
											}
											// The partner id is the JID before '@', e.g.
											// "123@host" gives "123"; getTaVCard then loads that
											// partner's gender, name and face.
											app.ta.setWeId(entry.getUser()
													.substring(
															0,
															entry.getUser()
																	.indexOf(
																			'@')));
											getTaVCard(sp);
										} else {// 未配对
											app.ta.setMatchCode(0);
										}
									} else {// 配对成功
										// Paired: code 100, and the partner's card is loaded by
										// the JID "<taWeId>@" plus XmppTool.DOMAIN.
										app.ta.setMatchCode(100);
										VCard taCard = new VCard();
										taCard.load(XmppTool.con, app.ta
												.getWeId() + "@"+XmppTool.DOMAIN);
										app.ta.setEmail(taCard
												.getField("email"));
										app.ta.setGender(taCard.getField(
												"gender").charAt(0));
										app.ta.setName(new String(Base64
												.decode(taCard.getNickName(),
														Base64.DEFAULT), "utf-8"));
										if (taCard.getField("showlove") != null) {
											app.ta.setShowLove(new String(
													Base64.decode(
															taCard.getField("showlove"),
															Base64.DEFAULT), "utf-8"));
										}
										if (!taCard.getField("face").equals(
												sp.getString(app.me.getWeId()
														+ "taface", ""))) {
											app.loadTaFace(
													taCard.getField("face"), sp);
										}
										// The shared photo is reloaded when the value cached under
										// "<myWeId>ourphoto" differs from the field on the user's
										// own card.
										if (!sp.getString(
												app.me.getWeId() + "ourphoto",
												"").equals(
												myCard.getField("ourphoto"))) {
											app.loadOurPhoto(
													myCard.getField("ourphoto"),
													sp);
										}
									}
								} else if (result.equals("登录成功修改密码")) {// 修改过密码
									// The server password was changed but the XMPP account still
									// has the fixed default. The order matters: log in with the
									// default, change it to the typed password, reconnect, then
									// log in with the new password.
									app.ta.setMatchCode(100);
									XmppTool.con.login(app.me.getWeId(),
											"welove","we_love");// 用默认密码登陆原帐户，修改密码
									AccountManager account = XmppTool.con
											.getAccountManager();
									account.changePassword(etPasswd.getText()
											.toString().trim());// 修改自己的密码
									XmppTool.closeConnection();// 释放
									XmppTool.openConnection();// 用新密码登陆
									XmppTool.con
											.login(app.me.getWeId(), etPasswd
													.getText().toString().trim(),"we_love");
									VCard myCard = new VCard();
									myCard.load(XmppTool.con);
									app.me.setCertificate(myCard
											.getField("VC"));
									app.me.setEmail(myCard.getField("email"));
									app.me.setGender(myCard.getField("gender")
											.charAt(0));
									app.me.setName(new String(Base64.decode(
											myCard.getNickName(), Base64.DEFAULT), "utf-8"));
									app.ta.setTel(myCard.getField("tatel"));
									app.ta.setWeId(myCard.getField("taweid"));
									// Unlike the plain path, the faces and the shared photo are
									// loaded every time, without comparing against the cache.
									app.loadMyFace(myCard.getField("face"), sp);
									app.loadOurPhoto(myCard.getField("ourphoto"),
											sp);
									VCard taCard = new VCard();
									taCard.load(XmppTool.con, app.ta.getWeId()
											+ "@"+XmppTool.DOMAIN);
									app.ta.setEmail(taCard.getField("email"));
									app.ta.setGender(taCard.getField("gender")
											.charAt(0));
									app.ta.setName(new String(Base64.decode(
											taCard.getNickName(), Base64.DEFAULT), "utf-8"));
									if (taCard.getField("showlove") != null) {
										app.ta.setShowLove(new String(
												Base64.decode(
														taCard.getField("showlove"),
														Base64.DEFAULT), "utf-8"));
									}
									app.loadTaFace(taCard.getField("face"), sp);
									// 向对方发送订阅请求
									Presence presence = new Presence(
											Presence.Type.subscribe);
									// A subscribe presence goes to the partner's full JID with the
									// "we_love" resource.
									presence.setFrom(app.me.getWeId() + "@"+XmppTool.DOMAIN);
									presence.setTo(app.ta.getWeId()
											+ "@"+XmppTool.DOMAIN+"/"+"we_love");
									XmppTool.con.sendPacket(presence);
								} else if (result.equals("登录成功创建双方账户")) {// 需重新创建双方帐号
									// Both accounts are recreated, first the partner's with the
									// fixed default password. The task logs in as the partner and
									// saves a card whose taweid points back to the user, built
									// from values already held in app.ta and app.me.
									app.ta.setMatchCode(100);
									AccountManager account = XmppTool.con
											.getAccountManager();
									account.createAccount(app.ta.getWeId(),
											"welove");// 用原本的配对者id用默认密码创建对方
									XmppTool.con
											.login(app.ta.getWeId(), "welove","we_love");// 用默认密码登陆对方帐户
									VCard tmpCard = new VCard();// 初始化仅默认的几个字段
									tmpCard.setField("VC",app.ta.getCertificate(),false);
									tmpCard.setField("taweid", app.me.getWeId(),false);
									tmpCard.setField("email", app.ta.getEmail());
									tmpCard.setField("gender",
											String.valueOf(app.ta.getGender()),false);
									tmpCard.setNickName(Base64.encodeToString(
											app.ta.getName().getBytes("utf-8"),
											Base64.DEFAULT));
									tmpCard.setField("face", "face",false);
									tmpCard.setField("ourphoto", "ourphoto",false);
									tmpCard.setField("tatel", app.me.getTel(),false);
									tmpCard.save(XmppTool.con);// 保存到服务器
									// A reconnect is needed because this connection is logged in
									// as the partner; the user's own account is then created and
									// filled the same way.
									XmppTool.closeConnection();// 释放
									XmppTool.openConnection();
									account = XmppTool.con.getAccountManager();
									account.createAccount(app.me.getWeId(),
											etPasswd.getText().toString().trim());// 重新用自己的用户名和密码创建账户
									XmppTool.con
											.login(app.me.getWeId(), etPasswd
													.getText().toString().trim(),"we_love");
									VCard tmpCard1 = new VCard();
									tmpCard1.setField("VC",app.me.getCertificate(),false);
									tmpCard1.setField("taweid", app.ta.getWeId(),false);
									tmpCard1.setField("email", app.me.getEmail());
									tmpCard1.setField("gender",
											String.valueOf(app.me.getGender()),false);
									tmpCard1.setNickName(Base64.encodeToString(
											app.me.getName().getBytes("utf-8"),
											Base64.DEFAULT));
									tmpCard1.setField("face", "face",false);
									tmpCard1.setField("ourphoto", "ourphoto",false);
									tmpCard1.setField("tatel", app.ta.getTel(),false);
									tmpCard1.save(XmppTool.con);// 重新保存到服务器
									// 向对方发送订阅请求
									Presence presence = new Presence(
											Presence.Type.subscribe);
									presence.setFrom(app.me.getWeId() + "@"+XmppTool.DOMAIN);
									presence.setTo(app.ta.getWeId()
											+ "@"+XmppTool.DOMAIN+"/"+"we_love");
									XmppTool.con.sendPacket(presence);
								} else if (result.equals("登录成功创建自己账户")) {// 需重新创建自己的帐号，未配对
									// Only the user's own account is rebuilt, unpaired: taweid and
									// tatel are set to "0", matching the "0" test above on the
									// next login.
									app.ta.setMatchCode(0);
									AccountManager account = XmppTool.con
											.getAccountManager();
									account.createAccount(app.me.getWeId(),
											etPasswd.getText().toString().trim());// 重新用自己的用户名和密码创建账户
									XmppTool.con
											.login(app.me.getWeId(), etPasswd
													.getText().toString().trim(),"we_love");
									VCard myCard = new VCard();
									myCard.setField("VC",
											app.me.getCertificate(),false);
									myCard.setField("taweid", String.valueOf(0),false);
									myCard.setField("email", app.me.getEmail());
									myCard.setField("gender",
											String.valueOf(app.me.getGender()),false);
									myCard.setNickName(Base64.encodeToString(
											app.me.getName().getBytes("utf-8"),
											Base64.DEFAULT));
									myCard.setField("face", "face",false);
									myCard.setField("ourphoto", "ourphoto",false);
									myCard.setField("tatel", String.valueOf(0),false);
									myCard.save(XmppTool.con);
								}
								SharedPreferences.Editor editor = sp.edit();
								PackageManager pm = LoginActivity.this
										.getPackageManager();
								PackageInfo pi = pm.getPackageInfo(
										getPackageName(), 0);
								// The stored version defaults to 0, so the first run counts as an
								// upgrade; an upgrade resets this user's five help flags to false.
								if (sp.getInt("version", 0) < pi.versionCode) {// 如果应用升级了
									editor.putInt("version", pi.versionCode);
									//更新后重新显示帮助对话框
									editor.putBoolean(app.me.getWeId()+"help_addbaohe", false);
									editor.putBoolean(app.me.getWeId()+"help_baohe", false);
									editor.putBoolean(app.me.getWeId()+"help_main", false);
									editor.putBoolean(app.me.getWeId()+"help_schedule", false);
									editor.putBoolean(app.me.getWeId()+"help_sound", false);
								}
								// The remember flag, id and encoded password are always stored;
								// the flag only decides whether onCreate refills the password
								// field.
								editor.putBoolean("isRemPwd", cbRemPwd
										.isChecked());
								// The stored login id is app.me.getWeId(), not the typed text, so
								// the field shows that id on the next launch.
								editor.putString("loginid", app.me.getWeId());
								editor.putString("passwd", PasswdEncoder.encodeLoginPwd(etPasswd
										.getText().toString().trim()));
								editor.commit();
								// Called after commit with the same editor, so anything it puts
								// needs its own commit or apply.
								app.saveSharedPreferences(editor);//保存用户消息
							}
						} catch (XMPPException e) {
							// XMPPException maps to the account-check message and any other
							// exception to the network message; both close the connection so the
							// next attempt opens a new one.
							result = "温馨提示：帐号验证失败，请核对后重试";
							XmppTool.closeConnection();
						} catch (Exception e) {
							result = "温馨提示：网络异常，请检查网络环境";
							XmppTool.closeConnection();
						}
						return result;
					}
				}.execute();
			}
			break;
		case R.id.login_clear:
			// Only the account field is cleared; the password stays.
			etEmail.setText("");// 清空编辑框
			break;
		case R.id.login_tvforget:
			// A new dialog is inflated on every click; its own buttons dismiss it, and a bad email
			// keeps it open.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View viewDia = LayoutInflater.from(this).inflate(
					R.layout.dialog_forgotpwd, null);
			builder.setTitle("找回密码");
			builder.setView(viewDia);
			final AlertDialog dialog = builder.create();
			final TextView tvAlert = (TextView) viewDia
					.findViewById(R.id.dialog_lorgot_alert);
			final EditText etForgotEmail = (EditText) viewDia
					.findViewById(R.id.dialog_forgot_email);
			final Button btnOk = (Button) viewDia
					.findViewById(R.id.dialog_forgot_ok);
			Button btnCancel = (Button) viewDia
					.findViewById(R.id.dialog_forgot_cancel);
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			btnOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Errors appear inline in tvAlert rather than as a toast, so the user can
					// correct the address without reopening the dialog.
					if (!isEmail(etForgotEmail.getText().toString())) {// 检查邮箱格式
						tvAlert.setText("温馨提示：请检查邮箱格式");
					} else {
						new AsyncTask<Void, Void, String>() {// 访问服务器重置用户的密码并发送邮件函数，返回提示

							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								progress.dismiss();
								// "0" shows a toast and closes the dialog; "1" and "15" get
								// specific messages; any other reply asks the user to send again.
								if (result.equals("0")) {
									Toast.makeText(LoginActivity.this,
											"发送成功，请进入您注册时设置的邮箱重设密码", Toast.LENGTH_LONG)
											.show();
									dialog.dismiss();
								} else if (result.equals("1")) {
									tvAlert.setText("温馨提示：发送失败，请重新发送");
								} else if (result.equals("15")){
									tvAlert.setText("温馨提示：邮箱地址不存在，请检查邮箱后重新发送");
								} else {
									tvAlert.setText("温馨提示：请重新发送");
								}
							}

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								// Reuses the shared progress field, so this dialog replaces any
								// reference left by the login task.
								progress = ProgressDialog.show(
										LoginActivity.this, null, "发送中，请稍候...");
							}

							@Override
							protected String doInBackground(Void... param) {
								return ServerUtil.recoverPassword(etForgotEmail
										.getText().toString().trim());
							}
						}.execute();
					}
				}
			});
			dialog.show();
			break;
		}
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs on the login task's thread after app.ta's id is set from the roster; any exception is
	 * swallowed, leaving whichever of gender, name and face were already set.
	 */
	public void getTaVCard(SharedPreferences sp) {
		VCard taCard = new VCard();
		try {
			taCard.load(XmppTool.con, app.ta.getWeId() + "@"+XmppTool.DOMAIN);
			app.ta.setGender(taCard.getField("gender").charAt(0));
			app.ta.setName(new String(Base64.decode(taCard.getNickName(), Base64.DEFAULT),
					"utf-8"));
			app.loadTaFace(taCard.getField("face"), sp);
		} catch (Exception e) {
		}
	}
}
