/*
 * Runs a feedback survey whose questions arrive as a JSON array in the launching intent, and sends
 * the answers to a web service. onCreate parses the questions and calls fillQuestions, which
 * reveals layout rows already named after each question number and seeds the answers array: null
 * for choice questions, an empty string for free text. The star and radio-button click handlers
 * parse the tapped view's resource name to find the question and write the choice into answers.
 * Finish runs collectAnswers and then submitSurvey on a background task, which sets the shared
 * returnCode field. A returnCode of 0 shows a thank-you dialog that may lead to showAppList; any
 * other value returns straight to the main activity.
 */
package hk.org.ha.mbooking.submission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.mBookingCustomExceptionActivity;
import hk.org.ha.mbooking.mBookingMainActivity;
import hk.org.ha.mbooking.utility.BookingDetails;
import hk.org.ha.mbooking.utility.common.ExternalAppDialog;
import hk.org.ha.mbooking.utility.common.HttpsRequester;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mBookingSurveyActivity extends BaseActivity {

    //GUI
    private ImageButton btnRating1;
    /**
     * Together with btnRating1 and the emoji views below, these point at the views of whichever
     * question's stars were tapped last; onStarClicked looks them up again on every tap.
     */
    private ImageButton btnRating2;
    private ImageButton btnRating3;
    private ImageButton btnRating4;
    private ImageButton btnRating5;
    private ImageView ivEmoji;
    private TextView tvEmoji;
    private LinearLayout llEmoji;

    //variables
    private String[] answers;
    /**
     * Stays at -999 until submitSurvey parses a reply from an HTTP 200 response; onFinishClicked
     * treats only 0 as a successful submission.
     */
    private int returnCode = -999;      // used to accept webservice response

    // Manages device language
    private LocaleHelper localeManager;

    //====To receive parameter
    private String language;  //receive from previous
    /**
     * A JSON array of objects with keys "o" (question number), "q" (text) and "t" (type), read in
     * fillQuestions.
     */
    private String questionsJson; //receive from previous
    private String deviceId; //receive from previous
    private String key; //receive from previous
    private String longRefNo; //receive from previous
    private String surveyVersion; //receive from previous
    /**
     * Written by fetchHaAppsList on a background thread and read later in showAppList's
     * onPostExecute on the UI thread.
     */
    private JSONObject result = null;  //Result of HA apps
    private boolean appInstalled = false;
    /**
     * With appInstalled, decides after the thank-you dialog whether the app list is offered;
     * postAppAppId is the code sent to fetch that list.
     */
    private String postAppSpec = "";
    private String postAppAppId = "";
    private String specialty = "";
    private String clinicCode = "";   //received from previous page
    /**
     * Parsed once in onCreate; its length sets the size of answers and bounds the loops in
     * collectAnswers and onFinishClicked.
     */
    private JSONArray questionArray;

	/**
	 * This runs inside doInBackground, off the UI thread. result is set only when the response
	 * parses and "success" is true; otherwise it keeps its earlier value and the error screen is
	 * opened.
	 */
	private void fetchHaAppsList(String appCode) {
        JSONObject inputObject = new JSONObject();
        try {
            inputObject.put("deviceid", deviceId);
            // This sends the raw language extra, while buildSurveyJson sends the default language
            // that onCreate derived from it.
            inputObject.put("language", language);
            inputObject.put("version", ((mBookingMapping) this.getApplication()).getVersionName());
			inputObject.put("appdatatype", "haappslist");
            inputObject.put("appcode", appCode);
        } catch (JSONException e) {
            Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
            // Error codes: 6001 means the request JSON could not be built, 9001 means a non-200
            // HTTP status (504 gets the timeout text), and 9002 means an IOException. A reply with
            // success false shows its return_code. Any other exception opens the error screen with
            // no code.
            intent.putExtra("errorCode", 6001);
            startActivity(intent);
        }

        String input = inputObject.toString();
        logEvent("i", "===Input json===", input);
        HttpsRequester requester = new HttpsRequester(getApplicationContext(), "S", "GET_DATA");
        // The first argument is a time in milliseconds, fixed at 5000 here, whereas submitSurvey
        // passes the app's session timeout.
        HttpsURLConnection urlConnection = requester.openConnection(5000, input);

        try {
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                InputStream in = urlConnection.getInputStream();
                // With a null stream nothing is parsed and no error screen opens, so result keeps
                // its earlier value.
                if (in != null) {
                    String output = requester.readStream(in);
                    logEvent("i", "===Output json===", output);
                    JSONObject jsonObject = new JSONObject(output);
                    boolean submitSuccess = jsonObject.getBoolean("success");
                    if (submitSuccess)
                        result = jsonObject.getJSONObject("result");
                    else {
                        Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
                        intent.putExtra("errorCode", jsonObject.getInt("return_code"));
                        startActivity(intent);
                    }
                }
            } else {
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
                    intent.putExtra("errorCode", 9001);
                    intent.putExtra("errorMessage", getString(R.string.error_msg_server_timeout));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
                    intent.putExtra("errorCode", 9001);
                    intent.putExtra("errorMessage", getString(R.string.error_msg_http_fail));
                    startActivity(intent);
                }
            }
        } catch (IOException e) {
            Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
            intent.putExtra("errorCode", 9002);
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(this, mBookingCustomExceptionActivity.class);
            startActivity(intent);
        }
    }


    /**
     * Builds the survey request. The answers are packed into one string and Base64-encoded under
     * "content", alongside the device, key, reference number and survey version fields.
     */
    private String buildSurveyJson() {
        JSONObject inputObject = new JSONObject();

        try {
            inputObject.put("deviceid", deviceId);
            inputObject.put("key", key);
            inputObject.put("version", ((mBookingMapping) this.getApplication()).getVersionName());
            inputObject.put("language", ((mBookingMapping) this.getApplication()).getDefaultLanguage());
            inputObject.put("longrefno", longRefNo);
            inputObject.put("surveyversion", surveyVersion);

            String content = "";
            // Joins the answers as number=answer pairs separated by "|", with each answer trimmed;
            // for example {"4", "2", " fine "} gives "1=4|2=2|3=fine" and no trailing bar.
            for (int i = 0; i < answers.length; i++) {
                if (i != (answers.length - 1)) {
                    content = content + (i + 1) + "=" + answers[i].trim() + "|";
                } else {
                    content = content + (i + 1) + "=" + answers[i].trim();
                }
            }
            //====Encode with Base64 ====
            byte[] data = new byte[0];
            try {
                data = content.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // NO_WRAP keeps the Base64 text on one line, with no newlines inside the JSON string
            // value.
            inputObject.put("content", Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (JSONException e) {
            // On a JSON failure the toast is shown and the method still returns whatever fields
            // were put before the failure.
            Toast.makeText(this, "Fail to make json:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return inputObject.toString();
    }

    /**
     * Fetches the app list on a background thread, then turns each entry into a BookingDetails and
     * shows them in a non-cancelable ExternalAppDialog on the UI thread. It is reached only from
     * the thank-you dialog in onFinishClicked.
     */
    public void showAppList(final String appCode) {
        new AsyncTask<Void, Void, Void>() {
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {
                fetchHaAppsList(appCode);
                return null;
            }

            protected void onPostExecute(Void v) {
                // fetchHaAppsList has already opened the error screen
                if (result == null) return;
                try {
                    JSONArray haAppsList = result.getJSONArray("haAppsList");
                    ArrayList<Object> alHaApps = new ArrayList<Object>();

                    // Each entry must carry all seven keys; a missing key makes get throw
                    // JSONException, which goes to the 6001 error screen.
                    for (int i = 0; i < haAppsList.length(); i++) {
                        BookingDetails bd = new BookingDetails();
                        // BookingDetails is reused as a carrier for app entries, one field per
                        // JSON key. ExternalAppDialog reads them back from these fields.
                        bd.setAppCode((String) ((JSONObject) haAppsList.get(i)).get("appCode"));
                        bd.setChiAppName((String) ((JSONObject) haAppsList.get(i)).get("chiAppName"));
                        bd.setEngAppName((String) ((JSONObject) haAppsList.get(i)).get("engAppName"));
                        bd.setChiDescription((String) ((JSONObject) haAppsList.get(i)).get("chiDescription"));
                        bd.setEngDescription((String) ((JSONObject) haAppsList.get(i)).get("engDescription"));
                        bd.setAndroidUri((String) ((JSONObject) haAppsList.get(i)).get("androidUri"));
                        bd.setIconImageCode((String) ((JSONObject) haAppsList.get(i)).get("iconImageCode"));
                        alHaApps.add(bd);
                    }

                    // For example, specialty "Eye" and clinic code "K01" give the title
                    // "Eye(K01)".
                    String title = specialty + "(" + clinicCode + ")";
                    //Go to the ExternalAppDialog activity
                    ExternalAppDialog eDialog = new ExternalAppDialog(mBookingSurveyActivity.this, alHaApps, language, "MAIN", key, title);
                    // A non-cancelable dialog cannot be dismissed by the back key or by touching
                    // outside it.
                    eDialog.setCancelable(false);
                    eDialog.show();
                } catch (JSONException ex) {
                    Intent intent = new Intent(mBookingSurveyActivity.this, mBookingCustomExceptionActivity.class);
                    intent.putExtra("errorCode", 6001);
                    startActivity(intent);
                }
            }
        }.execute();
    }

    /**
     * The back key is ignored, so the screen is left through the finish flow instead.
     */
    @Override
    public void onBackPressed() {

    }

    public String getPostAppAppId() {
        return postAppAppId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //==== receive passing parameter ===
        Bundle extra = getIntent().getExtras();
        language = extra.getString("language");
        questionsJson = extra.getString("questions");
        deviceId = extra.getString("deviceid");
        key = extra.getString("key");
        longRefNo = extra.getString("eRefNoLong");
        surveyVersion = extra.getString("surveryVersion");
        appInstalled = extra.getBoolean("appInstalled");
        postAppSpec = extra.getString("postAppSpec");
        postAppAppId = extra.getString("postAppAppId");
        specialty = extra.getString("specialty");
        clinicCode = extra.getString("clinicCode");

        logEvent("e", "===Questions===", questionsJson);

        try {
            questionArray = new JSONArray(questionsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //=========Change language ===============
        localeManager = new LocaleHelper(getApplicationContext());
        // "CHI" maps to the default locale and every other value to English.
        localeManager.setLanguage(
                "CHI".equals(language) ? "default" : "en");
        ((mBookingMapping) this.getApplication()).setDefaultLanguage(localeManager.getLanguage());

        getSupportActionBar().setTitle(getResources().getString(R.string.survey_title));
        setContentView(R.layout.activity_m_booking_survey_layout);

        final TableLayout surveyLayout = (TableLayout) findViewById(R.id.tl_survey);

        //====To hide keyboard when finish it===
        surveyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Close the Keyboard when you touch anywhere on the screen
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(surveyLayout.getWindowToken(), 0);
                return false;
            }
        });

        //=========Fill question on the table here ================
        fillQuestions();  //=======Fill question and init answers

        setActionBarColor(getSupportActionBar(), 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void fillQuestions() {
        // The answers array has one slot per question, indexed by the question's "o" number minus
        // 1 rather than by its position in the array.
        int questioncount = questionArray.length();
        answers = new String[questioncount];
        TextView tvQuestion;
        TableRow trSurvey;

        // The loop counter starts at 1, so each question object is fetched at index i - 1.
        for (int i = 1; i <= questioncount; i++) {
            String qNo = "";
            String qText = "";
            String qType = "";
            //====Get question content====
            try {
                // If any key is missing, the values parsed so far are kept and the rest stay as
                // empty strings.
                qNo = questionArray.getJSONObject(i - 1).getString("o");
                qText = questionArray.getJSONObject(i - 1).getString("q");
                qType = questionArray.getJSONObject(i - 1).getString("t");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Views are found by building their resource names from the question number; for
            // example, question 3 uses tr_survey_q3 and tvSurveyQuestion3.
            String tableRowId = "tr_survey_q" + qNo;
            String textViewId = "tvSurveyQuestion" + qNo;
            int trSurveyId = getResources().getIdentifier(tableRowId, "id", getApplicationInfo().packageName);
            int questionId = getResources().getIdentifier(textViewId, "id", getApplicationInfo().packageName);

            logEvent("e", "===TYPE", qNo + "|" + qText + "|" + qType);
            trSurvey = (TableRow) findViewById(trSurveyId);
            tvQuestion = (TextView) findViewById(questionId);
            tvQuestion.setText(qNo + ". " + qText);
            trSurvey.setVisibility(View.VISIBLE);

            // Type names are compared in upper case, so "rate" and "Rate" both match.
            if ("RATE".equals(qType.toUpperCase())) {
                String trSurveyRateId = "tr_survey_rate_q" + qNo;
                int rateId = getResources().getIdentifier(trSurveyRateId, "id", getApplicationInfo().packageName);
                trSurvey = (TableRow) findViewById(rateId);
                trSurvey.setVisibility(View.VISIBLE);
                // Null marks a choice question as unanswered; collectAnswers refuses to continue
                // while any slot is null. A type matching none of the four branches also leaves
                // its slot null, because the array starts that way.
                answers[Integer.valueOf(qNo) - 1] = null;

            }

            if ("YESNO".equals(qType.toUpperCase())) {
                String trSurveyYesNoId = "tr_survey_yesno_q" + qNo;
                int yesNoId = getResources().getIdentifier(trSurveyYesNoId, "id", getApplicationInfo().packageName);
                trSurvey = (TableRow) findViewById(yesNoId);
                trSurvey.setVisibility(View.VISIBLE);
                answers[Integer.valueOf(qNo) - 1] = null;
            }

            if ("FREE".equals(qType.toUpperCase())) {
                String trSurveyTextId = "tr_survey_text_q" + qNo;
                int textId = getResources().getIdentifier(trSurveyTextId, "id", getApplicationInfo().packageName);
                trSurvey = (TableRow) findViewById(textId);
                trSurvey.setVisibility(View.VISIBLE);
                // Free text starts as an empty string, so an untouched text box passes validation
                // and its content is read later by collectAnswers.
                answers[Integer.valueOf(qNo) - 1] = "";

            }

            if ("CUSTOM".equals(qType.toUpperCase())) {
                // The text holds the question and its option labels separated by "|"; for example,
                // "Which?|Phone|Web" shows "Which?" and labels radio buttons 1 and 2 as "Phone"
                // and "Web".
                String[] customLabel = qText.split("\\|");
                tvQuestion.setText(qNo + ". " + customLabel[0]);

                //===Show radio button table
                String trSurveyCustomId = "tr_survey_yesno_q" + qNo;
                int customId = getResources().getIdentifier(trSurveyCustomId, "id", getApplicationInfo().packageName);
                trSurvey = (TableRow) findViewById(customId);
                trSurvey.setVisibility(View.VISIBLE);

                //===Put correct text to radio button===
                answers[Integer.valueOf(qNo) - 1] = null;
                // Starts at 1 because label 0 is the question itself; only as many radio buttons
                // are shown as there are option labels.
                for (int x = 1; x < customLabel.length; x++) {
                    String tmpRb = "rb_survey_q" + qNo + "_" + x;
                    int rbIdInt = getResources().getIdentifier(tmpRb, "id", getApplicationInfo().packageName);
                    RadioButton rb = (RadioButton) findViewById(rbIdInt);
                    rb.setText(customLabel[x]);
                    rb.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns false and shows a message at the first question whose answer is still null. For the
     * other questions it copies the matching et_survey_qN box into answers when that box is on
     * screen, so values set by stars or radio buttons stay unchanged while their box is hidden.
     */
    public boolean collectAnswers() {
        String editName = "";
        EditText edit;
        int questioncount = questionArray.length();

        // Claims down and double-tap events so the EditText's own handling of them, such as
        // selection, does not run.
        final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener(){

            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

        });

        // Entries before the first null may already have been overwritten from their text boxes
        // when validation stops.
        for (int i = 0; i < questioncount; i++) {
            if (answers[i] != null) {
                editName = "et_survey_q" + (i + 1);
                int editId = getResources().getIdentifier(editName, "id", getApplicationInfo().packageName);
                edit = (EditText) findViewById(editId);

                //====so the user can't select or copy the EditText
                edit.setLongClickable(false);
                edit.setTextIsSelectable(false);
                // These listeners are installed only when Finish is pressed, because
                // collectAnswers is only called from onFinishClicked; each press installs them
                // again.
                edit.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {      	 v.requestFocus();
                    // When the detector returns true the event counts as handled and the
                    // EditText's own touch handling is skipped for it; focus is still requested
                    // first.
                    return gestureDetector.onTouchEvent(event);
                    }
                });

                if (edit.isShown())
                    answers[i] = edit.getText().toString();
            } else {

                // The range in the message runs from 1 to the question count minus 1; with 5
                // questions it shows 1 and 4.
                showMessageDialog(getString(R.string.survey_validate_message) + 1 + getString(R.string.survey_to_string) + (questioncount - 1), getString(R.string.button_confirm));
                return false;
            }
        }
        return true;
    }

    /**
     * Works out the question and the answer from the radio button's resource name. For example,
     * "…:id/rb_survey_q2_1" splits on "_" into rb, survey, q2 and 1, giving question "2" and
     * answer "1".
     */
    public void onRadioButtonClicked(View view) {
        String[] rb = view.getResources().getResourceName(view.getId()).split("_");
        String qNo = rb[2].substring(1, rb[2].length());
        String answer = rb[3];
        boolean checked = ((RadioButton) view).isChecked();
        // Only a button that is now checked writes an answer; the click on a button that has just
        // been unchecked is ignored.
        if (checked) {
            int qNoInt = Integer.valueOf(qNo) - 1;
            answers[qNoInt] = answer;
        }
    }

    public void onStarClicked(View view) {
        // Takes only the last character of the resource name as the question number; for example,
        // "…:id/ibtnRating3_q2" gives "2".
        String qNo = view.getResources().getResourceName(view.getId()).substring(view.getResources().getResourceName(view.getId()).length() - 1);
        String ibStar1Id = "ibtnRating1_q" + qNo;
        String ibStar2Id = "ibtnRating2_q" + qNo;
        String ibStar3Id = "ibtnRating3_q" + qNo;
        String ibStar4Id = "ibtnRating4_q" + qNo;
        String ibStar5Id = "ibtnRating5_q" + qNo;

        String emojiId = "ll_emoji_q" + qNo;
        String emojiImgId = "iv_emoji_q" + qNo;
        String emojiTextId = "tv_emoji_q" + qNo;

        int qNoInt = Integer.valueOf(qNo) - 1;
        //=====finding resource id=====
        int iBtnID1 = getResources().getIdentifier(ibStar1Id, "id", getApplicationInfo().packageName);
        int iBtnID2 = getResources().getIdentifier(ibStar2Id, "id", getApplicationInfo().packageName);
        int iBtnID3 = getResources().getIdentifier(ibStar3Id, "id", getApplicationInfo().packageName);
        int iBtnID4 = getResources().getIdentifier(ibStar4Id, "id", getApplicationInfo().packageName);
        int iBtnID5 = getResources().getIdentifier(ibStar5Id, "id", getApplicationInfo().packageName);

        int llEmojiId = getResources().getIdentifier(emojiId, "id", getApplicationInfo().packageName);
        int ivEmojiId = getResources().getIdentifier(emojiImgId, "id", getApplicationInfo().packageName);
        int tvEmojiId = getResources().getIdentifier(emojiTextId, "id", getApplicationInfo().packageName);


        //=====end fiding id=======
        btnRating1 = (ImageButton) findViewById(iBtnID1);
        btnRating2 = (ImageButton) findViewById(iBtnID2);
        btnRating3 = (ImageButton) findViewById(iBtnID3);
        btnRating4 = (ImageButton) findViewById(iBtnID4);
        btnRating5 = (ImageButton) findViewById(iBtnID5);
        llEmoji = (LinearLayout) findViewById(llEmojiId);
        llEmoji.setVisibility(LinearLayout.VISIBLE);

        ivEmoji = (ImageView) findViewById(ivEmojiId);
        tvEmoji = (TextView) findViewById(tvEmojiId);

        // The part after "/" is cut to its first 11 characters; for example, "ibtnRating3_q2"
        // becomes "ibtnRating3", the star that was tapped.
        String buttonSelected = view.getResources().getResourceName(view.getId()).split("/")[1].substring(0, 11);
        switch (buttonSelected) {
            // Each case lights stars 1 to n and dims the rest, shows the matching emoji and
            // caption, and stores n as the answer; for example, tapping star 3 lights three stars
            // and records "3".
            case "ibtnRating1":
                btnRating1.setImageResource(R.drawable.img_star_select);
                btnRating2.setImageResource(R.drawable.img_star_unselect);
                btnRating3.setImageResource(R.drawable.img_star_unselect);
                btnRating4.setImageResource(R.drawable.img_star_unselect);
                btnRating5.setImageResource(R.drawable.img_star_unselect);

                //====Emoji image iv_emoji_1Id
                ivEmoji.setImageResource(R.drawable.img_emoji_rate_1);
                tvEmoji.setText(R.string.survey_rate_1);

                answers[qNoInt] = "1";
                break;
            case "ibtnRating2":
                btnRating1.setImageResource(R.drawable.img_star_select);
                btnRating2.setImageResource(R.drawable.img_star_select);
                btnRating3.setImageResource(R.drawable.img_star_unselect);
                btnRating4.setImageResource(R.drawable.img_star_unselect);
                btnRating5.setImageResource(R.drawable.img_star_unselect);

                //====Emoji image iv_emoji_2Id
                ivEmoji.setImageResource(R.drawable.img_emoji_rate_2);
                tvEmoji.setText(R.string.survey_rate_2);

                answers[qNoInt] = "2";
                break;
            case "ibtnRating3":
                btnRating1.setImageResource(R.drawable.img_star_select);
                btnRating2.setImageResource(R.drawable.img_star_select);
                btnRating3.setImageResource(R.drawable.img_star_select);
                btnRating4.setImageResource(R.drawable.img_star_unselect);
                btnRating5.setImageResource(R.drawable.img_star_unselect);
                //====Emoji image iv_emoji_3Id
                ivEmoji.setImageResource(R.drawable.img_emoji_rate_3);
                tvEmoji.setText(R.string.survey_rate_3);

                answers[qNoInt] = "3";
                break;

            case "ibtnRating4":
                btnRating1.setImageResource(R.drawable.img_star_select);
                btnRating2.setImageResource(R.drawable.img_star_select);
                btnRating3.setImageResource(R.drawable.img_star_select);
                btnRating4.setImageResource(R.drawable.img_star_select);
                btnRating5.setImageResource(R.drawable.img_star_unselect);
                //====Emoji image iv_emoji_4Id
                ivEmoji.setImageResource(R.drawable.img_emoji_rate_4);
                tvEmoji.setText(R.string.survey_rate_4);

                answers[qNoInt] = "4";
                break;
            case "ibtnRating5":
                btnRating1.setImageResource(R.drawable.img_star_select);
                btnRating2.setImageResource(R.drawable.img_star_select);
                btnRating3.setImageResource(R.drawable.img_star_select);
                btnRating4.setImageResource(R.drawable.img_star_select);
                btnRating5.setImageResource(R.drawable.img_star_select);
                //====Emoji image iv_emoji_5Id
                ivEmoji.setImageResource(R.drawable.img_emoji_rate_5);
                tvEmoji.setText(R.string.survey_rate_5);

                answers[qNoInt] = "5";
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the background thread from onFinishClicked. It returns the parsed reply, or null
     * when the status is not 200, the stream is null or an exception occurs. Failures are only
     * logged, and returnCode then keeps its previous value.
     */
    public JSONObject submitSurvey() {
        JSONObject returnJson = null;
        String requestString = buildSurveyJson();
        String tag = "===Output json===";
        logEvent("i", "===Input json===", requestString);
        HttpsRequester requester = new HttpsRequester(getApplicationContext(), "S", "SURVEY");
        // The timeout comes from the application's session timeout setting.
        HttpsURLConnection urlConnection = requester.openConnection( ((mBookingMapping) this.getApplication()).getSessionTimeoutMillis(), requestString);
        try {
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                if (in != null) {
                    String output = requester.readStream(in);
                    logEvent("i", tag, output);
                    returnJson = new JSONObject(output);
                    // This is the only place returnCode changes; a reply without "return_code"
                    // throws, which is caught below and logged.
                    returnCode = returnJson.getInt("return_code");
                }
            } else {
                // Non-200 statuses are logged with their code and message and show no error
                // screen.
                tag = "===ERROR===";
                String output = String.valueOf(urlConnection.getResponseCode()) + " - " + urlConnection.getResponseMessage();
                logEvent("e", tag, output);
            }
        } catch (IOException e) {
            tag = "====IO Exception ===";
            logEvent("e", tag, e.getMessage());

        } catch (Exception e) {
            tag = "====Exception =====";
            logEvent("e", tag, e.getMessage());

        }
        return returnJson;
    }

    //====Define onFinishClicked====
    public void onFinishClicked(View view) {
        // With FLAG_ACTIVITY_CLEAR_TOP added below, an existing main activity in the task is
        // brought back and the activities above it are cleared.
        final Intent intent = new Intent(this, mBookingMainActivity.class);
        String answerString = "";
        // Nothing is submitted unless every question has an answer; collectAnswers has already
        // shown the message when it returns false.
        if (collectAnswers()) {
            int qCount = questionArray.length();
            for (int i = 0; i < qCount; i++) {
                answerString += answers[i] + "|";

            }
            new AsyncTask<Void, Void, Void>() {
                JSONObject surveyResult;
                boolean goSubmit = false;

                @Override
                protected void onPreExecute() {
                    showProgress(getString(R.string.mask_sending));
                    // The network check runs on the UI thread before the task starts; with no
                    // network the submit is skipped and returnCode keeps its earlier value,
                    // normally -999.
                    if (isNetworkAvailable()) {
                        goSubmit = true;
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {

                    if (goSubmit) {
                        surveyResult = submitSurvey();  //===call webservice
                    }
                    return null;
                }

                protected void onPostExecute(Void v) {
                    dismissProgress();
                    // Only return code 0 counts as success; any other code, including -999 when
                    // nothing was sent, finishes the survey and goes back to the main activity
                    // without the thank-you dialog.
                    if (returnCode == 0) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(mBookingSurveyActivity.this).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage(getString(R.string.survey_finish_message));
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The app list is offered when the app isn't installed and
                                        // postAppSpec is anything but the empty string, which
                                        // includes a null extra.
                                        if (!appInstalled && !"".equals(postAppSpec)) {
                                            showAppList(postAppAppId);
                                        } else {
                                            finish();
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    }
                                });

                        // The listener runs once the dialog is shown, when its buttons and message
                        // view can be found; it sets an 18dp, mixed-case text style and centres
                        // the message.
                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            public void onShow(DialogInterface dialog) {
                                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                b.setAllCaps(false);
                                b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                b.setAllCaps(false);

                                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                                textView.setTextSize(18);
                                textView.setGravity(Gravity.CENTER);
                            }
                        });

                        alertDialog.show();

                    } else {
                        finish();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }.execute();
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus, and returns true to mark the touch as
     * handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Close the Keyboard when you touch anywhere on the screen
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        return true;
    }


}
