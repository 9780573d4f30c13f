/*
 * Caches access control lists for securables and, per Type, for containers, merges them with group
 * privileges into effective ACE lists, and answers access checks for users and groups against
 * those lists. populate fetches raw ACE arrays from the server, batching requests by class and by
 * owning View, and stores them in nested TSHashMaps keyed by securable, by View or by Type.
 * getRights and getContainerLevelACLEx read those maps and fill them on a miss. getEffectiveRights
 * puts privilege entries first, then the object or inherited container ACL, then an implied entry,
 * and caches the list. accessTest walks such a list in order, memoizing results in m_accessCache,
 * and every remove, discard and refresh drops cached entries.
 */
package com.cylavan;

import com.cylavan.exceptions.ItemNotFoundException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;

import java.util.Vector;

public final class AccessRightsManager
{
   /**
    * Package-visible switch for sparse rights mode. When set, both populate overloads first ask
    * each object for rights it already carries through getCachedRights. put then stores nothing
    * for a null ACL instead of NO_ACL, so a missing ACL is looked up again on the next request.
    */
   static boolean g_sparseRights = false;

   /**
    * Sentinel for m_containerAclCache meaning no ACL was found on the container or any ancestor.
    * getContainerLevelACLEx compares it by identity and returns null for it, so the walk up the
    * parents is not repeated.
    */
   private static final EffectiveACE[] NO_EFFECTIVE_ACL = new EffectiveACE[0];

   /**
    * Sentinel stored by put for a known absent ACL. get compares it by identity and returns null,
    * so getRights gives null both for this entry and for a failed fetch, but only a missing key
    * makes it call populate.
    */
   private static final ACE[] NO_ACL = new ACE[0];

   /**
    * The server is required. discard creates every cache map, so lookups work as soon as the
    * constructor returns. Starting the event counter at 0 makes the first refresh discard
    * everything once the server cache manager has counted any access rights event.
    */
   public AccessRightsManager(Server server)
   {
      if (server == null)
      {
         Assert.nullArgument("Server");
      }
      m_server = server;
      m_lastAccessRightsEventProcessed = 0;
      discard();
   }

   /**
    * Re-fetches the raw ACLs of every securable and container that was cached. Effective ACE lists
    * are not rebuilt here; after a discard getEffectiveRights rebuilds them lazily.
    */
   public void refresh()
   {
      // The references are taken before discard because discard assigns new empty maps rather than
      // clearing these, so the old maps still list what had been cached. Without a discard they
      // are the live maps, and populate skips every entry already present.
      final Variant.TSHashMap opCacheCopy = m_securableAclCache;
      final Variant.TSHashMap projCacheCopy = m_securableContainerAclCache;
      /*
       * Discard all cached rights unless the server supports release 12.0
       *  features with MPX enabled and no access rights event was received
       *  since the last one processed.
       *  The m_accessRightsEventReceived and m_lastAccessRightsEventProcessed
       *  vars keep track of the last access rights event received vs the last
       *  event we processed.
       */
      if (m_server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() == false ||
             m_server.isMPXEnabled() == false  ||
             m_server.getServerCacheManager().m_accessRightsEventReceived > m_lastAccessRightsEventProcessed)
      {
         // Remembering the counter first means the next refresh discards again only when a newer
         // event has been counted.
         m_lastAccessRightsEventProcessed = m_server.getServerCacheManager().m_accessRightsEventReceived;
         discard();
      }
      if (opCacheCopy != null)
      {
         // Top-level keys are securables without a View, or View keys whose value is a nested map
         // of that View's members, so both levels go into the list. A plain securable's value is
         // an ACE array and contributes only its key.
         Object[] securableAry = opCacheCopy.keys();
         Vector<Object> vectSec = new Vector<Object>();
         for (int i=0; i < securableAry.length; i++)
         {
            vectSec.add(securableAry[i]);
            Object temp = opCacheCopy.get(securableAry[i]);
            if (temp instanceof Variant.TSHashMap )
            {
              // Now we have to attempt to repopulate the view objects and securables with this parent view
              Object [] securables = ((Variant.TSHashMap)temp).keys();
              for(int j=0;j<securables.length;j++)
              {
                 vectSec.add(securables[j]);
              }
            }

         }
         // Repopulate the cache for all collected securables
         populate(vectSec.toArray(new ISecurable[0]));
      }
      if (projCacheCopy != null)
      {
         // Keys are Types, and each is repopulated separately because a container's ACL is fetched
         // for one type at a time. Nested View maps are flattened the same way as above.
         Object [] containers = projCacheCopy.keys();
         // For each type
         for (int k=0; k < containers.length; k++)
         {
            Type type = (Type)containers[k];
            Variant.TSHashMap securableHM = (Variant.TSHashMap) projCacheCopy.get(type);
            Object [] securableAry = securableHM.keys();
            Vector<Object> vectSec = new Vector<Object>();
            for (int i=0; i < securableAry.length; i++)
            {
               vectSec.add(securableAry[i]);
               Object temp = securableHM.get(securableAry[i]);
               if (temp instanceof  Variant.TSHashMap )
               {
                 // Now we have to attempt to repopulate the containers with a parent view
                 Object [] securables = ((Variant.TSHashMap)temp).keys();
                 for(int j=0;j<securables.length;j++)
                 {
                    vectSec.add(securables[j]);
                 }
               }
            }
            populate(vectSec.toArray(new ISecurableContainer[0]),type );
         }
      }
   }

   /**
    * remove goes first because populate and put never replace a key that is present. populate goes
    * through populateAll, so parents not yet cached are fetched too and effective rights of the
    * securable and its direct parent are rebuilt.
    */
   public void refresh(ISecurable securable)
   {
      remove(securable);
      populate(securable);
   }

   public void refresh(ISecurable[] securables)
   {
      // Null or empty input returns before remove, so the principal caches that remove resets are
      // left alone.
      if (securables == null || securables.length == 0)
      {
         return;
      }
      remove(securables);
      populateAll(securables);
   }

   public void refresh(ISecurableContainer[] containers, Type type)
   {
      if (type == null || containers == null || containers.length == 0)
      {
         return;
      }
      remove(containers, type);
      populate(containers, type);
   }

   public void refresh(ISecurableContainer container, Type type)
   {
      if (container == null || type == null)
      {
         return;
      }
      remove(container, type);
      populate(container, type);
   }

   /**
    * Assigns fresh maps instead of clearing them, so references held elsewhere, as refresh keeps,
    * still see the old contents. m_policy and m_lastAccessRightsEventProcessed survive.
    */
   public void discard()
   {
      m_containerAclCache = new Variant.TSHashMap();
      m_securableAclCache = new Variant.TSHashMap();
      m_securableContainerAclCache = new Variant.TSHashMap();
      m_securableEffectiveACECache = new Variant.TSHashMap();
      m_securableContainerEffectiveACECache = new Variant.TSHashMap();
      discardUserGroups();
   }

   /**
    * Clears everything derived from users, groups and privileges: per-principal ID lists, memoized
    * access tests and the cached group privilege entries, which addACEsForPrivileges rebuilds on
    * next use.
    */
   void discardUserGroups()
   {
      m_userAccessLists = new Variant.TSHashMap();
      m_groupAccessLists = new Variant.TSHashMap();
      m_accessCache = new Variant.TSHashMap();
      m_ACLForPrivileges = null;
   }

   /**
    * The list holds the group privilege entries, then either the object ACL or the nearest
    * container ACL for the securable's type plus an implied entry, or a single missing-ACL entry
    * when no ACL exists. Order matters: in accessTest the first applicable entry decides each
    * permission bit, so privileges come before object entries.
    */
   public EffectiveACE[] getEffectiveRights(ISecurable securable)
   {
      if (securable == null)
      {
         Assert.nullArgument("ISecurable");
      }
      EffectiveACE[] effectiveACEs = null;
      View view = getView(securable);
      if (view == null)
      {
         effectiveACEs = (EffectiveACE[]) m_securableEffectiveACECache.get(securable);
      }
      else
      {
         Variant.TSHashMap verHM = (Variant.TSHashMap) m_securableEffectiveACECache.get(view);
         if(verHM != null)
            effectiveACEs = (EffectiveACE[]) verHM.get(securable);
      }

      // Built only on a miss; addACEsForACL may call getRights, which fetches the ACL from the
      // server when it is not cached.
      if (effectiveACEs == null)
      {
         Vector<Object> vector = new Vector<Object>();
         addACEsForPrivileges(vector);
         addACEsForACL(securable, vector);

         effectiveACEs = vector.toArray(new EffectiveACE[vector.size()]);
         /*
          *  Securables with a view are cached in a per-view map
          */
         if (view == null)
         {
            m_securableEffectiveACECache.put(securable, effectiveACEs);
         }
         else
         {
            Variant.TSHashMap verHM = (Variant.TSHashMap) m_securableEffectiveACECache.get(view);
            if (verHM == null)
            {
               verHM = new Variant.TSHashMap();
               m_securableEffectiveACECache.put(view, verHM);
            }
            verHM.put(securable, effectiveACEs);
         }
      }
      return (effectiveACEs);
   }

