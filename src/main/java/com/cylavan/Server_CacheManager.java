/*
 * Keeps client-side caches of a repository's types, users, groups, projects, views and
 * access-control lists current from MPX messages. The nested Server_CacheManager_MPXClient turns
 * each incoming message into one event per data entry. It passes each event through delete-view,
 * new-view and new-project filters, which rewrite or hold back related events, and then routes it
 * by event class to this manager's handlers. Handlers update lazily created caches, fan out to
 * per-class and per-view cache managers, and post Runnables to the event queue so that marshalers
 * bound to that queue are called. Connected servers are tracked in connect order to pick the base
 * class's server.
 */
package com.cylavan;

import com.cylavan.exceptions.MPXException;
import com.cylavan.util.Assert;
import com.cylavan.util.GUID;
import com.cylavan.util.ReadWriteLock;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Relies on CacheManager for the selected server (super.setServer, getServer) and for MPX enabling
 * (isMPXEnabled, super.enableMPX, super.disableMPX). This subclass adds the specific caches, the
 * marshaler registries and the dispatch of each MPX event type.
 */
final class Server_CacheManager extends CacheManager
{
     /**
      * Builds the marshaler, server, class-ID and manager tables that later calls rely on. The
      * user, group, project and view caches stay null here and are created on first use by their
      * getters.
      */
     Server_CacheManager(Server server)
     {
          super(server);
   
          m_MPXNotifyEventMarshalers = new Hashtable();
          m_MPXServerControlEventMarshalers = new Hashtable();
          m_MPXStatusEventMarshalers = new Hashtable();
          m_nMPXMessageCount = 0;
          m_servers = new Hashtable();
          m_cacheClients = new Hashtable();
          m_classIDMap = new Hashtable();
          m_accessRightsCache = new AccessRightsCache();
          m_accessRightsEventReceived = 0;
          // Needs m_servers from the lines above, because setServer locks on that table and reads
          // it. A server that is not yet connected is not recorded; with the table empty,
          // setBestServer passes null to the base class, replacing the server given to super at
          // construction.
          setServer(server);

          // Captured once from the constructor's server. getRevisionLevel keeps returning this
          // value even after setServer or removeServer changes the selected server.
          m_nRevisionLevel = server.getRevisionLevel();

          // The type cache is created unconditionally, so getTypeCache, toTypeID and toTypeName
          // can rely on it being non-null.
          m_typeCache = new Type.Type_Cache(this, 25);
          m_typeCacheManagers = new Hashtable(25);
          m_viewCacheManagers = new Hashtable();
     }

     /**
      * Creates the single event queue on first request. It uses double-checked locking on this
      * manager together with the volatile m_eventQueue, so concurrent callers end up sharing one
      * queue.
      */
     protected MPXEventQueue getEventQueue()
     {
          if (m_eventQueue == null)
          {
               synchronized (this)
               {
                    Server server = getServer();

                    // When a logged-on server is selected, the project and view caches are
                    // created, if still missing, before the queue is. With no server or no logon
                    // they are left as they are.
                    if (server != null && server.isLoggedOn())
                    {
                         getProjectCache(server);
                         getViewCache(server);
                    }

                    // Checked again inside the lock because another thread may have created the
                    // queue while this one waited.
                    if (m_eventQueue == null)
                    {
                         m_eventQueue = new MPXEventQueue(this);

                         // Must invalidate the event queue array.
                         m_queues = null;
                    }
               }
          }

          return m_eventQueue;
     }

     /**
      * Reads the queue into a local and clears both fields before killing it. As a result
      * getEventQueues builds a fresh empty array, and a later getEventQueue makes a new queue
      * instead of returning the one being shut down.
      */
     protected void killEventQueue()
     {
          MPXEventQueue eventQueue = m_eventQueue;
          m_eventQueue = null;
          m_queues = null;

          if (eventQueue != null)
               eventQueue.kill();
     }

     /**
      * Drops this manager's references to the queue without calling kill, unlike killEventQueue.
      * The next getEventQueue call creates a new queue.
      */
     protected void unregisterEventQueue()
     {
          m_eventQueue = null;
          m_queues = null;
     }

     /**
      * Marks every cache that has been created as dirty, then every per-class and per-view
      * manager. Caches that are still null are skipped.
      */
     public void setAllDirty()
     {
          Type.Type_Cache typeCache;
          User_Cache userCache;
          User_Cache userAccountCache;
          Group_Cache groupCache;
          Group_Cache groupAccountCache;
          Project.Project_Cache projectCache;
          View.View_Cache viewCache;
          View_CacheManager viewCacheManager;
          Object[] keys;
          int i;

          // Each field is copied into a local first, so the null test and the call use the same
          // reference.
          if (null != (typeCache = m_typeCache))
               typeCache.setAllDirty();
          if (null != (userCache = m_userCache))
               userCache.setAllDirty();
          if (null != (userAccountCache = m_userAccountCache))
               userAccountCache.setAllDirty();
          if (null != (groupCache = m_groupCache))
               groupCache.setAllDirty();
          if (null != (groupAccountCache = m_groupAccountCache))
               groupAccountCache.setAllDirty();
          if (null != (projectCache = m_projectCache))
               projectCache.setAllDirty();
          if (null != (viewCache = m_viewCache))
               viewCache.setAllDirty();

          synchronized (m_typeCacheManagers)
          {
               // Keys are copied to an array, and each manager is called while the table's own
               // monitor is held. Hashtable's put and remove lock that same monitor, so no manager
               // is added or removed mid-pass. Entries here are only put, non-null, by
               // getTypeCacheManager.
               keys = m_typeCacheManagers.keySet().toArray();
               for (i = 0; i < keys.length; i++)
                    ((Type_CacheManager)m_typeCacheManagers.get(keys[i])).setAllDirty();
          }

          synchronized (m_viewCacheManagers)
          {
               keys = m_viewCacheManagers.keySet().toArray();
               for (i = 0; i < keys.length; i++)
               {
                    // The null check covers a key whose entry is missing when it is read back.
                    viewCacheManager = (View_CacheManager)m_viewCacheManagers.get(keys[i]);
                    if (viewCacheManager != null)
                         viewCacheManager.setAllDirty();
               }
          }
     }

     /**
      * Factory for the MPX client. The client is bound to this manager and dispatches every
      * received event back into it.
      */
     public MPXClient newMPXClient(Server server, EventHandlerProfile profile) throws MPXException
     {
          return new Server_CacheManager_MPXClient(this, server, profile);
     }

     Type_CacheManager getTypeCacheManager(int classID)
     {
          return getTypeCacheManager(classID, true);
     }

     /**
      * Returns the manager for a class ID, creating it only when bCreate is true. Callers passing
      * false get null for a class that no one has asked for yet.
      */
     Type_CacheManager getTypeCacheManager(int classID, boolean bCreate)
     {
          Integer key;
          Type_CacheManager typeCacheManager;

          key = new Integer(classID);
          typeCacheManager = (Type_CacheManager)m_typeCacheManagers.get(key);
          // Double-checked creation. The unlocked get serves the common case, and the repeat get
          // under the table lock keeps two threads from each creating and storing a manager for
          // the same class ID.
          if (typeCacheManager == null && bCreate)
          {
               synchronized (m_typeCacheManagers)
               {
                    typeCacheManager = (Type_CacheManager)m_typeCacheManagers.get(key);
                    if (typeCacheManager == null)
                    {
                         typeCacheManager = new Type_CacheManager(this, classID);
                         m_typeCacheManagers.put(key, typeCacheManager);
                    }
               }
          }

          return typeCacheManager;
     }

     /**
      * Chooses the manager key for a view and always creates the manager if it is absent, passing
      * the view's read-only flag and project ID.
      */
     View_CacheManager getViewCacheManager(View view)
     {
          int viewID = view.getViewID();

          // A reference view whose parent is accessible shares its parent's manager: for view 7
          // with accessible parent 3, the key becomes 3. If the parent is missing or not
          // accessible, the view's own ID is used.
          if(view.getParentView() != null && view.getParentView().isAccessible() && view.isReference() )
               viewID = view.getParentView().getViewID();

          return getViewCacheManager(viewID, true, view.isReadOnly(), view.getProject().getID());
     }

     /**
      * Lookup by ID only. It creates nothing while the event queue is absent, but once the queue
      * exists the private overload forces creation, with read-only false and project ID -1.
      */
     View_CacheManager getViewCacheManager(int viewID)
     {
          return getViewCacheManager(viewID, false, false, -1);
     }

     /**
      * Finds or creates the manager for one view ID and subscribes a newly created one to its
      * view-specific MPX subjects. Once the event queue is running, it also makes sure the
      * manager's tip configuration manager exists.
      */
     private View_CacheManager getViewCacheManager(int viewID, boolean bCreate, boolean bReadOnly, int projectID)
     {
          boolean bEventQueueStarted;
          boolean bCreatedCacheManager;
          Integer key;
          View_CacheManager viewCacheManager;

          // While an event queue exists, every lookup creates a manager. Events that arrive for a
          // view then build its manager instead of finding null.
          bEventQueueStarted = m_eventQueue != null;
          if (bEventQueueStarted)
               bCreate = true;

          key = new Integer(viewID);
          viewCacheManager = (View_CacheManager)m_viewCacheManagers.get(key);
          // Same double-checked pattern as getTypeCacheManager. bCreatedCacheManager records
          // whether this thread made the entry, so that only that thread subscribes.
          if (viewCacheManager == null && bCreate)
          {
               bCreatedCacheManager = false;
               synchronized (m_viewCacheManagers)
               {
                    viewCacheManager = (View_CacheManager)m_viewCacheManagers.get(key);
                    if (viewCacheManager == null)
                    {
                         bCreatedCacheManager = true;

                         viewCacheManager = new View_CacheManager(this, viewID, bReadOnly, projectID);
                         m_viewCacheManagers.put(key, viewCacheManager);
                    }
               }
               // Subscription happens after the table lock is released, so the table is not held
               // during the call to enableViewSpecificMPXSubjects.
               if (bCreatedCacheManager)
               {
                    // Subscribe to all MPX messages for this view.
                    try
                    {
                         enableViewSpecificMPXSubjects(viewID);
                    }
                    catch (MPXException ex)
                    {
                         // On failure, the view cache (if it exists) is flagged as not
                         // MPX-enabled, and the exception goes to handleMPXException, which
                         // dirties all caches and posts status 0. The new manager stays in the
                         // table.
                         if (m_viewCache != null)
                              m_viewCache.markViewMPXEnabled(false);
                         handleMPXException(ex);
                    }
               }

          }

          // On this path bCreate was forced to true, so the tip configuration manager is created
          // if missing.
          if (bEventQueueStarted && viewCacheManager != null)
               viewCacheManager.getViewConfigCacheManager(ViewConfiguration.createTip(), bCreate);

          return viewCacheManager;
     }
  
     /**
      * Reports whether a view's manager holds cached configuration. An unknown view ID gives
      * false, and no manager is created.
      */
     public boolean hasViewConfigCached(int viewID)
     {
          Integer key;
          View_CacheManager viewCacheManager;

          key = new Integer(viewID);
   
          if(m_viewCacheManagers != null)
          {
            viewCacheManager = (View_CacheManager)m_viewCacheManagers.get(key);
            if (viewCacheManager != null)
              return viewCacheManager.hasViewConfigCached();
          }

          return false;
     }

     /**
      * Removes the view's manager and then drops its view-specific subscriptions. An MPXException
      * from unsubscribing is swallowed, so the removal stands either way. A view with no manager
      * is still unsubscribed.
      */
     public void removeViewCacheManager(int viewID)
     {
          m_viewCacheManagers.remove(new Integer(viewID));

          // Unsubscribe from view specific subjects.
          try
          {
               disableViewSpecificMPXSubjects(viewID);
          }
          catch (MPXException ex)
          {
          }
     }

     /**
      * Sets the server that the user and group caches use for fetching and for wrapping entries in
      * User and Group objects; the user and group event handlers also use it. It is separate from
      * the server chosen by setBestServer.
      */
     public void setCurrentServerInstance(Server server)
     {
          m_currentServerInstance = server;
     }   

     public int getRevisionLevel()
     {
          return m_nRevisionLevel;
     }

     // Statistics

     public int getMPXMessageCount()
     {
          // Counts events reaching the class, view-config, folder-hierarchy, folder-content,
          // object, item, filter and query handlers. User, group, project, view, label and folder
          // events are counted once, through handleMPXObjectEvent. Notify, group-membership,
          // access-rights and server-control events are not counted.
          return m_nMPXMessageCount;
     }

     Type.Type_Cache getTypeCache()
     {
          return m_typeCache;
     }

     /**
      * Created on the first call that passes a non-null server, from that server's GROUP type.
      * With no server and no cache yet, it returns null.
      */
     Group_Cache getGroupCache(Server server)
     {
          if (m_groupCache == null && server != null)
               m_groupCache = new Group_Cache(this, server.getTypes().GROUP, server);

          return m_groupCache;
     }

     /**
      * Variant taking explicit metadata. It creates the cache even when server is null, and it
      * ignores metaData if the cache already exists.
      */
     Group_Cache getGroupCache(Type.MetaData metaData, Server server)
     {
          if (m_groupCache == null)
               m_groupCache = new Group_Cache(this, metaData, server);

          return m_groupCache;
     }

     /**
      * The group account cache is a second Group_Cache built the same way. It is fed by
      * handleMPXGroupAccountEvent, which fills in description, parent, privilege mask and type,
      * and it is created and dirtied independently of m_groupCache.
      */
     Group_Cache getGroupAccountCache(Server server)
     {
          if(m_groupAccountCache == null && server != null)
               m_groupAccountCache = new Group_Cache(this, server.getTypes().GROUP, server);

          return m_groupAccountCache;
     }

     Group_Cache getGroupAccountCache(Type.MetaData metaData, Server server)
     {
          if (m_groupAccountCache == null)
               m_groupAccountCache = new Group_Cache(this, metaData, server);

          return m_groupAccountCache;
     }
     /**
      * Created only when a server is given. handleMPXProjectEvent reads the field directly and so
      * never creates it.
      */
     Project.Project_Cache getProjectCache(Server server)
     {
          if (m_projectCache == null && server != null)
               m_projectCache = new Project.Project_Cache(this, server.getTypes().PROJECT);

          return m_projectCache;
     }

     /**
      * Same lazy rule as the project cache. getEventQueue calls this and getProjectCache before
      * creating the queue when a logged-on server is selected.
      */
     View.View_Cache getViewCache(Server server)
     {
          if (m_viewCache == null && server != null)
               m_viewCache = new View.View_Cache(this, server.getTypes().VIEW);

          return m_viewCache;
     }

   boolean hasUserCache()
   {
     return m_userCache != null;
   }

   boolean hasGroupCache()
   {
     return m_groupCache != null;
   }

     /**
      * The user cache holds ID and full name. handleMPXUserEvent calls this with
      * m_currentServerInstance, so an incoming event can create the cache when a current server is
      * set.
      */
     User_Cache getUserCache(Server server)
     {
          if (m_userCache == null && server != null)
               m_userCache = new User_Cache(this, server.getTypes().USER, server);

          return m_userCache;
     }

     User_Cache getUserCache(Type.MetaData metaData, Server server)
     {
          if (m_userCache == null)
               m_userCache = new User_Cache(this, metaData, server);

          return m_userCache;
     }

     /**
      * The user account cache is a separate User_Cache. MPX user events only mark it dirty, and it
      * alone receives group-membership events.
      */
     User_Cache getUserAccountCache(Server server)
     {
          if (m_userAccountCache == null && server != null)
               m_userAccountCache = new User_Cache(this, server.getTypes().USER, server);

          return m_userAccountCache;
     }

     User_Cache getUserAccountCache(Type.MetaData metaData, Server server)
     {
          if (m_userAccountCache == null)
               m_userAccountCache = new User_Cache(this, metaData, server);

          return m_userAccountCache;
     }   

     /**
      * Returns a cached array holding zero or one queue. The array is rebuilt whenever
      * getEventQueue, killEventQueue or unregisterEventQueue has reset m_queues to null. Posting
      * code loops over this array, so with no queue nothing is posted.
      */
     public MPXEventQueue[] getEventQueues()
     {
          if (m_queues != null)
               return m_queues;

          if (m_eventQueue == null)
               m_queues = new MPXEventQueue[0];
          else
               m_queues = new MPXEventQueue[] { m_eventQueue };

          return m_queues;
     }

     void handleMPXServerControlEvent(MPXEvent.MPXServerControlEvent event)
     {
          // Every control event first marks all caches dirty, whatever its function code.
          setAllDirty();

          // Codes 11 and 12 become status events 3 and 4 for the status marshalers. Codes 1 and 2
          // are forwarded to the server-control marshalers. Codes 3 through 10, 13 and any
          // unlisted code have no further effect.
          switch (event.getControlFunction())
          {
               case 11 :
                    onMPXStatusEvent(3, null);
                    break;
               case 12 :
                    onMPXStatusEvent(4, null);
                    break;
               case 1 :
               case 2 :
                    onMPXServerControlEvent(event);
                    break;
               case 3 :
               case 4 :
               case 5 :
               case 6 :
               case 7 :
               case 8 :
               case 9 :
               case 10 :
               case 13 :
                    break;
          }
     }

