/*
 * A flow whose sliceFrom gives another flow beginning at a start index.
 */
package app.flow;

public interface IndexedFlow extends Flow
{
    Flow sliceFrom(int start);
}
