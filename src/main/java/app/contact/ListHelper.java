package app.contact;

import androidx.core.graphics.x_2;

import java.util.List;

public abstract class ListHelper {
    /**
     * Passes the item inside a new one-element array.
     */
    public static <T> List<T> wrapInList(T item) {
        return x_2.a(new Object[]{item});
    }
}
