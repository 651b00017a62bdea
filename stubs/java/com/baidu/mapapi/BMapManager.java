// Stand-in for the Baidu map SDK: the map manager, handing out the location device.
package com.baidu.mapapi;

import android.content.Context;
import android.location.LocationManager;

public class BMapManager {
	private MKLocationManager locationManager;

	public BMapManager(Context context) {
		locationManager = new MKLocationManager((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Does nothing here, unlike the SDK, where start begins its map engine.
	 */
	public void start() {
	}

	public void stop() {
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}
}
