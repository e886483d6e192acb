/*
 * Shows a patient the result of a booking resubmission check and lets them continue, call the
 * enquiry line, cancel the request or leave. onCreate reads the session, reference and
 * per-document status codes from the launching Intent. It picks one of two layouts by the status
 * extra and marks which documents must be sent again. The Next button, the clickable remark and
 * the contact dialog share the contactConfirmed flag, so a CONFIRM_RESUBMIT user must pass the
 * contact dialog before openNextPage forwards the extras. Cancelling and push-token updates run as
 * AsyncTasks whose background step builds a JSON payload from the same fields and posts it through
 * HttpsRequester.
 */
package hk.org.ha.mbooking.enquiry.application.resubmission;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.mBookingCancelAppointmentActivity;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.mBookingMainActivity;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mBookingEnquiryResubmitMainActivity extends BaseActivity {

	/**
	 * Values copied from the launching Intent's extras in onCreate. idCard, address and referral
	 * hold only the first element of their JSON array extras, and stay null when that extra is
	 * absent.
	 */
	private String sessionKey, language, hkid, referenceNo, status, idCard, address, referral, letterType, enquiryPhone;
	/**
	 * Parsed JSON array extras from which the three document status codes are taken; only index 0
	 * is read.
	 */
	private JSONArray idCardArray, addressProofArray, referralLetterArray;
	/**
	 * Filled from Settings.Secure.ANDROID_ID in onCreate before any token request is started, and
	 * sent as deviceid in both request payloads.
	 */
	private String deviceId = "";
	private String deviceToken = "";
	/**
	 * Token-binding state from the extras. "N" skips the token step in onCreate, and "U" and "Y"
	 * select the bind or rebind wording of the reminder dialog. Any other value, null included,
	 * leads to a silent update.
	 */
	private String isDeviceTokenUpdate = "";
	/**
	 * Must be exactly "Y" for the reminder dialog to appear for the matching "U" or "Y" token
	 * state; otherwise the token is updated without asking.
	 */
	private String isBundlePromptEnabled = "";
	private String isRebundlePromptEnabled = "";
	/**
	 * Replaced in onCreate by its first 10 characters or by a resource default before it is shown
	 * in the header.
	 */
	private String lastSmsDate = "";
	/**
	 * Defaults to "14" in onCreate when the extra is absent.
	 */
	private String remainDayMax = "";

	/**
	 * contactConfirmed becomes true only when the user picks the call option in the contact
	 * dialog. It then lets a CONFIRM_RESUBMIT user past the Next button to openNextPage.
	 */
	private boolean allowPseudoId, contactConfirmed = false;
	private LocaleHelper localeHelper;

	/* Update push token to back-end */
	public JSONObject updateToken(final String[] params) {
		// Create connectivity helper
		HttpsRequester connectivityHelper = new HttpsRequester(this.getApplicationContext(), "S", "UPDATE_TOKEN");

		// The payload has the same fields as cancelAppointment plus tokenupdate. That field
		// carries params[0]: the "Y" or "N" choice from the reminder dialog, or the automatic "Y"
		// from onCreate.
		JSONObject json = new JSONObject();

		try {
			json.put("deviceid", this.deviceId);
			json.put("key", this.sessionKey);
			json.put("version", ((mBookingMapping)this.getApplication()).getVersionName());
			json.put("language", ((mBookingMapping)this.getApplication()).getDefaultLanguage());
			json.put("hkid", this.hkid);
			json.put("refno", referenceNo);
			json.put("devicetoken", this.deviceToken);
			json.put("devicetype", mBookingMapping.getPlatformName());
			json.put("tokenupdate", params[0]);
		} catch (JSONException e) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
			startActivity(intent);
		}

		String jsonInputString = json.toString();
		logEvent("i", "===Input json===", jsonInputString);

		// input parameter send to the connectivity helper
		HttpsURLConnection httpsConnection = connectivityHelper.openConnection(((mBookingMapping)this.getApplication()).getSessionTimeoutMillis(), jsonInputString);

		// Read the HTTPS response
		try {
			// Unlike cancelAppointment, a failed token update is only logged and returns null. No
			// error screen is shown, so the user stays on this page.
			if (httpsConnection.getResponseCode() != 200) {
				logEvent("e", "===ERROR===", Integer.toString(httpsConnection.getResponseCode()) + " - " + httpsConnection.getResponseMessage());
			} else {
				InputStream in = httpsConnection.getInputStream();

				// The response body is parsed into a new JSONObject that replaces the request
				// payload. A body that is not valid JSON falls to the generic catch and yields
				// null.
				if (in != null) {
					String jsonOutputString = connectivityHelper.readStream(in);
					logEvent("i", "===Output json===", jsonOutputString);
					json = new JSONObject(jsonOutputString);

					return json;
				}
			}
		} catch (IOException e) {
			logEvent("e", "====IO Exception === ", e.getMessage());
		} catch (Exception e) {
			logEvent("e", "====Exception ===== ", e.getMessage());
		}

		return null;
	}

