/*
 * Shows an error screen based on the "errorCode" int and "errorMessage" string extras sent by
 * other activities. The code is turned into text and matched in groups: connection, input and
 * other failures get a fixed message plus a "(code)" suffix, 6001 gets the JSON message, 9002 gets
 * the timeout text with the general message hidden, and any other non-zero code shows the message
 * it was sent. A code of 0, or no extras at all, leaves the layout's own text unchanged.
 */
package hk.org.ha.mbooking;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class mBookingCustomExceptionActivity extends BaseActivity {
    /**
     * Holds the code as text so the switch below can match string cases; "0" means no code was
     * given.
     */
    private String errorCode = "";
    private String errorMessage = "";

    private TextView generalMessageView;
    private TextView errorMessageView;
    private ImageButton backButton;

    /**
     * Back is ignored, so the finish button is the only way to leave this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_m_booking_custom_exception_layout);

        generalMessageView = (TextView)findViewById(R.id.tvCustomExceptionErrorGeneralMessage);
        errorMessageView = (TextView)findViewById(R.id.tvCustomExceptionErrorMessageView);
        backButton = (ImageButton)findViewById(R.id.ibtnBackHome);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt falls back to 0 when the key is missing, as with the bare intent from
            // sendErrorReport's generic catch, and that 0 skips the switch.
            errorCode = String.valueOf(extras.getInt("errorCode", 0));
            errorMessage = extras.getString("errorMessage");
        }

        if (!"0".equals(errorCode)) {
            // For example, code 2003 shows the connection-failure text followed by "(" + the code
            // label + "2003)".
            String strReferError = "(" + getString(R.string.error_msg_code) + errorCode + ")";

            switch (errorCode) {
                case "2003":
                case "2006":
                case "2007":
                case "2008":
                case "2010":
                case "2011":
                case "2012":
                    errorMessageView.setText(getString(R.string.error_msg_system_connection_fail) + strReferError);
                    break;
                case "2001":
                case "2002":
                case "2004":
                case "2005":
                case "2009":
                case "2013":
                case "2016":
                case "2017":
                    errorMessageView.setText(getString(R.string.error_msg_input_fail) + strReferError);
                    break;
                case "2014":
                case "2015":
                case "3002":
                    errorMessageView.setText(getString(R.string.error_msg_other_fail) + strReferError);
                    break;
                /*** JSON error ***/
                case "6001":
                    errorMessageView.setText(getString(R.string.error_msg_json));
                    break;
                /*** Network error ***/
                case "9002":
                    // Only the timeout case clears and hides the general message, leaving just the
                    // timeout text on screen.
                    generalMessageView.setText("");
                    generalMessageView.setVisibility(View.GONE);
                    errorMessageView.setText(getString(R.string.error_msg_timeout));
                    break;
                default:
                    // This branch covers 9001 and -999 from the report screen, which show the
                    // timeout or HTTP-failure text sent with them.
                    errorMessageView.setText(errorMessage);
            }
        }

        // Initialize JSON thread policy to allow REST
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Allows network calls on the main thread, the same policy set by the crash-report
            // screen.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Closes this screen and brings the main activity forward with CLEAR_TOP.
     */
    public void onFinishButtonClicked(View v) {
        finish();
        Intent intent = new Intent(mBookingCustomExceptionActivity.this, mBookingMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
