package com.zoho.onprem.fw.lock;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Pair each acquire or acquireLock with a release, usually in finally, so an exception does not
 * leave the lock held.
 */
public interface ExclusiveLock {

    /**
     * Acquire Lock
     * @throws Exception
     */
    public void acquire() throws Exception;

    /**
     * Acquire Lock
     * for specified timeout period
     * @param pTimeout
     * @param pTimeUnit
     * @throws Exception
     */
    public void acquireLock(@Nonnull int pTimeout, @Nonnull TimeUnit pTimeUnit) throws Exception;

    /**
     * Release the acquired lock
     * @throws Exception
     */
    public  void release() throws Exception;

}
