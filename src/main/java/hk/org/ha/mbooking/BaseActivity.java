/*
 * Gives every screen of the app a shared base: a locale-wrapped context, screen size, a crash
 * handler, network checks, standard dialogs, photo-cache cleanup and error-log upload.
 * attachBaseContext runs first and may swap in a context carrying the stored language. onCreate
 * then records the display size and installs a CrashHandler bound to this activity. The exit and
 * permission dialogs both leave the app at mBookingMainActivity with CLEAR_TOP, and exiting also
 * deletes cached photos through clearCache. The static version helpers pad each dotted part to a
 * fixed width, so plain string comparison orders version numbers.
 */
package hk.org.ha.mbooking;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import hk.org.ha.mbooking.utility.common.DebugLogActivity;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.ImageFileStore;
import hk.org.ha.mbooking.utility.LocaleContextWrapper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.File;
import java.text.SimpleDateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the base activity. It contains common methods shared by the screens.
 * 
 *
 */
public abstract class BaseActivity extends AppCompatActivity{

    /**
     * Splits on the delimiter taken literally, so "." is not a regex wildcard, then right-aligns
     * each part in a field of the given width using spaces. For example, ("1.10.2", ".", 4) gives
     * "   1  10   2". A part wider than digits is kept whole, and split drops trailing empty
     * parts.
     */
    public static String padParts(String original, String delimiter, int digits) {
        String[] parts = Pattern.compile(delimiter, Pattern.LITERAL).split(original);
        StringBuilder builder = new StringBuilder();
        for (String s : parts) {
            builder.append(String.format("%" + digits + "s", s));
        }
        return builder.toString();
    }	

    /**
     * True when original sorts before or equal to others after padding. For example, "1.9" pads to
     * "   1   9" and "1.10" pads to "   1  10". At the seventh character a space sorts before '1',
     * so "1.9" is at most "1.10". "1.0" is a prefix of "1.0.0" once padded, so it also counts as
     * at most.
     */
    public static boolean isVersionAtMost(String original, String others) {
        return padVersion(original).compareTo(padVersion(others)) < 0 || padVersion(original).equals(padVersion(others));
    }

    public static String padVersion(String original) {
        return padParts(original, ".", 4);
    }
    
    /**
     * The field is static, so every instance of every subclass shares one clinic-list bundle, and it
     * outlives activity recreation within the process.
     */
    private static Bundle clinicLists = null;
	/**
	 * Created in the constructor, before any context exists; logEvent writes through it.
	 */
	private DebugLogActivity logger;
	/**
	 * Both dimensions are zero until onCreate fills them from the default display, in pixels.
	 */
	private int screenWidth;
	private int screenHeight;
	private ProgressDialog progressDialog;
	/**
	 * Set in onCreate; true when the release string starts with "5.".
	 */
	private boolean isLollipop;
	
	public BaseActivity(){
		logger = new DebugLogActivity();
	}

