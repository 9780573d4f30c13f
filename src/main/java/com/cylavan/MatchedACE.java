package com.cylavan;

/**
 * One step of an access test's explanation: the entry of the effective ACL that decided some of the
 * requested rights. The index is the entry's position in that ACL, or -1 for an entry that stands for
 * a missing ACE or a missing ACL.
 */
public final class MatchedACE
{
  private final int m_index;
  private final int m_permissions;
  private final EffectiveACE m_ace;

  MatchedACE(int index, int permissions, EffectiveACE ace)
  {
    m_index = index;
    m_permissions = permissions;
    m_ace = ace;
  }

  public int getIndex()
  {
    return m_index;
  }

  /**
   * The rights this entry decided, named for the entry's object.
   */
  public PermissionCollection getPermissions()
  {
    PermissionCollection perms = PermissionCollection.getPermissions(m_permissions, m_ace.m_context);
    perms.setReadOnly(true);
    return perms;
  }

  public EffectiveACE getACE()
  {
    return m_ace;
  }
}
