/*
 * Checks the service guide's menus and static pages, starting each activity with Robolectric and
 * reading the intents it starts. intent and title are shared with the FAQ and manual-page tests.
 * Every screen is opened with the language extra "EN", and tapRow taps a list row and checks that
 * the screen it starts receives that language. The main menu sends rows 0, 2, 4, 5, 6 and 7 to the
 * all-content screen with the row index as serviceGuideType, and rows 1 and 3 to the user and
 * technical manual menus. The user manual's first row asks for a patient type in a dialog before
 * opening its manual.
 */
package hk.org.ha.mbooking.serviceguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.LocaleHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 4 and 5 of the service guide: its menus and the static pages. */
@RunWith(RobolectricTestRunner.class)
public class ServiceGuideMenusTest {

    @Before
    public void englishAsTheHomeScreenLeavesIt() {
        new LocaleHelper(RuntimeEnvironment.getApplication()).setLanguage("en");
    }

    /**
     * Every service-guide screen in these tests is started with "EN" as its language extra, as the
     * home screen passes it.
     */
    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("language", "EN");
    }

    static String title(Activity a) {
        // The title is read from the support action bar, so the screen must be an
        // AppCompatActivity.
        return ((AppCompatActivity) a).getSupportActionBar().getTitle().toString();
    }

    /** Taps the row and returns the screen it started, checking the language is passed on. */
    private static Intent tapRow(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        shadowOf(list).performItemClick(position);
        // The looper is idled so the click's handler has run before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(a).getNextStartedActivity();
        // A row that opens a dialog instead of a screen starts nothing, so null is returned and
        // the language check is skipped.
        if (next != null) {
            assertEquals("EN", next.getStringExtra("language"));
        }
        return next;
    }

    @Test
    public void serviceGuideMenuShowsVersionAndEachRowOpensItsPage() {
        Activity a = Robolectric.buildActivity(mBookingServiceGuideMainActivity.class,
                intent(mBookingServiceGuideMainActivity.class)).setup().get();
        assertEquals("Service Guide", title(a));
        // The version shown is compared as the literal "1.6.6".
        assertEquals("1.6.6", ((TextView) a.findViewById(R.id.tvVersionNumber)).getText().toString());
        ListView list = a.findViewById(R.id.lvServiceGuideList);
        assertEquals(8, list.getCount());
        assertEquals("FAQ", list.getItemAtPosition(2));

        // For these rows the row index itself is passed as serviceGuideType, which is why the FAQ
        // test opens its screen with 2.
        for (int row : new int[] {0, 2, 4, 5, 6, 7}) {
            Intent next = tapRow(a, R.id.lvServiceGuideList, row);
            assertEquals(mBookingServiceGuideAllContentMainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(row, next.getIntExtra("serviceGuideType", -1));
        }
        assertEquals(mBookingServiceGuideUserManualMainActivity.class.getName(),
                tapRow(a, R.id.lvServiceGuideList, 1).getComponent().getClassName());
        assertEquals(mBookingServiceGuideTechManualMainActivity.class.getName(),
                tapRow(a, R.id.lvServiceGuideList, 3).getComponent().getClassName());

        // in Chinese, as the home screen leaves the app for "CHI"
        new LocaleHelper(RuntimeEnvironment.getApplication()).setLanguage("default");
        // With the locale set to "default" and "CHI" passed as the language, the title and row
        // labels come out in Chinese.
        Activity chinese = Robolectric.buildActivity(mBookingServiceGuideMainActivity.class,
                intent(mBookingServiceGuideMainActivity.class).putExtra("language", "CHI")).setup().get();
        assertEquals("服務指南", title(chinese));
        assertEquals("常見問題", ((ListView) chinese.findViewById(R.id.lvServiceGuideList)).getItemAtPosition(2));
    }

    @Test
    public void staticPagesShowTheirTextWithClickableLinks() {
        // The three arrays run in parallel: the guide type, its title, and the string resource its
        // text is built from.
        int[] types = {0, 4, 5, 6, 7};
        String[] titles = {"About", "Terms of Use", "Disclaimer", "Copyright", "Privacy Policy"};
        int[] pages = {R.string.service_guide_about, R.string.service_guide_terms_of_use, R.string.service_guide_disclaimer,
                R.string.service_guide_copyright, R.string.service_guide_privacy_policy};
        for (int i = 0; i < types.length; i++) {
            Activity a = Robolectric.buildActivity(mBookingServiceGuideAllContentMainActivity.class,
                    intent(mBookingServiceGuideAllContentMainActivity.class).putExtra("serviceGuideType", types[i])).setup().get();
            assertEquals(titles[i], title(a));
            TextView content = a.findViewById(R.id.tvContent);
            String text = content.getText().toString();
            assertTrue(text.length() > 20);
            // The shown text must equal the resource rendered as HTML, so markup in the resource
            // never appears raw.
            assertEquals(Html.fromHtml(a.getString(pages[i])).toString(), text);
            // LinkMovementMethod is what makes the links in the text respond to taps.
            assertTrue(content.getMovementMethod() instanceof LinkMovementMethod);
        }

        // the about page's link opens in the browser when tapped
        Activity about = Robolectric.buildActivity(mBookingServiceGuideAllContentMainActivity.class,
                intent(mBookingServiceGuideAllContentMainActivity.class).putExtra("serviceGuideType", 0)).setup().get();
        TextView content = about.findViewById(R.id.tvContent);
        // The about page's text holds exactly one URLSpan.
        URLSpan[] links = ((Spanned) content.getText()).getSpans(0, content.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(content);
        // Tapping the span starts an ACTION_VIEW intent for its URL, which is read back from the
        // application.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(links[0].getURL()), browser.getData());
    }

    @Test
    public void userManualMenuAsksThePatientTypeAndOpensEachManual() {
        Activity a = Robolectric.buildActivity(mBookingServiceGuideUserManualMainActivity.class,
                intent(mBookingServiceGuideUserManualMainActivity.class)).setup().get();
        assertEquals("User Manual", title(a));
        assertEquals(4, ((ListView) a.findViewById(R.id.lvServiceGuideList)).getCount());

        // "attend HA": confirming without a choice is refused with its message
        assertNull(tapRow(a, R.id.lvServiceGuideList, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, shadowOf(dialog).getItems().length);
        // The negative button is the one that confirms here. Pressed with no choice made, it only
        // shows the alert_new_old_pat_option toast and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.alert_new_old_pat_option), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // each choice opens the submit manual for its patient type
        String[] types = {"O", "N", "U"};
        for (int choice = 0; choice < 3; choice++) {
            tapRow(a, R.id.lvServiceGuideList, 0);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(dialog).clickOnItem(choice);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(mBookingServiceGuideUserManualSubmitActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(types[choice], next.getStringExtra("patientType"));
            assertEquals("EN", next.getStringExtra("language"));
        }

        assertEquals(mBookingServiceGuideUserManualEnquiryActivity.class.getName(),
                tapRow(a, R.id.lvServiceGuideList, 1).getComponent().getClassName());
        assertEquals(mBookingServiceGuideUserManualCancelActivity.class.getName(),
                tapRow(a, R.id.lvServiceGuideList, 2).getComponent().getClassName());
        // The fourth row opens the image example, which is then started from that same intent to
        // check what it shows.
        Intent example = tapRow(a, R.id.lvServiceGuideList, 3);
        assertEquals(mBookingServiceGuideUserManualImageExampleActivity.class.getName(), example.getComponent().getClassName());

        Activity shown = Robolectric.buildActivity(mBookingServiceGuideUserManualImageExampleActivity.class, example).setup().get();
        assertEquals("Example of Image", title(shown));
        // The example screen's image is the first child of its content view and is built from
        // img_image_example.
        ImageView image = (ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.img_image_example, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void technicalManualMenuOpensCameraCalendarAndNotificationManuals() {
        Activity a = Robolectric.buildActivity(mBookingServiceGuideTechManualMainActivity.class,
                intent(mBookingServiceGuideTechManualMainActivity.class)).setup().get();
        assertEquals("Technical Manual", title(a));
        assertEquals(3, ((ListView) a.findViewById(R.id.lvServiceGuideTechManualList)).getCount());
        Class<?>[] manuals = {mBookingServiceGuideTechManualCameraActivity.class,
                mBookingServiceGuideTechManualCalendarActivity.class, mBookingServiceGuideTechManualNotificationActivity.class};
        // The three rows of the technical manual list open the camera, calendar and notification
        // manuals, in that order.
        for (int row = 0; row < 3; row++) {
            assertEquals(manuals[row].getName(),
                    tapRow(a, R.id.lvServiceGuideTechManualList, row).getComponent().getClassName());
        }
    }
}
