/*
 * Shows the state of a submitted enquiry and lets the user cancel it while it is open. onCreate
 * reads the session extras, sets the locale and picks the message from the status extra. OPEN
 * fills a template with the submission date, a later date and the enquiry phone. The other known
 * statuses show fixed text, swap the back button image and hide the cancel button. Confirming the
 * cancel dialog runs submitCancelRequest. It calls requestCancelAppointment off the UI thread to
 * send buildRequestJson's payload, then openCancelResult forwards the reply to
 * mBookingCancelAppointmentActivity. deviceId is read at the end of onCreate, before any button
 * can trigger a request.
 */
package hk.org.ha.mbooking.enquiry.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.utility.AppointmentInfo;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class mBookingEnquiryInProgressMainActivity extends BaseActivity {

	private String language;
	private LocaleHelper localeHelper;
	private boolean allowPseudoId;
	private String sessionKey;
	private String hkid;
	private String referenceNo;
	private String enquiryPhone = "";
	private String deviceId = "";
	private String deviceToken = "";
	private String submissionDtm = "";
	/**
	 * Used only in onCreate, both to parse the submission date and to format the shifted date, so
	 * both sides share the dd/MM/yyyy pattern.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Runs on the background thread inside requestCancelAppointment. On a JSONException it opens
	 * the error screen with code 6001 but still returns the text of whatever fields were put
	 * before the failure.
	 */
	private String buildRequestJson() {
		JSONObject myJson = new JSONObject();
		try {
			// deviceId and the other fields are filled in onCreate, which always runs before the
			// cancel button can be pressed.
			myJson.put("deviceid", deviceId);
			myJson.put("key", sessionKey);
			myJson.put("version", ((mBookingMapping) this.getApplication())
					.getVersionName());
			myJson.put("language", ((mBookingMapping) this.getApplication())
					.getDefaultLanguage());
			myJson.put("hkid", hkid);
			myJson.put("refno", referenceNo);
			myJson.put("devicetoken", deviceToken);
			myJson.put("devicetype", mBookingMapping.getPlatformName());
		} catch (JSONException e) {
			Intent mIntent = new Intent(this, mBookingCustomExceptionActivity.class);
			mIntent.putExtra("errorCode", 6001);
			startActivity(mIntent);
		}
		return myJson.toString();
	}

	/**
	 * Extras are added in order. If jo lacks a key, the error screen opens instead of the result
	 * screen.
	 */
	public void openCancelResult(JSONObject jo) {
		// The first three extras come from the reply keys success, return_code and result. The
		// rest are this screen's session values, which the result screen needs to decrypt hkid and
		// referenceNo and to return to the enquiry screen.
		Intent nextScreen = new Intent(this,
				mBookingCancelAppointmentActivity.class);
		try {
			nextScreen.putExtra("success", jo.getBoolean("success"));
			nextScreen.putExtra("code", jo.getInt("return_code"));
			nextScreen.putExtra("description", jo.getString("result"));
			nextScreen.putExtra("referenceNo", referenceNo);
			nextScreen.putExtra("sk", sessionKey);
			nextScreen.putExtra("language", language);
			nextScreen.putExtra("enquiryPhone", enquiryPhone);
			nextScreen.putExtra("allowPsuedoID", allowPseudoId);
			nextScreen.putExtra("devicetoken", deviceToken);
			nextScreen.putExtra("hkid", hkid);
		} catch (JSONException e) {
			Intent mIntent = new Intent(this, mBookingCustomExceptionActivity.class);
			mIntent.putExtra("errorCode", 6001);
			startActivity(mIntent);
			return;
		}
		startActivity(nextScreen);
	}

	public void submitCancelRequest() {
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
		// thread. The connected flag carries the network check from the first stage to the others.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			JSONObject result;
			boolean connected = false;
			@Override
			protected void onPreExecute() {
				showProgress(getString(R.string.mask_sending));
				// When offline, no request is sent and result stays null; the progress mask is
				// still dismissed in onPostExecute.
				if(isNetworkAvailable())connected = true;
				else showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
			}
			@Override
			protected Void doInBackground(Void... params) {
				if(connected)result = requestCancelAppointment();
				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				dismissProgress();
				// A failed request has already opened the error screen
				if(connected && result != null)openCancelResult(result);
			}
		};
		// doInBackground ignores its parameters, so a null array is passed.
		task.execute((Void[]) null);
	}

	/**
	 * Returns the parsed reply only for HTTP 200 with a non-null stream, and null in every other
	 * case. Each failure path starts the error screen itself, which is why the caller only checks
	 * for null.
	 */
	public JSONObject requestCancelAppointment() {
		JSONObject data = null;
		String returnJson = "";
		InputStream inputStream = null;
		String json;

		// build JSON Object
		json = buildRequestJson();
		
		logEvent("i","===Input json===", json);

		// The connection is opened with the application's session timeout and the request JSON.
		HttpsRequester httpRequester = new HttpsRequester(
				getApplicationContext(), "S",
				"CANCEL_APPT");
		HttpsURLConnection urlConnection = httpRequester.openConnection(((mBookingMapping) this
				.getApplication()).getSessionTimeoutMillis(), json);

		try {
			if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				inputStream = urlConnection.getInputStream();
				if (null != inputStream) {
					returnJson = httpRequester.readStream(inputStream);
					logEvent("i","===Output json===", returnJson);
					data = new JSONObject(returnJson);
				}
			} else {
				Intent mIntent;
				// A gateway timeout (504) and every other non-200 code both use error code 9001
				// and differ only in the message shown.
				if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT) {
					mIntent = new Intent(this, mBookingCustomExceptionActivity.class);
					mIntent.putExtra("errorCode", 9001);
					mIntent.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
				} else {
					mIntent = new Intent(this, mBookingCustomExceptionActivity.class);
					mIntent.putExtra("errorCode", 9001);
					mIntent.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
				}
				startActivity(mIntent);
			}
		} catch (IOException e) {
			Intent mIntent = new Intent(this, mBookingCustomExceptionActivity.class);
			mIntent.putExtra("errorCode", 9002);
			startActivity(mIntent);
		} catch (Exception e) {
			Intent mIntent = new Intent(this,
					mBookingCustomExceptionActivity.class);
			startActivity(mIntent);
		}
		return data;
	}

	public void onBackButtonClicked(View view) {
		// Only closes this screen, returning to whichever activity started it.
		this.finish();
	}

	public void onCancelRequestButtonClicked(View view) {

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		TextView title = new TextView(this);
		title.setText(getString(R.string.enquiry_cancel_request_dialog_title));
		title.setPadding(40, 40, 40, 40);
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((mBookingMapping) this
				.getApplication()).getDialogTextSize());
		dialog.setCustomTitle(title);
		dialog.setMessage(getString(R.string.enquiry_cancel_request_msg));

		// The negative button carries the "yes" label and submits the request. The positive button
		// carries "no" and does nothing beyond the dialog's default dismissal.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.enquiry_cancel_request_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitCancelRequest();
					}
				});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.enquiry_cancel_request_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// Button and message text sizes are set in onShow because getButton and the message view
		// are not available until the dialog has been shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP,
								((mBookingMapping) getApplication())
										.getDialogButtonTextSize());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
						.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP,
								((mBookingMapping) getApplication())
										.getDialogButtonTextSize());
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
				TextView tv = (TextView) dialog
						.findViewById(android.R.id.message);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						((mBookingMapping) getApplication()).getDialogTextSize());
			}

		});

		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// status may be null; the switch below substitutes an empty string, because switching on a
		// null String throws, and falls to the default case, leaving the layout's own text.
		String status = extras.getString("status");
		language = extras.getString("language");
		sessionKey = extras.getString("sk");
		hkid = extras.getString("hkid");
		referenceNo = extras.getString("referenceNo");
		enquiryPhone = extras.getString("enquiryPhone");
		allowPseudoId = extras.getBoolean("allowPsuedoID");
		deviceToken = extras.getString("devicetoken");
		submissionDtm = extras.getString("submissiondtm");
		// Set Locale
		localeHelper = new LocaleHelper(getApplicationContext());
		localeHelper.setLanguage("CHI".equals(language) ? "default"
				: "en");

		((mBookingMapping) this.getApplication())
				.setDefaultLanguage(localeHelper.getLanguage());

		getSupportActionBar().setTitle(getResources().getString(R.string.enquiry_result_title));
		setContentView(R.layout.activity_m_booking_enquiry_in_progress_main);
		TextView tvMessage = (TextView) findViewById(R.id.tv_in_progess);
		ImageButton backBtn = (ImageButton) findViewById(R.id.ibtnBack);
		ImageButton cancelBtn = (ImageButton) findViewById(R.id.ibtnCancelRequest);
		
		switch (status != null ? status : "") {
		case "OPEN":
			// The first comma-separated field of getProcessStartPeriod is a number of days. For example,
			// "14,…" adds 14 days to the submission date. A non-numeric field throws here.
			int dayLimit = Integer.valueOf(((mBookingMapping) this
					.getApplication()).getProcessStartPeriod().split(
					",")[0]);
			// Takes the text before the first space of submissiondtm, which must be in dd/MM/yyyy
			// form to match dateFormat.
			String submissionDate = submissionDtm.split(" ")[0];
			String string = getString(R.string.enquiry_in_progress_content);
			AppointmentInfo info = new AppointmentInfo();
			info.setDate(submissionDate);
			String dateFormatted = info.formatDate(((mBookingMapping) this
					.getApplication()).getDefaultLanguage());
			// The template placeholders are replaced by plain text substitution; a placeholder
			// absent from the resource is simply left alone.
			string = string.replace("@SUBMIT_DATE",
					dateFormatted);

			Calendar date = Calendar.getInstance();

			try {
				// If parsing fails, date keeps the current time, so the later date is counted from
				// today instead.
				date.setTime(dateFormat.parse(submissionDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Calendar.add rolls over month and year, e.g. adding 14 days to day 20 of a 30-day
			// month gives day 4 of the next month.
			date.add(Calendar.DATE, dayLimit);

			info.setDate(dateFormat.format(date.getTime()));
			dateFormatted = info.formatDate(((mBookingMapping) this
					.getApplication()).getDefaultLanguage());
			// This placeholder receives the shifted date for whatever dayLimit was read, not only
			// for 14 days.
			string = string.replace("@SUBMIT_AFTER14",
					dateFormatted);

			// enquiryPhone must be present in the extras, since String.replace throws on a null
			// replacement.
			string = string.replace("@ENQUIRY_PHONE", enquiryPhone);
			tvMessage.setText(string);
			break;
		// Both statuses share one message; like CLOSED and CANCELLED, they swap the back image and
		// hide the cancel button so no request can be sent.
		case "NOTFOUND":
		case "NOTMATCH":
			tvMessage.setText(getString(R.string.enquiry_not_found_match));
			backBtn.setImageResource(R.drawable.btn_enquiry_back);
			cancelBtn.setVisibility(View.GONE);
			break;
		case "CLOSED":
			// These statuses read the "refNo" extra, not the "referenceNo" extra used for the
			// cancel request.
			String closedEnquiryRef = extras.getString("refNo");
			StringBuilder contentClosed = new StringBuilder();
			contentClosed.append(getString(R.string.enquiry_closed_content_prefix));
			contentClosed.append(closedEnquiryRef);
			contentClosed.append(getString(R.string.enquiry_closed_content_suffix));
			tvMessage.setText(contentClosed.toString());
			backBtn.setImageResource(R.drawable.btn_enquiry_back);
			cancelBtn.setVisibility(View.GONE);
			break;
		case "CANCELLED":
			String enquiryRef = extras.getString("refNo");
			StringBuilder content = new StringBuilder();
			content.append(getString(R.string.enquiry_cancel_content_prefix));
			content.append(enquiryRef);
			content.append(getString(R.string.enquiry_cancel_content_suffix));
			tvMessage.setText(content.toString());
			backBtn.setImageResource(R.drawable.btn_enquiry_back);
			cancelBtn.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		// Read after the layout is built; it is used only by buildRequestJson when a cancel
		// request is made.
		deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		setActionBarColor(getSupportActionBar(), 2);
	}
}
