/*
 * Starts RemindAlarmActivity with the alarm's "id" extra, or 0 if none, as a new task, since a
 * receiver context has no activity task.
 */
package com.elvonia.we.otherview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvonia.we.activity.RemindAlarmActivity;

public class RemindAlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		long remindId = intent.getLongExtra("id", 0);
		Intent i = new Intent(context, RemindAlarmActivity.class);
		i.putExtra("id", remindId);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
