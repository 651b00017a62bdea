/*
 * Lets the user request, withdraw, accept or refuse a pairing with one other user, using XMPP
 * presence subscriptions on the shared XmppTool connection. app.ta holds the other user's data and
 * a match code, and initViews shows one of four panels based on that code. Button handlers send
 * presence packets from AsyncTasks, then update the code and redraw. Incoming presences arrive in
 * processPacket on the connection's thread and are passed to MyHandler, which changes the code and
 * redraws on the main thread. When a pairing completes, matchOk records it in both vCards' data
 * and in preferences; the connection is then closed and MainActivity is started.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeDatabaseAdapter;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.data.WeTextMessage;
import com.elvonia.we.xmpputil.XmppTool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Registered as its own touch, click and presence-packet listener, so every button and every
 * incoming Presence is routed through the three callbacks below by view id or packet type.
 */
public class MatchActivity extends Activity implements View.OnTouchListener,View.OnClickListener,PacketListener{
	private ImageView ivBack,ivBack1,ivBack2,ivBack3;
	private TextView tvMatch,tvInvite,tvResendMatch,tvCancelMatch,tvAgreeMatch,tvRejectMatch;
	private EditText etWeId;
	private View viewMatchWindow,viewCancelMatchWindow,viewRejectMatchWindow,viewAgreeMatchWindow;
	private ProgressDialog progress;
	/**
	 * Created in onCreate, so it is bound to the main thread's looper; processPacket uses it to
	 * get UI updates off the connection thread.
	 */
	private MyHandler handler;
	private static final int HANDLER_MSG_SUBSCRIBE = 1;//对方申请与我的we匹配
	private static final int HANDLER_MSG_UNSUBSCRIBE = 2;//对方取消与我的we匹配
	private static final int HANDLER_MSG_UNSUBSCRIBED = 4;//对方已拒绝我与其we匹配
	private WeApplication app;
	private SharedPreferences sp;
	/**
	 * Static, holding the activity only through a WeakReference, so messages still queued do not
	 * keep a finished activity alive.
	 */
	public static class MyHandler extends Handler {  
		WeakReference<MatchActivity> mActivity;  
		MyHandler(MatchActivity activity) {  
			mActivity = new WeakReference<MatchActivity>(activity);  
		}  

