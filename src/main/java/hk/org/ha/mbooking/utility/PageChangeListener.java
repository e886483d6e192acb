/*
 * Adds no members; implementers must supply every ViewPager.OnPageChangeListener callback.
 */
package hk.org.ha.mbooking.utility;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {

}
