package kr.co.lanvivia.zultalks.common.util;

import java.security.MessageDigest;

/**
 * Encodes the answer to the chat server's entry challenge as the hex SHA-256 of the text.
 */
public class PayloadEncoder {

	public static String encode(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
