/*
 * Tests the waiting-time enquiry: the list of specialties opened from the info menu, its notice
 * dialog, and the grid of waiting times per cluster shown after picking a specialty. Each test
 * gets an intent from the inherited menu driver, builds the activities with Robolectric, and feeds
 * the intent that one screen starts into the next. The checks cover English and Chinese wording
 * and ordering, the access log the server records when a specialty is picked, and the data error
 * screen when the payload lacks a field.
 */
package hk.org.ha.mbooking.enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.waitingtime.mBookingEnquiryWaitingTimeActivity;
import hk.org.ha.mbooking.enquiry.waitingtime.mBookingEnquiryWaitingTimeResultActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WaitingTimeTest extends InfoMenuDriver.Base {
    @Test
    public void specialtiesNoticeAndGridOfOneSpecialty() throws Exception {
        // The intent carries the waiting-time data (the sopcWaitingTimeInfoString extra) and a key
        // that the access log must echo.
        Intent intent = driver.openFromMenu("EN", R.string.enquiry_main_wait_time);
        mBookingEnquiryWaitingTimeActivity list = Robolectric.buildActivity(mBookingEnquiryWaitingTimeActivity.class, intent).setup().get();
        assertEquals("SOPC New Case Waiting Time", list.getSupportActionBar().getTitle());

        ListView specialties = list.findViewById(R.id.lvWaitingTimeList);
        // The list shows ten specialties for this data.
        assertEquals(10, specialties.getAdapter().getCount());
        assertEquals("Cardiothoracic Surgery", specialties.getAdapter().getItem(0));   // English names sorted
        assertEquals("Surgery", specialties.getAdapter().getItem(9));

        list.findViewById(R.id.ibtnWaitTimeInfo).performClick();
        // The info button shows the notice text from the configuration's English entry.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(server.config().getJSONObject("sopcNotifyInfo").getString("EN"),
                shadowOf(notice).getMessage().toString());
        assertEquals("OK", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Index 3 of the English list. The name is checked before the click so that a change in
        // order fails here rather than in the grid.
        int gyn = 3;
        assertEquals("Gynaecology", specialties.getAdapter().getItem(gyn));
        shadowOf(specialties).performItemClick(gyn);
        Intent next = shadowOf(list).getNextStartedActivity();
        // The started intent is built straight into the grid screen, as the framework would do on
        // a device.
        mBookingEnquiryWaitingTimeResultActivity grid = Robolectric.buildActivity(mBookingEnquiryWaitingTimeResultActivity.class, next).setup().get();

        assertEquals("Gynaecology", grid.getSupportActionBar().getTitle());
        // Grid cells have ids named by row and column and are looked up by name through text().
        // Header 0 is the cluster column and header 1 the first priority.
        assertEquals("Cluster", text(grid, "tvWaitTimeHeader0"));
        assertEquals("Priority 1\n(Urgent)", text(grid, "tvWaitTimeHeader1"));
        assertEquals("Hong Kong East Cluster", text(grid, "tvWaitTimeRow0_0"));
        assertEquals("Less than\n1\nweek", text(grid, "tvWaitTimeRow0_1"));    // "<1"
        // Each count is split onto lines with its unit: singular for 1 and plural otherwise.
        assertEquals("6\nweeks", text(grid, "tvWaitTimeRow0_2"));
        assertEquals("1\nweek", text(grid, "tvWaitTimeRow1_1"));
        assertEquals("66\nweeks", text(grid, "tvWaitTimeRow6_3"));
        assertTrue(text(grid, "tvWaitTimeRemark").startsWith("Median waiting times"));

        // Picking a specialty logs an access entry, and the newest entry is the one made by that
        // pick.
        JSONObject log = server.errorLogs().get(server.errorLogs().size() - 1);
        assertEquals("ACCESS_WT", log.getString("erroraction"));
        assertEquals("Specialty - Gynaecology", log.getString("errordetails"));
        assertEquals(intent.getStringExtra("key"), log.getString("key"));
    }

    @Test
    public void chineseKeepsServerOrderAndShortTitle() throws Exception {
        // In CHI the list keeps the server's order instead of sorting, and each row shows the
        // Chinese and English names joined by a hyphen.
        Intent intent = driver.openFromMenu("CHI", R.string.enquiry_main_wait_time);
        mBookingEnquiryWaitingTimeActivity list = Robolectric.buildActivity(mBookingEnquiryWaitingTimeActivity.class, intent).setup().get();
        ListView specialties = list.findViewById(R.id.lvWaitingTimeList);
        assertEquals("婦科-Gynaecology", specialties.getAdapter().getItem(0));     // the server's order
        assertEquals("耳鼻喉科-Ear, Nose, Throat", specialties.getAdapter().getItem(1));

        shadowOf(specialties).performItemClick(0);
        Activity grid = Robolectric.buildActivity(mBookingEnquiryWaitingTimeResultActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The title keeps only the Chinese part, while the log below records the full row text.
        assertEquals("婦科", ((mBookingEnquiryWaitingTimeResultActivity) grid).getSupportActionBar().getTitle());
        assertEquals("港島東聯網", text(grid, "tvWaitTimeRow0_0"));
        assertEquals("少於\n1\n星期", text(grid, "tvWaitTimeRow0_1"));
        assertEquals("1\n星期", text(grid, "tvWaitTimeRow1_1"));
        assertEquals("40\n星期", text(grid, "tvWaitTimeRow0_3"));
        assertEquals("Specialty - 婦科-Gynaecology",
                server.errorLogs().get(server.errorLogs().size() - 1).getString("errordetails"));
    }

    @Test
    public void waitTimesLackingTheRemarkShowTheDataErrorScreen() throws Exception {
        Intent intent = driver.openFromMenu("EN", R.string.enquiry_main_wait_time);
        // The waiting-time JSON is parsed from the extra, and its remark field is removed and
        // written back before the screen is built.
        JSONObject info = new JSONObject(intent.getStringExtra("sopcWaitingTimeInfoString"));
        info.remove("remark");
        intent.putExtra("sopcWaitingTimeInfoString", info.toString());
        InfoMenuDriver.assertDataErrorScreen(Robolectric.buildActivity(mBookingEnquiryWaitingTimeActivity.class, intent).setup().get());
    }

    static String text(Activity activity, String idName) {
        // Ids are resolved by name at run time because the grid's ids follow a row and column
        // pattern, e.g. "tvWaitTimeRow6_3" for row 6, column 3.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
