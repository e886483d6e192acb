/*
 * Shows one district's clinics as a single list. It reads "district" and "spec" from its arguments
 * and takes the sub-district name arrays that ClinicInfoFragment stored under matching keys. Each
 * array is added to the adapter as a header row followed by its clinic names. The adapter is bound
 * to the ListView only after it is filled.
 */
package hk.org.ha.mbooking.enquiry.clinicinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import hk.org.ha.mbooking.R;

public class ClinicListFragment extends android.support.v4.app.Fragment{
	
	/**
	 * These hold the sub-district arrays in the order their headers appear in the list.
	 */
	String[] clinicsFirst;
	String[] clinicsSecond;
	String[] clinicsThird;

	View listRoot;
	private ClinicListAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        listRoot = inflater.inflate(R.layout.activity_m_booking_enquiry_clinic_list_main, container, false);
        //Get the bundle from main Fragment 
        Bundle bl =  getArguments();
        String district = bl.getString("district");
        String spec = bl.getString("spec");
        // For "HK", "KLN" and "NT", loadClinicLists replaces this adapter with the filled one. Any
        // other district leaves it empty.
        adapter   = new ClinicListAdapter(getActivity(), spec);
        loadClinicLists(bl, district, spec);

        // Bind to our new adapter.
        final ListView listView = (ListView)listRoot.findViewById(R.id.listView);
        listView.setAdapter(adapter);
		return listRoot;
	}
	
	public ClinicListAdapter addItems(ClinicListAdapter adapter, String districtPrefix, String[] itemList){
		// The header text comes from a string resource named after the prefix, so "hke" looks up
		// "enquiry_clinic_list_hke_cluster". If that name is missing, the id is 0 and getString
		// throws.
		int resourceId = getResources().getIdentifier("enquiry_clinic_list_" + districtPrefix.toLowerCase() + "_cluster", 
				"string", getActivity().getPackageName());
        adapter.addHeader(getResources().getString(resourceId));
        for (int i = 0; i < itemList.length; i++){
        	// Names are added in the order given, so a Chinese list keeps its parse order while
        	// other languages arrive sorted.
        	adapter.addItem(itemList[i]);
        }
        return adapter;
	}
	
	public void loadClinicLists(Bundle bl, String district, String spec){
        	// The case labels and bundle keys must match what ClinicInfoFragment puts into each
        	// tab's arguments.
        	switch(district){
    		case "HK":
    			ClinicListAdapter hkList   = new ClinicListAdapter(getActivity(), spec);
    			final String[] hkeArr = bl.getStringArray("hke");
    			this.clinicsFirst = hkeArr;
    			hkList   = addItems(hkList, "hke", hkeArr);
    			
    			final String[] hkwArr = bl.getStringArray("hkw");
    			this.clinicsSecond = hkwArr;
    			// The last addItems result becomes the field that onCreateView binds to the
    			// ListView.
    			adapter = addItems(hkList, "hkw", hkwArr);	
    			break;
    		case "KLN":
    			ClinicListAdapter knList   = new ClinicListAdapter(getActivity(), spec);
    			
    			final String[] kcArr = bl.getStringArray("kc");
    			this.clinicsFirst = kcArr;
    			knList   = addItems(knList, "kc", kcArr);
    			
    			final String[] keArr = bl.getStringArray("ke");
    			this.clinicsSecond = keArr;
    			knList   = addItems(knList, "ke", keArr);
    			
    			final String[] kwArr = bl.getStringArray("kw");
    			this.clinicsThird = kwArr;
    			
    			adapter = addItems(knList, "kw", kwArr);
    			break;
    		case "NT":
    			ClinicListAdapter ntList   = new ClinicListAdapter(getActivity(), spec);
    			
    			final String[] nteArr = bl.getStringArray("nte");
    			this.clinicsFirst = nteArr;
    			ntList   = addItems(ntList, "nte", nteArr);
    			
    			final String[] ntwArr = bl.getStringArray("ntw");
    			this.clinicsSecond = ntwArr;
    			
    			adapter = addItems(ntList, "ntw", ntwArr);
    			break;
    		}
	
	}
}
