/*
 * Backs a ListView whose rows come in two types, cluster headers and clinic names, both kept in
 * one list in display order with header positions tracked separately. Each clinic row shows a logo
 * picked by a drawable name built from the clinic code. Tapping its name, logo or arrow opens
 * showClinicProfile. That method and getClinicCode find the clinic's JSON array by looking up the
 * label's index in the application's clinic labels, then reading the same index in its clinic
 * entries. This works only while the two lists stay aligned, as parseClinicInfo fills them
 * together. The dialog's map and phone rows hand off to openMap and dialPhone.
 */
package hk.org.ha.mbooking.enquiry.clinicinfo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.common.ImageProcessor;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists clinic names under cluster header rows. Tapping a row opens a profile dialog built from
 * the clinic entries held on the application object.
 */
public class ClinicListAdapter extends BaseAdapter {

    /**
     * Header and clinic labels share this list, so every adapter position indexes straight into
     * it.
     */
    private ArrayList<String> mData      = new ArrayList<String>();
    /**
     * Positions in mData that are headers. For example, addHeader("A"), addItem twice, then
     * addHeader("B") gives {0, 3}.
     */
    private TreeSet<Integer> headerSet = new TreeSet<Integer>();
    
    private LayoutInflater inflater;
    private Context context;
    private String spec;
    
    /**
     * Used both to test whether the maps app is installed and to pin the map intent to that app.
     */
    String googleMapsPackage = "com.google.android.apps.maps";
    /**
     * A geo URI with 0,0 coordinates and a q parameter asks the maps app to search by the query
     * text instead of a fixed point.
     */
    String geoUriPrefix = "geo:0,0?q=";
    
    //Constructor
    public ClinicListAdapter(Context context, String spec) {
        // Kept for getView, which inflates every row with it.
        inflater = (LayoutInflater)context.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.spec    = spec;
    }
    
    public String getItemAt(int position) {
        return mData.get(position);
    }

    public void addItem(final String item) {
        mData.add(item);
        // Each add notifies observers so an attached ListView redraws. ClinicListFragment adds all
        // rows before setAdapter, so nothing is listening yet at that point.
        notifyDataSetChanged();
    }
    
