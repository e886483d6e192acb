package hk.org.ha.mbooking.enquiry;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bookingserver.BookingServer;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryMultiAppointmentActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryResultMainActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingPatientEnquiryActivity;
import hk.org.ha.mbooking.utility.common.LocaleHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the enquiry tests share: the booking server stand-in, AsyncTasks run on demand, the enquiry screen driven by its views. */
abstract class EnquiryFlow {

    BookingServer server;
    /** The controller of the screen last opened by follow(), to pause and resume it. */
    ActivityController<?> opened;
    private PausedExecutorService background;

    @Before
    public void startServer() throws Exception {
        server = BookingServer.start();
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        new LocaleHelper(app()).setLanguage("en");
    }

    @After
    public void stopServer() {
        server.stop();
        background.shutdown();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the AsyncTasks and whatever they post to the main thread, until nothing is left. */
    void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The enquiry screen as the enquiry menu opens it, in the language the main screen has set. */
    mBookingPatientEnquiryActivity enquiryScreen(String language) {
        new LocaleHelper(app()).setLanguage("CHI".equals(language) ? "default" : "en");
        Intent intent = new Intent(app(), mBookingPatientEnquiryActivity.class)
                .putExtra("language", language).putExtra("devicetoken", "token-of-this-device");
        return Robolectric.buildActivity(mBookingPatientEnquiryActivity.class, intent).setup().get();
    }

    /** Types the reference number and the HKID ("A123456(3)" as "A", "123456", "3") and taps submit. */
    void enquire(Activity screen, String reference, String hkidLetters, String hkidDigits, String checkDigit) {
        ((EditText) screen.findViewById(R.id.etReferenceNumber)).setText(reference);
        ((EditText) screen.findViewById(R.id.etHkidCharText)).setText(hkidLetters);
        ((EditText) screen.findViewById(R.id.etHkidDigitText)).setText(hkidDigits);
        ((EditText) screen.findViewById(R.id.etHkidCheckDigitText)).setText(checkDigit);
        screen.findViewById(R.id.ibtnEnquirySubmit).performClick();
        settle();
    }

    /** The screen an enquiry opens, started with the intent the enquiry screen gave it. */
    <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        if (!screen.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName() + ", not " + screen.getName());
        }
        opened = Robolectric.buildActivity(screen, next).setup();
        settle();
        return screen.cast(opened.get());
    }

    /** Enquires from a new enquiry screen and opens the result (one appointment) or the list (several). */
    <T extends Activity> T enquiryFor(Class<T> screen, String language, String reference, String letters, String digits, String check) {
        Activity enquiry = enquiryScreen(language);
        enquire(enquiry, reference, letters, digits, check);
        return follow(enquiry, screen);
    }

    /** Taps a row of the appointment list and opens the result it leads to. */
    mBookingEnquiryResultMainActivity pick(mBookingEnquiryMultiAppointmentActivity list, int row) {
        shadowOf((ListView) list.findViewById(R.id.lv_multi_appointment)).performItemClick(row);
        settle();
        return follow(list, mBookingEnquiryResultMainActivity.class);
    }

    /** The dialog on top, or null when none is showing. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Every text shown in a view tree, joined by " | ". */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    static String texts(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Taps a dialog button (an android.app or a support AlertDialog). */
    static void press(Dialog d, int which) {
        View button = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which);
        button.performClick();
    }

    static final int YES_ON_THE_LEFT = DialogInterface.BUTTON_NEGATIVE;
}
