/*
 * Settings screen with six menu rows and two image buttons. Each row opens SetupDetailActivity,
 * passing an integer "type" extra from 1 to 6. The clear and logout buttons each ask for
 * confirmation in a dialog before acting. Every view has two listeners: onTouch swaps its pressed
 * or normal look, and onClick performs the action. The activity is added to the shared
 * app.activitys list on create and removed on destroy, which lets logout finish every registered
 * screen at once.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.WeService;

public class SetupActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {

	/**
	 * layoutPress and layoutRelease cast each row's children by position: an image at index 0, a
	 * text at 1 and an arrow image at 2. Changing the row layouts' child order breaks those casts.
	 */
	private RelativeLayout layoutPersonal, layoutPassword, layoutMsgset,
			layoutHelp, layoutAbout, layoutSuggest;
	private ImageView ivClear, ivLogout;
	public WeApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		// Joining app.activitys lets the logout handler finish this screen together with the
		// others; onDestroy removes it again.
		app = (WeApplication) getApplication();
		app.activitys.add(this);

		layoutPersonal = (RelativeLayout) findViewById(R.id.setup_personal_layout);
		layoutPassword = (RelativeLayout) findViewById(R.id.setup_password_layout);
		layoutMsgset = (RelativeLayout) findViewById(R.id.setup_msgset_layout);
		layoutHelp = (RelativeLayout) findViewById(R.id.setup_help_layout);
		layoutAbout = (RelativeLayout) findViewById(R.id.setup_about_layout);
		layoutSuggest = (RelativeLayout) findViewById(R.id.setup_suggest_layout);
		ivClear = (ImageView) findViewById(R.id.setup_clear);
		ivLogout = (ImageView) findViewById(R.id.setup_logout);

		// Each view gets both listeners. The touch listener only changes appearance, so the click
		// listener still has to carry out the action.
		layoutPersonal.setOnTouchListener(this);
		layoutPersonal.setOnClickListener(this);
		layoutPassword.setOnTouchListener(this);
		layoutPassword.setOnClickListener(this);
		layoutMsgset.setOnTouchListener(this);
		layoutMsgset.setOnClickListener(this);
		layoutHelp.setOnTouchListener(this);
		layoutHelp.setOnClickListener(this);
		layoutAbout.setOnTouchListener(this);
		layoutAbout.setOnClickListener(this);
		layoutSuggest.setOnTouchListener(this);
		layoutSuggest.setOnClickListener(this);
		ivClear.setOnTouchListener(this);
		ivClear.setOnClickListener(this);
		ivLogout.setOnTouchListener(this);
		ivLogout.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// WeService.isFront is a shared static flag. It is false while this screen is paused and
		// set back to true in onResume.
		WeService.isFront = false;
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WeService.isFront = true;
		// On every resume, the service instance held in WeService.service is asked to show its
		// lock screen.
		WeService.service.showLockScreen();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		app.activitys.remove(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// For each view, ACTION_DOWN shows the pressed look. Any other action except ACTION_MOVE,
		// such as UP or CANCEL, restores the normal look. MOVE is ignored, so a finger sliding
		// within the view keeps the pressed look until it lifts.
		switch (v.getId()) {
		case R.id.setup_personal_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				layoutPress(layoutPersonal, R.drawable.setup_personal1);
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				layoutRelease(layoutPersonal, R.drawable.setup_personal0);
			}
			break;
		case R.id.setup_password_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				layoutPress(layoutPassword, R.drawable.setup_password1);
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				layoutRelease(layoutPassword, R.drawable.setup_password0);
			}
			break;
		case R.id.setup_msgset_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				layoutPress(layoutMsgset, R.drawable.setup_msgset1);
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				layoutRelease(layoutMsgset, R.drawable.setup_msgset0);
			}
			break;
		case R.id.setup_help_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				layoutPress(layoutHelp, R.drawable.setup_help1);
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				layoutRelease(layoutHelp, R.drawable.setup_help0);
			}
			break;
		case R.id.setup_about_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				layoutPress(layoutAbout, R.drawable.setup_about1);
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				layoutRelease(layoutAbout, R.drawable.setup_about0);
			}
			break;
		case R.id.setup_suggest_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				layoutPress(layoutSuggest, R.drawable.setup_suggest1);
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				layoutRelease(layoutSuggest, R.drawable.setup_suggest0);
			}
			break;
		case R.id.setup_clear:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivClear.setImageResource(R.drawable.setup_clear1);
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				ivClear.setImageResource(R.drawable.setup_clear0);
			}
			break;
		case R.id.setup_logout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivLogout.setImageResource(R.drawable.setup_logout1);
			} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
				ivLogout.setImageResource(R.drawable.setup_logout0);
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own click handling still runs
		// and onClick is called after the release.
		return false;
	}

	/**
	 * Pressed look: green background, the row's highlighted icon, white label and the highlighted
	 * arrow.
	 */
	private void layoutPress(RelativeLayout layout, int imageResource) {
		layout.setBackgroundColor(0xFF70C900);
		((ImageView) (layout.getChildAt(0))).setImageResource(imageResource);
		((TextView) (layout.getChildAt(1))).setTextColor(0xFFFFFFFF);
		((ImageView) (layout.getChildAt(2)))
				.setImageResource(R.drawable.setup_enter1);
	}

	/**
	 * Normal look: a background colour of 0, which is fully transparent, the row's plain icon,
	 * black label and the plain arrow.
	 */
	private void layoutRelease(RelativeLayout layout, int imageResource) {
		layout.setBackgroundColor(0);
		((ImageView) (layout.getChildAt(0))).setImageResource(imageResource);
		((TextView) (layout.getChildAt(1))).setTextColor(0xFF000000);
		((ImageView) (layout.getChildAt(2)))
				.setImageResource(R.drawable.setup_enter0);
	}

	@Override
	public void onClick(View v) {
		// The six rows map in order to type extras 1 through 6. SetupDetailActivity receives only
		// this number, so these values must match what it expects.
		switch (v.getId()) {
		case R.id.setup_personal_layout:
			Intent intentPersonal = new Intent(this, SetupDetailActivity.class);
			intentPersonal.putExtra("type", 1);
			startActivity(intentPersonal);
			break;
		case R.id.setup_password_layout:
			Intent intentPassword = new Intent(this, SetupDetailActivity.class);
			intentPassword.putExtra("type", 2);
			startActivity(intentPassword);
			break;
		case R.id.setup_msgset_layout:
			Intent intentMsgset = new Intent(this, SetupDetailActivity.class);
			intentMsgset.putExtra("type", 3);
			startActivity(intentMsgset);
			break;
		case R.id.setup_help_layout:
			Intent intentHelp = new Intent(this, SetupDetailActivity.class);
			intentHelp.putExtra("type", 4);
			startActivity(intentHelp);
			break;
		case R.id.setup_about_layout:
			Intent intentAbout = new Intent(this, SetupDetailActivity.class);
			intentAbout.putExtra("type", 5);
			startActivity(intentAbout);
			break;
		case R.id.setup_suggest_layout:
			Intent intentSuggest = new Intent(this, SetupDetailActivity.class);
			intentSuggest.putExtra("type", 6);
			startActivity(intentSuggest);
			break;
		case R.id.setup_clear:
			// The confirm button clears the database through app.dbAdapter and then tells the main
			// activity to clear the messages it shows. The cancel button has a null listener, so
			// it only dismisses the dialog.
			AlertDialog.Builder builderC = new AlertDialog.Builder(this);
			builderC.setTitle("清空聊天记录");
			builderC.setMessage("将清空所有的个人聊天记录，不含记忆宝盒的内容");
			builderC.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							app.dbAdapter.clear();
							WeService.service.mainActivity.clearMessage();
						}
					});
			builderC.setNegativeButton("取消", null);
			builderC.create().show();
			break;
		case R.id.setup_logout:
			AlertDialog.Builder builderL = new AlertDialog.Builder(this);
			builderL.setTitle("退出登录");
			builderL.setMessage("退出后不会删除任何数据，但不再接受任何消息");
			builderL.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Logout writes an empty "passwd" into the preferences named by
							// app.sharedPreferName. commit writes synchronously, before the
							// service is stopped.
							SharedPreferences sp = getSharedPreferences(
									app.sharedPreferName, MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("passwd", "");
							editor.commit();

							Intent intent = new Intent(SetupActivity.this,
									WeService.class);
							// Through the main activity's service reference, the code reaches the
							// alarm manager used to cancel the pending piTaAlarm and every
							// reminder alarm that the database adapter cancels.
							MainActivity mainActivity = WeService.service.mainActivity;
							app.stopService(intent);
							mainActivity.weService.alarmManager
									.cancel(mainActivity.weService.piTaAlarm);
							app.dbAdapter
									.cancelAllRemindAlarms(
											mainActivity.weService.alarmManager,
											SetupActivity.this);

							// The list still contains this activity, so it is finished here as
							// well. Clearing the list afterwards turns the later remove in
							// onDestroy into a no-op.
							for (Activity activity : app.activitys) {
								activity.finish();
							}
							app.activitys.clear();
							// Both app.ta and app.me are set to null after logout.
							app.ta = null;
							app.me = null;
							finish();
						}
					});
			builderL.setNegativeButton("取消", null);
			builderL.create().show();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
