/*
 * Shows the clinic information of one specialty. onCreate reads the "language" and "specTitle"
 * extras, switches the locale through LocaleHelper and stores it as the application's default
 * language. It then titles and colours the action bar and hosts a ClinicInfoFragment in
 * R.id.tabcontent, handing it the whole incoming extras bundle. Back and any options item just
 * finish the activity.
 */
package hk.org.ha.mbooking.enquiry.clinicinfo;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

/**
 * Enquire Specialty description 專科服務內容
 *
 */
public class mBookingEnquiryClinicInfoActivity extends BaseActivity {
   	private String language;

   	private LocaleHelper languageHelper;

    @Override
    public void setActionBarColor(ActionBar actionBar, int headerType) {
		// Types 1, 2 and 3 pick the submit, enquiry and service colours, and any other value falls
		// back to submit. The colour int goes through a hex string and back: an opaque 0xFF336699
		// becomes "#ff336699", which parses to the same colour.
		switch (headerType) {
		case 2:
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"
					+ Integer.toHexString(getResources().getColor(R.color.actionbar_enquiry)))));
			break;
		case 1:
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"
					+ Integer.toHexString(getResources().getColor(R.color.actionbar_submit)))));
			break;
		case 3:
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"
					+ Integer.toHexString(getResources().getColor(R.color.actionbar_service)))));
			break;
		default:
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"
					+ Integer.toHexString(getResources().getColor(R.color.actionbar_submit)))));
		}
	}

    /**
     * Call when 'back' key is pressed
     */
    @Override
	public void onBackPressed() {
		finish();
	}

    /**
     * Activity initialization
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle navigationArgs = this.getIntent().getExtras();

		// The caller must supply extras. "CHI" selects the "default" locale, and any other value,
		// null included, selects "en".
		language = navigationArgs.getString("language");
		String specTitle = navigationArgs.getString("specTitle");

		// to load language string resource
		languageHelper = new LocaleHelper(this.getApplicationContext());

		if ("CHI".equals(language)) {
			languageHelper.setLanguage("default");
		}
		else
			languageHelper.setLanguage("en");

		((mBookingMapping) this.getApplication())
				.setDefaultLanguage(languageHelper.getLanguage());

		// The title is swapped for the application's short specialty name only when the stored
		// default language reads "CHI". Otherwise the passed title is shown unchanged.
		if ("CHI".equals(((mBookingMapping) this.getApplication())
				.getDefaultLanguage())) {
			specTitle = ((mBookingMapping) this.getApplication())
					.getSpecialtyShortName(specTitle);
		}
               
		ActionBar actionBar = getSupportActionBar();
		setActionBarTitle(actionBar, specTitle);

		// Set activity view
		setContentView(R.layout.activity_m_booking_enquiry_clinic_info_main);

		// Load tab content
		ClinicInfoFragment clinicInfoFragment = new ClinicInfoFragment();
		// The fragment gets the same bundle, so it can read keys such as "clinicInfo" that the
		// specialty list screen put there.
		clinicInfoFragment.setArguments(navigationArgs);

		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction fragmentTransaction = fm
				.beginTransaction();
		fragmentTransaction.add(R.id.tabcontent, clinicInfoFragment);
		fragmentTransaction.commit();
        // Type 2 gives the enquiry colour.
        setActionBarColor(actionBar, 2);
	}

	/**
	 * Call when user pressed Up button
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}
}
