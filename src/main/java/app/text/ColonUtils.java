package app.text;

public abstract class ColonUtils {

    /**
     * Join two strings with a colon in between them.
     *
     * @param a The left string
     * @param b The right string
     * @return The joined string
     */
    public static String joinPair(String a, String b) {
        // A null argument is appended as the text "null" rather than throwing.
        return new StringBuilder()
                .append(a)
                .append(":")
                .append(b)
                .toString();
    }

    /**
     * Join three strings with a colon in between them.
     *
     * @param a The left string
     * @param b The middle string
     * @param c The right string
     * @return The joined string
     */
    public static String joinTriple(String a, String b, String c) {
        // Joining "a", "b", "c" yields "a:b:c"; no escaping is done, so colons inside the parts
        // make the result ambiguous.
        return new StringBuilder()
                .append(a)
                .append(":")
                .append(b)
                .append(":")
                .append(c)
                .toString();
    }
}
