/*
 * Robolectric tests of the barcode scanning screen running on FakeCameras. They check that the
 * back camera binds with an animated scan line, that return cancels, that a missing camera
 * permission leads to a request, and that a decoded result finishes with code 22 carrying the
 * first barcode's display value. start installs the cameras before the activity is built. After
 * each test the ProcessCameraProvider singleton is shut down, so the next test binds afresh.
 */
package com.melmetec.saas.cms;

import static com.melmetec.saas.cms.SimpleCameraXActivityTest.await;
import static com.melmetec.saas.cms.SimpleCameraXActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.os.Looper;
import android.view.animation.TranslateAnimation;

import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.FrameMetadata;
import com.king.camera.scan.analyze.Analyzer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import standin.FakeCameras;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanningActivityTest {

    /**
     * Camera permission must be granted before setup(), because the request checked in
     * withoutCameraPermissionItAsksAndStays has already been made once setup() returns.
     */
    private BarcodeScanningActivity start(boolean camera) {
        FakeCameras.install(RuntimeEnvironment.getApplication());
        if (camera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        return Robolectric.buildActivity(BarcodeScanningActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BarcodeScanningActivity.class)).setup().get();
    }

    /**
     * Builds a real Barcode over a dynamic proxy of BarcodeSource: getDisplayValue returns the
     * given text, int methods return 0 and all other methods return null, so only the display
     * value carries data.
     */
    private static Barcode barcode(String value) {
        return new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class<?>[] {BarcodeSource.class}, (proxy, method, args) -> method.getName().equals("getDisplayValue")
                        ? value : method.getReturnType() == int.class ? 0 : null));
    }

    @After
    public void stop() throws Exception {
        // The inner await waits for the provider future and the outer one for its shutdown; both
        // keep the main looper running while they wait.
        await(await(ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication())).shutdownAsync());
    }

    @Test
    public void previewBindsBackCameraWithScanLineAndReturnCancels() {
        BarcodeScanningActivity activity = start(true);
        // Binding completes asynchronously, so the test polls until the camera exists.
        waitFor(() -> activity.getCameraScan().getCamera() != null);
        assertEquals(CameraSelector.LENS_FACING_BACK, activity.getCameraScan().getCamera().getCameraInfo().getLensFacing());
        assertTrue(activity.findViewById(R.id.scan_line).getAnimation() instanceof TranslateAnimation);

        activity.findViewById(R.id.bt_return).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancelling still sets a result intent, only one without content; a null intent would
        // fail here with an exception.
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("content"));
    }

    @Test
    public void withoutCameraPermissionItAsksAndStays() {
        BarcodeScanningActivity activity = start(false);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void decodedBarcodeAnswersCode22WithFirstValue() {
        BarcodeScanningActivity activity = start(true);
        List<Barcode> barcodes = Arrays.asList(barcode("first"), barcode("second"));
        // Reads the scan's private listener by reflection, so that a result can be fed in without
        // the camera analysing a frame.
        Analyzer.OnAnalyzeListener<List<Barcode>> listener =
                ReflectionHelpers.getField(activity.getCameraScan(), "mOnAnalyzeListener");
        // Six bytes is the NV21 size of a 2 by 2 frame: 2 * 2 * 3 / 2.
        listener.onSuccess(new AnalyzeResult<>(new byte[6], ImageFormat.NV21, new FrameMetadata(2, 2, 0), barcodes));
        // Drains the main looper so that any work posted by the result runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Only the first of the two barcodes is returned, and the result code is 22, not
        // RESULT_OK.
        assertEquals(22, shadowOf(activity).getResultCode());
        assertEquals("first", shadowOf(activity).getResultIntent().getStringExtra("content"));
    }
}
