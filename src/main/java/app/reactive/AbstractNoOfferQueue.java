/*
 * Base for fusion queues whose final offer always throws UnsupportedOperationException.
 */
package app.reactive;

import io.reactivex.internal.fuseable.QueueDisposable;

public abstract class AbstractNoOfferQueue<T> implements QueueDisposable<T>
{
    @Override
    public final boolean offer(T o)
    {
        throw new UnsupportedOperationException("Should not be called");
    }
}
