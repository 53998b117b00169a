/*
 * A flow with nothing to iterate: it returns the shared empty iterator, and every slice returns
 * this same singleton.
 */
package app.flow;

import java.util.Iterator;

import collections.EmptyIterator;

public final class EmptyFlow implements Flow, IndexedFlow
{
    public static final EmptyFlow EMPTY = new EmptyFlow();

    @Override
    public Iterator iterator()
    {
        return EmptyIterator.INSTANCE;
    }

    @Override
    public EmptyFlow sliceFrom(int start)
    {
        return EMPTY;
    }
}
