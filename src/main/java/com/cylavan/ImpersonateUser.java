package com.cylavan;

import com.cylavan.util.DateTime;

/**
 * This class provides the ability to impersonate other users while adding or
 * updating items or fields within the repository.
 */
public final class ImpersonateUser
/********************************/
{
  private Server m_server;

  public ImpersonateUser(Server server)
  /***********************************/
  {
    m_server = server;
  }

  /**
   * Sets the composite date and time of an operation on the repository.
   * @param dt The date and time.
   */
  public void setCommandTime(DateTime dt)
  /**************************************/
  {
    // The time is passed to the server in OA form. A null dt throws NullPointerException.
    m_server.setCommandTime(dt.toOATime());
  }

  /**
   * Sets the user to impersonate.
   * @param user The user for impersonation.
   */
  public void setCommandUser(User user)
  /***********************************/
  {
    m_server.setCommandUser(user);
  }

  /**
   * Enables the repository for impersonation mode.
   */  
  public void enableImpersonation()
  /*******************************/
  {
    // Calls the server's import mode; this class has no separate impersonation switch.
    m_server.enableImportMode();
  }

  /**
   * Switches to the security context of the given user.  This will cause
   * subsequent operations to execute in this user's security context.
   * @param user The context to switch to.
   */
  public void switchContext(User user)
  /**********************************/
  {
    // A null user is sent as -1.
    int id = (user != null) ? user.getID() : -1;
    m_server.switchUserContext(id);
  }
}
