package hk.org.ha.mbooking.utility.notification;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationHelper {

    /**
     * False when the user has turned off this app's notifications.
     */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
