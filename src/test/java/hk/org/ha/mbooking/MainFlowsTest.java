/*
 * Robolectric tests of the main screen's flows against the booking server: the push-token update
 * run at start, the upload of a pending debug log, and the submit, enquiry and service-guide
 * buttons with their permission, notification, maintenance and announcement gates. The helpers
 * wait on background work by polling, then read what the server received, what was stored in
 * shared preferences and which activity or dialog the app opened. Started intents and dialogs are
 * taken one at a time, so each step checks a new one.
 */
package hk.org.ha.mbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import hk.org.ha.mbooking.enquiry.mBookingEnquiryMainActivity;
import hk.org.ha.mbooking.serviceguide.mBookingServiceGuideMainActivity;
import hk.org.ha.mbooking.submission.mBookingSubmitInputFormMainActivity;
import hk.org.ha.mbooking.utility.common.DebugLogActivity;
import hk.org.ha.mbooking.utility.common.MbNumberHistory;

import bookingserver.BookingServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK-w360dp-h640dp-xhdpi")
public class MainFlowsTest extends MainTestSupport {

    /**
     * setup() takes the main screen through create, start and resume, which sets off its
     * background checks.
     */
    private static mBookingMainActivity start() {
        return Robolectric.buildActivity(mBookingMainActivity.class).setup().get();
    }

