/*
 * Draws a 10-pixel gray band across the view's full width, at a vertical offset that moves down 5
 * pixels per draw while the animation runs and wraps to the top once it passes the view height.
 * startAnimation starts a background thread that posts a redraw about every 10 ms until
 * stopAnimation clears the shared volatile flag.
 */
package com.melmetec.saas.cms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ScanAnimationView extends View {
    /**
     * Top edge of the band in pixels; it stays between 0 and the view height.
     */
    private float scanLine = 0;
    private Paint paint;
    private Rect rect;
    /**
     * Written by start/stop and read by the redraw thread, so volatile lets the loop see
     * stopAnimation.
     */
    private volatile boolean isRunning = false;

    public ScanAnimationView(Context context) {
        super(context);
        init();
    }

    public ScanAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        rect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();

        // 绘制遮罩层
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, width, height, paint);

        // 绘制扫描线
        paint.setColor(Color.GRAY);
        rect.set(0, (int) scanLine, width, (int) scanLine + 10);
        canvas.drawRect(rect, paint);

        // With height 100 the offset climbs 0, 5, …, 100, then 105 exceeds it and resets to 0.
        if (isRunning) {
            scanLine += 5;
            if (scanLine > height) {
                scanLine = 0;
            }
        }

        // A new frame is requested on every draw; only the offset's advance depends on the flag.
        invalidate();
    }

    public void startAnimation() {
        // A call while running starts no second thread; the thread stops once isRunning turns false.
        if (isRunning) {
            return;
        }
        isRunning = true;
        // An interrupt is only logged, and the loop keeps checking the flag.
        new Thread(() -> {
            while (isRunning) {
                try {
                    Thread.sleep(10);
                    postInvalidate();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void stopAnimation() {
        isRunning = false;
    }
}
