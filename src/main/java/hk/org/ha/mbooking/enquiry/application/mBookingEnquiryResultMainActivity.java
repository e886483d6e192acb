/*
 * Shows one looked-up appointment and lets the user cancel it, add it to the calendar and answer
 * reminder prompts. onCreate reads the appointment and session values from the launching intent,
 * fills the layout, and matches the specialty against a per-specialty action config. It may then
 * start a background token update or a new-appointment report. Server calls build a JSON body,
 * either through buildRequestJson or inline, open an HttpsRequester connection on an AsyncTask
 * background thread and parse the reply; failures either open mBookingCustomExceptionActivity or
 * are only logged. The flags backHandled, calendarRequested and appInstalled, shared by the back
 * handlers and onResume, let those paths show the app-list dialog at most once.
 */
package hk.org.ha.mbooking.enquiry.application;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.utility.AesEncryptor;
import hk.org.ha.mbooking.utility.AppointmentInfo;
import hk.org.ha.mbooking.utility.BookingDetails;
import hk.org.ha.mbooking.utility.common.ExternalAppDialog;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.ImageProcessor;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * showProgress, dismissProgress, showMessageDialog, isNetworkAvailable, logEvent,
 * isPackageInstalled, requestCalendarPermission and setActionBarColor are not defined here, so
 * they are inherited.
 */
public class mBookingEnquiryResultMainActivity extends BaseActivity {
	private LocaleHelper localeHelper;
	private AppointmentInfo appointment;
	/**
	 * androidId is read from Settings.Secure in onCreate and sent as "deviceid" by
	 * buildRequestJson. deviceId comes from the intent and is sent only by requestAppsList.
	 * deviceTokenUpdate is compared with "U", "Y" and "N".
	 */
	private String language, sessionKey, hkid, referenceNo, enquiryPhone = "", androidId = "", deviceToken = "",deviceTokenUpdate = "";
	/**
	 * Both are compared only with "Y", so a null from a missing extra acts like any other non-Y
	 * value.
	 */
	private String bundlePromptEnabled = "",rebundlePromptEnabled = "";
	private boolean allowPseudoId;
	private Bitmap chiNameImage;
	/**
	 * specialtyCode stays "" unless a config key matches the appointment's specialty, and the back
	 * and resume checks treat "" as no match. appId is what those paths pass to showAppListDialog
	 * as the app code.
	 */
	private String postAppActionJson = "", specialtyCode = "", action = "", appId = "", updatedFlag, deviceId ="";
	/**
	 * calendarRequested is set by the calendar button and consumed by onResume. backHandled
	 * becomes true once the back or resume path has run, and after that neither path shows the app
	 * list again.
	 */
	private boolean appInstalled = false, calendarRequested=false, backHandled=false;
	/**
	 * Both come from the intent and default to 0. A viewPopupCount above 1 suppresses the app-list
	 * dialog, and a bundleMessageCount above 1 suppresses the token update on open.
	 */
	private int viewPopupCount= 0, bundleMessageCount = 0;
	/**
	 * Written on the background thread by requestAppsList and read in showAppListDialog's
	 * onPostExecute; it stays null until a reply with success true arrives.
	 */
	private JSONObject result = null;
	/**
	 * Sent as "enquirydtm" only with the new-appointment request; onCreate sets it to 0 when the
	 * extra is missing.
	 */
	private Long enquiryDateTime = null;

	/**
	 * Returns the intent-supplied device id, not the ANDROID_ID that buildRequestJson sends.
	 */
	public String getDeviceIdString() {
		return deviceId;
	}

	/**
	 * Builds the shared request body: the same eight fields for every request name, plus
	 * "tokenupdate" from request[0] for TOKEN_UPDATE and "enquirydtm" for IS_NEW_APPOINTMENT_FLAG.
	 * Any other name, such as "CANCEL", adds nothing, so its array may be empty. On a
	 * JSONException the error screen starts, but the body built so far is still returned.
	 */
	private String buildRequestJson(String requestName, String[] request) {
		JSONObject root = new JSONObject();
		try {
			root.put("deviceid", androidId);
			root.put("key", sessionKey);
			root.put("version", ((mBookingMapping) getApplication()).getVersionName());
			root.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
			root.put("hkid", hkid);
			root.put("refno", referenceNo);
			root.put("devicetoken", deviceToken);
			root.put("devicetype", mBookingMapping.getPlatformName());
			if ("TOKEN_UPDATE".equals(requestName)) {
				root.put("tokenupdate", request[0]);
			}
			if ("IS_NEW_APPOINTMENT_FLAG".equals(requestName)) {
				root.put("enquirydtm", enquiryDateTime);
			}
		} catch (JSONException e) {
			Intent exceptionIntent = new Intent(this, mBookingCustomExceptionActivity.class);
			exceptionIntent.putExtra("errorMessage", getString(R.string.error_msg_json));
			startActivity(exceptionIntent);
		}
		return root.toString();
	}

