/*
 * Lets a patient look up a booking with a seven-character reference number and an HKID typed
 * across three fields, then opens the screen that fits the server's answer. When no encrypt suffix
 * is stored yet, a submit click first loads the server config: fetchParams hands it to
 * applyConfig. performEnquiry then validates input and checks the RetryManager limit on the UI
 * thread, refetches config for a fresh session key, sends the encrypted enquiry through
 * requestEnquiry, and lets openResultScreen route by status. Background steps leave their results
 * in fields such as sessionKey, resultJson, returnCode and paramReturnCode, which the UI-thread
 * steps read afterwards.
 */
package hk.org.ha.mbooking.enquiry.application;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.resubmission.mBookingEnquiryResubmitMainActivity;
import hk.org.ha.mbooking.enquiry.mBookingEnquiryMainActivity;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.utility.AesDecryptor;
import hk.org.ha.mbooking.utility.AesEncryptor;
import hk.org.ha.mbooking.utility.AppointmentInfo;
import hk.org.ha.mbooking.utility.HkidValidator;
import hk.org.ha.mbooking.utility.LabelledItem;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.common.MbNumberHistory;
import hk.org.ha.mbooking.utility.common.RetryManager;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one enquiry screen. When launched with appointmentreminder "Y", it also
 * reports the reminder back to the server on its own thread.
 */
public class mBookingPatientEnquiryActivity extends BaseActivity {

	/**
	 * Comes from the launching intent. "CHI" selects the Chinese locale in onCreate, and an "EN"
	 * value picks the English word order for the retry-limit message.
	 */
	private String language;
	private String deviceId = "";
	/**
	 * Replaced on every config fetch that reaches applyConfig. The enquiry encrypts the HKID and
	 * reference number with it, and the next screens receive it as "sk".
	 */
	private String sessionKey = "";
	private String enquiryPhone = "";
	/**
	 * First "|"-separated part of isUnderMaintenance. "Y" skips the enquiry request and shows the
	 * announcement instead.
	 */
	private String maintenanceFlag = "N";
	private String mobileAndroidVersion = "";
	private String systemAnnouncement = "";
	/**
	 * The "result" object of the last enquiry reply whose success was true. openResultScreen reads
	 * it only when returnCode is 0.
	 */
	private JSONObject resultJson = null;
	/**
	 * One instance for the life of the activity. Fields that a later enquiry does not set keep the
	 * values from an earlier one.
	 */
	private AppointmentInfo appointmentInfo = new AppointmentInfo();
	private AesEncryptor aesEncryptor = new AesEncryptor();
	private AesDecryptor aesDecryptor = new AesDecryptor();
	/**
	 * Built in onCreate from limits stored on the application, then updated in place by
	 * applyConfig.
	 */
	private RetryManager enquiryGuard;
	/**
	 * Stays -999 until requestEnquiry reads a return_code. openResultScreen treats any value other
	 * than 0 as an error and shows the number.
	 */
	private int returnCode = -999;

	/**
	 * Copied once in onCreate. It lets a U prefix take a second letter, goes into HKID validation,
	 * and is passed to the next screens.
	 */
	private boolean allowPseudoId;
	private String deviceToken = "";
	/**
	 * Set by fetchParams when the reply carries return code 2014, then shown in a dialog.
	 */
	private String serverMessage = "";

	/**
	 * Written by every buildHkid call. Null means the last HKID built passed validation.
	 */
	private String hkidError;
	private LocaleHelper localeHelper;

	private String appointmentReminder = ""; // Y or N

	private String bundlePromptEnabled = "";
	private String rebundlePromptEnabled = "";

	/**
	 * Overwritten only when the config has postAppActionBySpecialty, so an earlier value stays
	 * otherwise.
	 */
	private String postAppAction = "";

	/**
	 * The four entry fields are looked up in onCreate and are null before it runs.
	 */
	EditText referenceField = null;
	EditText hkidCharField = null;
	EditText hkidDigitField = null;
	EditText hkidCheckDigitField = null;

	private String appVersionName = "";
	/**
	 * return_code of the last GET_PARAM reply that was parsed. A call that fails before parsing
	 * leaves the old value, so callers test it only after fetchParams returns true.
	 */
	private int paramReturnCode;

	/**
	 * Decoded from encryptSuffixBase64 by applyConfig and empty until a config carries it. The
	 * first-submit task copies it to the application.
	 */
	private String encryptSuffix = "";

