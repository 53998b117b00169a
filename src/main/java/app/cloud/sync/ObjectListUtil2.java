package app.cloud.sync;

import androidx.core.graphics.x_2;

import java.util.List;

/**
 * Wraps a single value in a list.
 */
public abstract class ObjectListUtil2 {
        public static List wrapInList(Object value) {
            return x_2.a(new Object[]{value});
        }
    }
