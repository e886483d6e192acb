/*
 * Lists the specialties found in the waiting time data passed in the "sopcWaitingTimeInfoString"
 * extra, and opens the result screen for the one tapped. onCreate parses the JSON object's header,
 * remark and waitTime array. parseWaitTimes stores each specialty's rows in a field picked by its
 * code and builds the display names in specialties. On a tap, getWaitTimeData maps the display
 * name back to a code through mBookingMapping and returns that specialty's rows as a string. The
 * result activity receives those rows along with the header, remark, key and language. The info
 * button shows the notice text from the extras in a dialog.
 */
package hk.org.ha.mbooking.enquiry.waitingtime;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mBookingEnquiryWaitingTimeActivity extends BaseActivity {
	private String language;
	private JSONObject waitTimeJson;
	private JSONArray header;
	String remark;
	private JSONArray waitTimes;
	/**
	 * Each of these fields holds the rows for one specialty code. parseWaitTimes fills them and
	 * getWaitTimeData reads them; a specialty absent from the data leaves its field null.
	 */
	private JSONArray gynWaitTimes;
    private JSONArray entWaitTimes;
    private JSONArray ophWaitTimes;
    private JSONArray ortWaitTimes;
    private JSONArray nsWaitTimes;
    private JSONArray ctsWaitTimes;
    private JSONArray medWaitTimes;
    private JSONArray paeWaitTimes;
    private JSONArray surWaitTimes;
    private JSONArray obsWaitTimes;
	private String accessKey;
	private String waitTimeInfoString;
	private String waitTimeNoticeInfo;
    LocaleHelper localeHelper;
    private static String faqTitleChi = "常見問答";
    private static String faqTitle = "Frequently Asked Questions";

    /**
     * Display names in list order. The ListView adapter and the click handler both index this
     * array by position.
     */
    private String[] specialties = null;

    /**
     * Reverses the mapping parseWaitTimes used: the display name goes through getSpecialtyCode,
     * and the code selects the matching field. A code outside the ten handled here returns an
     * empty string.
     */
    private String getWaitTimeData(String specName){
        String waitTimeDataStr = "";
        JSONArray tmpWaitTimes = null;

        String specCode = ((mBookingMapping)getApplication()).getSpecialtyCode(specName);

        switch(specCode){
            case "GYN":
                tmpWaitTimes = gynWaitTimes;
                break;
            case "ENT":
                tmpWaitTimes = entWaitTimes;
                break;
            case "OPH":
                tmpWaitTimes = ophWaitTimes;
                break;
            case "ORT":
                tmpWaitTimes = ortWaitTimes;
                break;
            case "NS":
                tmpWaitTimes = nsWaitTimes;
                break;
            case "CTS":
                tmpWaitTimes = ctsWaitTimes;
                break;
            case "MED":
                tmpWaitTimes = medWaitTimes;
                break;
            case "PAE":
                tmpWaitTimes = paeWaitTimes;
                break;
            case "SUR":
                tmpWaitTimes = surWaitTimes;
                break;
            case "OBS":
                tmpWaitTimes = obsWaitTimes;
                break;
            default:
                return waitTimeDataStr;
        }

        // The JSONArray is sent as its JSON text, since the intent extra carries a string that the
        // result activity parses again.
        waitTimeDataStr = tmpWaitTimes.toString();
        return waitTimeDataStr;
    }

	/**
	 * Each element of wt is expected as a two-item array, a specialty code and then that
	 * specialty's rows; for example ["ENT", [...]] sets entWaitTimes. The display name comes from
	 * mBookingMapping in Chinese or English, chosen by the language extra. An element without this
	 * shape throws JSONException and is skipped with no name added.
	 */
	private void parseWaitTimes(JSONArray wt){
        List<String> specNames = new ArrayList<String>();

        for(int i = 0; i < wt.length(); i++){
			try {
				JSONArray jsonSpecWaitTimes = wt.getJSONArray(i);

                String specCode = jsonSpecWaitTimes.getString(0);
                JSONArray tmpWaitTimes = jsonSpecWaitTimes.getJSONArray(1);
                String specDesc = "CHI".equals(language) ?
                        ((mBookingMapping)getApplication()).getSpecialtyChineseName(specCode) :
                        ((mBookingMapping)getApplication()).getSpecialtyEnglishName(specCode);

                // The name is added before the code is matched, so a code outside the switch still
                // gets a list entry, and tapping it sends an empty data string.
                specNames.add(specDesc);

                switch(specCode){
                    case "GYN":
                        gynWaitTimes = tmpWaitTimes;
                        break;
                    case "ENT":
                        entWaitTimes = tmpWaitTimes;
                        break;
                    case "OPH":
                        ophWaitTimes = tmpWaitTimes;
                        break;
                    case "ORT":
                        ortWaitTimes = tmpWaitTimes;
                        break;
                    case "NS":
                        nsWaitTimes = tmpWaitTimes;
                        break;
                    case "CTS":
                        ctsWaitTimes = tmpWaitTimes;
                        break;
                    case "MED":
                        medWaitTimes = tmpWaitTimes;
                        break;
                    case "PAE":
                        paeWaitTimes = tmpWaitTimes;
                        break;
                    case "SUR":
                        surWaitTimes = tmpWaitTimes;
                        break;
                    case "OBS":
                        obsWaitTimes = tmpWaitTimes;
                        break;
                    default:
                        break;
                }
			} catch (JSONException e) {
			}
		}

        // English names are sorted alphabetically, while Chinese names keep the order of the data.
        if(!"CHI".equals(language)) Collections.sort(specNames);
        specialties = specNames.toArray(new String[specNames.size()]);
	}

	/**
	 * Shows waitTimeNoticeInfo in a dialog that back presses and outside taps can't close. Only
	 * the positive button dismisses it, and its listener is empty because dismissal is all that
	 * button does.
	 */
	public void showInfoDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(mBookingEnquiryWaitingTimeActivity.this).create();

        //set custom title
        TextView customTitle = new TextView(getApplicationContext());
        customTitle.setText(getString(R.string.enquiry_wait_time_header));
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
        customTitle.setTextColor(getResources().getColor(R.color.actionbar_text_black));
        customTitle.setPadding(50,50,50,50);
        dialog.setCustomTitle(customTitle);

        //set custom message
        dialog.setMessage(waitTimeNoticeInfo);

        dialog.setCancelable(false);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enquiry_wait_time_info_yes_btn), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog,final int which) {}
        });

        // The button and message views exist only once the dialog is shown, so their text sizes
        // are set in onShow rather than before show.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //set customizable default button text size
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);

                //set customizable default message text size
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                message.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);

            }
        });
        dialog.show();
    }

	/**
	 * Declare override onBackPressed method.
	 **/
	@Override
	public void onBackPressed() {
		finish();

	}

	/**
	 * Declare override onCreate method.
	 **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		// The key is not used on this screen; it is handed to the result screen, which passes it
		// to its access log.
		accessKey = b.getString("key");
		language = b.getString("language");
		waitTimeInfoString = b.getString("sopcWaitingTimeInfoString");
		waitTimeNoticeInfo = b.getString("sopcWaitingTimeNoticeInfo");

        localeHelper = new LocaleHelper(getApplicationContext());
        localeHelper.setLanguage("CHI".equals(language) ? "default" : "en");
        ((mBookingMapping)getApplication()).setDefaultLanguage(localeHelper.getLanguage());

		getSupportActionBar().setTitle(getResources().getString(R.string.enquiry_wait_time_result_title));
		//Calling the UI
        setContentView(R.layout.activity_m_booking_enquiry_waiting_time_main);


		// Expects the keys "header", "remark" and "waitTime". A malformed string or a missing key
		// opens the error screen in place of the list.
		try {
			waitTimeJson = new JSONObject(waitTimeInfoString);


			header = waitTimeJson.getJSONArray("header");
			remark = waitTimeJson.getString("remark");
			waitTimes = waitTimeJson.getJSONArray("waitTime");
			// parseWaitTimes skips bad entries on its own, so a waitTime array that is only partly
			// malformed still yields a list of the good ones.
			parseWaitTimes(waitTimes);

        } catch (JSONException e1) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
			startActivity(intent);
			finish();
			return;
		}


        // Get the Info ImageButton from the layout resources
		ImageButton imageButtonFromLayout = (ImageButton) findViewById(R.id.ibtnWaitTimeInfo);
        // Register the onClick listener
		imageButtonFromLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                showInfoDialog();
			}
		});

        // Using ListAdapter to deal with the items
		ListView lvWaitingTimeList = (ListView) findViewById(R.id.lvWaitingTimeList);
        // The adapter shows the specialties array as it is, so a list position equals an index
        // into specialties.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.activity_m_booking_list_item_layout, R.id.tvListItem, specialties);
		lvWaitingTimeList.setAdapter(arrayAdapter);

		lvWaitingTimeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Put in the Success Intent
                Intent successIntent = new Intent(getApplicationContext(), mBookingEnquiryWaitingTimeResultActivity.class);
                successIntent.putExtra("key", accessKey);
                successIntent.putExtra("spec", specialties[position]);
                successIntent.putExtra("language", language);
                // The header and the specialty's rows travel as JSON text, and the result screen
                // parses both back into arrays.
                successIntent.putExtra("sopcWaitingTimeHeader", header.toString());
                successIntent.putExtra("sopcWaitingTimeRemark", remark);
                successIntent.putExtra("sopcWaitingTimeData", getWaitTimeData(specialties[position]));
                startActivity(successIntent);
            }
        });
		setActionBarColor(getSupportActionBar(), 2);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, the up button included, closes this screen.
		finish();
		return true;
	}

}
