package com.obbebex.android.hermione.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text format: Base64 (RFC 4648, no line breaks) of a random 12-byte IV followed by the
 * AES-256/GCM ciphertext and 16-byte tag of the UTF-8 plain text. The 256-bit key is the SHA-256
 * of the key string's UTF-8 bytes. A wrong key always fails the tag check, which is a
 * BadPaddingException (AEADBadTagException).
 */
public class AES256Cipher {
	static final int IV_LENGTH = 12;
	static final int TAG_BITS = 128;

	public static String AES_Encode(String str, String key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(str.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[IV_LENGTH + enc.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public static String AES_Decode(String str, String key) throws BadPaddingException, GeneralSecurityException {
		byte[] in = Base64.getDecoder().decode(str.trim());
		if (in.length < IV_LENGTH + TAG_BITS / 8) throw new BadPaddingException("too short: " + in.length);
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(in, 0, iv, 0, IV_LENGTH);
		byte[] dec = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(dec, StandardCharsets.UTF_8);
	}

	static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return c;
	}
}
