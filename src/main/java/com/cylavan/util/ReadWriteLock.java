package com.cylavan.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Methods for using ReadWriteLock.
 *
 * API users should not access this class directly.
 */
public class ReadWriteLock
{
    /**
     * Created with the default non-fair ordering. Both locks are reentrant for the thread holding
     * them.
     */
    private ReentrantReadWriteLock m_lock;

    /**
     * Creates a new instance of ReadWriteLock.
     */
    public ReadWriteLock()
    {
        m_lock = new ReentrantReadWriteLock();
    }

    /**
     * Attemps to acquire a read lock within the specified timeout period.
     *
     * @param timeOut time (in seconds) to wait for the lock before timing out
     * @return true if lock was acquired, false if lock was not acquired.
     */
    public boolean acquireReadLock(int timeOut)
    {
        try
        {
            // A timeout of zero or less does not wait. An interrupt becomes a runtime exception,
            // and the thread's interrupted status is not restored.
            return  m_lock.readLock().tryLock(timeOut, TimeUnit.SECONDS);
        }
        catch(InterruptedException ie)
        {
            throw new Assert.CommandExceptionEx().nwSDKRE(null, ie.getMessage());
        }
    }

    /**
     * Attemps to acquire a read lock with no timeout.
     */
    public void acquireReadLock()
    {
        m_lock.readLock().lock();
    }

    /**
     * Releases the read lock.
     */
    public void releaseReadLock()
    {
        // Releasing a lock this thread does not hold throws IllegalMonitorStateException.
        m_lock.readLock().unlock();
    }

    /**
     * Attemps to acquire a write lock within the specified timeout period.
     *
     * @param timeOut time (in seconds) to wait for the lock before timing out
     * @return true if lock was acquired, false if lock was not acquired.
     */
    public boolean acquireWriteLock(int timeOut)
    {
        try
        {
            // A thread holding only the read lock cannot upgrade, so this waits for the full
            // timeout and fails.
            return  m_lock.writeLock().tryLock(timeOut, TimeUnit.SECONDS);
        }
        catch(InterruptedException ie)
        {
            throw new Assert.CommandExceptionEx().nwSDKRE(null, ie.getMessage());
        }
    }

    /**
     * Attemps to acquire a write lock with no timeout.
     */
    public void acquireWriteLock()
    {
        m_lock.writeLock().lock();
    }

    /**
     * Releases the write lock.
     */
    public void releaseWriteLock()
    {
        m_lock.writeLock().unlock();
    }
}
