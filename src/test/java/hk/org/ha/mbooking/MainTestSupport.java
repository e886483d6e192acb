package hk.org.ha.mbooking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import bookingserver.BookingServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** What the main area's tests share: the booking server's stand-in, a quiet start and a wait. */
public abstract class MainTestSupport {

    protected BookingServer server;
    private Thread.UncaughtExceptionHandler handlerBefore;

    @Before
    public void startServer() throws Exception {
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        mBookingMainActivity.tokenUpdatePending = false;
        server = BookingServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // BaseActivity installs CrashHandler (which ends the process) as the default handler.
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences access() {
        return app().getSharedPreferences("BOOKHA_ACCESS", Context.MODE_PRIVATE);
    }

    /** A later start: terms and notice confirmed, the server already knows this device's push token. */
    protected static void seenBefore() {
        app().getSharedPreferences("push_token_standin", Context.MODE_PRIVATE).edit().putString("token", "tok-1").commit();
        access().edit().putBoolean("first_access_1_4_0", false).putBoolean("update_notice", false)
                .putString("bookha_old_token", "tok-1").putString("bookha_instant_token", "tok-1").commit();
    }

    /** Clicks a view, then runs what the click posted (dialog buttons post their listener). */
    protected static void click(android.view.View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks and threads go on meanwhile). */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
