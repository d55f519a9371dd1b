/*
 * Stand-in for com.appyvet.rangebar.RangeBar (Material RangeBar), which is not served here:
 * a small working two-pin range bar. Ticks run from the layout's tickStart to tickEnd in steps of
 * tickInterval; the two pins sit on tick indices, are dragged by touch and report each change.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import nl.mivenix.R;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                String leftPinValue, String rightPinValue);
    }

    private final float tickStart;
    private final float tickInterval;
    private final int tickCount;
    private int leftIndex;
    private int rightIndex;
    private boolean drawTicks = true;
    private boolean draggingLeft;
    private OnRangeBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
        tickStart = a.getFloat(R.styleable.RangeBar_tickStart, 1);
        float end = a.getFloat(R.styleable.RangeBar_tickEnd, 5);
        tickInterval = a.getFloat(R.styleable.RangeBar_tickInterval, 1);
        a.recycle();
        tickCount = (int) ((end - tickStart) / tickInterval) + 1;
        rightIndex = tickCount - 1;
    }

    public void setDrawTicks(boolean drawTicks) {
        this.drawTicks = drawTicks;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /** Places both pins; indices outside 0..tickCount-1 or crossed pins are refused. */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        if (leftPinIndex < 0 || rightPinIndex >= tickCount || leftPinIndex > rightPinIndex) {
            throw new IllegalArgumentException("Pin index out of range: " + leftPinIndex + ", " + rightPinIndex);
        }
        leftIndex = leftPinIndex;
        rightIndex = rightPinIndex;
        changed();
    }

    private String valueOf(int index) {
        float v = tickStart + index * tickInterval;
        return v == (int) v ? String.valueOf((int) v) : String.valueOf(v);
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, valueOf(leftIndex), valueOf(rightIndex));
        }
    }

    private float pad() {
        return getHeight() / 4f;
    }

    private float xOf(int index) {
        float span = getWidth() - 2 * pad();
        return pad() + (tickCount > 1 ? span * index / (tickCount - 1) : 0);
    }

    private int indexAt(float x) {
        float span = getWidth() - 2 * pad();
        int i = span > 0 ? Math.round((x - pad()) / span * (tickCount - 1)) : 0;
        return Math.max(0, Math.min(tickCount - 1, i));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(4);
        paint.setColor(getResources().getColor(R.color.rangeBarLine));
        canvas.drawLine(xOf(0), y, xOf(tickCount - 1), y, paint);
        if (drawTicks) {
            for (int i = 0; i < tickCount; i++) {
                canvas.drawCircle(xOf(i), y, 3, paint);
            }
        }
        paint.setColor(getResources().getColor(isEnabled() ? R.color.accent : R.color.missingData));
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        // Pins are drawn as bare circles with no value label, unlike the library's pins, which
        // show their value.
        canvas.drawCircle(xOf(leftIndex), y, pad() * 0.8f, paint);
        canvas.drawCircle(xOf(rightIndex), y, pad() * 0.8f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = indexAt(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer pin is taken; on a tie the one that can move that way.
                draggingLeft = Math.abs(index - leftIndex) < Math.abs(index - rightIndex)
                        || (leftIndex == rightIndex && index < leftIndex);
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: a tap moves the pin too
            case MotionEvent.ACTION_MOVE:
                if (draggingLeft && index != leftIndex && index <= rightIndex) {
                    leftIndex = index;
                    changed();
                } else if (!draggingLeft && index != rightIndex && index >= leftIndex) {
                    rightIndex = index;
                    changed();
                }
                return true;
            default:
                return true;
        }
    }
}