	/**
	 * Runs on the UI thread from the enquiry task's onPostExecute. HKID and REF_NO arrive already
	 * encrypted with the session key and are passed on in that form. COMPLETED goes to a result
	 * screen, CLOSED, OPEN and CANCELLED to the in-progress screen, and NOTFOUND, NOTMATCH and
	 * NOAPPT to a dialog. CONFIRM and both RESUBMIT forms go to the resubmission screen, and any
	 * other status does nothing.
	 */
	private void openResultScreen(String HKID, String REF_NO) {

		if (returnCode == 0) {

			String status = "";
			String isDeviceTokenUpdate = "N";
			Long enquirydtm = null;
			String submissiondtm = "";
			JSONArray patientAppointment = new JSONArray();

			// If any of these reads throws, status stays empty, so none of the status branches below
			// run after the error screen starts.
			try {
				status = resultJson.getString("status");
				// isDeviceTokenUpdate is required. enquirydtm and submissiondtm are optional and
				// stay null and "" when absent.
				isDeviceTokenUpdate = resultJson.getString("isDeviceTokenUpdate");
				if (resultJson.has("enquirydtm"))
					enquirydtm = resultJson.getLong("enquirydtm");
				if (resultJson.has("submissiondtm"))
					submissiondtm = resultJson.getString("submissiondtm");
			} catch (JSONException e) {

				Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
				intent.putExtra("errorCode", 6001);
				startActivity(intent);
			}

			if ("COMPLETED".equals(status)) {

				Intent intent = new Intent(getApplicationContext(), mBookingEnquiryResultMainActivity.class);

				try {

					// isNull is also true for a missing key, so a COMPLETED reply without
					// appointments still opens the single-result screen. appointmentInfo is not
					// filled in that case.
					if (!resultJson.isNull("appointment")) {
						patientAppointment = resultJson.getJSONArray("appointment");

						// More than one appointment sends the whole array as JSON text to the
						// multi-appointment screen. Otherwise the first element fills
						// appointmentInfo. An empty array makes get(0) throw, which leads to error
						// 6001.
						if (patientAppointment.length() > 1) {
							intent = new Intent(getApplicationContext(), mBookingEnquiryMultiAppointmentActivity.class);
						} else {
							intent = new Intent(getApplicationContext(), mBookingEnquiryResultMainActivity.class);

							JSONObject obj = (JSONObject) patientAppointment.get(0);

							appointmentInfo.setBookingId(obj.getString("referenceNo"));
							appointmentInfo.setPatientEngName(obj.getString("patientEngName"));
							appointmentInfo.setPatientChiName(obj.getString("patientChiName"));
							appointmentInfo.setDate(obj.getString("appointmentDate"));
							appointmentInfo.setTime(obj.getString("appointmentTime"));
							appointmentInfo.setLocationEng(obj.getString("locationEng"));
							appointmentInfo.setLocationChi(obj.getString("locationChi"));
							appointmentInfo.setLocationPhoneNo(obj.getString("locationPhoneNo"));
							appointmentInfo.setHkid(HKID);
							// Only "Y" counts as a future appointment. attendStatus is required,
							// and read, only for past ones.
							boolean isFutureAppointment = "Y".equals(obj.getString("isFutureAppointment"));
							appointmentInfo.setFutureAppointment(isFutureAppointment);

							if (!isFutureAppointment)
								appointmentInfo.setAttendStatus(obj.getString("attendStatus"));

							if (obj.has("isUpdated"))
								appointmentInfo.setIsUpdated(obj.getString("isUpdated"));
							else appointmentInfo.setIsUpdated("N");

							if (obj.has("eisSpecialty"))
								appointmentInfo.setEisSpecialty(obj.getString("eisSpecialty"));
							else appointmentInfo.setEisSpecialty("");

						}
					}
					intent.putExtra("language", language);
					// The two target screens read different types under this key: JSON text for
					// several appointments, the AppointmentInfo object otherwise.
					if (patientAppointment.length() > 1)
						intent.putExtra("patientAppointment", patientAppointment.toString());
					else intent.putExtra("patientAppointment", appointmentInfo);

					intent.putExtra("sk", sessionKey);
					intent.putExtra("enquiryPhone", enquiryPhone);

					intent.putExtra("allowPsuedoID", allowPseudoId);
					intent.putExtra("devicetoken", deviceToken);
					intent.putExtra("isDeviceTokenUpdate", isDeviceTokenUpdate);
					intent.putExtra("isBundlePromptEnabled", bundlePromptEnabled);
					intent.putExtra("isRebundlePromptEnabled", rebundlePromptEnabled);
					intent.putExtra("deviceid", deviceId);
					intent.putExtra("postAppActionBySpecialty", postAppAction);

					if (enquirydtm != null)
						intent.putExtra("enquirydtm", enquirydtm);
					intent.putExtra("hkid", HKID);

					// Both counters start at zero for a fresh result view.
					intent.putExtra("viewPopupCount", 0);

					intent.putExtra("bundleMessageCount", 0);

				} catch (JSONException e) {

					Intent errorIntent = new Intent(this, mBookingCustomExceptionActivity.class);
					errorIntent.putExtra("errorCode", 6001);
					startActivity(errorIntent);
					return;
				}

				// Reached only when no JSONException occurred. The error path returns first, so
				// only one screen opens.
				startActivity(intent);
			} else if ("CLOSED".equals(status) || "OPEN".equals(status) || "CANCELLED".equals(status)) {
                Intent intent = new Intent(getApplicationContext(), mBookingEnquiryInProgressMainActivity.class);

                intent.putExtra("status", status);
                intent.putExtra("language", language);
                intent.putExtra("sk", sessionKey);
                intent.putExtra("hkid", HKID);
                intent.putExtra("referenceNo", REF_NO);
                intent.putExtra("devicetoken", deviceToken);
                intent.putExtra("isDeviceTokenUpdate", isDeviceTokenUpdate);
                intent.putExtra("enquiryPhone", enquiryPhone);
                intent.putExtra("allowPsuedoID", allowPseudoId);

                // CLOSED and CANCELLED pass the reference decrypted with the session key and
                // encryptSuffix under "refNo". OPEN passes the submission time instead.
                if ("CLOSED".equals(status) || "CANCELLED".equals(status)) {
                    intent.putExtra("refNo", aesDecryptor.decryptWithKey(REF_NO, sessionKey, encryptSuffix));
                } else if ("OPEN".equals(status)) {
                    intent.putExtra("submissiondtm", submissiondtm);
                }

                startActivity(intent);
			} else if ("NOTFOUND".equals(status) || "NOTMATCH".equals(status)) {
				// NOTFOUND and NOTMATCH share one message, and the user stays on this screen.
				String msg = getString(R.string.enquiry_not_found_match);
				showMessageDialog(msg, getString(R.string.attend_ha_dialog_yes_btn));
			} else if ("NOAPPT".equals(status)) {
				// The decrypted reference sits between a prefix and a suffix string. It was
				// encrypted from "MB" plus the typed number in performEnquiry.
				String msg = getString(R.string.enquiry_no_appointment_prefix) + aesDecryptor.decryptWithKey(REF_NO, sessionKey, encryptSuffix) + getString(R.string.enquiry_no_appointment_suffix);
				showMessageDialog(msg, getString(R.string.attend_ha_dialog_yes_btn));
			} else if ("CONFIRM".equals(status) || "RESUBMIT".equals(status) || "CONFIRM_RESUBMIT".equals(status)) {

                // Camera and storage permissions are checked only for RESUBMIT and
                // CONFIRM_RESUBMIT, so CONFIRM goes straight on. When either permission is
                // missing, this method opens no screen and leaves the next step to
                // checkCameraPermission.
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        && ("RESUBMIT".equals(status) || "CONFIRM_RESUBMIT".equals(status))) {
                    checkCameraPermission("");
                } else {

                    Intent intent = new Intent(getApplicationContext(), mBookingEnquiryResubmitMainActivity.class);

                    try {

                        // The resubmission block is optional. When it is present, all six keys are
                        // required, and a missing one ends in error 6001.
                        if (!resultJson.isNull("resubmission")) {
                            JSONObject obj = resultJson.getJSONObject("resubmission");

                            intent.putExtra("idCard", obj.getString("idCard"));
                            intent.putExtra("addressProof", obj.getString("addressProof"));
                            intent.putExtra("referralLetter", obj.getString("referralLetter"));
                            intent.putExtra("letterType", obj.getString("letterType"));
                            intent.putExtra("lastSmsDate", obj.getString("lastSmsDate"));
                            intent.putExtra("remainDayMax", obj.getString("remainDayMax"));
                        }
                    } catch (JSONException e) {

                        Intent errorIntent = new Intent(this, mBookingCustomExceptionActivity.class);
                        errorIntent.putExtra("errorCode", 6001);
                        startActivity(errorIntent);
                        return;
                    }
                    intent.putExtra("sk", sessionKey);
                    intent.putExtra("language", language);
                    intent.putExtra("hkid", HKID);
                    intent.putExtra("referenceNo", REF_NO);
                    intent.putExtra("status", status);
                    intent.putExtra("enquiryPhone", enquiryPhone);
                    intent.putExtra("allowPsuedoID", allowPseudoId);
                    intent.putExtra("devicetoken", deviceToken);
                    intent.putExtra("isDeviceTokenUpdate", isDeviceTokenUpdate);
                    intent.putExtra("isBundlePromptEnabled", bundlePromptEnabled);
                    intent.putExtra("isRebundlePromptEnabled", rebundlePromptEnabled);

                    startActivity(intent);
                }
			}

		} else {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);

