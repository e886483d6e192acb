/*
 * Checks the appointment screens that a patient enquiry leads to. It covers one future appointment
 * in English and Chinese, a list of past appointments with attendance, long lists, rows missing
 * fields, adding to the calendar, cancelling, and reporting an updated appointment as seen. Each
 * test first edits the booking data the server holds, because the enquiry reads it afresh. It then
 * calls enquiryFor with a language, a booking number and the HKID in three parts to get the screen
 * it expects. Checks read views by id, find buttons by their label, and inspect started intents
 * and the requests the server recorded.
 */
package hk.org.ha.mbooking.enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingCancelAppointmentActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryInProgressMainActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryMultiAppointmentActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryResultMainActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingPatientEnquiryActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3, 4, 5 and 8: the appointment shown, added to the calendar, cancelled, and reported seen. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentResultTest extends EnquiryFlow {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The search covers the whole content view, so a label inside any nested layout is found; when
     * nothing matches it returns null and the caller's performClick fails with a
     * NullPointerException.
     */
    private static Button button(Activity a, String label) {
        return button((ViewGroup) a.findViewById(android.R.id.content), label);
    }

    /**
     * The search is depth-first in child order: each Button with exactly this text is taken at
     * once, and each group is searched fully before its next sibling, so the first match in layout
     * order wins.
     */
    private static Button button(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            Button found = v instanceof Button && label.contentEquals(((Button) v).getText()) ? (Button) v
                    : v instanceof ViewGroup ? button((ViewGroup) v, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The eye appointment of booking MB1000082 (HKID R246810(6)), on 15 June 2030 at 9:30. */
    private void eyeAppointmentOn15June2030() throws Exception {
        // Rewrites the first appointment of the booking as day/month/year and 24-hour time; it
        // must run before enquiryFor, since the screen shows what the enquiry returns.
        server.bookings().get("MB1000082").getJSONArray("appointment").getJSONObject(0)
                .put("appointmentDate", "15/06/2030").put("appointmentTime", "09:30");
    }

    @Test
    public void futureAppointmentIsShownInTheChosenLanguage() throws Exception {
        eyeAppointmentOn15June2030();
        // In English the day/month/year date comes back as the day, the short month name and the
        // year joined by hyphens, and 09:30 comes back as 9:30, a tab, then AM.
        mBookingEnquiryResultMainActivity result = enquiryFor(mBookingEnquiryResultMainActivity.class, "EN", "1000082", "R", "246810", "6");
        assertEquals("MB1000082", text(result, R.id.tvReferenceNumber));
        assertEquals("HO, KA WAI", text(result, R.id.tvEngName));
        assertEquals("15-Jun-2030", text(result, R.id.tvDate));
        assertEquals("9:30\tAM", text(result, R.id.tvTime));
        assertEquals("Hong Kong Eye Hospital, G/F", text(result, R.id.tvLocation));
        assertEquals("21000107", text(result, R.id.tvClinicPhone));
        assertNotNull(((ImageView) result.findViewById(R.id.ivChiName)).getDrawable());
        assertTrue(shown(result, R.id.tvIsUpdated));
        assertTrue(shown(result, R.id.ibtnCancelAppt));
        assertTrue(!shown(result, R.id.trPastApptStatus) && !shown(result, R.id.ibtnLongBack));

        // A second enquiry in Chinese reformats the same data, putting year, month and day with
        // Chinese unit characters and the morning marker before the tab-separated hour and minute;
        // the English name stays as it is.
        result = enquiryFor(mBookingEnquiryResultMainActivity.class, "CHI", "1000082", "R", "246810", "6");
        assertEquals("2030年06月15日", text(result, R.id.tvDate));
        assertEquals("上午\t9\t時\t30\t分", text(result, R.id.tvTime));
        assertEquals("香港眼科醫院地下", text(result, R.id.tvLocation));
        assertEquals("HO, KA WAI", text(result, R.id.tvEngName));
    }

    @Test
    public void pastAppointmentsFromTheListShowWhetherTheyWereAttended() {
        mBookingEnquiryMultiAppointmentActivity list = enquiryFor(mBookingEnquiryMultiAppointmentActivity.class, "EN", "1000090", "WX", "123456", "9");
        ListView rows = list.findViewById(R.id.lv_multi_appointment);
        // Three appointments give four rows because row 0 is the title string, so pick(list, 1)
        // opens the first appointment.
        assertEquals(4, rows.getCount());
        assertEquals("You have 3 appointments. Please choose one:", rows.getItemAtPosition(0));

        mBookingEnquiryResultMainActivity attended = pick(list, 1);
        assertEquals("18-Apr-2024", text(attended, R.id.tvDate));
        assertEquals("Attended", text(attended, R.id.tvAttendStatus));
        assertTrue(shown(attended, R.id.ibtnLongBack));
        // A past appointment swaps the cancel and future buttons for the attendance status and the
        // long back button.
        assertTrue(!shown(attended, R.id.ll_futureApptbuttonLayout) && !shown(attended, R.id.ibtnCancelAppt));

        assertEquals("Not attended", text(pick(list, 2), R.id.tvAttendStatus));
    }

    @Test
    public void aLongListScrollsPastItsTitleRow() throws Exception {
        JSONArray appointments = server.bookings().get("MB1000090").getJSONArray("appointment");
        for (int i = 0; i < 17; i++) {
            // Each copy is parsed from the third appointment's JSON text, so put changes only the
            // copy. %02d gives days 01 to 17, which makes 20 appointments and 21 rows, the last
            // showing the 17th copy.
            appointments.put(new JSONObject(appointments.getJSONObject(2).toString()).put("appointmentDate", String.format("%02d/10/2030", i + 1)));
        }
        mBookingEnquiryMultiAppointmentActivity list = enquiryFor(mBookingEnquiryMultiAppointmentActivity.class, "EN", "1000090", "WX", "123456", "9");
        ListView rows = list.findViewById(R.id.lv_multi_appointment);
        // Scrolls 40 pixels at a time and idles the looper so the list lays out new rows, stopping
        // once the final row is on screen; the last child then holds that row.
        while (rows.getLastVisiblePosition() < rows.getCount() - 1) {
            rows.scrollListBy(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View last = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("17-Oct-2030", ((TextView) last.findViewById(R.id.tv_multi_appointmnt_date)).getText().toString());
    }

    @Test
    public void listEntriesLackingAFieldKeepTheirRowsAndOpenNoMixedResult() throws Exception {
        JSONArray appointments = server.bookings().get("MB1000090").getJSONArray("appointment");
        // The first appointment loses isUpdated and the second loses attendStatus, yet both keep
        // their rows and the first still opens.
        appointments.getJSONObject(0).remove("isUpdated");
        appointments.getJSONObject(1).remove("attendStatus");
        mBookingEnquiryMultiAppointmentActivity list = enquiryFor(mBookingEnquiryMultiAppointmentActivity.class, "EN", "1000090", "WX", "123456", "9");
        assertEquals(4, ((ListView) list.findViewById(R.id.lv_multi_appointment)).getCount());
        assertEquals("18-Apr-2024", text(pick(list, 1), R.id.tvDate));

        // Tapping the row without attendStatus starts the error screen, and the null that follows
        // shows no result screen was started as well.
        shadowOf((ListView) list.findViewById(R.id.lv_multi_appointment)).performItemClick(2);
        Intent error = shadowOf(list).getNextStartedActivity();
        assertEquals(mBookingCustomExceptionActivity.class.getName(), error.getComponent().getClassName());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void addingToTheCalendarAsksForThePermissionThenFillsTheEvent() throws Exception {
        eyeAppointmentOn15June2030();
        mBookingEnquiryResultMainActivity result = enquiryFor(mBookingEnquiryResultMainActivity.class, "EN", "1000082", "R", "246810", "6");
        // Without WRITE_CALENDAR the first tap only asks for it, which Robolectric records as a
        // started permission-request intent.
        button(result, "Add to Calendar").performClick();
        assertTrue(java.util.Arrays.asList(shadowOf(result).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_CALENDAR));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(result).getNextStartedActivity().getAction());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        button(result, "Add to Calendar").performClick();
        Intent event = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("HA Specialist Out-patient Appointment", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Reference No.: MB1000082", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Hong Kong Eye Hospital, G/F", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // After set, Calendar.getInstance still keeps the current milliseconds, so both times are
        // compared in whole minutes; it uses the default time zone, which the app's conversion
        // must share for them to match.
        Calendar at = Calendar.getInstance();
        at.set(2030, Calendar.JUNE, 15, 9, 30, 0);
        long begin = event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        assertEquals(at.getTimeInMillis() / 60000, begin / 60000);
        assertEquals(begin, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void cancellingAnAppointmentShowsTheMaskedHkidAndTheEnquiryThenSaysCancelled() throws Exception {
        mBookingEnquiryResultMainActivity result = enquiryFor(mBookingEnquiryResultMainActivity.class, "EN", "1000082", "R", "246810", "6");
        result.findViewById(R.id.ibtnCancelAppt).performClick();
        Dialog confirm = dialog();
        // texts joins the dialog's title and message, and the yes button sits on the left, which
        // press is told.
        assertTrue(texts(confirm).startsWith("Cancel Appointment | Are you sure you want to cancel this appointment?"));
        press(confirm, YES_ON_THE_LEFT);
        settle();

        mBookingCancelAppointmentActivity done = follow(result, mBookingCancelAppointmentActivity.class);
        String message = text(done, R.id.tvCancelAppointment);
        // The masked HKID keeps the prefix letter, hides three digits and shows the last three
        // digits with the check digit, so R246810(6) becomes R***8106.
        assertTrue(message, message.contains("R***8106 (reference no. MB1000082) has been cancelled."));
        assertEquals("CANCELLED", server.bookings().get("MB1000082").getString("status"));

        // A new enquiry for the cancelled booking lands on the in-progress screen with the
        // cancelled text instead of the result.
        mBookingEnquiryInProgressMainActivity status = enquiryFor(mBookingEnquiryInProgressMainActivity.class, "EN", "1000082", "R", "246810", "6");
        assertEquals("Application MB1000082 has been cancelled.", text(status, R.id.tv_in_progess));

        button(done, "Back").performClick();
        Intent back = shadowOf(done).getNextStartedActivity();
        assertEquals(mBookingPatientEnquiryActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(done.isFinishing());
    }

    @Test
    public void cancellingWithTheServerDownShowsTheErrorScreen() throws Exception {
        mBookingEnquiryResultMainActivity result = enquiryFor(mBookingEnquiryResultMainActivity.class, "EN", "1000082", "R", "246810", "6");
        // Stopping the server after the result is shown makes only the cancel request fail; the
        // error screen must be the single activity started, and it carries the error code checked
        // below.
        server.stop();
        result.findViewById(R.id.ibtnCancelAppt).performClick();
        press(dialog(), YES_ON_THE_LEFT);
        settle();
        Intent error = shadowOf(result).getNextStartedActivity();
        assertEquals(mBookingCustomExceptionActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(9002, error.getIntExtra("errorCode", 0));
        assertNull(shadowOf(result).getNextStartedActivity());
    }

    @Test
    public void anUpdatedAppointmentIsReportedSeenOnce() throws Exception {
        mBookingEnquiryResultMainActivity result = enquiryFor(mBookingEnquiryResultMainActivity.class, "EN", "1000082", "R", "246810", "6");
        // Opening an updated appointment sends an enquiryfeedback request whose enquirydtm equals
        // the value in the result screen's intent, and afterwards the server marks the appointment
        // as not updated.
        JSONObject feedback = server.lastRequest("enquiryfeedback");
        assertNotNull(feedback);
        assertEquals(result.getIntent().getLongExtra("enquirydtm", -1), feedback.getLong("enquirydtm"));
        assertEquals("N", server.bookings().get("MB1000082").getJSONArray("appointment").getJSONObject(0).getString("isUpdated"));

        result = enquiryFor(mBookingEnquiryResultMainActivity.class, "EN", "1000082", "R", "246810", "6");
        assertTrue(!shown(result, R.id.tvIsUpdated));
        // assertSame proves that no newer enquiryfeedback request was recorded, since the
        // appointment is no longer marked updated.
        assertSame(feedback, server.lastRequest("enquiryfeedback"));
    }
}
