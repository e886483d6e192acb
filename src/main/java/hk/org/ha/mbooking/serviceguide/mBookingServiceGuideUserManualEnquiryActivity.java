/*
 * Shows the enquiry guide as a series of swipeable images. onCreate applies the language passed by
 * the launching screen and loads the shared pager layout. It then gives a fixed array of drawable
 * ids to a UserManualPagerAdapter and binds the page indicator to the pager. Back and any action
 * bar item close the screen.
 */
package hk.org.ha.mbooking.serviceguide;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.UserManualPagerAdapter;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingCirclePageIndicator;
import hk.org.ha.mbooking.utility.mBookingMapping;

public class mBookingServiceGuideUserManualEnquiryActivity extends BaseActivity {
    private String language;
    private LocaleHelper localeHelper;

    ViewPager pager;
    UserManualPagerAdapter adapter;
    /**
     * The order of this array is the order of the pages in the pager; it is filled once in
     * onCreate.
     */
    int pageImages[];
    mBookingCirclePageIndicator pageIndicator;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get language data from the previous activity
        Bundle bundle = getIntent().getExtras();

        // "CHI" selects LocaleHelper's "default" language and every other value selects "en",
        // including a missing key, because equals is called on the literal and a null value simply
        // fails the match.
        language = bundle.getString("language");
        localeHelper = new LocaleHelper(getApplicationContext());
        if("CHI".equals(language)) {
            localeHelper.setLanguage("default");
        }
        else {
            localeHelper.setLanguage("en");
        }

        ((mBookingMapping) this.getApplication()).setDefaultLanguage(localeHelper.getLanguage());

        setContentView(R.layout.activity_m_booking_user_manual_viewpager_main);

        // Eight images in all; the QR and cap variants of page 5 sit between page5 and page6, so
        // the pager shows them as pages 6 and 7 and shows page6 last.
        pageImages = new int[] {
                R.drawable.img_user_manual_enquiry_page1,
                R.drawable.img_user_manual_enquiry_page2,
                R.drawable.img_user_manual_enquiry_page3,
                R.drawable.img_user_manual_enquiry_page4,
                R.drawable.img_user_manual_enquiry_page5,

                R.drawable.img_user_manual_enquiry_page5_qr,
                R.drawable.img_user_manual_enquiry_page5_cap,

                R.drawable.img_user_manual_enquiry_page6

        };

        pager = (ViewPager) findViewById(R.id.pager);

        adapter = new UserManualPagerAdapter(this, pageImages);

        pager.setAdapter(adapter);

        pageIndicator = (mBookingCirclePageIndicator) findViewById(R.id.indicator);

        // The adapter is attached first so the pager already holds its pages when the indicator is
        // bound to it.
        pageIndicator.setViewPager(pager);

        ActionBar ab = getSupportActionBar();
        // Gives the action bar a yellow background directly, before the title and colour helpers
        // from the base class run.
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffff66")));
        setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title_user_manual_enquiry));
        setActionBarColor(getSupportActionBar(), 3);

    }


    /**
     * Any menu item, the home button included, finishes the activity and returns true so the event
     * is consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