     /**
      * Posts one runnable per queue. Each runnable later calls only the marshalers bound to its
      * own queue, so a marshaler is called once, from its own queue.
      */
     private void onMPXServerControlEvent(MPXEvent.MPXServerControlEvent event)
     {
          MPXEventQueue[] queues;
          int i;
          MPXEventQueue queue;

          queues = getEventQueues();
          for (i = 0; i < queues.length; i++)
          {
               queue = queues[i];
               queue.postEvent(new ServerControlEventRunnable(this, queue, event));
          }
     }

     /**
      * Carries the queue as well as the event, so the deferred call can select the marshalers that
      * belong to that queue.
      */
     private static final class ServerControlEventRunnable implements Runnable
     {
          private ServerControlEventRunnable(Server_CacheManager manager, MPXEventQueue queue, MPXEvent.MPXServerControlEvent event)
          {
               m_queue = queue;
               m_event = event;
               m_manager = manager;
          }

          public void run()
          {
               m_manager.invokeMPXServerControlMarshalers(m_queue, m_event);
          }

          private final MPXEventQueue m_queue;
          private final MPXEvent.MPXServerControlEvent m_event;
          private final Server_CacheManager m_manager;
     }

     /**
      * The marshalers are the keys of a table used as a set. The key array is a snapshot, so
      * marshalers added or removed during this pass do not change it. Each marshaler whose
      * getEventQueue is not this queue is skipped.
      */
     private void invokeMPXServerControlMarshalers(MPXEventQueue queue, MPXEvent.MPXServerControlEvent event)
     {
          Object[] keys;
          Server.ServerControlEvent_Marshaler marshaler;
          int i;

          keys = m_MPXServerControlEventMarshalers.keySet().toArray();
          for (i = 0; i < keys.length; i++)
          {
               marshaler = (Server.ServerControlEvent_Marshaler)keys[i];
               if (marshaler == null || marshaler.getEventQueue() != queue)
                    continue;
               marshaler.handleMPXServerControlEvent(event);
          }         
     }

     // Support asynchronous ServerControlEvents
     public void addMPXServerControlEventMarshaler(Server.ServerControlEvent_Marshaler marshaler)
     {
          // Keyed by the marshaler itself, so adding the same marshaler twice keeps a single
          // entry.
          m_MPXServerControlEventMarshalers.put(marshaler, marshaler);
     }

     void removeMPXServerControlEventMarshaler(Server.ServerControlEvent_Marshaler marshaler)
     {
          m_MPXServerControlEventMarshalers.remove(marshaler);
     }

     /**
      * Only a call made while MPX is disabled subscribes. It enables the base subjects first, then
      * the view-specific subjects of every existing view manager, then posts status event 1. The
      * queue thread is started on every call if a queue exists.
      */
     public void enableMPX(Server server, EventHandlerProfile profile) throws MPXException
     {
          if (!isMPXEnabled())
          {
               super.enableMPX(server, profile);

               // Must enable MPX on all ViewSpecific subjects once the Server-wide subjects are enabled.
               Object[] keys = m_viewCacheManagers.keySet().toArray();
               // If subscribing a view throws, the exception leaves the method before status 1 is
               // posted and before the queue thread is started.
               for (int i = 0; i < keys.length; i++)
               {
                    View_CacheManager viewCacheManager = (View_CacheManager)m_viewCacheManagers.get(keys[i]);
                    if (viewCacheManager != null)
                         enableViewSpecificMPXSubjects(viewCacheManager.getViewID());
               }

               onMPXStatusEvent(1, null);
          }

          if (m_eventQueue != null)
               m_eventQueue.startThread();
     }

     /**
      * Posts status 2 only when MPX was enabled; a second call does nothing.
      */
     public void disableMPX()
     {
          if (isMPXEnabled())
          {
               super.disableMPX();
               onMPXStatusEvent(2, null);
          }
     }

     /**
      * Always reports the exception as handled. It dirties every cache and posts status 0 carrying
      * the exception.
      */
     boolean handleMPXException(MPXException ex)
     {
          setAllDirty();
          onMPXStatusEvent(0, ex);
          return true;
     }

     /**
      * Status codes used in this class: 0 with an exception from handleMPXException, 1 after
      * enableMPX, 2 after disableMPX, and 3 and 4 from control functions 11 and 12.
      */
     private void onMPXStatusEvent(int code, MPXException ex)
     {
          MPXEventQueue[] queues;
          int i;
          MPXEventQueue queue;

          queues = getEventQueues();
          for (i = 0; i < queues.length; i++)
          {
               queue = queues[i];
               queue.postEvent(new StatusEventRunnable(this, queue, code, ex));
          }
     }

     /**
      * Deferred status delivery. It holds the target queue so that invokeMPXStatusMarshalers can
      * select that queue's marshalers.
      */
     private static final class StatusEventRunnable implements Runnable
     {
          private StatusEventRunnable(Server_CacheManager manager, MPXEventQueue queue, int code, MPXException ex)
          {
               m_queue = queue;
               m_type = code;
               m_exception = ex;
               m_manager = manager;
          }

          public void run()
          {
               m_manager.invokeMPXStatusMarshalers(m_queue, m_type, m_exception);
          }

          private final MPXEventQueue m_queue;
          private final int m_type;
          private final MPXException m_exception;
          private final Server_CacheManager m_manager;
     }

     /**
      * Calls handleMPXStatusEvent on each registered status marshaler bound to the given queue,
      * working from a snapshot of the keys.
      */
     private void invokeMPXStatusMarshalers(MPXEventQueue queue, int code, MPXException ex)
     {
          Object[] keys;
          Server.MPXStatus_Marshaler marshaler;
          int i;

          keys = m_MPXStatusEventMarshalers.keySet().toArray();
          for (i = 0; i < keys.length; i++)
          {
               marshaler = (Server.MPXStatus_Marshaler)keys[i];
               if (marshaler == null || marshaler.getEventQueue() != queue)
                    continue;
               marshaler.handleMPXStatusEvent(code, ex);
          }         
     }

     // Support asynchronous MPXStatusEvents
     void addMPXStatusEventMarshaler(Server.MPXStatus_Marshaler marshaler)
     {
          // Set semantics, as with the server-control marshalers: one entry per marshaler.
          m_MPXStatusEventMarshalers.put(marshaler, marshaler);
     }

     void removeMPXStatusEventMarshaler(Server.MPXStatus_Marshaler marshaler)
     {
          m_MPXStatusEventMarshalers.remove(marshaler);
     }

     // MPX Event handlers
     void handleMPXClassEvent(MPXEvent.MPXClassEvent event)
     {
          View_CacheManager viewCacheManager;
          Object[] keys;
          int i;

          // The type cache sees the class event first, then every view manager does. The loop runs
          // while holding the table's monitor, so table reads and writes elsewhere wait until it
          // finishes.
          m_nMPXMessageCount++;

          getTypeCache().handleMPXClassEvent(event);
          synchronized (m_viewCacheManagers)
          {
               keys = m_viewCacheManagers.keySet().toArray();

               for(i=0; i<keys.length; i++)
               {
                    viewCacheManager = (View_CacheManager)m_viewCacheManagers.get(keys[i]);
                    if(viewCacheManager != null)
                         viewCacheManager.handleMPXClassEvent(event);
               }
          }
     }
     void handleMPXViewConfigEvent(MPXEvent.MPXViewConfigEvent event)
     {
          View_CacheManager viewCacheManager;

          // Counted before the lookup, so events for views without a manager still count.
          m_nMPXMessageCount++;

          // Goes through getViewCacheManager(int), which creates the manager only when the event
          // queue exists. Otherwise an event for a view with no manager is dropped at the null
          // check.
          viewCacheManager = getViewCacheManager(event.getViewID());
          if (viewCacheManager == null)
               return;

          viewCacheManager.handleMPXViewConfigEvent(event);
     }

     void handleMPXFolderHierarchyEvent(MPXEvent.MPXFolderHierarchyEvent event)
     {
          int i;
          View_CacheManager viewCacheManager;
          Object[] keys;

          // Every view manager sees the hierarchy event under the table lock, and only after that
          // does the typed-resource marshaller see it.
          m_nMPXMessageCount++;

          synchronized (m_viewCacheManagers)
          {
               keys = m_viewCacheManagers.keySet().toArray();

               for(i=0; i<keys.length; i++)
               {
                    viewCacheManager = (View_CacheManager)m_viewCacheManagers.get(keys[i]);
                    if (viewCacheManager != null)
                         viewCacheManager.handleMPXFolderHierarchyEvent(event);
               }
          }

          getTypedResourceEvent_Marshaller().handleMPXTypeResourceEvent(event);
     }

     void handleMPXFolderContentEvent(MPXEvent.MPXFolderContentEvent event)
     {
          int i;
          View_CacheManager viewCacheManager;
          Object[] keys;

          // Same order as folder-hierarchy events: all view managers first, then the
          // typed-resource marshaller.
          m_nMPXMessageCount++;

          synchronized (m_viewCacheManagers)
          {
               keys = m_viewCacheManagers.keySet().toArray();

               for(i=0; i<keys.length; i++)
               {
                    viewCacheManager = (View_CacheManager)m_viewCacheManagers.get(keys[i]);
                    if (viewCacheManager != null)
                         viewCacheManager.handleMPXFolderContentEvent(event);
               }
          }

          getTypedResourceEvent_Marshaller().handleMPXTypeResourceEvent(event);
     }

     /**
      * Routes an object event by the type name of its class ID. A class ID unknown to the type
      * cache gives null and goes straight to the generic handler.
      */
     void dispatchMPXObjectEvent(MPXEvent.MPXObjectEvent event)
     {
          String typeName;

          // Example: an event whose class ID maps to the canonical Project name goes to
          // handleMPXProjectEvent. That handler updates the project cache and then calls
          // handleMPXObjectEvent, so the generic fan-out and counting still happen exactly once.
          typeName = toTypeName(event.getClassID());

          if (typeName == null)
               handleMPXObjectEvent(event);

          else if (typeName.equals(Type.MetaData.getCanonicalName("UserObject")))
               handleMPXUserEvent(event);

          else if(typeName.equals(Type.MetaData.getCanonicalName("Project")))
               handleMPXProjectEvent(event);

          else if(typeName.equals(Type.MetaData.getCanonicalName("View")))
               handleMPXViewEvent(event);

          else if(typeName.equals(Type.MetaData.getCanonicalName("ConfigLabel")))
               handleMPXLabelEvent(event);

          else if (typeName.equals(Type.MetaData.getCanonicalName("GroupObject")))
               handleMPXGroupEvent(event);

          else if (typeName.equals(Type.MetaData.getCanonicalName("Folder")))
               handleMPXFolderEvent(event);

          else
               handleMPXObjectEvent(event);
     }

     /**
      * Updates the user cache and the user account cache with the same event, then runs the
      * generic object handling.
      */
     void handleMPXUserEvent(MPXEvent.MPXObjectEvent event)
     {
          User_Cache userCache;
          User_Cache userAccountCache;

          // Uses the current server instance. When it is null, only caches that already exist are
          // updated, and none are created.
          userCache = getUserCache(m_currentServerInstance);
          if (userCache != null)
               userCache.handleMPXUserEvent(event);

          userAccountCache = getUserAccountCache(m_currentServerInstance);
          if (userAccountCache != null)
               userAccountCache.handleMPXUserAccountEvent(event);

          handleMPXObjectEvent(event);
     }

     void handleMPXGroupEvent(MPXEvent.MPXObjectEvent event)
     {
          Group_Cache groupCache;
          Group_Cache groupAccountCache;

          // Same pattern as user events: the basic group cache, then the account cache, then the
          // generic object handling.
          groupCache = getGroupCache(m_currentServerInstance);
          if (groupCache != null)
               groupCache.handleMPXGroupEvent(event);

          groupAccountCache = getGroupAccountCache(m_currentServerInstance);
          if (groupAccountCache != null)
               groupAccountCache.handleMPXGroupAccountEvent(event);

          handleMPXObjectEvent(event);
     }

     /**
      * Only the user account cache receives membership changes. There is no message count and no
      * generic fan-out.
      */
     void handleMPXGroupMembershipEvent(MPXEvent.MPXGroupMembershipEvent event)
     {
          User_Cache userAccountCache;

          userAccountCache = getUserAccountCache(m_currentServerInstance);
          if (userAccountCache != null)
               userAccountCache.handleMPXGroupMembershipEvent(event);
     }

     void handleMPXAccessRightsEvent(MPXEvent.MPXAccessRightsEvent event)
     {
          AccessRightsCache cache;

          // Records the wall-clock time, in milliseconds, of the most recent access-rights event
          // before the cache drops the affected entries.
          m_accessRightsEventReceived = new Date().getTime();
          cache = getAccessRightsCache();
          cache.handleMPXAccessRightsEvent(event);
     }

     void handleMPXProjectEvent(MPXEvent.MPXObjectEvent event)
     {
          // Uses the field directly, so a project event never creates the project cache.
          if (m_projectCache != null)
               m_projectCache.handleMPXProjectEvent(event);

          handleMPXObjectEvent(event);
     }

     void handleMPXViewEvent(MPXEvent.MPXObjectEvent event)
     {
          View_CacheManager viewCacheManager;

          // Order: the view cache, then generic handling (which already reaches every view manager
          // through handleMPXObjectEvent), then handleMPXViewEvent on the manager of the view
          // whose ID is the event's object ID.
          if (m_viewCache != null)
               m_viewCache.handleMPXViewEvent(event);

          handleMPXObjectEvent(event);

          // This lookup creates the manager when the event queue exists.
          viewCacheManager = getViewCacheManager(event.getObjectID());
          if (viewCacheManager != null)
               viewCacheManager.handleMPXViewEvent(event);
     }

     /**
      * Label events go to every view manager and then through the generic object handling.
      */
     void handleMPXLabelEvent(MPXEvent.MPXObjectEvent event)
     {
          View_CacheManager viewCacheManager;
          Object[] keys;
          int i;

          synchronized (m_viewCacheManagers)
          {
               keys = m_viewCacheManagers.keySet().toArray();

               for(i=0; i<keys.length; i++)
               {
                    viewCacheManager = (View_CacheManager)m_viewCacheManagers.get(keys[i]);
                    if(viewCacheManager != null)
                         viewCacheManager.handleMPXLabelEvent(event);
               }
          }

          handleMPXObjectEvent(event);
     }

     void handleMPXFolderEvent(MPXEvent.MPXObjectEvent event)
     {
          // Folder object events get only the generic handling; the view managers receive them
          // there.
          handleMPXObjectEvent(event);
     }

     void handleMPXObjectEvent(MPXEvent.MPXObjectEvent event)
     {
          Type_CacheManager typeCacheManager;
          View_CacheManager viewCacheManager;
          Object[] keys;
          int i;

          // Reaches the per-class manager only if it already exists, then the typed-resource
          // marshaller, then every view manager under the table lock.
          m_nMPXMessageCount++;

          typeCacheManager = getTypeCacheManager(event.getClassID(), false);   // Don't make an object just to lose an event.
          if (typeCacheManager != null)
               typeCacheManager.handleMPXObjectEvent(event);

          getTypedResourceEvent_Marshaller().handleMPXTypeResourceEvent(event);

          synchronized (m_viewCacheManagers)
          {
               keys = m_viewCacheManagers.keySet().toArray();
               for(i=0; i<keys.length; i++)
               {
                    viewCacheManager = (View_CacheManager)m_viewCacheManagers.get(keys[i]);
                    if(viewCacheManager != null)
                         viewCacheManager.handleMPXObjectEvent(event);
               }
          }
     }

     // Utility factory
     TypedResource.TypedResourceEvent_Marshaller m_typeResourceEventMarshaller = null;
     /**
      * Created on first use, without locking, and reused for all later events.
      */
     TypedResource.TypedResourceEvent_Marshaller getTypedResourceEvent_Marshaller()
     {
          if (m_typeResourceEventMarshaller == null)
               if (m_typeResourceEventMarshaller == null)
                    m_typeResourceEventMarshaller = new TypedResource.TypedResourceEvent_Marshaller(this);

          return m_typeResourceEventMarshaller;
     }


