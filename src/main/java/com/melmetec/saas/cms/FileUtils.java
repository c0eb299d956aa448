/*
 * Builds app-specific folder paths under the external Documents directory for images, videos and
 * recordings, creating each folder if it is missing. Each method returns the path string whether
 * or not creation succeeded; a failed mkdirs only shows a toast.
 */
package com.melmetec.saas.cms;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class FileUtils {
    public static String getImageFileName(Context context) {
        // Concatenating the File gives its path plus the fixed subfolder, e.g. ending in
        // Documents/cmsImage.
        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/cmsImage";
        File file = new File(path);
        if (file.exists()) {

        }else{
            if (!file.mkdirs()) {
                Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
            }
        }
        return path;
    }

    public static String getVideoFileName(Context context) {
        // Same steps as getImageFileName, using the cmsVideo subfolder.
        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/cmsVideo";
        File file = new File(path);
        if (file.exists()) {

        }else{
            if (!file.mkdirs()) {
                Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
            }
        }
        return path;
    }

    public static String getRecorderFileName(Context context) {
        // Same steps again, using the cmsRecorder subfolder.
        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/cmsRecorder";
        File file = new File(path);
        if (file.exists()) {

        }else{
            if (!file.mkdirs()) {
                Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
            }
        }
        return path;
    }
}
