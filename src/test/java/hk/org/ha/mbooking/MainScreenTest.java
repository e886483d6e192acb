/*
 * Drives the main booking screen under Robolectric. It covers the first-run terms dialog and the
 * update notice, the two language menu items, the news banner popup, the exit question on back,
 * and a rendered screenshot. Each test builds the activity through start() and reads the first-run
 * flags from the preferences that access() opens. A test that must skip the dialogs calls
 * seenBefore() before starting. The inherited setup starts the booking server before each test and
 * stops it afterwards.
 */
package hk.org.ha.mbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The qualifiers fix a Hong Kong Chinese locale and a 360 by 640 dp screen at xhdpi, which is two
 * pixels per dp, so 720 by 1280 pixels; titles are therefore expected in Chinese unless the app's
 * saved language says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK-w360dp-h640dp-xhdpi")
public class MainScreenTest extends MainTestSupport {

    /**
     * setup() takes the activity through create, start, resume and visible, so any dialog shown
     * while starting is already recorded by ShadowDialog when this returns.
     */
    private static mBookingMainActivity start() {
        return Robolectric.buildActivity(mBookingMainActivity.class).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunShowsTermsThenNoticeAndLaterRunsOnlyTheNotice() {
        mBookingMainActivity main = start();
        assertEquals("預約新症", main.getSupportActionBar().getTitle().toString());
        assertNotNull(main.findViewById(R.id.btnSubmitBook));

        // Without seenBefore() the first-run flag is missing, so the terms dialog is the latest
        // one, and its confirm button stays disabled until the declaration box is ticked.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(text(terms.getWindow().getDecorView(), R.id.tvTermsOfUse).startsWith("使用條款"));
        ImageButton confirm = terms.findViewById(R.id.ibtnConfirm);
        assertFalse(confirm.isEnabled());
        CheckBox declaration = terms.findViewById(R.id.cbDeclaration);
        click(declaration);
        assertTrue(confirm.isEnabled());
        click(confirm);
        assertFalse(terms.isShowing());
        // getBoolean defaults to true, so reading false proves that confirming stored the flag;
        // the same check follows for update_notice.
        assertFalse(access().getBoolean("first_access_1_4_0", true));

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(main.getString(R.string.appt_reminder_notification_promote_msg),
                text(notice.getWindow().getDecorView(), R.id.tvNewPreparation1));
        click(notice.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(access().getBoolean("update_notice", true));

        // later start with the notice still unconfirmed: only the notice
        access().edit().putBoolean("update_notice", true).commit();
        // Resetting ShadowDialog empties the shown list, so the count covers only the second
        // start; with the terms flag still false, exactly one AlertDialog, the notice, must
        // appear.
        ShadowDialog.reset();
        start();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void languageSwitchGoesToEnglishAndBackAndIsKept() {
        seenBefore();
        ActivityController<mBookingMainActivity> controller = Robolectric.buildActivity(mBookingMainActivity.class).setup();
        mBookingMainActivity main = controller.get();
        assertEquals("CHI", ((mBookingMapping) main.getApplication()).getDefaultLanguage());

        // The locale item saves "en", finishes this activity and starts it again; the started
        // intent is replayed below as the restart.
        shadowOf(main).clickMenuItem(R.id.item_change_locale);
        assertEquals("en", new LocaleHelper(app()).getSavedLanguage());
        assertTrue(main.isFinishing());
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(mBookingMainActivity.class.getName(), again.getComponent().getClassName());

        // the next start (the restarted screen, or the app run again) is in English
        mBookingMainActivity english = Robolectric.buildActivity(mBookingMainActivity.class, again).setup().get();
        assertEquals("Book HA", english.getSupportActionBar().getTitle().toString());
        assertEquals("EN", ((mBookingMapping) english.getApplication()).getDefaultLanguage());
        assertEquals("Latest news", text(english.getWindow().getDecorView(), R.id.tvBannerExtraInformation));

        // item_change_text sets the saved language back to "default", which a fresh start shows as
        // the Chinese title with the language CHI.
        shadowOf(english).clickMenuItem(R.id.item_change_text);
        assertEquals("default", new LocaleHelper(app()).getSavedLanguage());
        mBookingMainActivity chinese = start();
        assertEquals("預約新症", chinese.getSupportActionBar().getTitle().toString());
        assertEquals("CHI", ((mBookingMapping) chinese.getApplication()).getDefaultLanguage());
    }

    @Test
    public void bannerOpensOverTheDimmedScreenAndCloses() {
        seenBefore();
        mBookingMainActivity main = start();
        View info = main.findViewById(R.id.tvBannerExtraInformation);
        // Opening the banner hides the info text and dims the window to half opacity; closing it
        // must undo both.
        click(info);
        PopupWindow banner = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(banner.isShowing());
        assertEquals(View.INVISIBLE, info.getVisibility());
        assertEquals(0.5f, main.getWindow().getAttributes().alpha, 0.001f);

        click(banner.getContentView().findViewById(R.id.iv_banner));
        Intent news = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, news.getAction());
        // The banner image opens the news link in a browser, and under these qualifiers the link
        // carries the Lang value checked here.
        assertTrue(news.getDataString().contains("Lang=CHIB5"));

        click(banner.getContentView().findViewById(R.id.btnExpandedBannerUpArrowRight));
        assertFalse(banner.isShowing());
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(1f, main.getWindow().getAttributes().alpha, 0.001f);
    }

    @Test
    public void backAsksBeforeLeaving() {
        seenBefore();
        mBookingMainActivity main = start();
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_app_msg), shadowOf(exit).getMessage().toString());
        // In this dialog the positive button keeps the app open and only the negative button
        // finishes the activity.
        click(exit.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(main.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotOfTheMainScreen() throws Exception {
        seenBefore();
        mBookingMainActivity main = start();
        View decor = main.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() render real pixels; the bitmap takes the decor view's
        // laid-out size, so it follows the screen set by the qualifiers.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The folder comes from the screenshot.dir system property, or target/screenshots when it
        // is unset; mkdirs creates it if missing.
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), "main-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(out)) {
            // compress returns false if encoding fails; PNG is lossless, so the quality argument
            // of 100 has no effect.
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, png));
        }
        System.out.println("SCREENSHOT " + out.getAbsolutePath());
    }
}
