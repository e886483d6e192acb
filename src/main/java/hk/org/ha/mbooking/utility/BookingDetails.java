package hk.org.ha.mbooking.utility;

import java.io.Serializable;

public class BookingDetails implements Serializable {

	private String bookingId;
	private String clinicCode;
	private String clinicName;
	private String date;
	private String time;
	private String roomNo;
	private String doctorName;
	
	public String getBookingId() {
		return bookingId;
	}
	
	public void setBookingId(String bookingId) {
		this.bookingId = bookingId;
	}
	
	public String getClinicCode() {
		return clinicCode;
	}
	
	public void setClinicCode(String clinicCode) {
		this.clinicCode = clinicCode;
	}
	
	public String getClinicName() {
		return clinicName;
	}

	public void setClinicName(String clinicName) {
		this.clinicName = clinicName;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	public String getRoomNo() {
		return roomNo;
	}
	
	public void setRoomNo(String roomNo) {
		this.roomNo = roomNo;
	}
	
	public String getDoctorName() {
		return doctorName;
	}
	
	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}
}
