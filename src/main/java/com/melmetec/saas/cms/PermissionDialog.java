/*
 * Top-anchored dialog that explains why the app is about to ask for a given Android permission.
 * The permission string passed to the constructor is mapped to a small internal code, which picks
 * a title and hint text for the layout. The window is then sized to the full screen width and 15%
 * of the screen height. The context must be an Activity, since its window manager supplies the
 * display size.
 */
package com.melmetec.saas.cms;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class PermissionDialog extends Dialog {

    Context context;
    String permission;
    /**
     * Only this constructor stores context and permission, and onCreate reads both.
     */
    public PermissionDialog( Context context, String permission ){
        super( context );
        this.context = context;
        this.permission = permission;
    }
    public PermissionDialog( Context context, int themeResId ){
        super( context, themeResId );
    }
    protected PermissionDialog( Context context, boolean cancelable,
                                DialogInterface.OnCancelListener cancelListener ){
        super( context, cancelable, cancelListener );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        setContentView( R.layout.permission_dialog );
        TextView permission_name = findViewById( R.id.permission_name );
        TextView permission_hint = findViewById( R.id.permission_hint );
        int type = -1;
        // Maps the permission to an internal code: 0 for camera, 1 for storage, 2 for audio
        // recording and 3 for fine location. Any other permission leaves the code at -1.
        switch (permission){
            case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                type = 1;
                break;
            case Manifest.permission.CAMERA:
                type = 0;
                break;
            case Manifest.permission.RECORD_AUDIO:
                type = 2;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                type = 3;
                break;
        }
        switch (type){
            case 0:
                permission_name.setText("相机权限使用说明");
                permission_hint.setText("实现您拍照、录视频等功能。");
                break;
            case 1:
                permission_name.setText("存储权限使用说明");
                permission_hint.setText("为了帮您实现照片分享、照片存储等功能。");
                break;
            case 2:
                permission_name.setText("录音权限使用说明");
                permission_hint.setText("实现您音频传输功能。");
                break;
            case 3:
                permission_name.setText("定位权限使用说明");
                permission_hint.setText("实现您的当前位置信息分享功能。");
                break;
            // For -1 both texts stay as defined in the layout.
            default:
                break;
        }
        Window window = getWindow();
        Activity activity = (Activity) context;
        WindowManager windowManager = activity.getWindowManager();
        WindowManager.LayoutParams layoutParams = window.getAttributes();//获得窗口参数
        window.setGravity( Gravity.TOP );//指定重力
        Display display = windowManager.getDefaultDisplay();//获取宽高
        layoutParams.width = display.getWidth();//宽度为屏幕宽度
        // For example, a display 2400 px tall gives a dialog 360 px tall.
        layoutParams.height = (int) (0.15 * display.getHeight());//高度为屏幕15%
        window.setAttributes( layoutParams );
    }
}
