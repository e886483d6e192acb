/*
 * Shows the service guide menu as a list built from the service_guide_title_list array; the tapped
 * position decides which activity opens, and the language extra is forwarded to each one. onCreate
 * applies that language to LocaleHelper and to the application before building the list. It then
 * shows the package version name and colours the action bar.
 */
package hk.org.ha.mbooking.serviceguide;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class mBookingServiceGuideMainActivity extends BaseActivity {
	private String language;
	private LocaleHelper localeHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		// Forwarded unchanged to every child activity, which repeats the same locale setup.
		language = extra.getString("language");
		
		localeHelper = new LocaleHelper(getApplicationContext());
		localeHelper.setLanguage("CHI".equals(language)?"default":"en");
		((mBookingMapping) this.getApplication())
				.setDefaultLanguage(localeHelper.getLanguage());

		getSupportActionBar().setTitle( getResources().getString(R.string.service_guide_main_title) );

		setContentView(R.layout.activity_m_booking_service_guide_main);

		final ListView listView = (ListView) findViewById(R.id.lvServiceGuideList);

		String[] strList = getResources().getStringArray(
				R.array.service_guide_title_list);
		// Copying into a list and back gives an array with the same items in the same order as the
		// resource.
		List<String> stringList = new ArrayList<String>(Arrays.asList(strList));
		String[] updatedStrList = stringList.toArray(new String[stringList
				.size()]);

		listView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.activity_m_booking_list_item_layout,
				R.id.tvListItem, updatedStrList));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For positions 0, 2 and 4 to 7 the position itself is sent as serviceGuideType,
				// so the content activity's switch depends on this list order. Reordering the
				// string array changes which page each row opens.
				switch (position) {
				case 0:
				case 2:
				case 4:
				case 5:
				case 6:						
				case 7: {
					Intent i = new Intent(getApplicationContext(),
							mBookingServiceGuideAllContentMainActivity.class);
					i.putExtra("serviceGuideType", position);
					i.putExtra("language", language);
					startActivity(i);
					break;						
				}	
				case 3: {
					Intent i = new Intent(getApplicationContext(),
						mBookingServiceGuideTechManualMainActivity.class);
					i.putExtra("language", language);
					startActivity(i);
					break;
				}
				// i is declared here without braces, so the default branch below can reuse it by
				// plain assignment.
				case 1:
					Intent i = new Intent(getApplicationContext(),
							mBookingServiceGuideUserManualMainActivity.class);
					i.putExtra("language", language);
					startActivity(i);
					break;
				default:
					i = new Intent();
					startActivity(i);
					break;
				}
			}
		});
		
		// show version number
		TextView versionNo = (TextView) findViewById(R.id.tvVersionNumber);
		
		try {
			// Reads this app's own versionName; on NameNotFoundException the text view keeps
			// whatever the layout gave it.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionNo.setText(versionName);
	    } catch (PackageManager.NameNotFoundException e) {
	    }

	    // customize action bar
	    ActionBar actionBar = getSupportActionBar();		
		// Applied last, after the title and list are in place.
		int actionBarType = 3;
		setActionBarColor(actionBar, actionBarType);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_m_booking_service_guide_main, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }	

}