		@Override  
		public void handleMessage(Message msg) {
			// The activity may already be collected by the time a message is handled.
			MatchActivity theActivity = mActivity.get();
			if(msg!=null){
				switch(msg.what){
					// An incoming request: hide every panel except the agree panel, set code 21
					// (received request), and let initViews fill and show that panel.
					case HANDLER_MSG_SUBSCRIBE://对方请求与我we匹配
							theActivity.viewMatchWindow.setVisibility(View.GONE);
							theActivity.viewCancelMatchWindow.setVisibility(View.GONE);
							theActivity.viewRejectMatchWindow.setVisibility(View.GONE);
							theActivity.app.ta.setMatchCode(21);
							theActivity.initViews();
							break;
					// The other side withdrew its request: return to code 0, so initViews shows
					// the blank request panel again.
					case HANDLER_MSG_UNSUBSCRIBE://对方取消与我we匹配
							theActivity.viewCancelMatchWindow.setVisibility(View.GONE);
							theActivity.viewAgreeMatchWindow.setVisibility(View.GONE);
							theActivity.viewRejectMatchWindow.setVisibility(View.GONE);
							theActivity.app.ta.setMatchCode(0);
							theActivity.initViews();
							break;
					// The other side refused our request: code 12 makes initViews show the
					// rejected panel with the other user's details.
					case HANDLER_MSG_UNSUBSCRIBED:
							theActivity.viewMatchWindow.setVisibility(View.GONE);
							theActivity.viewCancelMatchWindow.setVisibility(View.GONE);
							theActivity.viewAgreeMatchWindow.setVisibility(View.GONE);
							theActivity.app.ta.setMatchCode(12);
							theActivity.initViews();
							break;
				}
				super.handleMessage(msg); 
			}
		}
	}
	/**
	 * Views are built before the connection is touched, so the screen appears even when the XMPP
	 * setup below throws.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match);
		app=(WeApplication) this.getApplication();
		// Joins the application-wide activity list; onDestroy removes it again.
		app.activitys.add(this);
		sp=this.getSharedPreferences(app.sharedPreferName, MODE_PRIVATE);
		handler=new MyHandler(this);
		initViews();
		try {
			// Manual mode stops the roster from answering subscribe requests by itself, so each
			// request reaches processPacket and the user decides.
			XmppTool.con.getRoster().setSubscriptionMode(
					Roster.SubscriptionMode.manual);
			// Only Presence packets are delivered to processPacket, which casts every packet to
			// Presence.
			PacketFilter filter = new PacketTypeFilter(Presence.class);
			XmppTool.con.addPacketListener(this, filter);
			Presence presence = new Presence(Presence.Type.available);
			XmppTool.con.sendPacket(presence);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Called again after every match-code change. Each call looks up views and sets listeners
	 * again, but only ever makes one panel visible, so callers hide the previous panel first. A
	 * code with no branch here, such as 100 set by matchOk, shows no panel.
	 */
	private void initViews() {
		etWeId=(EditText) findViewById(R.id.match_weid);
		etWeId.setOnTouchListener(this);
		
		viewMatchWindow=findViewById(R.id.main_matchwindow);
		viewCancelMatchWindow=findViewById(R.id.main_cancelwindow);
		viewRejectMatchWindow=findViewById(R.id.main_rejectwindow);
		viewAgreeMatchWindow=findViewById(R.id.main_agreewindow);
		
		ivBack=(ImageView) findViewById(R.id.match_back);
		ivBack.setOnTouchListener(this);
		ivBack.setOnClickListener(this);
		
		ivBack1=(ImageView) findViewById(R.id.match_back1);
		ivBack1.setOnTouchListener(this);
		ivBack1.setOnClickListener(this);
		
		ivBack2=(ImageView) findViewById(R.id.match_back2);
		ivBack2.setOnTouchListener(this);
		ivBack2.setOnClickListener(this);
		
		ivBack3=(ImageView) findViewById(R.id.match_back3);
		ivBack3.setOnTouchListener(this);
		ivBack3.setOnClickListener(this);
		
		// Code 0 means no pending pairing: show the id entry form with the user's own id, so it
		// can be passed to the other person.
		if(app.ta.getMatchCode()==0){
			tvMatch=(TextView) findViewById(R.id.match_go);
			tvMatch.setOnTouchListener(this);	
			tvMatch.setOnClickListener(this);	
			
			tvInvite=(TextView) findViewById(R.id.match_btn);
			tvInvite.setOnTouchListener(this);	
			tvInvite.setOnClickListener(this);	
			TextView tvMyWeId=(TextView) findViewById(R.id.match_myweid);
			tvMyWeId.setText(app.me.getWeId());
			
			viewMatchWindow.setVisibility(View.VISIBLE);
		}else if(app.ta.getMatchCode()==10){//匹配申请已发送
			ImageView ivFace=(ImageView) findViewById(R.id.cancelmatch_face);
			ivFace.setImageBitmap(app.ta.getFace());
			TextView tvWeid=(TextView) findViewById(R.id.cancelmatch_weid);
			tvWeid.setText("TA的we号："+app.ta.getWeId());
			TextView tvGender=(TextView) findViewById(R.id.cancelmatch_gender);
			tvGender.setText("TA的性别："+app.ta.getGender());
			TextView tvName=(TextView) findViewById(R.id.cancelmatch_name);
			tvName.setText("TA的昵称："+app.ta.getName());
			tvCancelMatch=(TextView) findViewById(R.id.cancelmatch_ok);
			tvCancelMatch.setOnTouchListener(this);	
			tvCancelMatch.setOnClickListener(this);	
			
			viewCancelMatchWindow.setVisibility(View.VISIBLE);
		}else if(app.ta.getMatchCode()==12){//匹配申请被拒绝
			ImageView ivFace=(ImageView) findViewById(R.id.rejectmatch_face);
			ivFace.setImageBitmap(app.ta.getFace());
			TextView tvWeid=(TextView) findViewById(R.id.rejectmatch_weid);
			tvWeid.setText("TA的we号："+app.ta.getWeId());
			TextView tvGender=(TextView) findViewById(R.id.rejectmatch_gender);
			tvGender.setText("TA的性别："+app.ta.getGender());
			TextView tvName=(TextView) findViewById(R.id.rejectmatch_name);
			tvName.setText("TA的昵称："+app.ta.getName());
			
			tvResendMatch=(TextView) findViewById(R.id.rejectmatch_ok);
			tvResendMatch.setOnTouchListener(this);	
			tvResendMatch.setOnClickListener(this);	
			
			viewRejectMatchWindow.setVisibility(View.VISIBLE);
		}else if(app.ta.getMatchCode()==21){//收到匹配申请
			ImageView ivFace=(ImageView) findViewById(R.id.agreematch_face);
			ivFace.setImageBitmap(app.ta.getFace());
			TextView tvWeid=(TextView) findViewById(R.id.agreematch_weid);
			tvWeid.setText("TA的we号："+app.ta.getWeId());
			TextView tvGender=(TextView) findViewById(R.id.agreematch_gender);
			tvGender.setText("TA的性别："+app.ta.getGender());
			TextView tvName=(TextView) findViewById(R.id.agreematch_name);
			tvName.setText("TA的昵称："+app.ta.getName());
			tvAgreeMatch=(TextView) findViewById(R.id.agreematch_agree);
			tvAgreeMatch.setOnTouchListener(this);	
			tvAgreeMatch.setOnClickListener(this);
			
			tvRejectMatch=(TextView) findViewById(R.id.agreematch_reject);
			tvRejectMatch.setOnTouchListener(this);	
			tvRejectMatch.setOnClickListener(this);	
			
			viewAgreeMatchWindow.setVisibility(View.VISIBLE);
		}			
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.activitys.remove(this);
		if (XmppTool.con != null) {// 连接留给登录界面，监听随本界面去掉
			XmppTool.con.removePacketListener(this);
		}
	}

