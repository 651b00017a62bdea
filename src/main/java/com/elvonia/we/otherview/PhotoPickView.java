/*
 * Shows a picked bitmap behind a selection frame, lets the user drag, pinch-zoom, rotate in
 * 90-degree steps or double-tap to reset, and then cuts out the part under the frame. The static
 * pickType picks the frame geometry in init and decides where clipBitmap stores its result. matrix
 * maps bitmap pixels to the screen, and rectPhoto holds the bitmap bounds mapped through it.
 * rectPhoto is rebuilt after every matrix change, and fitPosition reads it. For every type except
 * image messages, fitPosition runs after each gesture or button so the photo keeps covering the
 * frame. init must run with display metrics before measuring, because onMeasure sizes the view
 * from dm.
 */
package com.elvonia.we.otherview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.elvonia.we.activity.MainActivity;
import com.elvonia.we.activity.RegisterActivity2;
import com.elvonia.we.activity.SetMsgBgActivity;
import com.elvonia.we.data.WeApplication;

public class PhotoPickView extends View {
	private DisplayMetrics dm;// 屏幕参数
	public Bitmap bmpPhoto;// 选取的图片
	private float degree;// 旋转度数
	private Paint paint;// 画笔
	public static final int PICK_TYPE_FACE = 1;// 选取的是人脸裁切
	public static final int PICK_TYPE_OURPHOTO = 2;// 选取的是我们照片
	public static final int PICK_TYPE_IMGMSG = 3;// 选取的图片消息
	public static final int PICK_TYPE_MSGBG = 4;// 选取的图片消息背景
	/**
	 * Static, so one value is shared by every instance; it must be set before the first init with
	 * a bitmap, because the frame is laid out there.
	 */
	public static int pickType;// 选取的类型
	private float borderX;// 选框左上角X坐标
	private float borderY;// 选框左上角Y坐标
	private float borderWidth;// 选框宽度
	private float borderHeight;// 选框高度
	private Matrix matrix;// 变换矩阵
	/**
	 * Copy of matrix taken when a gesture starts; each move event rebuilds matrix from it, so
	 * offsets and scales are not applied twice.
	 */
	private Matrix savedMatrix;// 临时变换矩阵
	/**
	 * Bitmap bounds in screen coordinates; after each matrix change it is reset to the bitmap size
	 * and passed through mapRect so it stays in sync.
	 */
	private RectF rectPhoto;// 图片的矩形
	private RectF rectBorder;// 选框的矩形
	/**
	 * Set by one touch-down and cleared by a background thread 200 ms later, so a second
	 * touch-down inside that window counts as a double tap.
	 */
	private boolean isDoubleClick;// 是双击事件
	private static final int NONE = 0;// 无触摸
	private static final int DRAG = 1;// 单点触摸，拖拽
	private static final int ZOOM = 2;// 双点触摸，缩放
	private int mode = NONE;// 触摸模式
	private float oldDist = 1f;// 两个点的距离
	private PointF start; // 初始触摸点
	private PointF mid; // 两点中点

	public PhotoPickView(Context context) {
		super(context);
	}

