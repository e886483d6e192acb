/*
 * Draws one small circle per page of an attached ViewPager, filled for the selected page and
 * outlined for the others, and repaints when the pager reports a new selection. setViewPager wires
 * in the pager and reads its current page. onMeasure and onDraw both size the row from the
 * adapter's page count and the shared radius, so the two must stay in step.
 */
package hk.org.ha.mbooking.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class mBookingCirclePageIndicator extends View implements PageChangeListener {

    ViewPager viewPager;
    int currentPage;
    float radius;
    Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public mBookingCirclePageIndicator(Context context) {
        this(context, null);
    }

    public mBookingCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4dp in pixels, for example 8px at density 2, and the outline is a third of
        // that.
        radius = 4 * getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 3);
        strokePaint.setColor(Color.GRAY);
        fillPaint.setColor(Color.DKGRAY);
    }

    public void setViewPager(ViewPager view) {
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // A new pager can change the page count and so the measured width, so a new layout is
        // requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    int getCount() {
        return (viewPager == null || viewPager.getAdapter() == null) ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Each dot is 2r wide with a 2r gap between dots, plus one pixel for the truncating cast:
        // with r = 8 and 3 pages the row is 48 + 32 = 80px, plus padding, plus 1.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius * 2) + 1;
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + strokePaint.getStrokeWidth()) + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        float step = 4 * radius;
        // Dots are centred in the full width, one centre 4r from the next: with width 200, r = 8
        // and 3 pages the row is 80px, so the centres fall at 68, 100 and 132.
        float left = (getWidth() - (count * 2 * radius + (count - 1) * 2 * radius)) / 2 + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    /**
     * Only a selection moves the filled dot, so scrolling between pages changes nothing.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
