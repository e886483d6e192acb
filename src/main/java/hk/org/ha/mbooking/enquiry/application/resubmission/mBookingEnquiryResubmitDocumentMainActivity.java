package hk.org.ha.mbooking.enquiry.application.resubmission;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.submission.mBookingSubmitDocumentCaptureMainActivity;
import hk.org.ha.mbooking.utility.PatientInfo;
import hk.org.ha.mbooking.utility.mBookingMapping;

/**
 * Resubmission step for the identity document (slot 1) and the address proof (slot 2): the
 * submission's document capture, asking only for what the enquiry did not mark "OK", then on to
 * the referral step when the referral letter is not "OK", else to the verify screen.
 */
public class mBookingEnquiryResubmitDocumentMainActivity extends mBookingSubmitDocumentCaptureMainActivity {

    private String idCard, address, referral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        idCard = extras.getString("idCard");
        address = extras.getString("address");
        referral = extras.getString("referral");

        // The capture screen shows and requires the ID card for a new patient and hides it for an
        // old one.
        PatientInfo patientInfo = new PatientInfo();
        patientInfo.setPatientType("OK".equals(idCard) ? mBookingMapping.getOpenStatusCode() : mBookingMapping.getNewStatusCode());
        getIntent().putExtra("patientInputInfo", patientInfo);

        super.onCreate(savedInstanceState);

        if ("OK".equals(address)) {
            findViewById(R.id.ll_addressProof).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isAddressInputValid() {
        return "OK".equals(address) || super.isAddressInputValid();
    }

    @Override
    protected void openNextScreen(Intent intent) {
        intent.setClass(this, "OK".equals(referral) ? mBookingEnquiryResubmitVerifyMainActivity.class : mBookingEnquiryResubmitReferralMainActivity.class);
        putResubmissionExtras(getIntent().getExtras(), intent);
        startActivity(intent);
    }

    /* The enquiry's extras that the capture screens do not forward themselves */
    static void putResubmissionExtras(Bundle extras, Intent intent) {
        for (String key : new String[] {"idCard", "address", "referral", "hkid", "referenceNo", "status", "enquiryPhone", "letterType"}) {
            intent.putExtra(key, extras.getString(key));
        }
    }
}
