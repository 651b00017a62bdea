/*
 * Shows a single web page in a WebView, inside an activity built on the map library's MapActivity
 * base. Like the other screens, it registers in app.activitys and reports pause and resume to the
 * analytics agent.
 */
package com.elvonia.we.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import com.baidu.mapapi.MapActivity;
import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;

public class ViewClauseActivity extends MapActivity {
	private WebView webView;
	private WeApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewclause);
		app = (WeApplication) getApplication();
		app.activitys.add(this);

		webView = (WebView) findViewById(R.id.viewclause_webview);

		webView.loadUrl("http://www.company.example/sm.htm");
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removal keeps app.activitys from holding a destroyed screen.
		app.activitys.remove(this);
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
