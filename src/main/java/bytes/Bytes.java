/*
 * Wraps a copied byte range so that equality, hashing and printing work on the content. Mutating
 * the source array after construction has no effect.
 */
package bytes;

import encoding.Hex;

import java.util.Arrays;

/**
 * Bytes is like a byte[], except it has an explicit equals() method.
 */
public final class Bytes {

	public final byte[] data;

	public Bytes(byte[] data, int offset, int len) {

		// Make a copy so mutations don't affect equality!
		this.data = new byte[len];
		// An offset or length that runs past the source array makes this throw before the object
		// exists.
		System.arraycopy(data, offset, this.data, 0, len);
	}

	public static Bytes of(byte[] data) {

		if (data == null)
			throw new NullPointerException("data must be non-null");

		return ofRange(data, 0, data.length);
	}

	public static Bytes ofRange(byte[] data, int offset, int len) {

		if (data == null)
			throw new NullPointerException("data must be non-null");

		return new Bytes(data, offset, len);
	}

	public int size() {
		return data.length;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Bytes)) return false;
		Bytes that = (Bytes) other;
		// Two instances are equal when their copies have the same length and the same bytes, for
		// example two separate copies of {1, 2}. A non-Bytes argument, null included, gives false.
		return Arrays.equals(that.data, this.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		return "Bytes(" + Hex.encode(data) + ")";
	}
}
