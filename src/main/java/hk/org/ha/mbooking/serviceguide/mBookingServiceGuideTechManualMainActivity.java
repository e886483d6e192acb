/*
 * Lists the technical manual topics from the service_guide_tech_manual_list array and opens a
 * picture guide for the tapped row, forwarding the language extra. Position 0 opens the camera
 * guide, 1 the calendar guide and 2 the notification guide. Locale setup runs before the layout is
 * inflated. The title is set both before inflation and again through setActionBarTitle at the end.
 */
package hk.org.ha.mbooking.serviceguide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

public class mBookingServiceGuideTechManualMainActivity extends BaseActivity {
	private String language;
	private LocaleHelper localeHelper;
 
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		// Passed on to each picture guide, which applies it again itself.
		language = extra.getString("language");
		
		localeHelper = new LocaleHelper(getApplicationContext());
		localeHelper.setLanguage("CHI".equals(language)?"default":"en");
		((mBookingMapping) this.getApplication())
				.setDefaultLanguage(localeHelper.getLanguage());

		getSupportActionBar().setTitle( getResources().getString(R.string.service_guide_title4) );
		
		setContentView(R.layout.activity_m_booking_service_guide_tech_manual_main);

		final ListView listView = (ListView) findViewById(R.id.lvServiceGuideTechManualList);

		listView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.activity_m_booking_list_item_layout,
				R.id.tvListItem, getResources()
						.getStringArray(R.array.service_guide_tech_manual_list)));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row order in the string array must match these cases; moving a row changes which
				// guide it opens.
				switch (position) {
				case 0: {
					Intent i = new Intent(getApplicationContext(),
							mBookingServiceGuideTechManualCameraActivity.class);			
					i.putExtra("language", language);
					startActivity(i);
					break;
				}					
				case 1:
					// Declared without braces, so case 2 and the default branch can reuse i by
					// assignment.
					Intent i = new Intent(getApplicationContext(),
							mBookingServiceGuideTechManualCalendarActivity.class);			
					i.putExtra("language", language);
					startActivity(i);						
					break;					
				case 2:
					i = new Intent(getApplicationContext(),
							mBookingServiceGuideTechManualNotificationActivity.class);			
					i.putExtra("language", language);
					startActivity(i);
					break;
				default:
					i = new Intent();
					i.putExtra("language", language);
					startActivity(i);
					break;
				}
			}

		});
		
		// customize action bar
		ActionBar actionBar = getSupportActionBar();		
		int actionBarType = 3;
		// Sets the same string as the earlier setTitle call, this time through the base class
		// helper.
		setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title4));
		setActionBarColor(actionBar, actionBarType);			
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Finishes on any menu item, so the home button closes the topic list.
		finish();
		return true;
	}	    
}
