/*
 * Shows the resubmission finish screen. onCreate reads the intent extras, applies the chosen
 * language to the locale helper and the application, then sets the title, layout and action bar
 * colour. Back is ignored, so the finish button is the only way out: it closes this screen and
 * returns to the main activity.
 */
package hk.org.ha.mbooking.enquiry.application.resubmission;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingMainActivity;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

/**
 * the class provides to handle the resubmit finish activity
 * 
 */
public class mBookingEnquiryResubmitFinishMainActivity extends BaseActivity
{
	private String language;
	private LocaleHelper localeHelper;
	private boolean resubmitConfirm;
	private String failMessage = "";
	private boolean resubmitDone;
	private String enquiryPhone;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/***** get the saved state data *****/
		Bundle b = getIntent().getExtras();
		
		// The starting intent must carry extras, since b is used without a null check.
		this.language = b.getString("language");
		this.resubmitConfirm = b.getBoolean("resubmitConfirm");
		this.failMessage = b.getString("failBookingMessage");
		this.enquiryPhone = b.getString("enquiryPhone");
		
		/**** It is used to manage the language services ****/
		localeHelper = new LocaleHelper(getApplicationContext());

		// Only "CHI" selects "default"; any other value, null included, selects "en".
		localeHelper.setLanguage("CHI".equals(language) ? "default" : "en");

		((mBookingMapping) getApplication()).setDefaultLanguage(localeHelper.getLanguage());
       
		resubmitDone = false;
		
		getSupportActionBar().setTitle(getResources().getString(R.string.enquiry_resubmit_finish_title));

		setContentView(R.layout.activity_m_booking_enquiry_resubmit_finish_main);
   
		setActionBarColor(getSupportActionBar(), 2);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating anything, so the menu has no items.
		return true;
	}
    
    @Override
    public void onBackPressed()
    {
    	// back navigation is disabled on this screen
    }

   public void onFinishButtonClicked(View view)
   {
	   finish();

	   // CLEAR_TOP removes any activities stacked above an existing main activity instead of
	   // adding another copy.
	   Intent intent = new Intent(this, mBookingMainActivity.class);
       intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       startActivity(intent);
   }
}
