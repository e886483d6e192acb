/*
 * Runs the screen shown after a crash, where the user picks an issue from a spinner, adds free
 * text and sends a problem report to the server. onCreate stores the "error" extra and calls
 * fetchSalt(1), which fetches a key in the background and, if that succeeds, sends the crash
 * details through sendErrorReport in silent mode 1. Tapping send goes through onSendReportClicked,
 * which calls sendErrorReport in mode 2 directly when saltKey is already set, or else fetchSalt(2)
 * so the send follows the fetch. saltKey is the shared state: fetchSalt's background task writes
 * it and every report sends it as "key".
 */
package hk.org.ha.mbooking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class mBookingCrashHandleActivity extends BaseActivity {
    private ImageButton backButton;
    private Spinner errorSpinner;
    private EditText freeTextInput;
    /**
     * Stays empty until a GET_SALT reply with "success" true carries a "key"; onSendReportClicked
     * fetches again while it is still empty.
     */
    private String saltKey = "";
    /**
     * Read from the "error" extra in onCreate and sent as the mode-1 report once the salt fetch
     * succeeds.
     */
    private String errorDetails;

    /**
     * Builds the report JSON and posts it synchronously on the calling thread, which is the UI
     * thread in both callers. Mode 1 shows the user nothing, while mode 2 shows a confirmation
     * dialog or opens the exception screen.
     */
    private void sendErrorReport(String strErrorDetailsFT, final int intMode) {
        HttpsRequester httpsRequester;
        JSONObject jsonObj = new JSONObject();
        // Single quotes are swapped before any encoding, so "can't" becomes "can^t" in both modes.
        String strErrorDetailsFT_Encoded = strErrorDetailsFT.replace("'", "^");

        // Only mode 2 Base64-encodes, with Base64.DEFAULT line wrapping; if UTF-8 is unavailable
        // the unencoded text is sent instead.
        if (intMode == 2) {
            try {
                strErrorDetailsFT_Encoded = Base64.encodeToString(strErrorDetailsFT_Encoded.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // A failing put leaves later fields unset; the JSONException branch opens the exception
        // screen with 6001, yet the method still goes on to send whatever was added.
        try {
            jsonObj.put("deviceid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonObj.put("key", saltKey);
            jsonObj.put("version",  getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            jsonObj.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
            // Formatted as "MANUFACTURER [model] - OS release - network type", with only the
            // manufacturer upper-cased.
            jsonObj.put("model", Build.MANUFACTURER.toUpperCase() + " [" + android.os.Build.MODEL +"] - " + Build.VERSION.RELEASE + " - " + getNetworkType());
            jsonObj.put("erroraction", "REPORT_PROBLEM");
            jsonObj.put("errordetails", strErrorDetailsFT_Encoded);
            // The timestamp uses the device's default time zone and locale, with milliseconds.
            jsonObj.put("errordtm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        } catch (JSONException e) {
            Intent intent = new Intent(mBookingCrashHandleActivity.this, mBookingCustomExceptionActivity.class);
            intent.putExtra("errorCode", 6001);
            startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String strJson = jsonObj.toString();

        logEvent("i", "===Input log json===", strJson);

        httpsRequester = new HttpsRequester(getApplicationContext(), "S", "ERROR_LOG");

        // The timeout comes from the application's session setting, unlike the fixed 5000 ms used
        // by fetchSalt.
        HttpsURLConnection urlConnection = httpsRequester.openConnectionByPath(((mBookingMapping) this.getApplication()).getSessionTimeoutMillis(), strJson);

        InputStream in;
        String strOutput;
        boolean blnSuccess;
        int intReturnCode;
        String strReturnMessage;
        JSONObject jsonResult;
        Intent intent;

        // Only HTTP 200 parses the body. In mode 2, 504 maps to 9001 with a timeout message, other
        // statuses to 9001 with an HTTP-failure message, and I/O errors to 9002. Any other failure,
        // such as a missing "success", opens the exception screen with no extras. Mode 1 shows
        // none of them.
        try {
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                // A null stream ends the method quietly, even in mode 2.
                if (in == null) {
                    return;
                }

                strOutput = httpsRequester.readStream(in);
                logEvent("i", "===Output json===", strOutput);

                jsonResult = new JSONObject(strOutput);

                // getBoolean throws when "success" is missing or not boolean, and the generic
                // catch below handles that.
                blnSuccess = jsonResult.getBoolean("success");

                // Mode 1 stops here, after the body has been parsed, so a malformed reply still
                // ends in a catch, and that catch also returns for mode 1.
                if (intMode != 2) {
                    return;
                }

                if (blnSuccess) {
                    final Intent mainIntent = new Intent(mBookingCrashHandleActivity.this, mBookingMainActivity.class);
                    final AlertDialog alertDialog = new AlertDialog.Builder(mBookingCrashHandleActivity.this).create();

                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(getString(R.string.error_report_finish_message));
                    // The only button set is the negative one. finish() runs before the main
                    // screen is started with CLEAR_TOP, so this screen is not left on the back
                    // stack.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainIntent);
                        }
                    });

                    // The dialog's buttons and message view exist only after it is shown, so their
                    // size, case and centring are set here.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                            textView.setTextSize(18);
                            textView.setGravity(Gravity.CENTER);
                        }
                    });
                    alertDialog.show();
                } else {
                    // The server's return_code becomes errorCode, which
                    // mBookingCustomExceptionActivity maps to a message group; for example, 2003
                    // shows the system-connection text.
                    intReturnCode = jsonResult.getInt("return_code");
                    intent = new Intent(mBookingCrashHandleActivity.this, mBookingCustomExceptionActivity.class);
                    intent.putExtra("errorCode", intReturnCode);
                    startActivity(intent);
                }
            } else if (intMode != 2) {
                return;
            } else if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT) {
                intent = new Intent(mBookingCrashHandleActivity.this, mBookingCustomExceptionActivity.class);
                intent.putExtra("errorCode", 9001);
                strReturnMessage = getString(R.string.error_msg_server_timeout);
                intent.putExtra("errorMessage", strReturnMessage);
                startActivity(intent);
            } else  {
                intent = new Intent(mBookingCrashHandleActivity.this, mBookingCustomExceptionActivity.class);
                intent.putExtra("errorCode", 9001);
                strReturnMessage = getString(R.string.error_msg_http_fail);
                intent.putExtra("errorMessage", strReturnMessage);
                startActivity(intent);
            }
        } catch (IOException e) {
            if (intMode != 2) {
                return;
            }
            intent = new Intent(mBookingCrashHandleActivity.this, mBookingCustomExceptionActivity.class);
            intent.putExtra("errorCode", 9002);
            startActivity(intent);
            return;
        } catch (Exception e) {
            if (intMode != 2) {
                return;
            }
            intent = new Intent(mBookingCrashHandleActivity.this, mBookingCustomExceptionActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Fetches the salt key in a background task, then sends the crash details in mode 1. In mode 2
     * it also sends the user's report and reports failures through the progress mask, a dialog or
     * the exception screen.
     */
    public void fetchSalt(final int intMode) {
        JSONObject jsonObj = new JSONObject();
        // The device token is read from private preferences and is sent as "" if it was never
        // stored.
        final SharedPreferences sharedPrefs = getSharedPreferences("BOOKHA_ACCESS", Context.MODE_PRIVATE);
        String strDeviceToken = sharedPrefs.getString("bookha_instant_token", "");

        try {
            jsonObj.put("deviceid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonObj.put("language", ((mBookingMapping) this.getApplication()).getDefaultLanguage());
            jsonObj.put("version",  getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            jsonObj.put("devicetoken", strDeviceToken);
        } catch (JSONException e) {

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String strJson = jsonObj.toString();

        logEvent("i", "===Input json===", strJson);

        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so
        // saltKey is set in the background before onPostExecute reads it.
        new AsyncTask<Void, Void, Void>() {
            // Stays -999 for a non-200 status or a non-I/O exception. For example, HTTP 500 in
            // mode 2 opens the exception screen with -999, and that screen then shows the
            // HTTP-failure text.
            int resultCode = -999;
            boolean requestSuccess = false;

            @Override
            protected void onPreExecute() {
                if (intMode == 2) {
                    showProgress(getString(R.string.mask_processing));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (isNetworkAvailable()) {
                    int responseCode;
                    String strOutput;
                    boolean blnSuccess;
                    HttpsRequester httpsRequester = new HttpsRequester(mBookingCrashHandleActivity.this.getApplicationContext(), "S", "GET_SALT");
                    // Uses a fixed 5000 ms timeout, because the session setting is used only for
                    // the report itself.
                    HttpsURLConnection urlConnection = httpsRequester.openConnectionByPath(5000, strJson);
                    InputStream in;
                    JSONObject jsonResult = null;
                    JSONObject inputObj = null;

                    try {
                        responseCode = urlConnection.getResponseCode();
                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            in = urlConnection.getInputStream();
                            if (in == null) {
                                return null;
                            }

                            strOutput = httpsRequester.readStream(in);
                            logEvent("i", "===Output json===", strOutput);

                            inputObj = new JSONObject(strOutput);
                            blnSuccess = inputObj.getBoolean("success");
                            // Set from "success" before "result" is parsed. A network or parse
                            // failure leaves it false, and then onPostExecute sends nothing; in
                            // mode 2 it shows the failure instead.
                            requestSuccess = blnSuccess;

                            if (blnSuccess) {
                                // "result" holds a JSON string, so it is parsed again before "key"
                                // is read.
                                jsonResult = new JSONObject(inputObj.getString("result"));
                                saltKey = jsonResult.getString("key");
                            }
                        } else {
                            responseCode = urlConnection.getResponseCode();
                        }
                    } catch (IOException e) {
                        resultCode = 9002;
                    } catch (Exception e) {

                    }
                } else {
                    // 100 marks "no network" for onPostExecute, which shows the connection dialog
                    // rather than the exception screen.
                    resultCode = 100;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (requestSuccess) {
                    // Each successful fetch first sends the stored crash details in mode 1, so a
                    // mode-2 fetch sends two reports in a row.
                    sendErrorReport(errorDetails, 1);
                    if (intMode == 2) {
                        // The mask is dismissed before the mode-2 send, because sendErrorReport
                        // blocks the UI thread. Its text gets a fixed suffix; for example, item
                        // "A" with free text " abc " gives "A|abc|Network error when the page is
                        // loaded".
                        dismissProgress();
                        sendErrorReport(errorSpinner.getSelectedItem().toString() + "|" + freeTextInput.getText().toString().trim() + "|Network error when the page is loaded", 2);
                    }
                } else if (intMode == 2) {
                    // As onSendReportClicked and sendErrorReport show a failure: the connection
                    // message without a network, else the exception screen.
                    dismissProgress();
                    if (resultCode == 100) {
                        showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
                    } else {
                        Intent intent = new Intent(mBookingCrashHandleActivity.this, mBookingCustomExceptionActivity.class);
                        intent.putExtra("errorCode", resultCode);
                        intent.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
                        startActivity(intent);
                    }
                }
            }
        }.execute();
    }

    /**
     * Back is ignored, so the screen is left only through the finish button or the success dialog.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            errorDetails = extras.getString("error");
        }

        /** Set Locale Language **/
        LocaleHelper localeHelper = new LocaleHelper(getApplicationContext());
        // Any saved language other than "default" is forced to English; for example, a saved "zh"
        // becomes "en".
        if ("default".equals(localeHelper.getSavedLanguage())) {
            localeHelper.setLanguage("default");
        } else {
            localeHelper.setLanguage("en");
        }
        ((mBookingMapping) this.getApplication()).setDefaultLanguage(localeHelper.getLanguage());

        setContentView(R.layout.activity_m_booking_crash_handle_layout);

        // Initialize UI
        backButton = (ImageButton)findViewById(R.id.ibtnBackHome);

        errorSpinner = (Spinner)findViewById(R.id.spnError);
        // Entry 0 of the array acts as a hint: it is drawn gray, is not selectable, and
        // onSendReportClicked rejects position 0.
        final String[] strArrError = getResources().getStringArray(R.array.error_report_array);

        List<String> list = new ArrayList<String>(Arrays.asList(strArrError));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                }
                else {
                    tv.setTextColor(Color.BLACK);
                }
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                // Disable the first item from Spinner which is reserved for hint
                return position != 0;
            }
        };
        dataAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        errorSpinner.setAdapter(dataAdapter);

        errorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Child 0 is the view of the closed spinner, so real selections turn black while
                // the hint keeps its own colour.
                if (position > 0) {
                    // Set the dropdown text color
                    ((TextView)parent.getChildAt(0)).setTextColor(Color.BLACK);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        freeTextInput = (EditText)findViewById(R.id.etCrashFreetext);
        // Long-press and text selection are turned off on the free-text box.
        freeTextInput.setLongClickable(false);
        freeTextInput.setTextIsSelectable(false);

        // Initialize JSON thread policy to allow REST
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lets sendErrorReport do network I/O on the main thread from onPostExecute
            // and onSendReportClicked without StrictMode's network check stopping it.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

        // Fetch salt for sending error log
        fetchSalt(1);
    }

    /**
     * Ends this screen and returns to the main activity with CLEAR_TOP, clearing the activities
     * above it.
     */
    public void onFinishButtonClicked(View v) {
        finish();
        Intent intent = new Intent(mBookingCrashHandleActivity.this, mBookingMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * With no issue chosen or no network, it shows a dialog. With an empty saltKey, it sends
     * through fetchSalt(2). Otherwise it sends the report at once in mode 2, without the network
     * suffix used after a fetch.
     */
    public void onSendReportClicked(View v) {
        // 0 means no dialog is needed; each failed check stores a string resource id, and any such
        // id is positive.
        int intErrorMessageID = 0;

        // Validate if an error reason has been selected
        if (errorSpinner.getSelectedItemPosition() <= 0) {
            intErrorMessageID = R.string.error_report_issue_missing;
        } else {
            if (isNetworkAvailable()) {
                if (saltKey.equals("")) {
                    fetchSalt(2);
                } else {
                    sendErrorReport(errorSpinner.getSelectedItem().toString() + "|" + freeTextInput.getText().toString().trim(), 2);
                }
            } else {
                intErrorMessageID = R.string.connection_error_message;
            }
        }

        if (intErrorMessageID > 0) {
            showMessageDialog(getString(intErrorMessageID), getString(R.string.button_confirm));
        }
    }

    /* This method hides the keyboard */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        // Returning true consumes every touch that reaches the activity after the keyboard has
        // been hidden.
        return true;
    }
}
