package solvivex.core.formatter;

import java.util.BitSet;

/**
 * Hexadecimal forms of MD5 sums and of the block lists of upload requests.
 */
public class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
		}
		return hex.toString();
	}

	public static byte[] toBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * An empty bit set gives "".
	 */
	public static String toHex(BitSet bits) {
		return toHex(bits.toByteArray());
	}

	public static BitSet toBitSet(String hex) {
		return BitSet.valueOf(toBytes(hex));
	}
}
