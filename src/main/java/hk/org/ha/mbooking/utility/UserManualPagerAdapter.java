/*
 * Feeds a ViewPager one inflated page per image resource ID, adding each view to the pager when it
 * is created and removing it when it is destroyed.
 */
package hk.org.ha.mbooking.utility;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import hk.org.ha.mbooking.R;

public class UserManualPagerAdapter extends PagerAdapter {
    
	Context context;
    int[] pageImages;
    LayoutInflater inflater;
    boolean reachedLastPage = false;
    
    public UserManualPagerAdapter(Context context, int[] pageImages) {
        this.context = context;
        this.pageImages = pageImages;
    }
    
    @Override
    public int getCount() {
        return pageImages.length;
    }
    
    @Override
	public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_m_booking_user_manual_viewpager_item, container, false);
 
        ImageView page = (ImageView) itemView.findViewById(R.id.page);
        page.setImageResource(pageImages[position]);
        
        // Position 4 is the fifth page. Nothing resets the flag, and ViewPager also builds
        // neighbouring pages, so it can turn true before that page is shown.
        if(position==4) {
        	reachedLastPage=true;
        }
        
        ((ViewPager) container).addView(itemView);
 
        return itemView;
    }
     
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
    
    @Override
	public boolean isViewFromObject(View view, Object object) {
        // The root of the inflated item layout must be a RelativeLayout, or this cast and the one
        // in destroyItem throw ClassCastException.
        return view == ((RelativeLayout) object);
    }
}
