/*
 * Collects the first step of a booking: a three-part HKID, a surname and first name for one
 * patient type, a mobile number, and a specialty and clinic pair. It then sends these with the
 * session data to the document capture activity. onCreate reads the launching extras, parses the
 * specialty rules JSON into ClinicSchedule entries, fills both spinners and, in modify mode,
 * restores the saved values. Picking a specialty reloads the clinics through setClinicAdapter.
 * Picking a clinic shows its cluster and runs the matching rule messages through showDialogChain.
 * onFinishInputFormClicked validates the input, encrypts the HKID, builds the next intent and may
 * post an access log on its own thread.
 */
package hk.org.ha.mbooking.submission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.AesDecryptor;
import hk.org.ha.mbooking.utility.AesEncryptor;
import hk.org.ha.mbooking.utility.ClinicSchedule;
import hk.org.ha.mbooking.utility.HkidValidator;
import hk.org.ha.mbooking.utility.PatientInfo;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Step 1 activity which allows the patient to enter some personal information
 * including HKID, name and telephone number and to select a specialty and a clinic.
 */
public class mBookingSubmitInputFormMainActivity extends BaseActivity {
    /**
     * Static, so it is shared by every instance of this activity. It is set from the "language"
     * extra in onCreate and forwarded unchanged to the next step. "CHI" selects the default locale
     * and any other value selects English.
     */
    private static String language;
    /**
     * Entries shown in the specialty spinner, read from the "specList" key of getClinicLists. An
     * entry may carry a bracketed part, which is stripped before the entry is mapped to a
     * specialty code.
     */
    private String specialtyList[];
    /**
     * There is one clinic array per specialty code, and setClinicAdapter chooses among them. An
     * array that getClinicLists does not supply stays null, and the clinic spinner then gets no
     * adapter.
     */
    private String gynClinics[];
    private String entClinics[];
    private String ophClinics[];
    private String ortClinics[];
    private String nsClinics[];
    private String ctsClinics[];
    private String medClinics[];
    private String paeClinics[];
    private String surClinics[];
    private String obsClinics[];
    private String anaClinics[];
    private String oncClinics[];
    private LocaleHelper localeManager;
    /**
     * Set when the form is reopened to edit earlier input. In that case the saved values are
     * restored, and the image sizes, address and camera extras pass straight through to the next
     * activity.
     */
    private boolean fromModify;
    /**
     * These image sizes are only carried from the incoming intent to the outgoing one in modify
     * mode. Nothing else in this activity reads them.
     */
    private int hkidImgWidth;
    private int hkidImgHeight;
    private int addressImgWidth;
    private int addressImgHeight;
    private int referalImgWidth;
    private int referalImgHeight;
    private String addressText;
    private String addressOption = "";
    private String cameraType = "";
    private String qrCodeContent = "";

    private Date startDate;
    /**
     * Timing text received from the previous step. formatElapsed adds this step's entry to it
     * before it is forwarded, but only for new submissions.
     */
    private String actionTimeLog;
    /**
     * Passed to HkidValidator. It also lets a "U" prefix keep the focus in the prefix box so a
     * second letter can be typed.
     */
    private boolean allowPseudoId;
    private String deviceToken = "";
    private String deviceId = "";
    /**
     * The access log is posted only when this is "Y". Any other value, including null from a
     * missing extra, turns it off.
     */
    private String errorLogEnabled = "N";

    // restores the saved clinic on the first clinic selection when modifying
    private boolean firstClinicSelection = true;
    /**
     * The code of the current specialty, written by the specialty listener. The clinic listener
     * reads it to build the rule header and to look up the cluster, so it is only meaningful once
     * a non-blank specialty has been selected.
     */
    private String specialtyCode = "";
    private Long currentDatetime;
    private boolean datetimeFromServer = false;

    /**
     * Both strings are raw JSON text forwarded unchanged. specialtyRulesText is also parsed into
     * specialtyRules in onCreate.
     */
    private String postAppActions = "";
    private String specialtyRulesText = "";

    /**
     * Top-level keys whose values are JSON objects become ClinicSchedule entries. Keys with other
     * kinds of values are skipped.
     */
    JSONObject specialtyRules = null;

    /**
     * In modify mode this holds the received input until the first Next click. Each click then
     * replaces it with a fresh PatientInfo.
     */
    private PatientInfo patientInfo;
    private EditText hkidCharText;
    private EditText hkidDigitText;
    private EditText hkidCheckDigitText;
    private EditText surnameText;
    private EditText firstNameText;
    private EditText mobilePhoneText;
    private Spinner specialtySpinner;
    private Spinner clinicSpinner;
    private TextView labelNo3;
    private TextView clusterText;

    final Context context = this;
    /**
     * Comes from the "sk" extra. It encrypts and decrypts the HKID, and it is sent with the access
     * log.
     */
    private String sessionKey = "";
    private String patientType = "";

    /**
     * Taken from the application and passed with the session key to both AesEncryptor and
     * AesDecryptor. The two values must match for the HKID restore in modify mode to decode.
     */
    String encryptSuffix = "";