	public PhotoPickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoPickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// 载入bitmap
	public void init(DisplayMetrics dm, Bitmap bmp, WeApplication app) {
		// A null bitmap only records the metrics, so onMeasure can run before a photo is loaded.
		if (bmp == null) {
			this.dm = dm;
		} else {
			bmpPhoto = bmp;
			// The frame is laid out only on the first init that has a bitmap; later calls keep it,
			// except for image messages, which are rebuilt below.
			if (this.dm == null) {// 第一次init
				this.dm = dm;
				switch (pickType) {
				case PICK_TYPE_FACE:
					// Face frame is a square 80% of the screen width, centred vertically; at
					// 1080x1920 it is x 108, width 864, y (1920-864)/2 = 528.
					borderX = dm.widthPixels / 10f;
					borderWidth = dm.widthPixels - borderX * 2;
					borderHeight = borderWidth;
					borderY = (dm.heightPixels - borderWidth) / 2;
					break;
				case PICK_TYPE_OURPHOTO:
					borderX = 0;
					// Frame size comes from the application's stored photo size, left-aligned and
					// centred vertically.
					borderWidth = app.ourPhotoWidth;
					borderHeight = app.ourPhotoHeight;
					borderY = (dm.heightPixels - borderHeight) / 2;
					break;
				case PICK_TYPE_IMGMSG:
				case PICK_TYPE_MSGBG:
					borderX = 0;
					borderY = 0;
					borderWidth = dm.widthPixels;
					borderHeight = dm.heightPixels;
					break;
				default:
					break;
				}
				rectPhoto = new RectF();
				rectBorder = new RectF(borderX, borderY, borderX + borderWidth,
						borderY + borderHeight);
				paint = new Paint();
				paint.setStrokeWidth(2);
				matrix = new Matrix();
				savedMatrix = new Matrix();
				start = new PointF();
				mid = new PointF();
			} else {
				if (pickType == PICK_TYPE_IMGMSG) {// 如果是选图片消息，则每次容器大小都可能不一样，根据传来的屏幕参数赋予大小
					borderX = 0;
					borderY = 0;
					borderWidth = dm.widthPixels;
					borderHeight = dm.heightPixels;
					// Fresh rectangles, paint and matrices are created here because the frame size
					// changes with each call.
					rectPhoto = new RectF();
					rectBorder = new RectF(borderX, borderY, borderX
							+ borderWidth, borderY + borderHeight);
					paint = new Paint();
					paint.setStrokeWidth(2);
					matrix = new Matrix();
					savedMatrix = new Matrix();
					start = new PointF();
					mid = new PointF();
				}
			}
			// 上面是初始化变量
			degree = 0;
			// The layout below starts from an identity matrix and zero rotation, so any earlier
			// pan, zoom or turn is dropped.
			matrix.reset();

			// Image messages are only scaled down to fit inside the frame, never up; a bitmap that
			// already fits is just centred.
			if (pickType == PICK_TYPE_IMGMSG) {// 选图片消息的专用处理函数
				boolean isChange = true;
				rectPhoto.set(0, 0, bmpPhoto.getWidth(), bmpPhoto.getHeight());
				// Too wide: scale to the frame width and centre both ways; a 2000x1000 bitmap in a
				// 1000x1500 frame gets scale 0.5 and lands at 0,500 to 1000,1000.
				if (rectPhoto.width() > borderWidth) {
					float scale = borderWidth / rectPhoto.width();
					matrix.postScale(scale, scale);
					matrix.postTranslate(borderX - (rectPhoto.width() * scale
							- borderWidth) / 2, borderY
							- (rectPhoto.height() * scale - borderHeight) / 2);
					matrix.mapRect(rectPhoto);
					isChange = false;
				}
				// Still too tall, including after the width step: scale by height, then move the
				// top to borderY and centre horizontally using the newly scaled width.
				if (rectPhoto.height() > borderHeight) {
					float scale = borderHeight / rectPhoto.height();
					matrix.postScale(scale, scale);
					matrix.postTranslate(borderX - (rectPhoto.width() * scale
							- borderWidth) / 2, borderY - rectPhoto.top * scale);
					matrix.mapRect(rectPhoto);
					isChange = false;
				}
				if (isChange) {
					matrix.postTranslate(
							borderX - (rectPhoto.width() - borderWidth) / 2,
							borderY
									- (rectPhoto.height() - borderHeight) / 2);
					matrix.mapRect(rectPhoto);
				}
			} else {// 其他的
				// Other types cover the frame: a portrait bitmap, or one narrower in aspect than
				// the frame, matches the frame width and is centred vertically; otherwise it
				// matches the height and is centred horizontally. For example, 1000x800 in the 864
				// face square gets scale 864/800 = 1.08, width 1080, x 108-(1080-864)/2 = 0.
				if (bmpPhoto.getWidth() < bmpPhoto.getHeight()) {// 宽度小于高度，以宽度对应显示
					float scale = borderWidth / bmpPhoto.getWidth();
					matrix.postScale(scale, scale);
					matrix.postTranslate(borderX, borderY - (bmpPhoto.getHeight() * scale - borderHeight) / 2);
				} else if ((float)bmpPhoto.getWidth() / bmpPhoto.getHeight() < borderWidth / borderHeight) {// 宽度小于选区宽度，以宽度对应显示
					float scale = borderWidth / bmpPhoto.getWidth();
					matrix.postScale(scale, scale);
					matrix.postTranslate(borderX, borderY - (bmpPhoto.getHeight() * scale - borderHeight) / 2);
				} else {// 否则，以高度对应显示
					float scale = borderHeight / bmpPhoto.getHeight();
					matrix.postScale(scale, scale);
					matrix.postTranslate(borderX - (bmpPhoto.getWidth() * scale - borderWidth) / 2 , borderY);
				}
				rectPhoto.set(0, 0, bmpPhoto.getWidth(),
						bmpPhoto.getHeight());
				matrix.mapRect(rectPhoto);
			}
			// 调整大小
			if (pickType != PICK_TYPE_IMGMSG)// 图片消息只缩小，不用铺满
				fitPosition();
		}
	}

