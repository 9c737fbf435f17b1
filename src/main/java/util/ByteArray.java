package util;

import java.io.Serializable;

/**
 * A view on a byte array (arr[offset, offset + length)) that compares and hashes by
 * content, so it can be used as a map key. The array grows when appended to.
 */
public class ByteArray implements ByteArrayInterface, Serializable {
	private static final long serialVersionUID = 1L;
	public byte[] arr;
	public int offset;
	public int length;

	public ByteArray() {
		arr = new byte[256];
	}

	public ByteArray(byte[] data) {
		arr = data;
		length = data.length;
	}

	public ByteArray(byte[] data, int offset, int length) {
		arr = data;
		this.offset = offset;
		this.length = length;
	}

	private void ensureCapacity(int extra) {
		int needed = offset + length + extra;
		if (needed > arr.length) {
			byte[] newArr = new byte[Math.max(needed, arr.length * 2) + 64];
			System.arraycopy(arr, offset, newArr, 0, length);
			arr = newArr;
			offset = 0;
		}
	}

	public ByteArray append(byte[] data) {
		return append(data, 0, data.length);
	}

	public ByteArray append(byte[] data, int off, int len) {
		ensureCapacity(len + 64);
		System.arraycopy(data, off, arr, offset + length, len);
		length += len;
		return this;
	}

	public ByteArray append(char c) {
		ensureCapacity(64);
		arr[offset + length++] = (byte) c;
		return this;
	}

	public void reset() {
		length = 0;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof ByteArray) {
			ByteArray b = (ByteArray) o;
			return MessageUtil.equals(arr, offset, length, b.arr, b.offset, b.length);
		}
		if (o instanceof ByteArrayBuffer) {
			ByteArrayBuffer b = (ByteArrayBuffer) o;
			return MessageUtil.equals(arr, offset, length, b.arr, b.offset, b.length);
		}
		return false;
	}

	public int hashCode() {
		int h = 1;
		for (int i = offset; i < offset + length; i++) {
			h = 31 * h + arr[i];
		}
		return h;
	}

	public String toString() {
		return new String(arr, offset, length);
	}
}
