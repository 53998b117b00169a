/*
 * Maps each content flag to the decimal string stored in the local database and converts stored
 * strings back. Both lookups scan every constant and compare the stored strings
 * case-insensitively. From API level N they use a stream; on older releases they use the
 * CollectionsKt.firstOrNull list helper instead. typeOf falls back to UNKNOWN for null or
 * unmatched input.
 */
package app.db.message;

import android.os.Build;

import androidx.annotation.NonNull;

import app.core.CollectionsKt;

import java.util.Arrays;
import java.util.Optional;

/**
 * Content flags in email messages
 */
public enum ContentFlag {

    /**
     * UNKNOWN is what typeOf returns when nothing matches, and its "-1" is what numericValueOf
     * returns for null input.
     */
    UNKNOWN("-1"),
    DEFAULT("0"),
    /**
     * The values from ATTACHMENT through TO_REPLACED are distinct powers of two from 1 to 256, so
     * each occupies its own bit in the numeric form.
     */
    ATTACHMENT("1"),
    ATTACHMENT_INLINE("2"),
    MDN_REQUEST("4"),
    FROM_TRIMMED("8"),
    TO_TRIMMED("16"),
    SUBJECT_TRIMMED("32"),
    FROM_TRUNCATED("64"),
    FROM_REPLACED("128"),
    TO_REPLACED("256");

    /**
     * The decimal text written to the database; getIntValue parses this same string.
     */
    private final String value;

    ContentFlag(@NonNull String v) { this.value = v; }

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

            // Every constant holds a decimal literal, so parsing succeeds; the -1 fallback equals
            // UNKNOWN's own value.
            return Integer.parseInt(this.value);

        } catch (Exception e) {

            e.printStackTrace();

            return -1;

        }

    }

    /**
     * Look up the flag numeric value matching the given value
     * (compared case-insensitively).
     *
     * @param value value to be converted
     * @return flag numeric value
     */
    public static String numericValueOf(String value) {

        if (value == null) {

            return UNKNOWN.getValue();

        }

        // The lambdas below need an effectively final copy, because value itself is reassigned
        // later.
        final String match = value;

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                final Optional<ContentFlag> opt = Arrays.stream(ContentFlag.values()).

                        filter(b -> b.value.equalsIgnoreCase(match)).
                        findFirst();

                if (opt.isPresent()) {

                    // The value is replaced only on a match, and all stored values are digits, so
                    // a match returns the same text, for example "16" gives "16"; an unmatched
                    // input such as "x" is returned unchanged.
                    value = opt.get().getValue();

                }

            } else {

                final ContentFlag v = CollectionsKt.firstOrNull(Arrays.asList(ContentFlag.values()), b -> b.value.equalsIgnoreCase(match));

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
     * Return enumerated type from a flag numeric value.
     *
     * @param value numeric value to be converted
     *
     * @return ContentFlag
     */
    public static ContentFlag typeOf(final String value) {

        if (value == null) {

            return UNKNOWN;

        }

        try {

            // Streams need API level N. On older devices the list helper returns null when nothing
            // matches, which is mapped to UNKNOWN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                return Arrays.stream(ContentFlag.values()).

                        filter(b -> b.value.equalsIgnoreCase(value)).
                        findFirst().
                        orElse(UNKNOWN);

            } else {

                final ContentFlag f = CollectionsKt.firstOrNull(Arrays.asList(ContentFlag.values()), b -> b.value.equalsIgnoreCase(value));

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
