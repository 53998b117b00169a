package app.mutex;

import kotlinx.coroutines.internal.Symbol;

/**
 * Creates {@link Mutex} instances and holds the owner marker symbols.
 */
public abstract class MutexKt {

    public static final Mutex Mutex(boolean locked) {
        return (Mutex) (new MutexImpl(locked));
    }

    // Default-argument variant: bit 0 of mask means 'locked' defaults to false
    public static Mutex Mutex(boolean locked, int mask, Object marker) {
        if ((mask & 1) != 0) {
            locked = false;
        }

        return Mutex(locked);
    }

    public static final Symbol getNoOwner() {
        return NO_OWNER;
    }

    /**
     * Unique marker symbols compared by identity, never by name.
     */
    public static final Symbol NO_OWNER;
    public static final Symbol ALREADY_LOCKED_BY_OWNER;

    static {
        NO_OWNER = new Symbol("NO_OWNER");
        ALREADY_LOCKED_BY_OWNER = new Symbol("ALREADY_LOCKED_BY_OWNER");
    }
}
