package com.elvonia.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.elvonia.we.R;
import com.elvonia.we.otherview.PhotoPickView;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Crops a face from a 400x300 photo, blue with a red strip along its left edge (x < 60). The
 * frame takes the middle 300x300, so the strip shows as the first 5 of the face's 160 columns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickActivityTest {

	private Bitmap pick(Consumer<PhotoPickActivity> action) {
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(photo).drawRect(0, 0, 60, 300, red);
		RegisterActivity2.bmpPhoto = photo;
		PhotoPickView.pickType = PhotoPickView.PICK_TYPE_FACE;
		PhotoPickActivity a = Robolectric.buildActivity(PhotoPickActivity.class).setup().get();
		action.accept(a);
		a.findViewById(R.id.photoclip_use).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		Bitmap face = RegisterActivity2.bmpPhoto;
		RegisterActivity2.bmpPhoto = null;
		assertEquals(160, face.getWidth());
		assertEquals(160, face.getHeight());
		return face;
	}

	private static Consumer<PhotoPickActivity> click(int... ids) {
		return a -> {
			for (int id : ids)
				a.findViewById(id).performClick();
		};
	}

	@Test
	public void useCropsTheMiddleSquare() {
		Bitmap face = pick(click());
		assertEquals(Color.RED, face.getPixel(2, 80));
		assertEquals(Color.BLUE, face.getPixel(10, 80));
	}

	@Test
	public void turnsMoveTheStrip() {
		Bitmap right = pick(click(R.id.photoclip_turnright));
		assertEquals(Color.RED, right.getPixel(80, 2));
		assertEquals(Color.BLUE, right.getPixel(2, 80));
		Bitmap left = pick(click(R.id.photoclip_turnleft));
		assertEquals(Color.RED, left.getPixel(80, 158));
		assertEquals(Color.BLUE, left.getPixel(80, 2));
	}

	@Test
	public void zoomInEnlargesAndZoomOutKeepsTheFrameCovered() {
		assertEquals(Color.BLUE, pick(click(R.id.photoclip_zoomin)).getPixel(2, 80));
		assertEquals(Color.RED, pick(click(R.id.photoclip_zoomout)).getPixel(2, 80));
	}

	@Test
	public void dragSnapsBackToTheFrameEdge() {
		Bitmap face = pick(a -> {
			View v = a.findViewById(R.id.photoclip_photo);
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 250, 200, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 250, 200, 0));
		});
		// the photo's left edge stops at the frame: the strip is the first 32 columns
		assertEquals(Color.RED, face.getPixel(28, 80));
		assertEquals(Color.BLUE, face.getPixel(36, 80));
	}
}
