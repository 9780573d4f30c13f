package com.cylavan;

/**
 * Interface defines common behavior for anything locked (or unlocked).
 */
public interface Lockable
{
    void lockExclusive();

    /**
     * This form lets the caller choose includeOthers; the no-argument form leaves it to the
     * implementation.
     */
    void lockExclusive(boolean includeOthers);

    void lockNonExclusive();

    void unlock();
};
