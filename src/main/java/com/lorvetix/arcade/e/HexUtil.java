/*
 * Turns bytes into lowercase hex text, two digits per byte, joined in array order.
 */
package com.lorvetix.arcade.e;

public class HexUtil {

	public static String byteToHex(byte b) {
		byte[] byteValues = new byte[2];
		byteValues[1] = (byte)(b & 0x0F);
		// b is widened to int, so masking with 0xF0 before shifting keeps the high digit in 0..15.
		// For 0xA5 the digits are a and 5, giving "a5".
		byteValues[0] = (byte)((b & 0xF0) >> 4);
		return Integer.toHexString(byteValues[0]) + Integer.toHexString(byteValues[1]);
	}

	public static String bytesToHex(byte[] bytes) {
		String hex = new String();
		for (byte b : bytes) hex = hex.concat(byteToHex(b));
		return hex;
	}
}
