// Stand-in for the Baidu map SDK: the location device, handing on to Android's LocationManager.
package com.baidu.mapapi;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;

public class MKLocationManager {
	private LocationManager manager;
	private HashMap<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(LocationManager manager) {
		this.manager = manager;
	}

	public void enableProvider(int provider) {
	}

	public void disableProvider(int provider) {
	}

	public void setNotifyInternal(int max, int min) {
	}

	public void requestLocationUpdates(final LocationListener listener) {
		android.location.LocationListener l = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, l);
		// Always uses Android's GPS provider, and the providers and notify interval set above are
		// ignored, unlike the SDK, which applies them.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, l, Looper.getMainLooper());
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener l = listeners.remove(listener);
		if (l != null)
			manager.removeUpdates(l);
	}
}
