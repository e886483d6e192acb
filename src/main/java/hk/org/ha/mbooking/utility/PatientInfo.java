/*
 * Serializable patient bean that also derives strings from its inputs. setNames builds a full name
 * and a masked display name, and setIdentifierParts builds a full and a shortened identifier.
 * fullName, displayName and shortIdentifier have getters only, so they change only through these
 * two methods.
 */
package hk.org.ha.mbooking.utility;

import java.io.Serializable;

public class PatientInfo implements Serializable {
	
	private String identifier;
	private String shortIdentifier;
	private String fullName;
	private String displayName;
	private String mobile;
	private String specialty;
	private String clinic;
	private String patientType;
	
	public String getIdentifier() {
		return identifier;
	}
	
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public void setNames(String lastName, String firstName) {
		StringBuilder fullNameBuilder = new StringBuilder();
		// Blank first names skip toTitleCase, which would index an empty character array.
		String titleCasedFirstName = ("".equals(firstName.trim())?"":toTitleCase(firstName));
		// toTitleCase leaves a trailing space, so lastName "x" with "ab cd" gives "X, Ab Cd ". The
		// split drops that trailing space and gives the words X, then Ab, then Cd, so the display
		// name becomes "X, Ab C*". With a blank first name only one word remains, and the display
		// name is "X, " with no initial.
		this.fullName = fullNameBuilder.append(lastName.toUpperCase())
										.append(", ")
										.append(titleCasedFirstName)
										.toString();
		
		// Display name masks the last word down to its initial
		String[] words = this.fullName.split("\\s");
		String lastInitial = "";
		
		if (words.length > 1) {
			int len = words.length;
		    lastInitial = words[len-1].substring(0,1).concat("*");
		}
		
		String firstWord = words[0] + " ";
		for (int i = 1; i < words.length-1; i++){
		    firstWord += words[i] + " ";
		}
		this.displayName = firstWord + lastInitial;	
	}
	
	public void setIdentifierParts(String prefix, String digits, String checkDigit) {
		this.identifier = prefix + digits + checkDigit;
		// digits must have at least four characters, or substring throws.
		this.shortIdentifier = prefix + digits.substring(0,4);
	}

	public String getFullName() {
		return fullName;
	}
	
	
	public String toTitleCase(String inputString) {
		StringBuffer result = new StringBuffer();
        // Runs of whitespace collapse to one space before splitting. Only the first character of
        // each word is uppercased; the rest is kept as typed.
        String[] words = inputString.trim().replaceAll("\\s{2,}", " ").split("\\s");

        for(String word:words) {
        	char[] chars = word.trim().toCharArray();
        	char firstChar = chars[0];
        	firstChar = Character.toUpperCase(firstChar);
        	chars[0] = firstChar;
        	
        	result.append(new String(chars));
            result.append(" ");
        }

        return result.toString();
	}
	
	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
	public String getSpecialty() {
		return specialty;
	}
	
	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}
	
	public String getClinic() {
		return clinic;
	}
	
	public void setClinic(String clinic) {
		this.clinic = clinic;
	}
	
	public String getPatientType() {
		return patientType;
	}
	
	public void setPatientType(String patientType) {
		this.patientType = patientType;
	}
	
	public String getShortIdentifier() {
		return shortIdentifier;
	}

	public String getDisplayName() {
		return this.displayName;
	}
}
