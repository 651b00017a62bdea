/*
 * Watches battery broadcasts and sends the partner one low-battery system message over the XMPP
 * chat when the charge falls below ten percent. A "battery" preference flag is set true at ten
 * percent or more and cleared after a send, so each drop sends at most one warning.
 */
package com.elvonia.we.otherview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.xmpputil.XmppTool;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

public class BatteryInfoReceiver extends BroadcastReceiver
{

	private WeApplication app;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	public BatteryInfoReceiver(WeApplication app)
	{
		this.app = app;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(app.ta!=null&&!app.ta.getWeId().equals("0")){
			// The preferences and editor are fetched on the first broadcast that passes the
			// partner check, then reused.
			if(sp==null){
				sp = context.getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
				editor = sp.edit();
			}
			int level = intent.getIntExtra("level", 0);
			int scale = intent.getIntExtra("scale", 100);
			// The percentage uses integer division. Level 9 of scale 100 gives 9, so the warning
			// branch runs; level 10 gives 10, which sets the flag again.
			if (level * 100/ scale >= 10)
			{
				editor.putBoolean("battery",true);
				editor.commit();
			}else{
				if(sp.getBoolean("battery", false)){
					try{
						if(WeService.service.chat==null&&XmppTool.con!=null){
							WeService.service.chat = WeService.service.cm.createChat(app.ta.getWeId()+"@"+XmppTool.DOMAIN+"/"+XmppTool.RESOURCE,null);
						}
						// The message is sent only while the partner's presence is chat or away.
						// Otherwise the flag stays true, and a later low-battery broadcast tries
						// again.
						if(WeService.service.chat!=null&&(WeService.service.taOnlineState == Presence.Mode.chat||WeService.service.taOnlineState == Presence.Mode.away)){
							Message msg = new Message();
							msg.setProperty("type", WeMessage.MESSAGE_TYPE_SYSTEM_LOWBATTERY);
							msg.setProperty("time", System.currentTimeMillis());
							WeService.service.chat.sendMessage(msg);
							editor.putBoolean("battery",false);
							editor.commit();
						}
					}catch(Exception e){
				    }
				}
			}
		}
	}

}
