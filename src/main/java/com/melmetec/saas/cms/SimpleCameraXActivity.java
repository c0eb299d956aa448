/*
 * Runs a camera screen that shows a live preview, focuses where the user taps, zooms on pinch and
 * double tap, takes a photo on a short press and records video with audio on a long press.
 * onResume waits on the camera provider future and calls bindPreview, which builds fresh preview,
 * image and video use cases and binds all three to the selected lens. The flash, lens and mode
 * buttons change flags and call bindPreview again, and onPause unbinds everything. A saved photo
 * or finished video opens PictureConfirmActivity, and on its OK result this screen returns the
 * file path and a type (0 photo, 1 video) to its caller.
 */
package com.melmetec.saas.cms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.lifecycle.LiveData;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimpleCameraXActivity extends AppCompatActivity {

    FrameLayout container;
    PreviewView previewView;
    FocusImageView viewFinder;
    CircleProgressButtonView btTakePicture;
    TextView tvRecordTime, tvTakePicture, tvTakeVideo;
    AppCompatButton btFlashMode;

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    ProcessCameraProvider cameraProvider;
    Camera camera;
    Preview preview;
    ImageCapture imageCapture;
    VideoCapture<Recorder> videoCapture;
    Recording recording;
    ExecutorService executorService;
    File videoFile;

    GestureDetector mGestureDetector;
    ScaleGestureDetector mScaleGestureDetector;

    boolean isRequireLensFacing = false;
    boolean isFlashMode = false;
    boolean isVideo = false;
    boolean isStart = false;

    private CountDownTimer mCountDownTimer;
    private long mMillisInFuture = 60 * 1000;
    private long mCountDownInterval = 1000;

    private PermissionDialog permissionDialog;

    /**
     * Pinch zoom that scales the current zoom ratio by each gesture event's factor.
     */
    ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener =new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        // 这里是缩放时采集数据的方法
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d("previewView点击", "缩放");
            float scaleFactor = detector.getScaleFactor(); //检测放大因子

            // The current ratio is multiplied by the factor: at ratio 2.0 a factor of 1.1 requests
            // 2.2, and a factor of 0.9 requests 1.8. This needs camera to be set by bindPreview
            // first.
            float ratio = camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
            float linearZoom = ratio*scaleFactor;      //缩放
            camera.getCameraControl().setZoomRatio(linearZoom);

            return true;
        }
    };

    /**
     * Single tap focuses and meters at the touch point, double tap zooms in, and long press and
     * fling do nothing beyond logging or consuming the event.
     */
    GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        /**
         * 单击事件，确认不是双击后调用
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("previewView点击", "单击聚焦");

            //获取测光点
            MeteringPoint point = previewView.getMeteringPointFactory().createPoint(e.getX(), e.getY());
            // The metering point comes from the PreviewView's factory, which maps view coordinates
            // into the camera's metering space.
            FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
            //对焦图片显示

            viewFinder.startFocus(new Point((int) e.getX(), (int) e.getY()));

            //对焦成功
            viewFinder.onFocusSuccess();
            // The returned future is not observed, so the focus indicator follows the tap, not the
            // camera's result.
            camera.getCameraControl().startFocusAndMetering(action);
            return true;
        }

        // 长按只打印日志
        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("previewView点击", "长按");
        }

        // 双击的时候调用onDoubleTap，2个down事件
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("previewView点击", "双击");
            LiveData<ZoomState> zoomState = camera.getCameraInfo().getZoomState();
            ZoomState zoomState1 = zoomState.getValue();
            // Zooms to the maximum (linear zoom 1.0) only when the ratio is at its minimum; at any
            // higher ratio a double tap changes nothing.
            if (!(zoomState1.getZoomRatio() > zoomState1.getMinZoomRatio())) {
                //放大
                camera.getCameraControl().setLinearZoom(1.0f);
            }
            return true;
        }

        /**
         * 手指在触屏上拖动后，手指抬起，这时候才被调用
         *
         * @e1：The first down motion event that started the fling.
         * - e2：The move motion event that triggered the current onFling.
         * - velocityX：The velocity of this fling measured in pixels per second
         * along the x axis.
         * - velocityY：The velocity of this fling measured in pixels per second
         * along the y axis.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are consumed with no action.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_camerax);
        ButterKnife.bind(this);

        container = findViewById(R.id.container);
        previewView = findViewById(R.id.previewView);
        viewFinder = findViewById(R.id.focusView);
        btTakePicture = findViewById(R.id.bt_takePicture);
        tvRecordTime = findViewById(R.id.tv_record_time);
        tvTakePicture = findViewById(R.id.tv_takePicture);
        tvTakeVideo = findViewById(R.id.tv_takeVideo);
        btFlashMode = findViewById(R.id.bt_flashMode);

        // The future is stored here but first listened to in onResume, so the camera binds only
        // once the activity resumes.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        initCamera();

        // This call only requests the provider again, and its returned future is discarded.
        bindCameraUseCases();

        ActivityUtil.hideStatusBar(this);

        // A short press takes a photo. A long press starts recording, reports the elapsed seconds
        // and stops recording when the button reports the end.
        btTakePicture.setOnClickListener(new CircleProgressButtonView.OnClickListener() {
            @Override
            public void onClick() {
                takePicture();
            }
        });
        btTakePicture.setOnLongClickListener(new CircleProgressButtonView.OnLongClickListener() {
            @Override
            public void onLongClick() {
                startRecord();
            }

            @Override
            public void onNoMinRecord(int currentTime) {
                // Shows the button's elapsed seconds as mm:ss.
                tvRecordTime.setText(format(currentTime));
            }

            @Override
            public void onRecordFinishedListener() {
                stopRecord();
            }

        });

        // startRecord, stopRecord and onDestroy all use mCountDownTimer, so it must exist before
        // any of them runs.
        initTimer();
    }

    private void initCamera() {
        // One worker thread receives the ImageCapture save callbacks, and onDestroy shuts it down.
        executorService = Executors.newSingleThreadExecutor();

        mGestureDetector = new GestureDetector(this, onGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(this, onScaleGestureListener);
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The scale detector sees every event first, so isInProgress reflects the current
                // event before tap detection is considered.
                mScaleGestureDetector.onTouchEvent(motionEvent);
                //在缩放时，不会使用点击事件
                if (!mScaleGestureDetector.isInProgress()) {
                    //这个是单击和双击的系统回调
                    mGestureDetector.onTouchEvent(motionEvent);
                }

                //必须返回true，接收触屏事件流
                return true;
            }
        });

    }

    /**
     * The listener runs on the main thread once the future completes, or at once if it already
     * has, then stores the provider and binds. Both exceptions are swallowed, leaving
     * cameraProvider as it was. Each resume adds another listener.
     */
    private void initCameraProviderFuture() {
        cameraProviderFuture.addListener(() -> {
            try {
                // Camera provider is now guaranteed to be available
                cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                // No errors need to be handled for this Future.
                // This should never be reached.
            }},ContextCompat.getMainExecutor(this));
    }

    private void bindCameraUseCases() {
        ProcessCameraProvider.getInstance(this);
    }

    @SuppressLint("RestrictedApi")
    void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        // Rotation stays ROTATION_0 when previewView has no display yet and the lookup throws.
        Display display = null;
        int rotation = Surface.ROTATION_0;
        try {
            display = previewView.getDisplay();
            rotation = display.getRotation();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The flash setting is read only when the use case is built, so toggling flash takes
        // effect only through this rebuild.
        imageCapture = new ImageCapture.Builder()
                .setTargetRotation(rotation)
                .setFlashMode(isFlashMode ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        // Tries UHD, FHD, HD, then SD in that order, and uses the fallback strategy relative to SD
        // only when none of the listed qualities is supported.
        QualitySelector qualitySelector = QualitySelector.fromOrderedList(
        CollectionUtils.listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD), FallbackStrategy.lowerQualityOrHigherThan(Quality.SD));

        Recorder recorder = new Recorder.Builder()
                .setQualitySelector(qualitySelector)
                .build();

        // Each bind replaces videoCapture and imageCapture, which startRecord and takePicture then
        // use.
        videoCapture = VideoCapture.withOutput(recorder);

        // Must unbind the use-cases before rebinding them.
        cameraProvider.unbindAll();

        Preview.Builder previewBuilder = new Preview.Builder();

        preview = previewBuilder.build();
        // Preview, video and image capture are bound together on every call. The lens is the back
        // one when isRequireLensFacing is false and the front one when it is true, and isVideo
        // does not change what is bound.
        camera = cameraProvider.bindToLifecycle(this,
                new CameraSelector.Builder().requireLensFacing(!isRequireLensFacing ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT).build(), preview, videoCapture, imageCapture);
        // Frames reach previewView once its surface provider is attached to the new Preview.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
    }

    /**
     * Every toggle ends in bindPreview, which expects cameraProvider to be set, so it relies on
     * the provider future having completed.
     */
    @OnClick({R.id.bt_return, R.id.bt_flashMode, R.id.bt_requireLensFacing, R.id.bt_takePicture,R.id.tv_takePicture, R.id.tv_takeVideo})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_return:
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
            case R.id.bt_flashMode:
                if (isFlashMode) {
                    isFlashMode = false;
                    btFlashMode.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_flash_always_off));
                } else {
                    isFlashMode = true;
                    btFlashMode.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_flash_always_on));
                }
                bindPreview(cameraProvider);
                break;
            case R.id.bt_requireLensFacing:
                if (isRequireLensFacing) {
                    isRequireLensFacing = false;
                } else {
                    isRequireLensFacing = true;
                }
                bindPreview(cameraProvider);
                break;
            case R.id.bt_takePicture:
                takePicture();
                break;
            case R.id.tv_takePicture:
                // The label colors swap only when the mode actually changes, but the flag is set
                // and the camera rebinds on every press.
                if (isVideo) {
                    tvTakeVideo.setTextColor(getResources().getColor(R.color.white));
                    tvTakePicture.setTextColor(getResources().getColor(R.color.darkorange));
                }
                isVideo = false;
                bindPreview(cameraProvider);
                break;
            case R.id.tv_takeVideo:
                if (!isVideo) {
                    tvTakeVideo.setTextColor(getResources().getColor(R.color.darkorange));
                    tvTakePicture.setTextColor(getResources().getColor(R.color.white));
                }
                isVideo = true;
                bindPreview(cameraProvider);
                break;
        }
    }

    /**
     * Saves a JPEG and opens the confirm screen once the file is written.
     */
    private void takePicture() {
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // Names have one-second resolution, so captures within the same second share a file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
        File file = new File(FileUtils.getImageFileName(this), timeStamp + "_cms.jpg");
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).setMetadata(metadata).build();

        imageCapture.takePicture(outputFileOptions, executorService, new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                Intent intent = new Intent(SimpleCameraXActivity.this, PictureConfirmActivity.class);
                Bundle data = new Bundle();
                data.putString("path", file.getAbsolutePath());
                data.putInt("type", 0);
                intent.putExtra("data", data);
                launcher.launch(intent);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // Failures are only logged, and the user sees no feedback.
                Log.e("takePictureErr", ""+ exception.getMessage());
            }
        });
    }

    /**
     * Shows an explanation dialog if audio permission is missing, then asks for it. It then goes
     * on without waiting for the answer: it builds a timestamped MP4 file, starts the 60-second
     * timer and records with audio, reporting events on the main thread.
     */
    private void startRecord() {
        if (!XXPermissions.isGranted(this, Manifest.permission.RECORD_AUDIO)) {
            permissionDialog = new PermissionDialog(this, Manifest.permission.RECORD_AUDIO);
            permissionDialog.show();
            permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        XXPermissions.with(this)
                .permission(Manifest.permission.RECORD_AUDIO)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // The dialog is dismissed on a grant, but on a denial only when it is
                        // permanent; otherwise it stays open.
                        if (permissions != null && permissionDialog != null) {
                            permissionDialog.dismiss();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        OnPermissionCallback.super.onDenied(permissions, never);
                        if (never) {
                            if (permissions != null && permissionDialog != null) {
                                permissionDialog.dismiss();
                            }
                        }
                    }
                });
        // videoCapture is null until bindPreview has run.
        if (videoCapture == null) {
            return;
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
            videoFile = new File(FileUtils.getVideoFileName(this), timeStamp + "_cms.mp4");

            FileOutputOptions fileOutputOptions = new FileOutputOptions.Builder(videoFile).build();
            //检查录音权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The request above answers asynchronously, so this check sees the permission as
                // it stood at the long press and returns without recording if it is missing.
                Toast.makeText(this, "获取权限失败，请在设置中允许后继续使用", Toast.LENGTH_SHORT).show();
                return;
            }
            // The timer starts before the recording and ticks once a second for up to 60 seconds.
            mCountDownTimer.start();
            isStart = true;
            this.recording = videoCapture.getOutput()
                    .prepareRecording(this, fileOutputOptions)
                    .withAudioEnabled()
                    .start(ContextCompat.getMainExecutor(this), new Consumer<VideoRecordEvent>() {
                        @Override
                        public void accept(VideoRecordEvent videoRecordEvent) {
                            // The confirm screen opens only for a recording that finalized without
                            // an error; the recording is released either way.
                            if (videoRecordEvent instanceof VideoRecordEvent.Finalize) {
                                VideoRecordEvent.Finalize finalizeEvent = (VideoRecordEvent.Finalize) videoRecordEvent;
                                int error = finalizeEvent.getError();
                                // The output URI is read and discarded, and the path sent on comes
                                // from videoFile.
                                finalizeEvent.getOutputResults().getOutputUri();
                                if (error == VideoRecordEvent.Finalize.ERROR_NONE) {
                                    Intent intent = new Intent(SimpleCameraXActivity.this, PictureConfirmActivity.class);
                                    Bundle data = new Bundle();
                                    data.putString("path", videoFile.getAbsolutePath());
                                    data.putInt("type", 1);
                                    intent.putExtra("data", data);
                                    launcher.launch(intent);
                                }
                                // Closing and clearing the recording here means a later stopRecord
                                // finds nothing to stop.
                                if (recording != null) {
                                    recording.close();
                                    recording = null;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Resets the timer and label, then stops the recording. This produces the Finalize event
     * above, which opens the confirm screen on success.
     */
    private void stopRecord() {
        isStart = false;
        mCountDownTimer.cancel();
        tvRecordTime.setText("00:00");
        if (recording != null) {
            recording.stop();
        }
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts. On OK with a
     * path, it returns type 0 for a photo and type 1 for any other type, then finishes. Any other
     * result keeps the camera open.
     */
    ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult activityResult) {
            if (activityResult.getResultCode() == RESULT_OK) {
                String sourcePath = activityResult.getData().getStringExtra("path");
                int sourceType = activityResult.getData().getIntExtra("type",0);

                if (sourcePath != null) {
                    if (sourceType == 0) {
                        Intent intent = new Intent();
                        intent.putExtra("path", sourcePath);
                        intent.putExtra("type", 0);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        //拍摄视频
                        Intent intent = new Intent();
                        intent.putExtra("path", sourcePath);
                        intent.putExtra("type", 1);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
    });

    /**
     * The back key cancels and finishes, and false is returned for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding happens again on each resume because onPause unbinds all use cases.
        initCameraProviderFuture();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraProvider != null) {
            // Releases the camera while paused; the provider is kept for the next bind.
            cameraProvider.unbindAll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer and lets the save executor end once queued tasks finish.
        mCountDownTimer.cancel();
        executorService.shutdown();
    }

    public void initTimer() {
        // Counts down 60 s in 1 s ticks, shown as time elapsed since the start.
        mCountDownTimer = new CountDownTimer(mMillisInFuture, mCountDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With 45000 ms left, (60000 − 45000) / 1000 = 15, shown as "00:15".
                long elapsedSeconds = (mMillisInFuture - millisUntilFinished) / 1000;
                tvRecordTime.setText(format((int) elapsedSeconds));
            }

            @Override
            public void onFinish() {
                // The display resets when the countdown ends; the recording itself is not stopped
                // here.
                tvRecordTime.setText("00:00");
            }
        };
    }

    /**
     * Zero-pads minutes and seconds to two digits each: 75 gives "01:15" and 600 gives "10:00".
     * Minutes above 99 print more digits.
     */
    public static String format(int seconds) {
        StringBuilder time = new StringBuilder();
        int minute = seconds / 60;
        int second = seconds % 60;
        if (minute < 10) time.append(0);
        time.append(minute);
        time.append(":");
        if (second < 10) time.append(0);
        time.append(second);
        return time.toString();
    }
}
