package com.cylavan;

/**
 * The interface that specifies the contract for base CylaVan objects that 
 * are securable.
 * 
 */
public interface ISecurable
/*************************/
{
 /**
  * Returns the securable container of this item.
  * 
  * @return The parent container.
  */
  ISecurableContainer getParentContainer();

 /**
  * Returns the item type (project, view or folder) for this item.
  * 
  * @return The item type.
  */
  Type getType();

 /**
  * Returns the actual user objects that this user is assigned to. If no
  * user-based assignments exist then an empty array is returned.
  * 
  * @return The current non-inherited Access Control Entries for this user.
  * @see #setRights
  */
  ACE[] getRights();

 /**
  * Modify the user-based assignments for this user. The passed in array
  * replaces the current assignments exactly. To add or remove user-based
  * assignments, one needs to call the getRights() method to obtain
  * the latest permission assignments and calling setRights() to re-assign
  * new rights.
  * 
  * @param aces The new non-inherited Access Control Entries for this user.
  */
  void setRights(ACE[] aces);

 /**
  * Determines whether this decriptor or the logged in user has the passed in 
  * permission(s) on this item. This call is generally done prior to attempting
  * an operation on this item when the business logic requires that the 
  * operation be allowed or disallowed based on at least one of the set 
  * permissions being allowe or denied.
  * 
  * @param permissions The permission-set to check against.
  * @return True/false value indicating whether the item has said permissions.
  * @see PermissionCollection
  */
  boolean hasPermissions(PermissionCollection permissions);
  
 /**
  * Internal identifier that uniquely represents this item type (project, view
  * folder or item).
  * 
  * @return The internal identifier.
  */
  int getID();

  /**
   * ISecurableContainer declares the same signature, so a class implementing both interfaces meets
   * both with one method.
   */
  Server getServer();
  /**
   * Shared with ISecurableContainer in the same way. getID and getParentContainer also match
   * there.
   */
  boolean isDeleted();
}
