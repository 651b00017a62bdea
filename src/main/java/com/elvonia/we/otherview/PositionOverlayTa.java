/*
 * Draws a framed face marker anchored by its frame's bottom centre at a fixed map point. Nothing
 * is drawn while the face bitmap is null, so the marker stays hidden until setFace supplies an
 * image.
 */
package com.elvonia.we.otherview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

public class PositionOverlayTa extends Overlay {
	
	private GeoPoint geoPoint;
	private Bitmap bmpFrame;
	private Bitmap bmpFace;
	private Paint paint;
	private int topSpace;

	public PositionOverlayTa(GeoPoint geoPoint, Bitmap bmpFrame, Bitmap bmpFace, int topSpace) {
		
		this.geoPoint = geoPoint;
		this.bmpFrame = bmpFrame;
		this.bmpFace = bmpFace;
		this.paint = new Paint();
		this.topSpace = topSpace;
	}

	@Override
	public void draw(Canvas canvas, MapView mv, boolean shadow) {

		// A null face skips the frame as well, so setFace(null) hides the whole marker.
		if (this.bmpFace != null) {
			Point point = mv.getProjection().toPixels(this.geoPoint, null);
			// The face is horizontally centred on the point, topSpace pixels below the frame's
			// top, and is drawn first so the frame overlays it.
			canvas.drawBitmap(this.bmpFace, point.x - this.bmpFace.getWidth() / 2, 
					point.y - this.bmpFrame.getHeight() + this.topSpace, this.paint);
			canvas.drawBitmap(this.bmpFrame, point.x - this.bmpFrame.getWidth() / 2, 
					point.y - this.bmpFrame.getHeight(), this.paint);
		}
	}
	
	public void setFace(Bitmap bmp) {
		this.bmpFace = bmp;
	}
}
