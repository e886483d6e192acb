/*
 * Carries one appointment as a serializable bean and renders its stored date and time strings for
 * display. The date is held as day/month/year with slashes and the time as hour:minute with a
 * colon. formatDate, formatTime and parseDatePart all split these strings, so both must be set in
 * that shape before those methods are called. A language of "CHI" selects Chinese output, and any
 * other value, including null, selects English.
 */
package hk.org.ha.mbooking.utility;

import java.io.Serializable;

public class AppointmentInfo implements Serializable {
	
	private String bookingId;
	private String attendStatus;
	private String patientChiName;
	private String patientEngName;
	private String date;
	private String time;
	private String locationEng;
	private String isUpdated;
	private String hkid;
	private String locationPhoneNo;
	private String locationChi;
	private String eisSpecialty;
	/**
	 * Set only from outside; nothing in this class derives it from the date.
	 */
	private boolean futureAppointment;
	
	public String getBookingId() {
		return bookingId;
	}
	
	public void setBookingId(String bookingId) {
		this.bookingId = bookingId;
	}

	public void setFutureAppointment(boolean futureAppointment) {
		this.futureAppointment = futureAppointment;
	}
	
	public String getPatientChiName() {
		return patientChiName;
	}
	
	public void setPatientChiName(String patientChiName) {
		this.patientChiName = patientChiName;
	}
	
	public String getPatientEngName() {
		return patientEngName;
	}

	public void setPatientEngName(String patientEngName) {
		this.patientEngName = patientEngName;
	}
	
	public String getLocationChi() {
		return this.locationChi;
	}
	
	public void setDate(String date) {
		this.date = date;
	}

	public String getLocationEng() {
		return this.locationEng;
	}
	
	public void setTime(String time) {
		this.time = time;
	}

	public String getLocationPhoneNo() {
		return locationPhoneNo;
	}
	
	public void setLocationChi(String locationChi) {
		this.locationChi = locationChi;
	}
	
	public String getHkid() {
		return hkid;
	}
	
	public void setLocationEng(String locationEng) {
		this.locationEng = locationEng;
	}

	public void setLocationPhoneNo(String locationPhoneNo) {
		this.locationPhoneNo = locationPhoneNo;
	}
	
	public boolean isFutureAppointment() {
		return futureAppointment;
	}

	public void setHkid(String hkid) {
		this.hkid = hkid;
	}
	
	public String getAttendStatus() {
		return attendStatus;
	}

	public void setAttendStatus(String attendStatus) {
		this.attendStatus = attendStatus;
	}
	
	public String getIsUpdated() {
		return isUpdated;
	}

	public void setIsUpdated(String isUpdated) {
		this.isUpdated = isUpdated;
	}
	
	public String getEisSpecialty() {
		return eisSpecialty;
	}

	public void setEisSpecialty(String eisSpecialty) {
		this.eisSpecialty = eisSpecialty;
	}
	
	/**
	 * Day/month/year parts become year年month月day日 in Chinese and day-Mon-year otherwise. For
	 * example, day 07 and month 11 give 07-Nov-year. The parts keep their zero padding, and a
	 * month outside 01-12 leaves the abbreviation empty.
	 */
	public String formatDate(String language) {
		String[] datePart = date.split("/");
		String formattedDate = "";
		
		if("CHI".equals(language)) {
			StringBuilder formattedDateBuilder = new StringBuilder();
			formattedDateBuilder.append(datePart[2]).append("年").append(datePart[1]).append("月").append(datePart[0]).append("日");
			formattedDate = formattedDateBuilder.toString();
		} else {
			formattedDate = datePart[0] + "-" + toMonthAbbreviation(datePart[1]) + "-" + datePart[2];
		}
		
		return formattedDate;
	}
	
	/**
	 * Hours use a 12-hour clock with a tab before the AM/PM marker. Hour 12 stays 12 PM, 13-23
	 * become 1-11 PM, 10 and 11 stay as typed, and lower hours drop their first character, so
	 * 09:05 gives 9:05 AM. This assumes a two-digit hour; 00 shows as 0 AM.
	 */
	public String formatTime(String language) {
		String[] timePart = time.split(":");
		String formattedTime = "";
		
		// The Chinese branch uses the same hour rules, putting 上午 or 下午 first and tab-separated 時
		// and 分 after the hour and minute.
		if("CHI".equals(language)) {
			int number = Integer.parseInt(timePart[0]);
			
			if(number == 12) {
				formattedTime = "下午\t" + String.valueOf(number) + "\t時\t" + timePart[1] + "\t分";
			} else if(number > 12) {
				formattedTime = "下午\t" + String.valueOf(number%12) + "\t時\t" + timePart[1] + "\t分";
			} else if(number >= 10) { // morning
				formattedTime = "上午\t" + timePart[0] + "\t時\t" + timePart[1] + "\t分";
			} else {
				formattedTime = "上午\t" + timePart[0].substring(1) + "\t時\t" + timePart[1] + "\t分";
			}
		} else {
			int number = Integer.parseInt(timePart[0]);
			
			if(number == 12) { // afternoon
				formattedTime = String.valueOf(number) + ":" + timePart[1] + "\tPM";
			} else if(number > 12) { // afternoon
				formattedTime = String.valueOf(number%12) + ":" + timePart[1] + "\tPM";
			} else if(number >= 10) { // morning
				formattedTime = timePart[0] + ":" + timePart[1] + "\tAM";
			} else {
				formattedTime = timePart[0].substring(1) + ":" + timePart[1] + "\tAM";
			}
		}
		
		return formattedTime;
	}
	
	/**
	 * Both date and time are split even when only one field is asked for, so a null date or a null
	 * time throws either way. "M" is the month and "m" is the minute, and any other key returns 0.
	 */
	public int parseDatePart(String field){  
		String[] datePart = date.split("/");
		String[] timePart = time.split(":");
		int number = 0;
		
		switch(field) {
		
		case "Y":
			number = Integer.parseInt(datePart[2]);
			break;
			
		case "M":
			number = Integer.parseInt(datePart[1]);
			break;
			
		case "D":
			number = Integer.parseInt(datePart[0]);
			break;
			
		case "H":
			number = Integer.parseInt(timePart[0]);
			break;
			
		case "m":
			number = Integer.parseInt(timePart[1]);
			break;
			
		default:
			break;
		}
		
		return number;
	}
	
	/**
	 * Only zero-padded two-digit months match; "3" or "13" returns an empty string.
	 */
	public String toMonthAbbreviation(String month) {
		String abbr = "";
		
		switch(month) {
			case "01":
				abbr = "Jan";
				break;
			case "02":
				abbr = "Feb";
				break;
			case "03":
				abbr = "Mar";
				break;
			case "04":
				abbr = "Apr";
				break;
			case "05":
				abbr = "May";
				break;
			case "06":
				abbr = "Jun";
				break;
			case "07":
				abbr = "Jul";
				break;
			case "08":
				abbr = "Aug";
				break;
			case "09":
				abbr = "Sep";
				break;
			case "10":
				abbr = "Oct";
				break;
			case "11":
				abbr = "Nov";
				break;
			case "12":
				abbr = "Dec";
				break;
			default:
				break;
		}
		
		return abbr;
	}
}
