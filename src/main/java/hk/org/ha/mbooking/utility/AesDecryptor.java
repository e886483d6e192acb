/*
 * Decrypts Base64 text with AES in ECB mode and PKCS7 padding, and builds the key from strings the
 * caller passes in, in two ways. decrypt uses one secret doubled, and decryptWithKey joins an
 * 8-character prefix with a second secret. decryptCombined runs decrypt on three ciphertexts and
 * joins the results. Any failure comes out as an exception with only a generic message.
 */
package hk.org.ha.mbooking.utility;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
	
	private static String transformation = "AES/ECB/PKCS7Padding";
	private static String algorithm = "AES";
	
	/**
	 * The doubled secret must encode to 16, 24 or 32 bytes to be an AES key, so an 8, 12 or 16
	 * byte secret works. Any other length fails in init and is rethrown as the generic exception.
	 */
	public static String decrypt(String cipherText, String secretKey) throws Exception {
		try {
			// The key is the secret repeated twice
			byte[] rawKey = (secretKey + secretKey).getBytes();
			Cipher cipher = Cipher.getInstance(transformation);
			SecretKeySpec key = new SecretKeySpec(rawKey, algorithm);
		    cipher.init(Cipher.DECRYPT_MODE, key);
		    return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)));
		} catch ( Exception e ) {
			e.printStackTrace();
			throw new Exception( "Fail to perform the decryption" );
		}
	}
	
	public static String decryptWithKey(String cipherText, String secretHash, String secretKey) {
		
		StringBuilder encryptionKeyBuilder = new StringBuilder();
        byte[] keyBytes = secretKey.getBytes();
        
        // Only a non-blank prefix of exactly 8 characters passes. With 8 single-byte characters,
        // the second secret must add 8, 16 or 24 bytes to reach an AES key length.
        if(isBlank(secretHash) || secretHash.length() < 8 || secretHash.length() > 8) {
        	throw new RuntimeException("Fail to perform the decryption - Invalid secret key");
        }
		
        encryptionKeyBuilder.append(secretHash).append(new String(keyBytes));
        
        try {
			Cipher cipher = Cipher.getInstance(transformation);
			SecretKeySpec key = new SecretKeySpec(encryptionKeyBuilder.toString().getBytes(), algorithm);
		    cipher.init(Cipher.DECRYPT_MODE, key);
		    return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException( "Fail to perform the decryption" );
		}
	}
	
	/**
	 * Arguments arrive third, first, second, but the output is first, then ":", then second and
	 * third. For example, plaintexts "a", "b" and "c" give "a:bc".
	 */
	public static String decryptCombined(String cipherText3rd, String cipherText1st, String cipherText2nd, String secretKey) {
		
		try {
			String tx1st = decrypt(cipherText1st, secretKey);
			String tx2nd = decrypt(cipherText2nd, secretKey);
			String tx3rd = decrypt(cipherText3rd, secretKey);
			
			return tx1st + ":" + tx2nd + tx3rd;
		} catch (Exception e) {
			throw new RuntimeException( "Fail to perform the decryption" );
		}
		
	}
	
	public static boolean isBlank(String str)
    {
        return (str == null || str.trim().isEmpty());
    }
}
