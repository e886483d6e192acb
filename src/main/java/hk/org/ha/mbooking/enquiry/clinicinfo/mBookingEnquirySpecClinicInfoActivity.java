/*
 * Lists specialties and, when one is tapped, fetches its clinic information and opens
 * mBookingEnquiryClinicInfoActivity with it. onCreate reads the specialty names and the clinic
 * arrays for each specialty from the extras, sets the locale and fills a ListView with the
 * non-blank names. A tap fills navigationArgs, logs the access and calls loadClinicInfo. Its
 * AsyncTask runs requestClinicInfo off the main thread, and that call stores the parsed "result"
 * object in resultJson, which onPostExecute reads afterwards. navigationArgs is one bundle reused
 * across taps, so each tap overwrites the earlier keys.
 */
package hk.org.ha.mbooking.enquiry.clinicinfo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enquire Spec Clinic Info 專科服務內容
 *
 */
public class mBookingEnquirySpecClinicInfoActivity extends BaseActivity {
    /**
     * Raw names as received. Blank entries are dropped only for display, but the click handler
     * indexes this unfiltered array.
     */
    private String[] specList;
    /**
     * Clinic arrays, one for each specialty code, returned by getClinicsBySpecialty. Any of them
     * is null when its extra is absent.
     */
    private String[] gynClinics, entClinics, ophClinics, ortClinics, nsClinics, ctsClinics, medClinics, paeClinics, surClinics, obsClinics, 
					 anaClinics, oncClinics;
    /**
     * Filled with ANDROID_ID in onCreate and sent as "deviceid".
     */
    private String deviceId = "";
    private String language;
    private int returnCode;
   	private LocaleHelper languageHelper;

    /**
     * Written on the background thread by requestClinicInfo and read in onPostExecute after
     * doInBackground has returned.
     */
    private JSONObject resultJson = null;
    private JSONArray clinicInfoArray = null;

    Bundle navigationArgs = new Bundle();
    /**
     * Passed to sendErrorLog with each access log.
     */
    private String requestKey;

