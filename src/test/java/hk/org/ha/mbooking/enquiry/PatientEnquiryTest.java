/*
 * Drives the patient enquiry screen against the booking server. enquire() types the reference
 * number and HKID and taps submit. next() checks which screen the submit started and returns its
 * intent, and answer() reads and closes the dialog shown instead. One screen is reused for many
 * enquiries in a test, and each reply's intent or dialog is consumed before the next enquiry. The
 * tests cover each application status, replies that lack a field, the checks made before any
 * request, the limit on enquiries per HKID, and the callback sent when the screen opens from a
 * reminder.
 */
package hk.org.ha.mbooking.enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryInProgressMainActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryMultiAppointmentActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryResultMainActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingPatientEnquiryActivity;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitMainActivity;
import hk.org.ha.mbooking.submission.SubmitFlow;
import hk.org.ha.mbooking.utility.AppointmentInfo;
import hk.org.ha.mbooking.utility.common.MbNumberHistory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: enquiring by reference number and HKID, and job 9: the reminder callback. */
@RunWith(RobolectricTestRunner.class)
public class PatientEnquiryTest extends EnquiryFlow {

    /**
     * It fails when nothing started or the wrong screen started. The intent it reads is removed
     * from the queue, so one call per enquiry keeps later checks aligned.
     */
    private Intent next(mBookingPatientEnquiryActivity screen, Class<?> expected) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The dialog's text; its button closes it. */
    private static String answer() {
        assertNotNull("no dialog", dialog());
        String text = texts(dialog());
        // Closing the dialog here means dialog() returns null until the next enquiry shows one.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        return text;
    }

