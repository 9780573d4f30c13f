package com.cylavan.events;

import java.util.EventListener;

/**
 * The AccessRights listener is implemented by objects that wish to be notified
 * when access rights on an object change and are then reflected in the cache.
 */
public interface WebCacheAccessRightsListener extends EventListener
{
   /**
    * This method is called when an item's or advanced view's access rights are changed.
    */
   public void accessRightsChanged( WebCacheAccessRightsEvent evt );
}
