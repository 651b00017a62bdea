/*
 * Plays the default alarm ringtone in a loop and, depending on the "alarmtype" extra, shows one of
 * two dialogs. For type 1 it clears the user's alarm-set flag in shared preferences; if a wake
 * request was pending, it clears that flag too and sends an alarm time of 0 to the server on a
 * background thread. Type 2 only tells the user that the other person's alarm is one minute away.
 * The player is created here, stopped by the dialog button and released in onDestroy.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.elvonia.we.data.WeApplication;
import com.elvonia.we.util.ServerUtil;

/**
 * 
 * 闹钟提醒
 * 
 *
 */
public class AlarmActivity extends Activity {

    private MediaPlayer mMediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// The alarm ringtone loops until a dialog button stops it or the screen ends.
	mMediaPlayer = new MediaPlayer();
	mMediaPlayer.setLooping(true);
	Uri mediaUri = RingtoneManager.getActualDefaultRingtoneUri(this,
		RingtoneManager.TYPE_ALARM);
	// Any failure to set the source or prepare is swallowed, so the dialog still appears, only
	// without sound.
	try {
	    mMediaPlayer.setDataSource(this, mediaUri);
	    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
	    mMediaPlayer.prepare();
	    mMediaPlayer.start();
	} catch (Exception e) {
	}
	
	// A missing extra reads as 0, which matches neither branch, so the sound plays with no dialog
	// until the screen is closed.
	int type=getIntent().getIntExtra("alarmtype", 0);
	if(type==1){
	    final WeApplication app = (WeApplication) getApplication();
	    SharedPreferences sp= getSharedPreferences(app.sharedPreferName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor=sp.edit();
	    
	    // Keys are the user's id followed by a fixed suffix, so each user keeps separate flags in
	    // the one preferences file.
	    editor.putBoolean(app.me.getWeId()+"issetalarm", false);
	    if(sp.getBoolean(app.me.getWeId()+"isaskwake", false)){
		editor.putBoolean(app.me.getWeId()+"isaskwake", false);
		// 后台运行请求唤醒线程
		new Thread(new Runnable() {
		    @Override
		    public void run() {
			ServerUtil.setAlarmTime(app, 0L);
		    }
		}).start();
	    }
	    editor.commit();
	    
	    new AlertDialog.Builder(AlarmActivity.this)
	    .setTitle("闹钟")
	    .setMessage(
		    "您设置的闹铃时间到了")
	    .setPositiveButton("知道了",
		    new DialogInterface.OnClickListener() {
			@Override
			public void onClick(
				DialogInterface dialog, int which) {
			    // Stopping here cuts the sound at once, before the screen finishes.
			    mMediaPlayer.stop();
			    AlarmActivity.this.finish();
			}
		    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			    AlarmActivity.this.finish();
			}
		    }).create().show();
	}
	else if(type==2){
	    new AlertDialog.Builder(AlarmActivity.this)
	    .setTitle("闹钟")
	    .setMessage(
		    "Ta设置的闹铃还有1分钟就到了，赶紧打电话提醒一下吧")
	    .setPositiveButton("知道了",
		    new DialogInterface.OnClickListener() {
			@Override
			public void onClick(
				DialogInterface dialog, int which) {
			    mMediaPlayer.stop();
			    AlarmActivity.this.finish();
			}
		    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			    AlarmActivity.this.finish();
			}
		    }).create().show();
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Back on the dialog or on a screen with no dialog ends it too; the sound ends with it.
	mMediaPlayer.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }
}
