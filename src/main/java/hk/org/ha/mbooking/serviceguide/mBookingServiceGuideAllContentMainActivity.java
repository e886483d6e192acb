/*
 * Shows one service-guide page, chosen by the integer extra serviceGuideType. Static pages render
 * an HTML string resource straight into the text view. Type 2 instead fetches two settings from
 * the server and fills an HTML template with them. onCreate first applies the language extra to
 * LocaleHelper and stores the result as the application's default language, which loadContent
 * later sends in its request. loadContent runs an AsyncTask: the background step writes
 * enquiryPhoneNo and processPeriod, and the UI-thread step reads them, using application-level
 * fallbacks when they are empty.
 */
package hk.org.ha.mbooking.serviceguide;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class mBookingServiceGuideAllContentMainActivity extends BaseActivity {
	/**
	 * Sent to the server as the device identifier; filled from ANDROID_ID in onCreate before any
	 * request is built.
	 */
	private String deviceId = "";
	/**
	 * Written on the background thread only when the response reports success; if it stays empty,
	 * onPostExecute uses the application hotline instead.
	 */
	private String enquiryPhoneNo = "";
	/**
	 * Expected in the form "normal,limit". It stays empty when the request fails, and then both
	 * periods come from the application.
	 */
	private String processPeriod = "";
	private String language;
	private LocaleHelper localeHelper;
	
	/**
	 * Receives every page's HTML; links in it are clickable because each branch sets
	 * LinkMovementMethod.
	 */
	TextView contentView;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The launching intent must carry extras; otherwise extra is null and the reads below
		// throw.
		Bundle extra = intent.getExtras();
		int intServiceGuideType = extra.getInt("serviceGuideType");
		language = extra.getString("language");
		
		localeHelper = new LocaleHelper(getApplicationContext());
		// Only the exact value "CHI" selects the "default" locale; null or any other value selects
		// "en".
		localeHelper.setLanguage("CHI".equals(language)?"default":"en");
		((mBookingMapping) this.getApplication())
				.setDefaultLanguage(localeHelper.getLanguage());	

		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		setContentView(R.layout.activity_m_booking_service_guide_all_content_main);

		String htmlAsString = "";
		contentView = (TextView) findViewById(R.id.tvContent);

		// These values match the list positions sent by the service guide menu, which routes
		// positions 1 and 3 to other activities instead.
		switch (intServiceGuideType) {
		case 0:	
			//about             
			htmlAsString = getString(R.string.service_guide_about);
			setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title1));
			contentView.setText(Html.fromHtml(htmlAsString));
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		// The FAQ title and text are set only in onPostExecute, so until the request finishes or
		// fails the view stays as laid out.
		case 2:
			//FAQ
			loadContent();
			break;
		case 4:
			//terms of use
			htmlAsString = getString(R.string.service_guide_terms_of_use);
			setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title5));
			contentView.setText(Html.fromHtml(htmlAsString));
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		case 5:
			//disclaimer
			htmlAsString = getString(R.string.service_guide_disclaimer);
			setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title6));
			contentView.setText(Html.fromHtml(htmlAsString));
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		case 6:
			//copyright
			htmlAsString = getString(R.string.service_guide_copyright);
			setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title7));
			contentView.setText(Html.fromHtml(htmlAsString));
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		case 7:
			//privacy policy
			htmlAsString = getString(R.string.service_guide_privacy_policy);
			setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title8));
			contentView.setText(Html.fromHtml(htmlAsString));
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		// An unknown type renders the empty string, which leaves a blank page and does not change
		// the title.
		default:
			contentView.setText(Html.fromHtml(htmlAsString));
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		}
		
		// customize action bar
		ActionBar actionBar = getSupportActionBar();
		// Applied after the switch, so every page type, the FAQ included, gets the same action bar
		// colouring.
		int actionBarType = 3;
		setActionBarColor(actionBar, actionBarType);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	// Call service
	public void loadContent() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("deviceid", deviceId);
			obj.put("language", ((mBookingMapping) this.getApplication()).getDefaultLanguage());
			obj.put("version", ((mBookingMapping)this.getApplication()).getVersionName());			
		} catch (JSONException e) {
			Intent actIntent = new Intent(this,
					mBookingCustomExceptionActivity.class);
			actIntent.putExtra("errorMessage",
					getString(R.string.error_msg_json));
			startActivity(actIntent);
		}
		// Final so that the anonymous task below can capture it.
		final String input = obj.toString();		
		Log.i("===Input json===", input);		
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			int resultCode = -999;
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background work; the dismissProgress call in
				// onPostExecute is its pair.
				showProgress(getString(R.string.mask_processing));
			}

			@Override
			protected Void doInBackground(Void... params) {
				// check if network available or not
				if (isNetworkAvailable()) {
					HttpsRequester requester = new HttpsRequester(
							getApplicationContext(), "S", "GET_PARAM");

					final HttpsURLConnection conn = requester
							.openConnectionByPath(
									((mBookingMapping) getApplication())
											.getSessionTimeoutMillis(), input);

					try {
						// Only an HTTP 200 response is parsed; any other status is just logged.
						if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
							InputStream in = conn.getInputStream();
							JSONObject mJson = null;
							String output = null;
							if (in != null) {
								output = requester.readStream(in);
								Log.i("===Output json===", output);
								mJson = new JSONObject(output);
								// getString returns result as text, which is parsed as a second
								// object holding the two settings. A missing key throws and is
								// caught below. If only applicationProcessPeriod is missing,
								// enquiryPhoneNo has already been set.
								if (mJson.getBoolean("success")) {
									mJson = new JSONObject(
											mJson.getString("result"));
									enquiryPhoneNo = mJson.getString("mobileEnquiryPhoneNo");
									processPeriod = mJson.getString("applicationProcessPeriod");
								} else {
									String errorMsg = "BookHA Error: "
											+ mJson.getString("return_code");
								}
							}
						} else {
							Log.e("===ERROR===", conn.getResponseCode() + "/////" + conn.getResponseMessage());
						}
					} catch (IOException e) {
						Log.e(" ====IO Exception === ", e.getMessage());
					} catch (Exception e) {
						Log.e(" ====Exception ===== ", e.getMessage());
					}
				} else {
					resultCode = 100;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dismissProgress();
				
				String faqTemplate = getString(R.string.service_guide_faq);
				// Example: an empty enquiryPhoneNo gives the application hotline with surrounding
				// spaces trimmed, while a value from the server is used untrimmed.
				String telNo = ("".equals(enquiryPhoneNo))?
						((mBookingMapping) mBookingServiceGuideAllContentMainActivity.this.getApplication()).getHotline().trim():
							enquiryPhoneNo;
				// The defaults are read first, so the split below only has to override them.
				String normalPeriod = ((mBookingMapping) mBookingServiceGuideAllContentMainActivity.this.getApplication()).getProcessStartPeriod();
				String limitPeriod = ((mBookingMapping) mBookingServiceGuideAllContentMainActivity.this.getApplication()).getProcessEndPeriod();
				// processPeriod is "normal,limit". "3,7" gives 3 and 7. ",7" takes normal from
				// getProcessStartPeriod. "3," splits to length 1 because trailing empties are dropped, so
				// limit comes from getProcessEndPeriod; "," splits to length 0, so both do. Without a comma
				// both values come from the application.
				if (processPeriod.contains(",")) {
					String[] splitPeriod = processPeriod.split(",");
					normalPeriod = (splitPeriod.length<1 || "".equals(splitPeriod[0]))?
							((mBookingMapping) mBookingServiceGuideAllContentMainActivity.this.getApplication()).getProcessStartPeriod():
								splitPeriod[0];
					limitPeriod = (splitPeriod.length<2?
							((mBookingMapping) mBookingServiceGuideAllContentMainActivity.this.getApplication()).getProcessEndPeriod():
								splitPeriod[1]);
				}
				
				// String.replace matches literally, not as a regex, and replaces every occurrence
				// of each placeholder.
				String replacedTemplate = faqTemplate.replace("CBU", telNo);
				replacedTemplate = replacedTemplate.replace("NORMAL_PERIOD", normalPeriod);
				replacedTemplate = replacedTemplate.replace("LIMIT_PERIOD", limitPeriod);
				contentView.setText(Html.fromHtml(replacedTemplate));
				contentView.setMovementMethod(LinkMovementMethod.getInstance());				

				// The FAQ title is set only here, on the UI thread, after the content is shown.
				setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title3));
			}
		};
		// Starts the task asynchronously, so loadContent returns before the content appears.
		task.execute();		
	}
}
