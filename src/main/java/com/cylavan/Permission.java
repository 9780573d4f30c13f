/*
 * Defines the rights that ACEs grant or deny, each as a bit-flag ID paired with a Res key, as
 * public constants listed from the highest bit down to the lowest. Several constants share one ID,
 * so a bit alone does not name a right. A name is looked up only when first asked for and is then
 * kept; setName can replace it. Equality needs both ID and name, while the hash uses only the ID.
 */
package com.cylavan;

/**
 * A right that an ACE grants or denies, or that a group holds. The ID is a bit flag; several
 * permissions share a bit, and which one the bit stands for depends on the kind of permitted object
 * (see PermissionCollection.getPermissions). ALL_PERMISSIONS has every bit set.
 */
public final class Permission
{
  private final int m_id;
  /**
   * Res key of the name of a named constant; null for a permission built from a raw ID.
   */
  private final String m_key;
  /**
   * Not final: it is filled on the first getName call or by setName, and then returned as it
   * stands.
   */
  private String m_name;

  /**
   * As an int, 0xFFFFFFFF is -1, so getID returns -1 here, and ANDing a mask with it keeps every
   * bit of that mask.
   */
  public static final Permission ALL_PERMISSIONS = new Permission(0xFFFFFFFF, "PERM_ALL_PERMISSIONS");
  /**
   * 0x80000000 is the sign bit, so this ID is negative as an int (Integer.MIN_VALUE); compare IDs
   * by bits, not by ordering.
   */
  public static final Permission SERVER_VIEW_COMMAND_STATS = new Permission(0x80000000, "PERM_SERVER_VIEW_COMMAND_STATS");
  public static final Permission SERVER_ADD_COLLABORATION_USER = new Permission(0x40000000, "PERM_SERVER_ADD_COLLABORATION_USER");
  public static final Permission SERVER_VIEW_SECURITY_LOG = new Permission(0x20000000, "PERM_SERVER_VIEW_SECURITY_LOG");
  /**
   * Shares 0x20000000 with SERVER_VIEW_SECURITY_LOG above; the two differ only by name, so equals
   * tells them apart but hashCode does not.
   */
  public static final Permission VIEW_OVERRIDE_DEFAULT_TYPES = new Permission(0x20000000, "PERM_VIEW_OVERRIDE_DEFAULT_TYPES");
  public static final Permission SERVER_ADMIN_USER_ACCOUNTS = new Permission(0x10000000, "PERM_SERVER_ADMIN_USER_ACCOUNTS");
  public static final Permission ITEM_DETACH_FROM_REVISION_LABEL = new Permission(0x10000000, "PERM_ITEM_DETACH_FROM_REVISION_LABEL");
  public static final Permission SERVER_ADMIN_REMOTELY = new Permission(0x08000000, "PERM_SERVER_ADMIN_REMOTELY");
  public static final Permission ITEM_ADD_TO_REVISION_LABEL = new Permission(0x08000000, "PERM_ITEM_ADD_TO_REVISION_LABEL");
  public static final Permission SERVER_MODIFY_SYSTEM_POLICY = new Permission(0x04000000, "PERM_SERVER_MODIFY_SYSTEM_POLICY");
  public static final Permission VIEW_MODIFY_PROMOTION_STATUS = new Permission(0x04000000, "PERM_VIEW_MODIFY_PROMOTION_STATUS");
  public static final Permission SERVER_VIEW_SYSTEM_POLICY = new Permission(0x02000000, "PERM_SERVER_VIEW_SYSTEM_POLICY");
  public static final Permission VIEW_DEFINE_PROMOTION_MODEL = new Permission(0x02000000, "PERM_VIEW_DEFINE_PROMOTION_MODEL");
  public static final Permission SERVER_MODIFY_CONFIGURATION = new Permission(0x01000000, "PERM_SERVER_MODIFY_CONFIGURATION");
  public static final Permission SERVER_VIEW_CONFIGURATION = new Permission(0x00800000, "PERM_SERVER_VIEW_CONFIGURATION");
  public static final Permission VIEW_DELETE_VIEW_LABEL = new Permission(0x00800000, "PERM_VIEW_DELETE_VIEW_LABEL");
  /**
   * Third constant on 0x00800000, after SERVER_VIEW_CONFIGURATION and VIEW_DELETE_VIEW_LABEL.
   */
  public static final Permission COMPONENT_CREATE_QUERIES = new Permission(0x00800000, "PERM_COMPONENT_CREATE_QUERIES");
  public static final Permission COMPONENT_CREATE_FILTERS = new Permission(0x00400000, "PERM_COMPONENT_CREATE_FILTERS");
  public static final Permission SERVER_VIEW_DIAGNOSTICS = new Permission(0x00200000, "PERM_SERVER_VIEW_DIAGNOSTICS");
  public static final Permission VIEW_EDIT_VIEW_LABEL = new Permission(0x00200000, "PERM_VIEW_EDIT_VIEW_LABEL");
  public static final Permission FILE_CHECKOUT = new Permission(0x00200000, "PERM_FILE_CHECKOUT");
  public static final Permission SERVER_VIEW_LOG = new Permission(0x00100000, "PERM_SERVER_VIEW_LOG");
  public static final Permission VIEW_CREATE_VIEW_LABEL = new Permission(0x00100000, "PERM_VIEW_CREATE_VIEW_LABEL");
  public static final Permission FILE_CHECKIN = new Permission(0x00100000, "PERM_FILE_CHECKIN");
  public static final Permission SERVER_REPLICATION_RIGHTS = new Permission(0x00080000, "PERM_SERVER_REPLICATION_RIGHTS");
  public static final Permission ITEM_DELETE_LINKS = new Permission(0x00080000, "PERM_ITEM_DELETE_LINKS");
  public static final Permission VIEW_DELETE_REVISION_LABEL = new Permission(0x00040000, "PERM_VIEW_DELETE_REVISION_LABEL");
  public static final Permission ITEM_MODIFY_LINKS = new Permission(0x00040000, "PERM_ITEM_MODIFY_LINKS");
  public static final Permission SERVER_ADMINISTER_COMPONENT_RIGHTS = new Permission(0x00020000, "PERM_SERVER_ADMINISTER_COMPONENT_RIGHTS");
  public static final Permission VIEW_EDIT_REVISION_LABEL = new Permission(0x00020000, "PERM_VIEW_EDIT_REVISION_LABEL");
  public static final Permission PROMOTION_STATE_MODIFY_STATUS = new Permission(0x00020000, "PERM_PROMOTION_STATE_MODIFY_STATUS");
  public static final Permission ITEM_CREATE_LINKS = new Permission(0x00020000, "PERM_ITEM_CREATE_LINKS");
  public static final Permission SERVER_CREATE_PROJECT = new Permission(0x00010000, "PERM_SERVER_CREATE_PROJECT");
  public static final Permission VIEW_CREATE_REVISION_LABEL = new Permission(0x00010000, "PERM_VIEW_CREATE_REVISION_LABEL");
  public static final Permission ITEM_DETACH_FROM_VIEW_LABEL = new Permission(0x00010000, "PERM_ITEM_DETACH_FROM_VIEW_LABEL");
  /**
   * ITEM_MOVE and the constants below it up to ITEM_SEE_LINKS each hold a bit that no other
   * constant uses.
   */
  public static final Permission ITEM_MOVE = new Permission(0x00008000, "PERM_ITEM_MOVE");
  public static final Permission ITEM_ADD_TO_VIEW_LABEL = new Permission(0x00004000, "PERM_ITEM_ADD_TO_VIEW_LABEL");
  public static final Permission ITEM_SEE_LINKS = new Permission(0x00002000, "PERM_ITEM_SEE_LINKS");
  public static final Permission SERVER_MODIFY_SCHEMA = new Permission(0x00001000, "PERM_SERVER_MODIFY_SCHEMA");
  public static final Permission ITEM_SEE_HISTORY = new Permission(0x00001000, "PERM_ITEM_SEE_HISTORY");
  public static final Permission ITEM_PERFORM_MAINTENANCE = new Permission(0x00000800, "PERM_ITEM_PERFORM_MAINTENANCE");
  public static final Permission ITEM_MODIFY_BEHAVIOR = new Permission(0x00000400, "PERM_ITEM_MODIFY_BEHAVIOR");
  public static final Permission ITEM_SHARE = new Permission(0x00000200, "PERM_ITEM_SHARE");
  public static final Permission GENERIC_CREATE_NEW_OBJECT = new Permission(0x00000100, "PERM_GENERIC_CREATE_NEW_OBJECT");
  public static final Permission GENERIC_PURGE_OBJECT = new Permission(0x00000080, "PERM_GENERIC_PURGE_OBJECT");
  public static final Permission GENERIC_DELETE_OBJECT = new Permission(0x00000040, "PERM_GENERIC_DELETE_OBJECT");
  public static final Permission GENERIC_MODIFY_OBJECT = new Permission(0x00000020, "PERM_GENERIC_MODIFY_OBJECT");
  public static final Permission GENERIC_SEE_OBJECT = new Permission(0x00000010, "PERM_GENERIC_SEE_OBJECT");
  public static final Permission ITEM_BREAK_EXCLUSIVE_LOCK = new Permission(0x00000008, "PERM_ITEM_BREAK_EXCLUSIVE_LOCK");
  public static final Permission ITEM_LOCK_EXCLUSIVELY = new Permission(0x00000004, "PERM_ITEM_LOCK_EXCLUSIVELY");
  public static final Permission GENERIC_CHANGE_ACCESS_RIGHTS = new Permission(0x00000002, "PERM_GENERIC_CHANGE_ACCESS_RIGHTS");
  /**
   * Lowest bit, 0x00000001; with the constants above it, these are the bits set in
   * ALL_PERMISSIONS.
   */
  public static final Permission GENERIC_AQUIRE_OWNERSHIP = new Permission(0x00000001, "PERM_GENERIC_AQUIRE_OWNERSHIP");

