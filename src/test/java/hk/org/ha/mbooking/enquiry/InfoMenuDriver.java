package hk.org.ha.mbooking.enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bookingserver.BookingServer;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.utility.mBookingMapping;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives the enquiry menu as the main screen leaves it, so the information screens get the intents it gives. */
final class InfoMenuDriver {
    final PausedExecutorService background = new PausedExecutorService();

    /** Base of the information screens' tests: the booking server and a driver for each test. */
    abstract static class Base {
        BookingServer server;
        InfoMenuDriver driver;

        @Before
        public void setUp() throws Exception {
            server = BookingServer.start();
            driver = new InfoMenuDriver();
        }

        @After
        public void tearDown() {
            driver.close();
            server.stop();
        }
    }

    InfoMenuDriver() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Opens the enquiry menu in a language ("CHI"/"EN"), clicks the button with this text and returns the intent it starts. */
    Intent openFromMenu(String language, int buttonText) throws Exception {
        mBookingMapping app = (mBookingMapping) RuntimeEnvironment.getApplication();
        // the main screen stores the app version before it opens the menu
        app.setVersionName(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        Intent start = new Intent(app, mBookingEnquiryMainActivity.class)
                .putExtra("language", language).putExtra("devicetoken", "test-token");
        mBookingEnquiryMainActivity menu = Robolectric.buildActivity(mBookingEnquiryMainActivity.class, start).setup().get();
        View button = findByText(menu.getWindow().getDecorView(), menu.getString(buttonText));
        button.performClick();
        finishTasks();
        return shadowOf(menu).getNextStartedActivity();
    }

    /** Runs the AsyncTasks started so far and then what they posted to the main thread. */
    void finishTasks() {
        while (background.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void close() {
        background.shutdownNow();
        ShadowPausedAsyncTask.reset();
    }

    /** The screen gave way to the error screen for data it could not read (code 6001). */
    static void assertDataErrorScreen(Activity screen) {
        Intent error = shadowOf(screen).getNextStartedActivity();
        assertEquals(mBookingCustomExceptionActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(6001, error.getIntExtra("errorCode", 0));
        assertTrue(screen.isFinishing());
    }

    static View findByText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
