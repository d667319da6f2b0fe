/*
 * Draws an optional stroke frame over its children and reports each layout's size to a callback.
 * The frame setters only change framePaint. setFrame switches the frame on or off and invalidates,
 * and dispatchDraw paints the frame after the children, so it sits on top of them.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A scene's view: its elements sit at their margins. It can draw a frame round itself, and tells a
 * callback each time it has been laid out.
 */
public class MyRelativeLayout extends RelativeLayout {
    public enum FrameStyle { Line }

    public interface LayoutCallback {
        void onLayoutDone(int width, int height);
    }

    private final Paint framePaint = new Paint();
    private boolean frame;
    private LayoutCallback layoutCallback;

    public MyRelativeLayout(Context context) {
        this(context, null);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        // Clears the flag that lets a layout skip its own drawing, so the view is treated as one
        // that draws.
        setWillNotDraw(false);
    }

    public void setFrameColour(int colour) {
        framePaint.setColor(colour);
    }

    public void setFrameWidth(int width) {
        framePaint.setStrokeWidth(width);
    }

    // a line is the one style there is
    public void setFrameStyle(FrameStyle style) {
        framePaint.setPathEffect(null);
    }

    public void setFrame(boolean frame) {
        this.frame = frame;
        invalidate();
    }

    public void setOnLayoutCallback(LayoutCallback callback) {
        layoutCallback = callback;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The size passed on comes from the bounds given to onLayout, so l=0 and r=720 give a
        // width of 720. It runs after the children are placed, on every layout pass, whether or
        // not changed is set.
        if (layoutCallback != null)
            layoutCallback.onLayoutDone(r - l, b - t);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (frame) {
            // The stroke is centred on the rectangle's edges, so insetting by half the width keeps
            // it all inside the view: a width of 4 draws from 2 to getWidth()-2.
            float half = framePaint.getStrokeWidth() / 2;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, framePaint);
        }
    }
}
