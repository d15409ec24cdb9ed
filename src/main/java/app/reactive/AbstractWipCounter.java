/*
 * Fusion queue base that also carries its own atomic integer; its final offer always throws
 * UnsupportedOperationException.
 */
package app.reactive;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.internal.fuseable.QueueDisposable;

public abstract class AbstractWipCounter<T> extends AtomicInteger implements QueueDisposable<T>
{
    @Override
    public final boolean offer(T o)
    {
        throw new UnsupportedOperationException("Should not be called");
    }
}
