/*
 * Receives Firebase Cloud Messaging pushes and turns appointment-reminder data messages into
 * system notifications that open the patient enquiry screen. onMessageReceived reads the "alert"
 * text and a JSON "data" entry, then passes the title, body, reminder id and notification id to
 * showNotification. showNotification packs them into intent extras, URL-decodes the text and posts
 * the notification. The notification id is a counter kept in the "BOOKHA_ACCESS" shared
 * preferences and raised after each post, so a new reminder gets its own slot instead of replacing
 * the last one.
 */
package hk.org.ha.mbooking.utility.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.mBookingPatientEnquiryActivity;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Log.d("===MyFirebaseMsgService", "Refreshed token");

        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String ntfytitle = "";
        String ntfyalert = "";

        // Only the data map leads to a notification; a message whose data map is empty shows
        // nothing.
        if (remoteMessage.getData().size() > 0) {
            Log.d("===MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            Log.d("===MyFirebaseMsgService", "Alert: " + remoteMessage.getData().get("alert"));
            Log.d("===MyFirebaseMsgService", "data: " + remoteMessage.getData().get("data"));
            // A missing "alert" becomes an empty body instead of null, so the later decode always
            // gets a string.
            ntfyalert = remoteMessage.getData().get("alert") == null ? "" : remoteMessage.getData().get("alert");
            // The title always comes from the app's string resources, never from the message.
            ntfytitle = getString(R.string.appt_reminder_notification_title);

            // The "data" entry is a JSON object holding the reminder id and the notification id
            String jsonstring = remoteMessage.getData().get("data") == null ? "" : remoteMessage.getData().get("data");
            String remindId = "";
            String notificationId ="";
            try {
                // When "data" is absent the string is empty, and new JSONObject("") throws.
                // getString also throws when either key is missing, so any such message skips
                // showNotification.
                JSONObject dataJson=new JSONObject( jsonstring );
                remindId = dataJson.getString("data");
                notificationId = dataJson.getString("notificationId");
                showNotification(ntfytitle,ntfyalert, remindId,notificationId);

            } catch (JSONException e) {
                // No notification is shown in this case; the error is only printed.
                e.printStackTrace();
            }

        }
        if (remoteMessage.getNotification() != null) {
        }
    }

    /**
     * Display the notification
     *
     * @param notificationTitle -- Title of the notification
     * @param notificationBody  -- Body string of the notification
     */
    private void showNotification(String notificationTitle, String notificationBody,String remindId,String notificationId) {
        String transDevicetoken = "";
        int transNotificationID = 0;
        // The token stored under "bookha_instant_token" is forwarded to the activity, or "" if
        // none was saved.
        SharedPreferences preferences = getSharedPreferences("BOOKHA_ACCESS", MODE_PRIVATE);
        transDevicetoken = preferences.getString("bookha_instant_token", "");
        transNotificationID = preferences.getInt("bookha_notification_id", 0);
        Bundle transferredData = new Bundle();
        Intent intent = new Intent(this, mBookingPatientEnquiryActivity.class);
        // The cast requires the application object to be an mBookingMapping; any other type throws
        // ClassCastException.
        transferredData.putString("language", ((mBookingMapping) getApplication()).getDefaultLanguage());
        transferredData.putString("devicetoken", transDevicetoken);

        transferredData.putString("appointmentreminder", "Y");
        transferredData.putString("remindId", remindId);
        transferredData.putString("notificationId", notificationId);
        intent.putExtras(transferredData);
        // If the enquiry activity is already in the task, the activities above it are finished and
        // it receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        long unixTime = System.currentTimeMillis();
        // Only the low 32 bits of the milliseconds are kept, so the value can be negative. It
        // serves as the request code, giving each reminder a distinct PendingIntent so earlier
        // extras are not overwritten.
        int notificationIDtrans = (int) unixTime;
    try {
        // Decoding turns '+' into a space and percent escapes into characters, e.g. "Room+3%21"
        // becomes "Room 3!". A '%' not followed by two hex digits keeps the text as it came.
        notificationTitle = URLDecoder.decode(notificationTitle,"UTF-8");
        // If decoding the title throws, this line is skipped, so the body also stays undecoded.
        notificationBody = URLDecoder.decode(notificationBody,"UTF-8");
} catch (UnsupportedEncodingException | IllegalArgumentException e) {
        e.printStackTrace();
        }



    // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so a second tap on the same
    // notification does nothing.
    PendingIntent pendingIntent =
                PendingIntent.getActivity(this, notificationIDtrans /* Request code */,
                        intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // From Android O, a notification must name a channel, so this branch creates
        // "bookha_channel" before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder =
                    new Notification.Builder(this)
                            .setSmallIcon(R.mipmap.ic_bookha)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setContentIntent(pendingIntent)
                            .setChannelId("bookha_channel")
                            .setStyle(new Notification.BigTextStyle().bigText(notificationBody));

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel's visible name is taken from the notification title.
            NotificationChannel channel = new NotificationChannel("bookha_channel", notificationTitle, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            // The notification id is the stored counter, not the time-based request code, so each
            // new id gives a separate notification.
            notificationManager.notify(transNotificationID /* ID of notification */, notificationBuilder.build());
        } else {
            // Before Android O there are no channels, so the builder omits setChannelId.
            Notification.Builder notificationBuilder =
                    new Notification.Builder(this)
                            .setSmallIcon(R.mipmap.ic_bookha)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setContentIntent(pendingIntent)
                            .setStyle(new Notification.BigTextStyle().bigText(notificationBody));

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(transNotificationID /* ID of notification */, notificationBuilder.build());
        }
        SharedPreferences.Editor editor = preferences.edit();
        // For example, a stored 4 posts as id 4 and saves 5. commit writes synchronously, so the
        // next message reads the new value.
        transNotificationID++;
        editor.putInt("bookha_notification_id", transNotificationID);
        editor.commit();
    }

    /**
     * Does nothing; the refreshed token is not sent anywhere.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
