/*
 * Maps folder status strings to flag constants valued "1", "2", "4" and "8", with "-1" for
 * UNKNOWN. Each lookup compares the input with each constant's string, ignoring case.
 * numericValueOf gives back a string for storage, and typeOf gives back the constant.
 */
package app.mail.types;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Optional;

public enum FolderFlag {

    UNKNOWN("-1"),
    IS_PROTECTED("1"),
    IS_POP3_COLLECT("2"),
    SUBSCRIBED("4"),
    IMAP_LEGACY_NAMING("8");

    @NonNull
    private final String value;

    FolderFlag(@NonNull String value) {
        this.value = value;
    }

    /**
     * Null gives "-1". Input that matches no constant comes back unchanged, so a combined value
     * such as "6" is stored as "6" rather than rejected.
     */
    public static String numericValueOf(String value) {
        if (value == null) return UNKNOWN.getValue();
        try {
            Optional<FolderFlag> flagFilter = Arrays.stream(values()).filter(flag -> flag.value.equalsIgnoreCase(value)).findFirst();
            return flagFilter.isPresent() ? flagFilter.get().getValue() : value;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return value;
    }

    /**
     * Null or unmatched input gives UNKNOWN; for example "4" gives SUBSCRIBED and "6" gives
     * UNKNOWN.
     */
    public static FolderFlag typeOf(String value) {
        if (value == null) return UNKNOWN;
        try {
            return Arrays.stream(values()).filter(flag -> flag.value.equalsIgnoreCase(value)).findFirst().orElse(UNKNOWN);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return UNKNOWN;
    }

    /**
     * Returns -1 when the string does not parse; UNKNOWN's "-1" also parses to -1.
     */
    public int getIntValue() {
        try {
            return Integer.parseInt(value);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return -1;
    }

    public String getValue() {
        return value;
    }

}
