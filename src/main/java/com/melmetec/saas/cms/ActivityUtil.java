package com.melmetec.saas.cms;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window helpers shared by the screens.
 */
public class ActivityUtil {
    /**
     * Only adds the fullscreen flag; nothing here ever clears it.
     */
    public static void hideStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