    @Test
    public void eachStatusLeadsToItsScreenOrMessage() throws Exception {
        mBookingPatientEnquiryActivity screen = enquiryScreen("EN");

        // Each reference and HKID pair below is a booking the server holds in a different state,
        // and that state decides which screen or dialog follows.
        enquire(screen, "1000017", "A", "123456", "3");
        Intent next = next(screen, mBookingEnquiryInProgressMainActivity.class);
        assertEquals("OPEN", next.getStringExtra("status"));
        // The submission time is passed on as dd/MM/yyyy HH:mm text.
        assertEquals("06/01/2025 10:15", next.getStringExtra("submissiondtm"));

        enquire(screen, "1000025", "B", "234567", "1");
        next = next(screen, mBookingEnquiryInProgressMainActivity.class);
        assertEquals("CLOSED", next.getStringExtra("status"));
        assertEquals("MB1000025", next.getStringExtra("refNo"));

        enquire(screen, "1000082", "R", "246810", "6");
        next = next(screen, mBookingEnquiryResultMainActivity.class);
        AppointmentInfo appointment = (AppointmentInfo) next.getSerializableExtra("patientAppointment");
        assertEquals("MB1000082", appointment.getBookingId());
        assertEquals("U", next.getStringExtra("isDeviceTokenUpdate"));

        // A two-letter HKID; this booking holds three appointments, so the list screen opens with
        // them as a JSON array string.
        enquire(screen, "1000090", "WX", "123456", "9");
        next = next(screen, mBookingEnquiryMultiAppointmentActivity.class);
        assertEquals(3, new JSONArray(next.getStringExtra("patientAppointment")).length());

        enquire(screen, "1000058", "E", "567890", "4");
        next = next(screen, mBookingEnquiryResubmitMainActivity.class);
        assertEquals("CONFIRM", next.getStringExtra("status"));

        // documents to send again need the camera first
        enquire(screen, "1000066", "K", "112233", "9");
        // Without the camera permission, submit leads to a permission request instead of a screen.
        // After camera and storage are granted, the same enquiry opens the resubmission screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(shadowOf(screen).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CAMERA));
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        enquire(screen, "1000066", "K", "112233", "9");
        next = next(screen, mBookingEnquiryResubmitMainActivity.class);
        assertEquals("RESUBMIT", next.getStringExtra("status"));
        // The documents to send again arrive as a JSON array string.
        assertEquals("[\"UNCLEAR\"]", next.getStringExtra("idCard"));

        enquire(screen, "1000041", "D", "456789", "8");
        // An application with no appointment yet gets a dialog instead of a screen.
        assertTrue(answer().startsWith("Application MB1000041 has no appointment yet. | "));

        String notFound = screen.getString(R.string.enquiry_not_found_match);
        // An unknown reference and a known reference with another person's HKID give the same
        // not-found text, so the reply does not say which part was wrong.
        enquire(screen, "1234566", "A", "123456", "3");
        assertTrue(answer().startsWith(notFound));
        enquire(screen, "1000017", "B", "234567", "1");
        assertTrue(answer().startsWith(notFound));
        // None of the three dialog cases started a screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aReplyLackingAnAppointmentOrDocumentFieldOpensOnlyTheErrorScreen() throws Exception {
        // Removing a field from a stored booking makes its next reply lack that field: the first
        // appointment's locationPhoneNo for one booking, letterType of the resubmission for the
        // other.
        server.bookings().get("MB1000082").getJSONArray("appointment").getJSONObject(0).remove("locationPhoneNo");
        server.bookings().get("MB1000058").getJSONObject("resubmission").remove("letterType");
        mBookingPatientEnquiryActivity screen = enquiryScreen("EN");
        enquire(screen, "1000082", "R", "246810", "6");
        assertEquals(6001, next(screen, mBookingCustomExceptionActivity.class).getIntExtra("errorCode", 0));
        // Only the error screen starts; no result or resubmission screen follows it.
        assertNull(shadowOf(screen).getNextStartedActivity());
        enquire(screen, "1000058", "E", "567890", "4");
        assertEquals(6001, next(screen, mBookingCustomExceptionActivity.class).getIntExtra("errorCode", 0));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void numbersAreCheckedBeforeAskingAndEarlierNumbersCanBePicked() {
        new MbNumberHistory(app()).addNumber("MB1000025|QMH");
        new MbNumberHistory(app()).addNumber("MB1000017|QMH");
        // The number added last comes first: adding 1000025 and then 1000017 lists 1000017 first.
        assertEquals(java.util.Arrays.asList("MB1000017|QMH", "MB1000025|QMH"), new MbNumberHistory(app()).getNumbers());
        mBookingPatientEnquiryActivity screen = enquiryScreen("EN");

        // Each of these is refused on the screen itself: an empty reference, a missing HKID, a
        // reference that differs from the valid 1000017 only in its last digit, and a check digit
        // of 4 instead of 3.
        enquire(screen, "", "", "", "");
        assertTrue(answer().startsWith("Please enter the reference number."));
        enquire(screen, "1000017", "", "", "");
        assertTrue(answer().startsWith("Please enter the HKID number."));
        enquire(screen, "1000018", "A", "123456", "3");
        assertTrue(answer().startsWith("The reference number is incorrect."));
        enquire(screen, "1000017", "A", "123456", "4");
        assertTrue(answer().startsWith("The HKID number is incorrect."));
        // No enquiry request reached the server for any of the four refused inputs.
        assertNull(server.lastRequest("enquiry"));

        Spinner history = screen.findViewById(R.id.spnReference);
        // Two stored numbers give three spinner items, and item 1 is the most recent number, shown
        // as its MB number followed by a bracket.
        assertEquals(3, history.getCount());
        assertTrue(history.getItemAtPosition(1).toString().startsWith("MB1000017 ("));
        history.setSelection(1);
        settle();
        EditText reference = screen.findViewById(R.id.etReferenceNumber);
        // Picking an earlier number fills the field with its digits alone, without the MB prefix.
        assertEquals("1000017", reference.getText().toString());
        enquire(screen, "1000017", "A", "123456", "3");
        next(screen, mBookingEnquiryInProgressMainActivity.class);
    }

    @Test
    public void oneHkidMayEnquireOnlySoOftenWithinThePeriod() {
        mBookingPatientEnquiryActivity screen = enquiryScreen("EN");
        // Five enquiries with one HKID pass. The sixth within the period is refused with a dialog,
        // and assertSame shows the server's last enquiry request is still the fifth.
        for (int i = 0; i < 5; i++) {
            enquire(screen, "1000025", "B", "234567", "1");
            next(screen, mBookingEnquiryInProgressMainActivity.class);
        }
        JSONObject fifth = server.lastRequest("enquiry");
        enquire(screen, "1000025", "B", "234567", "1");
        assertTrue(answer().startsWith("You have made 5 enquiries within 15 minutes. Please try again later. | "));
        assertSame(fifth, server.lastRequest("enquiry"));

        // another HKID is not held back
        enquire(screen, "1000017", "A", "123456", "3");
        next(screen, mBookingEnquiryInProgressMainActivity.class);
    }

    @Test
    public void openedFromAReminderTheCallbackIsSent() throws Exception {
        // The extras mirror a reminder notification: appointmentreminder set to Y, together with a
        // reminder id and a notification id.
        Intent fromNotification = new Intent(app(), mBookingPatientEnquiryActivity.class)
                .putExtra("language", "EN").putExtra("devicetoken", "token-of-this-device")
                .putExtra("appointmentreminder", "Y").putExtra("remindId", "R-2030-77").putExtra("notificationId", "N-5");
        Robolectric.buildActivity(mBookingPatientEnquiryActivity.class, fromNotification).setup();
        // The test waits through SubmitFlow.await until the server has a remindercallback request,
        // instead of calling settle().
        SubmitFlow.await("the callback", () -> server.lastRequest("remindercallback") != null);
        JSONObject callback = server.lastRequest("remindercallback");
        assertNotNull(callback);
        // Both ids arrive under lowercase keys, remindid and notificationid.
        assertEquals("R-2030-77", callback.getString("remindid"));
        assertEquals("N-5", callback.getString("notificationid"));
    }
}
