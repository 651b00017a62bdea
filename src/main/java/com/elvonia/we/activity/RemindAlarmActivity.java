/*
 * Looks up the reminder by the "id" extra of the intent that started it. It opens the database
 * itself when the application has none and marks one-shot reminders as past. It then re-arms the
 * next alarm through AlarmManager with a broadcast to RemindAlarmReceiver carrying the same id.
 * Next it plays the default alarm ringtone on the alarm stream behind a dialog: the button stops
 * the sound and finishes, cancelling finishes, and onDestroy releases the player.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeDatabaseAdapter;
import com.elvonia.we.data.WeRemind;
import com.elvonia.we.otherview.RemindAlarmReceiver;

import java.util.Calendar;

/**
 * Shown when a reminder alarm fires. It retires one-shot reminders, re-arms repeating ones, and
 * loops the alarm sound until the dialog button is pressed or the screen ends.
 */
public class RemindAlarmActivity extends Activity {

    public WeApplication app;
    private MediaPlayer mMediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (WeApplication) getApplication();
        // A missing extra gives id 0.
        long id = getIntent().getLongExtra("id", 0);
        // When the alarm starts the process fresh, the application has no database adapter yet, so
        // one is created, opened and kept on app for later screens.
        if (app.dbAdapter == null) {
            app.dbAdapter = new WeDatabaseAdapter(this, app);
            app.dbAdapter.open();
        }
        WeRemind weRemind = app.dbAdapter.getRemind(id);
        // Only an alarm-enabled reminder with repeatType 0 and a type other than 1 is retired, by
        // storing its type plus 100, so type 2 becomes 102.
        if (weRemind.isAlerm && weRemind.repeatType == 0 && weRemind.type != 1) {
            app.dbAdapter.setPastRemind(id, weRemind.type + 100);
        }
        if (weRemind.isAlerm) {
            Intent intent = new Intent(this, RemindAlarmReceiver.class);
            intent.putExtra("id", id);
            // The request code is the reminder id cast to int and the intent carries the same
            // component, so with flags 0 this matches the PendingIntent already used for this
            // reminder, and AlarmManager.set replaces any alarm pending on it.
            PendingIntent piAlarm = PendingIntent.getBroadcast(this, (int) id,
                    intent, 0);
            Calendar alarmTime = Calendar.getInstance();
            alarmTime.setTimeInMillis(weRemind.time);
            // Type 1 keeps the stored month and day but takes the current year. If that moment is
            // still ahead, the alarm is set for tomorrow at the stored hour and minute, so it
            // rings daily until then. Otherwise it goes a year later less aheadDay days (aheadDay
            // 3 gives three days before next year's date). The row's time is never rewritten, so
            // each firing recomputes from the same stored month and day.
            if (weRemind.type == 1) {
                Calendar now = Calendar.getInstance();
                alarmTime.set(Calendar.YEAR, now.get(Calendar.YEAR));
                if (now.before(alarmTime)) {
                    now.add(Calendar.DATE, 1);
                    alarmTime.set(now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH), now.get(Calendar.DATE),
                            alarmTime.get(Calendar.HOUR_OF_DAY),
                            alarmTime.get(Calendar.MINUTE), 0);
                } else {
                    alarmTime.add(Calendar.YEAR, 1);
                    alarmTime.add(Calendar.DATE, -weRemind.aheadDay);
                }
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(),
                        piAlarm);
            } else {
                // Types 1, 2 and 3 arm a day, a month or a year after the time that rang, and store
                // it as the row's time, so the next firing moves on from there; any other type arms
                // nothing.
                switch (weRemind.repeatType) {
                    case 1:
                        alarmTime.add(Calendar.DATE, 1);
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        am.set(AlarmManager.RTC_WAKEUP,
                                alarmTime.getTimeInMillis(), piAlarm);
                        break;
                    case 2:
                        alarmTime.add(Calendar.MONTH, 1);
                        am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        am.set(AlarmManager.RTC_WAKEUP,
                                alarmTime.getTimeInMillis(), piAlarm);
                        break;
                    case 3:
                        alarmTime.add(Calendar.YEAR, 1);
                        am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        am.set(AlarmManager.RTC_WAKEUP,
                                alarmTime.getTimeInMillis(), piAlarm);
                        break;
                }
                if (weRemind.repeatType >= 1 && weRemind.repeatType <= 3)
                    app.dbAdapter.setRemind(id, weRemind.type, weRemind.title, weRemind.content,
                            alarmTime.getTimeInMillis(), true, weRemind.repeatType, weRemind.aheadDay);
            }
        }
        // Looping keeps the sound going until the dialog button stops it or the screen ends;
        // failures to play are ignored.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setLooping(true);
        Uri mediaUri = RingtoneManager.getActualDefaultRingtoneUri(this,
                RingtoneManager.TYPE_ALARM);
        try {
            mMediaPlayer.setDataSource(this, mediaUri);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
        }
        new AlertDialog.Builder(this)
                .setTitle("爱心提示")
                .setMessage(
                        "您设置的“" + weRemind.title
                                + "”时间到了，不要忘记哦")
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Stopping before finish silences the loop at once; release follows in
                        // onDestroy.
                        mMediaPlayer.stop();
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release runs however the screen ends, including the cancel path, which finishes without
        // calling stop, so this is what ends the looping sound there.
        mMediaPlayer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
