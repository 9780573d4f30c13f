package com.cylavan;

import com.cylavan.events.GroupEvent;
import com.cylavan.events.GroupListener;
import com.cylavan.events.MPXStatusEvent;
import com.cylavan.events.MPXStatusListener;
import com.cylavan.events.ServerControlEvent;
import com.cylavan.events.ServerControlListener;
import com.cylavan.events.UserEvent;
import com.cylavan.events.UserListener;
import com.cylavan.exceptions.MPXException;
import com.cylavan.util.Assert;
import com.cylavan.util.GUID;
import java.io.IOException;
import java.util.EventListener;
import java.util.Hashtable;

/**
 * Represents a server (connection) of CylaVan.
 */
public class Server
{
    private static final class CylaVanSettings
    {
        //User name and password are stored in the Toolbar
        public static int autoLogOn(Server server)
        {
            String pwd;
            // Returns the logged-on user's ID, or -1 when no user name or password is stored for
            // this address and port, or when logOn returns null.
            String name = SBToolbarIF.fetchUserName(server.getAddress(), server.getPort());
            if (name == null)
                return -1;
            pwd = SBToolbarIF.fetchPassword(server.getAddress(), server.getPort());
            if (pwd == null)
                return -1;
            User user = server.logOn(name, pwd);
            return (user != null) ? user.getID() : -1;
        }

        public static boolean save(Server server, String name, String password)
        {
            // Credentials are stored per address and port pair; this always returns true.
            SBToolbarIF.setToolbarCredentials(server.getAddress(), server.getPort(), name, password);
            return true;
        }

        public static Server findServer(String address, int port)
        {
            // Returns a new Server on each call, and only when a user name is stored for that
            // address and port.
            if (SBToolbarIF.fetchUserName(address, port) != null)
                return new Server(address, port);
            return null;
        }
    }

    private static final class Server_CacheManagerCollection
    {
        public static Server_CacheManager get(Server server)
        {
            // May return null, as described in CacheManagerCollection.get. The cast holds because
            // the backing collection is CacheManagerCollectionEx, which only creates
            // Server_CacheManager instances.
            return (Server_CacheManager)SERVER_CACHE_MANAGERS.get(server);
        }

        public static void addRef(Server_CacheManager cacheMgr)
        {
            CacheManagerCollection.addRef(cacheMgr);

        }

        public static void touch(Server_CacheManager cacheMgr)
        {
            CacheManagerCollection.touch(cacheMgr);
        }

        public static void release(Server_CacheManager cacheMgr)
        {
            CacheManagerCollection.release(cacheMgr);
        }

        public static int getMaxCaches()
        {
            return CacheManagerCollection.getMaxCaches();
        }

        public static void setMaxCaches(int maxCaches)
        {
            CacheManagerCollection.setMaxCaches(maxCaches);
        }

        private static final class CacheManagerCollectionEx extends CacheManagerCollection
        {
            public String getKey(Server server) { return server.getRepositoryKey(); }

            public CacheManager newCacheManager(Server server)
            {
                return new Server_CacheManager(server);
            }
        }

        private static CacheManagerCollection SERVER_CACHE_MANAGERS = new CacheManagerCollectionEx();

        private static abstract class CacheManagerCollection
        {
            public CacheManagerCollection() {}

            public abstract String getKey(Server server);

            public abstract CacheManager newCacheManager(Server server);

            public synchronized CacheManager get(Server server)
            {
                CacheManager cacheMgr;
                // Servers that share a repository key share one cache manager.
                String key = getKey(server);

             cacheMgr = (CacheManager) m_cache.get(key);

                // A new manager is created only for a connected server. For a disconnected server
                // with no existing entry this returns null, while an existing entry is returned
                // whether or not the server is connected.
                if (cacheMgr == null && server.isConnected())
                {
                    cacheMgr = newCacheManager(server);
                    m_cache.put(key,cacheMgr);
                }

                return cacheMgr;
            }

            public static synchronized void addRef(CacheManager cacheMgr)
            {
                cacheMgr.addRef();
            }

