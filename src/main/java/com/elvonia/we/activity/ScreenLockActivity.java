/*
 * Shows a four-digit keypad that sets, changes, checks or clears the app's lock password, chosen
 * by the "type" intent extra. onCreate wires every key to onTouch for press colouring and to
 * onClick for input. onClick fills the four fields left to right and acts on the type when the
 * fourth digit lands. The type and password fields carry state between entries: while changing the
 * password, type moves from 2 to 4 and back to 2, and password holds the first entry until a
 * matching second entry is saved. The password is stored encoded in SharedPreferences under the
 * user's id plus "pwd", and is decoded with PasswdEncoder for comparison.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.util.PasswdEncoder;

public class ScreenLockActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {
	/**
	 * Supplies the preferences file name and the current user, whose id prefixes the stored key.
	 */
	private WeApplication app;
	//1：设置我方软件的锁屏密码 2：修改我方软件的锁屏密码 3：解锁 4：输入新的锁屏密码 5：清除我方软件的锁屏密码
	private int type;
	
	private TextView tvTitle;

	/**
	 * Each field holds at most one digit, and the four are read in order 1 to 4 to build the
	 * password.
	 */
	private EditText etPw1, etPw2, etPw3, etPw4;
	/**
	 * Each lock icon mirrors its field: it is shown when a digit is typed and hidden by setEmptyBg
	 * once the field is empty.
	 */
	private ImageView ivLock1, ivLock2, ivLock3, ivLock4;
	/**
	 * Null while no first entry is pending; it is reset to null when the two entries differ.
	 */
	private String password; // 第一次输入的密码
	private TextView tvKey0, tvKey1, tvKey2, tvKey3, tvKey4, tvKey5, tvKey6,
			tvKey7, tvKey8, tvKey9, tvKeyDel;

	/**
	 * Hides the icon of every empty field and leaves the icons of filled fields as they are, so a
	 * call after clearNumber hides all four.
	 */
	private void setEmptyBg() {
		if (etPw1.getText().toString().length() == 0) {
			ivLock1.setVisibility(View.INVISIBLE);
		}
		if (etPw2.getText().toString().length() == 0) {
			ivLock2.setVisibility(View.INVISIBLE);
		}
		if (etPw3.getText().toString().length() == 0) {
			ivLock3.setVisibility(View.INVISIBLE);
		}
		if (etPw4.getText().toString().length() == 0) {
			ivLock4.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_screenlock);
		
		app = (WeApplication)getApplication();
		tvTitle = (TextView)findViewById(R.id.screenlock_title);
		// A missing extra gives -1, which matches no case and leaves the layout's title. Type 4 is
		// never passed in; it is only reached from type 2.
		type = getIntent().getIntExtra("type", -1);
		switch(type){
		case 1:
			tvTitle.setText("输入软件的锁屏密码");break;
		case 2:
			tvTitle.setText("输入原有软件锁屏密码");break;
		case 3:
			tvTitle.setText("输入软件的锁屏密码");break;
		case 5:
			tvTitle.setText("输入软件的锁屏密码");break;
		}
		
		etPw1 = (EditText) findViewById(R.id.screenlock_pw1);
		etPw2 = (EditText) findViewById(R.id.screenlock_pw2);
		etPw3 = (EditText) findViewById(R.id.screenlock_pw3);
		etPw4 = (EditText) findViewById(R.id.screenlock_pw4);
		ivLock1 = (ImageView)findViewById(R.id.screenlock_lock1);
		ivLock2 = (ImageView)findViewById(R.id.screenlock_lock2);
		ivLock3 = (ImageView)findViewById(R.id.screenlock_lock3);
		ivLock4 = (ImageView)findViewById(R.id.screenlock_lock4);

		tvKey0 = (TextView) findViewById(R.id.setup_lock_0);
		tvKey1 = (TextView) findViewById(R.id.setup_lock_1);
		tvKey2 = (TextView) findViewById(R.id.setup_lock_2);
		tvKey3 = (TextView) findViewById(R.id.setup_lock_3);
		tvKey4 = (TextView) findViewById(R.id.setup_lock_4);
		tvKey5 = (TextView) findViewById(R.id.setup_lock_5);
		tvKey6 = (TextView) findViewById(R.id.setup_lock_6);
		tvKey7 = (TextView) findViewById(R.id.setup_lock_7);
		tvKey8 = (TextView) findViewById(R.id.setup_lock_8);
		tvKey9 = (TextView) findViewById(R.id.setup_lock_9);
		tvKeyDel = (TextView) findViewById(R.id.setup_lock_del);

		tvKey0.setOnTouchListener(this);
		tvKey0.setOnClickListener(this);
		tvKey1.setOnTouchListener(this);
		tvKey1.setOnClickListener(this);
		tvKey2.setOnTouchListener(this);
		tvKey2.setOnClickListener(this);
		tvKey3.setOnTouchListener(this);
		tvKey3.setOnClickListener(this);
		tvKey4.setOnTouchListener(this);
		tvKey4.setOnClickListener(this);
		tvKey5.setOnTouchListener(this);
		tvKey5.setOnClickListener(this);
		tvKey6.setOnTouchListener(this);
		tvKey6.setOnClickListener(this);
		tvKey7.setOnTouchListener(this);
		tvKey7.setOnClickListener(this);
		tvKey8.setOnTouchListener(this);
		tvKey8.setOnClickListener(this);
		tvKey9.setOnTouchListener(this);
		tvKey9.setOnClickListener(this);
		tvKeyDel.setOnTouchListener(this);
		tvKeyDel.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// 解锁时不允许返回
		if(type == 3){
			return;
		}else{
			super.onBackPressed();
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Darkens the key while it is pressed and restores it on release. Returning false lets the
		// click listener still receive the tap.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundColor(0xff252525);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setBackgroundColor(0xff5e5e5e);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Delete empties the last filled field, scanning from the fourth back to the first. If all
		// four are empty it returns without touching the icons.
		if (v.getId() == R.id.setup_lock_del) {
			if (etPw4.getText().toString().length() == 1) {
				etPw4.setText(""); 
			} else if (etPw3.getText().toString().length() == 1) {
				etPw3.setText("");
			} else if (etPw2.getText().toString().length() == 1) {
				etPw2.setText("");
			} else if (etPw1.getText().toString().length() == 1) {
				etPw1.setText("");
			} else {
				return;
			}
			setEmptyBg();
		} else {
			// The key's label is the digit entered. Once all four fields are filled, no branch
			// matches, so further digit taps are ignored until the fields are cleared.
			String number = ((TextView) v).getText().toString();
			if (etPw1.getText().toString().length() == 0) {
				etPw1.setText(number);
				ivLock1.setVisibility(View.VISIBLE);
			} else if (etPw2.getText().toString().length() == 0) {
				etPw2.setText(number);
				ivLock2.setVisibility(View.VISIBLE);
			} else if (etPw3.getText().toString().length() == 0) {
				etPw3.setText(number);
				ivLock3.setVisibility(View.VISIBLE);
			} else if (etPw4.getText().toString().length() == 0) {
				etPw4.setText(number);
				ivLock4.setVisibility(View.VISIBLE);

				// For example, the taps 1, 9, 0, 3 give "1903".
				String pwd = etPw1.getText().toString()
						+ etPw2.getText().toString()
						+ etPw3.getText().toString()
						+ etPw4.getText().toString();
				//尚未记录第一次输入的密码
				if (password == null) {
					//设置我方软件的锁屏密码
					if(type == 1){
						password = pwd;
						clearNumber();
						tvTitle.setText("再次输入软件锁屏密码");
						//修改我方软件的锁屏密码，先校验原密码
					}else if(type == 2){
						// Type 2 first checks the old password. On success it switches to type 4,
						// so the next four digits are taken as the new password.
						SharedPreferences settings = getSharedPreferences(
								app.sharedPreferName, MODE_PRIVATE);
						String p = settings.getString(app.me.getWeId() + "pwd",
								"");
						if (PasswdEncoder.decodeLoginPwd(p).equals(pwd)) {
							clearNumber();
							tvTitle.setText("输入新的软件锁屏密码");
							type = 4;
						} else {
							clearNumber();
							Toast.makeText(this, "温馨提示：原密码输入有误",
									Toast.LENGTH_SHORT).show();
						}
						//解锁
					}else if(type == 3){
						SharedPreferences settings = getSharedPreferences(
								app.sharedPreferName, MODE_PRIVATE);
						String p = settings.getString(app.me.getWeId() + "pwd",
								"");
						if (PasswdEncoder.decodeLoginPwd(p).equals(pwd)) {
							finish();
						} else {
							clearNumber();
							Toast.makeText(this, "温馨提示：密码输入错误",
									Toast.LENGTH_SHORT).show();

						}
						//输入新的锁屏密码
					}else if(type == 4){
						// Stores the first new entry and returns to type 2. Because password is
						// now set, the next entry takes the confirmation branch below, which saves
						// when type is 2.
						password = pwd;
						clearNumber();
						tvTitle.setText("再次输入新的软件锁屏密码");
						type = 2;
						//清除我方软件的锁屏密码
					}else if(type == 5){
						SharedPreferences settings = getSharedPreferences(
								app.sharedPreferName, MODE_PRIVATE);
						String p = settings.getString(app.me.getWeId() + "pwd",
								"");
						if (PasswdEncoder.decodeLoginPwd(p).equals(pwd)) {
							SharedPreferences.Editor editor = settings.edit();
							// Clearing stores the encoded empty string in place of the old
							// password.
							editor.putString(app.me.getWeId() + "pwd",
									PasswdEncoder.encodeLoginPwd(""));
							editor.commit();
							finish();
						} else {
							clearNumber();
							Toast.makeText(this, "温馨提示：密码输入错误",
									Toast.LENGTH_SHORT).show();

						}
					}
				} else {
					//两次输入的密码相同
					if (password.equals(pwd)) {
						// Only types 1 and 2 reach here with password set, since type 4 changes to
						// 2 right after setting it.
						if(type == 1 || type == 2){
							SharedPreferences settings = getSharedPreferences(
									app.sharedPreferName, MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(app.me.getWeId() + "pwd",
									PasswdEncoder.encodeLoginPwd(password));
							editor.commit();
							finish();
						}
					} else {
						// 两次输入密码不一致
						Toast.makeText(this, "温馨提示：两次输入的密码不一致",
								Toast.LENGTH_SHORT).show();
						// On a mismatch the first entry is dropped. Type 2 goes back to 4, so the
						// user re-enters the new password without verifying the old one again.
						password = null;
						clearNumber();
						if(type == 1){
							tvTitle.setText("输入软件的锁屏密码");
						}else if(type == 2){
							tvTitle.setText("输入新的软件锁屏密码");
							type = 4;
						}
					}
				}
				setEmptyBg();
			} 
		}
	}

	/**
	 * 清空数字
	 */
	private void clearNumber() {
		// Emptying the fields does not hide the icons; callers follow this with setEmptyBg.
		etPw1.setText("");
		etPw2.setText("");
		etPw3.setText("");
		etPw4.setText("");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
