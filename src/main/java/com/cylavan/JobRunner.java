/*
 * Runs user commands against a repository on a pool of separately logged-on connections instead of
 * the caller's own session. register stores credentials per repository and tenant key and opens a
 * first pooled connection. run picks an idle matching runner or creates one, then drives a job
 * through setUp, run and tearDown while that connection issues commands as the requesting user.
 * Each job's setUp finds pool-side copies of the caller's objects, its run changes or queries
 * them, and its tearDown refreshes the caller's ArtifactCache. Views whose configuration is not
 * tip bypass the pool, and static tables track credentials and licenses.
 */
package com.cylavan;

import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;
import com.cylavan.util.ReadWriteLock;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Job manager for user's jobs.
 * <p>
 * Jobs submitted to a <code>JobRunner</code> instance will be executed in a way
 * to allow concurrent access to the service.
 */
final class JobRunner {
    /**
     * Logon data kept for one repository and tenant key. register fills every field before storing
     * it, and getServer(Server) reads it back to open each new pooled connection.
     */
    private static final class Credentials {
        private String userName;
        /**
         * Stored exactly as it was passed to register, and replayed by logOn for every pooled
         * connection opened for this repository and tenant key.
         */
        private String password;
        private String hostName;
        private int port;
        private GUID repository;
        /**
         * Tenant key from ArtifactCacheManager.getTipKey. Together with repository it forms the
         * two-level lookup key used in m_credentials.
         */
        private Integer tenant;
    }
    
    /**
     * Maps a repository GUID to a Hashtable from tenant key to Credentials. register adds entries;
     * unregister removes them and drops any repository whose tenant table becomes empty.
     */
    private static final Hashtable m_credentials = new Hashtable();
    /**
     * Pool of runners across all users. unregister removes the matching runners from it in
     * place.
     */
    private static Vector m_runners = new Vector();
    /**
     * Maps a key made of the user ID, a bar and the repository ID to the license GUID obtained at
     * logon. User 42 gives "42|" followed by the repository ID. logon and logoff change it only
     * inside blocks synchronized on this table.
     */
    private static final Hashtable m_licenses = new Hashtable();
    
    /**
     * Registers a user's logon information and initializes a
     * <code>JobRunner</code> instance with a new connection to the service
     * using the user's credentials.
     * @param ac An <code>ArtifactCache</code> instance.
     * @param pwd The user's password.
     */
    static synchronized void register(ArtifactCache ac, String pwd) {
        // Checked first because every later step reads ac's Server.
        if (ac == null) {
            Assert.nullArgument("ArtifactCache");
        }
        Server s = ac.getServer();
        // The tenant key comes from the repository ID and the logged-in user's ID. run, unregister
        // and isMyServer derive it the same way, so runners registered here can be matched again
        // later.
        Integer tenantKey = ArtifactCacheManager.getTipKey(new ArtifactCacheManager.Context(s.getRepositoryID().toString(), s.getLoggedInUser().getID()));
        // A second registration for the same repository and tenant key skips everything below. The
        // first stored password is kept, and no further runner is added.
        if (!(m_credentials.containsKey(s.getRepositoryID()) && ((Hashtable) m_credentials.get(s.getRepositoryID())).containsKey(tenantKey))) {
            Credentials c = new Credentials();
            c.userName = s.getLoggedInUser().getLogOnName();
            c.password = pwd;
            c.hostName = s.getAddress();
            c.port = s.getPort();
            c.repository = s.getRepositoryID();
            c.tenant = tenantKey;
            // The per-repository tenant table is created on first use and then shared by every
            // tenant of that repository.
            Hashtable tenants = (Hashtable) m_credentials.get(s.getRepositoryID());
            if (tenants == null) {
                tenants = new Hashtable();
                m_credentials.put(c.repository, tenants);
            }
            // Credentials are stored before assignServer runs, because getServer(Server) looks
            // them up to open the pooled connection.
            tenants.put(c.tenant, c);
            // The constructor already holds this runner's write lock. A concurrent run therefore
            // cannot pick it up before it is connected and added to the pool.
            JobRunner r = new JobRunner();
            try {
                r.assignServer(s);
                m_runners.add(r);
            } finally {
                // Released in finally so the runner becomes available to run. If assignServer
                // throws, the runner is never added to the pool, but its lock is still released.
                r.unlock();
            }
        }
    }
    
    /**
     * Unregisters a user's login information and disconnects from the service.
     * @param rID Unique identifier of the service repository.
     * @param tenantKey User's key.
     */
    static synchronized void unregister(GUID rID, Integer tenantKey) {
        // Holds the runners that do not match; the others are removed from the pool at the end.
        Vector newRunners = new Vector();
        
        // Works on a snapshot array, so the pool Vector can be changed afterwards without
        // disturbing this loop.
        JobRunner[] runners = (JobRunner[]) m_runners.toArray(new JobRunner[0]);
        for(int i = 0; i < runners.length; i++) {
            Server s = runners[i].getServer();
            // A runner matches when its connection's repository equals rID and the tenant key of
            // its logged-in user equals tenantKey. tenantKey must not be null, since equals is
            // called on it.
            if (s.getRepositoryID().equals(rID) && tenantKey.equals(ArtifactCacheManager.getTipKey(new ArtifactCacheManager.Context(s.getRepositoryID().toString(), s.getLoggedInUser().getID())))) {
                try {
                    // A failing disconnect is ignored. The remaining runners are still examined,
                    // and the credentials are still removed below.
                    runners[i].getServer().disconnect();
                } catch (Throwable err) {
                }
            } else {
                newRunners.add(runners[i]);
            }
        }
        
        // Every snapshot runner missing from newRunners is a matching one and is removed here.
        // Runners added by other threads after the snapshot are not touched.
        synchronized(m_runners) {
            for (int i = 0; i < runners.length; i++) {
                if (!newRunners.contains(runners[i])) {
                    m_runners.remove(runners[i]);
                }
            }
        }
        
        // Removing the last tenant of a repository also removes the repository entry, so the next
        // register builds a fresh tenant table.
        Hashtable tenants = (Hashtable) m_credentials.get(rID);
        if (tenants != null) {
            tenants.remove(tenantKey);
            if (tenants.size() == 0) {
                m_credentials.remove(rID);
            }
        }
    }
    
    /**
     * Executes one job on a pooled connection for usr. The caller's server s only supplies the
     * repository ID. The tenant key is computed from usr's ID, and the command runs as usr through
     * setCommandUser. The pool grows by one runner whenever every matching runner is busy. For
     * example, with two matching runners both locked, a third is created, connected, added and
     * used.
     */
    private static void run(User usr, Server s, Runnable r) {
        JobRunner jr = null;
        Server impersonateAs = null;
        // Runner selection and creation happen under the pool's monitor, so a newly created runner
        // is added before another caller scans the pool.
        synchronized(m_runners) {
            Object[] arr = m_runners.toArray();
            boolean assigned = false;
            Credentials c = null;
            // Computed once before the loop. The credentials lookup inside the loop repeats with
            // this same key for every runner.
            Integer tenantKey = ArtifactCacheManager.getTipKey(new ArtifactCacheManager.Context(s.getRepositoryID().toString(), usr.getID()));
            for (int i = 0; i < arr.length; i++) {
                jr = (JobRunner) arr[i];
                Hashtable tenants = (Hashtable) m_credentials.get(s.getRepositoryID());
                if (tenants != null) {
                    c = (Credentials) tenants.get(tenantKey);
                }
                // acquireLock returns at once, so a busy runner is skipped, not waited for. A
                // runner that matches but is busy falls through to the next one.
                if (c != null && jr.isMyServer(c.repository, c.tenant)) {
                    if (jr.acquireLock()) {
                        assigned = true;
                        break;
                    }
                }
            }
            if (!assigned) {
                // The new runner is already locked by its constructor. assignServer opens its
                // connection with the stored credentials; without any, getServer(Server) ends in
                // its Assert call.
                jr = new JobRunner();
                impersonateAs = jr.assignServer(s);
                m_runners.add(jr);
            } else {
                // An existing runner already has its connection, so assignServer only returns it.
                impersonateAs = jr.assignServer(s);
            }
        }
        try {
            // The pooled connection's own user is remembered here so it can be put back after the
            // job.
            User submitter = impersonateAs.getLoggedInUser();
            // setUp runs before the command user is switched, so its lookups and refreshes happen
            // as the pooled connection's own user. If setUp throws, neither run nor tearDown is
            // called, but the lock is still released by the outer finally.
            r.setUp(jr);
            try {
                // Only the job's run executes with usr as the command user.
                impersonateAs.setCommandUser(usr);
                r.run();
            } finally {
                // The original user is restored before tearDown, so tearDown works as the pooled
                // connection's own user. tearDown runs even when run throws.
                impersonateAs.setCommandUser(submitter);
                r.tearDown();
            }
        } finally {
            // Releases the runner whatever the job did, so the pool can hand it out again.
            jr.unlock();
        }
    }
    
    /**
     * Its write lock marks the runner as busy. acquireLock and unlock are the only methods that
     * touch it.
     */
    private ReadWriteLock m_rwLock = new ReadWriteLock();
    /**
     * Pooled connection. Only assignServer sets it, and only while it is still null, so it stays
     * the same for the runner's lifetime.
     */
    private Server m_server;
    
    /**
     * A new runner starts locked, so whoever creates it must call unlock once it is ready.
     * register and run both do this.
     */
    private JobRunner() {
        acquireLock();
    }
    
    Server getServer() {
        return m_server;
    }
    
    /**
     * Opens a fresh connection for the repository and tenant key of s's logged-in user, using the
     * credentials stored by register. The repository's tenant table is read directly, so register
     * must already have run for this repository.
     */
    static Server getServer(Server s) {
        Hashtable tenants = (Hashtable) m_credentials.get(s.getRepositoryID());
        ArtifactCacheManager.Context cacheKey = new ArtifactCacheManager.Context(s.getRepositoryID().toString(), s.getLoggedInUser().getID());
        Credentials c = (Credentials) tenants.get(ArtifactCacheManager.getTipKey(cacheKey));
        // No credentials for this user. The Assert message names the repository ID and the user ID
        // from the cache key.
        if (c == null) {
            Assert.argIsTrue(false, new StringBuffer().append("Server: ").append(s.getRepositoryID()).append(" ").append(cacheKey.userID).toString());
        }
        Server ll = new Server(c.hostName, c.port);
        ll.logOn(c.userName, c.password);
        // Every pooled connection gets import mode and keep-alive switched on before it is handed
        // out.
        ll.enableImportMode();
        ll.setKeepAlive(true);
        // Loads the properties of every type up front, so later jobs on this connection find them
        // already present.
        Type[] arr = (Type[]) ll.getTypes().toArray(new Type[0]);
        for (int i = 0; i < arr.length; i++) {
            arr[i].ensureProperties();
        }
        return ll;
    }
    
    /**
     * Opens the connection on first use and returns the same one on every later call. The argument
     * is ignored once m_server is set.
     */
    private Server assignServer(Server s) {
        if (m_server == null) {
            m_server = getServer(s);
        }
        return m_server;
    }
    
    /**
     * True when this runner's connection belongs to repository rID and its logged-in user's tenant
     * key equals tIP. m_server must already be set.
     */
    private boolean isMyServer(GUID rID, Integer tIP) {
        return m_server.getRepositoryID().equals(rID) && ArtifactCacheManager.getTipKey(new ArtifactCacheManager.Context(m_server.getRepositoryID().toString(), m_server.getLoggedInUser().getID())).equals(tIP);
    }
    
    /**
     * A true result means the caller now owns the runner and must later call unlock.
     */
    private boolean acquireLock() {
        // does not wait for the lock to be released
        return m_rwLock.acquireWriteLock(0);
    }
    
    /**
     * Must be paired with a successful acquireLock or with the lock taken by the constructor.
     */
    private void unlock() {
        m_rwLock.releaseWriteLock();
    }
    
    /**
     * Logs a user on the service.
     * @param session A <code>Server</code> instance
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param logonUserName User's logon name.
     * @param password User's password.
     * @return User's data.
     */
    public static User logon(Server session, ArtifactCacheManager ac, String logonUserName, String password) {
        if (ac == null || logonUserName == null || password == null) {
            Assert.argIsTrue(false, "ac == null || logonUserName == null || password == null");
        }
        boolean hasLicense = false;
        boolean canCreateProjects = false;
        // A temporary connection checks the password, so the caller's session is not logged on as
        // this user. The finally block disconnects it whether logOn succeeds or throws.
        Server s = new Server(session.getAddress(), session.getPort());
        User ret;
        try {
            ret = s.logOn(logonUserName, password);
            // A user already holding a license for this repository is not licensed a second time.
            hasLicense = isLoggedOn(ret, ac);
            if (!hasLicense) {
                // Whether they hold SERVER_CREATE_PROJECT, kept with the user in ac once the
                // license is obtained (a refused license leaves ac as it was).
                canCreateProjects = s.getAdministration().hasPermissions(new PermissionCollection(Permission.SERVER_CREATE_PROJECT));
            }
        } finally {
            s.disconnect();
        }
        // Already licensed: the cached user from ac is returned and no new license is requested.
        if (hasLicense) {
            return ac.findUser(ret.getID());
        }
        // The license is obtained through the caller's session, because the temporary connection
        // is already closed at this point.
        GUID licenseID = session.obtainLicense(ret);
        ac.addUser(ret.getID(), canCreateProjects);
        // Builds the same key, user ID and repository ID joined by a bar, that isLoggedOn and
        // logoff look up.
        String userID = new StringBuffer().append(new Integer(ret.getID())).append("|").append(session.getRepositoryID()).toString();
        synchronized(m_licenses) {
            m_licenses.put(userID, licenseID);
        }
        ret = ac.findUser(ret.getID());
        return ret;
    }
    
    /**
     * Returns a flag indicating if a user acquired a license on the server.
     * @param u A <code>User</code> instance
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @return A flag indicating if a user acquired a license on the server.
     */
    public static boolean isLoggedOn(User u, ArtifactCacheManager ac) {
        // A null user is reported as not logged on, without consulting the table.
        if (u == null) {
            return false;
        }
        // The repository ID comes from the server of this user's ArtifactCache and is combined
        // with the user ID into the m_licenses key.
        Server s = ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer();
        String userID = new StringBuffer().append(new Integer(u.getID())).append("|").append(s.getRepositoryID()).toString();
        return m_licenses.get(userID) != null;
    }
    
    /**
     * Logs a user off.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     */
    public static void logoff(User u, ArtifactCacheManager ac) {
        if (u == null) {
            Assert.argIsTrue(false, "s == null || u == null");
        }
        Server s = ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer();
        GUID licenseID = null;
        String userID = new StringBuffer().append(new Integer(u.getID())).append("|").append(s.getRepositoryID()).toString();
        // Reading and removing happen under one lock, so two concurrent logoffs for the same key
        // cannot both get the license ID.
        synchronized(m_licenses) {
            licenseID = (GUID) m_licenses.get(userID);
            m_licenses.remove(userID);
        }
        if (licenseID != null) {
            try {
                // A failing release is ignored, so the user is still removed from ac.
                s.releaseLicense(u, licenseID);
            } catch (Throwable err) {
            }
            // A user with no recorded license is left in ac unchanged.
            ac.removeUser(u.getID());
        }
    }
    
