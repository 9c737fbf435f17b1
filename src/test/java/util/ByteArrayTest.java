package util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.MessageDigest;

import factory.ProxyAuthorizationHeader;

import org.junit.jupiter.api.Test;

import queuemanager.QueueManager;

public class ByteArrayTest {

	@Test
	public void keysBuiltFromDifferentArraysFindTheSameEntry() {
		byte[] packet = "xxcall-1@hostyy".getBytes();
		// Offset 2 and length 11 keep only "call-1@host". The key is equal to one built on a
		// different array with the same bytes.
		ByteArray stored = new ByteArray(packet, 2, 11);
		QueueManager.m_OrgTable.put(stored, new state.Dialog(null));
		try {
			assertSame(QueueManager.m_OrgTable.get(stored), QueueManager.m_OrgTable.get(new ByteArray("call-1@host".getBytes())));
			ByteArray built = new ByteArray();
			built.append("call-1".getBytes()).append('@').append("host".getBytes());
			assertEquals(stored, built);
			assertEquals("call-1@host", built.toString());
		} finally {
			// m_OrgTable is static and shared with other tests.
			QueueManager.m_OrgTable.remove(stored);
		}
	}

	// ProxyAuthorizationHeader builds the RFC 2617 digest with ByteArrayBuffer.append(':'), MD5 and toHex
	@Test
	public void digestResponseOfProxyAuthorizationHeader() throws Exception {
		ProxyAuthorizationHeader header = ProxyAuthorizationHeader.getInstance();
		header.username = "9501".getBytes();
		header.realm = "itel".getBytes();
		header.password = "secret".getBytes();
		header.nonce = "abc123".getBytes();
		// Without qop the response is MD5(HA1:nonce:HA2), with no nc or cnonce.
		header.qop = null;
		header.uri = new ByteArray("sip:880155@127.0.0.1".getBytes());
		String ha1 = md5Hex("9501:itel:secret");
		String ha2 = md5Hex("INVITE:sip:880155@127.0.0.1");
		assertEquals(md5Hex(ha1 + ":abc123:" + ha2), header.getAuthResponse().toString());
	}

	@Test
	public void appendWritesCharactersAndDecimalNumbers() {
		ByteArrayBuffer buffer = new ByteArrayBuffer(new byte[64]);
		// append(int) writes the number as decimal digits, 15 bytes in all out of the 64.
		buffer.copy("Expires".getBytes()).append(':').append(' ').append(3600).append('\r', '\n');
		assertArrayEquals("Expires: 3600\r\n".getBytes(), java.util.Arrays.copyOf(buffer.arr, buffer.length));
		assertEquals(new ByteArray("Expires: 3600\r\n".getBytes()), new ByteArray(buffer.arr, 0, buffer.length));
	}

	private static String md5Hex(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
			// Formatting a Byte with %02x gives two lowercase digits, also for negative values.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
