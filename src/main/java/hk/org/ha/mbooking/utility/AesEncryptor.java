/*
 * Encrypts text with AES in ECB mode and PKCS7 padding and returns Base64, using the same two key
 * schemes as the decryptor: a doubled secret in encrypt, and an 8-character prefix plus a second
 * secret in encryptWithKey. encodeBase64 only Base64-encodes the text, with no encryption.
 */
package hk.org.ha.mbooking.utility;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
	
	private static String transformation = "AES/ECB/PKCS7Padding";
	private static String algorithm = "AES";
	
	public static String encodeBase64(String plainText) throws Exception {
		try {
			return Base64.encodeToString(plainText.getBytes(), Base64.DEFAULT);
		} catch ( Exception e ) {
			e.printStackTrace();
			throw new Exception( "Fail to perform the encryption" );
		}
	}
	
	/**
	 * The doubled secret must be 16, 24 or 32 bytes, as in decryption, or the call fails with the
	 * generic exception. Base64.DEFAULT output wraps long text and ends with a newline, and
	 * Base64.decode accepts this.
	 */
	public static String encrypt(String plainText, String secretKey) throws Exception {
		try {
			// The key is the secret repeated twice
			byte[] rawKey = (secretKey + secretKey).getBytes();
			Cipher cipher = Cipher.getInstance(transformation);
			SecretKeySpec key = new SecretKeySpec(rawKey, algorithm);
		    cipher.init(Cipher.ENCRYPT_MODE, key);
		    return Base64.encodeToString(cipher.doFinal(plainText.getBytes()), Base64.DEFAULT);
		} catch ( Exception e ) {
			e.printStackTrace();
			throw new Exception( "Fail to perform the encryption" );
		}
	}
	
	public static String encryptWithKey(String plainText, String secretHash, String secretKey) {
		
		StringBuilder encryptionKeyBuilder = new StringBuilder();
        byte[] keyBytes = secretKey.getBytes();
        
        // The prefix is checked before any cipher work, so a bad prefix fails with a message about
        // the key rather than the generic one.
        if(isBlank(secretHash) || secretHash.length() < 8 || secretHash.length() > 8) {
        	throw new RuntimeException("Fail to perform the encryption - Invalid secret key");
        }
		
        encryptionKeyBuilder.append(secretHash).append(new String(keyBytes));
        
        try {
			Cipher cipher = Cipher.getInstance(transformation);
			SecretKeySpec key = new SecretKeySpec(encryptionKeyBuilder.toString().getBytes(), algorithm);
		    cipher.init(Cipher.ENCRYPT_MODE, key);
		    return Base64.encodeToString(cipher.doFinal(plainText.getBytes()), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException( "Fail to perform the encryption" );
		}
	}
	
	public static boolean isBlank(String str)
    {
        return (str == null || str.trim().isEmpty());
    }
}
