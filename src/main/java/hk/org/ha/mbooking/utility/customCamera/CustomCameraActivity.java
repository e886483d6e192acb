/*
 * Full-screen camera screen that shows a live preview under an overlay frame, takes one picture
 * and passes it to a preview screen for confirmation. The surface callbacks drive the camera's
 * life. surfaceCreated checks the permission and opens the camera; surfaceChanged, or the
 * permission result, sets rotation, sizes and layout and starts the preview; surfaceDestroyed
 * releases the camera. A capture writes the picture into the application's shared CapturedImage
 * and launches the preview screen. An OK there ends this screen with RESULT_OK; any other result
 * clears the stored bytes. The imageType extra fixes the orientation for the hkid and bc types.
 */
package hk.org.ha.mbooking.utility.customCamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.IOException;
import java.util.List;

public class CustomCameraActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Intent extra keys for the drawable resource ids of the portrait and landscape overlay
     * frames. A missing extra reads as 0, which means no overlay is set.
     */
    public static String frameExtra = "frame";
    public static String frameLandExtra = "frameLand";

    SurfaceHolder surfaceHolder;
    Camera camera;
    View previewView, previewGroup;
    ImageView watermarkView;
    int portraitFrame, landscapeFrame;

    private LocaleHelper localeHelper;

    final float ratio4x3 = 4.0f / 3.0f;
    final float ratio16x9 = 16.0f / 9.0f;
    /**
     * wideRatio is the target aspect ratio for picture sizes in chooseSizes: 16:9 is about 1.778,
     * and 4:3 is about 1.333.
     */
    final float wideRatio = ratio16x9;

    /**
     * Tracks whether startPreview has run, so that configurePreview can stop a running preview
     * before it changes sizes.
     */
    boolean previewing = false;
    /**
     * Holds a Surface.ROTATION_* value set in configurePreview, which is copied into the captured
     * image and stored on the application.
     */
    int orientation = 0;
    /**
     * Blocks further shutter presses until onPictureTaken clears it.
     */
    boolean capturing = false;
    /**
     * Read from the imageType extra, defaulting to hkid; it selects the orientation lock in
     * onCreate and the forced rotation in configurePreview.
     */
    public String imageType = "";
    public final String hkidType = "hkid";
    public final String bcType = "bc";
    public final String addrProofType = "addr_proof";
    public final String refLetterType = "ref_letter";

    /**
     * Stops any running preview, then chooses the rotation, overlay frame, picture size and
     * preview size. It resizes the preview container to the preview's aspect ratio and restarts
     * the preview.
     */
    private void configurePreview() {
        if (previewing) {
            camera.stopPreview();
            previewing = false;
        }

        // force orientation for hkid and bc
        if (imageType.equals(hkidType)) {
            // ROTATION_90 is landscape and ROTATION_0 portrait, matching the orientation locks
            // requested in onCreate.
            orientation = Surface.ROTATION_90;
        } else if (imageType.equals(bcType)) {
            orientation = Surface.ROTATION_0;
        } else {
            // Other types follow the current display rotation, which the sensor orientation lock
            // allows to change.
            orientation = ((WindowManager) getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        }

        // Portrait rotations use portraitFrame and landscape rotations use landscapeFrame; a frame
        // id of 0 leaves the overlay unchanged. ROTATION_90 does not call setDisplayOrientation.
        switch (this.orientation) {
            case Surface.ROTATION_0:
                camera.setDisplayOrientation(90); // portrait mode
                if (portraitFrame > 0) {
                    watermarkView.setImageDrawable(getResources().getDrawable(portraitFrame));
                }
                break;

            case Surface.ROTATION_90:
                if (landscapeFrame > 0) {
                    watermarkView.setImageDrawable(getResources().getDrawable(landscapeFrame));
                }
                break;

            case Surface.ROTATION_180: // portrait mode, upside down
                camera.setDisplayOrientation(270);
                if (portraitFrame > 0) {
                    watermarkView.setImageDrawable(getResources().getDrawable(portraitFrame));
                }
                break;

            case Surface.ROTATION_270:
                camera.setDisplayOrientation(180);
                if (landscapeFrame > 0) {
                    watermarkView.setImageDrawable(getResources().getDrawable(landscapeFrame));
                }
        }

        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                params.getSupportedPictureSizes();

                // sizes[0] is the picture size and sizes[1] is the preview size.
                Camera.Size[] sizes = chooseSizes(params.getSupportedPictureSizes(),
                        params.getSupportedPreviewSizes());
                Log.d("Camera", "Selected size img: (" + sizes[0].width + ", " +
                        sizes[0].height + "), preview: (" + sizes[1].width + "." + sizes[1].height + ")");

                params.setPictureSize(sizes[0].width, sizes[0].height);
                params.setPreviewSize(sizes[1].width, sizes[1].height);


                // fit the preview into the view without stretching
                int targetW = previewView.getWidth();
                int targetH = previewView.getHeight();
                float ratio;
                // In portrait, the landscape preview size is shown on its side, so the ratio is
                // taken as height over width.
                if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
                    ratio = (float) sizes[1].height / sizes[1].width;
                } else {
                    ratio = (float) sizes[1].width / sizes[1].height;
                }

                // Fills the view's width first and clamps to its height. Example: a 1080x1920 view
                // in portrait with a 1920x1080 preview gives ratio 0.5625 and finalH 1080/0.5625 =
                // 1920, which fits. A 1200-high view would clamp finalH to 1200 and finalW to 675.
                int finalW = targetW;
                int finalH = (int) (finalW / ratio);
                if (finalH > targetH) {
                    finalH = targetH;
                    finalW = (int) (finalH * ratio);
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewGroup.getLayoutParams();
                layoutParams.width = finalW;
                layoutParams.height = finalH;
                previewGroup.setLayoutParams(layoutParams);

                // The chosen sizes take effect here, and setPreviewDisplay binds the output to the
                // SurfaceView before the preview starts.
                camera.setParameters(params);
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the first picture size within 0.1 of 16:9 that is at least 1920 wide, or else the
     * first size listed. It then picks the first preview size within 0.1 of that picture's ratio,
     * or else the first listed. Lists are scanned in the order the camera reports them, so the
     * first match wins, not the largest.
     */
    private Camera.Size[] chooseSizes(List<Camera.Size> pictureSizes, List<Camera.Size> previewSizes) {
        Camera.Size[] selectedSizes = new Camera.Size[]{null, null};

        // find a wide picture size at least 1920 pixels wide
        float targetRatio = wideRatio;

        int sizeCount = pictureSizes.size();
        for (int i = 0; i < sizeCount; i++) {
            Camera.Size s = pictureSizes.get(i);
            float ratio = (float) s.width / s.height;
            // Example: 1920x1080 gives 1.778, a difference of 0, so it qualifies; 1600x1200 gives
            // 1.333, which is 0.44 off, so it is skipped.
            if (Math.abs(ratio - targetRatio) < 0.1) {
                if (s.width >= 1920) {
                    selectedSizes[0] = s;
                    break;
                }
            }
        }
        if (selectedSizes[0] == null) {
            selectedSizes[0] = pictureSizes.get(0);  // fall back to the first size
        }

        // find preview with similar ratio
        float ratio = (float) selectedSizes[0].width / selectedSizes[0].height;
        sizeCount = previewSizes.size();
        for (int i = 0; i < sizeCount; i++) {
            Camera.Size s = previewSizes.get(i);
            float r = (float) s.width / s.height;
            if (Math.abs(r - ratio) < 0.1) {
                selectedSizes[1] = s;
                break;
            }
        }
        if (selectedSizes[1] == null) {
            selectedSizes[1] = previewSizes.get(0);  // fall back to the first size
        }
        return selectedSizes;
    }

    /**
     * If the camera cannot be opened, the screen ends with RESULT_CANCELED, so the caller sees the
     * capture as abandoned.
     */
    private void initCamera() {
        camera = getCamera();
        if (camera == null) { // open camera failed, abort capture
            Intent result = new Intent();
            setResult(Activity.RESULT_CANCELED, result);
            finish();
        }
    }

    /**
     * Camera.open() with no argument opens the first back-facing camera; any exception it throws
     * yields null.
     */
    private static Camera getCamera() {
        Camera c;
        try {
            c = Camera.open();
        } catch (Exception e) {
            Log.d("getCamera failed", e.toString());
            c = null;
        }
        return c;
    }

    /**
     * Tapping the preview switches focus back to continuous-picture mode, clears focus areas where
     * the camera supports them, and restarts the preview. It does nothing if that mode is already
     * set.
     */
    private View.OnClickListener focusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                Camera.Parameters params = camera.getParameters();
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                if (params.getMaxNumFocusAreas() > 0) {
                    params.setFocusAreas(null);
                }
                camera.setParameters(params);
                camera.startPreview();
            }
        }
    };

    /**
     * Ignores taps while a capture is in progress. In auto or macro focus mode it focuses first
     * and shoots from the autofocus callback; other modes shoot at once. The orientation is stored
     * on the application so that the preview screen can lock the same orientation.
     */
    private View.OnClickListener captureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!capturing) {
                capturing = true;
                String fm = camera.getParameters().getFocusMode();
                if (fm.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                        fm.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    camera.autoFocus(autoFocusCallback);
                } else {
                    camera.takePicture(null, null, pictureCallback);
                }
                mBookingMapping mBookingApp = (mBookingMapping) getApplication();
                mBookingApp.setCaptureOrientation(orientation);
            }
        }
    };

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The picture is taken whether or not focusing succeeded.
            camera.takePicture(null, null, pictureCallback);
        }
    };

    /**
     * Receives the JPEG bytes, which are the third takePicture callback. It records them in the
     * shared CapturedImage together with the rotation and the configured picture size, clears
     * capturing, and opens the preview screen.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            CapturedImage capturedImage = ((CapturedImageProvider)getApplication()).getCapturedImage();
            capturedImage.data = data;
            capturedImage.orientation = orientation;
            Camera.Size size = camera.getParameters().getPictureSize();
            capturedImage.width = size.width;
            capturedImage.height = size.height;

            capturing = false;
            openPreview();
        }
    };

    private void openPreview() {
        Intent intent = new Intent(this, CustomCameraPreviewActivity.class);
        // Request code 1001 is matched in onActivityResult.
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmation finishes this screen with RESULT_OK and leaves the image data for the
        // caller. Any other result discards the bytes and keeps the camera screen open.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                Intent result = new Intent();
                setResult(Activity.RESULT_OK, result);
                finish();
            } else {
                CapturedImage capturedImage = ((CapturedImageProvider)getApplication()).getCapturedImage();
                capturedImage.data = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes the application's default language to LocaleHelper and writes back the language
        // it reports.
        localeHelper = new LocaleHelper(getApplicationContext());
        localeHelper.setLanguage( ( (mBookingMapping) this.getApplication()).getDefaultLanguage() );
        ( (mBookingMapping) this.getApplication()).setDefaultLanguage(localeHelper.getLanguage());

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_m_booking_custom_camera);

        Bundle extra = getIntent().getExtras();
        // Missing frame extras read as 0, which configurePreview treats as no overlay.
        portraitFrame = extra.getInt(frameExtra, 0);
        landscapeFrame = extra.getInt(frameLandExtra, 0);
        // hkid locks landscape, bc locks portrait, and other types follow the sensor;
        // configurePreview forces the matching rotation for the first two.
        imageType = extra.getString("imageType", hkidType);
        if (imageType.equals(hkidType)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (imageType.equals(bcType)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        getWindow().setFormat(PixelFormat.UNKNOWN);
        surfaceHolder = ((SurfaceView)findViewById(R.id.camera_preview)).getHolder();
        // Registering this activity makes surfaceCreated, surfaceChanged and surfaceDestroyed
        // drive camera setup and release.
        surfaceHolder.addCallback(this);

        watermarkView = (ImageView) findViewById(R.id.watermark);

        ImageButton releaseBtn = (ImageButton)findViewById(R.id.release_btn);
        releaseBtn.setOnClickListener(captureClickListener);

        previewGroup = findViewById(R.id.preview_group);
        previewView = findViewById(R.id.preview_view);
        previewView.setOnClickListener(focusClickListener);

        // Clears any earlier captured bytes, so an old image is not shown or returned.
        CapturedImage capturedImage = ((CapturedImageProvider)getApplication()).getCapturedImage();
        capturedImage.data = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 matches the permission request made in surfaceCreated.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    initCamera();
                    // initCamera has already finished the screen if the camera could not be opened
                    if (camera != null) {
                        // surfaceChanged skips setup while the camera is null, so setup is done
                        // here once the camera opens after the grant.
                        configurePreview();
                    }
                } else {
                    // permission denied, disable the functionality that depends on this permission
                    Intent result = new Intent();
                    setResult(Activity.RESULT_CANCELED, result);
                    finish();
                }
                return;
            }

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Skipped while the camera is closed; after a permission grant, onRequestPermissionsResult
        // configures instead.
        if (camera != null) {
            configurePreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If a user who earlier denied the permission is asked again, they get a toast and the
        // screen cancels. Otherwise the system dialog is requested, and its answer arrives in
        // onRequestPermissionsResult.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Show camera permission is needed
                Toast.makeText(this, "Camera permission needed. Please allow in App Settings for additional functionality.",
                        Toast.LENGTH_LONG).show();

                Intent result = new Intent();
                setResult(Activity.RESULT_CANCELED, result);
                finish();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        1);
            }
        } else {
            initCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview
        // and release the camera.

        if (camera != null) {
            // Releasing frees the camera for a later Camera.open(), and nulling the field makes
            // surfaceChanged skip setup until the camera reopens.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }
}
