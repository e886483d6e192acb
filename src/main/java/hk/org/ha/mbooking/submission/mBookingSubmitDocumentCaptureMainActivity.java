/*
 * Collects the documents for one submission step: an identity image in image slot 1 and an address
 * proof in slot 2, which is either a photo or typed text rendered into an image. Each capture
 * button checks permissions and then starts either CustomCameraActivity (requests 1000 and 2000)
 * or the system camera (requests 100 and 200). onActivityResult turns the result into a bitmap,
 * compresses it to the working path, enforces a size limit and switches that slot's buttons to the
 * "image present" state. ImageFileStore holds the images by slot number, and selectImage must be
 * called before its path and file getters. addressOption and patientType decide which inputs
 * onDocumentFinishCaptureClicked requires before it forwards the received extras, plus this
 * screen's results, to mBookingSubmitReferralCaptureMainActivity.
 */
package hk.org.ha.mbooking.submission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.ImageFileStore;
import hk.org.ha.mbooking.utility.common.ImageProcessor;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.PatientInfo;
import hk.org.ha.mbooking.utility.customCamera.CapturedImage;
import hk.org.ha.mbooking.utility.customCamera.CapturedImageProvider;
import hk.org.ha.mbooking.utility.customCamera.CustomCameraActivity;
import hk.org.ha.mbooking.utility.mBookingMapping;
import hk.org.ha.mbooking.utility.mBookingTouchImageView;

import java.io.File;
import java.util.Date;

/**
 * showMessageDialog, isReady, isReadableFile, formatElapsed, logEvent, checkCameraPermission,
 * getScreenWidth and getScreenHeight are not declared here, so they are inherited through
 * BaseActivity.
 */
public class mBookingSubmitDocumentCaptureMainActivity extends BaseActivity {

    /**
     * addressOption holds one of two mBookingMapping codes: getCancelledStatusCode() when the
     * photo option is chosen and getFailedStatusCode() when the typed option is chosen.
     * savedAddressOption is the value received as "rbAddress". cameraType and qrCodeContent are
     * only passed on to the next screen.
     */
    private String sessionKey = "", addressOption, savedAddressOption = "", addressText, cameraType = "", qrCodeContent = "";
    /**
     * language is used only in onCreate, where "CHI" selects the "default" locale and any other
     * value, null included, selects "en". actionTimeLog is the running time log that formatElapsed
     * extends.
     */
    private String language, actionTimeLog, deviceToken = "", enableErrorLog = "N";
    private PatientInfo patientInputInfo;
    /**
     * startTime is set as the last step of onCreate and measures time spent on this screen for the
     * "Step 2 (Document Capture)" log entry.
     */
    private Date startTime;
    /**
     * Slot 1 is the identity image and slot 2 the address image throughout the code. Every
     * getImageFile, getDirectory, getImagePath or getFileName call is preceded by a selectImage
     * call for the slot it needs.
     */
    private ImageFileStore imageStorage;
    /**
     * The hkid views and buttons are bound only when patientType equals the new or updated status
     * code. For any other type they stay null.
     */
    private ImageView hkidImageView, addressImageView, addressInfoImageView;
    private ImageButton hkidCameraButton, hkidMagnifyButton, hkidDeleteButton, addressCameraButton, addressMagnifyButton, addressDeleteButton, hkidSubmitButton;
    private EditText addressEditText;
    private ImageProcessor imageProcessor;
    /**
     * imageDirectory is non-null once either capture has been started, slot 1 has been redisplayed
     * in modify mode, or the value was restored from saved state. The finish check uses it as a
     * first test for the identity image.
     */
    private File imageDirectory;
    private Context context;
    /**
     * hkidImagePath and addressImagePath are the working files the cameras write to and previews
     * decode from. submitMethod is "HKID" or "BC", as chosen in the identity capture dialog.
     */
    private String hkidImagePath, addressImagePath, patientType, submitMethod;
    /**
     * The hkid and address sizes come from the extras and are used only when redisplaying images
     * in onCreate. The referral sizes are passed through unchanged.
     */
    private int hkidViewWidth, hkidViewHeight, addressViewWidth, addressViewHeight, referralViewWidth, referralViewHeight;
    private LocaleHelper localeManager;
    /**
     * fromModify means the user came back to edit. In that case the earlier images and the address
     * choice are restored and no time log entry is added.
     */
    private boolean allowPseudoId, fromModify, getDatetimeFromServer = false;
    /**
     * When the extra is absent, getLong yields 0, and that value is stored here.
     */
    private Long currentDatetime;
    private String postAppActionBySpecialty = "", specialtyRules = "";

    /**
     * The defaults match the initial layout state that onCreate sets up: the photo address option
     * is shown, and "HKID" is the item preselected at index 0 in the identity dialog.
     */
    public mBookingSubmitDocumentCaptureMainActivity() {
        addressOption = mBookingMapping.getCancelledStatusCode();
        submitMethod = "HKID";
    }

