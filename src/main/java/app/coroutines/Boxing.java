package app.coroutines;

/**
 * Boxing helpers for primitive values.
 */
public abstract class Boxing {

    public static final Boolean boxBoolean(final boolean value) {
        // Always one of the two shared constants, so results can be compared by reference.
        return value ? Boolean.TRUE : Boolean.FALSE;
    }


    // Integer, Long and Float are always boxed into new instances, not cached ones.
    public static final Integer boxInt(final int value) {
        return new Integer(value);
    }


    public static final Long boxLong(final long value) {
        return new Long(value);
    }


    public static final Float boxFloat(final float value) {
        return new Float(value);
    }
}
