/*
 * Lets the first caller for a key compute a response while later callers with the same key block
 * until it finishes and then reuse it. The first caller, chosen under the object monitor, holds
 * the write lock of a read-write lock while the ResponseProvider computes the response. Later
 * callers call LockUtils.tryReadLock, whose lock they can get only after that write lock is
 * released. They pass it a fallback that throws the configured timeout exception, with waitTimeout
 * in seconds. The stored response and stored exception are shared state: followers rethrow the
 * exception or receive their own clone of the response.
 */
package com.zoho.onprem.fw.duplicatereq;

import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;
import com.zoho.onprem.fw.util.LockUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
class DuplicateRequestHandlerImpl<Req, Res> implements DuplicateRequestHandler<Req, Res> {

    private static final Logger LOGGER = Logger.getLogger(DuplicateRequestHandlerImpl.class.getName());
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final ResponseProvider<Req, Res> responseProvider;
    private final String key;
    private final Req initialReq;
    private final int waitTimeout;
    private final boolean canPrintLog;
    private final Exception waitTimeoutException;

    /**
     * Set once by the first request and never reset, so each handler serves a single batch of
     * requests; it is checked outside the monitor as a fast path and rechecked inside it.
     */
    private boolean isLockAcquired = false;
    /**
     * The exception and the response are written by the first request before it releases the write
     * lock, and followers read them only while holding the read lock.
     */
    private Exception exception;
    private Res response;

    @Override
    public Res handleIfDuplicateAndGet(@Nonnull Req currentReq, @Nonnull String key) throws Exception {
        // A different key raises DUPLICATE_REQUEST_KEY_MISMATCH instead of starting a new
        // computation.
        if (this.key.equals(key)) {
            return putLockAndGetResp(currentReq);
        }

        throw CommonErrorCodes.DUPLICATE_REQUEST_KEY_MISMATCH.getError("The given key does not match the existing key");
    }

    private Res putLockAndGetResp(Req currentReq) throws Exception {

        // The first request takes the write lock and computes the response; later ones wait on the read lock.
        if (!this.isLockAcquired) {
            boolean isFirstReq = false;
            // Only one thread can flip the flag here. The write lock is taken before the flag is
            // set, so a follower that sees the flag finds the lock already held rather than
            // slipping in a read first.
            synchronized (this) {
                if (!this.isLockAcquired) {
                    this.lock.writeLock().lock();
                    isFirstReq = true;
                    this.isLockAcquired = true;
                }
            }

            if (isFirstReq) {
                return this.getResponse(currentReq);
            }
        }
        // Followers wait here, including threads that passed the first check but lost the race
        // inside the monitor.
        return this.waitAndGetResponse(currentReq);
    }

    private Res getResponse(Req currentReq) throws Exception {
        try {
            printLog("Lock acquired. Allowing the first request to process. key :: {0}", this.key);

            this.response = this.responseProvider.getResponse(currentReq);
            // The caller receives a clone, and the original stays stored so each follower can
            // clone it in turn.
            return this.responseProvider.cloneResponse(currentReq, this.response);
        } catch (Exception e) {
            // Stored so followers rethrow the same failure instead of cloning a null response.
            this.exception = e;
            throw e;
        } finally {
            printLog("First request completed. Releasing the lock. key :: {0}", this.key);
            // Unlocking in finally wakes the followers on failure as well as on success.
            this.lock.writeLock().unlock();
        }
    }

    private Res waitAndGetResponse(Req currentReq) throws Exception {
        printLog("Duplicate request received. Putting request on hold, waiting for the first request to complete. key :: {0}", this.key);

        return LockUtils.tryReadLock(this.lock,
                () -> {
                    if (this.exception != null) {
                        throw this.exception;
                    }

                    printLog("Lock released. Duplicate request sending response. key :: {0}", this.key);
                    // Copies attributes from the initial request onto this follower's request
                    // before cloning the shared response for it.
                    this.responseProvider.cloneAttributes(this.initialReq, currentReq);
                    return this.responseProvider.cloneResponse(currentReq, this.response);
                }, () -> {
                    throw this.waitTimeoutException;
                }, this.waitTimeout, TimeUnit.SECONDS);
    }

    /**
     * Logs at INFO with {0}-style placeholders, and only when canPrintLog is true.
     */
    private void printLog(String message, Object... args) {
        if (this.canPrintLog) {
            LOGGER.log(Level.INFO, message, args);
        }
    }

    private DuplicateRequestHandlerImpl(ResponseProvider<Req, Res> responseProvider, String key, Req initialReq, int waitTimeout,
                                        boolean canPrintLog, Exception waitTimeoutException) {
        this.responseProvider = responseProvider;
        this.key = key;
        this.initialReq = initialReq;
        this.waitTimeout = waitTimeout;
        this.canPrintLog = canPrintLog;
        this.waitTimeoutException = waitTimeoutException;
    }

    /**
     * The private constructor is reached only through this method, which the interface's
     * createInstance delegates to.
     */
    static <Req, Res> DuplicateRequestHandlerImpl<Req, Res> create(ResponseProvider<Req, Res> responseProvider, String key, Req initialReq,
                                                                   int waitTimeout, boolean canPrintLog, Exception waitTimeoutException) {
        return new DuplicateRequestHandlerImpl<>(responseProvider, key, initialReq, waitTimeout, canPrintLog, waitTimeoutException);
    }
}
