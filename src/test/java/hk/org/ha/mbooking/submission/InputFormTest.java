/*
 * Tests step 1, the input form. It covers the order of the form's validation messages, HKID entry
 * with auto-advance and pseudo-ID prefixes, the name rules, the specialty rule alerts, what the
 * form passes on to the document screen, and that the access log neither goes missing nor holds up
 * Next. nextMessage presses Next and returns the alert text, so each pair of type and nextMessage
 * calls corrects one field and reveals the next complaint. The first test walks through the fields
 * in this way: HKID, surname, mobile, specialty and clinic.
 */
package hk.org.ha.mbooking.submission;

import static hk.org.ha.mbooking.submission.SubmitFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.AesDecryptor;
import hk.org.ha.mbooking.utility.PatientInfo;
import hk.org.ha.mbooking.utility.mBookingMapping;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the input form (step 1) and the rules behind its messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputFormTest {

    @Rule
    public final SubmitFlow flow = new SubmitFlow();

    private static String nextMessage(mBookingSubmitInputFormMainActivity form) {
        clickText(form, R.string.sub_btn_next);
        return dismissAlert();
    }

    @Test
    public void oldPatientFillsTheFormAndGoesOnToTheDocuments() throws Exception {
        mBookingSubmitInputFormMainActivity form = flow.inputForm("O");
        // Old patients see the name fields, which makes the third question's label "3.".
        assertTrue(form.findViewById(R.id.tl_Name).isShown());
        assertEquals("3.\t", text(form, R.id.tv_label_no3));

        // Focus is set first so that the jump to the digit field after one letter can be observed.
        form.findViewById(R.id.etHkidCharText).requestFocus();
        type(form, R.id.etHkidCharText, "a");
        assertEquals("A", text(form, R.id.etHkidCharText));
        assertTrue("one letter moves on to the digits", form.findViewById(R.id.etHkidDigitText).isFocused());
        type(form, R.id.etHkidDigitText, "123456");
        // For A123456 the form refuses check digit 4 and accepts 3, the value fillForm also uses.
        type(form, R.id.etHkidCheckDigitText, "4");
        assertEquals(form.getString(R.string.hkid_incorrect), nextMessage(form));
        type(form, R.id.etHkidCheckDigitText, "3");
        assertEquals(form.getString(R.string.surname_missing), nextMessage(form));
        type(form, R.id.etSurname, "chan");
        type(form, R.id.etFirstName, "tai man");
        assertEquals(form.getString(R.string.mobile_missing), nextMessage(form));
        // 21234567 is refused as a mobile number, while 91234567 is accepted.
        type(form, R.id.etMobilePhoneInput, "21234567");
        assertEquals(form.getString(R.string.mobile_incorrect), nextMessage(form));
        type(form, R.id.etMobilePhoneInput, "91234567");
        assertEquals(form.getString(R.string.specialty_missing), nextMessage(form));

        // Obstetrics has two rule messages (specialty_rules.json OBS-DEF): "Continue" leads to the next
        select(form, R.id.spnPreferredSpecialty, "Obstetrics (Antenatal)");
        assertEquals(form.getString(R.string.clinic_missing), nextMessage(form));
        // Choosing the clinic shows its cluster and raises the first of the two Obstetrics rule
        // alerts.
        select(form, R.id.spnPreferredClinic, "Queen Mary");
        assertEquals("(Hong Kong West Cluster)", text(form, R.id.tvPreferredClinicCluster));
        AlertDialog rule = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(rule), message(rule).startsWith("Obstetrics (Antenatal) is for women"));
        assertEquals("Continue", rule.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(rule, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("The referral letter must state"));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        clickText(form, R.string.sub_btn_next);
        Intent next = awaitStarted(form, mBookingSubmitDocumentCaptureMainActivity.class);
        // The patient details travel as a serialized extra, with the identifier encrypted.
        PatientInfo patient = (PatientInfo) next.getSerializableExtra("patientInputInfo");
        assertEquals("O", patient.getPatientType());
        String sk = next.getStringExtra("sk");
        // Decrypting needs both the key passed in the "sk" extra and the application's suffix; the
        // plain text pads the one-letter ID to nine characters with a leading space.
        String suffix = ((mBookingMapping) form.getApplication()).getEncryptSuffix();
        assertEquals(" A1234563", AesDecryptor.decryptWithKey(patient.getIdentifier(), sk, suffix));
        // The names are upper-cased into "SURNAME, GIVEN " with a trailing space.
        assertEquals("CHAN, TAI MAN ", patient.getFullName());
        assertEquals("91234567", patient.getMobile());
        // The values stored differ from the spinner labels: "Obstetrics" and "Queen Mary
        // Hospital".
        assertEquals("Obstetrics", patient.getSpecialty());
        assertEquals("Queen Mary Hospital", patient.getClinic());

        // the server enables the access log: step 1 is reported
        JSONObject log = flow.awaitLog(l -> l.optString("errordetails").startsWith("Step 1"));
        assertEquals("ACCESS_LOG", log.getString("erroraction"));
        // The log details begin with the step, the patient type and the mobile number, each
        // separated by " - ".
        assertTrue(log.getString("errordetails"), log.getString("errordetails").startsWith("Step 1 - O - 91234567 - "));
    }

    @Test
    public void nextDoesNotWaitForASlowLogServer() throws Exception {
        mBookingSubmitInputFormMainActivity form = flow.inputForm("N");
        fillForm(form, false);
        // SilentServer takes the booking server's port and answers nothing for 10 s. hungUp must
        // still be false when the next screen starts, which shows Next did not wait for the log
        // request.
        try (SubmitFlow.SilentServer logServer = flow.new SilentServer()) {
            clickText(form, R.string.sub_btn_next);
            awaitStarted(form, mBookingSubmitDocumentCaptureMainActivity.class);
            assertFalse("Next waited for the access log", logServer.hungUp);
        }
    }

    @Test
    public void newPatientHasNoNameAndPrefixRulesFollowThePseudoIdSetting() throws Exception {
        // Allows pseudo IDs, and the maintenance value carries UA1234562, the ID this test later
        // enters successfully.
        flow.server.config().put("isAllowPseudoHKID", "Y").put("isUnderMaintenance", "N|UA1234562");
        mBookingSubmitInputFormMainActivity form = flow.inputForm("N");
        // New patients get no name field, so the numbering shifts and this label reads "2.".
        assertFalse(form.findViewById(R.id.tl_Name).isShown());
        assertEquals("2.\t", text(form, R.id.tv_label_no3));

        // U may start a two-letter prefix only when pseudo IDs are allowed; those must be in the server's list
        form.findViewById(R.id.etHkidCharText).requestFocus();
        type(form, R.id.etHkidCharText, "U");
        // With pseudo IDs allowed, a lone "U" keeps the focus because a second prefix letter may
        // follow.
        assertTrue(form.findViewById(R.id.etHkidCharText).isFocused());
        type(form, R.id.etHkidCharText, "UB");
        type(form, R.id.etHkidDigitText, "123456");
        type(form, R.id.etHkidCheckDigitText, "7");
        // UB123456(7) is refused.
        assertEquals(form.getString(R.string.hkid_incorrect), nextMessage(form));
        type(form, R.id.etHkidCharText, "UA");
        // UA123456(2) passes, so the next complaint is the missing clinic.
        type(form, R.id.etHkidCheckDigitText, "2");
        type(form, R.id.etMobilePhoneInput, "61234567");
        select(form, R.id.spnPreferredSpecialty, "Eye");
        assertEquals(form.getString(R.string.clinic_missing), nextMessage(form));
        type(form, R.id.etHkidCheckDigitText, "");
        // An empty check digit gives hkid_missing rather than hkid_incorrect.
        assertEquals(form.getString(R.string.hkid_missing), nextMessage(form));
    }

    @Test
    public void nameRulesAndTheBlankGivenNameConfirmation() throws Exception {
        mBookingSubmitInputFormMainActivity form = flow.inputForm("O");
        fillForm(form, true);
        // A surname that starts with a digit is refused.
        type(form, R.id.etSurname, "1CHAN");
        assertEquals(form.getString(R.string.surname_firstcharacter_incorrect), nextMessage(form));
        // This gives a 28-letter surname with a 24-letter given name, 52 letters in all, which the
        // form refuses.
        type(form, R.id.etSurname, "CHANCHANCHANCHANCHANCHANCHAN");
        type(form, R.id.etFirstName, "TAIMANTAIMANTAIMANTAIMAN");
        assertEquals(form.getString(R.string.surname_firstname_incorrect), nextMessage(form));

        type(form, R.id.etSurname, "CHAN");
        type(form, R.id.etFirstName, "");
        // A blank given name raises a confirmation instead of a refusal, and nothing starts until
        // it is answered.
        clickText(form, R.string.sub_btn_next);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.firstname_missing), message(confirm));
        assertEquals(null, shadowOf(form).getNextStartedActivity());
        // The positive button accepts the blank given name, leaving the full name as "CHAN, ".
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        PatientInfo patient = (PatientInfo) awaitStarted(form, mBookingSubmitDocumentCaptureMainActivity.class)
                .getSerializableExtra("patientInputInfo");
        assertEquals("CHAN, ", patient.getFullName());
    }
}
