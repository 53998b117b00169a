/*
 * Wraps a single item in a fixed-size list using Arrays.asList.
 */
package app.contact;

import java.util.Arrays;
import java.util.List;

public abstract class ListHelper {
    public static <T> List<T> wrapInList(T item) {
        return Arrays.asList(item);
    }
}
