// Stand-in for the video range slider library, which can't be had here: a small range view with
// indices 0..10000, a left and a right thumb drawn as plain rectangles and moved by touch, and a
// listener told of each change. Only the members the app's code calls, under the names it calls
// them by.
package com.waynell.videorangeslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSlider extends View {
    private static final int MAX_INDEX = 10000;
    private static final int NONE = 0, LEFT = 1, RIGHT = 2;

    private final Paint thumbPaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final float thumbWidth;
    private int leftIndex = 0;
    private int rightIndex = MAX_INDEX;
    private boolean drawRightThumb = true;
    private int dragging = NONE;
    private a listener;

    /** Range change listener: told the new left and right indices. */
    public interface a {
        void a(RangeSlider slider, int leftIndex, int rightIndex);
    }

    public RangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setColor(Color.WHITE);
        shadePaint.setColor(0x99000000);
        thumbWidth = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setRangeChangeListener(a listener) {
        this.listener = listener;
    }

    public void setDrawRightThumb(boolean draw) {
        drawRightThumb = draw;
        invalidate();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    /** Left edge of the thumb that stands at the given index. */
    private float thumbX(int index) {
        return index * (getWidth() - thumbWidth) / MAX_INDEX;
    }

    /** Index under x, taken at a thumb's middle, within 0..10000. */
    private int indexAt(float x) {
        float track = getWidth() - thumbWidth;
        if (track <= 0) {
            return 0;
        }
        int index = Math.round((x - thumbWidth / 2) * MAX_INDEX / track);
        return Math.max(0, Math.min(MAX_INDEX, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = thumbX(leftIndex);
        float right = thumbX(rightIndex) + thumbWidth;
        canvas.drawRect(0, 0, left, getHeight(), shadePaint);
        canvas.drawRect(right, 0, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(left, 0, left + thumbWidth, getHeight(), thumbPaint);
        if (drawRightThumb) {
            canvas.drawRect(right - thumbWidth, 0, right, getHeight(), thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken (the right one, when both stand together and the touch
                // is to their right); only the left one when the right one is not drawn.
                int toLeft = Math.abs(index - leftIndex), toRight = Math.abs(index - rightIndex);
                if (drawRightThumb && (toRight < toLeft || (toRight == toLeft && index > rightIndex))) {
                    dragging = RIGHT;
                } else {
                    dragging = LEFT;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == LEFT) {
                    moveTo(Math.min(index, rightIndex), rightIndex);
                } else if (dragging == RIGHT) {
                    moveTo(leftIndex, Math.max(index, leftIndex));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(int left, int right) {
        if (left == leftIndex && right == rightIndex) {
            return;
        }
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) {
            listener.a(this, leftIndex, rightIndex);
        }
    }
}
