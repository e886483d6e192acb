/*
 * Robolectric tests of the crash handler, the crash report screen, the error screen and push
 * notifications, run against the booking server the support class holds. Crashes are driven
 * through the default uncaught-exception handler with System.exit turned into an exception. Each
 * test then checks what reached the server and which screen, dialog or notification the app
 * produced.
 */
package hk.org.ha.mbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import hk.org.ha.mbooking.enquiry.application.mBookingPatientEnquiryActivity;
import hk.org.ha.mbooking.utility.notification.MyFirebaseMessagingService;

import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs with a Hong Kong Chinese locale on a 360 by 640 dp xhdpi screen, so the expected strings
 * come from the zh-rHK resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK-w360dp-h640dp-xhdpi")
public class CrashErrorAndPushTest extends MainTestSupport {

    /** Lets CrashHandler run to its System.exit, which is turned into an exception here. */
    private static void crash(Thread.UncaughtExceptionHandler handler, Throwable e) {
        SecurityManager before = System.getSecurityManager();
        // Every permission check passes and only exit is refused, with its status carried in the
        // message; the previous manager is restored in finally whatever the handler does.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), e);
            // The AssertionError from fail is not a SecurityException, so it passes the catch
            // below and fails the test.
            fail("the crash handler did not end the process");
        } catch (SecurityException exit) {
            // The handler has to end the process with status 10.
            assertEquals("exit 10", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void crashOpensTheReportScreenWhichSendsTheCrashAndTheUsersReport() throws Exception {
        seenBefore();
        mBookingMainActivity main = Robolectric.buildActivity(mBookingMainActivity.class).setup().get();
        // The default handler is taken after the main screen's setup, so this checks the handler
        // that screen installed.
        crash(Thread.getDefaultUncaughtExceptionHandler(), new IllegalStateException("boom in main"));
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(mBookingCrashHandleActivity.class.getName(), report.getComponent().getClassName());
        // The started report screen receives the throwable's text in the "error" extra.
        assertTrue(report.getStringExtra("error").contains("boom in main"));

        mBookingCrashHandleActivity screen = Robolectric.buildActivity(mBookingCrashHandleActivity.class, report).setup().get();
        // Opening the report screen sends the crash by itself, with action REPORT_PROBLEM, before
        // the user does anything.
        waitFor("the crash report", () -> server.errorLogs().size() == 1);
        JSONObject crashLog = server.errorLogs().get(0);
        assertEquals("REPORT_PROBLEM", crashLog.getString("erroraction"));
        assertTrue(crashLog.getString("errordetails").contains("IllegalStateException: boom in main"));

        // The send button is reached as the fourth child of the free-text field's parent, and its
        // label is asserted so a layout change shows up here.
        View send = ((ViewGroup) screen.findViewById(R.id.etCrashFreetext).getParent()).getChildAt(3);
        assertEquals(screen.getString(R.string.main_crash_send_report), ((Button) send).getText().toString());
        click(send);
        // With no issue chosen, sending is refused with a dialog and nothing reaches the server:
        // the count stays at one.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.error_report_issue_missing), shadowOf(refused).getMessage().toString());
        assertEquals(1, server.errorLogs().size());

        ((Spinner) screen.findViewById(R.id.spnError)).setSelection(2);
        ((EditText) screen.findViewById(R.id.etCrashFreetext)).setText("cannot submit");
        click(send);
        JSONObject userLog = server.errorLogs().get(1);
        // The user's report is Base64 of the UTF-8 text "issue|free text", here the third issue
        // label, a bar and "cannot submit".
        String details = new String(Base64.decode(userLog.getString("errordetails"), Base64.DEFAULT), "UTF-8");
        assertEquals(screen.getResources().getStringArray(R.array.error_report_array)[2] + "|cannot submit", details);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.error_report_finish_message), shadowOf(thanks).getMessage().toString());
        // The thanks dialog's negative button goes home with CLEAR_TOP, which drops the report
        // screen from the stack.
        click(thanks.getButton(AlertDialog.BUTTON_NEGATIVE));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(mBookingMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * A report-screen intent that carries only a crash text, for tests that open the report screen
     * directly.
     */
    private static Intent crashReport() {
        return new Intent(app(), mBookingCrashHandleActivity.class).putExtra("error", "java.lang.IllegalStateException: boom");
    }

    @Test
    public void failedBackgroundCrashReportShowsNothing() {
        // the salt request is answered, then the server goes down before the crash report is sent
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            task.run();
            server.stop();
        });
        mBookingCrashHandleActivity screen = Robolectric.buildActivity(mBookingCrashHandleActivity.class, crashReport()).setup().get();
        assertNotNull(server.lastRequest("salt"));
        // A failed automatic report opens no error screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void usersReportWithTheServerDownEndsTheMaskAndShowsTheFailure() throws Exception {
        server.stop();
        mBookingCrashHandleActivity screen = Robolectric.buildActivity(mBookingCrashHandleActivity.class, crashReport()).setup().get();
        ((Spinner) screen.findViewById(R.id.spnError)).setSelection(2);
        // With the server down and an issue chosen, the report goes out without free text, and the
        // failure opens the error screen with code 9002.
        click(((ViewGroup) screen.findViewById(R.id.etCrashFreetext).getParent()).getChildAt(3));
        waitFor("the error screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(9002, shadowOf(screen).getNextStartedActivity().getIntExtra("errorCode", 0));
        // The dialog shown while sending is no longer showing after the failure.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void errorScreenMapsTheServersCodesToTheirMessages() {
        Context c = app();
        String code = c.getString(R.string.error_msg_code);
        // Each row pairs a code with the text the screen must show: 2003, 2017 and 3002 get a
        // category message followed by the prefix and code in brackets, while 6001, 9002 and 9001
        // get a message alone.
        Object[][] cases = {
                {2003, c.getString(R.string.error_msg_system_connection_fail) + "(" + code + "2003)"},
                {2017, c.getString(R.string.error_msg_input_fail) + "(" + code + "2017)"},
                {3002, c.getString(R.string.error_msg_other_fail) + "(" + code + "3002)"},
                {6001, c.getString(R.string.error_msg_json)},
                {9002, c.getString(R.string.error_msg_timeout)},
                {9001, c.getString(R.string.error_msg_server_timeout)},
        };
        for (Object[] each : cases) {
            // The errorMessage extra is the same for every row, so the text shown depends on the
            // code alone.
            Intent intent = new Intent(c, mBookingCustomExceptionActivity.class).putExtra("errorCode", (int) each[0])
                    .putExtra("errorMessage", c.getString(R.string.error_msg_server_timeout));
            mBookingCustomExceptionActivity screen = Robolectric.buildActivity(mBookingCustomExceptionActivity.class, intent).setup().get();
            assertEquals(each[1], ((TextView) screen.findViewById(R.id.tvCustomExceptionErrorMessageView)).getText().toString());
            int general = screen.findViewById(R.id.tvCustomExceptionErrorGeneralMessage).getVisibility();
            // The general message is hidden for 9002 and shown for every other code.
            assertEquals((int) each[0] == 9002 ? View.GONE : View.VISIBLE, general);
            if ((int) each[0] == 9001) {
                // For 9001 the home button is also checked: it starts the main screen and finishes
                // this one.
                click(screen.findViewById(R.id.ibtnBackHome));
                assertEquals(mBookingMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
                assertTrue(screen.isFinishing());
            }
        }
    }

    @Test
    public void reminderPushShowsANotificationWhoseTapOpensTheEnquiryAndReportsTheReminder() throws Exception {
        seenBefore();
        Map<String, String> data = new HashMap<>();
        // The alert is percent-encoded with "+" for spaces, and the notification must show its
        // decoded text, as the assertion below spells out.
        data.put("alert", "%E8%A6%86%E8%A8%BA+Room+3%21");
        // The "data" value is itself JSON, carrying the reminder id and the notification id.
        data.put("data", "{\"data\":\"R-77\",\"notificationId\":\"N-5\"}");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification reminder = shown.get(0);
        assertEquals(app().getString(R.string.appt_reminder_notification_title), reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("覆診 Room 3!", reminder.extras.getString(Notification.EXTRA_TEXT));

        // The notification's tap intent is read back from its PendingIntent without sending it.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(mBookingPatientEnquiryActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Y", tap.getStringExtra("appointmentreminder"));
        // Opening the enquiry from the tap reports the reminder: the callback carries both ids
        // from the push and the device token.
        Robolectric.buildActivity(mBookingPatientEnquiryActivity.class, tap).setup();
        JSONObject callback = server.lastRequest("remindercallback");
        assertEquals("R-77", callback.getString("remindid"));
        assertEquals("N-5", callback.getString("notificationid"));
        assertEquals("tok-1", callback.getString("devicetoken"));
    }

    @Test
    public void pushWithABarePercentOrNumericIdsStillShowsAndOneWithoutDataIsDropped() {
        seenBefore();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        // A lone percent sign is not valid percent-encoding, yet the text must still show
        // unchanged.
        data.put("alert", "50% off");
        data.put("data", "{\"data\":\"R-1\",\"notificationId\":\"N-1\"}");
        service.onMessageReceived(new RemoteMessage(data));
        data.put("alert", "Room+3");
        // Ids given as JSON numbers must reach the tap intent as strings.
        data.put("data", "{\"data\":77,\"notificationId\":5}");
        service.onMessageReceived(new RemoteMessage(data));
        // A push with no "data" entry makes no notification, so three pushes give two
        // notifications.
        data.remove("data");
        service.onMessageReceived(new RemoteMessage(data));

        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        assertEquals("50% off", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The second notification comes from the numeric ids, and its tap intent holds them under
        // remindId and notificationId.
        Intent tap = shadowOf(shown.get(1).contentIntent).getSavedIntent();
        assertEquals("77", tap.getStringExtra("remindId"));
        assertEquals("5", tap.getStringExtra("notificationId"));
    }
}
