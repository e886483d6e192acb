/*
 * End-to-end tests of the resubmission paths after an enquiry. They cover a RESUBMIT booking
 * sending the documents asked for, CONFIRM_RESUBMIT requiring the call-us dialog first (by photo
 * or by referral QR code), CONFIRM only dialling, cancelling the request, and Modify from the
 * verify screen. Each test reaches the resubmit screen through the base class, moves on with
 * next(), which waits for the started intent and builds that screen, and usually ends by reading
 * the booking stored on the server. Bookings 1000074 and 1000058 are used in the state the server
 * gives them, while 1000066 is put into RESUBMIT with ask() where particular documents are needed.
 */
package hk.org.ha.mbooking.enquiry.resubmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static hk.org.ha.mbooking.submission.SubmitFlow.open;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.mBookingCancelAppointmentActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingPatientEnquiryActivity;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitDocumentMainActivity;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitFinishMainActivity;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitMainActivity;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitReferralMainActivity;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitVerifyMainActivity;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.mBookingMainActivity;
import hk.org.ha.mbooking.submission.SubmitFlow;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 7's jobs: RESUBMIT, CONFIRM_RESUBMIT, CONFIRM, cancelling the request, modifying from the verify screen. */
@RunWith(RobolectricTestRunner.class)
public class ResubmitJobsTest extends ResubmitFlow {

    /**
     * Typed on the document screen and compared after Modify, so both sides use the same value.
     */
    static final String ADDRESS = "FLAT A, 1 MAIN STREET, KOWLOON";

    /** Job 1: RESUBMIT asking for all three documents, through documents, referral, verify to finish. */
    @Test
    public void resubmitSendsWhatWasAskedFor() throws Exception {
        // Two documents marked unclear and the referral expired; the main screen must show each
        // one with its reason.
        ask("MB1000066", "UNCLEAR", "UNCLEAR", "EXPIRED");
        mBookingEnquiryResubmitMainActivity main = resubmitScreen("1000066", "K", "112233", "9");
        assertEquals("Please resubmit the following document(s) within 14 days from 12/12/2024:", text(main, R.id.tvResubmitHeader));
        assertEquals("Identity document (Unclear image)", text(main, R.id.tvResubmitHkid));
        // The address row has no text to check, only that it shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_resubmit_address).getVisibility());
        assertEquals("Referral letter (Expired)", text(main, R.id.tvResubmitLetter));
        click(main, R.id.ibtnNext);

        mBookingEnquiryResubmitDocumentMainActivity documents = next(main, mBookingEnquiryResubmitDocumentMainActivity.class);
        // Submitting before any photo is refused with the missing-image alert, and the screen
        // stays.
        click(documents, R.id.ibtn_hkidSubmit);
        AlertDialog refused = awaitAlert();
        assertEquals(documents.getString(R.string.hkid_img_missing), message(refused));
        press(refused, AlertDialog.BUTTON_POSITIVE);
        idCardAndTypedAddress(documents);

        mBookingEnquiryResubmitReferralMainActivity referral = next(documents, mBookingEnquiryResubmitReferralMainActivity.class);
        click(referral, R.id.ibtn_referralSubmit);
        assertEquals(referral.getString(R.string.referral_img_missing), message(awaitAlert()));
        // Tapping the first letter slot starts the camera, which takePhoto answers.
        click(referral, R.id.iv_referralLetter1);
        takePhoto(referral);
        click(referral, R.id.ibtn_referralSubmit);

        submit(next(referral, mBookingEnquiryResubmitVerifyMainActivity.class));
        // Submission reopens the booking. An idcard field of more than 100 characters shows the
        // photo was sent, "T" goes with the typed address, and one referral letter matches the one
        // photo.
        assertEquals("OPEN", booking("MB1000066").getString("status"));
        assertTrue(booking("MB1000066").getString("idcard").length() > 100);
        assertEquals("T", booking("MB1000066").getString("addrtype"));
        assertEquals(1, booking("MB1000066").getJSONArray("referralletter").length());
    }

