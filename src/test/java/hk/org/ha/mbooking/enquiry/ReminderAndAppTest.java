/*
 * Tests, on Robolectric against the booking server that the inherited enquiry setup provides, two
 * things that follow an appointment enquiry: the prompt to register or move appointment reminders
 * to this device, and the dialog that recommends an app configured for the appointment's specialty
 * when the result is left. Each test drives the screens through the inherited helpers and lets
 * queued work run with settle(). It then checks both what is on screen and what the server
 * recorded: stored device tokens, the last request of a kind, and error-log entries. Identity
 * comparisons of the last request (assertSame) are how the tests prove that no new request was
 * sent.
 */
package hk.org.ha.mbooking.enquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryMultiAppointmentActivity;
import hk.org.ha.mbooking.enquiry.application.mBookingEnquiryResultMainActivity;
import hk.org.ha.mbooking.submission.SubmitFlow;
import hk.org.ha.mbooking.utility.common.ExternalAppDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 10: the reminder registration and the recommended app after an appointment. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAndAppTest extends EnquiryFlow {

    /**
     * Opens the result screen for reference 1000082 with the given HKID parts. The server files
     * this booking as MB1000082, the key that boundDevice and the token assertions use.
     */
    private mBookingEnquiryResultMainActivity eyeAppointment() {
        return enquiryFor(mBookingEnquiryResultMainActivity.class, "EN", "1000082", "R", "246810", "6");
    }

    /** Eye (OPH) appointments recommend the HA Go app. */
    private void recommendHaGo() throws Exception {
        // Adds to the server's configuration an entry keyed by the specialty code OPH. Its
        // android_uri is the package name that the download link, the store fallback and the
        // installed-package check below all depend on. It must run before eyeAppointment so the
        // screen sees it.
        server.config().getJSONObject("postAppActionBySpecialty")
                .put("OPH", new JSONObject().put("action", "APPLIST").put("appid", "HAGO").put("android_uri", "hk.org.ha.hago"));
    }

    private String boundDevice(String reference) throws Exception {
        // The device token the server now stores for that booking; this is how a test sees the
        // outcome of the reminder answer.
        return server.bookings().get(reference).getString("devicetoken");
    }

    @Test
    public void remindersAreOfferedForANewAppointmentAndTheAnswerIsSent() throws Exception {
        // A booking with no device bound yet, so this first enquiry asks.
        eyeAppointment();
        Dialog offer = dialog();
        assertTrue(texts(offer).startsWith("Appointment Reminder | Would you like to receive appointment reminders on this device?"));
        // Accepting sends the token update, and settle lets the request finish before the server
        // is read.
        press(offer, YES_ON_THE_LEFT);
        settle();
        assertEquals("token-of-this-device", boundDevice("MB1000082"));

        // already this device's: nothing to ask or send
        JSONObject sent = server.lastRequest("devicetokenupdate");
        eyeAppointment();
        assertNull(dialog());
        // assertSame compares identity, so any new devicetokenupdate request would have replaced
        // the stored object and failed this check.
        assertSame(sent, server.lastRequest("devicetokenupdate"));
    }

    @Test
    public void movingRemindersFromAnotherDeviceIsAskedUnlessThatPromptIsOff() throws Exception {
        // Reference 1000090 lists several appointments. Picking the row at index 3 opens one whose
        // reminders, per the server's data, go to another device.
        mBookingEnquiryMultiAppointmentActivity list = enquiryFor(mBookingEnquiryMultiAppointmentActivity.class, "EN", "1000090", "WX", "123456", "9");
        pick(list, 3);
        Dialog offer = dialog();
        assertTrue(texts(offer).startsWith("Change Reminder Device | Appointment reminders are now sent to another device."));
        // The positive button declines the move here: the request carries tokenupdate "N" and the
        // booking keeps the other device's token.
        press(offer, android.content.DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("N", server.lastRequest("devicetokenupdate").getString("tokenupdate"));
        assertEquals("token-of-another-device", boundDevice("MB1000090"));

        // With the prompt switched off in the configuration, the same pick moves the reminders
        // without asking, so the booking ends up bound to this device.
        server.config().put("isRebundlePromptEnabled", "N");
        list = enquiryFor(mBookingEnquiryMultiAppointmentActivity.class, "EN", "1000090", "WX", "123456", "9");
        pick(list, 3);
        assertNull(dialog());
        assertEquals("token-of-this-device", boundDevice("MB1000090"));
    }

    /** The app's row in the recommended-app dialog. */
    private static View row(Dialog apps) {
        // Exactly one app row is expected, matching the single app the configuration names for the
        // specialty.
        ViewGroup list = apps.findViewById(R.id.lv_external_app);
        assertEquals(1, list.getChildCount());
        return list.getChildAt(0);
    }

    @Test
    public void leavingTheResultRecommendsTheSpecialtysAppOnce() throws Exception {
        recommendHaGo();
        mBookingEnquiryResultMainActivity result = eyeAppointment();
        // Leaving the result triggers the recommendation. The screen asks the server for the app's
        // data (an appdata request with the configured appid) and shows the dialog instead of
        // finishing.
        result.onBackPressed();
        settle();
        Dialog apps = dialog();
        assertTrue(apps instanceof ExternalAppDialog);
        assertEquals("HAGO", server.lastRequest("appdata").getString("appcode"));
        assertTrue(texts(apps).startsWith("HA Go | Appointments, follow-ups and medication"));
        assertFalse(result.isFinishing());

        // The count is taken before the click so that the wait below can detect the new log entry,
        // which arrives asynchronously.
        int logged = server.errorLogs().size();
        row(apps).findViewById(R.id.tv_external_app_download).performClick();
        // Download both closes the dialog and finishes the result screen.
        assertFalse(apps.isShowing());
        assertTrue(result.isFinishing());
        SubmitFlow.await("the download log", () -> server.errorLogs().size() > logged);
        JSONObject log = server.errorLogs().get(server.errorLogs().size() - 1);
        assertEquals("DOWNLOAD_ENQ", log.getString("erroraction"));
        // The details join the app's name, the specialty code and "(FUTURE)".
        assertEquals("HA Go - OPH(FUTURE)", log.getString("errordetails"));
        Intent store = shadowOf(result).getNextStartedActivity();
        // With no activity check in force, the first started intent is the market: link built from
        // android_uri.
        assertEquals(Uri.parse("market://details?id=hk.org.ha.hago"), store.getData());
    }

    @Test
    public void withoutAStoreAppTheDownloadOpensTheStoresWebPage() throws Exception {
        recommendHaGo();
        mBookingEnquiryResultMainActivity result = eyeAppointment();
        // Only the https store page gets a resolver. checkActivities(true) makes Robolectric
        // refuse to start an intent that nothing resolves, so the market: link fails and the
        // screen must fall back to this web link.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=hk.org.ha.hago"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "a.browser";
        browser.activityInfo.name = "a.browser.Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app()).checkActivities(true);
        result.onBackPressed();
        settle();
        row(dialog()).findViewById(R.id.tv_external_app_download).performClick();
        assertEquals(web.getData(), shadowOf(result).getNextStartedActivity().getData());
    }

    @Test
    public void aFailedAppListShowsTheErrorScreen() throws Exception {
        recommendHaGo();
        mBookingEnquiryResultMainActivity result = eyeAppointment();
        // Stopping the server makes the appdata request fail, which routes to the custom error
        // screen with the asserted code instead of showing the dialog.
        server.stop();
        result.onBackPressed();
        settle();
        Intent error = shadowOf(result).getNextStartedActivity();
        assertEquals(mBookingCustomExceptionActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(9002, error.getIntExtra("errorCode", 0));
    }

    @Test
    public void noRecommendationWhenTheAppIsInstalledOrAlreadyOffered() throws Exception {
        recommendHaGo();
        mBookingEnquiryResultMainActivity result = eyeAppointment();
        // Answers the reminder prompt first so that it is not the dialog seen later.
        press(dialog(), YES_ON_THE_LEFT);
        settle();
        // after the calendar, coming back offers it once, and only closes the dialog
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_CALENDAR);
        result.onAddApptToCalendar(null);
        shadowOf(result).getNextStartedActivity();
        // Pausing and resuming the screen models coming back from the calendar, which is when the
        // recommendation is offered.
        opened.pause().resume();
        settle();
        Dialog apps = dialog();
        // Cancel only closes the dialog, and the screen stays open.
        row(apps).findViewById(R.id.tv_external_app_cancel).performClick();
        assertFalse(apps.isShowing());
        assertFalse(result.isFinishing());
        // The app was already offered on this screen, so Back now finishes with no dialog.
        result.onBackPressed();
        settle();
        assertNull(dialog());
        assertTrue(result.isFinishing());

        // Installing the recommended package on the device suppresses the offer on a fresh result
        // screen, and no appdata request is made at all.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "hk.org.ha.hago";
        shadowOf(app().getPackageManager()).installPackage(installed);
        JSONObject asked = server.lastRequest("appdata");
        result = eyeAppointment();
        result.onBackPressed();
        settle();
        assertNull(dialog());
        assertTrue(result.isFinishing());
        assertSame(asked, server.lastRequest("appdata"));
    }
}
