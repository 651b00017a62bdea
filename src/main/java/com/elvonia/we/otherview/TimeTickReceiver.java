/*
 * Reacts to the system's once-a-minute time tick by sending a reminder text message through the
 * service at hours 8, 14 and 21, and at hour 0 by clearing the per-user "isshowlove" flag instead.
 * A "timealerted" preference keyed by the current user's id makes each of these fire once per
 * hour. It is set on the first tick in minutes 0–30 of a matching hour and cleared on the first
 * tick after minute 30. Nothing runs unless a partner (ta) is loaded and its id is not "0".
 */
package com.elvonia.we.otherview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvonia.we.data.WeMessage;
import com.elvonia.we.data.WeTextMessage;

import java.util.Calendar;

public class TimeTickReceiver extends BroadcastReceiver {
	private WeService service;

	public TimeTickReceiver(WeService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			// 发送定时消息
			if (service.app.ta != null && !service.app.ta.getWeId().equals("0")) {
				Calendar c = Calendar.getInstance();
				int minute = c.get(Calendar.MINUTE);
				// For example, a tick at 8:00 sends the greeting and sets the flag, ticks
				// 8:01–8:30 see the flag and skip, and the tick at 8:31 clears it so 14:00 can
				// fire. In non-matching hours the flag simply stays false.
				if (minute <= 30) {
					boolean talerted = service.sp.getBoolean(service.app.me.getWeId() + "timealerted", false);
					if (!talerted) {
						int hour = c.get(Calendar.HOUR_OF_DAY);
						// 根据时间发不同的提示
						if (hour == 8) {
							WeMessage m = new WeTextMessage("早上好，新的一天开始了，问候TA早安吧，保持爱情每天的新鲜度哦！", 2, System.currentTimeMillis());
							service.deliverMessage(m);
							SharedPreferences.Editor edit = service.sp.edit();
							edit.putBoolean(service.app.me.getWeId() + "timealerted", true);
							edit.commit();
						} else if (hour == 14) {
							WeMessage m = new WeTextMessage("现在是午后时光，打通电话给TA吧，让爱的人听到你的声音！", 2, System.currentTimeMillis());
							service.deliverMessage(m);
							SharedPreferences.Editor edit = service.sp.edit();
							edit.putBoolean(service.app.me.getWeId() + "timealerted", true);
							edit.commit();
						} else if (hour == 21) {
							WeMessage m = new WeTextMessage("夜了，关心一下今天劳累的TA吧，爱情是需要互相陪伴的！", 2, System.currentTimeMillis());
							service.deliverMessage(m);
							SharedPreferences.Editor edit = service.sp.edit();
							edit.putBoolean(service.app.me.getWeId() + "timealerted", true);
							edit.commit();
						} else if (hour == 0) {
							// Midnight sends no message. It only resets the flag and marks the
							// hour as handled.
							SharedPreferences.Editor edit = service.sp.edit();
							edit.putBoolean(service.app.me.getWeId() + "isshowlove", false);
							edit.putBoolean(service.app.me.getWeId() + "timealerted", true);
							edit.commit();
						}
					}
				} else {
					boolean talerted = service.sp.getBoolean(service.app.me.getWeId() + "timealerted", false);
					if (talerted) {
						SharedPreferences.Editor edit = service.sp.edit();
						edit.putBoolean(service.app.me.getWeId() + "timealerted", false);
						edit.commit();
					}
				}
			}
		}
	}

}