    /**
     * Redisplays an image already kept in a slot. It copies the image to the working path, decodes
     * it at the view size received in the extras, then removes the working copy again. The extras
     * sizes are used because this runs from onCreate, before layout, when measured sizes are still
     * 0. Only slots 1 and 2 are handled; any other identifier only selects the slot.
     */
    private void displayCapturedImage(ImageView imageView, int imageIdentifier) {
        imageStorage.selectImage(imageIdentifier);
        switch (imageIdentifier) {
            case 1:
                // Only slot 1 sets imageDirectory. onDocumentFinishCaptureClicked treats a null
                // imageDirectory as "identity image missing".
                imageDirectory = imageStorage.getDirectory();
                hkidImagePath = imageStorage.getImagePath(imageIdentifier);
                imageStorage.copyImageTo(imageIdentifier, hkidImagePath);
                imageView.setImageBitmap(imageProcessor.decodeSampledBitmap(hkidImagePath, this.hkidViewWidth, this.hkidViewHeight));
                this.hkidCameraButton.setImageResource(R.drawable.btn_camera_off);
                this.hkidMagnifyButton.setImageResource(R.drawable.btn_magnifying_glass_on);
                this.hkidDeleteButton.setImageResource(R.drawable.btn_trashcan_on);
                this.hkidImageView.setEnabled(false);
                this.hkidCameraButton.setEnabled(false);
                this.hkidMagnifyButton.setEnabled(true);
                this.hkidDeleteButton.setEnabled(true);
                // Only the working copy is removed. Each preview calls copyImageTo again to
                // recreate it from the slot before decoding.
                imageStorage.removeImage(1);
                break;

            // Unlike slot 1, slot 2 neither sets imageDirectory nor sets the camera button tag.
            // onCreate sets the tag itself right after this call.
            case 2:
                addressImagePath = imageStorage.getImagePath(imageIdentifier);
                imageStorage.copyImageTo(imageIdentifier, addressImagePath);
                imageView.setImageBitmap(imageProcessor.decodeSampledBitmap(addressImagePath, this.addressViewWidth, this.addressViewHeight));
                this.addressCameraButton.setImageResource(R.drawable.btn_camera_off);
                this.addressMagnifyButton.setImageResource(R.drawable.btn_magnifying_glass_on);
                this.addressDeleteButton.setImageResource(R.drawable.btn_trashcan_on);
                this.addressImageView.setEnabled(false);
                this.addressCameraButton.setEnabled(false);
                this.addressMagnifyButton.setEnabled(true);
                this.addressDeleteButton.setEnabled(true);
                imageStorage.removeImage(2);
                break;
        }
    }

