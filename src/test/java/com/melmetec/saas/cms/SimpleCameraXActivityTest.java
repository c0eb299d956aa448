/*
 * Robolectric tests of the camera screen on FakeCameras. They cover a tap for a photo, a hold for
 * video with its time label and 60 s limit, a failed recording, the audio permission banner, flash
 * and lens switching, tab colours, tap-to-focus with double-tap zoom, and cancelling. Before each
 * test the activity is built and the test waits until its camera is bound; afterwards the
 * ProcessCameraProvider singleton is shut down. waitFor and await let background camera threads
 * and Robolectric's main looper make progress together, and BarcodeScanningActivityTest reuses
 * both. Capture tests pass through the confirm screen via confirm.
 */
package com.melmetec.saas.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.FakeCameras;

@RunWith(RobolectricTestRunner.class)
public class SimpleCameraXActivityTest {
    private SimpleCameraXActivity activity;

    @Before
    public void start() {
        FakeCameras.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SimpleCameraXActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SimpleCameraXActivity.class)).setup().get();
        // Binding completes asynchronously, so tests begin only once the activity's camera field
        // is set.
        waitFor(() -> activity.camera != null);
    }

    @After
    public void stop() throws Exception {
        await(await(ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication())).shutdownAsync());
    }

    /**
     * Polls for up to 10 s of wall time. Each round advances the main looper clock by 10 ms and
     * sleeps 10 ms of real time, so both posted main-thread work and camera executor threads can
     * move on.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * get() is called only after isDone is true, so it never blocks while the main looper is not
     * being driven.
     */
    static <T> T await(ListenableFuture<T> future) throws Exception {
        waitFor(future::isDone);
        return future.get();
    }

    private void touch(int id, int action) {
        View view = activity.findViewById(id);
        // Touches the centre of the view with down and event time both set to now; a tap therefore
        // needs two calls, one for down and one for up.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /** Opens the confirm screen that the camera screen started, confirms and hands its answer back. */
    private Intent confirm(int type) {
        // The capture finishes in the background, so the test polls until the screen has started
        // the confirm activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PictureConfirmActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(type, started.getBundleExtra("data").getInt("type"));
        PictureConfirmActivity confirm = Robolectric.buildActivity(PictureConfirmActivity.class, started).setup().get();
        confirm.findViewById(R.id.bt_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Feeds the confirm screen's result code and intent back to the camera screen by hand, as
        // onActivityResult would get them; the camera screen must then finish with RESULT_OK and
        // the same type.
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
        // The file name is eight digits, an underscore and six digits, followed by _cms.jpg.
        assertTrue(photo.getName().matches("\\d{8}_\\d{6}_cms\\.jpg"));
        // A non-empty file shows that image data was actually written.
        assertTrue(photo.length() > 0);
    }

    @Test
    public void heldPressRecordsVideoAndConfirmAnswersItsPath() {
        // Audio permission is granted first; without it a hold shows the permission banner
        // instead, as recordingWithoutAudioPermissionShowsBannerAndAsks checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TextView label = activity.findViewById(R.id.tv_record_time);
        touch(R.id.bt_takePicture, MotionEvent.ACTION_DOWN);
        // Waits until the label reads 00:02 and checks that no dialog appeared, so the recording
        // really ran before the release.
        waitFor(() -> label.getText().toString().equals("00:02"));
        assertNull(ShadowDialog.getLatestDialog());
        touch(R.id.bt_takePicture, MotionEvent.ACTION_UP);
        File video = new File(confirm(1).getStringExtra("path"));
        assertEquals(FileUtils.getVideoFileName(activity), video.getParent());
        assertTrue(video.getName().matches("\\d{8}_\\d{6}_cms\\.mp4"));
    }

    @Test
    public void recordingStopsAtSixtySeconds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(R.id.bt_takePicture, MotionEvent.ACTION_DOWN);
        waitFor(() -> activity.recording != null);
        // Advancing the main looper by 60 s without any release must stop the recording on its
        // own, after which the confirm screen still opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(activity.isStart);
        confirm(1);
    }

    @Test
    public void failedRecordingOpensNoConfirmScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Replaces the video folder with a plain file at the same path, so that writing the
        // recording fails.
        File folder = new File(FileUtils.getVideoFileName(activity));
        assertTrue(folder.delete() && folder.createNewFile());
        touch(R.id.bt_takePicture, MotionEvent.ACTION_DOWN);
        waitFor(() -> activity.recording != null);
        // recording is set once recording begins and cleared again after the failure; by then no
        // confirm screen may have been started.
        waitFor(() -> activity.recording == null);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void pauseBeforeTheCameraIsReadyThenResumeBindsIt() {
        // Builds a second activity without the wait in start and pauses and resumes it before
        // binding can finish; it must still end up bound.
        ActivityController<SimpleCameraXActivity> controller = Robolectric.buildActivity(SimpleCameraXActivity.class).create().start().resume();
        controller.pause().resume();
        waitFor(() -> controller.get().camera != null);
    }

    @Test
    public void recordingWithoutAudioPermissionShowsBannerAndAsks() {
        touch(R.id.bt_takePicture, MotionEvent.ACTION_DOWN);
        // One second of looper time passes the long-press timeout, so the held press becomes an
        // attempt to record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapPreview(float x, float y) {
        View preview = activity.findViewById(R.id.previewView);
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart form a single tap at one point.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void flashAndLensButtonsRebindTheCamera() {
        click(R.id.bt_flashMode);
        // Each flash click switches both the button's icon resource and ImageCapture's flash mode,
        // so two clicks go from off to on and back to off.
        assertEquals(R.mipmap.icon_flash_always_on,
                shadowOf(activity.findViewById(R.id.bt_flashMode).getBackground()).getCreatedFromResId());
        assertEquals(ImageCapture.FLASH_MODE_ON, activity.imageCapture.getFlashMode());
        click(R.id.bt_flashMode);
        assertEquals(R.mipmap.icon_flash_always_off,
                shadowOf(activity.findViewById(R.id.bt_flashMode).getBackground()).getCreatedFromResId());
        assertEquals(ImageCapture.FLASH_MODE_OFF, activity.imageCapture.getFlashMode());

        // Each lens click rebinds the camera, and the lens facing is read from the newly bound
        // camera: front first, then back again.
        click(R.id.bt_requireLensFacing);
        assertEquals(CameraSelector.LENS_FACING_FRONT, activity.camera.getCameraInfo().getLensFacing());
        click(R.id.bt_requireLensFacing);
        assertEquals(CameraSelector.LENS_FACING_BACK, activity.camera.getCameraInfo().getLensFacing());
    }

    @Test
    public void photoAndVideoLabelsSwapColours() {
        TextView photo = activity.findViewById(R.id.tv_takePicture), video = activity.findViewById(R.id.tv_takeVideo);
        int orange = activity.getColor(R.color.darkorange), white = activity.getColor(R.color.white);
        click(R.id.tv_takeVideo);
        assertEquals(orange, video.getCurrentTextColor());
        assertEquals(white, photo.getCurrentTextColor());
        click(R.id.tv_takePicture);
        assertEquals(orange, photo.getCurrentTextColor());
        assertEquals(white, video.getCurrentTextColor());
    }

    @Test
    public void tapShowsFocusAndDoubleTapZoomsIn() {
        View focus = activity.findViewById(R.id.focusView);
        tapPreview(100, 150);
        // A single tap is confirmed only once the double-tap timeout has passed, so after 400 ms
        // the focus frame must be visible and centred on the tap within 1 px.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, focus.getVisibility());
        assertEquals(100, focus.getX() + focus.getWidth() / 2f, 1);
        assertEquals(150, focus.getY() + focus.getHeight() / 2f, 1);
        // Within one more second the frame has to hide again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, focus.getVisibility());

        tapPreview(100, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Two taps 100 ms apart form a double tap, which must zoom fully in to linear zoom 1.
        tapPreview(100, 150);
        waitFor(() -> activity.camera.getCameraInfo().getZoomState().getValue().getLinearZoom() == 1f);
    }

    @Test
    public void returnButtonAndBackKeyCancel() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // A fresh activity is needed for the return button, since the first one is already
        // finishing after the back key.
        SimpleCameraXActivity other = Robolectric.buildActivity(SimpleCameraXActivity.class).setup().get();
        other.findViewById(R.id.bt_return).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
