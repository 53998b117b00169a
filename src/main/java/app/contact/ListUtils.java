package app.contact;

import androidx.core.graphics.x_2;

import java.util.List;

/**
 * Utility methods to operate with lists.
 */
public abstract class ListUtils {


    /**
     * Passes the single value inside a new one-element array.
     */
    public static <T> List<T> wrapInList(final T value) {

        return x_2.a(new Object[]{value});
    }
}