    /** Job 2: CONFIRM_RESUBMIT (a referral letter asked for) goes on only once the call-us dialog was answered yes. */
    @Test
    public void confirmResubmitNeedsTheCallFirst() throws Exception {
        // Booking 1000074 is in CONFIRM_RESUBMIT as the server has it.
        mBookingEnquiryResubmitMainActivity main = resubmitScreen("1000074", "P", "998877", "0");
        assertEquals("Before resubmitting, please call 21000100 to confirm with us (Contact us).", text(main, R.id.tvResubmitRemark1));
        click(main, R.id.ibtnNext);
        AlertDialog callUs = awaitAlert();
        assertEquals(main.getString(R.string.enquiry_resubmit_contact_us), message(callUs));
        // The negative button is the one that dials. It starts ACTION_DIAL with the enquiry number
        // and leaves the screen where it was.
        press(callUs, AlertDialog.BUTTON_NEGATIVE);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:21000100", dial.getDataString());

        // After the call, Next moves on to the referral screen.
        click(main, R.id.ibtnNext);
        mBookingEnquiryResubmitReferralMainActivity referral = next(main, mBookingEnquiryResubmitReferralMainActivity.class);
        assertTrue("an old patient is offered the QR code first", referral.findViewById(R.id.ll_qrcode).isShown());
        // The QR option is shown first, so the camera option must be chosen before a letter slot
        // can be tapped.
        click(referral, R.id.rb_camera);
        click(referral, R.id.iv_referralLetter1);
        takePhoto(referral);
        click(referral, R.id.ibtn_referralSubmit);
        mBookingEnquiryResubmitFinishMainActivity finish = submit(next(referral, mBookingEnquiryResubmitVerifyMainActivity.class));
        // The finish screen is told this was a confirm-resubmit.
        assertTrue(finish.getIntent().getBooleanExtra("resubmitConfirm", false));
        assertEquals("OPEN", booking("MB1000074").getString("status"));
        assertEquals(1, booking("MB1000074").getJSONArray("referralletter").length());
    }

