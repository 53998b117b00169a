/*
 * Collects a flow by passing its iterator to the subclass's collectIterator. The suspended marker
 * is returned unchanged so the caller can suspend, and any other result is replaced by the Unit
 * instance.
 */
package app.flow;

import java.util.Iterator;

import core.KotlinUnit;
import coroutines.Continuation;
import intrinsics.CoroutineUtils;

public abstract class FlowCollector
{
    public final Object collect(Flow flow,
                                Continuation continuation)
    {
        Object result = collectIterator(flow.iterator(),
                                        continuation);

        return result == CoroutineUtils.getSuspendedMarker() ? result : KotlinUnit.INSTANCE;
    }

    public abstract Object collectIterator(Iterator iterator,
                                           Continuation continuation);

    public abstract Object emit(Object value, Continuation continuation);
}
