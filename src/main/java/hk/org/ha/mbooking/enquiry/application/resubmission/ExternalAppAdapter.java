package hk.org.ha.mbooking.enquiry.application.resubmission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryResultMainActivity;
import hk.org.ha.mbooking.mBookingMainActivity;
import hk.org.ha.mbooking.submission.mBookingSubmitFinishMainActivity;
import hk.org.ha.mbooking.submission.mBookingSurveyActivity;
import hk.org.ha.mbooking.utility.BookingDetails;
import hk.org.ha.mbooking.utility.common.ExternalAppDialog;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.ImageProcessor;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the class provides to handle the external app list view in the external app dialog
 * 
 */
public class ExternalAppAdapter extends BaseAdapter
{
	/**
	 * Must be an Activity: the click handlers and sendErrorLog cast it to Activity to finish it,
	 * start screens and reach the application object.
	 */
	private Context context;
	private LayoutInflater inflater= null;
	private ArrayList<Object> items;
	private String language;
	private ExternalAppDialog dialog;
	/**
	 * Overwritten by the constructor. The handlers act on "MAIN", "FINISH_ONLY" and "CLOSE_ONLY";
	 * any other value only dismisses the dialog.
	 */
	private String exitAction = "FINISH_ONLY";
	private String apiKey = "";
	private String errorDetails = "";
	/**
	 * Set in the download handler just before sendErrorLog and appended to the "model" field.
	 * Until then it is null, which string concatenation renders as "null".
	 */
	private String bookingRef;

	
	/**
	* constructor for external app adapter
	*
	* @param  dialog  (the dialog showing the list)
	* @param  context  (the calling activity)
	* @param  items  (external app info)
	* @param  language  (e.g. eng, chi)
	* @param  action (the exit action)
	* @param  key (api key)
	* @param  msg (error msg. details)
	*/
	public ExternalAppAdapter(ExternalAppDialog dialog, Context context, ArrayList<Object> items, String language, String action, String key, String msg)
	{
		this.dialog = dialog;
		this.items = items;
		this.language = language;
		this.context = context;
		this.exitAction = action;
		this.apiKey = key;
		this.errorDetails = msg;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Support multiple view
	 */
	@Override
	public int getItemViewType(int position)
	{
		// There is only one view type, so getView always takes case 0.
		return 0;
	}

	/**
	 * To get the adapter data count
	 */
	@Override
	public int getCount()
    {
		return items.size();
	}

	/**
	 * To get adapter data by position
	 */
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	/**
	 * To get adapter data item id
	 */
	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids change whenever the list changes.
		return position;
	}

