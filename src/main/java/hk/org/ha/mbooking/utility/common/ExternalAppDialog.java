package hk.org.ha.mbooking.utility.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import hk.org.ha.mbooking.R;
import hk.org.ha.mbooking.enquiry.application.resubmission.ExternalAppAdapter;

import java.util.ArrayList;

public class ExternalAppDialog extends Dialog {

	private Context context;
	public ArrayList<Object> appList;
	private String patientId;
	private String hospitalCode = "";
	private String patientName = "";
	private String contactNumber = "";	
	
	public ExternalAppDialog(Context context, ArrayList<Object> appList,
			String patientId, String hospitalCode, String patientName, String contactNumber) {
		super(context);
		this.context = context;
		this.appList = appList;
		this.patientId = patientId;
		this.hospitalCode = hospitalCode;
		this.patientName = patientName;
		this.contactNumber = contactNumber;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView; requesting a window feature after the content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_m_booking_custom_external_app_layout);
		ListView lv = (ListView)findViewById(R.id.lv_external_app);
		// The adapter receives this dialog itself as well as the context, along with the patient
		// details given to the constructor.
		ExternalAppAdapter adapter = new ExternalAppAdapter(this, context, appList, patientId,hospitalCode,patientName,contactNumber); 
		lv.setAdapter(adapter); 
	}

}
