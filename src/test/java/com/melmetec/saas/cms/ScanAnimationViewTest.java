/*
 * Renders ScanAnimationView into a 10 by 20 bitmap on each draw and finds the first grey pixel in
 * column 5, following the bar's position from one draw to the next.
 */
package com.melmetec.saas.cms;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanAnimationViewTest {

    /** Draws the view once and gives the first row of its grey bar, or -1 when none shows. */
    private static int barTop(ScanAnimationView view) {
        Bitmap bitmap = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int y = 0; y < 20; y++) {
            if (bitmap.getPixel(5, y) == Color.GRAY) return y;
        }
        return -1;
    }

    @Test
    public void barMovesDownWhileRunningWrapsAndStopsWhenStopped() {
        ScanAnimationView view = new ScanAnimationView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 10, 20);
        // Before startAnimation the bar is drawn at row 0 and stays there on repeated draws.
        assertEquals(0, barTop(view));
        assertEquals(0, barTop(view));

        view.startAnimation();
        // While running, each draw moves the bar 5 px down: 0, 5, 10 and 15, then -1 once it is
        // past the 20 px view, after which it wraps back to 0.
        int[] expected = {0, 5, 10, 15, -1, 0, 5};
        for (int top : expected) {
            assertEquals(top, barTop(view));
        }

        view.stopAnimation();
        // After stopping, the bar is drawn at 10, one step past the last frame, and stays at 10 on
        // later draws.
        assertEquals(10, barTop(view));
        assertEquals(10, barTop(view));
    }
}
