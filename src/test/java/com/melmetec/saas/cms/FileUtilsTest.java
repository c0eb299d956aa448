/*
 * Checks that the image, video and recorder folder getters return the cmsImage, cmsVideo and
 * cmsRecorder subfolders of the app's external Documents directory, in that order.
 */
package com.melmetec.saas.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void foldersAreMadeUnderDocuments() {
        Context context = RuntimeEnvironment.getApplication();
        File documents = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        String[] paths = {FileUtils.getImageFileName(context), FileUtils.getVideoFileName(context),
                FileUtils.getRecorderFileName(context)};
        String[] names = {"cmsImage", "cmsVideo", "cmsRecorder"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(new File(documents, names[i]).getPath(), paths[i]);
            // The folder has to exist right after the call, so each getter creates the folder as
            // well as naming it.
            assertTrue(new File(paths[i]).isDirectory());
        }
    }
}
