/*
 * Rings for a saved reminder whose row id arrives in the "id" extra: it loads the reminder, plays
 * the alarm ringtone in a loop and shows the reminder's title in a dialog. Reminders of any type
 * but the daily 1 and 11 are marked past in the database, with their type raised by 100. The
 * database adapter is created and opened here when the application holds none yet.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeDatabaseAdapter;
import com.elvonia.we.data.WeRemind;

/**
 * 
 * 爱心提醒
 * 
 * 
 * 
 */
public class ScheduleAlarmActivity extends Activity {

    public WeApplication app;
    private MediaPlayer mMediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// 读取爱心提醒
	app = (WeApplication) getApplication();
	long id = getIntent().getLongExtra("id", 0);

	// The adapter is opened before the first query and kept on the application for other screens
	// to reuse.
	if (app.dbAdapter == null) {
	    app.dbAdapter = new WeDatabaseAdapter(this, app);
	    app.dbAdapter.open();
	}
	WeRemind schedule = app.dbAdapter.getRemind(id);
	// Daily types keep repeating, so they stay as they are; one-time types are retired, e.g. 12
	// becomes 112 and 2 becomes 102.
	if(schedule.type!=1&&schedule.type!=11){
	    app.dbAdapter.setPastRemind(id, schedule.type + 100);
	}
	
	
	mMediaPlayer = new MediaPlayer();
	mMediaPlayer.setLooping(true);
	Uri mediaUri = RingtoneManager.getActualDefaultRingtoneUri(this,
		RingtoneManager.TYPE_ALARM);
	// A failure to load or prepare the ringtone is swallowed, and the dialog still shows without
	// sound.
	try {
	    mMediaPlayer.setDataSource(this, mediaUri);
	    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
	    mMediaPlayer.prepare();
	    mMediaPlayer.start();
	} catch (Exception e) {
	}
	new AlertDialog.Builder(ScheduleAlarmActivity.this)
		.setTitle("爱心提醒")
		.setMessage(
			"您设置的“" + schedule.title + "”时间到了，不要忘记哦")
		.setPositiveButton("知道了",
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(
				    DialogInterface dialog, int which) {
				mMediaPlayer.stop();
				ScheduleAlarmActivity.this.finish();
			    }
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
				ScheduleAlarmActivity.this.finish();
			    }
			}).create().show();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// The looping sound ends with the screen, however the dialog was closed.
	mMediaPlayer.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }
}
