/*
 * Map overlay that draws a dashed grey line between two geographic points and, at each end, a pin
 * frame with a face bitmap inside. The points are projected to screen pixels on every draw, so the
 * pins follow panning and zooming. The activity's isShowTaFace flag sets the draw order, and the
 * pin drawn last ends up on top.
 */
package com.elvonia.we.otherview;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.elvonia.we.activity.MapViewActivity;

public class PositionOverlayAll extends Overlay {
	private Bitmap bmpFrameMe;// 位置图钉图片
	private Bitmap bmpFaceMe,bmpFaceTa;// 位置图钉中人脸
	private Bitmap bmpFrameTa;// 对方位置图钉图片
	private GeoPoint geoPointMe;//地理坐标
	private GeoPoint geoPointTa;//对方地理坐标
	private Paint paint;//画笔
	/**
	 * Vertical gap in pixels between the top of a pin frame and the top of its face image.
	 */
	private int topSpace;//头像距离上边边距
	private MapViewActivity context;
	private PathEffect mEffects ;//虚线形状
	
	public PositionOverlayAll(GeoPoint geoPointMe, Bitmap bitmapMe,Bitmap bmpFaceMe, GeoPoint geoPointTa,
			Bitmap bitmapTa,Bitmap bmpFaceTa, SharedPreferences preferences,MapViewActivity context, int topSpace) {
		this.geoPointMe=geoPointMe;
		this.bmpFrameMe=bitmapMe;

		this.bmpFaceMe=bmpFaceMe;
		this.bmpFaceTa=bmpFaceTa;
		this.geoPointTa=geoPointTa;
		this.bmpFrameTa=bitmapTa;

		this.topSpace=topSpace;
		paint=new Paint();
		paint.setAntiAlias(true);
		this.context = context;
		// Dash pattern of 25 on, 5 off, 10 on, 5 off, starting 1 px into the pattern.
		mEffects = new DashPathEffect(new float[]{25,5,10,5}, 1);
	}

	@Override
	public void draw(Canvas canvas, final MapView mapView, boolean shadow) {
		Point pointMe = mapView.getProjection().toPixels(geoPointMe, null);
		Point pointTa = mapView.getProjection().toPixels(geoPointTa, null);		
		//画线
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(4);
		paint.setStyle(Paint.Style.STROKE);	
		paint.setPathEffect(mEffects);
		canvas.drawLine(pointTa.x, pointTa.y, pointMe.x, pointMe.y, paint);
		// Cleared so the dash setting ends with the line and is not kept on the paint between line
		// draws.
		paint.setPathEffect(null);
		
		// 画位置图钉背景
		if (context.isShowTaFace) {
			canvas.drawBitmap(bmpFaceMe,
					pointMe.x - bmpFaceMe.getWidth() / 2,
					pointMe.y - bmpFrameMe.getHeight() + topSpace,
					paint);
			canvas.drawBitmap(bmpFrameMe,
					pointMe.x - bmpFrameMe.getWidth() / 2,
					pointMe.y - bmpFrameMe.getHeight(), paint);
			canvas.drawBitmap(bmpFaceTa, pointTa.x - bmpFaceTa.getWidth() / 2,
					pointTa.y - bmpFrameTa.getHeight() + topSpace , paint);
			canvas.drawBitmap(bmpFrameTa, pointTa.x - bmpFrameTa.getWidth() / 2,
					pointTa.y - bmpFrameTa.getHeight(), paint);
		} else {
			canvas.drawBitmap(bmpFaceTa, pointTa.x - bmpFaceTa.getWidth() / 2,
					pointTa.y - bmpFrameTa.getHeight() + topSpace, paint);
			canvas.drawBitmap(bmpFrameTa, pointTa.x - bmpFrameTa.getWidth() / 2,
					pointTa.y - bmpFrameTa.getHeight(), paint);
			canvas.drawBitmap(bmpFaceMe, pointMe.x - bmpFaceMe.getWidth() / 2,
					pointMe.y - bmpFrameMe.getHeight() + topSpace, paint);
			canvas.drawBitmap(bmpFrameMe, pointMe.x - bmpFrameMe.getWidth() / 2,
					pointMe.y - bmpFrameMe.getHeight(), paint);
		}
	}
}
