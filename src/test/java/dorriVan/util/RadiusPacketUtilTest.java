package dorriVan.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The Request Authenticator of the switch's Accounting-Requests (RFC 2866): MD5 of the code,
 * identifier, length, 16 zero bytes, the attributes and the shared secret.
 */
public class RadiusPacketUtilTest
{
	@Test
	public void accountingAuthenticatorCoversTheAttributesOnly() throws Exception
	{
		byte[] packet = new byte[4096];
		// Filled with 0x55 so the authenticator field is not zero beforehand: the digest must use
		// 16 zero bytes in its place.
		Arrays.fill(packet, (byte) 0x55);
		int length = RadiusPacketUtil.prepareAccountingPacket(packet, (byte) 4, 0, (byte) 7);
		byte[] attribute = { 44, 8, 'c', 'a', 'l', 'l', '-', '1' };
		System.arraycopy(attribute, 0, packet, length, attribute.length);
		length += attribute.length;
		packet[2] = 0;
		// The length fits in one byte, so the high byte is 0.
		packet[3] = (byte) length;
		byte[] secret = "sharedSecret".getBytes();

		// 20 is the end of the header, where the attributes start.
		RadiusPacketUtil.getAndSetAuthenticator((byte) 4, (byte) 7, length, packet, 20, secret);

		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(packet, 0, 4);
		md5.update(new byte[16]);
		md5.update(attribute);
		md5.update(secret);
		assertArrayEquals(md5.digest(), Arrays.copyOfRange(packet, 4, 20));
	}
}
