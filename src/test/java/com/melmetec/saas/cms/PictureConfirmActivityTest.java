/*
 * Drives the confirm screen through the Bundle extra named data, which carries path and type. Type
 * 0 shows the picture view and hides the video view, and type 1 does the reverse. Confirming
 * finishes with RESULT_OK and echoes the path and type back in the result intent. Cancelling
 * finishes with RESULT_CANCELED.
 */
package com.melmetec.saas.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PictureConfirmActivityTest {

    /**
     * The screen reads path and type from a nested Bundle under data, not from top-level extras,
     * so both must go into that Bundle.
     */
    private PictureConfirmActivity start(String path, int type) {
        Bundle data = new Bundle();
        data.putString("path", path);
        data.putInt("type", type);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureConfirmActivity.class).putExtra("data", data);
        return Robolectric.buildActivity(PictureConfirmActivity.class, intent).setup().get();
    }

    @Test
    public void photoIsShownAndConfirmedWithPathAndType() {
        PictureConfirmActivity activity = start("/sdcard/a_cms.jpg", 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_picture).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.videoView).getVisibility());

        activity.findViewById(R.id.bt_confirm).performClick();
        // Drains posted work so that the finish and the result set by the click are visible.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("/sdcard/a_cms.jpg", result.getStringExtra("path"));
        // The -1 default makes a missing type fail the test instead of reading as 0.
        assertEquals(0, result.getIntExtra("type", -1));
    }

    @Test
    public void videoIsShownAndCancelAnswersCanceled() {
        PictureConfirmActivity activity = start("/sdcard/a_cms.mp4", 1);
        assertEquals(View.GONE, activity.findViewById(R.id.iv_picture).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoView).getVisibility());

        activity.findViewById(R.id.bt_cencel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Only the code is checked on cancel; the result intent is not examined.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
