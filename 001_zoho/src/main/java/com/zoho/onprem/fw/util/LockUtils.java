package com.zoho.onprem.fw.util;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Supplier;

/**
 * Runs an action while holding the read or the write lock of a ReadWriteLock, and releases the
 * lock however the action ends. The Silently variants take actions without checked exceptions; an
 * unchecked one still reaches the caller.
 */
public final class LockUtils {

    public static <T> T putReadLockAndExecute(ReadWriteLock lock, ThrowableSupplier<T> action) throws Exception {
        return executeLocked(lock.readLock(), action);
    }

    public static <T> T putWriteLockAndExecute(ReadWriteLock lock, ThrowableSupplier<T> action) throws Exception {
        return executeLocked(lock.writeLock(), action);
    }

    public static void putWriteLockAndExecute(ReadWriteLock lock, ThrowableBlockExecutor action) throws Exception {
        executeLocked(lock.writeLock(), () -> {
            action.execute();
            return null;
        });
    }

    public static <T> T putReadLockAndExecuteSilently(ReadWriteLock lock, Supplier<T> action) {
        return executeLockedSilently(lock.readLock(), action);
    }

    public static <T> T putWriteLockAndExecuteSilently(ReadWriteLock lock, Supplier<T> action) {
        return executeLockedSilently(lock.writeLock(), action);
    }

    public static void putWriteLockAndExecuteSilently(ReadWriteLock lock, Runnable action) {
        executeLockedSilently(lock.writeLock(), () -> {
            action.run();
            return null;
        });
    }

    /**
     * Waits up to the timeout for the read lock. With it, runs action; without it, runs onTimeout
     * (holding no lock) and returns what that gives.
     */
    public static <T> T tryReadLock(ReadWriteLock lock, ThrowableSupplier<T> action, ThrowableSupplier<T> onTimeout,
                                    int timeout, TimeUnit unit) throws Exception {
        Lock readLock = lock.readLock();
        if (!readLock.tryLock(timeout, unit)) {
            return onTimeout.get();
        }
        try {
            return action.get();
        } finally {
            readLock.unlock();
        }
    }

    private static <T> T executeLocked(Lock lock, ThrowableSupplier<T> action) throws Exception {
        lock.lock();
        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }

    private static <T> T executeLockedSilently(Lock lock, Supplier<T> action) {
        lock.lock();
        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }

    private LockUtils() {
    }
}
