// Stand-in for jenly's MLKit barcode module (not served here): camera-scan's scanning activity with
// an analyzer that hands each camera frame to ML Kit's barcode scanner.
package com.king.mlkit.vision.barcode;

import android.graphics.ImageFormat;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.BaseCameraScanActivity;
import com.king.camera.scan.FrameMetadata;
import com.king.camera.scan.analyze.Analyzer;
import com.king.camera.scan.util.ImageUtils;

import java.util.List;

public abstract class BarcodeCameraScanActivity extends BaseCameraScanActivity<List<Barcode>> {
    private BarcodeScanner scanner;

    @Override
    public Analyzer<List<Barcode>> createAnalyzer() {
        return (ImageProxy image, Analyzer.OnAnalyzeListener<List<Barcode>> listener) -> {
            int width = image.getWidth(), height = image.getHeight();
            int rotation = image.getImageInfo().getRotationDegrees();
            byte[] nv21 = new byte[width * height * 3 / 2];
            ImageUtils.yuv_420_888toNv21(image, nv21);
            try {
                if (scanner == null) {
                    scanner = BarcodeScanning.getClient();
                }
                List<Barcode> barcodes = Tasks.await(scanner.process(
                        InputImage.fromByteArray(nv21, width, height, rotation, InputImage.IMAGE_FORMAT_NV21)));
                if (barcodes.isEmpty()) {
                    listener.onFailure(null);
                } else {
                    listener.onSuccess(new AnalyzeResult<>(nv21, ImageFormat.NV21,
                            new FrameMetadata(width, height, rotation), barcodes));
                }
            } catch (Exception e) {
                listener.onFailure(e);
            }
        };
    }
}
