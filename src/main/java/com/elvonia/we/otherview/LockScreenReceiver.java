/*
 * On screen-off, while a partner with an id other than "0" is set, requests the lock screen
 * through WeService.isShowLock.
 */
package com.elvonia.we.otherview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvonia.we.data.WeApplication;

public class LockScreenReceiver extends BroadcastReceiver
{
	private WeApplication app;
	private SharedPreferences sp;
	public LockScreenReceiver(WeApplication app)
	{
		this.app = app;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)&&app.ta!=null&&!app.ta.getWeId().equals("0")){
			if(sp==null){
				sp = context.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
			}
			// The password is keyed by the user's id plus "pwd". A missing key reads as empty, so
			// no lock is requested.
			String password = sp.getString(app.me.getWeId()+"pwd", "");
			if(!password.equals("")){
				WeService.isShowLock = true;
			}
		}
	}


}
