/*
 * Holds key material as a copied Bytes value. create accepts it only when a non-null
 * SecretKeyAccess is passed, and it does not keep that object.
 */
package bytes;

import access.SecretKeyAccess;

/**
 * Container for secret bytes
 */
public final class SecretBytes {

	public final Bytes bytes;

	public SecretBytes(Bytes bytes) {
		this.bytes = bytes;
	}

	public static SecretBytes create(byte[] data, SecretKeyAccess secretKeyAccess) {

		// The access object is only checked for null. It is not stored.
		if (secretKeyAccess == null)
			throw new NullPointerException("SecretKeyAccess required");

		return new SecretBytes(Bytes.of(data));
	}

	public int size() {
		return bytes.size();
	}
}
