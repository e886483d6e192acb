/*
 * Base for the resubmission tests. Before each test it starts the in-process booking server and
 * puts the app into a known state: camera and storage allowed, storage mounted, the app's own
 * camera chosen for any phone, English. After each test it stops the server and restores the
 * default crash handler. Tests call ask() to place a booking in RESUBMIT, then resubmitScreen() to
 * enquire and reach the resubmission screen, then step through screens with click, press, next and
 * takePhoto. Waits go through SubmitFlow.await, and dialog checks look only at the newest
 * ShadowDialog, which is why the reminder dialog is cleared away once it is answered.
 */
package hk.org.ha.mbooking.enquiry.resubmission;

import static hk.org.ha.mbooking.submission.SubmitFlow.await;
import static hk.org.ha.mbooking.submission.SubmitFlow.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import bookingserver.BookingServer;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.mBookingPatientEnquiryActivity;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitMainActivity;
import hk.org.ha.mbooking.submission.SubmitFlow;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.customCamera.CapturedImageProvider;
import hk.org.ha.mbooking.utility.customCamera.CustomCameraActivity;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives the enquiry and resubmission screens the way a user does, against the in-process booking server. */
abstract class ResubmitFlow {

    /**
     * Assigned afresh in startServer for each test.
     */
    BookingServer server;
    /**
     * The Robolectric application shared by every screen; takePhoto casts it to
     * CapturedImageProvider.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private Thread.UncaughtExceptionHandler handlerBefore;

    /** Camera and storage allowed, the app's own camera in use, English. */
    @Before
    public void startServer() throws Exception {
        // Captured before any screen starts, so that stopServer can restore it.
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        server = BookingServer.start();
        // Granted up front so the screens go straight to capture rather than asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // "ALL" makes every phone use the app's own camera, which takePhoto expects to see
        // started.
        server.config().put("customPhoneManufacturer", "ALL");
        // Strings are asserted in English, so the locale must be set before any screen opens.
        new LocaleHelper(app).setLanguage("en");
    }

    @After
    public void stopServer() {
        server.stop();
        // BaseActivity installs its CrashHandler (which ends the process) as the default handler
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    /** Puts the booking (a new patient's, letter type "N") in RESUBMIT, asking for idCard, addressProof, referralLetter by these codes. */
    void ask(String ref, String idCard, String address, String referral) throws Exception {
        // Each document gets a one-element array of codes. remainDayMax and lastSmsDate feed the
        // header text ("within 14 days from …").
        server.bookings().get(ref).put("status", "RESUBMIT").put("resubmission", new JSONObject()
                .put("idCard", new JSONArray().put(idCard)).put("addressProof", new JSONArray().put(address))
                .put("referralLetter", new JSONArray().put(referral)).put("letterType", "N")
                .put("lastSmsDate", "12/12/2024 09:00:00").put("remainDayMax", "14"));
    }

    JSONObject booking(String ref) {
        return server.bookings().get(ref);
    }

    /**
     * Enquires on the enquiry screen ("1000066", "K112233(9)" as "K", "112233", "9"), answers the
     * reminder prompt with no, and returns the resubmit screen it opens.
     */
    mBookingEnquiryResubmitMainActivity resubmitScreen(String digits, String letter, String hkidDigits, String check) {
        // The device token here is what the reminder answer sends.
        Intent start = new Intent(app, mBookingPatientEnquiryActivity.class).putExtra("language", "EN").putExtra("devicetoken", "tok-1");
        mBookingPatientEnquiryActivity enquiry = open(mBookingPatientEnquiryActivity.class, start);
        type(enquiry, R.id.etReferenceNumber, digits);
        type(enquiry, R.id.etHkidCharText, letter);
        type(enquiry, R.id.etHkidDigitText, hkidDigits);
        type(enquiry, R.id.etHkidCheckDigitText, check);
        // The resubmit screen is built only once the enquiry has started its intent.
        click(enquiry, R.id.ibtnEnquirySubmit);
        mBookingEnquiryResubmitMainActivity screen = open(mBookingEnquiryResubmitMainActivity.class,
                awaitStarted(enquiry, mBookingEnquiryResubmitMainActivity.class));
        AlertDialog reminder = awaitAlert();
        press(reminder, AlertDialog.BUTTON_POSITIVE);
        // Answering starts a token update behind a progress dialog. Waiting for it to close keeps
        // it from being taken as the next alert.
        await("the token update", () -> !showing(ProgressDialog.class));
        // Clears Robolectric's record of dialogs so that showing() and awaitAlert() in the test
        // see only later dialogs.
        ShadowDialog.reset();
        return screen;
    }

    static boolean showing(Class<? extends Dialog> type) {
        // Only the newest dialog counts; an older one still showing behind it makes this false.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && type.isInstance(d);
    }

    /** The newest alert dialog on screen once one shows. */
    static AlertDialog awaitAlert() {
        // A ProgressDialog is itself an AlertDialog, so the wait excludes it. Otherwise a loading
        // dialog would be returned as the alert.
        await("a dialog", () -> showing(AlertDialog.class) && !showing(ProgressDialog.class));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        // Idling the main looper after the click runs what the listener posted, such as dismissal
        // or the next step, before the caller checks.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void click(View v) {
        // performClick returns true only when a click listener ran, so this also fails on a view
        // with no handler.
        assertTrue("clickable", v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible view showing the text of the string resource. */
    static View withText(Activity a, int text) {
        // Looks a view up by its shown text, for buttons the tests reach only by their label.
        View v = find(a.getWindow().getDecorView(), a.getString(text));
        assertNotNull("a view showing " + a.getString(text), v);
        return v;
    }

    private static View find(View v, String text) {
        // Depth-first in child order, and the first match wins. An invisible or gone view hides
        // its whole subtree. contentEquals compares characters, so styled text matches too.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Sets the text directly, with no focus or key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen started next, checked against the expected class. */
    static Intent awaitStarted(Activity from, Class<?> screen) {
        return SubmitFlow.awaitStarted(from, screen);
    }

    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Waits for the started intent, then builds that screen from it.
        return open(screen, awaitStarted(from, screen));
    }

    /** Plays the app's own camera (the server lists this phone for it): hands over a photo, returns OK. */
    void takePhoto(Activity screen) {
        // Consumes the started intent, so the caller's later getNextStartedActivity calls see what
        // comes after the camera.
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertNotNull("camera started", capture);
        assertEquals(CustomCameraActivity.class.getName(), capture.getComponent().getClassName());
        // A 640x480 solid yellow image, compressed to JPEG at quality 90, gives a real decodable
        // photo.
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(Color.YELLOW);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ((CapturedImageProvider) app).getCapturedImage().data = jpeg.toByteArray();
        // The result is delivered with no data intent, so the screen has to take the photo from
        // the application object set just above.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
