/*
 * Shows the outcome of a booking submission and then steers the user to a survey, an app list or
 * the main screen. onCreate reads the intent extras, finds the post-booking app entry whose key
 * matches the booking's specialty, and shows either the reference number with attention text or an
 * error message. The finish button then offers a survey when it is enabled, or goes straight to
 * the post-booking step: an app-list dialog when the matched app is not installed, otherwise the
 * main activity. AsyncTasks fill appsResult and the survey fields on a background thread, and
 * their onPostExecute reads them on the UI thread. Failures open mBookingCustomExceptionActivity
 * with an error code.
 */
package hk.org.ha.mbooking.submission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.mBookingMainActivity;
import hk.org.ha.mbooking.utility.BookingDetails;
import hk.org.ha.mbooking.utility.mBookingMapping;
import hk.org.ha.mbooking.utility.common.ExternalAppDialog;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.common.MbNumberHistory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mBookingSubmitFinishMainActivity extends BaseActivity {
	private LocaleHelper localeHelper;
	/**
	 * Filled from intent extras in onCreate. eRefNo is overwritten with "Error" in both failure
	 * branches there.
	 */
	private String language, eRefNo, eRefNoLong,clinicCode, deviceId, key,surveyVersion;
	private String specialtyCode = "";
	/**
	 * Zero means the booking succeeded; any other value selects the booking-error message.
	 */
	private int returnCode;
	private TextView refNoView,refNoPrefixView,refNoSuffixView,finishNoticeView,attentionView;
	private String failBookingMessage = "";
	private boolean surveySuccess = false;
	/**
	 * Stays -999 until a survey reply is parsed in the survey task.
	 */
	private int surveyReturnCode = -999;
	/**
	 * Null until a survey reply has been parsed. The survey task's onPostExecute treats null as
	 * "no survey to open".
	 */
	private JSONArray surveyQuestions;
	/**
	 * JSON text keyed by specialty code. Each value that is an object supplies "action", "appid"
	 * and "android_uri".
	 */
	private String postAppActionBySpecialty = "";
	/**
	 * Written by fetchAppInfo on the background thread and read in showAppList's onPostExecute.
	 * Null means nothing has been fetched.
	 */
	private JSONObject appsResult = null;
	/**
	 * The postApp fields and appInstalled are set only when a key matches the specialty. An empty
	 * postAppSpec means no match, and that turns off the app-list step.
	 */
	private String postAppSpec = "";
	private String postAppAction = "";
	private String postAppAppId = "";
	private boolean appInstalled = false;

	/**
	 * Back does nothing, so this screen is left only through the finish button's flows.
	 */
	@Override
	public void onBackPressed() {
		// on back press don't perform anything
	}

	/**
	 * Returns the matched specialty key, or "" when none matched.
	 */
	public String getPostAppSpec() {
		return postAppSpec;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The starting intent must carry extras, since bundle is used without a check.
		Bundle bundle = getIntent().getExtras();
		
		language = bundle.getString("language");
		eRefNo = bundle.getString("eRefNo");
		eRefNoLong = bundle.getString("eRefNoLong");
		// A missing "specialty" extra is passed to the mapping as "".
		specialtyCode= ((mBookingMapping)getApplication()).getSpecialtyCode(bundle.getString("specialty", ""));
		clinicCode= bundle.getString("hospital");
		failBookingMessage = bundle.getString("failBookingMessage");
		deviceId = bundle.getString("deviceid");
		key = bundle.getString("key");
		returnCode = bundle.getInt("returnCode");
		postAppActionBySpecialty = bundle.getString("postAppActionBySpecialty", "");
		// Starts empty so that unparsable text leaves no keys to walk. For example, the default ""
		// fails to parse, and all postApp fields keep "".
		JSONObject jObj = new JSONObject(); 
		try {
			jObj = new JSONObject(postAppActionBySpecialty);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Iterator<String> keys = jObj.keys();
		while (keys.hasNext()) {
			String appSpecCode = keys.next();
			try {
				// Non-object values are skipped. The match ignores case, so key "abc" matches
				// specialty "ABC".
				if (jObj.get(appSpecCode) instanceof JSONObject) {
					JSONObject appJObj = (JSONObject) jObj.get(appSpecCode);
					if (appSpecCode.toUpperCase().equals(specialtyCode.toUpperCase())){
						postAppSpec = appSpecCode;
						postAppAction = (String) appJObj.get("action");
						postAppAppId = (String) appJObj.get("appid");
						// The entry's android_uri is passed to isPackageInstalled. The result
						// later decides between the app list and the main screen.
						appInstalled = isPackageInstalled((String) appJObj.get("android_uri"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		boolean isZh = "CHI".equals(((mBookingMapping)getApplication()).getDefaultLanguage());
		
		localeHelper = new LocaleHelper(this.getApplicationContext());
		// "CHI" selects the "default" locale and any other value selects "en". The chosen language
		// is then saved back as the app default.
		localeHelper.setLanguage("CHI".equals(language) ? "default" : "en");

		((mBookingMapping)getApplication()).setDefaultLanguage(localeHelper.getLanguage());
		// Resources are read after the locale is set, so the title follows the chosen language.
		getSupportActionBar().setTitle(getResources().getString(R.string.finish_submit_title));
		setContentView(R.layout.activity_m_booking_submit_finish_main);
		
		refNoView = (TextView) findViewById(R.id.tvRefNoView);
		refNoPrefixView = (TextView) findViewById(R.id.tvRefNoPrefixView); 
		refNoSuffixView = (TextView) findViewById(R.id.tvRefNoSuffixView);
		finishNoticeView = (TextView) findViewById(R.id.tvFinishSubmitNoticeView);
		attentionView = (TextView) findViewById(R.id.tvAttentionView);
		
		// There are three outcomes. A non-zero returnCode gives the booking error. Code 0 with a
		// null or blank number (e.g. "  ") gives the no-number error. Anything else shows the
		// number.
		if ( returnCode != 0) {
			finishNoticeView.setText("");
			attentionView.setText("");
			refNoPrefixView.setText("");
			refNoSuffixView.setText("");
			refNoView.setText(getString(R.string.error_msg_booking));
			eRefNo = "Error";
		} else if (eRefNo == null || "".equals(eRefNo.trim())) {
			finishNoticeView.setText("");
			attentionView.setText("");
			refNoPrefixView.setText("");
			refNoSuffixView.setText("");
			refNoView.setText(getString(R.string.error_msg_no_mb));
			eRefNo = "Error";
		} else {
			// The trimmed number is stored with the normalized clinic code, joined by "|". Number
			// "123" at clinic "K1" is saved as "123|K1".
			eRefNo = eRefNo.trim();
			MbNumberHistory mBNumberHistory = new MbNumberHistory(this);
			clinicCode = mBookingMapping.normalizeHospitalCode(specialtyCode, clinicCode);
			mBNumberHistory.addNumber( eRefNo + "|" + clinicCode );
			// Chinese wraps the number in corner brackets, other languages in straight double
			// quotes.
			refNoView.setText((isZh?"「":"\"")+eRefNo+(isZh?"」":"\""));
			// Four string resources are interleaved with the process start period, end period and
			// hotline taken from the application object.
			attentionView.setText(
						 getString(R.string.finish_submit_attention_1)
						 + ((mBookingMapping)getApplication()).getProcessStartPeriod() +
						 getString(R.string.finish_submit_attention_2) + 
						 ((mBookingMapping)getApplication()).getProcessEndPeriod() +
						 getString(R.string.finish_submit_attention_3) +
						 ((mBookingMapping)getApplication()).getHotline() +
						 getString(R.string.finish_submit_attention_4)
				);
			// Non-Chinese text gets 16 px of top padding on the prefix and attention views.
			if(!isZh){
				refNoPrefixView.setPadding(0,16,0,0);
				attentionView.setPadding(0,16,0,0);
			}
			
		}
		
		setActionBarColor(getSupportActionBar(), 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_m_booking_finish_submit_main, menu);
		return true;
	}
	/**
	 * Fetches the app list off the UI thread, then builds the dialog on the UI thread. The dialog
	 * cannot be cancelled, so the user must leave through it. A failed request or a JSON error
	 * shows the error screen instead.
	 */
	public void showAppList(String appCode) {


		// The task captures appCode and shares appsResult with fetchAppInfo. onPostExecute runs
		// only after doInBackground returns.
		new AsyncTask<Void, Void, Void> () {

			@Override
			protected void onPreExecute() {
			}

			@Override 
			protected Void doInBackground(Void... urlList) {

				fetchAppInfo(appCode);

				return null;
			}

			@Override
			protected void onPostExecute(Void nullVal) {
				// fetchAppInfo has already opened the error screen
				if (appsResult == null) return;
				try {
					JSONArray jArray = appsResult.getJSONArray("haAppsList");
					ArrayList<Object> all = new ArrayList<Object>();
					// Each list item must hold all seven keys. A missing key throws JSONException,
					// which opens the error screen with code 6001.
					for (int i = 0; i < jArray.length(); i++){
						// BookingDetails is reused as a carrier for app data; each setter holds
						// the field it is named after.
						BookingDetails tmp = new BookingDetails();
						tmp.setAppCode((String) ((JSONObject)jArray.get(i)).get("appCode"));
						tmp.setChiAppName((String)((JSONObject)jArray.get(i)).get("chiAppName")); //chiName
						tmp.setEngAppName((String)((JSONObject)jArray.get(i)).get("engAppName")); //engName
						tmp.setChiDescription((String)((JSONObject)jArray.get(i)).get("chiDescription")); //chiDescription
						tmp.setEngDescription((String)((JSONObject)jArray.get(i)).get("engDescription")); //engDescription
						tmp.setAndroidUri((String)((JSONObject)jArray.get(i)).get("androidUri")); //android_uri
						tmp.setIconImageCode((String)((JSONObject)jArray.get(i)).get("iconImageCode")); //iconImageCode
						all.add(tmp);
					}
					// Specialty "ABC" at clinic "K1" gives the title "ABC(K1)".
					String title = specialtyCode + "(" + clinicCode + ")";
					ExternalAppDialog d = new ExternalAppDialog(mBookingSubmitFinishMainActivity.this, all, language, "MAIN", key, title);
					d.setCancelable(false);
					d.show();
				} catch (JSONException je){
					Intent intent = new Intent(mBookingSubmitFinishMainActivity.this, mBookingCustomExceptionActivity.class);
					intent.putExtra("errorCode", 6001);
					startActivity(intent);
				}

			}
		}.execute();

	}

	/**
	 * Runs on the background thread. Error codes passed on are 6001 for request build, 9001 for
	 * HTTP status, 9002 for IO and the server's return_code for a reply with success false.
	 */
	private void fetchAppInfo(String appCode) {
		// The request names the device, language, app version, the data type "haappslist" and the
		// requested app code.
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("deviceid", deviceId);
			jObj.put("language", language);
			jObj.put("version", ((mBookingMapping)getApplication()).getVersionName());
			jObj.put("appdatatype", "haappslist");
			jObj.put("appcode", appCode);
		} catch (JSONException je) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
			this.startActivity(intent);
		}
		String inputStr = jObj.toString();

		logEvent("i", "===Input json===", inputStr);

		// The "S" and "GET_DATA" arguments are passed to HttpsRequester as they stand.
		HttpsRequester requester = new HttpsRequester(this.getApplicationContext(), "S", "GET_DATA");
		HttpsURLConnection conn = requester.openConnection(5000, inputStr);

		try {
			// A 200 reply is parsed. A 504 gets the timeout message and any other status gets the
			// HTTP-failure message, both under code 9001.
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				// With a null stream nothing is set and no error screen opens, so showAppList's
				// null check returns without a dialog.
				if (is != null) {
					String result = requester.readStream(is);

					logEvent("i", "===Output json===", result);

					JSONObject jObject = new JSONObject(result);
					// appsResult is replaced only when "success" is true. Otherwise it keeps its
					// previous value and the server's code is shown on the error screen.
					if(jObject.getBoolean("success")){
						appsResult = jObject.getJSONObject("result");
					} else {
						Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
						intent.putExtra("errorCode", jObject.getInt("return_code"));
						this.startActivity(intent);
					}

				} 
			}else if(conn.getResponseCode() == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT){
				Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
				intent.putExtra("errorCode", 9001);
				intent.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
				this.startActivity(intent);
			}else {
				Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
				intent.putExtra("errorCode", 9001);
				intent.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
				this.startActivity(intent);
			}
		} catch (IOException ie) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 9002);
			this.startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			this.startActivity(intent);
		}
		
	}

	public void onFinishButtonClicked(View v) {

		// Both intents are built up front and held final, so the dialog listeners below can use
		// them.
		final Intent mainIntent = new Intent(this, mBookingMainActivity.class);
		final Intent surveyIntent = new Intent(this, mBookingSurveyActivity.class);
		// The survey is offered only when getEnableSurvey() returns exactly "Y".
		if("Y".equals(((mBookingMapping)getApplication()).getEnableSurvey())){
			AlertDialog.Builder surveyDialogBuilder = new AlertDialog.Builder(this);

			// A TextView serves as the dialog title so its size, weight and centring can be set.
			TextView title = new TextView(this);
			title.setText(getString(R.string.survey_message_title));
			title.setTextColor(Color.BLACK); 
			title.setPadding(10, 20, 10, 20);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			title.setTypeface(null, Typeface.BOLD);
			title.setGravity(Gravity.CENTER);

			surveyDialogBuilder.setCustomTitle(title);
			surveyDialogBuilder.setMessage(getString(R.string.survey_message_detail));
			final AlertDialog surveyDialog = surveyDialogBuilder.create();
			// The user must pick a button, since the dialog cannot be dismissed otherwise.
			surveyDialog.setCancelable(false);


			// The negative slot carries the "yes" label and starts the survey fetch. The positive
			// slot below carries "no".
			surveyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.survey_dialog_yes_btn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					JSONObject jObj = new JSONObject();
					try {
						// The device id here is read from Secure.ANDROID_ID, not from the
						// "deviceid" extra that fetchAppInfo sends.
						jObj.put("deviceid", Secure.getString(getContentResolver(), Secure.ANDROID_ID));
						jObj.put("key", key);
						jObj.put("version", ((mBookingMapping) getApplication()).getVersionName());
						// This sends the app default language, which onCreate set from the locale
						// helper.
						jObj.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
					} catch (JSONException e) {
						Intent intent = new Intent(mBookingSubmitFinishMainActivity.this,mBookingCustomExceptionActivity.class);
						intent.putExtra("errorMessage", getString(R.string.error_msg_json));
						mBookingSubmitFinishMainActivity.this.startActivity(intent);
					}

					final String inputStr = jObj.toString();

					logEvent("i", "===Input json===", inputStr);
					new AsyncTask<Void, Void, Void> () {

						@Override
						protected void onPreExecute() {
							// The progress mask opens before the request and is closed first thing
							// in onPostExecute.
							showProgress(getString(R.string.mask_processing));
						}

						@Override 
						protected Void doInBackground(Void... urlList) {

							// onPostExecute runs whatever happens here. It opens the survey once
							// surveyQuestions is read. A failed request opens the error screen here,
							// as fetchAppInfo does; with no network nothing is sent.
							if(isNetworkAvailable()){

								HttpsRequester requester = new HttpsRequester(getApplicationContext(), "S", "SURVEY_QUESTIONS");
								HttpsURLConnection conn = requester.openConnection(5000, inputStr);

								try {
									if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
										InputStream is = conn.getInputStream();
										if (is != null) {
											String result = requester.readStream(is);

											logEvent("i", "===Output json===", result);

											JSONObject jObject = new JSONObject(result);
											// The fields are read in order. If a key is missing,
											// parsing stops there, surveyQuestions is left unset,
											// and the general catch opens the error screen.
											surveySuccess = jObject.getBoolean("success");
											surveyReturnCode = jObject.getInt("return_code");
											JSONObject jResult = jObject.getJSONObject("result");
											surveyQuestions = jResult.getJSONArray("questions");
											surveyVersion = jResult.getString("version");

										} 
									}else {
										// The status code and message are logged before the error
										// screen opens. A 504 picks the timeout text, others the
										// HTTP-failure text.
										logEvent("e", "===ERROR===", "" + conn.getResponseCode() + "/////" + conn.getResponseMessage());
										Intent intent = new Intent(mBookingSubmitFinishMainActivity.this, mBookingCustomExceptionActivity.class);
										intent.putExtra("errorCode", 9001);
										intent.putExtra("errorMessage", getString(conn.getResponseCode() == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT ? R.string.error_msg_server_timeout : R.string.error_msg_http_fail));
										startActivity(intent);
									}
								} catch (IOException ie) {
									logEvent("e", "====IO Exception ===", ie.getMessage()); 								
									Intent intent = new Intent(mBookingSubmitFinishMainActivity.this, mBookingCustomExceptionActivity.class);
									intent.putExtra("errorCode", 9002);
									startActivity(intent);
								} catch (Exception e) {
									logEvent("e", "====Exception =====", e.getMessage()); 			
									startActivity(new Intent(mBookingSubmitFinishMainActivity.this, mBookingCustomExceptionActivity.class));
								}
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void nullVal) {

							dismissProgress();
								if (surveyQuestions == null) {
									// the error screen is open, or there was no network to send on
									if (!isNetworkAvailable()) showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
									return;
								}
								// This screen closes before the survey starts. CLEAR_TOP removes
								// activities stacked above an existing survey instance.
								finish();
								surveyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								surveyIntent.putExtra("language",mBookingSubmitFinishMainActivity.this.language);
								surveyIntent.putExtra("questions", surveyQuestions.toString());
								surveyIntent.putExtra("deviceid", Secure.getString(getContentResolver(),Secure.ANDROID_ID));
								surveyIntent.putExtra("key", key);
								surveyIntent.putExtra("eRefNoLong", eRefNoLong);
								// The key is spelled "surveryVersion", and the receiving activity
								// must read it under that spelling.
								surveyIntent.putExtra("surveryVersion",surveyVersion);	
								// The post-booking app state and booking identifiers are forwarded
								// with the survey intent.
								surveyIntent.putExtra("appInstalled", appInstalled);
								surveyIntent.putExtra("postAppSpec", postAppSpec);
								surveyIntent.putExtra("postAppAppId", postAppAppId);
								surveyIntent.putExtra("specialty", specialtyCode);
								surveyIntent.putExtra("clinicCode", clinicCode);
								mBookingSubmitFinishMainActivity.this.startActivity(surveyIntent);
							}
						
					}.execute();

					}
			
				
			});

			// Declining the survey follows the same post-booking choice as the path where the
			// survey is disabled.
			surveyDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.survey_dialog_no_btn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//jump to the post booking actions.
					if (!appInstalled && !"".equals(postAppSpec)){
						showAppList(postAppAppId);
					} else {
						finish();
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mBookingSubmitFinishMainActivity.this.startActivity(mainIntent);
					}
				}
			});

			// show the message
			surveyDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				// The buttons and message view exist only once the dialog is shown, so they are
				// styled here.
				@Override
				public void onShow(DialogInterface arg0) {
					// Set size of button of dialog
					Button positiveButton = surveyDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					positiveButton.setAllCaps(false);
					Button negativeButton = surveyDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					negativeButton.setAllCaps(false);
						
					// Set size for message text 
					TextView messageText = (TextView) surveyDialog.findViewById(android.R.id.message);
					messageText.setTextSize(18);
					messageText.setGravity(Gravity.CENTER);
					messageText.setPadding(5, 5, 5, 5);
				      
				}
			});
			surveyDialog.show();

		} else {
			//jump to the post booking actions.
			if (!appInstalled && !"".equals(postAppSpec)){
				// postAppAppId is passed to the server as the app code that selects the list.
				showAppList(postAppAppId);
			}else{
				finish();
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mBookingSubmitFinishMainActivity.this.startActivity(mainIntent);
			}
		}
	}

	/**
	 * Shows an information dialog whose single button only dismisses it.
	 */
	public void onSubmitFinishInformationClicked(View v) {

		Context con = getApplicationContext();

		final AlertDialog infoAlert = new AlertDialog.Builder(this).create();

		// The title TextView is built with the application context. Its colour is set explicitly
		// from R.color.actionbar_text_black.
		TextView title = new TextView(con);
		title.setText(getString(R.string.finish_submit_information_title));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		title.setTextColor(getResources().getColor(R.color.actionbar_text_black));
		title.setPadding(50, 50, 50, 50);


		infoAlert.setCustomTitle(title);
		infoAlert.setMessage(getString(R.string.finish_submit_information_description));
		infoAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enquiry_wait_time_info_yes_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				infoAlert.dismiss();
			}
		});

		// As with the survey dialog, styling waits until the button and message views exist after
		// show.
		infoAlert.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				// Set size of button of dialog
				Button posButton = infoAlert.getButton(AlertDialog.BUTTON_POSITIVE);
				posButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

				// Set size for message text 
				TextView messageText = (TextView) infoAlert.findViewById(android.R.id.message);
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			}
		});
		infoAlert.show();
	}
}