   /**
    * Same assembly as the securable overload, but the ACL comes only from the container and its
    * ancestors, and the cache has a Type level above the optional View level. The implied entry
    * uses the container mask for the type, which adds creation rights.
    */
   public EffectiveACE[] getEffectiveRights(ISecurableContainer container, Type type)
   {
      if (container == null)
      {
         Assert.nullArgument("ISecurableContainer)");
      }
      if (type == null)
      {
         Assert.nullArgument("Type");
      }
      // Container cache keyed by type
      Variant.TSHashMap projHM = (Variant.TSHashMap) m_securableContainerEffectiveACECache.get(type);
      if (projHM == null)
      {
         projHM = new Variant.TSHashMap();
         m_securableContainerEffectiveACECache.put(type, projHM);
      }
      EffectiveACE[] effectiveACEs = null;
      View view = getView(container);

      if (view == null)
      {
         effectiveACEs = (EffectiveACE[]) projHM.get(container);
      }
      else
      {
         Variant.TSHashMap verHM = (Variant.TSHashMap) projHM.get(view);
         if (verHM != null)
         {
            effectiveACEs = (EffectiveACE[]) verHM.get(container);
         }
      }
      if (effectiveACEs == null)
      {
         Vector<Object> vector = new Vector<Object>();

         addACEsForPrivileges(vector);

         addACEsForACL(container, type, vector);

         effectiveACEs = vector.toArray(new EffectiveACE[vector.size()]);
         if (view == null)
         {
            projHM.put(container, effectiveACEs);
         }
         else
         {
            Variant.TSHashMap verHM = (Variant.TSHashMap) projHM.get(view);
            if (verHM == null)
            {
               verHM = new Variant.TSHashMap();
               projHM.put(view, verHM);
            }
            verHM.put(container, effectiveACEs);
         }
      }
      return (effectiveACEs);
   }

   /**
    * Works in passes so server requests are batched. It collects every ancestor container of each
    * securable, grouped by the securable's type, then populates the securables and each type's
    * containers in one call per type. Effective rights are built last, when they mostly read
    * cached ACLs instead of fetching one at a time.
    */
   public void populateAll(ISecurable[] securables)
   {
      if (securables == null)
      {
         return;
      }
      Variant.TSHashMap allContainerHM = new Variant.TSHashMap();

      // Collect all parent containers of each securable, grouped by the securable's type
      for (int i = 0; i < securables.length; i++)
      {
         // The whole chain up to the root is gathered because getContainerLevelACLEx climbs it
         // when a container has no ACL. A container reached from several securables of the same
         // type is kept once, being both key and value.
         ISecurableContainer parentContainer = securables[i].getParentContainer();
         while (parentContainer != null)
         {
            Type securableType = securables[i].getType();
            allContainerHM.putIf(securableType, new Variant.TSHashMap());
            Variant.TSHashMap containerHM = (Variant.TSHashMap) allContainerHM.get(securableType);
            containerHM.put(parentContainer, parentContainer);
            parentContainer = parentContainer.getParentContainer();
         }
      }
      //  cache all securables and all parent containers first
      populate(securables);
      Object[] containers = allContainerHM.keys();
      for (int i = 0; i < containers.length; i++)
      {
         Type type = (Type) containers[i];
         Variant.TSHashMap securablesHM = (Variant.TSHashMap) allContainerHM.get(type);
         populate((ISecurableContainer[]) securablesHM.keys(new ISecurableContainer[securablesHM.size()]), type);
      }
      // Step through each of the securables and cache into the object and parent container caches
      // Even though the ACL has already been cached we want to compile the effective privileges into a single list
      for (int i = 0; i < securables.length; i++)
      {
         // Only the direct parent gets an entry in the container effective cache; ancestors
         // reached during the inheritance walk are cached in m_containerAclCache instead.
         getEffectiveRights(securables[i]);
         ISecurableContainer parentContainer = securables[i].getParentContainer();
         if (parentContainer != null)
         {
            getEffectiveRights(parentContainer, securables[i].getType());
         }
      }
   }

   /**
    * Checks the raw ACL cache only, not the effective ACE cache; an entry holding NO_ACL still
    * counts as cached.
    */
   public boolean isCached(ISecurable securable)
   {
      if (securable == null)
      {
         return false;
      }
      if (m_securableAclCache.size() == 0)
      {
         return false;
      }
      View view = getView(securable);
      if(view == null)
         return (m_securableAclCache.containsKey(securable));
      Variant.TSHashMap securablesHM = (Variant.TSHashMap) m_securableAclCache.get(view);
      if (securablesHM == null)
      {
         return false;
      }
      return (securablesHM.containsKey(securable));
   }

   /**
    * Lookup path: Type, then the container's View if it has one, then the container.
    */
   public boolean isCached(ISecurableContainer container, Type type)
   {
      if (container == null || type == null)
      {
         return false;
      }
      if (m_securableContainerAclCache.size() == 0)
      {
         return false;
      }
      Variant.TSHashMap securablesHM = (Variant.TSHashMap) m_securableContainerAclCache.get(type);
      if (securablesHM == null)
      {
         return false;
      }
      View view = getView(container);
      if(view == null)
         return (securablesHM.containsKey(container));
      Variant.TSHashMap verHM = (Variant.TSHashMap) securablesHM.get(view);
      if (verHM == null)
      {
         return false;
      }
      return (verHM.containsKey(container));
   }

   public void populate(ISecurable securable)
   {
      if (securable == null)
      {
         return;
      }
      populateAll(new ISecurable[] { securable });
   }

   /**
    * Only this securable's own ACL and effective entries are dropped; container caches, including
    * inherited ACLs in m_containerAclCache, stay. A nested View map that becomes empty is removed
    * together with its View key in both caches.
    */
   public void remove(ISecurable securable)
   {
      if (securable == null)
      {
         return;
      }

      View view = getView(securable);
      if(view == null)
      {
         m_securableEffectiveACECache.remove(securable);
         m_securableAclCache.remove(securable);
      }
      else
      {
         Variant.TSHashMap securablesHM = (Variant.TSHashMap) m_securableEffectiveACECache.get(view);


         if (securablesHM != null)
         {
            securablesHM.remove(securable);
            if(securablesHM.size() == 0)
               m_securableEffectiveACECache.remove(view);
         }
         Variant.TSHashMap verHM = (Variant.TSHashMap) m_securableAclCache.get(view);
         if(verHM !=  null)
         {
            verHM.remove(securable);
            if(verHM.size() == 0)
               m_securableAclCache.remove(view);
         }
      }
      // The principal-related caches are reset even when nothing was cached for the securable.
      m_userAccessLists = new Variant.TSHashMap();
      m_groupAccessLists = new Variant.TSHashMap();
      m_accessCache = new Variant.TSHashMap();
      m_ACLForPrivileges = null;
   }

   /**
    * Drops the container from the raw ACL and effective caches of this type, at the top level or
    * in its View's nested map, which also goes once empty.
    */
   public void remove(ISecurableContainer container, Type type)
   {
      if (container == null || type == null)
      {
         return;
      }
      View view = getView(container);

      Variant.TSHashMap securablesHM = (Variant.TSHashMap) m_securableContainerAclCache.get(type);
      if (securablesHM != null)
      {
         if (view == null)
         {
            securablesHM.remove(container);
         }
         else
         {
            Variant.TSHashMap verHM = (Variant.TSHashMap) securablesHM.get(view);
            if (verHM != null)
            {
               verHM.remove(container);
               if(verHM.size() == 0)
                     securablesHM.remove(view);
            }
         }
      }
      securablesHM = (Variant.TSHashMap) m_securableContainerEffectiveACECache.get(type);
      if (securablesHM != null)
      {
         if (view == null)
         {
            securablesHM.remove(container);
         }
         else
         {
            Variant.TSHashMap verHM = (Variant.TSHashMap) securablesHM.get(view);
            if (verHM != null)
            {
               verHM.remove(container);
               if(verHM.size() == 0)
                  securablesHM.remove(view);
            }
         }
      }
      // The whole inherited-ACL bucket for the type's class ID is dropped, not just this
      // container. getContainerLevelACLEx stores an ancestor's entries under each descendant
      // without an ACL, so other entries there may come from this container. Integer keys compare
      // by value, so this matches the key made by Variant.toInteger.
      m_containerAclCache.remove(new Integer(type.getClassID()));
      m_userAccessLists = new Variant.TSHashMap();
      m_groupAccessLists = new Variant.TSHashMap();
      m_accessCache = new Variant.TSHashMap();
      m_ACLForPrivileges = null;
   }

   public void remove(ISecurableContainer[] containers, Type type)
   {
      if (containers == null || containers.length == 0 || type == null)
      {
         return;
      }
      for (int i = 0; i < containers.length; i++)
      {
         remove(containers[i], type);
      }
   }

   /**
    * Each element goes through remove(ISecurable), so the principal caches are reset once per
    * element.
    */
   public void remove(ISecurable[] securables)
   {
      if (securables == null || securables.length == 0)
      {
         return;
      }
      for (int i = 0; i < securables.length; i++)
      {
         remove(securables[i]);
      }
   }

