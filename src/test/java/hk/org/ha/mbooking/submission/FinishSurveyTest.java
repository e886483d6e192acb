/*
 * Tests the finish screen reached after a complete submission, the survey offered from it, the
 * list of recommended apps, and the error screen when the server is unreachable. flow.book runs a
 * whole new-patient submission through every screen and returns the finish activity. The tests
 * then press the finish button and answer the survey offer: the negative button opens the survey,
 * and the positive button skips it and leads to the app list. They check both the screens and the
 * requests the in-process server recorded. Stopping the server before a request is expected to
 * start mBookingCustomExceptionActivity with error code 9002.
 */
package hk.org.ha.mbooking.submission;

import static hk.org.ha.mbooking.submission.SubmitFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.RadioButton;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.mBookingMainActivity;
import hk.org.ha.mbooking.utility.BookingDetails;
import hk.org.ha.mbooking.utility.common.MbNumberHistory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6, 7 and 8: the finish screen, the survey and the recommended app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishSurveyTest {

    /**
     * Each test gets a new server, so the bookings and recorded requests start empty.
     */
    @Rule
    public final SubmitFlow flow = new SubmitFlow();

    @Test
    public void finishShowsTheNumberAndTheSurveyIsAnsweredAndSent() throws Exception {
        // book fills the form with Ear first, then reselects the given specialty and clinic before
        // going through the remaining screens.
        mBookingSubmitFinishMainActivity finish = flow.book("Ear", "Queen Mary");
        // shortRef drops the first and last characters, the brackets, of the shown reference, so
        // "(MB1234567)" gives "MB1234567".
        String ref = shortRef(finish);
        assertTrue(ref, ref.matches("MB\\d{7}"));
        assertEquals("We normally process your application within 14 working days (at most 21 working days)."
                + " For enquiries, please call 21000100.", text(finish, R.id.tvAttentionView));
        // The saved history entry is the reference joined to the clinic code by "|".
        assertEquals("kept for the enquiry screen", ref + "|QMH", new MbNumberHistory(finish).getNumbers().get(0));
        finish.onBackPressed();
        // Back is swallowed on this screen; the only way on is the finish button.
        assertTrue("back does not leave", !finish.isFinishing());

        clickText(finish, R.string.sub_btn_finish);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(finish.getString(R.string.survey_message_detail), message(offer));
        // The negative button accepts the survey offer.
        press(offer, DialogInterface.BUTTON_NEGATIVE);
        mBookingSurveyActivity survey = open(mBookingSurveyActivity.class, awaitStarted(finish, mBookingSurveyActivity.class));
        assertEquals("1. Overall, how satisfied are you with this submission?", text(survey, R.id.tvSurveyQuestion1));
        assertEquals("4. Where did you learn about this app?", text(survey, R.id.tvSurveyQuestion4));
        assertEquals("Clinic", ((RadioButton) survey.findViewById(R.id.rb_survey_q4_2)).getText().toString());
        assertTrue(survey.findViewById(R.id.et_survey_q5).isShown());

        clickText(survey, R.string.sub_btn_submit);
        // Submitting with no answers names questions 1 to 4, so question 5 is optional.
        assertEquals("Please answer questions 1 to 4", dismissAlert());

        click(survey, R.id.ibtnRating4_q1);
        assertEquals(survey.getString(R.string.survey_rate_4), text(survey, R.id.tv_emoji_q1));
        click(survey, R.id.ibtnRating5_q2);
        click(survey, R.id.rb_survey_q3_Y);
        click(survey, R.id.rb_survey_q4_2);
        type(survey, R.id.et_survey_q5, "Easy to use");
        // Keeps the current dialog so that awaitDialog waits for a different one, the thanks alert
        // that appears only after the server has answered.
        Dialog before = ShadowDialog.getLatestDialog();
        clickText(survey, R.string.sub_btn_submit);
        AlertDialog thanks = (AlertDialog) awaitDialog(before);
        assertEquals(survey.getString(R.string.survey_finish_message), message(thanks));
        // The answers are sent as question=answer pairs joined by "|": rating buttons give 4 and
        // 5, question 3 gives Y, question 4 gives the index of its radio button, and question 5
        // gives the typed text.
        assertEquals("1=4|2=5|3=Y|4=2|5=Easy to use",
                flow.server.bookings().get(ref).getJSONObject("survey").getString("answers"));
        press(thanks, DialogInterface.BUTTON_NEGATIVE);
        awaitStarted(survey, mBookingMainActivity.class);
    }

    @Test
    public void recommendedAppIsOfferedWhenTheSpecialtyNamesOneNotInstalled() throws Exception {
        mBookingSubmitFinishMainActivity finish = flow.book("Obstetrics (Antenatal)", "Queen Mary");
        // The Obstetrics (Antenatal) specialty maps to the post-app specialty "OBS", which leads
        // to the single HAGO entry below.
        assertEquals("OBS", finish.getPostAppSpec());
        clickText(finish, R.string.sub_btn_finish);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        press(offer, DialogInterface.BUTTON_POSITIVE);  // no survey

        // awaitDialog waits for a showing dialog other than the offer that is not a progress
        // dialog, so the spinner shown while the app list loads is passed over.
        Dialog apps = awaitDialog(offer);
        ListView list = apps.findViewById(R.id.lv_external_app);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("HAGO", ((BookingDetails) list.getAdapter().getItem(0)).getAppCode());
        assertEquals("appdata for HAGO", "HAGO", flow.server.lastRequest("appdata").getString("appcode"));
    }

    @Test
    public void afterTheBookingFailedRequestsOpenTheErrorScreen() throws Exception {
        mBookingSubmitFinishMainActivity finish = flow.book("Obstetrics (Antenatal)", "Queen Mary");
        // With the server stopped, both the survey path and the recommended-app path must fail
        // with 9002.
        flow.server.stop();
        clickText(finish, R.string.sub_btn_finish);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);  // the survey
        assertEquals(9002, awaitStarted(finish, mBookingCustomExceptionActivity.class).getIntExtra("errorCode", 0));
        // Under Robolectric, starting the error screen is only recorded and the finish screen
        // stays up, so the same button can be pressed again.
        clickText(finish, R.string.sub_btn_finish);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);  // no survey: the recommended app
        assertEquals(9002, awaitStarted(finish, mBookingCustomExceptionActivity.class).getIntExtra("errorCode", 0));
    }

    @Test
    public void afterTheSurveyAFailedAppListOpensTheErrorScreen() throws Exception {
        mBookingSubmitFinishMainActivity finish = flow.book("Obstetrics (Antenatal)", "Queen Mary");
        clickText(finish, R.string.sub_btn_finish);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        mBookingSurveyActivity survey = open(mBookingSurveyActivity.class, awaitStarted(finish, mBookingSurveyActivity.class));
        click(survey, R.id.ibtnRating4_q1);
        click(survey, R.id.ibtnRating5_q2);
        click(survey, R.id.rb_survey_q3_Y);
        click(survey, R.id.rb_survey_q4_2);
        Dialog before = ShadowDialog.getLatestDialog();
        clickText(survey, R.string.sub_btn_submit);
        AlertDialog thanks = (AlertDialog) awaitDialog(before);
        // Stopped after the thanks alert appears, so only the request made when it is closed
        // fails.
        flow.server.stop();
        press(thanks, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(9002, awaitStarted(survey, mBookingCustomExceptionActivity.class).getIntExtra("errorCode", 0));
    }
}