            public static synchronized void touch(CacheManager cacheMgr)
            {
                // This is a logical counter rather than wall time. It increments before
                // assignment, so the first touch stamps 1 and each later touch stamps higher than
                // any before.
                cacheMgr.setLastReferenced(m_timestamp += 1);
            }

            public static synchronized void release(CacheManager cacheMgr)
            {
                // Eviction is checked only when a release leaves the count at zero or below.
                if (cacheMgr.release() <= 0)
                    checkCaches();
            }

            public static int getMaxCaches()
            {
                return m_nMaxCaches;
            }

            public static void setMaxCaches(int maxCaches)
            {
                // Negative limits clamp to 0, meaning no unreferenced cache is kept.
                if (maxCaches < 0)
                    maxCaches = 0;

                // Only lowering the limit triggers eviction; raising it keeps everything already
                // cached.
                boolean dec = (maxCaches < m_nMaxCaches);

                m_nMaxCaches = maxCaches;

                if (dec)
                    checkCaches();
            }

            // Discards the least recently referenced unreferenced caches until at most m_nMaxCaches remain
            private static synchronized void checkCaches()
            {
                // Only caches with no references are counted or evicted, so referenced ones never
                // count against the limit. Each pass rescans the table and removes at most the
                // single oldest entry, repeating until the unreferenced count is within
                // m_nMaxCaches. Example: with a limit of 2 and four unreferenced caches stamped 5,
                // 3, 9 and 1, the loop drops 1 and then 3, leaving 5 and 9.
                int count;
                do
                {
                    count = 0;
                    CacheManager oldest = null;
                    Object oldestKey = null;
                    long oldestTimestamp = 0;
                    Object[] keys = m_cache.keySet().toArray();
                    for (int nIndex = 0; nIndex < keys.length; nIndex++)
                    {
                        Object key = keys[nIndex];
                        CacheManager cache = (CacheManager)m_cache.get(key);
                        if (cache.getReferenceCount() <= 0)
                        {
                            long timestamp = cache.getLastReferenced();
                            // Strict less-than keeps the first cache found when stamps are equal;
                            // Hashtable order is unspecified, so which of two equal stamps goes
                            // first is arbitrary.
                            if (oldest == null || timestamp < oldestTimestamp)
                            {
                                oldest = cache;
                                oldestKey = key;
                                oldestTimestamp = timestamp;
                            }
                            count += 1;
                        }
                    }

                    // count can exceed m_nMaxCaches only if at least one unreferenced cache was
                    // seen, so oldest and oldestKey are set here.
                    if (count > m_nMaxCaches)
                    {
                        m_cache.remove(oldestKey);
                        oldest.discard();
                        count -= 1;
                    }
                }
                while (count > m_nMaxCaches);
            }

            private static Hashtable m_cache = new Hashtable();
            private static long m_timestamp = 0;
            /**
             * With the default of 0, every cache is discarded as soon as its reference count drops
             * to zero, unless setMaxCaches raises the limit first.
             */
            private static int m_nMaxCaches = 0;
        }
    }

    final static class ServerControlEvent_Marshaler extends MPXEventMarshalerImpl
    {
        public ServerControlEvent_Marshaler(Server server)
        {
            super(server);
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            return m_listeners.containsKey(listener);
        }

        /**
         * Listeners are keyed by themselves, so adding the same listener again does not grow the
         * map. The cache manager hookup and queue start run whenever the map holds exactly one
         * entry after the put.
         */
        public synchronized void addListener(ServerControlListener listener)
        {
            m_listeners.put(listener, listener);
            if ((m_listeners.size() == 1) && (getServer() != null))
            {
                m_cacheManager.addMPXServerControlEventMarshaler(this);
                getEventQueue().start();
            }
        }

        public synchronized void removeListener(ServerControlListener listener)
        {
            // Removing from an empty map returns early, so the queue is not stopped or detached a
            // second time.
            if (m_listeners.size() == 0)
                return;

            m_listeners.remove(listener);
            if ((m_listeners.size() == 0) && (getServer() != null))
            {
                // The queue stops before the marshaler is detached from the cache manager, the
                // reverse of the order in addListener.
                getEventQueue().stop();
                m_cacheManager.removeMPXServerControlEventMarshaler(this);
            }
        }

