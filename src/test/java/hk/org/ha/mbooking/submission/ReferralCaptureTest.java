/*
 * Tests the referral step: photographing referral letter pages into slots 3 and up, previewing and
 * deleting them, and, for old patients only, scanning the referral QR code instead. referralScreen
 * reaches this screen through the input form and the document step. scan writes a real QR image as
 * qrscan.png in the external files folder, builds the started CaptureActivity and passes its
 * result back. refinfo builds REFINFO codes with the check characters that ReferralUtils accepts,
 * so the tests can vary the HKID and issue date to reach the success, unreadable, expired and
 * wrong-patient dialogs.
 */
package hk.org.ha.mbooking.submission;

import static hk.org.ha.mbooking.submission.SubmitFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import hk.org.ha.mbooking.R;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 and 4: referral letters by photo, or the referral QR code of an old patient. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReferralCaptureTest {

    @Rule
    public final SubmitFlow flow = new SubmitFlow();

    /**
     * The form is named only for old patients; referral() photographs the ID when its section
     * shows and types the address before pressing submit.
     */
    private mBookingSubmitReferralCaptureMainActivity referralScreen(String patientType) throws Exception {
        mBookingSubmitInputFormMainActivity form = flow.inputForm(patientType);
        fillForm(form, "O".equals(patientType));
        return referral(documents(form));
    }

    @Test
    public void lettersArePhotographedInOrderTickedPreviewedAndDeleted() throws Exception {
        mBookingSubmitReferralCaptureMainActivity ref = referralScreen("N");
        assertFalse("only old patients may scan a QR code", ref.findViewById(R.id.rg_cameraType).isShown());
        click(ref, R.id.ibtn_referralSubmit);
        assertEquals(ref.getString(R.string.referral_img_missing), dismissAlert());
        // Page 2 cannot be taken before page 1.
        click(ref, R.id.iv_referralLetter2);
        assertEquals("Please first take a photo of page 1 of the referral letter.", dismissAlert());

        // Clicking an empty letter slot starts the camera, and each takePhoto must follow its own
        // click because it consumes that capture intent.
        click(ref, R.id.iv_referralLetter1);
        takePhoto(ref, Color.CYAN);
        click(ref, R.id.iv_referralLetter2);
        takePhoto(ref, Color.MAGENTA);
        // Pages 1 and 2 land in slots 3 and 4.
        assertTrue(flow.stored(3).exists() && flow.stored(4).exists());

        // Clicking a filled slot selects it, showing its tick and enabling magnify, instead of
        // starting a new capture.
        click(ref, R.id.iv_referralLetter1);
        assertTrue(ref.findViewById(R.id.img_referralLetter1_tick).isShown());
        assertTrue(ref.findViewById(R.id.ibtn_referralMagnify).isEnabled());
        click(ref, R.id.ibtn_referralMagnify);
        Dialog preview = ShadowDialog.getLatestDialog();
        // The preview shows one thumbnail, for the selected page only.
        assertEquals(1, ((LinearLayout) preview.findViewById(R.id.ll_thumbnail)).getChildCount());
        assertEquals(ref.getString(R.string.verify_form_d_referral_letter1),
                ((android.widget.TextView) preview.findViewById(R.id.tv_imageDescription)).getText().toString());
        preview.findViewById(R.id.ibtn_dialogClose).performClick();
        click(ref, R.id.ibtn_referralMagnify);
        ShadowDialog.getLatestDialog().onBackPressed();
        // Idling runs the dismissal, after which magnify can be clicked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the back key closes the preview too", ref.findViewById(R.id.ibtn_referralMagnify).isClickable());

        click(ref, R.id.ibtn_referralDelete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ref.getString(R.string.referral_delete_image_msg), message(confirm));
        // Confirming removes only page 1: its file and tick go, and delete turns off because
        // nothing is selected.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(flow.stored(3).exists());
        assertFalse(ref.findViewById(R.id.img_referralLetter1_tick).isShown());
        assertFalse(ref.findViewById(R.id.ibtn_referralDelete).isEnabled());
        click(ref, R.id.ibtn_referralSubmit);
        // Page 2 alone does not count, because page 1 is missing.
        assertEquals("a gap before letter 2 is refused", ref.getString(R.string.referral_img_missing), dismissAlert());

        click(ref, R.id.iv_referralLetter1);
        takePhoto(ref, Color.CYAN);
        assertNotNull(((ImageView) ref.findViewById(R.id.iv_referralLetter1)).getDrawable());
        click(ref, R.id.ibtn_referralSubmit);
        Intent verify = awaitStarted(ref, mBookingSubmitVerifyInputInfoMainActivity.class);
        // When no code was scanned, qrCodeContent is passed as an empty string.
        assertEquals("", verify.getStringExtra("qrCodeContent"));
        JSONObject log = flow.awaitLog(l -> l.optString("errordetails").startsWith("Step 3"));
        assertTrue(log.getString("errordetails").startsWith("Step 3 - IMAGE"));
    }

    @Test
    public void nextDoesNotWaitForASlowLogServer() throws Exception {
        mBookingSubmitReferralCaptureMainActivity ref = referralScreen("N");
        click(ref, R.id.iv_referralLetter1);
        takePhoto(ref, Color.CYAN);
        // As in the input form test, the next screen must open before the silent server hangs up.
        try (SubmitFlow.SilentServer logServer = flow.new SilentServer()) {
            click(ref, R.id.ibtn_referralSubmit);
            awaitStarted(ref, mBookingSubmitVerifyInputInfoMainActivity.class);
            assertFalse("Next waited for the access log", logServer.hungUp);
        }
    }

    @Test
    public void oldPatientScansTheReferralQrCodeAndSubmitsIt() throws Exception {
        // Old patients start in QR mode, with the camera section hidden.
        mBookingSubmitReferralCaptureMainActivity ref = referralScreen("O");
        assertTrue(ref.findViewById(R.id.ll_qrcode).isShown());
        assertFalse(ref.findViewById(R.id.ll_camera).isShown());

        // The code is for the HKID the form was filled with and is dated today.
        String code = refinfo(" A1234563", new Date());
        scan(ref, code, true);
        assertEquals(ref.getString(R.string.referral_scan_success), dismissAlert());
        Intent next = awaitStarted(ref, mBookingSubmitVerifyInputInfoMainActivity.class);
        // "Q" marks the QR route, and the raw code is passed on unchanged.
        assertEquals("Q", next.getStringExtra("rbCameraType"));
        assertEquals(code, next.getStringExtra("qrCodeContent"));

        mBookingSubmitVerifyInputInfoMainActivity verify = open(mBookingSubmitVerifyInputInfoMainActivity.class, next);
        assertTrue(verify.findViewById(R.id.tvQrcode).isShown());
        mBookingSubmitFinishMainActivity finish = submit(verify);
        JSONObject booking = flow.server.bookings().get(shortRef(finish));
        assertEquals(code, booking.getString("qrcode"));
        // The server stores the name without the trailing space the form's full name carries.
        assertEquals("CHAN, TAI MAN", booking.getString("engname"));
        // A QR submission sends no referral letter.
        assertFalse(flow.server.lastRequest("qrcodesubmission").has("referralletter"));
    }

    @Test
    public void scannedCodesThatDoNotFitLeadToTheirDialogs() throws Exception {
        mBookingSubmitReferralCaptureMainActivity ref = referralScreen("O");

        // Text that is not a REFINFO code fails, and the screen switches to photo mode with the
        // camera option checked.
        scan(ref, "NOT A REFERRAL CODE", true);
        assertEquals(ref.getString(R.string.referral_scan_fail), dismissAlert());
        assertTrue("capture instead", ref.findViewById(R.id.ll_camera).isShown());
        assertTrue(((RadioButton) ref.findViewById(R.id.rb_camera)).isChecked());
        // Back to QR mode so the Scan button shows for the next code.
        click(ref, R.id.rb_qrcode);

        // expired: issued more days ago than the server's ereferralExpiryPeriod (180)
        scan(ref, refinfo(" A1234563", new Date(System.currentTimeMillis() - 200L * 24 * 3600 * 1000)), true);
        // The alert shown first is closed with its positive button, and the expiry alert follows
        // it.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ref.getString(R.string.referral_scan_fail_expiry_date_prefix) + ref.getString(R.string.referral_scan_fail_expiry_date_suffix),
                message(expired));
        JSONObject log = flow.awaitLog(l -> "REFERRAL_EXPIRY".equals(l.optString("erroraction")));
        // The details hold two eight-digit dates and a day count. The code holds only the issue
        // date, so a code made 200 days back by the clock may count as 199 or 200 days.
        assertTrue(log.getString("errordetails"), log.getString("errordetails").matches("\\d{8}/\\d{8}/(199|200)days/.*"));
        // Rescan starts the scanner itself, so the next scan is made with fromButton false.
        press(expired, DialogInterface.BUTTON_POSITIVE);  // rescan
        // B123456(6) is a valid ID that differs from the A123456(3) entered on the form.
        scan(ref, refinfo(" B1234566", new Date()), false);

        // another patient's code: the HKID can be entered again
        AlertDialog wrongPatient = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(wrongPatient), message(wrongPatient).endsWith("you entered: A123456(3)."));
        // Choosing to change the HKID reopens the input form in modify mode for the same patient
        // type.
        press(wrongPatient, DialogInterface.BUTTON_NEGATIVE);
        Intent form = awaitStarted(ref, mBookingSubmitInputFormMainActivity.class);
        assertTrue(form.getBooleanExtra("fromModify", false));
        assertEquals("O", form.getStringExtra("patientType"));
    }
}