    /** Job 2 by QR code: an old patient's referral QR code scanned instead of the letter, sent by qrcoderesubmission. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void confirmResubmitByReferralQrCode() throws Exception {
        // This test runs in native graphics mode, so bitmaps are drawn for real during the scan.
        mBookingEnquiryResubmitReferralMainActivity referral = referralAfterTheCall();
        // The code is built for the enquired patient's own HKID, so the scan is accepted.
        String code = SubmitFlow.refinfo(" P9988770", new Date());
        SubmitFlow.scan(referral, code, true);
        AlertDialog scanned = awaitAlert();
        assertEquals(referral.getString(R.string.referral_scan_success), message(scanned));
        press(scanned, AlertDialog.BUTTON_POSITIVE);
        submit(next(referral, mBookingEnquiryResubmitVerifyMainActivity.class));
        assertEquals("OPEN", booking("MB1000074").getString("status"));
        // The scanned code is stored as it was scanned, and the request carried no referral letter
        // photos.
        assertEquals(code, booking("MB1000074").getString("qrcode"));
        assertFalse(server.lastRequest("qrcoderesubmission").has("referralletter"));
    }

    /** Another patient's referral QR code: re-enter HKID leads back to the enquiry screen, where the HKID was typed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void otherPatientsQrCodeLeadsBackToTheEnquiry() throws Exception {
        mBookingEnquiryResubmitReferralMainActivity referral = referralAfterTheCall();
        // A code for a different HKID than the one enquired.
        SubmitFlow.scan(referral, SubmitFlow.refinfo(" B1234566", new Date()), true);
        AlertDialog wrongPatient = awaitAlert();
        assertTrue(message(wrongPatient), message(wrongPatient).endsWith("you entered: P998877(0)."));
        // Negative is re-enter HKID. CLEAR_TOP brings back the enquiry screen already in the stack
        // and removes the screens above it.
        press(wrongPatient, AlertDialog.BUTTON_NEGATIVE);
        Intent back = awaitStarted(referral, mBookingPatientEnquiryActivity.class);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        mBookingPatientEnquiryActivity enquiry = open(mBookingPatientEnquiryActivity.class, back);
        // The enquiry form is showing again.
        assertTrue(enquiry.findViewById(R.id.etReferenceNumber).isShown());
    }

    /** Job 3: CONFIRM only asks to call: no gives the exit dialog, yes dials the enquiry phone from the main screen. */
    @Test
    public void confirmDialsTheEnquiryPhone() {
        mBookingEnquiryResubmitMainActivity main = resubmitScreen("1000058", "E", "567890", "4");
        assertEquals("Please call 21000100 to confirm your application information.", text(main, R.id.tvResubmitRemark2));
        click(main, R.id.ibtnNext);
        // The first Next asks to call; the positive answer declines the call and brings the exit
        // dialog.
        press(awaitAlert(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog exit = awaitAlert();
        assertEquals(main.getString(R.string.enquiry_resubmit_exit_msg), message(exit));
        // Positive on the exit dialog keeps the screen open.
        press(exit, AlertDialog.BUTTON_POSITIVE);
        assertFalse(main.isFinishing());

        click(main, R.id.ibtnNext);
        // Negative dials. The screen finishes, starting the dialer first and the main screen after
        // it, in that order in the started-activity queue.
        press(awaitAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals("tel:21000100", dial.getDataString());
        assertEquals(mBookingMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 4: the request cancelled from the resubmit screen, then the cancel result. */
    @Test
    public void cancelRequestFromResubmitScreen() throws Exception {
        mBookingEnquiryResubmitMainActivity main = resubmitScreen("1000066", "K", "112233", "9");
        // The cancel button is found by its label.
        click(withText(main, R.string.enquiry_resubmit_cancel_request));
        AlertDialog sure = awaitAlert();
        assertEquals(main.getString(R.string.enquiry_cancel_request_msg), message(sure));
        // Negative confirms the cancellation.
        press(sure, AlertDialog.BUTTON_NEGATIVE);
        mBookingCancelAppointmentActivity result = next(main, mBookingCancelAppointmentActivity.class);
        String shown = text(result, R.id.tvCancelAppointment);
        assertTrue(shown, shown.contains("MB1000066") && shown.endsWith("has been cancelled."));
        assertEquals("CANCELLED", booking("MB1000066").getString("status"));
    }

    /** Job 4 with the server down: the error screen with its code, and nothing else. */
    @Test
    public void cancelRequestWithTheServerDownShowsTheError() {
        mBookingEnquiryResubmitMainActivity main = resubmitScreen("1000066", "K", "112233", "9");
        // Stopped only after the screen is reached, so only the cancel call fails.
        server.stop();
        click(withText(main, R.string.enquiry_resubmit_cancel_request));
        press(awaitAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(9002, awaitStarted(main, mBookingCustomExceptionActivity.class).getIntExtra("errorCode", 0));
        // Waits for the cancel task's progress dialog to close before checking that nothing else,
        // such as the cancel result, was started.
        SubmitFlow.await("the cancel task", () -> !showing(ProgressDialog.class));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Job 5: Modify on the verify screen reopens the document screen with the photo and the typed address kept. */
    @Test
    public void modifyKeepsWhatWasTaken() throws Exception {
        // The referral is marked OK, so only identity and address are asked for, and the flow goes
        // from documents straight to verify.
        ask("MB1000066", "UNCLEAR", "UNCLEAR", "OK");
        mBookingEnquiryResubmitMainActivity main = resubmitScreen("1000066", "K", "112233", "9");
        click(main, R.id.ibtnNext);
        mBookingEnquiryResubmitDocumentMainActivity documents = next(main, mBookingEnquiryResubmitDocumentMainActivity.class);
        idCardAndTypedAddress(documents);
        mBookingEnquiryResubmitVerifyMainActivity verify = next(documents, mBookingEnquiryResubmitVerifyMainActivity.class);

        click(withText(verify, R.string.enquiry_resubmit_modify));
        documents = next(verify, mBookingEnquiryResubmitDocumentMainActivity.class);
        // Coming back from Modify restores the photo, the enabled delete button, the typed-address
        // choice and the text, so Next works without retaking the photo.
        assertNotNull(((ImageView) documents.findViewById(R.id.iv_hkidImageView)).getDrawable());
        assertTrue(documents.findViewById(R.id.ibtn_hkidDelete).isEnabled());
        assertTrue(((RadioButton) documents.findViewById(R.id.rb_addressFill)).isChecked());
        assertEquals(ADDRESS, text(documents, R.id.et_address));
        click(documents, R.id.ibtn_hkidSubmit);

        submit(next(documents, mBookingEnquiryResubmitVerifyMainActivity.class));
        assertEquals("OPEN", booking("MB1000066").getString("status"));
        assertEquals("T", booking("MB1000066").getString("addrtype"));
    }

    /** CONFIRM_RESUBMIT of an old patient, the call-us dialog answered, Next: the referral screen. */
    mBookingEnquiryResubmitReferralMainActivity referralAfterTheCall() {
        // Enquires on 1000074 and answers the call-us dialog by dialling; Next again then reaches
        // the referral screen.
        mBookingEnquiryResubmitMainActivity main = resubmitScreen("1000074", "P", "998877", "0");
        click(main, R.id.ibtnNext);
        press(awaitAlert(), AlertDialog.BUTTON_NEGATIVE);
        click(main, R.id.ibtnNext);
        return next(main, mBookingEnquiryResubmitReferralMainActivity.class);
    }

    /** ID card photographed, address typed, Next. */
    void idCardAndTypedAddress(mBookingEnquiryResubmitDocumentMainActivity documents) {
        // The camera button first shows an alert, answered negative, before the camera starts.
        click(documents, R.id.ibtn_hkidCamera);
        press(awaitAlert(), AlertDialog.BUTTON_NEGATIVE);
        takePhoto(documents);
        click(documents, R.id.rb_addressFill);
        // The typed-address radio must be chosen before the text field is used.
        type(documents, R.id.et_address, ADDRESS);
        click(documents, R.id.ibtn_hkidSubmit);
    }

    /** Submit on the verify screen: the finish screen. */
    static mBookingEnquiryResubmitFinishMainActivity submit(mBookingEnquiryResubmitVerifyMainActivity verify) {
        // Submit is found by its label, and the finish screen is returned once its intent is
        // started.
        click(withText(verify, R.string.enquiry_resubmit_submit));
        return next(verify, mBookingEnquiryResubmitFinishMainActivity.class);
    }
}
