/*
 * Drives the resubmission screens end to end through helpers inherited from ResubmitFlow. ask sets
 * three codes on a request; as the assertions show, they are for the ID card, the address proof
 * and the referral letter, in that order. Each test then walks from the first resubmission screen
 * towards the verify screen, checking which sections are hidden, which photos are demanded, and
 * what the booking holds once ResubmitJobsTest.submit has run. The last two tests share the
 * verifyAfterTheIdCard route and check refusals, which end on the error screen with a code
 * appended to the generic message.
 */
package hk.org.ha.mbooking.enquiry.resubmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitDocumentMainActivity;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitMainActivity;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitReferralMainActivity;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitVerifyMainActivity;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the resubmission rests on: which screens and sections a request's codes lead to, and a refused resubmission. */
@RunWith(RobolectricTestRunner.class)
public class ResubmitRulesTest extends ResubmitFlow {

    /** The document screen shows and requires only the parts not "OK", and skips the referral step when the letter is OK. */
    @Test
    public void documentScreenAsksOnlyForWhatIsNotOk() throws Exception {
        ask("MB1000066", "OK", "UNCLEAR", "OK");
        mBookingEnquiryResubmitMainActivity main = resubmitScreen("1000066", "K", "112233", "9");
        // With the ID card code "OK", the ID section of the first screen is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.tl_resubmit_hkid).getVisibility());
        click(main, R.id.ibtnNext);
        mBookingEnquiryResubmitDocumentMainActivity documents = next(main, mBookingEnquiryResubmitDocumentMainActivity.class);
        assertEquals(View.GONE, documents.findViewById(R.id.ll_hkid).getVisibility());
        // Submitting before the address proof is photographed is refused with the
        // address_img_missing alert, which must be dismissed before going on.
        click(documents, R.id.ibtn_hkidSubmit);
        assertEquals(documents.getString(R.string.address_img_missing), message(awaitAlert()));
        press(awaitAlert(), AlertDialog.BUTTON_POSITIVE);
        click(documents, R.id.ibtn_addressProofCamera);
        takePhoto(documents);
        click(documents, R.id.ibtn_hkidSubmit);
        ResubmitJobsTest.submit(next(documents, mBookingEnquiryResubmitVerifyMainActivity.class));
        // Afterwards the booking records address type "I" and holds no ID card, since only the
        // address proof was asked for.
        assertEquals("I", booking("MB1000066").getString("addrtype"));
        assertFalse(booking("MB1000066").has("idcard"));

        // A second round on the same request asks only for the ID card, so the address sections
        // are hidden on both screens.
        ask("MB1000066", "NOHKIC", "OK", "OK");
        main = resubmitScreen("1000066", "K", "112233", "9");
        assertEquals(View.GONE, main.findViewById(R.id.ll_resubmit_address).getVisibility());
        click(main, R.id.ibtnNext);
        documents = next(main, mBookingEnquiryResubmitDocumentMainActivity.class);
        assertEquals(View.GONE, documents.findViewById(R.id.ll_addressProof).getVisibility());
        click(documents, R.id.ibtn_hkidCamera);
        // The camera tap first opens an alert, and its negative button is pressed before the photo
        // is taken; verifyAfterTheIdCard does the same.
        press(awaitAlert(), AlertDialog.BUTTON_NEGATIVE);
        takePhoto(documents);
        click(documents, R.id.ibtn_hkidSubmit);
        ResubmitJobsTest.submit(next(documents, mBookingEnquiryResubmitVerifyMainActivity.class));
        // After this resubmission the request is back to "OPEN" and now holds the ID card.
        assertEquals("OPEN", booking("MB1000066").getString("status"));
        assertNotNull(booking("MB1000066").getString("idcard"));
    }

