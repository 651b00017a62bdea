/*
 * Creates or edits one reminder from the type, title, content, time and id extras; types 1 and 11
 * are daily and all others timed. The clock button sets tm through a time dialog for daily
 * reminders or a date-and-time dialog for timed ones. Saving checks the fields and may send the
 * reminder through the server. It then deletes the old row and its alarm when an id was given,
 * inserts a new row, and schedules a broadcast to ScheduleAlarmReceiver through the main screen's
 * service alarm manager, repeating daily for daily types. Reset brings back the values the screen
 * opened with.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.GravitySensorView;
import com.elvonia.we.otherview.ScheduleAlarmReceiver;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.ServerUtil;

import java.util.Calendar;

/**
 * 
 * 爱心提醒编辑
 * 
 * 
 * 
 */
public class ScheduleContentActivity extends Activity implements View.OnTouchListener,
	View.OnClickListener {

    public WeApplication app;

    private GravitySensorView sensorView;
    private TextView tvType;
    private EditText etTitle;
    private EditText etContent;
    private ImageView ivClock;
    private EditText etSetTime;
    /**
     * When true, saving sends the reminder through the server and stores type 1 or 2; when false
     * it stores 11 or 12.
     */
    private boolean isTogether;
    private ImageView ivTogether;
    private ImageView ivSave;
    private ImageView ivReset;
    /**
     * Row id of the reminder being edited, 0 for a new one; it is replaced by the new row's id on
     * save.
     */
    private long id;
    private int type;
    /**
     * Chosen reminder time in epoch milliseconds; 0 until a time is picked for a new reminder.
     */
    private long tm;
    /**
     * title, content and time keep the opening values so reset can restore them.
     */
    private String title;
    private String content;
    private String time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_schedulecontent);

	app = (WeApplication) getApplication();
	app.activitys.add(this);

	tvType = (TextView) findViewById(R.id.schedule_type);
	etTitle = (EditText) findViewById(R.id.schedule_title);
	etContent = (EditText) findViewById(R.id.schedule_content);

	ivClock = (ImageView) findViewById(R.id.schedule_clock);
	ivClock.setOnTouchListener(this);
	ivClock.setOnClickListener(this);

	Intent i = getIntent();
	type = i.getIntExtra("type", 0);

	tvType.setText(" " + type);
	if (type == 1 || type == 11) {
	    tvType.setText(" 每日提醒");
	    tvType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.schedule_dayicon,
		    0, 0, 0);
	} else {
	    tvType.setText(" 定时提醒");
	    tvType.setCompoundDrawablesWithIntrinsicBounds(
		    R.drawable.schedule_timeicon, 0, 0, 0);
	}

	// Types 1 and 2 were sent to the other person, and 102 is a past one-time reminder of type 2,
	// so all three start with the box checked.
	if (type == 1 || type == 2 || type == 102) {
	    isTogether = true;
	}

	title = i.getStringExtra("title");
	etTitle.setText(title);

	content = i.getStringExtra("content");
	etContent.setText(content);
	// Picks one of two backgrounds for the form's grandparent layout from the user's gender.
	if (app.me.getGender() == '男') {
	    ((LinearLayout) etTitle.getParent().getParent())
		    .setBackgroundResource(R.drawable.schedule_bgm);
	}
	else{
	    ((LinearLayout) etTitle.getParent().getParent())
	    .setBackgroundResource(R.drawable.schedule_bgf);
	}

	etSetTime = (EditText) findViewById(R.id.schedule_settime);
	tm = i.getLongExtra("time", 0);
	// A time of 0 means a new reminder, so the field starts empty and the save check will demand a
	// time.
	if (tm == 0) {
	    time = "";
	} else {
	    Calendar c = Calendar.getInstance();
	    c.setTimeInMillis(tm);

	    // Calendar months are zero-based, hence the +1. Each part is padded to two digits, so 7:05
	    // on 9 March shows "07:05" for a daily reminder and the year plus "-03-09 07:05" for a
	    // timed one.
	    String month = String.valueOf(c.get(Calendar.MONTH) + 1);
	    if (month.length() == 1) {
		month = "0" + month;
	    }
	    String day = String.valueOf(c.get(Calendar.DATE));
	    if (day.length() == 1) {
		day = "0" + day;
	    }
	    String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
	    if (hour.length() == 1) {
		hour = "0" + hour;
	    }
	    String minute = String.valueOf(c.get(Calendar.MINUTE));
	    if (minute.length() == 1) {
		minute = "0" + minute;
	    }

	    if (type == 1 || type == 11) {
		time = hour + ":" + minute;
	    } else {
		time = c.get(Calendar.YEAR) + "-" + month + "-" + day + " "
			+ hour + ":" + minute;
	    }
	}
	etSetTime.setText(time);

	id = i.getLongExtra("id", 0);

	ivTogether = (ImageView) findViewById(R.id.schedule_checkbox);
	if (isTogether) {
	    ivTogether.setImageResource(R.drawable.setup_checkbox1);
	} else {
	    ivTogether.setImageResource(R.drawable.setup_checkbox0);
	}

	ivSave = (ImageView) findViewById(R.id.schedule_ok);
	ivReset = (ImageView) findViewById(R.id.schedule_reset);

	ivTogether.setOnClickListener(this);
	ivSave.setOnTouchListener(this);
	ivSave.setOnClickListener(this);
	ivReset.setOnTouchListener(this);
	ivReset.setOnClickListener(this);

	sensorView = (GravitySensorView) findViewById(R.id.schedule_bg1);
    }

    @Override
    protected void onResume() {
	super.onResume();

	WeService.isFront = true;
	sensorView.openSensor();
    }

    @Override
    protected void onPause() {
	super.onPause();

	WeService.isFront = false;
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

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	switch (v.getId()) {
	case R.id.schedule_clock:
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		ivClock.setImageResource(R.drawable.schedule_clock1);
	    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		ivClock.setImageResource(R.drawable.schedule_clock0);
	    }
	    break;
	case R.id.schedule_ok:
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		ivSave.setImageResource(R.drawable.schedule_ok1);
	    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		ivSave.setImageResource(R.drawable.schedule_ok0);
	    }
	    break;
	case R.id.schedule_reset:
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		ivReset.setImageResource(R.drawable.schedule_reset1);
	    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		ivReset.setImageResource(R.drawable.schedule_reset0);
	    }
	    break;
	}

	return false;
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.schedule_clock:// 设定提醒时间
	    // The daily dialog starts at the current hour and minute in 24-hour form.
	    if (type == 1 || type == 11) {
		final Calendar c = Calendar.getInstance();

		// 弹出时间对话框
		TimePickerDialog tpd = new TimePickerDialog(this,
			new TimePickerDialog.OnTimeSetListener() {
			    @Override
			    public void onTimeSet(TimePicker view,
				    int hourOfDay, int minute) {
				// The time is placed on today's date with seconds zeroed. If that has already
				// passed it moves to tomorrow, e.g. picking 07:30 at 22:00 gives 07:30 the next
				// day. The field shows unpadded numbers, so 7:05 appears as "7:5".
				c.set(c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH),
					hourOfDay, minute, 0);
				Calendar c1 = Calendar.getInstance();
				if (c.before(c1)) {
				    c.add(Calendar.DAY_OF_MONTH, 1);
				}

				tm = c.getTimeInMillis();
				etSetTime.setText(hourOfDay + ":" + minute);
			    }
			}, c.get(Calendar.HOUR_OF_DAY),
			c.get(Calendar.MINUTE), true);
		tpd.setTitle("设定提醒时间");
		tpd.show();
	    } else {
		// 弹出日期时间对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(
			ScheduleContentActivity.this);

		View viewDia = LayoutInflater.from(
			ScheduleContentActivity.this).inflate(
			R.layout.dialog_setsendtime, null);
		builder.setTitle("设定提醒时间");
		builder.setView(viewDia);

		final AlertDialog diaTmp = builder.create();

		final DatePicker datePicket = (DatePicker) viewDia
			.findViewById(R.id.dialog_setsendtime_datepicker);
		final TimePicker timePicket = (TimePicker) viewDia
			.findViewById(R.id.dialog_setsendtime_timepicker);

		timePicket.setIs24HourView(true);
		// Only the hour is preset to now; the date picker keeps its own defaults.
		timePicket.setCurrentHour(Calendar.getInstance().get(
			Calendar.HOUR_OF_DAY));

		Button btnOk = (Button) viewDia
			.findViewById(R.id.dialog_setsendtime_ok);
		Button btnCancel = (Button) viewDia
			.findViewById(R.id.dialog_setsendtime_cancel);

		btnCancel.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			diaTmp.dismiss();
		    }
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// Seconds and milliseconds are zeroed so the alarm fires on the minute. A past time
			// shows a toast and returns early, leaving the dialog open and tm unchanged.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, datePicket.getYear());
			c.set(Calendar.MONTH, datePicket.getMonth());
			c.set(Calendar.DATE, datePicket.getDayOfMonth());
			c.set(Calendar.HOUR_OF_DAY,
				timePicket.getCurrentHour());
			c.set(Calendar.MINUTE,
				timePicket.getCurrentMinute());
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			Calendar c1 = Calendar.getInstance();
			if (c.before(c1)) {
			    Toast.makeText(
				    ScheduleContentActivity.this,
				    "温馨提示：提醒时间应晚于当前时间",
				    Toast.LENGTH_SHORT).show();
			    return;
			}

			tm = c.getTimeInMillis();
			// The month is shown +1 because the picker's month is zero-based, and the parts are
			// not padded.
			etSetTime.setText(datePicket.getYear()
				+ "-"
				+ (datePicket.getMonth() + 1)
				+ "-"
				+ datePicket.getDayOfMonth()
				+ " "
				+ timePicket.getCurrentHour()
				+ ":"
				+ timePicket.getCurrentMinute());
			diaTmp.dismiss();
		    }
		});
		diaTmp.show();
	    }
	    break;
	case R.id.schedule_checkbox:// 同时发给他
	    if (isTogether) {
		isTogether = false;
		ivTogether.setImageResource(R.drawable.setup_checkbox0);
	    } else {
		isTogether = true;
		ivTogether.setImageResource(R.drawable.setup_checkbox1);
	    }
	    break;
	case R.id.schedule_ok:// 保存
	    // 是否为空
	    if (etTitle.getText().toString().trim().equals("")) {
		Toast.makeText(this, "温馨提示：标题不能为空",
			Toast.LENGTH_SHORT).show();
		return;
	    }
	    if (etContent.getText().toString().trim().equals("")) {
		Toast.makeText(this, "温馨提示：内容不能为空",
			Toast.LENGTH_SHORT).show();
		return;
	    }
	    if (etSetTime.getText().toString().trim().equals("")) {
		Toast.makeText(this, "温馨提示：时间不能为空",
			Toast.LENGTH_SHORT).show();
		return;
	    }

	    Calendar c = Calendar.getInstance();
	    c.setTimeInMillis(tm);

	    Calendar c1 = Calendar.getInstance();
	    // A daily time already passed moves on to its next day, as the time dialog does.
	    while ((type == 1 || type == 11) && c.before(c1)) {
		c.add(Calendar.DAY_OF_MONTH, 1);
		tm = c.getTimeInMillis();
	    }
	    // Only a timed reminder can still be in the past here, since the loop above has moved any
	    // daily one forward.
	    if (c.before(c1)) {
		Toast.makeText(this, "温馨提示：提醒时间应晚于当前时间",
			Toast.LENGTH_SHORT).show();

		return;
	    }

	    // 类型
	    int tp;

	    // 是否通过服务器发送通知
	    if (isTogether) {
		// If the server send fails, the method returns before the database or alarms are touched,
		// so the old reminder stays as it was.
		if (type == 1 || type == 11) {
		    tp = 1;
		} else {
		    tp = 2;
		}
		if (!ServerUtil.sendSchedule(app, tp, etTitle.getText()
			.toString().trim(), etContent.getText().toString()
			.trim(), tm)) {
		    Toast.makeText(this, "温馨提示：爱心提醒未能成功发送，请检查网络环境",
			    Toast.LENGTH_SHORT).show();
		    return;
		}
	    } else {
		if (type == 1 || type == 11) {
		    tp = 11;
		} else {
		    tp = 12;
		}
	    }

	    // 取消原有闹钟
	    Intent intent = new Intent(this, ScheduleAlarmReceiver.class);

	    if (id != 0) {
		// The old row is deleted and its alarm cancelled, so an edit yields a new row with a new
		// id and a fresh alarm.
		app.dbAdapter.deleteRemindById(id);

		PendingIntent pi = PendingIntent.getBroadcast(this, (int) id,
			intent, 0);
		getMainActivity().weService.alarmManager.cancel(pi);
	    }

	    id = app.dbAdapter.addRemind(tp, etTitle.getText().toString()
		    .trim(), etContent.getText().toString().trim(), tm, true, 0, 0);

	    Intent intent1 = new Intent(this, ScheduleAlarmReceiver.class);
	    intent1.putExtra("id", id);

	    // The new row id serves as the request code, so each reminder keeps its own alarm and a
	    // later edit can cancel it.
	    PendingIntent piAlarm = PendingIntent.getBroadcast(this, (int) id,
		    intent1, 0);
	    // A daily reminder fires at tm and then every day after; a timed one fires once.
	    if (type == 1 || type == 11) {
		getMainActivity().weService.alarmManager
			.setRepeating(AlarmManager.RTC_WAKEUP, tm,
				AlarmManager.INTERVAL_DAY, piAlarm);
	    } else {
		getMainActivity().weService.alarmManager.set(
			AlarmManager.RTC_WAKEUP, tm, piAlarm);
	    }

	    Toast.makeText(this, "爱心提醒已设定", Toast.LENGTH_SHORT)
		    .show();

	    // Back on the list screen, the reminders reload on resume and show the saved one.
	    finish();
	    break;
	case R.id.schedule_reset:// 恢复
	    // Restores the texts the screen opened with, and the time they show.
	    etTitle.setText(title);
	    etContent.setText(content);
	    etSetTime.setText(time);
	    // tm is read again from the intent, so any time picked and not saved is dropped; a new
	    // reminder goes back to 0.
	    tm = getIntent().getLongExtra("time", 0);
	    break;
	}
    }

    /**
     * Returns the first MainActivity in the application's list, or null when none is open; saving
     * reaches the alarm manager through it.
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
