/*
 * Observer that forwards each signal to a user callback and is itself the Disposable handed to
 * that callback; the atomic reference holds the upstream, and the DISPOSED marker ends delivery. A
 * failing onNext or onSubscribe callback disposes the upstream and is turned into onError, while
 * failures in the terminal callbacks go to RxJavaPlugins.onError.
 */
package app.reactive;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;

public final class CallbackObserver<T> extends AtomicReference<Disposable> implements Observer<T>, Disposable
{
	public final Consumer<? super T> onNextCallback;
 	public final Consumer<? super Throwable> onErrorCallback;
 	public final Action onCompleteCallback;
 	public final Consumer<? super Disposable> onSubscribeCallback;

	public CallbackObserver(Consumer<? super T> onNext, Consumer<? super Throwable> onError, Action onComplete, Consumer<? super Disposable> onSubscribe)
	{
		this.onNextCallback = onNext;
		this.onErrorCallback = onError;
		this.onCompleteCallback = onComplete;
		this.onSubscribeCallback = onSubscribe;
	}

	@Override
	public void onNext(T value)
	{
		if (!isDisposed())
		{
			try
			{
				onNextCallback.accept(value);
			}
			catch (Throwable t)
			{
				Exceptions.throwIfFatal(t);
				get().dispose();
				onError(t);
			}
		}
	}

	@Override
	public void onComplete()
	{
		if (!isDisposed())
		{
			// Marking disposed before the callback makes any later onNext, onError or onComplete a
			// no-op.
			lazySet(DisposableHelper.DISPOSED);
			try
			{
				onCompleteCallback.run();
			}
			catch (Throwable t)
			{
				Exceptions.throwIfFatal(t);
				RxJavaPlugins.onError(t);
			}
		}
	}
	@Override
	public void onSubscribe(Disposable upstream)
	{
		// setOnce accepts only the first upstream; the helper disposes a second one instead.
		if (DisposableHelper.setOnce(this, upstream))
		{
			try
			{
				onSubscribeCallback.accept(this);
			}
			catch (Throwable t)
			{
				Exceptions.throwIfFatal(t);
				upstream.dispose();
				onError(t);
			}
		}
	}

	@Override
	public void onError(Throwable t)
	{
		if (!isDisposed())
		{
			lazySet(DisposableHelper.DISPOSED);
			try
			{
				onErrorCallback.accept(t);
			}
			catch (Throwable e)
			{
				Exceptions.throwIfFatal(e);
				// The original error and the callback's failure are reported together.
				RxJavaPlugins.onError(new CompositeException(t, e));
			}
		}
	}

	@Override
	public boolean isDisposed()
	{
		return get() == DisposableHelper.DISPOSED;
	}

	@Override
	public void dispose()
	{
		DisposableHelper.dispose(this);
	}
}
