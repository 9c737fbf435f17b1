package util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	// the 16-byte MD5 of arr[offset, offset + length)
	public static byte[] digest(ByteArrayBuffer data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data.arr, data.offset, data.length);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