   /**
    * Fetches raw ACLs in two phases. The loop resolves objects from another server connection on
    * this one and skips unresolved, deleted and already cached ones. It groups the rest in opCache
    * by runtime class, then by Type for Filters and Queries or by owning View for other classes
    * except Projects and Views. The second phase sends one SecurityAccess request per group and
    * stores the results through put.
    */
   public void populate(ISecurable[] securables)
   {
      if (securables == null || securables.length == 0)
      {
         return;
      }

      Variant.TSHashMap opCache = new Variant.TSHashMap();
      // isR125 decides whether Projects and Views are batched or fetched one at a time through
      // getRights.
      boolean isR125 = m_server.getSupportedFeatures().supportsReleaseTwelveFiveFeatures();

      for (int i = 0; i < securables.length; i++)
      {
         ISecurable securable = securables[i];
         /*
          * We could be dealing with a cached object from
          *  another server connection
          */
         if (!m_server.equals(securable.getServer()))
         {
            securable = m_server.findSecurable(securable);
         }
         try
         {
            // A ServerException while checking deletion skips only this object.
            if (securable == null || securable.isDeleted())
            {
               continue;
            }
         }
         catch (ServerException e)
         {
            continue;
         }
         View view = getView(securable);
         // The nested map for the owning View is created here because the batch phase reads
         // m_securableAclCache.get(view) without creating it and needs somewhere to put the
         // results.
         Variant.TSHashMap verHM =  m_securableAclCache;
         if(view != null)
         {
            verHM = (Variant.TSHashMap) m_securableAclCache.get(view);
            if(verHM == null)
            {
               verHM = new Variant.TSHashMap();
               m_securableAclCache.put(view, verHM);
            }
         }

         /*
          * Check whether the item's rights were cached on the last query
          */
         if (g_sparseRights)
         {
            ACE[] rights = null;

            if (securable instanceof Filter)
            {
               rights = ((Filter) securable).getCachedRights();
            }
            else if (securable instanceof Query)
            {
               rights = ((Query) securable).getCachedRights();
            }
            else if (securable instanceof Project)
            {
               rights = ((Project) securable).getCachedRights();
            }
            else if (securable instanceof View)
            {
               rights = ((View) securable).getCachedRights();
            }
            else if (securable instanceof PromotionState)
            {
               rights = ((PromotionState) securable).getCachedRights();
            }
            else if (securable instanceof ViewMember)
            {
               rights = ((ViewMember) securable).getCachedRights();
            }
            else
            {
               Assert.argIsTrue(false, "ISecurable");
            }

            // The object carries no rights: a stale cache entry is dropped and no request is made
            // for it.
            if (rights == null)
            {
               if (verHM.containsKey(securable))
               {
                  verHM.remove(securable);
               }
               continue;
            }
            // Only the exact one-element ZERO_ACE array falls through to a server fetch; any other
            // array, even an empty one, is stored as the ACL.
            if (rights.length == 1 && rights[0].equals(ACE.ZERO_ACE))
            {
               // Not yet cached
            }
            else // rights are cached
            {
               verHM.put(securable, rights);
               continue;
            }
         }

         // A cached entry, including NO_ACL, is not fetched again until removed.
         if (verHM.containsKey(securable))
         {
            continue;
         }

         // Without isR125, each Project or View is fetched immediately, and a ServerException
         // leaves it uncached. With isR125 it is only collected under its class for a batched
         // request.
         if (securable instanceof Project || securable instanceof View)
         {
            if (isR125 == false)
            {
               try
               {
                  put(verHM, securable, securable.getRights());
               }
               catch (ServerException e1)
               {
               }
            }
            else
            {
               opCache.putIf(securable.getClass(), new Variant.TSHashMap());
               Variant.TSHashMap hm = (Variant.TSHashMap) opCache.get(securable.getClass());
               hm.put(securable, securable);
            }
            continue;
         }

         opCache.putIf(securable.getClass(), new Variant.TSHashMap());
         Variant.TSHashMap hm = (Variant.TSHashMap) opCache.get(securable.getClass());

         // Filters and Queries are grouped by Type because their batch request takes the type's
         // filter or query class ID. Everything else is grouped by owning View, so each request
         // stays within one View.
         if (securable instanceof Filter || securable instanceof Query)
         {
           hm.putIf(securable.getType(), new Variant.TSHashMap());

           Variant.TSHashMap typeHM = (Variant.TSHashMap)
               hm.get(securable.getType());
           typeHM.put(securable, securable);
         }
         else
         {
            // verHM is reused here for the grouping map inside opCache and no longer refers to the
            // cache map chosen above.
            verHM = (Variant.TSHashMap) hm.get(getView(securable));
            if(verHM == null)
            {
               verHM = new Variant.TSHashMap();
               hm.put(getView(securable), verHM);
            }
            verHM.put(securable, securable);

         }
      }// for
      Object[] opClasses = opCache.keys();

      // One pass per class present. toIntArray returns the IDs in key order and adds an Integer ID
      // entry pointing at each object to the same map. The loops below use hm.get(new Integer(id))
      // to match each fetched ACL back to its object.
      for (int i = 0; i < opClasses.length; i++)
      {
         Class opClass = (Class) opClasses[i];
         Variant.TSHashMap hm = (Variant.TSHashMap) opCache.get(opClass);
         // The Class objects are resolved lazily through classForName and kept in the static
         // fields.
         if (isR125 && (opClass.equals(projectClass==null?(projectClass=classForName("com.cylavan.Project")):projectClass)
                 || opClass.equals(viewClass==null?(viewClass=classForName("com.cylavan.View")):viewClass)))
         {
            // A lone Project or View is fetched with its own getRights. Its keys are read before
            // toIntArray adds Integer entries, so temp holds only the object. This call and the
            // batched request below sit outside any try, so a ServerException reaches the caller.
            if(hm.size() == 1)
            {
               ISecurable [] temp =  (ISecurable[]) hm.keys(new ISecurable[0]);
               ACE[] rights =  temp[0].getRights();
               int[] objectIDs = toIntArray(hm);
               if(opClass.equals(projectClass==null?(projectClass=classForName("com.cylavan.Project")):projectClass))
               {
                  // Projects go in the top-level cache; a View goes in its own nested map keyed by
                  // itself, where getView looks for it.
                  put(m_securableAclCache, hm.get(new Integer(objectIDs[0])), rights);
               }
               else
               {
                  View obj = (View)hm.get(new Integer(objectIDs[0]));
                  Variant.TSHashMap verHM = (Variant.TSHashMap) m_securableAclCache.get(obj);
                  if(verHM == null)
                  {
                     verHM = new Variant.TSHashMap();
                     m_securableAclCache.put(obj, verHM);
                  }
                  put(verHM, obj, rights);
               }
            }
            else
            {
               SecurityAccess.GetACLDetails aclDetails = null;
               int[] objectIDs = null;
               objectIDs = toIntArray(hm);
               aclDetails = null;
               // The request passes 2 for Projects and 1 for Views, with no View.
               int type = (opClass.equals(projectClass==null?(projectClass=classForName("com.cylavan.Project")):projectClass)) ? 2 : 1;
               aclDetails = SecurityAccess.getContainerACL(m_server, null, type, objectIDs, true);
               for (int k = 0; k < objectIDs.length; k++)
               {
                  if (opClass.equals(projectClass==null?(projectClass=classForName("com.cylavan.Project")):projectClass))
                  {
                     // put stores fromRaw's result for each ID; a null result becomes NO_ACL
                     // unless g_sparseRights is set.
                     put(m_securableAclCache, hm.get(new Integer(objectIDs[k])), SecurityAccess.ACEManager.fromRaw(
                           aclDetails.exists(objectIDs[k]), aclDetails.getAceManagers(objectIDs[k]), null));
                  }
                  else
                  {
                     View obj = (View)hm.get(new Integer(objectIDs[k]));
                     Variant.TSHashMap verHM = (Variant.TSHashMap) m_securableAclCache.get(obj);
                     if(verHM == null)
                     {
                        verHM = new Variant.TSHashMap();
                        m_securableAclCache.put(obj, verHM);
                     }
                     put(verHM, obj, SecurityAccess.ACEManager.fromRaw(
                           aclDetails.exists(objectIDs[k]), aclDetails.getAceManagers(objectIDs[k]), null));
                  }
               }
            }
         }
         else if (opClass.equals(filterClass==null?(filterClass=classForName("com.cylavan.Filter")):filterClass)
                 || opClass.equals(queryClass==null?(queryClass=classForName("com.cylavan.Query")):queryClass))
         {
            // One request per Type; Filters pass the type's filter class ID and Queries its query
            // class ID.
            Object[] types = hm.keys();
            for (int j = 0; j < types.length; j++)
            {
               Type securableType = (Type) types[j];
               Variant.TSHashMap filShaHM = (Variant.TSHashMap) hm.get(securableType);

               int[] objectIDs = toIntArray(filShaHM);

               SecurityAccess.GetACLDetails aclDetails = null;
               aclDetails = SecurityAccess.getComponentObjectACL(securableType, opClass.equals(filterClass==null?(filterClass=classForName("com.cylavan.Filter")):filterClass) ? securableType
                     .getFilterClassID()
                     : securableType.getQueryClassID(), objectIDs, true);
               for (int k = 0; k < objectIDs.length; k++)
               {
                  put(m_securableAclCache, filShaHM.get(new Integer(objectIDs[k])), SecurityAccess.ACEManager
                        .fromRaw(aclDetails.exists(objectIDs[k]), aclDetails.getAceManagers(objectIDs[k]), null));
               }
            }
         }
         else if (opClass.equals(promotionStateClass==null?(promotionStateClass=classForName("com.cylavan.PromotionState")):promotionStateClass))
         {
            // Promotion states are grouped by their promotion model's View. A failed request skips
            // only that View's states, leaving them uncached for the next call.
            Object[] opKeys = hm.keys();
            for (int j = 0; j < opKeys.length; j++)
            {
               View obj = (View) opKeys[j];
               Variant.TSHashMap hmm = (Variant.TSHashMap) hm.get(obj);

               int[] objectIDs = toIntArray(hmm);

               SecurityAccess.GetACLDetails aclDetails = null;
               try
               {
                  aclDetails = SecurityAccess.getObjectACL(m_server, obj, objectIDs, m_server.getTypes().PROMOTION_STATE.getClassID(), true);
               }
               catch (ServerException e)
               {
                  continue;
               }
               for (int k = 0; k < objectIDs.length; k++)
               {
                  // This is the nested map created for the View in the first phase; put ignores a
                  // null map.
                  Variant.TSHashMap verHM = (Variant.TSHashMap)m_securableAclCache.get(obj);
                  put(verHM, hmm.get(new Integer(objectIDs[k])), SecurityAccess.ACEManager
                        .fromRaw(aclDetails.exists(objectIDs[k]), aclDetails.getAceManagers(objectIDs[k]), null));
               }
            }
         }
         else if (opClass.equals(folderClass==null?(folderClass=classForName("com.cylavan.Folder")):folderClass))
         {
            Object[] opKeys = hm.keys();
            for (int j = 0; j < opKeys.length; j++)
            {
               View obj = (View) opKeys[j];
               Variant.TSHashMap hmm = (Variant.TSHashMap) hm.get(obj);

               int[] objectIDs = toIntArray(hmm);

               SecurityAccess.GetACLDetails aclDetails = null;
               try
               {
                  // Folders are requested per View with 0 as the type argument.
                  aclDetails = SecurityAccess.getContainerACL(m_server, obj, 0, objectIDs, true);
               }
               catch (ServerException e)
               {
                  continue;
               }
               for (int k = 0; k < objectIDs.length; k++)
               {
                  Variant.TSHashMap verHM = (Variant.TSHashMap)m_securableAclCache.get(obj);
                  put(verHM, hmm.get(new Integer(objectIDs[k])), SecurityAccess.ACEManager
                        .fromRaw(aclDetails.exists(objectIDs[k]), aclDetails.getAceManagers(objectIDs[k]), null));
               }
            }
         }
         else // Not Projects Views Filters Querys
         {
            // Any other class, grouped by View in the first loop, goes through getItemACL, which
            // also receives the objects themselves. An ItemNotFoundException or ServerException
            // skips that View's group.
            Object[] opKeys = hm.keys();
            for (int j = 0; j < opKeys.length; j++)
            {
               View obj = (View) opKeys[j];
               Variant.TSHashMap hmm = (Variant.TSHashMap) hm.get(obj);
               // Read before toIntArray adds Integer keys, so the array holds only the objects.
               ISecurable [] securablesA = (ISecurable[]) hmm.keys(new ISecurable[0]);

               int[] objectIDs = toIntArray(hmm);

               SecurityAccess.GetACLDetails aclDetails = null;
               try
               {
                  aclDetails = SecurityAccess.getItemACL(m_server, obj, objectIDs, securablesA, true);
               }
               catch (ItemNotFoundException e)
               {
                  continue;
               }
               catch (ServerException e)
               {
                  continue;
               }
               for (int k = 0; k < objectIDs.length; k++)
               {
                 Variant.TSHashMap verHM = (Variant.TSHashMap)m_securableAclCache.get(obj);
                 put(verHM, hmm.get(new Integer(objectIDs[k])), SecurityAccess.ACEManager
                                 .fromRaw(aclDetails.exists(objectIDs[k]), aclDetails.getAceManagers(objectIDs[k]), null));
               }
            }
         }
      }
   }

