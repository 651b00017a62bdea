/*
 * Edits one love reminder and schedules its alarm. The caller's Intent supplies type, id, title,
 * content, time, alarm flag, repeat index and days-ahead index; type 1 is an anniversary, and any
 * other type is a one-time or repeating reminder. Saving checks the input, sends a shared reminder
 * to the server when the partner checkbox is set, stores the reminder in the database, and sets or
 * cancels an AlarmManager alarm keyed by the reminder's id.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.RemindAlarmReceiver;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.ServerUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 爱心提醒编辑：type 1 是纪念日（日期、提醒时间、提前天数），其余是提醒（标题、内容、时间、重复、同时提醒TA）。
 * 没有 id 时是新提醒。
 */
public class RemindContentActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {

	public WeApplication app;

	private int type;
	/**
	 * 0 means a new reminder; after a first save it holds the new database id, so the alarm uses
	 * that id.
	 */
	private long id;
	/**
	 * Starts at the current time and is changed only through the date and time pickers.
	 */
	private Calendar cal = Calendar.getInstance();

	private EditText etTitle, etContent;
	private TextView tvDate, tvTime, tvAlertTime;
	private CheckBox cbAlert, cbTogether;
	private Spinner spRepeat, spAhead;
	private ImageView ivSave, ivCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (WeApplication) getApplication();
		app.activitys.add(this);
		setContentView(R.layout.activity_remind_content);

		Intent i = getIntent();
		type = i.getIntExtra("type", 0);
		id = i.getLongExtra("id", 0);

		etTitle = (EditText) findViewById(R.id.remind_title);
		etTitle.setText(i.getStringExtra("title"));
		etContent = (EditText) findViewById(R.id.remind_content);
		etContent.setText(i.getStringExtra("content"));
		tvDate = (TextView) findViewById(R.id.remind_setdate);
		tvTime = (TextView) findViewById(R.id.remind_settime);
		tvAlertTime = (TextView) findViewById(R.id.remind_alerttime);
		cbAlert = (CheckBox) findViewById(R.id.remind_cbalert);
		cbAlert.setChecked(i.getBooleanExtra("isalerm", true));
		cbTogether = (CheckBox) findViewById(R.id.remind_checkbox);
		// Only types 2 and 102 start with the partner checkbox ticked.
		cbTogether.setChecked(type == 2 || type == 102);
		spRepeat = (Spinner) findViewById(R.id.remind_repeattype);
		// The Spinner positions are the stored values themselves, so the stored repeat index and
		// days-ahead index map straight to items.
		spRepeat.setSelection(i.getIntExtra("repeattype", 0));
		spAhead = (Spinner) findViewById(R.id.remind_aheaddays);
		spAhead.setSelection(i.getIntExtra("aheadday", 0));

		long tm = i.getLongExtra("time", 0);
		// With no time, the date field stays empty, and saving is refused until a date is picked.
		if (tm != 0) {// 0 是还没有设定时间
			cal.setTimeInMillis(tm);
			showTime();
		}

		// 纪念日的标题固定（相爱天数按标题查找），只有提醒有内容、重复和同时提醒TA
		int[] hidden = type == 1 ? new int[] { R.id.remind_tv, R.id.remind_content,
				R.id.remind_settime, R.id.remind_repeat, R.id.remind_checkbox }
				: new int[] { R.id.remind_time, R.id.remind_days };
		for (int h : hidden)
			findViewById(h).setVisibility(View.GONE);
		etTitle.setEnabled(type != 1);

		tvDate.setOnClickListener(this);
		tvTime.setOnClickListener(this);
		tvAlertTime.setOnClickListener(this);
		ivSave = (ImageView) findViewById(R.id.remind_save);
		ivSave.setOnTouchListener(this);
		ivSave.setOnClickListener(this);
		ivCancel = (ImageView) findViewById(R.id.remind_cancel);
		ivCancel.setOnTouchListener(this);
		ivCancel.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WeService.isFront = true;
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

