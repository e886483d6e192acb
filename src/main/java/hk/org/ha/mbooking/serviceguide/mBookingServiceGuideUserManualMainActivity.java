/*
 * Presents the user manual menu and sends each list choice to a guide screen, passing on the raw
 * language extra so each child repeats the same locale mapping. Choices 1 to 3 start their screens
 * directly, while choice 0 first opens a single-choice dialog asking which patient category
 * applies. The dialog's item listener and its button listener share data only through the
 * patientType and optionSelected fields, which the list handler resets before building each
 * dialog. The confirm button reads those fields and either starts the submit guide with the chosen
 * code or shows a toast.
 */
package hk.org.ha.mbooking.serviceguide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

public class mBookingServiceGuideUserManualMainActivity extends BaseActivity {

    private String language;
    private LocaleHelper localeHelper;
    /**
     * Holds the one-letter code chosen in the dialog ("O", "N" or "U"); an empty string means
     * nothing has been chosen yet.
     */
    private String patientType = "";

    /**
     * Set true by the dialog's item listener and checked by its confirm button; without this flag,
     * confirming with no radio choice would launch the submit guide with an empty type.
     */
    private boolean optionSelected = false;

    public void setPatientType(String patientType) {
        this.patientType = patientType;
    }

    public void setOptionSelected(boolean optionSelected) {
        this.optionSelected = optionSelected;
    }


    public String getPatientType() {
        return this.patientType;
    }


    public boolean isOptionSelected() {
        return this.optionSelected;
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get language data from the previous activity
        Bundle bundle = getIntent().getExtras();

        // "CHI" maps to "default" and anything else, a missing value included, maps to "en"; the
        // unchanged extra is what gets passed on to the child screens.
        language = bundle.getString("language");
        localeHelper = new LocaleHelper(getApplicationContext());
        if("CHI".equals(language)) {
            localeHelper.setLanguage("default");
        }
        else {
            localeHelper.setLanguage("en");
        }

        ((mBookingMapping) this.getApplication()).setDefaultLanguage(localeHelper.getLanguage());

        //set action bar title for this activity
        getSupportActionBar().setTitle(getResources().getString(R.string.service_guide_title2));

        setContentView(R.layout.activity_m_booking_service_guide_how_to_use_main);

        ListView mListView = (ListView) findViewById(R.id.lvServiceGuideList);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.activity_m_booking_list_item_layout,
                R.id.tvListItem,
                getResources().getStringArray(R.array.service_guide_user_manual_list));

        mListView.setAdapter(adapter);


        // The position is the index in the service_guide_user_manual_list string array, so the
        // order of that resource must match the cases below.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                switch (position) {
                    case 0: //attend HA

                        // Reset before each dialog so that a choice made in an earlier, dismissed
                        // dialog cannot carry over into this one.
                        setOptionSelected(false);
                        setPatientType("");


                        final CharSequence[] items = {  getString(R.string.attend_ha_dialog_option_1),
                                getString(R.string.attend_ha_dialog_option_2),
                                getString(R.string.attend_ha_dialog_option_3)
                        };

                        ContextThemeWrapper theme = new ContextThemeWrapper(mBookingServiceGuideUserManualMainActivity.this, R.style.mBookingDialogStyle);
                        AlertDialog.Builder builder = new AlertDialog.Builder(theme);

                        TextView tView = new TextView(mBookingServiceGuideUserManualMainActivity.this);
                        tView.setText(getString(R.string.attend_ha_dialog_title));
                        tView.setPadding(40, 40, 40, 40);
                        tView.setTextColor(Color.BLACK);
                        tView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);

                        builder.setCustomTitle(tView);

                        //set child items to dialog, and use radio button to select the option
                        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {


                                // Checked item -1 means no radio button starts selected. Each tap
                                // maps index 0, 1 and 2 to "O", "N" and "U", and a later tap
                                // overwrites an earlier one, so only the last selection counts.
                                // Tapping an item does not close a single-choice dialog.
                                switch(item)
                                {
                                     case 0:
                                        setPatientType("O");
                                        break;
                                    case 1:
                                        setPatientType("N");
                                        break;
                                    case 2:
                                        setPatientType("U");
                                        break;
                                }
                                setOptionSelected(true);
                            }
                        });


                        // The negative slot carries the yes label and does the real work. It
                        // launches the submit guide only after a radio item has been tapped; for
                        // example, tapping the second option and then yes sends patientType "N".
                        // Either button dismisses the dialog.
                        builder.setNegativeButton(R.string.attend_ha_dialog_yes_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                if(isOptionSelected()){
                                    Intent intent = new Intent(getApplicationContext(), mBookingServiceGuideUserManualSubmitActivity.class);
                                    intent.putExtra("language", language);
                                    intent.putExtra("patientType", getPatientType());
                                    startActivity(intent);
                                }else{
                                    Toast.makeText(getApplicationContext(), getString(R.string.alert_new_old_pat_option), Toast.LENGTH_LONG).show();

                                }
                            }
                        });

                        // The positive slot carries the no label and has no listener, so it only
                        // dismisses the dialog.
                        builder.setPositiveButton(R.string.attend_ha_dialog_no_btn, null);


                        AlertDialog dialog = builder.create();

                        dialog.show();

                        //enlarge the button text
                        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        // getButton returns the buttons only once the dialog has been shown, which
                        // is why this styling comes after show(). The text is enlarged to 18dp and
                        // kept in its original case.
                        nbutton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
                        nbutton.setAllCaps(false);

                        Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        pbutton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
                        pbutton.setAllCaps(false);

                        // Returns here because this case has already shown its dialog and sets no
                        // intent for the shared startActivity call below.
                        return;
                    case 1: //make enquiry
                        // Cases 1 to 3 only pick the target screen and add the language extra; the
                        // launch happens once, after the switch.
                        intent = new Intent(getApplicationContext(), mBookingServiceGuideUserManualEnquiryActivity.class);
                        intent.putExtra("language", language);
                        break;
                    case 2: //cancel appointment
                        intent= new Intent(getApplicationContext(), mBookingServiceGuideUserManualCancelActivity.class);
                        intent.putExtra("language", language);
                        break;
                    case 3: //example of image
                        intent = new Intent(getApplicationContext(), mBookingServiceGuideUserManualImageExampleActivity.class);
                        intent.putExtra("language", language);
                        break;
                    default: //should not get here
                        intent = new Intent();
                        break;
                }

                startActivity(intent);

            }
        });


        setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title2));
        setActionBarColor(getSupportActionBar(), 3);


    }


    /**
     * Any action bar item, the home button included, closes this menu screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

}
