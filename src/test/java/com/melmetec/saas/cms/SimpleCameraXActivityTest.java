package com.melmetec.saas.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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

    @Test
    public void returnButtonCancels() {
        assertNotNull(activity.camera);
        activity.findViewById(R.id.bt_return).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
