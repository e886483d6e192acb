/*
 * Validates an HKID typed in three parts, returning null when it passes and a message string for
 * display otherwise. validateHkid checks for blank parts and applies prefix rules to two-letter
 * prefixes, including an optional match against a comma-separated list. It then joins the parts
 * and hands them to checkHkidFormat, which checks the character layout and the mod-11 check digit.
 * passesLuhnCheck is a separate mod-10 test over a digit string.
 */
package hk.org.ha.mbooking.utility;

public class HkidValidator {
	
	/**
	 * Returns the UTF-16 code unit, so 'A' is 65 and '0' is 48 in the checksum.
	 */
	private static int charCode(char c) {
	       return c;
    }

	private static int modulo(int dividend, int divisor) {
	       return dividend % divisor;
    }

	private static String spaces(int spaces) {
	       String s = "";
	       for (int X = 0; X < spaces; X++)
	              s = appendNullSafe(s, " ");
	       return s;
    }

	/**
	 * Null, and strings no longer than charNum, come back unchanged.
	 */
	private static String lastChars(String userSpecText, int charNum) {
	       if (userSpecText == null) {		       
	    	   return userSpecText;
	       }
	       
	       if (charNum > userSpecText.length()) {
	              return userSpecText;
	       }
	       
	       return userSpecText.substring(userSpecText.length() - charNum, userSpecText.length());
    }

	private static String appendNullSafe(String x1, String x2) {
	       StringBuilder sb = new StringBuilder();
	       if (x1 == null) x1 = "";
	       if (x2 == null) x2 = "";
	       return sb.append(x1).append(x2).toString();
    }

	/**
	 * Null parts throw on trim, and blank parts give "Missing HKID". Prefix rules apply only to
	 * prefixes longer than one character, so a single-letter prefix skips the list check even when
	 * specialHkidCheck is true.
	 */
	public static String validateHkid(String prefix, String digits, String checkDigit, boolean specialHkidCheck, String specialHkidList) {
	       
		   StringBuilder sb = new StringBuilder();
	       if ("".equals(prefix.trim()) || "".equals(digits.trim()) || "".equals(checkDigit.trim())) {  
	              // Check for missing mandatory fields
	              return "Missing HKID";	              
	       }
	       
	       if (prefix.trim().length() > 1) {
	              
	    	   if (!(prefix.trim().toUpperCase().startsWith("W") || prefix.trim().toUpperCase().startsWith("X") || prefix.trim().toUpperCase().startsWith("U"))) {	                     
	                     // 1st char of HKID can only be W or X or U
	                     return "Invalid HKID";
	              }
	              
	    	   	  if (prefix.trim().toUpperCase().startsWith("U")) {	                     
		                     if (!specialHkidCheck) {		                     
		                    	 // HKID may only begin with U when the special check applies
		                    	 return "Invalid HKID";
		                     }	                     
		              }
	              
	    	   	  if (specialHkidCheck) {                     
		             
	    	   		  String typedHkid = prefix + digits + checkDigit;		                     
		             // Tokens are not trimmed, so a space after a comma stops that entry from
		             // matching. The comparison ignores case and uses the untrimmed parts.
		             String[] tokens = specialHkidList.split(",");
		             boolean hkidMatched = false;
		             
		             for (String token : tokens) {
		            	 if (typedHkid.equalsIgnoreCase(token)) {		                            
		            		 hkidMatched = true;
		                        }
		                 }
		             
		             if (!hkidMatched) {		            
		            	 // HKID is not in the special list
		            	 return "Invalid HKID";
		                }		             
	    	   	  }
	       }
	       
	       return checkHkidFormat(sb.append(prefix).append(digits).append(checkDigit).toString());
    }

	/**
	 * Each character is parsed as a digit, so any non-digit throws NumberFormatException. From the
	 * right, every second digit is doubled and reduced by 9 when above 9. For example, 1234567
	 * sums 7+3+5+8+3+4+1 = 31, which is not a multiple of 10, so it fails.
	 */
	public static boolean passesLuhnCheck(String value) {
		if (value.length() < 7)
			return false;
		int r[] = new int[value.length()];
		for (int i = value.length() - 1; i >= 0; i--)
			r[i] = Integer.parseInt(value.substring(i, i + 1));
		
		boolean luhn2 = false;
		int total = 0;
		for (int i = value.length() - 1; i >= 0; i--, luhn2 = !luhn2) {
			int counter = r[i];
			if (luhn2) {
				counter = counter * 2;
				if (counter > 9)
					counter = counter - 9;
			}
			total = total + counter;
		}
		return ((total % 10) == 0);
    }

