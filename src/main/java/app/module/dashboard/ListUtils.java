package app.module.dashboard;

import androidx.core.graphics.x_2;

import java.util.List;

public abstract class ListUtils {
    /**
     * Passes the element as a one-element Object array, which is why the result needs the
     * unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public static <C> List<C> asList(C element) {
        return x_2.a(new Object[]{element});
    }

}
