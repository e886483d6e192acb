/*
 * Starts the local booking server, launches the activity the manifest registers for the launcher,
 * then prints all visible text of its window and of any dialog still showing, and saves each one
 * as a PNG. The server is stopped in a finally block, so a failing launch does not leave it
 * running.
 */
package hk.org.ha.mbooking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import bookingserver.BookingServer;

/**
 * The README's start: the booking server's replacement, then the app as Android launches it (the
 * manifest's launcher activity), under Robolectric. Prints the screen's text and saves it as a PNG.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rHK-w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BookingServer server = BookingServer.start();
        try {
            // The launcher intent is limited to this app's package, so the query finds only its
            // own entry activity; the first match is used, and an empty result fails here with an
            // index error.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
            String name = found.get(0).activityInfo.name;
            launch.setClassName(RuntimeEnvironment.getApplication(), name);
            // setup() runs create, start and resume; idling the main looper afterwards runs
            // whatever those posted, so the printed screen is the settled one.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("== " + name + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            save(activity.getWindow().getDecorView(), "start.png");
            // Only the latest dialog is checked, and only while it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
                save(dialog.getWindow().getDecorView(), "start-dialog.png");
            }
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        // The bitmap takes the view's current laid-out size; the class's NATIVE graphics mode is
        // what makes draw() render real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Output goes to the screenshot.dir system property, or to target/screenshots when that is
        // unset, and the folder is created first.
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), name);
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("(screen saved to " + out.getAbsolutePath() + ")");
    }
}
