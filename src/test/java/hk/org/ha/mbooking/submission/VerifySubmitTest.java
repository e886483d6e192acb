/*
 * Robolectric tests that walk the booking submission screens from the input form through
 * documents, referral and verification to the finish screen. They use the SubmitFlow rule's local
 * BookingServer and its statically imported step helpers. One test checks the summary, the photo
 * dialog and a full modify round trip before reading the stored booking back from the server. Two
 * tests stop the server to reach the retry dialog: one retries into a failed booking and then hits
 * the per-HKID submission limit, the other cancels back to the main screen.
 */
package hk.org.ha.mbooking.submission;

import static hk.org.ha.mbooking.submission.SubmitFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import bookingserver.BookingServer;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingMainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the summary, modify, submit with its limits and retry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerifySubmitTest {

    /**
     * Tests read the server through flow.server on every use because the retry test puts a new
     * server in that field partway through.
     */
    @Rule
    public final SubmitFlow flow = new SubmitFlow();

    /**
     * Each helper takes the previous screen and returns the next one, so the steps run in this
     * order; "N" is the patient type, which reappears as patientType in the stored booking.
     */
    private mBookingSubmitVerifyInputInfoMainActivity verifyScreen() throws Exception {
        mBookingSubmitInputFormMainActivity form = flow.inputForm("N");
        fillForm(form, false);
        return verify(referral(documents(form)));
    }

    @Test
    public void summaryModifyThroughTheStepsAndSubmit() throws Exception {
        mBookingSubmitVerifyInputInfoMainActivity verify = verifyScreen();
        // The single-letter prefix is shown after a leading space and the check digit in brackets;
        // the server later receives the same HKID as " A1234563".
        assertEquals(" A123456(3)", text(verify, R.id.tvHkid));
        assertEquals("9123 4567", text(verify, R.id.tvMobilePhone));
        assertEquals("Ear, Nose, Throat", text(verify, R.id.tvSpecialty));
        assertEquals("Queen Mary Hospital", text(verify, R.id.tvSelectHospital));
        assertEquals("( Hong Kong West Cluster )", text(verify, R.id.tvClinicCluster));
        // English name and QR code rows stay hidden on this path.
        assertFalse(verify.findViewById(R.id.tvEngName).isShown());
        assertFalse(verify.findViewById(R.id.tvQrcode).isShown());

        click(verify, R.id.tvPressHere);
        Dialog photos = ShadowDialog.getLatestDialog();
        // Thumbnails load after the dialog opens, so the test waits until multiple_ll is shown
        // before counting them.
        await("photos loaded", () -> photos.findViewById(R.id.multiple_ll).isShown());
        assertEquals("ID card, address and one letter", 3, ((LinearLayout) photos.findViewById(R.id.ll_thumbnail)).getChildCount());
        photos.findViewById(R.id.ibtn_dialogClose).performClick();

        // modify: every step comes back as it was left
        clickText(verify, R.string.sub_btn_modify);
        // awaitStarted returns the intent that the verify screen started, and open builds the next
        // activity from it.
        Intent again = awaitStarted(verify, mBookingSubmitInputFormMainActivity.class);
        mBookingSubmitInputFormMainActivity form = open(mBookingSubmitInputFormMainActivity.class, again);
        // The form shows the modify title only when it is reopened from the verify screen.
        assertEquals(form.getString(R.string.verify_form_modify_input_form_title), form.getSupportActionBar().getTitle().toString());
        assertEquals("A", text(form, R.id.etHkidCharText));
        assertEquals("123456", text(form, R.id.etHkidDigitText));
        assertEquals("3", text(form, R.id.etHkidCheckDigitText));
        assertEquals("Queen Mary Hospital", ((Spinner) form.findViewById(R.id.spnPreferredClinic)).getSelectedItem());
        // A new number is typed here so the later checks can tell it reached both the summary
        // ("9876 5432", grouped four and four) and the server ("98765432").
        type(form, R.id.etMobilePhoneInput, "98765432");
        mBookingSubmitDocumentCaptureMainActivity docs = documents(form);
        assertNotNull(((ImageView) docs.findViewById(R.id.iv_hkidImageView)).getDrawable());
        assertTrue(((RadioButton) docs.findViewById(R.id.rb_addressFill)).isChecked());
        assertEquals("FLAT A, 1/F, 1 QUEEN'S ROAD, HONG KONG", text(docs, R.id.et_address));
        // The documents and referral steps are submitted unchanged, and each one leads back to the
        // next screen.
        click(docs, R.id.ibtn_hkidSubmit);
        mBookingSubmitReferralCaptureMainActivity ref = open(mBookingSubmitReferralCaptureMainActivity.class,
                awaitStarted(docs, mBookingSubmitReferralCaptureMainActivity.class));
        click(ref, R.id.ibtn_referralSubmit);
        verify = open(mBookingSubmitVerifyInputInfoMainActivity.class, awaitStarted(ref, mBookingSubmitVerifyInputInfoMainActivity.class));
        assertEquals("9876 5432", text(verify, R.id.tvMobilePhone));

        mBookingSubmitFinishMainActivity finish = submit(verify);
        // The booking is looked up by the short reference shown on the finish screen.
        JSONObject booking = flow.server.bookings().get(shortRef(finish));
        assertEquals(" A1234563", booking.getString("hkid"));
        assertEquals("98765432", booking.getString("phone"));
        // The display names shown on the summary are sent as codes: ENT and QMH.
        assertEquals("ENT", booking.getString("specialty"));
        assertEquals("QMH", booking.getString("hospital"));
        assertEquals("N", booking.getString("patientType"));
        // The address was typed in (rb_addressFill is checked), and it is sent as address type T.
        assertEquals("T", booking.getString("addrtype"));
        assertEquals(1, booking.getJSONArray("referralletter").length());
        // The length check only shows that image data was sent; the timelog is passed as the
        // message so that a failure prints it.
        assertTrue(booking.getString("idcard").length() > 1000);
        assertTrue(booking.getString("timelog"), booking.getString("timelog").contains("Step 5 (Submit & Upload)"));
    }

    /** Submit with the server down: the retry dialog. */
    private AlertDialog retryWithTheServerDown(mBookingSubmitVerifyInputInfoMainActivity verify) {
        flow.server.stop();
        // The last dialog is captured first, so awaitDialog can tell the new retry dialog apart
        // from an earlier one such as the photos dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        clickText(verify, R.string.sub_btn_submit);
        AlertDialog retry = (AlertDialog) awaitDialog(before);
        assertEquals(verify.getString(R.string.retry_submit_msg), message(retry));
        return retry;
    }

    @Test
    public void failedUploadOffersRetryAndTheLimitPerHkidHolds() throws Exception {
        // With a limit of 1, the first submit and its retry use up the allowance, which gives the
        // "1 times" in the final message.
        flow.server.config().put("maxSubmissionRetry", 1);
        mBookingSubmitVerifyInputInfoMainActivity verify = verifyScreen();

        AlertDialog retry = retryWithTheServerDown(verify);

        // the server is back, but it has forgotten the session: the booking fails
        flow.server = BookingServer.start();
        // In this dialog the negative button retries and the positive button cancels.
        press(retry, DialogInterface.BUTTON_NEGATIVE);
        mBookingSubmitFinishMainActivity finish = open(mBookingSubmitFinishMainActivity.class,
                awaitStarted(verify, mBookingSubmitFinishMainActivity.class));
        assertEquals(finish.getString(R.string.error_msg_booking), text(finish, R.id.tvRefNoView));
        assertEquals("", text(finish, R.id.tvAttentionView));

        // one submission per HKID within resetSubmissionProtectionPeriod (60 minutes)
        ShadowDialog.reset();
        clickText(verify, R.string.sub_btn_submit);
        assertEquals("You can only submit 1 times within 60 minutes. Please try again later.",
                message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void cancellingTheRetryGoesBackToTheMainScreen() throws Exception {
        mBookingSubmitVerifyInputInfoMainActivity verify = verifyScreen();
        AlertDialog retry = retryWithTheServerDown(verify);
        try (SubmitFlow.SilentServer logServer = flow.new SilentServer()) {
            press(retry, DialogInterface.BUTTON_POSITIVE);
            Intent main = awaitStarted(verify, mBookingMainActivity.class);
            // The assertion message says this checks that cancelling did not wait for the
            // error-log server.
            assertFalse("cancel waited for the error log", logServer.hungUp);
            // CLEAR_TOP with the verify screen finishing means the main screen replaces the
            // submission screens, and the stored photo file is deleted.
            assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(verify.isFinishing());
            assertFalse("photos are cleared", flow.stored(1).exists());
        }
    }
}