	@Override
	protected void attachBaseContext(Context base) {
        // Only API levels above N get the locale override. A Locale built from an empty tag has an
        // empty toString, so with no stored "Language" the context passes on unwrapped.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            SharedPreferences sharedPreferences = base.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
            String chooseLanguage = sharedPreferences.getString("Language", "");
            Locale locale = new Locale(chooseLanguage);
            if (!"".equals(locale.toString())){
            	base = LocaleContextWrapper.wrapWithLocale(base, locale);
            }
        }
        // super must receive the possibly wrapped context, so that resources loaded afterwards
        // resolve in the chosen locale.
        super.attachBaseContext(base);
	}

	public int getScreenWidth(){
		return screenWidth;
	}
	public int getScreenHeight(){
		return screenHeight;
	}
	
	/**
	 * A null active network means no connection, so the method returns false. A network that is
	 * still connecting counts as available.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(this.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Returns "WiFi", a mobile generation label, or "No network" for no network and for any other
	 * network type. sendErrorLog puts this value into the model field.
	 */
	public String getNetworkType(){
		String type = "";
		ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			type = "WiFi";
		}else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
			type = getMobileNetworkGeneration(getApplicationContext());
		}else {
			type = "No network";
		}
		return type;
	}

	/**
	 * Maps the telephony network type to "2G", "3G" or "4G". LTE is the only type mapped to 4G,
	 * and every type not listed returns "Unknown".
	 */
	public String getMobileNetworkGeneration(Context context) {
	    TelephonyManager telephonyManager = ((TelephonyManager) context
	            .getSystemService(context.TELEPHONY_SERVICE));
	    switch (telephonyManager.getNetworkType()) {
	        case TelephonyManager.NETWORK_TYPE_1xRTT:
	        case TelephonyManager.NETWORK_TYPE_CDMA:
	        case TelephonyManager.NETWORK_TYPE_EDGE:
	        case TelephonyManager.NETWORK_TYPE_GPRS:
	        case TelephonyManager.NETWORK_TYPE_IDEN:
	            return "2G";
	        case TelephonyManager.NETWORK_TYPE_EVDO_A:
	        case TelephonyManager.NETWORK_TYPE_EVDO_0:
	        case TelephonyManager.NETWORK_TYPE_EVDO_B:
	        case TelephonyManager.NETWORK_TYPE_EHRPD:
	        case TelephonyManager.NETWORK_TYPE_HSDPA:
	        case TelephonyManager.NETWORK_TYPE_HSPA:
	        case TelephonyManager.NETWORK_TYPE_HSPAP:
	        case TelephonyManager.NETWORK_TYPE_HSUPA:
	        case TelephonyManager.NETWORK_TYPE_UMTS:
	            return "3G";
	        case TelephonyManager.NETWORK_TYPE_LTE:
	            return "4G";
	        default:
	            return "Unknown";
	    }
	}	

	/**
	 * Appends "event:seconds; " to the previous tracker string, so repeated calls build one
	 * running log. The elapsed milliseconds are divided by 1000 and rounded to two decimals with
	 * US symbols, so the '.' separator parses back in Double.valueOf. For example, 1234 ms gives
	 * "1.23" and then "Load:1.23s; ". 2000 ms gives "2", which becomes 2.0 and prints as "2.0".
	 */
	public String formatElapsed(String eventName, Date startTime, String oldTracker){
		StringBuilder logTracker = new StringBuilder();
		double diff = new Date().getTime() - startTime.getTime();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		DecimalFormat df = new DecimalFormat("#.##", dfs);
		Double diffInSecond = Double.valueOf(df.format(diff / 1000));
		if (!"".equals(oldTracker)){
			logTracker.append(oldTracker);
		}else{
			logTracker.append("");
		}
		logTracker.append(eventName);
		logTracker.append(":");
		logTracker.append(String.valueOf(diffInSecond));
		logTracker.append("s; ");
		return logTracker.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dmetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dmetrics);
        screenHeight = dmetrics.heightPixels;
        screenWidth = dmetrics.widthPixels;
        // Compares the release string, not the SDK level.
        isLollipop = Build.VERSION.RELEASE.startsWith("5.");
        // Every BaseActivity created replaces the process-wide default handler, so crashes are
        // reported through the most recently created activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this)); // for crash handler
        }
	
	/**
	 * The change-locale item is passed to the superclass. Every other item, including home, opens
	 * the exit dialog and is consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.item_change_locale:
			return super.onOptionsItemSelected(item);
		default:
			showExitDialog();
			return true;
		}
	}

    /**
     * headerType 2 selects the enquiry colour, 3 the service colour, and anything else the submit
     * colour. The colour goes through a hex string and back. An alpha below 0x10 yields fewer than
     * eight hex digits, which parseColor rejects.
     */
    @SuppressWarnings("deprecation")
	public void setActionBarColor(ActionBar actionBar, int headerType) {
    	String htmlString = "";
    	switch (headerType){
    	case 2:
    		htmlString = "#"+Integer.toHexString(getResources().getColor(R.color.actionbar_enquiry));
    		break;
    	case 3:
    		htmlString = "#"+Integer.toHexString(getResources().getColor(R.color.actionbar_service));
    		break;
    	default:
    		htmlString = "#"+Integer.toHexString(getResources().getColor(R.color.actionbar_submit));
    	}

    	actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(htmlString)));
    }
    
	/**
	 * Only one dialog is tracked. A showing dialog is dismissed first; a non-showing one is simply
	 * replaced. The themed wrapper applies mBookingDialogStyle.
	 */
	public void showProgress(String message){
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				dismissProgress();
		}

		progressDialog = ProgressDialog.show(new ContextThemeWrapper(this, R.style.mBookingDialogStyle), null, message);
	}

	/**
	 * Nulling the field makes a second call do nothing and lets showProgress start fresh.
	 */
	public void dismissProgress(){
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }		
	}

    /**
     * The "yes" label sits on the negative button and "no" on the positive one. Only "yes" acts;
     * "no" just lets the dialog close.
     */
    public void showExitDialog() {
    	final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setMessage(getString(R.string.exit_submit_msg));

		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.exit_app_yes_btn), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
			    // Finishes this screen and deletes the cached photos before returning to the main
			    // activity. CLEAR_TOP removes the screens stacked above it.
			    finish();
			    clearCache();
                Intent intent = new Intent(getApplicationContext(), mBookingMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        });

		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.exit_app_no_btn), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});



        // Styling is applied in the show listener because the buttons and the message view only
        // exist once the dialog is shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
        });

		alert.show();
    }

    /**
     * Messages are logged only while the application reports event logging enabled. The application
     * object must be an mBookingMapping.
     */
    public void logEvent(String loggingTag, String logMsg, String stackTrace){
		mBookingMapping appContextObj = (mBookingMapping) this.getApplication();

        if (appContextObj.isEventLoggingEnabled()){
        	logger.logMessage(loggingTag, logMsg, stackTrace);
		}
    }

	public void setClinicLists(Bundle lists){
		clinicLists = lists;
	}
	
	public Bundle getClinicLists(){
		return clinicLists;
	}

    /**
     * Requests camera and external-storage permission with request code 50. On a first ask it
     * requests directly. On later asks with no rationale pending it shows an explanation dialog
     * instead, because the system may no longer show the prompt.
     */
    public void checkCameraPermission(final String screenName){
        String[] requestPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        SharedPreferences mPref = this.getSharedPreferences("BOOKHA_ACCESS", Context.MODE_PRIVATE);
        // The flag defaults to true and is set to false just before the first request.
        boolean firstTimeForCameraStorage = mPref.getBoolean("firstTimeForCameraStorage", true);

        // Only the "MAINPAGE" screen offers a link to the settings; other screens get a single
        // button that returns to the main activity.
        final boolean promptToMainMenu = ("MAINPAGE".equals(screenName)?true:false);

        // Rationale is false for both permissions before the first request and also after the user
        // has blocked them. The stored flag tells these two cases apart.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // A later attempt with no rationale pending means requesting again may not reach the
            // user, so the dialog explains instead.
            if (firstTimeForCameraStorage == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                TextView title = new TextView(this);
                title.setText(getString(R.string.permission_camera_question));
                title.setTextColor(Color.BLACK);
                title.setPadding(10, 20, 10, 20);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                title.setTypeface(null, Typeface.BOLD);
                title.setGravity(Gravity.CENTER);
                builder.setCustomTitle(title);

                final AlertDialog alert = builder.create();

                alert.setMessage(getString(R.string.permission_camera_explaination));
                if (promptToMainMenu) {
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.permission_camera_button_no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The intent is built before finish; startActivity still works
                                    // after finish, which only marks this screen as finishing.
                                    Intent intent = new Intent(getApplicationContext(), mBookingMainActivity.class);
                                    finish();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }

                            });

                    alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.permission_camera_button_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens this app's details page in the system settings, where
                                    // the permissions can be granted by hand.
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                    // NEW_TASK is required because the start goes through the
                                    // application context rather than an activity. NO_HISTORY and
                                    // EXCLUDE_FROM_RECENTS keep the settings screen out of the
                                    // back stack and the recents list.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    getApplicationContext().startActivity(intent);
                                }
                            });
                }else {
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getApplicationContext(), mBookingMainActivity.class);
                                    finish();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                }

                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (promptToMainMenu){
                            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                        }else{
                            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        }
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                        TextView textView = (TextView) alert.findViewById(android.R.id.message);
                        textView.setTextSize(14); // set size
                        textView.setGravity(Gravity.CENTER); // set position
                        textView.setPadding(5, 5, 5, 5); // set padding
                    }
                });
                alert.show();
            }else{
                // commit writes the flag synchronously, so it is saved before the permission
                // request takes over the screen.
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean("firstTimeForCameraStorage", false);
                editor.commit();
                ActivityCompat.requestPermissions(this, requestPermissions, 50);
            }
        }else{
            // A pending rationale means the system will still show its prompt, so the app requests
            // directly. The result arrives with request code 50.
            ActivityCompat.requestPermissions(this, requestPermissions, 50);
        }
    }

	//clear files in the local storage
	public void clearCache() {
		// The store is built with id 1 and is used only for path lookups. For each id from 1 to 6
		// it deletes both the image-path file and the same-named file in the data directory. A
		// missing file makes delete return false, so the method continues.
		ImageFileStore imageFileStore = new ImageFileStore(1, getApplicationContext());
		int photoIds[] = { 1, 2, 3, 4, 5, 6 };
		for (int i = 0; i < photoIds.length; i++) {
			File cacheImage = new File(imageFileStore.getImagePath(photoIds[i]));
			cacheImage.delete();
		}

		for (int i = 0; i < photoIds.length; i++) {
			File cacheImage = new File(imageFileStore.getDataDirectory() + "/" + imageFileStore.getFileName(photoIds[i]));
			cacheImage.delete();
		}
	}

    /**
     * Reports whether the package manager knows the package. A NameNotFoundException means it is
     * not installed.
     */
    public boolean isPackageInstalled(String packageName) {
	    PackageManager pm = getApplicationContext().getPackageManager();
	    try {
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        return true;
	     } catch (PackageManager.NameNotFoundException e) {
	        return false;
	     }
	}

    public void showMessageDialog(String msg, String button) {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setMessage(msg);
		// Not cancelable, so only the button closes the dialog. The button's empty listener just
		// dismisses it.
		alert.setCancelable(false);

        alert.setButton(AlertDialog.BUTTON_POSITIVE, button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
				TextView textView = (TextView) alert.findViewById(android.R.id.message);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
		});

		alert.show();
	}

	/**
	 * Non-cancelable upgrade prompt with one button. The store opens while the dialog is
	 * dismissed, so the user can return to the app.
	 */
	public void showUpgradeDialog() {

		final String appPackageName = this.getPackageName();

		final AlertDialog dialogRef = new AlertDialog.Builder(this).create();
		dialogRef.setMessage(getString(R.string.app_version_upgrade_prefix)+getString(R.string.app_name)+getString(R.string.app_version_upgrade_suffix));
		dialogRef.setCancelable(false);
		dialogRef.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.maintenance_app_yes_btn), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Tries the market scheme first. If no activity handles it, it falls back to
					// the store's web page for the same package id.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+ appPackageName));
					startActivity(intent);
				}
			}

		});

		dialogRef.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
                dialogRef.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				dialogRef.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
				TextView textView = (TextView) dialogRef.findViewById(android.R.id.message);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
		});
		dialogRef.show();
	}

	public void setActionBarTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	/**
	 * Sends one ERROR_LOG entry with the given session key. The reply is not read.
	 */
	public void sendErrorLog(String errorAction, String key, String errorDetails) {
		mBookingMapping app = (mBookingMapping) getApplication();
		JSONObject json = new JSONObject();
		try {
			// The id is the device's Settings.Secure ANDROID_ID.
			json.put("deviceid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			json.put("key", key);
			json.put("version", app.getVersionName());
			json.put("language", app.getDefaultLanguage());
			// Formatted as "MANUFACTURER [model] - release - network type", with the manufacturer
			// in upper case.
			json.put("model", Build.MANUFACTURER.toUpperCase() + " ["+ Build.MODEL + "] - " + Build.VERSION.RELEASE + " - " + getNetworkType());
			json.put("erroraction", errorAction);
			json.put("errordetails", errorDetails);
			// Local time in the device's default time zone, to the millisecond.
			json.put("errordtm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		} catch (JSONException e) {
			logEvent("e", "====JSON Exception === ", e.getMessage());
			// A JSON failure aborts without sending; it is only logged.
			return;
		}
		// With no network, nothing is sent and nothing is logged.
		if (isNetworkAvailable()) {
			HttpsRequester http = new HttpsRequester(getApplicationContext(), "S", "ERROR_LOG");
			HttpsURLConnection conn = http.openConnectionByPath(app.getSessionTimeoutMillis(), json.toString());
			try {
				// A non-200 code is logged with its status message. An exception while reading the
				// response is caught and logged, so it never reaches the caller.
				if (conn.getResponseCode() != 200) {
					logEvent("e", "===ERROR===", conn.getResponseCode() + " - " + conn.getResponseMessage());
				}
			} catch (Exception e) {
				logEvent("e", "====Exception ===== ", e.getMessage());
			}
		}
	}

	public void requestCalendarPermission() {
		// Read and write calendar permissions are requested together under code 60, separate from
		// the camera request's 50.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 60);
	}

	/**
	 * True when external storage is mounted; the capture screens ask for it before taking a picture.
	 */
	public boolean isReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False when the file is missing or the process cannot read it.
	 */
	public boolean isReadableFile(String path) {
		File file = new File(path);
		return file.exists() && file.canRead();
	}

	/**
	 * Asks first. Yes deletes the stored copy, clears the view and turns the camera button back
	 * on, with magnify and delete off.
	 */
	public void confirmDeleteImage(final int imageId, final String storedPath, final ImageView imageView, final ImageButton cameraButton, final ImageButton magnifyButton, final ImageButton deleteButton) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(getString(R.string.referral_delete_image_msg));
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.referral_delete_yes_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				// Removes both the file at storedPath and the store's own entry for this image id.
				new File(storedPath).delete();
				new ImageFileStore(imageId, getApplicationContext()).removeImage(imageId);
				imageView.setImageDrawable(null);
				imageView.setEnabled(true);
				cameraButton.setImageResource(R.drawable.btn_camera_on);
				// The tag holds the drawable id, so other code can read the button's state back
				// from the view.
				cameraButton.setTag(R.drawable.btn_camera_on);
				cameraButton.setEnabled(true);
				magnifyButton.setImageResource(R.drawable.btn_magnifying_glass_off);
				magnifyButton.setEnabled(false);
				deleteButton.setImageResource(R.drawable.btn_trashcan_off);
				deleteButton.setEnabled(false);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.referral_delete_no_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) { }
		});
		dialog.show();
	}
}
