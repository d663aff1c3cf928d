package com.renroza.crypto;

import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * AES/ECB/PKCS5Padding between UTF-8 text and Base64 text without line breaks. The key is the key
 * string's UTF-8 bytes cut or zero-padded to 16 bytes, so any key string works. The server and the
 * QR codes of the shops use the same scheme.
 */
public class AES {

	private static SecretKeySpec getKey(String key) throws IOException {
		byte[] bytes = Arrays.copyOf(key.getBytes("UTF-8"), 16);
		return new SecretKeySpec(bytes, "AES");
	}

	public static String encode(String text, String key) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
			byte[] crypted = cipher.doFinal(text.getBytes("UTF-8"));
			return Base64.encodeToString(crypted, Base64.NO_WRAP);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Text that is not Base64, or not cipher text of this key, throws IOException.
	 */
	public static String decode(String text, String key) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getKey(key));
			byte[] plain = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(plain, "UTF-8");
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
