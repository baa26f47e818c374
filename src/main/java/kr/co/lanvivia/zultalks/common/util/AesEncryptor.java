package kr.co.lanvivia.zultalks.common.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request payloads with AES-128-CBC. The key is the first 16 bytes of the SHA-256 of the
 * key text, and a random IV is put in front of the cipher text. encode() gives URL-safe Base64
 * without padding, so the text can be put raw into a query string.
 */
public class AesEncryptor {

	private final SecretKeySpec key;

	public AesEncryptor(String keyText) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes("UTF-8"));
		key = new SecretKeySpec(digest, 0, 16, "AES");
	}

	public byte[] encrypt(String text) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return out;
	}

	public static String encode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
