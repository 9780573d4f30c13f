/*
 * A typed collection of Permission objects that can report the bitwise OR of its members' IDs as
 * one int mask, and can build a collection back from such a mask. The mask is computed lazily by
 * getPermissions() and cached in m_permissions. Both add and removeElementAt reset the cache to
 * the Integer.MIN_VALUE marker before changing the contents, so the next read recomputes it. The
 * static getPermissions(int, Object) checks the mask against Permission constants in a fixed
 * order. For each constant whose bits are all set, it adds one Permission and clears those bits,
 * and where bits are shared it picks the Permission by the runtime type of the permitted object.
 */
package com.cylavan;

public final class PermissionCollection
  extends CylaVanCollection
{
  /**
   * Cached OR of all member IDs, or Integer.MIN_VALUE when it must be recomputed. A real mask
   * equal to Integer.MIN_VALUE cannot be told apart from the marker, so such a mask is recomputed
   * on every read.
   */
  private int m_permissions = Integer.MIN_VALUE;
  /**
   * Element class handed to the superclass, shared by every instance and filled in by the first
   * no-argument construction.
   */
  static Class permissionClass;

  public PermissionCollection()
  {
    // The Permission class is looked up through classForName only while the static field is still
    // null; later constructions reuse the stored Class.
    super(
      permissionClass == null ? (permissionClass = classForName("com.cylavan.Permission")) : permissionClass );
  }

  public PermissionCollection(PermissionCollection permissions)
  {
    // Chaining to this() first gives the superclass its element class before any element is added.
    this();
    addAll(permissions);
  }

  public PermissionCollection(Permission permission)
  {
    this();
    // The single permission goes through this class's add override, so the cached mask is reset
    // before it is stored.
    add(permission, false);
  }

  public PermissionCollection(Permission[] permissions)
  {
    this();
    addAll(permissions);
  }

  public boolean contains(Object obj)
  {
    if (obj instanceof Permission)
    {
      // Works on an array snapshot of the current contents rather than on the collection itself.
      Permission[] permissions = (Permission[]) toArray(new Permission[0]);
      for (int i = 0; i < permissions.length; i++)
      {
        // Matches by ID, not identity, so a Permission built from a raw bit, as the static
        // getPermissions does for a null permitted object, counts as present when a named constant
        // with the same ID is held. A held ALL_PERMISSIONS makes every Permission argument count
        // as contained.
        if (permissions[i].getID() == ((Permission) obj).getID())
          return true;
        else if (permissions[i].equals(Permission.ALL_PERMISSIONS))
          return true;
      }
    }

    // Non-Permission arguments, and Permission arguments that matched nothing in the loop, are
    // decided by the superclass.
    return super.contains(obj);
  }

  int getPermissions()
  {
    // Integer.MIN_VALUE marks the cached bit mask as stale
    if (m_permissions == Integer.MIN_VALUE)
    {
      // Example: members with IDs 0x1 and 0x4 give 0x1 | 0x4 = 0x5.
      int permissions = 0;
      Object[] temp = toArray();

      for (int i = 0; i < temp.length; i++)
      {
        // Casts each element to Permission, so any element of another type would raise
        // ClassCastException here.
        Permission permission = (Permission) temp[i];
        permissions |= permission.getID();
      }
      
      // Stored so that repeated calls skip the loop until add or removeElementAt resets the
      // marker.
      m_permissions = permissions;
    }

    return m_permissions;
  }

  protected boolean add(Object obj, boolean flag)
  {
    // The cache is reset before delegating, even if the superclass then refuses the element; the
    // only cost is one extra recomputation.
    m_permissions = Integer.MIN_VALUE;
    return super.add(obj, flag);
  }

  protected Object removeElementAt(int where)
  {
    m_permissions = Integer.MIN_VALUE;
    return super.removeElementAt(where);
  }

  // Several bits are shared; which Permission they stand for depends on the kind of permitted object.
  static PermissionCollection getPermissions(int permissions, Object permittedObject)
  {
    // Every test below requires all bits of the constant's ID to be present and then clears them.
    // The order of the tests therefore decides which constant claims overlapping bits: a constant
    // tested later never sees bits that an earlier test has already cleared.
    PermissionCollection permissionsList = new PermissionCollection();

    // ALL_PERMISSIONS is tested first, so its bits are consumed before any narrower constant that
    // shares them can also be added.
    if ((permissions & Permission.ALL_PERMISSIONS.getID()) == Permission.ALL_PERMISSIONS.getID())
    {
      permissionsList.add(Permission.ALL_PERMISSIONS, false);
      // Because every bit of the ID is set at this point, permissions ^ id is permissions with
      // those bits cleared, and ANDing that with permissions gives the same result. Example:
      // 0b1101 with id 0b0100 gives 0b1001 & 0b1101 = 0b1001.
      permissions &= permissions ^ Permission.ALL_PERMISSIONS.getID();
    }

    if ((permissions & Permission.SERVER_VIEW_COMMAND_STATS.getID()) == Permission.SERVER_VIEW_COMMAND_STATS.getID())
    {
      permissionsList.add(Permission.SERVER_VIEW_COMMAND_STATS, false);
      permissions &= permissions ^ Permission.SERVER_VIEW_COMMAND_STATS.getID();
    }

    if ((permissions & Permission.SERVER_ADD_COLLABORATION_USER.getID()) == Permission.SERVER_ADD_COLLABORATION_USER.getID())
    {
      permissionsList.add(Permission.SERVER_ADD_COLLABORATION_USER, false);
      permissions &= permissions ^ Permission.SERVER_ADD_COLLABORATION_USER.getID();
    }

    if ((permissions & Permission.SERVER_VIEW_SECURITY_LOG.getID()) == Permission.SERVER_VIEW_SECURITY_LOG.getID())
    {
      // With no permitted object, the kind cannot be chosen, so a fresh Permission is built from
      // the raw ID instead of one of the named constants. A Server gets the server meaning, and
      // any other object gets the alternative constant that shares the bit.
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_VIEW_SECURITY_LOG.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_VIEW_SECURITY_LOG, false);
      else
        permissionsList.add(Permission.VIEW_OVERRIDE_DEFAULT_TYPES, false);
  
      permissions &= permissions ^ Permission.SERVER_VIEW_SECURITY_LOG.getID();
    }
  
    if ((permissions & Permission.SERVER_ADMIN_USER_ACCOUNTS.getID()) == Permission.SERVER_ADMIN_USER_ACCOUNTS.getID())
    {
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_ADMIN_USER_ACCOUNTS.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_ADMIN_USER_ACCOUNTS, false);
      else
        permissionsList.add(Permission.ITEM_DETACH_FROM_REVISION_LABEL, false);
  
      permissions &= permissions ^ Permission.SERVER_ADMIN_USER_ACCOUNTS.getID();
    }
  
    if ((permissions & Permission.SERVER_ADMIN_REMOTELY.getID()) == Permission.SERVER_ADMIN_REMOTELY.getID())
    {
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_ADMIN_REMOTELY.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_ADMIN_REMOTELY, false);
      else
        permissionsList.add(Permission.ITEM_ADD_TO_REVISION_LABEL, false);
  
      permissions &= permissions ^ Permission.SERVER_ADMIN_REMOTELY.getID();
    }
  
    if ((permissions & Permission.SERVER_MODIFY_SYSTEM_POLICY.getID()) == Permission.SERVER_MODIFY_SYSTEM_POLICY.getID())
    {
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_MODIFY_SYSTEM_POLICY.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_MODIFY_SYSTEM_POLICY, false);
      else
        permissionsList.add(Permission.VIEW_MODIFY_PROMOTION_STATUS, false);
  
      permissions &= permissions ^ Permission.SERVER_MODIFY_SYSTEM_POLICY.getID();
    }
  
    if ((permissions & Permission.SERVER_VIEW_SYSTEM_POLICY.getID()) == Permission.SERVER_VIEW_SYSTEM_POLICY.getID())
    {
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_VIEW_SYSTEM_POLICY.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_VIEW_SYSTEM_POLICY, false);
      else
        permissionsList.add(Permission.VIEW_DEFINE_PROMOTION_MODEL, false);
  
      permissions &= permissions ^ Permission.SERVER_VIEW_SYSTEM_POLICY.getID();
    }
  
    if ((permissions & Permission.SERVER_MODIFY_CONFIGURATION.getID()) == Permission.SERVER_MODIFY_CONFIGURATION.getID())
    {
      // This bit has a single meaning, so the same constant is added whatever the permitted object
      // is, including null.
      permissionsList.add(Permission.SERVER_MODIFY_CONFIGURATION, false);
      permissions &= permissions ^ Permission.SERVER_MODIFY_CONFIGURATION.getID();
    }
  
    if ((permissions & Permission.SERVER_VIEW_CONFIGURATION.getID()) == Permission.SERVER_VIEW_CONFIGURATION.getID())
    {
      // A three-way choice: Server and View objects each get their own constant, and every other
      // non-null object gets the component query permission.
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_VIEW_CONFIGURATION.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_VIEW_CONFIGURATION, false);
      else if (permittedObject instanceof View)
        permissionsList.add(Permission.VIEW_DELETE_VIEW_LABEL, false);
      else
        permissionsList.add(Permission.COMPONENT_CREATE_QUERIES, false);
  
      permissions &= permissions ^ Permission.SERVER_VIEW_CONFIGURATION.getID();
    }
  
    if ((permissions & Permission.COMPONENT_CREATE_FILTERS.getID()) == Permission.COMPONENT_CREATE_FILTERS.getID())
    {
      permissionsList.add(Permission.COMPONENT_CREATE_FILTERS, false);
      permissions &= permissions ^ Permission.COMPONENT_CREATE_FILTERS.getID();
    }
  
    if ((permissions & Permission.SERVER_VIEW_DIAGNOSTICS.getID()) == Permission.SERVER_VIEW_DIAGNOSTICS.getID())
    {
      // The View branch is checked only after Server, so an object that were both would get the
      // server constant.
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_VIEW_DIAGNOSTICS.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_VIEW_DIAGNOSTICS, false);
      else if (permittedObject instanceof View)
        permissionsList.add(Permission.VIEW_EDIT_VIEW_LABEL, false);
      else
        permissionsList.add(Permission.FILE_CHECKOUT, false);
  
      permissions &= permissions ^ Permission.SERVER_VIEW_DIAGNOSTICS.getID();
    }
  
    if ((permissions & Permission.SERVER_VIEW_LOG.getID()) == Permission.SERVER_VIEW_LOG.getID())
    {
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_VIEW_LOG.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_VIEW_LOG, false);
      else if (permittedObject instanceof View)
        permissionsList.add(Permission.VIEW_CREATE_VIEW_LABEL, false);
      else
        permissionsList.add(Permission.FILE_CHECKIN, false);
  
      permissions &= permissions ^ Permission.SERVER_VIEW_LOG.getID();
    }
  
    if ((permissions & Permission.SERVER_REPLICATION_RIGHTS.getID()) == Permission.SERVER_REPLICATION_RIGHTS.getID())
    {
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_REPLICATION_RIGHTS.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_REPLICATION_RIGHTS, false);
      else
        permissionsList.add(Permission.ITEM_DELETE_LINKS, false);
  
      permissions &= permissions ^ Permission.SERVER_REPLICATION_RIGHTS.getID();
    }
  
    if ((permissions & Permission.VIEW_DELETE_REVISION_LABEL.getID()) == Permission.VIEW_DELETE_REVISION_LABEL.getID())
    {
      // Only View gets the view constant here; any other non-null object, a Server included, gets
      // ITEM_MODIFY_LINKS.
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.VIEW_DELETE_REVISION_LABEL.getID()), false);
      else if (permittedObject instanceof View)
        permissionsList.add(Permission.VIEW_DELETE_REVISION_LABEL, false);
      else
        permissionsList.add(Permission.ITEM_MODIFY_LINKS, false);
  
      permissions &= permissions ^ Permission.VIEW_DELETE_REVISION_LABEL.getID();
    }
  
    if ((permissions & Permission.SERVER_ADMINISTER_COMPONENT_RIGHTS.getID()) == Permission.SERVER_ADMINISTER_COMPONENT_RIGHTS.getID())
    {
      // The most branched bit: server, view and promotion-state objects each have their own
      // constant, and every remaining non-null type gets ITEM_CREATE_LINKS.
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_ADMINISTER_COMPONENT_RIGHTS.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_ADMINISTER_COMPONENT_RIGHTS, false);
      else if (permittedObject instanceof View)
        permissionsList.add(Permission.VIEW_EDIT_REVISION_LABEL, false);
      else if (permittedObject instanceof PromotionState)
        permissionsList.add(Permission.PROMOTION_STATE_MODIFY_STATUS, false);
      else
        permissionsList.add(Permission.ITEM_CREATE_LINKS, false);
  
      permissions &= permissions ^ Permission.SERVER_ADMINISTER_COMPONENT_RIGHTS.getID();
    }
  
    if ((permissions & Permission.SERVER_CREATE_PROJECT.getID()) == Permission.SERVER_CREATE_PROJECT.getID())
    {
      // Example: with a View, this bit yields VIEW_CREATE_REVISION_LABEL; with an object that is
      // neither Server nor View, it yields ITEM_DETACH_FROM_VIEW_LABEL.
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_CREATE_PROJECT.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_CREATE_PROJECT, false);
      else if (permittedObject instanceof View)
        permissionsList.add(Permission.VIEW_CREATE_REVISION_LABEL, false);
      else
        permissionsList.add(Permission.ITEM_DETACH_FROM_VIEW_LABEL, false);
  
      permissions &= permissions ^ Permission.SERVER_CREATE_PROJECT.getID();
    }
  
    if ((permissions & Permission.ITEM_MOVE.getID()) == Permission.ITEM_MOVE.getID())
    {
      // From here the remaining tests add a fixed constant with no check on the permitted object.
      permissionsList.add(Permission.ITEM_MOVE, false);
      permissions &= permissions ^ Permission.ITEM_MOVE.getID();
    }
  
    if ((permissions & Permission.ITEM_ADD_TO_VIEW_LABEL.getID()) == Permission.ITEM_ADD_TO_VIEW_LABEL.getID())
    {
      permissionsList.add(Permission.ITEM_ADD_TO_VIEW_LABEL, false);
      permissions &= permissions ^ Permission.ITEM_ADD_TO_VIEW_LABEL.getID();
    }
  
    if ((permissions & Permission.ITEM_SEE_LINKS.getID()) == Permission.ITEM_SEE_LINKS.getID())
    {
      permissionsList.add(Permission.ITEM_SEE_LINKS, false);
      permissions &= permissions ^ Permission.ITEM_SEE_LINKS.getID();
    }
  
    if ((permissions & Permission.SERVER_MODIFY_SCHEMA.getID()) == Permission.SERVER_MODIFY_SCHEMA.getID())
    {
      // Server gets the schema constant, while every other non-null object reads the same bit as
      // ITEM_SEE_HISTORY.
      if (permittedObject == null)
        permissionsList.add(new Permission(Permission.SERVER_MODIFY_SCHEMA.getID()), false);
      else if (permittedObject instanceof Server)
        permissionsList.add(Permission.SERVER_MODIFY_SCHEMA, false);
      else
        permissionsList.add(Permission.ITEM_SEE_HISTORY, false);
  
      permissions &= permissions ^ Permission.SERVER_MODIFY_SCHEMA.getID();
    }
  
    if ((permissions & Permission.ITEM_PERFORM_MAINTENANCE.getID()) == Permission.ITEM_PERFORM_MAINTENANCE.getID())
    {
      permissionsList.add(Permission.ITEM_PERFORM_MAINTENANCE, false);
      permissions &= permissions ^ Permission.ITEM_PERFORM_MAINTENANCE.getID();
    }
  
    if ((permissions & Permission.ITEM_MODIFY_BEHAVIOR.getID()) == Permission.ITEM_MODIFY_BEHAVIOR.getID())
    {
      permissionsList.add(Permission.ITEM_MODIFY_BEHAVIOR, false);
      permissions &= permissions ^ Permission.ITEM_MODIFY_BEHAVIOR.getID();
    }
  
    if ((permissions & Permission.ITEM_SHARE.getID()) == Permission.ITEM_SHARE.getID())
    {
      permissionsList.add(Permission.ITEM_SHARE, false);
      permissions &= permissions ^ Permission.ITEM_SHARE.getID();
    }
  
    if ((permissions & Permission.GENERIC_CREATE_NEW_OBJECT.getID()) == Permission.GENERIC_CREATE_NEW_OBJECT.getID())
    {
      permissionsList.add(Permission.GENERIC_CREATE_NEW_OBJECT, false);
      permissions &= permissions ^ Permission.GENERIC_CREATE_NEW_OBJECT.getID();
    }
  
    if ((permissions & Permission.GENERIC_PURGE_OBJECT.getID()) == Permission.GENERIC_PURGE_OBJECT.getID())
    {
      permissionsList.add(Permission.GENERIC_PURGE_OBJECT, false);
      permissions &= permissions ^ Permission.GENERIC_PURGE_OBJECT.getID();
    }
  
    if ((permissions & Permission.GENERIC_DELETE_OBJECT.getID()) == Permission.GENERIC_DELETE_OBJECT.getID())
    {
      permissionsList.add(Permission.GENERIC_DELETE_OBJECT, false);
      permissions &= permissions ^ Permission.GENERIC_DELETE_OBJECT.getID();
    }
  
    if ((permissions & Permission.GENERIC_MODIFY_OBJECT.getID()) == Permission.GENERIC_MODIFY_OBJECT.getID())
    {
      permissionsList.add(Permission.GENERIC_MODIFY_OBJECT, false);
      permissions &= permissions ^ Permission.GENERIC_MODIFY_OBJECT.getID();
    }
  
    // Generic object permissions are tested after the type-specific ones, so a generic flag whose
    // bits were already consumed above is not added again.
    if ((permissions & Permission.GENERIC_SEE_OBJECT.getID()) == Permission.GENERIC_SEE_OBJECT.getID())
    {
      permissionsList.add(Permission.GENERIC_SEE_OBJECT, false);
      permissions &= permissions ^ Permission.GENERIC_SEE_OBJECT.getID();
    }
  
    if ((permissions & Permission.ITEM_BREAK_EXCLUSIVE_LOCK.getID()) == Permission.ITEM_BREAK_EXCLUSIVE_LOCK.getID())
    {
      permissionsList.add(Permission.ITEM_BREAK_EXCLUSIVE_LOCK, false);
      permissions &= permissions ^ Permission.ITEM_BREAK_EXCLUSIVE_LOCK.getID();
    }
  
    if ((permissions & Permission.ITEM_LOCK_EXCLUSIVELY.getID()) == Permission.ITEM_LOCK_EXCLUSIVELY.getID())
    {
      permissionsList.add(Permission.ITEM_LOCK_EXCLUSIVELY, false);
      permissions &= permissions ^ Permission.ITEM_LOCK_EXCLUSIVELY.getID();
    }
  
    if ((permissions & Permission.GENERIC_CHANGE_ACCESS_RIGHTS.getID()) == Permission.GENERIC_CHANGE_ACCESS_RIGHTS.getID())
    {
      permissionsList.add(Permission.GENERIC_CHANGE_ACCESS_RIGHTS, false);
      permissions &= permissions ^ Permission.GENERIC_CHANGE_ACCESS_RIGHTS.getID();
    }
  
    // The last test, so it matches only bits that no earlier constant has already claimed.
    if ((permissions & Permission.GENERIC_AQUIRE_OWNERSHIP.getID()) == Permission.GENERIC_AQUIRE_OWNERSHIP.getID())
    {
      permissionsList.add(Permission.GENERIC_AQUIRE_OWNERSHIP, false);
      permissions &= permissions ^ Permission.GENERIC_AQUIRE_OWNERSHIP.getID();
    }

    // Any bits still set in permissions match none of the tested constants and are not represented
    // in the returned collection; the returned mask is fresh, since every add reset it.
    return permissionsList;
  }
  
  /**
   * Wraps the checked ClassNotFoundException in NoClassDefFoundError, so the no-argument
   * constructor can call this inside its super(...) argument without declaring a checked
   * exception.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      // initCause returns Throwable, so the cast is needed to throw the error type; the original
      // exception stays reachable as the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
