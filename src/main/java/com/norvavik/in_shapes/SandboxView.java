/*
 * Keeps one Matrix that maps the bitmap onto the view: onSizeChanged resets it to a centring
 * translation, onTouchEvent adds drags and pinch scales to it, and onDraw paints the bitmap
 * through it. The fields lastX, lastY and lastSpacing carry each gesture from one event to the
 * next, so every ACTION_MOVE applies only the change since the previous event. The matrix
 * therefore holds the sum of all gestures so far, until the view's size changes.
 */
package com.norvavik.in_shapes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the photo inside the shape, at first centred at its own size. One finger drags it and two
 * fingers pinch to zoom it about the point between them. A null bitmap draws nothing.
 */
public class SandboxView extends View {

    private final Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * These start at 0; lastSpacing stays 0 until a second finger goes down, and the check before
     * scaling relies on that.
     */
    private float lastX, lastY, lastSpacing;

    public SandboxView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap != null) {
            // setTranslate replaces any earlier drag or zoom, so a size change re-centres the
            // photo; e.g. a 275 by 550 bitmap in a 550 square view is moved by 137.5, 0.
            matrix.setTranslate((w - bitmap.getWidth()) / 2f,
                    (h - bitmap.getHeight()) / 2f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap throws, so one recycled elsewhere is skipped instead of
        // painted.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpacing = spacing(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on dragging from where it is now.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float spacing = spacing(event);
                    // Skips the scale when the spacing is 0, which would divide by zero, e.g. two
                    // fingers at the same point.
                    if (lastSpacing > 0) {
                        // Fingers 100 px apart that move to 150 px give 1.5, applied about the
                        // midpoint between them.
                        float scale = spacing / lastSpacing;
                        matrix.postScale(scale, scale,
                                (event.getX(0) + event.getX(1)) / 2,
                                (event.getY(0) + event.getY(1)) / 2);
                    }
                    // Storing the new spacing makes each scale relative to the last event, so the
                    // factors multiply up to the total spread.
                    lastSpacing = spacing;
                } else {
                    // getX() reads pointer index 0, so a lone finger drags by its movement since
                    // the last event.
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                break;
        }
        // Returning true for ACTION_DOWN is what keeps the later events of the gesture coming to
        // this view.
        return true;
    }

    private float spacing(MotionEvent event) {
        // Reads pointers 0 and 1 only, so a third finger does not change the zoom.
        return (float) Math.hypot(event.getX(0) - event.getX(1),
                event.getY(0) - event.getY(1));
    }
}
