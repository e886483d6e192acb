/*
 * Shows the list of other apps, passed in as a JSON array string in the intent extras. onCreate
 * sets the locale from the "language" extra and keeps the "saltKey" extra, which AppsAdapter's
 * access log reads through getSaltKey. It keeps only entries with an Android package and picks
 * Chinese or English names and descriptions. The filtered lists become the parallel arrays
 * AppsAdapter needs. A JSON error sends the user to the error screen with code 6001 and closes
 * this one.
 */
package hk.org.ha.mbooking.enquiry.haapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mBookingEnquiryMoreHaAppsActivity extends BaseActivity {

    private String language;
    LocaleHelper localeHelper;
    String[] appCodes, appNames, iconCodes, uris, descriptions;
    private List<String> appCodeList = new ArrayList<String>();
    private List<String> appNameList = new ArrayList<String>();
    private List<String> iconCodeList = new ArrayList<String>();
    private List<String> uriList = new ArrayList<String>();
    private List<String> descriptionList = new ArrayList<String>();

    private String saltKey = "";
    public String getSaltKey(){
        return this.saltKey;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        language = extras.getString("language");
        String moreHaAppsString = extras.getString("moreHaAppsJsonArrStr");
        saltKey = extras.getString("saltKey");

        localeHelper = new LocaleHelper(getApplicationContext());
        // "CHI" maps to the "default" locale; any other value, a missing one included, maps to
        // "en".
        localeHelper.setLanguage("CHI".equals(language) ? "default" : "en");
        ((mBookingMapping)getApplication()).setDefaultLanguage(localeHelper.getLanguage());

        // Decided from the language stored in the application by the line above, and selects the
        // chi or eng keys for names and descriptions.
        boolean isCHI = "CHI".equals(((mBookingMapping)getApplication()).getDefaultLanguage());

        try {
            JSONObject jsonObj = null;
            JSONArray jsonArr = new JSONArray(moreHaAppsString);

            for (int i =0;i<jsonArr.length();i++) {
                jsonObj = jsonArr.getJSONObject(i);
                // Entries with a blank androidUri are skipped, so every row has a package to check
                // and open. All five lists are appended together to keep their indexes aligned. A
                // missing key throws, and the error screen opens in place of the list.
                if(!"".equals(jsonObj.getString("androidUri").trim())) {
                    appCodeList.add(jsonObj.getString("appCode"));
                    appNameList.add(jsonObj.getString(isCHI ? "chiAppName" : "engAppName"));
                    iconCodeList.add(jsonObj.getString("iconImageCode"));
                    uriList.add(jsonObj.getString("androidUri"));
                    descriptionList.add(jsonObj.getString(isCHI ? "chiDescription" : "engDescription"));
                }
            }

            // Each array is sized to its list, so toArray below fills and returns that same array,
            // and these fields hold the rows afterwards.
            appCodes = new String[appCodeList.size()];
            appNames = new String[appNameList.size()];
            iconCodes = new String[iconCodeList.size()];
            uris = new String[uriList.size()];
            descriptions = new String[descriptionList.size()];

        } catch (JSONException e) {
            e.printStackTrace();
            Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
            intent.putExtra("errorCode", 6001);
            startActivity(intent);
            finish();
            // Returning here skips setContentView and the adapter, so no list is built from bad
            // data.
            return;
        }

        getSupportActionBar().setTitle(getResources().getString(R.string.enquiry_title4));
        // Calling the UI
        setContentView(R.layout.activity_m_booking_enquiry_more_ha_apps_main);

        ListView list=(ListView)findViewById(R.id.lvMoreHaAppsList);
        // uriList holds the package names taken from androidUri, and it fills the adapter's
        // packageNames slot; the other lists go to the matching constructor arguments.
        AppsAdapter adapter=new AppsAdapter(this, appCodeList.toArray(appCodes), appNameList.toArray(appNames), iconCodeList.toArray(iconCodes), uriList.toArray(uris), descriptionList.toArray(descriptions));
        list.setAdapter(adapter);

        setActionBarColor(getSupportActionBar(), 2);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the action bar's up button included, just closes the screen.
        finish();
        return true;
    }

}
