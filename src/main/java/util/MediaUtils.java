package util;

/**
 * Binary TLV messages: type (2 bytes) + total length including this header (2 bytes),
 * then attributes of type (2 bytes) + length of the value (2 bytes) + value. Big-endian.
 */
public class MediaUtils {
	public static byte[] bangla = "bn".getBytes();

	public static int twoByteToInt(byte[] data, int off) {
		return ((data[off] & 0xff) << 8) | (data[off + 1] & 0xff);
	}

	public static int fourByteToInt(byte[] data, int off) {
		return (twoByteToInt(data, off) << 16) | twoByteToInt(data, off + 2);
	}

	private static void intToTwoByte(int value, byte[] data, int off) {
		data[off] = (byte) (value >> 8);
		data[off + 1] = (byte) value;
	}

	public static int prepareMessage(byte[] buf, int type) {
		intToTwoByte(type, buf, 0);
		intToTwoByte(4, buf, 2);
		return 4;
	}

	public static int addAttribute(int type, byte[] v, int off, int len, byte[] buf) {
		int length = twoByteToInt(buf, 2);
		intToTwoByte(type, buf, length);
		intToTwoByte(len, buf, length + 2);
		System.arraycopy(v, off, buf, length + 4, len);
		length += 4 + len;
		intToTwoByte(length, buf, 2);
		return length;
	}

	public static int addAttribute(int type, String value, byte[] buf) {
		byte[] v = value.getBytes();
		return addAttribute(type, v, 0, v.length, buf);
	}

	public static int addAttribute(int type, int value, byte[] buf) {
		byte[] v = new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
		return addAttribute(type, v, 0, v.length, buf);
	}
}
