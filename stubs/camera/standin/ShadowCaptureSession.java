// Camera hardware stand-in for Robolectric: a capture session that answers each request with a
// capture result (the request echoed, 3A converged, autofocus locked a few frames after a trigger)
// and, for a one-shot capture, posts a frame into each ImageReader that the request targets.
package standin;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "fake-sensor");
        thread.setDaemon(true);
        return thread;
    });
    @RealObject private CameraCaptureSession session;
    private int sequence;
    private long frame;
    private int focusFrames = -1;
    private ScheduledFuture<?> repeating;

    @Implementation
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CaptureCallback callback) {
        stopRepeating();
        int id = ++sequence;
        // Frames repeat every 33 ms on one daemon thread shared by all sessions, whatever frame
        // rate the request asks for.
        repeating = SENSOR.scheduleAtFixedRate(() -> answer(request, executor, callback, id, false), 0, 33,
                TimeUnit.MILLISECONDS);
        return id;
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
        // A null handler throws here, whereas a device would deliver callbacks on the calling
        // thread's looper.
        return setSingleRepeatingRequest(request, handler::post, callback);
    }

    @Implementation
    protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CaptureCallback callback) {
        int id = ++sequence;
        SENSOR.execute(() -> requests.forEach(request -> answer(request, executor, callback, id, true)));
        return id;
    }

    @Implementation
    protected int captureSingleRequest(CaptureRequest request, Executor executor, CaptureCallback callback) {
        return captureBurstRequests(Collections.singletonList(request), executor, callback);
    }

    @Implementation
    protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
        return captureSingleRequest(request, handler::post, callback);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) {
        return captureBurstRequests(requests, handler::post, callback);
    }

    @Implementation
    protected void stopRepeating() {
        if (repeating != null) {
            repeating.cancel(false);
        }
    }

    @Implementation
    protected void abortCaptures() {
    }

    @Override
    @Implementation
    protected void close() {
        stopRepeating();
        super.close();
    }

    private synchronized void answer(CaptureRequest request, Executor executor, CaptureCallback callback, int id,
                                     boolean still) {
        long number = ++frame;
        long timestamp = System.nanoTime();
        for (Surface surface : request.getTargets()) {
            if (still && surface.getClass() != Surface.class) {
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
                Object reader = ReflectionHelpers.getField(surface, "this$0");
                // For images posted into an ImageReader, the result timestamp becomes the reader's
                // image count rather than a sensor time in nanoseconds.
                timestamp = ReflectionHelpers.<AtomicLong>getField(reader, "imageCount").get();
            }
            FakeEncoder.frame(surface);
        }
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (trigger != null && trigger == CameraMetadata.CONTROL_AF_TRIGGER_START) {
            focusFrames = 3;
        } else if (trigger != null && trigger == CameraMetadata.CONTROL_AF_TRIGGER_CANCEL) {
            focusFrames = -1;
        }
        int focus = focusFrames < 0 ? CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED
                : focusFrames-- > 0 ? CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN
                : CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED;
        TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), id);
        CameraMetadataNative metadata = ReflectionHelpers.getField(result, "mResults");
        for (CaptureRequest.Key<?> key : request.getKeys()) {
            echo(metadata, request, key);
        }
        metadata.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        metadata.set(CaptureResult.CONTROL_AF_STATE, focus);
        metadata.set(CaptureResult.CONTROL_AE_STATE, CameraMetadata.CONTROL_AE_STATE_CONVERGED);
        metadata.set(CaptureResult.CONTROL_AWB_STATE, CameraMetadata.CONTROL_AWB_STATE_CONVERGED);
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", number);
        long started = timestamp;
        executor.execute(() -> {
            callback.onCaptureStarted(session, request, started, number);
            callback.onCaptureCompleted(session, request, result);
            // Only one-shot captures report their sequence as completed. A repeating one never
            // does, even after stopRepeating, unlike on a device.
            if (still) {
                callback.onCaptureSequenceCompleted(session, id, number);
            }
        });
    }

    private static <T> void echo(CameraMetadataNative metadata, CaptureRequest request, CaptureRequest.Key<T> key) {
        metadata.set(key, request.get(key));
    }
}
