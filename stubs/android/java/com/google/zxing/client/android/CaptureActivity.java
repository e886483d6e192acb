// Stand-in for the ZXing Barcode Scanner's CaptureActivity: reads the QR code from the picture file qrscan.png in getExternalFilesDir(null) instead of the camera.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picture is decoded straight away and the activity finishes without showing anything.
        // The launching intent is never read, whereas the real scanner honours extras such as
        // SCAN_FORMATS.
        Result result = decode();
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent("com.google.zxing.client.android.SCAN");
            data.putExtra("SCAN_RESULT", result.getText());
            data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
            byte[] rawBytes = result.getRawBytes();
            if (rawBytes != null && rawBytes.length > 0) {
                data.putExtra("SCAN_RESULT_BYTES", rawBytes);
            }
            // Of the metadata, only orientation and error-correction level are copied. The real
            // scanner also returns extras such as SCAN_RESULT_BYTE_SEGMENTS_0.
            Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
            if (metadata != null) {
                Object orientation = metadata.get(ResultMetadataType.ORIENTATION);
                if (orientation != null) {
                    data.putExtra("SCAN_RESULT_ORIENTATION", ((Integer) orientation).intValue());
                }
                Object level = metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                if (level != null) {
                    data.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", level.toString());
                }
            }
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /** The QR code in the picture, or null when there is no picture or no QR code in it. */
    private Result decode() {
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            return null;
        }
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(new File(dir, "qrscan.png"))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // Only QR codes are tried here, whereas the real scanner can decode many other barcode
            // formats.
            return new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
