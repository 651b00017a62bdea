/*
 * Checks how the photo picker fits, turns, zooms, drags and crops a photo, with native graphics so
 * that crops and drawn screens hold real pixels. For face picks, pick puts a striped photo in the
 * static RegisterActivity2.bmpPhoto and sets the face pick type. It then runs an action on the
 * built activity, presses use, and reads the cropped face back from that same static field. For
 * picture messages, shown writes a stored bitmap, opens the picker with its file name and draws
 * the photo view onto a bitmap the size of the screen.
 */
package com.elvonia.we.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.PhotoPickView;
import com.elvonia.we.util.MediaFileManager;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Crops a face from a 400x300 photo, blue with a red strip along its left edge (x < 60). The
 * frame takes the middle 300x300, so the strip shows as the first 5 of the face's 160 columns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickActivityTest {

	/**
	 * Every face case goes through here. The action runs after setup, so it acts on the photo
	 * already fitted to the frame, and the caller only has to check pixels of the 160x160 result.
	 */
	private Bitmap pick(Consumer<PhotoPickActivity> action) {
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// The frame's middle 300x300 starts at x = 50, so source columns 50 to 59 are red, and 10
		// × 160 / 300 ≈ 5 face columns.
		new Canvas(photo).drawRect(0, 0, 60, 300, red);
		// The activity reads its photo from this static field and writes the cropped face back
		// into it.
		RegisterActivity2.bmpPhoto = photo;
		PhotoPickView.pickType = PhotoPickView.PICK_TYPE_FACE;
		PhotoPickActivity a = Robolectric.buildActivity(PhotoPickActivity.class).setup().get();
		action.accept(a);
		a.findViewById(R.id.photoclip_use).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		Bitmap face = RegisterActivity2.bmpPhoto;
		// Cleared so that the next pick, or another test, does not start from this face.
		RegisterActivity2.bmpPhoto = null;
		assertEquals(160, face.getWidth());
		assertEquals(160, face.getHeight());
		return face;
	}

	/**
	 * The ids are clicked in the given order; with no ids the action does nothing and the plain
	 * fit is cropped.
	 */
	private static Consumer<PhotoPickActivity> click(int... ids) {
		return a -> {
			for (int id : ids)
				a.findViewById(id).performClick();
		};
	}

	@Test
	public void useCropsTheMiddleSquare() {
		Bitmap face = pick(click());
		// Column 2 lies inside the roughly 5 red columns and column 10 lies past them, at mid
		// height.
		assertEquals(Color.RED, face.getPixel(2, 80));
		assertEquals(Color.BLUE, face.getPixel(10, 80));
	}

	@Test
	public void turnsMoveTheStrip() {
		// A right turn moves the left strip to the top rows, and a left turn moves it to the
		// bottom rows.
		Bitmap right = pick(click(R.id.photoclip_turnright));
		assertEquals(Color.RED, right.getPixel(80, 2));
		assertEquals(Color.BLUE, right.getPixel(2, 80));
		Bitmap left = pick(click(R.id.photoclip_turnleft));
		assertEquals(Color.RED, left.getPixel(80, 158));
		assertEquals(Color.BLUE, left.getPixel(80, 2));
		// a double tap goes back to the first, unturned fit
		Bitmap back = pick(a -> {
			a.findViewById(R.id.photoclip_turnright).performClick();
			View v = a.findViewById(R.id.photoclip_photo);
			try {// the first tap of the two, without waiting on the view's 200 ms timer
				// Setting the flag by reflection makes the single ACTION_DOWN below count as the
				// second tap of a double tap.
				java.lang.reflect.Field f = PhotoPickView.class.getDeclaredField("isDoubleClick");
				f.setAccessible(true);
				f.setBoolean(v, true);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		});
		assertEquals(Color.RED, back.getPixel(2, 80));
		assertEquals(Color.BLUE, back.getPixel(10, 80));
	}

	@Test
	public void zoomInEnlargesAndZoomOutKeepsTheFrameCovered() {
		// Zooming in pushes the narrow strip out past the frame's left edge, so column 2 turns
		// blue. After a zoom out the strip is still at column 2, so the photo still fills the
		// frame.
		assertEquals(Color.BLUE, pick(click(R.id.photoclip_zoomin)).getPixel(2, 80));
		assertEquals(Color.RED, pick(click(R.id.photoclip_zoomout)).getPixel(2, 80));
	}

	@Test
	public void dragSnapsBackToTheFrameEdge() {
		// A 150 px drag to the right would pull the photo's left edge inside the frame; the view
		// snaps it back so that edge meets the frame's edge.
		Bitmap face = pick(a -> {
			View v = a.findViewById(R.id.photoclip_photo);
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 250, 200, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 250, 200, 0));
		});
		// the photo's left edge stops at the frame: the strip is the first 32 columns
		assertEquals(Color.RED, face.getPixel(28, 80));
		// Snapped to the edge, the whole 60-column strip shows: 60 × 160 / 300 = 32 face columns,
		// so column 28 is red and column 36 is blue.
		assertEquals(Color.BLUE, face.getPixel(36, 80));
	}

	/** A blue picture message of w x h as the picker shows it, on a screen of the picker's size. */
	private static Bitmap shown(int w, int h) throws Exception {
		WeApplication app = (WeApplication) RuntimeEnvironment.getApplication();
		// The message bitmap is stored under this id, and the picker reads it back from there by
		// the name passed as bmpfile.
		app.me.setWeId("7001");
		Bitmap msg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		msg.eraseColor(Color.BLUE);
		MediaFileManager.writeBitmap(app, "7001", "msg", msg);
		PhotoPickView.pickType = PhotoPickView.PICK_TYPE_IMGMSG;
		PhotoPickActivity a = Robolectric.buildActivity(PhotoPickActivity.class,
				new Intent().putExtra("bmpfile", "msg")).setup().get();
		// The target bitmap matches app.dm, so the view is drawn at the screen size the picker
		// fits the picture against.
		Bitmap screen = Bitmap.createBitmap(app.dm.widthPixels, app.dm.heightPixels, Bitmap.Config.ARGB_8888);
		a.findViewById(R.id.photoclip_photo).draw(new Canvas(screen));
		return screen;
	}

	/**
	 * Scaled drawing can shift the channel values slightly, so blue is tested with margins while
	 * the black borders are compared exactly.
	 */
	private static boolean isBlue(int pixel) {
		return Color.blue(pixel) > 200 && Color.red(pixel) < 50;
	}

	@Test
	public void pictureMessageShrinksToFitAndIsNeverEnlarged() throws Exception {
		// smaller than the screen: shown as it is, in the middle
		Bitmap screen = shown(40, 20);
		int w = screen.getWidth(), h = screen.getHeight();
		// A 40x20 picture drawn centred and unscaled: 30 px left of centre is past its 20 px half
		// width, and 20 px above is past its 10 px half height.
		assertTrue(isBlue(screen.getPixel(w / 2, h / 2)));
		assertEquals(Color.BLACK, screen.getPixel(w / 2 - 30, h / 2));
		assertEquals(Color.BLACK, screen.getPixel(w / 2, h / 2 - 20));
		// twice as wide and three times as tall: shrunk to the screen's height, from top to bottom
		screen = shown(2 * w, 3 * h);
		assertTrue(isBlue(screen.getPixel(w / 2, 1)));
		assertTrue(isBlue(screen.getPixel(w / 2, h - 2)));
		assertEquals(Color.BLACK, screen.getPixel(2, h / 2));
	}
}
