/*
 * Serializable bean for one entry, holding a code, Chinese and English names and descriptions, an
 * Android URI string and an icon code. Each field has a plain getter and setter. No value is
 * checked or derived, so fields stay null until they are set.
 */
package hk.org.ha.mbooking.utility;

import java.io.Serializable;

public class BookingDetails implements Serializable {

	private String appCode;
	private String chiAppName;
	private String engAppName;
	private String chiDescription;
	private String engDescription;
	/**
	 * Held as a plain string; nothing here parses or checks it as a URI.
	 */
	private String androidUri;
	private String iconImageCode;
	
	public String getAppCode() {
		return appCode;
	}
	
	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
	
	public String getChiAppName() {
		return chiAppName;
	}
	
	public void setChiAppName(String chiAppName) {
		this.chiAppName = chiAppName;
	}
	
	public String getEngAppName() {
		return engAppName;
	}

	public void setEngAppName(String engAppName) {
		this.engAppName = engAppName;
	}
	
	public String getChiDescription() {
		return chiDescription;
	}

	public void setChiDescription(String chiDescription) {
		this.chiDescription = chiDescription;
	}
	
	public String getEngDescription() {
		return engDescription;
	}

	public void setEngDescription(String engDescription) {
		this.engDescription = engDescription;
	}
	
	public String getAndroidUri() {
		return androidUri;
	}
	
	public void setAndroidUri(String androidUri) {
		this.androidUri = androidUri;
	}
	
	public String getIconImageCode() {
		return iconImageCode;
	}
	
	public void setIconImageCode(String iconImageCode) {
		this.iconImageCode = iconImageCode;
	}
}
