/*
 * Opens each user and technical manual, swipes through its pages with synthetic touch events, and
 * checks the ViewPager's current page, the image it shows and the dot indicator. The fixed 360 by
 * 640 dp screen and native graphics let views be laid out and drawn to real pixels. swipe needs
 * this because it uses the pager's width, and dots needs it because it reads the indicator's
 * pixels. Pages settle only as frames are drawn, so swipe draws the pager's parent repeatedly
 * after each gesture.
 */
package hk.org.ha.mbooking.serviceguide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.LocaleHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Job 6: every manual pages by swiping, with the dot indicator following the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServiceGuideManualPagesTest {

    @Before
    public void englishAsTheHomeScreenLeavesIt() {
        // The manual titles compared below are the English ones.
        new LocaleHelper(RuntimeEnvironment.getApplication()).setLanguage("en");
    }

    @Test
    public void everyManualPagesBySwipingWithTheDotFollowing() {
        // The submit manual differs by patient type: "O" has 8 pages and "N" has 6.
        Intent submitOld = ServiceGuideMenusTest.intent(mBookingServiceGuideUserManualSubmitActivity.class).putExtra("patientType", "O");
        Intent submitNew = ServiceGuideMenusTest.intent(mBookingServiceGuideUserManualSubmitActivity.class).putExtra("patientType", "N");
        // Each row holds the intent to open, the expected title and the page count.
        Object[][] manuals = {
                {submitOld, "Submit a New Case Booking", 8},
                {submitNew, "Submit a New Case Booking", 6},
                {ServiceGuideMenusTest.intent(mBookingServiceGuideUserManualEnquiryActivity.class), "Make an Enquiry", 8},
                {ServiceGuideMenusTest.intent(mBookingServiceGuideUserManualCancelActivity.class), "Cancel an Appointment", 9},
                {ServiceGuideMenusTest.intent(mBookingServiceGuideTechManualCameraActivity.class), "Camera and Storage Permission", 9},
                {ServiceGuideMenusTest.intent(mBookingServiceGuideTechManualCalendarActivity.class), "Calendar Permission", 8},
                {ServiceGuideMenusTest.intent(mBookingServiceGuideTechManualNotificationActivity.class), "Notification Settings", 7},
        };
        for (Object[] m : manuals) {
            Intent intent = (Intent) m[0];
            int pages = (Integer) m[2];
            // visible() attaches and lays out the views, so the pager and indicator have a size
            // for swiping and drawing.
            Activity a = Robolectric.buildActivity(classOf(intent), intent).setup().visible().get();
            assertEquals(m[1], ServiceGuideMenusTest.title(a));
            ViewPager pager = a.findViewById(R.id.pager);
            View indicator = a.findViewById(R.id.indicator);
            Set<Integer> images = new HashSet<>();
            for (int page = 0; page < pages; page++) {
                assertEquals(page, pager.getCurrentItem());
                assertEquals("dot " + page + " of " + pages + " filled", page + "/" + pages, dots(indicator));
                // The drawable's source resource id identifies each page's image, and collecting
                // them checks that every page shows a different one.
                images.add(shadowOf(shownImage(pager).getDrawable()).getCreatedFromResId());
                // The swipe after the last page checks that the pager stays there rather than
                // moving on.
                swipe(pager, true);
            }
            // past the last page a swipe stays there; swiping back goes to the page before
            assertEquals(pages - 1, pager.getCurrentItem());
            assertEquals("every page shows its own image", pages, images.size());
            swipe(pager, false);
            // A swipe back from the last page moves to the page before it, and the filled dot
            // follows.
            assertEquals(pages - 2, pager.getCurrentItem());
            assertEquals((pages - 2) + "/" + pages, dots(indicator));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The activity class is resolved from the intent's component name, so the table needs
            // only intents.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The page the pager shows: its child lying where the pager has scrolled to. */
    private static ImageView shownImage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The shown page is the child whose left edge equals the pager's horizontal scroll;
            // for example, on a 720 px pager, page 2 lies at left 1440 when scrollX is 1440.
            if (child.getLeft() == pager.getScrollX()) {
                return child.findViewById(R.id.page);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** A finger drag across most of the pager, to the left (next page) or to the right. */
    private static void swipe(ViewPager pager, boolean next) {
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        // For the next page the finger moves from 90% to 10% of the width, e.g. from 900 to 100 on
        // a 1000 px pager, and the reverse for the previous page.
        float from = next ? w * 0.9f : w * 0.1f, to = next ? w * 0.1f : w * 0.9f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves are sent 30 ms apart, each a tenth further along, and the release follows at
        // 330 ms.
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, to, y, 0));
        // the page settles as the screen draws its frames (drawing the pager's parent runs its scroll)
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Fifty frames of 16 ms, about 800 ms in all, give the settling scroll time to finish.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            ((View) pager.getParent()).draw(frame);
        }
    }

    /**
     * Reads the indicator as drawn: along its middle row a hollow dot crosses two thin runs of
     * colour, the filled one a wide run. Returns "index of the filled dot/number of dots".
     */
    private static String dots(View indicator) {
        Bitmap bmp = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bmp));
        java.util.List<Integer> runs = new java.util.ArrayList<>();
        int run = 0, widest = 0;
        // x runs one past the last column, so a run that reaches the right edge is still closed
        // and counted.
        for (int x = 0; x <= bmp.getWidth(); x++) {
            // A pixel on the middle row counts as coloured when its alpha is above 128.
            if (x < bmp.getWidth() && Color.alpha(bmp.getPixel(x, bmp.getHeight() / 2)) > 128) {
                run++;
            } else if (run > 0) {
                runs.add(run);
                widest = Math.max(widest, run);
                run = 0;
            }
        }
        int thin = 0, filled = -1, filledCount = 0;
        for (int r : runs) {
            // A run wider than half the widest run is taken as the filled dot.
            if (r > widest / 2) {
                // Each hollow dot before the filled one has added two thin runs, so thin / 2 is
                // the filled dot's index. For three dots with the middle one filled, the runs are
                // thin, thin, wide, thin, thin: filled = 2 / 2 = 1, the total is 4 / 2 + 1 = 3,
                // and the result is "1/3".
                filled = thin / 2;
                filledCount++;
            } else {
                thin++;
            }
        }
        // A drawing with no wide run, or with more than one, fails here instead of returning a
        // misleading index.
        assertEquals("one filled dot", 1, filledCount);
        return filled + "/" + (thin / 2 + 1);
    }
}
