// Stand-in for the Baidu map SDK: moves and zooms a MapView.
package com.baidu.mapapi;

public class MapController {
	private MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		// Jumps at once here, while the SDK animates the move.
		setCenter(point);
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		mapView.invalidate();
	}
}
