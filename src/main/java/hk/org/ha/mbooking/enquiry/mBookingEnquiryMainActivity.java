package hk.org.ha.mbooking.enquiry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.mBookingPatientEnquiryActivity;
import hk.org.ha.mbooking.enquiry.clinicinfo.mBookingEnquirySpecClinicInfoActivity;
import hk.org.ha.mbooking.enquiry.haapps.mBookingEnquiryMoreHaAppsActivity;
import hk.org.ha.mbooking.enquiry.waitingtime.mBookingEnquiryWaitingTimeActivity;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.mBookingMainActivity;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.common.RetryManager;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main activity for enquiry.
 *
 */
 
public class mBookingEnquiryMainActivity extends BaseActivity {
	/** Device ID */
	private String deviceId = "";
	/** Return code of the app data request */
	private int fetchReturnCode;
	/** Set the system announcement. */
	private String systemAnnouncement = "";
	/** Maintenance flag */
	private String maintenanceFlag = "N";
	/** Android app version given by the server */
	private String mobileAndroidVersion = "";
	/** Return code of the parameter request */
	private int paramReturnCode;
	/** Parameter result */
	private JSONObject configResult = null;
	/** App data result */
	private JSONObject appDataResult = null;
	/** Result message for return code 2014 */
	private String resultMessage = "";
	/** Language code */
	private String language;
	/** Encrypt Key */
	private String sessionKey;
	/** Decoded encrypt suffix */
	private String encryptSuffix = "";
	/** Specialty List */
	private String[] specList;
	/** GYN Clinic List */
	private String[] gynClinics;
	/** ENT Clinic List */
	private String[] entClinics;
	/** OPH Clinic List */
	private String[] ophClinics;
	/** ORT Clinic List */
	private String[] ortClinics;
	/** NS Clinic List */
	private String[] nsClinics;
	/** CTS Clinic List */
	private String[] ctsClinics;
	/** MED Clinic List */
	private String[] medClinics;
	/** PAE Clinic List */
	private String[] paeClinics;
	/** SUR Clinic List */
	private String[] surClinics;
	/** OBS Clinic List */
	private String[] obsClinics;
    /** ANA Clinic List */
	private String[] anaClinics;
	/** ONC Clinic List */
	private String[] oncClinics;

	/** Sopc waiting time information */
	private String waitingTimeInfo;
	/** Sopc waiting time notice */
	private String waitingTimeNotice;
	/** Get dynamic translation */
	private LocaleHelper localeHelper;

	/** create variable for passing to other Activity */
	private Bundle extrasBundle = new Bundle();
	/** Push notification device token */
	private String deviceToken = "";

	/** Android Device manufacturer */
	private String deviceManufacturer;

	/** Protection module */
	private RetryManager protectionManager;

	/** Whether the official release date is still in the future */
	private boolean isBeforeOfficialRelease;

	/**
	 * Set the clinic list of a specialty
	 */
	public void setSpecialtyClinics(String spec, List<String> clinicList) {
		String[] results = clinicList.toArray(new String[clinicList.size()]);
		// Define specialty
		switch (spec) {
			case "GYN": gynClinics = results; break;
			case "ENT": entClinics = results; break;
			case "OPH": ophClinics = results; break;
			case "ORT": ortClinics = results; break;
			case "NS": nsClinics = results; break;
			case "CTS": ctsClinics = results; break;
			case "MED": medClinics = results; break;
			case "PAE": paeClinics = results; break;
			case "SUR": surClinics = results; break;
			case "OBS": obsClinics = results; break;
            case "ANA": anaClinics = results; break;
			case "ONC": oncClinics = results; break;
		}
	}

