/*
 * Base for an operator that sits between an upstream source and a downstream Observer and may fuse
 * with the upstream's queue. onSubscribe stores the upstream, keeps it as a queue when it supports
 * fusion, and, if isEnabled allows, subscribes downstream and then calls onStart. The done flag
 * admits one terminal event: a second onComplete is dropped and a second onError goes to
 * RxJavaPlugins. fail disposes the upstream and then routes the error downstream.
 */
package app.reactive;

import io.reactivex.Observer;
import io.reactivex.internal.fuseable.QueueDisposable;
import io.reactivex.internal.fuseable.QueueFuseable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

public abstract class FusedObserver <T, R> implements Observer<T>, QueueDisposable<R>
{
    public final Observer<? super R> downstream;

    public Disposable upstream;

    public QueueDisposable<T> queue;

    public boolean done;

    public int fusionMode;

    public FusedObserver(Observer<? super R> downstream)
    {
        this.downstream = downstream;
    }

    @Override
    public void onComplete()
    {
        if (this.done)
            return;

        this.done = true;
        this.downstream.onComplete();
    }

    @Override
    public final void onSubscribe(Disposable upstream)
    {
        // validate rejects a second upstream, leaving the first in place.
        if (DisposableHelper.validate(this.upstream, upstream))
        {
            this.upstream = upstream;

            // queue stays null for a non-fusable upstream; clear and isEmpty assume it was set,
            // and requestFusion then answers 0.
            if (upstream instanceof QueueDisposable)
                this.queue = (QueueDisposable<T>)upstream;

            // When disabled, downstream never receives onSubscribe and onStart is skipped.
            if (isEnabled())
            {
                this.downstream.onSubscribe(this);
                onStart();
            }
        }
    }

    public void clear()
    {
        this.queue.clear();
    }

    /**
     * Override this for handling additional startup logic if the {@link Observer} is enabled.
     */
    public void onStart()
    {
        // do nothing
    }

    /**
     * Override for changing the enabled logic.
     * @return <code>true</code> if the {@link Observer} is enabled and subscribes the downstream, <code>false</code> otherwise.
     */
    public boolean isEnabled()
    {
        return true;
    }

    public void onError(Throwable t)
    {
        if (done)
            RxJavaPlugins.onError(t);
        else
        {
            this.done = true;
            this.downstream.onError(t);
        }
    }

    @Override
    public final boolean offer(R value)
    {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public boolean isDisposed()
    {
        return this.upstream.isDisposed();
    }

    @Override
    public void dispose()
    {
        this.upstream.dispose();
    }

    @Override
    public boolean isEmpty()
    {
        return this.queue.isEmpty();
    }

    public final void fail(Throwable t)
    {
        Exceptions.throwIfFatal(t);
        this.upstream.dispose();
        onError(t);
    }

    public final int requestFusion(int mode)
    {
        QueueFuseable queue = this.queue;

        // 4 is the boundary flag; 0 means no fusion
        if (queue != null && (mode & 4) == 0)
        {
           // The granted mode is kept in fusionMode; for example, a request of 3 (sync or async)
           // granted as 1 stores 1, while a refusal of 0 leaves the earlier value.
           int result = queue.requestFusion(mode);
            if (result != 0)
                this.fusionMode = result;

            return result;
        }
        else
            return 0;
    }
}
