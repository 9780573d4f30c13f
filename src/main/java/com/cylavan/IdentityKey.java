/*
 * Wraps an object so hash-based collections compare it by reference and identityHashCode instead
 * of by its own equals.
 */
package com.cylavan;

final class IdentityKey
{
  public final Object m_obj;

  public IdentityKey(Object obj)
  {
    m_obj = obj;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj instanceof IdentityKey)
      return m_obj == ((IdentityKey)obj).m_obj;
    return false;
  }
  
  public int hashCode()
  { 
    return System.identityHashCode(m_obj);
  }
}
