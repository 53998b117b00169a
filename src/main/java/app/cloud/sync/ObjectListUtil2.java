/*
 * Returns a fixed-size, one-element list holding the given object.
 */
package app.cloud.sync;

import java.util.Arrays;
import java.util.List;

public abstract class ObjectListUtil2 {
        public static List wrapInList(Object value) {
            return Arrays.asList(value);
        }
    }
