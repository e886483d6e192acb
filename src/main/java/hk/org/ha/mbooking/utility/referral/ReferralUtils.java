/*
 * Parses and checks referral data held as XML, reading only the first REFINFO element and its
 * child tags. Both parsing methods first rewrite entity text and then use a builder that does not
 * load outside entities. parseReferralField returns the text of one field. validateReferralNumber
 * tests the fields' lengths, HKID, issue date and check characters, using parseDate,
 * isValidRefFormat and isValidCheckChar. daysBetween is a separate helper that counts whole days.
 */
package hk.org.ha.mbooking.utility.referral;

import hk.org.ha.mbooking.utility.HkidValidator;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ReferralUtils {

	/**
	 * create a document builder that does not load external entities or DTDs
	 */
	private static DocumentBuilder newReferralBuilder() throws ParserConfigurationException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		for (final String feature : new String[]{"http://xml.org/sax/features/external-general-entities", "http://xml.org/sax/features/external-parameter-entities", "http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
			try {
				// A parser that does not know a feature throws here; that feature is skipped and
				// the others are still set.
				factory.setFeature(feature, false);
			}
			catch (final ParserConfigurationException e) {
			}
		}
		final DocumentBuilder builder = factory.newDocumentBuilder();
		// Any external entity that is still requested gets empty content instead of being fetched.
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(final String publicId, final String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder;
	}
	
	/**
	 * retrieve text of XML element
	 * 
	 * @return element text
	 */
	public static String getElementText(final Element element, final String tagName) {
		String result = null;
		try {
			// Searches all descendants, not only direct children, and takes the first match. It
			// returns null when the tag is absent or any error occurs.
			final NodeList elements = element.getElementsByTagName(tagName);
			if (elements != null && elements.getLength() > 0) {
				result = ((Element)elements.item(0)).getTextContent();
			}
		}
		catch (final Exception e) {
		}

		return result;
	}

	/**
	 * validate referral number format
	 */
	private boolean isValidRefFormat(final String ref) {
		// RA must be exactly 16 characters and begin with RL, and null fails.
		if (ref == null || ref.length() != 16 || !ref.startsWith("RL")) {
			return false;
		}

		return true;
	}

	/**
	 * parse referral data field
	 */
	public String parseReferralField(String xmlString, final String tagField) {
		NodeList elements;

		try {
			final DocumentBuilder builder = newReferralBuilder();
			final InputSource is = new InputSource();

			// normalize upper-case entities, or escape bare ampersands
			if (xmlString.contains(";")) {
				// If a semicolon appears anywhere, only the five upper-case entity names are
				// rewritten and bare ampersands are left alone. Otherwise every ampersand is
				// escaped, so A&B becomes A&amp;B.
				xmlString = xmlString.replaceAll("&AMP;", "&amp;").replaceAll("&LT;", "&lt;").replaceAll("&GT;", "&gt;").replaceAll("&QUOT;", "&quot;").replaceAll("&APOS;", "&apos;");
			}
			else if (xmlString.contains("&")) {
				xmlString = xmlString.replaceAll("&", "&amp;");
			}

			is.setCharacterStream(new StringReader(xmlString));
			elements = builder.parse(is).getElementsByTagName("REFINFO");
		}
		catch (final Exception e) {
			// A failure returns the marker text ERROR, a document without REFINFO gives an empty
			// string, and a missing tag gives null.
			return "ERROR";
		}

		if (elements != null && elements.getLength() > 0) {
			final Element element = (Element)elements.item(0);

			// return the R7 update date in place of the R6 issue date when it is present
			if ("R6".equals(tagField)) {
				final String updateDate = getElementText(element, "R7");
				if (updateDate == null || "".equals(updateDate)) {
					return getElementText(element, "R6");
				}
				else {
					return updateDate;
				}
			}
			else {
				return getElementText(element, tagField);
			}
		}
		else {
			return "";
		}
	}

	/**
	 * parse date String field from referral
	 */
	public Date parseDate(final String str) {
		final DateFormat df = new SimpleDateFormat("yyyyMMdd");
		try {
			// Non-lenient parsing rejects months and days out of range instead of rolling them
			// over; a failure is printed and gives null.
			df.setLenient(false);
			return df.parse(str);
		}
		catch (final ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * validate check character value of referral number
	 */
	public boolean isValidCheckChar(String data, final char checkChar) {
		if (data == null) {
			data = "";
		}

		final String checkChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ*";

		final int dataLength = data.length();
		int sum = 0;
		int dvar = 0;
		// Weights are powers of two. The character at position p of n gets d[n - p + 1], so the
		// last character weighs 4 and each earlier one weighs twice as much.
		final int[] d = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608};

		for (int i = dataLength; i > 0; i--) {
			final int j = data.charAt(dataLength - i);

			// Space counts as 36 and digits as 0 to 9. Any other character counts as its code
			// minus 55, so A is 10 and Z is 35.
			if (j == 32) {
				dvar = 36 * d[i + 1];
			}
			else {
				if (j <= 57 && j >= 48) {
					dvar = (j - 48) * d[i + 1];
				}
				else {
					dvar = (j - 55) * d[i + 1];
				}
			}

			sum += dvar;
		}

		// Example: data "1" gives a sum of 1*4 = 4, and (38 - 4 % 37) % 37 = 34 selects Y. Null
		// data counts as empty, so the sum is 0 and the index is 1, which matches only the
		// character 1.
		if (checkChar == checkChars.charAt((38 - (sum % 37)) % 37)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * perform validation on referral number
	 */
	public boolean validateReferralNumber(final String refString, final boolean checkFormat, final boolean validate) {
		// Input of 17 characters or fewer is rejected without parsing.
		if (refString.length() > 17) {
			String result = null;
			NodeList refNode = null;

			boolean issueDateValid = false;
			boolean hkidValid = false;

			try {
				final DocumentBuilder builder = newReferralBuilder();
				final InputSource is = new InputSource();

				// normalize upper-case entities, or escape bare ampersands
				String refStr = refString;
				if (refStr.contains(";")) {
					refStr = refStr.replaceAll("&AMP;", "&amp;").replaceAll("&LT;", "&lt;").replaceAll("&GT;", "&gt;").replaceAll("&QUOT;", "&quot;").replaceAll("&APOS;", "&apos;");
				}
				else if (refStr.contains("&")) {
					refStr = refStr.replaceAll("&", "&amp;");
				}

				is.setCharacterStream(new StringReader(refStr));
				refNode = builder.parse(is).getElementsByTagName("REFINFO");
			}
			catch (final Exception e) {
			}

			// Parse failures are swallowed above, so refNode stays null and the method returns
			// false.
			if (refNode != null && refNode.getLength() > 0) {
				final Element element = (Element)refNode.item(0);

				if (isValidRefFormat(getElementText(element, "RA"))) {
					try {
						final String r1Text = getElementText(element, "R1");
						final String r2Text = getElementText(element, "R2");
						final String r3Text = getElementText(element, "R3");
						final String r4Text = getElementText(element, "R4");
						final String r5Text = getElementText(element, "R5");
						final String r6Text = getElementText(element, "R6");
						final String r7Text = getElementText(element, "R7");
						// A missing tag among R2 to R6 reads as null, so the length call on it
						// below throws and the catch reports a format error. R7 is checked for
						// null before use.
						final String r99Text = getElementText(element, "R99");

						// validate HKID format
						// A null result from checkHkidFormat counts as a valid HKID.
						if (HkidValidator.checkHkidFormat(r2Text) == null) {
							hkidValid = true;
						}

						// validate issue date (R6) format
						if (parseDate(r6Text) != null) {
							issueDateValid = true;
						}

						// Checks run in this order and only the first failure is recorded. With
						// validate set, R99 holds one check character per field, from R1 in its
						// first position to R7 in its seventh.
						if (validate && !isValidCheckChar(r1Text, r99Text.charAt(0))) {
							result = "Invalid Hospital in Referral Number";
						}
						else if (r2Text.length() == 0 || r2Text.length() > 9 || (validate && !isValidCheckChar(r2Text, r99Text.charAt(1))) || !hkidValid) {
							result = "Invalid HKID in Referral Number";
						}
						else if (r3Text.length() > 4 || (validate && !isValidCheckChar(r3Text, r99Text.charAt(2)))) {
							result = "Invalid Specialty in Referral Number";
						}
						else if (r4Text.length() > 4 || (validate && !isValidCheckChar(r4Text, r99Text.charAt(3)))) {
							result = "Invalid OPAS Unit in Referral Number";
						}
						else if (r5Text.length() != 1 || (validate && !isValidCheckChar(r5Text, r99Text.charAt(4)))) {
							result = "Invalid Case Type in Referral Number";
						}
						else if (r6Text.length() != 8 || (validate && !isValidCheckChar(r6Text, r99Text.charAt(5))) || !issueDateValid) {
							result = "Invalid Issue Date in Referral Number";
						}
						else if (r7Text != null && validate && !isValidCheckChar(r7Text, r99Text.charAt(6))) {
							result = "Invalid Update Date in Referral Number";
						}
					}
					catch (final Exception e) {
						result = "Invalid Referral Number format";
					}
				}
				else {
					result = "Invalid Referral Number format";
				}

				// True only when no check set a message; the message itself is not returned.
				return result == null;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	public static int daysBetween(final Date day1, final Date day2) {
		if (null == day1 || null == day2) {
			return 0;
		}
		else {
			// Integer division truncates toward zero, so dates 36 hours apart give 1, and day2
			// before day1 gives a negative count.
			return (int)((day2.getTime() - day1.getTime()) / (1000 * 60 * 60 * 24));
		}
	}
}
