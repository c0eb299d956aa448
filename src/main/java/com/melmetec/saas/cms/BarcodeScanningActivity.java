/*
 * Camera-based barcode scanner screen built on the ML Kit scanning base activity, which takes its
 * layout from getLayoutId and reports decodes through the callbacks here. When a scan yields a
 * barcode, its display value is returned to the caller under the extra "content" with result code
 * 22, and the screen closes. The return button instead closes the screen with RESULT_CANCELED.
 * startCamera also runs an endless scan-line animation over the preview. processPhoto decodes a
 * picture from a content URI and shows the first barcode's value as a toast rather than returning
 * it.
 */
package com.melmetec.saas.cms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.analyze.Analyzer;
import com.king.mlkit.vision.barcode.BarcodeCameraScanActivity;
import com.king.mlkit.vision.barcode.BarcodeDecoder;

import java.util.List;

public class BarcodeScanningActivity extends  BarcodeCameraScanActivity {

    @Override
    public void onScanResultCallback(@NonNull AnalyzeResult<List<Barcode>> result) {

        // Only the first barcode in the list is used; any other barcodes found in the same frame
        // are ignored.
        if (result.getResult().get(0) != null){
            Intent intent = new Intent();
            intent.putExtra("content", result.getResult().get(0).getDisplayValue());
            // Result code 22 is not one of the standard Activity codes, so the caller has to
            // compare against 22 before reading "content".
            setResult(22, intent);
            finish();
        }
    }



    @Override
    public void onScanResultFailure() {
        super.onScanResultFailure();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public int getFlashlightId() {
        // No flashlight view id is supplied to the base scanner.
        return View.NO_ID;
    }

    @Override
    public int getLayoutId() {
        return R.layout.barcode_scan_layout;
    }

    @Override
    public void startCamera() {
        // The base class starts the camera first; the scan line and the return button are wired up
        // afterwards.
        super.startCamera();
        Button bt_return = findViewById(R.id.bt_return);

        //扫描线动画
        ImageView scan_line = findViewById(R.id.scan_line);
        // Moves the line vertically from the top of its parent to 90% of the parent's height, with
        // no horizontal motion. For example, in a parent 1000 px tall it travels from 0 to 900 px.
        TranslateAnimation animation=new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0.9f);
        // Each pass takes 2.5 s at constant speed, then jumps back to the top and repeats
        // indefinitely.
        animation.setDuration(2500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(new LinearInterpolator());
        scan_line.setAnimation(animation);

        bt_return.setOnClickListener(v->{
            Intent intent = new Intent();
            // An empty Intent is still passed, so the caller gets a non-null data Intent with no
            // extras.
            setResult(RESULT_CANCELED, intent);
            finish();
        });

    }

    private void processPhoto(Uri uri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            // The decoded barcodes arrive in the listener below rather than as a return value.
            BarcodeDecoder.process(bitmap, new Analyzer.OnAnalyzeListener<List<Barcode>>() {

                @Override
                public void onSuccess(@NonNull AnalyzeResult<List<Barcode>> analyzeResult) {
                    List<Barcode> result = analyzeResult.getResult();
                    if (!result.isEmpty()) {
                        Toast.makeText(BarcodeScanningActivity.this, result.get(0).getDisplayValue(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(BarcodeScanningActivity.this, "result is null", Toast.LENGTH_SHORT).show();
                    }
                }


                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(BarcodeScanningActivity.this, "onFailure", Toast.LENGTH_SHORT).show();
                }
            }, 0, new int[0]);
        } catch (Exception e) {
            // Any failure while loading the bitmap or starting the decode is printed, and its
            // message is shown as a toast.
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