   public void populate(ISecurableContainer container, Type type)
   {
      populate(new ISecurableContainer[] { container }, type);
   }

   /**
    * Container ACLs are per Type, so results go under the Type's map in
    * m_securableContainerAclCache, then under the owning View if any. Folders are batched per
    * View, and with isR125 Projects and Views are batched into one request each. Every other
    * container, including Projects and Views without isR125, is fetched one at a time through
    * getRights(type).
    */
   public void populate(ISecurableContainer[] containers, Type type)
   {
      if (containers == null || containers.length == 0 || type == null)
      {
         return;
      }

      m_securableContainerAclCache.putIf(type, new Variant.TSHashMap());
      Variant.TSHashMap securablesContainerHM = (Variant.TSHashMap) m_securableContainerAclCache.get(type);

      // opCache maps a View to the folders under it; projectContainers and viewContainers collect
      // Projects and Views for batched requests; opCache2 maps a container ID to the ACE array
      // fetched individually during this call.
      Variant.TSHashMap opCache = new Variant.TSHashMap();
      Variant.TSHashMap projectContainers = new Variant.TSHashMap();
      Variant.TSHashMap viewContainers = new Variant.TSHashMap();
      Variant.TSHashMap opCache2 = new Variant.TSHashMap();


      for (int i = 0; i < containers.length; i++)
      {
         ISecurableContainer securableContainer = containers[i];
         /*
          * We could be dealing with a cached object from
          *  another server connection
          */
         if (!m_server.equals(securableContainer.getServer()))
         {
            securableContainer = m_server.findSecurableContainer(securableContainer);
         }
         if (securableContainer == null || securableContainer.isDeleted())
         {
            continue;
         }
         View view = getView(securableContainer);
         Variant.TSHashMap verHM = securablesContainerHM;
         if(view != null)
         {
            verHM = (Variant.TSHashMap) securablesContainerHM.get(view);
            if(verHM == null)
            {
               verHM = new Variant.TSHashMap();
               securablesContainerHM.put(view, verHM);
            }
         }
         if (g_sparseRights)
         {
            ACE[] rights = null;

            if (securableContainer instanceof Project)
            {
               rights = ((Project) securableContainer).getCachedRights(type);
            }
            else if (securableContainer instanceof View)
            {
               rights = ((View) securableContainer).getCachedRights(type);
            }
            else if (securableContainer instanceof Folder)
            {
               rights = ((Folder) securableContainer).getCachedRights(type);
            }
            else if (securableContainer instanceof Type)
            {
               rights = ((Type) securableContainer).getCachedRights(type);
            }
            else if (securableContainer instanceof Filter.SecurableContainerEx)
            {
               rights = ((Filter.SecurableContainerEx) securableContainer).getCachedRights(type);
            }
            else if (securableContainer instanceof Query.SecurableContainerEx)
            {
               rights = ((Query.SecurableContainerEx) securableContainer).getCachedRights(type);
            }
            else
            {
               Assert.argIsTrue(false, "ISecurableContainer");
            }
            if (rights == null)
            {
               if (verHM.containsKey(securableContainer))
               {
                  verHM.remove(securableContainer);
               }
               continue;
            }
            else if (rights.length == 1 && rights[0].equals(ACE.ZERO_ACE))
            {
               /* do nothing because not yet cached */
            }
            else
            {
               verHM.put(securableContainer, rights);
               continue;
            }
         }
         if (verHM.containsKey(securableContainer))
         {
            continue;
         }

         // Feature support comes from the Type's own server, not m_server.
         boolean isR125 = type.getServer().getSupportedFeatures().supportsReleaseTwelveFiveFeatures();

         if (securableContainer instanceof Folder || (isR125 &&
                (securableContainer instanceof Project || securableContainer instanceof View)))
         {
            if (isR125 && (securableContainer instanceof Project || securableContainer instanceof View))
            {
               // A Project or View whose ID already has an individually fetched ACL in this call
               // is skipped and not batched.
               if (opCache2.containsKey(Variant.toInteger(securableContainer.getID())))
               {
                  continue;
               }
               if (securableContainer instanceof Project)
               {
                  projectContainers.put(securableContainer, securableContainer);
               }
               else
               {
                  viewContainers.put(securableContainer, securableContainer);
               }
            }
            else
            {
               if (!opCache.containsKey(view))
               {
                  opCache.put(view, new Variant.TSHashMap());
               }
               ((Variant.TSHashMap) opCache.get(view)).put(securableContainer, securableContainer);
            }
         }
         else
         {
            // Containers are deduplicated by ID within the call, so two containers with the same
            // ID share one getRights request and one ACE array.
            Integer secureID = Variant.toInteger(securableContainer.getID());
            if (!opCache2.containsKey(secureID))
            {
               try
               {
                  ACE[] opaces = securableContainer.getRights(type);
                  // Without sparse rights a null result is recorded as NO_ACL, so the ID counts as
                  // fetched. With sparse rights nothing is recorded, and put then stores nothing,
                  // leaving the container uncached.
                  if (opaces == null && g_sparseRights == false)
                  {
                     opaces = NO_ACL;
                  }
                  if (opaces != null)
                  {
                     opCache2.put(secureID, opaces);
                  }
               }
               catch (ServerException e)
               {
                  // A failed request skips this container only.
                  continue;
               }
            }
            put(verHM, securableContainer, (ACE[]) opCache2.get(secureID));
         }
      }
      //step through each container
      if (opCache.size() != 0)
      {
         Object[] securables = opCache.keys();
         for (int j = 0; j < securables.length; j++)
         {
            View parent = (View) securables[j];
            Variant.TSHashMap hm = (Variant.TSHashMap) opCache.get(parent);
            ISecurableContainer[] containerA = (ISecurableContainer[]) hm
                  .keys(new ISecurableContainer[0]);

            int[] objectIDs = toIntArray(hm);

            SecurityAccess.GetACLDetails aclDetails = null;
            try
            {
               aclDetails = SecurityAccess.getContainerLevelACL(m_server, parent, 0, objectIDs, containerA, type, true);
            }
            catch (ServerException e)
            {
               continue;
            }

            for (int k = 0; k < objectIDs.length; k++)
            {
               Variant.TSHashMap verHM = (Variant.TSHashMap) securablesContainerHM.get(parent);
               put(verHM, hm.get(new Integer(objectIDs[k])), SecurityAccess.ACEManager.fromRaw(aclDetails
                     .exists(objectIDs[k]), aclDetails.getAceManagers(objectIDs[k]), null));
            }
         }
      }

      // Projects are stored at the top level of the Type's map. A single Project uses its
      // getRights(type); several share one request with 2 as the type argument. Neither path
      // catches ServerException.
      if (projectContainers.size() != 0)
      {
         ISecurableContainer[] containerA = (ISecurableContainer[]) projectContainers
               .keys(new ISecurableContainer[0]);
         if (projectContainers.size() == 1)
         {
            ACE[] rights = containerA[0].getRights(type);
            int[] objectIDs = toIntArray(projectContainers);
            put(securablesContainerHM, (ISecurableContainer) projectContainers.get(new Integer(objectIDs[0])), rights);
         }
         else
         {
            int[] objectIDs = toIntArray(projectContainers);
            SecurityAccess.GetACLDetails aclDetails = SecurityAccess.getContainerLevelACL(m_server, null, 2, objectIDs, containerA, type, true);
            for (int k = 0; k < objectIDs.length; k++)
            {
               put(securablesContainerHM, (ISecurableContainer) projectContainers.get(new Integer(objectIDs[k])),
                     SecurityAccess.ACEManager.fromRaw(aclDetails.exists(objectIDs[k]), aclDetails
                           .getAceManagers(objectIDs[k]), null));
            }
         }
      }
      // Views are stored in their own nested map keyed by themselves, which is created here if the
      // first loop has not. One View uses getRights(type); several share one request with 1 as the
      // type argument.
      if (viewContainers.size() != 0)
      {
         ISecurableContainer[] containerA = (ISecurableContainer[]) viewContainers
               .keys(new ISecurableContainer[0]);
         if (viewContainers.size() == 1)
         {
            ACE[] rights = containerA[0].getRights(type);
            int [] objectIDs = toIntArray(viewContainers);
            Variant.TSHashMap verHM = (Variant.TSHashMap)securablesContainerHM.get((View)viewContainers.get(new Integer(objectIDs[0])));
            if(verHM == null)
            {
               verHM = new Variant.TSHashMap();
               securablesContainerHM.put((View)viewContainers.get(new Integer(objectIDs[0])), verHM);
            }
            put(verHM, (View)viewContainers.get(new Integer(objectIDs[0])), rights);
         }
         else
         {
            int [] objectIDs = toIntArray(viewContainers);


            SecurityAccess.GetACLDetails aclDetails = SecurityAccess.getContainerLevelACL(m_server, null, 1, objectIDs, containerA, type, true);
            for (int k = 0; k < objectIDs.length; k++)
            {
               Variant.TSHashMap verHM = (Variant.TSHashMap)securablesContainerHM.get((View)viewContainers.get(new Integer(objectIDs[k])));
               if(verHM == null)
               {
                  verHM = new Variant.TSHashMap();
                  securablesContainerHM.put((View)viewContainers.get(new Integer(objectIDs[k])), verHM);
               }
               put(verHM, (View)viewContainers.get(new Integer(objectIDs[k])),
                     SecurityAccess.ACEManager.fromRaw(aclDetails.exists(objectIDs[k]), aclDetails
                           .getAceManagers(objectIDs[k]), null));
            }
         }
      }
   }

