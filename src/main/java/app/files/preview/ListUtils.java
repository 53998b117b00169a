package app.files.preview;

import androidx.core.graphics.x_2;

import java.util.List;

/**
 * Holds only static helpers.
 */
public abstract class ListUtils {

    /**
     * Wraps a single item in a one-element list.
     */
    public static List asList(Object item) {
        return x_2.a(new Object[]{item});
    }
}
