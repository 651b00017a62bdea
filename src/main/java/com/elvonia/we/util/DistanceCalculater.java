/*
 * Computes the great-circle distance between two longitude/latitude points with the haversine
 * formula on a spherical Earth.
 */
package com.elvonia.we.util;

/**
 * 两点间距离
 */
public class DistanceCalculater {
	// 地球平均半径，米
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * 大圆距离（米），经纬度以度为单位
	 */
	public static double getLongDistance(double lon1, double lat1, double lon2, double lat2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = Math.sin((radLat2 - radLat1) / 2);
		double b = Math.sin(Math.toRadians(lon2 - lon1) / 2);
		double h = a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b;
		// `min` keeps rounding from pushing `asin`'s argument above 1 near antipodes. Example:
		// (0,0) to (0,1) gives sin(0.5°)≈0.008727, so 2·6371000·0.008727 ≈ 111,195 m.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
