/*
 * Stand-in for the libnodave library (not served by any registry), written from its callers in
 * S7Driver: the byte-order helpers that put a value into the PLC's big-endian form.
 */
package org.libnodave;

public class Nodave {

	public static byte[] bswap_8(int value) {
		return new byte[] { (byte) value };
	}

	public static byte[] bswap_16(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static byte[] bswap_32(long value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static byte[] toPLCfloat(float value) {
		return bswap_32(Float.floatToIntBits(value));
	}
}