    /** Shows the rule messages one after another. **/
    private void showDialogChain(final int total, final int counter, final String[] messages, final String[] buttonSpecs){

        // Each call shows messages[counter] with the labels from buttonSpecs[counter], so both
        // arrays are indexed by the same counter. For example, with three messages, advancing on
        // each click shows indices 0, 1 and 2, and the click on index 2 closes the chain.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(messages[counter]);
        final AlertDialog dialog =  builder.create();

        dialog.setCancelable(false);//the dialog cannot be cancelled or exited until the user clicks the button.

        // split takes a regular expression, so the pipe is escaped. A spec of "A|B" gives the
        // labels "A" and "B", while "OK" gives the single label "OK".
        String[] buttonLabels = buttonSpecs[counter].split("\\|");

        // With two labels, the first (negative) button advances the chain and the second
        // (positive) button stops it. With one label, the only button advances.
        if (buttonLabels.length>1){
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,buttonLabels[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each click builds a new dialog for the next index, and the last index,
                    // total-1, just closes. total is the length of messages, so buttonSpecs
                    // must have at least as many entries.
                    if ( counter <total-1 ) showDialogChain(total,counter+1, messages,buttonSpecs);//display next
                    else dialog.dismiss();
                }
            });
            // Dismisses the dialog without showing any of the remaining messages, which ends the
            // chain early.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonLabels[1], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }else{
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,buttonLabels[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ( counter <total-1 ) showDialogChain(total,counter+1, messages,buttonSpecs);//display next
                    else dialog.dismiss();
                }
            });

        }

        // The buttons and the message view are styled in onShow, once the dialog has built its
        // views.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                textView.setTextSize(15);
                textView.setPadding(50,50,50,50);
            }
        });

        dialog.show();
    }

    /**
     * Matches only the 52 ASCII letters. For example, 'a' gives true, while '1', a space or any
     * non-Latin letter gives false. The loop scans the whole string even after it finds a match.
     */
    private boolean isAlphabetic(char x){
        String abc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        boolean y = false;
        int i = 0;
        while (i<abc.length()){
            if(abc.charAt(i)==x) y = true;
            i++;
        }
        return y;
    }

    /**
     * Builds one access-log line: step, patient type, modify marker, mobile, encoded HKID and, for
     * the named type, the encoded name and time source. It posts the line synchronously on the
     * calling thread, which onFinishInputFormClicked starts for it. Failures are only logged.
     */
    private void sendErrorLog() {
        JSONObject jObject = new JSONObject();
        // The detail text takes a form such as "Step 1 - T [M]  - 91234567 - <base64 HKID>,
        // SDCard-Y, CustCam-N", where the [M] marker appears only in modify mode.
        String eStr = "Step 1 - "+this.patientType;
        if (this.fromModify) eStr+=" [M] ";
        eStr+=" - "+this.patientInfo.getMobile();


        // Starts as an empty array so that a failed UTF-8 conversion still produces an encoded
        // string, the empty one, rather than stopping the log.
        byte[] hkidBytes = new byte[0];
        try {
            hkidBytes = this.patientInfo.getShortIdentifier().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String hkid = Base64.encodeToString(hkidBytes, Base64.NO_WRAP);

        eStr+=" - "+hkid;

        // The encoded name and the time-source note are added only for the open status type, which
        // is the one type whose form shows the name fields.
        if (((mBookingMapping)getApplication()).getOpenStatusCode().equals(this.patientType)){
            String name = "";
            byte[] nameBytes = new byte[0];
            try {
                nameBytes = this.patientInfo.getDisplayName().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            name = Base64.encodeToString(nameBytes, Base64.NO_WRAP);
            eStr+=" - "+name;
            // The time-source note is written only for new submissions, never in modify mode.
            if (!this.fromModify) eStr+=" - current time "+(this.datetimeFromServer?"from Server":"from Device");

        }

        eStr+=", SDCard-"+ (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)?"Y":"N");
        eStr+=", CustCam-"+(((mBookingMapping) getApplication()).isCustomCameraEnabled()?"Y":"N");


        try {
            jObject.put("deviceid", this.deviceId);
            jObject.put("key", this.sessionKey);
            jObject.put("version", ((mBookingMapping) getApplication()).getVersionName());
            jObject.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());

            // Combines the manufacturer in upper case, the model in brackets, the OS release and
            // the network type into one string.
            jObject.put("model", Build.MANUFACTURER.toUpperCase()+" [" + Build.MODEL + "] - " + Build.VERSION.RELEASE+" - "+getNetworkType());
            jObject.put("erroraction", "ACCESS_LOG");
            jObject.put("errordetails", eStr);
            // The timestamp uses local device time and includes milliseconds.
            jObject.put("errordtm", String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())));


        } catch (JSONException e) {
            Toast.makeText(this, "Fail to make json:"+e.getMessage(),Toast.LENGTH_LONG).show();
        }

        // The full JSON, session key included, is captured for the request before the key is
        // removed for the local log line.
        String tmpJsonStr =jObject.toString();
        // the session key is kept out of the local log
        jObject.remove("key");
        this.logEvent("i", "===Input log json===",jObject.toString());

        HttpsRequester httpsRequester = new HttpsRequester(getApplicationContext(), "S", "ERROR_LOG");
        // The JSON string is the request body. The timeout is the application's session timeout.
        HttpsURLConnection conn = httpsRequester.openConnection(((mBookingMapping) getApplication()).getSessionTimeoutMillis(), tmpJsonStr);

        try{
            int responseCode = conn.getResponseCode();

            // On a 200 response the body is closed without being read. Any other status is only
            // written to the local log.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                conn.getInputStream().close();
            } else {
                this.logEvent("e", "===ERROR===", String.valueOf(responseCode)+" - "+conn.getResponseMessage());
            }
        }catch (IOException e){
            this.logEvent("e", "====IO Exception ===", e.getMessage());
        }
        catch (Exception e){
            this.logEvent("e", "====Exception =====", e.getMessage());
        }
        finally {
            // Runs on every path, so the connection is released even after an exception.
            if (conn != null) conn.disconnect();
        }

    }

    /**
     * Maps a specialty code to its clinic array. An unknown code, or an array that is null, sets a
     * null adapter and leaves the clinic spinner empty. Setting a new adapter also replaces the
     * current clinic selection.
     */
    public void setClinicAdapter(String specialtyKey){
        String selectedClinics[] = null;
        switch (specialtyKey){
            case "GYN":selectedClinics = gynClinics;break;
            case "ENT":selectedClinics = entClinics;break;
            case "OPH":selectedClinics = ophClinics;break;
            case "ORT":selectedClinics = ortClinics;break;
            case "NS":selectedClinics = nsClinics;break;
            case "CTS":selectedClinics = ctsClinics;break;
            case "MED":selectedClinics = medClinics;break;
            case "SUR":selectedClinics = surClinics;break;
            case "PAE":selectedClinics = paeClinics;break;
            case "OBS":selectedClinics = obsClinics;break;
            case "ANA":selectedClinics = anaClinics;break;
            case "ONC":selectedClinics = oncClinics;break;
        }
        ArrayAdapter<String> adapterClinic = null;
        if (selectedClinics != null) {
            adapterClinic = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, selectedClinics);
            adapterClinic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        clinicSpinner.setAdapter(adapterClinic);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly. It always asks through showExitDialog.
        showExitDialog();
    }

    /**
     * Perform initialization required before the activity is displayed. If the activity is
     * launched to modify the input, the saved patient information is shown in this screen.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied. Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These extra keys, including the spelling "allowPsuedoID", must match the senders and the
        // keys put in onFinishInputFormClicked. getLong and getBoolean return 0 or false when a
        // key is absent.
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, because getExtras is used here without a null
        // check.
        this.sessionKey = extras.getString("sk");
        this.patientType = extras.getString("patientType");
        language = extras.getString("language");
        this.allowPseudoId = extras.getBoolean("allowPsuedoID");
        this.deviceToken = extras.getString("devicetoken");
        this.errorLogEnabled = extras.getString("enableMobileAppErrorLog");
        this.currentDatetime = extras.getLong("currentDatetime");
        this.datetimeFromServer = extras.getBoolean("getCurrentDatetimeFromServer");

        this.actionTimeLog = extras.getString("actionTimeLog");

        this.fromModify = extras.getBoolean("fromModify");

        if(this.fromModify){
            // The saved input from the earlier pass, including its encrypted identifier, which is
            // decrypted further down.
            this.patientInfo = (PatientInfo) getIntent().getSerializableExtra("patientInputInfo");
            this.hkidImgWidth = extras.getInt("hkidImgViewWidth");
            this.hkidImgHeight = extras.getInt("hkidImgViewHeight");
            this.addressImgWidth = extras.getInt("addressImgViewWidth");
            this.addressImgHeight = extras.getInt("addressImgViewHeight");
            this.referalImgWidth = extras.getInt("referalImgViewWidth");
            this.referalImgHeight = extras.getInt("referalImgViewHeight");
            this.addressOption = extras.getString("rbAddress");
            this.addressText = extras.getString("addressText");
            this.allowPseudoId = extras.getBoolean("allowPsuedoID");
            this.cameraType = extras.getString("rbCameraType");
            this.qrCodeContent = extras.getString("qrCodeContent");
        }

        localeManager = new LocaleHelper(this.getApplicationContext());
        // "CHI" maps to the default locale and anything else to "en". The application's default
        // language is then set from the helper, and later lookups depend on it.
        localeManager.setLanguage("CHI".equals(language)?"default":"en");
        ((mBookingMapping) getApplication()).setDefaultLanguage(localeManager.getLanguage());
        // Captured once here. The specialty listener uses it to choose between the Chinese-form
        // and ASCII open bracket.
        boolean islanguageChinese = "CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage());


        getSupportActionBar().setTitle(getResources().getString(R.string.input_form_title));

        setContentView(R.layout.activity_m_booking_submit_input_form_main);

        this.encryptSuffix = ((mBookingMapping) getApplication()).getEncryptSuffix();

        // the rules of the specialties and clinics
        this.postAppActions = extras.getString("postAppActionBySpecialty");
        this.specialtyRulesText = extras.getString("specialtyRules");

        // parse json to the variable
        final List<ClinicSchedule> scheduleList = new ArrayList<ClinicSchedule>();
        try {
            // If parsing fails, the exception is printed, specialtyRules stays null and the key
            // loop below depends on it.
            this.specialtyRules = new JSONObject(this.specialtyRulesText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Iterator<String> keys= this.specialtyRules.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            try {
                // Only object-valued entries become schedules. Their keys are the headers matched
                // in the clinic listener.
                if (this.specialtyRules.get(key) instanceof JSONObject) {
                    ClinicSchedule schedule = new ClinicSchedule();

                    // The rule array is read under the current default language key. A missing
                    // language key or a missing field in an entry throws a JSONException, which
                    // skips that whole key.
                    JSONArray mArr = (JSONArray)((JSONObject)(this.specialtyRules.get(key))).get(((mBookingMapping) getApplication()).getDefaultLanguage());
                    String contents[] = new String[mArr.length()];
                    String ruleOrders[] = new String[mArr.length()];
                    String hospitalCodes[] = new String[mArr.length()];
                    String actionButtons[] = new String[mArr.length()];
                    String specialtyCodes[] = new String[mArr.length()];
                    String types[] = new String[mArr.length()];

                    int i=0;
                    while(i<mArr.length()){
                        contents[i] = (String) ((JSONObject)mArr.get(i)).get("content");
                        ruleOrders[i] = (String) ((JSONObject)mArr.get(i)).get("rule_order");
                        hospitalCodes[i] = (String) ((JSONObject)mArr.get(i)).get("hospital_code");
                        actionButtons[i] = (String) ((JSONObject)mArr.get(i)).get("action_button");
                        specialtyCodes[i] = (String) ((JSONObject)mArr.get(i)).get("specialty_code");
                        types[i] = (String) ((JSONObject)mArr.get(i)).get("type");
                        i++;
                    }

                    // Only the header, the contents and the action buttons are read later, as the
                    // messages and the button labels of the rule dialogs.
                    schedule.setHeaderTitle(key);
                    schedule.setContents(contents);
                    schedule.setRuleOrders(ruleOrders);
                    schedule.setHospitalCodes(hospitalCodes);
                    schedule.setActionButtons(actionButtons);
                    schedule.setSpecialtyCodes(specialtyCodes);
                    schedule.setTypes(types);
                    scheduleList.add(schedule);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // The Bundle keys read below must match the keys put by getClinicLists. A missing key
        // yields a null array.
        Bundle mapping = getClinicLists();
        this.specialtyList = mapping.getStringArray("specList");
        this.gynClinics = mapping.getStringArray("gynClinicList");
        this.entClinics = mapping.getStringArray("entClinicList");
        this.ophClinics = mapping.getStringArray("ophClinicList");
        this.ortClinics = mapping.getStringArray("ortClinicList");
        this.nsClinics = mapping.getStringArray("nsClinicList");
        this.ctsClinics = mapping.getStringArray("ctsClinicList");
        this.medClinics = mapping.getStringArray("medClinicList");
        this.paeClinics = mapping.getStringArray("paeClinicList");
        this.surClinics = mapping.getStringArray("surClinicList");
        this.obsClinics = mapping.getStringArray("obsClinicList");
        this.anaClinics = mapping.getStringArray("anaClinicList");
        this.oncClinics = mapping.getStringArray("oncClinicList");

        hkidCharText = (EditText) findViewById(R.id.etHkidCharText);
        // Disabling long click removes the text selection menu, so these fields take typed input
        // only.
        hkidCharText.setLongClickable(false);

        hkidDigitText = (EditText) findViewById(R.id.etHkidDigitText);
        hkidDigitText.setLongClickable(false);
        hkidDigitText.setTextIsSelectable(false);

        hkidCheckDigitText = (EditText) findViewById(R.id.etHkidCheckDigitText);
        hkidCheckDigitText.setLongClickable(false);
        hkidCheckDigitText.setTextIsSelectable(false);

        surnameText = (EditText) findViewById(R.id.etSurname);
        surnameText.setLongClickable(false);
        surnameText.setTextIsSelectable(false);

        firstNameText = (EditText) findViewById(R.id.etFirstName);
        firstNameText.setLongClickable(false);
        firstNameText.setTextIsSelectable(false);

        labelNo3 = (TextView)findViewById(R.id.tv_label_no3);
        // The new and updated types hide the name block, so the mobile item is numbered 2. The
        // open type shows the names, so the mobile item is numbered 3.
        if (((mBookingMapping) getApplication()).getNewStatusCode().equals(this.patientType)||
                ((mBookingMapping) getApplication()).getUpdatedStatusCode().equals(this.patientType)){
            labelNo3.setText("2.\t");
            TableLayout nameTableLayout = (TableLayout)findViewById(R.id.tl_Name);
            nameTableLayout.setVisibility(View.GONE);
            TextView labelNameLayout = (TextView)findViewById(R.id.tvLabelInputNameReminder);
            labelNameLayout.setVisibility(View.GONE);
        }else if (((mBookingMapping) getApplication()).getOpenStatusCode().equals(this.patientType)){
            labelNo3.setText("3.\t");
        }

        mobilePhoneText = (EditText) findViewById(R.id.etMobilePhoneInput);
        mobilePhoneText.setLongClickable(false);
        mobilePhoneText.setTextIsSelectable(false);

        specialtySpinner=(Spinner)findViewById(R.id.spnPreferredSpecialty);
        clinicSpinner = (Spinner)findViewById(R.id.spnPreferredClinic);
        clusterText = (TextView)findViewById(R.id.tvPreferredClinicCluster);

        // Checks the first surname character as soon as the field loses focus, which gives early
        // warning. The same rule is checked again on Next.
        surnameText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(surnameText.getText().toString().length()>0){
                        char x = surnameText.getText().toString().charAt(0);
                        if(!isAlphabetic(x))
                            showMessageDialog(getString(R.string.surname_firstcharacter_incorrect), getString(R.string.referral_alert_postive_button));
                    }
                }

            }
        });

        hkidCharText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing "A" moves focus to the digits at once, while "W" or "X" stays for a
                // second letter, as in "WX". "U" stays only when pseudo IDs are allowed; otherwise
                // its case falls through to default and moves focus. Any two-letter prefix moves
                // focus.
                int textlength = charSequence.length();

                if (textlength==1){
                    String firstWord = charSequence.toString().toUpperCase();
                    // these letters may start a two-letter prefix, so the focus stays
                    switch (firstWord) {
                        case "W" : case "X" : break;
                        case "U" : if (allowPseudoId) break;
                        default :
                            hkidDigitText.requestFocus();
                    }
                }else if(textlength==2){
                    hkidDigitText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String charStr = editable.toString();

                // setText fires this watcher again. On the second pass the text is already upper
                // case, so no loop follows. The cursor is put back at the end.
                if (!charStr.equals(charStr.toUpperCase())) {
                    charStr = charStr.toUpperCase();
                    hkidCharText.setText(charStr);
                    hkidCharText.setSelection(hkidCharText.getText().length());
                }
            }
        });

        hkidDigitText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Six digits complete the digit box, so focus moves on to the check digit.
                if(charSequence.length()==6){
                    hkidCheckDigitText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        hkidCheckDigitText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // After the check digit, the new and updated types go to the mobile field, because
                // their name block is hidden. The open type goes to the surname.
                if (charSequence.length()==1){
                    if (((mBookingMapping) getApplication()).getNewStatusCode().equals(patientType))  mobilePhoneText.requestFocus();
                    else if (((mBookingMapping) getApplication()).getUpdatedStatusCode().equals(patientType)) mobilePhoneText.requestFocus();
                    else if (((mBookingMapping) getApplication()).getOpenStatusCode().equals(patientType)) surnameText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String charStr = editable.toString();

                if (!charStr.equals(charStr.toUpperCase())) {
                    charStr = charStr.toUpperCase();
                    hkidCheckDigitText.setText(charStr);
                    hkidCheckDigitText.setSelection(hkidCheckDigitText.getText().length());
                }
            }
        });
        if(((mBookingMapping) getApplication()).getOpenStatusCode().equals(this.patientType)){
            surnameText = (EditText)findViewById(R.id.etSurname);
            firstNameText = (EditText)findViewById(R.id.etFirstName);
            // setFilters replaces each field's whole filter array, so these fields end up with
            // only the all-caps filter.
            surnameText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            firstNameText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        }
        mobilePhoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Once eight digits are entered the keyboard is hidden. The Next check requires at
                // least eight digits.
                if (charSequence.length()==8){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mobilePhoneText.getWindowToken(), 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // fill the specialty spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, specialtyList);
        // The specialty adapter is set before the saved selection is restored, because getPosition
        // below searches this adapter.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        specialtySpinner.setAdapter(adapter);

        if (fromModify){
            // recover the saved specialty value
            String savedSpecialtyId = this.patientInfo.getSpecialty();
            // getPosition matches with equals, but the saved specialty has its bracket part
            // stripped (onFinishInputFormClicked). The fallback finds an entry that contains the
            // saved text, so "X" matches "X (Y)". If several entries contain it, the last one wins.
            int spinnerPosition = ((ArrayAdapter) specialtySpinner.getAdapter()).getPosition(savedSpecialtyId);

            if (spinnerPosition==-1){
                for(int i=0; i<specialtyList.length; i++) {
                    if(specialtyList[i].contains(savedSpecialtyId)) spinnerPosition = i;
                }
            }

            specialtySpinner.setSelection(spinnerPosition);
        }


        // Android also calls this listener after layout for the initial selection. In modify mode
        // that first call is what restores the saved clinic.
        specialtySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id){
                // A blank entry means no specialty is chosen, so the clinic list is left as it is.
                if (!"".equals(specialtySpinner.getSelectedItem().toString().trim())){
                    String openBracket = islanguageChinese?"\uff08":"(";

                    String selectedSpecialty = specialtySpinner.getSelectedItem().toString().trim();
                    String englishSpecialty = selectedSpecialty;
                    // to avoid map the specialty with chinese text exist open bracket.
                    if (!englishSpecialty.contains("Anaesthesiology") && englishSpecialty.contains(openBracket))
                        englishSpecialty = englishSpecialty.substring(0,englishSpecialty.indexOf(openBracket)).trim();

                    // The bracket-stripped text is mapped to a code, and the clinic list is
                    // rebuilt from it. setClinicAdapter must run before the saved clinic is looked
                    // up, because the lookup searches the new adapter.
                    specialtyCode = ((mBookingMapping)getApplication()).getSpecialtyCode(englishSpecialty);
                    setClinicAdapter(specialtyCode);

                    if (fromModify){
                        // firstClinicSelection is cleared only by the clinic listener. Until then,
                        // each specialty callback reapplies the saved clinic. getPosition returns
                        // -1 if the saved clinic is not in the new list.
                        if (firstClinicSelection) {
                            // recover the saved clinic value
                            String savedClinicId = patientInfo.getClinic();
                            int clinicPosition = ((ArrayAdapter) clinicSpinner.getAdapter()).getPosition(savedClinicId);
                            clinicSpinner.setSelection(clinicPosition);
                        }
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0){}
        });


        clinicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The clinic code comes from the displayed clinic text. It is then used to find
                // the cluster and the rule header.
                String clinic = clinicSpinner.getSelectedItem().toString().trim();
                if (!"".equals(clinic)) {
                    String clinicCode = ((mBookingMapping) getApplication()).getCodeFromChineseName(clinic);

                    // The cluster is taken from the specialty entry when clustering is by
                    // specialty. Otherwise it comes from the clinic code's own cluster.
                    String clusterCode = ((mBookingMapping) getApplication()).isClusterBySpecialty() ?
                            ((mBookingMapping) getApplication()).getSpecialtyEntry(specialtyCode, clinic) :
                            ((mBookingMapping) getApplication()).getClusterCode(clinicCode);
                    String clusterName = ((mBookingMapping) getApplication()).getLocalizedDistrictName(((mBookingMapping) getApplication()).getDefaultLanguage(), clusterCode);

                    // Builds a language-specific suffix. In English the label reads like "(X
                    // Cluster)".
                    String theWord = "CHI".equals(((mBookingMapping) getApplication()).getDefaultLanguage())?"\u806f\u7db2":" Cluster";
                    clusterText.setText("(" + clusterName + theWord + ")");

                    // In modify mode, the first clinic callback is the restored selection, so its
                    // rule dialogs are skipped and the flag is cleared. Every later selection, and
                    // every selection on a new form, shows the rules.
                    if (!(fromModify && firstClinicSelection)) {

                        // For example, specialty "ENT" with clinic code "C1" looks first for the
                        // header "ENT-C1". If that is missing, it falls back to "ENT-DEF". With
                        // neither present, no dialog is shown.
                        String specClinicComb = specialtyCode + "-" + clinicCode;
                        String specDefault = specialtyCode + "-" + "DEF";

                        int specIdx = -1;

                        int i1 = 0;
                        while (i1 < scheduleList.size()) {
                            if (specClinicComb.equals(scheduleList.get(i1).getHeaderTitle())) {
                                specIdx = i1;
                                break;
                            }
                            i1++;
                        }
                        if (specIdx==-1) {
                            int i2 = 0;
                            while (i2 < scheduleList.size()) {
                                if (specDefault.equals(scheduleList.get(i2).getHeaderTitle())) {
                                    specIdx = i2;
                                    break;
                                }
                                i2++;
                            }
                        }

                        if (specIdx>-1) {
                            ClinicSchedule displayClinicSchedule = scheduleList.get(specIdx);
                            // The chain length comes from the contents. onCreate builds the action
                            // buttons with the same length, one label spec per message.
                            showDialogChain(displayClinicSchedule.getContents().length, 0, displayClinicSchedule.getContents(), displayClinicSchedule.getActionButtons());
                        }
                    }else{
                        firstClinicSelection = false;
                    }

                }else{
                    clusterText.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (fromModify){

            // The decrypted HKID has a fixed layout: characters 0-1 are the prefix (space-padded,
            // see onFinishInputFormClicked), 2-7 are the six digits and 8 is the check digit. For
            // example, " A1234567" splits into "A", "123456" and "7". It must be at least 9
            // characters long.
            hkidCharText.setText(AesDecryptor.decryptWithKey(patientInfo.getIdentifier(), sessionKey, encryptSuffix).substring(0,2).trim());
            hkidDigitText.setText(AesDecryptor.decryptWithKey(patientInfo.getIdentifier(), sessionKey, encryptSuffix).substring(2,8).trim());
            hkidCheckDigitText.setText(AesDecryptor.decryptWithKey(patientInfo.getIdentifier(), sessionKey, encryptSuffix).substring(8,9).trim());

            // The mobile number is stored in plain text, so it is restored directly, unlike the
            // HKID.
            mobilePhoneText.setText(patientInfo.getMobile());

            if (((mBookingMapping) getApplication()).getOpenStatusCode().equals(this.patientType)){
                // get name and split by comma.
                String [] nameString = patientInfo.getFullName().split(",");
                surnameText.setText(nameString[0].trim());
                firstNameText.setText(nameString[1].trim());
            }

            getSupportActionBar().setTitle(getResources().getString(R.string.verify_form_modify_input_form_title));

        }

        // permitAll lets network calls run on the UI thread. sendErrorLog, from the Next click,
        // runs on a thread of its own.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Start of the form timing. The elapsed time is added to actionTimeLog in
        // onFinishInputFormClicked for new submissions only.
        this.startDate = new Date();
        // ANDROID_ID is the device id sent with the access log.
        this.deviceId =  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);


    }



    /**
     * No menu items are added.
     *
     * @param menu The options menu in which items are placed.
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown, but it has no items.
        return true;
    }


    /**
     * When the Next button is clicked.
     */
    public void onFinishInputFormClicked(View view) {
        String message = "";
        // A fresh object is created on each click, so only the values set below are carried
        // forward as patientInputInfo.
        this.patientInfo = new PatientInfo();

        HkidValidator hkidValidator = new HkidValidator();

        // A null or empty result means the HKID passed. "Missing HKID" maps to the missing
        // message, and any other text maps to the incorrect message.
        message = hkidValidator.validateHkid(hkidCharText.getText().toString(), hkidDigitText.getText().toString(), hkidCheckDigitText.getText().toString(), allowPseudoId,((mBookingMapping)getApplication()).getSpecialHkidList());
        if (message==null) message = "";
        if (!"".equals(message)) {
            message = "Missing HKID".equals(message)?getString(R.string.hkid_missing):getString(R.string.hkid_incorrect);
        }
        else {
            // These name checks apply only to the open type. The surname is required, and the
            // trimmed surname and first name together may not exceed 46 characters; for example,
            // 20 plus 27 gives 47 and is rejected. The surname must also start with an ASCII
            // letter.
            if (((mBookingMapping) getApplication()).getOpenStatusCode().equals(this.patientType)) {
                if ("".equals(surnameText.getText().toString().trim())) {
                    message = getString(R.string.surname_missing);
                } else if (surnameText.getText().toString().trim().length() + firstNameText.getText().toString().trim().length() > 46){
                    message = getString(R.string.surname_firstname_incorrect);
                }else if(surnameText.getText().toString().length()>0 && !isAlphabetic(surnameText.getText().toString().charAt(0))) {
                    message = getString(R.string.surname_firstcharacter_incorrect);
                }

            }
            if ("".equals(message)) {
                // The mobile number needs at least eight characters and must start with 4 to 9.
                // For example, "91234567" passes, "31234567" is incorrect and an empty field is
                // missing. This check sets no upper length limit.
                if (mobilePhoneText.getText().toString().length() < 8 || !(mobilePhoneText.getText().toString().startsWith("9") ||
                        mobilePhoneText.getText().toString().startsWith("6") || mobilePhoneText.getText().toString().startsWith("5") ||
                        mobilePhoneText.getText().toString().startsWith("4") || mobilePhoneText.getText().toString().startsWith("7") ||
                        mobilePhoneText.getText().toString().startsWith("8"))) {
                    message = mobilePhoneText.getText().toString().length() == 0 ? getString(R.string.mobile_missing) : getString(R.string.mobile_incorrect);
                } else {
                    // The specialty is checked before the clinic, so only the first blank one is
                    // reported.
                    if ("".equals(specialtySpinner.getSelectedItem().toString())) {
                        message = getString(R.string.specialty_missing);
                    }else if("".equals(clinicSpinner.getSelectedItem().toString())){
                        message = getString(R.string.clinic_missing);
                    }
                }
            }
        }
        if (!"".equals(message)){
            showMessageDialog(message, getString(R.string.referral_alert_postive_button));
        }else {
            this.patientInfo.setPatientType(this.patientType);

            String hkidChar = hkidCharText.getText().toString().trim();
            // A one-letter prefix is left-padded with a space so the prefix always takes two
            // characters. The substring offsets in onCreate depend on this.
            if (hkidChar.length()==1) hkidChar = " "+hkidChar;
            this.patientInfo.setIdentifierParts(hkidChar, hkidDigitText.getText().toString().trim(), hkidCheckDigitText.getText().toString().trim());
            // The plain identifier read back from patientInfo is replaced by its encryption with
            // the session key and suffix. The next step therefore receives only the encrypted
            // form, which onCreate decrypts when the form is modified.
            this.patientInfo.setIdentifier(AesEncryptor.encryptWithKey(this.patientInfo.getIdentifier(), this.sessionKey, encryptSuffix));

            boolean blankFirstName = false;

            if (((mBookingMapping) getApplication()).getOpenStatusCode().equals(this.patientType)) {
                // An empty first name is allowed, but it triggers a confirmation dialog before the
                // next activity starts.
                blankFirstName = "".equals(firstNameText.getText().toString().trim());
                this.patientInfo.setNames(surnameText.getText().toString().trim(), firstNameText.getText().toString().trim());
            }

            this.patientInfo.setMobile(mobilePhoneText.getText().toString().trim());
            String selectedSpecialty = specialtySpinner.getSelectedItem().toString().trim();
            String openBracket = "CHI".equals(((mBookingMapping)getApplication()).getDefaultLanguage())?"\uff08":"(";
            if (!selectedSpecialty.contains("Anaesthesiology") && selectedSpecialty.contains(openBracket))
                selectedSpecialty = selectedSpecialty.substring(0,selectedSpecialty.indexOf(openBracket)).trim();

            // The specialty is stored without its bracket part. The contains fallback in onCreate
            // is what finds it again.
            this.patientInfo.setSpecialty(selectedSpecialty);
            // The clinic is stored untrimmed, exactly as the adapter entry. In modify mode the
            // restore in the specialty listener finds it with an exact match.
            this.patientInfo.setClinic(clinicSpinner.getSelectedItem().toString());

            Intent intent = new Intent(this, mBookingSubmitDocumentCaptureMainActivity.class);

            // In modify mode, the image sizes, address and camera extras received in onCreate are
            // passed back unchanged.
            if(this.fromModify){
                intent.putExtra("patientInputInfo", this.patientInfo);
                intent.putExtra("fromModify", this.fromModify);
                intent.putExtra("rbAddress", this.addressOption);
                intent.putExtra("hkidImgViewWidth", this.hkidImgWidth);
                intent.putExtra("hkidImgViewHeight", this.hkidImgHeight);
                intent.putExtra("addressImgViewWidth", this.addressImgWidth);
                intent.putExtra("addressImgViewHeight", this.addressImgHeight);
                intent.putExtra("referalImgViewWidth", this.referalImgWidth);
                intent.putExtra("referalImgViewHeight", this.referalImgHeight);
                intent.putExtra("addressText", this.addressText);
                intent.putExtra("rbCameraType", this.cameraType);
                intent.putExtra("qrCodeContent", this.qrCodeContent);

            }else{
                // Only new submissions add this step's elapsed time to the timing log.
                intent.putExtra("actionTimeLog", formatElapsed("Step 1 (Input Form)", this.startDate, this.actionTimeLog));
            }

            // This is put for both modes. In modify mode it overwrites the same value put above.
            intent.putExtra("patientInputInfo", this.patientInfo);
            intent.putExtra("sk", this.sessionKey);
            intent.putExtra("language", language);
            intent.putExtra("allowPsuedoID", this.allowPseudoId);
            intent.putExtra("devicetoken", this.deviceToken);
            intent.putExtra("enableMobileAppErrorLog", this.errorLogEnabled);
            intent.putExtra("currentDatetime", this.currentDatetime);
            intent.putExtra("getCurrentDatetimeFromServer", this.datetimeFromServer);

            intent.putExtra("postAppActionBySpecialty", this.postAppActions);
            intent.putExtra("specialtyRules", this.specialtyRulesText);


            // The log post runs on its own thread, so its network call does not hold up the click.
            // The next activity starts without waiting for it.
            if ("Y".equals(this.errorLogEnabled)) {
                new Thread(this::sendErrorLog).start();
            }
            // The dialog cannot be cancelled, and its single button is the only way on, so the
            // user must confirm the blank first name to reach the next step.
            if (blankFirstName) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.firstname_missing));
                final AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.maintenance_app_yes_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(intent);
                    }
                });
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        Button buttonYes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        // Button and message sizes come from the application settings, unlike the
                        // fixed sizes used in showDialogChain.
                        buttonYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((mBookingMapping) getApplication()).getDialogButtonTextSize());
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((mBookingMapping) getApplication()).getDialogTextSize());
                    }
                });
                dialog.show();
            } else {
                startActivity(intent);
            }
        }

    }

    /**
     * The method is used to handle touch screen motion events. It hides the soft keyboard.
     *
     * @param event The MotionEvent which represents a touch screen or a hardware button event.
     * @return Returns true if the event is handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumes reach this method. It hides the keyboard from the
        // focused view and consumes the event.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mBookingSubmitInputFormMainActivity.this.getCurrentFocus().getWindowToken(), 0);
        return true;
    }
}
