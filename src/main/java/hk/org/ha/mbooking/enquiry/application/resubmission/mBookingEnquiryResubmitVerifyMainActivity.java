/*
 * Runs the last review step of an enquiry resubmission. The launching Intent supplies the
 * applicant's details and a review result for each document. The activity builds a JSON payload
 * that carries Base64 images only for documents not marked "OK", posts it over HTTPS from a
 * background task, and opens a finish or error screen according to the server's return code.
 * onCreate must run first, because it fills every field that getJSONToSubmit, submitVerification
 * and onVerifyModifyClicked read. Modify sends the same state back to an earlier screen so the
 * user can change it.
 */
package hk.org.ha.mbooking.enquiry.application.resubmission;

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
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.mBookingMainActivity;
import hk.org.ha.mbooking.utility.AesEncryptor;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.ImageFileStore;
import hk.org.ha.mbooking.utility.common.ImageProcessor;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.common.MultipleImageDialog;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mBookingEnquiryResubmitVerifyMainActivity extends
        BaseActivity {

    /**
     * Sent as "key" in the payload and replaced with a placeholder in the logged copy.
     */
    private String sessionKey = "";
    private String deviceId = "";
    /**
     * Compared with the failed status code to choose addrtype, and returned to the modify screen
     * as "rbAddress".
     */
    private String addressOption = "";
    /**
     * When this equals the queued status code, the referral is sent as QR content instead of
     * letter images, the action becomes RESUBMIT_QRCODE and the tvQrcode label is shown.
     */
    private String cameraType = "";
    private String letterType = "";
    private Context appContext = null;

    private ImageFileStore imageStore;
    private ImageProcessor imageEncoder;
    /**
     * Base64-encoded into the "qrcode" field only on the QR branch.
     */
    private String qrCodeContent = ""; // for QR code scan only

    private TextView pressHereView;

    private String language = "";
    private String hkid = "";
    private String referenceNo = "";
    private String status = "";
    private String enquiryPhone = "";
    private String actionTimeLog = "";
    /**
     * "OK" means no new image is needed; any other value, including null, sets idcardrequired to
     * "Y" and sends image slot 1.
     */
    private String idCard = ""; /*OK or reason code text*/
    /**
     * Same rule as idCard, applied to image slot 2.
     */
    private String address = ""; /*OK or reason code text*/
    private String addressText = ""; /*address text*/
    private String deviceToken = "";
    private LocaleHelper localeHelper;
    /**
     * Same rule; a value other than "OK" sends either the QR content or image slots 3 to 6.
     */
    private String referral = ""; /*OK or reason code text*/

    /**
     * These six sizes are only read from the Intent and passed back unchanged by
     * onVerifyModifyClicked.
     */
    private int hkidViewWidth = 0;
    private int hkidViewHeight = 0;
    private int addressViewWidth = 0;
    private int addressViewHeight = 0;
    private int referralViewWidth = 0;
    private int referralViewHeight = 0;

    /**
     * Returns the Base64 text of one stored image slot, or "" when the copy step left no file at
     * the destination path. Callers treat "" as a missing document.
     */
    private String encodeDocumentImage(int typeCode) {
        String encodedImage = "";

        ImageProcessor imgProc = new ImageProcessor(this);
        imageStore.selectImage(typeCode);

        //copy the image to its file path
        String destImagePath = imageStore.getDirectory().toString() + "/" + imageStore.getImageName() + imageStore.getImageExtension();
        // The image is copied to a real file first because BitmapFactory.decodeFile needs a path.
        // The slot is removed from the store only after a successful encode.
        imageStore.copyImageTo(typeCode, destImagePath);

        File f = new File(destImagePath);
        if (f.exists()) {
            Bitmap imageBitmap = BitmapFactory.decodeFile(destImagePath);

            //encode to Base64
            encodedImage = imgProc.encodeBase64(imageBitmap);

            //remove from cache
            imageStore.removeImage(typeCode);
        }

        return encodedImage;
    }

    /* Return an JSON structure for form submission.*
     * If some images are missing, return null
     * */
    private String getJSONToSubmit() {
        // Returns null as soon as a required document is empty, and submitVerification turns that
        // null into 999. Example: idCard "OK", address "R1", referral "OK" gives the flags N, Y,
        // N, and only slot 2 is encoded.
        JSONObject obj = new JSONObject();
        JSONArray referralArray = new JSONArray();
        try {
            obj.put("deviceid", deviceId);
            obj.put("key", sessionKey);
            obj.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
            obj.put("version", ((mBookingMapping) getApplication()).getVersionName());
            obj.put("refno", referenceNo);
            obj.put("hkid", hkid);
            obj.put("devicetoken", deviceToken);
            obj.put("devicetype", mBookingMapping.getPlatformName());
            // Each "required" flag is the inverse of its "OK" check, so the server is told which
            // image fields to expect.
            obj.put("idcardrequired", "OK".equals(idCard) ? "N" : "Y");
            obj.put("addressproofrequired", "OK".equals(address) ? "N" : "Y");
            obj.put("referralletterrequired", "OK".equals(referral) ? "N" : "Y");

            if (!"OK".equals(idCard)) {
                String hkidBase64 = encodeDocumentImage(1);

                obj.put("idcard", hkidBase64);

                // The empty value has already been put, but obj is discarded when null is
                // returned, so nothing is sent.
                if ("".equals(hkidBase64)) { // 1st image is empty
                    return null;
                }
            }

            if (!"OK".equals(address)) {
                String encodedImage = encodeDocumentImage(2);

                obj.put("addressproof", encodedImage);
                // "T" only when the address option is the failed status code and addressText has
                // non-blank content; otherwise "I". Example: addressText "  " trims to length 0
                // and gives "I".
                obj.put("addrtype",mBookingMapping.getFailedStatusCode().equals(addressOption) && addressText.trim().length() > 0 ? "T" : "I");

                if ("".equals(encodedImage)) { // 1st image is empty
                    return null;
                }

            }

            if (!"OK".equals(referral)) {
                // QR mode sends a single "qrcode" string instead of the "referralletter" array.
                if (mBookingMapping.getQueuedStatusCode().equals(cameraType)) { // QR code

                    try {
                        String qrCodeBase64 = AesEncryptor.encodeBase64(qrCodeContent);
                        obj.put("qrcode", qrCodeBase64);
                        if ("".equals(qrCodeBase64)) { // empty
                            return null;
                        }

                    } catch(Exception e) {
                        // An encoding exception is only printed, so "qrcode" is left out and the
                        // payload is still returned.
                        e.printStackTrace();
                    }
                }
                else {
                    // referral letter images 3 to 6
                    for (int i = 3; i <= 6; i++) {

                        String encodedImage = encodeDocumentImage(i);

                        if ("".equals(encodedImage) == false) { // not empty
                            referralArray.put(encodedImage);
                        }

                    }

                    obj.put("referralletter", referralArray);

                    //No any additional image -> can not submit
                    if (referralArray.length() < 1) {
                        return null;
                    }
                }
            }

        } catch (JSONException e) {
            // The error screen is opened here, yet the method still returns the partly filled
            // object below.
            Intent i = new Intent(mBookingEnquiryResubmitVerifyMainActivity.this, mBookingCustomExceptionActivity.class);
            i.putExtra("errorMessage", "Fail to make json:" + e.toString());
            startActivity(i);
        }

        return obj.toString();
    }

    /* Called on the background thread as the resubmission starts; nothing further depends on it */
    private void onSubmissionStarted() {
    }

    /* Submit form input  */
    public int submitVerification(String action) {

        // Called from doInBackground, so it runs off the UI thread. It returns the server's
        // return_code, or 999 for any local, HTTP or parse failure.
        String jsonOut = getJSONToSubmit();
        // A missing image leaves nothing to send; shown on the error screen like the other failures
        if (jsonOut == null) return 999;

        this.onSubmissionStarted();

        try {
            // The sent string is parsed again into a separate object, so masking the log copy
            // leaves jsonOut unchanged.
            JSONObject loggedJson = new JSONObject(jsonOut);

            // mask the session key and images in the logged copy
            loggedJson.put("key", "HIDDEN_KEY");
            if (!"OK".equals(idCard)) {
                loggedJson.put("idcard", "ENCRYPT_ID");
            }
            if (!"OK".equals(address)) {
                loggedJson.put("addressproof", "ENCRYPT_ADDRESS");
            }
            if (!"OK".equals(referral)) {
                // In QR mode the payload has no "referralletter" key, so none is masked here.
                if (!mBookingMapping.getQueuedStatusCode().equals(cameraType))
                    loggedJson.put("referralletter", "ENCRYPT_LETTER");
            }

            Log.i ("===Input json===", loggedJson.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The session timeout from the application object is passed as the connection timeout,
        // together with the unmasked jsonOut.
        HttpsRequester requester = new HttpsRequester(getApplicationContext(), "S", action);
        HttpsURLConnection conn = requester.openConnection(((mBookingMapping) getApplication()).getSessionTimeoutMillis(),jsonOut);
        InputStream is;
        String result;
        
        try {
            // Only an HTTP 200 body is parsed. A non-JSON body or a missing return_code throws
            // JSONException, which the generic catch turns into 999.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                if (is != null) {
                    result = requester.readStream(is);
                    Log.i ("===Output json===", result);
                    JSONObject jobj = new JSONObject(result);
                    return jobj.getInt("return_code");
                } else {return 999;} //error
            } else {
                Log.e("===ERROR===", String.valueOf(conn.getResponseCode()) + " - " + conn.getResponseMessage());
                return 999; // network error
            }
        } catch (IOException e) {
            Log.e(" ====IO Exception === ", e.getMessage());
            return 999; // network error
        } catch (Exception e) {
            Log.e(" ====Exception ===== ", e.getMessage());
            return 999; // error
        }

    }

    /**
     * 0 opens the finish screen and returns early, so startActivity is called only once. 18 opens
     * the exception screen with the code itself. Any other code, such as 999, shows the generic
     * message with the code appended, for example "(999)".
     */
    public void navigateToResult(int errorCode){

        Intent i ;

        if (errorCode ==18){ // return code 18 passes the code itself
            i = new Intent(mBookingEnquiryResubmitVerifyMainActivity.this, mBookingCustomExceptionActivity.class);
            i.putExtra("errorCode", errorCode);
        }
        else if (errorCode == 0) { //return code 0 successful
            i = new Intent(mBookingEnquiryResubmitVerifyMainActivity.this,mBookingEnquiryResubmitFinishMainActivity.class);
            i.putExtra("language", language);
            i.putExtra("enquiryPhone",enquiryPhone);
            // True only when the incoming status is exactly "CONFIRM_RESUBMIT".
            i.putExtra("resubmitConfirm","CONFIRM_RESUBMIT".equals(status));
            startActivity(i);
            return;
        }
        else {  //other errors
            i = new Intent(mBookingEnquiryResubmitVerifyMainActivity.this, mBookingCustomExceptionActivity.class);
            i.putExtra("errorMessage", getString(R.string.error_msg) + "("+ errorCode + ")");
        }

        startActivity(i);
    }

    public void onVerifyInformationClicked(View view) {
        // onPreExecute runs on the UI thread before doInBackground, and the isConnected flag it
        // sets gates both the submission and the navigation. With no network, the dialog is shown
        // and the progress mask is still dismissed in onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            private int resultCode;
            boolean isConnected = false;
            @Override
            protected void onPreExecute() {
                    showProgress(getString(R.string.mask_sending));
                    if (!isNetworkAvailable()) {
                        showMessageDialog(getString(R.string.connection_error_message), getString(R.string.referral_alert_postive_button));
                    } else {
                        isConnected = true;
                    }
            }
            @Override
            protected Void doInBackground(Void... params) {
                if (isConnected) {
                    // submit to server
                    resultCode = submitVerification((mBookingMapping.getQueuedStatusCode().equals(cameraType)) ? "RESUBMIT_QRCODE" : "RESUBMIT");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dismissProgress();
                if (isConnected) {
                    navigateToResult(resultCode);
                }
            }

        }.execute((Void[]) null);
    }

    public void onUploadClicked(View view) {
        MultipleImageDialog multipleImageDialog = new MultipleImageDialog(mBookingEnquiryResubmitVerifyMainActivity.this, 2);
        multipleImageDialog.initPageNumbers();
        multipleImageDialog.show();
    }

    public void onQrCodePreviewClicked(View view) {
    }



    /**
     * If idCard or address is not "OK", the document screen opens. If both are "OK" and referral
     * is not, the referral screen opens. If all three are "OK", the main screen opens. Every
     * target gets the same extras, with fromModify set to true.
     */
    public void onVerifyModifyClicked(View view) {
        //if nothing needs to be modified, redirect to m_booking_main
        Intent i = new Intent(this, mBookingMainActivity.class);

        if ("OK".equals(idCard) && "OK".equals(address)){       // id card and address does not need to modify
            if (!"OK".equals(referral))
                i = new Intent(this, mBookingEnquiryResubmitReferralMainActivity.class);
        }
        else
            i = new Intent(this, mBookingEnquiryResubmitDocumentMainActivity.class);
        // These keys, including the "referal" spelling, match the ones onCreate reads, so a round
        // trip through modify keeps the same state.
        i.putExtra("sk", sessionKey);
        i.putExtra("language", language);
        i.putExtra("hkid", hkid);
        i.putExtra("referenceNo", referenceNo);
        i.putExtra("status", status);
        i.putExtra("fromModify", true);
        i.putExtra("enquiryPhone", enquiryPhone);
        i.putExtra("hkidImgViewWidth",hkidViewWidth);
        i.putExtra("hkidImgViewHeight",hkidViewHeight);
        i.putExtra("addressImgViewWidth",addressViewWidth);
        i.putExtra("addressImgViewHeight",addressViewHeight);
        i.putExtra("referalImgViewWidth",referralViewWidth);
        i.putExtra("referalImgViewHeight",referralViewHeight);
        i.putExtra("rbAddress",addressOption);
        i.putExtra("addressText", addressText);
        i.putExtra("idCard", idCard);
        i.putExtra("address", address);
        i.putExtra("referral", referral);
        i.putExtra("rbCameraType", cameraType);
        i.putExtra("qrCodeContent", qrCodeContent);
        i.putExtra("letterType", letterType);
        i.putExtra("devicetoken", deviceToken);

        startActivity(i);
    }

    /**
     * getExtras must be non-null here. An absent string extra gives null, and since
     * "OK".equals(null) is false, a missing review result counts as needing a document.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        Bundle extras = getIntent().getExtras();
        sessionKey = extras.getString("sk");
        language = extras.getString("language");
        actionTimeLog = extras.getString("actionTimeLog");
        hkid = extras.getString("hkid");
        referenceNo = extras.getString("referenceNo");
        status = extras.getString("status");
        enquiryPhone = extras.getString("enquiryPhone");
        idCard = extras.getString("idCard");
        address = extras.getString("address");
        referral = extras.getString("referral");

        hkidViewWidth = extras.getInt("hkidImgViewWidth");
        hkidViewHeight = extras.getInt("hkidImgViewHeight");
        addressViewWidth = extras.getInt("addressImgViewWidth");
        addressViewHeight = extras.getInt("addressImgViewHeight");
        referralViewWidth = extras.getInt("referalImgViewWidth");
        referralViewHeight = extras.getInt("referalImgViewHeight");

        addressOption = extras.getString("rbAddress");
        addressText = extras.getString("addressText");

        cameraType = extras.getString("rbCameraType");
        qrCodeContent = extras.getString("qrCodeContent");

        letterType = extras.getString("letterType");
        deviceToken = extras.getString("devicetoken");

        localeHelper = new LocaleHelper(getApplicationContext());
        // "CHI" maps to the "default" locale and anything else to "en". The result is stored as
        // the application's default language, which the payload sends as "language".
        localeHelper.setLanguage("CHI".equals(language)?"default":"en");
        ((mBookingMapping)getApplication()).setDefaultLanguage(localeHelper.getLanguage());

        

            getSupportActionBar().setTitle(getResources().getString(R.string.enquiry_resubmit_verify_title));

        setContentView(R.layout.activity_m_booking_enquiry_resubmit_verify_main);

        imageEncoder = new ImageProcessor(this);
        // This store holds the captured image slots that encodeDocumentImage selects, copies and
        // removes.
        imageStore = new ImageFileStore(2, this);

        pressHereView = (TextView) findViewById(R.id.tvPressHere);
        pressHereView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        TextView viewQrCode = (TextView) findViewById(R.id.tvQrcode);
        // The QR label is shown only in QR mode, the same condition that selects the qrcode
        // branch.
        viewQrCode.setVisibility( mBookingMapping.getQueuedStatusCode().equals(cameraType)? View.VISIBLE:View.GONE);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // get device id
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);



        //for changing color scheme
        setActionBarColor(getSupportActionBar(), 2);
    }

    @Override
    public void onBackPressed() {
        // Back shows the exit dialog instead of closing the screen directly.
        showExitDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so this step has no options items.
        return true;
    }
}
