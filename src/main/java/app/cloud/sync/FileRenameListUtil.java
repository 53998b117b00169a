/*
 * Wraps one object in a fixed-size, single-element list for callbacks.
 */
package app.cloud.sync;

import java.util.Arrays;
import java.util.List;

public abstract class FileRenameListUtil {
    public static List toList(Object o) {
        return Arrays.asList(o);
    }
}
