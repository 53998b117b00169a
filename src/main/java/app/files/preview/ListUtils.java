/*
 * Wraps one object in a one-element, fixed-size list through Arrays.asList.
 */
package app.files.preview;

import java.util.Arrays;
import java.util.List;

public abstract class ListUtils {

    public static List asList(Object item) {
        return Arrays.asList(item);
    }
}
