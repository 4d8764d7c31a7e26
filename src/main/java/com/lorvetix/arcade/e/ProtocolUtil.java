package com.lorvetix.arcade.e;

import android.app.Activity;

public class ProtocolUtil {

	/**
	 * Sums the payload bytes from index 1 up to, but not including, the last two bytes.
	 * @param payload The bytes to sum
	 */
	public static byte checksum(byte[] payload) {
		byte sum = 0;
		
		// The first byte and the last two are excluded; payloads shorter than three bytes yield 0.
		for (int i = 1; i < payload.length - 2; i++) {
			// Byte addition wraps, so the result is the low eight bits, e.g. 0x10 + 0xF5 gives
			// 0x05.
			sum += payload[i];
		}
		
		return (byte)(sum % 256);
	}

	/**
	 * Left-pads to at least six binary digits, then appends bit: 5 with "1" gives "0001011".
	 */
	public static String padBinary(int i, String bit) {
		String bin = Integer.toBinaryString(i);
		while (bin.length() < 6) bin = "0" + bin;
		return bin + bit; 
	}

	public static void prepare(Activity activity) {
	}
}
