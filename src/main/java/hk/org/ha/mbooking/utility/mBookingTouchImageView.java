/*
 * Shows a drawable fitted and centred in the view, then lets a pinch zoom it between 1x and 5x
 * around the fingers and lets one finger pan it while zoomed. Two matrices are kept: a fit matrix
 * rebuilt from the current drawable and view size, and a zoom matrix of gestures applied after it
 * in view coordinates. applyMatrix combines them whenever either side changes.
 */
package hk.org.ha.mbooking.utility;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-screen preview image that zooms with a pinch and pans with one finger.
 */
public class mBookingTouchImageView extends ImageView {

    private Matrix baseMatrix = new Matrix();
    private Matrix zoomMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    /**
     * The total zoom held in zoomMatrix, kept between 1 and 5 by onScale.
     */
    private float scale = 1f;

    public mBookingTouchImageView(Context context) {
        this(context, null);
    }

    public mBookingTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The requested total is clamped first, and the step is its ratio to the current
                // total: at 4x a pinch of 1.5 asks for 6x, which clamps to 5x, so the step is
                // 1.25; at 1x a pinch of 0.8 gives a step of 1.
                float factor = Math.max(1f, Math.min(5f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /** Back to the whole image fitted in the view. */
    public void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A drawable set while the ImageView constructor runs arrives before this class's field
        // initializers, when zoomMatrix is still null; the matrix is then built later in
        // onSizeChanged.
        if (zoomMatrix != null) applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the scale detector first, so a pinch is seen even when the move code
        // below does nothing.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch, with two fingers down, and at 1x, where the
                // image is only fitted.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && scale > 1f) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                // The last position is updated even when nothing pans, so a pan that follows a
                // pinch does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen continues the pan from where it is
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        // Consuming every event, including the down, keeps the move events coming to this view.
        return true;
    }

    private void applyMatrix() {
        Drawable d = getDrawable();
        // Without a drawable of real size or a laid-out view there is nothing to fit to, so the
        // current matrix is left in place.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(zoomMatrix);
        setImageMatrix(m);
    }
}
