/*
 * Shows a title-less dialog whose only content is a list filled by ExternalAppAdapter from appList
 * and the other constructor values. The constructor just stores them, and the layout and adapter
 * are built in onCreate, which runs when the dialog is first created.
 */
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
	/**
	 * Public and read only in onCreate, so a list assigned or changed before the dialog is first
	 * shown is the one the adapter gets.
	 */
	public ArrayList<Object> appList;
	private String language;
	private String exitAction = "";
	private String apiKey = "";
	private String errorDetails = "";	
	
	public ExternalAppDialog(Context context, ArrayList<Object> appList,
			String language, String exitAction, String apiKey, String errorDetails) {
		super(context);
		this.context = context;
		this.appList = appList;
		this.language = language;
		this.exitAction = exitAction;
		this.apiKey = apiKey;
		this.errorDetails = errorDetails;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, since Android rejects a feature
		// request once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_m_booking_custom_external_app_layout);
		ListView lv = (ListView)findViewById(R.id.lv_external_app);
		// The adapter receives this dialog itself as well as the context, along with the language,
		// exit action, key and error details given to the constructor.
		ExternalAppAdapter adapter = new ExternalAppAdapter(this, context, appList, language,exitAction,apiKey,errorDetails); 
		lv.setAdapter(adapter); 
	}

}
