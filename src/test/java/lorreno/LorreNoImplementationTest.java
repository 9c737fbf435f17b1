package lorreno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

public class LorreNoImplementationTest {

	static final byte[] MESSAGE = ("NOTIFY sip:9502@192.168.1.30:5062 SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP 10.0.0.1:5060;branch=z9hG4bK-1\r\n"
			+ "Call-ID: n-1\r\nCSeq: 1 NOTIFY\r\nContent-Length: 0\r\n\r\n").getBytes();

	/**
	 * one shared instance serves every test, so each test must leave the static key configuration
	 * as it found it
	 */
	final LorreNo lorreNo = LorreNo.getInstance();

	static byte[] copy(byte[] data, int length) {
		return Arrays.copyOf(data, length);
	}

	// the way iTelSwitchApplication.sendSignalMessage turns a sent packet back into text
	byte[] decodeLikeThePacketLogger(byte[] packet, int length) {
		assertTrue(lorreNo.isLorreNoSenderHeader(packet, 0));
		byte[] oldData = new byte[packet.length];
		// the first decode runs with false; only if its output still starts with lorreNoHeader is
		// the packet decoded again with true into a fresh buffer
		int decodedLength = lorreNo.decodeSentData(packet, 0, length, oldData, 0, false);
		if (lorreNo.isLorreNoHeader(oldData, 0)) {
			byte[] decodedData = new byte[2048];
			decodedLength = lorreNo.decodeSentData(packet, 0, length, decodedData, 0, true);
			return copy(decodedData, decodedLength);
		}
		return copy(oldData, decodedLength);
	}

	@Test
	public void encodeThenDecodeGivesTheMessageBack() {
		for (boolean dynamic : new boolean[] { false, true }) {
			// dialer to switch, framed with lorreNoHeader
			byte[] packet = new byte[2048];
			int length = lorreNo.encode(MESSAGE, 0, MESSAGE.length, packet, 0, ConfigurationConstants.lorreNoHeader, dynamic);
			assertTrue(lorreNo.isLorreNoHeader(packet, 0));
			assertFalse(new String(packet, 0, length).contains("NOTIFY"), "the message is keyed, not plain");
			byte[] decoded = new byte[2048];
			// decoding at offset 10 checks that the output offset is honoured and the bytes before
			// it are left alone
			int decodedLength = lorreNo.decode(packet, 0, length, decoded, 10);
			assertArrayEquals(MESSAGE, Arrays.copyOfRange(decoded, 10, 10 + decodedLength));

			// switch to dialer, in place as NotifyMessageSenderProcessor does, framed with lorreNoSenderHeader
			byte[] buffer = new byte[2048];
			System.arraycopy(MESSAGE, 0, buffer, 0, MESSAGE.length);
			// in place: input and output are the same buffer, so it is 2048 bytes to leave room
			// for the framed result
			length = dynamic ? lorreNo.encodeWithDynamickey(buffer, MESSAGE.length)
					: lorreNo.encode(buffer, 0, MESSAGE.length, buffer, 0, ConfigurationConstants.lorreNoSenderHeader, false);
			assertArrayEquals(MESSAGE, decodeLikeThePacketLogger(buffer, length));
			decodedLength = lorreNo.decode(buffer, 0, length, decoded, 0);
			assertArrayEquals(MESSAGE, copy(decoded, decodedLength));
		}
	}

	@Test
	public void dynamicKeyChangesFromPacketToPacket() {
		byte[] first = new byte[2048];
		byte[] second = new byte[2048];
		System.arraycopy(MESSAGE, 0, first, 0, MESSAGE.length);
		System.arraycopy(MESSAGE, 0, second, 0, MESSAGE.length);
		int firstLength = lorreNo.encodeWithDynamickey(first, MESSAGE.length);
		int secondLength = lorreNo.encodeWithDynamickey(second, MESSAGE.length);
		// the dynamic key changes the bytes from packet to packet but not the length
		assertEquals(firstLength, secondLength);
		assertFalse(Arrays.equals(copy(first, firstLength), copy(second, secondLength)));
	}

	@Test
	public void configuredSignalingKeysAreUsedByBothDirections() {
		// lorreNoKeys is static; the finally block restores it so the later tests run with the
		// keys they started with
		byte[] oldKeys = ConfigurationConstants.lorreNoKeys;
		try {
			byte[] withDefault = new byte[2048];
			int length = lorreNo.encode(MESSAGE, 0, MESSAGE.length, withDefault, 0, null, false);

			ConfigurationConstants.lorreNoKeys = iTelSwitchApplication.convertHexToString("a1b2c3d4e5");
			byte[] withConfigured = new byte[2048];
			// the encoded length does not depend on the keys
			assertEquals(length, lorreNo.encode(MESSAGE, 0, MESSAGE.length, withConfigured, 0, null, false));
			assertFalse(Arrays.equals(copy(withDefault, length), copy(withConfigured, length)));
			assertArrayEquals(MESSAGE, decodeLikeThePacketLogger(withConfigured, length));
		} finally {
			ConfigurationConstants.lorreNoKeys = oldKeys;
		}
	}

	@Test
	public void unframedOrTooLargeDataIsRefused() {
		byte[] out = new byte[2048];
		assertFalse(lorreNo.isLorreNoHeader(MESSAGE, 0));
		assertFalse(lorreNo.isLorreNoSenderHeader(MESSAGE, 0));
		assertEquals(-1, lorreNo.decode(MESSAGE, 0, MESSAGE.length, out, 0));
		// an output exactly as long as the message has no room for the frame, so encode gives -1
		assertEquals(-1, lorreNo.encode(MESSAGE, 0, MESSAGE.length, new byte[MESSAGE.length], 0, null, false));
	}
}
