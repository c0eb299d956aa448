package com.melmetec.saas.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.FakeCameras;

@RunWith(RobolectricTestRunner.class)
public class SimpleCameraXActivityTest {
    private ActivityController<SimpleCameraXActivity> controller;
    private SimpleCameraXActivity activity;

    @Before
    public void start() {
        FakeCameras.install(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(SimpleCameraXActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SimpleCameraXActivity.class)).setup();
        activity = controller.get();
        waitFor(() -> activity.camera != null);
    }

    @After
    public void stop() throws Exception {
        await(await(ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication())).shutdownAsync());
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static <T> T await(ListenableFuture<T> future) throws Exception {
        waitFor(future::isDone);
        return future.get();
    }

    private void touch(int id, int action) {
        View view = activity.findViewById(id);
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /** Opens the confirm screen that the camera screen started, confirms and hands its answer back. */
    private Intent confirm(int type) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PictureConfirmActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(type, started.getBundleExtra("data").getInt("type"));
        PictureConfirmActivity confirm = Robolectric.buildActivity(PictureConfirmActivity.class, started).setup().get();
        confirm.findViewById(R.id.bt_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(started, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(type, result.getIntExtra("type", -1));
        return result;
    }

    @Test
    public void tapTakesPhotoAndConfirmAnswersItsPath() {
        touch(R.id.bt_takePicture, MotionEvent.ACTION_DOWN);
        touch(R.id.bt_takePicture, MotionEvent.ACTION_UP);
        File photo = new File(confirm(0).getStringExtra("path"));
        assertEquals(FileUtils.getImageFileName(activity), photo.getParent());
        assertTrue(photo.getName().matches("\\d{8}_\\d{6}_cms\\.jpg"));
        assertTrue(photo.length() > 0);
    }

    @Test
    public void returnButtonCancels() {
        assertNotNull(activity.camera);
        activity.findViewById(R.id.bt_return).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