        public synchronized void handleMPXServerControlEvent(MPXEvent.MPXServerControlEvent event)
        {
            Object[] listeners;
            Server server = getServer();
            if ((m_listeners.size() > 0) && (server != null))
            {
                // 1 = server started, 2 = server stopped
                int functionCode = event.getControlFunction();
                // Any code other than 1 or 2 reaches no listener.
                if ((functionCode != 1) &&
                    (functionCode != 2))
                    return;  // ignore all other control functions

                // One event object is shared by every listener.
                ServerControlEvent wrappedEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwSrvrCtrlE(server);
                // Iterating a copy lets a listener add or remove listeners from inside its
                // callback, since the synchronized lock is reentrant.
                listeners = m_listeners.keySet().toArray();
                for (int nIndex = 0; nIndex < listeners.length; nIndex++)
                {
                    ServerControlListener listener = (ServerControlListener)listeners[nIndex];
                    if (functionCode == 1)
                        listener.serverStarted(wrappedEvent);
                    else
                    if (functionCode == 2)
                        listener.serverStopped(wrappedEvent);
                }
            }
        }
    }

    final static class MPXStatus_Marshaler extends MPXEventMarshalerImpl
    {
        public static final int EXCEPTION = 0;
        public static final int ENABLED = 1;
        public static final int DISABLED = 2;
        public static final int ONLINE = 3;
        public static final int OFFLINE = 4;

        public MPXStatus_Marshaler(Server server)
        {
            super(server);
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            return m_listeners.containsKey(listener);
        }

        public synchronized void addListener(MPXStatusListener listener)
        {
            m_listeners.put(listener, listener);
            if ((m_listeners.size() == 1) && (getServer() != null))
            {
                m_cacheManager.addMPXStatusEventMarshaler(this);
                getEventQueue().start();
            }
        }

        public synchronized void removeListener(MPXStatusListener listener)
        {
            if (m_listeners.size() == 0)
                return;

            m_listeners.remove(listener);
            if ((m_listeners.size() == 0) && (getServer() != null))
            {
                getEventQueue().stop();
                m_cacheManager.removeMPXStatusEventMarshaler(this);
            }
        }

        public synchronized void handleMPXStatusEvent(int statusCode, MPXException e)
        {
            Object[] listeners;
            Server server = getServer();
            if ((m_listeners.size() > 0) && (server != null))
            {
                MPXStatusEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwMpxStsE(server, e);
                listeners = m_listeners.keySet().toArray();
                for (int nIndex = 0; nIndex < listeners.length; nIndex++)
                {
                    MPXStatusListener listener = (MPXStatusListener)listeners[nIndex];
                    // A non-null exception takes precedence over statusCode. EXCEPTION itself is
                    // never tested, so EXCEPTION with a null exception, or any unknown code,
                    // reaches no listener.
                    if (e != null)
                        listener.exception(event);
                    else
                    if (statusCode == ENABLED)
                        listener.enabled(event);
                    else
                    if (statusCode == DISABLED)
                        listener.disabled(event);
                    else
                    if (statusCode == ONLINE)
                        listener.online(event);
                    else
                    if (statusCode == OFFLINE)
                        listener.offline(event);
                }
            }
        }
    }

    final static class GroupEvent_Marshaler extends MPXEventMarshalerImpl
    {
        public GroupEvent_Marshaler(Server server)
        {
            super(server);
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            return m_listeners.containsKey(listener);
        }

        public synchronized void addListener(GroupListener listener)
        {
            m_listeners.put(listener, listener);
            if ((m_listeners.size() == 1) && (getServer() != null))
            {
                // The group marshaler registers with the server's group cache rather than with the
                // cache manager itself.
                m_cacheManager.getGroupCache(getServer()).addMPXGroupEventMarshaler(this);
                getEventQueue().start();
            }
        }

        public synchronized void removeListener(GroupListener listener)
        {
            if (m_listeners.size() == 0)
                return;

            m_listeners.remove(listener);
            if ((m_listeners.size() == 0) && (getServer() != null))
            {
                getEventQueue().stop();
                m_cacheManager.getGroupCache(getServer()).removeMPXGroupEventMarshaler(this);
            }
        }

