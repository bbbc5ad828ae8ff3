/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as uppercase hex. The string methods turn the key into 16 bytes through getKeyBytes and pass
 * that one array as both key and IV to the byte-array methods, so both sides must use the same key
 * string. encrypt(String,String) hex-encodes the cipher output with ToHex. decrypt(String,String)
 * parses the hex with ToByte and returns the literal "ERROR" if parsing fails, while cipher errors
 * propagate as exceptions.
 */
package zenvavia.com.wargakita1.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MyEncrDecr {
	private static final String HEX = "0123456789ABCDEF";
    private final String characterEncoding = "UTF-8";
    private final String cipherTransformation = "AES/CBC/PKCS5Padding";
    private final String aesEncryptionAlgorithm = "AES";
    
    
    //CIPHER
    private byte[] ToByte(String hexdata) {
        int len = hexdata.length() / 2;
        byte[] result = new byte[len];
        int i=0;
        while(i<len) {
        	int a1=2*i;
        	// a2 is substring's exclusive end, so step i reads indexes 2i and 2i+1; i=1 covers
        	// indexes 2 and 3.
        	int a2=2*i+1+1;
        	try {
                // byteValue keeps the low 8 bits, so "FF" becomes byte -1.
                result[i] = Integer.valueOf(hexdata.substring(a1, a2), 16).byteValue();
                i+=1;
            }catch (NumberFormatException e)
            {
                return null;
            }
        }
        return result;
    }
    
    private String ToHex(byte[] cdata) {
        if (cdata == null) {
            return "";
        }
        int len = cdata.length;
        StringBuffer htxt = new StringBuffer(2 * len);
        for (int i = 0; i < len; i++) {
        	
            appendHex(htxt, cdata[i]);
        }
        return htxt.toString();
    }
    
    private void appendHex(StringBuffer src, byte b) {
        // The mask after the shift drops sign bits of negative bytes: b = -1 (0xFF) shifts to -1,
        // masks to 15, and both digits are "F".
        src.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
    
    /**
     * Throws IllegalBlockSizeException when the ciphertext length is not a multiple of 16, and
     * usually BadPaddingException when the key or IV does not match.
     */
    public byte[] decrypt(byte[] ciphertext, byte[] keystring, byte[] iv) 
    		throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    	
        Cipher cipher = Cipher.getInstance(this.cipherTransformation);
        SecretKeySpec keyspec = new SecretKeySpec(keystring, this.aesEncryptionAlgorithm);
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        byte[] plainText = cipher.doFinal(ciphertext);
        
        return plainText;
    }
    
    public byte[] encrypt(byte[] plain, byte[] keystring, byte[] iv) 
    		throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
    	
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        SecretKeySpec keyspec = new SecretKeySpec(keystring, aesEncryptionAlgorithm);
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        
        return cipher.doFinal(plain);
    }
    
    /**
     * Always yields 16 bytes, an AES-128 key: UTF-8 bytes beyond 16 are cut off and shorter keys
     * are zero-padded, so "abc" gives 61 62 63 followed by 13 zero bytes.
     */
    private byte[] getKeyBytes(String key) 
    		throws UnsupportedEncodingException {
    	
        byte[] keyBytes= new byte[16];
        byte[] parameterKeyBytes= key.getBytes(characterEncoding);
        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
        
        return keyBytes;
    }
    
    //CIPHER
    public String encrypt(String plainMessage, String key) 
    		throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] plainText = plainMessage.getBytes(characterEncoding);
        byte[] keyBytes = getKeyBytes(key);
        // The key bytes also serve as the IV, so the same message and key always give the same
        // hex.
        return ToHex(encrypt(plainText, keyBytes, keyBytes));
    }

    //CIPHER
    public String decrypt(String encryptedMessage, String key) 
    		throws GeneralSecurityException, IOException 
    	{
    	// Hex that fails to parse returns "ERROR" instead of throwing; the string is parsed again
    	// below for the real bytes.
    	if (this.ToByte(encryptedMessage)==null) {
    		return "ERROR";
    	}
    	else {
	    	byte[] enid=this.ToByte(encryptedMessage);
	        byte[] keyBytes = getKeyBytes(key);
	        // Plaintext bytes are read back as UTF-8, matching how encrypt encoded them.
	        return new String(decrypt(enid, keyBytes,keyBytes), characterEncoding);
    	}
    }
}
