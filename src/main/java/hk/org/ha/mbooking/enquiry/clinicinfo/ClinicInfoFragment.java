package hk.org.ha.mbooking.enquiry.clinicinfo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.utility.mBookingMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds three region tabs (HK, KLN, NT) from the clinic info JSON in the arguments. Each tab is a
 * ClinicListFragment that receives its region's cluster name arrays.
 */
public class ClinicInfoFragment extends android.support.v4.app.Fragment{
	
	private String spec; //specialty code
	private String clinicInfoJson;
	private String language; 
	private String[] specClinics; 
	private List<String> hkEastNames = new ArrayList<String>();
	private List<String> hkWestNames = new ArrayList<String>();
	private List<String> kcNames = new ArrayList<String>();
	private List<String> keNames = new ArrayList<String>();
	private List<String> kwNames = new ArrayList<String>();
	private List<String> nteNames = new ArrayList<String>();
	private List<String> ntwNames = new ArrayList<String>();
	private FragmentTabHost tabHost;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Bundle bl =  getArguments();

    	spec      = bl.getString("spec");
    	specClinics = bl.getStringArray("specClinic");
    	language =bl.getString("language");
    	clinicInfoJson =bl.getString("clinicInfo");

		// This must run before the tab bundles are built, because it fills the district name lists
		// copied into them below. It also stores the clinic lists on the application object,
		// which ClinicListAdapter reads later.
		parseClinicInfo(clinicInfoJson); 
		