	public static String checkHkidFormat(String fullHkid) {
           String tmpHKID = null;
           char hkid_no[] = new char[10];

           // The length test runs before trimming, so surrounding spaces count. An 8-character
           // input ends up as a space plus its 8 characters; a 9-character input is kept
           // unchanged.
           if ((fullHkid != null) && ((fullHkid.length() >= 8) && (fullHkid.length() <= 9))) {
                  // Left-pad to 9 characters so a single-letter prefix starts with a space
                  tmpHKID = spaces(2) + fullHkid.trim().toUpperCase();
                  tmpHKID = lastChars(tmpHKID, 9);
           } else {
                  return "You should type HKID in the format 'AANNNNNNC'\n" +
                  "\n" +
                  "A = Alphabetic Character\n" +
                  "N = Numeric Character\n" +
                  "C = Check Digit";
           }
           
           if (tmpHKID.charAt(0) != ' ' && !Character.isLetter(tmpHKID.charAt(0))) {
                  return "You should type HKID in the format 'AANNNNNNC'\n" +
                  "\n" +
                  "A = Alphabetic Character\n" +
                  "N = Numeric Character\n" +
                  "C = Check Digit";
           }
           
           if (!Character.isLetter(tmpHKID.charAt(1))) {                  
        	   return "You should type HKID in the format 'AANNNNNNC'\n" +
                  "\n" +
                  "A = Alphabetic Character\n" +
                  "N = Numeric Character\n" +
                  "C = Check Digit";
           	}
           
           // Positions 2-7 must be digits. The last position may also be 'A' (check value 10) or
           // '?', and '?' is then rejected with its own message.
           if (!(Character.isDigit(tmpHKID.charAt(2)) && Character.isDigit(tmpHKID.charAt(3))  
		              && Character.isDigit(tmpHKID.charAt(4)) && Character.isDigit(tmpHKID.charAt(5)) 
		              && Character.isDigit(tmpHKID.charAt(6)) && Character.isDigit(tmpHKID.charAt(7)) 
		              && (Character.isDigit(tmpHKID.charAt(8))
		              || (tmpHKID.charAt(8)) == 'A'
		              || (tmpHKID.charAt(8)) == '?'))) {
	                  return "You should type HKID in the format 'AANNNNNNC'\n" +
	                  "\n" +
	                  "A = Alphabetic Character\n" +
	                  "N = Numeric Character\n" +
	                  "C = Check Digit";
           }
           
           // The copy shifts by one, so hkid_no[1..9] hold the nine characters and index 0 stays
           // unused.
           for (int X = 0; X < tmpHKID.length(); X++) {  
        	   hkid_no[X + 1] = tmpHKID.charAt(X);
           }

		   if (hkid_no[9] == '?') {		          
		          return "? for check digit not allowed, please enter the exact check digit.";
		   }
           
           if (hkid_no[9] == '?') {                  
        	   return null;
           }

		   // Weighted checksum: a leading space counts as 36, letters as 10-35, digits as their value
		   int HKIDChecksum = 0;

		   if (hkid_no[1] == ' ') {		          
	              HKIDChecksum = 36 * 9; 
	       } else {		              
	               HKIDChecksum = (charCode(hkid_no[1]) - 65 + 10) * 9;
	       }    

	       HKIDChecksum += (charCode(hkid_no[2]) - 65 + 10) * 8;

           // Weights 7 down to 2 apply to hkid_no[3] through hkid_no[8]. For A123456 the sum is
           // 324 + 10*8 + (7+12+15+16+15+12) = 481; 481 mod 11 is 8, so the expected check
           // character is 11 - 8 = 3.
           for (int index = 7; index >= 2; index--) {                  
        	   HKIDChecksum = HKIDChecksum + (charCode(hkid_no[10 - index]) - 48) * index;
           }

		   int HKIDCheckDigit = modulo(HKIDChecksum, 11);
	       HKIDCheckDigit = 11 - HKIDCheckDigit;
	       char HKIDCheckDigitChar = 0;

           // A remainder of 1 gives 10, shown as 'A'. A remainder of 0 gives 11, shown as '0'.
           // Other remainders give the digits 1-9.
           if (HKIDCheckDigit == 10) {                  
                         HKIDCheckDigitChar = 'A';
           } else if (HKIDCheckDigit > 10){                  
                         HKIDCheckDigitChar = '0';
           } else {                  
                         HKIDCheckDigitChar = (char) (HKIDCheckDigit + 48);
           }

		   if (hkid_no[9] == HKIDCheckDigitChar) {		          
		          return null;
		   }

           return "Invalid HKID";
    }
}
