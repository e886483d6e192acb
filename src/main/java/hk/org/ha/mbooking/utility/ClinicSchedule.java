package hk.org.ha.mbooking.utility;

import java.io.Serializable;

public class ClinicSchedule implements Serializable{
	
	private String headerTitle;
	private String[] clinicNames;
	private String[] clinicCodes;
	private String[] roomNames;
	private String[] roomCodes;
	private String[] timeSlots;
	private String[] timeSlotIds;
	
	public String getHeaderTitle() {
		return headerTitle;
	}
	
	public void setHeaderTitle(String headerTitle) {
		this.headerTitle = headerTitle;
	}
	
	public String[] getTimeSlots() {
		return timeSlots;
	}
	
	public void setTimeSlots(String[] timeSlots) {
		this.timeSlots = timeSlots;
	}
	
	public String[] getClinicNames() {
		return clinicNames;
	}

	public void setClinicNames(String[] clinicNames) {
		this.clinicNames = clinicNames;
	}
	
	public void setClinicCodes(String[] clinicCodes) {
		this.clinicCodes = clinicCodes;
	}
	
	public void setRoomNames(String[] roomNames) {
		this.roomNames = roomNames;
	}
	
	public void setRoomCodes(String[] roomCodes) {
		this.roomCodes = roomCodes;
	}
	
	public void setTimeSlotIds(String[] timeSlotIds) {
		this.timeSlotIds = timeSlotIds;
	}
}