   /**
    * Returns the cached ACL, calling populate on a miss. Null also covers a known absent ACL
    * (NO_ACL) and a fetch that stored nothing because the object was deleted, the request failed
    * or sparse rights had no data. Only a fetch that stored nothing is retried on the next call,
    * since it left no key.
    */
   public ACE[] getRights(ISecurable securable)
   {
      if (securable == null)
      {
         Assert.nullArgument("ISecurable");
      }
      // View is cached on its own map
      View view = getView(securable);
      Variant.TSHashMap securableMapHM = m_securableAclCache;

      // The nested View map is created up front, so the containsKey check and the read below use
      // the map populate writes into.
      if(view != null)
      {
         securableMapHM = (Variant.TSHashMap) m_securableAclCache.get(view);
         if(securableMapHM == null)
         {
            securableMapHM =  new Variant.TSHashMap();
            m_securableAclCache.put(view, securableMapHM);
         }
      }
      ACE[] rights = null;
      if (!securableMapHM.containsKey(securable))
      {
         populate(new ISecurable[] { securable });
      }
      rights = get(securableMapHM, securable);
      return rights;
   }

   /**
    * Same as the securable overload with the Type level in front; a miss runs the container
    * populate for this type only.
    */
   public ACE[] getRights(ISecurableContainer container, Type type)
   {
      if (container == null)
      {
         Assert.nullArgument("ISecurableContainer");
      }

      if (type == null)
      {
         Assert.nullArgument("Type");
      }
      // Container cache keyed by type
      m_securableContainerAclCache.putIf(type, new Variant.TSHashMap());
      Variant.TSHashMap projectRightsHM = (Variant.TSHashMap) m_securableContainerAclCache.get(type);
      View view = getView(container);
      Variant.TSHashMap verHM = projectRightsHM;
      if(view != null)
      {
         verHM = (Variant.TSHashMap) projectRightsHM.get(view);
         if(verHM == null)
         {
            verHM =  new Variant.TSHashMap();
            projectRightsHM.put(view, verHM);
         }
      }
      ACE[] rights = null;
      if (!verHM.containsKey(container))
      {
         populate(new ISecurableContainer[] { container }, type);
      }
      rights = get(verHM, container);
      return rights;
   }

   /**
    * Returns the key IDs in key order and, as a side effect, adds an Integer ID to object entry
    * per key to the same map, which callers use to match fetched ACLs back. Every key is cast to
    * ISecurable, so it must run before the map holds Integer keys. Keys that are not
    * TypedResource, Filter or Query keep ID 0.
    */
   private int[] toIntArray(Variant.TSHashMap hmp)
   {
      int [] objectIDs = new int [hmp.size()];
      ISecurable [] keys = new ISecurable [hmp.size()];
      int idx = 0;
      Object [] opKeys = hmp.keys();
      for(int i=0;i< opKeys.length;i++)
      {
         ISecurable securable= (ISecurable) opKeys[i] ;
         if(securable instanceof TypedResource)
            objectIDs[idx] = ((TypedResource)securable).getID();
         else if(securable instanceof Filter)
            objectIDs[idx] = ((Filter)securable).getID();
         else if(securable instanceof Query)
            objectIDs[idx] = ((Query)securable).getID();
         keys[idx] = securable;
         idx++;
      }
      for(int i=0;i<objectIDs.length;i++)
         hmp.put(Variant.toInteger(objectIDs[i]), keys[i]);
      return(objectIDs);
   }

   /**
    * First write wins: a present key, even one holding NO_ACL, is never replaced, so new rights
    * need a remove first; a null map is ignored. Each stored ACE gets the key as m_context, tying
    * it to the object or container it was fetched for.
    */
   private void put(Variant.TSHashMap hmp, Object key, ACE[] value)
   {
      if (hmp == null || hmp.containsKey(key))
      {
         return;
      }
      if (value == null)
      {
         if (g_sparseRights == false)
         {
            hmp.put(key, NO_ACL);
         }
      }
      else
      {
         hmp.put(key, value);
         for (int j = 0; j < value.length; j++)
         {
            value[j].m_context = key;
         }
      }
   }

   /**
    * Absent keys and NO_ACL both give null.
    */
   private ACE[] get(Variant.TSHashMap hmp, Object key)
   {
      ACE[] rights = null;
      if (hmp == null || !hmp.containsKey(key))
      {
         return null;
      }
      rights = (ACE[]) hmp.get(key);
      if (rights == NO_ACL)
      {
         return null;
      }
      return rights;
   }

   //can be view, viewmember item
   private View getView(ISecurable securable)
   {
      // A View maps to itself, a ViewMember to its View and a PromotionState to its promotion
      // model's View; anything else gets null and is cached at the top level.
      if (securable instanceof View)
      {
         return (View) securable;
      }
      if (securable instanceof ViewMember)
      {
         ViewMember viewMember = (ViewMember)securable;
         return viewMember.getView();
      }
      if (securable instanceof PromotionState)
      {
         PromotionState pstate = (PromotionState) securable;
         return pstate.getPromotionModel().getView();
      }
      return (null);
   }