     void handleMPXItemEvent(MPXEvent.MPXItemEvent event)
     {
          int i;
          View_CacheManager viewCacheManager;
          Object[] keys;

          // Item events go to all view managers and then to the typed-resource marshaller.
          m_nMPXMessageCount++;

          synchronized (m_viewCacheManagers)
          {
               keys = m_viewCacheManagers.keySet().toArray();

               for (i=0; i<keys.length; i++)
               {
                    viewCacheManager = (View_CacheManager)m_viewCacheManagers.get(keys[i]);
                    if (viewCacheManager != null)
                         viewCacheManager.handleMPXItemEvent(event);
               }
          }

          getTypedResourceEvent_Marshaller().handleMPXTypeResourceEvent(event);
     }


     // MPX Filter Event handlers
     // handleMPXFilterEvent doesn't require a View, since the classID information is complete.
     void handleMPXFilterEvent(MPXEvent.MPXFilterEvent event)
     {
          Type_CacheManager typeCacheManager;

          m_nMPXMessageCount++;

          // The event's subtype value serves as the class ID key.
          typeCacheManager = getTypeCacheManager(event.getEventSubtype(), false);  // Don't make an object just to lose an event.
          if(typeCacheManager != null)
               typeCacheManager.handleMPXFilterEvent(event);
     }

     void handleMPXQueryEvent(MPXEvent.MPXQueryEvent event)
     {
          Type_CacheManager typeCacheManager;

          m_nMPXMessageCount++;

          // Query events use the subtype as the class ID, like filter events.
          typeCacheManager = getTypeCacheManager(event.getEventSubtype(), false);  // Don't make an object just to lose an event.
          if(typeCacheManager != null)
               typeCacheManager.handleMPXQueryEvent(event);
     }

     /**
      * Notify events are not counted. One runnable per queue later calls the notify marshalers
      * bound to that queue.
      */
     void handleMPXNotifyEvent(MPXEvent.MPXNotifyEvent event)
     {
          MPXEventQueue[] queues;
          int i;
          MPXEventQueue queue;

          queues = getEventQueues();
          for (i = 0; i < queues.length; i++)
          {
               queue = queues[i];

               queue.postEvent(new NotifyEventRunnable(this, queue, event));
          }
     }

     /**
      * Deferred notify delivery for one queue.
      */
     private static final class NotifyEventRunnable implements Runnable
     {
          private NotifyEventRunnable(Server_CacheManager manager, MPXEventQueue queue, MPXEvent.MPXNotifyEvent event)
          {
               m_queue = queue;
               m_event = event;
               m_manager = manager;
          }

          public void run()
          {
               m_manager.invokeMPXNotifyMarshalers(m_queue, m_event);
          }

          private final MPXEventQueue m_queue;
          private final MPXEvent.MPXNotifyEvent m_event;
          private final Server_CacheManager m_manager;
     }

     /**
      * Same snapshot-and-filter pattern as the status and server-control marshaler calls.
      */
     private void invokeMPXNotifyMarshalers(MPXEventQueue queue, MPXEvent.MPXNotifyEvent event)
     {
          Object[] keys;
          View.NotificationEvent_Marshaler marshaler;
          int i;

          keys = m_MPXNotifyEventMarshalers.keySet().toArray();
          for (i = 0; i < keys.length; i++)
          {
               marshaler = (View.NotificationEvent_Marshaler)keys[i];
               if (marshaler == null || marshaler.getEventQueue() != queue)
                    continue;
               marshaler.handleMPXNotifyEvent(event);
          }               
     }

     /**
      * Registered under the marshaler itself, giving one entry per marshaler.
      */
     void addMPXNotifyEventMarshaler(View.NotificationEvent_Marshaler marshaler)
     {
          m_MPXNotifyEventMarshalers.put(marshaler, marshaler);
     }

     void removeMPXNotifyEventMarshaler(View.NotificationEvent_Marshaler marshaler)
     {
          m_MPXNotifyEventMarshalers.remove(marshaler);
     }

     // Locate the on-demand cache corresponding to the specified classID.
     private Type_CacheManager getTypeCacheManager(String thetypeName, boolean bCreate)
     {
          int classID;

          // toClassID returns -1 for an unknown name, which yields null without touching the
          // manager table.
          classID = toClassID(thetypeName);
          if(classID != -1)
            return getTypeCacheManager(classID, bCreate);

          return null;
     }


   /**
    * Converts the result of toTypeID to an int, giving -1 for an unknown name.
    */
   int toClassID(String typeName)
   {
     Integer typeID = toTypeID(typeName);
     return (typeID != null ? typeID.intValue() : -1);
   }

     /**
      * Looks up a class ID by database table name: the parameter is compared with getDBTableName
      * values. On a miss it adds every cached type's table name and ID to m_classIDMap, then tries
      * once more. Entries are only ever added. An unknown name gives Integer -1, not null, and
      * repeats the full scan on every call.
      */
     Integer toTypeID(String typeName)
     {
          int i, typeID;
          Type.Type_Cache typeCache;
          Type.MetaData metaData;
          String dbTableName;

          Integer key = (Integer)m_classIDMap.get(typeName);
          if(key == null)
          {
               typeCache = getTypeCache();
               int[] typeIDs = typeCache.getCachedIDs();
               for (i = 0; i < typeIDs.length; i++)
               {
                    typeID = typeIDs[i];
                    metaData = (Type.MetaData)typeCache.getCached(typeID);
                    if(metaData != null)
                    {
                      dbTableName = metaData.getDBTableName();
                      m_classIDMap.put(dbTableName, new Integer(typeID));
                    }
               }

               key = (Integer)m_classIDMap.get(typeName);
          }

          return (key != null ? key : new Integer(-1));
     }

    private Hashtable m_typeNameMap = new Hashtable();

    /**
     * Maps a class ID to its type name, rebuilding m_typeNameMap from every cached type's metadata
     * on a miss. Returns null when the ID is still unknown after the rebuild.
     */
    String toTypeName(int typeID)
    {
          int i;
          Type.Type_Cache typeCache;
          Type.MetaData metaData;
          String typeName;

          // The key is built from the argument before the loop reuses typeID as its loop variable,
          // so the final lookup still uses the requested ID.
          Integer key = new Integer(typeID);
          String value = (String)m_typeNameMap.get(key);
          if (value == null)
          {
               typeCache = getTypeCache();
               int[] typeIDs = typeCache.getCachedIDs();
               for (i = 0; i < typeIDs.length; i++)
               {
                    typeID = typeIDs[i];
                    metaData = (Type.MetaData)typeCache.getCached(typeID);
                    if (metaData != null)
                    {
                         typeName = metaData.getName();
                         m_typeNameMap.put(new Integer(typeID), typeName);
                    }
               }

               value = (String)m_typeNameMap.get(key);
          }

          return value;
     }

     // Methods for managing multiple Servers.

     public void removeServer(Server server)
     {
          // Removes the server and reselects under the same lock that setServer uses. Removing the
          // selected server moves the base class to another connected server, or to null.
          synchronized (m_servers)
          {
               m_servers.remove(server);
               setBestServer();
          }
     }

     // Logon to a Server.
     public void setServer(Server server)
     {
          synchronized (m_servers)
          {
               // Only connected servers that are not yet present are recorded, so a repeated
               // setServer keeps the original connect order. m_serverCount is static and shared by
               // every Server_CacheManager: servers added as 0 and then 1 prefer the second while
               // both are connected.
               if (server != null && server.isConnected() && !m_servers.containsKey(server))
                    m_servers.put(server, new Integer(m_serverCount++));

               // Reselection runs even when nothing was added, so calling setServer with null or
               // with a disconnected server still refreshes the choice.
               setBestServer();
          }
     }

     /**
      * Callers hold the m_servers lock. The result is the connected registered server with the
      * highest connect order, or null when none is connected.
      */
     private void setBestServer()
     {
          Object[] keys;
          int i;
          Server server;
          Integer connectOrder;

          if (m_servers.size() == 0)
          {
               super.setServer(null);
               return;
          }

          keys = m_servers.keySet().toArray();

          // If the current server is not usable, take the first connected one.
          server = getServer();
          // The current server only seeds the search. It is replaced by the first connected entry,
          // in the table's unspecified key order, when it is null, disconnected or not registered.
          if (server == null || !server.isConnected() || !m_servers.containsKey(server))
          {
               for (i = 0; i < keys.length; i++)
               {
                    if (((Server)keys[i]).isConnected())
                    {
                         server = (Server)keys[i];
                         break;
                    }
               }
          }

          // If we still don't have a server, set it to null.
          if (server == null)
          {
               super.setServer(null);
               return;
          }

          // Prefer the connected server with the highest connect order.
          connectOrder = (Integer)m_servers.get(server);
          // Example: current server A has order 0, B is connected with order 2, and C is
          // disconnected with order 1. C is skipped, and B replaces A because comparing 0 to 2
          // gives a negative result.
          for (i = 0; i < keys.length; i++)
          {
               if (((Server)keys[i]).isConnected() && connectOrder.compareTo((Integer)m_servers.get(keys[i])) < 0)
               {
                    server = (Server)keys[i];
                    connectOrder = (Integer)m_servers.get(keys[i]);
               }
          }

          super.setServer(server);
     }

     /**
      * Cache of Group_Data entries, filled by fetchAll through refreshAll and by MPX group events.
      * m_bCacheDirty starts true, so the first refreshAll that finds a refresh needed does a full
      * fetch.
      */
     final static class Group_Cache extends TypedResource_Cache
     {
          public Group_Cache(Server_CacheManager cacheManager, Type type, Server server)
          {
               super(cacheManager, type);
          }

          Group_Cache(Server_CacheManager cacheManager, Type.MetaData metaData, Server server)
          {
               super(cacheManager, metaData);
          }

          // MPX Event handlers
          synchronized void handleMPXGroupEvent(MPXEvent.MPXObjectEvent event)
          {
               String verb;
               Group.Group_Data groupData;
               MPXEventQueue[] queues;
               int i;
               MPXEventQueue queue;

               // The event's data is built before the verb is examined. New stores it, Modify and
               // Delete compare it with the cached entry, and any other verb marks the whole cache
               // dirty. Listeners are notified in every case.
               verb = event.getEventVerb();
               groupData = getGroupData(event);
               if(verb.equals("New"))
                    OnGroupAdded(event, groupData);
               else if(verb.equals("Modify"))
                    OnGroupChanged(event, groupData);
               else if(verb.equals("Delete"))
                    OnGroupDeleted(event, groupData);
               else
                    setAllDirty();

               // Notify interested event listeners.
               queues = getEventQueues();
               for(i=0; i<queues.length; i++)
               {
                    queue = queues[i];

                    queue.postEvent(new GroupEventRunnable(this, groupData, queue, event));
               }
          }

          /**
           * Deferred call to this cache's group marshalers for one queue, carrying the data
           * already built from the event.
           */
          private static final class GroupEventRunnable implements Runnable
          {
               private GroupEventRunnable(Group_Cache cache, Group.Group_Data data, MPXEventQueue queue, MPXEvent.MPXObjectEvent event)
               {
                    m_data = data;
                    m_queue = queue;
                    m_event = event;
                    m_cache = cache;
               }

               public void run()
               {
                    m_cache.invokeMPXGroupEventMarshalers(m_queue, m_event, m_data);
               }

               private final Group.Group_Data m_data;
               private final MPXEventQueue m_queue;
               private final MPXEvent.MPXObjectEvent m_event;
               private final Group_Cache m_cache;
          }

          /**
           * Property names read from the event's value map by getGroupData and
           * getGroupAccountData.
           */
          private static final String m_GROUP_NAME = "GroupName";
          private static final String m_DELETED_BY = "DeletedUserID";
          private static final String m_GROUP_DESCRIPTION = "GroupDescription";
          private static final String m_GROUP_PARENT_ID = "ParentID";
          private static final String m_GROUP_PRIVILIGEMASK = "PrivilegeMask";
          private static final String m_GROUP_TYPE = "Type";

          /**
           * Same dispatch as handleMPXGroupEvent, but with full account data built by
           * getGroupAccountData. Both paths notify through GroupEventRunnable and the same
           * marshaler set.
           */
          synchronized void handleMPXGroupAccountEvent(MPXEvent.MPXObjectEvent event)
          {
               String verb;
               Group.Group_Data groupAccountData;
               MPXEventQueue[] queues;
               int i;
               MPXEventQueue queue;

               verb = event.getEventVerb();
               groupAccountData = getGroupAccountData(event);
               if(verb.equals("New"))
                    OnGroupAdded(event, groupAccountData);
               else if (verb.equals("Modify"))
                    OnGroupChanged(event, groupAccountData);
               else if (verb.equals("Delete"))
                    OnGroupDeleted(event, groupAccountData);
               else
                    setAllDirty();

               // Notify interested event listeners (UpdateStatus)
               queues = getEventQueues();
               for(i=0; i<queues.length; i++)
               {
                    queue = queues[i];

                    queue.postEvent(new GroupEventRunnable(this, groupAccountData, queue, event));
               }
          }

          /**
           * Besides the base dirtiness, sets m_bCacheDirty, so the next refreshAll that decides to
           * refresh refetches everything instead of updating in place.
           */
          public void setAllDirty()
          {
               super.setAllDirty();

               setCacheDirty(true);
          }

          private Group.Group_Data getGroupData(MPXEvent.MPXObjectEvent event)
          {
               int objectID;
               String groupName;
               boolean groupIsValid;

               objectID = event.getObjectID();
               groupName = (String)event.getValue(m_GROUP_NAME);
               // Trace: a DeletedUserID of -1 makes groupIsValid false, so the constructor's third
               // argument is true; any other value passes false.
               groupIsValid = ((Integer)event.getValue(m_DELETED_BY)).intValue() != -1;

               return new Group.Group_Data(objectID, groupName, groupIsValid == false, getTypeData());
          }

          private Group.Group_Data getGroupAccountData(MPXEvent.MPXObjectEvent event)
          {
               int objectID;
               String groupName;
               boolean groupIsValid;
               String description;
               int parentID;
               int privilegeMask;
               int type;
               Group.Group_Data data;

               objectID = event.getObjectID();
               groupName = (String)event.getValue(m_GROUP_NAME);
               // Same DeletedUserID rule as getGroupData. The remaining properties are unboxed
               // from the Integer and String values the event carries.
               groupIsValid = ((Integer)event.getValue(m_DELETED_BY)).intValue() != -1;
               description = (String)event.getValue(m_GROUP_DESCRIPTION);
               parentID = ((Integer)event.getValue(m_GROUP_PARENT_ID)).intValue();
               privilegeMask = ((Integer)event.getValue(m_GROUP_PRIVILIGEMASK)).intValue();
               type = ((Integer)event.getValue(m_GROUP_TYPE)).intValue();

               data = new Group.Group_Data(objectID, groupName, groupIsValid == false, getTypeData());
               data.setDescription(description);
               data.setParentID(parentID);
               // The privilege mask is added with addPermission, and the entry is flagged as
               // carrying account information.
               data.addPermission(privilegeMask);
               data.setType(type);
               data.setAccountInfoLoaded(true);

               return data;
          }

          /**
           * Stores the entry unconditionally, replacing any cached entry with the same ID.
           */
          private void OnGroupAdded(MPXEvent.MPXObjectEvent event, Group.Group_Data groupData)
          {
               set(groupData);
          }

          private void OnGroupChanged(MPXEvent.MPXObjectEvent event, Group.Group_Data newGroupData)
          {
               Group.Group_Data oldGroupData;

               oldGroupData = (Group.Group_Data)getCached(newGroupData.getID());
               // Replaces the cached entry only when there is none or isEqualTo reports a
               // difference, so an identical Modify leaves the cached object in place.
               if (oldGroupData == null || newGroupData.isEqualTo(oldGroupData) == false)
                    set(newGroupData);
          }

          private void OnGroupDeleted(MPXEvent.MPXObjectEvent event, Group.Group_Data newGroupData)
          {
               Group.Group_Data oldGroupData;

               oldGroupData = (Group.Group_Data)getCached(newGroupData.getID());
               // discard runs when there is no cached entry or when the cached one differs from
               // the event data. When isEqualTo reports them equal, the entry stays cached.
               if (oldGroupData == null || newGroupData.isEqualTo(oldGroupData) == false)
                    discard(newGroupData.getID());
          }   

          /**
           * Group events go to the parent manager's queues, so they share the queue set with the
           * server-level events.
           */
          private MPXEventQueue[] getEventQueues()
          {
               return ((Server_CacheManager)getParent()).getEventQueues();
          }

          /**
           * Same snapshot-and-filter pattern as the manager's marshaler calls, over this cache's
           * own registry.
           */
          private void invokeMPXGroupEventMarshalers(MPXEventQueue queue, MPXEvent.MPXObjectEvent event, Group.Group_Data data)
          {
               Object[] keys;
               Server.GroupEvent_Marshaler marshaler;
               int i;

               keys = m_MPXGroupEventMarshalers.keySet().toArray();
               for (i = 0; i < keys.length; i++)
               {
                    marshaler = (Server.GroupEvent_Marshaler)keys[i];
                    if (marshaler == null || marshaler.getEventQueue() != queue)
                         continue;
                    marshaler.handleMPXGroupEvent(event, data);
               }                    
          }

