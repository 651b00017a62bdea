/*
 * Draws a two-state slide switch from a track bitmap and a thumb bitmap. While a finger is down,
 * the thumb follows its x position. When idle, the thumb sits in the on or off slot. Lifting the
 * finger sets the state by which half of the track it was lifted over, and the listener hears only
 * actual changes. Every size comes from the bitmaps, so setImageResource must run before the view
 * is measured or drawn.
 */
package com.elvonia.we.otherview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvonia.we.R;

public class MySlipSwitch extends View implements View.OnTouchListener {
	
	private Bitmap switchBkg;
	private Bitmap slipBtn;
	private Rect on_Rect;
	private Rect off_Rect;
	private boolean isSwitchOn;
	private boolean isSwitchListenerOn;
	private boolean isSlipping;
	private float previousX;
	private float currentX;
	private OnSwitchListener onSwitchListener;
	
	public MySlipSwitch(Context context) {
		super(context);
		init(context, null);
	}
	
	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		setOnTouchListener(this);
		// Index 0 is the track image and index 1 the thumb. A layout must supply both, because
		// every size below is taken from these bitmaps; a switch made in code has neither and
		// gets them from setImageResource before it is shown.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MySlipSwitch);
		int bkg = array.getResourceId(0, 0);
		int btn = array.getResourceId(1, 0);
		if (attrs != null)
			setImageResource(bkg, btn);
		array.recycle();
	}
	
	public void setImageResource(int back, int slip) {
		switchBkg = BitmapFactory.decodeResource(getResources(), back);
		slipBtn = BitmapFactory.decodeResource(getResources(), slip);
		// Both slots are one thumb wide: off at the left end, on at the right. A 100 px track with
		// a 40 px thumb puts the on slot at left 60.
		on_Rect = new Rect(switchBkg.getWidth() - slipBtn.getWidth(), 0, switchBkg.getWidth(), slipBtn.getHeight());
		off_Rect = new Rect(0, 0, slipBtn.getWidth(), slipBtn.getHeight());
	}
	
	public void setSwitchState(boolean switchState) {
		// Does not redraw; updateSwitchState is the variant that invalidates.
		isSwitchOn = switchState;
	}
	
	public boolean getSwitchState() {
		return isSwitchOn;
	}
	
	public void updateSwitchState(boolean switchState) {
		isSwitchOn = switchState;
		invalidate();
	}
	
	Matrix matrix = new Matrix();
    Paint paint = new Paint();
    @Override  
	public void onDraw(Canvas canvas) {  
         super.onDraw(canvas);
         canvas.drawBitmap(switchBkg, matrix, paint);
         float left_SlipBtn;
         if (isSlipping) {
             if (currentX > switchBkg.getWidth()) {
                 left_SlipBtn = switchBkg.getWidth() - slipBtn.getWidth();
             } else {
             	// Centres the thumb under the finger; currentX 50 with a 40 px thumb gives left
             	// 30.
             	left_SlipBtn = currentX - slipBtn.getWidth() / 2;
             }
         } else {
             if (isSwitchOn) {
             	left_SlipBtn = on_Rect.left;
             } else {
             	left_SlipBtn = off_Rect.left;
             }
         }

         // Clamps the thumb so it never draws outside the track.
         if (left_SlipBtn < 0) {
        	 left_SlipBtn = 0;
         } else if (left_SlipBtn > switchBkg.getWidth() - slipBtn.getWidth()) {
        	 left_SlipBtn = switchBkg.getWidth() - slipBtn.getWidth();
         }
         canvas.drawBitmap(slipBtn, left_SlipBtn, 0, paint);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored; the view is always exactly the track's size.
        setMeasuredDimension(switchBkg.getWidth(), switchBkg.getHeight());
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch starting right of or below the track is refused, and the rest of that
			// gesture goes elsewhere.
			if (event.getX() > switchBkg.getWidth() || event.getY() > switchBkg.getHeight()) return false;
            this.isSlipping = true;
            this.previousX = event.getX();
            this.currentX = this.previousX;
            break;
        case MotionEvent.ACTION_MOVE:
        	this.currentX = event.getX();
            break;
        case MotionEvent.ACTION_UP:
        	this.isSlipping = false;
        	boolean previousSwitchState = this.isSwitchOn;
            // The midpoint uses integer division, so a 101 px track switches on at x 50 or more.
            if (event.getX() >= (switchBkg.getWidth() / 2)) {
            	this.isSwitchOn = true;
            } else {
            	this.isSwitchOn = false;
            }
            
            // State set through setSwitchState or updateSwitchState never reaches the listener.
            if (this.isSwitchListenerOn && previousSwitchState != this.isSwitchOn) this.onSwitchListener.onSwitched(this.isSwitchOn);
            break;
        case MotionEvent.ACTION_CANCEL:
        	// A parent took the gesture: the thumb goes back to the state it had.
        	this.isSlipping = false;
        	break;
        default:
            break;
        }
		invalidate();

		// Every touch that gets this far is consumed.
		return true;
	}
	
	public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
		this.onSwitchListener = onSwitchListener;
		this.isSwitchListenerOn = true;
	}
	
	public interface OnSwitchListener {
		abstract void onSwitched(boolean isOn);
	}
}