		//Setup the tabs
		tabHost = new FragmentTabHost(getActivity());
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.tabcontent);
		
		//Prepare the hk bundle
		Bundle hkBundle = new Bundle(); 
		// ClinicListFragment.loadClinicLists switches on this value, so it must be HK, KLN or NT.
		// The array keys must match the ones read there.
		hkBundle.putString("district", "HK");
		hkBundle.putString("spec", spec);
		hkBundle.putStringArray("hke", hkEastNames.toArray(new String[hkEastNames.size()]));
		hkBundle.putStringArray("hkw", hkWestNames.toArray(new String[hkWestNames.size()]));
		TextView hkTab = createTabLabel(getString(R.string.enquiry_clinic_list_tab1)); // First Tab
		hkTab.setTextColor(Color.BLACK);
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.enquiry_clinic_list_tab1)).setIndicator(hkTab),
                ClinicListFragment.class, hkBundle);
        
        //Prepare the kln tab bundle
    	Bundle knBundle = new Bundle(); 
    	knBundle.putString("district", "KLN");
    	knBundle.putString("spec", spec);
    	knBundle.putStringArray("kc", kcNames.toArray(new String[kcNames.size()]));
    	knBundle.putStringArray("ke", keNames.toArray(new String[keNames.size()]));
    	knBundle.putStringArray("kw", kwNames.toArray(new String[kwNames.size()]));
    	TextView klnTab = createTabLabel(getString(R.string.enquiry_clinic_list_tab2)); // Second Tab
    	klnTab.setTextColor(Color.BLACK);
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.enquiry_clinic_list_tab2)).setIndicator(klnTab),
                ClinicListFragment.class, knBundle);
        
        //Prepare the nt bundle
    	Bundle ntBundle = new Bundle(); 
    	ntBundle.putString("district", "NT");
    	ntBundle.putString("spec", spec);
    	ntBundle.putStringArray("nte", nteNames.toArray(new String[nteNames.size()]));
    	ntBundle.putStringArray("ntw", ntwNames.toArray(new String[ntwNames.size()]));
    	TextView ntTab = createTabLabel(getString(R.string.enquiry_clinic_list_tab3)); // Third Tab
    	ntTab.setTextColor(Color.BLACK);
    	tabHost.addTab(tabHost.newTabSpec(getString(R.string.enquiry_clinic_list_tab3)).setIndicator(ntTab),
                ClinicListFragment.class, ntBundle);

    	for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++){
			// The tab height is 60dp converted to pixels and truncated, e.g. density 2.0 gives 120
			// px and density 1.33 gives 79 px.
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (60 * getResources().getDisplayMetrics().density);
		}
		return tabHost;
		
	}
	
	
	/**
	 * Appends the name to the list for its district code. Unknown codes are ignored, and a null
	 * code throws NullPointerException in the string switch. In English each list is re-sorted
	 * after every add, so it is always sorted. In Chinese names keep the order they arrive in.
	 */
	public void addToDistrictList(String hospLabel, String district){
		boolean isEnglish = true;
        // Only an exact "CHI" counts as Chinese; null or any other value takes the sorting path.
        if (("CHI").equals(language)){
        	isEnglish = false;
        }

        //Lists are only sorted when the language is not Chinese
        switch (district) {
        case "HKE":
        	hkEastNames.add(hospLabel);
        	if (isEnglish){
        		Collections.sort(hkEastNames);
            }
        	break;
        case "HKW":
        	hkWestNames.add(hospLabel);
        	if (isEnglish){
        		Collections.sort(hkWestNames);
            }
        	break;
        case "KC":
        	kcNames.add(hospLabel);
        	if (isEnglish){
        		Collections.sort(kcNames);
            }
        	break;
        case "KE":
        	keNames.add(hospLabel);
        	if (isEnglish){
        		Collections.sort(keNames);
            }
        	break;
        case "KW":
        	kwNames.add(hospLabel);
        	if (isEnglish){
        		Collections.sort(kwNames);
            }
        	break;
        case "NTE":
        	nteNames.add(hospLabel);
        	if (isEnglish){
        		Collections.sort(nteNames);
            }
        	break;
        case "NTW":
        	ntwNames.add(hospLabel);
        	if (isEnglish){
        		Collections.sort(ntwNames);
            }
        	break;
        }

	}
	
	public TextView createTabLabel(String title){
		TextView tabLabel = new TextView(getActivity());
		tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		tabLabel.setGravity(Gravity.CENTER);
		tabLabel.setText(title);
		return tabLabel;
	}
	
	/**
	 * Expects an array of [service, [clinic, ...]], where each clinic array holds the
	 * district code at index 1 and the display label at index 2. The clinics of every service go
	 * into the same lists. A JSONException stops parsing and shows "Invalid data!"; names added
	 * before it stay in the lists, and the application gets the labels and data of those names.
	 */
	public void parseClinicInfo(String jsonData) {
		
		JSONArray mainArray;
		// A recreated view parses again, so the names of an earlier parse are dropped first.
		hkEastNames.clear();
		hkWestNames.clear();
		kcNames.clear();
		keNames.clear();
		kwNames.clear();
		nteNames.clear();
		ntwNames.clear();
		//Put the hospital item list into another array.
		ArrayList<String> hospLabelList = new ArrayList<String>();
		//Put each hospital item into the pop up table
		ArrayList<JSONArray> data = new ArrayList<JSONArray>();
		try {
			mainArray = new JSONArray(jsonData);
		
			if (mainArray.length() > 0) {
	            for(int i = 0; i < mainArray.length(); i++) { // Main loop
	                
	                JSONArray mainItem = mainArray.getJSONArray(i);
	                String service = mainItem.getString(0);   // service 
	                JSONArray  clinicList = (JSONArray) mainItem.get(1);  
                
	                for(int j = 0; j < clinicList.length(); j++) { // Second loop: extract each clinic
	
	                    JSONArray clinic = (JSONArray) clinicList.get(j);  // clinic information

	                    String districtcode = (String) clinic.get(1);
	                    String hospLabel = (String) clinic.get(2);
		                
		                // The label and its JSON are added at the same index, so indexOf on the
		                // label list finds the matching JSON in the data list.
		                hospLabelList.add(hospLabel);
		                
		                //add hospital item to its district list
		                addToDistrictList(hospLabel, districtcode);
		                                
		                //add to data json array for popup table
		                data.add(clinic);
	                }
	            }
	        }
		} catch (JSONException e) {
			Toast.makeText(getActivity(), "Invalid data!", Toast.LENGTH_LONG).show();
		}
		((mBookingMapping)this.getActivity().getApplication()).setClinicLabels(hospLabelList);
		((mBookingMapping)this.getActivity().getApplication()).setClinicEntries(data);
 
	}

}