          /**
           * Each cache keeps its own registry, so a marshaler hears only the events handled by the
           * cache (group or group account) it was added to.
           */
          Hashtable m_MPXGroupEventMarshalers = new Hashtable();

          void addMPXGroupEventMarshaler(Server.GroupEvent_Marshaler marshaler)
          {
               m_MPXGroupEventMarshalers.put(marshaler, marshaler);
          }

          void removeMPXGroupEventMarshaler(Server.GroupEvent_Marshaler marshaler)
          {
               m_MPXGroupEventMarshalers.remove(marshaler);
          }

          public boolean isCacheDirty()
          {
               return m_bCacheDirty;
          }

          /**
           * Fetches every group from the server, in a form chosen by the repository. A
           * Server_CacheManager repository gets IDs, names and current flags. A
           * ServerAdministration repository gets full account records. Anything else raises an
           * internal error and returns an empty array.
           */
          public synchronized Cacheable[] fetchAll(Object repository)
          {
               Server currentServer;
               CmdGetGroups cmd;
               Group.Group_Data[] groups;
               int i;
               int id;
               CmdGetGroups bogus;

               // Needs a current server instance: with none set, the getTypes call below runs on
               // null and throws.
               currentServer = ((Server_CacheManager)getParent()).m_currentServerInstance;
               if(repository instanceof Server_CacheManager)
               {
                    // Make sure the property record is populated if there is a current Server.
                    bogus = null;

                    try
                    {
                         // An IllegalStateException from loading the GROUP type's properties is
                         // ignored, and the fetch continues.
                         currentServer.getTypes().GROUP.ensureProperties();
                    }

                    catch (IllegalStateException ex)
                    {
                    }

                    return fetchGroups(currentServer);
                }

               if(repository instanceof ServerAdministration)
               {
                    // Make sure the property record is populated if there is a current Server.
                    bogus = null;

                    try
                    {
                         currentServer.getTypes().GROUP.ensureProperties();
                    }
                    catch (IllegalStateException ex)
                    {
                    }

                    cmd = new CmdGetGroups(currentServer);
                    cmd.execute();
                    groups = cmd.getGroupAccounts();

                    // A null result falls back to one request per group listed by
                    // currentServer.getGroups(), taking the first record of each reply.
                    if(groups == null)
                    {
                         Group[] groupsIn = currentServer.getGroups();
                         groups = new Group.Group_Data[groupsIn.length];

                         for(i=0; i<groupsIn.length; i++)
                         {
                              id = groupsIn[i].getID();
                              cmd = new CmdGetGroups(currentServer, id);
                              cmd.execute();
                              groups[i] = cmd.getGroupAccounts()[0]; // There should only be one.
                         }
                    }

                    // An empty list raises an internal error; if that call returns, the empty
                    // array is returned.
                    if(groups.length<=0)
                         Assert.internalError("Group_Cache.fetchAll(), groups.length="+groups.length);

                    return groups;
               }

               // Neither repository type matched: an internal error, then an empty result if that
               // call returns.
               Assert.internalError("Group_Cache.fetchAll, repository.getClass().getName()="+repository.getClass().getName());
               return new Cacheable[0];
          }

          // Determines whether or not this cache should be refreshed immediately.
          public boolean isRefreshAllRequired(Vector cacheKeys, long minimumTimestamp)
          {
               // refreshAll sets m_repository just before this call. The dirty flag forces a
               // refresh only for a Server_CacheManager repository; otherwise the base class
               // decides.
               if(m_repository instanceof Server_CacheManager)
                    return isCacheDirty() ? true : super.isRefreshAllRequired(cacheKeys, minimumTimestamp);
               else
                    return super.isRefreshAllRequired(cacheKeys, minimumTimestamp);
          }

          public long refreshAll(Object repository, Vector cacheKeys, long minimumTimestamp)
          {
               int[] ids;

               // Stored first because isRefreshAllRequired reads it.
               m_repository = repository;

               if(isRefreshAllRequired(cacheKeys, minimumTimestamp))
               {
                    // A dirty cache, or MPX being unavailable, means a full refetch, after which
                    // the flag clears. Otherwise the cached entries are reused: their IDs are
                    // resolved against cacheKeys and updated in place.
                    if (getCacheDirty() || !isMPXAvailable())
                    {
                         refreshAllImpl(repository, cacheKeys, minimumTimestamp);
                         setCacheDirty(false);
                    }
                    else
                    {
                         ids = getCachedIDs();

                         resolveReferencesToIDs(cacheKeys, ids);
                         updateInPlace(repository, cacheKeys, getCached(ids));
                    }
               }

               // Returns the parent manager's timestamp whether or not anything was refreshed.
               return getParent().getTimestamp();
          }

          private boolean m_bCacheDirty = true;
          public void setCacheDirty(boolean bDirty)
          {
               m_bCacheDirty = bDirty;
          }
          public boolean getCacheDirty()
          {
               return m_bCacheDirty;
          }

          private Object m_repository = null;

          /**
           * Reads parallel arrays from one command, so index i gives an ID, a name and a current
           * flag. Deleted entries are included, so isCurrent returns the per-entry flag read from
           * the reply.
           */
          private Cacheable[] fetchGroups(Server server)
          {
               CmdGetUsersAndGroups _cmd;
               int[] ids;
               String[] names;
               Cacheable[] groups;
               int i;

               // Selector 2 here differs from CmdGetUsersAndGroups.USERSONLY (1), which fetchUsers
               // passes.
               _cmd = new CmdGetUsersAndGroups(server, 2, true);
               _cmd.execute();
               ids = _cmd.getIDs();
               names = _cmd.getNames();

               groups = new Cacheable[ids.length];
               for(i=0; i<ids.length; i++)
                    groups[i] = new Group.Group_Data(ids[i], names[i], _cmd.isCurrent(i), getTypeData());

               return groups;
          }

          /**
           * Every element of cacheKeys must be a Group. After the base update, each key's pending
           * new data is cleared.
           */
          public void updateInPlace(Object repository, Vector cacheKeys, Cacheable[] peers)
          {
               Object[] cacheKeysIn;
               int i;

               super.updateInPlace(repository, cacheKeys, peers);

               cacheKeysIn = cacheKeys.toArray();
               for (i = 0; i < cacheKeysIn.length; i++)
                    ((Group)cacheKeysIn[i]).clearNewData();
          }

          /**
           * Cache references wrap the data in a Group bound to the current server instance, which
           * may be null.
           */
          public CacheRef newCacheRef(Object repository, Cacheable cacheData)
          {
               Server currentServer;

               currentServer = ((Server_CacheManager)getParent()).m_currentServerInstance;

               return new Group(currentServer, (Group.Group_Data)cacheData);
          }

          /**
           * Fetching by ID is not supported for groups; full refreshes go through fetchAll
           * instead.
           */
          protected Cacheable[] fetch(Object repository, int[] ids)
          {
               Assert.internalError("Group_Cache.fetch()");
               return new Cacheable[0];
          }

          public void refreshAllImpl(Object repository, Vector cacheKeys, long minimumTimestamp)
          {
               Cacheable[] peers;
               int length;
               int i;
               int[] ids;

               // Every fetched entry is stored before references are resolved, so getCached finds
               // them below.
               peers = fetchAll(repository);
               length = peers.length;

               for (i = 0; i < length; i++)
                    set(peers[i]);

               // Replace any ids with Cacheables
               ids = new int[length];
               for (i = 0; i < length; i++)
                    ids[i] = peers[i].getID();

               // When resolveReferencesToIDs reports true, each peer is replaced by the entry now
               // held in the cache under the same ID, keeping the index order.
               if (resolveReferencesToIDs(cacheKeys, ids))
               {
                    for (i = 0; i < length; i++)
                         peers[i] = getCached(ids[i]);
               }

               updateInPlace(repository, cacheKeys, peers);
          }

          /**
           * Runs a complete fetchAll just to collect the IDs, in the order the server returned
           * them.
           */
          public int[] fetchAllIDs(Object repository)
          {
               int[] clientIDs;
               Cacheable[] groupData;
               int i;

               clientIDs = new int[0];
               groupData = fetchAll(repository);
               clientIDs = new int[groupData.length];
               for (i = 0; i < clientIDs.length; i++)
                    clientIDs[i] = groupData[i].getID();

               return clientIDs;
          }
     }

     /**
      * Cache of User_Data entries, fed by fetch through refreshAll and by user and
      * group-membership events. Like Group_Cache, it starts dirty.
      */
     final static class User_Cache extends TypedResource_Cache
     {
          User_Cache(Server_CacheManager cacheManager, Type type, Server server)
          {
               super(cacheManager, type);
          }

          User_Cache(Server_CacheManager cacheManager, Type.MetaData metaData, Server server)
          {
               super(cacheManager, metaData);
          }

          // MPX Event handlers

          synchronized void handleMPXUserEvent(MPXEvent.MPXObjectEvent event)
          {
               MPXEventQueue[] queues;
               int i;
               MPXEventQueue queue;
               String verb;
               User.User_Data userData;

               // New stores the data; Modify and Delete store it when it differs from the cached
               // entry; any other verb dirties the whole cache. Marshalers are notified in every
               // case.
               verb = event.getEventVerb();
               userData = getUserData(event);
               if (verb.equals("New"))
                    OnUserAdded(event, userData);
               else if (verb.equals("Modify"))
                    OnUserChanged(event, userData);
               else if (verb.equals("Delete"))
                    OnUserDeleted(event, userData);
               else
                    setAllDirty();

               queues = getEventQueues();
               for (i = 0; i < queues.length; i++)
               {
                    queue = queues[i];

                    queue.postEvent(new UserEventRunnable(this, userData, queue, event));
               }
          }

          /**
           * Deferred user-event delivery for one queue, also reused by handleMPXUserAccountEvent.
           */
          private static final class UserEventRunnable implements Runnable
          {
               private UserEventRunnable(User_Cache cache, User.User_Data data, MPXEventQueue queue, MPXEvent.MPXObjectEvent event)
               {
                    m_data = data;
                    m_queue = queue;
                    m_event = event;
                    m_cache = cache;
               }

               public void run()
               {
                    m_cache.invokeMPXUserEventMarshalers(m_queue, m_event, m_data);
               }

               private final User.User_Data m_data;
               private final MPXEventQueue m_queue;
               private final MPXEvent.MPXObjectEvent m_event;
               private final User_Cache m_cache;
          }

          /**
           * Property names read by getUserData from object events.
           */
          private static final String m_USER_FULL_NAME = "Full_Name";
          private static final String m_DELETED_USER_ID = "DeletedUserID";

          /**
           * Account events are not applied entry by entry. The whole cache is marked dirty so the
           * next refresh refetches it, and marshalers still receive the basic data parsed from the
           * event.
           */
          synchronized void handleMPXUserAccountEvent(MPXEvent.MPXObjectEvent event)
          {
               MPXEventQueue[] queues;
               int i;
               MPXEventQueue queue;
               User.User_Data userData;

               userData = getUserData(event);

               setAllDirty();

               queues = getEventQueues();
               for (i = 0; i < queues.length; i++)
               {
                    queue = queues[i];

                    queue.postEvent(new UserEventRunnable(this, userData, queue, event));
               }
          }

          /**
           * Only the group IDs of a user that is already cached change; a user not yet cached is
           * left out. Marshalers are told in either case, through GroupMembershipEventRunnable.
           */
          synchronized void handleMPXGroupMembershipEvent(MPXEvent.MPXGroupMembershipEvent event)
          {
               MPXEventQueue[] queues;
               int i;
               MPXEventQueue queue;
               User.User_Data userData;

               userData = getUserData(event);

               onGroupMemberChanged(event, userData);  // Fetches the old entry and updates GroupIDs.

               queues = getEventQueues();
               for(i=0; i<queues.length; i++)
               {
                    queue = queues[i];

                    queue.postEvent(new GroupMembershipEventRunnable(this, userData, queue, event));
               }
          }

          /**
           * Like UserEventRunnable, but delivers through handleMPXUserGroupMembershipEvent.
           */
          private static final class GroupMembershipEventRunnable implements Runnable
          {
               private GroupMembershipEventRunnable(User_Cache cache, User.User_Data data, MPXEventQueue queue, MPXEvent.MPXGroupMembershipEvent event)
               {
                    m_data = data;
                    m_queue = queue;
                    m_gmEvent = event;
                    m_cache = cache;
               }

               public void run()
               {
                    m_cache.invokeMPXGroupMembershipEventMarshalers(m_queue, m_gmEvent, m_data);
               }

               private final User.User_Data m_data;
               private final MPXEventQueue m_queue;
               private final MPXEvent.MPXGroupMembershipEvent m_gmEvent;
               private final User_Cache m_cache;
          }

          /**
           * Adds the flag used by refreshAll to force a full refetch, as in Group_Cache.
           */
          public void setAllDirty()
          {
               super.setAllDirty();

               setCacheDirty(true);
          }

          private User.User_Data getUserData(MPXEvent.MPXObjectEvent event)
          {
               int objectID;
               String fullName;
               boolean valid;

               objectID = event.getObjectID();
               fullName = (String)event.getValue(m_USER_FULL_NAME);
               // Trace: DeletedUserID -1 gives valid false, and any other value gives true. Unlike
               // in getGroupData, the flag is passed without negation.
               valid = ((Integer)event.getValue(m_DELETED_USER_ID)).intValue() != -1;

               return new User.User_Data(objectID, fullName, valid, getTypeData());
          }

          private User.User_Data getUserData(MPXEvent.MPXGroupMembershipEvent event)
          {
               User.User_Data data;
               int userID;
               String name;

               userID = event.getUserID();
               name = event.getName();

               // Built from the membership event's user ID and name, with false as the third
               // argument. Only its group IDs are later copied into the cached entry; the whole
               // object goes to the marshalers.
               data = new User.User_Data(userID, name, false, getTypeData());
               data.setGroupIDs(event.getGroupIDs());
               data.setAccountInfoLoaded(true);

               return data;
          }

          /**
           * Stores unconditionally, replacing any cached entry with the same ID.
           */
          private void OnUserAdded(MPXEvent.MPXObjectEvent event, User.User_Data userData)
          {
               set(userData);
          }

          // Fetch previous information, update GroupIDs and set the Cache
          private void onGroupMemberChanged(MPXEvent.MPXGroupMembershipEvent event, User.User_Data userData)
          {
               User.User_Data oldUserData;
               int[] groupIDs;
               User.User_Data newUserData;

               // Boxing and then unboxing the ID returns the same int. The cached entry is copied,
               // and only its group IDs are replaced before it is stored.
               oldUserData = (User.User_Data)getCached(new Integer(userData.getID()).intValue());
               if(oldUserData != null)
               {
                  // Update the groupIDs field.
                  groupIDs = userData.getGroupIDs();
                  newUserData = (User.User_Data)oldUserData.copy();
                  newUserData.setGroupIDs(groupIDs);

                  set(newUserData);
               }
          }

          private void OnUserChanged(MPXEvent.MPXObjectEvent event, User.User_Data newUserData)
          {
               User.User_Data oldUserData;

               oldUserData = (User.User_Data)getCached(newUserData.getID());
               // Stores only when there is no cached entry or the new data differs, as Group_Cache
               // does.
               if (oldUserData == null || newUserData.isEqualTo(oldUserData) == false)
                    set(newUserData);
          }

          private void OnUserDeleted(MPXEvent.MPXObjectEvent event, User.User_Data newUserData)
          {
               User.User_Data oldUserData;

               oldUserData = (User.User_Data)getCached(newUserData.getID());
               // Unlike Group_Cache, a Delete event stores the new data rather than discarding the
               // entry, under the same absent-or-different test.
               if (oldUserData == null || newUserData.isEqualTo(oldUserData) == false)
                    set(newUserData);
          }

          private MPXEventQueue[] getEventQueues()
          {
               return ((Server_CacheManager)getParent()).getEventQueues();
          }

          /**
           * The registry is a Vector, so a marshaler added twice is called twice per event, and
           * removeElement drops one occurrence at a time. The array snapshot keeps concurrent
           * changes out of this pass.
           */
          private void invokeMPXUserEventMarshalers(MPXEventQueue queue, MPXEvent.MPXObjectEvent event, User.User_Data data)
          {
               Object[] keys;
               Server.UserEvent_Marshaler marshaler;
               int i;

               keys = m_MPXUserEventMarshalers.toArray();
               for (i = 0; i < keys.length; i++)
               {
                    marshaler = (Server.UserEvent_Marshaler)keys[i];
                    if (marshaler == null || marshaler.getEventQueue() != queue)
                         continue;
                    marshaler.handleMPXUserEvent(event, data);
               }                    
          }

