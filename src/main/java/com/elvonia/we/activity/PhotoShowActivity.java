/*
 * Shows an image message's picture full screen in a PhotoPickView. The view is first set up with
 * no bitmap. An AsyncTask then reads the file named by the "bmpfile" extra off the UI thread while
 * a progress dialog is shown. When it finishes, the view is set up again with the bitmap, redrawn
 * and the dialog dismissed.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.PhotoPickView;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.MediaFileManager;

/**
 * 图片展示Activity
 */
public class PhotoShowActivity extends Activity{

	private WeApplication app;

	private PhotoPickView photoPickView;
	
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoshow);

		app = (WeApplication) getApplication();
		app.activitys.add(this);

		photoPickView = (PhotoPickView) findViewById(R.id.photoshow_photo);
		// A null bitmap here prepares the view before the file has been read.
		photoPickView.init(app.dm, null, app);

		final Intent intent = getIntent();
		
		// 后台读取图片，读取期间显示进度框
		new AsyncTask<Void, Void, Bitmap>(){

			@Override
			protected void onPostExecute(Bitmap bmp) {
				photoPickView.init(app.dm, bmp, app);
				photoPickView.invalidate();
				super.onPostExecute(bmp);
				// The dialog field is set in onPreExecute, which runs before this callback.
				progress.dismiss();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progress = ProgressDialog.show(PhotoShowActivity.this, null,
						"正在打开，请稍候...");
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				return MediaFileManager.readBitmap(PhotoShowActivity.this,app.me.getWeId(), intent.getStringExtra("bmpfile"));
			}
			
		}.execute();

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
		WeService.service.showLockScreen();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		app.activitys.remove(this);
		
		// Lets the view release its picture once the activity goes away.
		photoPickView.clear();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
