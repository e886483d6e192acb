/*
 * Checks the screen that lists other apps. Each test gets the screen's intent by clicking the menu
 * entry through InfoMenuDriver, so the app list and the saltKey extra come from the booking server
 * the way the menu hands them on. The first test registers one launchable app with the package
 * manager. It then checks the rows, how a description expands and collapses, the Open or Download
 * label on each row's button, and what each click starts, including the server log entry it
 * writes. The second test drops one app's English description from the intent and expects the data
 * error screen.
 */
package hk.org.ha.mbooking.enquiry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.haapps.mBookingEnquiryMoreHaAppsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Base starts a booking server and a new driver before each test and closes both after it, so
 * AsyncTasks queued in one test never run in the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreHaAppsTest extends InfoMenuDriver.Base {
    @Test
    public void appListOpensInstalledAppAndDownloadsOthers() throws Exception {
        // HA Go is installed on this phone, the other two apps are not
        ComponentName haGo = new ComponentName("hk.org.ha.hago", "hk.org.ha.hago.MainActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(haGo);
        // The MAIN/LAUNCHER filter lets the package manager resolve a launch intent for that
        // package; the other two packages are not registered at all.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(haGo, launcher);

        Intent intent = driver.openFromMenu("EN", R.string.enquiry_main_more_ha_apps);
        mBookingEnquiryMoreHaAppsActivity screen = Robolectric.buildActivity(mBookingEnquiryMoreHaAppsActivity.class, intent).setup().get();
        // Idling the main looper lets the ListView lay out rows, so getChildAt returns them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("More HA Apps", screen.getSupportActionBar().getTitle());
        ListView list = screen.findViewById(R.id.lvMoreHaAppsList);
        assertEquals(3, list.getAdapter().getCount());

        // getChildAt returns laid-out rows in adapter order, so these are the first two of the
        // three apps.
        View haGoRow = list.getChildAt(0);
        View aeRow = list.getChildAt(1);
        assertEquals("HA Go", ((TextView) haGoRow.findViewById(R.id.tv_apps_name)).getText().toString());
        TextView description = aeRow.findViewById(R.id.tv_apps_desc);
        assertEquals("Waiting times of the Accident and Emergency Departments.", description.getText().toString());
        // A description starts at three lines. A click on its row widens it to 100 lines, and a
        // click on that row's logo returns it to three.
        assertEquals(3, description.getMaxLines());
        aeRow.performClick();
        assertEquals(100, description.getMaxLines());
        aeRow.findViewById(R.id.ibtn_apps_logo).performClick();
        assertEquals(3, description.getMaxLines());

        View open = haGoRow.findViewById(R.id.ibtn_download_apps);
        View download = aeRow.findViewById(R.id.ibtn_download_apps);
        // The button's content description and its visible label both follow the installed or
        // not-installed state.
        assertEquals("Open", open.getContentDescription().toString());
        assertEquals("Download", download.getContentDescription().toString());
        // the word on the button follows the state the adapter gives it
        assertEquals("Open", ((TextView) haGoRow.findViewById(R.id.tv_download_apps)).getText().toString());
        assertEquals("Download", ((TextView) aeRow.findViewById(R.id.tv_download_apps)).getText().toString());

        open.performClick();
        assertEquals(haGo, shadowOf(screen).getNextStartedActivity().getComponent());
        // Only the last log the server received is read, so each click is checked before the next
        // click adds its own entry.
        JSONObject log = server.errorLogs().get(server.errorLogs().size() - 1);
        assertEquals("ACCESS_APPS", log.getString("erroraction"));
        assertEquals("Open - HA Go", log.getString("errordetails"));
        // The log's key equals the saltKey extra the menu put in the intent.
        assertEquals(intent.getStringExtra("saltKey"), log.getString("key"));

        download.performClick();
        // A missing app leads to a market URI built from its package id.
        assertEquals("market://details?id=hk.org.ha.aewait", shadowOf(screen).getNextStartedActivity().getDataString());
        log = server.errorLogs().get(server.errorLogs().size() - 1);
        assertEquals("Download - A&E Waiting Time", log.getString("errordetails"));
    }

    @Test
    public void appLackingADescriptionShowsTheDataErrorScreen() throws Exception {
        Intent intent = driver.openFromMenu("EN", R.string.enquiry_main_more_ha_apps);
        JSONArray apps = new JSONArray(intent.getStringExtra("moreHaAppsJsonArrStr"));
        // Removing engDescription from the second app alone is enough for the screen to refuse the
        // whole list.
        apps.getJSONObject(1).remove("engDescription");
        intent.putExtra("moreHaAppsJsonArrStr", apps.toString());
        mBookingEnquiryMoreHaAppsActivity screen = Robolectric.buildActivity(mBookingEnquiryMoreHaAppsActivity.class, intent).setup().get();
        // The error screen carries code 6001, and the list screen finishes.
        InfoMenuDriver.assertDataErrorScreen(screen);
    }
}
