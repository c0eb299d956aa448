package com.melmetec.saas.cms;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Focus frame drawn over the preview: shown centred on the tapped point, selected once focus
 * succeeds and hidden shortly after.
 */
public class FocusImageView extends AppCompatImageView {
    private static final long HIDE_DELAY = 1000;
    private final Runnable hide = () -> setVisibility(INVISIBLE);

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startFocus(Point point) {
        // Cancels a hide left over from an earlier focus, so it can't hide this new frame early.
        removeCallbacks(hide);
        // Centres the frame on the point. This relies on the view already having its size.
        setX(point.x - getWidth() / 2f);
        setY(point.y - getHeight() / 2f);
        setSelected(false);
        setVisibility(VISIBLE);
    }

    public void onFocusSuccess() {
        setSelected(true);
        // Hides the frame one second after focus succeeds.
        postDelayed(hide, HIDE_DELAY);
    }
}