	/**
	 * Runs on the background thread of showAppListDialog. this.result is replaced only when the
	 * reply parses and "success" is true. Otherwise it keeps its previous value, and the error
	 * screen has been started.
	 */
	private void requestAppsList(String appCode) {
		HttpsURLConnection request = null;
		JSONObject root = new JSONObject();

		try {
			// Unlike buildRequestJson, this body carries the intent's deviceId and this screen's
			// language, and no session key, reference or token.
			root.put("deviceid", deviceId);
			root.put("language", language);
			root.put("version", ((mBookingMapping) getApplication()).getVersionName());
			root.put("appdatatype","haappslist");
			root.put("appcode", appCode);
		} catch (JSONException e) {
			Intent exceptionIntent = new Intent(this, mBookingCustomExceptionActivity.class);
			exceptionIntent.putExtra("errorCode", 6001);
			startActivity(exceptionIntent);
		}

		String requestBody = root.toString();
		logEvent("i", "===Input json===", requestBody);
		HttpsRequester httpRequester = new HttpsRequester(getApplicationContext(), "S", "GET_DATA");
		// 5000 is passed where the other requests in this class pass the app's session timeout.
		request = httpRequester.openConnection(5000, requestBody);
		try {
			int requestStatus = request.getResponseCode();

			// A 504 status gets the timeout message and any other non-200 status gets the generic
			// HTTP message, both with code 9001. An I/O failure gives 9002, and a reply that isn't
			// valid JSON or lacks a field lands in the last catch with no code.
			if (requestStatus == HttpsURLConnection.HTTP_OK) {
				String inputLine;
				InputStream input = request.getInputStream();
				// A null stream leaves result unchanged and starts no screen.
				if (input != null) {
					inputLine = httpRequester.readStream(input);
					logEvent("i", "===Output json===", inputLine);
					root = new JSONObject(inputLine);
					if (root.getBoolean("success")) {
						// Only the "result" object is kept; showAppListDialog then reads its
						// haAppsList array. When success is false, the server's return_code is
						// passed through as the errorCode.
						this.result = root.getJSONObject("result");
					} else {
						Intent failIntent = new Intent(this, mBookingCustomExceptionActivity.class);
						failIntent.putExtra("errorCode", root.getInt("return_code"));
						startActivity(failIntent);
					}
				}
			} else if(request.getResponseCode()==504){
				Intent timeoutIntent = new Intent(this, mBookingCustomExceptionActivity.class);
				timeoutIntent.putExtra("errorCode", 9001);
				timeoutIntent.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
				startActivity(timeoutIntent);
			} else{
				Intent httpIntent = new Intent(this, mBookingCustomExceptionActivity.class);
				httpIntent.putExtra("errorCode", 9001);
				httpIntent.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
				startActivity(httpIntent);
			}
		} catch (IOException e) {
			Intent ioIntent = new Intent(this, mBookingCustomExceptionActivity.class);
			ioIntent.putExtra("errorCode", 9002);
			startActivity(ioIntent);
		} catch (Exception e) {
			Intent unexpectedIntent = new Intent(this,mBookingCustomExceptionActivity.class);
			startActivity(unexpectedIntent);
		}
	}

	/**
	 * Sends the reminder choice in request[0] ("Y" or "N" from the callers here) under a progress
	 * mask. Offline, onPreExecute shows a message and isNetworkAvailable stays false. No request
	 * is then made, and onPostExecute only removes the mask.
	 */
	private void updateTokenInBackground(final String[] tokenUpdate) {
		AsyncTask<Void, Void, Void> submitUpdate = new AsyncTask<Void, Void, Void>() {
			private boolean isNetworkAvailable;
			private JSONObject response;

			// ==================================================
			// AsyncTask implementation
			// ==================================================

			@Override
			protected void onPreExecute() {
				showProgress(getString(R.string.mask_processing));
				if (isNetworkAvailable()) {
					isNetworkAvailable = true;
				} else {
					showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
				}
			}

			@Override
			protected Void doInBackground(Void... checkUpdate) {
				if (isNetworkAvailable) {

					response = requestTokenUpdate(tokenUpdate);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dismissProgress();
                if(isNetworkAvailable) {
                    //do nothing
                }
			}
		};
		submitUpdate.execute((Void[])null);
	}

	/**
	 * Reports the enquiry to the server with no progress mask and no network check. The single ""
	 * element is ignored, because buildRequestJson adds no tokenupdate field for this request
	 * name.
	 */
	private void checkNewAppointmentInBackground(final String[] tokenUpdate) {
		new AsyncTask<Void, Void, Void>() {
			private JSONObject response;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... checkUpdate) {
				response = requestNewAppointmentFlag(tokenUpdate);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}

		}.execute((Void[])null);
	}