/* Contact us dialog */
	public void showContactUsDialog(final String action) {
		// The call label sits in the negative slot and the decline label in the positive slot, as
		// in the other dialogs here. The onShow listener sets both buttons and the message to
		// 18sp, because the buttons only exist once the dialog is shown.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getString(R.string.enquiry_resubmit_contact_us));
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.enquiry_resubmit_contact_us_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Set before dialing, so that pressing Next again goes straight to openNextPage
				// for CONFIRM_RESUBMIT.
				contactConfirmed = true;
				handleContactChoice(enquiryPhone, action);
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enquiry_resubmit_contact_us_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Declining the call offers to leave the resubmission instead of just closing the
				// dialog.
				showResubmitExitDialog();
			}
		});
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				Button bn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				bn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
		});
		alertDialog.show();
	}

	public void handleContactChoice(String phone, String action) {
		// CONFIRM has no next page, so this screen finishes and the main screen is brought forward
		// with CLEAR_TOP, which removes activities above it. The dialer is then opened for every
		// action.
		if ("CONFIRM".equals(action)) {
			this.finish();
			Intent intent = new Intent(getApplicationContext(), mBookingMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		dialPhone(phone);
	}

	public void openCancelAppointment(JSONObject json) {
		// Forwards the server's success flag, return_code and result text, together with the
		// session data, to the cancel result screen.
		Intent intent = new Intent(this, mBookingCancelAppointmentActivity.class);
		// If a key is missing, the error screen opens instead of the cancel screen.
		try {
			intent.putExtra("success", json.getBoolean("success"));
			intent.putExtra("code", json.getInt("return_code"));
			intent.putExtra("description", json.getString("result"));
			intent.putExtra("referenceNo", referenceNo);
			intent.putExtra("sk", sessionKey);
			intent.putExtra("language", language);
			intent.putExtra("enquiryPhone", enquiryPhone);
			// Uses the same allowPsuedoID key spelling that onCreate reads from its own extras.
			intent.putExtra("allowPsuedoID", allowPseudoId);
			intent.putExtra("devicetoken", deviceToken);
			intent.putExtra("hkid", hkid);
		} catch (JSONException e) {
			intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
		}

		startActivity(intent);
	}

	/* Open the dialer */
	public void dialPhone(String phone) {
		// ACTION_DIAL only fills in the dialer with the tel: number, so the user still places the
		// call; NEW_TASK opens it in its own task.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		// A null phone is concatenated as the text null.
		intent.setData(Uri.parse("tel:" + phone));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void openNextPage() {
		Intent intent;
		// Only a valid ID card whose address proof is not UNCLEAR skips the document page. idCard
		// OK with address OK or absent goes to the referral page. idCard UNCLEAR, or OK with
		// address UNCLEAR, goes to the document page.
		if ("OK".equals(idCard) && !"UNCLEAR".equals(address)) {
			intent = new Intent(this, mBookingEnquiryResubmitReferralMainActivity.class);
		} else {
			intent = new Intent(this, mBookingEnquiryResubmitDocumentMainActivity.class);
		}

		// Both targets get the same extras, with the status codes as plain strings rather than the
		// original JSON arrays.
		intent.putExtra("idCard", idCard);
		intent.putExtra("address", address);
		intent.putExtra("referral", referral);
		intent.putExtra("sk", sessionKey);
		intent.putExtra("language", language);
		intent.putExtra("hkid", hkid);
		intent.putExtra("referenceNo", referenceNo);
		intent.putExtra("status", status);
		intent.putExtra("enquiryPhone", enquiryPhone);
		intent.putExtra("letterType", letterType);
		intent.putExtra("devicetoken", deviceToken);

		startActivity(intent);
	}

	public void showResubmitExitDialog() {
		// Used by Back, the action bar and a declined call. Only the leave option in the negative
		// slot finishes this activity; the other just closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getString(R.string.enquiry_resubmit_exit_msg));
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.enquiry_resubmit_exit_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enquiry_resubmit_exit_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// do nothing
			}
		});
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				Button bn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				bn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
		});
		alertDialog.show();
	}

	/* Network task for cancel Appointment */
	public void cancelAppointmentInBackground() {
		// onPreExecute runs on the UI thread and records connectivity. doInBackground and
		// onPostExecute just delegate to runInBackground and finishCancel, so with no network no
		// request is sent and only the progress mask is removed.
		new AsyncTask<Void, Boolean, Void>() {
			boolean isConnected = false;
			JSONObject json;

			protected void onPreExecute() {
				showProgress(getString(R.string.mask_sending));

				if (isNetworkAvailable()) {
					isConnected = true;
				} else {
					// The mask shown above is still dismissed in finishCancel, because
					// onPostExecute runs even when no request was made.
					showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
				}
			}

			protected Void runInBackground(Void... arg0) {
				if (isConnected) {
					// Connectivity
					json = cancelAppointment();
				}
				return null;
			}

			protected void finishCancel(Void result) {
				dismissProgress();

				// A failed request has already opened the error screen
				if (isConnected && json != null) {
					openCancelAppointment(json);
				}
			}

			protected Void doInBackground(Void... arg0) {
				return runInBackground(arg0);
			}

			protected void onPostExecute(final Void result) {
				finishCancel(result);
			}
		}.execute((Void) null);

	}

	/* Cancel Appointment */
	public JSONObject cancelAppointment() {
		// Create connectivity helper
		HttpsRequester connectivityHelper = new HttpsRequester(this.getApplicationContext(), "S", "CANCEL_APPT");

		// Differs from the updateToken payload only by the operation name given to HttpsRequester
		// and by the missing tokenupdate field.
		JSONObject json = new JSONObject();

		try {
			json.put("deviceid", this.deviceId);
			json.put("key", this.sessionKey);
			json.put("version", ((mBookingMapping)this.getApplication()).getVersionName());
			json.put("language", ((mBookingMapping)this.getApplication()).getDefaultLanguage());
			json.put("hkid", this.hkid);
			json.put("refno", referenceNo);
			json.put("devicetoken", this.deviceToken);
			json.put("devicetype", mBookingMapping.getPlatformName());
		} catch (JSONException e) {
			Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 6001);
			startActivity(intent);
		}

		String jsonInputString = json.toString();

		logEvent("i", "===Input json===", jsonInputString);

		// input parameter send to the connectivity helper
		HttpsURLConnection httpsConnection = connectivityHelper.openConnection(((mBookingMapping)this.getApplication()).getSessionTimeoutMillis(), jsonInputString);

		// Read the HTTPS response
		Intent intent = null;

		try {
			// Runs on the AsyncTask worker thread. Each failure opens the error screen from here
			// and returns null, which makes finishCancel skip the result screen.
			if (httpsConnection.getResponseCode() != 200) {
				// A 504 gets the server-timeout text and any other non-200 code gets the generic
				// HTTP failure text, both with errorCode 9001.
				if (httpsConnection.getResponseCode() == 504) {
					intent = new Intent(this, mBookingCustomExceptionActivity.class);
					intent.putExtra("errorCode", 9001);
					intent.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));

				} else {
					intent = new Intent(this, mBookingCustomExceptionActivity.class);
					intent.putExtra("errorCode", 9001);
					intent.putExtra("errorMessage", getString(R.string.error_msg_http_fail));

				}

				startActivity(intent);
			} else {
				InputStream in = httpsConnection.getInputStream();

				if (in != null) {
					String jsonOutputString = connectivityHelper.readStream(in);
					logEvent("i", "===Output json===", jsonOutputString);
					json = new JSONObject(jsonOutputString);

					return json;
				}
			}
		} catch (IOException e) {
			// IO failures use errorCode 9002. Any other exception, such as an unparseable body,
			// opens the error screen with no code.
			intent = new Intent(this, mBookingCustomExceptionActivity.class);
			intent.putExtra("errorCode", 9002);

			startActivity(intent);

		} catch (Exception e) {
			intent = new Intent(this, mBookingCustomExceptionActivity.class);

			startActivity(intent);

		}

		// Also reached when getInputStream gives null, in which case no error screen is opened.
		return null;
	}
