package app.cloud.sync;

import java.util.Arrays;
import java.util.List;

/**
 * Wraps a single entry in a list.
 */
public abstract class SingleItemListHelper {
        public static List wrapInList(Object entry) {
            return Arrays.asList(entry);
        }
    }
