/*
 * Fills a list of other apps with one row per index of five parallel arrays. Each row shows a
 * name, a description, an icon and a button that opens the app if its package is installed, or
 * else its store page. getView builds each row, checks install state through isInstalled and
 * records the button's label for that index. A button tap first posts an ACCESS_APPS record
 * through logAccess. logAccess casts the context to mBookingEnquiryMoreHaAppsActivity and its
 * application to mBookingMapping, so the adapter must be created by that activity. Tapping the
 * logo or the row toggles how many description lines show.
 */
package hk.org.ha.mbooking.enquiry.haapps;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.ImageProcessor;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsAdapter extends BaseAdapter {

    private static LayoutInflater inflater = null;
    private Context context;
    String[] appCodes, appNames, iconCodes, packageNames, descriptions;
    /**
     * One label per row, read by logAccess. Every entry starts as "Download", and getView sets it
     * to "Open" once it finds the package installed; nothing sets it back.
     */
    private String[] buttonLabels = null;


    /**
     * Builds a JSON record of the device ID, salt key, app version, language, device model with
     * network type, and the row's label and name. It posts the record with the HttpsRequester
     * "ERROR_LOG" call, using the application's session timeout. A JSON or package lookup failure
     * while building keeps the fields put so far and still sends the record. Errors while reading
     * the reply are caught and dropped, so the tap goes on to open the app or the store.
     */
    private void logAccess(int i){
        JSONObject jsonObjError = new JSONObject();
        String errorAction = "ACCESS_APPS";
        // For example, a row whose package is installed is logged as "Open - " followed by the app
        // name.
        String errorDetails = buttonLabels[i] + " - " + appNames[i];

        try{
            jsonObjError.put("deviceid", Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID));
            jsonObjError.put("key", ((mBookingEnquiryMoreHaAppsActivity)context).getSaltKey());
            jsonObjError.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            jsonObjError.put("language", ((mBookingMapping)((Activity)context).getApplication()).getDefaultLanguage());
            jsonObjError.put("model", Build.MANUFACTURER.toUpperCase() + " [" +
                    Build.MODEL + "] - " + Build.VERSION.RELEASE + " - " + ((mBookingEnquiryMoreHaAppsActivity)context).getNetworkType());
            jsonObjError.put("erroraction", errorAction);
            jsonObjError.put("errordetails", errorDetails);
            jsonObjError.put("errordtm", new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        }catch(JSONException je){}
         catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String jsonResp = "";
        String data = jsonObjError.toString();
        HttpsRequester contactServer = new HttpsRequester(context.getApplicationContext(), "S", "ERROR_LOG");
        HttpsURLConnection serverConnection = contactServer.openConnection(((mBookingMapping)((Activity)context).getApplication()).getSessionTimeoutMillis(), data);
        try{
            // The reply body is read only on HTTP 200. Its "success" flag is parsed, and a missing
            // flag throws into the catch below.
            if(serverConnection.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                InputStream response = serverConnection.getInputStream();
                if(response!=null){
                    jsonResp = contactServer.readStream(response);
                    JSONObject jsonObj = new JSONObject(jsonResp);

                    jsonObj.getBoolean("success");
                }

            }
            else
            {
                serverConnection.getResponseCode();
            }
        }catch(Exception e)
        {
        }
    }


    /**
     * All five arrays are indexed by row position and must have the same length. getCount uses
     * appNames, the labels array is sized from appCodes, and getView indexes every array by one
     * position.
     */
    public AppsAdapter(Context context, String[] appCodes, String[] appNames, String[] iconCodes, String[] packageNames, String[] descriptions) {
        super();
        this.context = context;
        this.appCodes = appCodes;
        this.appNames = appNames;
        this.iconCodes = iconCodes;
        this.packageNames = packageNames;
        this.descriptions = descriptions;

        this.buttonLabels = new String[this.appCodes.length];

        for (int j=0;j< this.appCodes.length;j++){
            this.buttonLabels[j] = "Download";
        }
        this.inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public class ViewHolder
    {
        RelativeLayout rowLayout;
        TextView nameView;
        TextView descView;
        ImageButton downloadButton;
        ImageButton logoButton;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package not on the device, and that is how
     * a missing package yields false.
     */
    private boolean isInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public int getCount() {
        return appNames.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object, so the position itself is returned, and getItemId returns it
        // too.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and ignores convertView, so the holder is only a local
        // bundle of this row's views.
        ViewHolder holder = new ViewHolder();
        ImageProcessor imageProcessor = new ImageProcessor(context);

        View rowView;
        rowView = inflater.inflate(R.layout.activity_m_booking_enquiry_ha_apps_item, null);
        holder.rowLayout = (RelativeLayout)rowView.findViewById(R.id.rl_ha_apps);
        holder.nameView = (TextView)rowView.findViewById(R.id.tv_apps_name);
        holder.logoButton = (ImageButton) rowView.findViewById(R.id.ibtn_apps_logo);
        holder.downloadButton = (ImageButton) rowView.findViewById(R.id.ibtn_download_apps);
        holder.descView = (TextView)rowView.findViewById(R.id.tv_apps_desc);
        holder.nameView.setText(appNames[position]);
        holder.nameView.setContentDescription(appNames[position]);
        // Install state is read once, when the row is built, and the click listener below captures
        // it. It changes only when the list asks for the row again.
        final boolean installed = isInstalled(packageNames[position]);

        if (installed) {
            holder.downloadButton.setImageResource(R.drawable.btn_enq_open_ha_apps);
            holder.downloadButton.setContentDescription(context.getResources().getString(R.string.enquiry_more_ha_apps_open_btn));
            ((TextView) rowView.findViewById(R.id.tv_download_apps)).setText(R.string.enquiry_more_ha_apps_open_btn);
            buttonLabels[position] = "Open";

        }




        holder.downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Logging runs before the launch, so the label recorded matches the button the
                // user saw.
                logAccess(position);

                if (installed) {
                    PackageManager manager = context.getPackageManager();
                    // getLaunchIntentForPackage returns null for a package with no launcher
                    // activity; in that case the tap does nothing after logging.
                    Intent openIntent = manager.getLaunchIntentForPackage(packageNames[position]);
                    if (openIntent != null) {
                        context.startActivity(openIntent);
                    }
                }
                else{
                    try {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=" + packageNames[position]));
                        // The flag lets the store open as a new task. The web fallback below is
                        // started without it.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(goToMarket);
                    }catch (ActivityNotFoundException anfe) {
                        //in case Google Play is not found
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageNames[position])));
                    }
                }


            }
        });

        Bitmap tmpImg;

        // A blank icon code selects a bundled drawable named from the app code, so appCode "XYZ"
        // looks up "ic_xyz". Otherwise the icon code holds Base64 image data.
        if("".equals(iconCodes[position].trim())){
            String iconFileName = "ic_" + appCodes[position].toLowerCase();
            int identifier = context.getResources().getIdentifier(iconFileName, "drawable", context.getPackageName());
            tmpImg = BitmapFactory.decodeResource(context.getResources(), identifier);
        }else {
            tmpImg = imageProcessor.decodeBase64(iconCodes[position]);

            // The decoded icon is scaled to a square of 192 times the density scale, cut to an
            // int. A scale of 1.5 gives 288 by 288 pixels.
            int newSize = (int)(((mBookingMapping)context.getApplicationContext()).getDensityScale() * 192.0);
            tmpImg = Bitmap.createScaledBitmap(tmpImg, newSize, newSize,true);
        }
        holder.logoButton.setImageBitmap(tmpImg);


        holder.descView.setText(descriptions[position]);
        holder.descView.setEllipsize(TextUtils.TruncateAt.END);
        holder.descView.setContentDescription(descriptions[position]);


        // Captured so that both listeners below toggle this row's description view.
        final TextView tmpDescView = holder.descView;
        holder.logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any max line count under 100 becomes 100, so the full text shows, and 100 or
                // more goes back to 3. The row click does the same, so either tap expands or
                // collapses the description.
                tmpDescView.setMaxLines(tmpDescView.getMaxLines() < 100 ? 100 : 3);
            }
        });

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tmpDescView.setMaxLines(tmpDescView.getMaxLines() < 100 ? 100 : 3);
            }
        });


        return rowView;
    }

}