          /**
           * Same list as for user events, delivered through the membership callback.
           */
          private void invokeMPXGroupMembershipEventMarshalers(MPXEventQueue queue, MPXEvent.MPXGroupMembershipEvent event, User.User_Data data)
          {
               Object[] keys;
               Server.UserEvent_Marshaler marshaler;
               int i;

               keys = m_MPXUserEventMarshalers.toArray();
               for (i = 0; i < keys.length; i++)
               {
                    marshaler = (Server.UserEvent_Marshaler)keys[i];
                    if (marshaler == null || marshaler.getEventQueue() != queue)
                         continue;
                    marshaler.handleMPXUserGroupMembershipEvent(event, data);
               }                    
          }

          /**
           * Registered user marshalers, in insertion order.
           */
          Vector m_MPXUserEventMarshalers = new Vector();

          void addMPXUserEventMarshaler(Server.UserEvent_Marshaler marshaler)
          {
               m_MPXUserEventMarshalers.addElement(marshaler);
          }

          void removeMPXUserEventMarshaler(Server.UserEvent_Marshaler marshaler)
          {
               m_MPXUserEventMarshalers.removeElement(marshaler);
          }

          private boolean m_bCacheDirty = true;

          public void setCacheDirty(boolean bDirty)
          {
               m_bCacheDirty = bDirty;
          }
          public boolean isCacheDirty()
          {
               return m_bCacheDirty;
          }

          /**
           * Loads all users through fetch with an empty ID array; fetch reads the whole list
           * whatever IDs it is given. It then stores, resolves and updates the entries as
           * Group_Cache does.
           */
          public void refreshAllImpl(Object repository, Vector cacheKeys, long minimumTimestamp)
          {
               Cacheable[] peers;
               int i, length;
               int[] ids;

               peers = fetch(repository, new int[0]);

               length = peers.length;
               for (i = 0; i < length; i++)
                    set(peers[i]);

               // Replace any ids with Cacheables
               ids = new int[length];
               for (i = 0; i < length; i++)
                    ids[i] = peers[i].getID();

               if (resolveReferencesToIDs(cacheKeys, ids))
               {
                    for (i = 0; i < length; i++)
                         peers[i] = getCached(ids[i]);
               }

               updateInPlace(repository, cacheKeys, peers);
          }

          /**
           * The dirty flag forces a refresh only when the last repository was a
           * Server_CacheManager.
           */
          public boolean isRefreshAllRequired(Vector cacheKeys, long minimumTimestamp)
          {
               if(m_repository instanceof Server_CacheManager)
                    return isCacheDirty() ? true : super.isRefreshAllRequired(cacheKeys, minimumTimestamp);
               else
                    return super.isRefreshAllRequired(cacheKeys, minimumTimestamp);
          }

          /**
           * Same control flow as Group_Cache.refreshAll, reading the flag through isCacheDirty.
           */
          public long refreshAll(Object repository, Vector cacheKeys, long minimumTimestamp)
          {
               int[] ids;

               m_repository = repository;

               if(isRefreshAllRequired(cacheKeys, minimumTimestamp))
               {
                    if (isCacheDirty() || !isMPXAvailable())
                    {
                         refreshAllImpl(repository, cacheKeys, minimumTimestamp);
                         setCacheDirty(false);
                    }
                    else
                    {
                         ids = getCachedIDs();

                         resolveReferencesToIDs(cacheKeys, ids);
                         updateInPlace(repository, cacheKeys, getCached(ids));
                    }
               }

               return getParent().getTimestamp();
          }

          /**
           * Reads every user, including deleted ones, in one command, and pairs each ID with its
           * name and the negated current flag.
           */
          private Cacheable[] fetchUsers(Server server)
          {
               CmdGetUsersAndGroups _cmd;
               int[] ids;
               String[] names;
               User.User_Data[] users;
               int i;
               Type usersType;

               _cmd = new CmdGetUsersAndGroups(server, CmdGetUsersAndGroups.USERSONLY, true);
               _cmd.execute();
               ids = _cmd.getIDs();
               names = _cmd.getNames();
               users = new User.User_Data[ids.length];

               // Type data is attached only when the server is unlocked and getTypes succeeds.
               // usersType is assigned before ensureProperties, so if only ensureProperties
               // throws, the type data is still used; if getTypes throws, every entry gets null.
               usersType = null;
               try
               {
                    if (!server.isLocked())
                    {
                         usersType = server.getTypes().USER;
                         usersType.ensureProperties();
                    }
               }
               catch (IllegalStateException ex)
               {
               }

               // Trace: an entry whose status short was 0 reads as not current, so the third
               // argument is true.
               for(i=0; i<ids.length; i++)
                    users[i] = new User.User_Data(ids[i], names[i], !_cmd.isCurrent(i), usersType == null ? null : usersType.getTypeData());

               return users;

          }

          /**
           * Last repository passed to refreshAll, read by isRefreshAllRequired.
           */
          private Object m_repository = null;

          public CacheRef newCacheRef(Object repository, Cacheable cacheData)
          {
               Server currentServer;

               currentServer = ((Server_CacheManager)getParent()).m_currentServerInstance;

               return new User(currentServer, (User.User_Data)cacheData);
          }

          public void updateInPlace(Object repository, Vector cacheKeys, Cacheable[] peers)
          {
               Object[] cacheKeysIn;
               int i;

               super.updateInPlace(repository, cacheKeys, peers);

               cacheKeysIn = cacheKeys.toArray();
               for (i = 0; i < cacheKeysIn.length; i++)
                    ((User)cacheKeysIn[i]).clearNewData();
          }

          /**
           * The ids argument is not consulted. The repository type chooses between a light list of
           * IDs, names and flags via fetchUsers and full account records via CmdGetAllUsersInfo.
           */
          protected Cacheable[] fetch(Object repository, int[] ids)
          {
               CmdGetAllUsersInfo cmd;
               Cacheable[] userData;
               Server currentServer;

               // If the Server_CacheManager is the repository, fetch ALL users ID,name, AND account info.
               currentServer = ((Server_CacheManager)getParent()).m_currentServerInstance;

               if(repository instanceof Server_CacheManager)
               {
                    userData = fetchUsers(currentServer);
                    // An empty list raises an internal error; if that call returns, the empty
                    // array is returned.
                    if(userData.length == 0)
                         Assert.internalError("User_Cache.fetchAll(), length=0");

                    return userData;
               }

               // If the ServerAdministration is the repository, fetch ALL users data, including UserInfo.
               if (repository instanceof ServerAdministration)
               {
                    cmd = new CmdGetAllUsersInfo(currentServer);
                    cmd.execute();
                    userData = cmd.getUserAccounts();
                    if(userData.length == 0)
                         Assert.internalError("User_Cache.fetchAll(), length=0");

                    return userData;
               }

               Assert.internalError("User_Cache.fetch(Object,ids), public class="+repository.getClass().getName());

               return new Cacheable[0];
          }

          /**
           * A full fetch made only to collect the IDs, in server order.
           */
          public int[]  fetchAllIDs(Object repository)
          {
               int[] clientIDs;
               Cacheable[] userData;
               int i;

               clientIDs = new int[0];
               userData = fetch(repository, clientIDs);
               clientIDs = new int[userData.length];
               for (i = 0; i < clientIDs.length; i++)
                    clientIDs[i] = userData[i].getID();

               return clientIDs;
          }
     }

     /**
      * Server command that lists IDs and names for the selector given as which, optionally with
      * per-entry current flags. It supports retry.
      */
     private final static class CmdGetUsersAndGroups extends CmdMacroGlobalServiceCommand
     {
          public CmdGetUsersAndGroups(Server server, int which, boolean includeDeletedUsers)
          {
               super(server, 65535);

               m_which = which;
               m_deleted = includeDeletedUsers;
          }

          public boolean isRetrySupported()
          {
               return true;
          }

          public int[] getIDs()
          {
               return m_ids;
          }

          public String[] getNames()
          {
               return m_names;
          }

          // Public class Command
          public void push(Command command) throws IOException
          {
               // Request body: the selector, then the inverted flag.
               command.writeInt(m_which);
               command.writeBoolean(m_deleted == false);    // false shows deleted objects.
          }

          public void pop(Command command) throws IOException
          {
               int count;
               int namecount;
               String name;
               int i;
               int statuscount;
               short currentFlag;

               // Reply layout: an int count, that many int IDs, an int name count expected to
               // equal the count, and that many strings. When deleted entries were requested, an
               // int status count follows, then one short per entry.
               count = command.readInt();
               m_ids = new int[count];
               for (i = 0; i < count; i++)
                    m_ids[i] = command.readInt();

               namecount = command.readInt();
               if(namecount != count)
                    Assert.internalError("CmdGetUsersAndGroups.pop(), namecount="+namecount+", count="+count+".");

               m_names = new String[namecount];
               for (i = 0; i < namecount; i++)
               {
                    name = command.readString();
                    m_names[i] = name;
               }

               if(m_deleted)
               {
                    statuscount = command.readInt();
                    if(namecount != count)
                         Assert.internalError("CmdGetUsersAndGroups.pop(), statuscount="+statuscount+", count="+count+".");

                    m_isCurrent = new boolean[count];
                    for(i=0; i<statuscount; i++)
                    {
                         currentFlag = command.readShort();
                         // Any nonzero short marks the entry current; 0 marks it not current.
                         m_isCurrent[i] = currentFlag == 0 ? false : true;
                    }
               }
          }

          private int[] m_ids = null;
          private String[] m_names = null;
          private int m_which;
          private boolean m_deleted;
          private boolean[] m_isCurrent = null;

          /**
           * Without deleted entries, every index reports current; with them, the flag read by pop
           * is returned. An out-of-range index raises an internal error before the array is read,
           * and a missing array raises one before false is returned.
           */
          public boolean isCurrent(int i)
          {
               if(!m_deleted)
                 return true;

               if(m_isCurrent != null)
               {
                    if(i < 0 || i >= m_isCurrent.length)
                         Assert.internalError("CmdGetUsersAndGroups.isCurrent(), index="+i+"; length="+m_isCurrent.length);

                     return m_isCurrent[i];
               }
               else
               {
                  Assert.internalError("CmdGetUsersAndGroups.isCurrent(), m_isCurrent=null");
               }

               return false;
          }

          public static final int USERSONLY = 1;

          /**
           * One route object is shared by every instance and returned by getCommandRoute.
           */
          private static final CommandRoute m_route = new CommandRoute(1073741824, 0, 2001, "SRVR_CMD_GET_USERS_AND_GROUPS");
          CommandRoute getCommandRoute()
          {
               return m_route;
          }
     }

     /**
      * Secure server command that reads full account records for every user. It supports retry.
      */
     private final static class CmdGetAllUsersInfo extends CmdMacroSecureServerCommand
     {
          public User.User_Data[] getUserAccounts()
          {
               return m_UserAccounts;
          }

          public boolean isRetrySupported()
          {
               return true;   
          }

          public CmdGetAllUsersInfo(Server server)
          {
               super(server, true);
               // Type data is taken only while the server is unlocked; otherwise m_metaData stays
               // null.
               if(!server.isLocked())
                 m_metaData = server.getTypes().USER.getTypeData();
          }

          public void push(Command command) throws IOException
          {
               command.writeInt(-1);
          }

          public void pop(Command command) throws IOException
          {
               int count;
               int i;
               User.User_Data userData;
               Type.MetaData metaData;

               count = command.readInt();
               m_UserAccounts = new User.User_Data[count];

               for(i=0; i<count; i++)
               {
                    // The lock state is checked again for each record when the reply is read, so a
                    // server locked after construction yields null metadata even though m_metaData
                    // was set.
                    metaData = command.getServer().isLocked() ? null : m_metaData;
                    userData = new User.User_Data(metaData);
                    userData.readUserInfo(command);

                    m_UserAccounts[i] = userData;
               }
          }

          private User.User_Data[] m_UserAccounts = null;

          Type.MetaData m_metaData;

          private static final CommandRoute m_route = new CommandRoute(1073741824, 0, 2024, "SRVR_CMD_GET_USER_INFO");
          CommandRoute getCommandRoute()
          {
               return m_route;
          }
     }

     /**
      * Secure command for group account records. The one-argument form asks for all groups; the
      * two-argument form asks for one group ID.
      */
     private final static class CmdGetGroups extends CmdMacroSecureServerCommand
     {
          public CmdGetGroups(Server server)
          {
               super(server, true);
               try
               {
                    m_groupType = server.getTypes().GROUP;
               }

               catch (IllegalStateException ex)
               {
               }
          }

          public CmdGetGroups(Server server, int groupid)
          {
               super(server, true);
               m_groupID = groupid;

               try
               {
                    m_groupType = server.getTypes().GROUP;
               }

               catch (IllegalStateException ex)
               {
               }
          }

          public Group.Group_Data[] getGroupAccounts()
          {
               return m_groups;
          }

          public boolean isRetrySupported()
          {
               return true;
          }

          public void push(Command command) throws IOException
          {
               command.writeInt(m_groupID);
          }

          public void pop(Command command) throws IOException
          {
               int count;
               Group.Group_Data groupData;
               int i;

               // Example: new CmdGetGroups(server, 42) writes 42 and reads exactly one record,
               // without a count. The default -1 reads an int count first and then that many
               // records.
               count = m_groupID == -1 ? command.readInt() : 1;
               m_groups = new Group.Group_Data[count];
               for(i=0; i<count; i++)
               {
                    // m_groupType stays null when getTypes threw IllegalStateException in the
                    // constructor, and the records then get null type data.
                    groupData = new Group.Group_Data(m_groupType == null ? null : m_groupType.getTypeData());
                    groupData.read(command);
                    groupData.setAccountInfoLoaded(true);

                    m_groups[i] = groupData;
               }
          }

          private Group.Group_Data[] m_groups = null;

          // If value set, only retrieve the specified group.
          private int m_groupID = -1;   

          Type m_groupType;

          private static final CommandRoute m_route = new CommandRoute(1073741824, 0, 2021, "SRVR_CMD_GET_GROUP_INFO");
          CommandRoute getCommandRoute()
          {
               return m_route;
          }

     }   

     // Cache of access control lists fetched from the server

     static final class AccessRightsCache
     {
          /**
           * Composite lookup key. m_commandID separates the ACL kinds used by this cache: 1 item,
           * 2 object, 3 container level, 4 container, 5 component object, 6 component level, 7
           * component, 8 server. Fields that a kind does not set stay 0 and still take part in
           * equality. A GUID is stored as its hashCode.
           */
          private final static class Key
          {
               int m_guid;
               int m_classID;
               int m_objectID;
               int m_containerTypeID;
               int m_commandID;
         
               public boolean equals(Object obj)
               {
                    if (this == obj)
                         return true;

                    if (!(obj instanceof Key))
                         return false;

                    Key rhv = (Key) obj;

                    if (this.m_guid != rhv.m_guid)
                         return false;

                    if (this.m_classID != rhv.m_classID)
                         return false;

                    if (this.m_objectID != rhv.m_objectID)
                         return false;

                    if (this.m_containerTypeID != rhv.m_containerTypeID)
                         return false;

                    if (this.m_commandID != rhv.m_commandID)
                         return false;

                    return true;
               }

               /**
                * Folds the five ints with multiplier 37, wrapping on int overflow. Example: guid
                * 0, class 5, object 9, container 0 and command 1 give 5, then 194, then 7178, and
                * finally 7178 × 37 + 1 = 265587.
                */
               public int hashCode()
               {
                    int key;

                    key = m_guid;
                    key = key * 37 + m_classID;
                    key = key * 37 + m_objectID;
                    key = key * 37 + m_containerTypeID;
                    key = key * 37 + m_commandID;
                    return key;
               }
          }

          /**
           * Holds the principal, rights and flags of one entry as plain ints; ACEManager objects
           * are rebuilt from these on each read.
           */
          private final static class Value
          {
               Value(int principal, int rights, int flags)
               {
                    m_principal = principal;
                    m_rights = rights;
                    m_flags = flags;
               }

               int m_principal;
               int m_rights;
               int m_flags;
          }

          /**
           * Shared empty array stored for an ACL that was set with zero entries.
           */
          private final static Value NULL_VALUE[] = new Value[0];

          /**
           * m_rights maps a Key to its Value array. m_exists maps every Key that has been set to
           * the exists flag passed with it. A set with null entries updates only m_exists.
           */
          private Hashtable m_rights = new Hashtable();
          private Hashtable m_exists = new Hashtable();

          /**
           * Guards both tables; every raw accessor acquires it and releases it in a finally block.
           */
          private ReadWriteLock m_rwLock = new ReadWriteLock();

          private AccessRightsCache()
          {
          }

          /**
           * Returns the same lock object that the raw accessors use.
           */
          ReadWriteLock getAccessRightsCacheLock()
          {
               return m_rwLock;
          }

