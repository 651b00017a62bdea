/*
 * Lists the user's reminders in one of two modes held in adapter.remindType, switched by the
 * remind_alert and remind_day images. Each resume reloads the list, the love-day count and the
 * lock-screen state. A help overlay shows until first touched, which is remembered per user under
 * the WeId plus "help_remind". Tapping the love-day count opens RemindContentActivity on reminder
 * 3 with type 1, and the add image opens it with no extras.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.RemindListViewAdapter;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeRemind;
import com.elvonia.we.otherview.WeService;

public class RemindActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {

	private View viewHelp;

	private ImageView ivAlert, ivBack, ivAdd, ivDay;
	private TextView tvLoveDays;

	public ListView lvRemind;
	private RemindListViewAdapter adapter;

	public WeApplication app;

	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (WeApplication) getApplication();
		app.activitys.add(this);
		setContentView(R.layout.activity_remind);

		ivAlert = (ImageView) findViewById(R.id.remind_alert);
		ivAlert.setOnTouchListener(this);
		ivAlert.setOnClickListener(this);

		ivBack = (ImageView) findViewById(R.id.remind_back);
		ivBack.setOnClickListener(this);

		ivAdd = (ImageView) findViewById(R.id.remind_add);
		ivAdd.setOnClickListener(this);
		ivAdd.setOnTouchListener(this);

		ivDay = (ImageView) findViewById(R.id.remind_day);
		ivDay.setOnTouchListener(this);
		ivDay.setOnClickListener(this);

		lvRemind = (ListView) findViewById(R.id.remind_list);
		adapter = new RemindListViewAdapter(this);
		lvRemind.setAdapter(adapter);
		// Mode 1 is set without loading; the first getReminds call happens in onResume, which
		// always follows onCreate.
		adapter.remindType = 1;

		sp = getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);

		// viewHelp is assigned only here, so the remind_help case in onTouch can run only when the
		// overlay was shown.
		if (!sp.getBoolean(app.me.getWeId() + "help_remind", false)) {
			viewHelp = findViewById(R.id.remind_help);
			viewHelp.setVisibility(View.VISIBLE);
			viewHelp.setOnTouchListener(this);
		}

		tvLoveDays = (TextView) findViewById(R.id.remind_lovedays);
		tvLoveDays.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The static isFront flag on WeService is true only between this screen's onResume and
		// onPause.
		WeService.isFront = true;
		WeService.service.showLockScreen();
		adapter.getReminds();
		// Scrolls back to the top after every reload.
		lvRemind.setSelection(0);
		tvLoveDays.setText(app.dbAdapter.getLoveDays() + "天");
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
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.remind_add:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivAdd.setImageResource(R.drawable.remind_add1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				ivAdd.setImageResource(R.drawable.remind_add0);
			}
			break;
		case R.id.remind_help:
			viewHelp.setVisibility(View.GONE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(app.me.getWeId() + "help_remind", true);
			editor.commit();
			// Returning true consumes the touch so it does not reach the views under the overlay.
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remind_back:
			finish();
			break;
		case R.id.remind_add:
			Intent i = new Intent(this, RemindContentActivity.class);
			startActivity(i);
			break;
		case R.id.remind_lovedays:
			// Reminder 3's stored fields are copied into extras along with type 1, so
			// RemindContentActivity receives that record rather than opening blank as the add
			// image does.
			WeRemind remind = app.dbAdapter.getRemind(3);
			Intent intent = new Intent(this, RemindContentActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("id", remind.id);
			intent.putExtra("title", remind.title);
			intent.putExtra("content", remind.content);
			intent.putExtra("time", remind.time);
			intent.putExtra("isalerm", remind.isAlerm);
			intent.putExtra("aheadday", remind.aheadDay);
			startActivity(intent);
			break;
		case R.id.remind_alert:
			// Each tab reloads only when the mode actually changes, and the add image is visible
			// only in mode 1.
			if (adapter.remindType != 1) {
				adapter.remindType = 1;
				adapter.getReminds();

				ivAdd.setVisibility(View.VISIBLE);
				ivAlert.setImageResource(R.drawable.remind_alert1);
				ivDay.setImageResource(R.drawable.remind_day0);
			}
			break;
		case R.id.remind_day:
			if (adapter.remindType != 2) {
				adapter.remindType = 2;
				adapter.getReminds();

				ivAdd.setVisibility(View.INVISIBLE);
				ivAlert.setImageResource(R.drawable.remind_alert0);
				ivDay.setImageResource(R.drawable.remind_day1);
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
