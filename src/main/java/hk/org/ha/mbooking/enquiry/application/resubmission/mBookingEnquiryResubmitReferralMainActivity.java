package hk.org.ha.mbooking.enquiry.application.resubmission;

import android.content.Intent;
import android.os.Bundle;

import hk.org.ha.mbooking.enquiry.application.mBookingPatientEnquiryActivity;
import hk.org.ha.mbooking.submission.mBookingSubmitReferralCaptureMainActivity;
import hk.org.ha.mbooking.utility.PatientInfo;

import java.util.Date;

/**
 * Resubmission step for the referral letter: the submission's referral capture (letters in slots
 * 3 to 6, or a referral QR code where the letter type allows it), then on to the verify screen.
 */
public class mBookingEnquiryResubmitReferralMainActivity extends mBookingSubmitReferralCaptureMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();

        // The capture screen offers the QR code by patient type and checks a scanned code against
        // the encrypted HKID.
        PatientInfo patientInfo = new PatientInfo();
        patientInfo.setPatientType(extras.getString("letterType"));
        patientInfo.setIdentifier(extras.getString("hkid"));
        getIntent().putExtra("patientInputInfo", patientInfo);
        // A QR code's date is checked against today's date.
        getIntent().putExtra("currentDatetime", new Date().getTime());

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void openNextScreen(Intent intent) {
        intent.setClass(this, mBookingEnquiryResubmitVerifyMainActivity.class);
        mBookingEnquiryResubmitDocumentMainActivity.putResubmissionExtras(getIntent().getExtras(), intent);
        startActivity(intent);
    }

    /** The HKID of a resubmission is the one typed on the enquiry screen: back to that screen. */
    @Override
    protected void openHkidInput(Intent intent) {
        intent.setClass(this, mBookingPatientEnquiryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
