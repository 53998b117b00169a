package app.module.dashboard;

import java.util.Arrays;
import java.util.List;

public abstract class ListUtils {
    /**
     * Wraps the element in a fixed-size one-element list.
     */
    public static <C> List<C> asList(C element) {
        return Arrays.asList(element);
    }

}
