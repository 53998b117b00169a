package app.cloud.sync;

import java.util.Arrays;
import java.util.List;

public abstract class CollectionHelper {
    // Wraps a single value in a list.
    public static List<Object> wrapAsList(Object value) {
        // Returns a fixed-size list holding only value.
        return Arrays.asList(value);
    }
}
