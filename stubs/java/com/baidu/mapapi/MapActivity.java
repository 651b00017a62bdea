// Stand-in for the Baidu map SDK: the activity a map lives in.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	public boolean initMapActivity(BMapManager manager) {
		// Ignores the manager and always returns true, where the SDK sets up its map engine.
		return true;
	}

	protected abstract boolean isRouteDisplayed();
}
