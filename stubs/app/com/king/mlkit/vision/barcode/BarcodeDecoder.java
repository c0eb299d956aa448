// Stand-in for jenly's MLKit barcode module (not served here): decodes a bitmap with ML Kit's
// barcode scanner.
package com.king.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.FrameMetadata;
import com.king.camera.scan.analyze.Analyzer;

import java.util.List;

public final class BarcodeDecoder {

    public static void process(Bitmap bitmap, Analyzer.OnAnalyzeListener<List<Barcode>> listener,
                               int format, int... formats) {
        BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(format, formats).build())
                .process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(barcodes -> listener.onSuccess(new AnalyzeResult<>(null, ImageFormat.UNKNOWN,
                        new FrameMetadata(bitmap.getWidth(), bitmap.getHeight(), 0), barcodes)))
                .addOnFailureListener(listener::onFailure);
    }
}