  /**
   * A permission with the given ID and no name yet; ACE fills the name in from its own records.
   */
  public Permission(int id)
  {
    // With a null key, getName returns "" until setName supplies a name.
    this(id, null);
  }

  private Permission(int id, String key)
  {
    m_id = id;
    m_key = key;
  }

  public int getID()
  {
    return m_id;
  }

  /**
   * The name set by setName, else the localized name of the constant, else "".
   */
  public String getName()
  {
    // The first call fixes the name, so Res is asked once; for example, ITEM_MOVE resolves
    // "PERM_ITEM_MOVE" on its first getName call and reuses that text afterwards.
    if (m_name == null)
      m_name = (m_key != null) ? Res.getString(m_key) : "";
    return m_name;
  }

  void setName(String name)
  {
    // A null name is stored as "", the same as the default for a permission built from a raw ID.
    m_name = (name != null) ? name : "";
  }

  /**
   * Permissions sharing a bit differ by name, so equality needs both ID and name.
   */
  public boolean equals(Object obj)
  {
    // Same instance: equal without looking up any name.
    if (this == obj)
      return true;
    if (!(obj instanceof Permission))
      return false;
    Permission p = (Permission) obj;
    // Both names are resolved through getName, which may load and cache them. For example, new
    // Permission(0x00008000) has the name "" and so is not equal to ITEM_MOVE until setName gives
    // it the same text as ITEM_MOVE's localized name.
    return m_id == p.m_id && getName().equals(p.getName());
  }

  public int hashCode()
  {
    // Only the ID is hashed, which keeps hashCode consistent with equals, since equal permissions
    // share an ID. Permissions that share a bit land in the same hash bucket and are told apart by
    // equals.
    return m_id;
  }
}
