package org.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

// G.711 expansion of known code words (ITU-T G.711 tables) into 16-bit little-endian PCM
public class G711Test {

	static short[] samples(byte[] pcm) {
		short[] samples = new short[pcm.length / 2];
		for (int i = 0; i < samples.length; i++) {
			// Low byte first (little-endian). The mask stops the low byte sign-extending; the high
			// byte keeps its sign, so 0x84 0x82 reads as -32124.
			samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
		}
		return samples;
	}

	@Test
	void ulawCodeWordsExpandToTheirLinearValues() {
		byte[] in = { (byte) 0xff, (byte) 0x7f, (byte) 0x00, (byte) 0x80, (byte) 0xf0, (byte) 0x70, (byte) 0xce };
		// Two spare bytes go in front because the output offset is 2, so the first sample is
		// always 0 and the expected array starts with it.
		byte[] out = new byte[2 + 2 * in.length];
		G711.ulaw2linear(in, 0, in.length, out, 2);
		assertArrayEquals(new short[] { 0, 0, 0, -32124, 32124, 120, -120, 988 }, samples(out));
	}

	@Test
	void alawCodeWordsExpandToTheirLinearValues() {
		byte[] in = { (byte) 0xd5, (byte) 0x55, (byte) 0xaa, (byte) 0x2a, (byte) 0xc5, (byte) 0x80 };
		byte[] out = new byte[2 * in.length];
		G711.alaw2linear(in, 0, in.length, out, 0);
		assertArrayEquals(new short[] { 8, -8, 32256, -32256, 264, 5504 }, samples(out));
	}
}
