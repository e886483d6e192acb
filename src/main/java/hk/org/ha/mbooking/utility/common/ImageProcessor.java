/*
 * Prepares photos for upload: it decodes images from files or Base64, rotates them by EXIF or
 * display rotation and stamps a watermark drawable onto main images. It also renders an address
 * card and saves JPEGs, compressing them again to aim for at most 500 KiB before copying them into
 * an app data folder. Before the watermark is loaded, the app's default language is applied again
 * through LocaleHelper. Methods that use resources or the application object rely on the context
 * given to the constructor, whose application context must be an mBookingMapping.
 */
package hk.org.ha.mbooking.utility.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.view.Surface;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageProcessor {

    private Context context;
    /**
     * createThumbnail centre-crops and scales to exactly this width and height in pixels.
     */
    final int THUMBNAIL_SIZE = 256;
    /**
     * Subfolder that copyToAppStorage appends to the ImageFileStore directory.
     */
    private String dataDir = "/data";

    public ImageProcessor(Context context) {
        this.context = context;
    }

    /**
     * Compares only the shorter side with its requested size and rounds the ratio. For a 4000x3000
     * image and a request of 1000x750, the height is used: round(3000/750) = 4. A result of 0 is
     * possible when the shorter side is under half its requested size, and BitmapFactory treats
     * that like 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Ratio of the shorter side to the requested size
            final int ratio;

            if(width > height) {
                ratio = Math.round((float) height / (float) reqHeight);

            } else {
                ratio = Math.round((float) width / (float) reqWidth);

            }

            inSampleSize = ratio;
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String path,
                                                  int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Because inJustDecodeBounds is set, this pass returns no bitmap and only fills outWidth
        // and outHeight for the calculation.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public Bitmap createThumbnail(Bitmap image) {
        return ThumbnailUtils.extractThumbnail(image, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    public Bitmap addWatermark(Bitmap source, int rotate) {
        int w = source.getWidth();
        int h = source.getHeight();

        // The source is drawn before the canvas is rotated, so only the watermark drawn afterwards
        // is tilted 30° about the centre. The rotate argument only chooses its position.
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        canvas.rotate(30, w/2.0F, h/2.0F);

        float y = 0;
        float x = 0;

        // For 90/270 the mark sits at (0, 500). For 0/180, x is w/2.5 and y is h/1.8; for example,
        // 1000x900 gives (400, 500). Other values put it at (0, 0).
        switch(rotate) {
            case 90:
            case 270:
                y = 500;
                break;
            case 0:
            case 180:
                x = (float) (w/2.5);
                y = (float) (h/1.8);
                break;
        }

        // LocaleHelper is set to the stored default language, and that value is then written back
        // to the application.
        LocaleHelper localeHelper = new LocaleHelper(this.context);
        localeHelper.setLanguage(((mBookingMapping) context.getApplicationContext()).getDefaultLanguage());

        // Reapply the app language before loading the watermark resource
        ((mBookingMapping) context.getApplicationContext()).setDefaultLanguage(localeHelper.getLanguage());

        canvas.drawBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.img_watermark_copy), x, y, null);

        return result;
    }

    /**
     * Only orientations Surface.ROTATION_0 and ROTATION_270 rotate, by 90° and 180°. Any Throwable,
     * including OutOfMemoryError, gives null.
     */
    public Bitmap rotateBitmap(Bitmap bitmap,  int orientation, boolean isMainImage) {
        Bitmap tmpBitmap = bitmap;
        try {
            if (orientation == Surface.ROTATION_0) {
                tmpBitmap = rotate(bitmap, 90);
                if(isMainImage) {
                    tmpBitmap = addWatermark(tmpBitmap, 90);
                }
            } else if (orientation == Surface.ROTATION_270) {
                tmpBitmap = rotate(bitmap, 180);
                if(isMainImage) {
                    tmpBitmap = addWatermark(tmpBitmap, 180);
                }
            } else {
                if(isMainImage) {
                    // The other two rotations are not rotated. A main image is watermarked at the
                    // 0-degree position, and any other image is returned as the same object that
                    // was passed in.
                    tmpBitmap = addWatermark(bitmap, 0);
                }
            }
        } catch (Throwable t) {
            tmpBitmap = null;
        }

        return tmpBitmap;
    }

    public Bitmap createAddressImage(String address) {
        // Fixed 800x600 card. TextPaint fills shapes by default, so drawRect paints a solid white
        // area and leaves a 5-pixel black border; the stroke width has no effect on it.
        Bitmap result = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(result, 0, 0, null);
        canvas.drawColor(Color.BLACK);
        TextPaint tPaint = new TextPaint();

        tPaint.setColor(Color.WHITE);
        tPaint.setAntiAlias(true);
        tPaint.setStrokeWidth(3);
        canvas.drawRect(5, 5, 795, 595, tPaint);

        tPaint.setStrokeWidth(0);
        tPaint.setColor(Color.BLACK);
        tPaint.setTextSize(28);

        // Wraps the address at 790 pixels, with line spacing multiplier 1 and 1 extra pixel
        // between lines.
        StaticLayout staticLayout = new StaticLayout(address, tPaint, 790, Layout.Alignment.ALIGN_NORMAL, 1,1, false);


        canvas.save();
        // The label's baseline is at y=80. The address block then starts at (20, 140), and
        // save/restore undoes the translate.
        canvas.drawText(context.getString(R.string.document_select_address_text), 20, 80, tPaint);
        canvas.translate(20, 140);

        staticLayout.draw(canvas);

        canvas.restore();

        return result;
    }

    public Bitmap decodeWithOrientation(String path, boolean isMainImage) {
        Bitmap tmpBitmap = null;

        try {
            ExifInterface exif = new ExifInterface(path);
            // Flips, transposes and an absent tag all fall to the default case, which uses 0
            // degrees.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            int rotate = 0;

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    tmpBitmap = rotate(bitmap, 270);
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    tmpBitmap = rotate(bitmap, 180);
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    tmpBitmap = rotate(bitmap, 90);
                    rotate = 90;
                    break;
                default:
                    rotate = 0;
                    tmpBitmap = rotate(bitmap, 0);
            }

            if(isMainImage) {
                tmpBitmap = addWatermark(tmpBitmap, rotate);
            }
        } catch (Throwable t) {
            // A missing or undecodable file makes decodeFile return null, and the rotate call then
            // throws; that also ends up here.
            return null;
        }

        return tmpBitmap;
    }

    public void saveCompressed(Bitmap bitmap, String path) {

        OutputStream os = null;
        OutputStream os2 = null;
        try {
            os = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // On KitKat and later this is a pixel count. A 4000x3000 image gives 12,000,000, which
        // meets 11,904,192 but not 15,872,256, so quality 25 is used.
        int size = getBitmapSize(bitmap);

        if(size >= 15872256) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, os);
        } else if(size >= 11904192){
            bitmap.compress(Bitmap.CompressFormat.JPEG, 25, os);
        } else if(size >= 8856576){
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, os);
        } else if(size >= 7990272){
            bitmap.compress(Bitmap.CompressFormat.JPEG, 35, os);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, os);
        }

        File testFileSize = new File(path);

        // 500 × 1024 = 512,000 bytes. The requested size equals the bitmap's own size, so the
        // saved file decodes at full size and this step only encodes it again at quality 20. The
        // same check repeats once below, so there are at most two re-encodings.
        if(testFileSize.length() > 500 * 1024) {
            Bitmap sourceBitmap = decodeSampledBitmap(path, bitmap.getWidth(), bitmap.getHeight());
            try {
                os2 = new FileOutputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 20, os2);

            try {
                os2.flush();
                os2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        testFileSize = new File(path);

        if(testFileSize.length() > 500 * 1024) {
            Bitmap sourceBitmap = decodeSampledBitmap(path, bitmap.getWidth(), bitmap.getHeight());
            try {
                os2 = new FileOutputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 20, os2);

            try {
                os2.flush();
                os2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs after every write to path is finished, so the copy holds the final compressed
        // bytes.
        copyToAppStorage(path);

    }

    /**
     * Rotates about the origin with filtering. For 90 and 270 degrees, width and height swap in
     * the result.
     */
    public Bitmap rotate(Bitmap bitmap, int degrees) {
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        Matrix mtx = new Matrix();
        mtx.postRotate(degrees);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    public Bitmap decodeBase64(String encoded) {
        byte[] decodedString = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Always JPEG at quality 40. Base64.DEFAULT breaks the text into lines every 76 characters.
     */
    public String encodeBase64(Bitmap bitmap) {
        byte[] encode;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
        encode = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(encode, Base64.DEFAULT);
    }

    /**
     * Returns pixels on KitKat and later but bytes on earlier versions. For ARGB_8888 that is 4
     * bytes per pixel, so the thresholds in saveCompressed are reached at a quarter of the pixels
     * there.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected int getBitmapSize(Bitmap bitmap){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getWidth()*bitmap.getHeight();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

    }

    /**
     * The key is the last path segment up to its first dot; "/a/b/abc.1.jpg" gives "abc".
     * ImageFileStore turns the key into the final file name, and the file is copied byte for byte
     * into <directory>/data, which is created if it is missing.
     */
    public void copyToAppStorage(String fullPathName) {
        File baseDir = new ImageFileStore(context).getDirectory();

        String[] tempNames = fullPathName.split("/");
        String []fileNames = tempNames[tempNames.length - 1].split("\\.");
        ImageFileStore ifs = new ImageFileStore();
        String finalFileName = ifs.getFileNameByKey(fileNames[0]);

        File mainDataDir = new File(baseDir.getAbsolutePath() + this.dataDir);
        mainDataDir.mkdirs();
        File output = new File(mainDataDir, finalFileName);
        Bitmap bitmap = BitmapFactory.decodeFile(fullPathName);
        try {
            ifs.copyFile(new File(fullPathName), output);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
