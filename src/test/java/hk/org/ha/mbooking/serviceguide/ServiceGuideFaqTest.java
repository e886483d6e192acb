/*
 * Opens the FAQ screen against a BookingServer and checks where its phone number and its two
 * processing periods come from. openFaq builds the all-content screen with guide type 2, which is
 * the FAQ row of the service-guide menu, and polls until the start request's result fills the
 * text. The configured applicationProcessPeriod holds the normal period and the limit, separated
 * by a comma. Any empty part, or everything when the server is stopped, is taken from the app's
 * mBookingMapping values instead.
 */
package hk.org.ha.mbooking.serviceguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import bookingserver.BookingServer;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 3: the FAQ, filled from the server's start values or the app's own when that fails. */
@RunWith(RobolectricTestRunner.class)
public class ServiceGuideFaqTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so config set by one test does not reach the
     * next.
     */
    private BookingServer server;

    @Before
    public void setUp() throws Exception {
        // English is set first so the texts compared below are the English ones.
        new LocaleHelper(RuntimeEnvironment.getApplication()).setLanguage("en");
        server = BookingServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the FAQ as the service-guide menu does and waits for its request to finish. */
    private static String openFaq() throws InterruptedException {
        Activity a = Robolectric.buildActivity(mBookingServiceGuideAllContentMainActivity.class,
                ServiceGuideMenusTest.intent(mBookingServiceGuideAllContentMainActivity.class)
                        .putExtra("serviceGuideType", 2)).setup().get();
        TextView content = a.findViewById(R.id.tvContent);
        // Polls at most 200 times, 50 ms apart, which is about 10 seconds. Each pass idles the
        // main looper so the request's callback can fill the text, and the loop ends as soon as
        // the text is not empty.
        for (int i = 0; i < 200 && content.getText().length() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("FAQ", ServiceGuideMenusTest.title(a));
        // The progress dialog shown for the request must be closed once the content is in.
        assertFalse("progress dismissed", ShadowDialog.getLatestDialog().isShowing());
        return content.getText().toString();
    }

    @Test
    public void faqShowsThePhoneAndPeriodsTheServerGives() throws Exception {
        // "10,30" gives 10 as the normal period and 30 as the limit, as the expected sentences
        // show.
        server.config().put("mobileEnquiryPhoneNo", "2345 6789").put("applicationProcessPeriod", "10,30");
        String faq = openFaq();
        assertTrue(faq, faq.contains("within 10 working days") && faq.contains("up to 30 working days"));
        assertTrue(faq, faq.contains("call 2345 6789"));
        // The start request carries the screen's language, here "EN".
        assertEquals("EN", server.lastRequest("start").getString("language"));
    }

    @Test
    public void faqFallsBackToTheAppsValuesForWhatTheServerDoesNotGive() throws Exception {
        // no phone and no normal period: those come from the app, the limit from the server
        server.config().put("mobileEnquiryPhoneNo", "").put("applicationProcessPeriod", ",30");
        mBookingMapping app = (mBookingMapping) RuntimeEnvironment.getApplication();
        String faq = openFaq();
        // The app's hotline is trimmed before comparing, since the FAQ holds it without
        // surrounding spaces.
        assertTrue(faq, faq.contains("call " + app.getHotline().trim()) && faq.contains("within " + app.getProcessStartPeriod() + " working days")
                && faq.contains("up to 30 working days"));

        // a period of only a comma: both periods from the app
        server.config().put("applicationProcessPeriod", ",");
        faq = openFaq();
        assertTrue(faq, faq.contains("within " + app.getProcessStartPeriod() + " working days") && faq.contains("up to " + app.getProcessEndPeriod() + " working days"));

        // server unreachable: everything from the app
        server.stop();
        // With the server stopped, openFaq still finishes once the text is filled from the app's
        // values.
        faq = openFaq();
        assertTrue(faq, faq.contains("call " + app.getHotline().trim()) && faq.contains("within " + app.getProcessStartPeriod() + " working days")
                && faq.contains("up to " + app.getProcessEndPeriod() + " working days"));
    }
}