   private View getView(ISecurableContainer container)
   {
      // Same as the securable overload except that PromotionState is not considered.
      if (container instanceof View)
      {
         return (View) container;
      }
      if (container instanceof ViewMember)
      {
         ViewMember viewMember = (ViewMember)container;
         return viewMember.getView();
      }
      return (null);
   }

   /**
    * Built once and reused until discardUserGroups or a remove sets m_ACLForPrivileges to null.
    * Only groups with nonzero permission flags contribute, and none do when the system policy
    * skips group privilege checks; the resulting empty array is cached too.
    */
   private void addACEsForPrivileges(Vector vector)
   {
      if(m_ACLForPrivileges == null)
      {
         Vector groupPrivilegesVector = new Vector();
         if (getPrivilegesEnabled())
         {
            Group[] Groups = m_server.getAdministration().getGroups();
            for (int i = 0; i < Groups.length; i++)
            {
               Group Group = Groups[i];
               if (Group.getPermissionFlags() == 0)
               {
                  continue;
               }
               groupPrivilegesVector.addElement(EffectiveACE.forGroupPrivileges(m_server, Group));
            }
         }
         m_ACLForPrivileges = (EffectiveACE[]) groupPrivilegesVector.toArray(new EffectiveACE[groupPrivilegesVector.size()]);
      }
      addAll(m_ACLForPrivileges, vector);
   }

   private void addAll(EffectiveACE[] aaceEffectiveACE, Vector vector)
   {
      if (aaceEffectiveACE != null)
      {
         for (EffectiveACE ele: aaceEffectiveACE)
         {
            vector.addElement(ele);
         }
      }
   }

   /**
    * Because of the short-circuit, container ACLs are consulted only when the object has no ACL of
    * its own. An implied entry follows either ACL; with neither, only the missing-ACL entry is
    * added.
    */
   private void addACEsForACL(ISecurable securable, Vector vector)
   {
      if (addACEsForObjectLevelACL(securable, vector)
            || addACEsForContainerLevelACL(securable.getParentContainer(), securable.getType(), vector)){
         addImpliedACE(securable, vector);
      }
      else{
         addACEforMissingACL(vector);
      }
   }

   /**
    * The implied entry here uses the container mask, which adds creation rights for ViewMember and
    * View types.
    */
   private void addACEsForACL(ISecurableContainer container, Type type, Vector vector)
   {
      if (addACEsForContainerLevelACL(container, type, vector)){
         addImpliedACE(container, type, vector);
      }
      else{
         addACEforMissingACL(vector);
      }
   }

   private void addACEforMissingACL(Vector vector)
   {
      EffectiveACE eace = EffectiveACE.forMissingACL(m_server);
      vector.addElement(eace);
   }

   private boolean addACEsForObjectLevelACL(ISecurable securable, Vector vector)
   {
      EffectiveACE[] eaceA = getObjectLevelACL(securable);
      if(eaceA != null)
      {
         addAll(eaceA, vector);
         return true;
      }
      return false;
   }

   /**
    * Goes through getRights, so a cache miss fetches from the server; each ACE is wrapped as an
    * object entry for this securable.
    */
   private EffectiveACE[] getObjectLevelACL(ISecurable securable)
   {
      ACE[] acesA = getRights(securable);
      EffectiveACE[] effectiveACEs = null;

      if (acesA != null)
      {
         int size = acesA.length;
         effectiveACEs = new EffectiveACE[size];
         for (int m = 0; m < size; m++)
         {
            effectiveACEs[m] = EffectiveACE.forObjectACE(m_server, acesA[m], securable);
         }
      }
      return effectiveACEs;
   }

   private boolean addACEsForContainerLevelACL(ISecurableContainer container, Type type, Vector vector)
   {
      EffectiveACE[] effectiveACEs = getContainerLevelACLEx(container, type);
      if(effectiveACEs != null)
      {
         addAll(effectiveACEs, vector);
         return true;
      }
      return false;
   }

   /**
    * Walks up the parents until a container has an ACL for the type, and every container visited
    * caches the answer. Example: folder C without ACL under B without ACL under A with an ACL; a
    * lookup on C stores A's container entries under A, B and C. A chain with no ACL up to the root
    * is stored as NO_EFFECTIVE_ACL.
    */
   private EffectiveACE[] getContainerLevelACLEx(ISecurableContainer container, Type type)
   {
      if (container == null)
      {
         return null;
      }
      EffectiveACE[] effectiveACEs = getCachedContainerACL(container, type);
      if (effectiveACEs != null)
      {
         return effectiveACEs != NO_EFFECTIVE_ACL ? effectiveACEs : null;
      }
      ACE[] races = getRights(container, type);

      if (races != null)
      {
         int size = races.length;
         effectiveACEs = new EffectiveACE[size];
         for (int m = 0; m < size; m++)
         {
            effectiveACEs[m] = EffectiveACE.forContainerACE(m_server, races[m], container, type);
         }
      }
      else
      {
         effectiveACEs = getContainerLevelACLEx(container.getParentContainer(), type);
      }
      setCachedContainerACL(container, type, effectiveACEs != null ? effectiveACEs : NO_EFFECTIVE_ACL);
      return effectiveACEs;
   }

   /**
    * Lookup is by the type's class ID, not the Type object, then by View if any. A miss gives
    * null; NO_EFFECTIVE_ACL is returned as is for the caller to interpret.
    */
   private EffectiveACE[] getCachedContainerACL(ISecurableContainer container, Type type)
   {
      if (m_containerAclCache != null)
      {
         Integer typeKey = new Integer(type.getClassID());
         Variant.TSHashMap securablesHM = (Variant.TSHashMap) m_containerAclCache.get(typeKey);
         if (securablesHM != null)
         {
            View view = getView(container);
            if(view == null)
               return (EffectiveACE[]) securablesHM.get(container);
            Variant.TSHashMap verHM = (Variant.TSHashMap) securablesHM.get(view);
            if(verHM != null)
               return (EffectiveACE[]) verHM.get(container);
         }
      }
      return null;
   }

   private void setCachedContainerACL(ISecurableContainer container, Type type, EffectiveACE[] ece)
   {
      // Writes the layout getCachedContainerACL reads, creating the class-ID bucket and the View's
      // nested map when missing.
      Integer typeKey = Variant.toInteger(type.getClassID());
      Variant.TSHashMap securablesHM = (Variant.TSHashMap) m_containerAclCache.get(typeKey);
      if (securablesHM == null)
      {
         securablesHM = new Variant.TSHashMap();
         m_containerAclCache.put(typeKey, securablesHM);
      }
      View view = getView(container);
      if(view == null)
         securablesHM.put(container, ece);
      else
      {
         Variant.TSHashMap verHM = (Variant.TSHashMap) securablesHM.get(view);
         if(verHM == null)
         {
            verHM = new Variant.TSHashMap();
            securablesHM.put(view, verHM);
         }
         verHM.put(container, ece);
      }
   }

   private void addImpliedACE(ISecurable securable, Vector vector)
   {
      addImpliedACE(getAllRights(securable), vector);
   }

   private void addImpliedACE(ISecurableContainer securable, Type type, Vector vector)
   {
      int idAllAccessList = getAllRights(securable, type);
      addImpliedACE(idAllAccessList, vector);
   }

   /**
    * Example: an all-rights mask of 0b1110 with one All Users entry flagged 0b0110 leaves 0b1000,
    * so one missing-ACE entry for that bit is appended. If All Users entries cover every bit,
    * nothing is added.
    */
   private void addImpliedACE(int rights, Vector vector)
   {
      int unspecifiedPermissions = getUnspecifiedPermissions(rights, EffectiveACE.ID_ALL_USERS, vector);
      if (unspecifiedPermissions != 0)
      {
         EffectiveACE eace = EffectiveACE.forMissingACE(m_server, unspecifiedPermissions);
         vector.addElement(eace);
      }
   }

   /**
    * Clears every bit mentioned by an entry for the given principal ID, whether it grants or
    * denies; entries for other principals leave bits untouched.
    */
   private int getUnspecifiedPermissions(int rights, int userOrGroupID, Vector vector)
   {
      int unspecifiedPermissions = rights;
      Object[] eaceAry = vector.toArray();
      for (int i = 0; i < eaceAry.length; i++)
      {
         EffectiveACE eace = (EffectiveACE) eaceAry[i];
         if (eace.getPrncpl().getID() == userOrGroupID)
         {
            unspecifiedPermissions &= ~(eace.getPermissionFlags());
         }
      }
      return unspecifiedPermissions;
   }

   /**
    * Uses the policy fetched once by getSystemPolicy; discard does not reset it.
    */
   private boolean getPrivilegesEnabled()
   {
      return !getSystemPolicy().getSkipGroupPrivilegesCheck();
   }

   private SystemPolicy getSystemPolicy()
   {
      if (m_policy == null)
      {
         m_policy = m_server.getAdministration().getPolicy();
      }
      return m_policy;
   }

   private int getAllRights(ISecurable securable)
   {
      return getAllRights(securable.getType());
   }

