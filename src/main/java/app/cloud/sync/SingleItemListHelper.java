package app.cloud.sync;

import androidx.core.graphics.x_2;

import java.util.List;

/**
 * Wraps a single entry in a list.
 */
public abstract class SingleItemListHelper {
        public static List wrapInList(Object entry) {
            return x_2.a(new Object[]{entry});
        }
    }