    /** Only a letter asked for: straight to the referral screen, and Modify goes back there with the letter kept. */
    @Test
    public void referralOnlySkipsTheDocumentScreenBothWays() throws Exception {
        ask("MB1000066", "OK", "OK", "LMPEDC");
        mBookingEnquiryResubmitMainActivity main = resubmitScreen("1000066", "K", "112233", "9");
        // The letter line names the reason the code gives, here a letter without LMP/EDC.
        assertEquals("Referral letter (Referral letter without LMP/EDC)", text(main, R.id.tvResubmitLetter));
        click(main, R.id.ibtnNext);
        // Next leads from the first screen straight to the referral screen, with no document
        // screen between.
        mBookingEnquiryResubmitReferralMainActivity referral = next(main, mBookingEnquiryResubmitReferralMainActivity.class);
        click(referral, R.id.iv_referralLetter1);
        takePhoto(referral);
        click(referral, R.id.ibtn_referralSubmit);
        mBookingEnquiryResubmitVerifyMainActivity verify = next(referral, mBookingEnquiryResubmitVerifyMainActivity.class);

        // Modify on the verify screen returns to the referral screen, not the document screen, and
        // the photo taken earlier is still shown there.
        click(withText(verify, R.string.enquiry_resubmit_modify));
        referral = next(verify, mBookingEnquiryResubmitReferralMainActivity.class);
        assertNotNull(((ImageView) referral.findViewById(R.id.iv_referralLetter1)).getDrawable());
        click(referral, R.id.ibtn_referralSubmit);
        ResubmitJobsTest.submit(next(referral, mBookingEnquiryResubmitVerifyMainActivity.class));
        // Exactly one letter is sent, so the round trip through Modify does not add the photo
        // twice.
        assertEquals(1, booking("MB1000066").getJSONArray("referralletter").length());
    }

    /** The ID card photographed on the document screen, then the verify screen. */
    private mBookingEnquiryResubmitVerifyMainActivity verifyAfterTheIdCard() {
        // These are the same steps as the ID-card half of the first test, stopping on the verify
        // screen without submitting.
        mBookingEnquiryResubmitMainActivity main = resubmitScreen("1000066", "K", "112233", "9");
        click(main, R.id.ibtnNext);
        mBookingEnquiryResubmitDocumentMainActivity documents = next(main, mBookingEnquiryResubmitDocumentMainActivity.class);
        click(documents, R.id.ibtn_hkidCamera);
        press(awaitAlert(), AlertDialog.BUTTON_NEGATIVE);
        takePhoto(documents);
        click(documents, R.id.ibtn_hkidSubmit);
        return next(documents, mBookingEnquiryResubmitVerifyMainActivity.class);
    }

    /** A resubmission the server refuses (the request was cancelled meanwhile) ends on the error screen with its code. */
    @Test
    public void refusedResubmissionShowsTheError() throws Exception {
        mBookingEnquiryResubmitVerifyMainActivity verify = verifyAfterTheIdCard();
        // The status changes after the verify screen is reached but before Submit, so the refusal
        // comes only at submission; the error screen then shows error_msg followed by "(2013)".
        booking("MB1000066").put("status", "CANCELLED");
        click(withText(verify, R.string.enquiry_resubmit_submit));
        Intent error = awaitStarted(verify, mBookingCustomExceptionActivity.class);
        assertEquals(verify.getString(R.string.error_msg) + "(2013)", error.getStringExtra("errorMessage"));
    }

    /** Modify, the photo deleted, Back to the verify screen: Submit sends nothing and shows the error screen. */
    @Test
    public void aPhotoDeletedAfterModifyIsNotSent() throws Exception {
        mBookingEnquiryResubmitVerifyMainActivity verify = verifyAfterTheIdCard();
        // Modify returns to the document screen, the photo is deleted there, and Back leaves the
        // verify screen in front with no ID card photo.
        click(withText(verify, R.string.enquiry_resubmit_modify));
        mBookingEnquiryResubmitDocumentMainActivity documents = next(verify, mBookingEnquiryResubmitDocumentMainActivity.class);
        click(documents, R.id.ibtn_hkidDelete);
        press(awaitAlert(), AlertDialog.BUTTON_NEGATIVE);
        documents.onBackPressed();
        click(withText(verify, R.string.enquiry_resubmit_submit));
        Intent error = awaitStarted(verify, mBookingCustomExceptionActivity.class);
        // Submit then stops before sending anything: the code shown is 999, and the server records
        // no resubmission request.
        assertEquals(verify.getString(R.string.error_msg) + "(999)", error.getStringExtra("errorMessage"));
        assertNull(server.lastRequest("resubmission"));
    }
}
