/*
 * Lists a patient's appointments from a JSON array string and opens the result screen for the one
 * tapped. onCreate parses the patientAppointment extra into appointments and builds a list whose
 * first row is a title with the count, followed by one AppointmentInfo per entry for
 * MultiAppointmentAdapter. Tapping row p copies entry p−1 into the shared patientAppointment and
 * calls openResultScreen. That method forwards the appointment and the session values to
 * mBookingEnquiryResultMainActivity, raising two counters each time. The back key and any options
 * menu item close the screen.
 */
package hk.org.ha.mbooking.enquiry.application;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.enquiry.application.resubmission.MultiAppointmentAdapter;
import hk.org.ha.mbooking.utility.AppointmentInfo;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mBookingEnquiryMultiAppointmentActivity extends BaseActivity {

	private String language;
	private LocaleHelper localeHelper;
	private String sessionKey;
	private String hkid;
	private boolean allowPseudoId;

	private JSONArray appointments;
	/**
	 * One instance is reused for every tap. Fields not set on a given tap, such as attendStatus
	 * for a future appointment, keep the values from an earlier tap.
	 */
	private AppointmentInfo patientAppointment = new AppointmentInfo();
	private String deviceId = "";
	private String enquiryPhone = "";
	private String deviceToken = "";
	private String isDeviceTokenUpdate = "";
	private String isBundlePromptEnabled = "";
	private String isRebundlePromptEnabled = "";
	/**
	 * Set in onCreate from the array length and used only in the title row.
	 */
	private String appointmentCount = "0";
	private String patientAppointmentJson = "";
	private String postAppActionBySpecialty = "";
	/**
	 * getLongExtra returns 0 when "enquirydtm" is absent, so the boxed value is never null after
	 * onCreate.
	 */
	Long enquiryDtm = null;
	/**
	 * Both counters start from the incoming extras, defaulting to 0.
	 */
	private int viewPopupCount = 0;
	private int bundleMessageCount = 0;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openResultScreen();
		}
	};

	/**
	 * Sends the appointment filled by the latest row tap together with the session values received
	 * in onCreate.
	 */
	private void openResultScreen() {
		Intent nextScreen = new Intent(getApplicationContext(),
				mBookingEnquiryResultMainActivity.class);
		nextScreen.putExtra("language", language);
		nextScreen.putExtra("patientAppointment", patientAppointment);

		nextScreen.putExtra("sk", sessionKey);
		nextScreen.putExtra("enquiryPhone", enquiryPhone);
		nextScreen.putExtra("allowPsuedoID", allowPseudoId);
		nextScreen.putExtra("devicetoken", deviceToken);
		nextScreen.putExtra("isDeviceTokenUpdate", isDeviceTokenUpdate);
		nextScreen.putExtra("isBundlePromptEnabled", isBundlePromptEnabled);
		nextScreen.putExtra("isRebundlePromptEnabled", isRebundlePromptEnabled);
		nextScreen.putExtra("enquirydtm", enquiryDtm);
		nextScreen.putExtra("deviceid", deviceId);
		nextScreen.putExtra("postAppActionBySpecialty",
				postAppActionBySpecialty);

		// The counters are pre-incremented, so a screen started with 0 sends 1 on the first open
		// and 2 on the second.
		nextScreen.putExtra("viewPopupCount", ++viewPopupCount);
		nextScreen.putExtra("bundleMessageCount", ++bundleMessageCount);

		startActivity(nextScreen);

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The extra must be JSON array text, since the rest of onCreate reads appointments.
		patientAppointmentJson = intent.getStringExtra("patientAppointment");
		try {
			appointments = new JSONArray(patientAppointmentJson);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		language = intent.getStringExtra("language");
		sessionKey = intent.getStringExtra("sk");
		enquiryPhone = intent.getStringExtra("enquiryPhone");
		// Defaults to true here when the extra is absent.
		allowPseudoId = intent.getBooleanExtra("allowPsuedoID", true);
		deviceToken = intent.getStringExtra("devicetoken");
		isDeviceTokenUpdate = intent.getStringExtra("isDeviceTokenUpdate");
		isBundlePromptEnabled = intent.getStringExtra("isBundlePromptEnabled");
		isRebundlePromptEnabled = intent
				.getStringExtra("isRebundlePromptEnabled");
		// Set Locale
		localeHelper = new LocaleHelper(getApplicationContext());
		localeHelper.setLanguage("CHI".equals(language) ? "default"
				: "en");

		((mBookingMapping) this.getApplication())
				.setDefaultLanguage(localeHelper.getLanguage());

		getSupportActionBar().setTitle(getResources().getString(R.string.enquiry_result_header));
		setContentView(R.layout.activity_m_booking_custom_multi_appointment_list_view_layout);

		enquiryDtm = intent.getLongExtra("enquirydtm", 0);
		hkid = intent.getStringExtra("hkid");
		// For example, three entries give a title of prefix, "3" and suffix, and a list of four
		// rows.
		appointmentCount = String.valueOf(appointments.length());
		postAppActionBySpecialty = intent
				.getStringExtra("postAppActionBySpecialty");
		viewPopupCount = intent.getIntExtra("viewPopupCount", 0);
		bundleMessageCount = intent.getIntExtra("bundleMessageCount", 0);

		ListView lvMultiAppointment = (ListView) findViewById(R.id.lv_multi_appointment);

		ArrayList<Object> appointmentList = new ArrayList<Object>();

		StringBuilder title = new StringBuilder();
		title.append(getString(R.string.enquiry_patient_enq_multi_appt_title_prefix));
		title.append(" ");
		title.append(appointmentCount);
		title.append(" ");
		title.append(getString(R.string.enquiry_patient_enq_multi_appt_title_suffix));

		appointmentList.add(title.toString());

		for (int i = 0; i < appointments.length(); i++) {
			try {
				AppointmentInfo appointment = new AppointmentInfo();
				// appointmentDate and appointmentTime are required; get throws JSONException when
				// either key is absent.
				appointment.setDate((String) ((JSONObject) appointments.get(i))
						.get("appointmentDate"));
				appointment.setTime((String) ((JSONObject) appointments.get(i))
						.get("appointmentTime"));
				// eisSpecialty and isUpdated may be absent, as for a single appointment
				appointment.setEisSpecialty(((JSONObject) appointments.get(i))
						.optString("eisSpecialty"));
				appointment.setIsUpdated(((JSONObject) appointments.get(i))
						.optString("isUpdated", "N"));
				appointmentList.add(appointment);
			} catch (JSONException e) {
				// A row left out would shift every later row onto the wrong appointment
				e.printStackTrace();
				Intent exceptionIntent = new Intent(this, mBookingCustomExceptionActivity.class);
				exceptionIntent.putExtra("errorCode", 6001);
				startActivity(exceptionIntent);
			}
		}

		// The list mixes a String title row with AppointmentInfo rows, and the adapter also
		// receives the display language.
		MultiAppointmentAdapter adapter = new MultiAppointmentAdapter(this,
				appointmentList, ((mBookingMapping) this.getApplication())
						.getDefaultLanguage());
		lvMultiAppointment.setAdapter(adapter);

		lvMultiAppointment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The first row is the title
				if (position != 0) {
					try {
						// Each JSON field goes into the AppointmentInfo setter named after it;
						// referenceNo goes into BookingId, appointmentDate/appointmentTime into Date/Time.
						patientAppointment
								.setBookingId((String) ((JSONObject) appointments
										.get(position - 1)).get("referenceNo"));
						patientAppointment.setPatientEngName((String) ((JSONObject) appointments
								.get(position - 1)).get("patientEngName"));
						patientAppointment.setPatientChiName((String) ((JSONObject) appointments
								.get(position - 1)).get("patientChiName"));
						patientAppointment.setDate((String) ((JSONObject) appointments
								.get(position - 1)).get("appointmentDate"));
						patientAppointment.setTime((String) ((JSONObject) appointments
								.get(position - 1)).get("appointmentTime"));
						patientAppointment
								.setLocationEng((String) ((JSONObject) appointments
										.get(position - 1)).get("locationEng"));
						patientAppointment
								.setLocationChi((String) ((JSONObject) appointments
										.get(position - 1)).get("locationChi"));
						patientAppointment
								.setLocationPhoneNo((String) ((JSONObject) appointments
										.get(position - 1)).get("locationPhoneNo"));
						// The hkid from the extras is stored through setHkid.
						patientAppointment.setHkid(hkid);
						// isFutureAppointment is required; get throws JSONException when the key
						// is absent.
						boolean isFutureAppt = "Y".equals((String) ((JSONObject) appointments
								.get(position - 1)).get("isFutureAppointment"));
						// An appointment counts as future only when isFutureAppointment is
						// exactly "Y". attendStatus is read only for the others.
						patientAppointment.setFutureAppointment(isFutureAppt);
						if(!isFutureAppt)patientAppointment.setAttendStatus((String) ((JSONObject) appointments
								.get(position - 1)).get("attendStatus"));
						// optString yields "" for a missing eisSpecialty and "N" for a missing
						// isUpdated, matching the values used for the list rows.
						patientAppointment.setEisSpecialty(((JSONObject) appointments
								.get(position - 1)).optString("eisSpecialty"));
						patientAppointment
								.setIsUpdated(((JSONObject) appointments
										.get(position - 1)).optString("isUpdated", "N"));
					} catch (JSONException e) {
						e.printStackTrace();
						// Not opened with a mix of this entry's and an earlier click's fields
						Intent exceptionIntent = new Intent(getApplicationContext(), mBookingCustomExceptionActivity.class);
						exceptionIntent.putExtra("errorCode", 6001);
						startActivity(exceptionIntent);
						return;
					}
					// Reached only when every required key of the tapped entry was read.
					openResultScreen();
				}
			}

		});

		// Read once the list is set up; it is sent on only by openResultScreen, after a row is
		// tapped.
		deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		setActionBarColor(getSupportActionBar(), 2);
	}

}