    @Override
    public void setActionBarColor(ActionBar actionBar, int headerType) {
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
  	 * An unknown code returns null. A known code whose extra was not supplied also returns null.
  	 */
  	public String[] getClinicsBySpecialty(String spec){
  		String[] clinics = null;
  		switch(spec){
  			case "GYN":
  				clinics = gynClinics;
  				break;
  			case "ENT":
  				clinics = entClinics;
  				break;
  			case "OPH":
  				clinics = ophClinics;
  				break;
  			case "ORT":
  				clinics = ortClinics;
  				break;
  			case "NS":
  				clinics = nsClinics;
  				break;
  			case "CTS":
  				clinics = ctsClinics;
  				break;
  			case "MED":
  				clinics = medClinics;
  				break;
  			case "PAE":
  				clinics = paeClinics;
  				break;
  			case "SUR":
  				clinics = surClinics;
  				break;
  			case "OBS":
  				clinics = obsClinics;
  				break;
  			case "ANA":
  				clinics = anaClinics;
  				break;
  			case "ONC":
  				clinics = oncClinics;
  				break;
  		}
  		return clinics;
  	}

  	/**
  	 * Keeps, in order, each entry whose trimmed text is non-empty, storing the untrimmed text. For
  	 * example, {"", "ENT ", "  "} gives {"ENT "}.
  	 */
  	public String[] removeBlankEntries(String[] s_list) {
	        List<String> tempList = new ArrayList<String>();
	        for ( int i = 0; i < s_list.length; i++)
	        {
			if (!"".equals(s_list[i].trim()))
	         		tempList.add(s_list[i]);
	        }
	        return tempList.toArray(new String[tempList.size()]);
	}

    public void loadClinicInfo(final String specCode) {
        new AsyncTask<Void, String, Void>() {
            //preset failure
            int resultCode = -999;

            @Override
            protected void onPreExecute() {
                //show progress
             	showProgress(getString(R.string.mask_processing));
            }

            @Override
            protected Void doInBackground(Void... params) {
                // With no network, no request is sent and code 100 selects the connection dialog.
                if (isNetworkAvailable()) {
                    //send request
                    if (!requestClinicInfo(specCode)) return null;
                    resultCode = 0;
                } else {
                    resultCode = 100;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // The mask is dismissed before branching, so it closes on every outcome.
                dismissProgress();
                //response according to the result, if result code is 0, open the clinic info, if 100, show connection error message.
                if (resultCode == 0) {
                	try {
						// A missing or non-array "appClinicInfo" throws JSONException and ends in
						// the toast.
						clinicInfoArray = resultJson.getJSONArray("appClinicInfo");
					
						if (!"".equals(clinicInfoArray.toString())) {
                            // The array travels as a string because the bundle is passed on to the
                            // next screen's fragment.
                            navigationArgs.putString("clinicInfo", clinicInfoArray.toString());

							Intent intent = new Intent(getApplicationContext(), mBookingEnquiryClinicInfoActivity.class);
							intent.putExtras(navigationArgs);
							startActivity(intent);
						}
                	}
                	catch (JSONException e) {
						Toast.makeText(getApplicationContext(), "Invalid data!", Toast.LENGTH_LONG).show();
					}
                } else if (resultCode == 100) {
                    showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
                }
            }
        }.execute((Void[]) null);
    }

    /**
     * Builds the JSON body, sends it through HttpsRequester and parses the reply. It returns the
     * response's "success" flag only on HTTP 200 with a parseable body, and false otherwise. It
     * runs on the AsyncTask's background thread. Failure paths start
     * mBookingCustomExceptionActivity: 6001 when building the body fails, 9001 for a timeout or
     * other HTTP status, 9002 for IOException, and no code for other exceptions.
     */
    public boolean requestClinicInfo(String specCode) {
        JSONObject requestConfig = new JSONObject();
        try {
        	requestConfig.put("deviceid", deviceId);
        	requestConfig.put("language", ((mBookingMapping) this.getApplication())
					.getDefaultLanguage());
        	requestConfig.put("version", ((mBookingMapping) this.getApplication())
					.getVersionName());
        	requestConfig.put("appdatatype", "appclinicinfo");
        	requestConfig.put("specialty", specCode);
        } catch (JSONException e) {
            Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
            intent.putExtra("errorCode", 6001);
            this.startActivity(intent);
        }

        /*****Start Connect*****/
        String postData = requestConfig.toString();
        boolean result = false;
        HttpsRequester requester = new HttpsRequester(getApplicationContext(), "S", "GET_DATA");
        // The connection timeout is the application's session timeout.
        HttpsURLConnection httpsConn = requester.openConnection(((mBookingMapping) this.getApplication()).getSessionTimeoutMillis(), postData);
        
        try {
            if (httpsConn.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                InputStream responseStream = httpsConn.getInputStream();
                if (responseStream != null) {
                    String responseString = requester.readStream(responseStream);
                    logEvent("i", "===Output json===", responseString);
                    // A body that is not JSON or lacks a key throws JSONException, which the
                    // generic Exception handler turns into the exception screen with no error
                    // code.
                    JSONObject responseObj = new JSONObject(responseString);
                    returnCode = responseObj.getInt("return_code");
                    result = responseObj.getBoolean("success");
                    resultJson = responseObj.getJSONObject("result");
                }
            } else if (httpsConn.getResponseCode() == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT) {
                Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
                intent.putExtra("errorCode", 9001);
                intent.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
                this.startActivity(intent);
                result = false;
            } else {
                Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
                intent.putExtra("errorCode", 9001);
                intent.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
                this.startActivity(intent);
                result = false;
            }
        } catch (IOException e) {
            Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
            intent.putExtra("errorCode", 9002);
            this.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
            this.startActivity(intent);
        }
        // Still false unless the HTTP 200 branch read "success".
        return result;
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
		// ANDROID_ID identifies the device in every request from this screen.
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		Bundle extras = this.getIntent().getExtras();
        // The caller must supply extras. Absent string arrays come back as null.
        requestKey = extras.getString("key");
        language = extras.getString("language");
        specList = extras.getStringArray("specList");
        gynClinics = extras.getStringArray("gynClinicList");
        entClinics = extras.getStringArray("entClinicList");
        ophClinics = extras.getStringArray("ophClinicList");
        ortClinics = extras.getStringArray("ortClinicList");
        nsClinics = extras.getStringArray("nsClinicList");
        ctsClinics = extras.getStringArray("ctsClinicList");
        medClinics = extras.getStringArray("medClinicList");
        paeClinics = extras.getStringArray("paeClinicList");
        surClinics = extras.getStringArray("surClinicList");
        obsClinics = extras.getStringArray("obsClinicList");
        anaClinics = extras.getStringArray("anaClinicList");
        oncClinics = extras.getStringArray("oncClinicList");
		
		languageHelper = new LocaleHelper(this.getApplicationContext());

		// "CHI" selects the "default" locale, and anything else, null included, selects "en".
		if ("CHI".equals(language)) {
			languageHelper.setLanguage("default");
		}
		else
			languageHelper.setLanguage("en");

		((mBookingMapping) this.getApplication())
				.setDefaultLanguage(languageHelper.getLanguage());

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.enquiry_title3));

		setContentView(R.layout.activity_m_booking_enquiry_spec_clinic_info_list);

		// The adapter shows removeBlankEntries(specList), so rows can be fewer than the entries of
		// specList.
		ListView specListView = (ListView) findViewById(R.id.lvSpecClinicList);

        // Populate list adapter
        specListView.setAdapter(new ArrayAdapter<String>(this, R.layout.activity_m_booking_list_item_layout, R.id.tvListItem, removeBlankEntries(specList)));

        // Set listener
        specListView.setOnItemClickListener(
            new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // With more than one entry, row n maps to specList[n + 1]. This matches the
                    // rows only when specList[0] is the sole blank entry. For example, {"", "ENT",
                    // "GYN"} shows ENT and GYN, and row 0 reads specList[1] = "ENT".
                    int positionInList = (specList.length > 1) ? position + 1 : position;
                    
				    // The specialty code comes from the tapped row's text through the application
				    // mapping, not from positionInList.
				    String specTag = ((mBookingMapping) getApplication()).getSpecialtyCode(((TextView) view).getText().toString());
					navigationArgs.putString("spec", specTag);
					navigationArgs.putString("specTitle", specList[positionInList]);

					// Null when the code matches none of the switch cases.
					navigationArgs.putStringArray("specClinic", getClinicsBySpecialty(specTag));
					navigationArgs.putString("language", language);
					// The log names the specialty in Chinese for "CHI" and in English otherwise.
					String clinicSpec = ("CHI".equals(language)) ? ((mBookingMapping) getApplication()).getSpecialtyChineseName(specTag) : 
										((mBookingMapping) getApplication()).getSpecialtyEnglishName(specTag);
					sendErrorLog("ACCESS_CI", requestKey, "Specialty - " + clinicSpec);
					// The request starts only after navigationArgs is filled, since onPostExecute
					// forwards that bundle.
					loadClinicInfo(specTag);
                }
            }
        );
        setActionBarColor(actionBar, 2);
	}

    /**
     * Call when user pressed Up button
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Up and any other menu item both close this screen.
	    finish();
	    return true;
	}
}