        synchronized void handleMPXGroupEvent(MPXEvent.MPXObjectEvent event, Group.Group_Data group)
        {
            Object[] listeners;
            Server server = getServer();

            if ((m_listeners.size() > 0) && (server != null))
            {
                String verb = event.getEventVerb();
                Group eventGroup = new Group(server, group);
                GroupEvent wrappedEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwGroupE(eventGroup);

                listeners = m_listeners.keySet().toArray();
                for (int nIndex = 0; nIndex < listeners.length; nIndex++)
                {
                    GroupListener listener = (GroupListener)listeners[nIndex];
                    // Verbs match case-sensitively and must not be null. Any other verb reaches no
                    // listener, although the Group and the event are still built.
                    if (verb.equals("New"))
                        listener.groupAdded(wrappedEvent);
                    else
                    if (verb.equals("Modify"))
                        listener.groupChanged(wrappedEvent);
                    else
                    if (verb.equals("Delete"))
                        listener.groupDeleted(wrappedEvent);
                }
            }
        }
    }

    final static class UserEvent_Marshaler extends MPXEventMarshalerImpl
    {
        public UserEvent_Marshaler(Server server)
        {
            super(server);
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            return m_listeners.containsKey(listener);
        }

        public synchronized void addListener(UserListener listener)
        {
            m_listeners.put(listener, listener);
            if ((m_listeners.size() == 1) && (getServer() != null))
            {
                // The user marshaler registers with the server's user cache rather than with the
                // cache manager itself.
                m_cacheManager.getUserCache(getServer()).addMPXUserEventMarshaler(this);
                getEventQueue().start();
            }
        }

        public synchronized void removeListener(UserListener listener)
        {
            if (m_listeners.size() == 0)
                return;

            m_listeners.remove(listener);
            if ((m_listeners.size() == 0) && (getServer() != null))
            {
                getEventQueue().stop();
                m_cacheManager.getUserCache(getServer()).removeMPXUserEventMarshaler(this);
            }
        }

        synchronized void handleMPXUserEvent(MPXEvent.MPXObjectEvent event, User.User_Data user)
        {
            Server server = getServer();
            if ((m_listeners.size() > 0) && (server != null))
            {
                String verb = event.getEventVerb();
                User eventUser = new User(server, user);
                UserEvent wrappedEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwUsrE(eventUser);

                Object[] listeners = m_listeners.keySet().toArray();
                for (int nIndex = 0; nIndex < listeners.length; nIndex++)
                {
                    UserListener listener = (UserListener)listeners[nIndex];
                    // Same verb rules as for groups: case-sensitive, non-null, and unknown verbs
                    // are ignored.
                    if (verb.equals("New"))
                        listener.userAdded(wrappedEvent);
                    else
                    if (verb.equals("Modify"))
                        listener.userChanged(wrappedEvent);
                    else
                    if (verb.equals("Delete"))
                        listener.userDeleted(wrappedEvent);
                }
            }
        }

        synchronized void handleMPXUserGroupMembershipEvent(MPXEvent.MPXGroupMembershipEvent event, User.User_Data user)
        {
            Server  server = getServer();

            if ((m_listeners.size() > 0) && (server != null))
            {
                User                eventUser = new User( server, user );
                UserEvent     wrappedEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwUsrE( eventUser );

                Object []   listeners = m_listeners.keySet().toArray();
                // Every membership change is reported as userChanged, whatever the event carries.
                for ( int nIndex = 0; nIndex < listeners.length ; nIndex++ )
                    ((UserListener)listeners[ nIndex ]).userChanged( wrappedEvent );
            }
        }
    }

    private static final class Implementations
    {
        private static final class TopicFactory implements TreeItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.TOPIC.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Topic(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Topic(view.getServer(), view);
            }

            /**
             * Each built-in tree factory accepts only a parent of its own class.
             */
            public TreeItem createChild(TreeItem parent)
            {
                if (parent instanceof Topic == false)
                    Assert.internalError("Implementation::TopicFactory::createChild");
                return new Topic((Topic)parent);
            }
        }
        private static final class StoryFactory implements TreeItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.STORY.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Story(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Story(view.getServer(), view);
            }

