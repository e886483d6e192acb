/*
 * Walks the clinic information path opened from the enquiry menu. It covers the specialty list,
 * the region tabs of clusters and clinics for the picked specialty, and the clinic profile dialog
 * with its map and phone actions. The driver from InfoMenuDriver.Base opens the specialty screen
 * and finishes the background work a tap starts. The intent that screen then starts is used to
 * build the clinic screen by hand, so a test can also rewrite its clinicInfo extra. rows()
 * switches tabs before reading each tab's list.
 */
package hk.org.ha.mbooking.enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.clinicinfo.mBookingEnquiryClinicInfoActivity;
import hk.org.ha.mbooking.enquiry.clinicinfo.mBookingEnquirySpecClinicInfoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ClinicInfoTest extends InfoMenuDriver.Base {
    @Test
    public void specialtyRegionsClustersAndClinicProfile() throws Exception {
        Intent intent = driver.openFromMenu("EN", R.string.enquiry_main_clinic_info);
        mBookingEnquirySpecClinicInfoActivity specialties = Robolectric.buildActivity(mBookingEnquirySpecClinicInfoActivity.class, intent).setup().get();
        assertEquals("Clinic Information", specialties.getSupportActionBar().getTitle());
        ListView list = specialties.findViewById(R.id.lvSpecClinicList);
        // The English list holds twelve specialties, with Gynaecology at index 5.
        assertEquals(12, list.getAdapter().getCount());
        int gyn = 5;
        assertEquals("Gynaecology", list.getAdapter().getItem(gyn));

        shadowOf(list).performItemClick(gyn);
        // The tap starts background work, and finishTasks lets it complete; after that the server
        // holds the appdata request with the specialty code and an access log entry that names the
        // specialty.
        driver.finishTasks();
        assertEquals("GYN", server.lastRequest("appdata").getString("specialty"));
        JSONObject log = server.errorLogs().get(server.errorLogs().size() - 1);
        assertEquals("ACCESS_CI", log.getString("erroraction"));
        assertEquals("Specialty - Gynaecology", log.getString("errordetails"));

        Intent next = shadowOf(specialties).getNextStartedActivity();
        mBookingEnquiryClinicInfoActivity clinics = Robolectric.buildActivity(mBookingEnquiryClinicInfoActivity.class, next).setup().get();
        // Idling runs the work posted during setup so the fragment's tab host exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gynaecology", clinics.getSupportActionBar().getTitle());

        // The first fragment's root view is the tab host. Tabs 0 to 2 are regions, and each lists
        // a cluster name followed by that cluster's clinic.
        FragmentTabHost tabs = (FragmentTabHost) clinics.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(Arrays.asList("Hong Kong East Cluster", "Pamela Youde Nethersole Eastern Hospital",
                "Hong Kong West Cluster", "Queen Mary Hospital"), rows(tabs, 0));
        assertEquals(Arrays.asList("Kowloon Central Cluster", "Kowloon East Cluster",
                "Kowloon West Cluster", "Kwong Wah Hospital"), rows(tabs, 1));
        assertEquals(Arrays.asList("New Territories East Cluster", "Prince of Wales Hospital",
                "New Territories West Cluster", "Tuen Mun Hospital"), rows(tabs, 2));

        tabs.setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView hk = tabs.findViewById(R.id.listView);
        // getChildAt counts only the rows on screen; this short list starts at the top, so child 3
        // is the fourth row, the second cluster's clinic, and tapping its name opens the profile
        // dialog.
        hk.getChildAt(3).findViewById(R.id.tv_clinic_name).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("Queen Mary Hospital", ((TextView) profile.findViewById(R.id.tvClinicName)).getText().toString());
        assertEquals("1/F, Block K", ((TextView) profile.findViewById(R.id.tvClinicLocation)).getText().toString());
        assertEquals("21000101", ((TextView) profile.findViewById(R.id.tvClinicNumber)).getText().toString());
        assertNotNull(((ImageView) profile.findViewById(R.id.ivClinicImage)).getDrawable());

        // Tapping the location opens a map search built from the English clinic name with spaces
        // turned into plus signs; the phone button dials the clinic number.
        profile.findViewById(R.id.tvClinicLocation).performClick();
        Intent map = shadowOf(clinics).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://google.com/maps/search/Queen+Mary+Hospital", map.getDataString());
        profile.findViewById(R.id.ibtnClinicPhone).performClick();
        Intent dial = shadowOf(clinics).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:21000101", dial.getDataString());
        profile.findViewById(R.id.ibtnClose).performClick();
        assertFalse(profile.isShowing());
    }

    @Test
    public void chineseTitleOrderAndMapByEnglishName() throws Exception {
        Intent intent = driver.openFromMenu("CHI", R.string.enquiry_main_clinic_info);
        mBookingEnquirySpecClinicInfoActivity specialties = Robolectric.buildActivity(mBookingEnquirySpecClinicInfoActivity.class, intent).setup().get();
        ListView list = specialties.findViewById(R.id.lvSpecClinicList);
        // In Chinese each title is the Chinese name, a hyphen and the English name, and the order
        // differs, putting gynaecology at index 0; the title bar keeps only the Chinese part.
        assertEquals("婦科-Gynaecology", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        driver.finishTasks();
        mBookingEnquiryClinicInfoActivity clinics = Robolectric.buildActivity(mBookingEnquiryClinicInfoActivity.class,
                shadowOf(specialties).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("婦科", clinics.getSupportActionBar().getTitle());

        FragmentTabHost tabs = (FragmentTabHost) clinics.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(Arrays.asList("港島東聯網", "東區尤德夫人那打素醫院", "港島西聯網", "瑪麗醫院"), rows(tabs, 0));
        ((ListView) tabs.findViewById(R.id.listView)).getChildAt(3).findViewById(R.id.ibtn_clinic_arrow).performClick();
        assertEquals("瑪麗醫院", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvClinicName)).getText().toString());
        // The map search still uses the English name on the Chinese screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ibtnClinicMap).performClick();
        assertEquals("http://google.com/maps/search/Queen+Mary+Hospital", shadowOf(clinics).getNextStartedActivity().getDataString());
    }

    @Test
    public void clinicsOfEveryServiceInTheReplyHaveTheirProfiles() throws Exception {
        Intent intent = driver.openFromMenu("EN", R.string.enquiry_main_clinic_info);
        mBookingEnquirySpecClinicInfoActivity specialties = Robolectric.buildActivity(mBookingEnquirySpecClinicInfoActivity.class, intent).setup().get();
        shadowOf((ListView) specialties.findViewById(R.id.lvSpecClinicList)).performItemClick(5);
        driver.finishTasks();
        // the reply as two services: Queen Mary Hospital in the first, the other clinics in the second
        Intent next = shadowOf(specialties).getNextStartedActivity();
        // clinicInfo is a JSON array of services, each an array of a specialty code and its
        // clinics; remove(0) takes the first clinic out of the first service and returns it.
        JSONArray service = new JSONArray(next.getStringExtra("clinicInfo")).getJSONArray(0);
        JSONArray first = new JSONArray().put(service.getJSONArray(1).remove(0));
        // The rebuilt extra holds a GYN service with only that clinic, followed by the original
        // service without it, so the tabs and the profile have to draw on both.
        next.putExtra("clinicInfo", new JSONArray().put(new JSONArray().put("GYN").put(first)).put(service).toString());
        mBookingEnquiryClinicInfoActivity clinics = Robolectric.buildActivity(mBookingEnquiryClinicInfoActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        FragmentTabHost tabs = (FragmentTabHost) clinics.getSupportFragmentManager().getFragments().get(0).getView();
        // The rows and the profile number come out as before, so splitting the reply changes
        // nothing on screen.
        assertEquals(Arrays.asList("Hong Kong East Cluster", "Pamela Youde Nethersole Eastern Hospital",
                "Hong Kong West Cluster", "Queen Mary Hospital"), rows(tabs, 0));
        ((ListView) tabs.findViewById(R.id.listView)).getChildAt(3).findViewById(R.id.tv_clinic_name).performClick();
        assertEquals("21000101", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvClinicNumber)).getText().toString());
    }

    @Test
    public void noNetworkWhenPickingSpecialtyShowsConnectionError() throws Exception {
        Intent intent = driver.openFromMenu("EN", R.string.enquiry_main_clinic_info);
        mBookingEnquirySpecClinicInfoActivity specialties = Robolectric.buildActivity(mBookingEnquirySpecClinicInfoActivity.class, intent).setup().get();
        int logged = server.errorLogs().size();
        // A null active network makes the app find no connection.
        shadowOf((ConnectivityManager) specialties.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Tapping a specialty now shows only the connection error alert: no screen is started, no
        // log entry is added and no appdata request is sent.
        shadowOf((ListView) specialties.findViewById(R.id.lvSpecClinicList)).performItemClick(1);
        driver.finishTasks();
        assertEquals(specialties.getString(R.string.connection_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(specialties).getNextStartedActivity());
        assertEquals(logged, server.errorLogs().size());
        assertNull(server.lastRequest("appdata"));
    }

    // Switches to the given tab and idles so its list is built before it is read; each adapter
    // item is cast to String, so an item of any other type throws ClassCastException.
    private static List<String> rows(FragmentTabHost tabs, int tab) {
        tabs.setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = ((ListView) tabs.findViewById(R.id.listView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }
}
