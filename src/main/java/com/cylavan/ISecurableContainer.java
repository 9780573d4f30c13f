package com.cylavan;

/**
 * The interface that specifies the contract for base CylaVan objects that 
 * are securable objects and also are containers such as view and folders.
 * 
 */
public interface ISecurableContainer
/*************************/
{
 /**
  * Returns the container for this item.
  * 
  * @return The container object.
  */
  ISecurableContainer getParentContainer();

 
 /**
  * Returns the actual user objects that this user is assigned to for a 
  * specific item type. If no user-based assignments exist then an empty array 
  * is returned.
  * 
  * <P>
  * For instance, if you wanted to get the inherited ACEs for a folder on all 
  * items in that folder, then the following code may be used:
  * <P>
  * ACE[] items = folder.getRights(Type.ITEM);
  * 
  * @param type The securable item type.
  * @return The current inherited Access Control Entries for this user.
  * @see #setRights
  */
  ACE[] getRights(Type type);
      

 /**
  * Modify the user-based assignments for this user. The passed in array
  * replaces the current assignments exactly. To add or remove user-based
  * assignments, one needs to call the getRights() method to obtain
  * the latest permission assignments and calling setRights() to re-assign
  * new rights.
  * 
  * <P>
  * For instance, if you wanted to get the inherited ACEs for a folder on all 
  * items in that folder, then the following code may be used:
  * <P>
  * ACE[] items = folder.getRights(Type.ITEM);
  *
  * @param aces The new inherited access control entries for this user.
  * @param type The securable type to set the permissions for.
  */
  void setRights(Type type, ACE[] aces);

 /**
  * Determines whether this decriptor or the logged in user has the passed in 
  * permission(s) on this item. This call is generally done prior to attempting
  * an operation on this item when the business logic requires that the 
  * operation be allowed or disallowed based on at least one of the set 
  * permissions being allowe or denied.
  * 
  * @param permissions The permission-set to check against.
  * @param type The securable type to get the permissions for.
  * @return True/false value indicating whether the item has said permissions.
  * @see PermissionCollection
  */
  boolean hasPermissions(PermissionCollection permissions, Type type);
      
 /**
  * Internal identifier that uniquely represents this item type (project, view
  * folder or item).
  * 
  * @return The internal identifier.
  */
  int getID();

  /**
   * ISecurable declares the same signature, so a view or folder implementing both needs only one
   * getServer.
   */
  Server getServer();
  /**
   * Shared with ISecurable. getParentContainer also returns ISecurableContainer, so a chain of
   * parents can be walked using this interface alone.
   */
  boolean isDeleted();
}
