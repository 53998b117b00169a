package app.cloud.sync;

import androidx.core.graphics.x_2;

import java.util.List;

public abstract class ObjectListHelper {
    // Wraps a single value in a list.
    public static List<Object> wrapAsList(Object value) {
        // Returns the result of x_2.a for a one-element array holding value.
        return x_2.a(new Object[]{value});
    }
}
