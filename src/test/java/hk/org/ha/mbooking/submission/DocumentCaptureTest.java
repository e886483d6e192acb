/*
 * Tests the document step, where the patient gives an identity card photo and a proof of address,
 * by driving the real screens under Robolectric with SubmitFlow's helpers against the in-process
 * booking server. Each test opens the input form, fills it and presses Next to reach the screen.
 * It then clicks buttons, plays the camera by handing back a photo, and reads the alert the screen
 * raises. The order of the messages that nextMessage returns shows which missing item the screen
 * checks first. Saved images are checked through flow.stored, where slot 1 is the ID card and slot
 * 2 the address proof.
 */
package hk.org.ha.mbooking.submission;

import static hk.org.ha.mbooking.submission.SubmitFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.ImageView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.mBookingTouchImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: identity document and address proof (step 2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentCaptureTest {

    /**
     * The rule's before() sets English, starts a new booking server and grants camera and storage
     * for each test, and after() stops the server, so no server state carries over between tests.
     */
    @Rule
    public final SubmitFlow flow = new SubmitFlow();

    /**
     * Presses the submit button, then reads the latest alert and closes it with its positive
     * button.
     */
    private static String nextMessage(mBookingSubmitDocumentCaptureMainActivity docs) {
        click(docs, R.id.ibtn_hkidSubmit);
        return dismissAlert();
    }

    @Test
    public void newPatientPhotographsTheIdCardAndTypesTheAddress() throws Exception {
        // "N" picks index 1 of "ONU" in the patient-type list, which also brings the extra
        // new-patient notice before the form.
        mBookingSubmitInputFormMainActivity form = flow.inputForm("N");
        // false leaves the name fields empty, since the form hides them from new patients.
        fillForm(form, false);
        mBookingSubmitDocumentCaptureMainActivity docs = documents(form);
        // With nothing captured yet, the missing ID photo is reported before anything else.
        assertEquals(docs.getString(R.string.hkid_img_missing), nextMessage(docs));

        click(docs, R.id.ibtn_hkidCamera);
        // The camera button first shows a choice list; index 1 must read the document_submit_by_bc
        // string.
        AlertDialog kind = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(docs.getString(R.string.document_submit_by_bc), kind.getListView().getAdapter().getItem(1).toString());
        // The negative button goes on to the system camera, and takePhoto must come next because
        // it consumes the capture intent as the next started activity.
        press(kind, DialogInterface.BUTTON_NEGATIVE);
        // takePhoto writes a 640x480 JPEG at the file the intent's EXTRA_OUTPUT points to, then
        // returns RESULT_OK to the screen.
        takePhoto(docs, android.graphics.Color.YELLOW);
        assertNotNull(((ImageView) docs.findViewById(R.id.iv_hkidImageView)).getDrawable());
        // A captured ID locks its camera button and enables its magnify button.
        assertFalse(docs.findViewById(R.id.ibtn_hkidCamera).isEnabled());
        assertTrue(docs.findViewById(R.id.ibtn_hkidMagnify).isEnabled());
        assertTrue(flow.stored(1).exists());
        assertTrue("the ID card is kept in the app's private folder", flow.stored(1).getPath().startsWith(docs.getFilesDir().getPath()));
        // With the ID in place, the address photo is the next missing item, because photo mode is
        // selected until the fill option is clicked.
        assertEquals("address by photo is the default", docs.getString(R.string.address_img_missing), nextMessage(docs));

        // Choosing to type the address shows the text field, but an empty field still gives the
        // same address_img_missing message.
        click(docs, R.id.rb_addressFill);
        assertTrue(docs.findViewById(R.id.et_address).isShown());
        assertEquals(docs.getString(R.string.address_img_missing), nextMessage(docs));
        type(docs, R.id.et_address, "FLAT A, 1/F, 1 QUEEN'S ROAD");
        click(docs, R.id.ibtn_hkidSubmit);
        // awaitStarted skips implicit intents and asserts the component class of the first
        // explicit one.
        Intent next = awaitStarted(docs, mBookingSubmitReferralCaptureMainActivity.class);
        assertEquals("F", next.getStringExtra("rbAddress"));
        assertEquals("FLAT A, 1/F, 1 QUEEN'S ROAD", next.getStringExtra("addressText"));
        // the typed address is kept as an 800x600 picture in the address slot
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only the header and fills outWidth and
        // outHeight without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(flow.stored(2).getPath(), size);
        assertEquals(800, size.outWidth);
        assertEquals(600, size.outHeight);
    }

    @Test
    public void inAppCameraPreviewDeleteAndOversizeRefusal() throws Exception {
        // The server config names this device's maker, and from here on the test expects captures
        // to open CustomCameraActivity instead of the system camera.
        flow.server.config().put("customPhoneManufacturer", Build.MANUFACTURER);
        mBookingSubmitInputFormMainActivity form = flow.inputForm("O");
        fillForm(form, true);
        mBookingSubmitDocumentCaptureMainActivity docs = documents(form);
        // For an old patient ("O") only the address proof is asked for.
        assertFalse("old patients give no ID photo", docs.findViewById(R.id.ll_hkid).isShown());

        click(docs, R.id.ibtn_addressProofCamera);
        // takeInAppPhoto puts the bytes in the application's CapturedImage and returns RESULT_OK;
        // a flat green 640x480 JPEG is small enough to be kept.
        flow.takeInAppPhoto(docs, jpeg(640, 480, false));
        assertTrue(docs.findViewById(R.id.ibtn_addressProofMagnify).isEnabled());

        click(docs, R.id.ibtn_addressProofMagnify);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals(docs.getString(R.string.verify_form_d_address),
                ((android.widget.TextView) preview.findViewById(R.id.tv_imageDescription)).getText().toString());
        assertNotNull(((mBookingTouchImageView) preview.findViewById(R.id.iv_dialogEnlargeImage)).getDrawable());
        preview.findViewById(R.id.ibtn_close).performClick();
        assertFalse(preview.isShowing());

        // The negative button is the one that deletes: right after pressing it the stored file is
        // gone and the camera is usable again.
        click(docs, R.id.ibtn_addressProofDelete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(docs.getString(R.string.referral_delete_image_msg), message(confirm));
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(flow.stored(2).exists());
        assertTrue(docs.findViewById(R.id.ibtn_addressProofCamera).isEnabled());
        assertFalse(docs.findViewById(R.id.ibtn_addressProofMagnify).isEnabled());
        assertEquals(docs.getString(R.string.address_img_missing), nextMessage(docs));

        // a picture still over 2 MiB after compression is refused
        click(docs, R.id.ibtn_addressProofCamera);
        // 4000x3000 pixels of random colour (fixed seed 7, so every run gets the same image)
        // compress poorly even as JPEG at quality 95.
        flow.takeInAppPhoto(docs, jpeg(4000, 3000, true));
        assertEquals(docs.getString(R.string.image_oversize_message), message(ShadowAlertDialog.getLatestAlertDialog()));
        // A refused picture leaves slot 2 empty and the magnify button off.
        assertFalse(flow.stored(2).exists());
        assertFalse(docs.findViewById(R.id.ibtn_addressProofMagnify).isEnabled());
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsKept() throws Exception {
        mBookingSubmitInputFormMainActivity form = flow.inputForm("N");
        fillForm(form, false);
        // This test presses Next itself instead of calling documents(), so that it holds an
        // ActivityController and can recreate the screen.
        clickText(form, R.string.sub_btn_next);
        ActivityController<mBookingSubmitDocumentCaptureMainActivity> docs = Robolectric.buildActivity(
                mBookingSubmitDocumentCaptureMainActivity.class, awaitStarted(form, mBookingSubmitDocumentCaptureMainActivity.class)).setup();
        click(docs.get(), R.id.ibtn_hkidCamera);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The photo result goes to the rebuilt instance, so the assertions below pass only if that
        // instance still knows which slot and file the capture was for.
        docs.recreate();  // the system destroyed the screen while the camera app was open
        takePhoto(docs.get(), android.graphics.Color.YELLOW);
        assertTrue(flow.stored(1).exists());
        assertNotNull(((ImageView) docs.get().findViewById(R.id.iv_hkidImageView)).getDrawable());
        // The next message is about the address, which shows the ID photo was accepted.
        assertEquals("the ID photo counts", docs.get().getString(R.string.address_img_missing), nextMessage(docs.get()));
    }
}