	private void showTime() {
		tvDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
		String time = new SimpleDateFormat("HH:mm").format(cal.getTime());
		// tvTime and tvAlertTime show the same value; each type hides one of them, so both pickers
		// edit the single cal.
		tvTime.setText(time);
		tvAlertTime.setText(time);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.remind_save:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivSave.setImageResource(R.drawable.remind_save1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				ivSave.setImageResource(R.drawable.remind_save0);
			}
			break;
		case R.id.remind_cancel:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivCancel.setImageResource(R.drawable.remind_cancel1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				ivCancel.setImageResource(R.drawable.remind_cancel0);
			}
			break;
		}
		// Returns false so the click listener still receives the tap after the pressed image swap.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remind_setdate:
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// Only the date changes; the time of day in cal is kept.
					cal.set(year, month, day);
					showTime();
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
			break;
		case R.id.remind_settime:
		case R.id.remind_alerttime:
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					showTime();
				}
			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
			break;
		case R.id.remind_cancel:
			finish();
			break;
		case R.id.remind_save:
			String title = etTitle.getText().toString().trim();
			String content = etContent.getText().toString().trim();
			if (title.equals("")) {
				Toast.makeText(this, "温馨提示：标题不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (tvDate.getText().toString().equals("")) {
				Toast.makeText(this, "温馨提示：时间不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// tm is stored as the chosen date and time; for an anniversary it keeps the original
			// year, and only alarmTime is moved forward.
			long tm = cal.getTimeInMillis();
			int aheadDay = spAhead.getSelectedItemPosition();
			Calendar now = Calendar.getInstance();
			Calendar alarmTime = (Calendar) cal.clone();
			int remindType = 1;
			if (type == 1) {
				// 纪念日每年响：今年的这一天提前 aheadDay 天，已过则明年
				alarmTime.set(Calendar.YEAR, now.get(Calendar.YEAR));
				// Example: anniversary on June 10, 3 days ahead, today June 20: June 7 of this
				// year has passed, so the alarm is June 7 next year.
				alarmTime.add(Calendar.DATE, -aheadDay);
				if (alarmTime.before(now)) {
					alarmTime.add(Calendar.YEAR, 1);
				}
			} else {
				if (alarmTime.before(now)) {
					Toast.makeText(this, "温馨提示：提醒时间应晚于当前时间", Toast.LENGTH_SHORT).show();
					return;
				}
				// 同时提醒TA：服务器转发成功后才保存
				remindType = cbTogether.isChecked() ? 2 : 12;
				// The server call runs before anything is stored, so a failed send leaves the
				// database and the alarms unchanged.
				if (remindType == 2 && !ServerUtil.sendSchedule(app, remindType, title, content, tm)) {
					Toast.makeText(this, "温馨提示：爱心提醒未能成功发送，请检查网络环境",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			boolean isAlerm = cbAlert.isChecked();
			// An anniversary is stored with repeat 0; its yearly repeat comes only from the year
			// roll above.
			int repeatType = type == 1 ? 0 : spRepeat.getSelectedItemPosition();
			if (id != 0) {
				app.dbAdapter.setRemind(id, remindType, title, content, tm, isAlerm, repeatType, aheadDay);
			} else {
				id = app.dbAdapter.addRemind(remindType, title, content, tm, isAlerm, repeatType, aheadDay);
			}

			// 闹钟以提醒的 id 为请求码，重新设定即替换原有闹钟
			Intent intent = new Intent(this, RemindAlarmReceiver.class);
			intent.putExtra("id", id);
			// The same request code and the same Intent target give back the existing
			// PendingIntent, so set replaces and cancel removes that reminder's earlier alarm.
			PendingIntent pi = PendingIntent.getBroadcast(this, (int) id, intent, 0);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (isAlerm) {
				am.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pi);
			} else {
				am.cancel(pi);
			}
			Toast.makeText(this, "爱心提醒已设定", Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
	}
}
