package util;

/**
 * A message builder over a fixed buffer: arr[offset, offset + length) holds what was written.
 */
public class ByteArrayBuffer implements ByteArrayInterface {
	public byte[] arr;
	public int offset;
	public int length;

	public ByteArrayBuffer(byte[] buffer) {
		arr = buffer;
	}

	public ByteArrayBuffer copy(byte[] data) {
		length = 0;
		return append(data);
	}

	public ByteArrayBuffer append(byte[] data) {
		return append(data, 0, data.length);
	}

	public ByteArrayBuffer append(byte[] data, int off, int len) {
		System.arraycopy(data, off, arr, offset + length, len);
		length += len;
		return this;
	}

	public ByteArrayBuffer append(ByteArray data) {
		return append(data.arr, data.offset, data.length);
	}

	public ByteArrayBuffer append(char c) {
		arr[offset + length++] = (byte) c;
		return this;
	}

	public ByteArrayBuffer append(char c1, char c2) {
		return append(c1).append(c2);
	}

	// writes the decimal text of the number
	public ByteArrayBuffer append(int value) {
		return append(String.valueOf(value).getBytes());
	}

	public void reset() {
		length = 0;
	}

	// compares the content with a ByteArray or another ByteArrayBuffer
	public boolean equals(Object o) {
		return new ByteArray(arr, offset, length).equals(o);
	}

	public int hashCode() {
		return new ByteArray(arr, offset, length).hashCode();
	}

	public String toString() {
		return new String(arr, offset, length);
	}
}
