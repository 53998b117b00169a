package app.coroutines;

import z7.d_2;
import z7.g_2;
import z7.h;

/**
 * Continuation base that only accepts completions running in the empty coroutine context.
 */
public abstract class RestrictedContinuation extends b8.a_2 {

    public RestrictedContinuation(final d_2 completion) {
        super(completion);

        // A completion with any other context fails construction. A null completion is accepted.
        if (completion != null && completion.getContext() != h.e) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }

    @Override
    public g_2 getContext() {
        // Always h.e, matching the constructor check.
        return h.e;
    }
}
