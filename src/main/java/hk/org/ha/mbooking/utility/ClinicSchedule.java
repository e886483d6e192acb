/*
 * Serializable holder for a header title and six string arrays filled by callers. Only
 * headerTitle, contents and actionButtons can be read back through getters.
 */
package hk.org.ha.mbooking.utility;

import java.io.Serializable;

public class ClinicSchedule implements Serializable{
	
	private String headerTitle;
	private String[] actionButtons;
	private String[] types;
	private String[] hospitalCodes;
	private String[] specialtyCodes;
	private String[] contents;
	private String[] ruleOrders;
	
	public String getHeaderTitle() {
		return headerTitle;
	}
	
	public void setHeaderTitle(String headerTitle) {
		this.headerTitle = headerTitle;
	}
	
	public String[] getContents() {
		return contents;
	}
	
	/**
	 * Setters and getters pass the array reference itself, so later changes to the caller's array
	 * show through this object.
	 */
	public void setContents(String[] contents) {
		this.contents = contents;
	}
	
	public String[] getActionButtons() {
		return actionButtons;
	}

	public void setActionButtons(String[] actionButtons) {
		this.actionButtons = actionButtons;
	}
	
	public void setTypes(String[] types) {
		this.types = types;
	}
	
	public void setHospitalCodes(String[] hospitalCodes) {
		this.hospitalCodes = hospitalCodes;
	}
	
	public void setSpecialtyCodes(String[] specialtyCodes) {
		this.specialtyCodes = specialtyCodes;
	}
	
	public void setRuleOrders(String[] ruleOrders) {
		this.ruleOrders = ruleOrders;
	}
}