	/**
	 * Posts a TOKEN_UPDATE body to UPDATE_TOKEN with the session timeout. It returns the parsed
	 * reply, or null for a null stream, a non-200 status, an I/O failure or unparsable JSON.
	 * Failures are only logged, so no error screen interrupts the user.
	 */
	public JSONObject requestTokenUpdate(String[] request) {
		JSONObject json = null;
		HttpsURLConnection httpsConnection = null;

		String requestBody = buildRequestJson("TOKEN_UPDATE", request);
		logEvent("i", "===Input json===", requestBody);
		HttpsRequester httpRequester = new HttpsRequester(getApplicationContext(), "S", "UPDATE_TOKEN");
		httpsConnection = httpRequester.openConnection(((mBookingMapping) getApplication()).getSessionTimeoutMillis(), requestBody);
		try {
			if (httpsConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream input = httpsConnection.getInputStream();
				if (input != null) {
					String inputLine = httpRequester.readStream(input);
					logEvent("i", "===Output json===", inputLine);
					json = new JSONObject(inputLine);
				} else {
					return null;
				}
			} else {
				logEvent("e", "===ERROR===", httpsConnection.getResponseCode() + " - " + httpsConnection.getResponseMessage());
			}
		} catch (IOException e) {
			logEvent("e", "====IO Exception === ", e.getMessage());
		} catch (Exception e) {
			logEvent("e", "====Exception ===== ",e.getMessage());
		}
		return json;
	}

	/**
	 * Fetches the list for appCode on a background thread. Then, on the UI thread, it turns each
	 * haAppsList entry into a BookingDetails and shows a non-cancelable ExternalAppDialog titled
	 * from the appointment. navigationAction reaches the dialog unchanged: the back path passes
	 * "FINISH_ONLY" and onResume passes "CLOSE_ONLY".
	 */
	public void showAppListDialog(final String appCode, final String navigationAction) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {}

