/*
 * Shows a read-only summary of a booking request and, once the user confirms, posts it to the
 * server. The summary covers the decrypted identifier, phone, specialty, clinic and cluster.
 * onCreate unpacks the intent extras and fills the views. onVerifyInformationClicked starts
 * SubmitTask: onPreExecute checks connectivity and a per-identifier attempt limit, doInBackground
 * builds a JSON body of encrypted fields and base64 images and posts it with upload progress, and
 * onPostExecute passes the reply to showResult. When no reply is read, a retry dialog is opened
 * with requestBody and a prepared connection, and its callbacks in submitListener also end in
 * showResult. requestBody, returnCode, hospital, submitStartTime, actionTimeLog and progressStage
 * are shared by the task, the dialog callbacks and the log helpers, so buildRequestJson must run
 * before any send, retry or result.
 */
package hk.org.ha.mbooking.submission;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.mBookingMainActivity;
import hk.org.ha.mbooking.utility.AesDecryptor;
import hk.org.ha.mbooking.utility.AesEncryptor;
import hk.org.ha.mbooking.utility.LabelledItem;
import hk.org.ha.mbooking.utility.PatientInfo;
import hk.org.ha.mbooking.utility.RootChecker;
import hk.org.ha.mbooking.utility.common.DebugLogActivity;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.ImageFileStore;
import hk.org.ha.mbooking.utility.common.ImageProcessor;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.common.MultipleImageDialog;
import hk.org.ha.mbooking.utility.common.RetryManager;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * logEvent, formatElapsed, getNetworkType, isNetworkAvailable, showMessageDialog, showExitDialog
 * and clearCache are not declared here, so they come through BaseActivity.
 */
public class mBookingSubmitVerifyInputInfoMainActivity extends BaseActivity {

    // Context ================================================================
    private LocaleHelper languageManager;
    private Context appContext;
    private RetryManager retryManager;
    /**
     * Assigned with an empty connection in sendSubmission before each post and again in onFailure.
     * It is only handed to the retry dialog. sendSubmission and sendTimeLog post through local
     * variables of the same name that shadow it.
     */
    private HttpsURLConnection connection = null;
    private android.support.v4.app.FragmentActivity ownerActivity;

    // Java object ===============================================================
    private PatientInfo patientInfo;
    /**
     * One progress overlay shared by SubmitTask, the retry-dialog callbacks and showResult.
     * finishConnection receives the finished result intent.
     */
    private ProgressFragment progressFragment = new ProgressFragment();
    private TextView pressHereView;
    private ImageProcessor imageEncoder;
    private ImageFileStore imageStore;
    /**
     * Set in onCreate; onVerifyInformationClicked measures from it the time spent on this screen
     * as the "Step 4 (Verify Input)" entry.
     */
    private Date startTime;
    /**
     * Set in onPreExecute. Both Step 5 entries and the three-second log threshold in showResult
     * measure from it, including after retries.
     */
    private Date submitStartTime;
    /**
     * Arrives from the previous screen under "actionTimeLog". Each formatElapsed call is given the
     * current text, and its return value replaces it. sendTimeLog uploads it together with the
     * booking reference.
     */
    private String actionTimeLog;
    /**
     * Read from the application in onCreate and passed with sessionKey to every encrypt and
     * decrypt call in this class.
     */
    String encryptSuffix = "";
    // Android variables ========================================================
    private String sessionKey = "";
    private String language;
    private String spareText = "";
    private String deviceId = "";
    private String addressOption = "";
    private String hospital = "";
    private String cameraType = "";
    private String qrCodeContent = "";
    /**
     * Stays -999 until a reply is parsed in sendSubmission or onResponse sets it. showResult
     * inspects the reply as a booking only when this is 0.
     */
    private int returnCode = -999;
    private AesEncryptor encryptor = new AesEncryptor();
    private String deviceToken = "";
    private String errorLogEnabled = "N";
    String rootStatus="";
    /**
     * Moves from 0 to 3 as reportProgress logs each quarter band. buildStartMessage resets it to 0
     * so a new upload logs its bands again.
     */
    private int progressStage = 0;
    private Float progressValue = 0f;
    private boolean isRetry = false;
    private DebugLogActivity errorReporter = new DebugLogActivity();
    /**
     * Built once per SubmitTask in doInBackground, with all images embedded. It is reused
     * unchanged by the retry dialog and measured for the start-of-upload log line.
     */
    private String requestBody = null;
    /**
     * This field and those down to specialtyRules are read from the extras in onCreate and handed
     * back unchanged by onVerifyModifyClicked.
     */
    private int hkidImgViewWidth;
    private int hkidImgViewHeight;
    private int addressImgViewWidth;
    private int addressImgViewHeight;
    private int referalImgViewWidth;
    private int referalImgViewHeight;
    private String addressText;
    private boolean allowPseudoId;
    private Long currentDatetime;
    private boolean useServerDatetime = false;
    private String postAppAction = "";
    private String specialtyRules = "";

