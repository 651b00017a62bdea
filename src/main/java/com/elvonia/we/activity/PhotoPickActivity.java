/*
 * Lets the user rotate, zoom and crop a picture in a PhotoPickView, and returns the result to the
 * caller. The static PhotoPickView.pickType decides where the picture comes from: a static bitmap
 * held by RegisterActivity2, MainActivity or SetMsgBgActivity, or, for image messages, a temporary
 * file named by the "bmpfile" extra. Each button has two listeners. The touch listener swaps its
 * pressed and released backgrounds, and the click listener forwards the action to the view. The
 * use button crops the picture, writes it to a new file for image messages, and finishes with
 * RESULT_OK.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.PhotoPickView;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.MediaFileManager;

import java.io.FileNotFoundException;

/************************************************************
 * 图片裁剪Activity
 * @desp 配合PhotoPickView进行工作，将PhotoPickView看做一个整体的控件，它的事件在此次响应。
 */
public class PhotoPickActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {

	private WeApplication app;

	private PhotoPickView photoPickView;

	private TextView tvUse;
	private TextView tvTurnLeft;
	private TextView tvTurnRight;
	private TextView tvZoomOut;
	private TextView tvZoomIn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoclip);

		app = (WeApplication) getApplication();
		app.activitys.add(this);

		// init runs only from these cases, so a pickType matching none of them leaves the buttons
		// without listeners and the view without a picture.
		switch (PhotoPickView.pickType) {
		case PhotoPickView.PICK_TYPE_FACE:
			init(RegisterActivity2.bmpPhoto);
			break;
		case PhotoPickView.PICK_TYPE_OURPHOTO:
			init(MainActivity.bmpPhoto);
			break;
		case PhotoPickView.PICK_TYPE_IMGMSG:
			// 读出临时图片后即删除该文件
			Intent intent = getIntent();
			// The file is read and then deleted straight away; it must already exist under the
			// user's id.
			init(MediaFileManager.readBitmap(this,app.me.getWeId(), intent.getStringExtra("bmpfile")));
			MediaFileManager.delete(this,app.me.getWeId(), intent.getStringExtra("bmpfile"));
			break;
		case PhotoPickView.PICK_TYPE_MSGBG:
			init(SetMsgBgActivity.bmpMsgBg);
			break;
		}

	}

	/**
	 * Binds every button to both this activity's touch and click listeners, then hands the picture
	 * and display metrics to the view.
	 */
	private void init(Bitmap bmpPhoto) {

		tvUse = (TextView) findViewById(R.id.photoclip_use);
		tvTurnLeft = (TextView) findViewById(R.id.photoclip_turnleft);
		tvTurnRight = (TextView) findViewById(R.id.photoclip_turnright);
		tvZoomOut = (TextView) findViewById(R.id.photoclip_zoomout);
		tvZoomIn = (TextView) findViewById(R.id.photoclip_zoomin);

		tvUse.setOnTouchListener(this);
		tvUse.setOnClickListener(this);
		tvTurnLeft.setOnTouchListener(this);
		tvTurnLeft.setOnClickListener(this);
		tvTurnRight.setOnTouchListener(this);
		tvTurnRight.setOnClickListener(this);
		tvZoomOut.setOnTouchListener(this);
		tvZoomOut.setOnClickListener(this);
		tvZoomIn.setOnTouchListener(this);
		tvZoomIn.setOnClickListener(this);

		photoPickView = (PhotoPickView) findViewById(R.id.photoclip_photo);
		photoPickView.init(app.dm, bmpPhoto, app);

	}

	@Override
	protected void onPause() {
		super.onPause();
		WeService.isFront = false;
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WeService.isFront = true;
		// Registration picks its face before the service runs.
		if (WeService.service != null)
			WeService.service.showLockScreen();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		app.activitys.remove(this);
		
	}

	/**
	 * ACTION_DOWN shows the "1" background and ACTION_UP the "0" one; returning false leaves the
	 * event unconsumed, so the click listener still fires on release.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.photoclip_turnleft:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tvTurnLeft.setBackgroundResource(R.drawable.photoclip_turnleft1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				tvTurnLeft.setBackgroundResource(R.drawable.photoclip_turnleft0);
			}
			break;
		case R.id.photoclip_turnright:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tvTurnRight.setBackgroundResource(R.drawable.photoclip_turnright1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				tvTurnRight.setBackgroundResource(R.drawable.photoclip_turnright0);
			}
			break;
		case R.id.photoclip_use:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tvUse.setBackgroundResource(R.drawable.facepick_ok1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				tvUse.setBackgroundResource(R.drawable.facepick_ok0);
			}
			break;
		case R.id.photoclip_zoomout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tvZoomOut.setBackgroundResource(R.drawable.photoclip_zoomout1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				tvZoomOut.setBackgroundResource(R.drawable.photoclip_zoomout0);
			}
			break;
		case R.id.photoclip_zoomin:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tvZoomIn.setBackgroundResource(R.drawable.photoclip_zoomin1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				tvZoomIn.setBackgroundResource(R.drawable.photoclip_zoomin0);
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photoclip_turnleft:
			photoPickView.turnLeft();
			break;
		case R.id.photoclip_turnright:
			photoPickView.turnRight();
			break;
		case R.id.photoclip_use:
			// The crop must run first, because the image-message branch reads
			// photoPickView.bmpPhoto afterwards.
			photoPickView.clipBitmap();

			Intent i = new Intent();

			if (PhotoPickView.pickType == PhotoPickView.PICK_TYPE_IMGMSG) {

				// 裁剪结果写入文件，文件名随结果返回
				try {
					// The file name is the user's id followed by the current time in milliseconds,
					// but the name returned by writeBitmap is the one passed back. If writing
					// fails, the result is still RESULT_OK with no "bmpfile" extra.
					String bmpfile = app.me.getWeId()+String.valueOf(System.currentTimeMillis());
					bmpfile = MediaFileManager.writeBitmap(this, app.me.getWeId(), bmpfile, photoPickView.bmpPhoto);
					i.putExtra("bmpfile", bmpfile);
				} catch (FileNotFoundException e) {
					
				}

			}

			// For pick types other than image messages, the result intent carries no extras.
			this.setResult(Activity.RESULT_OK, i);
			this.finish();
			break;
		case R.id.photoclip_zoomout:
			photoPickView.zoomOut();
			break;
		case R.id.photoclip_zoomin:
			photoPickView.zoomIn();
			break;
		}
	}

	public void nullClick(View v) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
