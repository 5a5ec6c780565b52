package com.zoho.onprem.fw.lock;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Several callers may hold the read side at once, while the write side is exclusive. Release with
 * the matching method (releaseRead for reads, releaseWrite for writes), each in finally.
 */
public interface SharedExclusiveLock {

    /**
     * Acquires Exclusive Lock
     * @throws Exception
     */
    public void acquireWrite() throws Exception;

    /**
     * Acquires Exclusive Lock
     * with timeout period
     * @param pTimeout
     * @param pTimeUnit
     * @throws Exception
     */
    public void acquireWrite(@Nonnull int pTimeout, @Nonnull TimeUnit pTimeUnit) throws Exception;

    /**
     * Releases the Lock Acquired for writing
     * @throws Exception
     */
    public void releaseWrite() throws Exception;

    /**
     * Acquires for Reading
     * @throws Exception
     */
    public void acquireRead() throws Exception;

    /**
     * Acquires for Reading
     * with timeout
     * @param timeout
     * @param pTimeUnit
     * @throws Exception
     */
    public void acquireRead(@Nonnull int timeout, @Nonnull TimeUnit pTimeUnit) throws Exception;

    /**
     * Releases the Acquired Lock
     * @throws Exception
     */
    public void releaseRead() throws Exception;

}
