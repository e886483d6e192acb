/*
 * Runs the referral step of a booking submission. The patient either photographs one to four
 * referral letters, which fill four slots in order, or scans a referral QR code whose R2 field
 * must equal the decrypted patient identifier. onCreate reads the earlier screen's extras into
 * fields, and openVerifyInputInfo or showIncorrectHkidDialog pass them on, mostly as received.
 * onActivityResult receives photos from the system camera (100) or the custom camera (1000),
 * checks their size and shows them in slots backed by ImageFileStore ids 3 to 6. It also receives
 * QR results (200), which it validates, matches against the identifier and checks against the
 * expiry period. A slot's ImageView tag and its selectedLetter flag record whether it is ticked,
 * and ticking drives preview and delete, while two log senders post JSON records over HTTPS on
 * threads of their own.
 */
package hk.org.ha.mbooking.submission;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.AesDecryptor;
import hk.org.ha.mbooking.utility.PatientInfo;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.ImageFileStore;
import hk.org.ha.mbooking.utility.common.ImageProcessor;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.customCamera.CapturedImage;
import hk.org.ha.mbooking.utility.customCamera.CapturedImageProvider;
import hk.org.ha.mbooking.utility.customCamera.CustomCameraActivity;
import hk.org.ha.mbooking.utility.mBookingMapping;
import hk.org.ha.mbooking.utility.mBookingTouchImageView;
import hk.org.ha.mbooking.utility.referral.ReferralUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * checkCameraPermission, showMessageDialog, formatElapsed, logEvent, getNetworkType,
 * getScreenWidth and getScreenHeight are not declared here, so they are inherited through
 * BaseActivity.
 */
public class mBookingSubmitReferralCaptureMainActivity extends BaseActivity {

    /**
     * Read from the "patientInputInfo" extra. Its identifier is only ever compared after
     * AesDecryptor.decryptWithKey, and the whole object is forwarded to the next screen or back to
     * the input form.
     */
    private PatientInfo patientInfo;
    private LinearLayout cameraLayout, qrCodeLayout;
    private ImageView referralImage1, referralImage2, referralImage3, referralImage4, tickImage1, tickImage2, tickImage3, tickImage4;
    /**
     * Slots are numbered 1 to 4 here and map to ImageFileStore ids 3 to 6. hasLetterN means slot N
     * holds a photo and decides which slot the next capture fills. selectedLetterN means the user
     * ticked that slot, which drives preview and delete.
     */
    private Boolean needCapture1 = true, needCapture2 = true, needCapture3 = true, needCapture4 = true, hasLetter1 = false, hasLetter2 = false, hasLetter3 = false, hasLetter4 = false, selectedLetter1 = false,
            selectedLetter2 = false, selectedLetter3 = false, selectedLetter4 = false;
    /**
     * Received as extras. Only the referral pair is used here, to decode thumbnails in
     * loadReferralImage; the HKID and address sizes are only passed on.
     */
    private int referralImgViewWidth, referralImgViewHeight, hkidImgViewWidth, hkidImgViewHeight, addressImgViewWidth, addressImgViewHeight;
    private File imageDirectory;
    private Context appContext;
    private ImageProcessor imageHelper;
    private ImageButton deleteButton, magnifyButton, submitButton;
    private String patientType = "";
    /**
     * referralPathN is the absolute path for slot N, set when a capture starts or a stored image
     * is restored. imagePath is the path of the capture in progress, which onActivityResult reads
     * back to tell which slot the photo belongs to. sk is the key argument for decryptWithKey and
     * is put into the log records as "key".
     */
    private String imagePath, referralPath1, referralPath2, referralPath3, referralPath4, sk = "", language, addressText, rbAddress = "";
    private boolean fromModify;
    private LocaleHelper localeManager;
    /**
     * Mode marker. The queued status code means QR mode and the cancelled status code means photo
     * mode. onCreate, onRadioButtonClicked and showScanFailDialog switch it, and
     * openVerifyInputInfo and sendInputErrorLog read it.
     */
    private String cameraType = ((mBookingMapping) getApplication()).getQueuedStatusCode(), qrCodeContent = "";
    private ImageFileStore imageFileManager;
    private boolean allowPseudoId;
    /**
     * Used as the decode size for the full-screen preview, so preview bitmaps are larger than slot
     * thumbnails.
     */
    private int screenWidth, screenHeight;
    RadioGroup cameraTypeGroup;
    /**
     * actionStartTime marks when this screen opened and feeds the elapsed-time log. referralDate
     * is today's date taken from currentDatetime with the time of day cut off, and every expiry
     * check measures against it.
     */
    private Date actionStartTime, referralDate;
    private String referralDateText = "", actionTimeLog;
    private Long currentDatetime;
    /**
     * When enableErrorLog equals "Y", openVerifyInputInfo sends an access log. deviceToken is only
     * passed on.
     */
    private String deviceToken = "", enableErrorLog = "N";
    /**
     * Supplies referral QR handling: validateReferralNumber, parseReferralField by field name,
     * parseDate and daysBetween.
     */
    ReferralUtils referralUtils = new ReferralUtils();
    /**
     * Default only. onCreate replaces it with the application's e-referral expiry period before
     * any QR code is checked.
     */
    int maxDays = 92;
    private String deviceId = "";
    private boolean getDatetimeFromServer = false;
    /**
     * Received and passed on to both next screens without being read here.
     */
    private String postAppActionBySpecialty = "", specialtyRules = "";
    /**
     * Third argument for decrypting the patient identifier. It is set from getEncryptSuffix in
     * onCreate.
     */
    String encryptSuffix =  "";
    
    /**
     * Plain file URI, used for the system camera only on API levels up to 20, where the
     * FileProvider route is not taken.
     */
    private Uri toUri(File f) {
        return Uri.fromFile(f);
    }

