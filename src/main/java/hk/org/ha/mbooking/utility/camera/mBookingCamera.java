/*
 * Runs a capture screen that opens the camera in onResume and hands it to a CameraPreview. It
 * frees the camera in onPause, on back, and when a result is returned. A tap on the camera button
 * starts auto focus, and the focus callback takes the picture. The JPEG callback decodes the
 * picture, rotates it by the angle from the starting intent, shows it with accept and cancel
 * buttons, and saves a compressed copy to the given path. The camera field is shared by every
 * step, and the camera button's clickable flag blocks a second capture while one is running.
 */
package hk.org.ha.mbooking.utility.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.ImageProcessor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class mBookingCamera extends Activity {
	Activity					activity;

	Camera						camera	= null;
	CameraPreview			preview;
	FrameLayout				previewFrame;

	ImageButton				cameraButton;
	ImageButton				cancelButton;
	ImageButton				acceptButton;
	RelativeLayout		previewLayout;
	ImageView					imagePreview;
	LinearLayout			progressLayout;

	/**
	 * Set from the "imagePath" and "rotate" extras of the starting intent; without extras they
	 * stay null and 0.
	 */
	String						imagePath;
	int								rotation		= 0;
	/**
	 * to rotate an image
	 */
	public static Bitmap rotateBitmap(final Bitmap src, final float degree) {
		// create new matrix object

		final Matrix matrix = new Matrix();
		// setup rotation degree
		matrix.postRotate(degree);
		// return new bitmap rotated using matrix
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
	}

	/**
	 * Only starts auto focus; the picture itself is taken in autoFocusCallback. With no camera
	 * open this throws, and the button's click handler catches it.
	 */
	public void capturePhoto() {
		camera.autoFocus(autoFocusCallback);
	}

	/**
	 * Reverses what the JPEG callback did: it re-enables the button, restarts the preview that was
	 * stopped, and swaps the captured image for the live frame.
	 */
	public void restartPreview() {
		cameraButton.setClickable(true);
		camera.startPreview();
		previewFrame.setVisibility(FrameLayout.VISIBLE);
		previewLayout.setVisibility(RelativeLayout.INVISIBLE);
	}

	/**
	 * The result intent carries no extras, so the image reaches the caller only through the file
	 * at imagePath.
	 */
	public void finishWithResult() {
		final Intent data = new Intent();
		setResult(RESULT_OK, data);

		releaseCamera();
		finish();
	}

	AutoFocusCallback			autoFocusCallback	= new AutoFocusCallback() {

																							@Override
																							public void onAutoFocus(final boolean success, final Camera camera) {
																								try {
																									// The picture is taken whether or not focusing
																									// succeeded. Only a JPEG callback is passed, so raw
																									// data is not delivered.
																									camera.takePicture(shutterCallback, null, jpegCallback);
																								}
																								catch (final Exception e) {
																									// no picture comes, so undo the click's disabling
																									cameraButton.setClickable(true);
																									progressLayout.setVisibility(LinearLayout.GONE);
																								}
																							}
																						};

	private void setCameraDisplayOrientation(final Activity activity, final int cameraId, final android.hardware.Camera camera) {
		final android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		// Subtracts the screen's turn from the sensor's mounting angle, and adding 360 keeps the
		// result from going negative. For a sensor at 90, ROTATION_0 gives 90, ROTATION_90 gives
		// 0, and ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
		final int result = (info.orientation - degrees + 360) % 360;

		camera.setDisplayOrientation(result);
	}

	@Override
	public void onBackPressed() {
		// No setResult call is made here, so the caller receives the activity's default
		// RESULT_CANCELED.
		releaseCamera();
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_m_booking_camera_layout);
		activity = this;

		// get image path and rotation
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			imagePath = extras.getString("imagePath");
			rotation = extras.getInt("rotate");
		}

		cameraButton = (ImageButton)findViewById(R.id.ibtn_camera);
		progressLayout = (LinearLayout)findViewById(R.id.progress_layout);
		SurfaceView surfaceView;

		surfaceView = (SurfaceView)findViewById(R.id.mBookCameraFragment);

		// This must follow setContentView, because the CameraPreview constructor removes this
		// SurfaceView from its parent in the inflated layout.
		preview = new CameraPreview(this, surfaceView);
		previewFrame = (FrameLayout)findViewById(R.id.preview);
		previewFrame.addView(preview);
		preview.setKeepScreenOn(true);

		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {

					capturePhoto();

				}
				catch (final Exception e) {
					// no capture started (no camera), so the button stays usable
					return;
				}
				// This line is reached only when capturePhoto returned normally, so a second tap
				// cannot start another capture until a callback re-enables the button.
				cameraButton.setClickable(false);
				progressLayout.setVisibility(LinearLayout.VISIBLE);
			}
		});

		previewLayout = (RelativeLayout)findViewById(R.id.rlImagePreview);
		imagePreview = (ImageView)findViewById(R.id.ivImagePreview);
		acceptButton = (ImageButton)findViewById(R.id.ibtnAcceptImage);
		cancelButton = (ImageButton)findViewById(R.id.ibtnCancelImage);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finishWithResult();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				restartPreview();
			}
		});
		previewLayout.setVisibility(RelativeLayout.INVISIBLE);

	}

	/**
	 * after camera takes a picture, show the rotated preview and save the
	 * image file
	 */
	PictureCallback				jpegCallback			= new PictureCallback() {

																							@Override
																							public void onPictureTaken(final byte[] data, final Camera camera) {
																								Bitmap roughBitmap = null;

																								final BitmapFactory.Options options = new BitmapFactory.Options();
																								// These options let the platform free the decoded
																								// pixels under memory pressure and keep a reference
																								// to the input array instead of copying it.
																								options.inPurgeable = true;
																								options.inInputShareable = true;
																								roughBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

																								try {
																									new ExifInterface(imagePath);
																								}
																								catch (final IOException e1) {
																									e1.printStackTrace();
																								}

																								Bitmap bm;
																								// rotate bitmap by the requested angle
																								bm = rotateBitmap(roughBitmap, rotation);
																								imagePreview.setImageBitmap(bm);
																								progressLayout.setVisibility(LinearLayout.GONE);
																								previewLayout.setVisibility(RelativeLayout.VISIBLE);
																								// The preview stays stopped until restartPreview
																								// runs when the user cancels.
																								camera.stopPreview();
																								previewFrame.setVisibility(FrameLayout.INVISIBLE);
																								FileOutputStream out = null;
																								ImageProcessor processor;
																								try {
																									// Opening and closing the stream creates or empties
																									// the file first, so a path that cannot be written
																									// fails here, before the compressed save.
																									out = new FileOutputStream(imagePath);
																									out.close();
																									processor = new ImageProcessor(activity);
																									processor.saveCompressed(bm, imagePath);

																								}
																								catch (final FileNotFoundException e) {
																									e.printStackTrace();
																									// nothing was saved: end as cancelled, not with a success result
																									releaseCamera();
																									finish();
																								}
																								catch (final IOException e) {
																									e.printStackTrace();
																									releaseCamera();
																									finish();
																								}
																							}
																						};

	PictureCallback				rawPictureCallback	= new PictureCallback() {

																							@Override
																							public void onPictureTaken(final byte[] data, final Camera camera) {
																							}
																						};

	ShutterCallback				shutterCallback		= new ShutterCallback() {

																							@Override
																							public void onShutter() {
																							}
																						};

	@Override
	public void onPause() {
		super.onPause();
		// onResume opens the camera again because releaseCamera leaves the field null.
		releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (camera == null) {
			try {
				// Camera.open returns the first back-facing camera, or null if there is none. Any
				// failure is swallowed, which leaves camera null and the screen without a preview.
				camera = Camera.open();
			}
			catch (final Exception e) {
			}

			if (camera != null) {
				camera.startPreview();
				camera.setErrorCallback(new Camera.ErrorCallback() {

					@Override
					public void onError(final int error, final Camera camera) {
						// Drops the failed camera and opens a new one into the shared field, so
						// later captures and releaseCamera use the replacement.
						mBookingCamera.this.camera.release();
						mBookingCamera.this.camera = Camera.open();
						// Set up as onResume does; the surface already exists, so it is attached here.
						mBookingCamera.this.camera.setErrorCallback(this);
						setCameraDisplayOrientation(activity, Camera.CameraInfo.CAMERA_FACING_BACK, mBookingCamera.this.camera);
						preview.setCamera(mBookingCamera.this.camera);
						preview.surfaceCreated(preview.surfaceHolder);
						mBookingCamera.this.camera.startPreview();
						Log.d("Camera died", "error camera");
					}
				});
			}
		}
		if (camera != null) {
			// Orientation is set only from Ice Cream Sandwich on; on older systems the preview
			// keeps the camera's default orientation.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				setCameraDisplayOrientation(activity, Camera.CameraInfo.CAMERA_FACING_BACK, camera);
			}
			preview.setCamera(camera);
		}
	}

	/**
	 * A second call does nothing, because camera is nulled at the end. Clearing the preview's
	 * camera before the release makes its surface callbacks ignore the released object.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.setErrorCallback(null);
			camera.stopPreview();
			preview.setCamera(null);
			camera.release();
			camera = null;
		}
	}
}