			intent.putExtra("errorMessage", getString(R.string.error_msg) + "(" + returnCode + ")");

			startActivity(intent);
		}

	}

	/**
	 * Runs on a thread of its own, started from onCreate.
	 * The reply is parsed only so that a malformed body ends up in the catch and is logged. Its
	 * values are discarded.
	 */
	private void sendReminderCallback(String remindId, String notificationId) {

        JSONObject param = new JSONObject();

		// The token comes from private preferences, not from the deviceToken field, and is "" when
		// never stored.
		SharedPreferences pref = getSharedPreferences("BOOKHA_ACCESS", MODE_PRIVATE);
		String bookhaToken = pref.getString("bookha_instant_token", "");

		try {
			param.put("deviceid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			param.put("version", ((mBookingMapping) getApplication()).getVersionName());
			param.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
			param.put("devicetoken", bookhaToken);
			param.put("devicetype", ((mBookingMapping) getApplication()).getPlatformName());

			param.put("remindid", remindId);
			param.put("notificationid", notificationId);
		} catch (JSONException e) {
			// After a JSONException the error screen starts, but the request below still goes out
			// with whatever keys were already put.
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
			startActivity(intent);
		}

		String input = param.toString();
		logEvent("i", "==== reminderCallback", input);

		HttpsRequester httpRequester = new HttpsRequester(mBookingPatientEnquiryActivity.this.getApplicationContext(), "S",
				"REMINDER_CALLBACK");

		HttpsURLConnection conn = httpRequester.openConnectionByPath(((mBookingMapping) getApplication()).getSessionTimeoutMillis(), input);

		try {

			// A non-200 reply is only logged, and nothing is shown to the user.
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {

				InputStream is = conn.getInputStream();

				if (is != null) {
					String result = httpRequester.readStream(is);

					logEvent("i", "===Output json===", result);

					JSONObject jObject = new JSONObject(result);

					jObject.getBoolean("success");

					jObject.getInt("return_code");

				}
			} else {
				logEvent("e", "===ERROR===", String.valueOf(conn.getResponseCode()) + " - " + conn.getResponseMessage());

			}

		} catch (IOException ex) {
			logEvent("e", "====IO Exception === ", ex.getMessage());
		} catch (Exception ex) {
			logEvent("e", "====Exception ===== ", ex.getMessage());
		}

	}

	/**
	 * Language comes from the application, where onCreate stored it. CLEAR_TOP brings back an
	 * existing main screen and drops the screens above it, and finish closes this one in every
	 * case.
	 */
	private void returnToMain() {
		Intent i = new Intent(this, mBookingEnquiryMainActivity.class);

		i.putExtra("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
		i.putExtra("devicetoken", deviceToken);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	private void performEnquiry() {

		// The task's fields are set on the UI thread when performEnquiry is called. They capture
		// the typed reference, the built HKID and the application's encrypt suffix at that moment.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			String referenceNumber = referenceField.getText().toString();

			// Built when the task object is created, before onPreExecute runs. buildHkid also
			// sets hkidError as a side effect, and validationError reads it, so this must stay
			// ahead of the validation call.
			String HKID = buildHkid(hkidCharField.getText().toString(), hkidDigitField.getText().toString(), hkidCheckDigitField.getText().toString());

			int resultCode = -999;
			boolean success = false;

			boolean passLimit = false;
			// Read here, so the suffix must already be on the application. The submit handler
			// makes sure of that before the first call.
			String suffix = ((mBookingMapping) getApplication()).getEncryptSuffix();


			/* <editor-fold defaultstate="collapsed" desc=" override"> */
			@Override
			protected void onPreExecute() {

				// The progress mask shows before validation. An early return leaves passLimit
				// false, and onPostExecute still dismisses the mask.
				showProgress(getString(R.string.mask_processing));

				String alertMessage = validationError(referenceNumber, HKID);

				if (!"".equals(alertMessage)) {
					showMessageDialog(alertMessage, getString(R.string.referral_alert_postive_button));
					return;
				}

				// If encryption throws, hkidEncrypted stays "", so all such attempts share one
				// retry key.
				String hkidEncrypted = "";
				try {
					hkidEncrypted = aesEncryptor.encrypt(HKID, suffix).trim();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

                // The network check comes before the guard, so a tap with no connection is not
                // recorded as an attempt.
                if (isNetworkAvailable()) {

                    // Attempts are counted per HKID encrypted with the application suffix only,
                    // not per reference number or session key.
                    if (enquiryGuard.canRetry(hkidEncrypted)) {

                        passLimit = true;

                        Calendar cal = new GregorianCalendar();

                        LabelledItem item = new LabelledItem();
                        // Each recorded attempt stores the current time in milliseconds as the
                        // item code, the encrypted HKID as the label and "enq" as the value.
                        item.setItemCode(Long.toString(cal.getTimeInMillis()));
                        item.setItemLabel(hkidEncrypted);
                        item.setItemValue("enq");
                        enquiryGuard.addRetry(item);
                    } else {

                        // getMaxEnquiryRetry holds maxEnquiryRetry and getEnquiryProtectionPeriod holds the
                        // enquiry protection period, as set in applyConfig. English puts the count
                        // before the period. The other branch reverses the order and adds no
                        // spaces, to follow that language's word order.
                        if (language.toUpperCase().equals("EN")) {
                            alertMessage = getString(R.string.enquiry_limit_message_prefix_0)
                                    + " "
                                    + ((mBookingMapping) getApplication()).getMaxEnquiryRetry()
                                    + " "
                                    + getString(R.string.enquiry_limit_message_prefix)
                                    + " "
                                    + ((mBookingMapping) getApplication()).getEnquiryProtectionPeriod()
                                    + " "
                                    + getString(R.string.enquiry_limit_message_suffix);
                        } else {
                            alertMessage = getString(R.string.enquiry_limit_message_prefix_0)
                                    + ((mBookingMapping) getApplication()).getEnquiryProtectionPeriod()
                                    + getString(R.string.enquiry_limit_message_prefix)
                                    + ((mBookingMapping) getApplication()).getMaxEnquiryRetry()
                                    + getString(R.string.enquiry_limit_message_suffix);
                        }

                        showMessageDialog(alertMessage, getString(R.string.referral_alert_postive_button));
                    }
                } else {
                    showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
                }

			}

			@Override
			protected Void doInBackground(Void... params) {

				// passLimit is false when validation, the network check or the retry limit stopped
				// the task in onPreExecute, so nothing is sent.
				if (!passLimit)
					return null;

				if (isNetworkAvailable()) {
					// The config is fetched again on every enquiry, so the request uses a fresh
					// session key, maintenance flag and version. When fetchParams fails with
					// another code, resultCode stays -999 and onPostExecute adds nothing to any
					// error screen fetchParams opened.
					if (fetchParams() && paramReturnCode == 0) { // Get API version and desc

						resultCode = 0;

						// Both inputs are replaced with session-key ciphertexts. The reference
						// gets an "MB" prefix first, so a typed "1234567" is encrypted as
						// "MB1234567". onPostExecute passes these encrypted values on.
						HKID = aesEncryptor.encryptWithKey(HKID, sessionKey, suffix);
						referenceNumber = aesEncryptor.encryptWithKey("MB" + referenceNumber, sessionKey, suffix);

						// During maintenance resultCode is still 0, but no request is sent and
						// success stays false.
						if (!"Y".equals(maintenanceFlag))
							success = requestEnquiry(referenceNumber, HKID);
					} else if (fetchParams() && paramReturnCode == 2014) {

						resultCode = 2014;
					}
				} else {
					resultCode = 100;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				// Dismissed before the passLimit test, so the mask from onPreExecute always
				// clears.
				dismissProgress();
				if (!passLimit)
					return;

				if (resultCode == 0) {
					// The version check runs before the maintenance check, so an outdated app
					// shows the upgrade dialog even during maintenance.
					if (!isVersionAtMost(mobileAndroidVersion, ((mBookingMapping) getApplication()).getVersionName())) {
						showUpgradeDialog();
					} else {
						if (!"Y".equals(maintenanceFlag)) {
							// When success is false, requestEnquiry has already opened an error
							// screen, so nothing more happens here.
							if (success)
								openResultScreen(HKID, referenceNumber);
						} else {
							// An announcement that applyConfig trimmed to empty falls back to the
							// built-in maintenance text.
							if ("".equals(systemAnnouncement)) {
								systemAnnouncement = getString(R.string.maintenance_msg);
							}
							showMessageDialog(systemAnnouncement, getString(R.string.maintenance_app_yes_btn));
						}
					}
				} else if (resultCode == 2014) {

					showMessageDialog(serverMessage, getString(R.string.maintenance_app_yes_btn));
				} else if (resultCode == 100) {
					showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
				}

			}
			/* </editor-fold> */

		};

		task.execute((Void[]) null);

	}

	/**
	 * Joins the three parts into one string and, as a side effect, validates them into hkidError.
	 * A single prefix letter is padded with a leading space, so "A", "123456", "7" gives "
	 * A1234567", and the validator sees the padded prefix. With all three fields empty the result
	 * is "", which validationError reports as a missing HKID.
	 */
	public String buildHkid(String char1, String digits, String check) {

		StringBuilder hkid = new StringBuilder();
		HkidValidator hkidValidator = new HkidValidator();

		if (char1.length() == 1) {
			char1 = " " + char1;
		}

		hkid.append(char1);
		hkid.append(digits);
		hkid.append(check);

        hkidError = hkidValidator.validateHkid(char1, digits, check, allowPseudoId, ((mBookingMapping) getApplication()).getSpecialHkidList());

		return hkid.toString();

	}

	/* <editor-fold defaultstate="collapsed" desc=" apply the config from server"> */
	public void applyConfig(JSONObject result) {
		// Called from fetchParams on the background thread with the "result" object of a reply
		// that succeeded with code 0. Keys are read in order. A JSONException opens error 6001 and
		// stops at the failing key, so fields set before it hold new values and those after keep
		// old ones.
		try {

			sessionKey = result.getString("key");
			enquiryPhone = result.getString("mobileEnquiryPhoneNo");

			bundlePromptEnabled = result.getString("isBundlePromptEnabled");
			rebundlePromptEnabled = result.getString("isRebundlePromptEnabled");

			String customPhoneManufacturer = result.getString("customPhoneManufacturer");
			// The match decides whether the application turns on its custom camera.
			boolean isCustomPhoneMatched = matchesDevice(Build.MANUFACTURER, Build.MODEL, customPhoneManufacturer);

			((mBookingMapping) getApplication()).setCustomCameraEnabled(isCustomPhoneMatched);

			boolean isChinese = "CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage());
			// A missing isAllowPseudoHKID counts as not allowed.
			boolean isAllowPseudoHkid = result.has("isAllowPseudoHKID") ? "Y".equals(result.getString("isAllowPseudoHKID")) : false;

			String isUnderMaintenance = result.getString("isUnderMaintenance");
			// The value holds a flag and an optional list separated by "|". "N|abc" gives flag "N"
			// and list "abc". A plain "Y" gives flag "Y" and an empty list. The list is stored
			// only when pseudo HKIDs are allowed.
			String[] maintParam = isUnderMaintenance.split("\\|");

			// allowPseudoId is read from the application only in onCreate, so the pseudo HKID setting made
			// here affects this screen's validation only the next time the activity is created.
			if (isAllowPseudoHkid) {
				if (maintParam.length > 1) {
					((mBookingMapping) getApplication()).setSpecialHkidList(maintParam[1]);
				} else {
					((mBookingMapping) getApplication()).setSpecialHkidList("");
				}
				((mBookingMapping) getApplication()).setPseudoIdAllowed(true);
			} else {
				((mBookingMapping) getApplication()).setSpecialHkidList("");
				((mBookingMapping) getApplication()).setPseudoIdAllowed(false);
			}

			maintenanceFlag = maintParam[0];

			mobileAndroidVersion = result.getString("mobileAndroidVersion");
			// The announcement is chosen by the language stored on the application. It is trimmed,
			// so whitespace alone counts as empty for the fallback in onPostExecute.
			systemAnnouncement = result.getString(isChinese ? "systemAnnouncementsChi" : "systemAnnouncementsEng");
			systemAnnouncement = systemAnnouncement.trim();

			int enquiryProtectionPeriod = ((mBookingMapping) getApplication()).getEnquiryProtectionPeriod();
			int maxEnquiryRetry = ((mBookingMapping) getApplication()).getMaxEnquiryRetry();

			int submissionProtectionPeriod = ((mBookingMapping) getApplication()).getSubmissionProtectionPeriod();
			int maxSubmissionRetry = ((mBookingMapping) getApplication()).getMaxSubmissionRetry();

			// The values read from the application above are replaced right away. These four keys
			// are required, and getInt throws if one is missing. Each value is saved on the
			// application so the next RetryManager built in onCreate starts with it, and it is
			// also pushed into the current guard. The mapping is: enquiry period to enqWindow,
			// maxEnquiryRetry to enqMax, submission period to subWindow, and maxSubmissionRetry
			// to subMax.
			enquiryProtectionPeriod = result.getInt("resetEnquiryProtectionPeriod");
            ((mBookingMapping) getApplication()).setEnquiryProtectionPeriod(enquiryProtectionPeriod);
			enquiryGuard.setEnqWindow(enquiryProtectionPeriod);

			maxEnquiryRetry = result.getInt("maxEnquiryRetry");
            ((mBookingMapping) getApplication()).setMaxEnquiryRetry(maxEnquiryRetry);
			enquiryGuard.setEnqMax(maxEnquiryRetry);

			submissionProtectionPeriod = result.getInt("resetSubmissionProtectionPeriod");
            ((mBookingMapping) getApplication()).setSubmissionProtectionPeriod(submissionProtectionPeriod);
			enquiryGuard.setSubWindow(submissionProtectionPeriod);

			maxSubmissionRetry = result.getInt("maxSubmissionRetry");
            ((mBookingMapping) getApplication()).setMaxSubmissionRetry(maxSubmissionRetry);
			enquiryGuard.setSubMax(maxSubmissionRetry);

			if (result.has("postAppActionBySpecialty"))
				postAppAction = result.getString("postAppActionBySpecialty");

			// Without this key, encryptSuffix keeps its previous value, which may be "". The first
			// submit then reports code 5001. The decoded bytes become a String in the platform
			// default charset.
			if (result.has("encryptSuffixBase64")) {
				String encryptSuffixBase64 = result.getString("encryptSuffixBase64");
				encryptSuffix = new String(Base64.decode(encryptSuffixBase64, Base64.DEFAULT));
			}

			// The value is parsed with Integer.parseInt. A non-numeric value throws
			// NumberFormatException, which this JSONException catch does not take, so it reaches
			// the general catch in fetchParams.
			String ereferralExpiryPeriod = result.getString("ereferralExpiryPeriod");
            ((mBookingMapping) getApplication()).setEreferralExpiryPeriod(Integer.parseInt(ereferralExpiryPeriod));

			String applicationProcessPeriod = result.getString("applicationProcessPeriod");
            ((mBookingMapping) getApplication()).setProcessStartPeriod(applicationProcessPeriod);

		} catch (JSONException e) {

			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
			startActivity(intent);

		}
	}

	/* </editor-fold> */

	public boolean requestEnquiry(String referenceNumber, String HKID) {

		// Runs on the background thread with the HKID and reference already encrypted. It returns
		// the reply's success flag, and on true it leaves resultJson and returnCode for
		// openResultScreen. Each failure opens the error screen here: success false with the
		// server's code, HTTP 504 or another non-200 status with 9001 and a message, IOException
		// with 9002, and any other exception with no code.
		boolean result = false;

        JSONObject param = new JSONObject();

		try {

			// deviceId is the ANDROID_ID read in onCreate, and key is the session key from the
			// latest config.
			param.put("deviceid", deviceId);
			param.put("key", sessionKey);
			param.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
			param.put("hkid", HKID);
			param.put("refno", referenceNumber);

			param.put("version", ((mBookingMapping) getApplication()).getVersionName());
			param.put("devicetoken", deviceToken);
			param.put("devicetype", ((mBookingMapping) getApplication()).getPlatformName());

		} catch (JSONException e) {

			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
			startActivity(intent);
		}

		String input = param.toString();
		logEvent("i", "===Input json===", input);

		HttpsRequester httpRequester = new HttpsRequester(mBookingPatientEnquiryActivity.this.getApplicationContext(), "S", "ENQUIRY");

		HttpsURLConnection conn = httpRequester.openConnection(((mBookingMapping) getApplication()).getSessionTimeoutMillis(), input);

		try {

			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {

				InputStream is = conn.getInputStream();

				// A null stream leaves result false without opening any error screen.
				if (is != null) {
					String bResult = httpRequester.readStream(is);

					logEvent("i", "===Output json===", bResult);

					JSONObject jObject = new JSONObject(bResult);

					result = jObject.getBoolean("success");

					returnCode = jObject.getInt("return_code");

					if (result) {
						resultJson = jObject.getJSONObject("result");
					} else {

						Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
						intent.putExtra("errorCode", returnCode);
						startActivity(intent);
					}

				}
			} else if (conn.getResponseCode() == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT) {
				Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
				intent.putExtra("errorCode", 9001);
				intent.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
				intent.putExtra("errorCode", 9001);
				intent.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
				startActivity(intent);
			}

		} catch (java.io.IOException ex) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 9002);
			startActivity(intent);
		} catch (Exception ex) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			startActivity(intent);
		}

		return result;
	}

	/**
	 * Returns "" when both inputs pass and a localized message otherwise, which onPreExecute
	 * shows. It depends on hkidError having been set by buildHkid for this same HKID.
	 */
	public String validationError(String referenceNo, String HKID) {

		String alertMessage = "";

		HkidValidator hkidValidator = new HkidValidator();

		// An empty reference number is reported ahead of an empty HKID. The reference number is
		// checked first with passesLuhnCheck. The HKID then passes only when buildHkid left
		// hkidError null.
		if ("".equals(referenceNo) || "".equals(HKID)) {

			int message = ("".equals(referenceNo)) ? R.string.ref_number_missing : R.string.hkid_missing;
			alertMessage = getString(message);
		} else {

			if (hkidValidator.passesLuhnCheck(referenceNo)) {

				if (hkidError == null) {
					return alertMessage;
				}
				alertMessage = getString(R.string.hkid_incorrect);
			} else {
				alertMessage = getString(R.string.ref_number_incorrect);
			}

		}

		return alertMessage;
	}

	/**
	 * Checks whether this device appears in the server's customPhoneManufacturer text. The text is
	 * read either as one entry or as comma-separated entries, each a manufacturer optionally
	 * followed by a space and a model.
	 */
	public boolean matchesDevice(String manufacturer, String model, String rawParam) {

		boolean isMatched = true;

		// A blank list matches no device.
		if ("".equals(rawParam.trim())) {
			isMatched = false;
			return isMatched;
		}

		rawParam = rawParam.toUpperCase();
		manufacturer = manufacturer.toUpperCase();
		model = model.toUpperCase();

		// Matching ignores case. An entry matches when it contains the device manufacturer. The
		// model is compared only with the second space-separated token of the entry, so a model
		// name that contains a space can never match. Entries are trimmed, so in "SAMSUNG, LG G6"
		// the second entry splits into "LG", "G6".
		if (rawParam.contains(",")) {

			String[] params = rawParam.split(",");

			for (int i = 0; i < params.length; i++) {

				// The entry is tested untrimmed with contains, so this is a substring match:
				// manufacturer "LG" matches any entry containing those letters. A bare
				// manufacturer entry accepts every model, and an entry with two spaces before the
				// model yields an empty token that never matches.
				if (params[i].contains(manufacturer)) {

					String[] phones = params[i].trim().split(" ");

					if (phones.length <= 1 || model.equals(phones[1]))
						return isMatched;

				}

			}

			isMatched = false;
		} else {
			rawParam = rawParam.toUpperCase();

			// "ALL" is special only in the single-entry form and is an ordinary entry in a comma
			// list. For example, "samsung sm-g930f" on a SAMSUNG device with model SM-G930F is
			// uppercased, contains SAMSUNG, has second token SM-G930F equal to the model, and
			// matches.
			if ("ALL".equals(rawParam)) {
				isMatched = true;
			} else if (rawParam.contains(manufacturer)) {

				String[] phones = rawParam.split(" ");

				if (phones.length > 1) {
					if (model.equals(phones[1])) {
						isMatched = true;
					} else {
						isMatched = false;
					}
				} else {
					isMatched = true;
				}
			} else {
				isMatched = false;
			}
		}

		return isMatched;
	}

	/**
	 * Sends the device id, language, version and device token to GET_PARAM and returns the reply's
	 * success flag. Success with code 0 passes the config to applyConfig, and code 2014 keeps the
	 * message. Transport failures open the same error screens as in requestEnquiry.
	 */
	public boolean fetchParams() {

		boolean result = false;

        JSONObject param = new JSONObject();

		try {

			param.put("deviceid", deviceId);
			param.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
			param.put("version", ((mBookingMapping) getApplication()).getVersionName());
			param.put("devicetoken", deviceToken);

		} catch (JSONException e) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
			startActivity(intent);
		}

		String input = param.toString();
		logEvent("i", "===Input json===", input);

		HttpsRequester httpRequester = new HttpsRequester(mBookingPatientEnquiryActivity.this.getApplicationContext(), "S", "GET_PARAM");

		HttpsURLConnection conn = httpRequester.openConnectionByPath(((mBookingMapping) getApplication()).getSessionTimeoutMillis(), input);

		try {

			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {

				InputStream is = conn.getInputStream();

				if (is != null) {
					String bResult = httpRequester.readStream(is);

					logEvent("i", "===Output json===", bResult);

					JSONObject jObject = new JSONObject(bResult);

					// The return code is stored before success is read, and callers test both the
					// boolean result and paramReturnCode. With code 2014, "result" is a message
					// string that is later shown to the user.
					paramReturnCode = jObject.getInt("return_code");

					result = jObject.getBoolean("success");

					// A true success with any other code returns true without applying anything,
					// and callers then match neither 0 nor 2014.
					if (result && paramReturnCode == 0) {
						applyConfig(jObject.getJSONObject("result"));
					} else if (result && paramReturnCode == 2014) {
						serverMessage = jObject.getString("result");
					}

				}
			} else if (conn.getResponseCode() == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT) {
				Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
				intent.putExtra("errorCode", 9001);
				intent.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
				intent.putExtra("errorCode", 9001);
				intent.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
				startActivity(intent);
			}

		} catch (java.io.IOException ex) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 9002);
			startActivity(intent);
		} catch (Exception ex) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			startActivity(intent);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		// Back always rebuilds the main screen through returnToMain instead of only closing this
		// one.
		returnToMain();
		return;
	}

	/* <editor-fold defaultstate="collapsed" desc="oncreate"> */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// getExtras returns null when the intent carries no extras, and the next line would then
		// throw.
		final Bundle b = getIntent().getExtras();

		language = b.getString("language");
		deviceToken = b.getString("devicetoken");
		// A missing appointmentreminder counts as "N".
		appointmentReminder = b.getString("appointmentreminder") == null ? "N" : b.getString("appointmentreminder");

		allowPseudoId = ((mBookingMapping) getApplication()).isPseudoIdAllowed();

		localeHelper = new LocaleHelper(getApplicationContext());
		// "CHI" selects the default locale, and any other value, null included, selects English.
		// The resulting language is stored on the application for later requests.
		localeHelper.setLanguage("CHI".equals(language) ? "default" : "en");
        ((mBookingMapping) getApplication()).setDefaultLanguage(localeHelper.getLanguage());

		// The guard starts with the limits a previous applyConfig saved on the application.
		enquiryGuard = new RetryManager(this, ((mBookingMapping) getApplication()).getEnquiryProtectionPeriod(),
                ((mBookingMapping) getApplication()).getMaxEnquiryRetry(),
                ((mBookingMapping) getApplication()).getSubmissionProtectionPeriod(),
                ((mBookingMapping) getApplication()).getMaxSubmissionRetry());

		getSupportActionBar().setTitle(getResources().getString(R.string.enquiry_title1));

		setContentView(R.layout.activity_m_booking_enquiry_layout);

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			// Permits network calls on the UI thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		try {
			// The version name is sent as "version" in every request and compared
			// against the server's mobileAndroidVersion.
			appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// The version name is stored only when non-empty. A lookup failure opens the error
			// screen, but onCreate carries on.
			if (!"".equals(appVersionName)) {
                ((mBookingMapping) getApplication()).setVersionName(appVersionName);
			}
		} catch (PackageManager.NameNotFoundException e) {

			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorMessage", e.toString());
			startActivity(intent);
		}

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		final boolean isChinese = "CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage());

		final Spinner numberHistory = (Spinner) findViewById(R.id.spnReference);

		referenceField = (EditText) findViewById(R.id.etReferenceNumber);
		// Long press and text selection are turned off on each entry field, which keeps the copy
		// and paste menu from opening on them.
		referenceField.setLongClickable(false);
		referenceField.setTextIsSelectable(false);

		hkidCharField = (EditText) findViewById(R.id.etHkidCharText);
		hkidCharField.setLongClickable(false);
		hkidCharField.setTextIsSelectable(false);

		hkidDigitField = (EditText) findViewById(R.id.etHkidDigitText);
		hkidDigitField.setLongClickable(false);
		hkidDigitField.setTextIsSelectable(false);

		hkidCheckDigitField = (EditText) findViewById(R.id.etHkidCheckDigitText);
		hkidCheckDigitField.setLongClickable(false);
		hkidCheckDigitField.setTextIsSelectable(false);

		ImageButton submit = (ImageButton) findViewById(R.id.ibtnEnquirySubmit);

		referenceField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Any change that leaves seven characters, deleting back to seven included, moves
				// focus to the prefix field.
				if (s.length() == 7) {

					hkidCharField.setFocusable(true);
					hkidCharField.setFocusableInTouchMode(true);

					hkidCharField.requestFocus();
				}
			}
		});

		referenceField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch listener makes its field focusable again and returns false, so normal
				// touch handling still places the cursor.
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});

		hkidCharField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String str = s.toString();

				// setText runs this watcher again, but the text is then already upper case, so it
				// stops after one pass. The cursor moves to the end.
				if (!str.equals(str.toUpperCase())) {
					str = str.toUpperCase();
					hkidCharField.setText(str);
					hkidCharField.setSelection(hkidCharField.getText().length());
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// "A" moves on to the digits. "W" or "X" waits for a second letter, and "U" waits
				// only when pseudo IDs are allowed. Any two characters move on, and an empty or
				// longer entry stays put.
				if (s.length() == 1) {

					String char1Value = s.toString().toUpperCase();

					// W and X prefixes take a second letter; U does so only when pseudo IDs are allowed
					if ("W".equals(char1Value) || "X".equals(char1Value))
						return;

					if ("U".equals(char1Value) && allowPseudoId)
						return;

				} else if (s.length() != 2) {
					return;
				}

				hkidDigitField.setFocusable(true);
				hkidDigitField.setFocusableInTouchMode(true);

				hkidDigitField.requestFocus();

			}
		});

		hkidCharField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});

		hkidDigitField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Six digits move focus to the check digit field.
				if (s.length() == 6) {

					hkidCheckDigitField.setFocusable(true);
					hkidCheckDigitField.setFocusableInTouchMode(true);

					hkidCheckDigitField.requestFocus();
				}

			}
		});

		hkidDigitField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});

		hkidCheckDigitField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				String str = s.toString();

				if (!str.equals(str.toUpperCase())) {
					str = str.toUpperCase();
					hkidCheckDigitField.setText(str);
					hkidCheckDigitField.setSelection(hkidCheckDigitField.getText().length());
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// One check character completes the HKID, so the keyboard is hidden and focus does
				// not move on.
				if (s.length() == 1) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(hkidCheckDigitField.getWindowToken(), 0);
				}
			}
		});

		hkidCheckDigitField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});

		// Each stored entry is read as "number|code". An entry without "|" makes substring throw.
		// The label becomes "number (hospital name)", with the name in the screen's language.
		MbNumberHistory hist = new MbNumberHistory(this);
		ArrayList<String> nums = hist.getNumbers();

		if (nums != null && nums.size() > 0) {

			List<String> pairs = new ArrayList<String>();

			for (int i = 0; i < nums.size(); i++) {

				String mbNumber = nums.get(i).substring(0, nums.get(i).indexOf("|"));
				String code = nums.get(i).substring(nums.get(i).indexOf("|") + 1);

				String hospitalName = isChinese ? ((mBookingMapping) getApplication()).getChineseNameFromCode(code) : ((mBookingMapping) getApplication()).getEnglishNameFromCode(code);

				pairs.add(mbNumber.trim() + " (" + hospitalName.trim() + ")");
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pairs);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			// A blank first item means position 0 clears the reference field. The Spinner also
			// reports its first selection when laid out, which clears the field at start.
			adapter.insert("", 0);
			
			numberHistory.setAdapter(adapter);
		}

		numberHistory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {

				if (position != 0) {
					// Takes characters 2 to 8 of the label, so "MB1234567 (Name)" yields
					// "1234567", which fits the seven-character reference field.
					String code = numberHistory.getSelectedItem().toString().substring(2, 9);
					referenceField.setText(code);
				} else {
					referenceField.setText("");
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The encrypt suffix is empty until a config fetch has stored it, so the
				// first submit fetches the config before the enquiry. Later submits go straight to
				// the enquiry, which still fetches the config again for a fresh session key.
				if (((mBookingMapping) getApplication()).getEncryptSuffix().equals("")) {

					AsyncTask<Void, Void, Void> fetchConfigTask = new AsyncTask<Void, Void, Void>() {

						// Stays -999 when fetchParams fails with another code, and onPostExecute
						// then shows nothing beyond any error screen already opened.
						int resultCode = -999;

						/* <editor-fold defaultstate="collapsed" desc=" override"> */
						@Override
						protected void onPreExecute() {
							showProgress(getString(R.string.mask_processing));
						}

						@Override
						protected Void doInBackground(Void... params) {

							if (isNetworkAvailable()) {
								if (fetchParams() && paramReturnCode == 0) {
									resultCode = 0;

									// The submit path needs encryptSuffix before any enquiry,
									// because it becomes the stored suffix that performEnquiry
									// passes to the cipher. If the config has no suffix, code 5001
									// stops the enquiry.
									if(!"".equals(encryptSuffix)) {
                                        ((mBookingMapping) getApplication()).setEncryptSuffix(encryptSuffix);
										return null;
									} else {
										resultCode = 5001; // Invalid config
									}

								} else if (fetchParams() && paramReturnCode == 2014) {
									resultCode = 2014;
								}
							} else {
								resultCode = 100;
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {

							dismissProgress();

							if (resultCode == 0) {
								// The enquiry task refetches the config itself before sending.
								performEnquiry();
							} else if (resultCode == 2014) {
								showMessageDialog(serverMessage, getString(R.string.maintenance_app_yes_btn));
							} else if (resultCode == 100) {
								showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
							} else if (resultCode == 5001) {
								// Code 5001 shows the error title string as the dialog message.
								showMessageDialog(getString(R.string.error_msg_title), getString(R.string.button_confirm));
							}

						}
						/* </editor-fold> */

					};

					fetchConfigTask.execute((Void[]) null);

				} else
					performEnquiry();
			}
		});

		// Runs only when the launching intent has appointmentreminder "Y". remindId and
		// notificationId come from the same extras.
		if ("Y".equals(appointmentReminder)) {
			// Off the UI thread; nothing waits for the reply
			new Thread(() -> sendReminderCallback(b.getString("remindId"), b.getString("notificationId"))).start();
		}

        setActionBarColor(getSupportActionBar(), 2);

	}
	/* </editor-fold> */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, the up arrow included, returns to the main enquiry screen.
		returnToMain();
		return true;
	}

}