    /**
     * Changes a user's credentials.
     * @param session An <code>Server</code> instance..
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param oldPassword Current user's password.
     * @param newPassword New user password.
     * @param confirmPassword Confirmation password.
     */
    public static User changePassword(Server session, ArtifactCacheManager ac, String oldPassword, String newPassword, String confirmPassword) {
        if (ac == null || newPassword == null || confirmPassword == null) {
            Assert.argIsTrue(false, "oldPassword == null || newPassword == null");
        }
        // The password change runs over a temporary connection that the finally block closes. The
        // caller's session is only used to reload the user's administration data.
        Server s = new Server(session.getAddress(), session.getPort());
        User ret;
        try {
            ret = s.changePassword(oldPassword, newPassword, confirmPassword);
            User vm = session.getAdministration().findUser(ret.getID());
            vm.initialize();
            // Refreshes this user's cache with an empty collection after reinitializing the
            // administration copy, before ac.findUser reads the user back.
            ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), ret.getID())).refresh(new ViewMemberCollection());
            ret = ac.findUser(ret.getID());
        } finally {
            s.disconnect();
        }
        return ret;
    }
    
    /**
     * Base for jobs that act on a single view member. setUp makes sure the pool connection knows
     * the member's type, project, view, parent folder and the member itself, then builds a
     * disembodied pool copy for run to act on. tearDown discards the caller's cached data and
     * refreshes m_cache, but only when run set m_succeeded and a cache was given.
     */
    private static abstract class ViewMemberRunner implements Runnable {
        protected JobRunner m_job;
        protected ArtifactCache m_cache;
        /**
         * The caller's member. Its IDs and type name are used to find pool objects, and tearDown
         * discards its cache.
         */
        protected ViewMember m_originalVM;
        
        /**
         * Pool-side copy built at the end of setUp and parented to the pool folder. Subclasses
         * change this copy, not m_originalVM.
         */
        protected ViewMember m_disembodiedVM;
        protected boolean m_succeeded;
        
        private ViewMemberRunner(ViewMember vm, ArtifactCache ac) {
            m_originalVM = vm;
            m_cache = ac;
            m_succeeded = false;
        }
        
        public void setUp(JobRunner r) {
            m_job = r;
            Server s = m_job.getServer();
            // Each lookup below refreshes the pool's list only when the object is missing. Objects
            // created since the connection loaded its data thereby become visible without
            // reloading everything.
            if (s.getTypes().find(m_originalVM.getType().getName()) == null) {
                s.getTypes().refresh();
            }
            if (s.findProject(m_originalVM.getView().getProject().getID()) == null) {
                s.refreshProjects();
            }
            Project p = s.findProject(m_originalVM.getView().getProject().getID());
            if (p.findView(m_originalVM.getView().getID()) == null) {
                p.refreshViews();
            }
            View v = p.findView(m_originalVM.getView().getID());
            // A null parent folder means the member lives in the view's root folder.
            Folder f = (m_originalVM.m_parentFolder != null)? v.findFolder(m_originalVM.m_parentFolder.getID()) : v.getRootFolder();
            // A new folder is not on the server yet, so only an existing folder absent from the
            // pool view triggers a folder refresh.
            if (f != null && !f.isNew() && v.findFolder(f.getID()) == null) {
                v.getViewMembers(s.getTypes().FOLDER).getCache().refresh();
            }
            // Only an existing member can be missing from the pool view, so new members skip this
            // refresh.
            if (!m_originalVM.isNew() && v.findViewMember((ViewMember.Type) m_originalVM.getType(), m_originalVM.getID()) == null) {
                v.getViewMembers((ViewMember.Type) m_originalVM.getType()).getCache().refresh();
            }
            // Looked up again because the folder refresh above may have loaded it.
            Folder poolFolder = (m_originalVM.m_parentFolder != null)? v.findFolder(m_originalVM.m_parentFolder.getID()) : v.getRootFolder();
            m_disembodiedVM = v.getDisembodiedViewMember((ViewMember.Type) m_originalVM.getType(), m_originalVM.getID());
            m_disembodiedVM.setParentFolder(poolFolder);
        }
        
        /**
         * m_job is cleared first, so the finished job holds no reference to the runner once it is
         * unlocked.
         */
        public void tearDown() {
            m_job = null;
            if (m_succeeded && m_cache != null) {
                // Both the original's cache and the view's cached copy are discarded. The refresh
                // then names the cached copy when one exists, otherwise the original.
                m_originalVM.getCache().discard();
                ViewMember fromCacheVM = m_originalVM.getView().findViewMember((ViewMember.Type) m_originalVM.getType(), m_originalVM.getVMID());
                if (fromCacheVM != null) {
                    fromCacheVM.getCache().discard();
                }
                ViewMemberCollection vmc = new ViewMemberCollection();
                if (fromCacheVM == null) {
                    vmc.add(m_originalVM, false);
                } else {
                    vmc.add(fromCacheVM, false);
                }
                vmc.getCache().discard();
                m_cache.refresh(vmc);
            }
        }
    }
    
    /**
     * Locks the whole collection with one acquireLocks call on the pool copies prepared by
     * ViewMemberCollectionRunner.setUp. It passes the lock type and the break-lock flag through
     * unchanged.
     */
    private static final class LockRunner extends ViewMemberCollectionRunner {
        private ViewMember.LockType m_lt;
        private boolean m_breakLock;
        
        private LockRunner(ViewMemberCollection vmc, ArtifactCache ac, ViewMember.LockType lt, boolean breakLock) {
            super(vmc, ac);
            m_lt = lt;
            m_breakLock = breakLock;
        }
        
        public void run() {
            // The third argument is always false here.
            m_disembodiedVMs.acquireLocks(m_lt, m_breakLock, false);
            m_succeeded = true;
        }
    }
    
    /**
     * Locks a collection of <code>ViewMember</code> instances.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param vmc A <code>ViewMemberCollection</code> instance.
     * @param lt The lock type to acquire.
     * @param breakLock A flag indicating if existing locks may be broken.
     * @return The collection of locked instances.
     */
    public static ViewMemberCollection lock(User u, ArtifactCacheManager ac, ViewMemberCollection vmc, ViewMember.LockType lt, boolean breakLock) {
        if (u == null || vmc == null || ac == null || lt == null) {
            Assert.argIsTrue(false, "u == null || acm == null || vmc == null || lt == null");
        }
        // UNCHANGED or an empty collection returns the caller's collection itself without
        // contacting the server.
        if (ViewMember.LockType.UNCHANGED.equals(lt) || vmc.size() == 0) {
            return vmc;
        }
        ArtifactCache cache = ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID()));
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), new LockRunner(vmc, cache, lt, breakLock));
        
        // The result holds the caller-cache versions read after tearDown's refresh, in vmc's
        // order. It is empty when the user has no cache.
        ViewMemberCollection ret = new ViewMemberCollection();
        if (cache != null) {
            for (int i = 0; i < vmc.size(); i++) {
                ret.add(cache.findViewMember(u, vmc.getAt(i)), true);
            }
        }
        // The returned collection is read-only.
        ret.setReadOnly(true);
        return ret;
    }
    
    /**
     * Adds every descendant of ti to descendants. All children of a node are added before
     * recursing into each child. Example: A has children B and C, and B has child D; gathering for
     * A yields B, C, D.
     */
    private static void gatherDescendants(TreeItem ti, ViewMemberCollection descendants) {
        // A tree item under a disembodied folder is swapped for the view's own item, found by type
        // and ID, before its children are read. ti.m_parentFolder must not be null.
        if (ti.m_parentFolder.isDisembodied()) {
            ti = (TreeItem) ti.getView().findItem((TreeItem.Type) ti.getType(), ti.getID());
        }
        TreeItem[] children = ti.getChildren();
        descendants.addAll(children, false);
        for (int i = 0; i < children.length; i++) {
            gatherDescendants(children[i], descendants);
        }
    }
    
    /**
     * Deletes a project, view, label, user or group through the pool. setUp finds the pool object
     * of the same kind, refreshing the owning list only when it is missing. run removes that
     * object, and tearDown updates the caller's cache.
     */
    private static final class DeleteLORunner implements Runnable {
        private JobRunner m_job;
        private LiveObject m_originalLO;
        private LiveObject m_poolLO;
        
        private ArtifactCache m_cache;
        private boolean m_succeeded;
        
        private DeleteLORunner(LiveObject lo, ArtifactCache ac) {
            m_originalLO = lo;
            m_cache = ac;
        }
        
        public void setUp(JobRunner r) {
            m_job = r;
            Server s = m_job.getServer();
            if (s.getTypes().find(m_originalLO.getType().getName()) == null) {
                s.getTypes().refresh();
            }
            // The branches mirror the ownership chain: a view needs its project, a label needs its
            // project and view, and users and groups come from the administration.
            if (m_originalLO instanceof Project) {
                if (s.findProject(m_originalLO.getID()) == null) {
                    s.refreshProjects();
                }
                m_poolLO = s.findProject(m_originalLO.getID());
            } else if (m_originalLO instanceof View) {
                if (s.findProject(((View) m_originalLO).getProject().getID()) == null) {
                    s.refreshProjects();
                }
                Project p = s.findProject(((View) m_originalLO).getProject().getID());
                if (p.findView(m_originalLO.getID()) == null) {
                    p.refreshViews();
                }
                m_poolLO = p.findView(m_originalLO.getID());
            } else if (m_originalLO instanceof Label) {
                if (s.findProject(((Label) m_originalLO).getView().getProject().getID()) == null) {
                    s.refreshProjects();
                }
                Project p = s.findProject(((Label) m_originalLO).getView().getProject().getID());
                if (p.findView(((Label) m_originalLO).getView().getID()) == null) {
                    p.refreshViews();
                }
                View v = p.findView(((Label) m_originalLO).getView().getID());
                if (v.findLabel(m_originalLO.getID()) == null) {
                    v.refreshLabels();
                    v.refreshActiveLabels();
                }
                m_poolLO = v.findLabel(m_originalLO.getID());
            } else if (m_originalLO instanceof User) {
                if (s.getAdministration().findUser(m_originalLO.getID()) == null) {
                    s.getAdministration().refresh();
                }
                m_poolLO = s.getAdministration().findUser(((User) m_originalLO).getID());
            } else if (m_originalLO instanceof Group) {
                if (s.getAdministration().findGroup(m_originalLO.getID()) == null) {
                    s.getAdministration().refresh();
                }
                m_poolLO = s.getAdministration().findGroup(((Group) m_originalLO).getID());
            } else {
                // Any other LiveObject kind is rejected through the Assert call.
                Assert.argIsTrue(false, m_originalLO.getClass().getName());
            }
        }
        
        public void run() {
            // Dispatches on the pool object's concrete kind, so each type's own remove is called.
            if (m_poolLO instanceof Project) {
                ((Project) m_poolLO).remove();
            } else if (m_poolLO instanceof View) {
                ((View) m_poolLO).remove();
            } else if (m_poolLO instanceof Label) {
                ((Label) m_poolLO).remove();
            } else if (m_poolLO instanceof User) {
                ((User) m_poolLO).remove();
            } else if (m_poolLO instanceof Group) {
                ((Group) m_poolLO).remove();
            }
            m_succeeded = true;
        }
        
        public void tearDown() {
            // Views and projects are explicitly removed from the caller's cache, and a view also
            // loses its securable entry. Labels, users and groups only get the general refresh.
            if (m_succeeded && m_cache != null) {
                if (m_poolLO instanceof View) {
                    m_cache.removeSecurable((View) m_originalLO);
                    m_cache.remove((View) m_originalLO);
                } else if(m_poolLO instanceof Project) {
                    m_cache.remove((Project) m_originalLO);
                }
                m_cache.refresh(new ViewMemberCollection());
            }
            m_job = null;
        }
    }
    
    /**
     * Deletes a live object.
     * @param u A <code>User</code> instance
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param lo A <code>LiveObject</code> instance.
     */
    public static void delete(User u, ArtifactCacheManager ac, LiveObject lo) {
        if (u == null || ac == null || lo == null) {
            Assert.argIsTrue(false, "u == null || acm == null || lo == null");
        }
        // View members are not removed here. They are marked for transactional deletion and saved,
        // so BulkUpdateRunner deletes them inside the save path.
        if (lo instanceof ViewMember) {
            ((ViewMember) lo).markForTransactionalDeletion(true);
            save(u, ac, new ViewMemberCollection((ViewMember) lo));
        } else {
            run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), new DeleteLORunner(lo, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID()))));
        }
    }
    
    /**
     * Returns the index of the first folder in deletes with the same ID as folder, or -1 for a
     * null folder or no match. With queued IDs [5, 9] and a folder of ID 9, the result is 1.
     */
    private static int contains(Vector deletes, Folder folder) {
        if (folder != null) {
            Folder[] arr = (Folder[]) deletes.toArray(new Folder[deletes.size()]);
            for(int index = 0; index < arr.length; index++) {
                if (folder.getID() == arr[index].getID()) {
                    return index;
                }
            }
        }
        return -1;
    }
    
    /**
     * True when any ancestor folder of test, walking m_parentFolder upwards, can no longer be
     * found in test's view. False for a member with no parent folder.
     */
    static boolean isDeleted(ViewMember test) {
        Folder parent = test.m_parentFolder;
        while(parent != null) {
            if (test.getView().findFolder(parent.getID()) == null) {
                return true;
            }
            parent = parent.m_parentFolder;
        }
        return false;
    }
    
    /**
     * Deletes a filter or query through the pool. setUp finds the pool type by name and reloads
     * its filters and queries when the ID is missing. run deletes the object, and tearDown
     * refreshes the caller's cache.
     */
    private static final class DeleteNCRRunner implements Runnable {
        private JobRunner m_job;
        private NamedCacheRef m_originalNCR;
        private NamedCacheRef m_poolNCR;
        private ArtifactCache m_cache;
        private boolean m_succeeded;
        
        private DeleteNCRRunner(NamedCacheRef ncr, ArtifactCache ac) {
            m_originalNCR = ncr;
            m_cache = ac;
        }
        
        public void setUp(JobRunner r) {
            m_job = r;
            Server s = m_job.getServer();
            Type t = null;
            if (m_originalNCR instanceof Filter) {
                Filter f = (Filter) m_originalNCR;
                if (s.getTypes().find(f.getType().getName()) == null) {
                    s.getTypes().refresh();
                }
                t = s.getTypes().find(f.getType().getName());
                if (!t.hasFilter(((Filter) m_originalNCR).getID())) {
                    t.refreshFiltersAndQueries();
                }
                // A filter is deleted through the pool type's own instance, while a query is
                // deleted through a copy.
                m_poolNCR = t.getFilter(f.getID());
            } else if (m_originalNCR instanceof Query) {
                Query q = (Query) m_originalNCR;
                if (s.getTypes().find(q.getType().getName()) == null) {
                    s.getTypes().refresh();
                }
                t = s.getTypes().find(q.getType().getName());
                if (!t.hasQuery(((Query) m_originalNCR).getID())) {
                    t.refreshFiltersAndQueries();
                }
                m_poolNCR = t.getQuery(q.getID()).copy();
            } else {
                // Only Filter and Query are accepted. Any other NamedCacheRef goes to the Assert
                // call.
                Assert.argIsTrue(false, m_originalNCR.getClass().getName());
            }
        }
        
        public void run() {
            if (m_poolNCR instanceof Filter) {
                ((Filter) m_poolNCR).delete();
            } else if (m_poolNCR instanceof Query) {
                ((Query) m_poolNCR).delete();
            }
            m_succeeded = true;
        }
        
        public void tearDown() {
            if (m_succeeded && m_cache != null) {
                m_cache.refresh(new ViewMemberCollection());
            }
            m_job = null;
        }
    }
    
    /**
     * Deletes a <code>NamedCacheRef</code> instance.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param ncr A <code>NamedCacheRef</code> instance.
     */
    public static void delete(User u, ArtifactCacheManager ac, NamedCacheRef ncr) {
        if (u == null || ac == null || ncr == null) {
            Assert.argIsTrue(false, "u == null || ncr == null");
        }
        // The pool job runs with the caller's cache, so tearDown can refresh it after the
        // deletion.
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), new DeleteNCRRunner(ncr, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID()))));
    }
    
    /**
     * Creates or updates a project, view, label, user or group on the pool connection. tearDown
     * then replaces m_originalLO with the refreshed caller-side object, which save returns.
     */
    private static final class UpdateLORunner implements Runnable {
        private ArtifactCache m_cache;
        private JobRunner m_job;
        protected LiveObject m_originalLO;
        protected LiveObject m_poolLO;
        protected boolean m_succeeded;
        private boolean m_isNew;
        
        private UpdateLORunner(LiveObject lo, ArtifactCache ac) {
            m_originalLO = lo;
            m_cache = ac;
            m_succeeded = false;
        }
        
        public void setUp(JobRunner r) {
            m_job = r;
            Server s = m_job.getServer();
            // Captured before setUp may reuse the original object, because tearDown needs to know
            // whether the object was new.
            m_isNew = m_originalLO.m_bIsNew;
            if (s.getTypes().find(m_originalLO.getType().getName()) == null) {
                s.getTypes().refresh();
            }
            if (m_originalLO instanceof Project) {
                if (s.findProject(m_originalLO.getID()) == null) {
                    s.refreshProjects();
                }
                m_poolLO = s.findProject(m_originalLO.getID());
            } else if (m_originalLO instanceof View) {
                if (s.findProject(((View) m_originalLO).getProject().getID()) == null) {
                    s.refreshProjects();
                }
                Project p = s.findProject(((View) m_originalLO).getProject().getID());
                if (p.findView(m_originalLO.getID()) == null) {
                    p.refreshViews();
                }
                m_poolLO = p.findView(m_originalLO.getID());
            } else if (m_originalLO instanceof Label) {
                if (s.findProject(((Label) m_originalLO).getView().getProject().getID()) == null) {
                    s.refreshProjects();
                }
                Project p = s.findProject(((Label) m_originalLO).getView().getProject().getID());
                if (p.findView(((Label) m_originalLO).getView().getID()) == null) {
                    p.refreshViews();
                }
                View v = p.findView(((Label) m_originalLO).getView().getID());
                if (v.findLabel(m_originalLO.getID()) == null) {
                    v.refreshLabels();
                    v.refreshActiveLabels();
                }
                m_poolLO = v.findLabel(m_originalLO.getID());
            } else if (m_originalLO instanceof User) {
                if (s.getAdministration().findUser(m_originalLO.getID()) == null) {
                    s.getAdministration().refresh();
                }
                m_poolLO = s.getAdministration().findUser(((User) m_originalLO).getID());
            } else if (m_originalLO instanceof Group) {
                if (s.getAdministration().findGroup(m_originalLO.getID()) == null) {
                    s.getAdministration().refresh();
                }
                m_poolLO = s.getAdministration().findGroup(((Group) m_originalLO).getID());
            } else {
                Assert.argIsTrue(false, m_originalLO.getClass().getName());
            }
            
            // An existing pool object receives the caller's field values. It keeps its own pool
            // type and, for a project, its own views collection; both are saved before copyInto
            // and put back after it.
            if (m_poolLO != null) {
                if (m_poolLO instanceof Project) {
                    Type poolType = m_poolLO.m_type;
                    View_CacheRefCollection views = ((Project) m_poolLO).m_views;
                    m_originalLO.copyInto(m_poolLO);
                    m_poolLO.m_type = poolType;
                    ((Project) m_poolLO).m_views = views;
                } else {
                    Type poolType = m_poolLO.m_type;
                    m_originalLO.copyInto(m_poolLO);
                    m_poolLO.m_type = poolType;
                }
            } else {
                // No pool object exists yet, so the caller's own object is sent. Its type, and its
                // project, parent view or view, are first rebound to pool-side instances.
                m_poolLO = m_originalLO;
                m_poolLO.m_type = s.getTypes().find(m_poolLO.m_type.getName());
                if (m_poolLO instanceof View) {
                    ((View) m_poolLO).setProject(s.findProject(((View) m_poolLO).getProject().getID()));
                    ((View) m_poolLO).setParentView(s.findView(((View) m_poolLO).getParentView().getID()));
                } else if (m_poolLO instanceof Label) {
                    Project p = s.findProject(((Label) m_poolLO).getView().getProject().getID());
                    ((Label) m_poolLO).setView(p.findView(((Label) m_poolLO).getView().getID()));
                }
            }
        }
        
        /**
         * Dispatches on the concrete kind so each type's own update is called.
         */
        public void run() {
            if (m_poolLO instanceof Project) {
                ((Project) m_poolLO).update();
            } else if (m_poolLO instanceof View) {
                ((View) m_poolLO).update();
            } else if (m_poolLO instanceof Label) {
                ((Label) m_poolLO).update();
            } else if (m_poolLO instanceof User) {
                ((User) m_poolLO).update();
            } else if (m_poolLO instanceof Group) {
                ((Group) m_poolLO).update();
            }
            m_succeeded = true;
        }
        
        public void tearDown() {
            if (m_succeeded) {
                ViewMemberCollection vmc = new ViewMemberCollection();
                // The caller's cache is refreshed with an empty collection before the new or
                // changed object is looked up there.
                m_cache.refresh(vmc);
                Server s = m_cache.getServer();
                // A newly created project or view may be absent from the caller's lists. They are
                // discarded and reloaded once when the lookup fails, and then the root folder is
                // loaded.
                if (m_isNew && (m_originalLO instanceof Project || m_originalLO instanceof View)) {
                    if (m_originalLO instanceof Project) {
                        Project p = s.findProject(m_poolLO.getID());
                        if (p == null) {
                            s.discardProjects();
                            s.getProjects();
                            p = s.findProject(m_poolLO.getID());
                        }
                        if (p != null) {
                            p.getDefaultView().getRootFolder();
                        }
                    } else {
                        Project p = s.findProject(((View) m_poolLO).getProject().getID());
                        View v = p.findView(m_poolLO.getID());
                        if (v == null) {
                            p.discardViews();
                            p.getViews();
                            v = p.findView(m_poolLO.getID());
                        }
                        if (v != null) {
                            v.getRootFolder();
                            // The caller's copy of the new view gets its project, parent view and
                            // VIEW type from the caller's server.
                            v.setProject(s.findProject(((View) m_poolLO).getProject().getID()));
                            v.setParentView(s.findView(((View) m_poolLO).getParentView().getID()));
                            v.setTypeFromArtifactCacheServer(s.getTypes().VIEW);
                        }
                    }
                }
                if (vmc.size() > 0) {
                    m_cache.refresh(null);
                }
                
                // The return value is read again from the caller's server by ID. For a label, its
                // view is resolved first, and the label is given that view and the LABEL type.
                if (m_originalLO instanceof Project) {
                    m_originalLO = m_cache.getServer().findProject(m_poolLO.getID());
                } else if (m_originalLO instanceof View) {
                    m_originalLO = m_cache.getServer().findView(m_poolLO.getID());
                } else if (m_originalLO instanceof Label) {
                    View v = s.findView(((Label) m_poolLO).getView().getID());
                    m_originalLO = v.findLabel(m_poolLO.getID());
                    ((Label) m_originalLO).setView(v);
                    m_originalLO.setTypeFromArtifactCacheServer(s.getTypes().LABEL);
                } else if (m_originalLO instanceof User) {
                    ServerAdministration sa = m_cache.getServer().getAdministration();
                    User u = sa.findUser(((User) m_poolLO).getID());
                    u.initialize();
                    Group[] arr = sa.getGroups();
                    for (int i = 0; i < arr.length; i++) {
                        arr[i].initialize();
                    }
                    // The user and every group are reinitialized, and both collection timestamps
                    // are set to zero before the refresh that precedes findUser.
                    sa.getUserCacheRefCollection().setTimestamp(0);
                    sa.getGroupCacheRefCollection().setTimestamp(0);
                    m_cache.refresh(new ViewMemberCollection());
                    m_originalLO = m_cache.findUser(u.getID());
                } else if (m_originalLO instanceof Group) {
                    ServerAdministration sa = m_cache.getServer().getAdministration();
                    Group g = sa.findGroup(((Group) m_poolLO).getID());
                    g.initialize();
                    Group pg = g;
                    // Walks up the group's parents and reinitializes each one, then every user,
                    // before the timestamps are zeroed.
                    while(pg != null) {
                        pg = pg.getParent();
                        if (pg != null) {
                            pg.initialize();
                        }
                    }
                    User[] arr = sa.getUsers();
                    for (int i = 0; i < arr.length; i++) {
                        arr[i].initialize();
                    }
                    sa.getGroupCacheRefCollection().setTimestamp(0);
                    sa.getUserCacheRefCollection().setTimestamp(0);
                    m_cache.refresh(new ViewMemberCollection());
                    m_originalLO = m_cache.findGroup(g.getID());
                }
            }
        }
    }
    
    /**
     * Updates a property definition. The caller's Property object itself is sent after being bound
     * to the pool type. tearDown replaces it with the property reloaded on the caller's server.
     */
    private static final class UpdatePropertyRunner implements Runnable {
        private ArtifactCache m_cache;
        private JobRunner m_job;
        protected Property m_originalProperty;
        protected Property m_poolProperty;
        protected boolean m_succeeded;
        
        private UpdatePropertyRunner(Property p, ArtifactCache ac) {
            m_originalProperty = p;
            m_cache = ac;
            m_succeeded = false;
        }
        
        public void setUp(JobRunner r) {
            m_job = r;
            Server s = m_job.getServer();
            if (s.getTypes().find(m_originalProperty.getType().getName()) == null) {
                s.getTypes().refresh();
            }
            Type type = s.getTypes().find(m_originalProperty.getType().getName());
            m_poolProperty = m_originalProperty;
            // For an enumerated property, each value known to the caller's cached type but missing
            // from this property is added as both value and old value. For example, cached codes
            // 1, 2, 3 against property codes 1, 3 add code 2.
            if (m_poolProperty instanceof EnumeratedProperty) {
                Property src = m_cache.getServer().getTypes().find(type.getName()).getProperties().find(m_originalProperty.getID());
                if (src != null) {
                    EnumeratedValue[] arr = ((EnumeratedProperty) src).getAllValues();
                    for (int count = 0; count < arr.length; ++count) {
                        if (((EnumeratedProperty) m_poolProperty).findValue(arr[count].getCode()) == null) {
                            ((EnumeratedProperty) m_poolProperty).setValue(arr[count]);
                            ((EnumeratedProperty) m_poolProperty).setOldValue(arr[count]);
                        }
                    }
                }
            }
            // Binding to the pool type happens last, after the values were merged using the
            // caller's cached type.
            m_poolProperty.setType(type);
        }
        
        public void run() {
            m_poolProperty.update();
            m_succeeded = true;
        }
        
        public void tearDown() {
            if (m_succeeded) {
                // The caller's cached type is discarded and the cache refreshed, then the property
                // is looked up again by ID on that type.
                m_cache.getServer().getTypes().find(m_poolProperty.getType().getName()).discard();
                m_cache.refresh(new ViewMemberCollection());
                m_originalProperty = m_cache.getServer().getTypes().find(m_poolProperty.getType().getName()).getProperties().find(m_poolProperty.getID());
            }
        }
    }
    
    /**
     * Updates a property type.
     * @param u An <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param property A <code>Property</code> instance.
     */
    public static synchronized Property save(User u, ArtifactCacheManager ac, Property property) {
        if (u == null || ac == null || property == null) {
            Assert.argIsTrue(false, "u == null || acm == null || prprty == null");
        }
        // Being static synchronized, this call holds the class monitor for the whole job. The same
        // monitor guards register, unregister and the NamedCacheRef save, so none of these run at
        // the same time.
        UpdatePropertyRunner runner = new UpdatePropertyRunner(property, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())));
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        // Returns the property that tearDown read again from the caller's server.
        return runner.m_originalProperty;
    }
    
    /**
     * Updates a type, filter or query. A type is sent as a copy. A filter or query is sent either
     * as a pool copy or as the caller's own object rebound to the pool type.
     */
    private static final class UpdateNCRRunner implements Runnable {
        private ArtifactCache m_cache;
        private JobRunner m_job;
        protected NamedCacheRef m_originalNCR;
        protected NamedCacheRef m_poolNCR;
        protected boolean m_succeeded;
        
        private UpdateNCRRunner(NamedCacheRef ncr, ArtifactCache ac) {
            m_originalNCR = ncr;
            m_cache = ac;
            m_succeeded = false;
        }
        
        public void setUp(JobRunner r) {
            m_job = r;
            Server s = m_job.getServer();
            Type currType = null;
            // The owning type is worked out first so the pool's types can be refreshed when it is
            // missing.
            if (m_originalNCR instanceof Type) {
                currType = (Type) m_originalNCR;
            } else if(m_originalNCR instanceof Filter) {
                currType = ((Filter) m_originalNCR).getType();
            } else if(m_originalNCR instanceof Query) {
                currType = ((Query) m_originalNCR).getType();
            }
            if (s.getTypes().find(currType.getName()) == null) {
                s.getTypes().refresh();
            }
            if (m_originalNCR instanceof Type) {
                m_poolNCR = ((Type) m_originalNCR).copy();
            } else if (m_originalNCR instanceof Filter) {
                Filter f = (Filter) m_originalNCR;
                Type t = s.getTypes().find(f.getType().getName());
                // A stored filter, meaning ID above -1, that the pool type does not know triggers
                // a reload and is sent as a pool copy. A new filter with ID -1 or lower, or one
                // the pool already knows, is sent as the caller's object.
                if (f.getID() > -1 && t.getFilter(f.getID()) == null) {
                    t.refreshFiltersAndQueries();
                    m_poolNCR = t.getFilter(f.getID()).copy();
                } else {
                    m_poolNCR = m_originalNCR;
                    ((Filter) m_poolNCR).setType(s.getTypes().find(t.getName()));
                }
            } else if (m_originalNCR instanceof Query) {
                Query q = (Query) m_originalNCR;
                Type t = s.getTypes().find(q.getType().getName());
                // Same rule as for filters: only a stored query unknown to the pool type is
                // reloaded and copied.
                if (q.getID() > -1 && t.getQuery(q.getID()) == null) {
                    t.refreshFiltersAndQueries();
                    m_poolNCR = t.getQuery(q.getID()).copy();
                } else {
                    m_poolNCR = m_originalNCR;
                    ((Query) m_poolNCR).setType(s.getTypes().find(t.getName()));
                }
            }
        }
        
        public void run() {
            if (m_poolNCR instanceof Filter) {
                ((Filter) m_poolNCR).update();
            } else if (m_poolNCR instanceof Query) {
                ((Query) m_poolNCR).update();
            } else {
                ((Item.Type) m_poolNCR).update();
            }
            m_succeeded = true;
        }
        
        public void tearDown() {
            if (m_succeeded) {
                // The caller's type drops its cached filters and queries before the refresh, so
                // the saved one is read back from the server.
                if (m_originalNCR instanceof Filter) {
                    ((Filter) m_originalNCR).getType().clearFiltersAndQueres();
                } else if (m_originalNCR instanceof Query) {
                    ((Query) m_originalNCR).getType().clearFiltersAndQueres();
                }
                m_cache.refresh(new ViewMemberCollection());
                if (m_originalNCR instanceof Type) {
                    // The result is looked up again by name or ID on the caller's side and
                    // returned by save.
                    m_originalNCR = m_cache.getServer().getTypes().find(((Type)m_poolNCR).getName());
                } else if (m_originalNCR instanceof Filter) {
                    Filter f = (Filter) m_poolNCR;
                    m_originalNCR = ((Filter) m_originalNCR).getType().getFilter(f.getID());
                } else if (m_originalNCR instanceof Query) {
                    Query q = (Query) m_originalNCR;
                    m_originalNCR = ((Query) m_originalNCR).getType().getQuery(q.getID());
                }
            }
        }
    }
    
    /**
     * Sets the given behavior on the pool copy of one view member.
     */
    private static final class ViewMemberBehaviorRunner extends ViewMemberRunner {
        private ViewMemberBehavior m_vmb;
        
        private ViewMemberBehaviorRunner(ViewMember vm, ViewMemberBehavior vmb, ArtifactCache ac) {
            super(vm, ac);
            m_vmb = vmb;
        }
        
        public void run() {
            m_disembodiedVM.setBehavior(m_vmb);
            m_succeeded = true;
        }
    }
    
    /**
     * Updates the behavior of a <code>ViewMember</code> instance.
     * @param u A <code>User</code> instance.
     * @param ac The <code>ArtifactCacheManager</code> instance.
     * @param vm A <code>ViewMember</code> instance.
     * @param vmb A <code>ViewMemberBehavior</code> instance.
     * @return Updated view member instance.
     * @see ViewMember#setBehavior(ViewMemberBehavior)
     */
    public static ViewMember pinTo(User u, ArtifactCacheManager ac, ViewMember vm, ViewMemberBehavior vmb) {
        if (u == null || ac == null || vm == null || vmb == null) {
            Assert.argIsTrue(false, "u == null || acm == null || vm == null || vmb == null");
        }
        ArtifactCache cache = ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID()));
        ViewMemberBehaviorRunner runner = new ViewMemberBehaviorRunner(vm, vmb, cache);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        // The result is looked up again in the caller's cache by view ID, type name and VMID after
        // tearDown's refresh.
        return cache.findViewMember(u, vm.getView().getID(), vm.getType().getName(), vm.getVMID(), true);
    }
    
    private static final class ViewMemberReadStatusRunner extends ViewMemberRunner {
        private boolean m_markAsRead;
        
        private ViewMemberReadStatusRunner(ViewMember vm, ArtifactCache ac, boolean markAsRead) {
            super(vm, ac);
            m_markAsRead = markAsRead;
        }
        
        public void run() {
            // The read flag is changed on the pool copy while the command runs as the requesting
            // user.
            m_disembodiedVM.modifyMyReadStatusForUserEx(m_markAsRead);
            m_succeeded = true;
        }
    }
    
    /**
     * Marks a <code>ViewMember</code> as read or unread.
     * @param u A <code>User</code> instance.
     * @param ac The <code>ArtifactCacheManager</code> instance.
     * @param vm A <code>ViewMember</code> instance.
     * @param markAsRead A flag indicating if the view member is marked as read.
     * @return Updated view member instance.
     */
    public static ViewMember markAsRead(User u, ArtifactCacheManager ac, ViewMember vm, boolean markAsRead) {
        if (u == null || ac == null || vm == null) {
            Assert.argIsTrue(false, "u == null || acm == null || vm == null");
        }
        ArtifactCache cache = ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID()));
        ViewMemberReadStatusRunner runner = new ViewMemberReadStatusRunner(vm, cache, markAsRead);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        // Returns the caller-cache version of the member, read after the refresh.
        return cache.findViewMember(u, vm.getView().getID(), vm.getType().getName(), vm.getVMID(), true);
    }
    
    /**
     * Updates a <code>NamedCacheRef</code> instance.
     * @param u A <code>User</code> instance.
     * @param ac The <code>ArtifactCacheManager</code> instance.
     * @param ncr A <code>NamedCacheRef</code> instance.
     */
    public static synchronized NamedCacheRef save(User u, ArtifactCacheManager ac, NamedCacheRef ncr) {
        if (u == null || ac == null || ncr == null) {
            Assert.argIsTrue(false, "u == null || acm == null || typ == null");
        }
        // Like the Property save, this holds the class monitor for the whole pooled job.
        UpdateNCRRunner runner = new UpdateNCRRunner(ncr, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())));
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        return runner.m_originalNCR;
    }
    
    /**
     * Updates a live object.
     * @param u A <code>User</code> instance.
     * @param ac The <code>ArtifactCacheManager</code> instance.
     * @param lo A <code>LiveObject</code> instance.
     */
    public static LiveObject save(User u, ArtifactCacheManager ac, LiveObject lo) {
        if (u == null || ac == null || lo == null) {
            Assert.argIsTrue(false, "u == null || acm == null || lo == null");
        }
        ArtifactCache cache = ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID()));
        // A view member goes through the collection save path. The first saved member is returned,
        // or null when the save returned none.
        if (lo instanceof ViewMember) {
            ViewMember vm = (ViewMember) lo;
            ViewMemberCollection vmc = save(u, ac, new ViewMemberCollection(vm));
            LiveObject ret = null;
            if (vmc.size() > 0) {
                ret = vmc.getAt(0);
            }
            return ret;
        }
        // Every other live object goes through UpdateLORunner, whose tearDown replaces
        // m_originalLO with the object returned here.
        UpdateLORunner runner = new UpdateLORunner(lo, cache);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        return runner.m_originalLO;
    }
    
    /**
     * Base for jobs on several view members at once. setUp makes sure the pool connection knows
     * each member's type, project, view, folders and move targets. It then builds one disembodied
     * pool copy per original in m_disembodiedVMs, at the same index, and records the caller's
     * cached versions. tearDown discards and refreshes those in m_cache after a successful run.
     */
    private static abstract class ViewMemberCollectionRunner implements Runnable {
        protected JobRunner m_job;
        protected ArtifactCache m_cache;
        protected ViewMemberCollection m_originalVMs;
        protected ViewMemberCollection m_disembodiedVMs;
        /**
         * Caller-side cached members keyed by Integer member ID. They are recorded at the end of
         * setUp so tearDown can discard them.
         */
        private Hashtable m_cacheVMs;
        protected boolean m_succeeded;
        /**
         * When true, copies come from getDisembodiedViewMember; when false, from
         * getDisembodiedViewMemberEx. Only BulkUpdateRunner sets it.
         */
        protected boolean m_validate;
        
        private ViewMemberCollectionRunner(ViewMemberCollection vmc, ArtifactCache ac) {
            m_originalVMs = vmc;
            m_cache = ac;
            m_succeeded = false;
            m_disembodiedVMs = new ViewMemberCollection();
            m_cacheVMs = new Hashtable();
        }
        
        public void setUp(JobRunner r) {
            m_job = r;
            Server s = m_job.getServer();
            // Iterates a snapshot array because this loop may append a linked story to
            // m_originalVMs.
            ViewMember[] arr = (ViewMember[]) m_originalVMs.toArray(new ViewMember[0]);
            for (int i = 0; i < arr.length; i++) {
                ViewMember vm = arr[i];
                if (s.getTypes().find(vm.getType().getName()) == null) {
                    s.getTypes().refresh();
                }
                if (s.findProject(vm.getProject().getID()) == null) {
                    s.refreshProjects();
                }
                Project p = s.findProject(vm.getView().getProject().getID());
                if (p.findView(vm.getView().getID()) == null) {
                    p.refreshViews();
                }
                View v = p.findView(vm.getView().getID());
                Folder f = (vm.m_parentFolder != null)? v.findFolder(vm.m_parentFolder.getID()) : v.getRootFolder();
                if (f != null && !f.isNew() && v.findFolder(f.getID()) == null) {
                    v.getViewMembers(s.getTypes().FOLDER).getCache().refresh();
                }
                if (v.findViewMember((ViewMember.Type) vm.getType(), vm.getID()) == null) {
                    v.getViewMembers((ViewMember.Type) vm.getType()).getCache().refresh();
                }
                
                // Makes sure the destination folder of a pending item move is known in its own
                // project and view, which may differ from the member's.
                if (vm instanceof Item) {
                    Folder destination = ((Item) vm).getFolderForTransactionalMove();
                    if (destination != null) {
                        if (s.findProject(destination.getProject().getID()) == null) {
                            s.refreshProjects();
                        }
                        Project destProject = s.findProject(destination.getProject().getID());
                        if (destProject.findView(destination.getView().getID()) == null) {
                            destProject.refreshViews();
                        }
                        View destView = destProject.findView(destination.getView().getID());
                        if (!destination.isNew() && destView.findFolder(destination.getID()) == null) {
                            destView.getViewMembers(s.getTypes().FOLDER).getCache().refresh();
                        }
                    }
                }
                
                // A pending tree move needs its destination tree item loaded in the pool. That
                // item's pool copy is reparented here and marked embodied.
                if (vm instanceof TreeItem) {
                    TreeItem treeFolderDestination = ((TreeItem) vm).getTreeParentForTransactionalMove();
                    if (treeFolderDestination != null) {
                        Project destProject = s.findProject(treeFolderDestination.getView().getProject().getID());
                        if (destProject.findView(treeFolderDestination.getView().getID()) == null) {
                            destProject.refreshViews();
                        }
                        View destView = destProject.findView(treeFolderDestination.getView().getID());
                        if (((treeFolderDestination.m_parentFolder != null)? destView.findFolder(treeFolderDestination.m_parentFolder.getID()) : destView.getRootFolder()) == null) {
                            destView.getViewMembers(s.getTypes().FOLDER).getCache().refresh();
                        }
                        if (destView.findItem((Item.Type) treeFolderDestination.getType(), treeFolderDestination.getItemID()) == null) {
                            destView.getViewMembers((Item.Type) treeFolderDestination.getType()).getCache().refresh();
                        }
                        
                        Folder newParent = (treeFolderDestination.m_parentFolder != null)? destView.findFolder(treeFolderDestination.m_parentFolder.getID()) : destView.getRootFolder();
                        TreeItem part = (TreeItem) destView.getDisembodiedItem((TreeItem.Type) treeFolderDestination.getType(), treeFolderDestination.getItemID());
                        part.setParentFolder(newParent);
                        part.setDisembodied(false);
                    }
                }
                // a task's linked story is saved in the same job: either the copy
                // already in the collection is updated, or a pool copy is added
                if (vm instanceof Task) {
                    Story st = ((Task) vm).getLinkedStory();
                    if ( st != null ) {
                        // If the story is already in the collection, only its status is copied.
                        // Otherwise a pool copy receives the story data and is appended, which
                        // lets the second loop below process it too.
                        Story storyRole = (Story)m_originalVMs.find(st.getID());
                        if ((storyRole) != null) {
                            storyRole.setStatus(st.getStatus());
                        } else {
                            Story poolSt = (Story)vm.getView().getDisembodiedViewMemberEx((ViewMember.Type)st.getType(),st.getID());
                            st.copyInto(poolSt, 1);
                            m_originalVMs.add(poolSt);
                        }
                    }
                }
            }
            
            // unk maps each original member to its pool copy. Later members can then point to
            // copies created earlier in this job: parent folders, tree parents and trace
            // endpoints.
            Hashtable unk = new Hashtable();
            // Uses the live size, so a story appended above is also copied.
            for (int i = 0; i < m_originalVMs.size(); i++) {
                ViewMember vm = m_originalVMs.getAt(i);
                View v = s.findView(vm.getView().getID());
                Folder f = (vm.m_parentFolder != null)? v.findFolder(vm.m_parentFolder.getID()) : v.getRootFolder();
                ViewMember part = (m_validate)? v.getDisembodiedViewMember((ViewMember.Type) vm.getType(), vm.getID())
                : v.getDisembodiedViewMemberEx((ViewMember.Type) vm.getType(), vm.getID());
                if (f == null) { // the parent folder is part of this job
                    // The lookup resolves only when that folder comes before this member in
                    // m_originalVMs.
                    f = (Folder) unk.get(vm.m_parentFolder);
                }
                part.setParentFolder(f);
                // keep the pool type across copyInto
                Type type = part.m_type;
                vm.copyInto(part, 1);
                part.m_type = type;
                
                if (part instanceof Item) {
                    Folder moveTo = ((Item) part).getFolderForTransactionalMove();
                    if (moveTo != null) {
                        Folder destination;
                        // An existing destination folder is taken from the pool view. A new one
                        // gets a pool placeholder with the same ID, marked embodied.
                        if (!moveTo.isNew()) {
                            destination = s.findView(moveTo.getView().getID()).findFolder(moveTo.getID());
                        } else {
                            destination = (Folder) part.getView().getDisembodiedItemEx(s.getTypes().FOLDER, moveTo.getID());
                            destination.setDisembodied(false);
                        }
                        ((Item) part).setFolderForTransactionalMove(destination);
                    }
                }
                if (part instanceof TreeItem) {
                    TreeItem destination = ((TreeItem) part).getTreeParentForTransactionalMove();
                    if (destination != null) {
                        // The destination tree item is replaced by the pool view's item of the
                        // same type and ID.
                        TreeItem treeParent = (TreeItem) s.findView(destination.getView().getID()).findItem((TreeItem.Type) destination.getType(), destination.getID());
                        ((TreeItem) part).setTreeParentForTransactionalMove(treeParent);
                    }
                }
                // The copy is marked embodied before it is queued for the job.
                part.setDisembodied(false);
                m_disembodiedVMs.add(part, false);
                unk.put(vm, part);
                // A tree parent, or a trace's source and target, is replaced with the copy made
                // earlier in this job. The reference becomes null when the referenced member is
                // not part of the job, because unk holds no entry for it.
                if (part instanceof TreeItem) {
                    TreeItem ti = (TreeItem) vm;
                    if (ti.m_parent != null) {
                        ((TreeItem) part).m_parent = (TreeItem) unk.get(ti.m_parent);
                    }
                } else if (part instanceof Trace) {
                    Trace t = (Trace) vm;
                    if (t.m_source != null) {
                        ((Trace) part).m_source = (ViewMember) unk.get(t.m_source);
                    }
                    if (t.m_target != null) {
                        ((Trace) part).m_target = (ViewMember) unk.get(t.m_target);
                    }
                }
                // the linked story is saved as part of this job
                if (part instanceof Task) {
                    ((Task) part).m_updateLinkedStory = false;
                }
            }
            // Records each original's cached counterpart in its own view, found by VMID, and keys
            // it by member ID.
            ViewMember[] pre = (ViewMember[]) m_originalVMs.toArray(new ViewMember[m_originalVMs.size()]);
            for (int i = 0; i < pre.length; i++) {
                ViewMember fromCache = pre[i].getView().findViewMember((ViewMember.Type) pre[i].getType(), pre[i].getVMID());
                if (fromCache != null) {
                    m_cacheVMs.put(new Integer(fromCache.getID()), fromCache);
                }
            }
        }
        
        public void tearDown() {
            m_job = null;
            if (m_succeeded && m_cache != null) {
                ViewMemberCollection toDiscard = new ViewMemberCollection();
                ViewMember[] post = (ViewMember[]) m_originalVMs.toArray(new ViewMember[m_originalVMs.size()]);
                for (int i = 0; i < post.length; i++) {
                    // When the member was not cached before the job, a disembodied placeholder
                    // from the caller server's view is discarded and refreshed instead.
                    ViewMember fromCache = (ViewMember) m_cacheVMs.get(new Integer(post[i].getID()));
                    if (fromCache != null) {
                        toDiscard.add(fromCache, false);
                    } else {
                        toDiscard.add(m_cache.getServer().findView(post[i].getView().getID()).getDisembodiedViewMemberEx((ViewMember.Type) post[i].getType(), post[i].getID()), false);
                    }
                    // A moved item is also refreshed at its destination, through a proxy item in
                    // the target folder that carries the same VMID.
                    if (post[i] instanceof Item && ((Item) post[i]).getFolderForTransactionalMove() != null) {
                        Folder moveTo = ((Item) post[i]).getFolderForTransactionalMove();
                        Item moveToProxy = ((ViewMember.Type)post[i].getType()).createItemEx(moveTo);
                        moveToProxy.setVMID(post[i].getVMID());
                        toDiscard.add(moveToProxy, false);
                    }
                    if (post[i] instanceof TreeItem && ((TreeItem) post[i]).getTreeParentForTransactionalMove() != null) {
                        TreeItem moveTo = ((TreeItem) post[i]).getTreeParentForTransactionalMove();
                        // The destination tree item of a tree move is refreshed through a
                        // placeholder from the caller server's view.
                        toDiscard.add((TreeItem) m_cache.getServer().findView(moveTo.getView().getID()).getDisembodiedViewMemberEx((ViewMember.Type) moveTo.getType(), moveTo.getID()), false);
                    }
                    
                    // For a member in a reference view, the same member is also refreshed in every
                    // other reference view of the project that caches this type. The other view's
                    // parent-view chain must reach the same non-reference view.
                    if (post[i].getView().isReference()) {
                        int refID = post[i].getView().getID();
                        View[] lst = post[i].getView().getProject().getViews();
                        for (int j = 0; j < lst.length; j++) {
                            if (lst[j].getID() != refID && lst[j].isReference() && m_cache.isViewCached(lst[j], (ViewMember.Type) post[i].getType())) {
                                if (isOnSameTree(post[i].getView(), lst[j])) {
                                    toDiscard.add(lst[j].getDisembodiedViewMemberEx((ViewMember.Type) post[i].getType(), post[i].getID()), false);
                                }
                            }
                        }
                    }
                }
                // All collected objects are discarded first, then refreshed together in one call.
                toDiscard.getCache().discard();
                m_cache.refresh(toDiscard);
            }
        }
        
        /**
         * Compares the non-reference ancestors of both views by ID. The result is false when
         * either ancestor is null.
         */
        private boolean isOnSameTree(View v, View lv) {
            v = getRealParent(v);
            lv = getRealParent(lv);
            return v != null && lv != null && v.getID() == lv.getID();
        }
        /**
         * Follows getParentView until it reaches a non-reference view. Returns v itself when v is
         * not a reference.
         */
        private View getRealParent(View v) {
            while(v.isReference()) {
                v = v.getParentView();
            }
            return v;
        }
    }
    
    /**
     * The save job behind saveEx. It writes content and attachments, then applies moves, updates
     * and deletions to the pool copies. These run inside one transaction when more than one member
     * is saved. Finally it copies the new VMIDs back onto the originals.
     */
    private static final class BulkUpdateRunner extends ViewMemberCollectionRunner {
        /**
         * Descendants of tree items that are deleted or moved. They are collected during setUp and
         * refreshed in tearDown.
         */
        private ViewMemberCollection m_descendants;
        
        private BulkUpdateRunner(ViewMemberCollection vmc, ArtifactCache ac, boolean validate) {
            super(vmc, ac);
            m_validate = validate;
            m_descendants = new ViewMemberCollection();
        }
        
        public void setUp(JobRunner r) {
            // Runs the base setUp first, so the pool copies exist before descendants are gathered
            // from the originals.
            super.setUp(r);
            for (int i = 0; i < m_originalVMs.size(); i++) {
                ViewMember vm = m_originalVMs.getAt(i);
                if (vm instanceof TreeItem) {
                    if (vm.isMarkedForDelete() || ((TreeItem) vm).getTreeParentForTransactionalMove() != null) {
                        gatherDescendants((TreeItem) vm, m_descendants);
                    }
                }
            }
        }
        
        public void run() {
            // Content and attachments are saved before the transaction begins, outside its
            // rollback.
            Item.saveContent(m_disembodiedVMs);
            ViewMember.saveAttachments(m_disembodiedVMs);
            ViewMemberCollection deletes = new ViewMemberCollection();
            Vector itemDeletes = new Vector();
            Vector folderDeletes = new Vector();
            for (int i = 0; i < m_disembodiedVMs.size(); i++) {
                ViewMember disembodied = m_disembodiedVMs.getAt(i);
                if (disembodied.isMarkedForDelete()) {
                    // Deletions go into two lists, so that all non-folder members are removed
                    // before any folder.
                    if (disembodied instanceof Folder) {
                        // a folder already queued with the same ID gets this one inserted before it
                        int index = contains(folderDeletes, (Folder) disembodied);
                        // With queued folder IDs [4, 8], a second folder with ID 8 is inserted at
                        // index 1, giving [4, 8, 8].
                        if (index == -1) {
                            folderDeletes.add(disembodied);
                        } else {
                            folderDeletes.insertElementAt(disembodied, index);
                        }
                    } else if (disembodied instanceof TreeItem) {
                        // populates the folder's tree items
                        disembodied.getParentFolder().getItems((TreeItem.Type) disembodied.getType());
                        // A tree item is not queued when its topmost ancestor is itself marked for
                        // deletion in this job.
                        if (!isAncestorToBeDeleted(((TreeItem) disembodied).getParent(), m_disembodiedVMs)) {
                            itemDeletes.add(disembodied);
                        }
                    } else {
                        itemDeletes.add(disembodied);
                    }
                }
            }
            for (int i = 0; i < itemDeletes.size(); i++) {
                deletes.add(itemDeletes.get(i), false);
            }
            for (int i = 0; i < folderDeletes.size(); i++) {
                deletes.add(folderDeletes.get(i), false);
            }
            
            Server s = m_job.getServer();
            Hashtable unk = new Hashtable();
            // A single member is saved without beginTransaction, so it has no rollback.
            boolean transactional = m_disembodiedVMs.size() > 1;
            try {
                if (transactional) {
                    s.beginTransaction();
                }
                for (int i = 0; i < m_disembodiedVMs.size(); i++) {
                    ViewMember vm = m_disembodiedVMs.getAt(i);
                    // Each copy is registered by ID before it is processed. A move target created
                    // earlier in the same job is then replaced by its pool copy.
                    unk.put(new Integer(vm.getID()), vm);
                    if (!vm.isMarkedForDelete()) {
                        if (vm instanceof Item && ((Item) vm).getFolderForTransactionalMove() != null) {
                            Folder moveTo = ((Item) vm).getFolderForTransactionalMove();
                            if (unk.containsKey(new Integer(moveTo.getID()))) {
                                moveTo = (Folder) unk.get(new Integer(moveTo.getID()));
                            }
                            ((Item) vm).moveTo(moveTo);
                        } else if (vm instanceof TreeItem && ((TreeItem) vm).getTreeParentForTransactionalMove() != null) {
                            TreeItem treeParent = ((TreeItem) vm).getTreeParentForTransactionalMove();
                            ((TreeItem) vm).moveTo(treeParent);
                        } else {
                            // A plain update first clears the dirty flag of every content property
                            // whose new content equals the old content, then calls update.
                            Property[] props = vm.getDirtyProperties();
                            for (int c = 0; c < props.length; c++) {
                                if (props[c] instanceof ContentProperty) {
                                    // unchanged content is not marked dirty
                                    int idx = props[c].getCacheIndex();
                                    Content oldContent = (Content) vm.getCacheData().get(idx);
                                    Content newContent = (Content) vm.getNewData().get(idx);
                                    if (oldContent != null && newContent != null && newContent.equals(oldContent)) {
                                        vm.setDirty(idx, false);
                                    }
                                }
                            }
                            vm.update();
                        }
                    }
                }
                for (int i = 0; i < deletes.size(); i++) {
                    ViewMember vm = deletes.getAt(i);
                    // Members for which isDeleted reports a missing ancestor folder are skipped.
                    if (!isDeleted(vm)) {
                        vm.remove();
                    }
                }
                if (transactional) {
                    s.commitTransaction();
                }
            }
            catch(Throwable ex) {
                // Any failure rolls back the transaction, if one was begun, and is rethrown.
                // SDKRuntimeExceptions pass through unchanged; other throwables are wrapped with
                // their message and cause.
                if (transactional) {
                    s.rollbackTransaction();
                }
                if (ex instanceof SDKRuntimeException) {
                    throw (SDKRuntimeException) ex;
                } else {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE(null,ex.getMessage(),ex);
                }
            }
            // Relies on m_originalVMs and m_disembodiedVMs being index-aligned. setUp adds exactly
            // one copy per original, in order.
            for (int i = 0; i < m_disembodiedVMs.size(); i++) {
                m_originalVMs.getAt(i).setVMID(m_disembodiedVMs.getAt(i).getVMID());
            }
            m_succeeded = true;
        }
        
        public void tearDown() {
            // The base tearDown runs first, so descendants are refreshed after the saved members
            // themselves.
            super.tearDown();
            if (m_succeeded) {
                if (m_descendants.size() > 0) {
                    m_cache.refresh(m_descendants);
                }
                // Each original is rebound to the view with the same ID on its own project's
                // server.
                for (int i = 0; i < m_disembodiedVMs.size(); i++) {
                    ViewMember originalVM = m_originalVMs.getAt(i);
                    ViewMember disembodiedVM = m_disembodiedVMs.getAt(i);
                    originalVM.setView(originalVM.getProject().getServer().findView(disembodiedVM.getView().getID()));
                }
            }
        }
        
        /**
         * Climbs n's parent chain to the topmost tree item and reports whether that one is in
         * toDelete. Intermediate ancestors are not checked, and a null n gives false.
         */
        private boolean isAncestorToBeDeleted(TreeItem n, ViewMemberCollection toDelete) {
            if (n == null) {
                return false;
            }
            if (n.getParent() != null) {
                return isAncestorToBeDeleted(n.getParent(), toDelete);
            }
            return (toDelete.find(n.getID()) != null);
        }
    }
    
    /**
     * Updates a collection of artifacts.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param vmc A <code>ViewMemberCollection</code> instance.
     * @return The updated collection of artifacts.
     */
    public static ViewMemberCollection save(User u, ArtifactCacheManager ac, ViewMemberCollection vmc) {
        return saveEx(u, ac, vmc, true);
    }
    
    /**
     * Validates the collection and reorders it: plain members come first, then tree items with
     * parents before children, then traces. It saves everything in one BulkUpdateRunner job and
     * returns the caller-cache versions in the caller's original order.
     */
    static ViewMemberCollection saveEx(User u, ArtifactCacheManager ac, ViewMemberCollection vmc, boolean validate) {
        if (u == null || ac == null || vmc == null) {
            Assert.argIsTrue(false, "u == null || vmc == null");
        }
        // An empty collection is returned as it is, without any server call.
        if (vmc.size() == 0) {
            return vmc;
        }
        // A member whose view caches the same ID with a different snapshot time stops the whole
        // save before anything is sent.
        for (int i = 0; i < vmc.size(); i++) {
            ViewMember vm = vmc.getAt(i);
            ViewMember compareTo = vm.getView().findViewMember((ViewMember.Type) vm.getType(), vm.getID());
            if (compareTo != null && !vm.getSnapshotTime().equals(compareTo.getSnapshotTime())) {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ERROR_VIEWMEMBER_OUT_OF_DATE_FMT",Res.formatKey("ERROR_VIEWMEMBER_OUT_OF_DATE_FMT", new Object[] {compareTo.getDisplayName(false)}));
            }
        }
        // indexes keeps the IDs of tree items and traces. reverse maps each position in vmc to
        // that member's position in allVMs.
        int[] indexes = new int[vmc.size()];
        int[] reverse = new int[vmc.size()];
        ViewMemberCollection allVMs = new ViewMemberCollection();
        ArtifactCache cache = ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID()));
        TraceCollection traces = new TraceCollection();
        Vector treeItems = new Vector();
        for (int i = 0; i < vmc.size(); i++) {
            ViewMember vm = vmc.getAt(i);
            
            // Rejected only when the member is an existing, embodied, not-deleted Item and
            // TreeItem with neither a folder move nor a tree move pending.
            if (!vm.isNew() && !vm.isDisembodied() && !vm.isMarkedForDelete() && vm instanceof Item && ((Item) vm).getFolderForTransactionalMove() == null && vm instanceof TreeItem && ((TreeItem) vm).getTreeParentForTransactionalMove() == null) {
                Assert.argIsTrue(false, "vm.isNew() || !vm.isDisembodied()");
            }
            
            if (vm instanceof Trace) {
                traces.add(vm);
                indexes[i] = vm.getID();
            } else if (vm instanceof TreeItem) {
                TreeItem ti = (TreeItem) vm;
                indexes[i] = vm.getID();
                if (ti.m_parent != null) {
                    // insert before the first queued child of this tree item
                    boolean inserted = false;
                    // Example: with C, whose parent is B, already queued, adding B inserts it
                    // before C. Adding A, which has no parent, then puts it first, giving A, B, C.
                    for (int c = 0; c < treeItems.size(); c++) {
                        TreeItem compareTo = (TreeItem) treeItems.get(c);
                        if (compareTo.m_parent != null && compareTo.m_parent.equals(ti)) {
                            treeItems.add(c, ti);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        treeItems.add(ti);
                    }
                } else {
                    // Tree items without a parent always go to the front of the list.
                    treeItems.add(0, ti);
                }
            } else {
                allVMs.add(vm, false);
                // A plain member's final position is known right away, because plain members come
                // first in allVMs.
                reverse[i] = allVMs.size() - 1;
            }
        }
        // Example: vmc = [trace T with ID 7, plain P, tree item A with ID 3] gives allVMs = [P, A,
        // T] and reverse = [2, 0, 1].
        for (int i = 0; i < treeItems.size(); i++) {
            TreeItem ti = (TreeItem) treeItems.get(i);
            allVMs.add(ti, false);
            for (int c = 0; c < indexes.length; c++) {
                if (ti.getID() == indexes[c]) {
                    reverse[c] = allVMs.size() - 1;
                }
            }
        }
        for (int i = 0; i < traces.size(); i++) {
            Trace t = (Trace) traces.get(i);
            allVMs.add(t, false);
            for (int c = 0; c < indexes.length; c++) {
                if (t.getID() == indexes[c]) {
                    reverse[c] = allVMs.size() - 1;
                }
            }
        }
        
        // make zero-copy
        ViewMemberCollection allVMsZeroCopy = allVMs;
        // make results place holder
        ViewMemberCollection saved = new ViewMemberCollection();
        // save all
        BulkUpdateRunner runner = new BulkUpdateRunner(allVMsZeroCopy, cache, validate);
        // The job is keyed to the server of this user's cache. run takes the repository from that
        // server and the tenant key from u.
        Server server = ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer();
        run(u, server, runner);
        // cache all
        if (cache != null) {
            for (int i = 0; i < reverse.length; i++) {
                // runner.m_originalVMs is allVMs, whose VMIDs BulkUpdateRunner.run updated.
                // reverse therefore returns results in vmc's order.
                ViewMember disembodied = runner.m_originalVMs.getAt(reverse[i]);
                saved.add(cache.findViewMember(u, disembodied.getView().getID(), disembodied.getType().getName(), disembodied.getVMID(), true), false);
            }
        }
        
        saved.setReadOnly(true);
        
        Vector linkedTasks = new Vector();
        
        // make post commit
        for (int i = 0; i < saved.size(); i++) {
            // Traces are registered with the cache, and tasks drop their cached members. The tasks
            // then get dependencies and work records in two bulk calls when the server supports
            // those features.
            ViewMember disembodied = saved.getAt(i);
            if (disembodied instanceof Trace) {
                cache.registerTrace(disembodied, false);
            } else if (disembodied instanceof Task) {
                ((Task) disembodied).discardCachedMembers();
                linkedTasks.add(disembodied);
            }
        }
        
        if (linkedTasks.size() > 0 && server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures()) {
            Task.populateTaskDependencies((Task[]) linkedTasks.toArray(new Task[0]));
            Task.populateWorkRecords((Task[]) linkedTasks.toArray(new Task[0]));
        }
        return saved;
    }
    
    private static final class RevisionCommentRunner extends ViewMemberRunner {
        private String m_comment;
        private boolean m_isFromHistory;
        
        private RevisionCommentRunner(ViewMember vm, ArtifactCache ac, String comment) {
            super(vm, ac);
            m_comment = comment;
            m_isFromHistory = vm.m_bIsFromHistory;
        }
        
        public void setUp(JobRunner r) {
            super.setUp(r);
            // For a historical revision, the caller's revision data is copied over the pool copy
            // that the base setUp built.
            if (m_isFromHistory) {
                m_originalVM.copyInto(m_disembodiedVM, 1);
            }
        }
        
        public void run() {
            m_disembodiedVM.updateRevisionComment(m_comment);
            m_succeeded = true;
        }
    }
    
    /**
     * Updates the revision comments of an individual artifact revision.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param vm A <code>ViewMember</code> instance.
     * @param comment The updated revision comment.
     */
    public static ViewMember save(User u, ArtifactCacheManager ac, ViewMember vm, String comment) {
        // Only disembodied members or historical revisions are accepted.
        if (u == null || ac == null || vm == null || comment == null || !(vm.isDisembodied() || vm.isFromHistory())) {
            Assert.argIsTrue(false, "u == null || acm == null || vm == null || comment == null || (!vm.isDisembodied() && !vm.isFromHistory())");
        }
        ArtifactCache cache = ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID()));
        // The same snapshot check as in saveEx, applied to the single member before any server
        // call.
        ViewMember compareTo = vm.getView().findViewMember((ViewMember.Type) vm.getType(), vm.getID());
        if (compareTo != null && !vm.getSnapshotTime().equals(compareTo.getSnapshotTime())) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ERROR_VIEWMEMBER_OUT_OF_DATE_FMT",
                                                                     Res.formatKey("ERROR_VIEWMEMBER_OUT_OF_DATE_FMT",
                                                                                   new Object[] {compareTo.getDisplayName(false)}));
        }
        
        RevisionCommentRunner runner = new RevisionCommentRunner(vm, cache, comment);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        // A historical revision is returned as given. Otherwise the refreshed member is read from
        // the cache, or null when there is no cache.
        if (vm.isFromHistory()) {
            return vm;
        }
        return (cache != null)? cache.findViewMember(u, vm.getView().getID(), vm.getType().getName(), vm.getVMID(), true) : null;
    }
    
    /**
     * Not a pooled job. run is called directly on the caller's thread and works in the caller's
     * own view, creating the item under a disembodied copy of the parent folder.
     */
    private static final class CreateItemRunner {
        private ViewMember m_originalVM;
        private boolean m_validate;
        Item.Type m_type;
        TreeItem m_parent;
        
        private CreateItemRunner(Folder parent, Item.Type type, boolean validate) {
            m_originalVM = parent;
            m_type = type;
            m_validate = validate;
        }
        
        /**
         * The given tree item becomes the parent of the new item, which is created in that item's
         * folder. Validation stays off on this path.
         */
        private CreateItemRunner(TreeItem child) {
            m_originalVM = child.getParentFolder();
            m_type = (Item.Type) child.getType();
            m_parent = child;
        }
        
        public void run() {
            // The folder is replaced by a disembodied copy carrying the caller's data before the
            // item is created under it.
            Folder poolFolder = (Folder) m_originalVM.getView().getDisembodiedViewMember((Folder.Type) m_originalVM.getType(), m_originalVM.getID());
            m_originalVM.copyInto(poolFolder, 1);
            poolFolder.setDisembodied(true);
            m_originalVM = poolFolder;
            // Uses createItem when validating, and createItemEx otherwise.
            m_originalVM = (m_validate)? m_type.createItem((Folder) m_originalVM) : m_type.createItemEx((Folder) m_originalVM);
            if (m_type instanceof TreeItem.Type) {
                ((TreeItem) m_originalVM).setParent(m_parent);
            }
        }
    }
    
    /**
     * Creates a <code>Item</code> instance.
     * @param u A <code>User</code> instance.
     * @param folder The parent folder of the new item.
     * @param typ An <code>Item.Type</code> instance.
     * @return The new item.
     */
    public static Item create(User u, Folder folder, Item.Type typ) {
        if (u == null || folder == null || typ == null) {
            Assert.argIsTrue(false, "u == null || fldr == null || typ == null");
        }
        CreateItemRunner runner = new CreateItemRunner(folder, typ, true);
        runner.run();
        return (Item) runner.m_originalVM;
    }
    
    static Item createEx(User u, Folder folder, Item.Type typ) {
        if (u == null || folder == null || typ == null) {
            Assert.argIsTrue(false, "u == null || fldr == null || typ == null");
        }
        CreateItemRunner runner = new CreateItemRunner(folder, typ, false);
        runner.run();
        return (Item) runner.m_originalVM;
    }
    
    public static TreeItem create(User u, TreeItem parent) {
        if (u == null || parent == null) {
            Assert.argIsTrue(false, "u == null || prnt == null");
        }
        CreateItemRunner runner = new CreateItemRunner(parent);
        runner.run();
        // The new item is swapped into parent's type via swapInPlace and returned.
        return ((TreeItem.Type)parent.getType()).swapInPlace(parent, (TreeItem) runner.m_originalVM);
    }
    
    
    /**
     * Reads a content's bytes over the pool connection using a copy. The copy's state is then
     * copied back into the caller's content, which keeps its own server.
     */
    private static final class LoadContentRunner implements Runnable {
        private Content m_originalContent;
        private Content m_disembodiedContent;
        private byte[] b_content;
        private JobRunner m_job;
        
        private LoadContentRunner(Content content) {
            m_originalContent = content;
            m_disembodiedContent = new Content();
            m_disembodiedContent.copyFrom(m_originalContent);
        }

        public void setUp(JobRunner r) {
            m_job = r;
            // Reset so a job that never reaches run returns null bytes.
            b_content = null;
        }

        public void run() {
            // The copy is bound to the pool connection only for the duration of the read.
            m_disembodiedContent.setServer(m_job.m_server);
            b_content = m_disembodiedContent.toBytes();
        }

        public void tearDown() {
            m_job = null;
            // The copy is unbound before copyFrom, so the caller's content never points to the
            // pool connection. The caller's own server is put back afterwards.
            m_disembodiedContent.setServer(null);
            Server s = m_originalContent.getServer();
            m_originalContent.copyFrom(m_disembodiedContent);
            m_originalContent.setServer(s);
        }
    }
    
    /**
     * Returns the content of a file revision.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param content A <code>Content</code> instance.
     */
    public static byte[] queryContent(User u, ArtifactCacheManager ac, Content content) {
        if (u == null || content == null) {
            Assert.argIsTrue(false, "u == null || cntnt == null");
        }
        LoadContentRunner runner = new LoadContentRunner(content);
        // The byte array read in run is returned unchanged.
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        return runner.b_content;
    }
    
    /**
     * Queries the history of all members over the pool. It is built with a null cache and never
     * sets m_succeeded, so the base tearDown refreshes nothing. This tearDown copies each revision
     * into the caller's view instead.
     */
    private static final class QueryHistoryRunner extends ViewMemberCollectionRunner {
        private ViewMemberCollection.HistoryContainer m_historyContainer;
        
        private QueryHistoryRunner(ViewMemberCollection vmc) {
            super(vmc, null);
        }

        public void run() {
            m_historyContainer = m_disembodiedVMs.getHistory();
        }

        public void tearDown() {
            super.tearDown();
            // copy the history revisions into the caller's view
            ViewMemberCollection.HistoryContainer historyContainer = null;
            if (m_historyContainer != null) {
                // All revisions are recreated using the first member's view and type.
                View v = m_originalVMs.getAt(0).getView();
                Type t = m_originalVMs.getAt(0).getType();
                historyContainer = new ViewMemberCollection.HistoryContainer();
                Object[] disembodiedVMs = m_disembodiedVMs.toArray();
                for (int i = 0; i < disembodiedVMs.length; i++) {
                    Object[] vmHst = m_historyContainer.getHistory((ViewMember) disembodiedVMs[i]).toArray();
                    ViewMemberCollection vmcHst = new ViewMemberCollection();
                    for (int c = 0; c < vmHst.length; c++) {
                        ViewMember vm = (ViewMember) vmHst[c];
                        ViewMember part = v.getDisembodiedViewMember((ViewMember.Type) t, vm.getVMID());
                        vm.copyInto(part, 1);
                        if (part instanceof Item) {
                            // Items go through swapInPlace with no parent, and every copy is
                            // flagged as coming from history.
                            part = ((ViewMember.Type)part.getType()).swapInPlace(null, new Item[] {(Item) part})[0];
                        }
                        part.setFromHistory(true);
                        vmcHst.add(part, false);
                    }
                    vmcHst.setReadOnly(true);
                    historyContainer.setHistory((ViewMember) disembodiedVMs[i], vmcHst);
                }
            }
            // Stays null when the pool query returned no history.
            m_historyContainer = historyContainer;
        }
    }
    
    /**
     * Runs a command directly on the caller's own server, not through the pool. The command user
     * is switched to m_user for the duration and restored in finally, even on failure. The query
     * methods use it when isTip() is false.
     */
    private static abstract class RolledBackRunner {
        User m_user;
        ViewMemberCollection m_vmc;
        Server m_server;
        
        private RolledBackRunner(User usr, ViewMemberCollection vmc, Server s) {
            m_user = usr;
            m_vmc = vmc;
            m_server = s;
        }
        
        protected abstract void executeCommand();
        
        void run() {
            Server s = m_server;
            User originalUser = s.getLoggedInUser();
            try {
                s.setCommandUser(m_user);
                executeCommand();
            } finally {
                s.setCommandUser(originalUser);
            }
        }
    }
    
    private static final class RolledBackHistoryRunner extends RolledBackRunner {
        ViewMemberCollection.HistoryContainer m_historyContainer;
        
        RolledBackHistoryRunner(User usr, ViewMemberCollection vmc) {
            // The server comes from the first member's project, so vmc must not be empty.
            super(usr, vmc, vmc.getAt(0).getProject().getServer());
        }

        protected void executeCommand() {
            m_historyContainer = m_vmc.getHistory();
        }
    }
    
    /**
     * Returns the history of one or more artifacts.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param vmc A <code>ViewMemberCollection</code> instance.
     */
    public static ViewMemberCollection.HistoryContainer queryHistory(User u, ArtifactCacheManager ac, ViewMemberCollection vmc) {
        if (u == null || vmc == null || vmc.isEmpty()) {
            Assert.argIsTrue(false, "u == null || vmc == null");
        }
        
        // Only the first member's view decides between the direct path and the pooled path.
        if (!vmc.getAt(0).getView().getConfiguration().isTip()) {
            RolledBackHistoryRunner runner = new RolledBackHistoryRunner(u, vmc);
            runner.run();
            return runner.m_historyContainer;
        }
        
        QueryHistoryRunner runner = new QueryHistoryRunner(vmc);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        return runner.m_historyContainer;
    }
    
    /**
     * Fetches all shares of one member from its pool copy. tearDown gives each share the SHARE
     * type of the caller's server.
     */
    private static final class ShareTreeRunner extends ViewMemberRunner {
        private Share[] m_shares;
        
        private ShareTreeRunner(ViewMember vm) {
            super(vm, null);
        }
        
        public void run() {
            m_shares = m_disembodiedVM.getAllShares();
        }

        public void tearDown() {
            super.tearDown();
            if (m_shares != null) {
                for (int i = 0; i < m_shares.length; i++) {
                    m_shares[i].m_type = m_originalVM.getServer().getTypes().SHARE;
                }
            }
        }
    }
    
    private static final class RolledBackShareTreeRunner extends RolledBackRunner {
        Share[] m_shares;
        
        RolledBackShareTreeRunner(User usr, ViewMember vm) {
            // Runs on the member's own project server with a one-element collection.
            super(usr, new ViewMemberCollection(vm), vm.getProject().getServer());
        }

        protected void executeCommand() {
            m_shares = m_vmc.getAt(0).getAllShares();
        }
    }
    
    /**
     * Returns the collection of shares for one or more artifacts.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param vm A <code>ViewMember</code> instance.
     */
    public static Share[] queryShareTree(User u, ArtifactCacheManager ac, ViewMember vm) {
        if (u == null || vm == null) {
            Assert.argIsTrue(false, "u == null || vm == null");
        }

        if (!vm.getView().getConfiguration().isTip()) {
            RolledBackShareTreeRunner runner = new RolledBackShareTreeRunner(u, vm);
            runner.run();
            return runner.m_shares;
        }

        ShareTreeRunner runner = new ShareTreeRunner(vm);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        return runner.m_shares;
    }
    
    /**
     * Rebuilds the caller's checkout on the pool connection. A pool checkout manager with the same
     * options receives, for each file, an embodied pool copy in its pool parent folder together
     * with that file's options, and run commits it.
     */
    private static final class CheckoutRunner implements Runnable {
        private CheckoutManager m_originalManager;
        private CheckoutManager m_disembodiedManager;
        private JobRunner m_job;
        
        private CheckoutRunner(CheckoutManager m) {
            m_originalManager = m;
        }
        
        public void setUp(JobRunner r) {
            m_job = r;
            Server s = m_job.getServer();
            if (s.findProject(m_originalManager.getView().getProject().getID()) == null) {
                s.refreshProjects();
            }
            Project p = s.findProject(m_originalManager.getView().getProject().getID());
            if (p.findView(m_originalManager.getView().getID()) == null) {
                p.refreshViews();
            }
            View poolView = p.findView(m_originalManager.getView().getID());
            // cache the folders and files
            poolView.findFolder(-1);
            poolView.findItem(s.getTypes().FILE, -1);
            m_disembodiedManager = poolView.createCheckoutManager(m_originalManager.getOptions());
            File[] files = m_originalManager.getFilesForCheckout();
            for (int i = 0; i < files.length; i++) {
                Folder parent = (files[i].m_parentFolder != null)? poolView.findFolder(files[i].m_parentFolder.getID()) : poolView.getRootFolder();
                File disembodiedFile = (File) poolView.getDisembodiedItem((File.Type) files[i].getType(), files[i].getID());
                disembodiedFile.setParentFolder(parent);
                disembodiedFile.setDisembodied(false);
                CheckoutOptions options = m_originalManager.getOptionsFor(files[i]);
                // Force checkout is set on the options object returned by getOptionsFor before it
                // is passed on.
                options.setForceCheckout(true);
                m_disembodiedManager.checkout(disembodiedFile, options);
            }
        }

        public void run() {
            m_disembodiedManager.commit();
        }

        public void tearDown() {
            m_job = null;
            m_disembodiedManager = null;
        }
    }
    
    /**
     * Commits the caller's own manager on the caller's server, with no pool copy.
     */
    private static final class RolledBackCheckoutRunner extends RolledBackRunner {
        private CheckoutManager m_manager;
        
        RolledBackCheckoutRunner(User usr, CheckoutManager manager) {
            super(usr, null, manager.getView().getProject().getServer());
            m_manager = manager;
        }

        protected void executeCommand() {
            m_manager.commit();
        }
    }
    
    /**
     * Checks out one or more file revision artifacts.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param m A <code>CheckoutManager</code> instance.
     */
    public static void checkout(User u, ArtifactCacheManager ac, CheckoutManager m) {
        if (u == null || m == null) {
            Assert.argIsTrue(false, "u == null || m == null");
        }

        // Rolled-back views commit directly on the caller's server; tip views use the pool.
        if (!m.getView().getConfiguration().isTip()) {
            RolledBackCheckoutRunner runner = new RolledBackCheckoutRunner(u, m);
            runner.run();
            return;
        }

        CheckoutRunner runner = new CheckoutRunner(m);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
    }
    
    /**
     * Rebuilds the caller's check-in on the pool connection the same way CheckoutRunner does, with
     * force check-in set. After a successful commit, tearDown refreshes the caller's cache for
     * every checked-in file.
     */
    private static final class CheckinRunner implements Runnable {
        private boolean          m_succeeded = false;
        
        private CheckinManager   m_originalManager;
        private CheckinManager   m_disembodiedManager;
        
        private JobRunner        m_job;
        private File[]           m_checkedInFiles = new File[0];
        
        private ArtifactCache    m_cache;
        
        private CheckinRunner(CheckinManager m, ArtifactCache ac) {
            m_originalManager = m;
            m_cache = ac;
        }
        
        public void setUp(JobRunner r) {
            m_job = r;
            Server s = m_job.getServer();
            if (s.findProject(m_originalManager.getView().getProject().getID()) == null) {
                s.refreshProjects();
            }
            Project p = s.findProject(m_originalManager.getView().getProject().getID());
            if (p.findView(m_originalManager.getView().getID()) == null) {
                p.refreshViews();
            }
            View poolView = p.findView(m_originalManager.getView().getID());
            // cache the folders and files
            poolView.findFolder(-1);
            poolView.findItem(s.getTypes().FILE, -1);
            m_disembodiedManager = poolView.createCheckinManager(m_originalManager.getOptions());
            File[] files = m_originalManager.getFilesForCheckin();
            for (int i = 0; i < files.length; i++) {
                Folder parent = (files[i].m_parentFolder != null)? poolView.findFolder(files[i].m_parentFolder.getID()) : poolView.getRootFolder();
                File disembodiedFile = (File) poolView.getDisembodiedItem((Item.Type) files[i].getType(), files[i].getID());
                disembodiedFile.setParentFolder(parent);
                disembodiedFile.setDisembodied(false);
                CheckinOptions options = m_originalManager.getOptionsFor(files[i]);
                options.setForceCheckin(true);
                m_disembodiedManager.checkin(disembodiedFile, options);
            }
        }

        public void run() {
            m_disembodiedManager.commit();
            m_succeeded = true;
            // Read only after commit returns, so the array stays empty unless the commit
            // succeeded.
            m_checkedInFiles = m_disembodiedManager.m_checkedInFiles;
        }

        public void tearDown() {
            m_job = null;
            m_disembodiedManager = null;
            // For each checked-in file, the caller's item is discarded and refreshed, or a
            // placeholder when the caller's view lacks it. The pool files' caches are discarded
            // too.
            if (m_succeeded && m_cache != null) {
                ViewMemberCollection cached = new ViewMemberCollection();
                for (int i = 0; i < m_checkedInFiles.length; i++) {
                    Item originalItem = m_originalManager.getView().findItem((Item.Type) m_checkedInFiles[i].getType(), m_checkedInFiles[i].getItemID());
                    if (originalItem != null) {
                        cached.add(originalItem, false);
                    } else {
                        cached.add((File) (m_originalManager.getView().getDisembodiedItemEx((File.Type) m_checkedInFiles[i].getType(), m_checkedInFiles[i].getID())), false);
                    }
                    m_checkedInFiles[i].getCache().discard();
                }
                cached.getCache().discard();
                m_cache.refresh(cached);
            }
        }
    }
    
    /**
     * Checks in one or more file revision artifacts.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param m A <code>CheckinManager</code> instance.
     */
    public static File[] checkin(User u, ArtifactCacheManager ac, CheckinManager m) {
        if (u == null || ac == null || m == null) {
            Assert.argIsTrue(false, "u == null || m == null");
        }
        ArtifactCache cache = ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID()));
        CheckinRunner runner = new CheckinRunner(m, cache);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        // Maps each checked-in file to its caller-cache version by VMID. cache must be non-null
        // here.
        File[] files = new File[runner.m_checkedInFiles.length];
        for (int i = 0; i < files.length; i++) {
            ViewMember disembodied = runner.m_checkedInFiles[i];
            files[i] = (File) cache.findViewMember(u, disembodied.getView().getID(), disembodied.getType().getName(), disembodied.getVMID(), true);
        }
        return files;
    }
    
    /**
     * Lists the links of one member as LinkValues describing the far end of each link.
     */
    private static final class LinkExRunner extends ViewMemberRunner {
        private LinkValue[] m_links = new LinkValue[0];
        
        private LinkExRunner(ViewMember vm) {
            super(vm, null);
        }
        
        public void run() {
            Link[] linkArr = m_disembodiedVM.findLinks();
            m_links = new LinkValue[linkArr.length];
            for (int i = 0; i < linkArr.length; i++) {
                LinkValue link = null;
                // The far end is the child when this member is the parent by VMID, and the parent
                // otherwise.
                if (linkArr[i].m_parent.getVMID() == m_disembodiedVM.getVMID()) {
                    link = LinkValue.forLinkEndpoint(linkArr[i].m_child);
                } else {
                    link = LinkValue.forLinkEndpoint(linkArr[i].m_parent);
                }
                m_links[i] = link;
            }
        }
    }
    
    private static final class RolledBackLinkExRunner extends RolledBackRunner {
        private LinkValue[] m_links;
        
        RolledBackLinkExRunner(User usr, ViewMember vm) {
            super(usr, new ViewMemberCollection(vm), vm.getProject().getServer());
        }
        
        protected void executeCommand() {
            // Same far-end rule as LinkExRunner, applied to the caller's own member.
            ViewMember vm = m_vmc.getAt(0);
            Link[] linkArr = vm.findLinks();
            m_links = new LinkValue[linkArr.length];
            for (int i = 0; i < linkArr.length; i++) {
                LinkValue link = null;
                if (linkArr[i].m_parent.getVMID() == vm.getVMID()) {
                    link = LinkValue.forLinkEndpoint(linkArr[i].m_child);
                } else {
                    link = LinkValue.forLinkEndpoint(linkArr[i].m_parent);
                }
                m_links[i] = link;
            }
        }
    }
    
    /**
     * Returns the EXTENDED link properties of the specified artifact.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param i The artifact to query.
     * @return The collection of links.
     */
    public static LinkValue[] queryLinksEx(User u, ArtifactCacheManager ac, Item i) {
        if (u == null || i == null) {
            Assert.argIsTrue(false, "u == null || vm == null");
        }
        if (!i.getView().getConfiguration().isTip()) {
            RolledBackLinkExRunner runner = new RolledBackLinkExRunner(u, i);
            runner.run();
            return runner.m_links;
        }
        LinkExRunner runner = new LinkExRunner(i);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        return runner.m_links;
    }
    
    /**
     * Fetches the traces of one item from its pool copy. tearDown converts them into adapters
     * bound to the caller's server and view.
     */
    private static final class LinkRunner extends ViewMemberRunner {
        private Trace[] m_links;
        private Trace[] m_traces = new Trace[0];
        
        private LinkRunner(ViewMember vm) {
            super(vm, null);
        }
        
        public void run() {
            m_links = (Trace[]) ((Item) m_disembodiedVM).getTraces(true).toArray(new Trace[0]);
        }

        /**
         * Wraps each trace in a LinkToTraceAdapter, reusing existing adapters and copying the
         * others. Type and view are then rebound to the caller's server and view.
         */
        public void tearDown() {
            super.tearDown();
            if (m_links != null) {
                m_traces = new Trace[m_links.length];
                for (int i = 0; i < m_links.length; i++) {
                    LinkToTraceAdapter ltta = null;
                    if (m_links[i] instanceof LinkToTraceAdapter) {
                        ltta = (LinkToTraceAdapter) m_links[i];
                    } else {
                        ltta = new LinkToTraceAdapter((Trace) m_links[i].copy());
                    }
                    Server s = m_originalVM.m_view.getProject().getType().getServer();
                    ltta.m_type = s.getTypes().TRACE;
                    ltta.m_view = m_originalVM.m_view;
                    // resolve the link endpoint types on the caller's server
                    if (ltta.m_link != null) {
                        ltta.m_link.m_child.m_type = (ViewMember.Type) s.getTypes().find(ltta.m_link.m_child.m_type.getID());
                        ltta.m_link.m_parent.m_type = (ViewMember.Type) s.getTypes().find(ltta.m_link.m_parent.m_type.getID());
                        ltta.m_link.m_parentViewMember.m_type = (ViewMember.Type) s.getTypes().find(ltta.m_link.m_parentViewMember.m_type.getID());
                        // The link's parent member is also moved into the caller's view.
                        ltta.m_link.m_parentViewMember.m_view = m_originalVM.m_view;
                    }
                    m_traces[i] = ltta;
                }
            }
        }
    }
    
    /**
     * Wraps traces the same way as LinkRunner but does no retyping.
     */
    private static final class RolledBackLinksRunner extends RolledBackRunner {
        private Trace[] m_traces;
        
        RolledBackLinksRunner(User usr, ViewMember vm) {
            super(usr, new ViewMemberCollection(vm), vm.getProject().getServer());
        }
        
        protected void executeCommand() {
            Trace[] links = (Trace[]) ((Item) m_vmc.getAt(0)).getTraces(true).toArray(new Trace[0]);
            if (links != null) {
                m_traces = new Trace[links.length];
                for (int i = 0; i < links.length; i++) {
                    LinkToTraceAdapter ltta = null;
                    if (links[i] instanceof LinkToTraceAdapter) {
                        ltta = (LinkToTraceAdapter) links[i];
                    } else {
                        ltta = new LinkToTraceAdapter((Trace) links[i].copy());
                    }
                    m_traces[i] = ltta;
                }
            }
        }
    }
    
    /**
     * Returns the link properties of the specified artifact.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param i The artifact to query.
     * @return The collection of links.
     */
    public static Trace[] queryLinks(User u, ArtifactCacheManager ac, Item i) {
        if (u == null || i == null) {
            Assert.argIsTrue(false, "u == null || vm == null");
        }
        if (!i.getView().getConfiguration().isTip()) {
            RolledBackLinksRunner runner = new RolledBackLinksRunner(u, i);
            runner.run();
            return runner.m_traces;
        }
        LinkRunner runner = new LinkRunner(i);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        return runner.m_traces;
    }
    
    /**
     * Fetches all labels of one member from its pool copy. tearDown gives each label the LABEL
     * type of the caller's server.
     */
    private static final class LabelRunner extends ViewMemberRunner {
        private Label[] m_labels;
        
        private LabelRunner(ViewMember vm) {
            super(vm, null);
        }
        
        public void run() {
            m_labels = m_disembodiedVM.getAllLabels();
        }
        
        public void tearDown() {
            super.tearDown();
            if (m_labels != null) {
                for (int i = 0; i < m_labels.length; i++) {
                    m_labels[i].m_type = m_originalVM.getServer().getTypes().LABEL;
                }
            }
        }
    }
    
    private static final class RolledBackLabelRunner extends RolledBackRunner {
        Label[] m_labels;
        
        RolledBackLabelRunner(User usr, ViewMember vm) {
            super(usr, new ViewMemberCollection(vm), vm.getProject().getServer());
        }

        protected void executeCommand() {
            m_labels = m_vmc.getAt(0).getAllLabels();
        }
    }
    
    /**
     * Returns the labels for the specified artifact.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param i The artifact to query.
     * @return The collection of labels.
     */
    public static Label[] queryLabels(User u, ArtifactCacheManager ac, Item i) {
        if (u == null || i == null) {
            Assert.argIsTrue(false, "u == null || vm == null");
        }
        if (!i.getView().getConfiguration().isTip()) {
            RolledBackLabelRunner runner = new RolledBackLabelRunner(u, i);
            runner.run();
            return runner.m_labels;
        }
        LabelRunner runner = new LabelRunner(i);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        return runner.m_labels;
    }
    
    /**
     * Returns the changes for one or more change packages.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param lvs A <code>LinkValue</code> collection for artifacts to query.
     * @return The collection of changes.
     */
    public static Change[] queryChanges(User u, ArtifactCacheManager ac, LinkValue[] lvs) {
        if (u == null || lvs == null) {
            Assert.argIsTrue(false, "u == null || lv == null");
        }
        ChangeQueryRunner runner = new ChangeQueryRunner(lvs);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        // Converts the gathered ChangeCollection into an array sized to its contents.
        return (Change[]) runner.m_changes.toArray(new Change[runner.m_changes.size()]);
    }
    
    /**
     * Collects the changes of the change packages named by link values. setUp refreshes the views
     * of each known project. run groups packages by view, refreshes each view's change packages
     * once, loads their changes and flattens them into m_changes.
     */
    private static final class ChangeQueryRunner implements Runnable {
        private JobRunner m_runner;
        private LinkValue[] m_linkValues;
        private ChangeCollection m_changes;
        
        private ChangeQueryRunner(LinkValue[] lvs) {
            m_linkValues = lvs;
            m_changes = new ChangeCollection();
        }
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
            Server s = m_runner.getServer();
            for (int i = 0; i < m_linkValues.length; i++) {
                Project p = s.findProject(m_linkValues[i].getProjectID());
                if (p != null) {
                    p.refreshViews();
                }
            }
        }
        
        public void run() {
            Server s = m_runner.getServer();
            ChangePackage.Type cpType = s.getTypes().CHANGE_PACKAGE;
            Hashtable views = new Hashtable();
            for (int i = 0; i < m_linkValues.length; i++) {
                Project p = s.findProject(m_linkValues[i].getProjectID());
                if (p != null) {
                    View v = p.findView(m_linkValues[i].getViewID());
                    if (v != null) {
                        // Link values whose project or view is unknown on the pool connection are
                        // skipped.
                        views.put(v, new ChangePackageCollection());
                    }
                }
            }
            View[] vArr = (View[]) views.keySet().toArray(new View[views.size()]);
            for (int i = 0; i < vArr.length; i++) {
                vArr[i].getViewMembers(cpType).getCache().refresh();
            }
            for (int i = 0; i < m_linkValues.length; i++) {
                View v = s.findView(m_linkValues[i].getViewID());
                if (v != null) {
                    ChangePackageCollection cpc = (ChangePackageCollection) views.get(v);
                    ViewMember vm = v.findViewMember(cpType, m_linkValues[i].getVMID());
                    // A package still missing after the refresh is looked up once more after the
                    // view's cached packages are discarded.
                    if (vm == null) {
                        v.getViewMembers(cpType).getCache().discard();
                        vm = v.findViewMember(cpType, m_linkValues[i].getVMID());
                    }
                    cpc.add(vm);
                }
            }
            ChangePackageCollection[] cpcArr = (ChangePackageCollection[]) views.values().toArray(new ChangePackageCollection[views.size()]);
            for (int i = 0; i < cpcArr.length; i++) {
                // Changes are loaded per view collection in one populate call before the packages
                // are read.
                cpcArr[i].getChangeCache().populate();
                ChangePackage[] cps = (ChangePackage[]) cpcArr[i].toArray(new ChangePackage[0]);
                for (int j = 0; j < cps.length; j++) {
                    m_changes.addAll(cps[j].getChanges().toArray());
                }
            }
        }

        public void tearDown() {
            m_runner = null;
        }
    }
    
    /**
     * Used only on servers without release twelve features. It loads predecessor links, successor
     * links and work records on the pool copy. It then copies the task back into the caller's task
     * and into the one cached in its view.
     */
    private static final class TaskRunner implements Runnable {
        private Task m_task;
        private Task m_jobTask;
        private JobRunner m_job;
        
        private TaskRunner(Task t) {
            m_task = t;
        }
        public void setUp(JobRunner r) {
            m_job = r;
            Server s = m_job.getServer();
            if (s.getTypes().find("Task") == null) {
                s.getTypes().refresh();
            }
            if (s.findProject(m_task.getProject().getID()) == null) {
                s.refreshProjects();
            }
            Project p = s.findProject(m_task.getProject().getID());
            if (p.findView(m_task.getView().getID()) == null) {
                p.refreshViews();
            }
            View v = p.findView(m_task.getView().getID());
            if (v.findFolder(m_task.getParentFolder().getID()) == null) {
                v.getViewMembers(s.getTypes().FOLDER).getCache().refresh();
            }
            if (v.findItem(s.getTypes().TASK, m_task.getItemID()) == null) {
                v.getViewMembers(s.getTypes().TASK).getCache().refresh();
            }
            m_jobTask = (Task) v.getDisembodiedItem(s.getTypes().TASK, m_task.getItemID());
        }
        public void run() {
            // The caller's task data goes into the pool copy, whose cached member collections are
            // then discarded and reloaded.
            m_task.copyInto(m_jobTask, 1);
            m_jobTask.discardCachedMembers(); // removes collections
            m_jobTask.getPredecessorLinks(); // cache them
            m_jobTask.getSuccessorLinks(); // cache them
            m_jobTask.getWorkRecords(); // cache them
            // The pool copy, now holding the loaded collections, is copied back into the caller's
            // task.
            m_jobTask.copyInto(m_task, 1);
            // also update the task held in the caller's view
            Task original = (Task) m_task.getView().findItem((Item.Type) m_task.getType(), m_task.getItemID());
            m_task.copyInto(original, 1);
        }
        public void tearDown() {
            m_job = null;
        }
    }
    
    private static final class RolledBackTaskRunner extends RolledBackRunner {
        
        RolledBackTaskRunner(User usr, ViewMember vm) {
            super(usr, new ViewMemberCollection(vm), vm.getProject().getServer());
        }

        protected void executeCommand() {
            ViewMember task = m_vmc.getAt(0);
            ((Task) task).getPredecessorLinks();
            ((Task) task).getSuccessorLinks();
            ((Task) task).getWorkRecords();
        }
    }
    
    /**
     * Updates the task properties of a task artifact.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param t The task to update.
     */
    public static void queryTaskAttributes(User u, ArtifactCacheManager ac, Task t) {
        if (u == null || t == null) {
            Assert.argIsTrue(false, "u == null || t == null");
        }
        // On servers with release twelve features, this call returns at once; saveEx populates
        // dependencies and work records for such servers.
        if (t.getProject().getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures()) {
            return;
        }

        if (!t.getView().getConfiguration().isTip()) {
            RolledBackTaskRunner runner = new RolledBackTaskRunner(u, t);
            runner.run();
            return;
        }

        TaskRunner runner = new TaskRunner(t);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
    }
    
    /**
     * Creates or checks a type from an XML definition on the pool connection. The pool's types are
     * then reloaded, and the caller's cache is refreshed when a type came back.
     */
    private static final class CreateTypeRunner implements Runnable {
        private JobRunner jobRunner;
        protected Server _jobRunnerServer;
        private String m_xmlDefinition;
        private boolean m_doCreate;
        private Type m_type;
        private ArtifactCache m_cache;
        
        private CreateTypeRunner(String xmlDefinition, boolean doCreate, ArtifactCache ac) {
            m_xmlDefinition = xmlDefinition;
            m_doCreate = doCreate;
            m_cache = ac;
        }

        public void setUp(JobRunner runner) {
            jobRunner = runner;
            _jobRunnerServer = jobRunner.getServer();
            // Only a real create discards the pool's cached types beforehand.
            if (m_doCreate) {
                // discard the cached types
                _jobRunnerServer.getTypes().discard();
            }
        }
        
        public void run() {
            m_type = _jobRunnerServer.createType(m_xmlDefinition, m_doCreate);
        }

        /**
         * Runs even when createType throws. The pool's types are refreshed and their properties
         * loaded, but the caller's cache is refreshed only when a type was returned.
         */
        public void tearDown() {
            TypeCollection types =_jobRunnerServer.getTypes();
            types.refresh();
            Type[] arr = (Type[]) types.toArray(new Type[0]);
            for (int i = 0; i < arr.length; i++) {
                arr[i].ensureProperties();
            }
            jobRunner = null;
            _jobRunnerServer = null;
            if (m_type != null) {
                m_cache.refresh(new ViewMemberCollection());
            }
        }
    }
    
    /**
     * Creates a new Artifact Type in the repository.
     * @param usr A <code>User</code> instance.
     * @param acm An <code>ArtifactCacheManager</code> instance.
     * @param xmlDefinition An XML definition of the new type.
     * @param doCreate If true, the system will attempt to create and commit the new type into the repository.
     * @return The created type, or <code>null</code>.
     */
    public static Type createType(User usr, ArtifactCacheManager acm, String xmlDefinition, boolean doCreate) {
        if (usr == null || acm == null || xmlDefinition == null) {
            Assert.argIsTrue(false, "usr == null || acm == null || xmlDefinition == null");
        }
        ArtifactCache cache = acm.getCache(new ArtifactCacheManager.Context(acm.getGUID(), usr.getID()));
        CreateTypeRunner runner = new CreateTypeRunner(xmlDefinition, doCreate, cache);
        run(usr, cache.getServer(), runner);
        Server s = cache.getServer();
        if (runner.m_type != null) {
            // Returns the caller server's type of the same name, not the pool's instance.
            return s.getTypes().find(runner.m_type.getName());
        }
        return null;
    }
    
    /**
     * Assigns rights to an individual securable object.
     * @param u A <code>User</code> instance.
     * @param ac The <code>ArtifactCacheManager</code> instance.
     * @param s An <code>ISecurable</code> instance.
     * @param acecs An <code>ACE</code> instance.
     */
    public static void assign(User u, ArtifactCacheManager ac, ISecurable s, ACE.WebCacheACE[] acecs) {
        if (u == null || ac == null || s == null) {
            Assert.argIsTrue(false, "usr == null || acm == null || object == null");
        }
        ACERunner runner = new ACERunner(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())) , s, acecs);

        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
    }
    
    /**
     * Replaces the rights of one securable object with the unwrapped ACEs. tearDown drops the
     * caller's cached securable and refreshes after success.
     */
    private static final class ACERunner implements Runnable {
        private User m_usr;
        private JobRunner m_runner;
        private ArtifactCache m_cache;
        private ACE[] m_aces;
        private boolean m_succeeded = false;
        private ISecurable m_object;
        
        private ACERunner(User u, ArtifactCache ac, ISecurable s, ACE.WebCacheACE[] acecs) {
            m_usr = u;
            m_cache = ac;
            // A null array is handed to setRights as null. Otherwise each wrapper's inner ACE is
            // taken, in order.
            if (acecs == null) {
                m_aces = null;
            } else {
                m_aces = new ACE[acecs.length];
                for (int i = 0; i < acecs.length; i++) {
                    m_aces[i] = acecs[i].m_ace;
                }
            }
            m_object = s;
        }
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
        }
        
        public void run() {
            ISecurable s = null;
            // A live object is resolved through the cache manager's select for this user. Any
            // other securable is found on the pool server with findSecurable.
            if (m_object instanceof LiveObject) {
                s = (ISecurable) m_cache.getManager().select(m_usr, (LiveObject) m_object);
            } else {
                s = m_runner.getServer().findSecurable(m_object);
            }
            s.setRights(m_aces);
            m_succeeded = true;
        }
        
        public void tearDown() {
            m_runner = null;
            if (m_succeeded) {
                m_cache.removeSecurable(m_object);
                m_cache.refresh(new ViewMemberCollection());
            }
        }
    }
    
    /**
     * Runs as s's logged-in user and returns the deleted users rebuilt on s.
     */
    public static User[] getDeletedUsers(Server s) {
        DeletedUserRunner runner = new DeletedUserRunner(s);
        run(s.getLoggedInUser(), s, runner);
        return (User[]) runner.m_users.toArray(new User[0]);
    }
    
    private static final class DeletedUserRunner implements Runnable {
        private Server m_server;
        private JobRunner m_runner;
        private Vector m_users;
        
        private DeletedUserRunner(Server s) {
            m_server = s;
            m_users = new Vector();
        }
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
        }
        
        public void run() {
            User[] all = m_runner.getServer().getUsers();
            for (int i = 0; i < all.length; i++) {
                if (all[i].isDeleted()) {
                    // Each deleted user is rebuilt on the caller's server from the pool user's
                    // data.
                    User u = new User(m_server, all[i].getData());
                    m_users.add(u);
                }
            }
        }

        public void tearDown() {
            m_runner = null;
        }
    }
    
    public static Group[] getDeletedGroups(Server s) {
        DeletedGroupRunner runner = new DeletedGroupRunner(s);
        run(s.getLoggedInUser(), s, runner);
        // Runs as s's logged-in user and returns the deleted groups rebuilt on s.
        return (Group[]) runner.m_groups.toArray(new Group[0]);
    }
    
    private static final class DeletedGroupRunner implements Runnable {
        private Server m_server;
        private JobRunner m_runner;
        private Vector m_groups = new Vector();
        
        private DeletedGroupRunner(Server s) {
            m_server = s;
        }
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
        }
        
        public void run() {
            Group[] all = m_runner.getServer().getGroups();
            for (int i = 0; i < all.length; i++) {
                if (all[i].isDeleted()) {
                    // Each deleted group is rebuilt on the caller's server from the pool group's
                    // data.
                    Group g = new Group(m_server, all[i].getData());
                    m_groups.add(g);
                }
            }
        }

        public void tearDown() {
            m_runner = null;
        }
    }
    
    /**
     * Applies one account operation, chosen by a status code, to the pool copy of a user. tearDown
     * then replaces m_user with the refreshed caller-side user.
     */
    private static final class UserOpRunner implements Runnable {
        private User m_user;
        private User m_poolUser;
        private int m_status;
        private ArtifactCache m_cache;
        private JobRunner m_runner;
        
        UserOpRunner(User administeredUser, int status, ArtifactCache ac) {
            m_user = administeredUser;
            m_status = status;
            m_cache = ac;
        }
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
            Server s = m_runner.getServer();
            if (s.getAdministration().findUser(m_user.getID()) == null) {
                s.getAdministration().refresh();
            }
            m_poolUser = s.getAdministration().findUser(m_user.getID());
        }
        
        public void run() {
            // Status 3 suspends, 2 reactivates, 1 unlocks, 4 forces a password change and 11
            // forces logoff. Any other value does nothing, although tearDown still refreshes.
            if (m_status == 3) {
                m_poolUser.suspend();
            } else if (m_status == 2) {
                m_poolUser.reactivate();
            } else if (m_status == 1) {
                m_poolUser.unlock();
            } else if (m_status == 4) {
                m_poolUser.forcePasswordChange();
            } else if (m_status == 11) {
                m_poolUser.forceLogoff();
            }
        }
        
        /**
         * Runs even when run throws. It reinitializes the caller's copy of the user, zeroes the
         * user collection timestamp, refreshes the cache and replaces m_user with the cached user.
         */
        public void tearDown() {
            m_runner = null;
            ServerAdministration admin = m_cache.getServer().getAdministration();
            User vm = admin.findUser(m_poolUser.getID());
            vm.initialize();
            admin.getUserCacheRefCollection().setTimestamp(0);
            m_cache.refresh(new ViewMemberCollection());
            m_user = m_cache.findUser(vm.getID());
        }
    }
    
    /**
     * Performs maintenance activities for user accounts.
     * @param adminUser The administering user.
     * @param administeredUser Administered user.
     * @param status New user status.
     * @param acm An <code>ArtifactCacheManager</code> instance.
     * @return The updated <code>User</code> instance.
     */
    public static User administerUser(User adminUser, User administeredUser, int status, ArtifactCacheManager acm) {
        if (adminUser == null || administeredUser == null || acm == null) {
            Assert.argIsTrue(false, "adminUsr == null || admnstrdUsr == null || acm == null");
        }
        ArtifactCacheManager.Context cacheKey = new ArtifactCacheManager.Context(acm.getGUID(), adminUser.getID());
        ArtifactCache cache = acm.getCache(cacheKey);
        UserOpRunner runner = new UserOpRunner(administeredUser, status, cache);
        // The pooled job uses the server from the admin user's context via getServerEx, and runs
        // as adminUser.
        run(adminUser, cacheKey.getServerEx(), runner);
        return runner.m_user;
    }
    
    private static final class CatalogRunner implements Runnable {
        private JobRunner m_runner;
        private Catalog m_catalog;
        
        private CatalogRunner(Catalog c) {
            m_catalog = c;
        }
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
        }
        
        public void run() {
            // Looks the type up by its class ID, refreshing the pool's types once when it is
            // missing, then refreshes that type's catalog.
            int typeID = m_catalog.getType().getClassID();
            Type type = m_runner.getServer().getTypes().find(typeID);
            if (type == null) {
                m_runner.getServer().getTypes().refresh();
                type = m_runner.getServer().getTypes().find(typeID);
            }
            type.getCatalog().refresh();
        }
        
        public void tearDown() {
            m_runner = null;
        }
    }
    
    /**
     * Refresh the cache of stored Query or Filter artifact definitions associated
     * with an artifact type.
     */
    public static void refreshCatalog(User usr, ArtifactCacheManager acm, Catalog catalog) {
        if (usr == null || acm == null || catalog == null) {
            Assert.argIsTrue(false, "usr == null || acm == null || ctlg == null");
        }
        CatalogRunner runner = new CatalogRunner(catalog);
        run(usr, acm.getCache(new ArtifactCacheManager.Context(acm.getGUID(), usr.getID())).getServer(), runner);
    }
    
    private static final class ServerConfigurationRunner implements Runnable {
        private JobRunner m_runner;
        private ServerConfiguration m_config;
        
        private ServerConfigurationRunner(ServerConfiguration config) {
            m_config = config;
        }
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
        }
        
        public void run() {
            // The configuration is written through the pool connection's administration while the
            // command runs as usr.
            m_runner.getServer().getAdministration().setConfiguration(m_config);
        }
        
        public void tearDown() {
            m_runner = null;
        }
    }
    
    /**
     * Saves the server configuration, with its named options, as the given user.
     */
    public static void saveServerConfiguration(User usr, ArtifactCacheManager.Context context, ServerConfiguration config) {
        if (usr == null || context == null || config == null) {
            Assert.argIsTrue(false, "usr == null || context == null || config == null");
        }
        run(usr, context.getServerEx(), new ServerConfigurationRunner(config));
    }
    
    private static final class DateTimeRunner implements Runnable {
        private JobRunner m_runner;
        private DateTime m_time;
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
        }
        
        public void run() {
            // The time is read from the pool connection, not from the caller's server.
            m_time = m_runner.getServer().getCurrentTime();
        }
        
        public void tearDown() {
            m_runner = null;
        }
    }
    
    /**
     * Returns the server's current time at time of the call.
     */
    public static DateTime queryCurrentTime(User usr, ArtifactCacheManager acm) {
        if (usr == null || acm == null) {
            Assert.argIsTrue(false, "usr == null || acm == null");
        }
        DateTimeRunner runner = new DateTimeRunner();
        run(usr, acm.getCache(new ArtifactCacheManager.Context(acm.getGUID(), usr.getID())).getServer(), runner);
        return runner.m_time;
    }
    
    /**
     * Returns rights assigned to an individual securable object.
     * @param usr A <code>User</code> instance.
     * @param acm An <code>ArtifactCacheManager</code> instance.
     * @param object An <code>ISecurable</code> instance.
     */
    public static ACE.WebCacheACE[] queryRights(User usr, ArtifactCacheManager acm, ISecurable object) {
        if (usr == null || acm == null || object == null) {
            Assert.argIsTrue(false, "usr == null object == null");
        }
        ACE.WebCacheACE[] aces = null;
        ArtifactCache cache = acm.getCache(new ArtifactCacheManager.Context(acm.getGUID(), usr.getID()));
        ACE[] retArr = null;
        // Answers from the cache when it already holds this object's rights, and asks the pool
        // only otherwise.
        if (cache.isCached(object)) {
            retArr = cache.getRights(object);
        } else {
            ACEQueryRunner runner = new ACEQueryRunner(usr, cache, object, acm.getCache(new ArtifactCacheManager.Context(acm.getGUID(), usr.getID())).getServer());
            run(usr, cache.getServer(), runner);
            retArr = runner.m_aces;
        }
        // Each ACE is wrapped with a Context built from the manager GUID and user ID. A null
        // result stays null.
        if (retArr != null) {
            aces = new ACE.WebCacheACE[retArr.length];
            ArtifactCacheManager.Context acmKey = new ArtifactCacheManager.Context(acm.getGUID(), usr.getID());
            for (int index = 0; index < retArr.length; index++) {
                aces[index] = new ACE.WebCacheACE(acmKey, retArr[index]);
            }
        }
        return aces;
    }
    
    private static final class ACEQueryRunner implements Runnable {
        private User m_usr;
        private JobRunner m_runner;
        private ArtifactCache m_cache;
        private Server m_server;
        private ACE[] m_aces;
        private ISecurable m_object;
        
        private ACEQueryRunner(User u, ArtifactCache ac, ISecurable s, Server server) {
            m_usr = u;
            m_cache = ac;
            m_object = s;
            m_server = server;
        }
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
        }
        
        public void run() {
            ISecurable s = null;
            if (m_object instanceof LiveObject) {
                s = (ISecurable) m_cache.getManager().select(m_usr, (LiveObject) m_object);
            } else {
                s = m_runner.getServer().findSecurable(m_object);
            }
            m_aces = s.getRights();
        }
        
        /**
         * Replaces each principal with the user or group of the same ID from the caller server's
         * administration, choosing between them by isGroup.
         */
        public void tearDown() {
            m_runner = null;
            if (m_aces != null) {
                for (int i = 0; i < m_aces.length; i++) {
                    int id = m_aces[i].m_principal.getID();
                    Principal p = null;
                    if (m_aces[i].isGroup()) {
                        p = m_server.getAdministration().findGroup(id);
                    } else {
                        p = m_server.getAdministration().findUser(id);
                    }
                    m_aces[i].m_principal = p;
                }
            }
        }
    }
    
    public static ACE.WebCacheACE[] queryRights(User usr, ArtifactCacheManager acm, ISecurableContainer object, Type type) {
        if (usr == null || object == null || type == null) {
            Assert.argIsTrue(false, "usr == null || srvr == null || object == null || type == null");
        }
        ACE.WebCacheACE[] aces = null;
        ArtifactCache cache = acm.getCache(new ArtifactCacheManager.Context(acm.getGUID(), usr.getID()));
        ACE[] retArr = null;
        if (cache.isCached(object, type)) {
            retArr = cache.getRights(object, type);
        } else {
            ContainerACEQueryRunner runner = new ContainerACEQueryRunner(usr, cache, object, cache.getServer(), type);
            run(usr, cache.getServer(), runner);
            retArr = runner.m_aces;
        }
        if (retArr != null) {
            aces = new ACE.WebCacheACE[retArr.length];
            // Unlike the single-object overload, this Context uses the cache server's repository
            // ID string.
            ArtifactCacheManager.Context acmKey = new ArtifactCacheManager.Context(cache.getServer().getRepositoryID().toString(), usr.getID());
            for (int index = 0; index < retArr.length; index++) {
                aces[index] = new ACE.WebCacheACE(acmKey, retArr[index]);
            }
        }
        return aces;
    }
    
    /**
     * Reads a container's rights for one type on the pool, then rebinds each principal to the
     * caller's server in tearDown.
     */
    private static final class ContainerACEQueryRunner implements Runnable {
        private ArtifactCache m_cache;
        private User m_usr;
        private JobRunner m_runner;
        private Server m_server;
        private ACE[] m_aces;
        private ISecurableContainer m_object;
        private Type m_type;
        
        private ContainerACEQueryRunner(User u, ArtifactCache ac, ISecurableContainer c, Server server, Type type) {
            m_cache = ac;
            m_usr = u;
            m_object = c;
            m_type = type;
            m_server = server;
        }
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
        }
        
        public void run() {
            ISecurableContainer c = null;
            if (m_object instanceof LiveObject) {
                c = (ISecurableContainer) m_cache.getManager().select(m_usr, (LiveObject) m_object);
            } else {
                c = m_runner.getServer().findSecurableContainer(m_object);
            }
            // Rights are read per type, so the same container can report different ACEs for
            // different types.
            m_aces = c.getRights(m_type);
        }
        
        public void tearDown() {
            m_runner = null;
            if (m_aces != null) {
                for (int i = 0; i < m_aces.length; i++) {
                    int id = m_aces[i].m_principal.getID();
                    Principal p = null;
                    if (m_aces[i].isGroup()) {
                        p = m_server.getAdministration().findGroup(id);
                    } else {
                        p = m_server.getAdministration().findUser(id);
                    }
                    m_aces[i].m_principal = p;
                }
            }
        }
    }
    
    public static void assign(User u, ArtifactCacheManager ac, ISecurableContainer s, ACE.WebCacheACE[] acecs, Type type) {
        if (u == null || ac == null || s == null || type == null) {
            Assert.argIsTrue(false, "usr == null || acm == null || object == null || type == null");
        }
        ContainerACERunner runner = new ContainerACERunner(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())) , s, acecs, type);
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
    }
    
    /**
     * Sets a container's rights for one type. tearDown drops that cached entry and refreshes the
     * caller's cache after success.
     */
    private static final class ContainerACERunner implements Runnable {
        private JobRunner m_runner;
        private ArtifactCache m_cache;
        private User m_usr;
        private ACE[] m_aces;
        private boolean m_succeeded = false;
        private ISecurableContainer m_object;
        private Type m_type;
        
        private ContainerACERunner(User u, ArtifactCache ac, ISecurableContainer c, ACE.WebCacheACE[] acecs, Type type) {
            m_cache = ac;
            m_usr = u;
            if (acecs == null) {
                m_aces = null;
            } else {
                m_aces = new ACE[acecs.length];
                for (int i = 0; i < acecs.length; i++) {
                    m_aces[i] = acecs[i].m_ace;
                }
            }
            m_object = c;
            m_type = type;
        }
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
        }
        
        public void run() {
            ISecurableContainer c = null;
            if (m_object instanceof LiveObject) {
                c = (ISecurableContainer) m_cache.getManager().select(m_usr, (LiveObject) m_object);
            } else {
                c = m_runner.getServer().findSecurableContainer(m_object);
            }
            c.setRights(m_type, m_aces);
            m_succeeded = true;
        }
        
        public void tearDown() {
            m_runner = null;
            if (m_succeeded) {
                m_cache.removeSecurableContainer(m_object, m_type);
                m_cache.refresh(new ViewMemberCollection());
            }
        }
    }
    
    /**
     * Moves an item to a different parent folder.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param itm The artifact to move.
     * @param destination The target parent folder.
     */
    public static Item move(User u, ArtifactCacheManager ac, Item itm, Folder destination) {
        if (u == null || ac == null || itm == null || destination == null) {
            Assert.argIsTrue(false, "u == null || acm == null || itm == null || dstn == null");
        }
        // The move is recorded on the item and carried out by the collection save path. The first
        // saved item is returned, or null.
        itm.setFolderForTransactionalMove(destination);
        ViewMemberCollection vmc = save(u, ac, new ViewMemberCollection(itm));
        Item ret = null;
        if (vmc.size() > 0) {
            ret = (Item) vmc.getAt(0);
        }
        return ret;
    }
    
    /**
     * Moves a tree item under another tree item, possibly in another view. setUp replaces both
     * with embodied pool copies, and run calls moveTo. tearDown refreshes the item, its
     * descendants and, for a cross-view move, placeholders in the destination view.
     */
    private static final class MoveTreeItemRunner implements Runnable {
        private User m_user;
        private Folder m_source;
        private TreeItem m_destination;
        private TreeItem m_item;
        private ArtifactCache m_cache;
        private JobRunner m_job;
        private boolean m_succeeded;
        private boolean m_sameViewMove;
        private ViewMemberCollection m_descendants;
        
        private MoveTreeItemRunner(User u, TreeItem fileToMove, TreeItem treeFolderDestination, ArtifactCache ac) {
            m_user = u;
            m_destination = treeFolderDestination;
            m_item = fileToMove;
            m_cache = ac;
            m_succeeded = false;
            // Computed from the caller's objects before setUp replaces them with pool copies.
            m_sameViewMove = m_item.getView().getID() == m_destination.getView().getID();
            m_descendants = new ViewMemberCollection();
        }
        
        public void setUp(JobRunner r) {
            m_job = r;
            Server s = m_job.getServer();
            // Descendants are gathered from the caller's objects before these are replaced by pool
            // copies.
            gatherDescendants(m_item, m_descendants);
            if (s.getTypes().find(m_destination.getType().getName()) == null || s.getTypes().find(m_item.getType().getName()) == null) {
                s.getTypes().refresh();
            }
            if (s.findProject(m_destination.getProject().getID()) == null || s.findProject(m_item.getProject().getID()) == null) {
                s.refreshProjects();
            }
            Project p = s.findProject(m_destination.getView().getProject().getID());
            if (p.findView(m_destination.getView().getID()) == null) {
                p.refreshViews();
            }
            View poolView = p.findView(m_destination.getView().getID());
            // In a single view, both parent folders and both items are resolved in the same pool
            // view.
            if (m_sameViewMove) {
                Folder newParent = (m_destination.m_parentFolder != null)? poolView.findFolder(m_destination.m_parentFolder.getID()) : poolView.getRootFolder();
                Folder parent = (m_item.m_parentFolder != null)? poolView.findFolder(m_item.m_parentFolder.getID()) : poolView.getRootFolder();
                if (newParent == null || parent == null) {
                    poolView.getViewMembers(s.getTypes().FOLDER).getCache().refresh();
                }
                Folder destinationParent = (m_destination.m_parentFolder != null)? poolView.findFolder(m_destination.m_parentFolder.getID()) : poolView.getRootFolder();
                Folder itemParent = (m_item.m_parentFolder != null)? poolView.findFolder(m_item.m_parentFolder.getID()) : poolView.getRootFolder();
                if (poolView.findItem((Item.Type) m_item.getType(), m_item.getItemID()) == null ||
                poolView.findItem((Item.Type) m_destination.getType(), m_destination.getItemID()) == null) {
                    poolView.getViewMembers((Item.Type) m_item.getType()).getCache().refresh();
                }
                m_destination = (TreeItem) poolView.getDisembodiedItem((TreeItem.Type) m_destination.getType(), m_destination.getItemID());
                m_destination.setParentFolder(destinationParent);
                m_item = (TreeItem) poolView.getDisembodiedItem((TreeItem.Type) m_item.getType(), m_item.getItemID());
                m_item.setParentFolder(itemParent);
            } else {
                // Across views, the item is resolved in its own project and view, and the
                // destination in the destination's.
                Project p2 = s.findProject(m_item.getView().getProject().getID());
                if (p2.findView(m_item.getView().getID()) == null) {
                    p2.refreshViews();
                }
                View itemPoolView = p2.findView(m_item.getView().getID());
                if (((m_destination.m_parentFolder != null)? poolView.findFolder(m_destination.m_parentFolder.getID()) : poolView.getRootFolder()) == null) {
                    poolView.getViewMembers(s.getTypes().FOLDER).getCache().refresh();
                }
                if (poolView.findItem((Item.Type) m_destination.getType(), m_destination.getItemID()) == null) {
                    poolView.getViewMembers((Item.Type) m_destination.getType()).getCache().refresh();
                }
                Folder destinationParent = (m_destination.m_parentFolder != null)? poolView.findFolder(m_destination.m_parentFolder.getID()) : poolView.getRootFolder();
                m_destination = (TreeItem) poolView.getDisembodiedItem((TreeItem.Type) m_destination.getType(), m_destination.getItemID());
                m_destination.setParentFolder(destinationParent);
                if (((m_item.m_parentFolder != null)? itemPoolView.findFolder(m_item.m_parentFolder.getID()) : itemPoolView.getRootFolder()) == null) {
                    itemPoolView.getViewMembers(s.getTypes().FOLDER).getCache().refresh();
                }
                Folder newParent = (m_item.m_parentFolder != null)? itemPoolView.findFolder(m_item.m_parentFolder.getID()) : itemPoolView.getRootFolder();
                if (itemPoolView.findItem((Item.Type) m_item.getType(), m_item.getItemID()) == null) {
                    itemPoolView.getViewMembers((Item.Type) m_item.getType()).getCache().refresh();
                }
                m_item = (TreeItem) itemPoolView.getDisembodiedItem((Item.Type) m_item.getType(), m_item.getItemID());
                m_item.setParentFolder(newParent);
            }
            m_item.setDisembodied(false);
            m_destination.setDisembodied(false);
        }
        
        public void run() {
            // The source folder is remembered so tearDown can tell whether the move crossed views.
            m_source = m_item.m_parentFolder;
            m_item.moveTo(m_destination);
            m_succeeded = true;
        }
        
        public void tearDown() {
            m_job = null;
            if (m_succeeded && m_cache != null) {
                m_item.getCache().discard();
                // The item is re-read from the caller's cache of its view by item ID, and that
                // copy's cache is discarded as well.
                m_item = (TreeItem) m_cache.findView(m_cache.getServer().getLoggedInUser(), m_item.getView().getID()).getDisembodiedItem((Item.Type) m_item.getType(), m_item.getItemID());
                m_item.getCache().discard();
                ViewMemberCollection vmc = new ViewMemberCollection();
                vmc.add(m_item, false);
                vmc.addAll(m_descendants, false);
                // For a cross-view move, embodied placeholders in the destination view for the
                // item and every descendant are added, so the refresh loads them there too.
                if (m_source.getView().getID() != m_destination.getView().getID()) {
                    TreeItem d_partner = (TreeItem) m_destination.getView().getDisembodiedItemEx((Item.Type) m_item.getType(), m_item.getItemID());
                    d_partner.setParentFolder(m_destination.m_parentFolder);
                    d_partner.setDisembodied(false);
                    vmc.add(d_partner, false);
                    for (int i = 0; i < m_descendants.size(); i++) {
                        TreeItem child = (TreeItem) m_descendants.getAt(i);
                        TreeItem childDestination = (TreeItem) m_destination.getView().getDisembodiedItemEx((Item.Type) child.getType(), child.getItemID());
                        childDestination.setParentFolder(m_destination.m_parentFolder);
                        childDestination.setDisembodied(false);
                        vmc.add(childDestination, false);
                    }
                }
                m_cache.refresh(vmc);
                // The moved item is looked up once more by VMID and returned by move.
                m_item = (TreeItem) m_cache.findViewMember(m_user, m_item.getView().getID(), m_item.getType().getName(), m_item.getVMID(), true);
            }
        }
    }
    
    /**
     * Moves a tree item under a different tree item in the same or in a different view.
     * @param u A <code>User</code> instance.
     * @param ac An <code>ArtifactCacheManager</code> instance.
     * @param itm The artifact to move.
     * @param destination The target parent tree item.
     */
    public static TreeItem move(User u, ArtifactCacheManager ac, TreeItem itm, TreeItem destination) {
        if (u == null || ac == null || itm == null || destination == null) {
            Assert.argIsTrue(false, "u == null || acm == null || itm == null || dstn == null");
        }
        MoveTreeItemRunner runner = new MoveTreeItemRunner(u, itm, destination, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())));
        run(u, ac.getCache(new ArtifactCacheManager.Context(ac.getGUID(), u.getID())).getServer(), runner);
        return runner.m_item;
    }
    
    /**
     * Passes the caller's session ID, so the pool connection acquires or releases the keys for
     * that session.
     */
    private static final class Synchronizer implements Runnable {
        private JobRunner m_runner;
        private GUID m_client;
        private String[] m_keys;
        private boolean m_acquire;
        
        public Synchronizer(ArtifactCache ac, String[] keys, boolean acquire) {
            m_client = ac.getServer().getSession().getID();
            m_keys = keys;
            m_acquire = acquire;
        }
        
        public void setUp(JobRunner runner) {
            m_runner = runner;
        }
        
        public void run() {
            m_runner.m_server.synchronize(m_client, m_keys, m_acquire);
        }
        
        public void tearDown() {}
    }
    
    /**
     * Acquires or releases global variables used by an application.
     * @param usr A <code>User</code> instance.
     * @param acm The <code>ArtifactCacheManager</code> instance.
     * @param keys An array of global variable identifiers.
     * @param acquire A flag indicating if the keys should be acquired (or released).
     */
    public static void synchronize(User usr, ArtifactCacheManager acm, String[] keys, boolean acquire) {
        if (usr == null || acm == null || keys == null) {
            Assert.argIsTrue(false, "u == null || acm == null || keys == null");
        }
        // An empty key array returns without using the pool.
        if (keys.length == 0) {
            return;
        }
        ArtifactCache cache = acm.getCache(new ArtifactCacheManager.Context(acm.getGUID(), usr.getID()));
        run(usr, acm.getCache(new ArtifactCacheManager.Context(acm.getGUID(), usr.getID())).getServer(), new Synchronizer(cache, keys, acquire));
    }
    
    /**
     * Job contract used by run. setUp receives the chosen runner before the command user is
     * switched, run executes as the requesting user, and tearDown follows once the user is
     * restored. It shadows java.lang.Runnable inside JobRunner.
     */
    private interface Runnable {
        void setUp(JobRunner r);
        
        void run();
        
        void tearDown();
    }
}
