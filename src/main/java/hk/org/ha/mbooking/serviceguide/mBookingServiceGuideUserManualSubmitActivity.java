/*
 * Shows the appointment-submission guide as swipeable images, choosing the image set from the
 * patientType extra sent by the user manual menu. onCreate applies the language, loads the shared
 * pager layout and builds the drawable array. It then gives the array to a UserManualPagerAdapter
 * and binds the page indicator to the pager. Back or any action bar item finishes the screen.
 */
package hk.org.ha.mbooking.serviceguide;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import hk.org.ha.mbooking.BaseActivity;
import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.UserManualPagerAdapter;
import hk.org.ha.mbooking.utility.common.LocaleHelper;
import hk.org.ha.mbooking.utility.mBookingCirclePageIndicator;
import hk.org.ha.mbooking.utility.mBookingMapping;

public class mBookingServiceGuideUserManualSubmitActivity extends BaseActivity {
    private String language;
    private String patientType;
    private LocaleHelper localeHelper;

    ViewPager pager;
    UserManualPagerAdapter adapter;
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

        language = bundle.getString("language");
        // The menu dialog sends "O", "N" or "U"; only "O" changes the pages shown.
        patientType = bundle.getString("patientType");

        localeHelper = new LocaleHelper(getApplicationContext());
        // "CHI" gives "default"; any other value, null included, gives "en".
        if("CHI".equals(language)) {
            localeHelper.setLanguage("default");
        }
        else {
            localeHelper.setLanguage("en");
        }

        ((mBookingMapping) this.getApplication()).setDefaultLanguage(localeHelper.getLanguage());
        setContentView(R.layout.activity_m_booking_user_manual_viewpager_main);


        // The literal is on the left, so a missing patientType falls to the else branch rather
        // than throwing.
        if("O".equals(patientType))
        {
            // Eight pages for "O": the first page, old-patient pages 2 and 3, QR variants of pages
            // 4 and 5, the plain old-patient pages 4 and 5, and finally page 6.
            pageImages = new int[] {
                    R.drawable.img_user_manual_submit_page1,

                    R.drawable.img_user_manual_submit_page2_old,
                    R.drawable.img_user_manual_submit_page3_old,
                    R.drawable.img_user_manual_submit_page4_old_qr,
                    R.drawable.img_user_manual_submit_page5_old_qr,

                    R.drawable.img_user_manual_submit_page4_old,
                    R.drawable.img_user_manual_submit_page5_old,

                    R.drawable.img_user_manual_submit_page6

            };

        }
        else
        {
            // Six pages for every other type, so "N" and "U" both show pages 1 to 6 in order.
            pageImages = new int[] {
                    R.drawable.img_user_manual_submit_page1,
                    R.drawable.img_user_manual_submit_page2,
                    R.drawable.img_user_manual_submit_page3,
                    R.drawable.img_user_manual_submit_page4,
                    R.drawable.img_user_manual_submit_page5,

                    R.drawable.img_user_manual_submit_page6

            };

        }

        pager = (ViewPager) findViewById(R.id.pager);

        adapter = new UserManualPagerAdapter(this, pageImages);

        pager.setAdapter(adapter);

        pageIndicator = (mBookingCirclePageIndicator) findViewById(R.id.indicator);

        // Bound after setAdapter so the pager already holds the chosen pages.
        pageIndicator.setViewPager(pager);

        setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title_user_manual_submit));
        setActionBarColor(getSupportActionBar(), 3);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
