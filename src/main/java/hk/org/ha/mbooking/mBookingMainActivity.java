/*
 * Runs the home screen of the booking app. It applies the saved language, shows the terms of use
 * or a one-time notice, and sends each of the three main buttons through a server parameter check
 * before that button's action runs. The submit path goes in this order: parameter check and
 * announcement, permission check, patient-type choice, an extra notice for new or unknown
 * patients, loadAppConfig, the preparation dialog, then openSubmitForm, which gets a session key
 * and passes the built specialty and clinic lists on. The fetch methods run on background threads
 * and write shared fields such as appParams, paramReturnCode, sessionKey and the clinic arrays,
 * which the main thread reads afterwards. Alongside this, onStart tracks the push token in shared
 * preferences and, when it changes, keeps retrying a server update on background threads until the
 * update succeeds or the retries stop.
 */
package hk.org.ha.mbooking;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import hk.org.ha.mbooking.enquiry.mBookingEnquiryMainActivity;
import hk.org.ha.mbooking.serviceguide.mBookingServiceGuideMainActivity;
import hk.org.ha.mbooking.submission.mBookingSubmitInputFormMainActivity;
import hk.org.ha.mbooking.utility.common.DebugLogActivity;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.ImageFileStore;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.common.MbNumberHistory;
import hk.org.ha.mbooking.utility.common.RetryManager;
import hk.org.ha.mbooking.utility.mBookingMapping;
import hk.org.ha.mbooking.utility.notification.NotificationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mBookingMainActivity extends BaseActivity {

    /**
     * Android's secure ANDROID_ID, read in onCreate and sent as "deviceid" in every request body
     * built in this class; it stays empty until onCreate runs.
     */
    private String deviceId = "";
    private String deviceManufacturer;
    private String deviceModel;
    private String sessionKey = "";
    /**
     * Result object of the last GET_PARAM response that had success with return code 0.
     * loadAppConfig and checkMaintenanceAndProceed read settings from it only after
     * fetchParameters reports that outcome, so it is null until the first full success and keeps
     * its older value after a failed call.
     */
    private JSONObject appParams = null;
    /**
     * Server text stored when GET_PARAM answers success with return code 2014; the maintenance
     * dialogs show it, and it keeps the text of the last such answer.
     */
    private String maintenanceMessage = "";
    /**
     * Return code of the latest GET_DATA response, set by fetchAppData and tested by loadAppConfig
     * right after each call. If a request fails before a response is parsed, it keeps the value
     * from the call before.
     */
    private int dataReturnCode;
    /**
     * Return code of the latest GET_PARAM response. Callers test it next to fetchParameters'
     * result because a response can report success with a code other than 0, and the error screen
     * receives it when a load fails for an unlisted reason.
     */
    private int paramReturnCode;
    /**
     * One of "O", "N" or "U", set by the radio choice in handleAction and sent to the submit form;
     * it stays empty until a choice is made.
     */
    private String patientType = "";
    /**
     * Set when a radio option is tapped, and the confirm button refuses to go on while it is
     * false. The new-patient and preparation dialogs reset it, so the next pass through the submit
     * path needs a fresh choice.
     */
    private boolean patientTypeChosen = false;
    /**
     * Running text log of device details and the time spent at each step. formatElapsed extends it
     * when each dialog is confirmed, and the result goes to the submit form as "actionTimeLog".
     */
    private String actionTimeLog = "";
    /**
     * Moments at which the patient-type, new-patient and preparation dialogs were shown;
     * formatElapsed measures from these when each dialog is confirmed.
     */
    private Date patientTypeSelectedAt;
    private Date newPatientDialogAt;
    private Date preparationDialogAt;

    /**
     * Display names of the specialties from the last completed loadAppConfig. When more than one
     * specialty came back, a blank first entry is included; showPreparationDialog skips that
     * entry.
     */
    private String[] specialtyList;
    /**
     * One clinic array per specialty code, filled by setClinicList, each starting with a blank
     * entry. An array whose code is missing from a response stays null, or keeps the values from
     * an earlier load, because nothing clears these fields.
     */
    private String[] gynClinicList;
    private String[] entClinicList;
    private String[] ophClinicList;
    private String[] ortClinicList;
    private String[] nsClinicList;
    private String[] ctsClinicList;
    private String[] medClinicList;
    private String[] paeClinicList;
    private String[] surClinicList;
    private String[] obsClinicList;
    private String[] anaClinicList;
    private String[] oncClinicList;

    /**
     * Carries "specList" and every "xxxClinicList" array to the submit form. The same Bundle is
     * reused, and each completed load writes over its keys.
     */
    private Bundle specHospBundle = new Bundle();

    /**
     * Decided in loadAppConfig from isAllowPseudoHKID, or from officialReleaseDate when that key
     * is absent. It is sent to the submit form under the key "allowPsuedoID", spelled as written
     * there.
     */
    private boolean allowPseudoId = false;
    private String announcement = "";
    /**
     * First "|"-separated part of isUnderMaintenance. A value of "Y" makes the dialogs show
     * maintenance text, and the dialog button then opens the app's store listing.
     */
    private String underMaintenance = "N";
    private String appVersionName = "";
    /**
     * Server value mobileAndroidVersion, compared with this app's version name before the submit
     * form opens.
     */
    private String requiredAndroidVersion = "";

    private String deviceToken = "";
    /**
     * Loaded from the "prompt_notification_message" preference. Once it is true, the
     * notification-settings dialog is no longer offered before submit or enquiry.
     */
    boolean notificationPrompted = false;
    private String errorLogEnabled = "N";
    /**
     * Server clock from currentDatetime when the response has it, otherwise the device clock.
     * datetimeFromServer tells the submit form which of the two it got.
     */
    private Long serverDatetime;
    private boolean datetimeFromServer;

    /**
     * Token pair of the change being reported. These are used only to build log details and are
     * cleared after a successful update.
     */
    private String oldToken = "";
    private String newToken = "";

    /**
     * Read from the "bookha_enq_appt" preference. It chooses the log action when the token
     * changes, and on its own it is enough for updateDeviceToken to send an update.
     */
    private boolean hasEnquiredAppt = false;
    /**
     * Number of consecutive failed token updates; a success resets it, and more than 50 ends the
     * retry loop.
     */
    private int tokenUpdateFailCount = 0;
    /**
     * Static, so it holds across instances of this activity within one process. It keeps onStart
     * from starting a second update loop, and scheduleTokenUpdate stops looping once it is false.
     */
    public static boolean tokenUpdatePending;

    /**
     * True when the appclinicinfo fetch succeeds with code 0. The clinic lists are then built from
     * appClinicInfo rather than from appParams' specialtyWithHospitalsList, and each entry carries
     * a display name.
     */
    private boolean appClinicMode = false;
    private JSONObject appClinicInfo = null;
    /**
     * Server text per specialty, passed through to the submit form. If a later response lacks the
     * key, the value from an earlier load is kept.
     */
    private String postAppActionBySpecialty = "";
    /**
     * Text of the "specialtyRules" member of the specialty rules data; it is empty when that
     * member is missing, and it is sent to the submit form.
     */
    private String specialtyRulesText = "";
    private JSONObject specialtyRules = null;

    /**
     * Holds a pending debug log file. onCreate sets its context and activity before onStart can
     * check for that file and upload it.
     */
    private DebugLogActivity errorReporter = new DebugLogActivity();

    // Encryption params
    private String encryptSuffix = "";

    private LocaleHelper languageManager;
    private Menu menu;
    private ImageView submitBookButton;
    private ImageView enquiryButton;
    private ImageView serviceButton;

    /**
     * Built from the retry limits stored in the application object. loadAppConfig pushes the
     * server's limits into it, and into the application object for the next onCreate.
     */
    private RetryManager retryLimiter;

    /**
     * Collapsed banner strip. These three views are hidden while the expanded banner popup shows
     * and made visible again when the popup closes.
     */
    private TextView bannerExtraInfo;
    private ImageButton bannerArrowLeft;
    private ImageButton bannerArrowRight;
    private PopupWindow bannerPopup;

    /**
     * Sets up the security provider, locale, views, device details and retry limits, then shows
     * the terms of use on first access or the update notice on a later start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Updates the platform security provider through Google Play services before any HTTPS
            // call. A repairable failure shows the library's own error dialog and an unavailable
            // service is only logged, so start-up goes on in both cases.
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(this);
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
            com.google.android.gms.common.GooglePlayServicesUtil.showErrorDialogFragment(e.getConnectionStatusCode(), this, 0);
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }

        // The saved language is applied before setContentView so that the layout and title load in
        // that language; the application object mirrors it because every request sends it as
        // "language".
        languageManager = new LocaleHelper(getApplicationContext());
        String language = languageManager.getSavedLanguage();
        languageManager.setLanguage(language);

        ((mBookingMapping) this.getApplication()).setDefaultLanguage(this.languageManager.getLanguage());

        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        setContentView(R.layout.activity_m_booking_main);

        submitBookButton = (ImageView) findViewById(R.id.btnSubmitBook);
        enquiryButton = (ImageView) findViewById(R.id.btnEnquiry);
        serviceButton = (ImageView) findViewById(R.id.btnService);

        bannerExtraInfo = (TextView)findViewById(R.id.tvBannerExtraInformation);
        bannerArrowLeft = (ImageButton)findViewById(R.id.btnBannerUpArrowLeft);
        bannerArrowRight = (ImageButton)findViewById(R.id.btnBannerUpArrowRight);

        ((mBookingMapping) this.getApplication()).setSdkVersion(Build.VERSION.SDK_INT);

        // Use strict mode to avoid "android.os.NetworkOnMainThreadException" if Android API version > Gingerbread
        if (((mBookingMapping) this.getApplication()).getSdkVersion() > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }

        try {
            // The version name is stored in the application object and sent as "version" in each
            // request. If the package lookup fails, the error screen opens, but onCreate still
            // carries on with the remaining set-up.
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (!"".equals(appVersionName)) {
                ((mBookingMapping) this.getApplication()).setVersionName(appVersionName);
            }
        } catch (PackageManager.NameNotFoundException  e) {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            errorRedirect.putExtra("errorMessage", e.toString());
            startActivity(errorRedirect);
        }

        deviceId = Settings.Secure.getString(mBookingMainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

        deviceManufacturer = Build.MANUFACTURER;
        deviceModel = Build.MODEL;

        // The time log starts with device, network and version entries, each stamped 0s; later
        // steps append their elapsed time after these.
        actionTimeLog = deviceManufacturer.toUpperCase() +" "+ deviceModel + ", " + "network - " + getNetworkType() + ":" + "0s; ";
        actionTimeLog = actionTimeLog + " OS version - " + Build.VERSION.RELEASE + "app version - " + "1.6.6" + ":" + "0s; ";

        // The "BOOKHA_ACCESS" preferences hold the first-run, notice, notification-prompt and
        // push-token values used throughout this class.
        final SharedPreferences prefs = getSharedPreferences("BOOKHA_ACCESS", MODE_PRIVATE);
        // Both flags default to true, so a fresh install sees the terms first. The notice then
        // follows from the terms' confirm button, not from this method.
        boolean first_access = prefs.getBoolean("first_access_1_4_0", true);
        boolean show_update_notice = prefs.getBoolean("update_notice", true);
        notificationPrompted = prefs.getBoolean("prompt_notification_message",false);

        ImageFileStore imageStore = new ImageFileStore(getApplicationContext());

        ((mBookingMapping) this.getApplication()).setHasUpdateToken(imageStore.hasUpdateToken());

        // At most one of the two dialogs starts here. On first access the update notice is chained
        // from the terms dialog instead.
        if (first_access) {
            showTermsOfUse();
        } else {
            if (show_update_notice) {
                showUpdateNotice();
            }
        }

        retryLimiter = new RetryManager(this,
                ((mBookingMapping) this.getApplication()).getEnquiryProtectionPeriod(),
                ((mBookingMapping) this.getApplication()).getMaxEnquiryRetry(),
                ((mBookingMapping) this.getApplication()).getSubmissionProtectionPeriod(),
                ((mBookingMapping) this.getApplication()).getMaxSubmissionRetry());

        // The reporter needs a context for its log file and the activity for its own use; both are
        // set here, before onStart can upload a log.
        errorReporter.context = getApplicationContext();
        errorReporter.activity = this;


    }

    /**
     * Inflates the menu and keeps a reference so that onOptionsItemSelected can change its icon
     * later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_m_booking_main, menu);

        // Attach long-click listeners to the locale and text menu items
        final Handler handler = new Handler();
        // Posting to a handler delays the lookup until the menu's action views exist. findViewById
        // returns null before that, hence the null checks.
        handler.post(new Runnable() {
            @Override
            public void run() {
                View v1 = findViewById(R.id.item_change_locale);
                View v2 = findViewById(R.id.item_change_text);
                if(v1 != null){
                    // Both listeners return false, so a long click is not consumed and its default
                    // handling still runs.
                    v1.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });
                }
                if(v2 != null){
                    v2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });
                }
            }
        });

        return true;
    }

    /**
     * Each of the three home buttons goes through the same parameter and announcement check before
     * handleAction runs its action.
     */
    public void onEnquiryBookClicked(View v) {
        checkMaintenanceAndProceed("onEnquiry");
    }

    public void onExtraInformationClicked(View v) {
        // The collapsed strip is hidden first so only the popup shows; the popup's dismiss
        // listener makes the strip visible again.
        hideBannerViews();
        showBanner();
    }

    /**
     * Both menu items toggle the language between English and the default; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_change_locale:
            case R.id.item_change_text:

                // Picks the other language. When the current locale reads as English the result is
                // "default", otherwise "en"; an empty app locale string falls back to the system
                // locale's language. For example, locale "en_US" contains "en", so newLang becomes
                // "default", and a Chinese locale gives "en".
                String newLang = (("".equals(this.getResources().getConfiguration().locale.toString())) ?
                    Resources.getSystem().getConfiguration().locale.getLanguage().contains("en") :
                    this.getResources().getConfiguration().locale.toString().contains("en")) ? "default" : "en";


                languageManager.setLanguage(newLang);
                ((mBookingMapping) this.getApplication()).setDefaultLanguage(this.languageManager.getLanguage());

                getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                // Views already on screen keep resources of the old language, so the title, menu
                // icon, button images and banner text are reloaded here.
                menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_setting_text));
                submitBookButton.setBackground(getResources().getDrawable(R.drawable.btn_submit));
                enquiryButton.setBackground(getResources().getDrawable(R.drawable.btn_enquiry));
                serviceButton.setBackground(getResources().getDrawable(R.drawable.btn_service));
                bannerExtraInfo.setText(getResources().getString(R.string.banner_information));

                // For API levels above 24 - refresh the app after language change
                if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    finish();
                    startActivity(getIntent());
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reapplies the localized title, button images and banner text each time the screen comes
     * back, so they follow the current locale.
     */
    @Override
    public void onResume() {
        super.onResume();

        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        submitBookButton.setBackground(getResources().getDrawable(R.drawable.btn_submit));
        enquiryButton.setBackground(getResources().getDrawable(R.drawable.btn_enquiry));
        serviceButton.setBackground(getResources().getDrawable(R.drawable.btn_service));
        bannerExtraInfo.setText(getResources().getString(R.string.banner_information));
    }

    public void onServiceGuideClicked(View v) {
        checkMaintenanceAndProceed("onServiceGuide");
    }

    /**
     * On every start with a network, fetches the push token and compares it with the stored one,
     * then uploads a pending debug log if one exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (isNetworkAvailable()) {

            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.iid.InstanceIdResult> task) {
                    // On failure the stored token state is left as it is; the next onStart tries
                    // again.
                    if (!task.isSuccessful()) {
                        Log.e("===new token fail", "getInstanceId failed", task.getException());
                        return;
                    }

                    deviceToken = task.getResult().getToken();

                    final SharedPreferences prefs = getSharedPreferences("BOOKHA_ACCESS", MODE_PRIVATE);
                    // bookha_old_token is the token last confirmed by the server, while
                    // bookha_instant_token is the newest one seen on this device; each has a
                    // matching version key.
                    String tempOldToken = prefs.getString("bookha_old_token", "");
                    String tempOldVersion = prefs.getString("bookha_old_version", "");
                    String tempNewToken = prefs.getString("bookha_instant_token", "");
                    String tempNewVersion = prefs.getString("bookha_instant_version", "");
                    hasEnquiredAppt = prefs.getBoolean("bookha_enq_appt", false);

                    // Token changed
                    if (!tempOldToken.equals(deviceToken)) {
                        // New installation
                        if ("".equals(tempOldToken)) {
                            // With nothing stored yet, both keys take the current token, so there
                            // is no change to report to the server and no update loop starts.
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("bookha_old_token", deviceToken);
                            edit.putString("bookha_old_version", "1.6.6");
                            edit.putString("bookha_instant_token", deviceToken);
                            edit.putString("bookha_instant_version", "1.6.6");
                            edit.commit();

                            tokenUpdatePending = false;
                            logEvent("e", "===New FCM token:", "install:" + deviceToken);
                        }
                        else if (!tokenUpdatePending) {
                            oldToken = tempOldToken;
                            newToken = deviceToken;
                            // Only the instant token moves to the new value. The old token stays
                            // until the server confirms, which lets updateDeviceToken send both of
                            // them.
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("bookha_instant_token", deviceToken);
                            edit.putString("bookha_instant_version", "1.6.6");
                            edit.commit();

                            // tempNewVersion is the instant version read before this change, so
                            // the details pair each token with the version it was stored under.
                            String logDetails = "old_token=" + oldToken + "| old_version=" + tempOldVersion + "| new_token=" + newToken + "| new_version=" + tempNewVersion;
                            // The log action name depends on the bookha_enq_appt flag:
                            // TOKEN_UPDATE_BUNDLE when it is set, TOKEN_UPDATE otherwise.
                            if (hasEnquiredAppt) {
                                sendErrorLog("TOKEN_UPDATE_BUNDLE", logDetails);
                            } else {
                                sendErrorLog("TOKEN_UPDATE", logDetails);
                            }

                            // Set before scheduling, because scheduleTokenUpdate returns at once
                            // while the flag is false.
                            tokenUpdatePending = true;
                            logEvent("e", "===Old FCM token:", tempNewToken);
                            logEvent("e", "===New FCM token:", deviceToken);

                            scheduleTokenUpdate();
                        }
                    }

                    logEvent("e", "===FCM token:", deviceToken);
                }
            });

            // Upload a pending debug log after fetching a session key
            if (errorReporter.logFileExists()) {
                // The upload needs a fresh session key; fetchSessionKey gets it into sessionKey
                // first and then starts reportErrorDetails itself.
                fetchSessionKey();
            }
        }
    }

    public void onSubmitBookRequestClicked(View v) {
        checkMaintenanceAndProceed("onSubmit");
    }

    /**
     * Loads the booking configuration on a background thread in this order: parameters, then app
     * clinic info, then specialty rules. The lists are built only when parameters and specialty
     * rules succeed with return code 0. Maintenance (2014) and no network (100) show a message;
     * any other outcome opens the error screen.
     */
    public void loadAppConfig() {
        new AsyncTask<Void, Void, Void>()
        {
			/** Return code of the AsyncTask */
            int resultCode = -999;

            @Override
            protected void onPreExecute() {
                // The progress mask stays up until onPostExecute, covering the three requests that
                // run one after another.
                showProgress(getString(R.string.mask_processing));
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                // doInBackground only fetches and records codes; views and dialogs are touched
                // only in onPostExecute, on the main thread.
                if(isNetworkAvailable()) {

                    // fetchParameters fills appParams and paramReturnCode, and the code check is
                    // needed because success can come with another code.
                    if (fetchParameters() && paramReturnCode == 0) {
                        // An appclinicinfo failure is not fatal here; it only makes onPostExecute
                        // build the lists from appParams instead. The clinic mapping is reset
                        // before onPostExecute adds new entries to it.
                        appClinicMode = fetchAppData("appclinicinfo") && dataReturnCode == 0;
                        ((mBookingMapping) mBookingMainActivity.this.getApplication()).setAppClinicMode(appClinicMode);
                        ((mBookingMapping) mBookingMainActivity.this.getApplication()).resetClinicMapping();

                        // Without the rules (none yet, or only an earlier load's) the load counts
                        // as failed, and onPostExecute opens the error screen.
                        if (fetchAppData("specialtyrules") && dataReturnCode == 0) {
                            resultCode = 0;
                        }
                    }
                    // Parameters are requested again to check for maintenance
                    else if (fetchParameters() && paramReturnCode == 2014) {
                        resultCode = 2014;
                    }
                }
                else
                    resultCode = 100;   // No network connection

                return null;
            }

            @Override
            protected void onPostExecute(Void done)
            {
                dismissProgress();

                // Only the exact language code "CHI" selects Chinese names and announcements; any
                // other value uses English.
                boolean isChinese = ("CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage()));

                String[] maintenanceStatus;

                // For resultCode -999 the error screen gets paramReturnCode, which is 0 when only
                // a GET_DATA step failed. The fetch methods may already have opened the error
                // screen for HTTP or I/O failures.
                if (resultCode != 0)
                {
                    Intent errorRedirect;

                    if (resultCode == 2014) {
                        showMessageDialog(maintenanceMessage, getString(R.string.maintenance_app_yes_btn));
                    }
                    else if (resultCode == 100) {
                        showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
                    }
                    else {
                        errorRedirect = new Intent(mBookingMainActivity.this, mBookingCustomExceptionActivity.class);
                        errorRedirect.putExtra("errorCode", paramReturnCode);
                        startActivity(errorRedirect);
                    }
                }
                else
                {
                    try
                    {
                        List<String> currentSpecList = new ArrayList<String>();

                        // Each getString or getInt below throws JSONException on a missing key.
                        // The catch at the end then opens the JSON error screen, and the
                        // preparation dialog does not open.
                        String mobileEnquiryPhoneNo = appParams.getString("mobileEnquiryPhoneNo");
                        ((mBookingMapping) mBookingMainActivity.this.getApplication()).setHotline(mobileEnquiryPhoneNo);

                        // Extract the app processing hours, if there are two timings specified
                        if (appParams.getString("applicationProcessPeriod").contains(",")) {
                            // Only a value containing a comma is split. "A,B" sets start A and end
                            // B. "A," splits into a single piece because trailing empty strings
                            // are dropped, so the end period already stored is kept; "," splits
                            // into none, so both are kept.
                            String appProcessingPeriod[] = appParams.getString("applicationProcessPeriod").split(",");

                            String startPeriod = ((appProcessingPeriod.length < 1) ? ((mBookingMapping) mBookingMainActivity.this.getApplication()).getProcessStartPeriod() : appProcessingPeriod[0]);
                            ((mBookingMapping) mBookingMainActivity.this.getApplication()).setProcessStartPeriod(startPeriod);

                            String endPeriod = ((appProcessingPeriod.length < 2) ? ((mBookingMapping) mBookingMainActivity.this.getApplication()).getProcessEndPeriod() : appProcessingPeriod[1]);
                            ((mBookingMapping) mBookingMainActivity.this.getApplication()).setProcessEndPeriod(endPeriod);
                        }

                        // Each limit is stored in the application object, where onCreate reads it
                        // for the next RetryManager, and also in the live retryLimiter, so it
                        // applies at once.
                        int resetEnquiryProtectionPeriod = appParams.getInt("resetEnquiryProtectionPeriod");
                        ((mBookingMapping) mBookingMainActivity.this.getApplication()).setEnquiryProtectionPeriod(resetEnquiryProtectionPeriod);
                        retryLimiter.setEnqWindow(resetEnquiryProtectionPeriod);

                        int maxEnquiryRetry = appParams.getInt("maxEnquiryRetry");
                        ((mBookingMapping) mBookingMainActivity.this.getApplication()).setMaxEnquiryRetry(maxEnquiryRetry);
                        retryLimiter.setEnqMax(maxEnquiryRetry);

                        int resetSubmissionProtectionPeriod = appParams.getInt("resetSubmissionProtectionPeriod");
                        ((mBookingMapping) mBookingMainActivity.this.getApplication()).setSubmissionProtectionPeriod(resetSubmissionProtectionPeriod);
                        retryLimiter.setSubWindow(resetSubmissionProtectionPeriod);

                        int maxSubmissionRetry = appParams.getInt("maxSubmissionRetry");
                        ((mBookingMapping) mBookingMainActivity.this.getApplication()).setMaxSubmissionRetry(maxSubmissionRetry);
                        retryLimiter.setSubMax(maxSubmissionRetry);

                        requiredAndroidVersion = appParams.getString("mobileAndroidVersion");

                        // isAllowPseudoHKID "Y" allows it and any other value forbids it. Without
                        // that key it is allowed only while officialReleaseDate, in milliseconds,
                        // is still ahead of the device clock.
                        if (appParams.has("isAllowPseudoHKID")) {
                            allowPseudoId = ("Y".equals(appParams.getString("isAllowPseudoHKID"))) ? true : false;
                        }
                        else {
                            Long serverDate = appParams.getLong("officialReleaseDate");
                            allowPseudoId = isFutureDate(serverDate);
                        }

                        String customManufacturer = appParams.getString("customPhoneManufacturer");
                        // Whether this device matches the server's device definition turns the
                        // custom camera on or off for the rest of the app.
                        boolean validDevice = matchesCustomDevice(deviceManufacturer, deviceModel, customManufacturer);
                        ((mBookingMapping) mBookingMainActivity.this.getApplication()).setCustomCameraEnabled(validDevice);

                        // The server sends this period as a string; it is parsed to an int before
                        // being stored.
                        String ereferralExpiryPeriod = appParams.getString("ereferralExpiryPeriod");
                        ((mBookingMapping) mBookingMainActivity.this.getApplication()).setEreferralExpiryPeriod(Integer.parseInt(ereferralExpiryPeriod));

                        // isUnderMaintenance holds a flag and an optional list separated by "|".
                        // For "N|ABC" the flag is "N", and "ABC" becomes the special list when
                        // pseudo IDs are allowed; for "N" alone that list is empty.
                        maintenanceStatus = appParams.getString("isUnderMaintenance").split("\\|");

                        if (allowPseudoId) {
                            ((mBookingMapping) mBookingMainActivity.this.getApplication()).setSpecialHkidList((maintenanceStatus.length > 1)? maintenanceStatus[1] : "");
                            ((mBookingMapping) mBookingMainActivity.this.getApplication()).setPseudoIdAllowed(true);
                        }
                        else {
                            ((mBookingMapping) mBookingMainActivity.this.getApplication()).setSpecialHkidList("");
                            ((mBookingMapping) mBookingMainActivity.this.getApplication()).setPseudoIdAllowed(false);
                        }

                        underMaintenance = maintenanceStatus[0];
                        // Trimming makes an announcement of only whitespace count as none in the
                        // dialogs that test for an empty string.
                        announcement = (isChinese) ? appParams.getString("systemAnnouncementsChi") : appParams.getString("systemAnnouncementsEng");
                        announcement = announcement.trim();

                        String enableSurvey = appParams.getString("enableSurvey");
                        ((mBookingMapping) mBookingMainActivity.this.getApplication()).setEnableSurvey(enableSurvey);

                        // Each entry of the chosen array is [specialty code, [clinic entry, ...]];
                        // the form of a clinic entry depends on appClinicMode.
                        JSONArray outerArray = (appClinicMode) ? appClinicInfo.getJSONArray("appClinicInfo") : appParams.getJSONArray("specialtyWithHospitalsList");

                        // With more than one specialty a blank first entry is added, so the list
                        // offers an empty choice. After the English sort it stays first, because
                        // the empty string sorts lowest.
                        if (outerArray.length() > 1)
                        {
                            currentSpecList.add("");
                        }

                        for (int i = 0; i < outerArray.length(); i++)
                        {
                            List<String> currentClinicList = new ArrayList<String>();

                            JSONArray innerArray = outerArray.getJSONArray(i);

                            String specCode = innerArray.getString(0);
                            // The code is turned into a display name through the application
                            // object's mapping for the chosen language.
                            String specName = (isChinese) ? ((mBookingMapping) mBookingMainActivity.this.getApplication()).getSpecialtyChineseName(specCode) : ((mBookingMapping) mBookingMainActivity.this.getApplication()).getSpecialtyEnglishName(specCode);

                            // GYN and OBS get a suffix in the chosen language.
                            // showPreparationDialog later searches these names for "Gynaecology"
                            // and "Obstetrics".
                            if ("GYN".equals(specCode))
                            {
                                specName = specName + ((isChinese) ? "（不包括產科）" : " (not include Obstetrics)");
                            }

                            if ("OBS".equals(specCode))
                            {
                                specName = specName + ((isChinese) ? "（產前檢查）" : " (Antenatal)");
                            }

                            currentSpecList.add(specName);

                            JSONArray hospitalsArray = (JSONArray) innerArray.get(1);

                            String clinicCode = "";
                            String clinicName = "";
                            String displayClinicName = "";
                            JSONArray clinicArray;

                            // Each clinic list begins with a blank entry, as the specialty list
                            // may.
                            currentClinicList.add("");

                            for (int j = 0; j < hospitalsArray.length(); j++)
                            {
                                clinicArray = (JSONArray) hospitalsArray.get(j);

                                // App clinic mode entries hold code, name and display name
                                if (appClinicMode) {
                                    clinicCode = (String) clinicArray.get(0);
                                    clinicName = (String) clinicArray.get(1);
                                    displayClinicName = (String) clinicArray.get(2);

                                    ((mBookingMapping) mBookingMainActivity.this.getApplication()).putSpecialtyEntry(specCode, displayClinicName, clinicName);

                                    currentClinicList.add(displayClinicName);
                                }
                                else {
                                    // Here the second element is a hospital code, normalized per
                                    // specialty and mapped to the cluster code in element 0. It is
                                    // then turned into a localized name, and a code without a name
                                    // is left out of the list.
                                    clinicCode = (String) clinicArray.get(0);
                                    clinicName = mBookingMapping.normalizeHospitalCode(specCode, (String) clinicArray.get(1));
                                    ((mBookingMapping) mBookingMainActivity.this.getApplication()).putClusterCode(clinicName, clinicCode);

                                    if (isChinese) {
                                        clinicName = ((mBookingMapping) mBookingMainActivity.this.getApplication()).getChineseNameFromCode(clinicName);
                                        if (clinicName != null) {
                                            currentClinicList.add(clinicName);
                                        }
                                    } else {
                                        clinicName = ((mBookingMapping) mBookingMainActivity.this.getApplication()).getEnglishNameFromCode(clinicName);
                                        if (clinicName != null) {
                                            currentClinicList.add(clinicName);
                                        }
                                    }
                                }

                                // Clinic lists are only sorted for English
                                if (!isChinese) {
                                    // The sort runs after each clinic is added, which gives the
                                    // same order as one sort at the end; the blank first entry
                                    // stays first.
                                    Collections.sort((currentClinicList));
                                }
                            }

                            // setClinicList keeps the list only for the twelve codes it knows;
                            // lists for other codes are dropped.
                            setClinicList(specCode, currentClinicList);

                        }


                        if (!isChinese)
                        {
                            Collections.sort(currentSpecList);
                        }

                        specialtyList = currentSpecList.toArray(new String[currentSpecList.size()]);

                        // The bundle carries both the specialty list and every clinic array;
                        // arrays not filled by this load are put in as null or with their earlier
                        // values.
                        specHospBundle.putStringArray("specList", specialtyList);

                        specHospBundle.putStringArray("gynClinicList", gynClinicList);
                        specHospBundle.putStringArray("entClinicList", entClinicList);
                        specHospBundle.putStringArray("ophClinicList", ophClinicList);
                        specHospBundle.putStringArray("ortClinicList", ortClinicList);
                        specHospBundle.putStringArray("nsClinicList", nsClinicList);
                        specHospBundle.putStringArray("ctsClinicList", ctsClinicList);
                        specHospBundle.putStringArray("medClinicList", medClinicList);
                        specHospBundle.putStringArray("paeClinicList", paeClinicList);
                        specHospBundle.putStringArray("surClinicList", surClinicList);
                        specHospBundle.putStringArray("obsClinicList", obsClinicList);
                        specHospBundle.putStringArray("anaClinicList", anaClinicList);
                        specHospBundle.putStringArray("oncClinicList", oncClinicList);

                        // The same bundle is also handed to setClinicLists.
                        setClinicLists(specHospBundle);

                        errorLogEnabled = appParams.getString("enableMobileAppErrorLog");

                        // The flag records whether serverDatetime came from the server or from
                        // this device's clock.
                        if (appParams.has("currentDatetime")) {
                            serverDatetime = appParams.getLong("currentDatetime");
                            datetimeFromServer = true;
                        }
                        else {
                            serverDatetime = System.currentTimeMillis();
                            datetimeFromServer = false;
                        }

                        if (appParams.has("postAppActionBySpecialty")) {
                            postAppActionBySpecialty = appParams.getString("postAppActionBySpecialty");
                        }

                        // specialtyRules here comes from the GET_DATA call in this load, since
                        // resultCode 0 requires that call to succeed.
                        specialtyRulesText = (specialtyRules.has("specialtyRules")) ? specialtyRules.getString("specialtyRules") : "";


                        // Only a complete load reaches the preparation dialog, and that dialog
                        // leads on to openSubmitForm.
                        showPreparationDialog();

                    }
                    catch (JSONException e)
                    {
                        Intent errorRedirect = new Intent(mBookingMainActivity.this, mBookingCustomExceptionActivity.class);
                        errorRedirect.putExtra("errorMessage", getString(R.string.error_msg_json));
                        startActivity(errorRedirect);
                    }
                }

            }
        }.execute();
    }

    /**
     * Requests a GET_SALT session key in the background without a progress mask, and on success
     * uploads the pending debug log with that key. A network or parse failure ends the task
     * quietly and leaves the log file in place.
     */
    public void fetchSessionKey()
    {
        // Parameters for submission
        final JSONObject json = new JSONObject();

        try {
            json.put("deviceid", deviceId);
            json.put("language", ((mBookingMapping) this.getApplication()).getDefaultLanguage());
            json.put("version", ((mBookingMapping) this.getApplication()).getVersionName());
            json.put("devicetoken", deviceToken);
        } catch (JSONException e) {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            errorRedirect.putExtra("errorCode", 6001);
            startActivity(errorRedirect);
        }

        final String taskSpec = "GET_SALT";
        final String requestBody = json.toString();
        logEvent("i", "===Input json===", requestBody);

        new AsyncTask<Void, Void, Void>()
        {
            // Set from the response's "success" flag; onPostExecute reads it only after
            // doInBackground has finished.
            boolean success = false;

            /** Return code of the AsyncTask */
            int resultCode = -999;

            @Override
            protected void onPreExecute() {}

            @Override
            protected Void doInBackground(Void... voids)
            {
                if(isNetworkAvailable())
                {
                    HttpsRequester http = new HttpsRequester(getApplicationContext(), "S", taskSpec);

                    // A fixed 5000 ms timeout, unlike the data requests, which use the session
                    // timeout from the application object.
                    int timeout = 5000;
                    HttpsURLConnection conn = http.openConnectionByPath(timeout, requestBody);

                    try
                    {
                        if (conn.getResponseCode() == 200)
                        {
                            InputStream respondStream = conn.getInputStream();

                            if (respondStream != null)
                            {
                                String responseBody = http.readStream(respondStream);
                                logEvent("i", "===Output json===", responseBody);

                                JSONObject responseJsonObject = new JSONObject(responseBody);

                                // A response without "success" throws and ends the task through
                                // the catch below, so the log is not uploaded.
                                success = responseJsonObject.getBoolean("success");

                                if (success)
                                {
                                    JSONObject resultJsonObject = new JSONObject(responseJsonObject.getString("result"));
                                    // sessionKey is written on the background thread;
                                    // reportErrorDetails reads it in onPostExecute, which runs
                                    // after doInBackground completes.
                                    sessionKey = resultJsonObject.getString("key");
                                }
                            }
                        }
                    }
                    catch (Exception e1) {
                        return null;
                    }
                }
                else {
                    resultCode = 100;   // No network connection
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void done)
            {
                // Upload the existing debug log
                if (success == true) {
                    // reportErrorDetails runs on the main thread here and deletes the log file
                    // only when the server confirms the upload.
                    reportErrorDetails(errorReporter.readLog());
                }
            }

        }.execute();
    }

    /**
     * Fetches a fresh session key behind a progress mask and fills the submit form intent with the
     * loaded configuration. It then shows the upgrade or maintenance dialog instead of the form,
     * shows the announcement before the form, or opens the form directly.
     */
    public void openSubmitForm()
    {
        // Final so that the announcement dialog's button can still start this intent later.
        final Intent submitForm = new Intent(mBookingMainActivity.this, mBookingSubmitInputFormMainActivity.class);

        // Parameters for submission
        final JSONObject json = new JSONObject();

        try {
            json.put("deviceid", deviceId);
            json.put("language", ((mBookingMapping) this.getApplication()).getDefaultLanguage());
            json.put("version", ((mBookingMapping) this.getApplication()).getVersionName());
            json.put("devicetoken", deviceToken);
        } catch (JSONException e) {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            errorRedirect.putExtra("errorCode", 6001);
            startActivity(errorRedirect);
        }

        final String taskSpec = "GET_SALT";
        final String requestBody = json.toString();
        logEvent("i", "===Input json===", requestBody);

        new AsyncTask<Void, Void, Void>()
        {
            /** Return code of the AsyncTask */
            int resultCode = -999;

            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.mask_processing));
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                if(isNetworkAvailable())
                {
                    HttpsRequester http = new HttpsRequester(getApplicationContext(), "S", taskSpec);
                    int timeout = 5000;
                    HttpsURLConnection conn = http.openConnection(timeout, requestBody);

                    try
                    {
                        if (conn.getResponseCode() == 200)
                        {
                            InputStream respondStream = conn.getInputStream();

                            if (respondStream != null)
                            {
                                String responseBody = http.readStream(respondStream);
                                logEvent("i", "===Output json===", responseBody);

                                JSONObject responseJsonObject = new JSONObject(responseBody);

                                boolean success = responseJsonObject.getBoolean("success");

                                if (success)
                                {
                                    JSONObject resultJsonObject = new JSONObject(responseJsonObject.getString("result"));
                                    sessionKey = resultJsonObject.getString("key");
                                    // resultCode becomes 0 only after the key is stored, so
                                    // onPostExecute never opens the form without one.
                                    resultCode = 0;
                                }
                                else
                                {
                                    // A server refusal opens the error screen with its return_code
                                    // from the background thread; resultCode stays -999, so the
                                    // form does not open.
                                    Intent errorRedirect = new Intent(mBookingMainActivity.this, mBookingCustomExceptionActivity.class);
                                    errorRedirect.putExtra("errorCode", responseJsonObject.getInt("return_code"));
                                    startActivity(errorRedirect);
                                }
                            }
                        }
                        else if (conn.getResponseCode() == 504)
                        {
                            // Status 504 and other non-200 statuses both use code 9001, but each
                            // carries its own message.
                            Intent errorRedirect = new Intent(mBookingMainActivity.this, mBookingCustomExceptionActivity.class);
                            errorRedirect.putExtra("errorCode", 9001);
                            errorRedirect.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
                            startActivity(errorRedirect);
                        }
                        else
                        {
                            // Other Server / Firewall / Proxy error
                            Intent errorRedirect = new Intent(mBookingMainActivity.this, mBookingCustomExceptionActivity.class);
                            errorRedirect.putExtra("errorCode", 9001);
                            errorRedirect.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
                            startActivity(errorRedirect);
                        }
                    }
                    catch (IOException e1)
                    {
                        // An I/O failure uses code 9002; other exceptions open the error screen
                        // with no code.
                        Intent errorRedirect = new Intent(mBookingMainActivity.this, mBookingCustomExceptionActivity.class);
                        errorRedirect.putExtra("errorCode", 9002);
                        startActivity(errorRedirect);
                    }
                    catch (Exception e1) {
                        Intent errorRedirect = new Intent(mBookingMainActivity.this, mBookingCustomExceptionActivity.class);
                        startActivity(errorRedirect);
                    }
                }
                else
                    resultCode = 100;   // No network connection

                return null;
            }

            @Override
            protected void onPostExecute(Void done)
            {
                dismissProgress();

                // Without a fresh key the form does not open: a failed request has already opened
                // the error screen, and no network shows the message, as in loadAppConfig.
                if (resultCode != 0) {
                    if (resultCode == 100) {
                        showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
                    }
                    return;
                }

                // The form receives the session key, patient type, timing log and every value
                // loadAppConfig stored, including the specialty and clinic bundle.
                submitForm.putExtra("sk", sessionKey);
                submitForm.putExtra("patientType", patientType);
                submitForm.putExtra("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
                submitForm.putExtra("actionTimeLog", actionTimeLog);

                submitForm.putExtra("allowPsuedoID", allowPseudoId);

                submitForm.putExtra("specHospBundle", specHospBundle);

                submitForm.putExtra("devicetoken", deviceToken);
                submitForm.putExtra("enableMobileAppErrorLog", errorLogEnabled);
                submitForm.putExtra("currentDatetime", serverDatetime);
                submitForm.putExtra("getCurrentDatetimeFromServer", datetimeFromServer);
                submitForm.putExtra("postAppActionBySpecialty", postAppActionBySpecialty);
                submitForm.putExtra("specialtyRules", specialtyRulesText);

                // When isVersionAtMost(required version, this app's version) is false, the upgrade
                // dialog replaces the form.
                if (!BaseActivity.isVersionAtMost(requiredAndroidVersion, ((mBookingMapping) mBookingMainActivity.this.getApplication()).getVersionName())) {
                    showUpgradeDialog();
                }
                else if("Y".equals(underMaintenance))
                {
                    // Maintenance shows the server announcement, or the built-in message when that
                    // is empty, and the form does not open.
                    announcement = ("".equals(announcement)) ? getString(R.string.maintenance_msg) : announcement;
                    showMessageDialog(announcement, getString(R.string.maintenance_app_yes_btn));
                }
                else if (!"".equals(announcement)) {
                    // A non-empty announcement has to be acknowledged: the dialog cannot be
                    // cancelled, and its only button opens the form.
                    AlertDialog popupAlert = new AlertDialog.Builder(mBookingMainActivity.this).create();
                    popupAlert.setMessage(announcement);
                    popupAlert.setCancelable(false);
                    popupAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.maintenance_app_yes_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(submitForm);
                        }
                    });

                    final AlertDialog dialog = popupAlert;
                    // The dialog's button and message views exist only once it is shown, so their
                    // text sizes are set in the show listener.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            TextView alertTextView = (TextView) dialog.findViewById(android.R.id.message);
                            alertTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
                        }
                    });

                    dialog.show();
                }
                else {
                    startActivity(submitForm);
                }

            }

        }.execute();
    }

    /**
     * Builds an HTML list of the loaded specialties for the patient to prepare for. Confirming
     * logs the time spent and calls openSubmitForm. It relies on specialtyList from a completed
     * loadAppConfig.
     */
    public void showPreparationDialog() {

        AlertDialog.Builder prepDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.activity_m_booking_submit_patient_notice_dialog_layout, null);

        String preparationMessage = "";
        TextView preparationTitleView;

        // The blank first entry exists only when there are at least two specialties (length above
        // 2); with a single specialty the array has one entry at index 0.
        int firstIndex = (specialtyList.length > 2) ? 1 : 0;
        boolean isChinese = ("CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage()));

        // Three specialties are replaced by their own resource text, and the rest are listed as "
        // - name"; every line but the last ends in <br/>. For example ["", "A", "B"] gives " -
        // A<br/> - B".
        for (int i = firstIndex; i < specialtyList.length; i++) {

            String currentSpecialty = specialtyList[i].trim();

            // Order matters here: a name holding both words, such as one ending in the GYN suffix,
            // takes this first branch.
            if (currentSpecialty.contains("Gynaecology")) {
                currentSpecialty = getString(R.string.pat_preparation_dialog_msg2);
                preparationMessage = (i != (specialtyList.length -1)) ? (preparationMessage + currentSpecialty + "<br/>" ) : (preparationMessage + currentSpecialty);
            }
            else if (currentSpecialty.contains("Obstetrics")) {
                currentSpecialty = getString(R.string.pat_preparation_dialog_msg2_obs);
                preparationMessage = (i != (specialtyList.length -1)) ? (preparationMessage + currentSpecialty + "<br/>" ) : (preparationMessage + currentSpecialty);
            }
            else if (currentSpecialty.contains("Anaesthesiology")) {
                currentSpecialty = getString(R.string.pat_preparation_dialog_msg2_ana);
                preparationMessage = (i != (specialtyList.length -1)) ? (preparationMessage + currentSpecialty + "<br/>" ) : (preparationMessage + currentSpecialty);
            }
            else {
                if (i == (specialtyList.length -1)) {
                    // In Chinese the short name from the application object is shown instead of
                    // the full display name.
                    preparationMessage += " - " + (isChinese ? ((mBookingMapping) getApplication()).getSpecialtyShortName(currentSpecialty) : currentSpecialty);
                }
                else {
                    preparationMessage += " - " + (isChinese ? ((mBookingMapping) getApplication()).getSpecialtyShortName(currentSpecialty) : currentSpecialty) + "<br/>";
                }
            }
        }

        TextView textView2 = (TextView) dialogView.findViewById(R.id.tvPreparation2);
        // Html.fromHtml turns the <br/> separators into line breaks.
        textView2.setText(Html.fromHtml(preparationMessage));

        TextView textView3 = (TextView) dialogView.findViewById(R.id.tvPreparation3);
        textView3.setText(Html.fromHtml(getString(R.string.pat_preparation_dialog_msg3)));

        prepDialogBuilder.setView(dialogView);

        AlertDialog prepDialog = prepDialogBuilder.create();
        preparationTitleView = new TextView(this);
        preparationTitleView.setText(getString(R.string.open_submit_dialog_title));
        preparationTitleView.setPadding(40, 40, 40, 40);
        preparationTitleView.setTextColor(Color.BLACK);
        preparationTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        prepDialog.setCustomTitle(preparationTitleView);
        // The buttons are swapped from their usual sense: the positive button carries the "no"
        // label and only closes the dialog, while the negative one carries "yes" and continues.
        prepDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.open_submit_dialog_no_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing, just dismiss the dialog
            }
        });

        prepDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.open_submit_dialog_yes_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Alright, the user is prepared, start the submit form process
                actionTimeLog = formatElapsed("Step 0 (Patient preparation dialog)", preparationDialogAt, actionTimeLog);
                openSubmitForm();
            }
        });

        final AlertDialog prepDialogFinal = prepDialog;
        prepDialogFinal.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                prepDialogFinal.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                prepDialogFinal.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                prepDialogFinal.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                prepDialogFinal.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            }
        });

        // The start time is taken just before show, so the elapsed time covers only how long the
        // dialog was open.
        preparationDialogAt = new Date();

        prepDialog.show();

        // Cleared so the next pass through the submit path needs a new patient-type choice.
        patientTypeChosen = false;

    }

    /**
     * Shown for new or unknown patients before loading. Confirming logs the time and starts
     * loadAppConfig; the other button only closes the dialog.
     */
    public void showNewPatientDialog() {

        AlertDialog.Builder npDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.activity_m_booking_custom_notice_dialog_layout, null);

        TextView textView1 = (TextView) dialogView.findViewById(R.id.tvNewPreparation1);

        npDialogBuilder.setView(dialogView);

        AlertDialog npDialog = npDialogBuilder.create();
        TextView npTitleView = new TextView(this);
        npTitleView.setText(getString(R.string.new_patient_dialog_title));
        npTitleView.setPadding(40, 40, 40, 40);
        npTitleView.setTextColor(Color.BLACK);
        npTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        npDialog.setCustomTitle(npTitleView);

        String npMessage = "";
        // The message prefix follows patientType. handleAction opens this dialog only for "N" and
        // "U"; for any other value the text would stay empty.
        if ("N".equals(patientType)) {
            npMessage = getString(R.string.new_patient_dialog_new_pat_prefix) + getString(R.string.new_patient_dialog_msg_suffix);
        }
        else if ("U".equals(patientType)) {
            npMessage = getString(R.string.new_patient_dialog_un_pat_prefix) + getString(R.string.new_patient_dialog_msg_suffix);
        }

        textView1.setText(npMessage);

        // As in the preparation dialog, the negative button carries the "yes" label and continues.
        npDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.new_patient_dialog_yes_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionTimeLog = formatElapsed("Step 0 (New patient dialog)", newPatientDialogAt, actionTimeLog);
                loadAppConfig();
            }
        });
        npDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.new_patient_dialog_no_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing, just dismiss the dialog
            }
        });

        final AlertDialog npDialogFinal = npDialog;
        npDialogFinal.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                npDialogFinal.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                npDialogFinal.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

                // The fixed height of 300 pixels applies only when the language code is exactly
                // "EN".
                if ("EN".equals(((mBookingMapping) getApplication()).getDefaultLanguage())) {
                    npDialogFinal.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setHeight(300);
                }

                npDialogFinal.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                npDialogFinal.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);

                if ("EN".equals(((mBookingMapping) getApplication()).getDefaultLanguage())) {
                    npDialogFinal.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setHeight(300);
                }
            }
        });

        // The start time is taken just before show, for the elapsed time logged on confirm.
        newPatientDialogAt = new Date();

        npDialog.show();

        patientTypeChosen = false;

    }

    /**
     * Runs the home-screen action after the parameter check. Submit needs camera and storage
     * permissions and a patient-type choice. Submit and enquiry first offer the notification
     * settings, once, when notifications are off, and service guide opens with no checks.
     */
    public void handleAction(String theAction) {

        if("onSubmit".equals(theAction)) {

            // Without both permissions, checkCameraPermission("MAINPAGE") is called instead and no
            // dialog is shown.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                String options[];
                String dialogTitle;
                final String OLD_PATIENT = "O", NEW_PATIENT = "N", UNKNOWN_PATIENT = "U";
                TextView textView;

                // The prompt is shown only once, because markNotificationPrompted stores the flag.
                // The tapped action does not carry on afterwards, so the user has to tap again.
                if (!NotificationHelper.areNotificationsEnabled(getApplicationContext()) && !notificationPrompted) {
                    showNotificationPermissionDialog();
                    markNotificationPrompted();
                } else {

                    dialogTitle = getString(R.string.attend_ha_dialog_title);
                    // Retrieve all button options
                    options = new String[]{
                            getString(R.string.attend_ha_dialog_option_1),
                            getString(R.string.attend_ha_dialog_option_2),
                            getString(R.string.attend_ha_dialog_option_3),
                    };

                    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.mBookingDialogStyle);
                    AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                    textView = new TextView(this);
                    textView.setText(dialogTitle);
                    textView.setPadding(40, 40, 40, 40);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                    builder.setCustomTitle(textView);
                    // Setup radio button selection
                    builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int option) {

                            // The option index maps to O, N and U in the order of the three string
                            // resources above.
                            switch (option) {
                                case 0:
                                    patientType = OLD_PATIENT;
                                    break;     // Old patient
                                case 1:
                                    patientType = NEW_PATIENT;
                                    break;     // New patient
                                case 2:
                                    patientType = UNKNOWN_PATIENT;
                                    break;     // Unknown
                            }

                            patientTypeChosen = true;
                        }
                    });

                    // The negative button carries the confirm label here as well.
                    builder.setNegativeButton(R.string.attend_ha_dialog_yes_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {

                            if (patientTypeChosen) {
                                // patientTypeSelectedAt was set just before the dialog showed, so
                                // this logs the time taken to choose.
                                actionTimeLog = formatElapsed("Step 0 (New / Old patient selection) - " + patientType, patientTypeSelectedAt, actionTimeLog);

                                // "N" and "U" see an extra notice first, and that notice calls
                                // loadAppConfig; "O" goes straight to loading.
                                if (NEW_PATIENT.equals(patientType) || UNKNOWN_PATIENT.equals(patientType)) {
                                    showNewPatientDialog();
                                    return;
                                }
                                else if (OLD_PATIENT.equals(patientType)) {
                                    loadAppConfig();
                                }
                            }
                            else {
                                // The dialog still closes after the toast, so the user has to
                                // start again from the button.
                                Toast.makeText(getApplicationContext(), mBookingMainActivity.this.getString(R.string.alert_new_old_pat_option), Toast.LENGTH_LONG).show();
                            }

                        }
                    });

                    // A null listener means this button only closes the dialog.
                    builder.setPositiveButton(R.string.attend_ha_dialog_no_btn, null);

                    AlertDialog alert = builder.create();

                    patientTypeSelectedAt = new Date();

                    alert.show();

                    // The buttons exist only after show, so they are styled here instead of in a
                    // show listener.
                    Button b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    b.setAllCaps(false);

                    b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    b.setAllCaps(false);

                }
            } else {
                checkCameraPermission("MAINPAGE");
            }
        }

        if("onEnquiry".equals(theAction)) {

            if (!NotificationHelper.areNotificationsEnabled(getApplicationContext()) && !notificationPrompted) {
                showNotificationPermissionDialog();
                markNotificationPrompted();
            }
            else {

                // The enquiry screen gets the current language and push token; the enquiry path
                // has no permission check.
                Intent enquiryForm = new Intent(this, mBookingEnquiryMainActivity.class);
                enquiryForm.putExtra("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
                enquiryForm.putExtra("devicetoken", deviceToken);
                startActivity(enquiryForm);
            }

        }

        if("onServiceGuide".equals(theAction)) {

            final Intent serviceGuide = new Intent(this, mBookingServiceGuideMainActivity.class);
            serviceGuide.putExtra("language", ((mBookingMapping) this.getApplication()).getDefaultLanguage());
            startActivity(serviceGuide);
        }


    }

    /**
     * Decides from a case-insensitive definition of "MANUFACTURER [MODEL]" entries whether this
     * device may use the custom camera. A blank definition allows no device, and "ALL" on its own
     * allows every device. With "MAKERA M1,MAKERB", a MAKERB device of any model matches, while a
     * MAKERA device matches only with model M1.
     */
    public boolean matchesCustomDevice(String deviceManuf, String deviceModel, String validDeviceDefinition) {
        boolean validDevice = true;

        if ("".equals(validDeviceDefinition.trim())) {
            validDevice = false;
        }
        else {
            String indefUpper = validDeviceDefinition.toUpperCase();
            String deviceManufUpper = deviceManuf.toUpperCase();
            String deviceModelUpper = deviceModel.toUpperCase();

            String specSets[];
            String manufModelDef[];

            // With a comma, the entries are tried in order and the first matching entry decides;
            // if none matches, the result is false.
            if (indefUpper.contains(",")) {

                validDevice = false;

                specSets = indefUpper.split(",");

                for(int i = 0; i < specSets.length; i++) {

                    // An entry is taken as matching when it contains the device's manufacturer
                    // anywhere; only its second space-separated word is read as the model.
                    if (specSets[i].contains(deviceManufUpper)) {
                        manufModelDef = specSets[i].trim().split(" ");
                        if (manufModelDef.length > 1) {
                            if (deviceModelUpper.equals(manufModelDef[1])) {
                                validDevice = true;
                                break;
                            }
                            else {
                                continue;
                            }
                        }
                        else {
                            validDevice = true;
                            // No model specified, any device (model) by the manufacturer can be used for booking
                            break;
                        }
                    }
                    else {
                        continue;
                    }
                }
            }
            else {

                // "ALL" is recognized only as the whole definition, not as one entry inside a
                // comma list.
                indefUpper = validDeviceDefinition.toUpperCase();
                if ("ALL".equals(indefUpper)) {
                    validDevice = true;
                }
                else if (indefUpper.contains(deviceManufUpper)) {
                    validDevice = false;

                    manufModelDef = indefUpper.split(" ");
                    if (manufModelDef.length > 1) {
                        validDevice = (deviceModelUpper.equals(manufModelDef[1])) ? true : false;
                    }
                    else {
                        validDevice = true;
                        // No model specified, any device (model) by the manufacturer can be used for booking
                    }
                }
                else {
                    validDevice = false;
                }
            }
        }

        return validDevice;
    }

    /**
     * Synchronous GET_DATA request for one data type, run from loadAppConfig's background thread.
     * It returns the response's success flag and sets dataReturnCode, and on success with code 0
     * it stores the result as appClinicInfo or specialtyRules. HTTP and I/O failures open the
     * error screen and return false.
     */
    public boolean fetchAppData(String appDataType)
    {       
        // Parameters for submission
        final JSONObject json = new JSONObject();

        try {
            json.put("deviceid", deviceId);
            json.put("language", ((mBookingMapping) this.getApplication()).getDefaultLanguage());
            json.put("version", ((mBookingMapping) this.getApplication()).getVersionName());
            json.put("appdatatype", appDataType);
        } catch (JSONException e) {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            errorRedirect.putExtra("errorCode", 6001);
            startActivity(errorRedirect);
        }

        final String taskSpec = "GET_DATA";
        final String requestBody = json.toString();
        logEvent("i", "===Input json===", requestBody);

        boolean ifSuccess = false;

        HttpsRequester http = new HttpsRequester(getApplicationContext(), "S", taskSpec);

        // The timeout comes from the application object, unlike the fixed 5000 ms used for the
        // session key request.
        int timeout = ((mBookingMapping) this.getApplication()).getSessionTimeoutMillis();
        HttpsURLConnection conn = http.openConnection(timeout, requestBody);

        try
        {
            if (conn.getResponseCode() == 200)
            {
                InputStream respondStream = conn.getInputStream();

                if (respondStream != null)
                {
                    String responseBody = http.readStream(respondStream);
                    logEvent("i", "===Output json===", responseBody);

                    JSONObject responseJsonObject = new JSONObject(responseBody);

                    // return_code is read before success, so a response without it throws and is
                    // handled by the general exception branch.
                    dataReturnCode = responseJsonObject.getInt("return_code");
                    ifSuccess = responseJsonObject.getBoolean("success");

                    // A type other than the two known ones is fetched but not stored.
                    if (ifSuccess && dataReturnCode == 0)
                    {
                        if ("appclinicinfo".equals(appDataType)) {
                            appClinicInfo = responseJsonObject.getJSONObject("result");
                        }

                        if ("specialtyrules".equals(appDataType)) {
                            specialtyRules = responseJsonObject.getJSONObject("result");
                        }
                    }
                }
            }
            else if (conn.getResponseCode() == 504)
            {
                Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
                errorRedirect.putExtra("errorCode", 9001);
                errorRedirect.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
                startActivity(errorRedirect);
            }
            else
            {
                // Other Server / Firewall / Proxy error
                Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
                errorRedirect.putExtra("errorCode", 9001);
                errorRedirect.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
                startActivity(errorRedirect);
            }
        }
        catch (IOException e1)
        {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            errorRedirect.putExtra("errorCode", 9002);
            startActivity(errorRedirect);
        }
        catch (Exception e1) {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            startActivity(errorRedirect);
        }

        // true can come back with a nonzero dataReturnCode, so callers test the code as well.
        return ifSuccess;
    }

    /**
     * Synchronous GET_PARAM request that loads appParams and the encryption suffix. It returns
     * true for success with code 0 and an encryptSuffixBase64 value; for code 2014 it stores the
     * maintenance text and returns the success flag, so callers test paramReturnCode too.
     */
    public boolean fetchParameters()
    {
        // Parameters for submission
        final JSONObject json = new JSONObject();

        try {
            json.put("deviceid", deviceId);
            json.put("language", ((mBookingMapping) this.getApplication()).getDefaultLanguage());
            json.put("version", ((mBookingMapping) this.getApplication()).getVersionName());
            json.put("devicetoken", deviceToken);
        } catch (JSONException e) {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            errorRedirect.putExtra("errorCode", 6001);
            startActivity(errorRedirect);
        }

        final String taskSpec = "GET_PARAM";
        final String requestBody = json.toString();
        logEvent("i", "===Input json===", requestBody);

        boolean ifSuccess = false;

        HttpsRequester http = new HttpsRequester(getApplicationContext(), "S", taskSpec);

        int timeout = ((mBookingMapping) this.getApplication()).getSessionTimeoutMillis();
        HttpsURLConnection conn = http.openConnectionByPath(timeout, requestBody);

        try
        {
            if (conn.getResponseCode() == 200)
            {
                InputStream respondStream = conn.getInputStream();

                if (respondStream != null)
                {
                    String responseBody = http.readStream(respondStream);
                    logEvent("i", "===Output json===", responseBody);

                    JSONObject responseJsonObject = new JSONObject(responseBody);

                    paramReturnCode = responseJsonObject.getInt("return_code");
                    ifSuccess = responseJsonObject.getBoolean("success");

                    if (ifSuccess && paramReturnCode == 0)
                    {
                        // appParams is replaced only on success with code 0, so other answers
                        // leave the earlier parameters in place.
                        appParams = responseJsonObject.getJSONObject("result");

                        if (appParams.has("encryptSuffixBase64")) {
                            encryptSuffix = appParams.getString("encryptSuffixBase64");
                            // The suffix arrives Base64-encoded; it is decoded to a string with
                            // the platform's default charset and handed to the application object.
                            encryptSuffix = new String(Base64.decode(encryptSuffix, Base64.DEFAULT));

                            ((mBookingMapping) mBookingMainActivity.this.getApplication()).setEncryptSuffix(encryptSuffix);
                        }
                        else {
                            // Without the suffix the call counts as failed, although appParams has
                            // already been replaced by this response.
                            ifSuccess = false;
                            return ifSuccess;
                        }

                    }
                    else {
                        // Only a successful 2014 answer updates maintenanceMessage; the dialog
                        // shown for maintenance reads that field.
                        if (ifSuccess && paramReturnCode == 2014) {
                            maintenanceMessage = responseJsonObject.getString("result");
                        }
                    }
                }
            }
            else if (conn.getResponseCode() == 504)
            {
                Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
                errorRedirect.putExtra("errorCode", 9001);
                errorRedirect.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
                startActivity(errorRedirect);
            }
            else
            {
                // Other Server / Firewall / Proxy error
                Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
                errorRedirect.putExtra("errorCode", 9001);
                errorRedirect.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
                startActivity(errorRedirect);
            }
        }
        catch (IOException e1)
        {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            errorRedirect.putExtra("errorCode", 9002);
            startActivity(errorRedirect);
        }
        catch (Exception e1) {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            startActivity(errorRedirect);
        }

        return ifSuccess;
    }

    /**
     * Refreshes parameters in the background, then shows the maintenance or announcement dialog or
     * runs the action directly. The same two-step GET_PARAM pattern as loadAppConfig chooses
     * between code 0, code 2014, no network and an error.
     */
    public void checkMaintenanceAndProceed(String theAction) {

        final String requestedAction = theAction;

        new AsyncTask<Void, Void, Void>()
        {
            /** Return code of the AsyncTask */
            int resultCode = -999;

            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.mask_processing));
            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                if(isNetworkAvailable()) {

                    if (fetchParameters() && paramReturnCode == 0) {
                        resultCode = 0;
                    }
                    // Parameters are requested again to check for maintenance
                    else if (fetchParameters() && paramReturnCode == 2014) {
                        resultCode = 2014;
                    }

                }
                else
                    resultCode = 100;   // No network connection

                return null;
            }

            @Override
            protected void onPostExecute(Void done)
            {
                dismissProgress();

                boolean isChinese = ("CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage()));

                String[] maintenanceStatus;

                if (resultCode != 0)
                {
                    Intent errorRedirect;

                    // Maintenance and no network each show a message and stop; the action does not
                    // run.
                    if (resultCode == 2014) {
                        showMessageDialog(maintenanceMessage, getString(R.string.maintenance_app_yes_btn));
                        return;
                    }
                    else if (resultCode == 100) {
                        showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
                        return;
                    }
                    else {
                        // Any other outcome opens the error screen with paramReturnCode.
                        errorRedirect = new Intent(mBookingMainActivity.this, mBookingCustomExceptionActivity.class);
                        errorRedirect.putExtra("errorCode", paramReturnCode);
                        startActivity(errorRedirect);
                    }
                }
                else
                {
                    try
                    {

                        maintenanceStatus = appParams.getString("isUnderMaintenance").split("\\|");

                        underMaintenance = maintenanceStatus[0];
                        announcement = (isChinese) ? appParams.getString("systemAnnouncementsChi") : appParams.getString("systemAnnouncementsEng");
                        announcement = announcement.trim();

                        // Under maintenance the dialog's button opens the store listing, whatever
                        // the action was.
                        if (underMaintenance.equals("Y")) {
                            announcement = (("").equals(announcement) ? (getString(R.string.maintenance_msg)) : announcement);
                            showUpdateDialog(announcement, getString(R.string.maintenance_app_yes_btn), requestedAction);
                        }
                        else {
                            // With no announcement the action runs at once, with no dialog.
                            if ("".equals(announcement)) {
                                handleAction(requestedAction);
                            }
                            else {
                                // Five "|" are appended and the split keeps trailing empty strings
                                // (limit -1), so any text gives at least six pieces. For example
                                // "Hello" becomes ["Hello","","","","",""].
                                String[] announcementSegments = (announcement + "|||||").split("\\|", -1);
                                // The announcement is a pipe-separated list of pieces that is
                                // recombined for each action. For "A|B|C|D|E|F", a submit or
                                // service-guide tap shows "ABDC" and an enquiry shows "AEBFC".
                                // Missing pieces count as empty, so a plain text shows as it is.
                                String composedAnnouncement = ((("onSubmit").equals(requestedAction) || ("onServiceGuide").equals(requestedAction))? (announcementSegments[0]+ announcementSegments[1]+ announcementSegments[3] + announcementSegments[2]) : (announcementSegments[0]+announcementSegments[4] + announcementSegments[1]+announcementSegments[5]+announcementSegments[2]));
                                // Through showUpdateDialog, the button runs the enquiry action,
                                // but for submit and service guide it opens the store listing.
                                showUpdateDialog(composedAnnouncement, getString(R.string.maintenance_app_yes_btn), requestedAction);
                            }
                        }

                    }
                    catch (JSONException e)
                    {
                        Intent errorRedirect = new Intent(mBookingMainActivity.this, mBookingCustomExceptionActivity.class);
                        errorRedirect.putExtra("errorMessage", getString(R.string.error_msg_json));
                        startActivity(errorRedirect);
                    }
                }

            }
        }.execute();
    }

    /**
     * Shows the expanded banner as a focusable popup at the bottom, dims the activity window to
     * half, and opens the news page in a browser when the image is tapped. Each close control
     * dismisses the popup, and the dismiss listener restores the strip and full opacity.
     */
    public void showBanner() {

        View subView = getLayoutInflater().inflate(R.layout.activity_m_booking_banner_layout_single,null);

        final ColorDrawable cd = new ColorDrawable(0x00FFFFFF);                 // Transparency

        ImageView banner = (ImageView) subView.findViewById(R.id.iv_banner);
        banner.setImageResource(R.drawable.banner_novel_coronavirus);

        // The page language follows the app: "CHI" selects the Chinese page parameter, and any
        // other value the English one.
        String language = ("CHI".equals(((mBookingMapping) this.getApplication()).getDefaultLanguage())) ? "CHIB5" : "ENG";
        final String newsUrl = "https://www.clinicinfo.example/visitor/visitor_index.asp?Content_ID=254422&Lang=" + language + "&Dimension=100&Parent_ID=10000&Ver=HTML";

        banner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse(newsUrl));
                startActivity(i);
            }
        });

        // A focusable popup takes the touches and the back key while it is shown.
        bannerPopup = new PopupWindow(subView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        bannerPopup.setAnimationStyle(R.style.BottomFade);
        bannerPopup.setBackgroundDrawable(cd);
        bannerPopup.showAtLocation(bannerExtraInfo, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        // The window stays dimmed until BannerDismissListener sets the alpha back to 1.
        setWindowAlpha(0.5f);

        bannerPopup.setOnDismissListener(new BannerDismissListener());

        // Touches are not consumed here, so the child views still receive their clicks.
        subView.setOnTouchListener(new View.OnTouchListener() {

            @Override

            public boolean onTouch(View arg0, MotionEvent arg1) {

                return false;

            }

        });

        TextView tvExpandedBannerExtraInformation = (TextView) subView.findViewById(R.id.tvExpandedBannerExtraInformation);
        tvExpandedBannerExtraInformation.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing also fires BannerDismissListener, which shows the strip and restores
                // opacity as well.
                bannerPopup.dismiss();
                showBannerViews();
            }
        });

        ImageButton ImageButtonExpandedBannerUpArrowLeft = (ImageButton) subView.findViewById(R.id.btnExpandedBannerUpArrowLeft);
        ImageButtonExpandedBannerUpArrowLeft.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bannerPopup.dismiss();
                showBannerViews();
            }
        });

        ImageButton ImageButtonExpandedBannerUpArrowRight = (ImageButton) subView.findViewById(R.id.btnExpandedBannerUpArrowRight);
        ImageButtonExpandedBannerUpArrowRight.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bannerPopup.dismiss();
                showBannerViews();
            }
        });

    }

    /**
     * Changes the whole activity window's alpha: 0.5 dims it behind the popup, and 1 restores it.
     */
    public void setWindowAlpha(float window_alpha) {
        WindowManager.LayoutParams lp =getWindow().getAttributes();
        lp.alpha = window_alpha;

        getWindow().setAttributes(lp);
    }

    /**
     * Runs on every dismissal, whether from a close control, the back key or an outside touch, so
     * the strip and opacity always return.
     */
    class BannerDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            showBannerViews();
            setWindowAlpha(1f);
        }
    }

    public void showBannerViews() {
        bannerExtraInfo.setVisibility(View.VISIBLE);
        bannerArrowLeft.setVisibility(View.VISIBLE);
        bannerArrowRight.setVisibility(View.VISIBLE);
    }

    public void hideBannerViews() {
        bannerExtraInfo.setVisibility(View.INVISIBLE);
        bannerArrowLeft.setVisibility(View.INVISIBLE);
        bannerArrowRight.setVisibility(View.INVISIBLE);
    }

    /**
     * Non-cancelable dialog with one button. Under maintenance the button opens the app's store
     * listing; otherwise it runs the enquiry action, and for any other action it also opens the
     * store listing.
     */
    public void showUpdateDialog(String theMessage, String theButtonLabel, String theAction) {

        final String appPackageName = getPackageName();

        AlertDialog popupAlert = new AlertDialog.Builder(mBookingMainActivity.this).create();

        popupAlert.setMessage(theMessage);
        popupAlert.setCancelable(false);

        final String action = theAction;

        popupAlert.setButton(AlertDialog.BUTTON_POSITIVE, theButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {

                    // Under maintenance, redirect to Google Play
                    if ("Y".equals(underMaintenance)) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(marketIntent);
                    }
                    else {
                        if ("onEnquiry".equals(action)) {
                            handleAction(action);
                        }
                        else {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(marketIntent);
                        }
                    }


                } catch (ActivityNotFoundException anfe) {
                    // When no app handles market links, the store's web page opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        final AlertDialog dialog = popupAlert;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

                // The message view exists only once the dialog shows, so its size is set here.
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);

            }
        });

        popupAlert.show();

    }

    /**
     * Copies the list into the array field for the code; codes outside these twelve are ignored.
     */
    public void setClinicList(String theSpecCode, List<String> theList) {

        switch (theSpecCode) {
            case "GYN":
                gynClinicList = theList.toArray(new String[theList.size()]);
                break;
            case "OBS":
                obsClinicList = theList.toArray(new String[theList.size()]);
                break;
            case "ENT":
                entClinicList = theList.toArray(new String[theList.size()]);
                break;
            case "OPH":
                ophClinicList = theList.toArray(new String[theList.size()]);
                break;
            case "ORT":
                ortClinicList = theList.toArray(new String[theList.size()]);
                break;
            case "NS":
                nsClinicList = theList.toArray(new String[theList.size()]);
                break;
            case "CTS":
                ctsClinicList = theList.toArray(new String[theList.size()]);
                break;
            case "MED":
                medClinicList = theList.toArray(new String[theList.size()]);
                break;
            case "PAE":
                paeClinicList = theList.toArray(new String[theList.size()]);
                break;
            case "SUR":
                surClinicList = theList.toArray(new String[theList.size()]);
                break;
            case "ANA":
                anaClinicList = theList.toArray(new String[theList.size()]);
                break;
            case "ONC":
                oncClinicList = theList.toArray(new String[theList.size()]);
                break;
        }
    }

    /**
     * Returns true only when the timestamp, in milliseconds since the epoch, is after the device's
     * current time. A timestamp one hour ahead gives true, and one equal to now gives false.
     */
    public boolean isFutureDate(Long theTimestamp) {

        boolean futureDate = true;

        Date targetDate = new Date(theTimestamp);
        Date todayDate = new Date();

        if (todayDate.before(targetDate)) {
            futureDate = true;
        }
        else {
            // target date is on today or a date before today
            futureDate = false;
        }

        return futureDate;


    }

    /**
     * Sets the language to the device default, so the notice follows the device language instead
     * of the saved choice. It then shows a one-button dialog that cannot be cancelled, and its
     * button clears update_notice so the notice is not shown again.
     */
    public void showUpdateNotice() {
        languageManager.setLanguage(Locale.getDefault().getLanguage());
        ((mBookingMapping) this.getApplication()).setDefaultLanguage(this.languageManager.getLanguage());

        AlertDialog.Builder noticeDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.activity_m_booking_custom_notice_dialog_layout, null);

        TextView textView1 = (TextView) dialogView.findViewById(R.id.tvNewPreparation1);

        noticeDialogBuilder.setView(dialogView);

        final AlertDialog dialog = noticeDialogBuilder.create();

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.appt_reminder_notification_promote_title));
        textView.setPadding(40, 40, 40, 40);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        dialog.setCustomTitle(textView);

        textView1.setText(getString(R.string.appt_reminder_notification_promote_msg));

        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.appt_reminder_notification_promote_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                final SharedPreferences prefs = getSharedPreferences("BOOKHA_ACCESS", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // commit writes synchronously, so the flag is stored before the dialog closes.
                edit.putBoolean("update_notice", false);
                edit.commit();
                dialog.dismiss();
            }


        });

        final AlertDialog noticeDialogFinal = dialog;
        noticeDialogFinal.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                noticeDialogFinal.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                noticeDialogFinal.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            }
        });
        dialog.show();
    }

    public void showTermsOfUse() {
        languageManager.setLanguage(Locale.getDefault().getLanguage());
        ((mBookingMapping) this.getApplication()).setDefaultLanguage(this.languageManager.getLanguage());

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_m_booking_bookha_terms_of_use);
        dialog.setCancelable(false);
        TextView termsOfUseTextView = (TextView) dialog.findViewById(R.id.tvTermsOfUse);
        termsOfUseTextView.setText(Html.fromHtml(getString(R.string.service_guide_terms_of_use)));
        // LinkMovementMethod makes the links in the HTML text respond to taps.
        termsOfUseTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView copyrightTextView = (TextView) dialog.findViewById(R.id.tvCopyright);
        copyrightTextView.setText(Html.fromHtml(getString(R.string.service_guide_copyright)));
        copyrightTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView disclaimerTextView = (TextView) dialog.findViewById(R.id.tvDisclaimer);
        disclaimerTextView.setText(Html.fromHtml(getString(R.string.service_guide_disclaimer)));
        disclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView privacyPolicyTextView = (TextView) dialog.findViewById(R.id.tvPrivacy);
        privacyPolicyTextView.setText(Html.fromHtml(getString(R.string.service_guide_privacy_policy)));
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        ImageButton diaConfirmBtn = (ImageButton) dialog.findViewById(R.id.ibtnConfirm);
        // Disabled until the checkbox is ticked; the checkbox listener below switches both the
        // image and the enabled state.
        diaConfirmBtn.setEnabled(false);

        diaConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {

                final SharedPreferences prefs = getSharedPreferences("BOOKHA_ACCESS", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("first_access_1_4_0", false);
                edit.commit();
                dialog.dismiss();
                // The notice flag is read after the dialog closes, so a first run sees the terms
                // and then the notice, one after the other.
                boolean show_update_notice = prefs.getBoolean("update_notice", true);

                if (show_update_notice) {
                    showUpdateNotice();
                }
            }
        });

        final ImageButton confirmButton = diaConfirmBtn;
        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.cbDeclaration);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if (checkBox.isChecked()) {
                    confirmButton.setImageResource(R.drawable.btn_submit_confirm);
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setImageResource(R.drawable.btn_submit_confirm_disable);
                    confirmButton.setEnabled(false);
                }
            }
        });

        dialog.show();
    }

    /**
     * Asks before leaving. Again the negative button carries the "yes" label and finishes the
     * activity, while the positive one only closes the dialog.
     */
    @Override
    public void onBackPressed() {

        AlertDialog popupAlert = new AlertDialog.Builder(mBookingMainActivity.this).create();

        popupAlert.setMessage(getString(R.string.exit_app_msg));

        popupAlert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.exit_app_yes_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mBookingMainActivity.this.finish();
            }

        });

        popupAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.exit_app_no_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }

        });

        final AlertDialog dialog = popupAlert;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

                dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);

                TextView alertTextView = (TextView) dialog.findViewById(android.R.id.message);
                alertTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);

            }
        });

        popupAlert.show();

    }

    /**
     * Offers to open this app's page in the system settings, where the user can turn notifications
     * on.
     */
    public void showNotificationPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setText(getString(R.string.appt_reminder_notification_permission_title));
        textView.setTextColor(Color.BLACK);
        textView.setPadding(10, 20, 10, 20);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);
        builder.setCustomTitle(textView);

        final AlertDialog dialog = builder.create();
        dialog.setMessage(getString(R.string.appt_reminder_notification_permission_msg));

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.appt_reminder_notification_permission_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.appt_reminder_notification_permission_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                Intent intent = new Intent();

                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                // The intent is started from the application context, which is not an activity, so
                // FLAG_ACTIVITY_NEW_TASK is needed; no-history and exclude-from-recents keep the
                // settings screen out of the back stack and the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                getApplicationContext().startActivity(intent);

            }
        });

        final AlertDialog dialogFinal = dialog;
        dialogFinal.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialogFinal.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialogFinal.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);

                dialogFinal.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialogFinal.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

                TextView dialogMessage = (TextView) dialogFinal.findViewById(android.R.id.message);
                // With no unit given, setTextSize uses scaled pixels.
                dialogMessage.setTextSize(14);
                dialogMessage.setGravity(Gravity.CENTER);
                dialogMessage.setPadding(5, 5, 5, 5);   // Left, Top, Right, Bottom
            }
        });

        dialog.show();

    }

    /**
     * Records that the prompt was shown, in preferences and in notificationPrompted, so
     * handleAction does not offer it again.
     */
    private void markNotificationPrompted() {
        final SharedPreferences prefs = getSharedPreferences("BOOKHA_ACCESS", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("prompt_notification_message", true);
        notificationPrompted = prefs.getBoolean("prompt_notification_message", true);
        edit.commit();
    }

    /**
     * Sends a named log entry in two synchronous steps: it first asks GET_SALT for a key, then
     * posts ERROR_LOG with that key, device details and a timestamp. A failed key request leaves
     * the key empty, but the log is still sent; network and HTTP errors are only logged, never
     * shown.
     */
    private void sendErrorLog(String theErrorAction, String theErrorDetails)
    {
        String skey = "";

        final JSONObject json = new JSONObject();

        try {
            json.put("deviceid", deviceId);
            json.put("language", ((mBookingMapping) this.getApplication()).getDefaultLanguage());
            json.put("version", ((mBookingMapping) this.getApplication()).getVersionName());
            json.put("devicetoken", deviceToken);
        } catch (JSONException e) {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            errorRedirect.putExtra("errorCode", 6001);
            startActivity(errorRedirect);
        }

        final String taskSpec = "GET_SALT";
        final String requestBody = json.toString();

        if (isNetworkAvailable()) {
            HttpsRequester http = new HttpsRequester(getApplicationContext(), "S", taskSpec);

            int timeout = 5000;
            HttpsURLConnection conn = http.openConnectionByPath(timeout, requestBody);

            try {
                if (conn.getResponseCode() == 200) {
                    InputStream respondStream = conn.getInputStream();

                    if (respondStream != null) {
                        String responseBody = http.readStream(respondStream);

                        JSONObject responseJsonObject = new JSONObject(responseBody);

                        boolean success = responseJsonObject.getBoolean("success");

                        if (success) {
                            JSONObject resultJsonObject = new JSONObject(responseJsonObject.getString("result"));
                            skey = resultJsonObject.getString("key");
                        }
                    }
                }
            } catch (IOException e) {
                logEvent("e", "====IO Exception === ", e.getMessage());

            } catch (Exception e) {
                logEvent("e", "====Exception ===== ", e.getMessage());

            }
        }

        final JSONObject json2 = new JSONObject();

        try {
            json2.put("deviceid", deviceId);
            json2.put("key", skey);
            json2.put("version", ((mBookingMapping) this.getApplication()).getVersionName());
            json2.put("language", ((mBookingMapping) mBookingMainActivity.this.getApplication()).getDefaultLanguage());
            // The model text joins manufacturer, model, OS release and network type, in the same
            // order as reportErrorDetails.
            json2.put("model", Build.MANUFACTURER.toUpperCase() + " ["+ Build.MODEL + "] - " + Build.VERSION.RELEASE + " - " + getNetworkType());
            json2.put("erroraction", theErrorAction);
            json2.put("errordetails", theErrorDetails);
            // The timestamp has millisecond precision and uses the device's time zone.
            json2.put("errordtm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        } catch (JSONException e) {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            errorRedirect.putExtra("errorCode", 6001);
            startActivity(errorRedirect);
        }

        final String taskSpec2 = "ERROR_LOG";
        final String requestBody2 = json2.toString();

        if (isNetworkAvailable()) {
            HttpsRequester http2 = new HttpsRequester(getApplicationContext(), "S", taskSpec2);

            int timeout = ((mBookingMapping) this.getApplication()).getSessionTimeoutMillis();
            HttpsURLConnection conn2 = http2.openConnectionByPath(timeout, requestBody2);

            try {
                // Only the status is checked; any other status is logged with its code and
                // message.
                if (conn2.getResponseCode() == 200) {
                    InputStream respondStream = conn2.getInputStream();
                }
                else {
                    logEvent("e", "===ERROR===", conn2.getResponseCode() + " - " + conn2.getResponseMessage());
                }
            } catch (IOException e) {
                logEvent("e", "====IO Exception === ", e.getMessage());

            } catch (Exception e) {
                logEvent("e", "====Exception ===== ", e.getMessage());

            }
        }
    }

    /**
     * Makes one attempt to send the stored old and instant tokens to the server. It runs only when
     * the device has a reference in its number history, has enquired, or holds an update token;
     * otherwise it logs TOKEN_UPDATE[NO UPDATE] and ends the loop. On success the instant token
     * and version become the old ones.
     */
    private void updateDeviceToken() {

        final SharedPreferences prefs = getSharedPreferences("BOOKHA_ACCESS", MODE_PRIVATE);
        String storedOldToken = prefs.getString("bookha_old_token", "");
        String storedOldVersion = prefs.getString("bookha_old_version", "");
        String storedNewToken = prefs.getString("bookha_instant_token", "");
        String storedNewVersion = prefs.getString("bookha_instant_version", "1.6.6");

        MbNumberHistory mbNumberHistory = new MbNumberHistory(this);
        ArrayList<String> mbNumbers = mbNumberHistory.getNumbers();
        // This default is sent as the last reference when the number history is empty.
        String recentMbNumber = "MB9999996";

        logEvent("e", "=====FCM===", storedOldToken + "|||" + deviceToken);

        if ((mbNumbers != null && mbNumbers.size() > 0) || (hasEnquiredAppt == true) || ((mBookingMapping) this.getApplication()).hasUpdateToken()) {

            if (mbNumbers != null && mbNumbers.size() > 0) {
                // History entries are read as "ref|…": the part before the first "|" is taken and
                // trimmed, so "AB123 |x" gives "AB123". Index 0 is used as the most recent entry.
                recentMbNumber = mbNumbers.get(0).substring(0, mbNumbers.get(0).indexOf("|")).trim();
                logEvent("e", "===Token Update", "==Ready send Token : "+ recentMbNumber);
            }

            JSONObject responseJsonObject = requestTokenUpdate(storedOldToken, storedNewToken, storedOldVersion, storedNewVersion, recentMbNumber);

            try {
                // A null response, from an HTTP or I/O failure, counts as a failed attempt.
                boolean success = (responseJsonObject != null) && responseJsonObject.getBoolean("success");

                if (success) {
                    SharedPreferences.Editor edit = prefs.edit();
                    // Only the old keys are written: the instant token becomes the confirmed one,
                    // and the next change compares against it.
                    edit.putString("bookha_old_token", storedNewToken);
                    edit.putString("bookha_old_version", storedNewVersion);
                    edit.commit();

                    oldToken = "";
                    newToken = "";
                    tokenUpdateFailCount = 0;
                    tokenUpdatePending = false;
                    logEvent("e", "===Token Updated", "==Update Success==");
                }
                else {
                    // A success resets the count, so only consecutive failures add up, and
                    // scheduleTokenUpdate starts the next attempt as soon as this one returns.
                    tokenUpdateFailCount++;

                    // Stop retrying and log the failure after more than 50 failed attempts
                    if (tokenUpdateFailCount > 50) {
                        String details = "old_token=" + oldToken + "| old_version=" + storedOldVersion + "| new_token=" + newToken + "| new_version=" + storedNewVersion;
                        sendErrorLog("TOKEN_UPDATE[MAX CNT]", details);
                        tokenUpdateFailCount = 0;
                        tokenUpdatePending = false;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            sendErrorLog("TOKEN_UPDATE[NO UPDATE]", "The device neither performed submission OR appointment enquiry!");
            tokenUpdatePending = false;
        }

    }

    /**
     * Posts UPDATE_TOKEN with both tokens, both versions and the last reference, and returns the
     * parsed response. It returns null when the status is not 200 or the request fails, and those
     * failures also open the error screen.
     */
    public JSONObject requestTokenUpdate(String theOldToken, String theNewToken, String theOldVersion, String theNewVersion, String theLastRef) {
        final JSONObject json = new JSONObject();

        try {
            json.put("deviceid", deviceId);
            json.put("olddevicetoken", theOldToken);
            json.put("devicetoken", theNewToken);
            json.put("oldversion", theOldVersion);
            json.put("version", theNewVersion);
            json.put("lastrefno", theLastRef);
        } catch (JSONException e) {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            errorRedirect.putExtra("errorCode", 6001);
            startActivity(errorRedirect);
        }

        final String taskSpec = "UPDATE_TOKEN";
        final String requestBody = json.toString();
        logEvent("i", "===Input json(token)", requestBody);

        JSONObject responseJsonObject = null;

        HttpsRequester http = new HttpsRequester(getApplicationContext(), "S", taskSpec);

        int timeout = ((mBookingMapping) this.getApplication()).getSessionTimeoutMillis();
        HttpsURLConnection conn = http.openConnectionByPath(timeout, requestBody);

        try
        {
            if (conn.getResponseCode() == 200)
            {
                InputStream respondStream = conn.getInputStream();

                if (respondStream != null)
                {
                    String responseBody = http.readStream(respondStream);
                    logEvent("i", "===UpdateToken Output", responseBody);

                    responseJsonObject = new JSONObject(responseBody);

                }
            }
            else if (conn.getResponseCode() == 504)
            {
                Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
                errorRedirect.putExtra("errorCode", 9001);
                errorRedirect.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
                startActivity(errorRedirect);
            }
            else
            {
                // Other Server / Firewall / Proxy error
                Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
                errorRedirect.putExtra("errorCode", 9001);
                errorRedirect.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
                startActivity(errorRedirect);
            }
        }
        catch (IOException e1)
        {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            errorRedirect.putExtra("errorCode", 9002);
            startActivity(errorRedirect);
        }
        catch (Exception e1) {
            Intent errorRedirect = new Intent(this, mBookingCustomExceptionActivity.class);
            startActivity(errorRedirect);
        }

        return responseJsonObject;
    }

    /**
     * Retries on a chain of background threads. Each thread makes one attempt and then calls this
     * method again, which starts the next thread until updateDeviceToken clears
     * tokenUpdatePending.
     */
    void scheduleTokenUpdate() {

        if (!tokenUpdatePending) {
            // The pending flag is the only stop condition for the chain.
            return;
        }

        Thread checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                logEvent("e", "====", "updateToken");

                updateDeviceToken();

                scheduleTokenUpdate();
            }
        });

        checkThread.start();

    }

    /**
     * Uploads the given debug log text with the current sessionKey. The file is deleted only when
     * the server answers success; any failure appends a short marker to the log instead, so the
     * log stays for a later onStart to upload.
     */
    private void reportErrorDetails(String theErrorLog)
    {
        final JSONObject json = new JSONObject();

        try {
            json.put("deviceid", deviceId);
            json.put("key", sessionKey);
            json.put("version", ((mBookingMapping) this.getApplication()).getVersionName());
            json.put("language", ((mBookingMapping) mBookingMainActivity.this.getApplication()).getDefaultLanguage());
            json.put("model", Build.MANUFACTURER.toUpperCase() + " ["+ Build.MODEL + "] - " + Build.VERSION.RELEASE + " - " + getNetworkType());
            json.put("erroraction", "ERROR_LOG");
            json.put("errordetails", theErrorLog);
            json.put("errordtm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        } catch (JSONException e) {
            // A failed request build is recorded in the log itself rather than shown, since this
            // upload runs without any dialog.
            errorReporter.appendLog("ERROR CODE:6001");
        }

        final String taskSpec = "ERROR_LOG";
        final String requestBody = json.toString();
        logEvent("i", "===Input log json===", requestBody);

        HttpsRequester http = new HttpsRequester(getApplicationContext(), "S", taskSpec);

        int timeout = ((mBookingMapping) this.getApplication()).getSessionTimeoutMillis();
        HttpsURLConnection conn = http.openConnectionByPath(timeout, requestBody);

        try
        {
            if (conn.getResponseCode() == 200)
            {
                InputStream respondStream = conn.getInputStream();

                if (respondStream != null)
                {
                    String responseBody = http.readStream(respondStream);
                    logEvent("i", "===Output json===", responseBody);

                    JSONObject responseJsonObject = new JSONObject(responseBody);

                    boolean ifSuccess = responseJsonObject.getBoolean("success");

                    if (ifSuccess)
                    {
                        // For successful uploading error log, we will delete the error log file
                        // Else we will leave it alone
                        errorReporter.deleteLogFile();
                    }
                }
            }
            else if (conn.getResponseCode() == 504)
            {
                errorReporter.appendLog("HTTP GATEWAY TIMEOUT");
            }
            else
            {
                // Other Server / Firewall / Proxy error
                errorReporter.appendLog("ERROR CODE:9001");
            }
        }
        catch (IOException e1)
        {
            errorReporter.appendLog("ERROR CODE:9002");
        }
        catch (Exception e1) {
            errorReporter.appendLog("EXCEPTION");
        }
    }
}
