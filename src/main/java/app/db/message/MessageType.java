/*
 * Maps the numeric code strings used for message kinds to enum constants and back, using streams
 * on API 24 and later and CollectionsKt.firstOrNull on older releases.
 */
package app.db.message;

import android.os.Build;

import androidx.annotation.NonNull;

import app.core.CollectionsKt;

import java.util.Arrays;
import java.util.Optional;

public enum MessageType {

	UNKNOWN("-1"), EMAIL("1"), VOICEMAIL("2"), FAX("3"), SMS("4"), MMS("5");

	private final String value;

	MessageType(@NonNull String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Matching is on the code, not the constant name: "4" gives SMS while "SMS" gives UNKNOWN;
	 * null, unmatched input and any exception also give UNKNOWN.
	 */
	public static MessageType typeOf(String type) {

		if (type == null)
			return MessageType.UNKNOWN;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return Arrays.stream(MessageType.values()).filter(item -> item.value.equalsIgnoreCase(type))
						.findFirst().orElse(MessageType.UNKNOWN);
			} else {
				MessageType messageType = CollectionsKt.firstOrNull(
						Arrays.asList(MessageType.values()),
						item -> item.value.equalsIgnoreCase(type));
				return messageType != null ? messageType : MessageType.UNKNOWN;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return MessageType.UNKNOWN;
		}
	}

	/**
	 * A known code is returned as its enum value; null input yields "-1". An unmatched code is
	 * returned unchanged on API 24 and later but yields null on older releases, and an exception
	 * returns the input.
	 */
	public static String numericValueOf(String type) {

		if (type == null)
			return UNKNOWN.getValue();

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Optional<MessageType> optionalMessageType = Arrays.stream(MessageType.values())
						.filter(item -> item.value.equalsIgnoreCase(type)).findFirst();
				if (optionalMessageType.isPresent()) {
					return optionalMessageType.get().getValue();
				} else {
					return type;
				}
			} else {
				MessageType messageType = CollectionsKt.firstOrNull(
						Arrays.asList(MessageType.values()),
						item -> item.value.equalsIgnoreCase(type));
				return messageType != null ? messageType.getValue() : null;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return type;
		}
	}
}