	/**
	* api post error log function (API name: ERROR_LOG)
	*
	* @param  errorMsg  (error msg. details)
	* @param  errAction  (error msg. action)
	*/
	private void sendErrorLog(String errorMsg, String errAction)
    {
		// Posts an ERROR_LOG request and reads the reply. A JSON or package lookup failure still
		// sends whatever fields were already put. Every exception while reading is swallowed, so
		// the caller never learns the outcome.
		HttpsRequester errorLogRequest;

		JSONObject parameters = new JSONObject();

		try {
			
			parameters.put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)); //the id of the user's device
			parameters.put("key", apiKey); //the api key of the mBooking mobile app
			parameters.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName); //the version of the mBooking mobile app
			parameters.put("language", ((mBookingMapping) ((Activity) context).getApplication()).getDefaultLanguage()); //the language setting
			// Built from manufacturer, model, release and booking ref, e.g. "SAMSUNG [SM-G960F] -
			// 10 - " followed by the ref.
			parameters.put("model", android.os.Build.MANUFACTURER.toUpperCase() + " [" + android.os.Build.MODEL + "] - " + android.os.Build.VERSION.RELEASE + " - " + bookingRef); //the user's device model and OS version
			parameters.put("erroraction", errAction); //the error action
			parameters.put("errordetails", errorMsg); //the error message details
			// Millisecond precision, in the device's default time zone and locale.
			parameters.put("errordtm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())); //the error datetime

		} catch (JSONException jsonExc) { //check if there is an exception in creating JSON

		} catch (PackageManager.NameNotFoundException e) {
		
			e.printStackTrace();
		}
		
		String param = parameters.toString();
		
		errorLogRequest = new HttpsRequester(context.getApplicationContext(), "S", "ERROR_LOG");
		
		HttpsURLConnection conn = errorLogRequest.openConnection(((mBookingMapping) ((Activity) context).getApplication()).getSessionTimeoutMillis(), param);
		
		try {
			
			switch (conn.getResponseCode())
			{
				case HttpsURLConnection.HTTP_OK:
					
					InputStream in = conn.getInputStream();
		            
		            if (in != null)
		            {
		            	String inputString = errorLogRequest.readStream(in);
		            	
		            	JSONObject resultObj = new JSONObject(inputString);
		            	
		            	// The reply must be JSON with a boolean "success", or the catch below
		            	// absorbs it. The value itself is not used.
		            	boolean isSuccess = resultObj.getBoolean("success");
		            }
					
				 	break;
				
				default:
					
					// A non-200 code is only read; nothing is retried.
					int resCode = conn.getResponseCode();

			}
		} catch (Exception e) {
		
		}
	}
	
	/**
	 * To get the external app list item view
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		int viewType=getItemViewType(position);
		
		// Built once per row so both button handlers can reuse it to return to the main screen.
		final Intent intent = new Intent(context, mBookingMainActivity.class);
		
		// Rows are recycled. Every field below is set again each time, so a reused row never keeps
		// old content.
		if (convertView == null)
        {
				convertView = inflater.inflate(R.layout.activity_m_booking_custom_external_app_list_view_item_layout, null);
		}
		
		switch (viewType)
		{
			/***** manage the layout view for the external app item (icon, title, content) *****/
			case 0:
				
				String iconImageStr = "";
				int appIconPixel = 0;
				Bitmap appIcon;
				BookingDetails info;

				ImageProcessor imgProcessor = new ImageProcessor(context);
				
				info = (BookingDetails) getItem(position);
				
				ImageView appIconView = (ImageView) convertView.findViewById(R.id.iv_external_app_icon);
				
				String imageName="";
				int resourceId=0;
				String packageName = "";
				
				// A blank value selects the bundled drawable "ic_" plus the lowercased
				// getAppCode, e.g. "ABC" gives "ic_abc". Otherwise the value is decoded as
				// Base64 image data.
				if ("".equals(info.getIconImageCode().trim())) //no image string, use the bundled drawable
				{
					imageName = "ic_" + info.getAppCode().toLowerCase();
					packageName = context.getPackageName();
					resourceId = context.getResources().getIdentifier(imageName, "drawable", packageName);
					appIcon = BitmapFactory.decodeResource(context.getResources(), resourceId);
					
				} else { //decode and scale the given image
					
					iconImageStr = info.getIconImageCode();
					
					Bitmap rawAppIcon = imgProcessor.decodeBase64(iconImageStr);
					
					// Square side of 250 times the density scale, e.g. scale 2.0 gives 500 x 500
					// px.
					appIconPixel = (int)(((mBookingMapping) context.getApplicationContext()).getDensityScale() * 250.0);
					appIcon = Bitmap.createScaledBitmap(rawAppIcon, appIconPixel, appIconPixel, true);
				}

				appIconView.setImageBitmap(appIcon);
				
				((TextView) convertView.findViewById(R.id.tv_external_app_title)).setText("CHI".equals(language) ? info.getChiAppName():info.getEngAppName());
				((TextView) convertView.findViewById(R.id.tv_external_app_content)).setText("CHI".equals(language) ? info.getChiDescription():info.getEngDescription());
				
				((TextView) convertView.findViewById(R.id.tv_external_app_download)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The dialog is dismissed first, then exitAction decides whether the
						// current screen closes too.
						dialog.dismiss();
						
						if ("MAIN".equals(exitAction)) //back to the main
						{
							((Activity) context).finish();
							// CLEAR_TOP brings the existing main screen forward and removes the
							// screens above it.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							((Activity) context).startActivity(intent);
							
						} else if ("FINISH_ONLY".equals(exitAction)) { //close the current screen
							
							((Activity) context).finish();
							
						} else if ("CLOSE_ONLY".equals(exitAction)) { //close the dialog
							
						}
						
						//set the error action and error msg. details
						String errAction = "";
						
						// Matching is by simple class name, so these strings must equal the
						// activity class names. An unmatched screen sends an empty errAction, and
						// bookingRef keeps its previous value.
						switch (context.getClass().getSimpleName())
						{
							case "mBookingEnquiryResultMainActivity":
								
								errAction = "DOWNLOAD_ENQ";
								// Prefixes the Chinese app name, e.g. "<name> - msg".
								errorDetails = info.getChiAppName() + " - " + errorDetails;
								bookingRef = ((mBookingEnquiryResultMainActivity) context).getDeviceIdString();
								break;
								
							case "mBookingSubmitFinishMainActivity":
								
								errAction = "DOWNLOAD_SUB";
								errorDetails = info.getChiAppName() + " - " + errorDetails;
								bookingRef = ((mBookingSubmitFinishMainActivity) context).getPostAppSpec();
								break;
								
							case "mBookingSurveyActivity":
								
								errAction = "DOWNLOAD_SUB";
								errorDetails = info.getChiAppName() + " - " + errorDetails;
								bookingRef = ((mBookingSurveyActivity) context).getPostAppAppId();
								break;
						}
						
						//send the error log off the UI thread; nothing waits for its reply
						final String logDetails = errorDetails, logAction = errAction;
						new Thread(() -> sendErrorLog(logDetails, logAction)).start();
						
						// getAndroidUri supplies the package id for the market URI. Without an app
						// that handles the market scheme, the store's web page is opened instead.
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + info.getAndroidUri())));
						} catch (ActivityNotFoundException anfe) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + info.getAndroidUri())));
						}
					}
				});
				
				((TextView) convertView.findViewById(R.id.tv_external_app_cancel)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Cancel applies the same exit handling but sends no log and opens no
						// store.
						dialog.dismiss();
						
						if ("MAIN".equals(exitAction)) //back to the main
						{
							((Activity) context).finish();
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							((Activity) context).startActivity(intent);
							
						} else if ("FINISH_ONLY".equals(exitAction)) { //close the current screen
							
							((Activity) context).finish();
							
						} else if ("CLOSE_ONLY".equals(exitAction)) { //close the dialog
							
						}
					}
				});
			
				break;
		}
		return convertView;
	}
}
