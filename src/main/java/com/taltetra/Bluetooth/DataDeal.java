/*
 * Static byte helpers that keep no state; each makes one pass over the caller's array.
 */
package com.taltetra.Bluetooth;

/**
 * Byte helpers shared by the packet code: hex text for the logs, the packet checksum and
 * big-endian length fields.
 */
public class DataDeal {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Returns the bytes as upper-case hex text, two digits a byte.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder sb = new StringBuilder(src.length * 2);
		for (byte b : src) {
			// The & 0x0F keeps the sign bits that >> copies from a negative byte out of the index,
			// so 0xAB gives A then B.
			sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Returns the XOR of len bytes of buf, from index start on.
	 */
	public static byte xorbyte(byte[] buf, int start, int len) {
		byte result = 0;
		for (int i = start; i < start + len; i++) {
			result ^= buf[i];
		}
		return result;
	}

	/**
	 * Writes value big-endian across the whole of out, so a 2-byte array takes its low 16 bits.
	 */
	public static void intToBytes(int value, byte[] out) {
		for (int i = 0; i < out.length; i++) {
			// With value 0x1234 and a 2-byte array, i 0 shifts by 8 for 0x12 and i 1 shifts by 0
			// for 0x34.
			out[i] = (byte) ((value >> ((out.length - i - 1) * 8)) & 0xFF);
		}
	}
}
