/*
 * Displays a single static image-example page. onCreate maps the passed language to a LocaleHelper
 * setting, records it on the application object, loads the layout and sets the action bar title
 * and colour. Back or any action bar item simply finishes it.
 */
package hk.org.ha.mbooking.serviceguide;

import android.os.Bundle;
import android.view.MenuItem;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingMapping;

public class mBookingServiceGuideUserManualImageExampleActivity extends BaseActivity {
    private String language;
    private LocaleHelper localeHelper;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get language data from the previous activity
        Bundle bundle = getIntent().getExtras();

        // Uses the same mapping as the other guide screens: only "CHI" gives "default", and
        // anything else, null included, gives "en".
        language = bundle.getString("language");
        localeHelper = new LocaleHelper(getApplicationContext());
        if("CHI".equals(language)) {
            localeHelper.setLanguage("default");
        }
        else {
            localeHelper.setLanguage("en");
        }

        ((mBookingMapping) this.getApplication()).setDefaultLanguage(localeHelper.getLanguage());

        setContentView(R.layout.activity_m_booking_user_manual_image_example);

        setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title_user_manual_image_example));
        setActionBarColor(getSupportActionBar(), 3);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
