/*
 * Converts between client-side ACE objects and the flat (principal ID, rights, flags) triples the
 * server exchanges, and wraps each access-control operation in a small command class: access
 * tests, and reading or writing the ACL of the server, objects, items, containers, container
 * levels and components. Each command writes its request fields in push, reads the reply in pop
 * and names its server route through getCommandRoute. The static get methods share the server's
 * access-rights cache. Each takes the cache's read lock and answers from the cache when every
 * requested entry is present. Otherwise it drops the lock, returns an empty marker when fetching
 * is not allowed, or runs the command and stores the reply if the cache supports caching. The
 * static set methods send the new ACL and then evict the matching cache entry, so the next read
 * reloads it.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.GUID;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Groups the access-control entry points as static methods. The command classes below are private,
 * so other code reaches the server only through these methods, ACEManager and GetACLDetails.
 */
final class SecurityAccess
{
    /**
     * Wire representation of an ACE (Access Control Entry).
     */
    final static class ACEManager
    {
        /**
         * Kept only so createFrom can resolve m_id against this server's group and user caches; it
         * is never written to or read from the wire.
         */
        private Server m_server;
        int m_id;        //  user or group ID
        int m_rights;    //  allowed or denied rights
        int m_flags;     //  security entry flags

        /**
         * Stores the values as given without any range checks, so any int is accepted for id,
         * rights and flags.
         */
        public ACEManager(Server s, int id, int rights, int flags)
        {
            m_server = s;
            m_id = id;
            m_rights = rights;
            m_flags = flags;
        }

        /**
         * Constant that specifies permission entries that are being denied.
         * The entry should be in the DACL.
         */
        public static final int ACCESS_DENIED =  0x0001;

        /**
         * Constant that specifies permission entries that are being allowed.
         * The entry should be in the DACL.
         */
        public static final int ACCESS_GRANTED =  0x0002;

        /**
         * If set, audit messages should be generated for accesses performed on this object.
         */
        public static final int AUDIT_ALL =  0x0010;

        /**
         * If set, audit messages should be generated for successful accesses performed on this object.
         */
        public static final int AUDIT_SUCCESS =  0x0020;

        /**
         * If set, audit messages should be generated for failed accesses performed on this object.
         */
        public static final int AUDIT_FAILURE =  0x0040;

        /**
         * If set, the entry has alarm triggered whenever there is a matching attempt to access an object with the permission specified in the access mask.
         * The entry should be in the SACL.
         */
        public static final int ALARM_FAILURE =  0x0100;

        /**
         * Reads a single ACE (principal ID, rights, flags) from the command.
         * @param cmd where to read from
         * @return new ACEManager instance
         * @throws IOException
         */
        public static ACEManager readACE(Command cmd) throws IOException
        {
            // The read order id, rights, flags must match the write order in write, or every field
            // after the first would be misread.
            int id = cmd.readInt();
            int rights = cmd.readInt();
            int flags = cmd.readInt();
            // Taking the server from the command ties later principal lookups to the same server
            // that sent the reply.
            return new ACEManager(cmd.getServer(), id, rights, flags);
        }

        /**
         * Reads an int count and then that many ACE triples. A count of zero yields an empty array
         * rather than null, and a negative count makes the array allocation throw
         * NegativeArraySizeException.
         */
        public static ACEManager[] readACL(Command cmd) throws IOException
        {
            int count = cmd.readInt();
            // Sized from the wire count, so every slot is filled by the loop below before the
            // array is returned.
            ACEManager[] aces = new ACEManager[count];
            for (int i=0; i<count; ++i) {
                aces[i] = readACE(cmd);
            }
            return aces;
        }

        /**
         * Writes the ACE count followed by each ACE.
         * @param aces what to write; null is written as an empty ACL
         * @param cmd where to write
         * @throws IOException
         */
        public static void writeACL(ACEManager[] aces, Command cmd) throws IOException
        {
            // Null is replaced by an empty array, so a null ACL and an empty ACL produce the same
            // bytes: a single zero count. Commands that must tell them apart write a separate
            // boolean before calling this.
            if (aces == null) {
                aces = new ACEManager[0];
            }
            // Example: two ACEs are written as 2 followed by six ints, id1 rights1 flags1 id2
            // rights2 flags2.
            int count = aces.length;
            cmd.writeInt(count);
            for (int i=0; i<count; ++i) {
                // Each element must be non-null here; toRaw rejects null elements before any
                // command is built, which keeps this loop from dereferencing a null entry.
                aces[i].write(cmd);
            }
        }

        /**
         * Writes single ACE to a command object, without any header.
         * @param cmd where to write
         * @throws IOException
         */
        public void write(Command cmd) throws IOException
        {
            // Writes the same three ints readACE reads, with no count prefix; writeACL adds the
            // count for a whole list.
            cmd.writeInt(m_id);
            cmd.writeInt(m_rights);
            cmd.writeInt(m_flags);
        }

        /**
         * Resolves a principal ID in a fixed order: the shared ALL_USERS group, then the server's
         * cached groups, then its cached users. An ID found in both caches resolves to the group.
         * An ID in neither yields null, and no request is made to the server.
         */
        private static Principal getFrom(Server s, int id)
        {
            // Checked before the caches so the built-in group resolves even when nothing has been
            // cached.
            if (id == Group.ALL_USERS.getID()) {
                return Group.ALL_USERS;
            }
            Group g = s.findCachedGroup(id);
            if (g != null) {
                return g;
            }
            User u = s.findCachedUser(id);
            if (u != null) {
                return u;
            }
            return null;
        }

        /**
         * Builds the client ACE from the wire triple. The principal may be null when getFrom finds
         * no cached match. Flags are set before permissions, and the wire rights field becomes the
         * ACE's permissions.
         */
        public static ACE createFrom(ACEManager a)
        {
            ACE ace = new ACE(getFrom(a.m_server, a.m_id), true);
            ace.setFlags(a.m_flags);
            ace.setPerms(a.m_rights);
            return ace;
        }

        /**
         * Returns null when the server reports no ACL (exists false) or when no ACE array is
         * present, and an array otherwise. Example: exists true with an empty array gives an empty
         * ACE array, not null, so callers can tell an empty ACL from an ACL that does not exist.
         */
        public static ACE[] fromRaw(boolean exists, ACEManager[] aces, Object context)
        {
            ACE[] res;
            if (exists && aces != null) {
                int count = aces.length;
                res = new ACE[count];
                for (int i=0; i<count; ++i) {
                    res[i] = createFrom(aces[i]);
                    // Each converted ACE records the caller's context: the server for the server
                    // ACL, the Type for the component ACL, and the caller's own object for the
                    // component-level ACL.
                    res[i].m_context = context;
                }
            } else {
                res = null;
            }
            return res;
        }

        /**
         * Null in gives null out, which the set methods turn into "drop" or "no ACL" on the wire.
         * Every element must be non-null; the first null element throws IllegalArgumentException
         * before any request is sent, leaving the server untouched.
         */
        public static ACEManager[] toRaw(Server s, ACE[] acl)
        {
            if (acl == null) {
                return null;
            }
            int count = acl.length;
            ACEManager[] aces = new ACEManager[count];
            for (int i=0; i<count; ++i) {
                if (acl[i] == null) {
                    throw new IllegalArgumentException("INVALID_ACE_ARRAY");
                }
                // Conversion keeps the input order, so the server receives the ACEs in the order
                // the caller supplied.
                aces[i] = createRaw(s, acl[i]);
            }
            return aces;
        }

        protected static ACEManager createRaw(Server s, ACE ace)
        {
            // Mirrors createFrom: the principal's ID goes to m_id, the permission flags to
            // m_rights and the ACE flags to m_flags, so a round trip through both methods keeps
            // all three values.
            return new ACEManager(s, ace.getPrncpl().getID(), ace.getPermissionFlags(), ace.getFlags());
        }
    }

    //////////////////////////////////////////////////////
    // default root folder ACL ID value //

    private static GUID folderGUID = new GUID("28DA6561-2510-4904-9640-7CDB00DFA6B7");

    //////////////////////////////////////////////////////
    // ACL returned when the ACL is not cached and not fetched //

    final static ACE[] ZERO_ACES = new ACE[] { ACE.ZERO_ACE };

    //////////////////////////////////////////////////////
    // access test //

    public static boolean accessTest(Server svr, int desiredRights)
    {
        // Sends only the desired rights mask and returns the server's yes or no; no cache is
        // consulted, so every call goes to the server.
        CmdAccessTest cmd = new CmdAccessTest(desiredRights);
        // Passes 0 as the view session, unlike the container and item tests, which send the
        // session of their view.
        cmd.execute(svr.useConnection(), svr.getSession().getID(), 0, 0);
        return cmd.m_granted;
    }

    /**
     * Pattern shared by every command class here: the caller builds the command, execute calls
     * push to write the request and pop to read the reply, and the caller then reads the public
     * result fields. getCommandRoute selects the server operation.
     */
    private static final class CmdAccessTest extends CommandMacro
    {
        private int m_permissions;
        /**
         * Stays false until pop has read the reply; the static wrapper reads it only after execute
         * returns.
         */
        public boolean  m_granted;

        public CmdAccessTest(int permissions)
        {
            m_permissions = permissions;
        }

        /**
         * Returns true, which lets CommandMacro resend this command; each command in this class
         * returns true here.
         */
        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            // The request is a single int; the server replies with a single boolean, read in pop.
            cmd.writeInt(m_permissions);
        }

        public void pop(Command cmd) throws IOException
        {
            m_granted = cmd.readBoolean();
        }

        /**
         * One route instance per command class, shared by all instances; the numeric fields are
         * passed to CommandRoute exactly as given.
         */
        private static final CommandRoute m_route = new CommandRoute(
            1073741824,
            0,
            2030,
            "SRVR_CMD_ACCESS_TEST");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // container access test //

