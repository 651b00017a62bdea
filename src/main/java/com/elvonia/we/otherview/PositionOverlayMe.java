/*
 * Draws a map marker: a face bitmap inside a frame bitmap, with the frame's bottom centre pinned
 * to a fixed geographic point. The point is projected to screen pixels on every draw, so the
 * marker follows panning and zooming.
 */
package com.elvonia.we.otherview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

public class PositionOverlayMe extends Overlay {
	
	private GeoPoint geoPoint;
	private Bitmap bmpFrame;
	private Bitmap bmpFace;
	private Paint paint;
	private int topSpace;

	public PositionOverlayMe(GeoPoint geoPoint, Bitmap bmpFrame, Bitmap bmpFace, int topSpace) {
		
		this.geoPoint = geoPoint;
		this.bmpFrame = bmpFrame;
		this.bmpFace = bmpFace;
		this.paint = new Paint();
		this.topSpace = topSpace;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mv, boolean shadow) {

		Point point = mv.getProjection().toPixels(this.geoPoint, null);
		// The face is drawn first so the frame covers it. Its top sits topSpace below the frame's
		// top, so point y 300, frame height 80 and topSpace 6 put the frame at 220 and the face at
		// 226.
		canvas.drawBitmap(this.bmpFace, point.x - this.bmpFace.getWidth() / 2, 
				point.y - this.bmpFrame.getHeight() + this.topSpace, this.paint);
		canvas.drawBitmap(this.bmpFrame, point.x - this.bmpFrame.getWidth() / 2, 
				point.y - this.bmpFrame.getHeight(), this.paint);
	}
	
	public void setFace(Bitmap bmp) {
		this.bmpFace = bmp;
	}
}
