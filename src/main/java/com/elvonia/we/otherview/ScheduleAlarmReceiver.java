/*
 * When the alarm broadcast arrives, opens the alarm screen for the reminder id carried in the
 * intent.
 */
package com.elvonia.we.otherview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvonia.we.activity.ScheduleAlarmActivity;

public class ScheduleAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// An intent without an "id" extra yields 0.
		long scheduleId = intent.getLongExtra("id", 0);
		Intent scheduleIntent = new Intent(context, ScheduleAlarmActivity.class);
		scheduleIntent.putExtra("id", scheduleId);
		// Starting an activity from a receiver's non-activity context requires
		// FLAG_ACTIVITY_NEW_TASK.
		scheduleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(scheduleIntent);
	}
}
