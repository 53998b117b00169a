/*
 * Maps message priority levels to the decimal strings stored in the local database and back. The
 * lookups compare stored strings case-insensitively across all constants, using a stream from API
 * level N and a list helper before that. typeOf falls back to UNKNOWN for null or unmatched input.
 */
package app.db.message;

import android.os.Build;

import androidx.annotation.NonNull;

import app.core.CollectionsKt;

import java.util.Arrays;
import java.util.Optional;

/**
 * Message priority values.
 */
public enum Priority {

    UNKNOWN("-1"),
    DEFAULT("0"),
    /**
     * The stored numbers run from HIGHEST at 1 to LOWEST at 5, with DEFAULT at 0 and UNKNOWN at
     * -1.
     */
    HIGHEST("1"),
    HIGH("2"),
    NORMAL("3"),
    LOW("4"),
    LOWEST("5");

    private final String value;

    Priority(@NonNull String v) { this.value = v; }

    /**
     *
     * @return local database storage value
     */
    public String getValue() {

        return this.value;

    }

    /**
     * Look up the message priority numeric value matching the given value
     * (compared case-insensitively).
     *
     * @param value value to be converted
     * @return priority numeric value
     */
    public static String numericValueOf(String value) {

        if (value == null) {

            return UNKNOWN.getValue();

        }

        // The lambdas below capture this effectively final copy, because value is reassigned
        // afterwards.
        final String match = value;

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                final Optional<Priority> opt = Arrays.stream(Priority.values()).

                        filter(b -> b.value.equalsIgnoreCase(match)).
                        findFirst();

                if (opt.isPresent()) {

                    // All values are digits, so a match returns the same text; for example, "3"
                    // yields "3".
                    value = opt.get().getValue();

                }

            } else {

                final Priority v = CollectionsKt.firstOrNull(Arrays.asList(Priority.values()), b -> b.value.equalsIgnoreCase(match));

                if (v != null) {

                    value = v.getValue();

                } else {

                    value = null;

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return value;

    }

    /**
     * Return enumerated type from a message priority numeric value.
     *
     * @param value numeric priority value to be converted
     *
     * @return Priority
     */
    public static Priority typeOf(final String value) {

        if (value == null) {

            return UNKNOWN;

        }

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // When no constant matches, for example "7", orElse returns UNKNOWN.
                return Arrays.stream(Priority.values()).

                        filter(b -> b.value.equalsIgnoreCase(value)).
                        findFirst().
                        orElse(UNKNOWN);

            } else {

                final Priority p = CollectionsKt.firstOrNull(Arrays.asList(Priority.values()), b -> b.value.equalsIgnoreCase(value));

                if (p != null) {

                    return p;

                } else {

                    return UNKNOWN;

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return UNKNOWN;

    }

}
