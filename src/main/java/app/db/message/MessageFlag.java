package app.db.message;

import android.os.Build;

import androidx.annotation.NonNull;

import app.core.CollectionsKt;

import java.util.Arrays;
import java.util.Optional;

/**
 * Default message status flags
 */
public enum MessageFlag {

    /**
     * Values other than UNKNOWN are distinct powers of two, so a message's status is their bitwise
     * OR. For example, READ | FLAGGED = 8 + 128 = 136.
     */
    UNKNOWN("-1"),
    DEFAULT("0"),
    RECENT("1"),
    ANSWERED("2"),
    FORWARDED("4"),
    READ("8"),
    DELETED("16"),
    MDN_SEND("32"),
    EXPUNGED("64"),
    FLAGGED("128"),
    DRAFT("256"),
    OBSERVED("512"),
    SPAN_REPORTED("1024"),
    REIMPORTED("2048");

    private final String value;

    MessageFlag(@NonNull String v) { this.value = v; }

    /**
     *
     * @return local database storage value
     */
    public String getValue() {

        return this.value;

    }

    /**
     *
     * @return flag numeric value
     */
    public int getIntValue() {

        try {

            // This parse cannot fail for the constants above. The -1 fallback equals UNKNOWN's
            // value.
            return Integer.parseInt(this.value);

        } catch (Exception e) {

            e.printStackTrace();

            return -1;

        }

    }

    /**
     * Look up the message flag numeric value matching the given value
     * (compared case-insensitively).
     *
     * @param value value to be converted
     * @return flag numeric value
     */
    public static String numericValueOf(String value) {

        // A null input maps to UNKNOWN's value ("-1"), not to null.
        if (value == null) {

            return UNKNOWN.getValue();

        }

        final String match = value;

        try {

            // Both branches return the first constant whose value equals the input. The stream API
            // needs API level N.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                final Optional<MessageFlag> opt = Arrays.stream(MessageFlag.values()).

                        filter(b -> b.value.equalsIgnoreCase(match)).
                        findFirst();

                // When there is no match, the input string is returned as it was given.
                if (opt.isPresent()) {

                    value = opt.get().getValue();

                }

            } else {

                final MessageFlag v = CollectionsKt.firstOrNull(Arrays.asList(MessageFlag.values()), b -> b.value.equalsIgnoreCase(match));

                if (v != null) {

                    value = v.getValue();

                } else {

                    // On this branch too, an unmatched input returns the input string as given.
                    value = match;

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return value;

    }

    /**
     * Return enumerated type from a message flag numeric value.
     *
     * @param value numeric flag value to be converted
     *
     * @return MessageFlag
     */
    public static MessageFlag typeOf(final String value) {

        // Only single flags are recognised. A combined value such as "136" yields UNKNOWN.
        if (value == null) {

            return UNKNOWN;

        }

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                return Arrays.stream(MessageFlag.values()).

                        filter(b -> b.value.equalsIgnoreCase(value)).
                        findFirst().
                        orElse(UNKNOWN);

            } else {

                final MessageFlag f = CollectionsKt.firstOrNull(Arrays.asList(MessageFlag.values()), b -> b.value.equalsIgnoreCase(value));

                if (f != null) {

                    return f;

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
