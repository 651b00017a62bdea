/*
 * Shows the reminders of one category in a list, read from the activity's database adapter into an
 * in-memory list that getView turns into rows. Set remindType before calling getReminds, because
 * it filters the query. Tapping a row opens RemindContentActivity with the reminder's fields as
 * extras. Long-pressing a row whose type is not 1 asks for confirmation. On confirm it cancels the
 * reminder's alarm, deletes the database row, drops the reminder from the list and refreshes the
 * view.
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
import com.elvonia.we.activity.RemindActivity;
import com.elvonia.we.activity.RemindContentActivity;
import com.elvonia.we.otherview.RemindAlarmReceiver;
import com.elvonia.we.otherview.WeService;

import java.util.ArrayList;
import java.util.Calendar;

public class RemindListViewAdapter extends BaseAdapter{

	/**
	 * The owning activity: its app field gives the database adapter, and it is also used to
	 * inflate rows, start activities and show dialogs.
	 */
	private RemindActivity context;	
	private ArrayList<WeRemind> reminds;
	
	/**
	 * Filter passed to the query in getReminds; onClick also checks it to choose between the
	 * repeattype and aheadday extras.
	 */
	public int remindType;
	
	public RemindListViewAdapter(RemindActivity c) {
		context = c;
		reminds = new ArrayList<WeRemind>();
	}
	
	/**
	 * Replaces the whole list with a fresh query result and then notifies observers so the list
	 * redraws.
	 */
	public void getReminds() {
		reminds.clear();
		reminds.addAll(context.app.dbAdapter.getReminds(remindType));
		this.notifyDataSetChanged();
	}
	
	/**
	 * Empties the list without notifying observers, so a visible list keeps its old rows until
	 * something triggers a refresh.
	 */
	public void clearReminds() {
		reminds.clear();
	}
	
	public int getCount() {
		return reminds.size();
	}

	public Object getItem(int position) {
		return getView(position, null, null);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final View rowView = LayoutInflater.from(context).inflate(R.layout.listview_remind, null);
		final WeRemind remind = reminds.get(position);
		
		ImageView ivType = (ImageView) rowView.findViewById(R.id.remind_typeicon);
		if(remind.type == 1) {
			ivType.setImageResource(R.drawable.remind_icon_day);
		} else {
			ivType.setImageResource(R.drawable.remind_icon_alert);
		}
		
		TextView tvTitle = (TextView) rowView.findViewById(R.id.remind_listtitle);
		tvTitle.setText(remind.title);
		
		TextView tvDay = (TextView) rowView.findViewById(R.id.remind_day);
		TextView tvMonth = (TextView) rowView.findViewById(R.id.remind_month);
		// A time of 0 means no time is set: both date fields stay blank and keep the layout's
		// default text colors.
		if(remind.time == 0l) {
			tvDay.setText("");
			tvMonth.setText("");
		} else {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(remind.time);
			
			// Type 1, or any repeatType other than 1, shows the date; otherwise it shows the clock
			// time. For example, 5 March at 09:07 gives "05" and "03月" in the first case and "07"
			// and "09时" in the second.
			if(remind.type == 1 
					|| remind.repeatType != 1) {
				String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
				if(day.length() == 1) {
					day = "0" + day;
				}
				tvDay.setText(day);
				
				// Calendar.MONTH counts from 0, hence the +1.
				String month = String.valueOf(c.get(Calendar.MONTH) + 1);
				if(month.length() == 1) {
					month = "0" + month;
				}
				tvMonth.setText(month + "月");
			} else {
				String minute = String.valueOf(c.get(Calendar.MINUTE));
				if(minute.length() == 1) {
					minute = "0" + minute;
				}
				tvDay.setText(minute);
				
				String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
				if(hour.length() == 1) {
					hour = "0" + hour;
				}
				tvMonth.setText(hour + "时");
			}

			if(remind.type > 100) {
				tvTitle.setTextColor(0xFF757D84);
				tvDay.setTextColor(0xFF757D84);
				tvMonth.setTextColor(0xFF757D84);
			} else {
				tvTitle.setTextColor(0xFF000000);
				tvDay.setTextColor(0xFF000000);
				tvMonth.setTextColor(0xFF000000);
			}
		}

		// Keeps the original background so that lifting or cancelling a touch can restore it after
		// the pressed color.
		final Drawable bg = rowView.getBackground();
		rowView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					rowView.setBackgroundColor(0xFFB0B0B0);
				} else if(event.getAction() != MotionEvent.ACTION_MOVE){
					rowView.setBackgroundDrawable(bg);
				}
				// Returning false leaves the event unconsumed, so the click and long-click
				// listeners still fire.
				return false;
			}
		});
		
		rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, RemindContentActivity.class);
				i.putExtra("type", remind.type);
				i.putExtra("id", remind.id);
				i.putExtra("title", remind.title);
				i.putExtra("content", remind.content);
				i.putExtra("time", remind.time);
				i.putExtra("isalerm", remind.isAlerm);
				// Chosen by the adapter's remindType, not by the row's own type.
				if(remindType == 1) {
					i.putExtra("repeattype", remind.repeatType);
				} else {
					i.putExtra("aheadday", remind.aheadDay);
				}
				context.startActivity(i);
			}
		});
		
		// Type-1 reminders get no long-click handler, so they cannot be deleted from this list.
		if(remind.type != 1) {
			rowView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					new AlertDialog.Builder(context).setTitle("删除提醒").setMessage("确认删除提醒吗？")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							Intent intent = new Intent(context, RemindAlarmReceiver.class);
							// Cancelling matches only a PendingIntent built with the same request
							// code (the id cast to int) and an equivalent intent.
							PendingIntent pi = PendingIntent.getBroadcast(context, (int)remind.id, intent, 0);
							WeService.service.alarmManager.cancel(pi);
							context.app.dbAdapter.deleteRemindById(remind.id);
							reminds.remove(remind);
							notifyDataSetChanged();
						}
					}).setNegativeButton("取消", null).show();
					// Returning true consumes the long press, so the tap handler does not also
					// open the detail screen.
					return true;
				}
			});
		}
		
		return rowView;
	}

}
