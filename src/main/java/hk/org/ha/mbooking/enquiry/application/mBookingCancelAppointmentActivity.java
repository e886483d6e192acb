/*
 * Shows the outcome of a cancellation request, using the extras that openCancelResult puts on the
 * intent. onCreate sets the locale, then builds one message. On success, the hkid and reference
 * number are decrypted with sessionKey and encryptSuffix and placed between string resources;
 * otherwise only the return code is shown. The system back key does nothing, so the only exit is
 * onBackButtonClicked, which passes the session values back to the patient enquiry screen.
 */
package hk.org.ha.mbooking.enquiry.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.AesDecryptor;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

public class mBookingCancelAppointmentActivity extends BaseActivity {

	private String language;
	private LocaleHelper localeHelper;
	private boolean allowPseudoId;
	private Boolean success = false;
	/**
	 * Overwritten in onCreate; getInt returns 0, not -999, when the "code" extra is absent.
	 */
	private int code = -999;
	private String description = "";
	private String sessionKey = "";
	private String enquiryPhone = "";
	private String referenceNo = "";
	private String deviceToken = "";
	private String hkid = "";
	String encryptSuffix = "";

	public void onBackButtonClicked(View view) {
		this.finish();

    	// FLAG_ACTIVITY_CLEAR_TOP brings an existing patient enquiry screen in the task forward
    	// and removes the screens above it, so the in-progress screen is not returned to.
    	Intent mIntent = new Intent(this, mBookingPatientEnquiryActivity.class);
    	mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	
    	mIntent.putExtra("sk", sessionKey);
    	mIntent.putExtra("language", language);
    	mIntent.putExtra("enquiryPhone", enquiryPhone);
    	mIntent.putExtra("allowPsuedoID", allowPseudoId);
    	mIntent.putExtra("devicetoken", deviceToken);
    	
    	startActivity(mIntent);
	}

    @Override
	public void onBackPressed() {
    	//Disabled
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		sessionKey = extras.getString("sk");
		language = extras.getString("language");
		enquiryPhone = extras.getString("enquiryPhone");
		// getBoolean returns false when the extra is absent.
		allowPseudoId = extras.getBoolean("allowPsuedoID");
		referenceNo = extras.getString("referenceNo");
		deviceToken = extras.getString("devicetoken");
		hkid = extras.getString("hkid");
		
		success = extras.getBoolean("success");
		code = extras.getInt("code");
		description = extras.getString("description");
		
		// Set Locale
		localeHelper = new LocaleHelper(getApplicationContext());
		// "CHI" selects "default"; any other value, null included, selects "en".
		localeHelper.setLanguage("CHI".equals(language) ? "default"
				: "en");

		((mBookingMapping) this.getApplication())
				.setDefaultLanguage(localeHelper.getLanguage());

		getSupportActionBar().setTitle(getResources().getString(R.string.enquiry_cancel_title));
		
		setContentView(R.layout.activity_m_booking_cancel_appointment_layout);
		
		// The value from getEncryptSuffix is the third key argument for both decryptions below, next
		// to sessionKey.
		encryptSuffix = ((mBookingMapping) getApplication()).getEncryptSuffix();
		TextView tvCancelAppointment = (TextView)findViewById(R.id.tvCancelAppointment);
		// success is false when the extra is absent, so a missing flag shows the error text.
		if (success) {
			StringBuilder message = new StringBuilder();
			message.append(getString(R.string.enquiry_cancel_result_content_prefix));
			// The hkid goes through maskPatientId after decryption and before it is displayed.
			message.append(mBookingMapping
					.maskPatientId(AesDecryptor.decryptWithKey(hkid,
							sessionKey, encryptSuffix)));
			message.append(getString(R.string.enquiry_cancel_result_content_mid1));
			message.append(AesDecryptor.decryptWithKey(referenceNo,
					sessionKey, encryptSuffix));
			message.append(getString(R.string.enquiry_cancel_result_content_mid2));
			message.append(getString(R.string.enquiry_cancel_result_content_suffix));
			tvCancelAppointment.setText(message.toString());
		}else{
			// For example, a return_code of 5 gives the text "BookHA Error: 5".
			tvCancelAppointment.setText(new StringBuilder().append("BookHA Error: ")
					.append(code).toString());
		}
		
		setActionBarColor(getSupportActionBar(), 2);
	}
}