    public boolean isMapsInstalled(){
    	PackageManager pm = context.getPackageManager();
    	try {
			// Only used as an existence check: the lookup throws NameNotFoundException when the
			// package is absent, which gives false.
			pm.getApplicationInfo(googleMapsPackage, PackageManager.GET_META_DATA);
    		return true;
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }

    public void addHeader(final String item) {
        mData.add(item);
        // The header was just appended, so its position is the last index. With two rows already
        // present, the new header is recorded as 2.
        headerSet.add(mData.size() - 1);
        notifyDataSetChanged();
    }
    
    public void openMap(String hospname){
    	Uri gmmIntentUri;
    	Intent mapIntent;
    	if(isMapsInstalled()){
    		String encodeHosp;
    		//check the current locale
    		if(("CHI").equals(((mBookingMapping)context.getApplicationContext()).getDefaultLanguage())){
    			//Look up the English name
    			encodeHosp = ((mBookingMapping)context.getApplicationContext()).getEnglishNameFromChinese(hospname);
    		}else{
    			encodeHosp = hospname;
    		}
    		// Only spaces are replaced; any other character goes into Uri.parse as it is.
    		encodeHosp = encodeHosp.replace((" "), "+");
        	gmmIntentUri = Uri.parse(geoUriPrefix + encodeHosp);
        	mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        	// NEW_TASK lets startActivity run from a context that is not an Activity.
        	mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	mapIntent.setPackage(googleMapsPackage);
        	// If no activity can handle the pinned intent, nothing is started.
        	if (mapIntent.resolveActivity(context.getPackageManager()) == null) {
        	    return;
        	}
    	}else{
    		String encodeHosp;
    		String geoQuery = "http://google.com/maps/search/";
    		//check the current locale
    		if(("CHI").equals(((mBookingMapping)context.getApplicationContext()).getDefaultLanguage())){
    			//Look up the English name
    			encodeHosp = ((mBookingMapping)context.getApplicationContext()).getEnglishNameFromChinese(hospname);
    		}else{
    			encodeHosp = hospname;
    		}
    		encodeHosp = encodeHosp.replace((" "), "+");
    		geoQuery = geoQuery + encodeHosp;
    		// Without the app, any handler of ACTION_VIEW for an http link may open it. This
    		// intent carries no NEW_TASK flag.
    		mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoQuery));
    	}
    	context.startActivity(mapIntent);
    }
    
    public void dialPhone(String telNumber){
    	// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
    	// call.
    	Intent dial = new Intent(Intent.ACTION_DIAL);
    	dial.setData(Uri.parse("tel:" + telNumber));
    	dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    	context.startActivity(dial);
    }
    
    /**
     * The name must appear in the clinic labels list. With duplicates, the first match
     * decides which JSON is read.
     */
    public String getClinicCode(String clinicname){
    	// getView lowercases the result to build the logo name, so an unreadable code yields
    	// "ic__logo".
    	String code = "";
    	int index =  ((mBookingMapping)context.getApplicationContext()).getClinicLabels().indexOf(clinicname);
    	JSONArray arr = ((mBookingMapping)context.getApplicationContext()).getClinicEntries().get(index);
    	if (arr != null) { 
    		try {
				code = (String) arr.get(0);
			} catch (JSONException e) {
				return "";
			}
    	}
    	return code;
    }
    
    /**
     * Reads fields by index from the clinic array: 0 code, 1 district, 2 name, 3 hotline, 5
     * building, 7 image (Base64, or empty for a bundled drawable). A JSONException stops reading,
     * and the fields not yet read stay "".
     */
    public void showClinicProfile( String myclinic ) {
     
    	// All fields start as "", so the dialog can still be built when the entry is short or
    	// unreadable.
    	String code = "", district = "", hosp = "", hotline = "", building = "", image = "";
    	//get the data link to the hospital item
    	int index =  ((mBookingMapping)context.getApplicationContext()).getClinicLabels().indexOf(myclinic);
    	JSONArray arr = ((mBookingMapping)context.getApplicationContext()).getClinicEntries().get(index);
        if (arr != null) { 
        	try {
				code = (String) arr.get(0);
				district = (String) arr.get(1);
				hosp = (String) arr.get(2);
				hotline = (String) arr.get(3); 
		        building = (String) arr.get(5); 
		        image = (String) arr.get(7);
			} catch (JSONException e) {
				
			}
        }
        // Copied into a final local so the anonymous click listeners below can capture it.
        final String clinicName=hosp;
        
        final Dialog myDialog = new Dialog(context);
		// The no-title feature has to be requested before setContentView.
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.activity_m_booking_clinic_profile_layout);

		((TextView)myDialog.findViewById(R.id.tvClinicName)).setText(hosp);  
		myDialog.setCancelable(true); 			
		
		TextView clinicBuilding = (TextView) myDialog.findViewById(R.id.tvClinicLocation);
		TextView clinicContact = (TextView) myDialog.findViewById(R.id.tvClinicNumber);
		
		TableRow click2showClinicMap = (TableRow) myDialog.findViewById(R.id.tl_clinic_row);
		TableRow click2callClinicNo = (TableRow) myDialog.findViewById(R.id.tl_phone_row);
		
		ImageButton showClinicMap = (ImageButton) myDialog.findViewById(R.id.ibtnClinicMap);
		ImageButton clinicMapButton = (ImageButton) myDialog.findViewById(R.id.ibtnClinicMapArrow);
		ImageButton makeACall = (ImageButton) myDialog.findViewById(R.id.ibtnClinicPhone);
		ImageButton callClinicNo = (ImageButton) myDialog.findViewById(R.id.ibtnPhoneArrow);


		
		clinicBuilding.setText(building);  
		// The row, the location text and both map buttons all open the same map search. The phone
		// row, number text and both phone buttons likewise all dial.
		click2showClinicMap.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				openMap(clinicName);
			}
		});	
		
		clinicBuilding.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				openMap(clinicName);
			}
		});

		showClinicMap.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				openMap(clinicName);
			}
		}); 
		
		clinicMapButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				openMap(clinicName);
			}
		});
		
		
		clinicContact.setText(hotline); 	
		// Final copy of the hotline for the dial listeners.
		final String mytel = hotline;
		click2callClinicNo.setOnClickListener(new View.OnClickListener() { 		
			@Override
			public void onClick(View v) {
				dialPhone(mytel);
				
			}
		});
			
		clinicContact.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				dialPhone(mytel);
			}
		});

		callClinicNo.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				dialPhone(mytel);
			}
		});

		makeACall.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				dialPhone(mytel);
			}
		});


		ImageView clinicImage = (ImageView) myDialog.findViewById(R.id.ivClinicImage);
		String prefix = "";
		// Maps the district code to the cluster prefix used in bundled image names. An unknown or
		// empty district leaves the prefix "".
		switch(district){
		case "HKE":
		case "HKW":
			prefix = "HK";
			break;
		case "KC":
		case "KE":
		case "KW":
			prefix = "KLN";
			break;
		case "NTE":
		case "NTW":
			prefix = "NT";
			break;
		}
		
		
		if("".equals(image)){
			// Example: district "KE" and code "ABC" give "img_klnclinic_abc".
			String img_name = "img_" + prefix.toLowerCase() + "clinic_" + code.toLowerCase();
			//Little trick to set img
			int imgResource = context.getResources().getIdentifier(img_name, "drawable", context.getPackageName());
			clinicImage.setImageResource(imgResource);
		}else{
			ImageProcessor pr = new ImageProcessor(context);
			// A non-empty image field is treated as Base64 and decoded to a bitmap by
			// ImageProcessor.
			Bitmap image2display = pr.decodeBase64(image);
			clinicImage.setImageBitmap(image2display);
		}

		
		ImageButton Cancel = (ImageButton) myDialog.findViewById(R.id.ibtnClose);
		myDialog.show();

		Cancel.setOnClickListener(new View.OnClickListener() { 	
			@Override
			public void onClick(View v) { 
				myDialog.dismiss();
			}
		}); 
    }
            
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a header and 0 a clinic row. The values must stay below getViewTypeCount.
        return headerSet.contains(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    public static class ViewHolder {
      public TextView nameView;
      public ImageButton arrowButton;
      public ImageButton logoButton;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
            case 0:
                convertView = inflater.inflate(R.layout.activity_m_booking_enquiry_clinic_info_hosp_item, null);
                break;
            case 1:
                convertView = inflater.inflate(R.layout.activity_m_booking_enquiry_clinic_info_cluster_header, null);
                break;
            }
        }
        // A fresh holder is made on every call and stored as the row's tag at the end.
        ViewHolder holder = new ViewHolder();
        // Retrieve the data for specific item
        switch (type) {
        case 0:
        	convertView = inflater.inflate(R.layout.activity_m_booking_enquiry_clinic_info_hosp_item, null);
	        convertView.setClickable(true);  
	        convertView.setEnabled(true);  
	        convertView.setSelected(true);  
        	
			holder.nameView = (TextView)convertView.findViewById(R.id.tv_clinic_name);
	        holder.nameView.setText(mData.get(position));
	        holder.nameView.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					// v is the name TextView itself, so this lookup returns that same view and
					// reads the label it shows.
					TextView nameView = (TextView)v.findViewById(R.id.tv_clinic_name); 
	            	String myhosp = nameView.getText().toString(); 
	            	showClinicProfile(myhosp);
				}
				
			});
	        
	        //get the clinic code for the clinic item 
	        String code = getClinicCode(mData.get(position)).toLowerCase();
	        holder.logoButton = (ImageButton)convertView.findViewById(R.id.ibtn_clinic_logo);
	        // Example: code "ABC" gives the drawable name "ic_abc_logo".
	        String img_name = "ic_" + code + "_logo";
	        //Little trick to set img
	        int imgResource = context.getResources().getIdentifier(img_name, "drawable", context.getPackageName());
	        
	        holder.logoButton.setImageResource(imgResource);
            holder.logoButton.setOnClickListener(new View.OnClickListener() { 	
    			@Override
    			public void onClick(View v) { 
    				// The logo and arrow listeners read the name from child 1 of their parent
    				// RelativeLayout. The hospital item layout must keep the name TextView at that
    				// index.
    				RelativeLayout relativeLayout = (RelativeLayout) v.getParent();
    				TextView textViewInTheSameRow = (TextView) relativeLayout.getChildAt(1);
    				String clinicName = textViewInTheSameRow.getText().toString();
    				showClinicProfile(clinicName);
    			}
    		}); 
            
            holder.arrowButton = (ImageButton)convertView.findViewById(R.id.ibtn_clinic_arrow);
            holder.arrowButton.setOnClickListener(new View.OnClickListener() { 	
                @Override
                public void onClick(View v) { 
                    RelativeLayout relativeLayout = (RelativeLayout) v.getParent();
                    TextView textViewInTheSameRow = (TextView) relativeLayout.getChildAt(1);
                    String clinicName = textViewInTheSameRow.getText().toString();
            		showClinicProfile(clinicName);
                }
            }); 
           
            break;
        case 1:
        	//This is the cluster header
        	convertView = inflater.inflate(R.layout.activity_m_booking_enquiry_clinic_info_cluster_header, null);
	        
	        holder.nameView = (TextView)convertView.findViewById(R.id.tv_cluster_name);
	        holder.nameView.setText(mData.get(position));
	        // Header rows get no click or long-click handling, so tapping a cluster name opens
	        // nothing.
	        convertView.setOnClickListener(null);
	        convertView.setOnLongClickListener(null);
	        convertView.setLongClickable(false);
	        break;
        }	
		convertView.setTag(holder);
		return convertView;
    }
}
