/*
 * A `Gallery` whose fling is turned into a single left or right key press, so a swipe moves
 * exactly one item instead of scrolling by velocity.
 */
package com.elvonia.we.otherview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 一次滑动只翻一页的Gallery
 */
public class WeGallery extends Gallery {

	public WeGallery(Context context) {
		super(context);
	}

	public WeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 按方向键的方式翻到相邻一页
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		// Returning true consumes the fling so Gallery's own velocity scroll never runs; a
		// rightward swipe (velocityX > 0) goes to the previous page, and zero goes to the next.
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}
}
