/*
 * Draws the scan area as a white outline with thick corners, and lets a drag near an edge resize
 * it about its current centre. The centre stays fixed, and each half-size is bounded by the view's
 * edges and a 24 dp minimum. After each move, the new width and height go to the CameraManager
 * through setManualFramingRect.
 */
package com.zalnerio.xscanpet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;

/**
 * Outline of the active scan area over the camera preview. Dragging one of its edges resizes the
 * area around its centre, and the camera then scans the new size.
 */
public class CaptureActivityResizableArea extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private CameraManager cameraManager;
	/**
	 * Right and bottom are inclusive, so the width is right - left + 1. All four start at 0, so no
	 * area is drawn until setArea is called.
	 */
	private int left, right, bottom, top;
	/**
	 * Which axes the current gesture resizes. Both are set on ACTION_DOWN, so a touch near a
	 * corner resizes both axes. Both are cleared when the gesture ends.
	 */
	private boolean dragX, dragY;

	public CaptureActivityResizableArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffffffff);
		paint.setStrokeWidth(2 * density);
	}

	/** Edges in pixels, inclusive, in this order: left, right, bottom, top. */
	public void setArea(int left, int right, int bottom, int top) {
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
		invalidate();
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (right <= left || bottom <= top) {
			return;
		}
		canvas.drawRect(left, top, right, bottom, paint);
		// Thick corners show where the area can be taken.
		float c = 16 * density;
		// The corners are drawn with a wider stroke, and the width is set back to 2 dp afterwards
		// because the same paint draws the outline on the next onDraw.
		paint.setStrokeWidth(5 * density);
		canvas.drawLine(left, top, left + c, top, paint);
		canvas.drawLine(left, top, left, top + c, paint);
		canvas.drawLine(right, top, right - c, top, paint);
		canvas.drawLine(right, top, right, top + c, paint);
		canvas.drawLine(left, bottom, left + c, bottom, paint);
		canvas.drawLine(left, bottom, left, bottom - c, paint);
		canvas.drawLine(right, bottom, right - c, bottom, paint);
		canvas.drawLine(right, bottom, right, bottom - c, paint);
		paint.setStrokeWidth(2 * density);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float slop = 24 * density;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch near the outline takes the area.
			boolean inside = x > left - slop && x < right + slop && y > top - slop && y < bottom + slop;
			dragX = inside && (Math.abs(x - left) < slop || Math.abs(x - right) < slop);
			dragY = inside && (Math.abs(y - top) < slop || Math.abs(y - bottom) < slop);
			// Returning false for a touch away from the outline leaves that touch to the views
			// underneath.
			return dragX || dragY;
		case MotionEvent.ACTION_MOVE:
			if (dragX || dragY) {
				// The centre and half-sizes reproduce the current edges. For example, left 100 and
				// right 299 give cx 200 and halfW 100, and setArea then gives back 100 and 299.
				int cx = (left + right + 1) / 2;
				int cy = (top + bottom + 1) / 2;
				int min = (int) (24 * density);
				int halfW = (right - left + 1) / 2;
				int halfH = (bottom - top + 1) / 2;
				if (dragX) {
					// The half-width is the finger's distance from the centre, capped by the room
					// to the nearer view edge and then raised to the minimum. For example, x 350,
					// cx 200 and view width 1080 give min(150, 200) = 150, so the area runs from
					// 50 to 349.
					halfW = Math.max(min, Math.min((int) Math.abs(x - cx), Math.min(cx, getWidth() - cx)));
				}
				if (dragY) {
					halfH = Math.max(min, Math.min((int) Math.abs(y - cy), Math.min(cy, getHeight() - cy)));
				}
				setArea(cx - halfW, cx + halfW - 1, cy + halfH - 1, cy - halfH);
				if (cameraManager != null) {
					// The size is read back from the new edges, and it equals 2 * halfW by 2 *
					// halfH.
					cameraManager.setManualFramingRect(right - left + 1, bottom - top + 1);
				}
			}
			return dragX || dragY;
		// Up, cancel and any other action end the drag. The view reports the event as consumed
		// only if it was dragging.
		default:
			boolean was = dragX || dragY;
			dragX = dragY = false;
			return was;
		}
	}
}
