/*
 * Shows a themed progress dialog for a submission and, when it ends, starts the next screen from
 * the stored activity. start shows the dialog and arms a 3-second timer, and only after it fires
 * does the message show a percentage, so short operations never show numbers. updatePercent caps
 * values at 99, leaving 100 % for finishConnection after success, which then shows it for one
 * second before dismissing. start must come before finishConnection, because it stores the
 * activity that starts the intent.
 */
package hk.org.ha.mbooking.submission;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;

import hk.org.ha.mbooking.R;

public class ProgressFragment extends FragmentActivity {

    private Activity activity;
    protected ProgressDialog progressDialog;
    /**
     * Set only by the start timer; it decides whether percentages are shown.
     */
    private boolean timerExpired = false;
    private CountDownTimer timer;
    private long timeoutMillis = 3000;
    private String percentText = "0 %";
    /**
     * Text placed before the percentage, empty unless a subclass sets it.
     */
    protected String statusPrefix = "";

    /**
     * Wraps the update in a Runnable for runOnUiThread, and skips it if the dialog is already
     * gone.
     */
    public Runnable createMessageUpdater(final String message) {
        return new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(message);
                }
            }
        };
    }


    public void finishConnection(final Intent intent, boolean success) {
        if (progressDialog != null) {
        	if (success) {
            Log.v("finishConnectionS", "finishConnectionS");
        		// If the percentage was never shown, the success path skips the final 100 % and
        		// falls through to dismiss at once.
        		if (timerExpired) {
        			runOnUiThread(createMessageUpdater(String.format("%1$s %2$s", statusPrefix, "100 %")));
		            // Keeps 100 % visible for one second before leaving.
		            new CountDownTimer(1000, 1000) {
		                @Override
		                public void onTick(long millisUntilFinished) {
		                }
		
		                @Override
		                public void onFinish() {
		                    dismissProgress();
		                    activity.startActivity(intent);
		                }
		            }.start();
		            return;
        		}
        	} else {
        		Log.v("finishConnectionF", "finishConnectionF");
        		
        	}
			dismissProgress();
        }
        // Runs on failure or before the timer fires; with no dialog the intent still starts.
        activity.startActivity(intent);
    }


	public void updatePercent(Integer percent_value) {
		// A value of 150 becomes 99, so 100 % only appears in finishConnection.
		if (percent_value > 99) percent_value = 99;
		percentText = String.format("%1$s %%", percent_value.toString());
		if (timerExpired)
			runOnUiThread(createMessageUpdater(String.format("%1$s %2$s", statusPrefix, percentText)));
	}

	public void start(String title, Activity activity_) {
		activity = activity_;
        showProgress(title, activity_);
        // Reset after showing, so a new run starts hidden at 0 % whatever the last run left.
        timerExpired = false;
        percentText = "0 %";
        
        // an earlier run's timer must not show the percentage early in this one
        if (timer != null) timer.cancel();

        // A single tick at 3000 ms, so only onFinish does any work.
        timer = new CountDownTimer(timeoutMillis, timeoutMillis) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
            	timerExpired = true;
                runOnUiThread(createMessageUpdater(String.format("%1$s %2$s", statusPrefix, percentText)));
            }
        }.start();
	}
	
	public void showProgress(String title, Activity activity_) {
        // Closes a dialog still on screen so two never stack.
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissProgress();
        }
        progressDialog = ProgressDialog.show(new ContextThemeWrapper(activity_, R.style.mBookingDialogStyle), null, title);		
	}

	public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
	}
}