    private static void pushToken(String token) {
        // commit writes at once, so the new token is in place before the main screen reads it.
        app().getSharedPreferences("push_token_standin", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    /**
     * The actions of every error log the server received, in arrival order; a log without an
     * action adds an empty string.
     */
    private List<String> errorActions() {
        List<String> actions = new ArrayList<>();
        for (JSONObject log : server.errorLogs()) {
            actions.add(log.optString("erroraction"));
        }
        return actions;
    }

    /**
     * Waits until the activity has started something, takes that intent off the queue and checks
     * its class, so the next call sees the following one.
     */
    private static Intent started(Activity activity, Class<?> screen) throws Exception {
        waitFor(screen.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static AlertDialog newDialog(AlertDialog before) throws Exception {
        // A dialog counts as new only if it differs from before, is not a progress dialog and is
        // showing; passing in the last dialog handled keeps a still-latest one from being returned
        // twice.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void changedPushTokenIsReportedWhenThisDeviceHasBookings() throws Exception {
        seenBefore();
        pushToken("tok-2");
        // A booking number in this device's history is what gives the update something to move.
        new MbNumberHistory(app()).addNumber("MB1000017|Clinic");
        // The server's copy of the booking starts with the old token, so the test can see the
        // update move it.
        JSONObject booking = server.bookings().get("MB1000017").put("devicetoken", "tok-1");

        start();
        // The update is done once the stored old token has caught up with the new one and the
        // pending flag is cleared.
        waitFor("the token update", () -> "tok-2".equals(access().getString("bookha_old_token", ""))
                && !mBookingMainActivity.tokenUpdatePending);
        JSONObject sent = server.lastRequest("devicetokenupdate");
        assertEquals("tok-1", sent.getString("olddevicetoken"));
        assertEquals("tok-2", sent.getString("devicetoken"));
        assertEquals("MB1000017", sent.getString("lastrefno"));
        assertEquals("tok-2", booking.getString("devicetoken"));
        // The token update is logged to the server before anything else.
        assertEquals("TOKEN_UPDATE", errorActions().get(0));
        assertFalse(mBookingMainActivity.tokenUpdatePending);
    }

    @Test
    public void changedPushTokenWithNothingToMoveOnlyLogsNoUpdate() throws Exception {
        seenBefore();
        pushToken("tok-2");
        start();
        // With no bookings in the history nothing is sent, and only the two log entries are
        // written.
        waitFor("the no-update log", () -> errorActions().contains("TOKEN_UPDATE[NO UPDATE]")
                && !mBookingMainActivity.tokenUpdatePending);
        assertEquals("TOKEN_UPDATE", errorActions().get(0));
        assertNull(server.lastRequest("devicetokenupdate"));
        // The stored old token is left alone while the instant token holds the new one, so the two
        // still differ.
        assertEquals("tok-1", access().getString("bookha_old_token", ""));
        assertEquals("tok-2", access().getString("bookha_instant_token", ""));
    }

    @Test
    public void failedTokenUpdatesAreCountedAndTheLoopEndsWithoutACrash() throws Exception {
        seenBefore();
        pushToken("tok-2");
        new MbNumberHistory(app()).addNumber("MB1000017|Clinic");
        // Every request fails from here on.
        server.stop();
        final List<Throwable> crashes = new ArrayList<>();
        ActivityController<mBookingMainActivity> controller = Robolectric.buildActivity(mBookingMainActivity.class).create();
        // The handler is replaced after create() and before start(), so any crash thrown during
        // the retries that start() sets off lands in this list, and the test can assert there was
        // none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        controller.start();
        waitFor("the retries to end", () -> !mBookingMainActivity.tokenUpdatePending);
        assertTrue(crashes.toString(), crashes.isEmpty());
        // Failed updates leave the old token as it was.
        assertEquals("tok-1", access().getString("bookha_old_token", ""));
        // each failed request opened the error screen with 9002
        Intent error = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(mBookingCustomExceptionActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(9002, error.getIntExtra("errorCode", 0));
    }

    @Test
    public void pendingDebugLogIsUploadedAsAnErrorLogAndDeleted() throws Exception {
        seenBefore();
        // DebugLogActivity tests data/data/<package>/files/log.txt, relative: the files dir on a device
        File filesDir = new File("data/data/hk.org.ha.mbooking/files");
        filesDir.mkdirs();
        try {
            // The log helper is built by hand and given a context and an activity through its
            // fields instead of being launched.
            DebugLogActivity log = new DebugLogActivity();
            log.context = app();
            log.activity = Robolectric.buildActivity(Activity.class).create().get();
            log.appendLog("submission step 1 failed");
            assertTrue(log.logFileExists());

            start();
            waitFor("the log upload", () -> errorActions().contains("ERROR_LOG"));
            JSONObject sent = server.errorLogs().get(errorActions().indexOf("ERROR_LOG"));
            assertTrue(sent.getString("errordetails").contains("submission step 1 failed"));
            // The upload carries the log text and a non-empty key.
            assertFalse(sent.getString("key").isEmpty());
            // The file is removed only after the upload, so the test waits for that separately.
            waitFor("the log file to go", () -> !log.logFileExists());
        } finally {
            new File(filesDir, "log.txt").delete();
            // delete() fails on a folder that still holds files, which ends the loop; otherwise it
            // climbs from files through the package folder and both data folders until
            // getParentFile() returns null.
            for (File dir = filesDir; dir != null && dir.delete(); dir = dir.getParentFile()) {
            }
        }
    }

    @Test
    public void submitAsksPermissionThenPatientTypeAndOpensTheFormWithItsExtras() throws Exception {
        seenBefore();
        server.config().put("applicationProcessPeriod", ",");  // no hours given: the app keeps its own
        mBookingMainActivity main = start();
        click(main.findViewById(R.id.btnSubmitBook));
        // Without camera and storage permissions the first tap only asks for them, under a
        // progress dialog.
        waitFor("the camera permission request", () -> shadowOf(main).getLastRequestedPermission() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Earlier started intents are dropped so that the form is the next one taken.
        shadowOf(main).clearNextStartedActivities();
        click(main.findViewById(R.id.btnSubmitBook));
        AlertDialog type = newDialog(null);
        // Item 1 of the patient-type list leads to patientType "N" in the form's extras.
        shadowOf(type).clickOnItem(1);
        // In this flow the negative button confirms each dialog and moves on to the next one.
        click(type.getButton(AlertDialog.BUTTON_NEGATIVE));
        AlertDialog notice = newDialog(type);
        click(notice.getButton(AlertDialog.BUTTON_NEGATIVE));
        AlertDialog preparation = newDialog(notice);
        click(preparation.getButton(AlertDialog.BUTTON_NEGATIVE));

        Intent form = started(main, mBookingSubmitInputFormMainActivity.class);
        assertEquals("N", form.getStringExtra("patientType"));
        assertEquals("CHI", form.getStringExtra("language"));
        assertEquals("tok-1", form.getStringExtra("devicetoken"));
        // The session key, the specialty rules and the specialty and hospital lists all come with
        // the form, and the main screen keeps its clinic lists.
        assertFalse(form.getStringExtra("sk").isEmpty());
        assertFalse(form.getStringExtra("specialtyRules").isEmpty());
        Bundle lists = form.getBundleExtra("specHospBundle");
        assertTrue(lists.getStringArray("specList").length > 1);
        assertNotNull(main.getClinicLists());
    }

    @Test
    public void submitStopsAtTheErrorScreenWhenTheRulesOrTheKeyCannotBeHad() throws Exception {
        seenBefore();
        mBookingMainActivity main = start();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the specialty rules request fails (the server answers 3002) on the first load
        Field rules = BookingServer.class.getDeclaredField("specialtyRules");
        rules.setAccessible(true);
        Object rulesBefore = rules.get(server);
        // With the field set to null the server fails the rules request; the value is put back
        // after the first round.
        rules.set(server, null);
        AlertDialog notice = null;
        // Round 0 fails at the rules and opens the error screen; round 1 repeats the taps with the
        // rules back and reaches the preparation dialog.
        for (int round = 0; round < 2; round++) {
            click(main.findViewById(R.id.btnSubmitBook));
            AlertDialog type = newDialog(notice);
            shadowOf(type).clickOnItem(1);
            click(type.getButton(AlertDialog.BUTTON_NEGATIVE));
            notice = newDialog(type);
            click(notice.getButton(AlertDialog.BUTTON_NEGATIVE));
            if (round == 0) {
                // The rules failure opens the error screen with errorCode 0 rather than the
                // server's code.
                assertEquals(0, started(main, mBookingCustomExceptionActivity.class).getIntExtra("errorCode", -1));
                rules.set(server, rulesBefore);
            }
        }
        // then the session key request fails: the error screen opens, not the form
        AlertDialog preparation = newDialog(notice);
        // The server goes down just before the last confirm, so the session key request is the one
        // that fails.
        server.stop();
        click(preparation.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(9002, started(main, mBookingCustomExceptionActivity.class).getIntExtra("errorCode", 0));
        // The key request's progress dialog must close, and no form may follow the error screen.
        waitFor("the key request to end", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void enquiryPromptsForNotificationsOnceThenOpens() throws Exception {
        seenBefore();
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // All notifications are cleared and then turned off, so the enquiry button meets the
        // prompt.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        mBookingMainActivity main = start();
        click(main.findViewById(R.id.btnEnquiry));
        AlertDialog prompt = newDialog(null);
        assertEquals(main.getString(R.string.appt_reminder_notification_permission_msg), shadowOf(prompt).getMessage().toString());
        // Answering the prompt with the negative button records that it was shown and opens
        // nothing.
        click(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(access().getBoolean("prompt_notification_message", false));
        assertNull(shadowOf(main).peekNextStartedActivity());

        // With that flag stored, the second tap skips the prompt and opens the enquiry.
        click(main.findViewById(R.id.btnEnquiry));
        Intent enquiry = started(main, mBookingEnquiryMainActivity.class);
        assertEquals("CHI", enquiry.getStringExtra("language"));
        assertEquals("tok-1", enquiry.getStringExtra("devicetoken"));
    }

    @Test
    public void serviceGuideOpensAfterTheParameterCheck() throws Exception {
        seenBefore();
        mBookingMainActivity main = start();
        click(main.findViewById(R.id.btnService));
        Intent guide = started(main, mBookingServiceGuideMainActivity.class);
        assertEquals("CHI", guide.getStringExtra("language"));
        // The guide opens only after the server has seen the start request.
        assertNotNull(server.lastRequest("start"));
    }

    @Test
    public void maintenanceAndAnnouncementsComeBeforeTheActions() throws Exception {
        seenBefore();
        // With a maintenance message set, the button shows it in a dialog first.
        server.config().put("maintenanceMessage", "系統維修至下午六時");
        mBookingMainActivity main = start();
        click(main.findViewById(R.id.btnService));
        AlertDialog message = newDialog(null);
        assertEquals("系統維修至下午六時", shadowOf(message).getMessage().toString());

        // "Y" in isUnderMaintenance: the dialog's button leads to the store listing, not the screen
        server.config().put("maintenanceMessage", "").put("isUnderMaintenance", "Y");
        click(main.findViewById(R.id.btnEnquiry));
        AlertDialog update = newDialog(message);
        assertEquals(main.getString(R.string.maintenance_msg), shadowOf(update).getMessage().toString());
        // The positive button opens the app's store listing through the market scheme, and no
        // screen follows it.
        click(update.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=hk.org.ha.mbooking", store.getDataString());
        assertNull(shadowOf(main).peekNextStartedActivity());

        // an announcement's pieces are put together per action; only the enquiry goes on after it
        server.config().put("isUnderMaintenance", "N").put("systemAnnouncementsChi", "A|B|C|D|E|F");
        click(main.findViewById(R.id.btnEnquiry));
        AlertDialog announcement = newDialog(update);
        // For the enquiry the pieces are used in the order 0, 4, 1, 5, 2, so "A|B|C|D|E|F" gives
        // "AEBFC" and piece 3 is left out.
        assertEquals("AEBFC", shadowOf(announcement).getMessage().toString());
        // After the announcement's positive button the enquiry screen opens.
        click(announcement.getButton(AlertDialog.BUTTON_POSITIVE));
        started(main, mBookingEnquiryMainActivity.class);

        // a plain announcement, without the pieces, shows as it is
        server.config().put("systemAnnouncementsChi", "今晚系統維修");
        click(main.findViewById(R.id.btnEnquiry));
        // newDialog is given the previous announcement, so this plain one is the new dialog it
        // finds.
        assertEquals("今晚系統維修", shadowOf(newDialog(announcement)).getMessage().toString());
    }
}