            public TreeItem createChild(TreeItem parent)
            {
                if (parent instanceof Story == false)
                    Assert.internalError("Implementation::StoryFactory::createChild");
                return new Story((Story)parent);
            }
        }
        private static final class TaskFactory implements TreeItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.TASK.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Task(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Task(view.getServer(), view);
            }

            public TreeItem createChild(TreeItem parent)
            {
                if (parent instanceof Task == false)
                    Assert.internalError("Implementation::TaskFactory::createChild");
                return new Task((Task)parent);
            }
        }

        private static final class SprintFactory implements ItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.SPRINT.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Sprint(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Sprint(view.getServer(), view);
            }
        }

        private static final class FileFactory implements ItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.FILE.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new File(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new File(view.getServer(), view);
            }
        }

        private static final class AuditFactory implements ItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.AUDIT.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Audit(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Audit(view.getServer(), view);
            }
        }

        private static final class ChangePackageFactory implements ViewMemberFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.CHANGEPACKAGE.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new ChangePackage(view.getServer(), view);
            }
        }

        private static final class TraceFactory implements ViewMemberFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.TRACE.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Trace(view);
            }
        }

        private static final class ChangeRequestFactory implements ItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.CHANGEREQUEST.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new ChangeRequest(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new ChangeRequest(view.getServer(), view);
            }
        }

        private static final class RequirementFactory implements TreeItemFactory
        {
            private final GUID m_guid = new GUID("3f650429-d29a-4c7e-b086-4a60d853678d");

            RequirementFactory() {}

            public String getComponentGUID() { return m_guid.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Requirement(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Requirement(view.getServer(), view);
            }

            public TreeItem createChild(TreeItem parent)
            {
                if (parent instanceof Requirement == false)
                    Assert.internalError("Implementation::RequirementFactory::createChild");
                return new Requirement((Requirement)parent);
            }
        }

        /**
         * Builds generic tree items. m_type supplies only the component GUID; the create methods
         * use the type passed to them, and createChild accepts a parent of any class.
         */
        private static final class CustomTreeItemFactory implements TreeItemFactory
        {
            CustomTreeItemFactory(Type type)
            {
                m_type = type;
            }

            public String getComponentGUID() { return m_type.getComponentGUID().toString(); }
            public ViewMember createViewMember(Type type, View view)
            {
                return new TreeItem(type.getName(), type.getServer(), view);
            }
            public Item createItem(Type type, View view)
            {
                return new TreeItem(type.getName(), type.getServer(), view);
            }

            public TreeItem createChild(TreeItem parent)
            {
                return new TreeItem(parent);
            }

            private final Type m_type;
        }

        private interface ViewMemberFactory
        {
            public String getComponentGUID();
            public ViewMember createViewMember(Type type, View view);
        }

        private interface ItemFactory extends ViewMemberFactory
        {
            public Item createItem(Type type, View view);
        }

        private interface TreeItemFactory extends ItemFactory
        {
            public TreeItem createChild(TreeItem parent);
        }

        /**
         * Factories are keyed by their component GUID string. CustomTreeItemFactory is never
         * installed here and is only built on demand in createChildItem.
         */
        static
        {
            installViewMemberFactory(new RequirementFactory());
            installViewMemberFactory(new ChangeRequestFactory());
            installViewMemberFactory(new FileFactory());
            installViewMemberFactory(new TopicFactory());
            installViewMemberFactory(new TaskFactory());
            installViewMemberFactory(new AuditFactory());
            installViewMemberFactory(new TraceFactory());
            installViewMemberFactory(new ChangePackageFactory());
            installViewMemberFactory(new SprintFactory());
            installViewMemberFactory(new StoryFactory());
        }

        private static void installViewMemberFactory(ViewMemberFactory factory)
        {
            m_viewMemberImpls.put(factory.getComponentGUID(), factory);
        }

        private static Hashtable m_viewMemberImpls = new Hashtable();

        public Implementations(Server server)
        {
            if (server == null)
                Assert.internalError("Implementations.Implementations(), server=null");
            m_server = server;
        }

        public ViewMember createViewMember(Type type, View view)
        {
            if (type == null)
                Assert.internalError("Implementations.createItem(), type=null");
            if (view == null)
                Assert.internalError("Implementations.createItem(), view=null");
            // Item types are routed through createItem so that the Folder and registered-component
            // handling applies to them as well.
            if (type instanceof Item.Type)
                return createItem(type, view);

            GUID guid = type.getComponentGUID();
            if (guid != null)
            {
                ViewMemberFactory factory = (ViewMemberFactory)m_viewMemberImpls.get(guid.toString());
                if (factory != null)
                    return factory.createViewMember(type, view);
            }

            return newGenericItem(type, view);
        }

        public Item createItem(Type type, View view)
        {
            if (type == null)
                Assert.internalError("Implementations.createItem(), type=null");
            if (view == null)
                Assert.internalError("Implementations.createItem(), view=null");
            // Folders are recognized before any lookup and are built with this object's server
            // rather than the view's.
            if (type instanceof Folder.Type)
                return new Folder(m_server, view);

            // A component registered by name takes precedence over the built-in factories and is
            // always built generically.
            if (lookUpRegisteredComponent(type.getName()) != null)
                return newGenericItem(type, view);

            GUID guid = type.getComponentGUID();
            if (guid != null)
            {
                ItemFactory factory = (ItemFactory)m_viewMemberImpls.get(guid.toString());
                if (factory != null)
                    return factory.createItem(type, view);
            }

            // The table is keyed by GUID strings, so this lookup matches only a type whose name
            // equals one of those keys.
            if (type.getName() != null)
            {
                ItemFactory factory = (ItemFactory)m_viewMemberImpls.get(type.getName());
                if (factory != null)
                    return factory.createItem(type, view);
            }

            return newGenericItem(type, view);
        }

        public TreeItem createChildItem(TreeItem parent)
        {
            if (parent == null)
                Assert.internalError("Implementations.createChildItem(), parent=null");

            if (lookUpRegisteredComponent(parent.getType().getName()) != null)
                return newGenericTreeItem(parent);

            Type type = parent.getType();

            GUID guid = type.getComponentGUID();
            if (guid != null)
            {
                ViewMemberFactory factory = (ViewMemberFactory)m_viewMemberImpls.get(guid.toString());
                // A GUID match whose factory cannot create children falls through to the name and
                // ParentID checks.
                if (factory != null && factory instanceof TreeItemFactory)
                    return ((TreeItemFactory)factory).createChild(parent);
            }

            if (type.getName() != null)
            {
                ViewMemberFactory factory = (ViewMemberFactory)m_viewMemberImpls.get(type.getName());
                if (factory != null)
                    return ((TreeItemFactory)factory).createChild(parent);
            }

            // A type with a ParentID property but no matching factory is treated as a custom tree
            // type.
            if (type.getProperties().find("ParentID") != null)
                return new CustomTreeItemFactory(type).createChild(parent);

            // Reached only for a type with no usable tree factory and no ParentID property.
            Assert.internalError("Implementations.createChildItem(), type=" + parent.getType().getName());
            return null;
        }

        private Server m_server;
    }

    private static final class CmdTransactionRollback extends CmdMacroSecureServerCommand
    {
        public CmdTransactionRollback(Server server, int transactionID)
        {
            super(server, true);
            m_nTransactionID = transactionID;
        }

        /**
         * Rollback is declared non-retryable.
         */
        public boolean isRetrySupported() { return false; }

        public void push(Command command) throws IOException
        {
            // The request carries only the transaction ID, and pop reads nothing back.
            command.writeInt(m_nTransactionID);
        }

        public void pop(Command command) throws IOException
        {
        }

        CommandRoute getCommandRoute() { return m_route; }

        private static final CommandRoute m_route =
            new CommandRoute(1073741824, 0,
                22, "SRVR_CMD_TRANSACTION_ROLLBACK");
        private int m_nTransactionID;
    }

    private int m_nTransactionID;

}
