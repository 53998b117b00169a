/*
 * Declares a coroutine mutex whose lock, tryLock and unlock each take an owner object, with lock
 * following the suspend-function convention of a trailing Continuation and an Object return.
 * DefaultImpls supplies static helpers for calls that leave the owner to its default: a mask
 * selects null in place of the given owner, and a non-null marker argument is rejected. MutexKt
 * builds MutexImpl instances behind this interface.
 */
package app.mutex;

import kotlin.coroutines.Continuation;

/**
 * Mutual exclusion for coroutines.
 */
public interface Mutex {

    /**
     * Returns whether the lock was taken without suspending.
     */
    public boolean tryLock(Object owner);

    /**
     * As a suspend-style call, the Object returned is either the completed result or the coroutine
     * suspension marker, and the Continuation is resumed later in the second case.
     */
    public Object lock(Object owner, Continuation c);

    public void unlock(Object owner);

    /**
     * Each helper forwards to the instance method, choosing the owner from the mask.
     */
    public static abstract class DefaultImpls {
        /// bit 0 of mask set: 'owner' defaults to null
        public static Object lock(Mutex _this, Object owner, Continuation $completion, int mask, Object obj) {
            // A non-null trailing argument makes the helper throw instead of forwarding.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: lock");
            } else {
                // Example: mask 1 with owner X locks with null, and mask 0 locks with X.
                return _this.lock((mask & 1) != 0 ? null : owner, $completion);
            }
        }

        public static boolean tryLock(Mutex _this, Object owner, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            } else {
                // Same mask rule: mask 1 passes null whatever owner was given.
                return _this.tryLock(((mask & 1) != 0) ? null : owner);
            }
        }

        public static void unlock(Mutex _this, Object owner, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            } else {
                // Unlocking must use the same owner that locked; with mask 1 that owner is null.
                _this.unlock(((mask & 1) != 0) ? null : owner);
            }
        }
    }
}
