/*
 * Maps folder type strings to constants: "0" for ALL, powers of two from "1" to "256", and "-1"
 * for UNKNOWN. numericValueOf returns a string for the type column and typeOf returns the
 * constant, and both match on the constant's value string, ignoring case.
 */
package app.mail.types;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Optional;

/*
 * Message folder types, stored by their numeric value.
 */
public enum FolderType {

    UNKNOWN("-1"),
    ALL("0"),
    INBOX("1"),
    OUTBOX("2"),
    SENT("4"),
    DRAFT("8"),
    SPAM("16"),
    TRASH("32"),
    ARCHIVE("64"),
    NEWSLETTER("128"),
    CUSTOM("256");

    @NonNull
    private final String value;

    FolderType(@NonNull String value) {
        this.value = value;
    }

    /**
     * Null gives "-1". Input that matches no constant, such as "3", comes back unchanged.
     */
    public static String numericValueOf(String value) {
        if (value == null) return UNKNOWN.getValue();
        try {
            Optional<FolderType> flagFilter = Arrays.stream(values()).filter(type -> type.value.equalsIgnoreCase(value)).findFirst();
            return flagFilter.isPresent() ? flagFilter.get().getValue() : value;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return value;
    }

    /**
     * Null or unmatched input gives UNKNOWN.
     */
    public static FolderType typeOf(String value) {
        if (value == null) return UNKNOWN;
        try {
            return Arrays.stream(values()).filter(type -> type.value.equalsIgnoreCase(value)).findFirst().orElse(UNKNOWN);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return UNKNOWN;
    }

    public String getValue() {
        return value;
    }

}
