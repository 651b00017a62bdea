/*
 * Turns reminder records loaded from the app database into rows for a list on the schedule screen.
 * Each row shows a type icon, the title, a zero-padded day and a month label, and greys out
 * records whose type is above 100. A tap opens the detail screen with the record's fields as
 * extras. A long press asks for confirmation, then cancels the record's pending alarm, deletes it
 * from the database and drops it from the list. getSchedules appends, so clearSchedules must run
 * before it for a reload.
 */
package com.elvonia.we.data;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvonia.we.R;
import com.elvonia.we.activity.ScheduleActivity;
import com.elvonia.we.activity.ScheduleContentActivity;
import com.elvonia.we.otherview.ScheduleAlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleListViewAdapter extends BaseAdapter {
	
	private ScheduleActivity context;
	private ArrayList<WeRemind> schedules;
	
	public ScheduleListViewAdapter(ScheduleActivity context) {
		this.context = context;
		schedules = new ArrayList<WeRemind>();
	}
	
	public void getSchedules() {

		// Appends to whatever is already held; reloading without clearSchedules first lists every
		// record twice.
		schedules.addAll(context.app.dbAdapter.getReminds(1));
		notifyDataSetChanged();
	}
	
	public void clearSchedules() {
		// No notifyDataSetChanged here, so the list keeps its old row count until getSchedules
		// refreshes it.
		schedules.clear();
	}

	@Override
	public int getCount() {
		return schedules.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns a freshly built row View for the position, not the WeRemind record.
		return getView(position, null, null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is ignored, so each row's listeners
		// capture only its own record.
		View rowView = LayoutInflater.from(context).inflate(R.layout.listview_schedule, null);
		final WeRemind schedule = schedules.get(position);
		
		ImageView typeIcon = (ImageView)rowView.findViewById(R.id.schedule_typeicon);
		// Types with no case here keep whatever image the layout gives the icon.
		switch(schedule.type) {
		case 1:
		case 2:
		case 102:
			typeIcon.setImageResource(R.drawable.schedule_importanticon);
			break;
		case 11:
			typeIcon.setImageResource(R.drawable.schedule_dayicon);
			break;
		case 12:
		case 112:
			typeIcon.setImageResource(R.drawable.schedule_timeicon);
			break;
		}
		
		TextView title = (TextView)rowView.findViewById(R.id.schedule_listtitle);
		title.setText(schedule.title);
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(schedule.time);
		
		TextView day =(TextView)rowView.findViewById(R.id.schedule_day);
		String dayStr = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		// Pads single-digit days, so the 5th shows as "05".
		if (dayStr.length() == 1) dayStr = "0" + dayStr;
		day.setText(dayStr);
		
		TextView month =(TextView)rowView.findViewById(R.id.schedule_month);
		// Calendar months start at zero, so March (2) becomes "3月".
		String monthStr = c.get(Calendar.MONTH) + 1 + "月";
		if (monthStr.length() == 1) monthStr = "0" + monthStr;
		month.setText(monthStr);
		
		// Types above 100, such as 102 and 112, draw all row text in grey.
		if (schedule.type > 100) {
			title.setTextColor(0xFFAAAAAA);
			day.setTextColor(0xFFAAAAAA);
			month.setTextColor(0xFFAAAAAA);
		}
		
		final View thisView = rowView;
		// The original background is kept so that release or cancel can restore it after the
		// pressed highlight.
		final Drawable bg = thisView.getBackground();
		thisView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					thisView.setBackgroundColor(0xFFB0B0B0);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					
				} else {
					thisView.setBackgroundDrawable(bg);
				}
				// Returning false leaves the event unconsumed, so the click and long-click
				// listeners still fire.
				return false;
			}
		});
		
		thisView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(context, ScheduleContentActivity.class);
				i.putExtra("type", schedule.type);
				i.putExtra("id", schedule.id);
				i.putExtra("title", schedule.title);
				i.putExtra("content", schedule.content);
				i.putExtra("time", schedule.time);
				context.startActivity(i);
			}
		});
		
		thisView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				
				new AlertDialog.Builder(context).setTitle("删除提醒").setMessage("确认删除提醒吗？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
						// AlarmManager.cancel only matches an alarm whose PendingIntent has the
						// same request code and an equivalent intent, so the id cast to int must
						// agree with how the alarm was set.
						PendingIntent sender = PendingIntent.getBroadcast(context, (int)schedule.id, intent, 0);
						context.getMainActivity().weService.alarmManager.cancel(sender);
						context.app.dbAdapter.deleteRemindById(schedule.id);
						// Removed from this list only after the database delete, then the view is
						// refreshed.
						schedules.remove(schedule);
						notifyDataSetChanged();
					}
				}).setNegativeButton("取消", null).show();
				// Consuming the long press keeps the click listener from also opening the detail
				// screen.
				return true;
			}
		});
		
		return rowView;
	}
}