   /**
    * Within Item.Type, File.Type gets the file mask and other item types the item mask. An
    * unrecognised type reports an internal error through Assert and otherwise falls back to the
    * generic object mask.
    */
   private int getAllRights(Type securableType)
   {
      if (securableType instanceof Item.Type)
      {
         if (securableType instanceof File.Type)
         {
            return (getFileRights());
         }
         return (getItemRights());
      }
      else if (securableType instanceof Folder.Type)
      {
         return (getFolderRights());
      }
      else if (securableType instanceof View.Type)
      {
         return (getViewRights());
      }
      else if (securableType instanceof Project.Type)
      {
         return (getProjectRights());
      }
      else if (securableType instanceof PromotionState.Type)
      {
         return (getPromotionStateRights());
      }
      else if (securableType instanceof ViewMember.Type)
      {
         return (getItemRights());
      }
      Assert.internalError("AccessRightsManager.getAllRights(), type=" + securableType.getName());
      return (getGenericObjectRights());
   }

   private int getGenericObjectRights()
   {
      return (Permission.GENERIC_SEE_OBJECT.getID() | Permission.GENERIC_MODIFY_OBJECT.getID()
            | Permission.GENERIC_DELETE_OBJECT.getID() | Permission.GENERIC_CHANGE_ACCESS_RIGHTS.getID());
   }

   private int getGenericItemRights()
   {
      return (getGenericObjectRights() | Permission.ITEM_SEE_HISTORY.getID()
            | Permission.ITEM_PERFORM_MAINTENANCE.getID() | Permission.ITEM_LOCK_EXCLUSIVELY.getID() | Permission.ITEM_BREAK_EXCLUSIVE_LOCK
            .getID());
   }

   private int getItemRights()
   {
      return (getGenericItemRights() | getItemLabelRights() | getItemLinkRights());
   }

   private int getItemLabelRights()
   {
      return (Permission.ITEM_ADD_TO_VIEW_LABEL.getID() | Permission.ITEM_ADD_TO_REVISION_LABEL.getID()
            | Permission.ITEM_DETACH_FROM_VIEW_LABEL.getID() | Permission.ITEM_DETACH_FROM_REVISION_LABEL.getID());
   }

   private int getItemLinkRights()
   {
      return (Permission.ITEM_SEE_LINKS.getID() | Permission.ITEM_CREATE_LINKS.getID()
            | Permission.ITEM_MODIFY_LINKS.getID() | Permission.ITEM_DELETE_LINKS.getID());
   }

   private int getFileRights()
   {
      // Its lock bits are already in getItemRights, so OR-ing them again changes nothing; the file
      // mask adds only check-in and check-out.
      return (getItemRights() | Permission.ITEM_LOCK_EXCLUSIVELY.getID() | Permission.ITEM_BREAK_EXCLUSIVE_LOCK
            .getID()
            | Permission.FILE_CHECKIN.getID() | Permission.FILE_CHECKOUT.getID());
   }

   private int getViewLabelRights()
   {
      return (Permission.VIEW_CREATE_VIEW_LABEL.getID() | Permission.VIEW_CREATE_REVISION_LABEL.getID()
            | Permission.VIEW_EDIT_VIEW_LABEL.getID() | Permission.VIEW_EDIT_REVISION_LABEL.getID()
            | Permission.VIEW_DELETE_VIEW_LABEL.getID() | Permission.VIEW_DELETE_REVISION_LABEL.getID());
   }

   private int getFolderRights()
   {
      // Holds exactly the same permissions as getItemRights, listed in another order.
      return (getGenericObjectRights() | Permission.ITEM_SEE_HISTORY.getID() | getItemLabelRights()
            | getItemLinkRights() | (Permission.ITEM_PERFORM_MAINTENANCE.getID() | Permission.ITEM_LOCK_EXCLUSIVELY
            .getID() | Permission.ITEM_BREAK_EXCLUSIVE_LOCK.getID()));
   }

   private int getViewRights()
   {
      return (getGenericObjectRights() | getViewLabelRights()
            | Permission.VIEW_DEFINE_PROMOTION_MODEL.getID() | Permission.VIEW_OVERRIDE_DEFAULT_TYPES.getID());
   }

   private int getProjectRights()
   {
      return (getGenericObjectRights());
   }

   private int getPromotionStateRights()
   {
      // Not built on the generic object mask: only changing access rights and modifying status.
      return (Permission.GENERIC_CHANGE_ACCESS_RIGHTS.getID() | Permission.PROMOTION_STATE_MODIFY_STATUS.getID());
   }

   private int getAllRights(ISecurableContainer container, Type type)
   {
      // Container masks add rights that exist only at container level: create, share, modify
      // behavior and, when supported, move for ViewMember types, and create-new-object for View
      // types. Other types get the plain type mask.
      int rights = getAllRights(type);

      if (type instanceof ViewMember.Type)
      {
         rights |= getItemContainerRights();
      }
      else if (type instanceof View.Type)
      {
         rights |= getViewContainerRights();
      }
      return (rights);
   }

   private int getItemContainerRights()
   {
      // ITEM_MOVE is included only when the server supports the release twelve-zero features.
      if (m_server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() == false)
      {
         return (
                    Permission.GENERIC_CREATE_NEW_OBJECT.getID() |
                          Permission.ITEM_SHARE.getID() |
                          Permission.ITEM_MODIFY_BEHAVIOR.getID());
      }
      return (
                       Permission.GENERIC_CREATE_NEW_OBJECT.getID() |
                             Permission.ITEM_SHARE.getID() |
                             Permission.ITEM_MOVE.getID() |
                             Permission.ITEM_MODIFY_BEHAVIOR.getID());

   }

   private int getViewContainerRights()
   {
      return (Permission.GENERIC_CREATE_NEW_OBJECT.getID());
   }

   /**
    * Every isAccessGranted and accessTest overload ends in the memoized accessTest below; the
    * securable and container overloads build or reuse the effective list first.
    */
   public boolean isAccessGranted(Principal principal, PermissionCollection rights, ISecurable securable)
   {
      return (isAccessGranted(principal, rights, getEffectiveRights(securable)));
   }

   public boolean isAccessGranted(Principal principal, PermissionCollection rights, ISecurableContainer container,
         Type type)
   {
      return (isAccessGranted(principal, rights, getEffectiveRights(container, type)));
   }

   public boolean isAccessGranted(Principal principal, PermissionCollection rights, EffectiveACE[] acl)
   {
      return (accessTest(principal, rights, acl).isGranted());
   }

   public AccessTestResults accessTest(Principal principal, PermissionCollection rights, ISecurable securable)
   {
      return (accessTest(principal, rights, getEffectiveRights(securable)));
   }

   public AccessTestResults accessTest(Principal principal, PermissionCollection rights, ISecurableContainer container,
         Type type)
   {
      return (accessTest(principal, rights, getEffectiveRights(container, type)));
   }

   public AccessTestResults accessTest(Principal principal, PermissionCollection rights, EffectiveACE[] acl)
   {
      // A null principal is tested as ID -1. Results are memoized by principal ID, requested bits
      // and the ACE list, compared element by element with isEqualTo. Equal lists built separately
      // share one entry until discardUserGroups or a remove. Groups resolve through
      // getAccessListForGroup and every other principal through getAccessListForUser.
      int id = (principal!=null) ? principal.getID() : -1;
      AccessCache cacheTmp = new AccessCache(id, rights.getPermissions(), acl);
      AccessTestResults res = (AccessTestResults) m_accessCache.get(cacheTmp);
      if (res != null)
      {
         return res;
      }

      boolean isGranted = true;
      Vector matches = new Vector();
      isGranted = accessTest(id, rights.getPermissions(), acl,
         matches, (principal instanceof Group));

      // translate results to array
      MatchedACE[] explanation = (MatchedACE[]) matches.toArray(new MatchedACE[matches.size()]);
      res = new AccessTestResults(isGranted, explanation);

      // store results in a map
      m_accessCache.put(cacheTmp, res);
      return res;
   }

   /**
    * Checks the requested permissions against the ACEs that apply to the principal
    * or its groups, optionally collecting the matched ACEs.
   */
   private boolean accessTest(int principalID, int rights, EffectiveACE[] acessList,
         Vector matches, boolean isLookingForGroup)
   {
      // The explanation records a missing-ACL entry with index -1.
      if (acessList == null)
      {
         // aces not supplied, no info, return granted=true
         if (matches != null)
         {
            EffectiveACE eace = EffectiveACE.forMissingACL(m_server);
            MatchedACE det = new MatchedACE(-1, rights, eace);
            matches.addElement(det);
         }
         return true;
      }

      // The principal's own ID plus the group IDs (All Users among them) whose ACEs also apply to
      // it. isForPrincipal matches an ACE against this list.
      int[] lists = (isLookingForGroup ? getAccessListForGroup(principalID)
         : getAccessListForUser(principalID));

      boolean isGranted = true;
      int privsToCheck = rights;
      int aclCount = acessList.length;

      // Each requested bit is decided by the first applicable entry that mentions it, since its
      // bits are then removed from privsToCheck. Example: request 0b0110; a group entry granting
      // 0b0010 leaves 0b0100; a later deny for the user on 0b0100 makes the result false and
      // leaves 0.
      for (int i = 0; i < aclCount; i++)
      {
         if (privsToCheck == 0)
         {
            break;
         }

         EffectiveACE ace = acessList[i];

         int m = ace.getPermissionFlags();
         int matchedPrivs = m & privsToCheck;
         if (matchedPrivs == 0)
         {
            continue;
         }

         if (!isForPrincipal(ace, lists))
         {
            continue;
         }

         // One denied bit refuses the whole request.
         if (!ace.isGranted())
         {
            isGranted = false;
         }
         // With an explanation requested the scan continues past a deny so every matched entry is
         // recorded; without one it stops at the first deny.
         if (matches != null)
         {
            MatchedACE det = new MatchedACE(i, matchedPrivs, ace);
            matches.addElement(det);
         }
         else
            if (!isGranted)
            {
               // we were not asked to explain
               break;
            }
         privsToCheck &= ~matchedPrivs;
      }
      // Bits no applicable entry mentions count as denied, explained by a missing-ACE entry with
      // index -1.
      if (privsToCheck != 0)
      {
         isGranted = false; // some rights were not matched
         if (matches != null)
         {
            EffectiveACE eace = EffectiveACE.forMissingACE(m_server, privsToCheck);
            MatchedACE det = new MatchedACE(-1, privsToCheck, eace);
            matches.addElement(det);
         }
      }
      return isGranted;
   }

