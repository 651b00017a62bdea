/*
 * Draws a bitmap that drifts across the view as the device tilts, driven by accelerometer
 * readings. init centres the image in the visible display frame and works out clamp bounds for its
 * top-left corner. Each sensor event moves that corner by half of the x and y readings, clamps it
 * and triggers a redraw. Readings arrive only between openSensor and closeSensor, which the caller
 * must pair.
 */
package com.elvonia.we.otherview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import com.elvonia.we.R;

public class GravitySensorView extends View implements SensorEventListener {

	private Context context;
	private SensorManager sensorMgr;
	private Sensor sensor;
	private Paint paint;
	private Bitmap bmp;
	private float xPos;
	private float yPos;
	private float xMin;
	private float yMin;
	private float xMax;
	private float yMax;
	
	public GravitySensorView(Context context, AttributeSet attris, int defStyle) {
		super(context, attris, defStyle);
		
		this.context = context;
		init();
	}
	
	public GravitySensorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		init();
	}
	
	public GravitySensorView(Context context) {
		super(context);
		
		this.context = context;
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void init() {
		sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		paint = new Paint();
		
		bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.schedule_bg);
		
		Rect rect = new Rect();
		this.getWindowVisibleDisplayFrame(rect);
		// Centres the bitmap, then lifts it 20 px; a 480 px wide frame and a 400 px bitmap give
		// xPos 40.
		xPos = (rect.width() - bmp.getWidth()) / 2.0F;
		yPos = (rect.height() - bmp.getHeight()) / 2.0F - 20.0F;
		// A bitmap larger than the frame may slide only until its edge meets the frame edge; width
		// 480 and bitmap 600 give the range -120 to 0.
		xMin =  rect.width() < bmp.getWidth() ? (rect.width() - bmp.getWidth()) : 0;
		xMax =  rect.width() < bmp.getWidth() ? 0 : (rect.width() - bmp.getWidth());
		yMin =  rect.height() < bmp.getHeight() ? (rect.height() - bmp.getHeight()) : 0;
		// When the bitmap fits, the bottom limit keeps a 40 px margin.
		yMax =  rect.height() < bmp.getHeight() ? 0 : (rect.height() - bmp.getHeight() - 40);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		float x = event.values[0];
		float y = event.values[1];
		// Each reading moves half its value in pixels; an x reading of 4 shifts the image 2 px
		// left.
		xPos -= x / 2;
		yPos += y / 2;
		
		// Clamping keeps the image inside the bounds computed in init.
		if (xPos < xMin) xPos = xMin;
		else if (xPos > xMax) xPos = xMax;
		if (yPos < yMin) yPos = yMin;
		else if (yPos > yMax) yPos = yMax;
		invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		canvas.drawBitmap(bmp, xPos, yPos, paint);
	}
	
	public void openSensor() {
		// Uses the SENSOR_DELAY_GAME rate, which is faster than the normal UI rate.
		sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}
	
	public void closeSensor() {
		sensorMgr.unregisterListener(this, sensor);
	}
}