    /**
     * Inserts a space after the fourth character, so "91234567" becomes "9123 4567". Input shorter
     * than four characters throws StringIndexOutOfBoundsException.
     */
    private String formatPhone(String input){
        return input.substring(0,4) + " " + input.substring(4,input.length());
    }
    /**
     * Selects the stored image of the given type, copies it to a path built from the store's
     * directory, name and extension, then decodes and base64-encodes it. The stored image is
     * removed only after encoding. Returns "" when the copy produced no file. buildRequestJson
     * passes 1 for the identity card, 2 for address proof and 3 to 6 for referral letters.
     */
    private String encodeImage(int imageType) {
        String encoded="";
        ImageProcessor imageProcessor = new ImageProcessor(this);
        imageStore.selectImage(imageType);
        String targetPath = imageStore.getDirectory().toString()+"/"+imageStore.getImageName()+imageStore.getImageExtension();
        imageStore.copyImageTo(imageType, targetPath);
        if (new File(targetPath).exists()) {
            Bitmap bm = BitmapFactory.decodeFile(targetPath);
            encoded = imageProcessor.encodeBase64(bm);
            imageStore.removeImage(imageType);
        }
        return encoded;
    }
    /**
     * Posts the device id, session key, reference and actionTimeLog as the WRITE_TIME_LOG action.
     * It does nothing unless the reference starts with "MB". The reply body is closed without
     * being read. It runs on the caller's thread: doInBackground calls it directly and onResponse
     * starts a thread for it.
     */
    private void sendTimeLog(String longref) {
        JSONObject json = new JSONObject();
        if (longref.startsWith("MB")) {
            try {
                json.put("deviceid", deviceId);
                json.put("key", sessionKey);
                json.put("longrefno", longref);
                json.put("timelog", actionTimeLog);
            } catch (JSONException e) {
                Toast.makeText(this,"Fail to make json:"+e.getMessage(),Toast.LENGTH_LONG).show();
            }
            String inputText = json.toString();
            this.logEvent("i", "===Input log json===", inputText);
            HttpsRequester httpsRequester = new HttpsRequester(this.getApplicationContext(), "S", "WRITE_TIME_LOG");
            // The timeout comes from the application's session timeout, and the JSON text is the
            // body sent on this connection.
            HttpsURLConnection connection = httpsRequester.openConnection(((mBookingMapping) this.getApplication()).getSessionTimeoutMillis(), inputText);
            try {
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    inputStream.close();
                } else {
                    this.logEvent("e", "===ERROR===", String.valueOf(connection.getResponseCode()) + " - " +  connection.getResponseMessage());
                }
            } catch (IOException e) {
                this.logEvent("e", "====IO Exception ===", e.getMessage());
            } catch (Exception e) {
                this.logEvent("e", "====Exception =====", e.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }
    /**
     * Uploads the accumulated debug log with a description of the device. The local log file is
     * deleted only when the reply holds "success": true. On a 504, another status or an exception,
     * a code is appended to the log instead, so the text is still there for a later send.
     */
    private void sendErrorLog(String text) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceid", deviceId);
            json.put("key", sessionKey);
            json.put("version", ((mBookingMapping) this.getApplication()).getVersionName());
            json.put("language", ((mBookingMapping)getApplication()).getDefaultLanguage());
            // With manufacturer "acme", model "X1" and release "12" this gives "ACME [X1] - 12 - "
            // followed by getNetworkType().
            json.put("model", Build.MANUFACTURER.toUpperCase()+" ["+Build.MODEL+"] - "+Build.VERSION.RELEASE + " - " + getNetworkType());
            json.put("erroraction", "ERROR_LOG");
            json.put("errordetails", text);
            // Millisecond timestamp in the device's default time zone.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            json.put("errordtm", String.valueOf(timeStamp));
        } catch (JSONException e) {
                errorReporter.appendLog("ERROR CODE:6001");
        }
        String inputText = json.toString();
        this.logEvent("i", "===Input log json===", inputText);
        HttpsRequester httpsRequester = new HttpsRequester(this.getApplicationContext(), "S", "ERROR_LOG");
        HttpsURLConnection connection = httpsRequester.openConnection(((mBookingMapping) this.getApplication()).getSessionTimeoutMillis(), inputText);
        try {
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null) {

                    String resultGwJson = httpsRequester.readStream(inputStream);
                    this.logEvent("i", "===Output json===", resultGwJson);
                    JSONObject resultGw = new JSONObject(resultGwJson);
                    if (resultGw.getBoolean("success")){
                        errorReporter.deleteLogFile();
                    }
                }
            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT){
                errorReporter.appendLog("HTTP GATEWAY TIMEOUT");
            } else {
                errorReporter.appendLog("ERROR CODE:9001");
            }
        } catch (IOException e) {
                errorReporter.appendLog("ERROR CODE:9002");
        } catch (Exception e) {
                errorReporter.appendLog("EXCEPTION");
        }
    }
    /**
     * Text fields are encrypted with sessionKey and encryptSuffix before being put into the body.
     * The identifier is sent as it is already held. Images are embedded as base64 and removed from
     * the store as they are encoded. The elapsed time is recorded as "Step 4 (Encode Image)". On
     * JSONException a toast is shown and the keys put so far are returned.
     */
    private String buildRequestJson() {
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            jsonObj.put("deviceid", deviceId);
            jsonObj.put("language", ((mBookingMapping)this.getApplication()).getDefaultLanguage());
            jsonObj.put("version", ((mBookingMapping)this.getApplication()).getVersionName());
            jsonObj.put("key", sessionKey);
            jsonObj.put("hkid", patientInfo.getIdentifier()); //read from encrypted data
            jsonObj.put("phone", encryptor.encryptWithKey(patientInfo.getMobile(), sessionKey,encryptSuffix));
            jsonObj.put("specialty", encryptor.encryptWithKey(((mBookingMapping) this.getApplication()).getSpecialtyCode(patientInfo.getSpecialty()), sessionKey,encryptSuffix));
            // Also stored in the hospital field, which showResult later forwards, so showResult
            // depends on this method having run first.
            hospital = ((mBookingMapping) this.getApplication()).getCodeFromChineseName(patientInfo.getClinic());
            jsonObj.put("hospital", encryptor.encryptWithKey(hospital, sessionKey,encryptSuffix));
            Date imgDate = new Date();
            // New and updated patient types send the identity-card image. The open type sends the
            // encrypted full name instead. Any other type sends neither key.
            if (((mBookingMapping) this.getApplication()).getNewStatusCode().equals(patientInfo.getPatientType()) || ((mBookingMapping) this.getApplication()).getUpdatedStatusCode().equals(patientInfo.getPatientType())) {
                jsonObj.put("idcard", encodeImage(1));
            } else if (((mBookingMapping) this.getApplication()).getOpenStatusCode().equals(patientInfo.getPatientType())){
                jsonObj.put("engname", encryptor.encryptWithKey(patientInfo.getFullName(), sessionKey, encryptSuffix));
            }
            // Always present, even when empty; encodeImage returns "" when there is no address
            // image.
            jsonObj.put("addressproof", encodeImage(2));


            // "T" only when addressOption equals the failed status code and addressText has
            // non-blank content. Otherwise "I"; for example, the matching option with addressText
            // "  " trims to empty and gives "I".
            jsonObj.put("addrtype", ((mBookingMapping) this.getApplication()).getFailedStatusCode().equals(addressOption) && addressText.trim().length()>0 ? "T" : "I");

            // When cameraType equals the queued status code, the QR content is sent base64-encoded
            // in place of referral images. If encoding throws, the "qrcode" key is left out.
            if (((mBookingMapping)this.getApplication()).getQueuedStatusCode().equals(cameraType)) {
                try {
                    jsonObj.put("qrcode", encryptor.encodeBase64(qrCodeContent));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String letter;
                // Slots 3 to 6 are tried in order and empty ones are skipped, so the array holds 0
                // to 4 entries. Images in slots 3 and 5 give two entries in that order.
                for (int i = 3; i <= 6; i++) {
                    letter = encodeImage(i);
                    if (!"".equals(letter)) {
                        jsonArray.put(letter);
                    }
                }
                jsonObj.put("referralletter", jsonArray);
            }
            jsonObj.put("devicetoken", deviceToken);
            jsonObj.put("devicetype", ((mBookingMapping)this.getApplication()).getPlatformName());
            // "Y" only for a non-null, non-empty device token.
            jsonObj.put("tokenupdate", deviceToken != null && !"".equals(deviceToken) ? "Y" : "N");
            jsonObj.put("patienttype", patientInfo.getPatientType());
            this.actionTimeLog = formatElapsed("Step 4 (Encode Image)", imgDate, this.actionTimeLog);
        } catch (JSONException e) {
            Toast.makeText(this,"Fail to make json:"+e.getMessage(),Toast.LENGTH_LONG).show();
        }
        return jsonObj.toString();
    }
    /**
     * Resetting progressStage here lets reportProgress log its bands afresh for each upload.
     * Callers pass requestBody.length(), and the format drops decimals, so 1234.0 prints as "1234
     * bytes".
     */
    public String buildStartMessage(Float totalSize, boolean isRetry) {
        this.progressStage = 0;
        if(isRetry) {
            return String.format("Retry, Start submission Total size of this submission : %1$.0f bytes", totalSize);
        } else {
            return String.format("Start submission Total size of this submission : %1$.0f bytes", totalSize);
        }
    }
    public String buildProgressMessage(Integer progress) {
        // A progress of 50 yields "50% of submisssion".
        return String.format("%1$s%% of submisssion", progress.toString());
    }

    public String buildErrorMessage(String errorCode) {
        return String.format("Submission Error %1$s", errorCode);
    }
    public String buildEndMessage() {
        return String.format("End submission");
    }
    /**
     * isSubmitting stays false unless onPreExecute passes the network and attempt checks. Without
     * it, doInBackground and onSubmitFinished do nothing, so a blocked attempt sends no request.
     * responseJson is written in the background and read in onPostExecute.
     */
    public class SubmitTask extends AsyncTask<Void,Integer,Void> {

        JSONObject responseJson;
        boolean isSubmitting = false;
        /**
         * Stores the activity in the outer ownerActivity field rather than in the task.
         */
        public SubmitTask(android.support.v4.app.FragmentActivity activity) {
            ownerActivity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isSubmitting) {
                // Building the body here keeps image decoding and encoding off the UI thread. The
                // result is kept in the shared field for the retry dialog.
                requestBody = buildRequestJson();
                // Uses the same rule as onFailure to choose between the QR-code and image
                // submission actions.
                if (((mBookingMapping) getApplication()).getQueuedStatusCode().equals(cameraType)) {
                    responseJson = sendSubmission("SUBMIT_QRCODE", this);
                } else {
                    responseJson = sendSubmission("SUBMIT", this);
                }
                // A null reply means nothing was parsed: an IOException, a non-200 status or a
                // failed parse. A non-200 status has already opened the exception screen, and the
                // retry dialog is still shown.
                if (responseJson != null) {
                    try {
                        // A reply without "result" throws here. The exception is caught, so the
                        // time log is skipped and onPostExecute still shows the result.
                        String longref = responseJson.getString("result");
                        if (longref.startsWith("MB")) {
                            // Sent synchronously before onPostExecute runs. It carries the Step 5
                            // entry that sendSubmission has just appended.
                            sendTimeLog(longref);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    progressFragment.dismissProgress();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressFragment.dismissProgress();
                            DialogFactory.createDialog(mBookingSubmitVerifyInputInfoMainActivity.this, submitListener,
                                    "", getString(R.string.retry_submit_msg), getString(R.string.retry_submit_msg_no), getString(R.string.retry_submit_msg_yes),
                                    connection, requestBody).show();
                        }
                    });
                }
            }
            return null;
        }
        /**
         * The task is passed to openConnectionWithProgress as asyncObj. This method logs quarter
         * milestones and moves the overlay's percentage.
         */
        public void updateProgress(Integer value) {

            reportProgress(value);

            progressFragment.updatePercent(value);
        }

        /**
         * When no reply was read, only the -991 code is logged; the retry dialog queued in
         * doInBackground takes over from there.
         */
        protected void onSubmitFinished(Void submitResult) {
            if (isSubmitting) {
                if (responseJson != null) {
                    showResult(responseJson);
                } else {
                    errorReporter.appendLog(buildErrorMessage("-991"));
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            onSubmitFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // The identifier is decrypted and re-encrypted with encryptSuffix alone, so the retry
            // manager counts attempts per identifier. If that fails, attempts are counted under
            // "".
            submitStartTime  = new Date();
            // Stays "" when decryption or encryption throws, so such attempts share one counter
            // key.
            String encrypted = "";
            try {
                encrypted = encryptor.encrypt(AesDecryptor.decryptWithKey(patientInfo.getIdentifier(), sessionKey, encryptSuffix), encryptSuffix).trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without a network, or at the attempt limit, a message is shown and isSubmitting
            // stays false.
            if(isNetworkAvailable()) {
                if(retryManager.canRetry(encrypted)){
                    logEvent("v", "canAttempEnquiryT", "canAttempEnquiryT");
                    progressFragment.statusPrefix = getString(R.string.mask_sending);
                    progressFragment.start(getString(R.string.mask_sending), mBookingSubmitVerifyInputInfoMainActivity.this);

                    // The attempt is recorded before any upload: the current time in milliseconds
                    // as code, the re-encrypted identifier as label and "sub" as value. An upload
                    // that later fails still counts against the limit.
                    Calendar calendar = new GregorianCalendar();
                    LabelledItem labelledItem = new LabelledItem();
                    labelledItem.setItemCode(Long.toString(calendar.getTimeInMillis()));
                    labelledItem.setItemLabel(encrypted);
                    labelledItem.setItemValue("sub");

                    retryManager.addRetry(labelledItem);

                    isSubmitting = true;
                } else {
                    // English puts getMaxSubmissionRetry before getSubmissionProtectionPeriod, with spaces. The other
                    // language reverses the two and joins them without spaces, to match its string
                    // resources.
                    showMessageDialog((language.toUpperCase().equals("EN")?
                                    getString(R.string.submit_limit_message_prefix_0)+" "+((mBookingMapping)getApplication()).getMaxSubmissionRetry()
                                            +" "+getString(R.string.submit_limit_message_prefix)+" "+((mBookingMapping)getApplication()).getSubmissionProtectionPeriod()+" ":
                                    getString(R.string.submit_limit_message_prefix_0)+((mBookingMapping)getApplication()).getSubmissionProtectionPeriod()+getString(R.string.submit_limit_message_prefix)+((mBookingMapping)getApplication()).getMaxSubmissionRetry()
                    )+getString(R.string.submit_limit_message_suffix),getString(R.string.referral_alert_postive_button));
                }
            } else {
                showMessageDialog(getString(R.string.connection_error_message), getString(R.string.button_confirm));
            }
        }
    }

    /**
     * Logs the start message, then logs a copy of the body with image fields replaced by
     * placeholder strings; the full requestBody is what gets posted. On 200 it parses the reply,
     * appends the Step 5 entry with network and root status, and stores return_code. A 504 or any
     * other status opens the exception screen with code 9001 and a matching message. An
     * IOException returns null quietly. Any other exception opens the exception screen with no
     * code.
     */
    public JSONObject sendSubmission(String submitFor, SubmitTask asyncObj) {
        errorReporter.appendLog(buildStartMessage((float)requestBody.length(), isRetry));
        try {
            // Parsed from requestBody as a separate object so the placeholders never reach the
            // posted body.
            JSONObject jsonObj = new JSONObject(requestBody);

            if (((mBookingMapping) this.getApplication()).getNewStatusCode().equals(patientInfo.getPatientType()) || ((mBookingMapping) this.getApplication()).getUpdatedStatusCode().equals(patientInfo.getPatientType())) {
                jsonObj.put("idcard", "ENCRYPT_ID");
            }

            jsonObj.put("addressproof", "ENCRYPT_ADDRESS");

            if (!((mBookingMapping) this.getApplication()).getQueuedStatusCode().equals(cameraType)) {
                jsonObj.put("referralletter", "ENCRYPT_LETTER");
            }
            logEvent("i", "===Input json===", jsonObj.toString());
        } catch (JSONException e) {
            Intent nextStepIntent = new Intent(this, mBookingCustomExceptionActivity.class);
            nextStepIntent.putExtra("errorCode", 6001);
            this.startActivity(nextStepIntent);
        }

        HttpsRequester httpsRequester = new HttpsRequester(this.getApplicationContext(), "S", submitFor);
        // Opened before the post so that the retry dialog already has a connection if this attempt
        // fails.
        this.connection = httpsRequester.openEmptyConnection(((mBookingMapping) this.getApplication()).getSessionTimeoutMillis());
        HttpsURLConnection connection = httpsRequester.openConnectionWithProgress(((mBookingMapping) this.getApplication()).getSessionTimeoutMillis(), requestBody, asyncObj);
        JSONObject resultGw = null;
        try {
            try {
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    if (inputStream != null) {

                        String resultGwJson = httpsRequester.readStream(inputStream);
                        this.logEvent("i", "===Output json===", resultGwJson);
                        resultGw = new JSONObject(resultGwJson);
                        actionTimeLog = formatElapsed("Step 5 (Submit & Upload), network - "+ this.getNetworkType()+","+rootStatus, submitStartTime, actionTimeLog);
                        // If "return_code" is missing, this throws. resultGw is already assigned
                        // by then, so the caller still gets the reply while returnCode keeps its
                        // earlier value, and the outer catch opens the exception screen.
                        returnCode = resultGw.getInt("return_code");
                    }
                } else if (connection.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    Intent nextStepIntent = new Intent(this, mBookingCustomExceptionActivity.class);
                    nextStepIntent.putExtra("errorCode", 9001);
                    nextStepIntent.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
                    this.startActivity(nextStepIntent);
                } else {
                    Intent nextStepIntent = new Intent(this, mBookingCustomExceptionActivity.class);
                    nextStepIntent.putExtra("errorCode", 9001);
                    nextStepIntent.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
                    this.startActivity(nextStepIntent);
                }
            } catch (IOException e) {
                // connection failure: the caller offers a retry when no result was read
            }
        } catch (Exception e) {
            Intent nextStepIntent = new Intent(this, mBookingCustomExceptionActivity.class);
            this.startActivity(nextStepIntent);
        }
        return resultGw;
    }

    /**
     * Clears the cache and fills an intent for the finish screen. failBookingMessage and
     * returnCode default to "". Success requires returnCode 0 and a "result" starting with "MB".
     * The short reference keeps the first two and the last seven characters: "MB0000001234567"
     * becomes "MB1234567". The full reference is encrypted before it is passed on.
     */
    public void showResult(JSONObject json) {
        clearCache();
        Intent resultIntent = new Intent(this, mBookingSubmitFinishMainActivity.class);
        resultIntent.putExtra("failBookingMessage", "");
        resultIntent.putExtra("returnCode", "");
        resultIntent.putExtra("language", this.language);
        resultIntent.putExtra("deviceid", this.deviceId);
        resultIntent.putExtra("key", this.sessionKey);
        boolean isSuccess = false;
        if (this.returnCode == 0) {
            try {
                String longref = json.getString("result");
                if (longref.startsWith("MB")) {
                    String refno = longref.substring(0, 2)+longref.substring(longref.length()-7);
                    resultIntent.putExtra("eRefNo", refno);
                    resultIntent.putExtra("specialty", this.patientInfo.getSpecialty());
                    resultIntent.putExtra("hospital", this.hospital);
                    resultIntent.putExtra("returnCode", this.returnCode);
                    resultIntent.putExtra("eRefNoLong", encryptor.encryptWithKey(longref, this.sessionKey, this.encryptSuffix));
                    resultIntent.putExtra("postAppActionBySpecialty", this.postAppAction);
                    isSuccess = true;
                    errorReporter.appendLog(buildEndMessage());
                    // The elapsed seconds since submitStartTime are rounded to two decimals. At
                    // 3.004 s this gives 3.0, which is not above 3, so the log file is deleted. At
                    // 3.01 s the log is uploaded on a new thread.
                    double interval = (new Date().getTime() - submitStartTime.getTime());
                    DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
                    interval = interval/1000;
                    if (Double.valueOf(df.format(interval)) > 3) {
                        String log = errorReporter.readLog();
                        new Thread(() -> sendErrorLog(log)).start();
                    } else {
                        errorReporter.deleteLogFile();
                    }
                } else {
                    // returnCode is 0 but the reference is not an "MB" one, so the server's
                    // return_code is shown, for example "BookHA Error: 0".
                    resultIntent.putExtra("failBookingMessage", "BookHA Error: "+json.getString("return_code"));
                    resultIntent.putExtra("returnCode", this.returnCode);
                    errorReporter.appendLog(buildErrorMessage(json.getString("return_code")));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (json != null) {
            try {
                resultIntent.putExtra("failBookingMessage", "BookHA Error: "+json.getString("return_code"));
                errorReporter.appendLog(buildErrorMessage(json.getString("return_code")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            resultIntent.putExtra("returnCode", this.returnCode);
        }

        // The overlay receives the intent and the success flag for the move to the finish screen.
        progressFragment.finishConnection(resultIntent, isSuccess);
    }
    /**
     * Each band is logged at most once and only in order. If progress jumps from 10 to 60, the
     * 25–50 band is never matched, stage stays 0, and no later band is logged either. Values of 99
     * and above are never logged.
     */
    public void reportProgress(Integer progress) {
        if (progress >= 25 && progress < 50 && progressStage == 0) {
            errorReporter.appendLog(buildProgressMessage(progress));
            progressStage = 1;
        } else if (progress >= 50 && progress < 75 && progressStage == 1) {
            errorReporter.appendLog(buildProgressMessage(progress));
            progressStage = 2;
        } else if (progress >= 75 && progress < 99 && progressStage == 2) {
            errorReporter.appendLog(buildProgressMessage(progress));
            progressStage = 3;
        }
    }
    /**
     * Callbacks for the retry dialog built by DialogFactory.createDialog. onFailure rebuilds the
     * dialog with this same listener and does not consult retryManager.
     */
    private DialogFactory.ConnectionCallback submitListener = new DialogFactory.ConnectionCallback() {
        @Override
        public void onProgress(int percentage) {
            // Bands are logged on the calling thread. The overlay is updated through
            // runOnUiThread.
            reportProgress(percentage);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressFragment.updatePercent(percentage);
                }
            });
        }

        @Override
        public void onCancel() {
            // Abandoning the retry uploads the whole debug log on a background thread and returns
            // to the main screen with FLAG_ACTIVITY_CLEAR_TOP.
            finish();
            clearCache();
            String log = errorReporter.readLog();
            new Thread(() -> sendErrorLog(log)).start();
            Intent mainIntent = new Intent(mBookingSubmitVerifyInputInfoMainActivity.this, mBookingMainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }

        @Override
        public void onFailure() {
            // Logs -992 and prepares a fresh empty connection for the action chosen by cameraType
            // before showing the dialog again with the same requestBody.
            errorReporter.appendLog(buildErrorMessage("-992"));

            String action = ((mBookingMapping) getApplication()).getQueuedStatusCode().equals(cameraType) ? "SUBMIT_QRCODE" : "SUBMIT";
            HttpsRequester httpsRequester = new HttpsRequester(getApplicationContext(), "S", action);
            connection = httpsRequester.openEmptyConnection(((mBookingMapping) getApplication()).getSessionTimeoutMillis());

            DialogFactory.createDialog(mBookingSubmitVerifyInputInfoMainActivity.this, submitListener, "",
                    getString(R.string.retry_submit_msg), getString(R.string.retry_submit_msg_no), getString(R.string.retry_submit_msg_yes), connection, requestBody).show();
        }

        @Override
        public void onBegin() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressFragment.start(getString(R.string.mask_sending), mBookingSubmitVerifyInputInfoMainActivity.this);
                }
            });
        }

        @Override
        public void onResponse(JSONObject json, int returnCode) {
            mBookingSubmitVerifyInputInfoMainActivity.this.returnCode = returnCode;
            try {
                String longref = json.getString("result");
                if (longref.startsWith("MB")) {
                    // The resubmit entry is still measured from the first attempt's
                    // submitStartTime. The log is sent on its own thread.
                    actionTimeLog = formatElapsed("Step 5 (Resubmit & Upload), network - "+ getNetworkType()+", "+rootStatus, submitStartTime, actionTimeLog);
                    new Thread(() -> sendTimeLog(longref)).start();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showResult(json);
        }

        @Override
        public void onUploadStart(Boolean isRetry) {
            errorReporter.appendLog(buildStartMessage((float)requestBody.length(), isRetry));
        }
    };
    @Override
    public void onBackPressed() {
        showExitDialog();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this.getApplicationContext();
        patientInfo = (PatientInfo)getIntent().getSerializableExtra("patientInputInfo");
        Bundle bundle = getIntent().getExtras();
        sessionKey = bundle.getString("sk");
        language = bundle.getString("language");
        actionTimeLog = bundle.getString("actionTimeLog");
        hkidImgViewWidth = bundle.getInt("hkidImgViewWidth");
        hkidImgViewHeight = bundle.getInt("hkidImgViewHeight");
        addressImgViewWidth = bundle.getInt("addressImgViewWidth");
        addressImgViewHeight = bundle.getInt("addressImgViewHeight");
        referalImgViewWidth = bundle.getInt("referalImgViewWidth");
        referalImgViewHeight = bundle.getInt("referalImgViewHeight");
        addressOption = bundle.getString("rbAddress");
        addressText = bundle.getString("addressText");
        allowPseudoId = bundle.getBoolean("allowPsuedoID");
        cameraType = bundle.getString("rbCameraType");
        qrCodeContent = bundle.getString("qrCodeContent");
        deviceToken = bundle.getString("devicetoken");
        errorLogEnabled = bundle.getString("enableMobileAppErrorLog");
        currentDatetime = bundle.getLong("currentDatetime");
        useServerDatetime = bundle.getBoolean("getCurrentDatetimeFromServer");
        postAppAction = bundle.getString("postAppActionBySpecialty");
        specialtyRules = bundle.getString("specialtyRules");
        languageManager = new LocaleHelper(getApplicationContext());
        // Only "CHI" maps to "default". "EN", any other value or null maps to "en".
        languageManager.setLanguage(!"CHI".equals(language)?"en":"default");
        ((mBookingMapping)getApplication()).setDefaultLanguage(languageManager.getLanguage());
        retryManager = new RetryManager(this,((mBookingMapping) getApplication()).getEnquiryProtectionPeriod(), ((mBookingMapping) getApplication()).getMaxEnquiryRetry(), ((mBookingMapping) getApplication()).getSubmissionProtectionPeriod(), ((mBookingMapping) getApplication()).getMaxSubmissionRetry());

        getSupportActionBar().setTitle(getResources().getString(R.string.verify_form_title));
        setContentView(R.layout.activity_m_booking_submit_verify_input_main);

        //initialize encryption key
        encryptSuffix = ((mBookingMapping) this.getApplication()).getEncryptSuffix();

        TextView textView = (TextView) findViewById(R.id.tvLabelEngName);
        TextView engNameView = (TextView) findViewById(R.id.tvEngName);
        // Uses the same patient-type rule as buildRequestJson: new and updated types hide the name
        // row, and the open type shows the full name.
        if (((mBookingMapping) this.getApplication()).getNewStatusCode().equals(patientInfo.getPatientType()) || ((mBookingMapping) this.getApplication()).getUpdatedStatusCode().equals(patientInfo.getPatientType())) {
            textView.setVisibility(View.GONE);
            engNameView.setVisibility(View.GONE);
        } else if (((mBookingMapping) this.getApplication()).getOpenStatusCode().equals(patientInfo.getPatientType())){
            engNameView.setText(patientInfo.getFullName());
        }

        imageEncoder = new ImageProcessor(this);
        imageStore = new ImageFileStore(2, this);

        textView = (TextView) findViewById(R.id.tvHkid);

        // Decryption relies on encryptSuffix being assigned above, so that assignment must stay
        // before this line.
        textView.setText(((mBookingMapping) this.getApplication()).formatWithLastCharInParens(AesDecryptor.decryptWithKey(patientInfo.getIdentifier(), sessionKey,encryptSuffix)));
        textView = (TextView) findViewById(R.id.tvMobilePhone);
        textView.setText(formatPhone(patientInfo.getMobile()));

        pressHereView = (TextView) findViewById(R.id.tvPressHere);
        pressHereView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        textView = (TextView) findViewById(R.id.tvSpecialty);
        // Shows the text before the first "-", trimmed, so "Orthopaedics - Clinic" displays
        // "Orthopaedics". Text with no dash is shown whole.
        textView.setText(((patientInfo.getSpecialty().contains("-") ? patientInfo.getSpecialty().substring(0, patientInfo.getSpecialty().indexOf("-")).trim() : patientInfo.getSpecialty())));
        textView = (TextView) findViewById(R.id.tvSelectHospital);
        textView.setText(patientInfo.getClinic());

        String specialtyCode;
        String hospitalCode = "";
        String clusterName;
        // The cluster comes either from the specialty's entry for this clinic or from the hospital
        // code's cluster, depending on isClusterBySpecialty.
        if(((mBookingMapping) this.getApplication()).isClusterBySpecialty()) {
            specialtyCode = ((mBookingMapping) this.getApplication()).getSpecialtyCode(patientInfo.getSpecialty());
            clusterName = ((mBookingMapping) this.getApplication()).getSpecialtyEntry(specialtyCode,patientInfo.getClinic());
        } else {
            hospitalCode = ((mBookingMapping) this.getApplication()).getCodeFromChineseName(patientInfo.getClinic());
            clusterName = ((mBookingMapping) this.getApplication()).getClusterCode(hospitalCode);
        }

        textView = (TextView) findViewById(R.id.tvClinicCluster);

        // In English the line reads "( X Cluster )". In the CHI default language the suffix is
        // attached with no space.
        String suffix = "CHI".equals(((mBookingMapping) this.getApplication()).getDefaultLanguage()) ? "聯網" : " Cluster";
        textView.setText("( "+((mBookingMapping) this.getApplication()).getLocalizedDistrictName(((mBookingMapping) this.getApplication()).getDefaultLanguage(), clusterName)+suffix+" )");
        textView = (TextView) findViewById(R.id.tvQrcode);
        if (((mBookingMapping)this.getApplication()).getQueuedStatusCode().equals(cameraType)) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        // permitAll lets network calls run on the main thread. showResult, onCancel and onResponse
        // run their log requests on threads of their own.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // The Android ID is sent as "deviceid" in every request this class makes.
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        startTime = new Date();

        // The reporter gets the application context and this activity before any log call.
        this.errorReporter.context = this.appContext;
        this.errorReporter.activity = this;
        // Appended to both Step 5 time-log entries.
        this.rootStatus = RootChecker.isRooted()?"[Root]":"[No Root]";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_m_booking_verify_input_info_main, menu);
        return true;
    }

    public void onQrCodePreviewClicked(View view) {
    }

    /**
     * Opens MultipleImageDialog with the argument 1 and sets up its page numbers before showing
     * it.
     */
    public void onUploadClicked(View view) {

        final MultipleImageDialog dialog = new MultipleImageDialog(this,1);
        dialog.initPageNumbers();
        dialog.show();
    }

    public void onVerifyInformationClicked(View view) {
        // Records the time on this screen, then starts a new SubmitTask on each click. Each task
        // has its own isSubmitting flag.
        this.actionTimeLog = formatElapsed("Step 4 (Verify Input)", startTime, this.actionTimeLog);
        try {
            new SubmitTask(this).execute((Void[]) null);
        }catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void onVerifyModifyClicked(View view) {
        // Returns to the input form with every value this screen received, plus patientType and
        // fromModify set to true. The session key is passed under "sk".
        Intent submitInputFormActivity = new Intent(this, mBookingSubmitInputFormMainActivity.class);
        submitInputFormActivity.putExtra("patientInputInfo", patientInfo);
        submitInputFormActivity.putExtra("sk", sessionKey);
        submitInputFormActivity.putExtra("language", language);
        submitInputFormActivity.putExtra("patientType", patientInfo.getPatientType());
        submitInputFormActivity.putExtra("fromModify", true);
        submitInputFormActivity.putExtra("hkidImgViewWidth", hkidImgViewWidth);
        submitInputFormActivity.putExtra("hkidImgViewHeight", hkidImgViewHeight);
        submitInputFormActivity.putExtra("addressImgViewWidth", addressImgViewWidth);
        submitInputFormActivity.putExtra("addressImgViewHeight", addressImgViewHeight);
        submitInputFormActivity.putExtra("referalImgViewWidth", referalImgViewWidth);
        submitInputFormActivity.putExtra("referalImgViewHeight", referalImgViewHeight);
        submitInputFormActivity.putExtra("rbAddress", addressOption);
        submitInputFormActivity.putExtra("addressText", addressText);
        submitInputFormActivity.putExtra("allowPsuedoID", allowPseudoId);
        submitInputFormActivity.putExtra("rbCameraType", cameraType);
        submitInputFormActivity.putExtra("qrCodeContent", qrCodeContent);
        submitInputFormActivity.putExtra("devicetoken", deviceToken);
        submitInputFormActivity.putExtra("enableMobileAppErrorLog", errorLogEnabled);
        submitInputFormActivity.putExtra("currentDatetime",currentDatetime);
        submitInputFormActivity.putExtra("getCurrentDatetimeFromServer", useServerDatetime);
        submitInputFormActivity.putExtra("postAppActionBySpecialty", postAppAction);
        submitInputFormActivity.putExtra("specialtyRules", specialtyRules);
        this.startActivity(submitInputFormActivity);
    }
}
