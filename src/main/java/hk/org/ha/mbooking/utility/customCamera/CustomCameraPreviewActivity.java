/*
 * Confirmation screen that shows the picture just taken, sampled to the image view's size and
 * rotated, with OK and Cancel buttons that end it with RESULT_OK or RESULT_CANCELED. Its
 * orientation is locked from the application's capture orientation. onResume posts a background
 * decode to the image view, which reads the shared CapturedImage; showBitmap then sets the result
 * on the UI thread.
 */
package hk.org.ha.mbooking.utility.customCamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

public class CustomCameraPreviewActivity extends Activity {

    private ImageView previewImage;
    private Bitmap bitmap;

    private LocaleHelper localeHelper;

    private void showBitmap() {
        previewImage.setImageBitmap(bitmap);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Samples to about the view's size, then rotates by 90 degrees for either portrait rotation
     * and by 180 for ROTATION_270. ROTATION_90 and unknown values return before createBitmap and
     * keep the unrotated bitmap.
     */
    private void decodeAndRotate(byte[] data, int rotation) {
        bitmap = BitmapSampler.decodeSampled(data, previewImage.getWidth(), previewImage.getHeight());

        // rotate image
        Matrix matrix = new Matrix();
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                matrix.setRotate(90);
                break;
            case Surface.ROTATION_270:
                matrix.setRotate(180);
                break;
            case Surface.ROTATION_90:
            default:
                return;
        }
        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * doInBackground and onPostExecute wrap the decode and show steps, so decodeAndRotate runs off
     * the UI thread and showBitmap runs on it; the result passes through the bitmap field.
     */
    private class DecodeTask extends AsyncTask<Void, Integer, Integer> {

        protected Integer decodeInBackground(Void... v) {
            // "background" task
            CapturedImage capturedImage = ((CapturedImageProvider)getApplication()).getCapturedImage();
            decodeAndRotate(capturedImage.data, capturedImage.orientation);
            return 0;
        }

        protected void onDecodeFinished(Integer result) {
            // UI task
            super.onPostExecute(result);
            showBitmap();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return decodeInBackground(voids);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onDecodeFinished(integer);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localeHelper = new LocaleHelper(getApplicationContext());
        localeHelper.setLanguage( ( (mBookingMapping) this.getApplication()).getDefaultLanguage() );
        ( (mBookingMapping) this.getApplication()).setDefaultLanguage(localeHelper.getLanguage());

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Orientation lock comes from the application's capture orientation: ROTATION_90 landscape,
        // ROTATION_270 reverse landscape, anything else portrait.
        if (((mBookingMapping) getApplication()).getCaptureOrientation() == Surface.ROTATION_90)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (((mBookingMapping) getApplication()).getCaptureOrientation() == Surface.ROTATION_270)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_m_booking_custom_camera_preview);

        previewImage = (ImageView)findViewById(R.id.preview_image);

        Button okBtn = (Button)findViewById(R.id.preview_ok_btn);
        Button cancelBtn = (Button)findViewById(R.id.preview_cancel_btn);

        // OK leaves the shared image data in place, and the camera screen then finishes with
        // RESULT_OK; after Cancel, the camera screen clears the data.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                setResult(Activity.RESULT_CANCELED, result);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // bind data when we execute with layout drawn
        previewImage.post(new Runnable() {

            @Override
            public void run() {

                // Each resume starts a new task, so the image is decoded again every time the
                // screen returns.
                new DecodeTask().execute();


            }

        });

        super.onResume();
    }
}
