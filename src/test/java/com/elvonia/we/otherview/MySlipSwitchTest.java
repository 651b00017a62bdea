/*
 * Checks that a slide switch built in code, with its two images set afterwards, changes state
 * where a drag ends and reports each change to its listener. Two drags, one to the right edge and
 * one back, should switch it on and then off.
 */
package com.elvonia.we.otherview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.elvonia.we.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The slide switch, made in code and given its images afterwards, as a screen would do. */
@RunWith(RobolectricTestRunner.class)
public class MySlipSwitchTest {

	@Test
	public void madeInCodeSwitchesWhereTheFingerLifts() {
		MySlipSwitch s = new MySlipSwitch(RuntimeEnvironment.getApplication());
		// The images are set only after construction, so this covers a switch that gets its
		// pictures late, as a screen would give them.
		s.setImageResource(R.drawable.ourphoto_default, R.drawable.msgbgf);
		List<Boolean> heard = new ArrayList<Boolean>();
		// Every state the switch reports is appended in order, so the final assertion also checks
		// that there are no extra or missing callbacks.
		s.setOnSwitchListener(heard::add);
		// measure(0, 0) passes UNSPECIFIED specs, so the switch picks its own width, which must be
		// positive for the touch coordinates below to mean anything.
		s.measure(0, 0);
		int w = s.getMeasuredWidth();
		assertTrue(w > 0);
		// The press starts at x 1 near the left edge and lifts at w - 1 near the right edge, so
		// the switch should end up on.
		s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, w - 1, 1, 0));
		assertTrue(s.getSwitchState());
		// The reverse drag, from w - 1 back to x 1, should switch it off again.
		s.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, w - 1, 1, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(List.of(true, false), heard);
	}
}