	/**
	 * Analytics session tracking; onPause and onResume must stay paired.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Swaps each control's pressed and released image. Returning false leaves the event
	 * unconsumed, so onClick still fires for the same tap.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
			case R.id.match_back:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					ivBack.setImageResource(R.drawable.reg2_back1);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					ivBack.setImageResource(R.drawable.reg2_back0);
				}
				break;
			case R.id.match_back1:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					ivBack1.setImageResource(R.drawable.reg2_back1);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					ivBack1.setImageResource(R.drawable.reg2_back0);
				}
				break;
			case R.id.match_back2:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					ivBack2.setImageResource(R.drawable.reg2_back1);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					ivBack2.setImageResource(R.drawable.reg2_back0);
				}
				break;
			case R.id.match_back3:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					ivBack3.setImageResource(R.drawable.reg2_back1);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					ivBack3.setImageResource(R.drawable.reg2_back0);
				}
				break;
			case R.id.match_go:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					tvMatch.setBackgroundResource(R.drawable.login_btnbgg1);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					tvMatch.setBackgroundResource(R.drawable.login_btnbgg0);
				}
				break;
			case R.id.match_btn:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					tvInvite.setBackgroundResource(R.drawable.login_btnbgr1);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					tvInvite.setBackgroundResource(R.drawable.login_btnbgr0);
				}
				break;
			case R.id.cancelmatch_ok:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					tvCancelMatch.setBackgroundResource(R.drawable.login_btnbgg1);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					tvCancelMatch.setBackgroundResource(R.drawable.login_btnbgg0);
				}
				break;
			case R.id.rejectmatch_ok:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					tvResendMatch.setBackgroundResource(R.drawable.login_btnbgg1);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					tvResendMatch.setBackgroundResource(R.drawable.login_btnbgg0);
				}
				break;
			case R.id.agreematch_agree:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					tvAgreeMatch.setBackgroundResource(R.drawable.match_agree1);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					tvAgreeMatch.setBackgroundResource(R.drawable.match_agree0);
				}
				break;
			case R.id.agreematch_reject:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					tvRejectMatch.setBackgroundResource(R.drawable.match_reject1);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					tvRejectMatch.setBackgroundResource(R.drawable.match_reject0);
				}
				break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.match_back:
			case R.id.match_back1:
			case R.id.match_back2:
			case R.id.match_back3:
				this.finish();
				break;
			case R.id.match_go:
				// The trimmed id is refused if it is shorter than 5 characters or equals the
				// user's own id. For example, "1234" or the user's own "12345" gives the toast,
				// while "54321" opens the confirmation dialog.
				if(etWeId.getText().toString().trim().length()<5||etWeId.getText().toString().trim().equals(app.me.getWeId())){
					Toast.makeText(MatchActivity.this, "温馨提示：请检查匹配微号", Toast.LENGTH_SHORT).show();
				}else{
					AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
					builder1.setTitle("确定匹配");
					builder1.setMessage("微辣倡导恒久的爱情理念，恕不提供分手设置，一经匹配，不可撤消，确定匹配吗？");
					builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {//确认匹配
							// The network work runs in doInBackground. The progress dialog is
							// shown in onPreExecute and dismissed in onPostExecute, which maps the
							// returned code to a toast: 0 is sent, 20 is no such account, 14 is
							// already paired, 18 is same gender, and anything else is a general
							// failure.
							new AsyncTask<Void, Void, String>() {
								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									progress.dismiss();
									if(result.equals("0")){
										Toast.makeText(MatchActivity.this, "申请发送成功，请提醒TA尽快确认通过", Toast.LENGTH_LONG).show();
										viewMatchWindow.setVisibility(View.GONE);
										app.ta.setMatchCode(10);
										initViews();
									}else if(result.equals("20")){
										Toast.makeText(MatchActivity.this, "该账号不存在", Toast.LENGTH_LONG).show();
									}else if(result.equals("14")){
										Toast.makeText(MatchActivity.this, "对方已经与其他用户匹配", Toast.LENGTH_LONG).show();
									}else if(result.equals("18")){
										Toast.makeText(MatchActivity.this, "性别相同，匹配失败", Toast.LENGTH_LONG).show();
									}else{
										Toast.makeText(MatchActivity.this, "匹配失败，请重新操作", Toast.LENGTH_LONG).show();
									}
								}
								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									progress = ProgressDialog.show(MatchActivity.this, null, "匹配中，请稍候...");
								}
								@Override
								protected String doInBackground(Void... params) {
									VCard taCard=new VCard();
									String result="0";
									try {
										// Loading the target's vCard is the existence check; any
										// exception is reported as code 20 at once.
										taCard.load(XmppTool.con,etWeId.getText().toString().trim()+"@"+XmppTool.DOMAIN);//check for existence
									} catch (Exception e) {
										return "20";//该账号不存在
									}
									// A vCard that loads but has no gender field is also treated
									// as a missing account.
									if(taCard.getField("gender")==null){//check for existence
										result= "20";//该账号不存在
									}else if(taCard.getField("gender").charAt(0)==app.me.getGender()){
										result= "18";//性别相同，匹配失败
									}else if(!taCard.getField("taweid").equals("0")){//对方已经匹配别人
										result= "14";//对方已经与其他用户匹配
									}else{//可以申请
										// app.ta is filled before the request is sent, so the code
										// 10 panel shown after success has name, gender and face
										// to display.
										app.ta.setWeId(etWeId.getText().toString().trim());
										app.ta.setGender(taCard.getField("gender").charAt(0));
										try {
											app.ta.setName(new String(Base64.decode(taCard.getNickName(),Base64.DEFAULT),"utf-8"));
											app.loadTaFace(taCard.getField("face"),sp);
											
											// The "type" property "0" marks a fresh request. The
											// receiver's processPacket uses it to show the agree
											// panel rather than completing a pairing.
											Presence subscription = new Presence(Presence.Type.subscribe);  
											subscription.setFrom(app.me.getWeId() + "@"+XmppTool.DOMAIN);
											subscription.setTo(etWeId.getText().toString().trim() + "@"+XmppTool.DOMAIN+"/"+"we_love"); 
											subscription.setProperty("type", "0");
											XmppTool.con.sendPacket(subscription);
											// After our request is out, incoming subscribe packets
											// are approved automatically, so the partner's return
											// subscription needs no manual step on this side.
											XmppTool.con.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
											SharedPreferences.Editor editor=sp.edit();
											// The rejected flag is kept per own id and cleared on
											// each new request; the refuse path sets it to true.
											editor.putBoolean(app.me.getWeId()+"rejected", false);
											editor.commit();
										} catch (Exception e) {
											result="100";
										}
									}
									return result;
								}
							}.execute();	
						}
					});
					builder1.setNegativeButton("返回", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder1.create().show();
				}
				break;
			// Opens the SMS composer with an invitation that includes the user's own id. If no
			// activity can handle the intent, the exception is ignored and nothing happens.
			case R.id.match_btn:
				try {
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.putExtra("sms_body", "亲爱的，我刚发现了一款蛮好玩的情侣手机应用--微辣，快来和我一起玩吧。我的we号是"+app.me.getWeId()+",安卓版下载地址为http://www.match.example/download/we.apk");
					intent.setType("vnd.android-dir/mms-sms");
					startActivity(intent);
				} catch (Exception e) {
				}
				break;
			// Withdrawing a sent request returns either 0 (withdrawn), 1 (no roster entry for the
			// other user, reported as already refused), or an error string. The first two both
			// reset to code 0.
			case R.id.cancelmatch_ok:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("取消匹配");
				builder.setMessage("确定取消匹配吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {//确认取消匹配
						new AsyncTask<Void, Void, String>() {
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								progress.dismiss();
								if(result.equals("0")){
									Toast.makeText(MatchActivity.this, "匹配已取消，请重新发送申请", Toast.LENGTH_LONG).show();
									viewCancelMatchWindow.setVisibility(View.GONE);
									app.ta.setMatchCode(0);
									initViews();
								}else if(result.equals("1")){
									Toast.makeText(MatchActivity.this, "对方已拒绝您的匹配申请，请重新发送申请", Toast.LENGTH_LONG).show();
									viewCancelMatchWindow.setVisibility(View.GONE);
									app.ta.setMatchCode(0);
									initViews();
								}else{
									Toast.makeText(MatchActivity.this, "取消匹配失败，请重新尝试", Toast.LENGTH_LONG).show();
								}
							}
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progress = ProgressDialog.show(MatchActivity.this, null, "正在取消，请稍候...");
							}
							@Override
							protected String doInBackground(Void... params) {
								String result="0";
								try {
									// Back to manual mode first, so a late subscribe from the
									// other side is no longer approved automatically.
									XmppTool.con.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);	
									Presence subscription = new Presence(Presence.Type.unsubscribe);  
									subscription.setFrom(app.me.getWeId() + "@"+XmppTool.DOMAIN+"/"+"we_love");
									subscription.setTo(app.ta.getWeId() + "@"+XmppTool.DOMAIN+"/"+"we_love");  
									XmppTool.con.sendPacket(subscription);	
									Roster roster = XmppTool.con.getRoster(); 
									RosterEntry entry=roster.getEntry(app.ta.getWeId()+"@"+XmppTool.DOMAIN);
									// No roster entry for the other user is reported as code "1",
									// which onPostExecute shows as already refused.
									if(entry==null){
										result="1";
									}else{
										roster.removeEntry(entry);	
									}
									// Reached for both "0" and "1", so the other user's data is
									// cleared in either case before the panel resets.
									app.ta.clearAll();//清空ta的全部数据
									return result;
								} catch (Exception e) {
									result="网络连接出错:"+e.toString();
								}
								return result;
							}
						}.execute();
					}
				});
				builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
				break;
			// Acknowledging a refusal resets the UI at once, then tries to clean up the roster;
			// app.ta is cleared only when an entry was found and removed.
			case R.id.rejectmatch_ok:
				viewRejectMatchWindow.setVisibility(View.GONE);
				app.ta.setMatchCode(0);
				initViews();
				try {
					XmppTool.con.getRoster().setSubscriptionMode(
							Roster.SubscriptionMode.manual);
					Roster roster = XmppTool.con.getRoster(); 
					RosterEntry entry=roster.getEntry(app.ta.getWeId()+"@"+XmppTool.DOMAIN);
					if(entry!=null){
						roster.removeEntry(entry);	
						app.ta.clearAll();//清空ta的全部数据
					}
				} catch (Exception e) {
				}
				break;
			// Accepting sends subscribed, then reuses the same packet as a subscribe tagged "type"
			// "1". A requester that only receives the subscribe, such as one that was offline, can
			// still complete through its type "1" branch.
			case R.id.agreematch_agree:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle("同意匹配");
				builder1.setMessage("微辣倡导恒久的爱情理念，恕不提供分手设置，一经匹配，不可撤消，确定同意吗？");
				builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {//确认匹配
						new AsyncTask<Void, Void, String>() {
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								progress.dismiss();
								if(result.equals("0")){
									// On success the connection is closed and this screen is
									// replaced by MainActivity; the listener is removed inside
									// closeXmpp.
									closeXmpp();
									finish();
									Intent i=new Intent(MatchActivity.this,MainActivity.class);
									startActivity(i);	
								}else{
									Toast.makeText(MatchActivity.this, "匹配失败", Toast.LENGTH_LONG).show();
								}
							}
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progress = ProgressDialog.show(MatchActivity.this, null, "匹配中，请稍候...");
							}
							@Override
							protected String doInBackground(Void... params) {
								String result="0";
								try {
									Presence subscription = new Presence(Presence.Type.subscribed);  
									subscription.setFrom(app.me.getWeId() + "@"+XmppTool.DOMAIN+"/"+"we_love");
									subscription.setTo(app.ta.getWeId() + "@"+XmppTool.DOMAIN+"/"+"we_love");  
									XmppTool.con.sendPacket(subscription);	
									subscription.setType(Presence.Type.subscribe);
									subscription.setProperty("type", "1");
									XmppTool.con.sendPacket(subscription);
									// matchOk writes both records; if it returns false, the
									// non-"0" text gives the failure toast.
									if(!matchOk(MatchActivity.this,app,sp))
										result="匹配失败";
								} catch (Exception e) {
									result="网络连接出错:"+e.toString();
								}
								return result;
							}
						}.execute();
					}
				});
				builder1.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder1.create().show();
				break;
			// Refusing sends unsubscribed, sets the per-user rejected flag to true and clears
			// app.ta. Success returns to the code 0 panel.
			case R.id.agreematch_reject:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle("拒绝匹配");
				builder2.setMessage("确定拒绝吗？");
				builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {//确认拒绝
						new AsyncTask<Void, Void, String>() {
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								progress.dismiss();
								if(result.equals("0")){
									Toast.makeText(MatchActivity.this, "已拒绝对方的匹配申请", Toast.LENGTH_LONG).show();
									viewAgreeMatchWindow.setVisibility(View.GONE);
									app.ta.setMatchCode(0);
									initViews();
								}else{
									Toast.makeText(MatchActivity.this, "拒绝匹配失败", Toast.LENGTH_LONG).show();
								}
							}
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progress = ProgressDialog.show(MatchActivity.this, null, "拒绝匹配中，请稍候...");
							}
							@Override
							protected String doInBackground(Void... params) {
								String result="0";
								try {
									Presence subscription = new Presence(Presence.Type.unsubscribed);  
									subscription.setFrom(app.me.getWeId() + "@"+XmppTool.DOMAIN+"/"+"we_love");
									subscription.setTo(app.ta.getWeId() + "@"+XmppTool.DOMAIN+"/"+"we_love");  
									XmppTool.con.sendPacket(subscription);
									SharedPreferences.Editor editor=sp.edit();
									editor.putBoolean(app.me.getWeId()+"rejected", true);
									editor.commit();
									app.ta.clearAll();//清空ta的全部数据
								} catch (Exception e) {
									result="网络连接出错:"+e.toString();
								}
								return result;
							}
						}.execute();
					}
				});
				builder2.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder2.create().show();
				break;
		}
	}

	/**
	 * Runs on the connection's packet thread, not the UI thread. Panel changes therefore go
	 * through handler messages, while completed pairings call matchOk and start MainActivity
	 * directly from here.
	 */
	@Override
	public void processPacket(Packet packet) {
		try {
			Presence presence = (Presence) packet;
			System.out.println("收到Presence包：----------------------------------\n"
					+ presence.toXML()
					+ "\n----------------------------------");
			// Only presences whose recipient begins with the user's own id are handled; others are
			// only printed.
			if(presence.getTo().startsWith(app.me.getWeId())){
				Presence subscription;
				System.out.println("======================="+presence.getType());
				String from=presence.getFrom();
				if (presence.getType() == Presence.Type.subscribe) {
					// A subscribe without a "type" property is judged by the sender's vCard. If
					// the sender's taweid is "0", it is a new request; otherwise it is approved
					// and the pairing completes.
					if(presence.getProperty("type")==null){
						VCard fromCard=new VCard();
						try {
								fromCard.load(XmppTool.con,from);
							} catch (XMPPException e) {
							}
						if(fromCard.getField("taweid").equals("0")){
							// The bare id is the text before '@'; for example,
							// "12345@domain/we_love" gives "12345".
							app.ta.setWeId(from.substring(0,from.indexOf('@')));
							getTaVCard(sp);
							Message message=handler.obtainMessage();
							message.what=HANDLER_MSG_SUBSCRIBE;
							handler.sendMessage(message);
						}else{
							subscription = new Presence(Presence.Type.subscribed);  
							subscription.setFrom(app.me.getWeId() + "@"+XmppTool.DOMAIN+"/"+"we_love");
							subscription.setTo(from);  
							XmppTool.con.sendPacket(subscription);
							app.ta.setWeId(from.substring(0,from.indexOf('@')));
							if(matchOk(this,app,sp)){
								closeXmpp();
								Intent i=new Intent(MatchActivity.this,MainActivity.class);
								startActivity(i);	
								finish();
							}
						}
					}else{
						// Tagged requests: "0" is a fresh request, handled like the untagged case
						// with an unpaired sender. "1" is the other side's acceptance, which is
						// approved and then completes the pairing.
						if(presence.getProperty("type").equals("0")){
							app.ta.setWeId(from.substring(0,from.indexOf('@')));
							getTaVCard(sp);
							Message message=handler.obtainMessage();
							message.what=HANDLER_MSG_SUBSCRIBE;
							handler.sendMessage(message);
						}else if(presence.getProperty("type").equals("1")){
							subscription = new Presence(Presence.Type.subscribed);  
							subscription.setFrom(app.me.getWeId() + "@"+XmppTool.DOMAIN+"/"+"we_love");
							subscription.setTo(from);  
							XmppTool.con.sendPacket(subscription);
							// 对方同意时自己不在线：服务器只重发这个请求（带type），不重发subscribed
							app.ta.setWeId(from.substring(0,from.indexOf('@')));
							if(matchOk(this,app,sp)){
								closeXmpp();
								Intent i=new Intent(MatchActivity.this,MainActivity.class);
								startActivity(i);
								finish();
							}
						}
					}
				}else if (presence.getType() == Presence.Type.unsubscribe) {//对方取消了与我的we配对请求
					app.ta.setWeId(from.substring(0,from.indexOf('@')));
					getTaVCard(sp);
					Message message=handler.obtainMessage();
					message.what=HANDLER_MSG_UNSUBSCRIBE;
					handler.sendMessage(message);
				}else if (presence.getType() == Presence.Type.subscribed) {
					String fromWeId=from.substring(0,from.indexOf('@'));
					if(app.ta.getMatchCode()==10&&fromWeId.equals(app.ta.getWeId())){//匹配申请已发送给该用户
						app.ta.setWeId(fromWeId);
						subscription = new Presence(Presence.Type.subscribed);  
						subscription.setFrom(app.me.getWeId() + "@"+XmppTool.DOMAIN+"/"+"we_love");
						subscription.setTo(app.ta.getWeId() + "@"+XmppTool.DOMAIN+"/"+"we_love");
						XmppTool.con.sendPacket(subscription);
						if(matchOk(this,app,sp)){
							closeXmpp();
							Intent i=new Intent(MatchActivity.this,MainActivity.class);
							startActivity(i);
							finish();
						}
					}
				}else if (presence.getType() == Presence.Type.unsubscribed) {//对方已拒绝我的配对请求
					app.ta.setWeId(from.substring(0,from.indexOf('@')));
					getTaVCard(sp);
					Message message=handler.obtainMessage();
					message.what=HANDLER_MSG_UNSUBSCRIBED;
					handler.sendMessage(message);
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Fills app.ta's gender, name and face from the vCard of app.ta's current id. If loading
	 * fails, it returns quietly and leaves the earlier values in place. The nickname is stored
	 * Base64-encoded and decoded as UTF-8.
	 */
	public void getTaVCard(SharedPreferences sp){
		VCard vCard=new VCard();
		try {
			vCard.load(XmppTool.con,app.ta.getWeId()+"@"+XmppTool.DOMAIN);
		} catch (Exception e) {
			return;
		}
		app.ta.setGender(vCard.getField("gender").charAt(0));
		try {
			app.ta.setName(new String(Base64.decode(vCard.getNickName(),Base64.DEFAULT),"utf-8"));
			app.loadTaFace(vCard.getField("face"),sp);
		} catch (UnsupportedEncodingException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	/**
	 * Completes a pairing in a fixed order: write the partner's id into our own vCard, set code
	 * 100, read the partner's vCard into app.ta, persist to preferences, then open the database.
	 * Any failure returns false at that step. Because code 100 is set as soon as our own vCard is
	 * saved, a later failure can leave code 100 with incomplete partner data.
	 */
	public static boolean matchOk(Context theActivity,WeApplication app,SharedPreferences sp){
		VCard me=new VCard();
		try {
			me.load(XmppTool.con);
		} catch (Exception e2) {
			return false;
		}
		// Our own taweid is what other clients check, as this class does with "taweid" against
		// "0", to see whether we are already paired.
		me.setField("taweid", app.ta.getWeId());//匹配
		try {
			me.save(XmppTool.con);
		} catch (Exception e1) {
			return false;
		}
	
		app.ta.setMatchCode(100);
		VCard ta=new VCard();
		try {
			ta.load(XmppTool.con,app.ta.getWeId()+"@"+XmppTool.DOMAIN);
		} catch (Exception e) {
			return false;
		}
		app.ta.setEmail(ta.getField("email"));
		app.ta.setGender(ta.getField("gender").charAt(0));
		try {
			app.ta.setName(new String(Base64.decode(ta.getNickName(),Base64.DEFAULT),"utf-8"));
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		try {
			app.loadTaFace(ta.getField("face"),sp);
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		SharedPreferences.Editor editor=sp.edit();
		editor.putBoolean("matched", true);
		editor.putString(app.me.getWeId()+"taname", app.ta.getName());
		// Gender is stored as a boolean that is true only when the character is '男'.
		editor.putBoolean(app.me.getWeId()+"tagender", app.ta.getGender()=='男');
		// Partner keys are prefixed with our own id, so several accounts on one device keep
		// separate entries; the "matched" key above is not prefixed.
		editor.putString(app.me.getWeId()+"taweid", app.ta.getWeId());
		editor.commit();	
		// The database and its welcome message are created only when no adapter exists yet, so the
		// welcome message is added once per application process.
		if(app.dbAdapter==null){
    		app.dbAdapter=new WeDatabaseAdapter(theActivity, app);
    		app.dbAdapter.open();
    		WeMessage msg=new WeTextMessage("亲，欢迎使用微辣，您将进入一个美丽的爱情世界！",2,System.currentTimeMillis());
    		app.dbAdapter.addMessage(msg);
    	}
		return true;
	}
	
	/**
	 * The listener is removed before the shared connection is closed, so no further packets reach
	 * this activity.
	 */
	private void closeXmpp() {
		if (XmppTool.con != null) {
			XmppTool.con.removePacketListener(this);
		}
		XmppTool.closeConnection();
	}
}
