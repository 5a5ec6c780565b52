/*
 * A supplier that may throw checked exceptions, plus a memoizing wrapper. The wrapper calls its
 * delegate at most once and replays that outcome, whether a value or a thrown exception, on every
 * later get.
 */
package com.zoho.onprem.fw.functions;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;

@FunctionalInterface
public interface ThrowableSupplier<T>
{

	T get() throws Exception;

	default boolean isMemoized()
	{
		return Boolean.FALSE;
	}

	static <T> ThrowableSupplier<T> memoize(@NonNull ThrowableSupplier<T> pObjDelegate)
	{
		Objects.requireNonNull(pObjDelegate, "delegate is marked non-null but is null");

		final Object lLock = new Object();

		final AtomicBoolean lblnInit = new AtomicBoolean(Boolean.FALSE);
		final AtomicReference<T> lRefVal = new AtomicReference<>();
		final AtomicReference<Throwable> lRefException = new AtomicReference<>();

		return new ThrowableSupplier<T>()
		{
			@Override
			public T get() throws Exception
			{
				// This is double-checked locking: the flag is read without the lock on the fast
				// path, then read again inside the lock, so only one thread runs the delegate.
				if (!lblnInit.get())
				{

					synchronized (lLock)
					{

						if (!lblnInit.get())
						{

							try
							{
								final T value = pObjDelegate.get();
								lRefVal.set(value);

							}
							catch (Throwable e)
							{
								lRefException.set(e);
							}
							finally
							{
								// The flag is set in finally, so a failing delegate also counts as
								// done, and its throwable is rethrown on each later call instead
								// of the delegate being retried.
								lblnInit.set(true);
							}
						}
					}
				}

				if (lRefException.get() != null)
				{
					final Throwable lThrowable = lRefException.get();
					if (lThrowable instanceof Error)
					{
						throw (Error) lThrowable;
					}
					throw (Exception) lThrowable;
				}

				return lRefVal.get();
			}

			@Override
			public boolean isMemoized()
			{
				return true;
			}
		};
	}
}
