/*
 * Turns an uncaught throwable into a plain-text report and shows it on a dedicated screen, then
 * ends the process. BaseActivity.onCreate installs it as the default handler for every thread. The
 * report has three sections: the stack trace, device fields and firmware fields, each value read
 * from Build. It travels to mBookingCrashHandleActivity as the "error" extra.
 */
package hk.org.ha.mbooking;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 
 * This is a general crash handler for any Apps that fails unexpectedly.
 * 
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler{
	
	/**
	 * Holds the activity that installed this handler. It is used to start the report screen.
	 */
	private final Activity activity;
	private final String newline;
	
	public CrashHandler(Activity activity) {
		
		newline = "\n";
		this.activity = activity;
		
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// Writes the full stack trace, including causes, into the string writer.
		exception.printStackTrace(printWriter);
		String stacktrace = result.toString();
		
		String brand = Build.BRAND;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		String id = Build.ID;

		String product = Build.PRODUCT;
		String sdk = Build.VERSION.SDK;
		String release = Build.VERSION.RELEASE;
		String incremental = Build.VERSION.INCREMENTAL;
		String serial = Build.SERIAL;
		
		Intent intent = new Intent (activity, mBookingCrashHandleActivity.class);
		StringBuilder errorReport = new StringBuilder();
		errorReport.append("************ CAUSE OF ERROR ************");
		errorReport.append(newline);
		errorReport.append(newline);
		errorReport.append(stacktrace);
		errorReport.append(newline);
		errorReport.append("************ DEVICE INFORMATION ***********");
		errorReport.append(newline);
		errorReport.append("Brand: ");
		errorReport.append(brand);errorReport.append(newline);
		errorReport.append("Device: ");
		errorReport.append(device);errorReport.append(newline);
		errorReport.append("Model: ");
		errorReport.append(model);errorReport.append(newline);
		errorReport.append("Id: ");
		errorReport.append(id);
		errorReport.append(newline);
		errorReport.append("Product: ");
		errorReport.append(product);
		errorReport.append(newline);
		errorReport.append("Serial: ");
		errorReport.append(serial);
		errorReport.append(newline);
		errorReport.append(newline);
		errorReport.append("************ FIRMWARE ************");
		errorReport.append(newline);
		errorReport.append("SDK: ");
		errorReport.append(sdk);
		errorReport.append(newline);
		errorReport.append("Release: ");
		errorReport.append(release);
		errorReport.append(newline);
		errorReport.append("Incremental: ");
		errorReport.append(incremental);
		errorReport.append(newline);
		
		// The report screen is started before the process is killed. The kill ends the current
		// process; System.exit with code 10 runs only if the kill returns.
		intent.putExtra("error", errorReport.toString());
		activity.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
		
	}
}
