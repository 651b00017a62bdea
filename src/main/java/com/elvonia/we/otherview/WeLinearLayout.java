/*
 * A `LinearLayout` that intercepts the back key before the input method sees it and passes it to
 * the attached activity's `onBackPressed`.
 */
package com.elvonia.we.otherview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * 输入法弹出时按返回键，输入法之前先交给Activity的onBackPressed：收起输入法并重新显示logo
 */
public class WeLinearLayout extends LinearLayout {
	/**
	 * Stays null until `setActivity` is called; until then back keys follow normal dispatch.
	 */
	private Activity activity;

	public WeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Both the down and the up event are consumed so the input method never receives back, and
		// `onBackPressed` runs only on the up event, once per press.
		if (activity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP)
				activity.onBackPressed();
			return true;
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