   /**
    * The user's groups and All Users, followed by the user's own ID last. Cached per user ID until
    * discard or any remove.
    */
   private int[] getAccessListForUser(int userID)
   {
      Integer userIdKeyHash = Variant.toInteger(userID);

      // Cached per user id
      int[] idsCache = (int[]) m_userAccessLists.get(userIdKeyHash);
      if (idsCache != null)
      {
         return idsCache;
      }

      Vector groups = new Vector();
      Group[] Groups = m_server.getAdministration().getGroups();
      // Membership is tested against every group the administration lists, through the cached user
      // record.
      for (int i = 0; i < Groups.length; i++)
      {
         Group group = Groups[i];
         if (m_server.findCachedUser(userID).isMemberOf(group))
         {
            groups.addElement(group);
         }
      }
      String errorMsg = null;
      // Only a user with no groups is validated; an unknown or deleted ID throws
      // IllegalArgumentException with a localized message, and nothing is cached for it.
      if (groups.size() == 0)
      {
         User user = m_server.findUser(userID);
         if (user == null)
         {
            errorMsg = Res.getString("USERID_INVALID");
            throw new IllegalArgumentException(errorMsg);
         }
         if (user.isDeleted())
         {
            errorMsg = Res.getString("USERID_DELETED");
            throw new IllegalArgumentException(errorMsg);
         }
      }
      // All Users is added to every list returned, and the user's own ID fills the extra last
      // slot, so a member of two groups gets four IDs.
      groups.addElement(Group.ALL_USERS);
      Group[] groupsA = (Group[])groups.toArray(new Group[0]);
      idsCache = new int[groupsA.length + 1];
      for (int i = 0; i < idsCache.length - 1; i++)
      {
         Group group = groupsA[i];
         idsCache[i] = group.getID();
      }
      idsCache[idsCache.length - 1] = userID;

      m_userAccessLists.put(userIdKeyHash, idsCache);

      return idsCache;
   }

   /**
    * The group, all its ancestors through getParent and All Users. An unknown group gives an empty
    * list, which no ACE matches.
    */
   private int[] getAccessListForGroup(int groupID)
   {
      // Check cache
      // we cache on the group id
      Integer keyOne = Variant.toInteger(groupID);
      int[] ids = (int[]) m_groupAccessLists.get(keyOne);
      if (ids != null)
      {
         return ids;
      }

      Vector groups = new Vector();
      Group group = m_server.getAdministration().findGroup(groupID);
      // Order is All Users first, then the group and upward, so a group nested two levels deep
      // gives All Users, the group, its parent and its grandparent.
      if (group != null)
         groups.addElement(Group.ALL_USERS);
      while (group != null)
      {
         groups.addElement(group);
         group = group.getParent();
      }
      Group[] groupsA = (Group[]) groups.toArray(new Group[0]);
      ids = new int[groupsA.length];

      for (int i = 0; i < ids.length; i++)
      {
         group = groupsA[i];
         ids[i] = group.getID();
      }

      m_groupAccessLists.put(keyOne, ids);

      return ids;
   }

   /**
    * Matching is by principal ID only, so an ACE for a group applies to any principal whose list
    * contains that group's ID.
    */
   private boolean isForPrincipal(ACE ace, int[] lists)
   {
      boolean isForPrincipal = false;
      int pID = ace.getPrncpl().getID();
      for (int n = 0; n < lists.length; n++)
      {
         if (pID == lists[n])
         {
            isForPrincipal = true;
            break;
         }
      }
      return isForPrincipal;
   }

   // INSTANCE DATA MEMBERS
   private transient Server m_server;
   /**
    * Fetched lazily by getSystemPolicy and never reset by discard.
    */
   private transient SystemPolicy m_policy;
   transient long m_lastAccessRightsEventProcessed; // value is from last change processed
   /**
    * Group privilege entries; null until addACEsForPrivileges builds them.
    */
   private transient EffectiveACE[] m_ACLForPrivileges;

   /**
    * Integer user ID to an int array of group IDs, All Users and the user ID.
    */
   private transient Variant.TSHashMap m_userAccessLists;
   /**
    * Integer group ID to an int array of All Users and the group's ancestry.
    */
   private transient Variant.TSHashMap m_groupAccessLists;
   /**
    * AccessCache key to the AccessTestResults memo for accessTest.
    */
   private transient Variant.TSHashMap m_accessCache;

   /**
    * Integer Type class ID to container, or View to nested map, to the EffectiveACE array
    * governing that container, possibly inherited, or NO_EFFECTIVE_ACL.
    */
   private transient Variant.TSHashMap m_containerAclCache;
   private transient Variant.TSHashMap m_securableAclCache; // keyed by securable, or by View for a nested per-view map
   /**
    * Type to container, or View to nested map, to the ACE array fetched for that type.
    */
   private transient Variant.TSHashMap m_securableContainerAclCache;
   /**
    * Securable, or View to nested map, to its effective EffectiveACE array.
    */
   private transient Variant.TSHashMap m_securableEffectiveACECache;
   /**
    * Type to container, or View to nested map, to its effective EffectiveACE array.
    */
   private transient Variant.TSHashMap m_securableContainerEffectiveACECache;

   /**
    * Set on first use in populate through classForName and shared by every instance.
    */
   static Class projectClass ;
   static Class viewClass ;
   static Class filterClass ;
   static Class queryClass ;
   static Class promotionStateClass ;
   static Class folderClass ;
   // INNER CLASSES
   private static final class AccessCache
   {
      /**
       * Key for the accessTest memo. Example hash: principal 5 with permissions 3 and no ACEs
       * gives 5 + 37 * 3 = 116, and each ACE adds 37 times its hashCode.
       */
      AccessCache(int principalID, int permissions, EffectiveACE[] aces)
      {
         m_principalID = principalID;
         m_permissions = permissions;
         m_aces = aces;

         // compute hash
         m_hash = (m_principalID + (37 * m_permissions));
         if (m_aces != null)
         {
            for (int i = 0; i < m_aces.length; i++)
            {
               m_hash += (37 * m_aces[i].hashCode());
            }
         }
      }

      public int hashCode()
      {
         return m_hash;
      }

      /**
       * ACE lists must match in length and order, element by element through isEqualTo; a null
       * list equals only another null list.
       */
      public boolean equals(Object obj)
      {
         if (this == obj)
         {
            return true;
         }
         if (!(obj instanceof AccessCache))
         {
            return false;
         }

         AccessCache other = (AccessCache) obj;
         if (other.m_principalID != m_principalID)
         {
            return false;
         }
         if (other.m_permissions != m_permissions)
         {
            return false;
         }

         if ((other.m_aces == null) != (m_aces == null))
         {
            return false;
         }
         if (other.m_aces!=null && m_aces!=null)
         {
            if (other.m_aces.length != m_aces.length)
            {
               return false;
            }
            for(int i=0; i<other.m_aces.length; i++)
            {
               if (!other.m_aces[i].isEqualTo(m_aces[i]))
               {
                  return false;
               }
            }
         }
         return true;
      }

      // FIELDS
      private int m_principalID;
      private int m_permissions;
      private EffectiveACE[] m_aces;
      private int m_hash;
   }// end of inner class

   /**
    * Fields are final, and the same instance, explanation array included, is returned on every
    * memo hit.
    */
   public static final class AccessTestResults
   {
      AccessTestResults(boolean isGranted, MatchedACE[] explanation)
      {
         m_bGranted = isGranted;
         m_explanation = explanation;
      }

      public boolean isGranted()
      {
         return (m_bGranted);
      }

      public MatchedACE[] getExplanation()
      {
         return (m_explanation);
      }

      // FIELDS
      private final boolean m_bGranted;
      private final MatchedACE[] m_explanation;
   }

   /**
    * A missing class becomes NoClassDefFoundError with the original exception as its cause, so
    * callers need no checked-exception handling.
    */
   static Class classForName(String clas)
   {
      try
      {
         return (Class.forName(clas));
      }
      catch (ClassNotFoundException e)
      {
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
   }
}
