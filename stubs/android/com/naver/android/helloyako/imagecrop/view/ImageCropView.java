/*
 * Stand-in for com.naver.android.helloyako.imagecrop.view.ImageCropView (NAVER ImageCropView),
 * which is not served here: a small working crop view. The picture fills a centred square crop
 * frame, can be dragged under it, and getCroppedImage returns the part inside the frame.
 */
package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ImageCropView extends View {
    private Bitmap bitmap;
    /** Position of the picture's top-left corner in view pixels, and its scale. */
    private float left, top, scale;
    private float lastX, lastY;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        fit();
        invalidate();
    }

    private RectF frame() {
        float side = Math.min(getWidth(), getHeight());
        return new RectF((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
    }

    /** Scales the picture so it just covers the frame, centred on it. */
    private void fit() {
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        RectF f = frame();
        scale = Math.max(f.width() / bitmap.getWidth(), f.height() / bitmap.getHeight());
        left = f.centerX() - bitmap.getWidth() * scale / 2;
        top = f.centerY() - bitmap.getHeight() * scale / 2;
    }

    /** Keeps the frame covered by the picture. */
    private void clamp() {
        RectF f = frame();
        left = Math.min(f.left, Math.max(f.right - bitmap.getWidth() * scale, left));
        top = Math.min(f.top, Math.max(f.bottom - bitmap.getHeight() * scale, top));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
        RectF f = frame();
        Paint shade = new Paint();
        shade.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), f.top, shade);
        canvas.drawRect(0, f.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, f.top, f.left, f.bottom, shade);
        canvas.drawRect(f.right, f.top, getWidth(), f.bottom, shade);
        shade.setColor(Color.WHITE);
        shade.setStyle(Paint.Style.STROKE);
        shade.setStrokeWidth(2);
        canvas.drawRect(f, shade);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            left += event.getX() - lastX;
            top += event.getY() - lastY;
            clamp();
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /**
     * The part of the picture inside the frame, at the picture's own resolution. Before the view
     * has a size, the centred square of the picture.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - side) / 2;
        int y = (bitmap.getHeight() - side) / 2;
        if (getWidth() > 0 && scale > 0) {
            RectF f = frame();
            side = Math.min(side, Math.round(f.width() / scale));
            x = Math.max(0, Math.min(bitmap.getWidth() - side, Math.round((f.left - left) / scale)));
            y = Math.max(0, Math.min(bitmap.getHeight() - side, Math.round((f.top - top) / scale)));
        }
        return Bitmap.createBitmap(bitmap, x, y, side, side);
    }
}
