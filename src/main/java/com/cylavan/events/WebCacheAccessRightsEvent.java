package com.cylavan.events;

import com.cylavan.ACE;
import com.cylavan.ArtifactCacheManager;
import com.cylavan.Type;

import java.util.EventObject;

/**
 * This event occurs when ACLs change on an instance of {@link ArtifactCacheManager.Securable} and are then reflected in the cache.
 * Either {@link #getSecurable()} or {@link #getSecurableContainer()} tells what was affected.
 */
public class WebCacheAccessRightsEvent extends EventObject
{
   /**
    * Either the securable or the securable container says what was affected. The other may be
    * null.
    */
   private ArtifactCacheManager.Securable m_securable;
   private ArtifactCacheManager.SecurableContainer m_securableContainer;
   private Type.WebCacheType m_type;
   private ACE.WebCacheACE[] m_aces;
   private static final long serialVersionUID = -6589652114695892273L;

   /**
    * DO NOT CALL THIS METHOD!
    */
   WebCacheAccessRightsEvent(
      ArtifactCacheManager.Securable securable,
      ArtifactCacheManager.SecurableContainer securableContainer,
      Type.WebCacheType type, ACE.WebCacheACE[] aces )
   {
      // The ACE array is the source. It must be non-null, though it may be empty, because
      // EventObject rejects a null source.
      super( aces );

      m_securable = securable;
      m_securableContainer = securableContainer;
      m_type = type;
      m_aces = aces;
   }

   /**
    * Get the Item or Type whose access rights were changed.
    */
   public ArtifactCacheManager.Securable getSecurable()
   {
      return m_securable;
   }

   /**
    * Get the View or Query whose access rights were changed.
    */
   public ArtifactCacheManager.SecurableContainer getSecurableContainer()
   {
      return m_securableContainer;
   }

   /**
    * Get the type of item whose access rights were changed.
    */
   public Type.WebCacheType getType()
   {
      return m_type;
   }

   /**
    * Get the affected ACEs.
    */
   public ACE.WebCacheACE[] getAccessRights()
   {
      // The stored array is returned itself, not a copy, so changes to it are seen by every
      // listener.
      return m_aces;
   }
}
