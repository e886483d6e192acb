/*
 * Checks the screen for an application still being processed. status() runs a whole English
 * enquiry from a new enquiry screen and opens the in-progress screen it starts. message() reads
 * that screen's status text, and canCancel() reports whether the cancel button is visible. An open
 * application shows a processing message and a cancel button; confirming in the dialog opens the
 * cancellation screen and marks the booking CANCELLED on the booking server. Closed and cancelled
 * applications show one line and hide the button.
 */
package hk.org.ha.mbooking.enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.mBookingCancelAppointmentActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryInProgressMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: an application still open, closed or cancelled; an open one can be cancelled. */
@RunWith(RobolectricTestRunner.class)
public class InProgressTest extends EnquiryFlow {

    /**
     * Each call builds its own enquiry screen, so two calls in one test share nothing but the
     * server's bookings.
     */
    private mBookingEnquiryInProgressMainActivity status(String reference, String letters, String digits, String check) {
        return enquiryFor(mBookingEnquiryInProgressMainActivity.class, "EN", reference, letters, digits, check);
    }

    private static String message(mBookingEnquiryInProgressMainActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_in_progess)).getText().toString();
    }

    private static boolean canCancel(mBookingEnquiryInProgressMainActivity screen) {
        return screen.findViewById(R.id.ibtnCancelRequest).getVisibility() == View.VISIBLE;
    }

    @Test
    public void openApplicationTellsWhenProcessingEndsAndCanBeCancelled() throws Exception {
        mBookingEnquiryInProgressMainActivity open = status("1000017", "A", "123456", "3");
        assertEquals("Your application submitted on 06-Jan-2025 is being processed. We will inform you of the result "
                + "by SMS on or before 20-Jan-2025. For enquiries, please call 21000100.", message(open));
        assertTrue(canCancel(open));

        // The click shows a confirmation dialog, which dialog() returns as the latest one showing.
        open.findViewById(R.id.ibtnCancelRequest).performClick();
        Dialog confirm = dialog();
        assertTrue(texts(confirm).startsWith("Cancel Application | Are you sure you want to cancel this application? | "));
        // In this dialog Yes is the negative button, which YES_ON_THE_LEFT names.
        press(confirm, YES_ON_THE_LEFT);
        // Runs the work that pressing Yes started, so the cancellation screen's intent is queued
        // before follow() reads it.
        settle();
        mBookingCancelAppointmentActivity done = follow(open, mBookingCancelAppointmentActivity.class);
        String result = ((TextView) done.findViewById(R.id.tvCancelAppointment)).getText().toString();
        // The HKID A 123456 (3) appears as A***4563: the letter, three stars, then the last four
        // digits counting the check digit. The reference gains the MB prefix.
        assertTrue(result, result.contains("A***4563 (reference no. MB1000017) has been cancelled."));
        // The cancellation is checked on the server's stored booking as well as on screen.
        assertEquals("CANCELLED", server.bookings().get("MB1000017").getString("status"));
    }

    @Test
    public void closedAndCancelledApplicationsSaySoWithoutACancelButton() {
        mBookingEnquiryInProgressMainActivity closed = status("1000025", "B", "234567", "1");
        assertEquals("Application MB1000025 has been closed.", message(closed));
        assertTrue(!canCancel(closed));

        mBookingEnquiryInProgressMainActivity cancelled = status("1000033", "C", "345678", "A");
        assertEquals("Application MB1000033 has been cancelled.", message(cancelled));
        assertTrue(!canCancel(cancelled));
    }
}