/* Cancel Appointment end */

	public void showReminderDialog() {
		// Wording is chosen by token state: "U" uses the bind texts and "Y" the rebind texts.
		// onCreate calls this only for those two values, so the empty defaults are not shown.
		String stitle = "";
		String content = "";

		if ("U".equals(isDeviceTokenUpdate)) {
			stitle = getString(R.string.appt_reminder_notification_bundle_device_title);
			content = getString(R.string.appt_reminder_notification_bundle_device_msg);

		} else if ("Y".equals(isDeviceTokenUpdate)) {
			stitle = getString(R.string.appt_reminder_notification_rebundle_device_title);
			content = getString(R.string.appt_reminder_notification_rebundle_device_msg);

		}

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		// A custom TextView title lets the title use the app's dialog text size, black text and
		// 40px padding.
		TextView tv = new TextView(this);
		tv.setText(stitle);
		tv.setPadding(40, 40, 40, 40);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((mBookingMapping)getApplication()).getDialogTextSize());

		alertDialog.setCustomTitle(tv);
		alertDialog.setMessage(content);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.appt_reminder_notification_bundle_device_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Accepting sends tokenupdate Y.
				updateTokenInBackground(new String[] {"Y"});
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.appt_reminder_notification_bundle_device_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Declining still calls the server, with tokenupdate N.
				updateTokenInBackground(new String[] {"N"});
			}
		});

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				Button bn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((mBookingMapping)getApplication()).getDialogButtonTextSize());
				bn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((mBookingMapping)getApplication()).getDialogButtonTextSize());
				TextView tv = (TextView)alertDialog.findViewById(android.R.id.message);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((mBookingMapping)getApplication()).getDialogTextSize());

			}
		});

		alertDialog.show();
	}

	/* Network task for update deviceToken */
	public void updateTokenInBackground(final String[] params) {
		// Same structure as cancelAppointmentInBackground but with the processing mask; params is
		// captured and passed unchanged to updateToken.
		new AsyncTask<Void, Boolean, Void>() {
			boolean isConnected = false;
			JSONObject json;

			protected void onPreExecute() {
				showProgress(getString(R.string.mask_processing));

				if (isNetworkAvailable()) {
					isConnected = true;
				} else {
					showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
				}
			}

			protected Void runInBackground(Void... arg0) {
				if (isConnected) {
					// Connectivity
					json = updateToken(params);
				}
				return null;
			}

			protected void finishUpdate(Void result) {
				dismissProgress();

				if (isConnected) {

				}
			}

			protected Void doInBackground(Void... arg0) {
				return runInBackground(arg0);
			}

			protected void onPostExecute(final Void result) {
				finishUpdate(result);
			}
		}.execute((Void) null);

	}