          /**
           * Returns null for a key with no stored entries and a zero-length array for one stored
           * empty. Otherwise it returns new ACEManager objects bound to the given server.
           */
          private SecurityAccess.ACEManager[] getRawACEs(Server server, Key key)
          {
               Vector tmp;
               Value[] values;
               int i;

               m_rwLock.acquireReadLock();
               try
               {
                    if (!m_rights.containsKey(key))
                         return null;

                    values = (Value[])m_rights.get(key);

                    tmp = new Vector();
                    for (i = 0; i < values.length; i++)
                         tmp.add(new SecurityAccess.ACEManager(server, values[i].m_principal, values[i].m_rights, values[i].m_flags));
                    return (SecurityAccess.ACEManager[])tmp.toArray(new SecurityAccess.ACEManager[tmp.size()]);
               }
               finally
               {
                    m_rwLock.releaseReadLock();
               }
          }

          private void setRawACEs(Server server, Key key, boolean exists, SecurityAccess.ACEManager[] aces)
          {
               Value[] values;
               int i;

               m_rwLock.acquireWriteLock();
               try
               {
                    // The exists flag is recorded even when aces is null; in that case m_rights
                    // keeps whatever it held for the key.
                    m_exists.put(key, exists ? Boolean.TRUE : Boolean.FALSE);

                    values = NULL_VALUE;
                    if (aces != null)
                    {
                         // Zero entries store the shared empty array rather than a new one.
                         if (aces.length > 0)
                         {
                              values = new Value[aces.length];
                              for (i = 0; i < aces.length; i++)
                                   values[i] = new Value(aces[i].m_id, aces[i].m_rights, aces[i].m_flags);
                         }
                         m_rights.put(key, values);
                    }
               }
               finally
               {
                    m_rwLock.releaseWriteLock();
               }
          }

          /**
           * Drops both the exists flag and the entries, so has and get calls then treat the key as
           * unknown.
           */
          private void removeRawACEs(Key key)
          {
               m_rwLock.acquireWriteLock();
               try
               {
                    m_exists.remove(key);
                    m_rights.remove(key);
               }
               finally
               {
                    m_rwLock.releaseWriteLock();
               }
          }

          /**
           * Three results: null when the key was never set or was removed, otherwise the exists
           * flag given to setRawACEs.
           */
          private Boolean hasRawACEs(Key key)
          {
               m_rwLock.acquireReadLock();
               try
               {
                    return (Boolean)m_exists.get(key);
               }
               finally
               {
                    m_rwLock.releaseReadLock();
               }
          }

          /**
           * True once a key has been set, regardless of its exists flag or whether entries were
           * stored.
           */
          private boolean containsRawACE(Key key)
          {
               m_rwLock.acquireReadLock();
               try
               {
                    return m_exists.containsKey(key);
               }
               finally
               {
                    m_rwLock.releaseReadLock();
               }
          }

          public boolean supportsCaching(Server server)
          {
               // Only cache the rights if MPX is enabled and the server supports the caching behavior.
               return server != null && server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() && server.isMPXEnabled();
          }

          /**
           * True only if every securable has an item entry. One Key is reused, with its object and
           * class IDs overwritten for each element, and each securable is cast to ViewMember. An
           * empty array gives true.
           */
          public boolean hasItemACLs(Server server, ISecurable[] securables)
          {
               Key key;
               int i;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 1;
                    for (i = 0; i < securables.length; i++)
                    {
                         key.m_objectID = ((ViewMember)securables[i]).getObjectID();
                         key.m_classID = securables[i].getType().getID();
                         if (!containsRawACE(key))
                              return false;
                    }
                    return true;
               }
               return false;         
          }

