package com.cylavan;

/**
 * LockableObject
 */

public interface LockableObject extends Lockable
{
    /**
     * The lock that applies to this object.
     * 
     * @return The lock type that applies to this object.
     */
    public ViewMember.LockType getMyLockType();

    /**
     * Returns the user who holds the lock, or null if unlocked.
     * 
     * @return The user who holds the lock, or null if unlocked.
     */
    public User getLocker();
};