    public static boolean containerAccessTest(Server svr, View venv, int containerType, int containerID, Type objType, int desiredRights)
    {
        // Only the numeric class ID of objType goes on the wire; the Type object itself is not
        // sent.
        int typeID = objType.getClassID();
        // Arguments are passed as (container type, container ID, class ID, rights); the
        // constructor stores the container ID in m_folderID.
        CmdContainerAccessTest cmd = new CmdContainerAccessTest(containerType, containerID, typeID, desiredRights);
        // Unlike accessTest, this call supplies the view session of venv, so the server evaluates
        // the test in that view.
        cmd.execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(venv).getID(), 0);
        return cmd.m_granted;
    }

    private static final class CmdContainerAccessTest extends CommandMacro
    {
        private int m_folderID;
        private int m_type;
        private int m_classID;
        private int m_permissions;
        public boolean m_granted;

        /**
         * Rejects any container type other than 0, 1 or 2 with IllegalArgumentException. Because
         * the check runs in the constructor, an invalid type never reaches the server.
         */
        public CmdContainerAccessTest(int type, int folderID, int classID, int permissions)
        {
            m_folderID = folderID;
            m_type = type;
            m_classID = classID;
            m_permissions = permissions;
            // The fields are assigned before the check, but the exception stops construction, so
            // no instance with a bad type is ever returned.
            if (m_type != 0 && m_type != 1 && m_type != 2) {
                throw new IllegalArgumentException(Res.formatKey("INVALID_CONTAINER_TYPE_FMT", new Object[] { new Integer(m_type) }));
            }
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            // Wire order is type, container ID, class ID, rights; it differs from the
            // constructor's parameter order, so keep both in step when editing.
            cmd.writeInt(m_type);
            cmd.writeInt(m_folderID);
            cmd.writeInt(m_classID);
            cmd.writeInt(m_permissions);
        }

        public void pop(Command cmd) throws IOException
        {
            m_granted = cmd.readBoolean();
        }

        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10032,
            "PROJ_CMD_CONTAINER_ACCESS_TEST");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // item access test //

    public static boolean itemAccessTest(Server svr, View venv, int itemId, int desiredRights)
    {
        // Same flow as containerAccessTest but keyed by a single item ID with no class ID,
        // evaluated in the session of view venv.
        CmdItemAccessTest cmd = new CmdItemAccessTest(itemId, desiredRights);
        cmd.execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(venv).getID(), 0);
        return cmd.m_granted;
    }

    private static final class CmdItemAccessTest extends CommandMacro
    {
        private int m_itemID;
        private int m_permissions;
        public boolean  m_granted;

        public CmdItemAccessTest(int itemId, int permissions)
        {
            m_itemID = itemId;
            m_permissions = permissions;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            // The request is the item ID followed by the rights mask.
            cmd.writeInt(m_itemID);
            cmd.writeInt(m_permissions);
        }

        public void pop(Command cmd) throws IOException
        {
            m_granted = cmd.readBoolean();
        }

        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10018,
            "PROJ_CMD_ITEM_ACCESS_TEST");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }
    
    //////////////////////////////////////////////////////
    // object access test //

    public static boolean objectAccessTest(Server s, View v, int typeID, int objID, int p)
    {
        // This command's base class receives the server and view in its constructor, so execute
        // takes no arguments here, unlike the CommandMacro-based tests above.
        CmdObjectAccessTest cmd = new CmdObjectAccessTest(s, v, typeID, objID, p);
        cmd.execute();
        return cmd.m_granted;
    }

    private static final class CmdObjectAccessTest extends CmdMacroProjectSpecificCommand
    {
        private int m_classID;
        private int m_objectID;
        private int m_permissions;
        public boolean m_granted;

        public CmdObjectAccessTest(Server s, View v, int typeID, int objID, int p)
        {
            // The server and view go to the base class, which supplies the connection and sessions
            // when execute runs.
            super(s, v);
            m_classID = typeID;
            m_objectID = objID;
            m_permissions = p;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            // The object ID is written before the class ID, the reverse of the constructor's
            // (typeID, objID) parameter order.
            cmd.writeInt(m_objectID);
            cmd.writeInt(m_classID);
            cmd.writeInt(m_permissions);
        }

        public void pop(Command cmd) throws IOException
        {
            m_granted = cmd.readBoolean();
        }

        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10038,
            "PROJ_CMD_OBJECT_ACCESS_TEST");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // get server ACL //

    public static ACE[] getServerACL(Server svr, boolean fetchIfMissing)
    {
        // The command is created up front even on the cache path, where it serves only as a holder
        // for m_exists and m_acl and is never executed.
        CmdGetServerACL cmd = new CmdGetServerACL();
        // Obtain a read lock on the access rights cache.
        Server_CacheManager.AccessRightsCache accessRightsCache = svr.getServerCacheManager().getAccessRightsCache();
        // The read lock is taken before the try, so the finally block runs only once the lock is
        // actually held.
        accessRightsCache.getAccessRightsCacheLock().acquireReadLock();
        boolean bLockReleased = false;
        try
        {
            // Check whether the ACL info is already available in cache.
            if (!accessRightsCache.hasServerACLs(svr))
            {
                // Release the reader lock before fetching the ACL info from the server.
                bLockReleased = true;
                // The flag is set before the release so the finally block never releases a second
                // time, even if the fetch below throws. The lock is not held during the network
                // call, so writers to the cache are not blocked by it.
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();

                if(!fetchIfMissing) {
                    // Returns the shared ZERO_ACES marker, not null, when the ACL is not cached
                    // and fetching is not allowed, so callers can tell "not loaded" apart from "no
                    // server ACL", which is null.
                    return ZERO_ACES;
                }

                // Get the data from server.
                cmd.execute(svr.useConnection(), svr.getSession().getID(), 0, 0);
                
                // Cache data if supported.
                if(accessRightsCache.supportsCaching(svr)){
                    // The cache stores the raw wire form together with the exists flag; conversion
                    // to ACE objects happens on every read, below.
                    accessRightsCache.setServerACL(svr, cmd.m_exists, cmd.m_acl);   
                }
            }
            else
            {
                // Get the acl info from cache while holding the reader lock.
                cmd.m_exists = accessRightsCache.hasServerACL(svr);
                // Both fields are read under the read lock, so the exists flag and the ACE list
                // come from the same cache state.
                cmd.m_acl = accessRightsCache.getServerACL(svr);
            }
            // On the cache path this conversion runs while the read lock is still held; on the
            // fetch path it runs after the lock is gone. Example: exists false gives null even if
            // the ACE array is non-null.
            return ACEManager.fromRaw(cmd.m_exists, cmd.m_acl, svr);
        }
        finally
        {
            // True only when the cache path was taken and the lock was never released early.
            if(!bLockReleased){
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();
            }
        }
    }

    /**
     * The request carries no payload; the reply is an exists boolean followed by a count-prefixed
     * ACL.
     */
    private static final class CmdGetServerACL extends CommandMacro
    {
        public ACEManager[] m_acl;
        public boolean m_exists;

        public CmdGetServerACL()
        {
        }
        public boolean isRetrySupported()
        {
            return true;
        }
        public void push(Command cmd) throws IOException
        {
        }
        public void pop(Command cmd) throws IOException
        {
            // The boolean must be read before the ACL, matching the reply layout.
            m_exists = cmd.readBoolean();
            m_acl = ACEManager.readACL(cmd);
        }
        private static final CommandRoute m_route = new CommandRoute(
            1073741824,
            0,
            2034,
            "SRVR_CMD_GET_SERVER_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // set server ACL //

    public static void setServerACL(Server svr, ACE[] aces)
    {
        // A null ACL sends the drop command rather than an empty set, so removing an ACL and
        // setting an ACL with no entries are different requests.
        if (aces == null) {
            CommandMacro dropAclCmd = new CmdDropServerACL();
            dropAclCmd.execute(svr.useConnection(), svr.getSession().getID(), 0, 0);
        } else {
            // Throws IllegalArgumentException on a null ACE before anything is sent.
            ACEManager[] acl = ACEManager.toRaw(svr, aces);
            CommandMacro setAclCmd = new CmdSetServerACL(acl);
            setAclCmd.execute(svr.useConnection(), svr.getSession().getID(), 0, 0);
        }

        // The cache entry is evicted by repository ID only after the command returns normally; if
        // execute throws, the old cached value stays.
        svr.getServerCacheManager().getAccessRightsCache().removeServerACL(svr.getRepositoryID());
    }

    /**
     * Carries no data in either direction; the route alone selects the operation.
     */
    private static final class CmdDropServerACL extends CommandMacro
    {
        public CmdDropServerACL()
        {
        }
        public boolean isRetrySupported()
        {
            return true;
        }
        public void push(Command cmd) throws IOException
        {
        }
        public void pop(Command cmd) throws IOException
        {
        }
        private static final CommandRoute m_route = new CommandRoute(
            1073741824,
            0,
            2035,
            "SRVR_CMD_DROP_SERVER_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }
    
    /**
     * Writes only the count-prefixed ACL with no exists flag, since the null case is sent through
     * CmdDropServerACL instead.
     */
    private static final class CmdSetServerACL extends CommandMacro
    {
        private ACEManager[] m_acl;
        public CmdSetServerACL(ACEManager[] acl)
        {
            m_acl = acl;
        }
        public boolean isRetrySupported()
        {
            return true;
        }
        public void push(Command cmd) throws IOException
        {
            // m_acl is non-null here because setServerACL sends null through the drop command;
            // writeACL would still write a zero count for null.
            ACEManager.writeACL(m_acl, cmd);
        }
        public void pop(Command cmd) throws IOException
        {
        }
        private static final CommandRoute m_route = new CommandRoute(
            1073741824,
            0,
            2036,
            "SRVR_CMD_SET_SERVER_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // get object ACLs //

    static interface GetACLDetails
    {
        /**
         * Answers for an ID the caller put in the request. It reads the command's maps, which the
         * fetch path fills in pop and the cache path fills directly.
         */
        public boolean exists(int objectID);
        /**
         * Returns the raw wire ACEs; callers convert them with ACEManager.fromRaw as needed.
         */
        public ACEManager[] getAceManagers(int objectID);
    }

    public static GetACLDetails getObjectACL(Server svr, View venv, int[] objectIDs, int classID, boolean fetchIfMissing)
    {
        // Command definition
        CmdGetObjectACL cmd = new CmdGetObjectACL(classID, true);
        // IDs are queued in the caller's order; pop pairs the replies with the IDs by that order,
        // since the reply carries no IDs.
        cmd.add(objectIDs);

        // Obtain a read lock on the access rights cache.
        Server_CacheManager.AccessRightsCache accessRightsCache = svr.getServerCacheManager().getAccessRightsCache();
        // Same lock protocol as getServerACL: read lock, cache check, early release before any
        // network call, guarded release in finally.
        accessRightsCache.getAccessRightsCacheLock().acquireReadLock();
        boolean bLockReleased = false;
        try
        {
            // Check whether the ACL info is already available in cache.
            if (!accessRightsCache.hasObjectACLs(svr, objectIDs, classID))
            {
                // Release the reader lock before fetching the ACL info from the server.
                bLockReleased = true;
                // Released before the fetch so the server round trip does not hold the cache lock.
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();

                if(!fetchIfMissing){
                    // Returns null, not a marker, when the entries are not all cached and fetching
                    // is not allowed; callers must check for null before using the result.
                    return null;
                }

                // Get the data from server.
                cmd.execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(venv).getID(), 0);   

                // Cache data if supported.
                if(accessRightsCache.supportsCaching(svr)){
                    // Caches each requested ID separately under (ID, class ID), so a later request
                    // for any subset can be served from the cache.
                    for (int i = 0; i < objectIDs.length; i++)
                    {
                        int id = objectIDs[i];
                        // cmd.exists unboxes the Boolean that pop stored for this ID; each ID
                        // passed here was queued by add, so pop stored a value for it.
                        accessRightsCache.setObjectACL(svr, id, classID, cmd.exists(id), cmd.getAceManagers(id));
                    }
                }
            }
            else
            {
                // Get the acl info from cache while holding the reader lock.
                for (int i = 0; i < objectIDs.length; i++)
                {
                    int id = objectIDs[i];
                    // Filling the command's own maps lets the returned object answer exists and
                    // getAceManagers the same way whether the data came from the cache or the
                    // server.
                    cmd.m_exists.put(new Integer(id), accessRightsCache.hasObjectACL(svr, id, classID));
                    cmd.m_acl.put(new Integer(id), accessRightsCache.getObjectACL(svr, id, classID));
                }
            }
        }
        finally
        {
            if(!bLockReleased){
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();
            }
        }

        // The command itself is the result; it is returned after the lock is released, and its
        // maps are not shared with the cache.
        return cmd;
    }

    /**
     * Holds the request IDs and, after pop or the cache path, one exists flag and one raw ACL per
     * ID; it serves as the GetACLDetails result of getObjectACL.
     */
    private static final class CmdGetObjectACL extends CommandMacro implements GetACLDetails
    {
        /**
         * One class ID applies to every object ID in the request.
         */
        private int m_classID;
        
        /**
         * Only enables the count prefix; the prefix is written only when more than one ID is
         * queued.
         */
        private boolean m_cmdHasBulkSupport;
        /**
         * Keeps request order; pop relies on it to match each reply entry to its ID.
         */
        private final transient Vector m_IDs;
        private final transient Hashtable m_exists;     // boolean hashtable (Integer->Boolean)
        private final transient Hashtable m_acl;      // ACE hashtable (Integer->ACEManager[])
        
        public CmdGetObjectACL(int classID, boolean cmdHasBulkSupport)
        {
            m_cmdHasBulkSupport = cmdHasBulkSupport;
            m_classID = classID;
            m_IDs = new Vector();
            m_exists = new Hashtable();
            m_acl = new Hashtable();
        }

        public void add(int[] IDs)
        {
            for (int i=0; i<IDs.length; ++i)
            {
                m_IDs.add(new Integer(IDs[i]));
            }
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        /**
         * Example: with bulk support and one ID this returns false and no count is written; with
         * three IDs it returns true and the request begins with 3.
         */
        protected boolean isBulkCommand()
        {
            return m_cmdHasBulkSupport && m_IDs.size()>1;
        }

        public boolean exists(int objectID)
        {
            // Precondition: the ID must be one added to this command; for any other ID get returns
            // null and the unboxing throws NullPointerException.
            return ((Boolean)m_exists.get(new Integer(objectID))).booleanValue();
        }

        public ACEManager[] getAceManagers(int objectID)
        {
            // Returns null for an ID that was never stored, and also where the cache path stored a
            // null ACL.
            return (ACEManager[])m_acl.get(new Integer(objectID));
        }

        /**
         * Example: IDs {7, 9} with class 5 in bulk mode write 2, 7, 5, 9, 5; a single ID 7 writes
         * just 7, 5.
         */
        public void push(Command cmd) throws IOException
        {
            int size = m_IDs.size();
            if (isBulkCommand()) {
                cmd.writeInt(size);
            }
            for (int i=0; i<size; ++i) {
                int id = ((Integer)m_IDs.get(i)).intValue();
                cmd.writeInt(id);
                cmd.writeInt(m_classID);
            }
        }

        /**
         * Reads one exists flag and one ACL per queued ID, in queue order; the reply has no count
         * of its own. A duplicate ID takes the values of its last reply entry, because later puts
         * overwrite earlier ones.
         */
        public void pop(Command cmd) throws IOException
        {
            for (int i=0; i<m_IDs.size(); ++i)
            {
                boolean exists = cmd.readBoolean();
                ACEManager[] aces = ACEManager.readACL(cmd);
                Integer id = (Integer)m_IDs.get(i);
                // The map stores Boolean objects, which exists later casts and unboxes.
                m_exists.put(id, Variant.toBoolean(exists));
                m_acl.put(id, aces);
            }
        }
        
        /**
         * Route for the object ACL read; the item ACL read below uses a separate route with its
         * own wire layout.
         */
        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10035,
            "PROJ_CMD_GET_OBJECT2_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }

    }
    
    //////////////////////////////////////////////////////
    // set object ACL //

    public static void setObjectACL(Server svr, View v, int objectID, int typeID, ACE[] acl)
    {
        // the cmd object is immediately executed, untouched
        ACEManager[] security = ACEManager.toRaw(svr, acl);
        // A null ACL reaches the command as null and is sent as "no ACL"; the cache entry for
        // (objectID, typeID) is evicted only after execute returns normally.
        new CmdSetObjectACL(objectID, typeID, security).execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(v).getID(), 0);
        
        // Update the access rights cache so as to remove the existing ACL set on this item.
        svr.getServerCacheManager().getAccessRightsCache().removeObjectACL(objectID, typeID);
    }

    /**
     * Writes the object ACL; it sends no reply data, so pop reads nothing.
     */
    private static final class CmdSetObjectACL extends CommandMacro
    {
        /**
         * The object ID is written first, followed by the class ID.
         */
        private int m_objectID;    // item id
        private int m_classID;
        private ACEManager[] m_acl;

        public CmdSetObjectACL(int objectID, int classID, ACEManager[] acl)
        {
            m_objectID = objectID;
            m_classID = classID;
            m_acl = acl;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            cmd.writeInt(m_objectID);
            cmd.writeInt(m_classID);
            // False plus an empty list means the object should have no ACL; true plus an empty
            // list means an ACL with no entries. The list is written in both cases to keep the
            // request layout fixed.
            if (m_acl == null) {
                cmd.writeBoolean(false);
                // acl still has to be written, just empty
                ACEManager.writeACL(new ACEManager[0], cmd);
            } else {
                cmd.writeBoolean(true);
                // The ACL is written with a count prefix, as writeACL does for every ACL it
                // writes.
                ACEManager.writeACL(m_acl, cmd);
            }
        }

        public void pop(Command cmd) throws IOException
        {
        }

        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10036,
            "PROJ_CMD_SET_OBJECT2_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // get item ACLs //

    public static GetACLDetails getItemACL(Server svr, View v, int[] itemIDs, ISecurable[] itemTypes, boolean fetchIfMissing)
    {
        // Command definition
        CmdGetItemACL cmd = new CmdGetItemACL(true);
        // Queues the item IDs in caller order for push and pop.
        cmd.add(itemIDs);

        // Obtain a read lock on the access rights cache.
        Server_CacheManager.AccessRightsCache accessRightsCache = svr.getServerCacheManager().getAccessRightsCache();
        // Same lock protocol as the other readers; the cache check below is keyed by itemTypes,
        // not by itemIDs.
        accessRightsCache.getAccessRightsCacheLock().acquireReadLock();
        boolean bLockReleased = false;
        try
        {
            // Check whether the ACL info is already available in cache.
            if (!accessRightsCache.hasItemACLs(svr, itemTypes))
            {
                // Release the reader lock before fetching the ACL info from the server.
                bLockReleased = true;
                // The lock is dropped before the fetch; the finally block skips its release
                // because the flag is set.
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();

                if(!fetchIfMissing){
                    // Null signals that the data was not cached and fetching was not allowed.
                    return null;
                }

                // Get the data from server.
                cmd.execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(v).getID(), 0);

                // Cache data if supported.
                if(accessRightsCache.supportsCaching(svr)){
                    for (int i = 0; i < itemIDs.length; i++)
                    {
                        int id = itemIDs[i];
                        // Cache keys come from itemTypes[i] (type ID, object ID) while the result
                        // is looked up by itemIDs[i], so itemTypes must be parallel to itemIDs, of
                        // the same length and order, and each element must be a ViewMember for the
                        // cast to succeed.
                        accessRightsCache.setItemACL(svr, itemTypes[i].getType().getID(), ((ViewMember)itemTypes[i]).getObjectID(), cmd.exists(id), cmd.getAceManagers(id));
                    }
                }
            }
            else
            {
                // Get the acl info from cache while holding the reader lock.
                for (int i = 0; i < itemIDs.length; i++)
                {
                    int id = itemIDs[i];
                    // hasItemACL takes (object ID, type ID) while getItemACL and setItemACL take
                    // (type ID, object ID); keep each call's argument order when editing.
                    cmd.m_exists.put(new Integer(id), accessRightsCache.hasItemACL(svr, ((ViewMember)itemTypes[i]).getObjectID(), itemTypes[i].getType().getID()));
                    cmd.m_acl.put(new Integer(id), accessRightsCache.getItemACL(svr, itemTypes[i].getType().getID(), ((ViewMember)itemTypes[i]).getObjectID()));
                }
            }
        }
        finally
        {
            if(!bLockReleased){
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();
            }
        }

        return cmd;
    }

    /**
     * Like CmdGetObjectACL, but the request carries item IDs only, with no class ID.
     */
    private static final class CmdGetItemACL extends CommandMacro implements GetACLDetails
    {
        private boolean m_cmdHasBulkSupport;
        private final transient Vector m_IDs;
        private final transient Hashtable m_exists;     // boolean hashtable (Integer->Boolean)
        private final transient Hashtable m_acl;      // ACE hashtable (Integer->ACEManager[])
        
        public CmdGetItemACL(boolean cmdHasBulkSupport)
        {
            m_cmdHasBulkSupport=cmdHasBulkSupport;
            m_IDs = new Vector();
            m_exists = new Hashtable();
            m_acl = new Hashtable();
        }

        public void add(int[] IDs)
        {
            for (int i=0; i<IDs.length; ++i)
            {
                m_IDs.add(new Integer(IDs[i]));
            }
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        protected boolean isBulkCommand()
        {
            // Bulk mode again needs both the flag and more than one queued ID.
            return m_cmdHasBulkSupport && m_IDs.size()>1;
        }

        public boolean exists(int objectID)
        {
            return ((Boolean)m_exists.get(new Integer(objectID))).booleanValue();
        }

        public ACEManager[] getAceManagers(int objectID)
        {
            return (ACEManager[])m_acl.get(new Integer(objectID));
        }

        /**
         * Example: IDs {3, 4} in bulk mode write 2, 3, 4; a single ID 3 writes just 3.
         */
        public void push(Command cmd) throws IOException
        {
            int size = m_IDs.size();
            if (isBulkCommand()) {
                cmd.writeInt(size);
            }
            for (int i=0; i<size; ++i) {
                int id = ((Integer)m_IDs.get(i)).intValue();
                cmd.writeInt(id);
            }
        }

        /**
         * Reply layout per item is an exists boolean then a count-prefixed ACL, read in queue
         * order.
         */
        public void pop(Command cmd) throws IOException
        {
            for (int i=0; i<m_IDs.size(); ++i)
            {
                boolean exists = cmd.readBoolean();
                ACEManager[] aces = ACEManager.readACL(cmd);
                Integer id = (Integer)m_IDs.get(i);
                m_exists.put(id, Variant.toBoolean(exists));
                m_acl.put(id, aces);
            }
        }

        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10015,
            "PROJ_CMD_GET_OBJECT_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // set item ACL //

    public static void setItemACL(Server svr, View v, int itemID, int typeID, int objectID, ACE[] acl)
    {
        // the cmd object is immediately executed, untouched
        ACEManager[] security = ACEManager.toRaw(svr, acl);
        // The server is addressed by item ID, but the cache entry is evicted by (objectID,
        // typeID), the key getItemACL uses to store it.
        new CmdSetItemACL(itemID, security).execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(v).getID(), 0);

        // Update the access rights cache so as to remove the existing ACL set on this item.
        svr.getServerCacheManager().getAccessRightsCache().removeItemACL(objectID, typeID);
    }

    /**
     * Request layout: item ID, has-ACL boolean, count-prefixed ACL; no reply data.
     */
    private static final class CmdSetItemACL extends CommandMacro
    {
        private int m_itemID;    // item id
        private ACEManager[] m_acl;

        public CmdSetItemACL(int id, ACEManager[] acl)
        {
            m_itemID = id;
            m_acl = acl;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            cmd.writeInt(m_itemID);
            // With no ACL the boolean is false and an empty list is still written, so the request
            // layout stays fixed.
            if (m_acl == null) {
                cmd.writeBoolean(false);
                // acl still has to be written, just empty
                ACEManager.writeACL(new ACEManager[0], cmd);
            } else {
                cmd.writeBoolean(true);
                ACEManager.writeACL(m_acl, cmd);
            }
        }

        public void pop(Command cmd) throws IOException
        {
        }

        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10016,
            "PROJ_CMD_SET_OBJECT_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // get container ACLs //

    public static CmdGetContainerACL getContainerACL(Server svr, View v, int type, int[] folderIDs, boolean fetchIfMissing)
    {
        // check protocol support
        boolean cmdHasBulkSupport = svr.getSupportedFeatures().supportsReleaseTwelveFiveFeatures();
        // The generic bulk flag is always true here; the feature check only decides whether the
        // project/view bulk route may be chosen in getCommandRoute.
        CmdGetContainerACL cmd = new CmdGetContainerACL(type, true, cmdHasBulkSupport);
        
        // The original folder IDs are what the server receives and what the result is keyed by.
        cmd.add(folderIDs);

        // Cache keys default to the folder IDs as given; the block below may replace them with a
        // single project or view ID.
        int[] projectViewIds = folderIDs;	//Saving the parameter passed into this method
        // With bulk support and no view, the cache stores all values according to the given IDs.
        if (!cmdHasBulkSupport || v != null)
        {
            // Example: type 2 with view v gives the single key v's project ID; type 1 gives v's
            // own ID; type 0 keeps the folder IDs. This happens when there is no bulk support or a
            // view is given.
            if (type == 2)  // project
            {
                // A one-element key array means the loops below look only at folderIDs[0].
                projectViewIds = new int[] { v.getProject().getID() };
            }
            else if (type == 1)  // view
            {
                projectViewIds = new int[] { v.getID() };
            }
        }
        
        Server_CacheManager.AccessRightsCache accessRightsCache = svr.getServerCacheManager().getAccessRightsCache();
        // The flag starts false so the finally block releases the lock when the cache path is
        // taken.
        boolean bLockReleased = false;
        try
        {
            // Obtain a read lock on the access rights cache.
            accessRightsCache.getAccessRightsCacheLock().acquireReadLock();

            // Check whether the ACL info is already available in cache.
            if (!accessRightsCache.hasContainerACLs(svr, type, projectViewIds))
            {
                // Release the reader lock before fetching the ACL info from the server.
                bLockReleased = true;
                // Released early so the fetch runs without the lock; the set flag keeps the
                // finally block from releasing again.
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();

                // Null means not cached and not fetched, the same as the other multi-ID readers.
                if(!fetchIfMissing)
                    return null;

                // Get the data from server.
                cmd.execute(svr.useConnection(), svr.getSession().getID(), (v!=null) ? svr.getViewSession(v).getID():0, 0);   
                
                // Cache data if supported.
                if(accessRightsCache.supportsCaching(svr)){
                    // The cache key comes from projectViewIds[i] and the value from the reply for
                    // folderIDs[i]; the two arrays are walked by the same index.
                    for (int i = 0; i < projectViewIds.length; i++)
                    {
                        int id = projectViewIds[i];
                        // cmd.exists and cmd.getAceManagers are called with the original folder
                        // ID, because pop keyed its maps by the requested IDs.
                        accessRightsCache.setContainerACL(svr, type, id, cmd.exists(folderIDs[i]), cmd.getAceManagers(folderIDs[i]));
                    }
                }
            }
            else
            {
                // Get the acl info from cache while holding the reader lock.
                for (int i = 0; i < projectViewIds.length; i++)
                {
                    int id = projectViewIds[i];
                    // The cache path also keys the command's maps by the original folder ID, so
                    // callers look up results the same way on both paths.
                    cmd.m_exists.put(new Integer(folderIDs[i]), accessRightsCache.hasContainerACL(svr, type, id));
                    cmd.m_acl.put(new Integer(folderIDs[i]), accessRightsCache.getContainerACL(svr, type, id));
                }
            }
        }
        finally
        {
            if(!bLockReleased){
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();
            }
        }
        
        return cmd;
    }
    
    /**
     * Serves both as the request for container ACLs and as the GetACLDetails result of
     * getContainerACL.
     */
    private static final class CmdGetContainerACL extends CommandMacro implements GetACLDetails
    {
        private int m_type;     // ACL container type: 0, 1 (view) or 2 (project)
        private boolean m_cmdHasBulkSupport;
        /**
         * Set from the server feature check; it allows the project/view bulk route but does not by
         * itself enable the count prefix.
         */
        private boolean m_cmdHasBulkSupportForProjectsAndViews;
        private final transient Vector m_IDs = new Vector();
        private final transient Hashtable m_exists = new Hashtable();   // boolean hashtable (Integer->Boolean)
        private final transient Hashtable m_acl = new Hashtable();      // ACE hashtable (Integer->ACEManager[])
        public CmdGetContainerACL(int containerType, boolean cmdHasBulkSupport, boolean cmdHasBulkSupportForProjectsAndViews)
        {
            m_cmdHasBulkSupport = cmdHasBulkSupport;
            m_cmdHasBulkSupportForProjectsAndViews=cmdHasBulkSupportForProjectsAndViews;
            m_type = containerType;
            // Types other than 0, 1 or 2 are reported through Assert.internalError rather than
            // IllegalArgumentException.
            if (m_type != 0
                && m_type != 1
                && m_type != 2)
            {
                Assert.internalError("CmdGetContainerACL.CmdGetContainerACL(), m_type="+m_type+".");
            }
        }

        public void add(int[] IDs)
        {
            for (int i=0; i<IDs.length; ++i)
            {
                m_IDs.add(new Integer(IDs[i]));
            }
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        protected boolean isBulkCommand()
        {
            // The count prefix depends on m_cmdHasBulkSupport, which getContainerACL always passes
            // as true.
            return m_cmdHasBulkSupport && m_IDs.size()>1;
        }

        public boolean exists(int objectID)
        {
            return ((Boolean)m_exists.get(new Integer(objectID))).booleanValue();
        }

        public ACEManager[] getAceManagers(int objectID)
        {
            return (ACEManager[])m_acl.get(new Integer(objectID));
        }

        /**
         * Example: type 1 with IDs {10, 11} in bulk mode writes 2, 1, 10, 1, 11; the type is
         * repeated for every ID.
         */
        public void push(Command cmd) throws IOException
        {
            int size = m_IDs.size();
            if (isBulkCommand()) {
                cmd.writeInt(size);
            }
            for (int i=0; i<size; ++i) {
                cmd.writeInt(m_type);
                int id = ((Integer)m_IDs.get(i)).intValue();
                cmd.writeInt(id);
            }
        }

        /**
         * One exists flag and one ACL are read per queued ID, in request order, with the same
         * layout as the other multi-ID readers.
         */
        public void pop(Command cmd) throws IOException
        {
            for (int i=0; i<m_IDs.size(); ++i)
            {
                boolean exists = cmd.readBoolean();
                ACEManager[] aces = ACEManager.readACL(cmd);
                Integer id = (Integer)m_IDs.get(i);
                m_exists.put(id, Variant.toBoolean(exists));
                m_acl.put(id, aces);
            }
        }

        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10011,
            "PROJ_CMD_GET_CONTAINER_ACL");
        private static final CommandRoute m_newroute = new CommandRoute(
            16777216,
            0,
            10041,
            "PROJ_CMD_GET_PROJECT_VIEW_ACL_BULK");
        /**
         * The bulk project/view route is chosen only when the feature flag is set, more than one
         * ID is queued, and the type is 1 or 2. Example: type 0 with five IDs still uses the plain
         * route, with a count prefix; type 2 with one ID uses the plain route without one.
         */
        CommandRoute getCommandRoute()
        {
            return (m_cmdHasBulkSupportForProjectsAndViews && isBulkCommand() && (m_type==2 || m_type==1))
            ? m_newroute
            : m_route;  
         }
    }

    //////////////////////////////////////////////////////
    // set container ACLs //

    public static void setContainerACL(Server svr, View v, int type, int folderItemID, ACE[] acl)
    {
        // the cmd object is immediately executed, untouched
        ACEManager[] security = ACEManager.toRaw(svr, acl);
        // The server receives the folder item ID, but the cache entry evicted below may be keyed
        // by the view's project or view ID instead.
        new CmdSetContainerACL(type, folderItemID, security).execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(v).getID(), 0);
        
        // Update the access rights cache so as to remove the existing ACL set on this container.
        Server_CacheManager.AccessRightsCache accessRightsCache = svr.getServerCacheManager().getAccessRightsCache();
        // Matches the keys getContainerACL uses: project ID for type 2, view ID for type 1, the
        // folder item ID for type 0.
        int projectViewIds = folderItemID;
        if (type == 2)  // project
        {
            projectViewIds = v.getProject().getID();
        }
        else if (type == 1)  // view
        {
            projectViewIds = v.getID();
        }
        
        // Eviction runs only after the command returns normally.
        accessRightsCache.removeContainerACL(type, projectViewIds);
    }

    /**
     * Request layout: type, folder item ID, has-ACL boolean, count-prefixed ACL.
     */
    private static final class CmdSetContainerACL extends CommandMacro
    {
        private int m_folderItemID;
        private int m_type;
        private ACEManager[] m_acl;

        public CmdSetContainerACL(int type, int folderItemID, ACEManager[] acl)
        {
            m_folderItemID = folderItemID;
            m_type = type;
            m_acl = acl;
            
            // As in CmdGetContainerACL, invalid types go to Assert.internalError.
            if (m_type != 0
                && m_type != 1
                && m_type != 2)
            {
                Assert.internalError("CmdSetContainerACL.CmdSetContainerACL()");
            }
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            cmd.writeInt(m_type);
            cmd.writeInt(m_folderItemID);
            // The empty list is written even without an ACL so the request layout stays the same.
            if (m_acl == null) {
                cmd.writeBoolean(false);
                // acl still has to be written, just empty
                ACEManager.writeACL(new ACEManager[0], cmd);
            } else {
                cmd.writeBoolean(true);
                ACEManager.writeACL(m_acl, cmd);
            }
        }

        public void pop(Command cmd) throws IOException
        {
        }

        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10012,
            "PROJ_CMD_SET_CONTAINER_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // get container level ACLs //

    public static GetACLDetails getContainerLevelACL(Server svr, View v, int type, int[] folderIDs, ISecurableContainer[] typedObjects, Type objType, boolean fetchIfMissing)
    {
        // check and fix objType
        final int noFolderID = -1;

        // The class ID sent and used as the cache key is chosen by name: a type named like the
        // canonical Folder name maps to -4, one named like View maps to -3, and any other type
        // uses its own class ID.
        int classID;
        // equalsIgnoreCase makes the match independent of letter case in either name.
        if (objType.getName().equalsIgnoreCase(Type.MetaData.getCanonicalName("Folder"))) {
            classID = -4;
        } else if (objType.getName().equalsIgnoreCase(Type.MetaData.getCanonicalName("View")))
        {
            classID = -3;
        }
        else{
            classID = objType.getClassID();
        }
        
        // check protocol support
        boolean cmdHasBulkSupport = svr.getSupportedFeatures().supportsReleaseTwelveFiveFeatures();
        // As in getContainerACL, the generic bulk flag is always true and the feature check only
        // gates the project/view bulk route.
        CmdGetContainerLevelACL cmd = new CmdGetContainerLevelACL(type, classID, true, cmdHasBulkSupport);
       
        // The request is sent with the caller's folder IDs, so the reply maps are keyed by them.
        cmd.add(folderIDs);
        // Keeps the request IDs for keying the result maps after folderIDs is reassigned to cache
        // keys below.
        int[] folderIDsOrig = folderIDs;
        // For type 1 or 2, when there is no bulk support or a view is given, the cache key is the
        // view's project or view ID. Otherwise (type 0, or bulk support with no view) the keys
        // come from typedObjects.
        if (type!=0 && (!cmdHasBulkSupport || v!=null)) {
            if (type == 2) {
                folderIDs = new int[] { v.getProject().getID() };
            } else if (type == 1) {
                folderIDs = new int[] { v.getID() };
            }
        } else {
            // One key per typed object. Project and View objects contribute their object IDs only
            // with bulk support, Folder objects contribute theirs in every case, and any other
            // object leaves 0. typedObjects must line up with the original folder IDs, since the
            // loops below index both by the same position.
            folderIDs = new int[typedObjects.length];
            for (int i=0; i<folderIDs.length; ++i) {
                if (cmdHasBulkSupport)
                {
                    if (typedObjects[i] instanceof Project) 
                    {
                        folderIDs[i] = ((Project)(typedObjects[i])).getObjectID();
                    }
                    if (typedObjects[i] instanceof View) 
                    {
                        folderIDs[i] = ((View)(typedObjects[i])).getObjectID();
                    }
                }
                if (typedObjects[i] instanceof Folder) {
                    folderIDs[i] = ((Folder)(typedObjects[i])).getObjectID();
                }
            }
        }
        
        // Obtain a read lock on the access rights cache.
        Server_CacheManager.AccessRightsCache accessRightsCache = svr.getServerCacheManager().getAccessRightsCache();
        // Same lock protocol as the other readers, checked against the keys built above and the
        // chosen class ID.
        accessRightsCache.getAccessRightsCacheLock().acquireReadLock();
        boolean bLockReleased = false;
        try
        {
            // Check whether the ACL info is already available in cache.
            if (!accessRightsCache.hasContainerLevelACLs(svr, type, folderIDs, classID))
            {
                // Release the reader lock before fetching the ACL info from the server.
                bLockReleased = true;
                // Released before the network call; the flag keeps the finally block from
                // releasing a second time.
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();

                if(!fetchIfMissing){
                    // Null means the entries were not all cached and were not fetched.
                    return null;
                }

                // Get the data from server.
                cmd.execute(svr.useConnection(), svr.getSession().getID(), (v!=null) ? svr.getViewSession(v).getID():0, 0);

                // Cache data if supported.
                if(accessRightsCache.supportsCaching(svr)){
                    for (int i = 0; i < folderIDs.length; i++)
                    {
                        int id = folderIDs[i];
                        // Stores under the cache key folderIDs[i] and class ID the reply found
                        // under the original ID folderIDsOrig[i].
                        accessRightsCache.setContainerLevelACL(svr, type, id, classID, cmd.exists(folderIDsOrig[i]), cmd.getAceManagers(folderIDsOrig[i]));
                    }
                }
            }
            else
            {
                // Get the acl info from cache while holding the reader lock.
                for (int i = 0; i < folderIDs.length; i++)
                {
                    int id = folderIDs[i];
                    // Keyed by the original IDs so the returned object answers lookups by what the
                    // caller requested.
                    cmd.m_exists.put(new Integer(folderIDsOrig[i]), accessRightsCache.hasContainerLevelACL(svr, type, id, classID));
                    cmd.m_acl.put(new Integer(folderIDsOrig[i]), accessRightsCache.getContainerLevelACL(svr, type, id, classID));
                }
            }
        }
        finally
        {
            if(!bLockReleased){
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();
            }
        }

        return cmd;
    }

    /**
     * Request and result holder for container-level ACLs, keyed by container ID plus the single
     * class ID.
     */
    private static final class CmdGetContainerLevelACL extends CommandMacro implements GetACLDetails
    {
        private int m_type;
        private int m_classID;
        private boolean m_cmdHasBulkSupport;
        private boolean m_cmdHasBulkSupportForProjectViewLevelAccessRights;
        private final transient Vector m_IDs = new Vector();
        private final transient Hashtable m_exists = new Hashtable();   // boolean hashtable (Integer->Boolean)
        private final transient Hashtable m_acl = new Hashtable();      // ACE hashtable (Integer->ACEManager[])
        /**
         * Unlike CmdGetContainerACL, an invalid type here throws IllegalArgumentException before
         * any request is built.
         */
        public CmdGetContainerLevelACL(int type, int classID, boolean cmdHasBulkSupport, boolean cmdHasBulkSupportForProjectViewLevelAccessRights)
        {
            m_cmdHasBulkSupport = cmdHasBulkSupport;
            m_cmdHasBulkSupportForProjectViewLevelAccessRights=cmdHasBulkSupportForProjectViewLevelAccessRights;
            m_type = type;
            m_classID = classID;
            if (m_type != 0
                && m_type != 1
                && m_type != 2)
            {
                throw new IllegalArgumentException(Res.formatKey("INVALID_ACL_CONTAINER_TYPE_FMT", new Object[] { new Integer(m_type) }));   
            }
        }

        public void add(int[] IDs)
        {
            for (int i=0; i<IDs.length; ++i)
            {
                m_IDs.add(new Integer(IDs[i]));
            }
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        protected boolean isBulkCommand()
        {
            return m_cmdHasBulkSupport && m_IDs.size()>1;
        }

        public boolean exists(int objectID)
        {
            return ((Boolean)m_exists.get(new Integer(objectID))).booleanValue();
        }

        public ACEManager[] getAceManagers(int objectID)
        {
            return (ACEManager[])m_acl.get(new Integer(objectID));
        }

        /**
         * Example: type 0, class -4, IDs {5, 6} in bulk mode write 2, 0, 5, -4, 0, 6, -4.
         */
        public void push(Command cmd) throws IOException
        {
            int size = m_IDs.size();
            if (isBulkCommand()) {
                cmd.writeInt(size);
            }
            for (int i=0; i<size; ++i) {
                cmd.writeInt(m_type);
                int id = ((Integer)m_IDs.get(i)).intValue();
                cmd.writeInt(id);
                cmd.writeInt(m_classID);
            }
        }

        /**
         * Reads an exists flag and an ACL for each queued ID, in the order they were queued.
         */
        public void pop(Command cmd) throws IOException
        {
            for (int i=0; i<m_IDs.size(); ++i)
            {
                boolean exists = cmd.readBoolean();
                ACEManager[] aces = ACEManager.readACL(cmd);
                Integer id = (Integer)m_IDs.get(i);
                m_exists.put(id, Variant.toBoolean(exists));
                m_acl.put(id, aces);
            }
        }

        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10013,
            "PROJ_CMD_GET_CONTAINER_LEVEL_ACL");
        private static final CommandRoute m_newroute = new CommandRoute(
            16777216,
            0,
            10042,
            "PROJ_CMD_GET_PROJECT_VIEW_LEVEL_ACL_BULK");
        CommandRoute getCommandRoute()
        {
            // The bulk project/view route needs the feature flag, more than one queued ID, and
            // type 1 or 2; every other case uses the plain route.
            return (m_cmdHasBulkSupportForProjectViewLevelAccessRights && isBulkCommand() && (m_type==2 || m_type==1))
            ? m_newroute 
            : m_route;  
         }
    }

    //////////////////////////////////////////////////////
    // set container level ACLs //

    public static void setContainerLevelACL(Server svr, View v, int type, int folderItemID, ISecurableContainer cont, Type objType, ACE[] acl)
    {
        // check and fix objType
        final int noFolderID = -1;

        // The same name-to-class-ID mapping as getContainerLevelACL, so the evicted cache key
        // matches the one stored on read.
        int classID;
        if (objType.getName().equalsIgnoreCase(Type.MetaData.getCanonicalName("Folder"))) {
            classID = -4;
        }
        else if (objType.getName().equalsIgnoreCase(Type.MetaData.getCanonicalName("View")))
        {
            classID = -3;
        }
        else {
            classID = objType.getClassID();
        }
        
        // the cmd object is immediately executed, untouched
        ACEManager[] security = ACEManager.toRaw(svr, acl);
        // A null ACL is sent with a false has-ACL flag; the command is sent before the cache entry
        // is evicted.
        new CmdSetContainerLevelACL(type, folderItemID, classID, security).execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(v).getID(), 0);

        // Update the access rights cache so as to remove the existing ACL set on this container.
        Server_CacheManager.AccessRightsCache accessRightsCache = svr.getServerCacheManager().getAccessRightsCache();
        // Cache key: the view's project ID for type 2, its view ID for type 1, and otherwise the
        // object ID of cont, which must then be a Folder for the cast to succeed.
        int projectViewIds;
        if (type == 2)  // project
        {
            projectViewIds = v.getProject().getID();
        }
        else if (type == 1)  // view
        {
            projectViewIds = v.getID();
        }
        else
        {
            projectViewIds = ((Folder)cont).getObjectID();
        }
        
        // The eviction uses the same (type, key, class ID) triple getContainerLevelACL stores
        // under.
        accessRightsCache.removeContainerLevelACL(type, projectViewIds, classID);
    }

    /**
     * Request layout: type, folder item ID, class ID, has-ACL boolean, count-prefixed ACL.
     */
    private static final class CmdSetContainerLevelACL extends CommandMacro
    {
        private int m_folderItemID;
        private int m_type;     // ACL container type: 0, 1 (view) or 2 (project)
        private int m_classID;
        private ACEManager[] m_acl;

        public CmdSetContainerLevelACL(int type, int folderItemID, int classID, ACEManager[] acl)
        {
            m_folderItemID = folderItemID;
            m_type = type;
            m_classID = classID;
            m_acl = acl;
            if (m_type != 0
                && m_type != 1
                && m_type != 2)
            {
                Assert.internalError("CmdSetContainerLevelACL.CmdSetContainerLevelACL(), m_type ="+m_type);
            }
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            // The type is written first; the class ID follows the folder item ID, as in the
            // container-level read.
            cmd.writeInt(m_type);
            cmd.writeInt(m_folderItemID);
            cmd.writeInt(m_classID);
            if (m_acl == null) {
                cmd.writeBoolean(false);
                // acl still has to be written, just empty
                ACEManager.writeACL(new ACEManager[0], cmd);
            } else {
                cmd.writeBoolean(true);
                ACEManager.writeACL(m_acl, cmd);
            }
        }

        public void pop(Command cmd) throws IOException
        {
        }

        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10014,
            "PROJ_CMD_SET_CONTAINER_LEVEL_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // get component ACL //

    public static ACE[] getComponentACL(Type type, boolean fetchIfMissing)
    {
        // Each component method derives its GUID the same way: the server's GUID for the type,
        // replaced by the fixed folder root GUID only when that is null and the type is a folder
        // type.
        Server svr = type.getServer();
        GUID compGUID = svr.getComponentGUID(type);
        compGUID = getFolderGUID(type, compGUID);
        // This command's base class takes the server, so execute below needs no connection or
        // session arguments.
        CmdGetComponentACL cmd = new CmdGetComponentACL(svr,compGUID);

        // Obtain a read lock on the access rights cache.
        Server_CacheManager.AccessRightsCache accessRightsCache = svr.getServerCacheManager().getAccessRightsCache();
        // Same lock protocol as getServerACL, keyed by the resolved component GUID.
        accessRightsCache.getAccessRightsCacheLock().acquireReadLock();
        boolean bLockReleased = false;
        try
        {
            // Check whether the ACL info is already available in cache.
            if (!accessRightsCache.hasComponentACLs(svr, compGUID))
            {
                // Release the reader lock before fetching the ACL info from the server.
                bLockReleased = true;
                // Released before the fetch; the set flag keeps the finally block from releasing
                // again.
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();

                if(!fetchIfMissing) {
                    // Returns the ZERO_ACES marker rather than null, as getServerACL does.
                    return ZERO_ACES;
                }

                // Get the data from server.
                cmd.execute();

                // Cache data if supported.
                if(accessRightsCache.supportsCaching(svr)){
                    // Stores the raw reply under the component GUID only when the cache supports
                    // caching for this server.
                    accessRightsCache.setComponentACL(svr, compGUID, cmd.m_exists, cmd.m_acl);   
                }
            }
            else
            {
                // Get the acl info from cache while holding the reader lock.
                cmd.m_exists = accessRightsCache.hasComponentACL(svr, compGUID);
                // Read under the lock; cmd is not executed on this path.
                cmd.m_acl = accessRightsCache.getComponentACL(svr, compGUID);
            }
            // Converted ACEs carry the Type as their context.
            return ACEManager.fromRaw(cmd.m_exists, cmd.m_acl, type);
        }
        finally
        {
            if(!bLockReleased){
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();
            }
        }
    }

    /**
     * Request is the component GUID; reply is an exists boolean and a count-prefixed ACL.
     */
    private static final class CmdGetComponentACL extends CmdMacroGlobalServiceCommand
    {
        private GUID m_componentGUID;
        public ACEManager[] m_acl;
        public boolean m_exists;

        public CmdGetComponentACL(Server server, GUID componentGUID)
        {
            super(server, 65535);
            m_componentGUID = componentGUID;
            // Starts false so a command that never ran reports no ACL.
            m_exists = false;
        }
        public boolean isRetrySupported()
        {
            return true;
        }
        public void push(Command cmd) throws IOException
        {
            // The GUID is the whole request.
            cmd.writeGUID(m_componentGUID);
        }
        public void pop(Command cmd) throws IOException
        {
            m_exists = cmd.readBoolean();
            m_acl = ACEManager.readACL(cmd);
        }
        private static final CommandRoute m_route = new CommandRoute(
            16777216,
            851968,
            1,
            "SRVC_CMD_GET_COMPONENT_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // set component ACL //
    
    public static void setComponentACL(Type type, boolean saveEmptyACL, ACE[] acl)
    {
        // Resolves the component GUID the same way as getComponentACL, so the eviction below hits
        // the same cache key.
        Server svr = type.getServer();
        GUID compGUID = svr.getComponentGUID(type);
        compGUID = getFolderGUID(type, compGUID);
        // A null ACL stays null here and then goes on the wire as a zero count, the same bytes as
        // an empty ACL; saveEmptyACL is the only field that tells them apart.
        ACEManager[] security = ACEManager.toRaw(svr, acl);
        // The cache entry for the GUID is evicted after this returns normally.
        new CmdSetComponentACL(svr, compGUID, saveEmptyACL, security).execute(); // the cmd object is immediately executed, untouched

        // Update the access rights cache so as to remove the existing ACL set on this component.
        svr.getServerCacheManager().getAccessRightsCache().removeComponentACL(compGUID);       
    }

    private static final class CmdSetComponentACL extends CmdMacroGlobalServiceCommand
    {
        private GUID m_componentGUID;
        public boolean m_bSaveEmptyACL;
        public ACEManager[] m_acl;

        public CmdSetComponentACL(Server server, GUID componentGUID, boolean bSaveEmptyACL, ACEManager[] acl)
        {
            super(server, 65535);
            m_componentGUID = componentGUID;
            m_bSaveEmptyACL = bSaveEmptyACL;
            m_acl = acl;
        }

        public boolean isRetrySupported()
        {
            return true;
        }
        /**
         * Request layout: GUID, save-empty flag, count-prefixed ACL; there is no separate has-ACL
         * flag.
         */
        public void push(Command cmd) throws IOException
        {
            cmd.writeGUID(m_componentGUID);
            cmd.writeBoolean(m_bSaveEmptyACL);
            ACEManager.writeACL(m_acl, cmd);
        }
        public void pop(Command cmd) throws IOException
        {
        }
        private static final CommandRoute m_route = new CommandRoute(
            16777216,
            851968,
            2,
            "SRVC_CMD_SET_COMPONENT_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // get component level ACL //
    
    public static ACE[] getComponentLevelACL(Type type, int itemClass, Object context, boolean fetchIfMissing)
    {
        // The GUID is resolved as for the other component methods, then paired with the item class
        // for both the request and the cache key.
        Server svr = type.getServer();
        GUID compGUID = svr.getComponentGUID(type);
        compGUID = getFolderGUID(type, compGUID);
        CmdGetComponentLevelACL cmd = new CmdGetComponentLevelACL(svr, compGUID, itemClass);

        // Obtain a read lock on the access rights cache.
        Server_CacheManager.AccessRightsCache accessRightsCache = svr.getServerCacheManager().getAccessRightsCache();
        // Read lock taken before the try so that the finally block runs only once the lock is
        // held.
        accessRightsCache.getAccessRightsCacheLock().acquireReadLock();
        boolean bLockReleased = false;
        try
        {
            // Check whether the ACL info is already available in cache.
            if (!accessRightsCache.hasComponentLevelACLs(svr, compGUID, itemClass))
            {
                // Release the reader lock before fetching the ACL info from the server.
                bLockReleased = true;
                // Released before the fetch; the set flag keeps the finally block from releasing
                // again.
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();

                if(!fetchIfMissing){
                    // Returns ZERO_ACES when not cached and fetching is not allowed.
                    return ZERO_ACES;
                }

                // Get the data from server.
                cmd.execute();
                
                // Cache data if supported.
                if(accessRightsCache.supportsCaching(svr)){
                    // Cached under (GUID, item class) only if caching is supported for this
                    // server.
                    accessRightsCache.setComponentLevelACL(svr, compGUID, itemClass, cmd.m_exists, cmd.m_acl);  
                }
            }
            else
            {
                // Get the acl info from cache while holding the reader lock.
                cmd.m_exists = accessRightsCache.hasComponentLevelACL(svr, compGUID, itemClass);
                // Read under the lock from the same (GUID, item class) key.
                cmd.m_acl = accessRightsCache.getComponentLevelACL(svr, compGUID, itemClass);
            }
            // The converted ACEs carry the caller's context object rather than the type.
            return ACEManager.fromRaw(cmd.m_exists, cmd.m_acl, context);
        }
        finally
        {
            if(!bLockReleased){
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();
            }
        }
    }

    /**
     * Request is the GUID and a class ID; the reply has the same layout as the component read.
     */
    private static final class CmdGetComponentLevelACL extends CmdMacroGlobalServiceCommand
    {
        private GUID m_componentGUID;
        private int m_classID;
        public boolean m_exists = false;
        public ACEManager[] m_acl;

        public CmdGetComponentLevelACL(Server server, GUID componentGUID, int classID)
        {
            super(server, 65535);
            m_componentGUID = componentGUID;
            m_classID = classID;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        /**
         * GUID then class ID, matching the cache key used by getComponentLevelACL.
         */
        public void push(Command cmd) throws IOException
        {
            cmd.writeGUID(m_componentGUID);
            cmd.writeInt(m_classID);
        }
        public void pop(Command cmd) throws IOException
        {
            m_exists = cmd.readBoolean();
            m_acl = ACEManager.readACL(cmd);
        }
        private static final CommandRoute m_route = new CommandRoute(
            16777216,
            851968,
            3,
            "SRVC_CMD_GET_COMPONENT_LEVEL_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // set component level ACL //
    
    public static void setComponentLevelACL(Type type, int itemClass, boolean saveEmptyACL, ACE[] acl)
    {
        // Resolves the GUID as the reader does, so the eviction below targets the entry
        // getComponentLevelACL stored.
        Server svr = type.getServer();
        GUID compGUID = svr.getComponentGUID(type);
        compGUID = getFolderGUID(type, compGUID);
        ACEManager[] security = ACEManager.toRaw(svr, acl);
        // Sent before the cache entry for (GUID, item class) is evicted.
        new CmdSetComponentLevelACL(svr, compGUID, itemClass, saveEmptyACL, security).execute(); // the cmd object is immediately executed, untouched

        // Update the access rights cache so as to remove the existing ACL set at this component level.
        svr.getServerCacheManager().getAccessRightsCache().removeComponentLevelACL(compGUID, itemClass);
    }

    private static final class CmdSetComponentLevelACL extends CmdMacroGlobalServiceCommand
    {
        private GUID m_componentGUID;
        private int m_classID;
        private boolean m_bSaveEmptyACL;
        private ACEManager[] m_acl;

        public CmdSetComponentLevelACL(Server server, GUID componentGUID, int classID, boolean bSaveEmptyACL, ACEManager[] acl)
        {
            super(server, 65535);
            m_componentGUID = componentGUID;
            m_classID = classID;
            m_bSaveEmptyACL = bSaveEmptyACL;
            m_acl = acl;
        }

        public boolean isRetrySupported()
        {
            return true;
        }
        /**
         * Request layout: GUID, class ID, save-empty flag, count-prefixed ACL.
         */
        public void push(Command cmd) throws IOException
        {
            cmd.writeGUID(m_componentGUID);
            cmd.writeInt(m_classID);
            cmd.writeBoolean(m_bSaveEmptyACL);
            ACEManager.writeACL(m_acl, cmd);
        }
        public void pop(Command cmd) throws IOException
        {
        }
        private static final CommandRoute m_route = new CommandRoute(
            16777216,
            851968,
            4,
            "SRVC_CMD_SET_COMPONENT_LEVEL_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // get component object ACL //
    
    public static CmdGetComponentObjectACL getComponentObjectACL(Type type, int classID, int[] objectIDs, boolean fetchIfMissing)
    {
        // The GUID is resolved once and used both in every request entry and in every cache key.
        Server svr = type.getServer();
        GUID compGUID = svr.getComponentGUID(type);
        compGUID = getFolderGUID(type, compGUID);
        
        // Bulk support is always requested; the count prefix still appears only for more than one
        // object ID.
        CmdGetComponentObjectACL cmd = new CmdGetComponentObjectACL(svr, compGUID, classID, true);
        // Queues the object IDs in caller order, which pop uses to pair the replies.
        cmd.add(objectIDs);
        
        // Obtain a read lock on the access rights cache.
        Server_CacheManager.AccessRightsCache accessRightsCache = svr.getServerCacheManager().getAccessRightsCache();
        // Same lock protocol, checked against all (GUID, object ID, class ID) keys at once.
        accessRightsCache.getAccessRightsCacheLock().acquireReadLock();
        boolean bLockReleased = false;
        try
        {
            // Check whether the ACL info is already available in cache.
            if(!accessRightsCache.hasComponentObjectACLs(svr, compGUID, objectIDs, classID))
            {
                // Release the reader lock before fetching the ACL info from the server.
                bLockReleased = true;
                // Released before the server call; the flag keeps the finally block from releasing
                // twice.
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();    

                if(!fetchIfMissing) {
                    // Returns null rather than a marker, like the other multi-ID readers.
                    return null;
                }

                // Get the data from server.
                cmd.execute();
                
                // Cache data if supported.
                if(accessRightsCache.supportsCaching(svr)){
                    // Each object ID is cached separately so later requests for any subset can be
                    // served from the cache.
                    for (int i = 0; i < objectIDs.length; i++)
                    {
                        int id = objectIDs[i];
                        accessRightsCache.setComponentObjectACL(svr, compGUID, id, classID, cmd.exists(id), cmd.getAceManagers(id));
                    }
                }             
            }
            else
            {
                // Get the acl info from cache while holding the reader lock.
                for (int i = 0; i < objectIDs.length; i++)
                {
                    // Fills the command's maps so it answers lookups the same way on both paths.
                    int id = objectIDs[i];
                    cmd.m_exists.put(new Integer(id), accessRightsCache.hasComponentObjectACL(svr, compGUID, id, classID));
                    cmd.m_acl.put(new Integer(id), accessRightsCache.getComponentObjectACL(svr, compGUID, id, classID));
                }             
            }
        }
        finally
        {
            if(!bLockReleased){
                accessRightsCache.getAccessRightsCacheLock().releaseReadLock();
            }
        }
        
        // The command is returned as the result once the lock is released.
        return cmd;
    }

    /**
     * Request and result holder for component object ACLs; its maps are keyed by the requested
     * object IDs.
     */
    private static final class CmdGetComponentObjectACL extends CmdMacroGlobalServiceCommand implements GetACLDetails
    {
        private GUID m_componentGUID;
        private int m_classID;
        private boolean m_cmdHasBulkSupport;
        private final transient Vector m_objectIDs = new Vector();
        private final transient Hashtable m_exists = new Hashtable();   
        private final transient Hashtable m_acl = new Hashtable();      

        public CmdGetComponentObjectACL(Server server, GUID componentGUID, int classID, boolean cmdHasBulkSupport)
        {
            super(server, 65535);
            m_componentGUID = componentGUID;
            m_classID = classID;
            m_cmdHasBulkSupport = cmdHasBulkSupport;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        /**
         * Example: one object ID gives no count prefix; two or more give a leading count.
         */
        protected boolean isBulkCommand()
        {
            return m_cmdHasBulkSupport && m_objectIDs.size()>1;
        }

        public void add(int[] IDs)
        {
            for (int i=0; i<IDs.length; ++i)
            {
                m_objectIDs.add(new Integer(IDs[i]));
            }
        }

        /**
         * Example: IDs {8, 9} with class 2 in bulk mode write 2, then GUID, 8, 2, then GUID, 9, 2;
         * the GUID is repeated for every object.
         */
        public void push(Command cmd) throws IOException
        {
            int size = m_objectIDs.size();
            if (isBulkCommand()) {
                cmd.writeInt(size);
            }
            for (int i=0; i<size; ++i) {
                cmd.writeGUID(m_componentGUID);
                int id = ((Integer)m_objectIDs.get(i)).intValue();
                cmd.writeInt(id);
                cmd.writeInt(m_classID);
            }
        }

        /**
         * Reads the reply entries in queue order, one exists flag and one ACL per object ID.
         */
        public void pop(Command cmd) throws IOException
        {
            for (int i=0; i<m_objectIDs.size(); ++i)
            {
                boolean exists = cmd.readBoolean();
                ACEManager[] aces = ACEManager.readACL(cmd);
                Integer id = (Integer)m_objectIDs.get(i);
                m_exists.put(id, Variant.toBoolean(exists));
                m_acl.put(id, aces);
            }
        }

        public boolean exists(int objectID)
        {
            // The ID must be one added to this command; any other ID makes the unboxing throw
            // NullPointerException.
            return ((Boolean)m_exists.get(new Integer(objectID))).booleanValue();
        }
        
        public ACEManager[] getAceManagers(int objectID)
        {
            return (ACEManager[])m_acl.get(new Integer(objectID));
        }
        
        private static final CommandRoute m_route = new CommandRoute(
            16777216,
            851968,
            5,
            "SRVC_CMD_GET_COMPONENT_OBJECT_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // set component object ACL //
    
    public static void setComponentObjectACL(Type type, int classID, int objectID, boolean saveEmptyACL, ACE[] acl)
    {
        // Resolves the GUID as the reader does, so the eviction below matches the stored key.
        Server svr = type.getServer();
        GUID compGUID = svr.getComponentGUID(type);
        compGUID = getFolderGUID(type, compGUID);
        // Throws IllegalArgumentException on a null ACE before any request is sent.
        ACEManager[] security = ACEManager.toRaw(svr, acl);
        // Sent before the cache entry for (GUID, object ID, class ID) is evicted.
        new CmdSetComponentObjectACL(svr, compGUID, classID, objectID, saveEmptyACL, security).execute();

        // Update the access rights cache so as to remove the existing ACL set on an object's component level.
        svr.getServerCacheManager().getAccessRightsCache().removeComponentObjectACL(compGUID, objectID, classID);
    }

    private static final class CmdSetComponentObjectACL extends CmdMacroGlobalServiceCommand
    {
        private GUID m_componentGUID;
        private int m_classID;
        private int m_objectID;
        private boolean m_bSaveEmptyACL;
        private ACEManager[] m_acl;

        public CmdSetComponentObjectACL(Server server, GUID componentGUID, int classID, int objectID, boolean bSaveEmptyACL, ACEManager[] acl)
        {
            super(server, 65535);
            m_componentGUID = componentGUID;
            m_classID = classID;
            m_objectID = objectID;
            m_bSaveEmptyACL = bSaveEmptyACL;
            m_acl = acl;
        }

        public boolean isRetrySupported()
        {
            return true;
        }
        public void push(Command cmd) throws IOException
        {
            // Object ID is written before class ID, matching the order of the component object
            // read request.
            cmd.writeGUID(m_componentGUID);
            cmd.writeInt(m_objectID);
            cmd.writeInt(m_classID);
            cmd.writeBoolean(m_bSaveEmptyACL);
            ACEManager.writeACL(m_acl, cmd);
        }
        public void pop(Command cmd) throws IOException
        {
        }
        private static final CommandRoute m_route = new CommandRoute(
            16777216,
            851968,
            6,
            "SRVC_CMD_SET_COMPONENT_OBJECT_ACL");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // component object's access test //

    public static boolean componentObjectAccessTest(Type type, int itemClassID, int itemID, int desiredRights)
    {
        // The GUID goes through the same folder substitution as the component ACL methods; the
        // result is not cached.
        Server svr = type.getServer();
        GUID compGUID = svr.getComponentGUID(type);
        compGUID = getFolderGUID(type, compGUID);
        // The constructor takes class ID before object ID, while push writes object ID first.
        CmdTestComponentObjectAccess cmd = new CmdTestComponentObjectAccess(svr, compGUID, itemClassID, itemID, desiredRights);
        cmd.execute();
        return cmd.m_granted;
    }

    private static final class CmdTestComponentObjectAccess extends CmdMacroGlobalServiceCommand
    {
        private GUID m_componentGUID;
        private int m_classID;
        private int m_objectID;
        private int m_nDesiredRights;
        public boolean m_granted = false;

        public CmdTestComponentObjectAccess(Server server, GUID componentGUID, int classID, int objectID, int nDesiredRights)
        {
            super(server, 65535);
            m_componentGUID = componentGUID;
            m_classID = classID;
            m_objectID = objectID;
            m_nDesiredRights = nDesiredRights;
        }

        public boolean isRetrySupported()
        {
            return true;
        }
        public void push(Command cmd) throws IOException
        {
            // Request layout: GUID, object ID, class ID, desired rights; the reply is one boolean.
            cmd.writeGUID(m_componentGUID);
            cmd.writeInt(m_objectID);
            cmd.writeInt(m_classID);
            cmd.writeInt(m_nDesiredRights);
        }
        public void pop(Command cmd) throws IOException
        {
            m_granted = cmd.readBoolean();
        }
        private static final CommandRoute m_route = new CommandRoute(
            16777216,
            851968,
            8,
            "SRVC_CMD_COMPONENT_OBJECT_ACCESS_TEST");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    //////////////////////////////////////////////////////
    // component (or cross component root) ACL test //
    
    public static boolean componentLevelAccessTest(Type type, int desiredRights)
    {
        // Types other than Item.Type and TreeItem.Type are reported through Assert.internalError.
        if (!(type instanceof Item.Type) && !(type instanceof TreeItem.Type)) {
            Assert.internalError("SecurityAccess.componentLevelAccessTest(), type=\""+type.getName()+"\"");
        }
        Server svr = type.getServer();
        // The GUID is used as returned by getComponentGUID, without the getFolderGUID substitution
        // the other component methods apply.
        GUID compGUID = svr.getComponentGUID(type);
        // Only the GUID and the rights mask are sent; the result is read from m_granted after
        // execute.
        CmdTestComponentLevelAccess cmd = new CmdTestComponentLevelAccess(svr, compGUID, desiredRights);
        cmd.execute();
        return cmd.m_granted;
    }

    private static final class CmdTestComponentLevelAccess extends CmdMacroGlobalServiceCommand
    {
        private GUID m_componentGUID;
        private int m_nDesiredRights;
        public boolean m_granted = false;

        public CmdTestComponentLevelAccess(Server server, GUID componentGUID, int nDesiredRights)
        {
            super(server, 65535);
            m_componentGUID = componentGUID;
            m_nDesiredRights = nDesiredRights;
        }

        public boolean isRetrySupported()
        {
            return true;
        }
        public void push(Command cmd) throws IOException
        {
            // Request layout: GUID then rights mask; the reply is one boolean.
            cmd.writeGUID(m_componentGUID);
            cmd.writeInt(m_nDesiredRights);
        }
        public void pop(Command cmd) throws IOException
        {
            m_granted = cmd.readBoolean();
        }
        private static final CommandRoute m_route = new CommandRoute(
            16777216,
            851968,
            10,
            "SRVC_CMD_COMPONENT_LEVEL_ACCESS_TEST");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    /**
     * Substitutes the fixed folder root GUID only when the component GUID is null and the type is
     * a folder type. Any other input is returned unchanged, including null for non-folder types.
     */
    private static GUID getFolderGUID(Type type, GUID componentGUID)
    {
        if (componentGUID==null && type instanceof Folder.Type) {
            // return folder root ID
            return folderGUID;
        }
        return componentGUID;
    }
}
