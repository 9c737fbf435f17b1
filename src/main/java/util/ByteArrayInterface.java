package util;

/**
 * Common type of the byte views {@link ByteArray} and {@link ByteArrayBuffer}.
 */
public interface ByteArrayInterface {
}
