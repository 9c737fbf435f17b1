package org.codec;

/**
 * ITU-T G.711: expansion of mu-law and A-law bytes to 16-bit linear PCM,
 * written little-endian (2 output bytes per input byte) as the WAV data of DataConverterEngine.
 */
public class G711 {

	private static final int SIGN_BIT = 0x80;
	private static final int QUANT_MASK = 0x0f;
	private static final int SEG_SHIFT = 4;
	private static final int SEG_MASK = 0x70;
	private static final int BIAS = 0x84;

	private static final short[] ulawTable = new short[256];
	private static final short[] alawTable = new short[256];

	static {
		for (int i = 0; i < 256; i++) {
			ulawTable[i] = (short) ulaw2linear(i);
			alawTable[i] = (short) alaw2linear(i);
		}
	}

	private static int ulaw2linear(int uVal) {
		uVal = ~uVal & 0xff;
		int t = ((uVal & QUANT_MASK) << 3) + BIAS;
		t <<= (uVal & SEG_MASK) >> SEG_SHIFT;
		return ((uVal & SIGN_BIT) != 0) ? (BIAS - t) : (t - BIAS);
	}

	private static int alaw2linear(int aVal) {
		aVal = (aVal ^ 0x55) & 0xff;
		int t = (aVal & QUANT_MASK) << 4;
		int seg = (aVal & SEG_MASK) >> SEG_SHIFT;
		switch (seg) {
		case 0:
			t += 8;
			break;
		case 1:
			t += 0x108;
			break;
		default:
			t += 0x108;
			t <<= seg - 1;
		}
		return ((aVal & SIGN_BIT) != 0) ? t : -t;
	}

	public static int ulaw2linear(byte[] in, int inOffset, int length, byte[] out, int outOffset) {
		return expand(ulawTable, in, inOffset, length, out, outOffset);
	}

	public static int alaw2linear(byte[] in, int inOffset, int length, byte[] out, int outOffset) {
		return expand(alawTable, in, inOffset, length, out, outOffset);
	}

	private static int expand(short[] table, byte[] in, int inOffset, int length, byte[] out, int outOffset) {
		int outPos = outOffset;
		for (int i = inOffset; i < inOffset + length; i++) {
			short sample = table[in[i] & 0xff];
			out[outPos++] = (byte) (sample & 0xff);
			out[outPos++] = (byte) ((sample >> 8) & 0xff);
		}
		return outPos - outOffset;
	}

	// writes count samples little-endian into out from outOffset; returns the next output position
	static int putSamples(short[] samples, int count, byte[] out, int outOffset) {
		int outPos = outOffset;
		for (int i = 0; i < count; i++) {
			out[outPos++] = (byte) (samples[i] & 0xff);
			out[outPos++] = (byte) ((samples[i] >> 8) & 0xff);
		}
		return outPos;
	}
}