    /**
     * Starts an address photo. If the store returns no file, nothing happens and no message is
     * shown. If isReady fails, a no-SD-card dialog is shown. The path is recorded before the
     * camera starts, so onActivityResult and onSaveInstanceState can find it.
     */
    public void startAddressCapture() {
        imageStorage.selectImage(2);
        File imageFileTemp = imageStorage.getImageFile();
        // Starting an address capture also makes imageDirectory non-null. A later finish then
        // passes the identity null check and relies on isReadableFile to report a missing identity
        // image.
        imageDirectory = imageStorage.getDirectory();
        if (imageFileTemp != null) {
            addressImagePath = imageFileTemp.getAbsolutePath();
            if (isReady()) {
                if (((mBookingMapping) getApplication()).isCustomCameraEnabled()) {
                    Intent intent = new Intent(this, CustomCameraActivity.class);
                    Bundle bundle = new Bundle();
                    // Both the portrait and the landscape frame are ic_frame for address proof.
                    bundle.putInt(CustomCameraActivity.frameExtra, R.drawable.ic_frame);
                    bundle.putInt(CustomCameraActivity.frameLandExtra, R.drawable.ic_frame);
                    bundle.putString("imageType", "addr_proof");
                    intent.putExtra("imagePath", addressImagePath);
                    intent.putExtras(bundle);
                    // For request 2000, onActivityResult reads the picture bytes from the
                    // application's CapturedImageProvider, not from imagePath.
                    startActivityForResult(intent, 2000);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // If no app can handle ACTION_IMAGE_CAPTURE, the tap does nothing.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        // The image folder is private to the app, so the camera app can write
                        // there only through the FileProvider's URI (granted to it from API 21).
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, toFileProviderUri(imageFileTemp));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        else
                        {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, toUri(imageFileTemp));
                        }
                        // For request 200, onActivityResult decodes the file the camera app wrote
                        // at addressImagePath.
                        startActivityForResult(intent, 200);
                    }
                }
            } else {
                showMessageDialog(getString(R.string.error_msg_no_sd_card), getString(R.string.button_confirm));
            }
        }
    }

    /**
     * In typed mode this always returns true, because onDocumentFinishCaptureClicked checks the
     * text separately. In photo mode an image counts only when the camera button's tag is set and
     * is not btn_camera_on. For example, on a fresh screen the tag is null, so the result is
     * false. After a successful capture the tag is btn_camera_off, so the result is true.
     */
    public boolean isAddressInputValid() {
        if (mBookingMapping.getFailedStatusCode().equals(addressOption)) {
            return true;
        } else {
            return (addressCameraButton.getTag() != null && !addressCameraButton.getTag().equals(R.drawable.btn_camera_on));
        }
    }

    /**
     * orientation "LANDSCAPE" selects the landscape identity frame and imageType "hkid". Any other
     * value selects the portrait copy frame and "bc". The system camera branch ignores
     * orientation.
     */
    public void startHkidCapture(String orientation) {
        imageStorage.selectImage(1);
        File imageFileTemp = imageStorage.getImageFile();
        imageDirectory = imageStorage.getDirectory();

        if (imageFileTemp != null) {
            hkidImagePath = imageFileTemp.getAbsolutePath();

            if (isReady()) {
                if (((mBookingMapping) getApplication()).isCustomCameraEnabled()) {
                    Intent intent = new Intent(this, CustomCameraActivity.class);
                    // Here the custom camera branch is also guarded by resolveActivity, unlike in
                    // startAddressCapture.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        Bundle bundle = new Bundle();

                        if (orientation.equals("LANDSCAPE")) {
                            bundle.putInt(CustomCameraActivity.frameExtra, R.drawable.ic_frame);
                            bundle.putInt(CustomCameraActivity.frameLandExtra, R.drawable.ic_frame_land);
                            bundle.putString("imageType", "hkid");

                        } else {
                            bundle.putInt(CustomCameraActivity.frameExtra, R.drawable.ic_frame_copy);
                            bundle.putInt(CustomCameraActivity.frameLandExtra, R.drawable.ic_frame);
                            bundle.putString("imageType", "bc");
                        }

                        intent.putExtra("imagePath", hkidImagePath);
                        intent.putExtras(bundle);

                        // Request 1000 is read back from CapturedImageProvider. Request 100,
                        // below, is read from the file at hkidImagePath.
                        startActivityForResult(intent, 1000);
                    }
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, toFileProviderUri(imageFileTemp));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        else
                        {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, toUri(imageFileTemp));
                        }
                        startActivityForResult(intent, 100);
                    }
                }
            } else {
                showMessageDialog(getString(R.string.error_msg_no_sd_card), getString(R.string.button_confirm));
            }
        }
    }

    /**
     * Handles the identity pair (1000 and 100) and the address pair (200 and 2000). Every branch
     * ends in break, so no case falls through into the next. On RESULT_OK, custom camera bytes are
     * decoded and rotated by the application's getCaptureOrientation(), while system camera files
     * are decoded with their orientation. The result is then compressed over the working file and
     * checked against the size limit. RESULT_CANCELED does nothing, and other result codes show a
     * retry toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String errorMsg;
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bitmap = null;
                    // The identity path passes true to decodeWithOrientation and rotateBitmap,
                    // while the address path passes false.
                    if (requestCode == 100)
                    {
                        bitmap = imageProcessor.decodeWithOrientation(hkidImagePath, true);
                    }
                    else if (requestCode == 1000)
                    {
                        // The application object must implement CapturedImageProvider and also be
                        // an mBookingMapping, because both casts are applied to getApplication().
                        CapturedImageProvider imageProvider = (CapturedImageProvider) getApplication();
                        CapturedImage capturedImage = imageProvider.getCapturedImage();
                        Bitmap capturedBitmap = BitmapFactory.decodeByteArray(capturedImage.data, 0, capturedImage.data.length);
                        bitmap = imageProcessor.rotateBitmap(capturedBitmap, ((mBookingMapping) getApplication()).getCaptureOrientation(), true);
                    }

                    // If no bitmap was produced, the views, the slot and the working file are all
                    // left untouched.
                    if (bitmap != null)
                    {
                        // The compressed image overwrites the file the camera wrote, so the size
                        // limit below measures the compressed output.
                        imageProcessor.saveCompressed(bitmap, hkidImagePath);

                        File imgFile = new File(hkidImagePath);
                        // The size limit uses integer division. For example, with
                        // getBytesPerKilobyte() at 1024 and getMaxImageKilobytes() at 2048, a file of
                        // 2,098,175 bytes gives 2048 and is kept, while 2,098,176 bytes gives 2049
                        // and is deleted.
                        if (imgFile.length() / ((mBookingMapping) getApplication()).getBytesPerKilobyte() > ((mBookingMapping) getApplication()).getMaxImageKilobytes()) {
                            showMessageDialog(getString(R.string.image_oversize_message), getString(R.string.button_confirm));
                            // An oversize image is deleted from slot 1 and the buttons stay in
                            // capture mode. imageDirectory remains set, so the finish check then
                            // fails on isReadableFile instead.
                            imageStorage.deleteStoredFile(1);
                        } else {
                            // The activity has been laid out by the time a result arrives, so
                            // measured view sizes are used here. In displayCapturedImage the
                            // extras sizes are used instead.
                            Bitmap tempImage = imageProcessor.decodeSampledBitmap(hkidImagePath, hkidImageView.getMeasuredWidth(), hkidImageView.getMeasuredHeight());
                            hkidImageView.setImageBitmap(tempImage);
                            hkidCameraButton.setImageResource(R.drawable.btn_camera_off);
                            hkidMagnifyButton.setImageResource(R.drawable.btn_magnifying_glass_on);
                            hkidDeleteButton.setImageResource(R.drawable.btn_trashcan_on);
                            hkidImageView.setEnabled(false);
                            hkidCameraButton.setEnabled(false);
                            hkidMagnifyButton.setEnabled(true);
                            hkidDeleteButton.setEnabled(true);
                        }
                        // The working copy is removed whether the image was kept or rejected.
                        imageStorage.removeImage(1);
                    }
                    break;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    break;
                } else {
                    errorMsg = "Fail to take photo, please try again.";
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    break;
                }
            case 200:
            case 2000:
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bitmap = null;
                    if (requestCode == 200)
                    {
                        bitmap = imageProcessor.decodeWithOrientation(addressImagePath, false);
                    }
                    else if (requestCode == 2000)
                    {
                        CapturedImageProvider imageProvider = (CapturedImageProvider) getApplication();
                        CapturedImage capturedImage = imageProvider.getCapturedImage();
                        Bitmap capturedBitmap = BitmapFactory.decodeByteArray(capturedImage.data, 0, capturedImage.data.length);
                        bitmap = imageProcessor.rotateBitmap(capturedBitmap, ((mBookingMapping) getApplication()).getCaptureOrientation(), false);
                    }

                    if (bitmap != null)
                    {
                        imageProcessor.saveCompressed(bitmap, addressImagePath);

                        File imgFile = new File(addressImagePath);
                        // This is the same integer-division kilobyte limit as for the identity
                        // image, applied to the address file.
                        if (imgFile.length() / ((mBookingMapping) getApplication()).getBytesPerKilobyte() > ((mBookingMapping) getApplication()).getMaxImageKilobytes()) {
                            showMessageDialog(getString(R.string.image_oversize_message), getString(R.string.button_confirm));
                            imageStorage.deleteStoredFile(2);
                        } else {
                            Bitmap tempImage = imageProcessor.decodeSampledBitmap(addressImagePath, addressImageView.getMeasuredWidth(), addressImageView.getMeasuredHeight());
                            addressImageView.setImageBitmap(tempImage);
                            addressCameraButton.setImageResource(R.drawable.btn_camera_off);
                            addressMagnifyButton.setImageResource(R.drawable.btn_magnifying_glass_on);
                            addressDeleteButton.setImageResource(R.drawable.btn_trashcan_on);
                            addressImageView.setEnabled(false);
                            addressCameraButton.setEnabled(false);
                            addressMagnifyButton.setEnabled(true);
                            addressDeleteButton.setEnabled(true);
                            // Only the address slot records its state in the camera tag, because
                            // isAddressInputValid reads that tag. The identity image is checked by
                            // file readability instead.
                            addressCameraButton.setTag(R.drawable.btn_camera_off);
                        }
                        imageStorage.removeImage(2);
                    }
                    break;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    break;
                } else {
                    errorMsg = "Fail to take photo, please try again.";
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    break;
                }
            // Any other request code shows an "Action cancelled." toast.
            default:
                errorMsg = "Action cancelled.";
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * A plain file URI, used only below API 21.
     */
    private Uri toUri(File file) {
        return Uri.fromFile(file);
    }

    /**
     * The authority is the package name plus ".provider" and has to match the FileProvider
     * authority declared for the app. It uses the context field, which onCreate assigns.
     */
    private Uri toFileProviderUri(File file)
    {
        return FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", file);
    }

    /**
     * INVISIBLE, not GONE, keeps the hidden controls' space in the layout, so switching modes does
     * not move other views. true shows the photo controls and the info image and hides the text
     * field, and false does the reverse. For new and updated patient types, the info image is
     * hidden in both modes.
     */
    public void setAddressSectionVisible(Boolean allow) {
        int visibility = allow ? View.VISIBLE : View.INVISIBLE;
        this.addressImageView.setVisibility(visibility);
        this.addressMagnifyButton.setVisibility(visibility);
        this.addressDeleteButton.setVisibility(visibility);
        this.addressCameraButton.setVisibility(visibility);
        if (allow) {
            addressEditText.setVisibility(View.INVISIBLE);
            addressInfoImageView.setVisibility(View.VISIBLE);
        } else {
            addressEditText.setVisibility(View.VISIBLE);
            addressInfoImageView.setVisibility(View.INVISIBLE);

        }

        if (mBookingMapping.getNewStatusCode().equals(patientType) || mBookingMapping.getUpdatedStatusCode().equals(patientType)) {
            addressInfoImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Back leaves this screen without passing anything on. Images already kept in the slots are
     * not deleted here.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // patientInputInfo is required, because getPatientType() is called on it below without a null
        // check.
        patientInputInfo = (PatientInfo) getIntent().getSerializableExtra("patientInputInfo");

        Bundle extras = getIntent().getExtras();
        // Keys absent from the extras make getString return null, which replaces the "" field
        // defaults. For example, a missing "devicetoken" is forwarded as null.
        if(extras !=null) {
            sessionKey = extras.getString("sk");
            language = extras.getString("language");
            actionTimeLog = extras.getString("actionTimeLog");
            fromModify = extras.getBoolean("fromModify");
            hkidViewWidth = extras.getInt("hkidImgViewWidth");
            hkidViewHeight = extras.getInt("hkidImgViewHeight");
            addressViewWidth = extras.getInt("addressImgViewWidth");
            addressViewHeight = extras.getInt("addressImgViewHeight");
            referralViewWidth = extras.getInt("referalImgViewWidth");
            referralViewHeight = extras.getInt("referalImgViewHeight");
            savedAddressOption = extras.getString("rbAddress");
            addressText = extras.getString("addressText");
            allowPseudoId = extras.getBoolean("allowPsuedoID");
            cameraType = extras.getString("rbCameraType");
            qrCodeContent = extras.getString("qrCodeContent");
            deviceToken = extras.getString("devicetoken");
            enableErrorLog = extras.getString("enableMobileAppErrorLog");
            currentDatetime = extras.getLong("currentDatetime");
            getDatetimeFromServer = extras.getBoolean("getCurrentDatetimeFromServer");
            postAppActionBySpecialty = extras.getString("postAppActionBySpecialty");
            specialtyRules = extras.getString("specialtyRules");
        }
        // A capture under way when the system recreated this screen (the camera app was open)
        // still writes to the path it was given, and a started ID capture still counts.
        if (savedInstanceState != null) {
            hkidImagePath = savedInstanceState.getString("hkidImagePath");
            addressImagePath = savedInstanceState.getString("addressImagePath");
            imageDirectory = (File) savedInstanceState.getSerializable("imageFile");
        }
        // patientType must be read before any view is bound, because it decides which views exist.
        patientType = patientInputInfo.getPatientType();

        imageProcessor = new ImageProcessor(this);
        imageStorage = new ImageFileStore(1, this);

        //language

        localeManager = new LocaleHelper(getApplicationContext());
        // For example, language "CHI" sets "default". null or "ENG" sets "en". The chosen value is
        // then stored in the application so that onResume can reapply it.
        localeManager.setLanguage("CHI".equals(language) ? "default" : "en");
        ((mBookingMapping) getApplication()).setDefaultLanguage(localeManager.getLanguage());

        getSupportActionBar().setTitle(getResources().getString(R.string.document_capture_title));

        setContentView(R.layout.activity_m_booking_submit_document_capture_main);

        addressInfoImageView = (ImageView) findViewById(R.id.iv_submitAddressInformation);
        // There are three cases. New or updated patient types bind the identity views and hide the
        // info image. The open status type hides the identity section entirely. Any other type
        // leaves the identity section visible but unbound, and for such a type
        // onDocumentFinishCaptureClicked never proceeds.
        if (!mBookingMapping.getNewStatusCode().equals(patientType) && !mBookingMapping.getUpdatedStatusCode().equals(patientType)) {
            if (mBookingMapping.getOpenStatusCode().equals(patientType)) {
                RelativeLayout rl_hkidText = (RelativeLayout) findViewById(R.id.rl_hkidtext);
                rl_hkidText.setVisibility(View.GONE);
                LinearLayout ll_hkidImg = (LinearLayout) findViewById(R.id.ll_hkid);
                ll_hkidImg.setVisibility(View.GONE);
            }
        } else {
            hkidImageView = (ImageView) findViewById(R.id.iv_hkidImageView);
            hkidCameraButton = (ImageButton) findViewById(R.id.ibtn_hkidCamera);
            hkidMagnifyButton = (ImageButton) findViewById(R.id.ibtn_hkidMagnify);
            hkidDeleteButton = (ImageButton) findViewById(R.id.ibtn_hkidDelete);

            // Magnify and delete are disabled until an image exists. displayCapturedImage and
            // onActivityResult enable them.
            this.hkidMagnifyButton.setEnabled(false);
            this.hkidDeleteButton.setEnabled(false);
            addressInfoImageView.setVisibility(View.INVISIBLE);
        }

        hkidSubmitButton = (ImageButton) findViewById(R.id.ibtn_hkidSubmit);

        addressImageView = (ImageView) findViewById(R.id.iv_addressProofImageView);
        addressCameraButton = (ImageButton) findViewById(R.id.ibtn_addressProofCamera);
        addressMagnifyButton = (ImageButton) findViewById(R.id.ibtn_addressProofMagnify);
        addressDeleteButton = (ImageButton) findViewById(R.id.ibtn_addressProofDelete);
        addressEditText = (EditText) findViewById(R.id.et_address);
        // Long-click and text selection are turned off on the address field.
        addressEditText.setLongClickable(false);
        addressEditText.setTextIsSelectable(false);
        RadioGroup rg_addr = (RadioGroup) findViewById(R.id.rg_addressProof);

        this.addressMagnifyButton.setEnabled(false);
        this.addressDeleteButton.setEnabled(false);

        setAddressSectionVisible(true);

        // context must be set before any capture or permission result, because toFileProviderUri
        // and onRequestPermissionsResult use it.
        context = getApplicationContext();
        // In modify mode the identity image is redisplayed for new and updated types. The address
        // section is rebuilt from savedAddressOption: the photo code restores the image and the
        // photo option, and anything else, null included, restores the typed text and the typed
        // option.
        if (fromModify) {
            if (mBookingMapping.getNewStatusCode().equals(patientType) || mBookingMapping.getUpdatedStatusCode().equals(patientType)) {
                displayCapturedImage(hkidImageView, 1);
            }

            if (mBookingMapping.getCancelledStatusCode().equals(savedAddressOption)) {
                displayCapturedImage(addressImageView, 2);
                // The tag is set so that isAddressInputValid accepts the restored photo without a
                // new capture.
                addressCameraButton.setTag(R.drawable.btn_camera_off);
                rg_addr.check(R.id.rb_addressCapture);
                addressOption = mBookingMapping.getCancelledStatusCode();
                setAddressSectionVisible(true);
            } else {
                addressEditText.setText(addressText);
                rg_addr.check(R.id.rb_addressFill);
                addressOption = mBookingMapping.getFailedStatusCode();
                setAddressSectionVisible(false);
            }

            getSupportActionBar().setTitle(getResources().getString(R.string.verify_form_modify_document_capture_title));
        }

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }

        // Set last, so the time log counts from the end of setup.
        startTime = new Date();
    }

    /**
     * These keys mirror the ones onCreate reads back. "imageFile" holds imageDirectory.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("hkidImagePath", hkidImagePath);
        outState.putString("addressImagePath", addressImagePath);
        outState.putSerializable("imageFile", imageDirectory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_m_booking_document_capture_main, menu);
        return true;
    }

    /**
     * Validates and forwards. In typed mode, empty text stops with a dialog. Otherwise the text is
     * rendered to an image and saved at the address working path. Then the slot file paths are
     * built, and the required inputs are checked by patientType: identity plus address for new and
     * updated types, address only for the open type, and a silent stop for any other type. Only
     * when every check passes is the next screen started.
     */
    public void onDocumentFinishCaptureClicked(View v) {
        boolean proceed = true;
        String errorMsg = "";
        if (mBookingMapping.getFailedStatusCode().equals(addressOption)) {
            if (addressEditText.getText().toString().trim().length() <= 0) {
                errorMsg = getString(R.string.address_img_missing);
                proceed = false;
                showMessageDialog(errorMsg, getString(R.string.referral_alert_postive_button));
            } else {
                String typedAddress = addressEditText.getText().toString().trim();
                Bitmap bitmap = imageProcessor.createAddressImage(typedAddress);
                // The path is null when no address capture was started or restored, so a slot 2
                // file is taken for the rendered text.
                if (addressImagePath == null) {
                    imageStorage.selectImage(2);
                    File imageFileTemp = imageStorage.getImageFile();
                    addressImagePath = imageFileTemp.getAbsolutePath();
                }
                // The rendered text goes through the same saveCompressed as photos, and the
                // working copy is then removed as after a capture.
                imageProcessor.saveCompressed(bitmap, addressImagePath);
                imageStorage.removeImage(2);
            }
        }
        System.gc();

        // These locals shadow the fields of the same name. They point to the files in the store's
        // data directory, while the fields keep the working paths.
        String hkidImagePath;
        String addressImagePath;
        if (proceed) {
            Intent myIntent = new Intent(this, mBookingSubmitReferralCaptureMainActivity.class);
            hkidImagePath = imageStorage.getDataDirectory() + "/" + imageStorage.getFileName(1);
            addressImagePath = imageStorage.getDataDirectory() + "/" + imageStorage.getFileName(2);
            if (mBookingMapping.getNewStatusCode().equals(patientType) || mBookingMapping.getUpdatedStatusCode().equals(patientType)) {
                if (this.imageDirectory == null) {
                    errorMsg = getString(R.string.hkid_img_missing);
                    showMessageDialog(errorMsg, getString(R.string.referral_alert_postive_button));
                    proceed = false;
                } else {
                    // Both the identity file and the address input are required. If either is
                    // missing, the message names the identity image when its file is unreadable
                    // and the address otherwise. For example, a readable identity file with an
                    // address tag of null gives address_img_missing.
                    if (isReadableFile(hkidImagePath) && isAddressInputValid()) {
                        if(fromModify) {
                            myIntent.putExtra("fromModify", fromModify);
                        }
                        else{
                            // Only a first pass adds a time log entry. A modify pass sends the
                            // fromModify flag instead, and then no actionTimeLog extra is sent.
                            myIntent.putExtra("actionTimeLog", formatElapsed("Step 2 (Document Capture)", startTime, actionTimeLog));
                        }
                        // The views are laid out by now, so their measured sizes are passed on.
                        myIntent.putExtra("hkidImgViewWidth",  hkidImageView.getMeasuredWidth());
                        myIntent.putExtra("hkidImgViewHeight", hkidImageView.getMeasuredHeight());
                    } else {
                        proceed = false;
                        if (isReadableFile(hkidImagePath)) {
                            errorMsg = getString(R.string.address_img_missing);
                        } else {
                            errorMsg = getString(R.string.hkid_img_missing);
                        }

                        showMessageDialog(errorMsg, getString(R.string.referral_alert_postive_button));
                    }
                }
            } else {
                // The open status type has no identity section, so only the address input is
                // checked.
                if (mBookingMapping.getOpenStatusCode().equals(patientType)) {
                    if (isAddressInputValid()) {
                        if(fromModify) {
                            myIntent.putExtra("fromModify", fromModify);
                        }
                        else{
                            myIntent.putExtra("actionTimeLog", formatElapsed("Step 2 (Document Capture)", startTime, actionTimeLog));
                        }
                    } else {
                        proceed = false;
                        errorMsg = getString(R.string.address_img_missing);
                        showMessageDialog(errorMsg, getString(R.string.referral_alert_postive_button));
                    }
                } else {
                    // Other patient types stop here without any message.
                    proceed = false;
                }
            }
            // The keys are spelled exactly as onCreate reads them, "referalImgViewWidth" and
            // "allowPsuedoID" included, so the values keep the same keys from screen to screen.
            if (proceed) {
                myIntent.putExtra("patientInputInfo", patientInputInfo);
                myIntent.putExtra("sk", sessionKey);
                myIntent.putExtra("language", language);

                myIntent.putExtra("rbAddress", addressOption);
                myIntent.putExtra("addressImgViewWidth", addressImageView.getMeasuredWidth());
                myIntent.putExtra("addressImgViewHeight", addressImageView.getMeasuredHeight());
                myIntent.putExtra("referalImgViewWidth", referralViewWidth);
                myIntent.putExtra("referalImgViewHeight", referralViewHeight);
                // The trimmed text is sent even in photo mode, where it may be empty.
                myIntent.putExtra("addressText", addressEditText.getText().toString().trim());
                myIntent.putExtra("allowPsuedoID", allowPseudoId);
                myIntent.putExtra("rbCameraType", cameraType);
                myIntent.putExtra("qrCodeContent", qrCodeContent);
                myIntent.putExtra("devicetoken", deviceToken);
                myIntent.putExtra("enableMobileAppErrorLog", enableErrorLog);
                myIntent.putExtra("currentDatetime", currentDatetime);
                myIntent.putExtra("getCurrentDatetimeFromServer", getDatetimeFromServer);
                myIntent.putExtra("postAppActionBySpecialty", postAppActionBySpecialty);
                myIntent.putExtra("specialtyRules", specialtyRules);

                openNextScreen(myIntent);
            }
        }

    }

    /**
     * Starts the step after this one with the extras gathered above.
     */
    protected void openNextScreen(Intent intent) {
        startActivity(intent);
    }

    /**
     * Both the CAMERA and WRITE_EXTERNAL_STORAGE permissions are needed. If either is missing,
     * checkCameraPermission("") is called instead of opening the dialog. In the dialog, "HKID"
     * maps to startHkidCapture("LANDSCAPE") and "BC" to "PORTRAIT".
     */
    public void onHkidCaptureClicked(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            final CharSequence[] items = {getString(R.string.document_submit_by_hkid), getString(R.string.document_submit_by_bc)};

            final Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.mBookingDialogStyle);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setCustomTitle(getTextView(
                    getString(R.string.document_submit_method_text),
                    this));
            // submitMethod is reset on every opening, so it always agrees with item 0 being
            // preselected, whatever was chosen last time.
            submitMethod = "HKID";
            builder.setSingleChoiceItems(items, 0,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            submitMethod = "HKID";
                            break;
                        case 1:
                            submitMethod = "BC";
                            break;
                    }

                }
            });

            // Here the negative button starts the capture, and the positive button only closes the
            // dialog.
            builder.setNegativeButton(R.string.attend_ha_dialog_yes_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (submitMethod.equals("HKID")) {
                        startHkidCapture("LANDSCAPE");
                    }else if (submitMethod.equals("BC")){
                        startHkidCapture("PORTRAIT");
                    }
                }
            });

            builder.setPositiveButton(R.string.attend_ha_dialog_no_btn, null);
            AlertDialog dialog = builder.create();
            dialog.show();

            // getButton returns the buttons only after show(), so they are restyled after the
            // dialog is shown.
            final Button negBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            negBtn.setAllCaps(false);
            final Button posBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            posBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            posBtn.setAllCaps(false);
        } else {
            checkCameraPermission("");
        }
    }


    /**
     * Uses the same two-permission check as identity capture, but starts the address capture
     * directly without a dialog.
     */
    public void onAddrProofCaptureClicked(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startAddressCapture();
        } else {
            checkCameraPermission("");
        }
    }

    /**
     * The slot is selected first so that getFileName(1) and getDataDirectory refer to slot 1. The
     * stored file path and the slot's four views are handed to confirmDeleteImage.
     */
    public void onHkidDeleteClicked(View v) {
        imageStorage.selectImage(1);
        confirmDeleteImage(1, imageStorage.getDataDirectory() + "/" + imageStorage.getFileName(1), hkidImageView, hkidCameraButton, hkidMagnifyButton, hkidDeleteButton);
    }

    public void onAddrDeleteClicked(View v) {
        imageStorage.selectImage(2);
        confirmDeleteImage(2, imageStorage.getDataDirectory() + "/" + imageStorage.getFileName(2), addressImageView, addressCameraButton, addressMagnifyButton, addressDeleteButton);
    }

    /**
     * The image is copied to the working path, decoded, and the copy removed again. The magnify
     * button stays unclickable until the dialog is closed (its close button or back), which
     * blocks a second preview.
     */
    public void onHkidPreviewClicked(View v) {
        if (hkidImagePath != null && hkidImagePath != "") {
            imageStorage.copyImageTo(1, hkidImagePath);
            hkidMagnifyButton.setClickable(false);

            final Dialog dialog = new Dialog(this);
            // It must be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.activity_m_booking_dialog_layout);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window dialogWindow = dialog.getWindow();
            layoutParams.copyFrom(dialogWindow.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(layoutParams);

            TextView imageDescriptionTextView = (TextView) dialog.findViewById(R.id.tv_imageDescription);
            imageDescriptionTextView.setText(R.string.verify_form_d_hkid);

            mBookingTouchImageView imageView = (mBookingTouchImageView) dialog.findViewById(R.id.iv_dialogEnlargeImage);
            // The preview is decoded at the screen size rather than the thumbnail size, so it can
            // be zoomed in the touch image view.
            final Bitmap previewBitmap = imageProcessor.decodeSampledBitmap(hkidImagePath, getScreenWidth(),
                    getScreenHeight());
            imageView.setImageBitmap(previewBitmap);
            imageStorage.removeImage(1);

            ImageButton dismissImageButton = (ImageButton) dialog.findViewById(R.id.ibtn_close);
            dismissImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the close button recycles the preview bitmap. Cancelling the dialog
                    // only makes the magnify button clickable again.
                    hkidMagnifyButton.setClickable(true);
                    dialog.dismiss();
                    if (previewBitmap != null) {
                        previewBitmap.recycle();
                    }
                    System.gc();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    hkidMagnifyButton.setClickable(true);
                }
            });
            dialog.show();
        }
    }

    /**
     * Same as onHkidPreviewClicked, but for slot 2, addressImagePath and the address description.
     */
    public void onAddressProofPreviewClicked(View v) {
        if (addressImagePath != null && addressImagePath != "") {
            imageStorage.copyImageTo(2, addressImagePath);
            addressMagnifyButton.setClickable(false);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.activity_m_booking_dialog_layout);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window dialogWindow = dialog.getWindow();
            layoutParams.copyFrom(dialogWindow.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(layoutParams);

            TextView imageDescriptionTextView = (TextView) dialog.findViewById(R.id.tv_imageDescription);
            imageDescriptionTextView.setText(R.string.verify_form_d_address);

            mBookingTouchImageView imageView = (mBookingTouchImageView) dialog.findViewById(R.id.iv_dialogEnlargeImage);
            final Bitmap previewBitmap = imageProcessor.decodeSampledBitmap(addressImagePath, getScreenWidth(),
                    getScreenHeight());
            imageView.setImageBitmap(previewBitmap);
            imageStorage.removeImage(2);

            ImageButton dismissImageButton = (ImageButton) dialog.findViewById(R.id.ibtn_close);
            dismissImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addressMagnifyButton.setClickable(true);
                    dialog.dismiss();
                    if (previewBitmap != null) {
                        previewBitmap.recycle();
                    }
                    System.gc();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    addressMagnifyButton.setClickable(true);
                }
            });
            dialog.show();
        }
    }

    /**
     * Every menu item, including the home button, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();

        return true;
    }

    /**
     * A touch that reaches the activity hides the keyboard only while typed mode is active and the
     * keyboard is accepting text. It always returns true, so the event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mBookingMapping.getFailedStatusCode().equals(addressOption) && inputManager.isAcceptingText()) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return true;
    }

    /**
     * For the photo option, the keyboard check runs before addressOption is updated, so it still
     * reflects the previous mode. For example, switching from typed to photo mode with the
     * keyboard open hides it. addressOption is updated even when the button is not checked.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (view.getId()) {
            case R.id.rb_addressCapture:
                if (checked) {
                    if (mBookingMapping.getFailedStatusCode().equals(addressOption) && inputManager.isAcceptingText()) {
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }
                setAddressSectionVisible(true);
                addressOption = mBookingMapping.getCancelledStatusCode();
                break;
            case R.id.rb_addressFill:
                if (checked) {
                    setAddressSectionVisible(false);
                }
                addressOption = mBookingMapping.getFailedStatusCode();
                break;
        }
    }

    /**
     * Reapplies the language stored in the application every time the screen resumes, for example
     * when returning from the camera.
     */
    @Override
    public void onResume() {
        super.onResume();

        localeManager = new LocaleHelper(getApplicationContext());
        localeManager.setLanguage(((mBookingMapping) getApplication()).getDefaultLanguage());
        ((mBookingMapping) getApplication()).setDefaultLanguage(localeManager.getLanguage());
    }

    /**
     * Builds the identity dialog's title view. The 40 padding is in pixels, while the 20 text size
     * is in dip.
     */
    private TextView getTextView(String defaultText, Context context) {

        TextView titleTextView = new TextView(context);
        titleTextView.setText(defaultText);
        titleTextView.setPadding(40, 40, 40, 40);
        titleTextView.setTextColor(Color.BLACK);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        return titleTextView;
    }

    /**
     * Only request code 0 is handled, and only the first grant result is looked at. An empty
     * result array, as when the request is interrupted, does nothing. A denial where
     * shouldShowRequestPermissionRationale returns false opens the app's settings page. That page
     * is started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String log = "====Debug";
        switch (requestCode) {
            case 0:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                            logEvent("e", log, "Default flow");
                        } else {
                            logEvent("e", log, "checked never ask again");
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            context.startActivity(intent);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the example-image dialog sized from the display metrics. For example, a 1080 by 1920
     * pixel display gives 864 by 1440. The transparent window background leaves only the rounded
     * layout's own drawing visible.
     */
    public void onSubmitDocumentCaptureInformationClicked(View view) {
        final Dialog dialog = new Dialog(mBookingSubmitDocumentCaptureMainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.activity_m_booking_dialog_rounded_layout);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window dialogWindow = dialog.getWindow();
        layoutParams.copyFrom(dialogWindow.getAttributes());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;


        layoutParams.width = (int)(screenWidth * 0.8F);
        layoutParams.height = (int)(screenHeight * 0.75F);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.setAttributes(layoutParams);

        TextView imageDescriptionTextView = (TextView) dialog.findViewById(R.id.tv_imageDescription);
        imageDescriptionTextView.setText(R.string.service_guide_title_user_manual_image_example);

        mBookingTouchImageView imageView = (mBookingTouchImageView) dialog.findViewById(R.id.iv_dialogEnlargeImage);
        imageView.setImageResource(R.drawable.img_image_example);

        ImageButton dismissNoticeImageButton = (ImageButton) dialog.findViewById(R.id.ibtn_close);
        dismissNoticeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
