// Stand-in for the Baidu map SDK: map positions to screen pixels (plain equirectangular, 256 px
// for 360 degrees at zoom 0, the controller's centre in the middle of the view).
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint point, Point out) {
		MapController c = mapView.getController();
		double scale = 256 * Math.pow(2, c.zoom) / 360 / 1E6;
		if (out == null)
			out = new Point();
		// Latitude scales linearly here, unlike the SDK's Mercator-based map, so y drifts from the
		// SDK's away from the centre.
		out.x = (int) Math.round(mapView.getWidth() / 2 + (point.getLongitudeE6() - c.center.getLongitudeE6()) * scale);
		out.y = (int) Math.round(mapView.getHeight() / 2 - (point.getLatitudeE6() - c.center.getLatitudeE6()) * scale);
		return out;
	}
}