	// 清空绘图
	public void clear() {
		// After this, onDraw draws nothing, but the touch and button methods read bmpPhoto, so
		// init must supply a new bitmap before they run.
		bmpPhoto.recycle();
		bmpPhoto = null;
		System.gc();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bmpPhoto != null) {
			// The black background hides whatever the earlier frame drew where the photo no longer
			// reaches.
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bmpPhoto, matrix, paint);// 先画图片
			if (pickType != PICK_TYPE_IMGMSG) {
				// 然后画图片四边的遮罩
				paint.setColor(0x99000000);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, 0, dm.widthPixels, borderY, paint);
				canvas.drawRect(0, borderY + borderHeight, dm.widthPixels,
						dm.heightPixels, paint);
				if (pickType == PICK_TYPE_FACE)
					canvas.drawRect(0, borderY, borderX, borderY + borderHeight,
							paint);
				if (pickType == PICK_TYPE_FACE)
					canvas.drawRect(borderX + borderWidth, borderY,
							dm.widthPixels, borderY + borderHeight, paint);

				// 再画边框
				paint.setColor(0xffff0000);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(rectBorder, paint);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always as large as the metrics passed to init, whatever size the parent offers.
		this.setMeasuredDimension(dm.widthPixels, dm.heightPixels);
	}

	// 裁剪
	public void clipBitmap() {
		// The rotation kept in degree is baked into the bitmap first. Because turns are multiples
		// of 90 degrees, the rotated bitmap has the same axes as rectPhoto, so bitmap size divided
		// by rectPhoto size turns screen lengths into bitmap pixels.
		Matrix m = new Matrix();
		m.postRotate(degree);
		bmpPhoto = Bitmap.createBitmap(bmpPhoto, 0, 0, bmpPhoto.getWidth(),
				bmpPhoto.getHeight(), m, false);
		if (pickType != PICK_TYPE_IMGMSG) {// 不是图片消息的时候
			// The frame offset from the photo's top-left corner is projected into bitmap pixels; a
			// 1000-wide bitmap shown 1080 wide with the frame at 108 gives selectX 100 and selectW
			// round(864 x 0.926) = 800.
			int selectX = Math.round((rectBorder.left - rectPhoto.left)
					* (bmpPhoto.getWidth() / rectPhoto.width()));// 投影到原图上
			int selectY = Math.round((rectBorder.top - rectPhoto.top)
					* (bmpPhoto.getHeight() / rectPhoto.height()));
			int selectW = Math.round(rectBorder.width()
					* (bmpPhoto.getWidth() / rectPhoto.width()));
			int selectH = Math.round(rectBorder.height()
					* (bmpPhoto.getHeight() / rectPhoto.height()));

			bmpPhoto = Bitmap.createBitmap(bmpPhoto,
					selectX, selectY, selectW, selectH);
			// The crop is stored in a static field of the matching activity: 160x160 for a face,
			// 720 wide with the frame's aspect for the couple photo (a 1080x720 frame gives 480
			// high), and unscaled for a message background. An image message keeps only the
			// rotated bitmap in bmpPhoto.
			switch (pickType) {
			case PICK_TYPE_FACE:
				RegisterActivity2.bmpPhoto = Bitmap.createScaledBitmap(bmpPhoto,
						160, 160, false);
				break;
			case PICK_TYPE_OURPHOTO:
				MainActivity.bmpPhoto = Bitmap.createScaledBitmap(bmpPhoto,
						720, Math.round(720 * borderHeight / borderWidth), false);
				break;
			case PICK_TYPE_MSGBG:
				SetMsgBgActivity.bmpMsgBg = bmpPhoto;
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 判断是否双击
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			// A double tap redoes the cover-fit layout from init, for every pick type, and returns
			// before the gesture switch. Here a square bitmap takes the width branch.
			if (isDoubleClick) {
				matrix.reset();
				degree = 0;
				if (bmpPhoto.getWidth() <= bmpPhoto
						.getHeight()) {// 宽度小于高度，以宽度对应显示
					float scale = borderWidth / bmpPhoto.getWidth();
					matrix.postScale(scale, scale);
					matrix.postTranslate(borderX, borderY
							- (bmpPhoto.getHeight() * scale - borderHeight) / 2);
				} else if ((float) bmpPhoto.getWidth() / bmpPhoto.getHeight() < borderWidth
						/ borderHeight) {// 宽度小于选区宽度，以宽度对应显示
					float scale = borderWidth / bmpPhoto.getWidth();
					matrix.postScale(scale, scale);
					matrix.postTranslate(borderX, borderY
							- (bmpPhoto.getHeight() * scale - borderHeight) / 2);
				} else {// 否则，以高度对应显示
					float scale = borderHeight / bmpPhoto.getHeight();
					matrix.postScale(scale, scale);
					matrix.postTranslate(borderX
							- (bmpPhoto.getWidth() * scale - borderWidth) / 2,
							borderY);
				}
				rectPhoto.set(0, 0, bmpPhoto.getWidth(), bmpPhoto.getHeight());
				matrix.mapRect(rectPhoto);
				invalidate();
				return true;
			} else {
				isDoubleClick = true;
				// Clears the flag after 200 ms so a later single tap is not read as a double tap.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
						isDoubleClick = false;
					}

				}).start();
			}
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Drag: each move translates savedMatrix by the total distance from this point.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger switches to zoom, keeping the starting finger distance and the
			// midpoint as the scale centre.
			oldDist = spacing(event);
			savedMatrix.set(matrix);
			midPoint(mid, event);
			mode = ZOOM;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y);
				rectPhoto.set(0, 0, bmpPhoto.getWidth(), bmpPhoto.getHeight());
				matrix.mapRect(rectPhoto);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				// Distances of 10 px or less are ignored. Otherwise the scale is newDist/oldDist
				// applied to savedMatrix, so 200 px growing to 300 px gives 1.5 around the
				// starting midpoint.
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = (newDist / oldDist);
					matrix.postScale(scale, scale, mid.x, mid.y);
					rectPhoto.set(0, 0, bmpPhoto.getWidth(),
							bmpPhoto.getHeight());
					matrix.mapRect(rectPhoto);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture. The remaining finger does not drag again until
			// a new touch-down, and every type except image messages is clamped back over the
			// frame.
			if (pickType == PICK_TYPE_IMGMSG) {// 图片消息可以缩小
				mode = NONE;
			} else {
				fitPosition();
				mode = NONE;
			}
			break;
		}
		invalidate();
		return true;
	}

	/** 两点的距离 */
	private float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so it is called only where a second pointer is down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** 两点的中点 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	// 向左转
	public void turnLeft() {
		// Turns the image a quarter turn about the photo's screen centre and records it in degree,
		// which clipBitmap uses later.
		degree -= 90f;
		matrix.postRotate(-90f, rectPhoto.left + rectPhoto.width() / 2,
				rectPhoto.top + rectPhoto.height() / 2);
		rectPhoto.set(0, 0, bmpPhoto.getWidth(), bmpPhoto.getHeight());
		matrix.mapRect(rectPhoto);
		if (pickType == PICK_TYPE_IMGMSG) {// 图片消息不用，因为都要与父容器一致
			invalidate();
		} else {
			fitPosition();
			invalidate();
		}
	}

	// 向右转
	public void turnRight() {
		degree += 90f;
		matrix.postRotate(90f, rectPhoto.left + rectPhoto.width() / 2,
				rectPhoto.top + rectPhoto.height() / 2);
		rectPhoto.set(0, 0, bmpPhoto.getWidth(), bmpPhoto.getHeight());
		matrix.mapRect(rectPhoto);
		if (pickType == PICK_TYPE_IMGMSG) {// 图片消息不用，因为都要与父容器一致
			invalidate();
		} else {
			fitPosition();
			invalidate();
		}
	}

	// 缩小
	public void zoomOut() {
		// Shrinks by 10% around the photo's centre; zoomIn below grows by 10% the same way.
		matrix.postScale(0.9f, 0.9f, rectPhoto.left + rectPhoto.width() / 2,
				rectPhoto.top + rectPhoto.height() / 2);
		rectPhoto.set(0, 0, bmpPhoto.getWidth(), bmpPhoto.getHeight());
		matrix.mapRect(rectPhoto);
		if (pickType == PICK_TYPE_IMGMSG) {// 图片消息没限制
			invalidate();
		} else {
			fitPosition();
			invalidate();
		}
	}

	// 放大
	public void zoomIn() {
		matrix.postScale(1.1f, 1.1f, rectPhoto.left + rectPhoto.width() / 2,
				rectPhoto.top + rectPhoto.height() / 2);
		rectPhoto.set(0, 0, bmpPhoto.getWidth(), bmpPhoto.getHeight());
		matrix.mapRect(rectPhoto);
		if (pickType == PICK_TYPE_IMGMSG) {// 图片消息没限制
			invalidate();
		} else {
			fitPosition();
			invalidate();
		}
	}

	// 调整位置为合适大小
	private void fitPosition() {
		// First fixes the scale, then the position. A photo smaller than the frame in width or
		// height is scaled up to cover it. A photo drawn wider or taller than five times the
		// bitmap's own size is scaled back to that limit, or to the frame size when the limit is
		// smaller.
		float scale = 1;
		boolean isChange = false;
		if (rectPhoto.width() < rectPhoto.height()) {// 如果宽度小于高度
			if ((rectPhoto.width() < borderWidth)
					|| (rectPhoto.height() < borderHeight)) {// 宽度小的比框小
				if (rectPhoto.width() / rectPhoto.height() < borderWidth
						/ borderHeight) {// 宽小
					scale = borderWidth / rectPhoto.width();
				} else {// 高小
					scale = borderHeight / rectPhoto.height();
				}
				isChange = true;
			} else if (rectPhoto.width() > bmpPhoto.getWidth()*5) {
				if(bmpPhoto.getWidth()*5>borderWidth)
					scale = bmpPhoto.getWidth()*5 / rectPhoto.width();
				else
					scale = borderWidth / rectPhoto.width();
				isChange = true;
			}
		} else {
			if (rectPhoto.width() / rectPhoto.height() < borderWidth
					/ borderHeight) {// 宽小
				if (rectPhoto.width() < borderWidth) {// 宽度小于框宽度
					scale = borderWidth / rectPhoto.width();
					isChange = true;
				}else if(rectPhoto.width() > bmpPhoto.getWidth()*5){
					if(bmpPhoto.getWidth()*5>borderWidth)
						scale = bmpPhoto.getWidth()*5 / rectPhoto.width();
					else
						scale = borderWidth / rectPhoto.width();
					isChange = true;
				}
			} else {
				if (rectPhoto.height() < borderHeight) {// 高度小于框高度
					scale = borderHeight / rectPhoto.height();
					isChange = true;
				}else if(rectPhoto.height() > bmpPhoto.getHeight()*5){
					if(bmpPhoto.getHeight()*5>borderHeight)
						scale = bmpPhoto.getHeight()*5 / rectPhoto.height();
					else
						scale = borderHeight / rectPhoto.height();
					isChange = true;
				}
			}
		}
		if (isChange) {
			// Scaling about the photo's centre keeps it roughly in place before the edges are
			// snapped.
			matrix.postScale(scale, scale, rectPhoto.centerX(),
					rectPhoto.centerY());
			rectPhoto.set(0, 0, bmpPhoto.getWidth(), bmpPhoto.getHeight());
			matrix.mapRect(rectPhoto);
		}
		float dx = 0;
		float dy = 0;
		// Each axis moves at most once: a photo edge inside the frame is pulled out to the frame
		// edge, so a left edge at 150 against a frame at 108 gives dx -42.
		if (rectPhoto.left > rectBorder.left) {
			dx = rectBorder.left - rectPhoto.left;
		} else if (rectPhoto.right < rectBorder.right) {
			dx = rectBorder.right - rectPhoto.right;
		}
		if (rectPhoto.top > rectBorder.top) {
			dy = rectBorder.top - rectPhoto.top;
		} else if (rectPhoto.bottom < rectBorder.bottom) {
			dy = rectBorder.bottom - rectPhoto.bottom;
		}
		matrix.postTranslate(dx, dy);
		rectPhoto.set(0, 0, bmpPhoto.getWidth(), bmpPhoto.getHeight());
		matrix.mapRect(rectPhoto);
	}
}
