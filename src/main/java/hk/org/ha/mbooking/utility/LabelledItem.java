/*
 * Serializable bean holding a code, a label and a value string, each with a plain getter and
 * setter and no checks, so unset fields stay null.
 */
package hk.org.ha.mbooking.utility;

import java.io.Serializable;

public class LabelledItem implements Serializable {
	
	private String itemCode;
	private String itemLabel;
	private String itemValue;
	
	public String getItemCode() {
		return itemCode;
	}
	
	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}
	
	public String getItemLabel() {
		return itemLabel;
	}
	
	public void setItemLabel(String itemLabel) {
		this.itemLabel = itemLabel;
	}
	
	public String getItemValue() {
		return itemValue;
	}
	
	public void setItemValue(String itemValue) {
		this.itemValue = itemValue;
	}

}