	/** Set the config data */
	public void applyServerConfig(JSONObject configJson) {
		// Any missing or mistyped key throws JSONException and ends the whole method, so only the
		// fields set before that key keep their new values; the rest keep their old ones and the
		// error screen with code 6001 opens.
		try {
			int enquiryProtectionPeriod, maxEnquiryRetry, submissionProtectionPeriod, maxSubmissionRetry;
			JSONArray specialtyItem;
			JSONArray specialtyArr;
			JSONArray hospitalArr;
			String hospitalCode = "", specialtyCode = "";
			// This local list hides the specList field; the field is only replaced near the end,
			// after the placeholder is added and the list is sorted.
			List<String> specList = new ArrayList<String>();
			List<String> clinicList;
			boolean isLangChi = "CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage());

			// Get the key
            sessionKey = configJson.getString("key");

			// Get specialty list
			specialtyArr = configJson.getJSONArray("specialtyWithHospitalsList");

			waitingTimeInfo = configJson.getString("sopcWaitingTimeInfo");
			waitingTimeNotice = configJson.getString("sopcNotifyInfo");

			mobileAndroidVersion = configJson.getString("mobileAndroidVersion");
			// A missing isAllowPseudoHKID key counts as not allowed. Only the exact value "Y"
			// enables it.
			boolean isAllowPseudoHkid = configJson.has("isAllowPseudoHKID") ? "Y".equals(configJson.getString("isAllowPseudoHKID")) : false;
			// isUnderMaintenance holds the maintenance flag, optionally followed by a hospital after '|'
			String[] isUnderMaintenanceArr = configJson.getString("isUnderMaintenance").split("\\|");
			// If pseudo HKID is allowed, set the selected hospital from the second part
			if (isAllowPseudoHkid) {
				((mBookingMapping) getApplication()).setSpecialHkidList((isUnderMaintenanceArr.length > 1) ? isUnderMaintenanceArr[1]: "");
				((mBookingMapping) getApplication()).setPseudoIdAllowed(true);
			} else {
				((mBookingMapping) getApplication()).setSpecialHkidList("");
				((mBookingMapping) getApplication()).setPseudoIdAllowed(false);
			}
			// The first part is always present, even when the source string is empty, so index 0
			// cannot go out of bounds.
			maintenanceFlag = isUnderMaintenanceArr[0];

			systemAnnouncement = configJson.getString(isLangChi ? "systemAnnouncementsChi" : "systemAnnouncementsEng");
			systemAnnouncement = systemAnnouncement.trim();
			// officialReleaseDate is read as epoch milliseconds, because that is what the
			// Date(long) constructor takes.
			isBeforeOfficialRelease = isDateInFuture(configJson.getLong("officialReleaseDate"));

			// Check if custom phone manufacturer is matched
			String customPhoneManufacturer = configJson.getString("customPhoneManufacturer");
			// Build.MODEL is passed as it is; matchesDevice upper-cases all three strings, so case
			// in the server list does not matter.
			boolean isCustomPhoneMatched = matchesDevice(deviceManufacturer, Build.MODEL,
					customPhoneManufacturer);
			// Set custom camera flag if device is matched
			((mBookingMapping) getApplication()).setCustomCameraEnabled(isCustomPhoneMatched);

			enquiryProtectionPeriod = ((mBookingMapping) getApplication()).getEnquiryProtectionPeriod();
			maxEnquiryRetry = ((mBookingMapping) getApplication()).getMaxEnquiryRetry();
			submissionProtectionPeriod = ((mBookingMapping) getApplication()).getSubmissionProtectionPeriod();
			maxSubmissionRetry = ((mBookingMapping) getApplication()).getMaxSubmissionRetry();

			// Runtime configurable enquiry/submission protection
			enquiryProtectionPeriod = configJson.getInt("resetEnquiryProtectionPeriod");
			((mBookingMapping) getApplication()).setEnquiryProtectionPeriod(enquiryProtectionPeriod);
			protectionManager.setEnqWindow(enquiryProtectionPeriod);

			maxEnquiryRetry = configJson.getInt("maxEnquiryRetry");
			((mBookingMapping) getApplication()).setMaxEnquiryRetry(maxEnquiryRetry);
			protectionManager.setEnqMax(maxEnquiryRetry);

			submissionProtectionPeriod = configJson.getInt("resetSubmissionProtectionPeriod");
			((mBookingMapping) getApplication()).setSubmissionProtectionPeriod(submissionProtectionPeriod);
			protectionManager.setSubWindow(submissionProtectionPeriod);

			maxSubmissionRetry = configJson.getInt("maxSubmissionRetry");
			((mBookingMapping) getApplication()).setMaxSubmissionRetry(maxSubmissionRetry);
			protectionManager.setSubMax(maxSubmissionRetry);

			// Check if spec list is more than 1, if yes, insert an empty item in order to spinner can show default prompts
			if (specialtyArr.length() > 1) {
				specList.add("");
			}

			for (int i = 0; i < specialtyArr.length(); i++) {
				clinicList = new ArrayList<String>();
				// Each entry is expected as [specialtyCode, [[customId, code], ...]].
				specialtyItem = specialtyArr.getJSONArray(i);
				// Get Specialty code
				specialtyCode = specialtyItem.getString(0);
				// Store specialty list by language
				specList.add(isLangChi ? ((mBookingMapping) getApplication()).getSpecialtyChineseName(specialtyCode) : ((mBookingMapping) getApplication()).getSpecialtyEnglishName(specialtyCode));
				// Get hospital list
				hospitalArr = (JSONArray) specialtyItem.get(1);
				// Insert an empty item in order to spinner can show default prompts
				clinicList.add("");

				// Store hospital custom list
				for (int j = 0; j < hospitalArr.length(); j++) {
					// A non-string element makes the (String) casts throw ClassCastException,
					// which the JSONException handler below does not catch.
					JSONArray clinicItemList = (JSONArray) hospitalArr.get(j);
					// Retrieve the custom id
					String customId = (String) clinicItemList.get(0);
					// Build the hospital code from the specialty and the returned code
					hospitalCode = mBookingMapping.normalizeHospitalCode(specialtyCode, (String) clinicItemList.get(1));
					// Map the hospital code to its custom id
					((mBookingMapping) getApplication()).putClusterCode(hospitalCode, customId);

					// Store clinic list data by language
					if (isLangChi) {
						// Use the mapping to get the Chinese hospital name
						String cname = ((mBookingMapping) getApplication()).getChineseNameFromCode(hospitalCode);
						// The custom id mapping above is stored even when the hospital has no name
						// and is left out of the list.
						if (cname != null) { clinicList.add(cname); } // Skip hospital not configured in mapping
					} else {
						// Use the mapping to get the English hospital name
						String ename = ((mBookingMapping) getApplication()).getEnglishNameFromCode(hospitalCode);
						if (ename != null) { clinicList.add(ename); } // Skip hospital not configured in mapping
						// Sort the list
						Collections.sort(clinicList);
					}
				}

				// Setting clinic list by specialty
				setSpecialtyClinics(specialtyCode, clinicList);
			}

			// Sort the list
			if (!isLangChi) { Collections.sort(specList); }
			// Rebuild the final spec list for displaying
			this.specList = specList.toArray(new String[specList.size()]);

			// encryptSuffix is a field and is only overwritten when this key exists, so a value
			// from an earlier response stays in place if a later response omits it.
			if (configJson.has("encryptSuffixBase64")) {
				encryptSuffix = configJson.getString("encryptSuffixBase64");
				// A malformed Base64 value throws IllegalArgumentException, not JSONException, so
				// it leaves this method uncaught. The bytes are turned into text with the platform
				// default charset.
				encryptSuffix = new String(Base64.decode(encryptSuffix, Base64.DEFAULT));
				((mBookingMapping) getApplication()).setEncryptSuffix(encryptSuffix);
			}

			// The logged size includes the blank placeholder when one was added.
			logEvent("e", "specList.size", String.valueOf(specList.size()));
		} catch (JSONException e) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
			startActivity(intent);
		}
	}

	/**
	 * Is date in future
	 * eg. if the current date is earlier than the target date, return true;
	 *
	 * @param targetDate
	 * @return boolean
	 */
	public boolean isDateInFuture(Long targetDate) {
		// A null targetDate throws NullPointerException when it is unboxed.
		Date tgtDate = new Date(targetDate);
		Date curDate = new Date();

		// A target exactly equal to the current time counts as not in the future.
		if (curDate.before(tgtDate)) {
			return true;
		}

		return false;
	}

	/**
	 * Fetch app data
	 * 
	 * @param appDataType
	 * @return Boolean
	 */
	public boolean requestAppData(String appDataType) {
		// Store String type JSON object
		JSONObject jsonObject = new JSONObject();
		// inputJsonString
		String inputJsonString;

		// If building the request fails, the error screen opens, but the request is still sent
		// with whatever fields were already set.
		try {
			jsonObject.put("deviceid", deviceId);
			jsonObject.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
			jsonObject.put("version", ((mBookingMapping) getApplication()).getVersionName());
			jsonObject.put("appdatatype", appDataType);
		} catch (JSONException e) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
			startActivity(intent);
		}

		// Transfer the JSONObject to String type
		inputJsonString = jsonObject.toString();
		logEvent("i", "===Input json===", inputJsonString);

		// Send the input JSON to the server
		HttpsRequester httpsRequester = new HttpsRequester(getApplicationContext(), "S", "GET_DATA");
		HttpsURLConnection connection = httpsRequester.openConnection(
				((mBookingMapping) getApplication()).getSessionTimeoutMillis(),
				inputJsonString);

		boolean returnStatus = false;

		try {
			// Response code
			int response = connection.getResponseCode();

			// Any status other than 200, including other 2xx codes, goes to the error branch.
			if (response == HttpsURLConnection.HTTP_OK) {
				InputStream istream = connection.getInputStream();
				// Try to read the result from the server
				if (istream != null) {
					// Store the result
					String fetchResult = httpsRequester.readStream(istream);

					logEvent("i", "===Output json===", fetchResult);
					// Transfer the result to JSON object in order to retrieve the return code 
					JSONObject responseJson = new JSONObject(fetchResult);
					// Get the return_code from JSON 
					fetchReturnCode = responseJson.getInt("return_code");
					// Get the Success value from JSON 
					returnStatus = responseJson.getBoolean("success");

					// appDataResult changes only on success with return code 0; otherwise it keeps
					// its previous value. The method returns only the "success" flag, and
					// return_code is kept separately in fetchReturnCode.
					if (returnStatus && fetchReturnCode == 0) {
						// Success
						appDataResult = responseJson.getJSONObject("result");
					}
				}
			} else {
				Intent intent;
				String errMsg;
				// 504 and every other failure status both use error code 9001; only the message
				// text differs.
				if (connection.getResponseCode() == 504) {
					intent = new Intent(this, mBookingCustomExceptionActivity.class);
					intent.putExtra("errorCode", 9001);
					errMsg = getString(R.string.error_msg_server_timeout);
				} else {
					intent = new Intent(this, mBookingCustomExceptionActivity.class);
					intent.putExtra("errorCode", 9001);
					errMsg = getString(R.string.error_msg_http_fail);
				}
				intent.putExtra("errorMessage", errMsg);
				startActivity(intent);
			}
		} catch (IOException ex) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 9002);
			startActivity(intent);
		} catch (Exception ex) {
			// Exceptions other than IOException open the error screen with no errorCode extra.
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			startActivity(intent);
		}

		return returnStatus;
	}

	/**
	 * <pre>
	 * Check if current device model matches with the desired list.
	 * Format of the desired list: Manufacturer1 Model1, Manufacturer2 Mode2
	 * </pre>
	 * 
	 * @param manufacturer 
	 * @param model 
	 * @param list
	 */
	public boolean matchesDevice(String manufacturer, String model, String list) {
		// Flag
		boolean result;
		// The list is comma-separated, and each entry is "MANUFACTURER" or "MANUFACTURER MODEL".
		// For example, "SAMSUNG,XIAOMI MI9" matches any Samsung device but only the Xiaomi model
		// MI9.
		String[] arrList;
		String target;

		// If the list is all space or empty, no need to execute
		if ("".equals(list.trim()))
			return false;

		// Convert to upper case
		// Required list
		list = list.toUpperCase();
		// Current
		manufacturer = manufacturer.toUpperCase();
		// A null manufacturer, model or list throws NullPointerException here or above.
		model = model.toUpperCase();

		// By default true (case : All Device)
		result = true; 

		// The manufacturer is matched as a substring of the entry, so an empty manufacturer
		// matches every entry.
		if (list.contains(",")) {
			arrList = list.split(",");
			for (int i = 0; i < arrList.length; i++) {
				// Check if manufacturer matched
				// Warning: this may be dangerous if desired specified manufacturer is a substring of another manufacturer, place more accurate ones first
				if (arrList[i].contains(manufacturer)) { // Found manufacturer match
                    // Matched if no model is specified or the model is equal
                    String[] arrSplit = arrList[i].trim().split(" ");
                    // Only the token right after the first single space is compared, so a model
                    // name that contains spaces never matches.
                    if (arrSplit.length <= 1 || model.equals(arrSplit[1])) {
                        return result;
                    }
				}
			}
			// "ALL" is recognised only when it is the whole list. Inside a comma list it is
			// treated as an ordinary entry.
			return false;
		} else {
			target = list.toUpperCase();
			if ("ALL".equals(target)) {
				return true;
			} else if (target.contains(manufacturer)) { // Found manufacturer match
				// Check any model for this manufacturer?
				String[] arrSplit = target.split(" ");
				// A single entry such as "SAMSUNG SM-X" matches only when the model equals SM-X; a
				// bare manufacturer matches any of its models.
				if (arrSplit.length > 1) {
					// Model specified, check if equal
					return model.equals(arrSplit[1]);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Displays the system notification based on the result.
	 *
	 * @param targetIntent
	 */
	public void showMaintenanceOrLaunch(final Intent targetIntent) {
		// Check if system version is not up to date
		if (!BaseActivity.isVersionAtMost(mobileAndroidVersion, ((mBookingMapping) getApplication()).getVersionName())) {
			// App version is outdated, show message for upgrade
			showUpgradeDialog();
		} else {
			maintenanceFlag = "N"; // Always set to N to ignore the maintenance notice flag
			systemAnnouncement = "";
			// App version is up to date, then check maintenance notice flag
			if ("Y".equals(maintenanceFlag)) {
				// Use default message if required message is empty
				if ("".equals(systemAnnouncement)) {
					systemAnnouncement = getString(R.string.maintenance_msg);
				}
				// Maintenance should be On
				showMessageDialog(systemAnnouncement, getString(R.string.maintenance_app_yes_btn));
			} else {
				// Maintenance should be Off (default)
				if (!"".equals(systemAnnouncement)) {
					// Display message if maintenance off but announcement exists
					final AlertDialog dialog = new AlertDialog.Builder(this).create();
					dialog.setMessage(systemAnnouncement);
					// The dialog cannot be dismissed with Back or by touching outside it, so the
					// OK button is the only way to reach targetIntent.
					dialog.setCancelable(false);

					// Setting OK button
					dialog.setButton(DialogInterface.BUTTON_POSITIVE,
							getString(R.string.maintenance_app_yes_btn), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									startActivity(targetIntent);
								}
							});
					// Set the text font size programmatically
					dialog.setOnShowListener( new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
							TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
							messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
						}
					});
					dialog.show();
				} else {
					// No any maintenance related dialog, launch target required activity directly
					startActivity(targetIntent);
				}
			}
		}
	}

	// Send input JSON String object to Server and parse the feedback JSON 
	public boolean requestParameters() {
		// Store String type JSON object
		JSONObject jsonObject = new JSONObject();
		// inputJsonString
		String inputJsonString;

		try {
			jsonObject.put("deviceid", deviceId);
			jsonObject.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
			jsonObject.put("version", ((mBookingMapping) getApplication()).getVersionName());
			jsonObject.put("devicetoken", deviceToken);
		} catch (JSONException e) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
			startActivity(intent);
		}

		// Transfer the JSONObject to String type
		inputJsonString = jsonObject.toString();
		logEvent("i", "===Input json===", inputJsonString);

		// Send the input JSON to the server
		HttpsRequester httpsRequester = new HttpsRequester(getApplicationContext(), "S", "GET_PARAM");
		HttpsURLConnection connection = httpsRequester.openConnectionByPath(
				((mBookingMapping) getApplication()).getSessionTimeoutMillis(),
				inputJsonString);

		boolean returnStatus = false;

		try {
			// Response code
			int response = connection.getResponseCode();

			if (response == HttpsURLConnection.HTTP_OK) {
				InputStream istream = connection.getInputStream();
				// Try to read the result from the server
				if (istream != null) {
					// Store the result
					String fetchResult = httpsRequester.readStream(istream);

					logEvent("i", "===Output json===", fetchResult);
					// Transfer the result to JSON object in order to retrieve the return code from JSON object
					JSONObject responseJson = new JSONObject(fetchResult);
					// Get the return_code from JSON object
					paramReturnCode = responseJson.getInt("return_code");
					// Get the Success value from JSON object
					returnStatus = responseJson.getBoolean("success");

					if (returnStatus && paramReturnCode == 0) {
						// Success
						configResult = responseJson.getJSONObject("result");
						applyServerConfig(configResult);
						// No encrypt suffix received, treat as failure
						if ("".equals(encryptSuffix)) {
							returnStatus = false;
						}
					} else if (returnStatus && paramReturnCode == 2014) {
						// Display the error message
						resultMessage = responseJson.getString("result");
					}
				}
			} else {
				Intent intent;
				String errMsg;
				if (connection.getResponseCode() == 504) {
					intent = new Intent(this, mBookingCustomExceptionActivity.class);
					intent.putExtra("errorCode", 9001);
					errMsg = getString(R.string.error_msg_server_timeout);
				} else {
					intent = new Intent(this, mBookingCustomExceptionActivity.class);
					intent.putExtra("errorCode", 9001);
					errMsg = getString(R.string.error_msg_http_fail);
				}
				intent.putExtra("errorMessage", errMsg);
				startActivity(intent);
			}
		} catch (IOException ex) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 9002);
			startActivity(intent);
		} catch (Exception ex) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			startActivity(intent);
		}

		return returnStatus;
	}

	// onBackPressed
	@Override
	public void onBackPressed() {
		// Back always returns to the main screen through navigateToMain, instead of simply popping
		// to whatever screen came before.
		navigateToMain();
	}

	/**
	* This is the AsyncTask to perform the Load Waiting Time action 
	*/
	private class WaitingTimeRequestTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.mask_processing));
		}

		@Override
		protected Integer doInBackground(String... params) {
			// -999 is left when the network is up but neither parameter check succeeds, and it
			// leads to the generic error screen.
			int returnCode = -999;

			// Check network status
			if (isNetworkAvailable()) {
				// Execute the load
				if (requestParameters() && paramReturnCode == 0) {
					returnCode = 0;
				} else if (requestParameters() && paramReturnCode == 2014) {
					returnCode = 2014;
				}
			} else {
				returnCode = 100;
			}

			return returnCode;
		}

		protected void onPostExecute(final Integer result) {
			dismissProgress();

			Intent targetIntent;

			switch (result) {
				case 0:
					targetIntent = new Intent(mBookingEnquiryMainActivity.this, mBookingEnquiryWaitingTimeActivity.class);
					// extrasBundle is a field shared by every launch from this screen, so keys put
					// by earlier clicks (for example "devicetoken") are also sent to later
					// targets.
					extrasBundle.putString("key", sessionKey);
					extrasBundle.putStringArray("specList", specList);
					extrasBundle.putString("language", language);
					extrasBundle.putString("sopcWaitingTimeInfoString", waitingTimeInfo);
					extrasBundle.putString("sopcWaitingTimeNoticeInfo", waitingTimeNotice);
					// Store bundle object into activity
					targetIntent.putExtras(extrasBundle);
					// Check for maintenance display and valid version before open activity
					showMaintenanceOrLaunch(targetIntent);
					break;
				case 100:
					// No network
					showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
					break;
				case 2014:
					// Show the maintenance message returned by the server
					showMessageDialog(resultMessage, getString(R.string.maintenance_app_yes_btn));
					break;
				// This covers -999 and any code the tasks do not map to a screen.
				default:
					Intent intent = new Intent(mBookingEnquiryMainActivity.this, mBookingCustomExceptionActivity.class);
					intent.putExtra("errorMessage", getString(R.string.error_msg_status));
					startActivity(intent);
					break;
			}
		}
	}

	/**
	* This is the AsyncTask to perform the Clinic Information action
	*/
	private class ClinicInfoRequestTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.mask_processing));
		}

		@Override
		protected Integer doInBackground(String... params) {
			int returnCode = -999;

			// Check network status
			if (isNetworkAvailable()) {
				// Execute the load
				if (requestParameters() && paramReturnCode == 0) {
					returnCode = 0;
				} else if (requestParameters() && paramReturnCode == 2014) {
					returnCode = 2014;
				}
			} else {
				returnCode = 100;
			}

			return returnCode;
		}

		protected void onPostExecute(final Integer result) {
			dismissProgress();

			Intent targetIntent;

			switch (result) {
				case 0:
					targetIntent = new Intent(mBookingEnquiryMainActivity.this, mBookingEnquirySpecClinicInfoActivity.class);

					extrasBundle.putString("language", language);
					extrasBundle.putStringArray("specList", specList);
					extrasBundle.putString("key", sessionKey);
					// Clinics array
					extrasBundle.putStringArray("gynClinicList", gynClinics);
					extrasBundle.putStringArray("entClinicList", entClinics);
					extrasBundle.putStringArray("ophClinicList", ophClinics);
					extrasBundle.putStringArray("ortClinicList", ortClinics);
					extrasBundle.putStringArray("nsClinicList", nsClinics);
					extrasBundle.putStringArray("ctsClinicList", ctsClinics);
					extrasBundle.putStringArray("medClinicList", medClinics);
					extrasBundle.putStringArray("paeClinicList", paeClinics);
					extrasBundle.putStringArray("surClinicList", surClinics);
					extrasBundle.putStringArray("obsClinicList", obsClinics);
					extrasBundle.putStringArray("anaClinicList", anaClinics);
					extrasBundle.putStringArray("oncClinicList", oncClinics);

					// Store bundle object into activity
					targetIntent.putExtras(extrasBundle);

					// Check for maintenance display and valid version before open activity
					showMaintenanceOrLaunch(targetIntent);
					break;
				case 100:
					// No network
					showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
					break;
				case 2014:
					// Show the maintenance message returned by the server
					showMessageDialog(resultMessage, getString(R.string.maintenance_app_yes_btn));
					break;
				default:
					Intent intent = new Intent(mBookingEnquiryMainActivity.this, mBookingCustomExceptionActivity.class);
					intent.putExtra("errorMessage", getString(R.string.error_msg_status));
					startActivity(intent);
					break;
			}
		}
	}

	/**
	* This is the AsyncTask to perform the More HA Apps action
	*/
	private class MoreHAAppsRequestTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.mask_processing));
		}

		@Override
		protected Integer doInBackground(String... params) {
			int returnCode = -999;

			// Check network status
			if (isNetworkAvailable()) {
				// Execute the load parameters and pass it paramReturnCode
				if (requestParameters() && paramReturnCode == 0) {
					// Load app data
					if (requestAppData("haappslist") && fetchReturnCode == 0) {
						// Execute the load action and return the status
						returnCode = 0;
					} // There is some fail at HTTP level, or a non-zero return code
				} else if (requestParameters() && paramReturnCode == 2014) {
					// Execute the load parameters and return maintenance message
					returnCode = 2014;
				}
			} else {
				returnCode = 100;
			}

			return returnCode;
		}

		protected void onPostExecute(final Integer result) {
			dismissProgress();

			switch (result) {
				case 0:
					// Show upgrade instruction for outdated version
					// before jump into next activity
					if (!BaseActivity.isVersionAtMost(mobileAndroidVersion, ((mBookingMapping) getApplication()).getVersionName())) {
						// App version is outdated, show message for upgrade
						showUpgradeDialog();
					} else {
						// App version is up to date
						try {
							// Retrieve data from json array
							JSONArray moreHaAppsJsonArr = appDataResult.getJSONArray("haAppsList");

							// Check the entry data count before using
							if (moreHaAppsJsonArr.length() > 0) {
								// HA Apps content exist
								Intent intent = new Intent(mBookingEnquiryMainActivity.this, mBookingEnquiryMoreHaAppsActivity.class);
								intent.putExtra("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
								intent.putExtra("moreHaAppsJsonArrStr", moreHaAppsJsonArr.toString());
								intent.putExtra("saltKey", sessionKey);
								startActivity(intent);
							}
						} catch (JSONException e) {
							// HA Apps content not exist
						}
					}
					break;
				case 100:
					// No network
					showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
					break;
				case 2014:
					// Show the maintenance message returned by the server
					showMessageDialog(resultMessage, getString(R.string.maintenance_app_yes_btn));
					break;
				default:
					Intent intent = new Intent(mBookingEnquiryMainActivity.this, mBookingCustomExceptionActivity.class);
					intent.putExtra("errorMessage", getString(R.string.error_msg_status));
					startActivity(intent);
					break;
			}
		}
	}

	/**This method is used to navigate to Patient Enquiry page*/
	public void onPatientEnquiryClicked(View view) {
		Intent intent = new Intent(mBookingEnquiryMainActivity.this, mBookingPatientEnquiryActivity.class);
		// Parameters for the next activity
		extrasBundle.putString("language", language);
		extrasBundle.putString("devicetoken", deviceToken);
		// Store bundle object into activity
		intent.putExtras(extrasBundle);
		startActivity(intent);
	}

	/**This method is used to navigate to Enquiry Waiting Time page*/
	public void onWaitTimeEnquiryClicked(View view) {
		new WaitingTimeRequestTask().execute();
	}

	/**This method is used to navigate to Enquiry Clinic Information page*/
	public void onClinicInfoEnquiryClicked(View view) {
		new ClinicInfoRequestTask().execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get device id
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Get Android Device manufacturer
		deviceManufacturer = Build.MANUFACTURER;
		// Get parameters from previous activity
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The starting intent must carry extras; without them getExtras() returns null and this
		// line throws.
		language = extras.getString("language");
		// Get push notification setting
		deviceToken = extras.getString("devicetoken");

		// Create protection manager
		protectionManager = new RetryManager(this, ((mBookingMapping) getApplication()).getEnquiryProtectionPeriod(),
				((mBookingMapping) getApplication()).getMaxEnquiryRetry(), ((mBookingMapping) getApplication()).getSubmissionProtectionPeriod(), ((mBookingMapping) getApplication()).getMaxSubmissionRetry());

		// Get dynamic translation
		localeHelper = new LocaleHelper(getApplicationContext());
		// Switch to the given language mode
		localeHelper.setLanguage("CHI".equals(language) ? "default" : "en");
		// Store the language to mapping module in order to share this value to other modules
		((mBookingMapping) getApplication()).setDefaultLanguage(localeHelper.getLanguage());

		// Set the action bar title
		getSupportActionBar().setTitle(getResources().getString(R.string.enquiry_main_title));

		setContentView(R.layout.activity_m_booking_enquiry_main);
		setActionBarColor(getSupportActionBar(), 2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_m_booking_enquiry_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This method handles clicks on the Home/Up button
		navigateToMain();
		return true;
	}
	
	private void navigateToMain() {
		Intent intent = new Intent(this, mBookingMainActivity.class);
		intent.putExtra("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
		// CLEAR_TOP removes the activities above an existing main screen, and finish() closes this
		// one even when no main screen was on the stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**This method is used to check Other App Page*/
	public void onMoreHaAppsClicked(View view) {
		new MoreHAAppsRequestTask().execute();
	}

}
