/*
 * Checks the enquiry menu the way the main screen leaves it. menu() stores the installed version
 * name on the application and builds the menu with a language and a device token. tap() finds a
 * button by its label, clicks it, runs the AsyncTasks the click queued, and returns the intent the
 * menu started, or null when no screen opened. One test follows each of the four entries and
 * checks the extras each screen is given. The other test edits the booking server's config between
 * taps, so the check made on each tap shows a dialog instead of a screen.
 */
package hk.org.ha.mbooking.enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.mBookingPatientEnquiryActivity;
import hk.org.ha.mbooking.enquiry.clinicinfo.mBookingEnquirySpecClinicInfoActivity;
import hk.org.ha.mbooking.enquiry.haapps.mBookingEnquiryMoreHaAppsActivity;
import hk.org.ha.mbooking.enquiry.waitingtime.mBookingEnquiryWaitingTimeActivity;
import hk.org.ha.mbooking.utility.mBookingMapping;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the enquiry menu and the parameter check before each entry. */
@RunWith(RobolectricTestRunner.class)
public class EnquiryMenuTest extends EnquiryFlow {

    /** The menu as the main screen opens it, which has already stored the app version. */
    private Activity menu() throws Exception {
        ((mBookingMapping) app()).setVersionName(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName);
        // The first test expects these two extras to reach the patient enquiry screen unchanged,
        // so their values are part of what it checks.
        Intent intent = new Intent(app(), mBookingEnquiryMainActivity.class)
                .putExtra("language", "EN").putExtra("devicetoken", "token-of-this-device");
        return Robolectric.buildActivity(mBookingEnquiryMainActivity.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each tap sees only what its own
     * click started, and null means the click opened nothing.
     */
    private Intent tap(Activity menu, String label) {
        Button button = find((ViewGroup) menu.findViewById(android.R.id.content), label);
        assertNotNull(label, button);
        button.performClick();
        // The click may start AsyncTasks whose replies start the next screen, so they are run to
        // the end before the started intent is read.
        settle();
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals the label exactly; it
     * returns the first match in child order, or null when there is none.
     */
    private static Button find(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
            // A group holding the match is searched twice, once to test and once to return the
            // button; both searches find the same button.
            if (v instanceof ViewGroup && find((ViewGroup) v, label) != null) {
                return find((ViewGroup) v, label);
            }
        }
        return null;
    }

    @Test
    public void eachOfTheFourEntriesOpensItsScreen() throws Exception {
        Activity menu = menu();
        assertEquals("Enquiry", ((AppCompatActivity) menu).getSupportActionBar().getTitle().toString());

        Intent next = tap(menu, "Application Enquiry");
        assertEquals(mBookingPatientEnquiryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("EN", next.getStringExtra("language"));
        assertEquals("token-of-this-device", next.getStringExtra("devicetoken"));

        next = tap(menu, "Waiting Time");
        assertEquals(mBookingEnquiryWaitingTimeActivity.class.getName(), next.getComponent().getClassName());
        // The waiting time screen gets an eight-character key and a JSON string that contains the
        // waitTime field.
        assertEquals(8, next.getStringExtra("key").length());
        assertTrue(next.getStringExtra("sopcWaitingTimeInfoString").contains("waitTime"));

        next = tap(menu, "Clinic Information");
        assertEquals(mBookingEnquirySpecClinicInfoActivity.class.getName(), next.getComponent().getClassName());
        // specList must hold at least two entries.
        assertTrue(next.getStringArrayExtra("specList").length > 1);

        next = tap(menu, "More HA Apps");
        assertEquals(mBookingEnquiryMoreHaAppsActivity.class.getName(), next.getComponent().getClassName());
        // The menu hands on three apps, the same count MoreHaAppsTest finds in its list.
        assertEquals(3, new JSONArray(next.getStringExtra("moreHaAppsJsonArrStr")).length());
    }

    @Test
    public void maintenanceOrANewerVersionStopsTheEntry() throws Exception {
        Activity menu = menu();
        // config() is changed while the menu stays open, so the maintenance check must run on each
        // tap rather than once when the menu is built.
        server.config().put("maintenanceMessage", "The service is under maintenance until 6 am.");
        assertNull(tap(menu, "Waiting Time"));
        assertTrue(texts(dialog()).contains("The service is under maintenance until 6 am."));
        press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);

        // The maintenance message is cleared, so only the version check can stop this tap.
        server.config().put("maintenanceMessage", "").put("mobileAndroidVersion", "99.0.0");
        assertNull(tap(menu, "Clinic Information"));
        // Only the trimmed upgrade prefix from resources is matched, so the rest of the dialog
        // text is left unchecked.
        assertTrue(texts(dialog()).contains(menu.getString(R.string.app_version_upgrade_prefix).trim()));
    }
}
