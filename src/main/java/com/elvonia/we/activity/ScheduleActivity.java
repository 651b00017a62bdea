/*
 * Lists the user's saved reminders and offers two buttons that open the editor screen for a new
 * daily (type 11) or timed (type 12) reminder. The screen adds itself to the application's
 * activity list, so getMainActivity can find the main screen among the open ones. Each resume
 * reloads the adapter's reminders, opens the gravity sensor view and marks WeService.isFront true;
 * each pause undoes all three. A help overlay shows until it is first touched, after which a
 * per-user preference flag keeps it hidden.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvonia.we.R;
import com.elvonia.we.data.ScheduleListViewAdapter;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.GravitySensorView;
import com.elvonia.we.otherview.WeService;

/**
 * 
 * 爱心提醒界面
 * 
 * 
 * 
 */
public class ScheduleActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {

	public WeApplication app;
	private ImageView ivDay;
	private ImageView ivTime;
	private GravitySensorView sensorView;
	public ListView lvSchedule;
	private ScheduleListViewAdapter adapter;
	private View viewHelp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (WeApplication) getApplication();
		// Registered here and removed in onDestroy; getMainActivity searches this list.
		app.activitys.add(this);
		setContentView(R.layout.activity_schedule);

		// 每日提醒
		ivDay = (ImageView) findViewById(R.id.schedule_day);
		ivDay.setOnTouchListener(this);
		ivDay.setOnClickListener(this);

		// 定时提醒
		ivTime = (ImageView) findViewById(R.id.schedule_time);
		ivTime.setOnTouchListener(this);
		ivTime.setOnClickListener(this);

		// 已设置爱心提醒列表
		lvSchedule = (ListView) findViewById(R.id.schedule_list);
		adapter = new ScheduleListViewAdapter(this);
		lvSchedule.setAdapter(adapter);

		sensorView = (GravitySensorView) findViewById(R.id.schedule_bg);

		SharedPreferences sp = getSharedPreferences(app.sharedPreferName,
				Context.MODE_PRIVATE);
		// The flag is stored per user and reads false when absent, so the help overlay shows on
		// every visit until it is touched once.
		if (!sp.getBoolean(app.me.getWeId() + "help_schedule", false)) {
			viewHelp = findViewById(R.id.schedule_help);
			viewHelp.setVisibility(View.VISIBLE);
			viewHelp.setOnTouchListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		WeService.isFront = true;
		// Reminders are reloaded on each resume, so ones saved in the editor appear on return, and
		// the list scrolls back to the top.
		adapter.getSchedules();
		lvSchedule.setSelection(0);
		sensorView.openSensor();
	}

	@Override
	protected void onPause() {
		super.onPause();

		WeService.isFront = false;
		adapter.clearSchedules();
		sensorView.closeSensor();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		app.activitys.remove(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Buttons swap to their pressed image on down and back on up. Returning false lets their click
	 * listeners still run, while a touch on the help overlay is consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.schedule_day:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivDay.setImageResource(R.drawable.schedule_day1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				ivDay.setImageResource(R.drawable.schedule_day0);
			}
			break;
		case R.id.schedule_time:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivTime.setImageResource(R.drawable.schedule_time1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				ivTime.setImageResource(R.drawable.schedule_time0);
			}
			break;
		case R.id.schedule_help:
			// The first event of any kind hides the overlay, and once it is gone it gets no
			// further touches.
			viewHelp.setVisibility(View.GONE);

			SharedPreferences sp = getSharedPreferences(app.sharedPreferName,
					Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putBoolean(app.me.getWeId() + "help_schedule", true);
			editor.commit();

			return true;
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons register this listener, so the editor always gets type 11 or 12;
		// with no id, title or time it opens as a new, empty reminder.
		Intent i = new Intent(this, ScheduleContentActivity.class);
		switch (v.getId()) {
		case R.id.schedule_day:
			i.putExtra("type", 11);
			break;
		case R.id.schedule_time:
			i.putExtra("type", 12);
			break;
		}
		startActivity(i);
	}

	/**
	 * Returns the first MainActivity in the application's list, or null when none is open.
	 */
	public MainActivity getMainActivity() {
		MainActivity mainActivity = null;
		for (Activity activity : app.activitys) {
			if (activity instanceof MainActivity) {
				mainActivity = (MainActivity) activity;
				break;
			}
		}
		return mainActivity;
	}
}