/* Network task for update deviceToken end */

	/* Hard Back Button */
	@Override
	public void onBackPressed() {
		// Back asks for confirmation through the exit dialog instead of finishing at once.
		showResubmitExitDialog();
	}

	/* Cancel Appointment */
	public void onCancelRequestButtonClicked(View view) {

		// Confirmation before cancelling: the yes option in the negative slot starts
		// cancelAppointmentInBackground, and the other only closes the dialog. Sizes come from the
		// app's dialog settings, as in showReminderDialog.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		TextView tv = new TextView(this);
		tv.setText(getString(R.string.enquiry_cancel_request_dialog_title));
		tv.setPadding(40, 40, 40, 40);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((mBookingMapping)getApplication()).getDialogTextSize());

		alertDialog.setCustomTitle(tv);
		alertDialog.setMessage(getString(R.string.enquiry_cancel_request_msg));
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.enquiry_cancel_request_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				cancelAppointmentInBackground();
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enquiry_cancel_request_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// do nothing
			}
		});
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				Button bn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((mBookingMapping)getApplication()).getDialogButtonTextSize());
				bn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((mBookingMapping)getApplication()).getDialogButtonTextSize());
				TextView tv = (TextView)alertDialog.findViewById(android.R.id.message);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((mBookingMapping)getApplication()).getDialogTextSize());

			}
		});

		alertDialog.show();
	}

	/* Activity and Data Binding Start */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Intent must carry extras, since bundle is used without a null check.
		Bundle bundle = getIntent().getExtras();
		sessionKey = bundle.getString("sk");
		language = bundle.getString("language");
		hkid = bundle.getString("hkid");
		referenceNo = bundle.getString("referenceNo");
		status = bundle.getString("status");
		// The status extra doubles as the page action. CONFIRM_RESUBMIT and RESUBMIT show the
		// resubmit layout, and CONFIRM shows the confirm layout.
		final String action = bundle.getString("status");

		enquiryPhone = bundle.getString("enquiryPhone");

		// Each document extra is a JSON array string whose first element is the status code, e.g.
		// ["UNCLEAR"] gives UNCLEAR. A parse error or an empty array skips the remaining arrays
		// and leaves their codes null.
		try {
			if (bundle.getString("idCard") != null) {
				idCardArray = new JSONArray(bundle.getString("idCard"));
				idCard = (String) idCardArray.get(0);
			}

			if (bundle.getString("addressProof") != null) {
				addressProofArray = new JSONArray(bundle.getString("addressProof"));
				address = (String) addressProofArray.get(0);
			}

			if (bundle.getString("referralLetter") != null) {
				referralLetterArray = new JSONArray(bundle.getString("referralLetter"));
				referral = (String) referralLetterArray.get(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		letterType = bundle.getString("letterType");
		allowPseudoId = bundle.getBoolean("allowPsuedoID");
		deviceToken = bundle.getString("devicetoken");

		isDeviceTokenUpdate = bundle.getString("isDeviceTokenUpdate");
		isBundlePromptEnabled = bundle.getString("isBundlePromptEnabled");
		isRebundlePromptEnabled = bundle.getString("isRebundlePromptEnabled");

		lastSmsDate = bundle.getString("lastSmsDate");
		remainDayMax = bundle.getString("remainDayMax");

		// Changing Language Preference
		localeHelper = new LocaleHelper(this.getApplicationContext());
		// CHI maps to the default locale, and every other value, null included, maps to English.
		localeHelper.setLanguage("CHI".equals(language) ? "default" : "en");
		((mBookingMapping)this.getApplication()).setDefaultLanguage(localeHelper.getLanguage());

		getSupportActionBar().setTitle(getResources().getString(R.string.enquiry_resubmit_main_title));
		// Taken from the application's stored language rather than the extra, and used to pick the
		// inline Chinese or English suffixes below.
		final boolean isChinese = "CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage());

		if ("CONFIRM_RESUBMIT".equals(action) || "RESUBMIT".equals(action)) {
			setContentView(R.layout.activity_m_booking_enquiry_resubmit_main);

			TableLayout tlResubmitHkid = (TableLayout) findViewById(R.id.tl_resubmit_hkid);
			TableRow trHkidRemark = (TableRow) findViewById(R.id.tr_hkid_remark);
			LinearLayout llResubmitAddress = (LinearLayout) findViewById(R.id.ll_resubmit_address);
			TableLayout tlResubmitLetter = (TableLayout) findViewById(R.id.tl_resubmit_letter);
			TextView tvHkid = (TextView) findViewById(R.id.tvResubmitHkid);
			TextView tvLetter = (TextView) findViewById(R.id.tvResubmitLetter);
			TextView tvRemark = (TextView) findViewById(R.id.tvResubmitRemark1);
			TextView tvHeader = (TextView) findViewById(R.id.tvResubmitHeader);
			// A missing lastSmsDate, or one of 10 characters or fewer, is replaced by the resource
			// default. A longer one, e.g. 19 characters, keeps only its first 10.
			remainDayMax = remainDayMax == null ? "14" : remainDayMax;
			lastSmsDate = lastSmsDate != null && lastSmsDate.length() > 10 ? lastSmsDate.substring(0,10) : getString(R.string.enquiry_resubmit_sms_date);
			tvHeader.setText(getString(R.string.enquiry_resubmit_header_1) + remainDayMax + getString(R.string.enquiry_resubmit_header_2) + lastSmsDate + getString(R.string.enquiry_resubmit_header_3));

			// ID card code OK hides the whole ID section. UNCLEAR, NOHKIC and BCAGE append a
			// reason and hide the remark row. Any other code leaves the layout's default text.
			if ("OK".equals(idCard)){
				tlResubmitHkid.setVisibility(View.GONE);
			} else if ("UNCLEAR".equals(idCard)) {
				String text = isChinese ? " (圖像不清)" : " (Unclear image)";
				tvHkid.setText(getString(R.string.enquiry_resubmit_hkid_text) + text);
				trHkidRemark.setVisibility(View.GONE);
			} else if ("NOHKIC".equals(idCard)) {
				String text = isChinese ? " (身份資料不足)" : " (Insufficient identity information)";
				tvHkid.setText(getString(R.string.enquiry_resubmit_hkid_text) + text);
				trHkidRemark.setVisibility(View.GONE);
			} else if ("BCAGE".equals(idCard)) {
				String text = isChinese ? " (病人已年滿十一歲)" : " (Patient aged 11 or above)";
				tvHkid.setText(getString(R.string.enquiry_resubmit_hkid_bc11_text) + text);
				trHkidRemark.setVisibility(View.GONE);
			}

			// Address proof has only an OK case; every other code keeps the section visible.
			if ("OK".equals(address)) {
				llResubmitAddress.setVisibility(View.GONE);
			}

			// Referral code OK hides the letter section; UNCLEAR, EXPIRED and LMPEDC append a
			// reason, and other codes keep the default text.
			if ("OK".equals(referral)) {
				tlResubmitLetter.setVisibility(View.GONE);
			} else if ("UNCLEAR".equals(referral)) {
				String text = isChinese ? " (圖像不清)" : " (Unclear image)";
				tvLetter.setText(getString(R.string.enquiry_resubmit_referral_text) + text);
			} else if ("EXPIRED".equals(referral)) {
				String text = isChinese ? " (已過期 )" : " (Expired)";
				tvLetter.setText(getString(R.string.enquiry_resubmit_referral_text) + text);
			} else if ("LMPEDC".equals(referral)) {
				String text = isChinese ? " (沒有註明「最後經期首天」或「預產期」)" : " (Referral letter without LMP/EDC)";
				tvLetter.setText(getString(R.string.enquiry_resubmit_referral_text) + text);
			}

			if ("RESUBMIT".equals(action)) {
				tvRemark.setVisibility(View.GONE);
			} else {
				// CBU in the remark resource is replaced with the enquiry phone. The text between
				// the first ( and the first ) then becomes a link to the contact dialog: in "call
				// (us) now" the span runs from index 6 to 8 and covers "us". Both brackets must be
				// present, or setSpan gets an invalid range.
				String txtRemark = getString(R.string.enquiry_resubmit_remark_1).replace("CBU", enquiryPhone);
				tvRemark.setText(txtRemark);
				int pointerStart = txtRemark.indexOf("(");
				int pointerEnd = txtRemark.indexOf( ")" );
				// LinkMovementMethod lets the ClickableSpan receive taps, and BufferType.SPANNABLE
				// makes getText return a Spannable for the cast below.
				tvRemark.setMovementMethod(LinkMovementMethod.getInstance());
				tvRemark.setText(txtRemark, TextView.BufferType.SPANNABLE);
				Spannable mySpannable = (Spannable) tvRemark.getText();
				ClickableSpan myClickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						showContactUsDialog(action);
					}
				};
				mySpannable.setSpan(myClickableSpan, pointerStart + 1, pointerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		} else if ("CONFIRM".equals(action)) {
			// The confirm layout only shows the second remark with the phone substituted; its Next
			// button always opens the contact dialog.
			setContentView(R.layout.activity_m_booking_enquiry_resubmit_confirm_main);

			TextView tvRemark = (TextView) findViewById(R.id.tvResubmitRemark2);
			String txtRemark = getString(R.string.enquiry_resubmit_remark_2).replace("CBU", enquiryPhone);
			tvRemark.setText(txtRemark);
		}

		// Both layouts must contain ibtnNext for this listener to be attached.
		ImageButton ibtnNext = (ImageButton) findViewById(R.id.ibtnNext);
		ibtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if ("CONFIRM_RESUBMIT".equals(action) || "RESUBMIT".equals(action)) {
					// CONFIRM_RESUBMIT goes through the contact dialog until the user chooses to
					// call; RESUBMIT goes straight to openNextPage.
					if ("CONFIRM_RESUBMIT".equals(action) && !contactConfirmed) {
						showContactUsDialog(action);
					} else if ("CONFIRM_RESUBMIT".equals(action) && contactConfirmed || "RESUBMIT".equals(action)) {
						openNextPage();
					}
				} else if ("CONFIRM".equals(action)) {
					showContactUsDialog(action);
				}
			}
		});

		// Read before the token step below, so the update request carries the device id.
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		/* Action Bar - Start */
		setActionBarColor(getSupportActionBar(), 2);
		/* Action Bar - end */

		if(!"N".equals(isDeviceTokenUpdate)){
			// Example: state U with isBundlePromptEnabled Y asks the user first. State U with it
			// set to N, or a null state, updates straight away with Y.
			if(("U".equals(isDeviceTokenUpdate) && "Y".equals(isBundlePromptEnabled)) || ("Y".equals(isDeviceTokenUpdate) && "Y".equals(isRebundlePromptEnabled))){
				showReminderDialog();
			} else {
				updateTokenInBackground(new String[] {"Y"});
			}
		}
	}
	/* Activity and Data Binding End */

	/* Action Bar start */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the language menu item goes to the base class. Every other item, the home button
		// included, opens the exit dialog and reports the event as handled.
		if (item.getItemId() == R.id.item_change_locale) {
			return super.onOptionsItemSelected(item);
		}

		this.showResubmitExitDialog();
		return true;
	}
	/* Action Bar end */
}