          /**
           * A null result covers both caching being unsupported and the key being unknown, which
           * is distinct from Boolean.FALSE.
           */
          public Boolean hasItemACL(Server server, int objectID, int classID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 1;
                    key.m_objectID = objectID;
                    key.m_classID = classID;
                    return hasRawACEs(key);
               }
               return null;         
          }

          /**
           * The argument order here is class ID, then object ID; hasItemACL takes the object ID
           * first.
           */
          public SecurityAccess.ACEManager[] getItemACL(Server server, int classID, int objectID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 1;
                    key.m_objectID = objectID;
                    key.m_classID = classID;
                    return getRawACEs(server, key);
               }
               return null;         
          }

          /**
           * Writes only when caching is supported; otherwise the call does nothing.
           */
          public void setItemACL(Server server, int classID, int objectID, boolean exists, SecurityAccess.ACEManager[] rights)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 1;
                    key.m_objectID = objectID;
                    key.m_classID = classID;
                    setRawACEs(server, key, exists, rights);
               }
          }

          /**
           * The remove methods skip the supportsCaching test, so MPX invalidation removes entries
           * whatever the server's features.
           */
          public void removeItemACL(int classID, int objectID)
          {
               Key key;

               key = new Key();
               key.m_commandID = 1;
               key.m_objectID = objectID;
               key.m_classID = classID;
               removeRawACEs(key);
          }

          /**
           * Object kind (command 2): every given object ID of the class must be known. An empty
           * array gives true.
           */
          public boolean hasObjectACLs(Server server, int[] objectIDs, int classID)
          {
               Key key;
               int i;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 2;
                    key.m_classID = classID;
                    for (i = 0; i < objectIDs.length; i++)
                    {
                         key.m_objectID = objectIDs[i];
                         if (!containsRawACE(key))
                              return false;
                    }
                    return true;
               }
               return false;
          }

          public Boolean hasObjectACL(Server server, int objectID, int classID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID= 2;
                    key.m_objectID = objectID;
                    key.m_classID = classID;
                    return hasRawACEs(key);
               }
               return null;
          }

          /**
           * Subtype strings compared in handleMPXAccessRightsEvent; each one selects a removal
           * method.
           */
          static final String SUBTYPE_Component_ObjectACL = "ComponentObjectACL";
          static final String SUBTYPE_Container_ACL = "ContainerACL";
          static final String SUBTYPE_Container_Level_ACL = "ContainerLevelACL";
          static final String SUBTYPE_Object_ACL = "ObjectACL";
          static final String SUBTYPE_Item_ACL = "ItemACL";
          static final String SUBTYPE_Component_ACL = "ComponentACL";
          static final String SUBTYPE_Component_Level_ACL = "ComponentLevelACL";
          static final String SUBTYPE_Server_ACL = "ServerACL";

          public void handleMPXAccessRightsEvent(MPXEvent.MPXAccessRightsEvent event)
          {
               // Each access-rights event only removes entries, so later lookups find nothing
               // cached. Item and container events use the event's type ID, as the class ID for
               // items and as the container type ID for containers. A component event removes only
               // the command-7 key, leaving component-level and component-object entries under the
               // same GUID. An unknown subtype raises an internal error.
               if (event.getEventSubtype().equals(SUBTYPE_Object_ACL))
                    removeObjectACL(event.getObjectID(), event.getClassID());
               else if (event.getEventSubtype().equals(SUBTYPE_Component_ObjectACL))
                    removeComponentObjectACL(event.getComponentGUID(), event.getObjectID(), event.getClassID());
               else if (event.getEventSubtype().equals(SUBTYPE_Item_ACL))
                    removeItemACL(event.getTypeID(), event.getObjectID());
               else if (event.getEventSubtype().equals(SUBTYPE_Component_ACL))
                    removeComponentACL(event.getComponentGUID());
               else if (event.getEventSubtype().equals(SUBTYPE_Component_Level_ACL))
                    removeComponentLevelACL(event.getComponentGUID(), event.getClassID());
               else if (event.getEventSubtype().equals(SUBTYPE_Container_ACL))
                    removeContainerACL(event.getTypeID(), event.getObjectID());
               else if (event.getEventSubtype().equals(SUBTYPE_Container_Level_ACL))
                    removeContainerLevelACL(event.getTypeID(), event.getObjectID(), event.getClassID());
               else if (event.getEventSubtype().equals(SUBTYPE_Server_ACL))
                    removeServerACL(new GUID(event.getServerGUID()));
               else
                    Assert.internalError("Invalid AccessRights Event SubType" + (event != null ? event.getEventSubtype() : ""));
          }

          /**
           * The argument order here is object ID, then class ID, unlike getItemACL.
           */
          public SecurityAccess.ACEManager[] getObjectACL(Server server, int objectID, int classID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 2;
                    key.m_objectID = objectID;
                    key.m_classID = classID;
                    return getRawACEs(server, key);
               }
               return null;
          }

          public void setObjectACL(Server server, int objectID, int classID, boolean exists, SecurityAccess.ACEManager[] rights)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 2;
                    key.m_objectID = objectID;
                    key.m_classID = classID;
                    setRawACEs(server, key, exists, rights);
               }
          }

          public void removeObjectACL(int objectID, int classID)
          {
               Key key;

               key = new Key();
               key.m_commandID = 2;
               key.m_objectID = objectID;
               key.m_classID = classID;
               removeRawACEs(key);
          }

          /**
           * Container-level kind (command 3) keys on the container type, object and class IDs;
           * every object ID must be known.
           */
          public boolean hasContainerLevelACLs(Server server, int containerTypeID, int[] objectIDs, int classID)
          {
               Key key;
               int i;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 3;
                    key.m_classID = classID;
                    key.m_containerTypeID = containerTypeID;
                    for (i = 0; i < objectIDs.length; i++)
                    {
                         key.m_objectID = objectIDs[i];
                         if (!containsRawACE(key))
                              return false;
                    }
                    return true;
               }
               return false;         
          }

          public Boolean hasContainerLevelACL(Server server, int containerTypeID, int objectID, int classID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 3;
                    key.m_containerTypeID = containerTypeID;
                    key.m_objectID = objectID;
                    key.m_classID = classID;
                    return hasRawACEs(key);
               }
               return null;         
          }

          public SecurityAccess.ACEManager[] getContainerLevelACL(Server server, int containerTypeID, int objectID, int classID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 3;
                    key.m_containerTypeID = containerTypeID;
                    key.m_objectID = objectID;
                    key.m_classID = classID;
                    return getRawACEs(server, key);
               }
               return null;         
          }

          public void setContainerLevelACL(Server server, int containerTypeID, int objectID, int classID, boolean exists, SecurityAccess.ACEManager[] rights)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 3;
                    key.m_containerTypeID = containerTypeID;
                    key.m_objectID = objectID;
                    key.m_classID = classID;
                    setRawACEs(server, key, exists, rights);
               }
          }

          public void removeContainerLevelACL(int containerTypeID, int objectID, int classID)
          {
               Key key;

               key = new Key();
               key.m_commandID = 3;
               key.m_containerTypeID = containerTypeID;
               key.m_objectID = objectID;
               key.m_classID = classID;
               removeRawACEs(key);
          }

          /**
           * Container kind (command 4) leaves the class ID at 0 and keys on the container type and
           * object IDs.
           */
          public boolean hasContainerACLs(Server server, int containerTypeID, int[] objectIDs)
          {
               Key key;
               int i;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 4;
                    key.m_containerTypeID = containerTypeID;
                    for (i = 0; i < objectIDs.length; i++)
                    {
                         key.m_objectID = objectIDs[i];
                         if (!containsRawACE(key))
                              return false;
                    }
                    return true;
               }
               return false;         
          }

          public Boolean hasContainerACL(Server server, int containerTypeID, int objectID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 4;
                    key.m_containerTypeID = containerTypeID;
                    key.m_objectID = objectID;
                    return hasRawACEs(key);
               }
               return null;         
          }

          public SecurityAccess.ACEManager[] getContainerACL(Server server, int containerTypeID, int objectID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 4;
                    key.m_containerTypeID = containerTypeID;
                    key.m_objectID = objectID;
                    return getRawACEs(server, key);
               }
               return null;         
          }

          public void setContainerACL(Server server, int containerTypeID, int objectID, boolean exists, SecurityAccess.ACEManager[] rights)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 4;
                    key.m_containerTypeID = containerTypeID;
                    key.m_objectID = objectID;
                    setRawACEs(server, key, exists, rights);
               }
          }

          public void removeContainerACL(int containerTypeID, int objectID)
          {
               Key key;

               key = new Key();
               key.m_commandID = 4;
               key.m_containerTypeID = containerTypeID;
               key.m_objectID = objectID;
               removeRawACEs(key);
          }

          /**
           * Returns false for a null GUID or a null ID array, as well as when caching is
           * unsupported.
           */
          public boolean hasComponentObjectACLs(Server server, GUID guid, int[] objectIDs, int classID)
          {
               Key key;
               int i;

               if (supportsCaching(server) && guid != null && objectIDs != null)    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 5;
                    key.m_guid = guid.hashCode();
                    key.m_classID = classID;
                    for (i = 0; i < objectIDs.length; i++)
                    {
                         key.m_objectID = objectIDs[i];
                         if (!containsRawACE(key))
                              return false;
                    }
                    return true;
               }
               return false;         
          }

          public Boolean hasComponentObjectACL(Server server, GUID guid, int objectID, int classID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 5;
                    key.m_guid = guid.hashCode();
                    key.m_classID = classID;
                    key.m_objectID = objectID;
                    return hasRawACEs(key);
               }
               return null;         
          }

          public SecurityAccess.ACEManager[] getComponentObjectACL(Server server, GUID guid, int objectID, int classID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 5;
                    key.m_guid = guid.hashCode();
                    key.m_classID = classID;
                    key.m_objectID = objectID;
                    return getRawACEs(server, key);
               }
               return null;         
          }

          public void setComponentObjectACL(Server server, GUID guid, int objectID, int classID, boolean exists, SecurityAccess.ACEManager[] rights)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 5;
                    key.m_guid = guid.hashCode();
                    key.m_classID = classID;
                    key.m_objectID = objectID;
                    setRawACEs(server, key, exists, rights);
               }
          }

          public void removeComponentObjectACL(GUID guid, int objectID, int classID)
          {
               Key key;

               key = new Key();
               key.m_commandID = 5;
               key.m_guid = guid.hashCode();
               key.m_objectID = objectID;
               key.m_classID = classID;
               removeRawACEs(key);
          }

          /**
           * Component-level kind (command 6) keys on the GUID hash and the class ID. This method
           * reports only whether the key is known, not its exists flag.
           */
          public boolean hasComponentLevelACLs(Server server, GUID guid, int classID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 6;
                    key.m_guid = guid.hashCode();
                    key.m_classID = classID;
                    return containsRawACE(key);
               }
               return false;         
          }

          public Boolean hasComponentLevelACL(Server server, GUID guid, int classID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 6;
                    key.m_guid = guid.hashCode();
                    key.m_classID = classID;
                    return hasRawACEs(key);
               }
               return null;         
          }

          public SecurityAccess.ACEManager[] getComponentLevelACL(Server server, GUID guid, int classID)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 6;
                    key.m_guid = guid.hashCode();
                    key.m_classID = classID;
                    return getRawACEs(server, key);
               }
               return null;         
          }

          public void setComponentLevelACL(Server server, GUID guid, int classID, boolean exists, SecurityAccess.ACEManager[] rights)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 6;
                    key.m_guid = guid.hashCode();
                    key.m_classID = classID;
                    setRawACEs(server, key, exists, rights);
               }
          }

          public void removeComponentLevelACL(GUID guid, int classID)
          {
               Key key;

               key = new Key();
               key.m_commandID = 6;
               key.m_guid = guid.hashCode();
               key.m_classID = classID;
               removeRawACEs(key);
          }

          /**
           * Component kind (command 7) keys on the GUID hash alone.
           */
          public boolean hasComponentACLs(Server server, GUID guid)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 7;
                    key.m_guid = guid.hashCode();
                    return containsRawACE(key);
               }
               return false;         
          }

          public Boolean hasComponentACL(Server server, GUID guid)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 7;
                    key.m_guid = guid.hashCode();
                    return hasRawACEs(key);
               }
               return null;         
          }

          public SecurityAccess.ACEManager[] getComponentACL(Server server, GUID guid)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 7;
                    key.m_guid = guid.hashCode();
                    return getRawACEs(server, key);
               }
               return null;         
          }

          public void setComponentACL(Server server, GUID guid, boolean exists, SecurityAccess.ACEManager[] rights)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 7;
                    key.m_guid = guid.hashCode();
                    setRawACEs(server, key, exists, rights);
               }
          }

          public void removeComponentACL(GUID guid)
          {
               Key key;

               key = new Key();
               key.m_commandID = 7;
               key.m_guid = guid.hashCode();
               removeRawACEs(key);
          }

          /**
           * Server kind (command 8) keys on the hash of the server's repository ID.
           */
          public boolean hasServerACLs(Server server)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 8;
                    key.m_guid = server.getRepositoryID().hashCode();
                    return containsRawACE(key);
               }
               return false;         
          }

          public Boolean hasServerACL(Server server)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 8;
                    key.m_guid = server.getRepositoryID().hashCode();
                    return hasRawACEs(key);
               }
               return null;         
          }

          public SecurityAccess.ACEManager[] getServerACL(Server server)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 8;
                    key.m_guid = server.getRepositoryID().hashCode();
                    return getRawACEs(server, key);
               }
               return null;         
          }

          public void setServerACL(Server server, boolean exists, SecurityAccess.ACEManager[] rights)
          {
               Key key;

               if (supportsCaching(server))    // Just double-checking, should be called only after supportsCaching
               {
                    key = new Key();
                    key.m_commandID = 8;
                    key.m_guid = server.getRepositoryID().hashCode();
                    setRawACEs(server, key, exists, rights);
               }
          }

          /**
           * Builds its key from the given GUID's hashCode. It matches an entry stored by
           * setServerACL when that value equals the hash of the server's repository ID.
           */
          public void removeServerACL(GUID guid)
          {
               Key key;

               key = new Key();
               key.m_commandID = 8;
               key.m_guid = guid.hashCode();
               removeRawACEs(key);
          }

     }

     /**
      * The single instance created with the manager; handleMPXAccessRightsEvent updates it.
      */
     public AccessRightsCache getAccessRightsCache()
     {
          return m_accessRightsCache;
     }

     /**
      * Common interface of the event filters and the MPX client, letting each filter hand events
      * to the next one.
      */
     private interface MPXEventDispatcher
     {
          public void dispatchMPXEvent(MPXEvent event);
     }

     // Fields
     public volatile MPXEventQueue m_eventQueue;
     public Hashtable m_cacheClients;

     // Maps DBTableName to classID.
     private Hashtable m_classIDMap;

     /**
      * Registered servers mapped to their connect order. Guarded by synchronizing on the table in
      * setServer and removeServer.
      */
     private Hashtable m_servers;

     // Revision level of currently logged on Server.
     private int m_nRevisionLevel;

     // Statistics
     private int m_nMPXMessageCount;

     /**
      * Milliseconds since the epoch of the latest access-rights event; 0 until one arrives.
      */
     long m_accessRightsEventReceived;

     private Type.Type_Cache m_typeCache;

     private User_Cache m_userCache;                   // UserID, FullName
     private User_Cache m_userAccountCache;            // Everything

     /**
      * Two Group_Cache instances: the first receives basic group events, the second receives
      * account events with full details.
      */
     private Group_Cache m_groupCache;
     private Group_Cache m_groupAccountCache;

     private Project.Project_Cache m_projectCache;
     private View.View_Cache m_viewCache;

     /**
      * Set only through setCurrentServerInstance; may be null.
      */
     private Server m_currentServerInstance;


     // MPXEventMarshalers

     private Hashtable m_MPXNotifyEventMarshalers;
     /**
      * The marshaler tables are used as sets keyed by the marshaler.
      */
     private Hashtable m_MPXServerControlEventMarshalers;
     private Hashtable m_MPXStatusEventMarshalers;

     // Locate on-demand caches.
     private final Hashtable m_typeCacheManagers;
     /**
      * Keyed by Integer view ID. Reference views with an accessible parent use their parent's ID.
      */
     private final Hashtable m_viewCacheManagers;

     /**
      * Cached result of getEventQueues; null means the array is rebuilt on the next call.
      */
     private MPXEventQueue[] m_queues;

     // Support for multiple servers.
     private static int m_serverCount = 0;

     private final AccessRightsCache m_accessRightsCache;


     /**
      * MPX client for one repository subject. It registers callbacks that parse messages, feeds
      * every event through the filter chain, and forwards server-control events and exceptions to
      * the manager.
      */
     private static final class Server_CacheManager_MPXClient extends MPXClient implements MPXEventDispatcher
     {
          public Server_CacheManager_MPXClient(Server_CacheManager serverCacheManager, Server server, EventHandlerProfile eventHandlerProfile) throws MPXException
          {
               super(MPXClient.getSubjectForRepository(server), server, eventHandlerProfile);

               m_serverCacheManager = serverCacheManager;

               // Events pass through the delete-view, new-view and new-project filters before being dispatched here.
               MPXNewProjectEventFilter newProjectEventFilter = new MPXNewProjectEventFilter(m_serverCacheManager, this);
               MPXNewViewEventFilter newViewEventFilter = new MPXNewViewEventFilter(m_serverCacheManager, newProjectEventFilter);
               // The chain is built from its inner end outward, since each filter takes its
               // successor. Events go to the delete-view filter, then the new-view filter, then
               // the new-project filter, and finally this client's dispatchMPXEvent.
               m_filter = new MPXDeleteViewEventFilter(m_serverCacheManager, newViewEventFilter);
          }

          /**
           * Registers the subjects that are always present. The four generic view subjects are
           * added only when viewProducingMessagesEnabled is true.
           */
          protected void addGlobalMPXMessageCbs(boolean viewProducingMessagesEnabled)
          {
               super.addGlobalMPXMessageCbs(viewProducingMessagesEnabled);

               // Global Message Types.
               addGlobalMPXMessageCb(new ClassMessageCb(this), "Class");
               addGlobalMPXMessageCb(new ObjectMessageCb(this), "Object");
               addGlobalMPXMessageCb(new FilterMessageCb(this), "Filter");
               addGlobalMPXMessageCb(new QueryMessageCb(this), "Query");
               addGlobalMPXMessageCb(new NotifyMessageCb(this), "Notify");
               addGlobalMPXMessageCb(new GroupMembershipMessageCb(this), "GroupMembership");
               addGlobalMPXMessageCb(new AccessRightsMessageCb(this), "AccessRights");

               if (viewProducingMessagesEnabled == true)
                    addGenericViewMPXMessageCBs();
          }

          private void addGenericViewMPXMessageCBs()
          {
               addGlobalMPXMessageCb(new GenericViewConfigMessageCb(this), "View/Config");
               addGlobalMPXMessageCb(new GenericFolderHierarchyMessageCb(this), "Folder/Hierarchy");
               addGlobalMPXMessageCb(new GenericFolderContentMessageCb(this), "Folder/Content");
               addGlobalMPXMessageCb(new GenericItemMessageCb(this), "Item");
          }

          /**
           * Example: for view 12 the subjects are ViewID=12/View/Config,
           * ViewID=12/Folder/Hierarchy, ViewID=12/Folder/Content, ViewID=12/Item and
           * ViewID=12/Object. Their callbacks feed the same chain as the generic ones.
           */
          protected void addViewSpecificMPXMessageCBs(int viewID)
          {
               super.addViewSpecificMPXMessageCBs(viewID);

               // View Specific Message Types.
               String prefix = "ViewID=" + viewID + "/";
               addViewMPXMessageCb(new ViewSpecificViewConfigMessageCb(this), prefix + "View/Config", viewID);
               addViewMPXMessageCb(new ViewSpecificFolderHierarchyMessageCb(this), prefix + "Folder/Hierarchy", viewID);
               addViewMPXMessageCb(new ViewSpecificFolderContentMessageCb(this), prefix + "Folder/Content", viewID);
               addViewMPXMessageCb(new ViewSpecificItemMessageCb(this), prefix + "Item", viewID);
               addViewMPXMessageCb(new ViewSpecificObjectMessageCb(this), prefix + "Object", viewID);
          }

          /**
           * The base client handles the control event first; then the manager dirties its caches
           * and notifies the marshalers.
           */
          public void handleMPXServerControlEvent(MPXEvent.MPXServerControlEvent event)
          {
               super.handleMPXServerControlEvent(event);

               m_serverCacheManager.handleMPXServerControlEvent(event);
          }

          /**
           * The base client gets the first chance. Only if it declines does the manager handle the
           * exception, and the manager always reports true.
           */
          public boolean handleMPXException(MPXException ex)
          {
               if (!super.handleMPXException(ex))
                    return m_serverCacheManager.handleMPXException(ex);

               return true;
          }

          private Server_CacheManager m_serverCacheManager = null;
          /**
           * Head of the filter chain, set in the constructor.
           */
          private MPXEventDispatcher m_filter = null;

          /**
           * Entry point used by every callback; without a filter, the event is dispatched
           * directly.
           */
          private void handleMPXEvent(MPXEvent event)
          {
               if (m_filter != null)
                    m_filter.dispatchMPXEvent(event);
               else
                    dispatchMPXEvent(event);
          }

          /**
           * End of the chain: routes by event class, and the first matching instanceof test wins.
           * Object events go through the manager's type-name dispatch; the rest go to the matching
           * handle method.
           */
          public void dispatchMPXEvent(MPXEvent event)
          {
               if (event instanceof MPXEvent.MPXObjectEvent)
                    dispatchMPXObjectEvent((MPXEvent.MPXObjectEvent)event);
               else if (event instanceof MPXEvent.MPXFolderContentEvent)
                    dispatchMPXFolderContentEvent((MPXEvent.MPXFolderContentEvent)event);
               else if (event instanceof MPXEvent.MPXFolderHierarchyEvent)
                    dispatchMPXFolderHierarchyEvent((MPXEvent.MPXFolderHierarchyEvent)event);
               else if (event instanceof MPXEvent.MPXGroupMembershipEvent)
                    dispatchMPXGroupMembershipEvent((MPXEvent.MPXGroupMembershipEvent)event);
               else if (event instanceof MPXEvent.MPXAccessRightsEvent)
                    dispatchMPXAccessRightsEvent((MPXEvent.MPXAccessRightsEvent)event);
               else if (event instanceof MPXEvent.MPXItemEvent)
                    dispatchMPXItemEvent((MPXEvent.MPXItemEvent)event);
               else if (event instanceof MPXEvent.MPXNotifyEvent)
                    dispatchMPXNotifyEvent((MPXEvent.MPXNotifyEvent)event);
               else if (event instanceof MPXEvent.MPXFilterEvent)
                    dispatchMPXFilterEvent((MPXEvent.MPXFilterEvent)event);
               else if (event instanceof MPXEvent.MPXQueryEvent)
                    dispatchMPXQueryEvent((MPXEvent.MPXQueryEvent)event);
               else if (event instanceof MPXEvent.MPXViewConfigEvent)
                    dispatchMPXViewConfigEvent((MPXEvent.MPXViewConfigEvent)event);
               else if (event instanceof MPXEvent.MPXClassEvent)
                    dispatchMPXClassEvent((MPXEvent.MPXClassEvent)event);
               else
               {
                   // An event of an unhandled class raises an internal error; if that throws
                   // MPXException, it is passed to handleMPXException.
                   try
                   {
                       MPXEvent.internalError("Server_CacheManager_MPXClient.dispatchMPXEvent(), event=" + event);
                   }
                   catch(MPXException ex)
                   {
                       handleMPXException(ex);
                   }
               }
          }

          private void dispatchMPXObjectEvent(MPXEvent.MPXObjectEvent event)
          {
               m_serverCacheManager.dispatchMPXObjectEvent(event);
          }

          private void dispatchMPXClassEvent(MPXEvent.MPXClassEvent event)
          {
               m_serverCacheManager.handleMPXClassEvent(event);
          }

          private void dispatchMPXViewConfigEvent(MPXEvent.MPXViewConfigEvent event)
          {
               m_serverCacheManager.handleMPXViewConfigEvent(event);
          }

          private void dispatchMPXFolderHierarchyEvent(MPXEvent.MPXFolderHierarchyEvent event)
          {
               m_serverCacheManager.handleMPXFolderHierarchyEvent(event);
          }

          private void dispatchMPXFolderContentEvent(MPXEvent.MPXFolderContentEvent event)
          {
               m_serverCacheManager.handleMPXFolderContentEvent(event);
          }

          private void dispatchMPXItemEvent(MPXEvent.MPXItemEvent event)
          {
               m_serverCacheManager.handleMPXItemEvent(event);
          }

          private void dispatchMPXFilterEvent(MPXEvent.MPXFilterEvent event)
          {
               m_serverCacheManager.handleMPXFilterEvent(event);
          }

          private void dispatchMPXQueryEvent(MPXEvent.MPXQueryEvent event)
          {
               m_serverCacheManager.handleMPXQueryEvent(event);
          }

          private void dispatchMPXNotifyEvent(MPXEvent.MPXNotifyEvent event)
          {
               m_serverCacheManager.handleMPXNotifyEvent(event);
          }

          private void dispatchMPXGroupMembershipEvent(MPXEvent.MPXGroupMembershipEvent event)
          {
               m_serverCacheManager.handleMPXGroupMembershipEvent(event);
          }

          private void dispatchMPXAccessRightsEvent(MPXEvent.MPXAccessRightsEvent event)
          {
               m_serverCacheManager.handleMPXAccessRightsEvent(event);
          }

          /**
           * For a view Delete event, it first passes on a synthetic folder hierarchy event for the
           * view's root folder, marked as a delete-view event, and then the original view event.
           * Every other event passes unchanged.
           */
          private static final class MPXDeleteViewEventFilter implements MPXEventDispatcher
          {
               public MPXDeleteViewEventFilter(Server_CacheManager mgr, MPXEventDispatcher prev)
               {
                    m_prev = prev;
                    m_mgr = mgr;
                    TYPENAME_VIEW = Type.MetaData.getCanonicalName("View");
                    PROPNAME_ROOTFOLDER = "RootMemberID";
               }

               private MPXEventDispatcher m_prev = null;
               private Server_CacheManager m_mgr = null;
               private final String TYPENAME_VIEW;
               private final String PROPNAME_ROOTFOLDER;

               /**
                * The type name comes from the manager's toTypeName. An unknown class ID gives
                * null, and the event passes on.
                */
               public void dispatchMPXEvent(MPXEvent event)
               {
                    if (event instanceof MPXEvent.MPXObjectEvent)
                    {
                         MPXEvent.MPXObjectEvent objectEvent = (MPXEvent.MPXObjectEvent)event;
                         String typeName = m_mgr.toTypeName(objectEvent.getClassID());
                         if (TYPENAME_VIEW.equals(typeName))
                              handleMPXViewEvent(objectEvent);
                         else
                              m_prev.dispatchMPXEvent(event);
                    }
                    else
                    {
                         m_prev.dispatchMPXEvent(event);
                    }
               }

               private void handleMPXViewEvent(MPXEvent.MPXObjectEvent event)
               {
                    if(event.getEventVerb().equals("Delete"))
                    {
                         // The root folder ID comes from the event's RootMemberID property, so a
                         // Delete event must carry it.
                         int folderID = ((java.lang.Integer)event.getValue(PROPNAME_ROOTFOLDER)).intValue();
                         MPXEvent.MPXFolderHierarchyEvent deleteViewEvent = new MPXEvent.MPXFolderHierarchyEvent(folderID);
                         deleteViewEvent.setIsDeleteViewEvent();

                         m_prev.dispatchMPXEvent(deleteViewEvent);
                    }

                    m_prev.dispatchMPXEvent(event);
               }
          }

          /**
           * Holds back the events that create a view until they can be released together: the view
           * New event, an optional folder New event for that view, and the folder hierarchy Modify
           * event for its root folder. Events that belong to no pending sequence pass straight on.
           */
          private static final class MPXNewViewEventFilter implements MPXEventDispatcher
          {
               public MPXNewViewEventFilter(Server_CacheManager mgr, MPXEventDispatcher prev)
               {
                    m_prev = prev;
                    m_mgr = mgr;
                    TYPENAME_VIEW = Type.MetaData.getCanonicalName("View");
                    TYPENAME_FOLDER = Type.MetaData.getCanonicalName("Folder");
                    PROPNAME_VIEWID = "ViewID";
                    PROPNAME_FLAGS = "Flags";
                    PROPNAME_ROOTFOLDER = "RootMemberID";
               }

               private Server_CacheManager m_mgr = null;
               private final String TYPENAME_VIEW;
               private final String TYPENAME_FOLDER;
               private final String PROPNAME_VIEWID;
               private final String PROPNAME_FLAGS;
               private final String PROPNAME_ROOTFOLDER;

               /**
                * Only object events for views or folders and folder hierarchy events are examined;
                * all others pass on at once.
                */
               public void dispatchMPXEvent(MPXEvent event)
               {
                    if (event instanceof MPXEvent.MPXObjectEvent)
                    {
                         MPXEvent.MPXObjectEvent objectEvent = (MPXEvent.MPXObjectEvent)event;
                         String typeName = m_mgr.toTypeName(objectEvent.getClassID());
                         if (TYPENAME_VIEW.equals(typeName))
                              handleMPXViewEvent(objectEvent);

                         else if (TYPENAME_FOLDER.equals(typeName))
                              handleMPXFolderEvent(objectEvent);
                         else
                              m_prev.dispatchMPXEvent(event);
                    }
                    else if (event instanceof MPXEvent.MPXFolderHierarchyEvent)
                    {
                         handleMPXFolderHierarchyEvent((MPXEvent.MPXFolderHierarchyEvent)event);
                    }
                    else
                    {
                         m_prev.dispatchMPXEvent(event);
                    }
               }

               private void handleMPXViewEvent(MPXEvent.MPXObjectEvent event)
               {
                    EventSequence sequence;
                    String verb;

                    verb = event.getEventVerb();
                    // A view New always starts a sequence. checkSequence releases it at once when
                    // the root folder ID is already known and no folder create is pending.
                    // Example: a New with RootMemberID 40 and no folder event goes out
                    // immediately; with RootMemberID -1 it waits for a Modify.
                    if (verb.equals("New"))
                    {
                         sequence = newEventSequence();
                         sequence.m_createViewEvent = event;
                         checkSequence(sequence);
                    }
                    else if (verb.equals("Modify"))
                    {
                         // A Modify for a pending view merges its properties into the held New
                         // event and rechecks the sequence; a Modify for any other view passes on.
                         sequence = findEventSequenceForView(event.getObjectID());
                         if (sequence != null)
                         {
                              sequence.m_createViewEvent.setProperties(event);
                              checkSequence(sequence);
                              // If the folder has been created but no hierarchy event has arrived
                              // and the view is blank, a hierarchy event for the root folder is
                              // built and fed back through this filter's dispatchMPXEvent. If
                              // checkSequence just released the sequence, this test is false,
                              // because release requires either no folder create or a hierarchy
                              // event.
                              if(sequence.m_createFolderEvent != null  && sequence.m_folderHierarchyEvent == null)
                              {
                                   if(isBlankView(event))
                                   {
                                        int rootFolderID = ((java.lang.Integer)event.getValue(PROPNAME_ROOTFOLDER)).intValue();
                                        if(rootFolderID != -1)
                                             dispatchMPXEvent( new MPXEvent.MPXFolderHierarchyEvent(rootFolderID));
                                   }
                              }

                         }
                         else
                         {
                              m_prev.dispatchMPXEvent(event);
                         }
                    }
                    else
                    {
                         m_prev.dispatchMPXEvent(event);
                    }
               }

               /**
                * A view is blank if its flags are 0 or have the 0x08 (Blank - Empty hierarchy) bit set.
                */
               private boolean isBlankView(MPXEvent.MPXObjectEvent event)
               {
                    int ViewFlags = ((java.lang.Integer)event.getValue(PROPNAME_FLAGS)).intValue();

                    if( ViewFlags == 0)
                       return true;

                    if((ViewFlags & 0x08) == 0x08) //Blank View
                       return true;

                    return false;
               }

               /**
                * A folder New whose ViewID property names a pending view joins that sequence;
                * other folder events pass on.
                */
               private void handleMPXFolderEvent(MPXEvent.MPXObjectEvent event)
               {
                    EventSequence sequence;

                    if (event.getEventVerb().equals("New"))
                    {
                         sequence = findEventSequenceForView(((java.lang.Integer)event.getValue(PROPNAME_VIEWID)).intValue());
                         if (sequence != null)
                         {
                              sequence.m_createFolderEvent = event;
                              checkSequence(sequence);
                         }
                         else
                         {
                              m_prev.dispatchMPXEvent(event);
                         }
                    }
                    else
                    {
                         m_prev.dispatchMPXEvent(event);
                    }
               }

               /**
                * A hierarchy Modify whose folder is the root folder of a pending view is marked as
                * a create-view event and joins the sequence; other hierarchy events pass on.
                */
               private void handleMPXFolderHierarchyEvent(MPXEvent.MPXFolderHierarchyEvent event)
               {
                    EventSequence sequence;

                    if (event.getEventVerb().equals("Modify"))
                    {
                         sequence = findEventSequenceForFolder(event.getFolderID());
                         if (sequence != null)
                         {
                              event.setIsCreateViewEvent();
                              sequence.m_folderHierarchyEvent = event;
                              checkSequence(sequence);
                         }
                         else
                         {
                              m_prev.dispatchMPXEvent(event);
                         }
                    }
                    else
                    {
                         m_prev.dispatchMPXEvent(event);
                    }
               }

               private MPXEventDispatcher m_prev = null;

               private static final class EventSequence
               {
                    MPXEvent.MPXObjectEvent m_createViewEvent = null;
                    MPXEvent.MPXObjectEvent m_createFolderEvent = null;
                    MPXEvent.MPXFolderHierarchyEvent m_folderHierarchyEvent = null;
               }

               /**
                * Pending sequences. Every access synchronizes on the vector, and lookups scan a
                * snapshot array and return the first match.
                */
               private Vector m_sequences = new Vector();

               private EventSequence newEventSequence()
               {
                    EventSequence sequence = new EventSequence();
                    synchronized(m_sequences)
                    {
                        m_sequences.addElement(sequence);
                    }
                    return sequence;
               }

               private EventSequence findEventSequenceForView(int viewID)
               {
                    Object[] sequences;
                    int i;
                    EventSequence sequence;

                    synchronized(m_sequences)
                    {
                        sequences = m_sequences.toArray();
                        for(i=0; i<sequences.length; i++)
                        {
                            sequence = (EventSequence)sequences[i];
                            if (sequence.m_createViewEvent != null && sequence.m_createViewEvent.getObjectID() == viewID)
                                return sequence;
                        }
                    }
                    return null;
               }

               private EventSequence findEventSequenceForFolder(int folderID)
               {
                    Object[] sequences;
                    int i;
                    EventSequence sequence;

                    // -1 never matches, since getRootFolderID returns -1 for a sequence without a
                    // known root.
                    if (folderID != -1)
                    {
                         synchronized(m_sequences)
                         {
                              sequences = m_sequences.toArray();
                              for(i=0; i<sequences.length; i++)
                              {
                                   sequence = (EventSequence)sequences[i];
                                   if (folderID == getRootFolderID(sequence))
                                        return sequence;
                              }
                         }
                    }
                    return null;
               }

               /**
                * Returns -1 when there is no held view event or that event has no RootMemberID
                * value.
                */
               private int getRootFolderID(EventSequence sequence)
               {
                    Integer rootFolderID;
                    if (sequence.m_createViewEvent != null)
                    {
                         rootFolderID = (Integer)sequence.m_createViewEvent.getValue(PROPNAME_ROOTFOLDER);
                         if (rootFolderID != null)
                              return rootFolderID.intValue();
                         else
                              return -1;
                    }

                    return -1;
               }

               private void checkSequence(EventSequence sequence)
               {
                    // if there is not yet a valid view object event then it is too early to fire the sequence
                    if(getRootFolderID(sequence) == -1)
                         return;

                    // if the folder create event has been received, but not the update event
                    if(sequence.m_createFolderEvent != null && sequence.m_folderHierarchyEvent == null)
                         return;

                    // Release order is fixed: view, then folder, then hierarchy, so downstream
                    // handlers see the view before its folders. The sequence is removed afterward.
                    m_prev.dispatchMPXEvent(sequence.m_createViewEvent);

                    if (sequence.m_createFolderEvent != null)
                         m_prev.dispatchMPXEvent(sequence.m_createFolderEvent);

                    if (sequence.m_folderHierarchyEvent != null)
                         m_prev.dispatchMPXEvent(sequence.m_folderHierarchyEvent);

                    removeEventSequence(sequence);
               }

               private void removeEventSequence(EventSequence sequence)
               {
                    synchronized(m_sequences)
                    {
                        m_sequences.removeElement(sequence);
                    }
               }
          }

          /**
           * Holds a project New event until the New event of its view arrives and the project's
           * DefaultViewID is set, then releases the project before the view. Because this filter
           * sits after the new-view filter, it sees only the view events that filter has released.
           */
          private static final class MPXNewProjectEventFilter implements MPXEventDispatcher
          {
               public MPXNewProjectEventFilter(Server_CacheManager mgr, MPXEventDispatcher prev)
               {
                    m_prev = prev;
                    m_mgr = mgr;
                    TYPENAME_PROJECT = Type.MetaData.getCanonicalName("Project");
                    TYPENAME_VIEW = Type.MetaData.getCanonicalName("View");
                    PROPNAME_PROJECTID = "ProjectID";
                    PROPNAME_VIEWID = "DefaultViewID";
               }

               private Server_CacheManager m_mgr = null;
               private final String TYPENAME_PROJECT;
               private final String TYPENAME_VIEW;
               private final String PROPNAME_PROJECTID;
               private final String PROPNAME_VIEWID;

               public void dispatchMPXEvent(MPXEvent event)
               {
                    if (event instanceof MPXEvent.MPXObjectEvent)
                    {
                         MPXEvent.MPXObjectEvent objectEvent = (MPXEvent.MPXObjectEvent)event;
                         String typeName = m_mgr.toTypeName(objectEvent.getClassID());
                         if (TYPENAME_PROJECT.equals(typeName))
                              handleMPXProjectEvent(objectEvent);

                         else if (TYPENAME_VIEW.equals(typeName))
                              handleMPXViewEvent(objectEvent);
                         else
                              m_prev.dispatchMPXEvent(event);
                    }
                    else
                    {
                         m_prev.dispatchMPXEvent(event);
                    }
               }

               private void handleMPXProjectEvent(MPXEvent.MPXObjectEvent event)
               {
                    EventSequence sequence;
                    String verb;

                    verb = event.getEventVerb();
                    if (verb.equals("New"))
                    {
                         sequence = newEventSequence();
                         sequence.m_createProjectEvent = event;
                         checkSequence(sequence);
                    }
                    else if (verb.equals("Modify"))
                    {
                         // A Modify for a pending project merges its properties into the held New
                         // event; this is how a DefaultViewID of -1 later gets a real value.
                         sequence = findEventSequence(event.getObjectID());
                         if (sequence != null)
                         {
                              sequence.m_createProjectEvent.setProperties(event);
                              checkSequence(sequence);
                         }
                         else
                         {
                              m_prev.dispatchMPXEvent(event);
                         }
                    }
                    else
                    {
                         m_prev.dispatchMPXEvent(event);
                    }
               }

               private void handleMPXViewEvent(MPXEvent.MPXObjectEvent event)
               {
                    EventSequence sequence;

                    if (event.getEventVerb().equals("New"))
                    {
                         // A view New joins the sequence of the project named by its ProjectID
                         // property; views of other projects pass on.
                         sequence = findEventSequence(((java.lang.Integer)event.getValue(PROPNAME_PROJECTID)).intValue());
                         if (sequence != null)
                         {
                              sequence.m_createViewEvent = event;
                              checkSequence(sequence);
                         }
                         else
                         {
                              m_prev.dispatchMPXEvent(event);
                         }
                    }
                    else
                    {
                         m_prev.dispatchMPXEvent(event);
                    }
               }

               private MPXEventDispatcher m_prev = null;

               private static final class EventSequence
               {
                    MPXEvent.MPXObjectEvent m_createProjectEvent = null;
                    MPXEvent.MPXObjectEvent m_createViewEvent = null;
               }

               private Vector m_sequences = new Vector();

               private EventSequence newEventSequence()
               {
                    EventSequence sequence = new EventSequence();
                    synchronized(m_sequences)
                    {
                        m_sequences.addElement(sequence);
                    }
                    return sequence;
               }

               /**
                * Returns the first pending sequence whose held project event has the given object
                * ID.
                */
               private EventSequence findEventSequence(int projectID)
               {
                    Object[] sequences;
                    int i;
                    EventSequence sequence;

                    synchronized(m_sequences)
                    {
                        sequences = m_sequences.toArray();
                        for(i=0; i<sequences.length; i++)
                        {
                            sequence = (EventSequence)sequences[i];
                            if (sequence.m_createProjectEvent != null && sequence.m_createProjectEvent.getObjectID() == projectID)
                                return sequence;
                        }
                    }
                    return null;
               }

               private void checkSequence(EventSequence sequence)
               {
                    // if the project create/update has not been received yet
                    if(sequence.m_createProjectEvent == null)
                         return;

                    // if the view create event has not been received yet
                    if(sequence.m_createViewEvent == null)
                         return;

                    // Example: project 5 arrives as New with DefaultViewID -1, and the view New
                    // with ProjectID 5 is held. A project Modify that sets DefaultViewID 12 then
                    // releases both.
                    int defaultViewID = ((java.lang.Integer)sequence.m_createProjectEvent.getValue(PROPNAME_VIEWID)).intValue();

                    // if the project event does not have a default view assigned yet, wait for the update event
                    if(defaultViewID == -1)
                         return;

                    m_prev.dispatchMPXEvent(sequence.m_createProjectEvent);
                    m_prev.dispatchMPXEvent(sequence.m_createViewEvent);

                    removeEventSequence(sequence);
               }

               private void removeEventSequence(EventSequence sequence)
               {
                    synchronized(m_sequences)
                    {
                        m_sequences.removeElement(sequence);
                    }
               }
          }

          /**
           * Callback for the Class subject. It parses the bytes into a message, builds one class
           * event per data entry, and passes each event through the filter chain. An MPXException
           * from parsing or from any entry stops the remaining entries of that message and goes to
           * the client's handleMPXException.
           */
          private static final class ClassMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               ClassMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXClassEvent event = new MPXEvent.MPXClassEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * Object subject. Object events enter the chain, where view, folder and project events
           * may be held or expanded by the filters.
           */
          private static final class ObjectMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               ObjectMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXObjectEvent event = new MPXEvent.MPXObjectEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * Filter subject. Filter events pass every filter unchanged and reach
           * handleMPXFilterEvent.
           */
          private static final class FilterMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               FilterMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXFilterEvent event = new MPXEvent.MPXFilterEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * Query subject. These events also pass every filter unchanged.
           */
          private static final class QueryMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               QueryMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXQueryEvent event = new MPXEvent.MPXQueryEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * Notify subject. These events end in per-queue calls to the notify marshalers.
           */
          private static final class NotifyMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               NotifyMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXNotifyEvent event = new MPXEvent.MPXNotifyEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * GroupMembership subject. Each entry updates the group IDs held in the user account
           * cache.
           */
          private static final class GroupMembershipMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               GroupMembershipMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXGroupMembershipEvent event = new MPXEvent.MPXGroupMembershipEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * AccessRights subject. Each entry drops the matching entries from the access-rights
           * cache.
           */
          private static final class AccessRightsMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               AccessRightsMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXAccessRightsEvent event = new MPXEvent.MPXAccessRightsEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * Generic View/Config subject, registered only when view-producing messages are enabled.
           * The parsing loop is the same as in the view-specific callback.
           */
          private static final class GenericViewConfigMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               GenericViewConfigMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXViewConfigEvent event = new MPXEvent.MPXViewConfigEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * Generic Folder/Hierarchy subject. These are the events the new-view filter can hold as
           * part of a view creation.
           */
          private static final class GenericFolderHierarchyMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               GenericFolderHierarchyMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXFolderHierarchyEvent event = new MPXEvent.MPXFolderHierarchyEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * Generic Folder/Content subject. Content events pass the filters unchanged and reach
           * every view manager.
           */
          private static final class GenericFolderContentMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               GenericFolderContentMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXFolderContentEvent event = new MPXEvent.MPXFolderContentEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * Generic Item subject. Item events reach every view manager and the typed-resource
           * marshaller.
           */
          private static final class GenericItemMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               GenericItemMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXItemEvent event = new MPXEvent.MPXItemEvent(m_manager.m_serverCacheManager, message, i);
                             // Handle generic view message.
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * View-specific View/Config subject, registered per view by
           * addViewSpecificMPXMessageCBs. Parsing and routing are identical to the generic
           * callback.
           */
          private static final class ViewSpecificViewConfigMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               ViewSpecificViewConfigMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXViewConfigEvent event = new MPXEvent.MPXViewConfigEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * View-specific Folder/Hierarchy subject. Its events reach the same new-view filter
           * logic as the generic ones.
           */
          private static final class ViewSpecificFolderHierarchyMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               ViewSpecificFolderHierarchyMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXFolderHierarchyEvent event = new MPXEvent.MPXFolderHierarchyEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * View-specific Folder/Content subject, routed like the generic content callback.
           */
          private static final class ViewSpecificFolderContentMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               ViewSpecificFolderContentMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXFolderContentEvent event = new MPXEvent.MPXFolderContentEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * View-specific Item subject, routed like the generic item callback.
           */
          private static final class ViewSpecificItemMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               ViewSpecificItemMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXItemEvent event = new MPXEvent.MPXItemEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }

          /**
           * View-specific Object subject. Its object events go through the same type-name filters
           * and dispatch as those from the global Object subject.
           */
          private static final class ViewSpecificObjectMessageCb implements MPXClient.MPXBinaryMessageCb
          {
               ViewSpecificObjectMessageCb(Server_CacheManager_MPXClient mgr)
               {
                    m_manager = mgr;
               }

               public void handle(byte[] bytes, String subject)
               {
                    try
                    {
                        MPXEvent.MPXMessage message = new MPXEvent.MPXMessage(bytes, subject);
                        for(int i = 0; i < message.getDataLength(); i++)
                        {
                             MPXEvent.MPXObjectEvent event = new MPXEvent.MPXObjectEvent(m_manager.m_serverCacheManager, message, i);
                             m_manager.handleMPXEvent(event);
                        }
                    }
                   catch(MPXException ex)
                   {
                        m_manager.handleMPXException(ex);
                   }
               }

               private final Server_CacheManager_MPXClient m_manager;
          }
     }
}
