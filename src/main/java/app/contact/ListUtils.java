package app.contact;

import java.util.Arrays;
import java.util.List;

/**
 * Utility methods to operate with lists.
 */
public abstract class ListUtils {


    /**
     * Passes the single value inside a new one-element array.
     */
    public static <T> List<T> wrapInList(final T value) {

        return Arrays.asList(value);
    }
}
