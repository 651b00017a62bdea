// Stand-in for the Baidu map SDK: a layer drawn over the map.
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {

	public abstract void draw(Canvas canvas, MapView mapView, boolean shadow);
}
