/*
 * Decodes compressed image bytes into a bitmap reduced by a whole-number sample factor. It first
 * reads only the dimensions, then decodes with a factor chosen so the picture's shorter side
 * roughly matches the larger requested side.
 */
package hk.org.ha.mbooking.utility.customCamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapSampler {

    private static int computeSampleSize(int origW, int origH, int targetW, int targetH) {
        int shorterSide = Math.min(origW, origH);
        int targetSide = Math.max(targetW, targetH);
        // Example: a 3264x2448 photo with a 1080x1920 target gives 2448/1920 = 1.275, which rounds
        // to 1, so there is no reduction; results below 1 are raised to 1.
        int inSampleSize = Math.round((float) shorterSide / (float) targetSide);
        return inSampleSize < 1 ? 1 : inSampleSize;
    }

    public static Bitmap decodeSampled(byte[] data, int targetWidth, int targetHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;  // Get bitmap size only
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        options.inSampleSize = computeSampleSize(
            options.outWidth, options.outHeight, targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

}
