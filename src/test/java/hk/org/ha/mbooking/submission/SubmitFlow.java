package hk.org.ha.mbooking.submission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import bookingserver.BookingServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingMainActivity;
import hk.org.ha.mbooking.utility.common.ImageFileStore;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.customCamera.CapturedImageProvider;
import hk.org.ha.mbooking.utility.customCamera.CustomCameraActivity;
import hk.org.ha.mbooking.utility.referral.ReferralUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives the submission screens the way a user does, against the in-process booking server (a test's rule). */
public final class SubmitFlow extends ExternalResource {

    static final String HKID_CHAR = "A", HKID_DIGITS = "123456", HKID_CHECK = "3";

    BookingServer server;
    final Application app = RuntimeEnvironment.getApplication();
    private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();

    /** English, a later start of the app (terms seen, push token known to the server), camera and storage allowed. */
    @Override
    protected void before() throws Exception {
        new LocaleHelper(app).setLanguage("en");
        server = BookingServer.start();
        mBookingMainActivity.tokenUpdatePending = false;
        app.getSharedPreferences("push_token_standin", 0).edit().putString("token", "tok-1").commit();
        app.getSharedPreferences("BOOKHA_ACCESS", 0).edit().putBoolean("first_access_1_4_0", false)
                .putBoolean("update_notice", false).putBoolean("prompt_notification_message", true)
                .putString("bookha_old_token", "tok-1").putString("bookha_instant_token", "tok-1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots in a static cache, but each test has its own files folder
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
        // a camera app for MediaStore.ACTION_IMAGE_CAPTURE
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    @Override
    protected void after() {
        server.stop();
        // BaseActivity installs its CrashHandler (which ends the process) as the default handler
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    /** Idles the main looper until the condition holds (AsyncTasks run on real background threads). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The newest dialog on screen (not a progress dialog) once one other than {@code old} shows. */
    static Dialog awaitDialog(Dialog old) {
        await("a dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != old && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowDialog.getLatestDialog();
    }

    static AlertDialog awaitAlert() {
        return (AlertDialog) awaitDialog(null);
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The latest alert's message, once closed by its positive button. */
    static String dismissAlert() {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        String text = message(shown);
        press(shown, DialogInterface.BUTTON_POSITIVE);
        return text;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("clickable " + a.getResources().getResourceEntryName(id), v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen started next, checked against the expected class; implicit intents (dial, scan, permissions) are passed over. */
    public static Intent awaitStarted(Activity from, Class<?> screen) {
        Intent[] next = new Intent[1];
        await(screen.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Main screen -> submit -> patient type -> (new patient notice) -> preparation notice -> input form. */
    mBookingSubmitInputFormMainActivity inputForm(String patientType) {
        mBookingMainActivity main = Robolectric.buildActivity(mBookingMainActivity.class).setup().get();
        click(main, R.id.btnSubmitBook);
        AlertDialog types = awaitAlert();
        shadowOf(types).clickOnItem("ONU".indexOf(patientType));
        press(types, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog notice = (AlertDialog) awaitDialog(types);
        if (!"O".equals(patientType)) {
            press(notice, DialogInterface.BUTTON_NEGATIVE);
            notice = (AlertDialog) awaitDialog(notice);
        }
        press(notice, DialogInterface.BUTTON_NEGATIVE);
        Intent form = awaitStarted(main, mBookingSubmitInputFormMainActivity.class);
        ShadowDialog.reset();
        return open(mBookingSubmitInputFormMainActivity.class, form);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Selects the first spinner entry containing the text. */
    static void select(Activity a, int id, String text) {
        Spinner spinner = a.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().contains(text)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " not in the spinner");
    }

    /** Fills the form with a valid HKID A123456(3), mobile, Ear Nose Throat at Queen Mary. */
    static void fillForm(mBookingSubmitInputFormMainActivity form, boolean named) {
        type(form, R.id.etHkidCharText, HKID_CHAR);
        type(form, R.id.etHkidDigitText, HKID_DIGITS);
        type(form, R.id.etHkidCheckDigitText, HKID_CHECK);
        if (named) {
            type(form, R.id.etSurname, "CHAN");
            type(form, R.id.etFirstName, "TAI MAN");
        }
        type(form, R.id.etMobilePhoneInput, "91234567");
        select(form, R.id.spnPreferredSpecialty, "Ear");
        select(form, R.id.spnPreferredClinic, "Queen Mary");
    }

    /** A JPEG photo at the path, as a camera app writes it. */
    static void writePhoto(File file, int colour) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(colour);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        canvas.drawText("PHOTO", 40, 240, paint);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Plays the system camera for the capture intent the screen started: writes the photo, returns OK. */
    static void takePhoto(Activity screen, int colour) throws Exception {
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertNotNull("camera started", capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the FileProvider's files-path "mbooking" maps the URI onto the app's files folder
        writePhoto(new File(screen.getFilesDir(), output.getPath()), colour);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the clickable view that shows the text (buttons the code reaches only by onClick). */
    static void clickText(Activity a, int stringId) {
        String text = a.getString(stringId);
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("a view reading " + text, v);
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && v.isClickable() && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The reference number the finish screen shows, without its brackets. */
    static String shortRef(mBookingSubmitFinishMainActivity finish) {
        String shown = text(finish, R.id.tvRefNoView);
        return shown.substring(1, shown.length() - 1);
    }

    /** A REFINFO code as a referring doctor prints it, with its check characters. */
    public static String refinfo(String hkid, Date issued) {
        String[] fields = {"QMH", hkid, "ENT", "ENT1", "N", new SimpleDateFormat("yyyyMMdd").format(issued)};
        ReferralUtils utils = new ReferralUtils();
        StringBuilder xml = new StringBuilder("<REFINFO><RA>RL20240001234567</RA>");
        StringBuilder check = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            xml.append("<R").append(i + 1).append('>').append(fields[i]).append("</R").append(i + 1).append('>');
            for (char c : "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ*".toCharArray()) {
                if (utils.isValidCheckChar(fields[i], c)) {
                    check.append(c);
                    break;
                }
            }
        }
        return xml.append("<R99>").append(check).append("</R99></REFINFO>").toString();
    }

    /** Shows the code to the scanner the referral screen starts (by its Scan button if fromButton), and hands its result back. */
    public static void scan(Activity ref, String content, boolean fromButton) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        File dir = ref.getExternalFilesDir(null);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "qrscan.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (fromButton) clickText(ref, R.string.sub_btn_scan_qr);
        Intent scanning = shadowOf(ref).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanning.getComponent().getClassName());
        assertEquals("QR_CODE_MODE", scanning.getStringExtra("SCAN_MODE"));
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scanning).create().get();
        shadowOf(ref).receiveResult(scanning, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Input form filled and confirmed: the document screen. */
    static mBookingSubmitDocumentCaptureMainActivity documents(mBookingSubmitInputFormMainActivity form) {
        clickText(form, R.string.sub_btn_next);
        return open(mBookingSubmitDocumentCaptureMainActivity.class, awaitStarted(form, mBookingSubmitDocumentCaptureMainActivity.class));
    }

    /** ID card photo (new/unknown patients) by the system camera, address typed: the referral screen. */
    static mBookingSubmitReferralCaptureMainActivity referral(mBookingSubmitDocumentCaptureMainActivity docs) throws Exception {
        if (docs.findViewById(R.id.ll_hkid).isShown()) {
            click(docs, R.id.ibtn_hkidCamera);
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
            takePhoto(docs, Color.YELLOW);
        }
        click(docs, R.id.rb_addressFill);
        type(docs, R.id.et_address, "FLAT A, 1/F, 1 QUEEN'S ROAD, HONG KONG");
        click(docs, R.id.ibtn_hkidSubmit);
        return open(mBookingSubmitReferralCaptureMainActivity.class, awaitStarted(docs, mBookingSubmitReferralCaptureMainActivity.class));
    }

    /** One referral letter photographed: the verify screen. */
    static mBookingSubmitVerifyInputInfoMainActivity verify(mBookingSubmitReferralCaptureMainActivity ref) throws Exception {
        if (ref.findViewById(R.id.rb_camera).isShown()) click(ref, R.id.rb_camera);
        click(ref, R.id.iv_referralLetter1);
        takePhoto(ref, Color.CYAN);
        click(ref, R.id.ibtn_referralSubmit);
        return open(mBookingSubmitVerifyInputInfoMainActivity.class, awaitStarted(ref, mBookingSubmitVerifyInputInfoMainActivity.class));
    }

    /** Submit pressed: the finish screen the verify screen opens with the server's answer. */
    static mBookingSubmitFinishMainActivity submit(mBookingSubmitVerifyInputInfoMainActivity verify) {
        clickText(verify, R.string.sub_btn_submit);
        return open(mBookingSubmitFinishMainActivity.class, awaitStarted(verify, mBookingSubmitFinishMainActivity.class));
    }

    /** A whole submission by a new patient for the specialty and clinic: its finish screen. */
    mBookingSubmitFinishMainActivity book(String specialty, String clinic) throws Exception {
        mBookingSubmitInputFormMainActivity form = inputForm("N");
        fillForm(form, false);
        select(form, R.id.spnPreferredSpecialty, specialty);
        select(form, R.id.spnPreferredClinic, clinic);
        return submit(verify(referral(documents(form))));
    }

    /** The app's stored copy of an image slot (1 ID, 2 address, 3-6 referral letters). */
    File stored(int slot) {
        ImageFileStore store = new ImageFileStore(slot, app);
        return new File(store.getDataDirectory(), store.getFileName(slot));
    }

    /** A JPEG as the in-app camera hands it over. */
    static byte[] jpeg(int width, int height, boolean noise) {
        Bitmap bmp;
        if (noise) {
            int[] pixels = new int[width * height];
            java.util.Random random = new java.util.Random(7);
            for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt();
            bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } else {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(bmp).drawColor(Color.GREEN);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Plays the in-app camera for the capture the screen started: the picture is left in CapturedImage. */
    void takeInAppPhoto(Activity screen, byte[] picture) {
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomCameraActivity.class.getName(), capture.getComponent().getClassName());
        ((CapturedImageProvider) app).getCapturedImage().data = picture;
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The error log the server received last, once it passes the check (the screens send their logs on threads of their own). */
    JSONObject awaitLog(Predicate<JSONObject> check) {
        await("the log", () -> server.lastRequest("errorlog") != null && check.test(server.lastRequest("errorlog")));
        return server.lastRequest("errorlog");
    }

    /** In place of the booking server, a slow one: it takes requests and answers none until it hangs up, 10 s after it starts. */
    final class SilentServer implements AutoCloseable {
        private final ServerSocket socket;
        private final List<Socket> held = new CopyOnWriteArrayList<>();
        private final Thread taker, timer;
        /** Set just before it hangs up. */
        volatile boolean hungUp;

        SilentServer() throws IOException {
            server.stop();
            socket = new ServerSocket(BookingServer.PORT, 50, InetAddress.getLoopbackAddress());
            taker = new Thread(() -> {
                try {
                    while (true) held.add(socket.accept());
                } catch (IOException closed) {
                    // hung up
                }
            });
            timer = new Thread(() -> {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException closing) {
                    // closed early
                }
                hungUp = true;
                try {
                    socket.close();
                    taker.join();
                    for (Socket s : held) s.close();
                } catch (Exception e) {
                    // already closed
                }
            });
            taker.start();
            timer.start();
        }

        /** Hangs up and starts the booking server again. */
        @Override
        public void close() throws Exception {
            timer.interrupt();
            timer.join();
            server = BookingServer.start();
        }
    }
}
