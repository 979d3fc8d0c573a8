/*
 * Records finger strokes as paths, each with its own Paint snapshot, in a list that onDraw paints
 * over the background in drawing order. Touch events build the stroke in progress, and lifting the
 * finger moves it into the list and clears the redo list. Undo and redo move strokes between two
 * stacks, and each such change repaints the view and reports both stack sizes to the count
 * listener.
 */
package com.zalnerio.tools.customviews.freedrawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A surface to draw on with a finger. Each stroke keeps the colour, transparency and width it was
 * drawn with; strokes can be undone and redone. The strokes are drawn over the view's background
 * (the photo), which undo never touches, so the drawing cache is the photo with the strokes.
 */
public class FreeDrawView extends View {

    /** Receives a finished picture of the drawing. */
    public interface DrawCreatorListener {
        void onDrawCreated(Bitmap draw);

        void onDrawCreationError();
    }

    /**
     * Its Paint is built once at touch-down, so later colour, alpha or width changes leave
     * finished strokes as they were drawn.
     */
    private static final class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    /**
     * Drawn strokes, oldest first; the last one is undone next.
     */
    private final ArrayList<Stroke> strokes = new ArrayList<>();
    /**
     * Undone strokes; the last one is redone next, and drawing a new stroke empties the list.
     */
    private final ArrayList<Stroke> undone = new ArrayList<>();
    private final float density;
    private Stroke current;
    private float lastX, lastY;
    private int paintColor = Color.BLACK;
    private int paintAlpha = 255;
    /**
     * Kept in dp and turned into pixels only when a stroke starts, e.g. 4dp at density 2 gives
     * 8px.
     */
    private float paintWidthDp = 4;
    private PathDrawnListener pathDrawnListener;
    private PathRedoUndoCountChangeListener countListener;

    public FreeDrawView(Context context) {
        this(context, null);
    }

    public FreeDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnPathDrawnListener(PathDrawnListener listener) {
        pathDrawnListener = listener;
    }

    public void setPathRedoUndoCountChangeListener(PathRedoUndoCountChangeListener listener) {
        countListener = listener;
    }

    /** Transparency of the next strokes, 0 (invisible) to 255 (opaque). */
    public int getPaintAlpha() {
        return paintAlpha;
    }

    public void setPaintAlpha(int alpha) {
        // Clamped to the range, e.g. 300 becomes 255 and -5 becomes 0.
        paintAlpha = Math.max(0, Math.min(255, alpha));
    }

    /** Width of the next strokes, in dp. */
    public float getPaintWidth() {
        return paintWidthDp;
    }

    public void setPaintWidthDp(float dp) {
        paintWidthDp = dp;
    }

    public void setPaintColor(int color) {
        paintColor = color;
    }

    public void undoLast() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            changed();
        }
    }

    public void redoLast() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            changed();
        }
    }

    /** Undoes every stroke; they can be redone one by one. */
    public void undoAll() {
        // Removing from the end reverses the order: strokes A, B, C leave undone as C, B, A, so
        // redoLast brings back A first.
        while (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
        }
        changed();
    }

    private void changed() {
        invalidate();
        if (countListener != null) {
            countListener.onUndoCountChanged(strokes.size());
            countListener.onRedoCountChanged(undone.size());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is drawn first; the strokes follow in order and the stroke in progress
        // goes on top.
        super.onDraw(canvas);
        for (Stroke s : strokes) {
            canvas.drawPath(s.path, s.paint);
        }
        if (current != null) {
            canvas.drawPath(current.path, current.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(paintColor);
                // Set after the colour, so it replaces the colour's own alpha.
                paint.setAlpha(paintAlpha);
                paint.setStrokeWidth(paintWidthDp * density);
                current = new Stroke(paint);
                current.path.moveTo(x, y);
                lastX = x;
                lastY = y;
                if (pathDrawnListener != null) {
                    pathDrawnListener.onPathStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    // Smooths the line: the last point is the control point and the curve ends
                    // halfway to the new point, e.g. last (0,0) and new (10,4) curve to (5,2).
                    current.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    // A tap without moving still leaves a dot.
                    current.path.lineTo(x + 0.1f, y);
                    strokes.add(current);
                    current = null;
                    // A new stroke ends the redo history.
                    undone.clear();
                    changed();
                    if (pathDrawnListener != null) {
                        pathDrawnListener.onNewPathDrawn();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the stroke in progress without adding it or notifying
                // anyone.
                current = null;
                break;
            default:
                // Other actions need no repaint but are still consumed.
                return true;
        }
        invalidate();
        return true;
    }
}
