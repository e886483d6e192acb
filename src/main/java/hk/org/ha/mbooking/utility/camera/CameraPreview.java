/*
 * Lays out a camera preview by adopting an existing SurfaceView as its only child and sizing it to
 * the aspect ratio of the camera's largest picture size, centred with bars on the spare sides.
 * setCamera must be called first, because it reads the supported sizes and turns on auto focus
 * when the device offers it. onMeasure then stores the largest size in pictureSize. onLayout uses
 * pictureSize for the letterbox, and surfaceChanged writes it to the camera before starting the
 * preview. The surface callbacks attach and stop the preview, and they do nothing while no camera
 * is set.
 */
package hk.org.ha.mbooking.utility.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	private final String		logTag	= "Preview";

	SurfaceView					surfaceView;
	SurfaceHolder				surfaceHolder;
	List<Size>					supportedPictureSizes;

	Camera						camera;
	Size						pictureSize;
	AutoFocusCallback	autoFocusCallback	= new AutoFocusCallback() {

																					@Override
																					public void onAutoFocus(final boolean success, final Camera focusedCamera) {
																					}
																				};

	/**
	 * Picks the size with the greatest width times height, and on a tie the earlier entry wins.
	 * The list must hold at least one entry, since get(0) is read before the loop.
	 */
	public Size getLargestPictureSize() {
		Size largestSize = supportedPictureSizes.get(0);
		for (final Size size : supportedPictureSizes) {
			if (size.height * size.width > largestSize.width * largestSize.height) {
				largestSize = size;
			}
		}
		return largestSize;
	}

	public void setCamera(final Camera camera) {
		this.camera = camera;
		if (this.camera != null) {
			// The sizes are cached so that onMeasure can choose pictureSize, and requestLayout
			// makes that measure pass run with the new list.
			supportedPictureSizes = this.camera.getParameters().getSupportedPictureSizes();
			requestLayout();

			final Camera.Parameters params = this.camera.getParameters();

			// Auto focus is set only when the device lists it; otherwise the camera keeps its
			// current focus mode.
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				this.camera.setParameters(params);
			}
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		if (changed && getChildCount() > 0) {
			final View child = getChildAt(0);

			final int width = r - l;
			final int height = b - t;

			int previewWidth = width;
			int previewHeight = height;
			if (pictureSize != null) {
				previewWidth = pictureSize.width;
				previewHeight = pictureSize.height;
			}

			// Center the child SurfaceView within the parent.
			if (width * previewHeight > height * previewWidth) {
				final int scaledChildWidth = previewWidth * height / previewHeight;
				child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
			}
			else {
				final int scaledChildHeight = previewHeight * width / previewWidth;
				child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
			}

		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// We purposely disregard child measurements because act as a
		// wrapper to a SurfaceView that centers the camera preview instead
		// of stretching it.
		final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// pictureSize stays null until a camera has supplied its sizes, and until then onLayout
		// fills the whole view.
		if (supportedPictureSizes != null) {
			pictureSize = getLargestPictureSize();
		}
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		if (camera != null) {
			final Camera.Parameters parameters = camera.getParameters();
			// Uses the pictureSize chosen in onMeasure; the width and height passed to this
			// callback are not used.
			parameters.setPictureSize(pictureSize.width, pictureSize.height);
			requestLayout();

			camera.setParameters(parameters);
			camera.startPreview();
		}
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// The Surface has been created, tell the camera where to draw.
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		}
		catch (final IOException exception) {
			Log.e(logTag, "IOException caused by setPreviewDisplay()", exception);
		}
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview.
		if (camera != null) {
			camera.stopPreview();
		}
	}

	CameraPreview(final Context context, final SurfaceView surfaceView) {
		super(context);

		this.surfaceView = surfaceView;
		// The surface view comes from the activity's layout; it is moved in here, so that
		// onLayout can letterbox it as this view's only child.
		((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
		addView(surfaceView);

		surfaceHolder = this.surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Marks the surface as fed by buffers pushed from outside the app, as a camera preview
		// needs.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
}
