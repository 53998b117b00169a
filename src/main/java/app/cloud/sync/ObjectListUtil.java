package app.cloud.sync;

import androidx.core.graphics.x_2;

import java.util.List;

/**
 * Wraps one object into a list for listener calls.
 */
public abstract class ObjectListUtil {
    public static List toList(Object o) {
        return x_2.a(new Object[]{o});
    }
}
