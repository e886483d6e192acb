/*
 * Shows an eight-page swipeable picture guide. The image resource IDs go to a
 * UserManualPagerAdapter on the ViewPager, and the circle indicator is bound to that pager to
 * follow the current page. Locale setup from the language extra runs before the shared pager
 * layout is inflated. Back and any menu item close the activity.
 */
package hk.org.ha.mbooking.serviceguide;

import android.content.Intent;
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

public class mBookingServiceGuideTechManualCalendarActivity extends BaseActivity {

	ViewPager pager;
	UserManualPagerAdapter imageAdapter;
	mBookingCirclePageIndicator indicator;
	/**
	 * Array order is page order: index 0 is the first page shown.
	 */
	int[] imageIds;
	private String language;
	private LocaleHelper localeHelper;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
		language = extra.getString("language");
		
		localeHelper = new LocaleHelper(getApplicationContext());
		// Only "CHI" selects the default locale; any other value, or a missing extra, selects
		// "en".
		localeHelper.setLanguage("CHI".equals(language)?"default":"en");
		((mBookingMapping) this.getApplication())
				.setDefaultLanguage(localeHelper.getLanguage());

		setContentView(R.layout.activity_m_booking_user_manual_viewpager_main);

		imageIds = new int[] { R.drawable.img_permission_calendar_1,
				R.drawable.img_permission_calendar_2,
				R.drawable.img_permission_calendar_3,
				R.drawable.img_permission_calendar_4,
				R.drawable.img_permission_calendar_5,
				R.drawable.img_permission_calendar_6,
				R.drawable.img_permission_calendar_7,
				R.drawable.img_permission_calendar_8 };

		pager = (ViewPager) findViewById(R.id.pager);
		imageAdapter = new UserManualPagerAdapter(this, imageIds);
		pager.setAdapter(imageAdapter);

		indicator = (mBookingCirclePageIndicator) findViewById(R.id.indicator);
		// The indicator follows this pager, which already has its adapter at this point.
		indicator.setViewPager(pager);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
		        .parseColor("#ffff66")));
		
		setActionBarTitle(getSupportActionBar(), getString(R.string.service_guide_title_tech_manual_calendar));
		
		// customize action bar
		int actionBarType = 3;
		// Called after the fixed background colour, so whatever type 3 applies comes last.
		setActionBarColor(actionBar, actionBarType);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item, the home button included, closes this screen.
		finish();
		return true;
	}
}