    /**
     * Restores a slot in modify mode. If the stored file for imageId exists in the data directory,
     * the matching slot gets its path and hasLetter flag, and its thumbnail is decoded at the
     * received referral view size. A missing file leaves the slot empty with its placeholder. The
     * selection tag is not touched, so restored letters start unticked.
     */
    private void loadReferralImage(ImageView imageView, int imageId) {
        imageFileManager.selectImage(imageId);
        String imgPath = imageFileManager.getImagePath(imageId);
        File imgFile = new File(imageFileManager.getDataDirectory() + "/" + imageFileManager.getFileName(imageId));
        if (imgFile.exists()) {
            // Ids 3 to 6 map to slots 1 to 4. Another id sets no slot but still reaches the decode
            // below.
            switch (imageId) {
                case 3:
                    referralPath1 = imgPath;
                    hasLetter1 = true;
                    needCapture1 = false;
                    break;
                case 4:
                    referralPath2 = imgPath;
                    hasLetter2 = true;
                    needCapture2 = false;
                    break;
                case 5:
                    referralPath3 = imgPath;
                    hasLetter3 = true;
                    needCapture3 = false;
                    break;
                case 6:
                    referralPath4 = imgPath;
                    hasLetter4 = true;
                    needCapture4 = false;
                    break;
            }
            // copyImageTo runs before the decode and removeImage after it.
            // onPreviewReferralLetterClicked uses the same bracket around its decodes.
            imageFileManager.copyImageTo(imageId, imgPath);
            Bitmap b = imageHelper.decodeSampledBitmap(imgPath, referralImgViewWidth, referralImgViewHeight);
            imageView.setImageBitmap(b);
            imageFileManager.removeImage(imageId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The request codes match the startActivityForResult calls: 100 is the system camera and
        // 1000 the custom camera in onReferralCaptureClicked, and 200 is the scanner in
        // startQrScan.
        super.onActivityResult(requestCode, resultCode, data);
        // photo taken by the system camera or the custom camera
        if (requestCode == 100 || requestCode == 1000) {

            if (resultCode == RESULT_OK) {

                String captureName  = "";
                final File recordFile = new File(imagePath);
                // The slot number is the last character before ".jpg" in imagePath. For example, a
                // path ending "letter2.jpg" gives parts[0] ending "letter2", and the substring
                // gives "2". A path whose character there is not 1 to 4 matches no case below, so
                // no slot is updated.
                String[] parts  = imagePath.split(".jpg");
                captureName = parts[0];
                captureName = captureName.substring(captureName.length() -1);

                Bitmap b = null;

                if (requestCode == 100) {

                    switch(captureName){
                        case "1":
                            // The system camera wrote straight into the slot's file, so it is read
                            // back from referralPathN through decodeWithOrientation.
                            b = imageHelper.decodeWithOrientation(referralPath1, false);
                            break;
                        case "2":
                            b = imageHelper.decodeWithOrientation(referralPath2, false);
                            break;
                        case "3":
                            b = imageHelper.decodeWithOrientation(referralPath3, false);
                            break;
                        case "4":
                            b = imageHelper.decodeWithOrientation(referralPath4, false);
                            break;
                    }


                } else if (requestCode == 1000) {


                    // The custom camera hands back its image bytes through the application object,
                    // which implements CapturedImageProvider. The bytes are decoded here and
                    // rotated by the orientation the application recorded for the capture.
                    CapturedImageProvider provider = (CapturedImageProvider) getApplication();
                    CapturedImage imgBean = provider.getCapturedImage();
                    Bitmap capturedBitmap = BitmapFactory.decodeByteArray(imgBean.data, 0, imgBean.data.length);

                    b = imageHelper.rotateBitmap(capturedBitmap, ((mBookingMapping) getApplication()).getCaptureOrientation(), false);

                }

                if (b != null) {

                    // The processed bitmap overwrites the file at imagePath before its size is
                    // measured. The limit therefore applies to the compressed result, not to the
                    // raw capture.
                    imageHelper.saveCompressed(b, imagePath);  // store the processed image
                    // Integer division in kilobytes. For example, with 1024 bytes per kilobyte and
                    // a limit of 500, a 600000-byte file gives 585, which is over the limit, so
                    // the image is rejected.
                    if (recordFile.length() / ((mBookingMapping) getApplication()).getBytesPerKilobyte() > ((mBookingMapping) getApplication()).getMaxImageKilobytes()) {
                        // show the oversize message and discard the image
                        showMessageDialog(getString(R.string.image_oversize_message), getString(R.string.button_confirm));

                        // An oversize capture is deleted from the store and removed, so its slot
                        // stays empty. hasLetter was never set for it, because captures only
                        // target slots without a letter.
                        switch(captureName){
                            case "1":
                                imageFileManager.deleteStoredFile(3);
                                imageFileManager.removeImage(3);
                                break;
                            case "2":
                                imageFileManager.deleteStoredFile(4);
                                imageFileManager.removeImage(4);
                                break;
                            case "3":
                                imageFileManager.deleteStoredFile(5);
                                imageFileManager.removeImage(5);
                                break;
                            case "4":
                                imageFileManager.deleteStoredFile(6);
                                imageFileManager.removeImage(6);
                                break;
                        }

                    } else {
                        // show the newly captured image
                        switch(captureName){
                            case "1":
                                // Decoded at the slot view's measured size, so the thumbnail
                                // bitmap is no larger than the view. Setting hasLetter is what
                                // makes the next capture move on to the following slot.
                                b = imageHelper.decodeSampledBitmap(referralPath1, referralImage1.getMeasuredWidth(), referralImage1.getMeasuredHeight());
                                referralImage1.setImageBitmap(b);
                                hasLetter1 = true;
                                needCapture1 = false;
                                imageFileManager.removeImage(3);
                                break;
                            case "2":
                                b = imageHelper.decodeSampledBitmap(referralPath2, referralImage2.getMeasuredWidth(), referralImage2.getMeasuredHeight());
                                referralImage2.setImageBitmap(b);
                                hasLetter2 = true;
                                needCapture2 = false;
                                imageFileManager.removeImage(4);
                                break;
                            case "3":
                                b = imageHelper.decodeSampledBitmap(referralPath3, referralImage3.getMeasuredWidth(), referralImage3.getMeasuredHeight());
                                referralImage3.setImageBitmap(b);
                                hasLetter3 = true;
                                needCapture3 = false;
                                imageFileManager.removeImage(5);
                                break;
                            case "4":
                                b = imageHelper.decodeSampledBitmap(referralPath4, referralImage4.getMeasuredWidth(), referralImage4.getMeasuredHeight());
                                referralImage4.setImageBitmap(b);
                                hasLetter4 = true;
                                needCapture4 = false;
                                imageFileManager.removeImage(6);
                                break;
                        }
                    }

                }

            } else if (resultCode == RESULT_CANCELED) {   // User Cancelled the action
                //do nothing
            } else {   // Action failed
                // Any result other than OK or CANCELED is treated as a failed capture.
                Toast.makeText(this, "Fail to take photo, please try again.", Toast.LENGTH_LONG).show();
            }

            System.gc();

        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            // result from the QR code scanner
            final String contents = data.getStringExtra("SCAN_RESULT");
            String format = data.getStringExtra("SCAN_RESULT_FORMAT");
            byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
            int intentOrientation = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
            Integer orientation = intentOrientation == Integer.MIN_VALUE ? null : intentOrientation;
            String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");

            // validateReferralNumber decides whether the text is a referral code at all. If it
            // fails, showScanFailDialog offers a rescan or a switch to photos.
            if (referralUtils.validateReferralNumber(contents, false, true)) {
                // Stored before the identifier check. A code whose identifier does not match is
                // therefore still carried in qrCodeContent, and showIncorrectHkidDialog forwards
                // it to the input form.
                qrCodeContent = contents;
                // The QR is accepted only when its "R2" field equals the identifier decrypted from
                // patientInfo with sk and encryptSuffix. Any mismatch leads to the
                // incorrect-identifier dialog.
                if (AesDecryptor.decryptWithKey(patientInfo.getIdentifier(), sk, encryptSuffix).equals(referralUtils.parseReferralField(contents, "R2"))) {

                    final AlertDialog dialog = new AlertDialog.Builder(this).create();
                    dialog.setMessage(getString(R.string.referral_scan_success));
                    // Not cancellable, so the confirm button, which runs the expiry check, is the
                    // only way forward.
                    dialog.setCancelable(false);
                    dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {

                            // R6 is read as the referral date. With maxDays 92, a daysBetween
                            // result of 93 opens the expiry dialog and 92 passes. On the passing
                            // path, the stored photos for ids 3 to 6 are deleted first, so only
                            // the QR route is carried forward.
                            if (referralUtils.daysBetween(referralUtils.parseDate(referralUtils.parseReferralField(contents, "R6")), referralDate) > maxDays) {
                                showExpiryDateDialog(contents);
                            } else {
                                imageFileManager.deleteStoredFile(3);
                                imageFileManager.deleteStoredFile(4);
                                imageFileManager.deleteStoredFile(5);
                                imageFileManager.deleteStoredFile(6);
                                openVerifyInputInfo();
                            }

                        }
                    });

                    dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            // Styling happens in onShow because getButton and the message view
                            // only exist once the dialog has been shown.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                            TextView msgTxt = (TextView) dialog.findViewById(android.R.id.message);
                            msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            msgTxt.setGravity(Gravity.CENTER);
                        }
                    });

                    dialog.show();

                } else {
                    showIncorrectHkidDialog();
                }
            } else {
                showScanFailDialog();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen without returning a result.
        finish();  // close this page when back is pressed
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // patientInfo must be present; it is used below without a null check.
        patientInfo = (PatientInfo) getIntent().getSerializableExtra("patientInputInfo");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The same keys are written out again by openVerifyInputInfo and
            // showIncorrectHkidDialog, including the spellings "referalImgViewWidth",
            // "allowPsuedoID" and "devicetoken". The screens have to agree on them, so renaming a
            // key means changing every place that writes or reads it.
            sk = extras.getString("sk");
            language = extras.getString("language");
            rbAddress = extras.getString("rbAddress");
            actionTimeLog = extras.getString("actionTimeLog");
            fromModify = extras.getBoolean("fromModify");
            hkidImgViewWidth = extras.getInt("hkidImgViewWidth");
            hkidImgViewHeight = extras.getInt("hkidImgViewHeight");
            addressImgViewWidth = extras.getInt("addressImgViewWidth");
            addressImgViewHeight = extras.getInt("addressImgViewHeight");
            referralImgViewWidth = extras.getInt("referalImgViewWidth");
            referralImgViewHeight = extras.getInt("referalImgViewHeight");
            addressText = extras.getString("addressText");
            allowPseudoId = extras.getBoolean("allowPsuedoID");
            cameraType = extras.getString("rbCameraType");
            qrCodeContent = extras.getString("qrCodeContent");
            deviceToken = extras.getString("devicetoken");
            enableErrorLog = extras.getString("enableMobileAppErrorLog");
            // A time in milliseconds from the earlier screen. It, not the device clock, becomes
            // the "today" used for expiry checks.
            currentDatetime = extras.getLong("currentDatetime");
            getDatetimeFromServer = extras.getBoolean("getCurrentDatetimeFromServer");
            postAppActionBySpecialty = extras.getString("postAppActionBySpecialty");
            specialtyRules = extras.getString("specialtyRules");
        }
        patientType = patientInfo.getPatientType();
        maxDays = ((mBookingMapping) getApplication()).getEreferralExpiryPeriod();

        localeManager = new LocaleHelper(getApplicationContext());
        // "CHI" selects the default locale; anything else, including a missing extra, selects
        // English. The result is stored on the application so that onResume can apply it again.
        localeManager.setLanguage("CHI".equals(language) ? "default" : "en");
        ((mBookingMapping)getApplication()).setDefaultLanguage(localeManager.getLanguage());

        getSupportActionBar().setTitle(getResources().getString(R.string.referral_capture_title));
        setContentView(R.layout.activity_m_booking_submit_referral_capture_main);
        encryptSuffix = ((mBookingMapping) getApplication()).getEncryptSuffix();
        imageHelper = new ImageProcessor(this);

        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();

        imageFileManager = new ImageFileStore(3, this);
        referralImage1 = (ImageView) findViewById(R.id.iv_referralLetter1);
        referralImage2 = (ImageView) findViewById(R.id.iv_referralLetter2);
        referralImage3 = (ImageView) findViewById(R.id.iv_referralLetter3);
        referralImage4 = (ImageView) findViewById(R.id.iv_referralLetter4);

        deleteButton = (ImageButton) findViewById(R.id.ibtn_referralDelete);
        magnifyButton = (ImageButton) findViewById(R.id.ibtn_referralMagnify);
        submitButton = (ImageButton) findViewById(R.id.ibtn_referralSubmit);

        // The background drawable id is kept as each view's tag and doubles as selection state:
        // bg_dotted_line2 means unticked and bg_solid_line_with_tick means ticked. The toggle and
        // delete handlers compare against these ids.
        referralImage1.setTag(R.drawable.bg_dotted_line2);
        referralImage2.setTag(R.drawable.bg_dotted_line2);
        referralImage3.setTag(R.drawable.bg_dotted_line2);
        referralImage4.setTag(R.drawable.bg_dotted_line2);

        tickImage1 = (ImageView) findViewById(R.id.img_referralLetter1_tick);
        tickImage2 = (ImageView) findViewById(R.id.img_referralLetter2_tick);
        tickImage3 = (ImageView) findViewById(R.id.img_referralLetter3_tick);
        tickImage4 = (ImageView) findViewById(R.id.img_referralLetter4_tick);
        tickImage1.setVisibility(View.INVISIBLE);
        tickImage2.setVisibility(View.INVISIBLE);
        tickImage3.setVisibility(View.INVISIBLE);
        tickImage4.setVisibility(View.INVISIBLE);

        // Nothing is ticked yet, so preview and delete start disabled until
        // updateMagnifyAndTrashButtons turns them on.
        deleteButton.setEnabled(false);

        magnifyButton.setEnabled(false);

        cameraLayout = (LinearLayout) findViewById(R.id.ll_camera);
        qrCodeLayout = (LinearLayout) findViewById(R.id.ll_qrcode);
        cameraTypeGroup = (RadioGroup) findViewById(R.id.rg_cameraType);

        // Only a patient whose type equals the open status code may choose between QR and photos,
        // and that patient starts in the QR view. Any other type gets photo mode only.
        if (((mBookingMapping) getApplication()).getOpenStatusCode().equals(patientType)) {
            cameraTypeGroup.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.GONE);
            qrCodeLayout.setVisibility(View.VISIBLE);
            // A mode that arrived as an extra is kept. An empty or missing one falls back to QR
            // mode.
            if (cameraType == null || "".equals(cameraType)) cameraType = ((mBookingMapping) getApplication()).getQueuedStatusCode();
        }else{
            cameraTypeGroup.setVisibility(View.GONE);
            cameraLayout.setVisibility(View.VISIBLE);
            qrCodeLayout.setVisibility(View.GONE);
            cameraType = ((mBookingMapping) getApplication()).getCancelledStatusCode();
        }

        appContext = getApplicationContext();

        actionStartTime = new Date();
        // Formatting to yyyyMMdd and parsing back drops the time of day, so expiry counts from
        // midnight of the current day. If the parse fails, referralDate keeps the full time.
        referralDate = new Date(currentDatetime);
        referralDateText = new SimpleDateFormat("yyyyMMdd").format(referralDate);
        try {
            referralDate = new SimpleDateFormat("yyyyMMdd").parse(referralDateText);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Returning to change the referral. The saved mode decides which view opens, and in photo
        // mode the stored letters are reloaded into their slots.
        if (fromModify) {

            if (((mBookingMapping) getApplication()).getQueuedStatusCode().equals(cameraType)) {
                cameraLayout.setVisibility(View.GONE);
                qrCodeLayout.setVisibility(View.VISIBLE);
                cameraTypeGroup.check(R.id.rb_qrcode);
                cameraType = ((mBookingMapping) getApplication()).getQueuedStatusCode();
            }
            else{
                cameraLayout.setVisibility(View.VISIBLE);
                qrCodeLayout.setVisibility(View.GONE);
                cameraTypeGroup.check(R.id.rb_camera);
                cameraType = ((mBookingMapping) getApplication()).getCancelledStatusCode();
                loadReferralImage(referralImage1, 3);
                loadReferralImage(referralImage2, 4);
                loadReferralImage(referralImage3, 5);
                loadReferralImage(referralImage4, 6);

            }

            // A previously accepted QR code is checked again against the current identifier. A
            // match offers rescan or keep through showModifyQrCodeDialog; a mismatch offers
            // re-entry or rescan.
            if(!"".equals(qrCodeContent)) {
                if (AesDecryptor.decryptWithKey(patientInfo.getIdentifier(), sk, encryptSuffix).equals(referralUtils.parseReferralField(qrCodeContent, "R2"))) {
                    showModifyQrCodeDialog();
                } else {
                    showIncorrectHkidDialog();
                }
            }

            getSupportActionBar().setTitle(getResources().getString(R.string.verify_form_modify_referral_capture_title));
        }

        // permitAll lets network calls run on the main thread. Both log senders make blocking
        // HTTPS calls, so their callers run them on threads of their own.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {   // allow network requests on the main thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Get device id
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_m_booking_referral_capture_main, menu);
        return true;
    }

    public void onDeleteReferralLetterClicked(View view) {

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(getString(R.string.referral_delete_image_msg));
        // The "yes" label sits on the negative button and the "no" label on the positive one, so
        // deletion runs from BUTTON_NEGATIVE.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.referral_delete_yes_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Every ticked slot is cleared: placeholder image and dashed background restored,
                // flags reset and the stored file for its id deleted. Clearing can leave a gap,
                // such as slot 2 filled with slot 1 empty. areAllLettersCaptured then reports the
                // set as incomplete until onReferralCaptureClicked refills the lowest empty slot.
                if (referralImage1.getTag().equals(R.drawable.bg_solid_line_with_tick)) {
                    referralImage1.setImageResource(R.drawable.img_referral_letter1_text);
                    referralImage1.setBackgroundResource(R.drawable.bg_dotted_line2);
                    referralImage1.setTag(R.drawable.bg_dotted_line2);
                    tickImage1.setVisibility(View.INVISIBLE);
                    hasLetter1 = false;
                    needCapture1 = true;
                    selectedLetter1 = false;
                    deleteImageFile(imageFileManager.getDataDirectory() + "/" + imageFileManager.getFileName(3));
                }
                if (referralImage2.getTag().equals(R.drawable.bg_solid_line_with_tick)) {
                    referralImage2.setImageResource(R.drawable.img_referral_letter2_text);
                    referralImage2.setBackgroundResource(R.drawable.bg_dotted_line2);
                    referralImage2.setTag(R.drawable.bg_dotted_line2);
                    tickImage2.setVisibility(View.INVISIBLE);
                    hasLetter2 = false;
                    needCapture2 = true;
                    selectedLetter2 = false;
                    deleteImageFile(imageFileManager.getDataDirectory() + "/" + imageFileManager.getFileName(4));
                }
                if (referralImage3.getTag().equals(R.drawable.bg_solid_line_with_tick)) {
                    referralImage3.setImageResource(R.drawable.img_referral_letter3_text);
                    referralImage3.setBackgroundResource(R.drawable.bg_dotted_line2);
                    referralImage3.setTag(R.drawable.bg_dotted_line2);
                    tickImage3.setVisibility(View.INVISIBLE);
                    hasLetter3 = false;
                    needCapture3 = true;
                    selectedLetter3 = false;
                    deleteImageFile(imageFileManager.getDataDirectory() + "/" + imageFileManager.getFileName(5));
                }
                if (referralImage4.getTag().equals(R.drawable.bg_solid_line_with_tick)) {
                    referralImage4.setImageResource(R.drawable.img_referral_letter4_text);
                    referralImage4.setBackgroundResource(R.drawable.bg_dotted_line2);
                    referralImage4.setTag(R.drawable.bg_dotted_line2);
                    tickImage4.setVisibility(View.INVISIBLE);
                    hasLetter4 = false;
                    needCapture4 = true;
                    selectedLetter4 = false;
                    deleteImageFile(imageFileManager.getDataDirectory() + "/" + imageFileManager.getFileName(6));
                }
                // No slot is ticked after clearing, so preview and delete switch off.
                updateMagnifyAndTrashButtons();
            }
        });
        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.referral_delete_no_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // setTextSize(float) uses SP units, unlike the COMPLEX_UNIT_DIP calls in the other
                // dialogs here, so this dialog's text follows the user's font scale.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                TextView msgTxt = (TextView) dialog.findViewById(android.R.id.message);
                msgTxt.setTextSize(18);
                msgTxt.setGravity(Gravity.CENTER);
            }
        });
        dialog.show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // any menu item closes this page
        finish();
        return true;
    }

    /**
     * Only letters that are both captured and ticked are shown, decoded at screen size. The
     * magnify button stays unclickable until the dialog is closed (its close button or back).
     */
    public void onPreviewReferralLetterClicked(View view) {
        // Returns at once when no slot holds a photo.
        if (hasLetter1 || hasLetter2 || hasLetter3 || hasLetter4) {

            // Made unclickable before the bitmaps are decoded, so a second tap cannot open another
            // dialog. The close button or cancelling restores it.
            magnifyButton.setClickable(false);

            // Both lists are filled in the same order, so index i of one belongs to index i of the
            // other; the thumbnail handlers rely on that pairing.
            final ArrayList<Bitmap> images = new ArrayList<Bitmap>();
            final ArrayList<String> descriptions = new ArrayList<String>();

            if (hasLetter1 && selectedLetter1) {
                imageFileManager.copyImageTo(3, referralPath1);
                Bitmap b = imageHelper.decodeSampledBitmap(referralPath1, screenWidth, screenHeight);
                images.add(b);
                descriptions.add(getString(R.string.verify_form_d_referral_letter1));
                imageFileManager.removeImage(3);
            }
            if (hasLetter2 && selectedLetter2) {
                imageFileManager.copyImageTo(4, referralPath2);
                Bitmap b = imageHelper.decodeSampledBitmap(referralPath2, screenWidth, screenHeight);
                images.add(b);
                descriptions.add(getString(R.string.verify_form_d_referral_letter2));
                imageFileManager.removeImage(4);
            }
            if (hasLetter3 && selectedLetter3) {
                imageFileManager.copyImageTo(5, referralPath3);
                Bitmap b = imageHelper.decodeSampledBitmap(referralPath3, screenWidth, screenHeight);
                images.add(b);
                descriptions.add(getString(R.string.verify_form_d_referral_letter3));
                imageFileManager.removeImage(5);
            }
            if (hasLetter4 && selectedLetter4) {
                imageFileManager.copyImageTo(6, referralPath4);
                Bitmap b = imageHelper.decodeSampledBitmap(referralPath4, screenWidth, screenHeight);
                images.add(b);
                descriptions.add(getString(R.string.verify_form_d_referral_letter4));
                imageFileManager.removeImage(6);
            }
            // If letters exist but none is ticked, the lists stay empty and no dialog opens.
            if (images.size() > 0) {

                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.activity_m_booking_dialog_multiple_layout);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                // Stretches the dialog window to fill the screen.
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);

                final TextView description = (TextView) dialog.findViewById(R.id.tv_imageDescription);
                description.setText(descriptions.get(0));

                final mBookingTouchImageView previewImage = (mBookingTouchImageView) dialog.findViewById(R.id.iv_previewReferralImage);
                previewImage.setImageBitmap(images.get(0));

                final LinearLayout thumbnailLayout = (LinearLayout) dialog.findViewById(R.id.ll_thumbnail);
                // One thumbnail per image, built from the full preview bitmap. The first is
                // highlighted because the preview starts on the first image.
                for (int i = 0; i < images.size(); i++) {
                    final ImageView scaledImage = new ImageView(appContext);
                    scaledImage.setImageBitmap(imageHelper.createThumbnail(images.get(i)));
                    scaledImage.setAdjustViewBounds(true);
                    scaledImage.setPadding(12, 12, 12, 12);
                    if (i == 0) scaledImage.setBackgroundColor(Color.CYAN); // default to highlight the first image thumbnail

                    thumbnailLayout.addView(scaledImage);

                    // Copied into a final local so each click handler keeps its own iteration's
                    // index.
                    final int index = i;

                    scaledImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Zoom is reset before the new bitmap goes in. All thumbnails are then
                            // repainted white and only the tapped one cyan, with padding set again
                            // each time.
                            previewImage.resetZoom();
                            previewImage.setImageBitmap(images.get(index));
                            description.setText(descriptions.get(index));
                            int childLayoutCount = thumbnailLayout.getChildCount();
                            for (int j = 0; j < childLayoutCount; j++) {
                                View changeBgLayout = thumbnailLayout.getChildAt(j);
                                changeBgLayout.setBackgroundColor(Color.WHITE);
                                changeBgLayout.setPadding(12, 12, 12, 12);
                            }
                            arg0.setBackgroundColor(Color.CYAN);
                            arg0.setPadding(12, 12, 12, 12);
                        }
                    });
                }

                ImageButton close = (ImageButton) dialog.findViewById(R.id.ibtn_dialogClose);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Closing also clears both bitmap lists. Cancelling with back, handled
                        // below, only re-enables the magnify button.
                        magnifyButton.setClickable(true);
                        dialog.dismiss();
                        images.clear();
                        descriptions.clear();
                        System.gc();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        magnifyButton.setClickable(true);
                    }
                });
                dialog.show();
            }
        }
    }

    public void onQrCodeClicked(View view) {

        // Both camera and storage-write permission are needed before scanning; if either is
        // missing, the inherited checkCameraPermission is called instead.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )){

            startQrScan();

        } else {

            checkCameraPermission("");

        }

    }

    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.rb_camera:
                if (checked) {
                    qrCodeLayout.setVisibility(View.GONE);
                    cameraLayout.setVisibility(View.VISIBLE);
                }
                cameraType = ((mBookingMapping) getApplication()).getCancelledStatusCode();
                break;
            case R.id.rb_qrcode:
                if (checked) {
                    qrCodeLayout.setVisibility(View.VISIBLE);
                    cameraLayout.setVisibility(View.GONE);
                }
                cameraType = ((mBookingMapping) getApplication()).getQueuedStatusCode();
                break;
            default:
                break;
        }
    }

    /**
     * Picks the lowest slot without a photo, so slots fill from 1 to 4 and a gap is refilled
     * first. With all four full, it shows the limit message and starts no camera. The slot's path
     * is recorded before the camera starts because onActivityResult finds the slot again through
     * imagePath.
     */
    public void onReferralCaptureClicked(View view) {
        File capturedImage = null;
        if (!hasLetter1) {

            imageFileManager.selectImage(3);
            // If getImageFile returns null, no path is recorded and no camera starts.
            capturedImage = imageFileManager.getImageFile();
            imageDirectory = imageFileManager.getDirectory();
            if (capturedImage != null) referralPath1 = capturedImage.getAbsolutePath();

        } else if (!hasLetter2) {

            imageFileManager.selectImage(4);
            capturedImage = imageFileManager.getImageFile();
            imageDirectory = imageFileManager.getDirectory();
            if (capturedImage != null) referralPath2 = capturedImage.getAbsolutePath();

        } else if (!hasLetter3) {

            imageFileManager.selectImage(5);
            capturedImage = imageFileManager.getImageFile();
            imageDirectory = imageFileManager.getDirectory();
            if (capturedImage != null) referralPath3 = capturedImage.getAbsolutePath();

        } else if (!hasLetter4) {

            imageFileManager.selectImage(6);
            capturedImage = imageFileManager.getImageFile();
            imageDirectory = imageFileManager.getDirectory();
            if (capturedImage != null) referralPath4 = capturedImage.getAbsolutePath();

        } else {

            showMessageDialog(getString(R.string.referral_alert_message), getString(R.string.referral_alert_postive_button));

        }

        if (capturedImage != null) {
            imagePath = capturedImage.getAbsolutePath();  // imagePath

            // Chooses between the in-app camera, which hands back bytes through the application
            // under request 1000, and the system camera, which writes to the file under request
            // 100.
            if (((mBookingMapping) getApplication()).isCustomCameraEnabled()) {

                Intent camIntent = new Intent(this, CustomCameraActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt(CustomCameraActivity.frameExtra, R.drawable.ic_frame);
                bundle.putInt(CustomCameraActivity.frameLandExtra, R.drawable.ic_frame);
                bundle.putString("imageType","ref_letter");

                camIntent.putExtra("imagePath",imagePath);
                camIntent.putExtras(bundle);
                startActivityForResult(camIntent, 1000);

            } else {

                Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                // If no app handles ACTION_IMAGE_CAPTURE, nothing starts and no message is shown.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                    // The image folder is private to the app, so the camera app can write there
                    // only through the FileProvider's URI (granted to it from API 21).
                    if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, toFileProviderUri(capturedImage));
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, toUri(capturedImage));
                    }

                    startActivityForResult(takePictureIntent, 100);
                }

            }

        }
    }

    public void onReferralFinishCaptureClicked(View view) {  // the first letter is required, further ones in order

        // Accepts one to four photos filled without gaps, as decided by areAllLettersCaptured.
        // qrCodeContent is cleared so that a photo submission carries no leftover QR code.
        if (areAllLettersCaptured()) {
            qrCodeContent = "";
            openVerifyInputInfo();
        } else {
            showMessageDialog(getString(R.string.referral_img_missing), getString(R.string.referral_alert_postive_button));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen returns to the front, the language stored on the application is
        // applied again, so a language chosen on another screen takes effect here.
        localeManager = new LocaleHelper(getApplicationContext());
        localeManager.setLanguage(((mBookingMapping)getApplication()).getDefaultLanguage());
        ((mBookingMapping)getApplication()).setDefaultLanguage(localeManager.getLanguage());
    }

    /**
     * Tapping slot 1 toggles its tick when it holds a photo and starts a capture when it does not.
     * Both paths need camera and storage permission first.
     */
    public void onSelectedReferralLetter1Clicked(View view) {

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )) {

            if (hasLetter1) {

                boolean selected = false;
                if (referralImage1.getTag().equals(R.drawable.bg_dotted_line2)) {
                    referralImage1.setBackgroundResource(R.drawable.bg_solid_line_with_tick);
                    referralImage1.setTag(R.drawable.bg_solid_line_with_tick);
                    tickImage1.setVisibility(View.VISIBLE);
                    selected = true;
                } else {
                    referralImage1.setBackgroundResource(R.drawable.bg_dotted_line2);
                    referralImage1.setTag(R.drawable.bg_dotted_line2);
                    tickImage1.setVisibility(View.INVISIBLE);
                }
                // The flag mirrors the tag just set, and the buttons follow the flags.
                selectedLetter1 = selected;
                updateMagnifyAndTrashButtons();

            } else {

                onReferralCaptureClicked(view);

            }

        } else {

            checkCameraPermission("");

        }

    }

    /**
     * Works like slot 1, except that an empty slot 2 can only be captured once slot 1 holds a
     * photo; otherwise the message asks for photo 1.
     */
    public void onSelectedReferralLetter2Clicked(View view) {

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )) {

            if (hasLetter2) {

                boolean selected = false;
                if (referralImage2.getTag().equals(R.drawable.bg_dotted_line2)) {
                    referralImage2.setBackgroundResource(R.drawable.bg_solid_line_with_tick);
                    referralImage2.setTag(R.drawable.bg_solid_line_with_tick);
                    tickImage2.setVisibility(View.VISIBLE);
                    selected = true;
                } else {
                    referralImage2.setBackgroundResource(R.drawable.bg_dotted_line2);
                    referralImage2.setTag(R.drawable.bg_dotted_line2);
                    tickImage2.setVisibility(View.INVISIBLE);
                }
                selectedLetter2 = selected;
                updateMagnifyAndTrashButtons();

            } else {

                if (!hasLetter1) {

                    showMessageDialog(getString(R.string.referral_alert_take_no_of_photo_prefix) + getString(R.string.referral_p1) + getString(R.string.referral_alert_take_no_of_photo_suffix), getString(R.string.referral_alert_postive_button));

                } else {

                    onReferralCaptureClicked(view);

                }

            }

        } else {

            checkCameraPermission("");

        }

    }

    /**
     * An empty slot 3 checks slots 1 and 2 in order and names the first one missing. For example,
     * with only slot 1 filled, the message asks for photo 2.
     */
    public void onSelectedReferralLetter3Clicked(View view) {

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )) {

            if (hasLetter3) {

                boolean selected = false;
                if (referralImage3.getTag().equals(R.drawable.bg_dotted_line2)) {
                    referralImage3.setBackgroundResource(R.drawable.bg_solid_line_with_tick);
                    referralImage3.setTag(R.drawable.bg_solid_line_with_tick);
                    tickImage3.setVisibility(View.VISIBLE);
                    selected = true;
                } else {
                    referralImage3.setBackgroundResource(R.drawable.bg_dotted_line2);
                    referralImage3.setTag(R.drawable.bg_dotted_line2);
                    tickImage3.setVisibility(View.INVISIBLE);
                }
                selectedLetter3 = selected;
                updateMagnifyAndTrashButtons();

            } else {

                if (!hasLetter1) {

                    showMessageDialog(getString(R.string.referral_alert_take_no_of_photo_prefix) + getString(R.string.referral_p1) + getString(R.string.referral_alert_take_no_of_photo_suffix), getString(R.string.referral_alert_postive_button));

                } else {

                    if (!hasLetter2) {

                        showMessageDialog(getString(R.string.referral_alert_take_no_of_photo_prefix) + getString(R.string.referral_p2) + getString(R.string.referral_alert_take_no_of_photo_suffix), getString(R.string.referral_alert_postive_button));

                    } else {

                        onReferralCaptureClicked(view);

                    }

                }

            }

        } else {

            checkCameraPermission("");

        }

    }

    /**
     * An empty slot 4 checks slots 1 to 3 and names the first one missing. Only when all three are
     * filled does the capture start, and it lands in slot 4 because onReferralCaptureClicked picks
     * the lowest empty slot.
     */
    public void onSelectedReferralLetter4Clicked(View view) {

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )) {

            if (hasLetter4) {

                boolean selected = false;
                if (referralImage4.getTag().equals(R.drawable.bg_dotted_line2)) {
                    referralImage4.setBackgroundResource(R.drawable.bg_solid_line_with_tick);
                    referralImage4.setTag(R.drawable.bg_solid_line_with_tick);
                    tickImage4.setVisibility(View.VISIBLE);
                    selected = true;
                } else {
                    referralImage4.setBackgroundResource(R.drawable.bg_dotted_line2);
                    referralImage4.setTag(R.drawable.bg_dotted_line2);
                    tickImage4.setVisibility(View.INVISIBLE);
                }
                selectedLetter4 = selected;
                updateMagnifyAndTrashButtons();

            } else {

                if (!hasLetter1) {

                    showMessageDialog(getString(R.string.referral_alert_take_no_of_photo_prefix) + getString(R.string.referral_p1) + getString(R.string.referral_alert_take_no_of_photo_suffix), getString(R.string.referral_alert_postive_button));

                } else {

                    if (!hasLetter2) {

                        showMessageDialog(getString(R.string.referral_alert_take_no_of_photo_prefix) + getString(R.string.referral_p2) + getString(R.string.referral_alert_take_no_of_photo_suffix), getString(R.string.referral_alert_postive_button));

                    } else {

                        if (!hasLetter3) {

                            showMessageDialog(getString(R.string.referral_alert_take_no_of_photo_prefix) + getString(R.string.referral_p3) + getString(R.string.referral_alert_take_no_of_photo_suffix), getString(R.string.referral_alert_postive_button));

                        } else {

                            onReferralCaptureClicked(view);

                        }

                    }

                }

            }

        } else {

            checkCameraPermission("");

        }

    }

    /**
     * Starts the embedded ZXing CaptureActivity limited to QR codes and without saving scan
     * history. The result comes back to onActivityResult as request 200.
     */
    public void startQrScan() {

        Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.putExtra("SAVE_HISTORY", false);
        startActivityForResult(intent, 200);

    }

    /**
     * Hands over to the verification screen. Received extras are passed on, except that
     * actionTimeLog gains this step's elapsed time, the referral view size becomes slot 1's
     * measured size, and cameraType and qrCodeContent carry their current values.
     */
    public void openVerifyInputInfo() {
        Intent intent = new Intent(this, mBookingSubmitVerifyInputInfoMainActivity.class);

        // Used only for the time log: "<patient type>/QRCODE" for a QR-type patient in QR mode,
        // otherwise "<patient type>/IMAGE". The forwarded postAppActionBySpecialty extra is the value
        // received.
        String typeAndMode = "";
        if (((mBookingMapping) getApplication()).getOpenStatusCode().equals(patientType)) {
            if (((mBookingMapping) getApplication()).getQueuedStatusCode().equals(cameraType)) {
                typeAndMode = patientInfo.getPatientType() + "/QRCODE";
            }
            else {
                typeAndMode = patientInfo.getPatientType() + "/IMAGE";
            }
        }else {
            typeAndMode = patientInfo.getPatientType() + "/IMAGE";
        }

        // formatElapsed combines this step's label, the time since actionStartTime and the earlier
        // log. For a QR-mode patient of the open type, the label ends in "<patient type>/QRCODE".
        intent.putExtra("actionTimeLog", formatElapsed("Step 3 (Referral Capture)" + " - " + typeAndMode, actionStartTime, actionTimeLog));
        intent.putExtra("patientInputInfo", patientInfo);
        intent.putExtra("sk", sk);
        intent.putExtra("language", language);
        intent.putExtra("rbAddress", rbAddress);
        intent.putExtra("hkidImgViewWidth", hkidImgViewWidth);
        intent.putExtra("hkidImgViewHeight", hkidImgViewHeight);
        intent.putExtra("addressImgViewWidth", addressImgViewWidth);
        intent.putExtra("addressImgViewHeight", addressImgViewHeight);
        intent.putExtra("referalImgViewWidth", referralImage1.getMeasuredWidth());
        intent.putExtra("referalImgViewHeight", referralImage1.getMeasuredHeight());
        intent.putExtra("addressText", addressText);
        intent.putExtra("allowPsuedoID", allowPseudoId);
        intent.putExtra("rbCameraType", cameraType);
        intent.putExtra("qrCodeContent", qrCodeContent);
        intent.putExtra("devicetoken", deviceToken);
        intent.putExtra("enableMobileAppErrorLog", enableErrorLog);
        intent.putExtra("currentDatetime", currentDatetime);
        intent.putExtra("getCurrentDatetimeFromServer", getDatetimeFromServer);
        intent.putExtra("postAppActionBySpecialty", postAppActionBySpecialty);
        intent.putExtra("specialtyRules", specialtyRules);

        // The access log is sent on a thread of its own, so the next screen does not wait for it.
        if ("Y".equals(enableErrorLog))  {
            new Thread(this::sendInputErrorLog).start();
        }

        openNextScreen(intent);
    }

    /**
     * Starts the step after this one with the extras gathered in openVerifyInputInfo.
     */
    protected void openNextScreen(Intent intent) {
        startActivity(intent);
    }

    /**
     * Opens the screen where the HKID is entered again, with the extras gathered in
     * showIncorrectHkidDialog.
     */
    protected void openHkidInput(Intent intent) {
        startActivity(intent);
    }

    /**
     * True only when the filled slots form an unbroken run from slot 1: {1}, {1,2}, {1,2,3} or
     * {1,2,3,4}. No photos at all, or a gap such as slots 1 and 3 without 2, gives false.
     */
    public boolean areAllLettersCaptured() {
        if (hasLetter1 && hasLetter2 && hasLetter3 && hasLetter4) return true;  // 4 letters case
        if (hasLetter1 && hasLetter2 && hasLetter3 && !hasLetter4) return true;  // 3 letters case
        if (hasLetter1 && hasLetter2 && !hasLetter3 && !hasLetter4) return true;  // 2 letters case
        if (hasLetter1 && !hasLetter2 && !hasLetter3 && !hasLetter4) return true;  // 1 letter case
        return false;
    }

    /**
     * Preview and delete are on, in both icon and enabled state, whenever at least one slot is
     * ticked.
     */
    public void updateMagnifyAndTrashButtons() {
        if (selectedLetter1 || selectedLetter2 || selectedLetter3 || selectedLetter4) {
            magnifyButton.setImageResource(R.drawable.btn_magnifying_glass_on);
            deleteButton.setImageResource(R.drawable.btn_trashcan_on);
            magnifyButton.setEnabled(true);
            deleteButton.setEnabled(true);
        } else {
            magnifyButton.setImageResource(R.drawable.btn_magnifying_glass_off);
            deleteButton.setImageResource(R.drawable.btn_trashcan_off);
            magnifyButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
    }

    private Uri toFileProviderUri(File f) {
        // The authority is the package name plus ".provider". It must match the FileProvider
        // declared for the app, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(appContext, appContext.getApplicationContext().getPackageName() + ".provider", f);
    }

    /**
     * Builds and sends an ACCESS_LOG record on the calling thread, not the main thread.
     * errordetails has the form "Step 3 - QRCODE [M], SDCard-Y, CustCam-N", where "[M]" appears
     * only in modify mode.
     */
    private void sendInputErrorLog(){
        JSONObject jsonInputErrorLog = new JSONObject();
        String errorDetails = "";

        String referralMode = "", deviceState = "";
        // The mode is QRCODE only for a patient of the open type in QR mode; any other combination
        // logs IMAGE.
        if (((mBookingMapping) getApplication()).getOpenStatusCode().equals(patientType)) {
            if (((mBookingMapping) getApplication()).getQueuedStatusCode().equals(cameraType)) {
                referralMode = "QRCODE";
            } else {
                referralMode = "IMAGE";
            }
        }
        else {
            referralMode = "IMAGE";
        }

        // "SDCard-Y" means external storage is mounted, and "CustCam-Y" means the custom camera is
        // enabled.
        deviceState = ", SDCard-" + (android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? "Y" : "N");
        deviceState += ", CustCam-" + (((mBookingMapping) getApplication()).isCustomCameraEnabled() ? "Y" : "N");

        errorDetails = "Step 3 - "+ referralMode + (fromModify ? " [M]" : "") + deviceState;

        try {

            jsonInputErrorLog.put("deviceid", deviceId);
            jsonInputErrorLog.put("key", sk);
            jsonInputErrorLog.put("version", ((mBookingMapping) getApplication()).getVersionName());
            jsonInputErrorLog.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
            // The model field is the upper-cased manufacturer, the model in brackets, the Android
            // release, then the value of getNetworkType.
            jsonInputErrorLog.put("model", Build.MANUFACTURER.toUpperCase() + " [" + Build.MODEL + "] - " + Build.VERSION.RELEASE + " - "+getNetworkType());
            jsonInputErrorLog.put("erroraction", "ACCESS_LOG");
            jsonInputErrorLog.put("errordetails", errorDetails);
            jsonInputErrorLog.put("errordtm", String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())));

        } catch(JSONException e1) {
            Toast.makeText(this, "Fail to make json:" + e1.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Serialised while key is still present, so the request body carries key and only the
        // logged copy below omits it.
        String jsonString = jsonInputErrorLog.toString();
        // keep the key out of the log
        jsonInputErrorLog.remove("key");
        Log.i("===Input log json===", jsonInputErrorLog.toString());
        // Built for the ERROR_LOG endpoint and opened with the session timeout and the JSON body.
        HttpsRequester request = new HttpsRequester(getApplicationContext(), "S", "ERROR_LOG");
        HttpsURLConnection connection = request.openConnection(((mBookingMapping) getApplication()).getSessionTimeoutMillis(), jsonString);

        try {

            // Only the status is checked. A 200 closes the response stream unread, and any other
            // code is logged with its message. IO and other failures are logged rather than
            // thrown, so a failed send does not interrupt the flow.
            int code = connection.getResponseCode();
            if (code == HttpsURLConnection.HTTP_OK) {
                connection.getInputStream().close();
            } else {
                String msg = connection.getResponseMessage();
                logEvent("e", "===ERROR===", String.valueOf(code) + " - " + msg);
            }

        } catch(IOException io) {
            logEvent("e", "====IO Exception ===", io.getMessage());
        } catch(Exception e2) {
            logEvent("e", "====Exception =====", e2.getMessage());
        } finally {
            // disconnect runs on every path out of the try block.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sends a REFERRAL_EXPIRY record for the code in qrCodeContent; showExpiryDateDialog runs it
     * on a thread of its own. It reads the field, not a parameter, so qrCodeContent must already
     * hold the scanned code. onActivityResult sets it before the expiry dialog can appear.
     */
    private void sendReferralExpiryLog(){
        JSONObject jsonInputErrorLog = new JSONObject();

        String localeName = Locale.getDefault().getDisplayName(), errorDesc = "";
        int refExpDays = 0;
        String refDtmText = "";
        Date chkRefDtm = null;
        try {
            // R6 is parsed as yyyyMMdd and formatted back. If it does not parse, refDtmText stays
            // empty and only the stack trace is printed.
            chkRefDtm = new SimpleDateFormat("yyyyMMdd").parse(referralUtils.parseReferralField(qrCodeContent, "R6"));
            refDtmText = new SimpleDateFormat("yyyyMMdd").format(chkRefDtm);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        refExpDays = referralUtils.daysBetween(referralUtils.parseDate(refDtmText), referralDate);

        // errordetails reads "<referral date>/<today>/<days>days/<locale name>", with both dates
        // as yyyyMMdd and the locale from Locale.getDefault().getDisplayName().
        errorDesc = refDtmText + '/' + referralDateText + '/' + refExpDays + "days/" + localeName ;

        try {

            jsonInputErrorLog.put("deviceid", deviceId);
            jsonInputErrorLog.put("key", sk);
            jsonInputErrorLog.put("version", ((mBookingMapping) getApplication()).getVersionName());
            jsonInputErrorLog.put("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
            jsonInputErrorLog.put("model", Build.MANUFACTURER.toUpperCase() + " [" + Build.MODEL + "] - " + Build.VERSION.RELEASE + " - "+getNetworkType());
            jsonInputErrorLog.put("erroraction", "REFERRAL_EXPIRY");
            jsonInputErrorLog.put("errordetails", errorDesc);
            jsonInputErrorLog.put("errordtm", String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())));

        } catch(JSONException e1) {
            Toast.makeText(this, "Fail to make json:" + e1.getMessage(), Toast.LENGTH_LONG).show();
        }

        // As in sendInputErrorLog, the body is serialised while key is still present.
        String jsonString = jsonInputErrorLog.toString();
        // keep the key out of the log
        jsonInputErrorLog.remove("key");
        logEvent("i","===Input log json===", jsonInputErrorLog.toString());
        HttpsRequester request = new HttpsRequester(getApplicationContext(), "S", "ERROR_LOG");
        HttpsURLConnection connection = request.openConnection(((mBookingMapping) getApplication()).getSessionTimeoutMillis(), jsonString);

        try {

            int code = connection.getResponseCode();
            if (code == HttpsURLConnection.HTTP_OK) {
                connection.getInputStream().close();
            } else {
                String msg = connection.getResponseMessage();
                logEvent("e", "===ERROR===", String.valueOf(code) + " - " + msg);
            }

        } catch(IOException io) {
            logEvent("e", "====IO Exception ===", io.getMessage());
        } catch(Exception e2) {
            logEvent("e", "====Exception =====", e2.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The expiry log is sent on a thread of its own as the dialog appears. The dialog cannot be
     * cancelled, so the patient must either continue with the expired QR or rescan.
     */
    public void showExpiryDateDialog(final String qrCode) {

        new Thread(this::sendReferralExpiryLog).start();

        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.referral_scan_fail_expiry_date_confirm_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Continuing keeps the expired code. qrCodeContent is set from the argument, and
                // the stored photos for ids 3 to 6 are deleted before moving on.
                qrCodeContent = qrCode;
                imageFileManager.deleteStoredFile(3);
                imageFileManager.deleteStoredFile(4);
                imageFileManager.deleteStoredFile(5);
                imageFileManager.deleteStoredFile(6);
                openVerifyInputInfo();
            }
        });

        dialog.setMessage(getString(R.string.referral_scan_fail_expiry_date_prefix)+getString(R.string.referral_scan_fail_expiry_date_suffix));

        dialog.setCancelable(false);
        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.referral_scan_fail_expiry_date_rescan), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A rescan result goes through the full validation in onActivityResult again.
                startQrScan();
            }

        });

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                TextView msgTxt = (TextView) dialog.findViewById(android.R.id.message);
                msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                msgTxt.setGravity(Gravity.CENTER);
            }
        });

        dialog.show();

    }

    public void deleteImageFile(String filePath) {
        // File.delete returns false when the file is missing or cannot be removed; either way the
        // not-found toast appears. The caller has already reset the slot by then.
        boolean deleted = new File(filePath).delete();
        if (!deleted) Toast.makeText(this, getString(R.string.image_not_exits), Toast.LENGTH_LONG).show();
    }

    public void showScanFailDialog() {

        // Offered when the scanned text fails validateReferralNumber: rescan, or switch to photo
        // mode.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(getString(R.string.referral_scan_fail));
        dialog.setCancelable(false);
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.referral_scan_fail_by_rescan), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            
                startQrScan();

            }
        });

        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.referral_scan_fail_by_capture), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // RadioGroup.check does not fire the button's onClick handler, so the layouts and
                // cameraType are set here by hand.
                cameraLayout.setVisibility(View.VISIBLE);
                qrCodeLayout.setVisibility(View.GONE);
                cameraTypeGroup.check(R.id.rb_camera);
                cameraType = ((mBookingMapping) getApplication()).getCancelledStatusCode();

            }

        });

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                TextView msgTxt = (TextView) dialog.findViewById(android.R.id.message);
                msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                msgTxt.setGravity(Gravity.CENTER);
            }
        });

        dialog.show();

    }

    /**
     * The message shows the identifier the patient entered, decrypted with sk and encryptSuffix and
     * formatted by formatWithLastCharInParens.
     */
    public void showIncorrectHkidDialog() {

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        String hkid = ((mBookingMapping) getApplication()).formatWithLastCharInParens(AesDecryptor.decryptWithKey(patientInfo.getIdentifier(), sk, encryptSuffix));
        dialog.setMessage(getString(R.string.referral_scan_fail_incorrect_hkid_prefix) + hkid + getString(R.string.referral_scan_fail_incorrect_hkid_suffix));
        dialog.setCancelable(false);
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.referral_scan_fail_incorrect_hkid_reinput), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Re-entry goes back to the input form in modify mode with the current state,
                // including qrCodeContent as scanned and the current cameraType.
                Intent intent = new Intent(mBookingSubmitReferralCaptureMainActivity.this, mBookingSubmitInputFormMainActivity.class);

                intent.putExtra("patientInputInfo", patientInfo);
                intent.putExtra("sk", sk);
                intent.putExtra("language", language);
                intent.putExtra("patientType", patientInfo.getPatientType());
                intent.putExtra("fromModify", true);
                intent.putExtra("hkidImgViewWidth", hkidImgViewWidth);
                intent.putExtra("hkidImgViewHeight", hkidImgViewHeight);
                intent.putExtra("addressImgViewWidth", addressImgViewWidth);
                intent.putExtra("addressImgViewHeight", addressImgViewHeight);
                // The received referral sizes are sent here, whereas openVerifyInputInfo sends
                // slot 1's measured size.
                intent.putExtra("referalImgViewWidth", referralImgViewWidth);
                intent.putExtra("referalImgViewHeight", referralImgViewHeight);
                intent.putExtra("rbAddress", rbAddress);
                intent.putExtra("addressText", addressText);
                intent.putExtra("allowPsuedoID", allowPseudoId);
                intent.putExtra("rbCameraType", cameraType);
                intent.putExtra("qrCodeContent", qrCodeContent);
                intent.putExtra("devicetoken", deviceToken);
                intent.putExtra("enableMobileAppErrorLog", enableErrorLog);
                intent.putExtra("currentDatetime", currentDatetime);
                intent.putExtra("getCurrentDatetimeFromServer", getDatetimeFromServer);
                intent.putExtra("postAppActionBySpecialty", postAppActionBySpecialty);
                intent.putExtra("specialtyRules", specialtyRules);

                openHkidInput(intent);

            }
        });

        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.referral_scan_fail_incorrect_hkid_rescan), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                
                startQrScan();
            }
        
        });

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                TextView msgTxt = (TextView) dialog.findViewById(android.R.id.message);
                msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                msgTxt.setGravity(Gravity.CENTER);
            }
        });

        dialog.show();
        
    }

    public void showModifyQrCodeDialog() {

        // Shown in modify mode when the stored QR code still matches the identifier. The "yes"
        // label on the negative button starts a rescan; "no" keeps the stored code and runs the
        // same expiry check as a fresh scan.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(getString(R.string.referral_scan_modify_qrcode));
        dialog.setCancelable(false);
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.referral_scan_modify_qrcode_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                startQrScan();

            }
        });

        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.referral_scan_modify_qrcode_no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // qrCodeContent already holds the stored code. It is both checked here and, if
                // expired, passed to showExpiryDateDialog.
                if (referralUtils.daysBetween(referralUtils.parseDate(referralUtils.parseReferralField(qrCodeContent, "R6")), referralDate) > maxDays) {
                    showExpiryDateDialog(qrCodeContent);
                } else {
                    imageFileManager.deleteStoredFile(3);
                    imageFileManager.deleteStoredFile(4);
                    imageFileManager.deleteStoredFile(5);
                    imageFileManager.deleteStoredFile(6);
                    openVerifyInputInfo();
                }

            }
        });

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                TextView msgTxt = (TextView) dialog.findViewById(android.R.id.message);
                msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                msgTxt.setGravity(Gravity.CENTER);
            }
        });

        dialog.show();

    }

}
