package hk.org.ha.mbooking.enquiry.application.resubmission;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.AppointmentInfo;

import java.util.ArrayList;

/**
 * the class provides to handle multiple appointment list view
 * 
 */
public class MultiAppointmentAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater= null;
	/**
	 * Mixes AppointmentInfo rows with String section titles.
	 */
	private ArrayList<Object> items;
	private String language;
	
	/**
	* constructor for multiple appointment list view adapter
	*
	* @param  items  (list view items)
	* @param  language  (e.g. eng, chi)
	*/
	public MultiAppointmentAdapter(Context context, ArrayList<Object> items, String language)
	{
		this.items = items;
		this.language = language;
		this.context = context;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Support multiple view
	 */
	@Override
	public int getItemViewType(int position)
	{
		// AppointmentInfo maps to type 0. Anything else is treated as a header and cast to String
		// in getView, so it must be a String.
		Object item = getItem(position);
		
		if (item instanceof AppointmentInfo)
			return 0;

		return 1;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	/**
	 * To get the adapter data count
	 */
	@Override
	public int getCount()
    {
		return items.size();
	}

	/**
	 * To get adapter data by position
	 */
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	/**
	 * To get adapter data item id
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * To get the multiple appointment listView header/item view with view content
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int viewType = getItemViewType(position);
		
        // Inflates only when no recycled view is passed in. The layout is chosen by the type of
        // this position.
        if (convertView == null)
        {
            switch (viewType)
            {
	           /***** manage the layout view for multiple appointment enquiry list view item *****/
	           case 0:
	        	   
	        	   convertView = inflater.inflate(R.layout.activity_m_booking_custom_multi_appointment_list_view_item_layout, null);
	                break;
	                
	           /***** manage the layout view for multiple appointment enquiry list view header *****/
	           case 1:
	        	   
	        	   convertView = inflater.inflate(R.layout.activity_m_booking_custom_multi_appointment_list_view_header_layout, null);
	                break;
            }
		}
		
		switch (viewType)
		{
		   /***** manage the layout view for multiple appointment enquiry list view item *****/
		   case 0:
			   
			   AppointmentInfo apptInfo = (AppointmentInfo) getItem(position);
			   
			   ((TextView) convertView.findViewById(R.id.tv_multi_appointmnt_date)).setText(apptInfo.formatDate(language));
			   ((TextView) convertView.findViewById(R.id.tv_multi_appointmnt_time)).setText(apptInfo.formatTime(language));
			   ((TextView) convertView.findViewById(R.id.tv_multi_appointment_is_updated)).setVisibility("Y".equals(apptInfo.getIsUpdated()) ? View.VISIBLE:View.GONE);
			   
			   break;
			   
		   /***** manage the header layout view for multiple appointment enquiry list view header *****/
		   case 1:
				
			   ((TextView) convertView.findViewById(R.id.tv_enquiry_multi_title)).setText((String) getItem(position));
			   
			   break;
		}
		
		return convertView;
	}
}
