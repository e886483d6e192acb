/*
 * Robolectric tests of the static rules used by the submission screens: HKID validation, the Luhn
 * check, referral check characters, AES round trips with host assembly, and patient-ID masking.
 */
package hk.org.ha.mbooking.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hk.org.ha.mbooking.utility.referral.ReferralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    @Test
    public void hkidCheckDigitAndPrefixRules() {
        assertNull(HkidValidator.validateHkid("A", "123456", "3", false, ""));
        // A lowercase prefix is accepted just as an uppercase one is.
        assertNull(HkidValidator.validateHkid("a", "123456", "3", false, ""));
        assertNotNull(HkidValidator.validateHkid("A", "123456", "4", false, ""));
        // A blank digit part gives "Missing HKID" rather than "Invalid HKID".
        assertEquals("Missing HKID", HkidValidator.validateHkid("A", " ", "3", false, ""));
        // two-letter prefixes must start with W, X or U; U only with the special list
        assertEquals("Invalid HKID", HkidValidator.validateHkid("AB", "987654", "9", false, ""));
        assertEquals("Invalid HKID", HkidValidator.validateHkid("UA", "123456", "0", false, ""));
        assertEquals("Invalid HKID", HkidValidator.validateHkid("UA", "123456", "0", true, "UB1234560"));
    }

    @Test
    public void luhnCheckOfReferenceDigits() {
        // Doubling every second digit from the right and summing the digits gives
        // 3+2+7+7+9+6+7+4+9+9+7=70, a multiple of 10; a last digit of 0 gives 67, and "123456"
        // gives 21.
        assertTrue(HkidValidator.passesLuhnCheck("79927398713"));
        assertFalse(HkidValidator.passesLuhnCheck("79927398710"));
        assertFalse(HkidValidator.passesLuhnCheck("123456"));
    }

    @Test
    public void referralCheckCharacter() {
        ReferralUtils utils = new ReferralUtils();
        assertTrue(utils.isValidCheckChar("12", 'M'));
        assertFalse(utils.isValidCheckChar("12", 'N'));
        // With null digits the check character '1' is accepted.
        assertTrue(utils.isValidCheckChar(null, '1'));
        assertFalse(utils.validateReferralNumber("<REFINFO/>", true, true));
        assertFalse(utils.validateReferralNumber("<REFINFO><R1>1</R1></REFINFO>", false, true));
    }

    @Test
    public void aesRoundTripsAndCombinedHost() throws Exception {
        // Decrypting with the same two strings gives back the plain HKID.
        String sent = AesEncryptor.encryptWithKey("A1234563", "k3Y9pQ2z", "sUfFiX88");
        assertEquals("A1234563", AesDecryptor.decryptWithKey(sent, "k3Y9pQ2z", "sUfFiX88"));
        String suffix = "sUfFiX88";
        // The parts are passed as path, host and port, but the result joins them as host, colon,
        // port and then path.
        String host = AesDecryptor.decryptCombined(AesEncryptor.encrypt("/path/", suffix),
                AesEncryptor.encrypt("localhost", suffix), AesEncryptor.encrypt("8443", suffix), suffix);
        assertEquals("localhost:8443/path/", host);
    }

    @Test
    public void maskPatientIdKeepsPrefixAndLastFour() {
        assertEquals("AB***4567", mBookingMapping.maskPatientId("AB1234567"));
        // The result keeps the letter prefix and the last four digits with three asterisks between
        // them; a three-character ID gives an empty string.
        assertEquals("A***4567", mBookingMapping.maskPatientId("A1234567"));
        assertEquals("", mBookingMapping.maskPatientId("A12"));
    }
}
