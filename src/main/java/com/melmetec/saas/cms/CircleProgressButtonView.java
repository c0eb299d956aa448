/*
 * Turns touches into either a tap or a timed recording. A press held past the system long-press
 * timeout starts recording, and a 100 ms tick then redraws an orange ring that fills clockwise
 * over 60 s. Release, cancel or the 60 s limit ends the recording and reports its length to
 * OnLongClickListener. The longPress and ticker runnables are posted on the view's own queue and
 * must be removed on release, so that a short tap never starts recording. startTime is set when
 * recording starts and is read by tick, finishRecord and onDraw.
 */
package com.melmetec.saas.cms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Round capture button: a tap calls OnClickListener, a held press records and draws a progress
 * ring until release or the 60 s limit.
 */
public class CircleProgressButtonView extends View {
    /**
     * Recordings shorter than this go to onNoMinRecord instead of onRecordFinishedListener.
     */
    private static final long MIN_RECORD_TIME = 1000;
    private static final long MAX_RECORD_TIME = 60 * 1000;
    private static final long TICK = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnClickListener onClickListener;
    private OnLongClickListener onLongClickListener;
    private boolean isRecording = false;
    private long startTime;

    /**
     * Runs only if the finger stays down for the whole long-press timeout, because ACTION_UP or
     * ACTION_CANCEL removes it first.
     */
    private final Runnable longPress = () -> {
        isRecording = true;
        startTime = SystemClock.uptimeMillis();
        if (onLongClickListener != null) {
            onLongClickListener.onLongClick();
        }
        tick();
    };

    private final Runnable ticker = this::tick;

    public interface OnClickListener {
        void onClick();
    }

    public interface OnLongClickListener {
        void onLongClick();

        void onNoMinRecord(int currentTime);

        void onRecordFinishedListener();
    }

    public CircleProgressButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (isRecording) {
                    finishRecord();
                } else if (event.getAction() == MotionEvent.ACTION_UP && onClickListener != null) {
                    onClickListener.onClick();
                }
                break;
        }
        // Returning true for ACTION_DOWN is what makes the view receive the matching ACTION_UP or
        // ACTION_CANCEL.
        return true;
    }

    private void tick() {
        // The limit is checked on each tick, so recording stops on the first tick at or after 60
        // 000 ms of elapsed time.
        if (SystemClock.uptimeMillis() - startTime >= MAX_RECORD_TIME) {
            finishRecord();
        } else {
            invalidate();
            postDelayed(ticker, TICK);
        }
    }

    private void finishRecord() {
        // Stops the tick loop first, so a pending tick cannot call finishRecord a second time.
        removeCallbacks(ticker);
        isRecording = false;
        invalidate();
        long recorded = SystemClock.uptimeMillis() - startTime;
        if (onLongClickListener == null) {
            return;
        }
        if (recorded < MIN_RECORD_TIME) {
            // Elapsed time is truncated to whole seconds, so 700 ms is reported as 0.
            onLongClickListener.onNoMinRecord((int) (recorded / 1000));
        } else {
            onLongClickListener.onRecordFinishedListener();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float ring = size / 10;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The white disc has radius size/2 - ring, which leaves a ring-wide band at the edge for
        // the arc; in a 100 px view the radius is 40.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2 - ring, paint);
        if (isRecording) {
            // The sweep grows with elapsed time: 15 s of 60 s gives 90 degrees, a quarter ring,
            // and the -90 start angle puts its beginning at twelve o'clock.
            float sweep = 360f * (SystemClock.uptimeMillis() - startTime) / MAX_RECORD_TIME;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            paint.setColor(getContext().getColor(R.color.darkorange));
            // The arc bounds are inset by half the stroke so that the stroke ends at the view
            // edge: for a 100 px square, ring is 10 and the bounds run from 5 to 95.
            float left = (getWidth() - size + ring) / 2, top = (getHeight() - size + ring) / 2;
            canvas.drawArc(left, top, left + size - ring, top + size - ring, -90, sweep, false, paint);
        }
    }
}