			@Override
			protected Void doInBackground(Void... params) {
				// result is written here on the background thread and read in onPostExecute, which
				// AsyncTask runs only after doInBackground returns.
				requestAppsList(appCode);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// A failed request has already opened the error screen
				if (mBookingEnquiryResultMainActivity.this.result == null) return;
				try {
					JSONArray appListArr = mBookingEnquiryResultMainActivity.this.result.getJSONArray("haAppsList");
					ArrayList<Object> appIconList = new ArrayList<Object>();
					// Each entry must have all seven fields. A missing one throws JSONException
					// and opens the error screen with code 6001 instead of the dialog.
					for (int i = 0; i < appListArr.length(); i++) {
						BookingDetails obj = new BookingDetails();
						obj.setAppCode((String) ((JSONObject)appListArr.get(i)).get("appCode"));
						obj.setChiAppName((String) ((JSONObject)appListArr.get(i)).get("chiAppName"));
						obj.setEngAppName((String) ((JSONObject)appListArr.get(i)).get("engAppName"));
						obj.setChiDescription((String) ((JSONObject)appListArr.get(i)).get("chiDescription"));
						obj.setEngDescription((String) ((JSONObject)appListArr.get(i)).get("engDescription"));
						obj.setAndroidUri((String) ((JSONObject)appListArr.get(i)).get("androidUri"));
						obj.setIconImageCode((String) ((JSONObject)appListArr.get(i)).get("iconImageCode"));
						appIconList.add(obj);
					}
					String specialtyStr = mBookingEnquiryResultMainActivity.this.appointment.getEisSpecialty().toUpperCase().trim();
					String statusStr = "";
					// Example: eisSpecialty " obs " on a future appointment gives the title
					// "OBS(FUTURE)". A past one gives "(ATTENDED)" only when the trimmed
					// attend status is exactly "ATTENDED", and "(DEFAULTED)" otherwise.
					if (mBookingEnquiryResultMainActivity.this.appointment.isFutureAppointment())
						statusStr = "FUTURE";
					else {
						statusStr = mBookingEnquiryResultMainActivity.this.appointment.getAttendStatus().trim();
						if (!"ATTENDED".equals(statusStr)) statusStr = "DEFAULTED";
					}
					String title = specialtyStr + "(" + statusStr + ")";
					ExternalAppDialog dialog = new ExternalAppDialog(mBookingEnquiryResultMainActivity.this, appIconList, language, navigationAction, sessionKey, title);
					dialog.setCancelable(false);
					dialog.show();
				} catch (JSONException e) {
					Intent exceptionIntent = new Intent(mBookingEnquiryResultMainActivity.this, mBookingCustomExceptionActivity.class);
					exceptionIntent.putExtra("errorCode", 6001);
					startActivity(exceptionIntent);
				}
			}
		}.execute((Void[])null);
	}

	/**
	 * If a field is missing from the reply, the error screen opens instead of the cancel screen.
	 */
	public void openCancelResultScreen(JSONObject cancelResult) {
		Intent appIntent = new Intent(mBookingEnquiryResultMainActivity.this, mBookingCancelAppointmentActivity.class);
		try {
			appIntent.putExtra("success", cancelResult.getBoolean("success"));
			appIntent.putExtra("code", cancelResult.getInt("return_code"));
			// The server's "result" text becomes the description shown by the cancel screen.
			appIntent.putExtra("description", cancelResult.getString("result"));
			appIntent.putExtra("referenceNo", mBookingEnquiryResultMainActivity.this.referenceNo);
			appIntent.putExtra("sk", mBookingEnquiryResultMainActivity.this.sessionKey);
			appIntent.putExtra("language", mBookingEnquiryResultMainActivity.this.language);
			appIntent.putExtra("enquiryPhone", mBookingEnquiryResultMainActivity.this.enquiryPhone);
			// Uses the same "allowPsuedoID" key spelling that onCreate reads.
			appIntent.putExtra("allowPsuedoID", mBookingEnquiryResultMainActivity.this.allowPseudoId);
			appIntent.putExtra("devicetoken", mBookingEnquiryResultMainActivity.this.deviceToken);
			appIntent.putExtra("hkid", mBookingEnquiryResultMainActivity.this.hkid);
		} catch (JSONException e) {
			Intent exceptionIntent = new Intent(this, mBookingCustomExceptionActivity.class);
			exceptionIntent.putExtra("errorCode", 6001);
			startActivity(exceptionIntent);
			return;
		}
		startActivity(appIntent);
	}

	/**
	 * Same flow and error handling as requestTokenUpdate, but it posts to FEEDBACK_APPT_ENQ and
	 * the body carries the enquiry time.
	 */
	public JSONObject requestNewAppointmentFlag(String[] request) {
		JSONObject json = null;
		HttpsURLConnection httpsConnection = null;

		String requestBody = buildRequestJson("IS_NEW_APPOINTMENT_FLAG", request);
		logEvent("i", "===Input json===", requestBody);
		HttpsRequester httpRequester = new HttpsRequester(getApplicationContext(), "S", "FEEDBACK_APPT_ENQ");
		httpsConnection = httpRequester.openConnection(((mBookingMapping) getApplication()).getSessionTimeoutMillis(), requestBody);
		try {
			if (httpsConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream input = httpsConnection.getInputStream();
				if (input != null) {
					String inputLine = httpRequester.readStream(input);
					logEvent("i", "===Output json===", inputLine);
					json = new JSONObject(inputLine);
				} else return null;
			} else {
				logEvent("e", "===ERROR===", httpsConnection.getResponseCode() + " - " + httpsConnection.getResponseMessage());
			}
		} catch (IOException e) {
			logEvent("e", "====IO Exception === ", e.getMessage());
		} catch (Exception e) {
			logEvent("e", "====Exception ===== ",e.getMessage());
		}
		return json;
	}

	/**
	 * Order matters. The appointment extra must be read before hkid and referenceNo are derived
	 * from it, the locale must be set before string resources are looked up, and the layout must
	 * be inflated before views are found. Without "patientAppointment" in the intent, the getHkid
	 * call throws.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String encryptSuffix = ((mBookingMapping) getApplication()).getEncryptSuffix();
		Intent intent = getIntent();

		this.appointment = (AppointmentInfo) intent.getSerializableExtra("patientAppointment");
		this.language = intent.getStringExtra("language");
		this.sessionKey = intent.getStringExtra("sk");
		this.hkid = appointment.getHkid();
		// referenceNo is the booking id encrypted with the session key and the app's suffix;
		// requests send it as "refno", while the screen shows the plain booking id.
		this.referenceNo = AesEncryptor.encryptWithKey(appointment.getBookingId(), sessionKey, encryptSuffix);
		this.enquiryPhone = intent.getStringExtra("enquiryPhone");
		// For missing extras, allowPseudoId defaults to true, enquiryDateTime and both counts
		// default to 0, and the string fields become null.
		this.allowPseudoId = intent.getBooleanExtra("allowPsuedoID", true);
		this.deviceToken = intent.getStringExtra("devicetoken");
		this.deviceTokenUpdate = intent.getStringExtra("isDeviceTokenUpdate");
		this.bundlePromptEnabled = intent.getStringExtra("isBundlePromptEnabled");
		this.rebundlePromptEnabled = intent.getStringExtra("isRebundlePromptEnabled");
		this.deviceId = intent.getStringExtra("deviceid");
		this.enquiryDateTime = intent.getLongExtra("enquirydtm", 0);
		this.viewPopupCount = intent.getIntExtra("viewPopupCount", 0);
		this.bundleMessageCount = intent.getIntExtra("bundleMessageCount", 0);

		localeHelper = new LocaleHelper(getApplicationContext());
		// CHI selects the "default" locale; any other value, including null, selects English. The
		// chosen language is then stored as the app default, which the later language checks in
		// this class read.
		localeHelper.setLanguage("CHI".equals(language) ? "default" : "en");
		((mBookingMapping) getApplication()).setDefaultLanguage(localeHelper.getLanguage());

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.enquiry_result_header));

		setContentView(R.layout.activity_m_booking_enquiry_result_main);

		ImageProcessor imageProcessor = new ImageProcessor(this);
		TextView referenceNumber = (TextView) findViewById(R.id.tvReferenceNumber);
		ImageView chiName = (ImageView) findViewById(R.id.ivChiName);
		TextView engName = (TextView) findViewById(R.id.tvEngName);
		TextView date = (TextView) findViewById(R.id.tvDate);
		TextView time = (TextView) findViewById(R.id.tvTime);
		TextView location = (TextView) findViewById(R.id.tvLocation);
		TextView clinicPhone = (TextView) findViewById(R.id.tvClinicPhone);
		LinearLayout rightLayout = (LinearLayout) findViewById(R.id.llReferenceNumberAndUpdated);
		TextView appt_remark = (TextView) findViewById(R.id.tvRemark3Desc);
		TextView pastApptStat = (TextView) findViewById(R.id.tvAttendStatus);

		// Future appointments hide the attend-status row and the long back button. Past ones show
		// "attended" only for an exact trimmed "ATTENDED" and hide the future-only buttons,
		// including cancel.
		if (appointment.isFutureAppointment()) {
			((TableRow) findViewById(R.id.trPastApptStatus)).setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.ibtnLongBack)).setVisibility(View.GONE);
		} else {
			pastApptStat.setText(getString("ATTENDED".equals(appointment.getAttendStatus().trim()) ? R.string.enquiry_result_attended : R.string.enquiry_result_default));
			((LinearLayout) findViewById(R.id.ll_futureApptbuttonLayout)).setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.ibtnCancelAppt)).setVisibility(View.GONE);
		}

		referenceNumber.setText(appointment.getBookingId());
		engName.setText(appointment.getPatientEngName());
		date.setText(appointment.formatDate(((mBookingMapping) getApplication()).getDefaultLanguage()));
		time.setText(appointment.formatTime(((mBookingMapping) getApplication()).getDefaultLanguage()));
		// Location text comes from getLocationChi for CHI and from getLocationEng otherwise.
		// The calendar event location makes the same choice.
		location.setText("CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage()) ? appointment.getLocationChi() : appointment.getLocationEng());
		clinicPhone.setText(appointment.getLocationPhoneNo());
		// Only 8-digit local numbers starting with 2 or 3 are made dialable
		if ((appointment.getLocationPhoneNo().length() == 8)
				&& (("2".equals(appointment.getLocationPhoneNo().substring(0, 1))) || ("3".equals(appointment.getLocationPhoneNo().substring(0, 1)))))
		{
			Linkify.addLinks(clinicPhone, Linkify.PHONE_NUMBERS);
			clinicPhone.setLinksClickable(true);
		}
		// In Chinese, each value column gets zero width and weight 0.9, so widths follow the row's
		// weights rather than the content.
		if ("CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage())) {
			TableRow.LayoutParams param = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.9f);
			rightLayout.setLayoutParams(param);
			chiName.setLayoutParams(param);
			engName.setLayoutParams(param);
			date.setLayoutParams(param);
			time.setLayoutParams(param);
			location.setLayoutParams(param);
			clinicPhone.setLayoutParams(param);
			pastApptStat.setLayoutParams(param);
		}
		appt_remark.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		// The Chinese name arrives as a Base64 image and is scaled to a fixed 800 by 120 bitmap,
		// whatever its source size.
		chiNameImage = imageProcessor.decodeBase64(appointment.getPatientChiName());
		chiName.setImageBitmap(Bitmap.createScaledBitmap(chiNameImage, 800, 120, true));

		JSONObject postAppActionJsonObj = new JSONObject();
		postAppActionJson = intent.getStringExtra("postAppActionBySpecialty");
		// An empty or invalid extra (the enquiry screen sends "" when the config has none) leaves an
		// empty object. The loop below then does nothing and specialtyCode stays "".
		try {
			postAppActionJsonObj = new JSONObject(postAppActionJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Iterator<String> postAppkeys = postAppActionJsonObj.keys();
		String key;
		while (postAppkeys.hasNext()) {
			key = postAppkeys.next();
			try {
				if (postAppActionJsonObj.get(key) instanceof JSONObject) {
					JSONObject subObj = (JSONObject) postAppActionJsonObj.get(key);
					// Keys match the eisSpecialty case-insensitively. If several keys match, the last
					// one iterated wins. Non-object values are skipped.
					if (key.toUpperCase().equals(appointment.getEisSpecialty().toUpperCase())) {
						specialtyCode = key;
						// A matched entry missing "action", "appid" or "android_uri" throws here.
						// Fields already assigned keep their values, and the loop goes on with the
						// next key.
						action = (String)subObj.get("action");
						appId = (String)subObj.get("appid");
						// appInstalled is true when the specialty's app is already installed.
						// That suppresses the app-list prompt on back and on resume.
						appInstalled = isPackageInstalled((String)subObj.get("android_uri"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		TextView isUpdatedFlag = (TextView) findViewById(R.id.tvIsUpdated);
		updatedFlag = appointment.getIsUpdated();
		// Only an exact "Y" shows the updated marker; the same value later triggers the
		// new-appointment report.
		isUpdatedFlag.setVisibility("Y".equals(updatedFlag) ? View.VISIBLE : View.GONE);

		// ANDROID_ID is read before the requests started below, which send it through
		// buildRequestJson.
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		setActionBarColor(getSupportActionBar(), 2);

		// Only future appointments, with at most one bundle message so far, and not when the
		// flag is "N". A null flag passes this check. "U" with bundle prompts enabled, or "Y" with
		// rebundle prompts enabled, asks the user first. Every other case silently sends "Y".
		if (bundleMessageCount <= 1 && !"N".equals(deviceTokenUpdate) && appointment.isFutureAppointment()) {
			if (("U".equals(deviceTokenUpdate) && "Y".equals(bundlePromptEnabled))|| ("Y".equals(deviceTokenUpdate) && "Y".equals(rebundlePromptEnabled))) {
				showReminderDialog();
			} else {
				updateTokenInBackground(new String[] { "Y" });
			}
		}
		// Independent of the bundle check: any appointment marked updated triggers the report,
		// whether future or past.
		if ("Y".equals(updatedFlag)) {
			checkNewAppointmentInBackground(new String[] { "" });
		}
	}

	/**
	 * onCreate calls this only when deviceTokenUpdate is "U" or "Y", so one of the two title and
	 * message pairs is always chosen.
	 */
	public void showReminderDialog() {
		String dialogTitle = "";
		String bundleMessage = "";
		if ("U".equals(this.deviceTokenUpdate)) {
			dialogTitle = getString(R.string.appt_reminder_notification_bundle_device_title);
			bundleMessage = getString(R.string.appt_reminder_notification_bundle_device_msg);
		} else if ("Y".equals(this.deviceTokenUpdate)) {
			dialogTitle = getString(R.string.appt_reminder_notification_rebundle_device_title);
			bundleMessage = getString(R.string.appt_reminder_notification_rebundle_device_msg);
		}
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		TextView title_tv = new TextView(this);
		title_tv.setText(dialogTitle);
		title_tv.setPadding(40, 40, 40, 40);
		title_tv.setTextColor(Color.BLACK);
		title_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				((mBookingMapping) this.getApplication()).getDialogTextSize());
		dialog.setCustomTitle(title_tv);
		dialog.setMessage(bundleMessage);
		// The NEGATIVE slot holds the agree label and sends "Y". For a rebundle ("Y"), it first
		// records bookha_enq_appt in the BOOKHA_ACCESS preferences; commit writes synchronously,
		// before the request starts.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.appt_reminder_notification_bundle_device_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if ("Y".equals(deviceTokenUpdate)) {
					SharedPreferences bookhaPrefs = getSharedPreferences("BOOKHA_ACCESS", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = bookhaPrefs.edit();
					editor.putBoolean("bookha_enq_appt", true);
					editor.commit();
				}
				updateTokenInBackground(new String[] { "Y" });
			}
		});
		// The POSITIVE slot holds the decline label and sends "N".
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.appt_reminder_notification_bundle_device_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				updateTokenInBackground(new String[] { "N" });
			}
		});
    	// The dialog is not cancelable, so the user must pick a button, and a token update follows
    	// either way.
    	dialog.setCancelable(false);
    	// The buttons and message view exist only after the dialog is shown, so their sizing
    	// happens in the show listener. setAllCaps(false) keeps the labels as written.
    	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
    	    @Override
    	    public void onShow(DialogInterface arg0) {
	    	    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((mBookingMapping) mBookingEnquiryResultMainActivity.this.getApplication()).getDialogButtonTextSize());
	    	    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
    	        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((mBookingMapping) mBookingEnquiryResultMainActivity.this.getApplication()).getDialogButtonTextSize());
	    	    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
    		    TextView tv = (TextView) dialog.findViewById(android.R.id.message);
    		    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((mBookingMapping) mBookingEnquiryResultMainActivity.this.getApplication()).getDialogTextSize());

    	    }
    	});
        dialog.show();
	}

	/**
	 * Same offline handling as updateTokenInBackground. When online, the cancel screen opens with
	 * the response received; a failed request has opened the error screen instead.
	 */
	public void cancelAppointment() {
		new AsyncTask<Void, Void, Void>() {
			private boolean isNetworkAvailable;
			private JSONObject response;

			// ==================================================
			// AsyncTask implementation
			// ==================================================

			@Override
			protected void onPreExecute() {
				showProgress(getString(R.string.mask_sending));
				if (isNetworkAvailable()) {
					isNetworkAvailable = true;
				} else {
					showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
				}
			}

			@Override
			protected Void doInBackground(Void... checkUpdate) {
				if (isNetworkAvailable) {
					response = requestCancelAppointment();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dismissProgress();
				// A failed request has already opened the error screen
				if(isNetworkAvailable && response != null) {
					openCancelResultScreen(response);
				}
			}
		}.execute((Void[])null);
	}

	/**
	 * Posts the shared body with no extra fields to CANCEL_APPT. Unlike the token and flag
	 * requests, each failure here opens the error screen and returns null, so cancelAppointment
	 * skips the result screen. A null stream returns null without any screen.
	 */
	public JSONObject requestCancelAppointment() {
		JSONObject json = null;
		HttpsURLConnection httpsConnection = null;

		String requestBody = buildRequestJson("CANCEL", new String[0]);
		logEvent("i", "===Input json===", requestBody);
		HttpsRequester httpRequester = new HttpsRequester(getApplicationContext(), "S", "CANCEL_APPT");
		httpsConnection = httpRequester.openConnection(((mBookingMapping) getApplication()).getSessionTimeoutMillis(), requestBody);
		try {
			if (httpsConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream input = httpsConnection.getInputStream();
				if (input != null) {
					String inputLine = httpRequester.readStream(input);
					logEvent("i", "===Output json===", inputLine);
					json = new JSONObject(inputLine);
				} else {
					return null;
				}
			} else {
				if(httpsConnection.getResponseCode()==504){
					Intent timeoutIntent = new Intent(this, mBookingCustomExceptionActivity.class);
					timeoutIntent.putExtra("errorCode", 9001);
					timeoutIntent.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
					startActivity(timeoutIntent);
				} else{
					Intent httpIntent = new Intent(this, mBookingCustomExceptionActivity.class);
					httpIntent.putExtra("errorCode", 9001);
					httpIntent.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
					startActivity(httpIntent);
				}
			}
		} catch (IOException e) {
			Intent ioIntent = new Intent(this, mBookingCustomExceptionActivity.class);
			ioIntent.putExtra("errorCode", 9002);
			startActivity(ioIntent);
		} catch (Exception e) {
			Intent unexpectedIntent = new Intent(this, mBookingCustomExceptionActivity.class);
			startActivity(unexpectedIntent);
		}
		return json;
	}

	/**
	 * calendarRequested is set before the permission check, so onResume, after either the
	 * permission prompt or the calendar app, can show the app list. Without permission, nothing is
	 * inserted on this tap.
	 */
	public void onAddApptToCalendar(View view) {
		calendarRequested=true;
	    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
	        requestCalendarPermission();
	    } else {
	    	Calendar beginTime = Calendar.getInstance();
			// Calendar months count from 0, so a parsed month of 3 becomes 2, which is March.
			// Seconds and milliseconds keep the current time's values, because this set call does
			// not clear them.
			beginTime.set(appointment.parseDatePart("Y"), appointment.parseDatePart("M") - 1, appointment.parseDatePart("D"), appointment.parseDatePart("H"), appointment.parseDatePart("m"));
			Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
			        .putExtra(CalendarContract.Events.DESCRIPTION, getString(R.string.enquiry_result_add_calendar_desc) + appointment.getBookingId())
			        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
			        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, beginTime.getTimeInMillis())
			        .putExtra(CalendarContract.Events.HAS_ALARM, 1)
			        .putExtra(CalendarContract.Events.TITLE, getString(R.string.enquiry_result_add_calendar_title))
			        .putExtra(CalendarContract.Events.EVENT_LOCATION, "CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage()) ? appointment.getLocationChi() : appointment.getLocationEng());
			startActivity(intent);
	    }
	}

	/**
	 * The first back shows the app list instead of leaving when a specialty matched, at most one
	 * popup has been viewed and the app is not installed. The next back finishes the activity.
	 */
	public void onBackButtonClicked(View view) {
		if((!("".equals(specialtyCode)) && backHandled==false)&& viewPopupCount <= 1 && appInstalled == false){
			backHandled=true;
			showAppListDialog(appId,"FINISH_ONLY");
		}else{
			finish();
		}
	}

	/**
	 * Same rule as onBackButtonClicked, so the hardware back key and the on-screen button behave
	 * alike.
	 */
	@Override
	public void onBackPressed(){
		if((!("".equals(specialtyCode)) && backHandled==false)&& viewPopupCount <= 1 && appInstalled == false){
			backHandled=true;
			showAppListDialog(appId,"FINISH_ONLY");
		}else{
			finish();
		}
	}

	/**
	 * Asks before cancelling: only the agree button in the NEGATIVE slot calls cancelAppointment,
	 * and the other just closes. For OBS, the extra notice is shown.
	 */
	public void onCancelAppointmentClicked(View view) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		TextView title_tv = new TextView(this);
		title_tv.setText(getString(R.string.enquiry_cancel_appointment_dialog_title));
		title_tv.setPadding(40, 40, 40, 40);
		title_tv.setTextColor(Color.BLACK);
		title_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((mBookingMapping) this.getApplication()).getDialogTextSize());
		dialog.setCustomTitle(title_tv);
		View dialogView = getLayoutInflater().inflate(R.layout.activity_m_booking_enquiry_result_cancel_appt_dialog_layout, null);
		dialog.setView(dialogView);
		String specialtyStr = this.appointment.getEisSpecialty().toUpperCase().trim();
		// Only the "OBS" specialty shows the extra cancellation notice.
		if("OBS".equals(specialtyStr)){
			LinearLayout cancelDialog = (LinearLayout) dialogView.findViewById(R.id.ll_cancelAppt3);
			cancelDialog.setVisibility(View.VISIBLE);
		}
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.enquiry_cancel_appointment_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				cancelAppointment();
			}
		});

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enquiry_cancel_appointment_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {}
		});
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((mBookingMapping)mBookingEnquiryResultMainActivity.this.getApplication()).getDialogButtonTextSize());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((mBookingMapping)mBookingEnquiryResultMainActivity.this.getApplication()).getDialogButtonTextSize());
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
				TextView tv = (TextView) dialog.findViewById(android.R.id.message);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((mBookingMapping)mBookingEnquiryResultMainActivity.this.getApplication()).getDialogTextSize());
			}
		});
		dialog.show();
		// The window attributes are copied and changed after show, and the height is a fixed pixel
		// value that differs by language.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = "CHI".equals(((mBookingMapping) this.getApplication()).getDefaultLanguage()) ? 1550 : 2100;
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * The home arrow follows the back rules; any other item finishes the activity directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		finish();
		return true;
	}

	/**
	 * Shows the remark text in a cancelable dialog with no title. The close button can be found
	 * before show because setContentView has already inflated it.
	 */
	public void onOtherRemarkLinkClicked(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_m_booking_enquiry_result_other_remark_layout);
		dialog.setCancelable(true);
		ImageButton close = (ImageButton) dialog.findViewById(R.id.ibtn_close);
		dialog.show();
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onResume(){
		super.onResume();
		if(viewPopupCount<=1 && calendarRequested==true && backHandled==false){
			if(!appInstalled && !"".equals(specialtyCode))
				showAppListDialog(appId,"CLOSE_ONLY");
			calendarRequested=false;
			backHandled=true;
		}
	}

}
