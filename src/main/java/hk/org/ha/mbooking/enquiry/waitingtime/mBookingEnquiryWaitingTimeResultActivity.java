/*
 * Draws the waiting time table for one specialty from the extras sent by the list screen. The
 * table has header cells, a grid of 7 rows by 4 columns, and a remark with tappable links. Header,
 * row label and remark strings are treated as HTML, while week cells are laid out by
 * buildSpannedText as styled lines. Views are found by building id names such as tvWaitTimeRow2_3
 * and resolving them at runtime, so the layout needs an id for each header index and each cell.
 * The visit is passed to sendErrorLog before the table is drawn.
 */
package hk.org.ha.mbooking.enquiry.waitingtime;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.widget.TextView;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import org.json.JSONArray;
import org.json.JSONException;

public class mBookingEnquiryWaitingTimeResultActivity extends BaseActivity {
	private String accessKey;
	private String specialty;
	private String language;
	private JSONArray headerArray;
	private JSONArray waitTimeArray;
	private String remark;
	LocaleHelper localeHelper;

    /**
     * Joins the parts with line breaks and styles the week number with weekStyle and the other
     * parts with descriptionStyle. With qualifier "Less than", week "2" and description "week",
     * the text is "Less than\n2\nweek", with spans covering 0 to 9, 10 to 11 and 12 to 16. With no
     * qualifier, "3\nweeks" gets spans 0 to 1 and 2 to 7.
     */
    private SpannableString buildSpannedText(String qualifier, String week, String description, int weekStyle, int descriptionStyle) {
        SpannableString ssb = null;
        if (!"".equals(qualifier)) {
            String combinedString = qualifier + "\n" + week + "\n" + description;
            ssb = new SpannableString(combinedString);

            // 0th - ith position (qualifier)
            ssb.setSpan(new TextAppearanceSpan(this, descriptionStyle), 0, qualifier.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // qualifier附加換行符，因此week串起始位置加1
            ssb.setSpan(new TextAppearanceSpan(this, weekStyle), qualifier.length()+1, qualifier.length()+1+week.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // week附加換行符，因此description串起始位置加1
            ssb.setSpan(new TextAppearanceSpan(this, descriptionStyle), qualifier.length()+week.length()+2, qualifier.length()+week.length()+2+description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String combinedString = week + "\n" + description;
            ssb = new SpannableString(combinedString);

            // 0th - ith position (week)
            ssb.setSpan(new TextAppearanceSpan(this, weekStyle), 0, week.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // week附加換行符，因此description串起始位置加1
            ssb.setSpan(new TextAppearanceSpan(this, descriptionStyle), week.length()+1, week.length()+1+description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;

    }

    /**
	 * Declare override onBackPressed method.
	 **/
	@Override
	public void onBackPressed() {
		finish();

	}

	/**
	 * Declare override onCreate method.
	 **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		accessKey = b.getString("key");
		specialty = b.getString("spec");
		language = b.getString("language");
		String specStr = "Specialty - " + specialty;
        // Passes the action ACCESS_WT with details made of "Specialty - " and the name picked on
        // the list screen.
        sendErrorLog("ACCESS_WT", accessKey, specStr);
		String headerString = b.getString("sopcWaitingTimeHeader");
		remark = b.getString("sopcWaitingTimeRemark");
		String waitTimeString = b.getString("sopcWaitingTimeData");

        try {
			headerArray = new JSONArray(headerString);
			waitTimeArray = new JSONArray(waitTimeString);
		} catch (JSONException e1) {}

        localeHelper = new LocaleHelper(getApplicationContext());
        localeHelper.setLanguage("CHI".equals(language) ? "default" : "en");
        ((mBookingMapping)getApplication()).setDefaultLanguage(localeHelper.getLanguage());


		//Calling the UI
		setContentView(R.layout.activity_m_booking_enquiry_waiting_time_result);
        String incomingDefaultLanguage = ((mBookingMapping)getApplication()).getDefaultLanguage();

		//setup header table
		for ( int i = 0; i < headerArray.length(); i++){
			String tvResId = "tvWaitTimeHeader" + String.valueOf(i);
			TextView tmp = (TextView)findViewById(getResources().getIdentifier(tvResId, "id", getPackageName()));

			try {
				// Html.fromHtml with a mode flag exists only from Android N, so older versions use
				// the one-argument form. The same choice repeats for the cells and the remark.
				tmp.setText( ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N )
                        ? Html.fromHtml(headerArray.getString(i), Html.FROM_HTML_MODE_LEGACY): Html.fromHtml(headerArray.getString(i)));
			} catch (JSONException e) {
			}
		}

		//setup wait time table: 7 rows * 4 columns
		for ( int row = 0; row < 7; row++){
            try {
                JSONArray content = waitTimeArray.getJSONArray(row);

                for (int col = 0; col < 4; col++)
                {
                    String tvResId = "tvWaitTimeRow" + String.valueOf(row) + "_" + String.valueOf(col);
                    TextView tmp = (TextView) findViewById(getResources().getIdentifier(tvResId, "id", getPackageName()));
                    String tmpTarget = content.getString(col);
                    // Column 0 holds a row label in HTML, and columns 1 to 3 hold week counts.
                    if(col == 0) {
                        tmp.setText((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                ? Html.fromHtml(tmpTarget, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(tmpTarget));

                    } else {

                        String qualifier = "";
                        String week = tmpTarget;
                        String description = "";

                        // A leading "<" means fewer than that many weeks: "<2" becomes qualifier
                        // "Less than", week "2" and description "week". "1" takes the singular
                        // "week" and other counts take "weeks"; Chinese uses 星期 for both.
                        if (tmpTarget.startsWith("<")) {
                            qualifier = "EN".equals(incomingDefaultLanguage) ? "Less than" : "少於";
                            description = "EN".equals(incomingDefaultLanguage) ? "week" : "星期";
                            week = week.substring(week.indexOf("<")+1);
                        } else if ("1".equals(week)) {
                            description = "EN".equals(incomingDefaultLanguage) ? "week" : "星期";
                        } else {
                            description = "EN".equals(incomingDefaultLanguage) ? "weeks" : "星期";
                        }

                        SpannableString spannableString = buildSpannedText(qualifier, week, description, R.style.style0, R.style.style1);
                        tmp.setText(spannableString, TextView.BufferType.SPANNABLE);
                    }

                }
            } catch (JSONException e){}


		}

		TextView remarkTextView = (TextView)findViewById(R.id.tvWaitTimeRemark);
		remarkTextView.setText((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                ? Html.fromHtml(remark, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(remark));
		// LinkMovementMethod makes links in the remark HTML respond to taps.
		remarkTextView.setMovementMethod(LinkMovementMethod.getInstance());

		setActionBarColor(getSupportActionBar(), 2);
        // English shows the full specialty name as the title; other languages use the short name
        // that mBookingMapping gives for that name.
        String specialtyTitle = "EN".equals(incomingDefaultLanguage) ? specialty : ((mBookingMapping)getApplication()).getSpecialtyShortName(specialty);
        setActionBarTitle(getSupportActionBar(), specialtyTitle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

}
