/*
 * Hands out an okio Sink, with release to call when done.
 */
package app.io;

import okio.Sink;

public interface SinkProvider
{
    Sink getSink();
    void release();
}
