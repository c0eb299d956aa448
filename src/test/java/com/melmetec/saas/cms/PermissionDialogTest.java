/*
 * Shows a PermissionDialog for four permissions that have their own texts and for READ_CONTACTS,
 * which gets the generic title and hint. Each dialog is checked for its title and hint, and for a
 * window laid out as a top banner as wide as the display and 15 percent of its height. Each dialog
 * is dismissed before the next one is built on the same activity.
 */
package com.melmetec.saas.cms;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionDialogTest {

    @Test
    public void bannerAtTopWithTextsForEachPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] cases = {
                {Manifest.permission.CAMERA, "相机权限使用说明", "实现您拍照、录视频等功能。"},
                {Manifest.permission.MANAGE_EXTERNAL_STORAGE, "存储权限使用说明", "为了帮您实现照片分享、照片存储等功能。"},
                {Manifest.permission.RECORD_AUDIO, "录音权限使用说明", "实现您音频传输功能。"},
                {Manifest.permission.ACCESS_FINE_LOCATION, "定位权限使用说明", "实现您的当前位置信息分享功能。"},
                {Manifest.permission.READ_CONTACTS, "权限使用说明", "为了实现相关功能，需要您授予权限。"},
        };
        Display display = activity.getWindowManager().getDefaultDisplay();
        for (String[] c : cases) {
            PermissionDialog dialog = new PermissionDialog(activity, c[0]);
            dialog.show();
            assertEquals(c[1], ((TextView) dialog.findViewById(R.id.permission_name)).getText().toString());
            assertEquals(c[2], ((TextView) dialog.findViewById(R.id.permission_hint)).getText().toString());
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // The banner hangs from the top edge rather than being centred like a default dialog.
            assertEquals(Gravity.TOP, params.gravity);
            assertEquals(display.getWidth(), params.width);
            // The height is truncated like the int cast here: a 470 px display gives 70.5, so 70.
            assertEquals((int) (0.15 * display.getHeight()), params.height);
            dialog.dismiss();
        }
    }
}
