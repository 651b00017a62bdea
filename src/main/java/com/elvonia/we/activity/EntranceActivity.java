/*
 * Decides at launch which screen the app opens on. After app.init, it compares the stored
 * "version" preference with the package's versionCode. If the stored value is lower (0 when
 * absent), it resets the saved passwords, marks every message read and shows a four-page welcome
 * gallery with register and login buttons. Otherwise it opens login when no password is stored or
 * "matched" is false, or else the main screen, and finishes itself in both of those cases.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeDatabaseAdapter;
import com.elvonia.we.data.WeGalleryAdapter;
import com.elvonia.we.otherview.WeGallery;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.PasswdEncoder;

public class EntranceActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	private TextView tvRegister, tvLogin;
	private WeGallery gallery;
	/**
	 * Page-indicator dots for the gallery; onItemSelected lights the one matching the shown page.
	 */
	public ImageView ivPoint0, ivPoint1, ivPoint2, ivPoint3;
	private WeApplication app;
	private PackageInfo pi;
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((WeApplication) getApplication());
		app.init(this);
		try {
			PackageManager pm = getPackageManager();
			pi = pm.getPackageInfo(getPackageName(), 0);
			sp = getSharedPreferences(app.sharedPreferName, MODE_PRIVATE);
			// A password the user chose not to remember serves only the session that logged in with
			// it (the service and its reconnects read it): a start with no session running forgets it.
			if (!sp.getBoolean("isRemPwd", true) && WeService.service == null)
				sp.edit().putString("passwd", "").commit();
			// Example: a fresh install has no "version" key, so 0 is below any positive
			// versionCode and this branch runs. It also runs when an upgrade raises versionCode
			// above the stored value.
			if (sp.getInt("version", 0) < pi.versionCode) {
				SharedPreferences.Editor editor = sp.edit();
				// Both the shared "passwd" key and the per-account key (the stored login id
				// followed by "pwd") get encodeLoginPwd of an empty string, not the raw empty
				// string.
				editor.putString("passwd", PasswdEncoder.encodeLoginPwd(""));
				editor.putString(sp.getString("loginid", "")+"pwd", PasswdEncoder.encodeLoginPwd(""));
				editor.commit();

				// setAllRead needs an open database, so one is created and opened here if
				// app.dbAdapter is still null.
				if (app.dbAdapter == null) {
					app.dbAdapter = new WeDatabaseAdapter(this, app);
					app.dbAdapter.open();
				}
				app.dbAdapter.setAllRead();

				// Only this branch joins the activity list, since the other two finish at once.
				app.activitys.add(this);
				init();
			} else if (sp.getString("passwd", "").equals("")
					|| !sp.getBoolean("matched", false)) {
				// Reached when the stored version is current. An absent "passwd" reads as empty
				// and an absent "matched" reads as false, so both send the user to login.
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
				finish();
			} else {
				Intent i = new Intent(this, MainActivity.class);
				startActivity(i);
				finish();
			}
		} catch (PackageManager.NameNotFoundException e) {

		}

	}

	/**
	 * The layout is set only on the welcome path; the other paths in onCreate never call
	 * setContentView. Each button gets both listeners: touch swaps its background, and click opens
	 * the next screen.
	 */
	private void init() {
		setContentView(R.layout.activity_entrance);
		tvRegister = (TextView) findViewById(R.id.entrance_reg);
		tvLogin = (TextView) findViewById(R.id.entrance_login);
		tvRegister.setOnTouchListener(this);
		tvLogin.setOnTouchListener(this);
		tvRegister.setOnClickListener(this);
		tvLogin.setOnClickListener(this);
		gallery = (WeGallery) findViewById(R.id.entrance_gallery);
		gallery.setAdapter(new WeGalleryAdapter(this, new int[] {
				R.drawable.welcome1, R.drawable.welcome2, R.drawable.welcome3,
				R.drawable.welcome4 }));
		ivPoint0 = (ImageView) findViewById(R.id.entrance_pointimg0);
		ivPoint1 = (ImageView) findViewById(R.id.entrance_pointimg1);
		ivPoint2 = (ImageView) findViewById(R.id.entrance_pointimg2);
		ivPoint3 = (ImageView) findViewById(R.id.entrance_pointimg3);
		gallery.setOnItemSelectedListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.activitys.remove(this);
	}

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

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.entrance_reg:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.tvRegister.setBackgroundResource(R.drawable.entrance_reg1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				this.tvRegister.setBackgroundResource(R.drawable.entrance_reg0);
			}
			break;
		case R.id.entrance_login:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.tvLogin
						.setBackgroundResource(R.drawable.entrance_login1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				this.tvLogin
						.setBackgroundResource(R.drawable.entrance_login0);
			}
			break;
		default:
			break;
		}
		// Returning false lets each button still raise onClick after the up event.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.entrance_reg:
			// Register and login open on top of this screen, which is not finished and so stays
			// beneath them.
			Intent intent = new Intent(this, RegisterActivity1.class);
			startActivity(intent);
			break;
		case R.id.entrance_login:
			Intent intent1 = new Intent(this, LoginActivity.class);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Each page lights its own dot and dims only the dots at position-1 and position+1.
		// Example: selecting page 2 dims dots 1 and 3, lights dot 2, and leaves dot 0 as it was.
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
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
