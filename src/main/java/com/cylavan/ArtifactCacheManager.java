package com.cylavan;

import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.Platform;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
* <code>ArtifactCacheManager</code> is a facade supporting a single-server 
* version of context queries (used by WebCache).
* <p>Servers identified by their unique GUIDs and connected under the 
* credentials of their administrative users can be "registered" in the system.
*   Their information is cached first thing during the registration.
* Queries can be executed by Users who are acting in the scope of
* individual Server Contexts.  
*/
public final class ArtifactCacheManager {

  /**
   * The refresh period (in seconds) and the daemon thread that periodically
   * refreshes the tips and logs off inactive users. 
   */
  private static int m_refreshPeriod = 30;
  /**
   * Daemon thread, so it does not keep the JVM alive. It starts when the class is loaded.
   */
  private static Thread m_thread;
  static {
    m_thread = new Thread(new Timer());
    m_thread.setDaemon(true);
    m_thread.start();
  }

  /**
   * User information store that can be used by applications.
   */
  private static final Hashtable m_store = new Hashtable();

  public static Hashtable getApplicationStore() { return m_store; }



  /**
   * The global server registry.
   */
  private static final Variant.TSHashMap m_servers = new Variant.TSHashMap();
  private static Variant.TSArray m_managers = new Variant.TSArray();

  /**
   * The serverwide "read-only" permission.
   */
  private final static PermissionCollection forRead = new PermissionCollection(Permission.GENERIC_SEE_OBJECT);

  /**
   * Resets an application-defined data refresh period.
   * @param newRefreshPeriod in seconds
   */
  public void resetRefreshPeriod(int newRefreshPeriod  ) { m_refreshPeriod = newRefreshPeriod; }

  /**
   * The table of tip caches.
   */
  private Variant.TSHashMap m_tipCaches = new Variant.TSHashMap();
  
  /**
   * The table of baseline caches.
   */
  private Variant.TSHashMap m_baseLines;

  /**
   * Specifies the repository GUID to which this facade is related to.
   */
  private String m_guid;

  private ArtifactCacheManager() {
    m_baseLines = new Variant.TSHashMap();
    m_loggedOnUsers = new Variant.TSHashMap();
    m_loggedOnAdministrators = new Variant.TSHashMap();
    m_registeredClients = new Variant.TSHashMap();
    // Use the optimized cache reading methods declared in AccessRightsManager
    // that cache the access rights.
    AccessRightsManager.g_sparseRights = true;
  }

  /**
   * Registers the specified server (with the location and credentials specified by the
   * information argument) in the system. 
   * This method caches all the global type and administrative object.  The tip information will 
   * be refreshed by the timer thread periodically.
   * @param info the location and logon credentials of a server to register
   * @return the context identifying the tip cache
   */
  public synchronized static Context register(ServerInfo info) {
    // A manager is stored under both "host|port" and its repository GUID. Registering the same
    // host and port again reuses the existing manager.
    String id = info.getHost() + "|" + info.getPort();
    ArtifactCacheManager m = (ArtifactCacheManager)m_servers.get(id);
    if (m == null) {
      m = new ArtifactCacheManager();
      m_servers.put(id, m);
      m_managers.put(m);
    }
    ArtifactCache cache = new ArtifactCache(info, m, false);
    Server server = cache.getServer();
    m.m_guid = server.getRepositoryID().toString();
    m_servers.put(m.m_guid, m);
    // Store the inactivity timeout, converted to milliseconds
    m.m_inactivityTimeout = server.getAdministration().getConfiguration().getInactivityTimeout();
    // The server reports the timeout in seconds. Example: 600 becomes 600000 ms, the unit compared
    // against Date.getTime() differences in logoffInactiveUsers.
    m.m_inactivityTimeout *= 1000L;
    ArtifactCache previous = (ArtifactCache)m.m_tipCaches.put(getTipKey(new Context(m.m_guid, server.getLoggedInUser().getID())), cache);
    if (previous != null && previous != cache) {
      // Closing the old tip drops the JobRunner registration the new tip shares, so it is made again.
      previous.close();
      JobRunner.register(cache, info.getPassword());
    }
    // The registering user is recorded as an administrator, which exempts it from inactivity
    // logoff and last-access tracking.
    m.m_loggedOnAdministrators.put(new Integer(server.getLoggedInUser().getID()), Boolean.TRUE);
    return new Context(m.m_guid, server.getLoggedInUser().getID());
  }
  
  /**
   * A null GUID yields null, and so does one that was never registered or has been unregistered.
   */
  public static ArtifactCacheManager getManager(String serverGUID) {
    if (serverGUID == null)
      return null;
    return (ArtifactCacheManager)m_servers.get(serverGUID);
  }

  /**
   * Unregisters the server (tip cache) in specified context from the system.  Purges the tip cache of the
   * server, all its baseline caches, its user records, etc.
   * @param serverGUID a server GUID
   */
  public synchronized static void unregister(String serverGUID) {
    if (serverGUID == null) 
      return;
    ArtifactCacheManager m = (ArtifactCacheManager)m_servers.get(serverGUID);
    if (m == null)
      return;
    String id = null;
    // The tip caches are closed and their users are dropped from the administrator table before
    // the caches and registry entries are cleared.
    ArtifactCache[] tips = (ArtifactCache[])m.m_tipCaches.values(new ArtifactCache[0]);
    for (int i = 0; i < tips.length; i++) {
      Server server = tips[i].getServer();
      // id ends up as the address and port of the last tip, the key used for the "host|port" entry
      // removed below. With no tips it stays null.
      id = server.getAddress() + "|" + server.getPort();
      // The user ID is read before the cache is closed.
      Integer key = new Integer(server.getLoggedInUser().getID());
      tips[i].close();
      m.m_loggedOnAdministrators.remove(key);
    }
    ArtifactCache[] baselines = m.getAllHistoricalCaches(); 
    for (int i = 0; i < baselines.length; i++)
      baselines[i].close();
    m	.m_tipCaches.clear();
    m	.m_baseLines.clear();
    // Removes both registry keys and the manager list entry, so the timer stops visiting this
    // manager and neither key finds it.
    m_servers.remove(id);
    m_managers.remove(m);
    m_servers.remove(serverGUID);
  }

  /**
   * @return all currently registered servers
   */
  public static ArtifactCacheManager[] getAllArtifactCacheManagers() {
    Object objs[] = m_managers.toArray();
    ArtifactCacheManager r[] = new ArtifactCacheManager[objs.length];
    for (int i = 0; i < objs.length; i++)
      r[i] = (ArtifactCacheManager)objs[i];
    return r;
  }

  /**
   * Returns the repository GUID specifying the cache to which this facade
   * corresponds.
   */
  public String getGUID() {
    return m_guid;
  }

  /**
   * Finds a user with the given ID in the cache of this user.
   */
  User findUser(int id) {
    // Users are always resolved through the tip cache of this manager, whatever view the caller
    // works in.
    return getCache(new Context(m_guid, id)).findUser(id);
  }

  /**
   * Finds a group with the given ID in the cache of the given context.
   */
  Group findGroup(int id, Context context) {
    return getCache(context).findGroup(id);
  }

  /**
   * Returns the projects of the server that the user can read.
   */
  Project[] getProjects(User u) {
    // Only projects the user can read are returned. An empty array means none are readable.
    Project[] projects = getCache(new Context(getGUID(), u.getID())).getServer().getProjects();
    Vector v = new Vector();
    for (int i = 0; i < projects.length; i++)
      if (canAccessForReading(u, projects[i]))
        v.add(projects[i]);
    return (Project[])v.toArray(new Project[0]);
  }

  /**
   * Finds a project with the given ID that the user can read.
   */
  Project findProject(User u, int id) {
    Project[] projects = getCache(new Context(getGUID(), u.getID())).getServer().getProjects();
    for (int i = 0; i < projects.length; i++)
      if (projects[i].getID() == id && canAccessForReading(u, projects[i]))
        return projects[i];
    return null;
  }

  /**
   * Returns the views of the project that the user can read.
   */
  View[] getViews(User u, Project prj) {
    View[] views = prj.getViews();
    Vector v = new Vector();
    for (int i = 0; i < views.length; i++)
      if (canAccessForReading(u, views[i]))
        v.add(views[i]);
    return (View[])v.toArray(new View[0]);
  }

  /**
   * Session information
   */

  private static final class UserProperties {
    private boolean m_projectCreationRights;
    private long m_lastAccessed;
  }
  
  /**
   * Contains Boolean.TRUE keyed on the IDs of the registered
   * administrators.  These users are never logged off for inactivity
   * and their last access time is not tracked.
   */
  private Variant.TSHashMap m_loggedOnAdministrators;
    
  /**
   * Contains project creation rights for the logged-on users
   * and the time the users were last accessed, keyed on user IDs.
   */
  Variant.TSHashMap m_loggedOnUsers;
  
  /**
   * A callback invoked when a user logs on to a 
   * repository whose information is resolved
   * via this repositories facade.
   * @param id a user ID
   * @param projectCreationRights a boolean value indicating if this
   *                              user can create projects
   */
  @SuppressWarnings("unused")
  void addUser(int  id, boolean projectCreationRights) {
    Integer userId = Variant.toInteger(id);
    UserProperties props = new UserProperties();
    props.m_projectCreationRights = projectCreationRights;
    // The last-access time starts at logon, so a user who never calls in is logged off one timeout
    // later.
    props.m_lastAccessed = (new java.util.Date()).getTime();
    m_loggedOnUsers.put(userId, props); 
  }
  
  /**
   * A callback invoked when a user accessess a 
   * repository whose information is resolved
   * via this repositories facade.
   * @param id a user ID
   */
  @SuppressWarnings("unused")
  void setLastAccessTime(int  id) {
	Integer key = new Integer(id);
    // Administrators have no last-access time to update.
    if (m_loggedOnAdministrators.containsKey(key)) {
    	return;
    }
	  
    UserProperties props = (UserProperties)m_loggedOnUsers.get(new Integer(id)); 
    // Users without a record from addUser are ignored here, not added.
    if (props == null)
    	return;
    props.m_lastAccessed = (new java.util.Date()).getTime();
  }
  
  public DateTime getLastUsedAt(User.WebCacheUser user) {
    if (user == null) {
      return DateTime.VALUE_NOT_SET;
    }
    int id = user.getID();
    // Users with no record, including administrators the server registered and users already
    // logged off, report VALUE_NOT_SET.
    UserProperties props = (UserProperties)m_loggedOnUsers.get(new Integer(id)); 
    if (props == null)
      return DateTime.VALUE_NOT_SET;
    return new DateTime(props.m_lastAccessed);
  }
  
  private long m_inactivityTimeout;
  
  /**
   * Logs off the users who have been inactive for a period 
   * exceeding the inactivity timeout specified on the server.
   */
  void logoffInactiveUsers() {
	// A timeout of zero or less turns inactivity logoff off entirely.
	if (m_inactivityTimeout <= 0)
      return;
    // Works on a snapshot of the keys, so users added or removed meanwhile do not disturb the
    // loop.
    Object keys[] = m_loggedOnUsers.keys();
    for (int i = 0; i < keys.length; i++) {
      if (m_loggedOnAdministrators.containsKey(keys[i])) 
        continue;
      UserProperties props = (UserProperties)m_loggedOnUsers.get(keys[i]); 
      if (props == null)
        continue;
      long timeLastUsed = props.m_lastAccessed;
      Date now = new Date();
      // Example: with a 600000 ms timeout, a user last accessed at t is logged off on the first
      // pass at or after t + 600000.
      if (now.getTime() - timeLastUsed < m_inactivityTimeout) 
        continue;
      // The entry is removed before JobRunner.logoff runs, so later passes do not log the same
      // user off twice.
      m_loggedOnUsers.remove(keys[i]);
      JobRunner.logoff(findUser(((Integer)keys[i]).intValue()), this);
    }
  }
  
  /**
   * Ascertains if this user can create projects on the server
   * whose information is visible via this repository's facade.
   * @param u a logged on user
   * @return true if this user can create projects
   */
  public boolean canCreateProject(User.WebCacheUser u) {
    return canCreateProject((User)u.m_liveObject);
  }

  /**
   * Ascertains if this user can create projects on the server
   * whose information is visible via this repository's facade.
   * @param u a logged on user
   * @return true if this user can create projects
   */
  boolean canCreateProject(User u) {
    UserProperties props = 
          (UserProperties)m_loggedOnUsers.get(new Integer(u.getID())); 
    // Users without a record are treated as lacking project creation rights.
    return props == null ? false : props.m_projectCreationRights;
  }

  /** 
   * A callback invoked when a user logs off a repository whose
   * information is resolved via this repository facade.
   * @param id a user ID
   */
  @SuppressWarnings("unused")
  void removeUser(int id) {
    m_loggedOnUsers.remove(new Integer(id)); 
  }

  
  /**
   * Hashtable of client keyed on the client indetifiers
   */ 
  Variant.TSHashMap m_registeredClients;
  
  /**
   * A marker interface representing all the objects that can be made 
   * access-controlled.
   */
  public static interface Securable {};
  
  /**
   * A marker interface representing all the containers that can be made 
   * access-controlled.
   */
  public static interface SecurableContainer {};
  
  /**
   * The client that can be a beneficiary of the cache facility
   * and can register itself for caching data.  Each client, must
   * have a unique name.
   */
  public final static class Client extends Object {
    /**
     * Used as a set: each type is both key and value, so registering a type twice keeps one entry.
     */
    private Variant.TSHashMap m_types = new Variant.TSHashMap();
    private Client() {} 
    /**
     * Registers view member types that are of interest to this
     * client for caching.
     * @param typeOfViewMembers view member types to cache
     */
    public void register(ViewMember.Type.WebCacheViewMemberType[] typeOfViewMembers) {
      if (typeOfViewMembers == null) {
        return;
      }
      ViewMember.Type[] tmp = new ViewMember.Type[typeOfViewMembers.length];
      for (int i = 0; i < typeOfViewMembers.length; i++)
        tmp[i] = (ViewMember.Type)typeOfViewMembers[i].m_type;
      register(tmp);
    }

    /**
     * Registers view member types that are of interest to this
     * client for caching.
     * @param typeOfViewMembers view member types to cache
     */
    void register(ViewMember.Type[] typeOfViewMembers) {
      if (typeOfViewMembers == null) {
        return;
      }
      for (int i = 0; i < typeOfViewMembers.length; i++) {
        m_types.put(typeOfViewMembers[i], typeOfViewMembers[i]);
      }
    }
    /**
     * Registers a view member type that is of interest to this
     * client for caching.
     * @param typeOfViewMember view member type
     */
    public void register(ViewMember.Type.WebCacheViewMemberType typeOfViewMember) {
      register((ViewMember.Type)typeOfViewMember.m_type);
    }
    /**
     * Registers a view member type that is of interest to this
     * client for caching.
     * @param typeOfViewMember view member type
     */
    void register(ViewMember.Type typeOfViewMember) {
      if (typeOfViewMember == null) {
        return;
      }
      m_types.put(typeOfViewMember, typeOfViewMember);
    }
    /**
     * Unregisters view member types so they are not cached 
     * on behalf on this client.
     * @param typeOfViewMembers view member types to un-cache
     */
    public void unregister(ViewMember.Type.WebCacheViewMemberType[] typeOfViewMembers) {
      if (typeOfViewMembers == null) {
        return;
      }
      ViewMember.Type[] tmp = new ViewMember.Type[typeOfViewMembers.length];
      for (int i = 0; i < typeOfViewMembers.length; i++)
        tmp[i] = (ViewMember.Type)typeOfViewMembers[i].m_type;
      unregister(tmp);
    }
    /**
     * Unregisters view member types so they are not cached 
     * on behalf on this client.
     * @param typeOfViewMembers view member types to un-cache
     */
    void unregister(ViewMember.Type[] typeOfViewMembers) {
      if (typeOfViewMembers == null) {
        return;
      }
      for (int i = 0; i < typeOfViewMembers.length; i++) {
        m_types.remove(typeOfViewMembers[i]);
      }
    }
    /**
     * Unregisters a view member type so it is not cached 
     * on behalf on this client.
     * @param typeOfViewMember view member type to un-cache
     */
    public void unregister(ViewMember.Type.WebCacheViewMemberType typeOfViewMember) {
      unregister((ViewMember.Type)typeOfViewMember.m_type);
    }
    /**
     * Unregisters a view member type so it is not cached 
     * on behalf on this client.
     * @param typeOfViewMember view member type to un-cache
     */
    void unregister(ViewMember.Type typeOfViewMember) {
      if (typeOfViewMember == null) {
        return;
      }
      m_types.remove(typeOfViewMember);
    }
    TypeCollection getRegisteredTypes() {
      // Returns a read-only snapshot of the registered types. Later register or unregister calls
      // do not change it.
      TypeCollection tc = new TypeCollection((Type)null);
      tc.addAll(m_types.keys(), false);
      tc.setReadOnly(true);
      return tc;
    }
  }
  
  /**
   * Registers a named client of the artificat caching layer.
   * @param name a unique client name
   * @return a client 
   * @throws IllegalStateException if a client with such name exists already
   */
  public Client registerClient(String name) {
    // A null name yields null rather than a client.
    if (name == null)
      return null;
    // Names are unique per manager. A duplicate throws with the name as the message, and the
    // existing client stays.
    if (m_registeredClients.containsKey(name))
      throw new IllegalStateException(name);
    Client client = new Client();
    m_registeredClients.put(name, client);
    return client;
  }
  
  public Client getClient(String name) {
    if (name == null)
      return null;
    return (Client)m_registeredClients.get(name);
  }
  
  public Client[] getAllRegisteredClients() {
    Client[] cl = new Client[0];
    boolean done = false;
    while (!done) {
      // Retries until a snapshot of the clients is taken, yielding between attempts. The loop
      // never exits while the snapshot keeps throwing.
      try {
        cl = ((Client[])m_registeredClients.values(new Client[0]));
        done = true;
      } catch (Throwable t) {
        Thread.yield();
      }
    }
    return cl;
  }
  
  /**
   * Runs forever on the daemon thread started in the static initializer. Each pass logs off
   * inactive users and refreshes every tip cache of every manager, then sleeps.
   */
  private final static class Timer implements Runnable {
    public void run() {
      while (true) {
        // A snapshot of the managers, so registering or unregistering during a pass does not
        // disturb the loop.
        Object[] mans = m_managers.toArray();
        for (int i = 0; i < mans.length; i++)
          try {
            ArtifactCacheManager am = (ArtifactCacheManager)mans[i];
            am.logoffInactiveUsers();
            ArtifactCache[] tips = (ArtifactCache[])am.m_tipCaches.values(new ArtifactCache[0]);
            for (int j = 0; j < tips.length; j++) {
              tips[j].refresh(null);
            }
          } catch (Throwable t) { }
          try {
            // The period is re-read on every pass, so resetRefreshPeriod takes effect after the
            // current sleep. Example: 30 seconds gives a 30000 ms sleep.
            Thread.sleep(m_refreshPeriod*1000);
            Thread.yield();
          } catch (InterruptedException e) { }
      }
    }
  }
    
  /********************
  * Server interfaces * 
  ********************/

  /**
   * Contexts allow queries to be done in the scope of a baseline.
   */
  public final static class Context implements Serializable {
	  
	private static final long serialVersionUID = 5259988788710525479L;
    String guid = ""; // repository id
    int viewID = -1;   // view id
    int userID = -1; // user id
    /**
     * Double.MIN_VALUE, the smallest positive double, marks the tip. isTip, getCache and equals
     * all compare against it exactly, so a real baseline time must differ from it.
     */
    double dateTime = Double.MIN_VALUE; // date/time
    /**
     * Used by copy. It starts with an empty GUID, no view, no user and the tip date.
     */
    Context() {}
    public Context(String guid, int userID) {
      this.guid = guid;
      this.userID = userID;
      this.viewID = -1;
      this.dateTime = Double.MIN_VALUE;
    }
    public static Context createFrom(String guid, int userID, int viewId, double dt) {
      return new Context(guid, userID, viewId, dt);
    }
    private Context(String guid, int userID, int viewID, double dateTime) {
      this.guid = guid;
      this.userID = userID;
      this.viewID = viewID;
      this.dateTime = dateTime;
    }
    public String getGUID() { return this.guid; }
    public int getUserID() { return this.userID; }
    public int getViewID() { return this.viewID; }
    public double getDateTime() { return this.dateTime; }
    public boolean isTip() { return dateTime == Double.MIN_VALUE; } 
    public ArtifactCacheManager getArtifactCacheManager() {
      return getManager(this.guid);
    }
    public ArtifactCache getArtifactCache() {
      ArtifactCacheManager m = ArtifactCacheManager.getManager(guid);
      if (m == null)
        return null;
      return m.getCache(this);
    }
    User getUserEx() {
      ArtifactCache ac = getArtifactCache();
      if (ac == null)
        return null;
      return ac.getManager().getCache(
          new Context(guid, userID)).getServer().getAdministration().findUser(userID);
    }
    @Override
	public boolean equals(final Object obj) {
		if (this == obj) {
            return true;
        }
        if (!(obj instanceof Context)) {
            return false;
        }
        Context other = (Context) obj;
        // GUIDs are compared by value and the date exactly, so contexts built separately for the
        // same baseline are equal.
        if (!guid.equals(other.guid))
          return false;
        if (viewID != other.viewID)
          return false;
        if (userID != other.userID)
          return false;
        if (this.dateTime != other.dateTime)
          return false;
        return true;
    }
    @Override
	public int hashCode() {
      // For a tip, (int) Double.MIN_VALUE is 0, so the date adds nothing. Example with a null
      // GUID, viewID -1 and userID 7: ((0 * 37 - 1) * 37 + 7) * 37 + 0 = -1110.
      return
        (((guid == null ? 0 : guid.hashCode()) * 37 +
        viewID) * 37 + userID) * 37 + (int)dateTime;
    }
    public Context copy() {
      Context cr = new Context();
      cr.guid = guid;
      cr.viewID = viewID;
      cr.userID = userID;
      cr.dateTime = dateTime;
      return cr;
    }
    /**
     * Baseline key built from the GUID, view ID and date/time. The user ID is not part of it, so
     * users asking for the same view at the same time share one baseline cache. Example with a
     * null GUID, viewID 5 and date d: "V".hashCode() is 86 and "D".hashCode() is 68, giving (0 *
     * 37 + 86 * 5) * 37 + 68 * d = 15910 + 68 * d.
     */
    private double baseLineHash() {
      return
        ((guid == null ? 0 : guid.hashCode()) * 37.0 +
        "V".hashCode() * viewID) * 37.0
        + "D".hashCode() * dateTime;
    }
    Server getServerEx() {
      ArtifactCache ac = getArtifactCache();
      if (ac == null)
        return null;
      return ac.getServer();
    }
    public Server.WebCacheServer getServer() {
      if (getArtifactCacheManager() == null)
        return null; // This is abnormal situation      
      // Returns a new wrapper on each call, bound to this context.
      return new Server.WebCacheServer(this);
    }
    View getViewEx() {
      ArtifactCache ac = getArtifactCache();
      if (ac == null)
        return null;
      User u = getUserEx();
      if (u == null)
        return null;
      return ac.findView(u, viewID);
    }
    public View.WebCacheView getView() {
      View v = getViewEx();
      if (v == null)
        return null;
      return (View.WebCacheView)v.getProxy(this);
    }
    public User.WebCacheUser getUser() {
      ArtifactCacheManager m = getArtifactCacheManager();
      if (m == null)
        return null;
      User u = m.findUser(userID);
      if (u == null)
        return null;
      return (User.WebCacheUser)u.getProxy(this);
    }
    ViewMember transform(ViewMember.WebCacheViewMember vm) {
      if (vm == null)
        return null;
      // The proxy must belong to exactly this context (same GUID, view, user and date); otherwise
      // null is returned.
      return equals(vm.m_context) ? 
          getArtifactCache().findViewMember(
              getUserEx(), (ViewMember)vm.m_liveObject) : null;
    }
    ViewMember.WebCacheViewMember transform(ViewMember vm) {
      if (vm == null)
        return null;
      return (ViewMember.WebCacheViewMember)vm.getProxy(this);
    }
    /**
     * @param url a reference to a view member stored in a baseline associated
     * with this context.
     * @return a view member proxy object or null 
     */
    public ViewMember.WebCacheViewMember resolve(final String url) {
      if (url == null || url.length() == 0)
        return null;
      String address, port, projectID, viewID, type, viewMemberID;   
      // The pattern yields the address, port, project ID, view ID, view member ID and type name in
      // entries 1 to 6.
      String[] components = Platform.parse(url,
          "starteam://(.+):(\\d+)/(\\d+);ns=Project;scheme=id/(\\d+);ns=View;scheme=id/(\\d+);ns=(\\w+)");
      // URLs that do not match the pattern yield too few entries and resolve to null.
      if (components.length < 7)
        return null;
      address = components[1];
      port = components[2];
      projectID = components[3];
      viewID = components[4];
      viewMemberID = components[5];
      type = components[6];
      // Parsed
      try {
        Server.WebCacheServer server = getServer();
        if (server == null)
          return null;
        // Step 1: check the address and the port
        if (!server.getAddress().equals(address) || server.getPort() != Integer.parseInt(port, 10))
          return null;
        Type.WebCacheType t = server.findType(type);
        if (!(t instanceof ViewMember.Type.WebCacheViewMemberType))
          return null;
        // Step 2: - check the project ID
        Project.WebCacheProject prj = server.findProject(Integer.parseInt(projectID, 10));
        if (prj == null)
          return null;
        // Step 3: check the view ID
        final View.WebCacheView view = prj.findView(Integer.parseInt(viewID, 10));
        if (view == null)
          return null;
        ViewMember.Type.WebCacheViewMemberType type2 = (ViewMember.Type.WebCacheViewMemberType) t; 
        // Step 4: check if that viewmember type is cached
        if (!getArtifactCache().isCached(view, type2))
          return null;
        // Step 5: try to look up a viewmember by id
        return view.findViewMember(type2, Integer.parseInt(viewMemberID, 10));
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }
  
  /**
   * Checks whether a baseline cache exists for the given context.
   * @param context an opaque object representing an artifact cache, 
   * a user and a baseline
   */
  public boolean hasCache(Context context) {
    return m_baseLines.containsKey(getBaselineKey(context));
  }
  
  /**
   * Key of a baseline cache
   * @param context
   * @return for a baseline
   */
  private static Double getBaselineKey(Context context) {
    return new Double(context.baseLineHash());
  }

  /**
   * Key of the tip cache
   * @param context
   * @return for a tip
   */
  static Integer getTipKey(Context context) {
    // Every context maps to the same key of -1, so a manager holds at most one tip cache, whatever
    // the user or view in the context. Registering the same server again replaces that entry.
    return new Integer(-1);
  }

  /**
   * Returns the tip or the baseline cache for the given context, creating
   * the baseline cache on demand.
   * @param context an opaque object representing an artifact cache, 
   * a user and a baseline
   */
  public ArtifactCache getCache(Context context) {
    if (context == null)
      return null;
    // Tips are precomputed
    ArtifactCache tip = (ArtifactCache)m_tipCaches.get(getTipKey(context));
    if (context.isTip()) {
      return tip;
    }
    Double k = getBaselineKey(context);
    ArtifactCache baseline = (ArtifactCache)m_baseLines.get(k);    
    if (baseline != null)
      return baseline;
    View view = null;
    // Baselines are only built for the server of this manager's tip. A context carrying another
    // GUID yields null.
    Server server = tip.getServer();
    if (!server.getRepositoryID().toString().equals(context.guid))
      return null;
    // ViewID
    if (context.viewID != -1) {
      server.refreshProjects();
      Project[] projects = server.getProjects();
      for (int i = 0; i < projects.length; i++) {
        try {
          projects[i].refreshViews();
        }
        catch (ServerException ex) {
            // Errors refreshing the views of a project are ignored
            if (ex.getClassName().equals("CStProjectManagerException") && ex.getErrorCode() == 300)
            {
            }
        }
      } 
      view = server.findView(context.viewID);
      if (view == null)
        return null;
    }
    if (context.dateTime != Double.MIN_VALUE) {
      if (view == null)
        return null;
      DateTime dt = new DateTime(context.dateTime);
      // The baseline cache logs on with the tip's host, port, logon name and password, i.e. the
      // registering administrator's credentials.
      ServerInfo info = new ServerInfo();
      info.setHost(server.getAddress());
      info.setPort(server.getPort());
      info.setUserName(server.getLoggedInUser().getLogOnName());
      info.setPassword(tip.m_password);
      // Checks again under the manager lock, so concurrent requests for the same baseline create
      // only one ArtifactCache. The cache goes into m_baseLines before its view and members are
      // loaded.
      synchronized (this) {
        baseline = (ArtifactCache)m_baseLines.get(k);
        if (baseline != null) 
          return baseline;
        baseline = new ArtifactCache(info, this, true);
        m_baseLines.put(k, baseline);
        try {
        Server baselineServer = baseline.getServer();
        baselineServer.refreshProjects();
        Project prj = baselineServer.findProject(view.getProject().getID());
        prj.refreshViews();
        view = prj.findView(view.getID());
        baseline.cacheRolledBackView(new View(view, ViewConfiguration.createFrom(dt)));
        // Cache the view member types registered by all the clients
        Client[] allClients = getAllRegisteredClients();
        for (int i = 0; i < allClients.length; i++) {
            baseline.cacheViewMembers(
                (ViewMember.Type[])allClients[i].getRegisteredTypes().toArray(new ViewMember.Type[0]));
        }
        } catch (RuntimeException e) {
          m_baseLines.remove(k);
          // Before cacheRolledBackView the cache is not yet a baseline, and close() would treat
          // it as the tip (logging users off and dropping the JobRunner registration).
          if (baseline.isBaseline())
            baseline.close();
          else
            baseline.getServer().disconnect();
          throw e;
        }
      }
      return baseline;
    } else {
      return null;
    }
  }
  
  public ArtifactCache[] getAllHistoricalCaches() {
    ArtifactCache[] cr = new ArtifactCache[0];
    boolean done = false;
    // Same retry-and-yield loop as getAllRegisteredClients, over the baseline caches.
    while (!done) {
      try {
        cr = (ArtifactCache[]) m_baseLines.values(new ArtifactCache[0]);
        done = true;
      } catch (Throwable t) {
        Thread.yield();
      }
    }
    return cr;
  }

  /**
   * Checks the read permission for a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @return true if the principal has permission to view the object
   */
  public boolean canAccessForReading(
      Principal.WebCachePrincipal u, Securable s) {
    if (s instanceof LiveObject.WebCacheLiveObject)
      return hasRights((Principal)u.m_liveObject,
          (ISecurable)((LiveObject.WebCacheLiveObject)s).m_liveObject, 
          ArtifactCacheManager.forRead);
    else if (s instanceof Filter.WebCacheFilter)
      return hasRights((Principal)u.m_liveObject, 
          ((Filter.WebCacheFilter)s).m_filter, ArtifactCacheManager.forRead);
    // Anything that is neither a live object nor a filter must be a Query.WebCacheQuery, or the
    // cast fails. The same rule holds for the other Securable overloads below.
    return hasRights((Principal)u.m_liveObject, 
        ((Query.WebCacheQuery)s).m_query, ArtifactCacheManager.forRead);
  }
  
  /**
   * Checks the read permission for a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @return true if the principal has permission to view the object
   */
  boolean canAccessForReading(
      Principal u, ISecurable s) {
    return hasRights(u, 
        s, ArtifactCacheManager.forRead);
  }
  
  /**
   * Checks the read permission for the container of a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @return true if the principal has permission to view a container identified
   * by the argument and their descendant containers
   */
  public boolean canAccessContainerForReading(
      Principal.WebCachePrincipal u, Securable s) {
    if (s instanceof LiveObject.WebCacheLiveObject)
      return canAccessContainerForReading(
          (Principal)u.m_liveObject,(ISecurable)(
              (LiveObject.WebCacheLiveObject)s).m_liveObject);
    else if (s instanceof Filter.WebCacheFilter)
      return canAccessContainerForReading(
          (Principal)u.m_liveObject, ((Filter.WebCacheFilter)s).m_filter);
    return  canAccessContainerForReading(
        (Principal)u.m_liveObject, ((Query.WebCacheQuery)s).m_query);
  }
  
  /**
   * Checks the read permission for the container of a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @return true if the principal has permission to view a container identified
   * by the argument and their descendant containers
   */
  boolean canAccessContainerForReading(
      Principal u, ISecurable s) {
    return hasContainerRights(
        u, s, ArtifactCacheManager.forRead);
  }

  /**
   * Checks the specified permission for a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @param p a permission 
   * @return true if the principal has the permission for the object
   */
  public boolean hasRight(Principal.WebCachePrincipal u, 
      Securable s, Permission p) {
    if (s instanceof LiveObject.WebCacheLiveObject)
      return hasRight((Principal)u.m_liveObject, (ISecurable)(
          (LiveObject.WebCacheLiveObject)s).m_liveObject, p);
    else if (s instanceof Filter.WebCacheFilter)
      return hasRight((Principal)u.m_liveObject, 
          ((Filter.WebCacheFilter)s).m_filter, p);
    return hasRight((Principal)u.m_liveObject, 
        ((Query.WebCacheQuery)s).m_query, p);
  }
  

  /**
   * Checks the specified permission for a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @param p a permission 
   * @return true if the principal has the permission for the object
   */
  boolean hasRight(Principal u, 
      ISecurable s, Permission p) {
    return hasRights(u, s, new PermissionCollection(new Permission[] { p })); 
  }
  
  /**
   * Checks the specified permissions for a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @return true if the principal has the permissions for the object
   * @see Permission#GENERIC_SEE_OBJECT  
   * @see Permission#GENERIC_CREATE_NEW_OBJECT  
   * @see Permission#GENERIC_DELETE_OBJECT  
   * @see Permission#GENERIC_REVISE_OBJECT_PROPERTIES  
   * @see Permission#GENERIC_REVISE_OBJECT  
   * @see Permission#GENERIC_GRANT_PERMISSION_TO_OBJECT  
   */
  public boolean hasRights(Principal.WebCachePrincipal u, 
      Securable s, PermissionCollection p) {    
    if (s instanceof LiveObject.WebCacheLiveObject)
      return hasRights((Principal)u.m_liveObject, (ISecurable)(
          (LiveObject.WebCacheLiveObject)s).m_liveObject, p);
    else if (s instanceof Filter.WebCacheFilter)
      return hasRights((Principal)u.m_liveObject, 
          ((Filter.WebCacheFilter)s).m_filter, p);
    return hasRights((Principal)u.m_liveObject, 
        ((Query.WebCacheQuery)s).m_query, p);
  }

  /**
   * Checks the specified permissions for a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @return true if the principal has the permissions for the object
   * @see Permission#GENERIC_SEE_OBJECT  
   * @see Permission#GENERIC_CREATE_NEW_OBJECT  
   * @see Permission#GENERIC_DELETE_OBJECT  
   * @see Permission#GENERIC_REVISE_OBJECT_PROPERTIES  
   * @see Permission#GENERIC_REVISE_OBJECT  
   * @see Permission#GENERIC_GRANT_PERMISSION_TO_OBJECT  
   */
  boolean hasRights(Principal u, ISecurable s, PermissionCollection p) {
      // Rights are checked against the user's tip cache, because this context has no view and the
      // tip date, even when the object came from a baseline.
      return getCache(new Context(m_guid, u.getID())).
          hasRights(u, s, p, false);
  }
  
  /**
   * Checks the specified permission for the container of a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @see Permission#GENERIC_SEE_OBJECT  
   * @see Permission#GENERIC_CREATE_NEW_OBJECT  
   * @see #canCreateArtifactType(Principal, ISecurableContainer, Type)
   * @see Permission#GENERIC_DELETE_OBJECT  
   * @see Permission#GENERIC_REVISE_OBJECT_PROPERTIES  
   * @see Permission#GENERIC_REVISE_OBJECT  
   * @see Permission#GENERIC_GRANT_PERMISSION_TO_OBJECT  
   * @return true if the principal has the permission for the container
   */
  public boolean hasContainerRight(Principal.WebCachePrincipal u, 
      Securable s, Permission p) {
    if (s instanceof LiveObject.WebCacheLiveObject)
      return hasContainerRight((Principal)u.m_liveObject, (ISecurable)(
          (LiveObject.WebCacheLiveObject)s).m_liveObject, p);
    else if (s instanceof Filter.WebCacheFilter)
      return hasContainerRight((Principal)u.m_liveObject, 
          ((Filter.WebCacheFilter)s).m_filter, p);
    return hasContainerRight((Principal)u.m_liveObject, 
        ((Query.WebCacheQuery)s).m_query, p);
  }
  
  /**
   * Checks the specified permission for the container of a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @see Permission#GENERIC_SEE_OBJECT  
   * @see Permission#GENERIC_CREATE_NEW_OBJECT  
   * @see #canCreateArtifactType(Principal, ISecurableContainer, Type)
   * @see Permission#GENERIC_DELETE_OBJECT  
   * @see Permission#GENERIC_REVISE_OBJECT_PROPERTIES  
   * @see Permission#GENERIC_REVISE_OBJECT  
   * @see Permission#GENERIC_GRANT_PERMISSION_TO_OBJECT  
   * @return true if the principal has the permission for the container
   */
  boolean hasContainerRight(Principal u, ISecurable s, Permission p) {
    return hasContainerRights(u, s, new PermissionCollection(new Permission[] { p })); 
  }
  
  /**
   * Checks the specified permissions for the container of a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @return true if the principal has the permissions for the container
   * @see Permission#GENERIC_SEE_OBJECT  
   * @see Permission#GENERIC_CREATE_NEW_OBJECT  
   * @see #canCreateArtifactType(Principal, ISecurableContainer, Type)
   * @see Permission#GENERIC_DELETE_OBJECT  
   * @see Permission#GENERIC_REVISE_OBJECT_PROPERTIES  
   * @see Permission#GENERIC_REVISE_OBJECT  
   * @see Permission#GENERIC_GRANT_PERMISSION_TO_OBJECT  
   */
  public boolean hasContainerRights(Principal.WebCachePrincipal u, 
      Securable s, PermissionCollection p) {    
    if (s instanceof LiveObject.WebCacheLiveObject)
      return hasContainerRights((Principal)u.m_liveObject, (ISecurable)(
          (LiveObject.WebCacheLiveObject)s).m_liveObject, p);
    else if (s instanceof Filter.WebCacheFilter)
      return hasContainerRights((Principal)u.m_liveObject, 
          ((Filter.WebCacheFilter)s).m_filter, p);
    return hasContainerRights((Principal)u.m_liveObject, 
        ((Query.WebCacheQuery)s).m_query, p);
  }
  
  /**
   * Checks the specified permissions for the container of a securable object.
   * @param u a principal
   * @param s a securable cached/synchronized object
   * @return true if the principal has the permissions for the container
   * @see Permission#GENERIC_SEE_OBJECT  
   * @see Permission#GENERIC_CREATE_NEW_OBJECT  
   * @see #canCreateArtifactType(Principal, ISecurableContainer, Type)
   * @see Permission#GENERIC_DELETE_OBJECT  
   * @see Permission#GENERIC_REVISE_OBJECT_PROPERTIES  
   * @see Permission#GENERIC_REVISE_OBJECT  
   * @see Permission#GENERIC_GRANT_PERMISSION_TO_OBJECT  
   */
  boolean hasContainerRights(Principal u, ISecurable s, PermissionCollection p) {
      return getCache(new Context(m_guid, u.getID())).
          hasContainerRights(u, s, p, false);
  }
  
  /**
   * Checks the specified permission on artifacts of a type in a container.
   * @param u a principal
   * @param c a securable cached/synchronized container
   * @param t an artifact type
   * @see Permission#GENERIC_SEE_OBJECT  
   * @see Permission#GENERIC_CREATE_NEW_OBJECT  
   * @see #canCreateArtifactType(Principal, ISecurableContainer, Type)
   * @see Permission#GENERIC_DELETE_OBJECT  
   * @see Permission#GENERIC_REVISE_OBJECT_PROPERTIES  
   * @see Permission#GENERIC_REVISE_OBJECT  
   * @see Permission#GENERIC_GRANT_PERMISSION_TO_OBJECT  
   * @return true if the principal has the permission
   */
  public boolean hasContainerRight(Principal.WebCachePrincipal u, 
      SecurableContainer c, Type.WebCacheType t, Permission p) {
    if (c instanceof LiveObject.WebCacheLiveObject)
      return hasContainerRight((Principal)u.m_liveObject, (ISecurableContainer)(
          (LiveObject.WebCacheLiveObject)c).m_liveObject, t.m_type, p);
    // A container that is not a live object must be a Type.WebCacheType, or the cast fails.
    return hasContainerRight((Principal)u.m_liveObject, 
        ((Type.WebCacheType)c).m_type, t.m_type, p);
  }
  
  /**
   * Checks the specified permission on artifacts of a type in a container.
   * @param u a principal
   * @param c a securable cached/synchronized container
   * @param t an artifact type
   * @see Permission#GENERIC_SEE_OBJECT  
   * @see Permission#GENERIC_CREATE_NEW_OBJECT  
   * @see #canCreateArtifactType(Principal, ISecurableContainer, Type)
   * @see Permission#GENERIC_DELETE_OBJECT  
   * @see Permission#GENERIC_REVISE_OBJECT_PROPERTIES  
   * @see Permission#GENERIC_REVISE_OBJECT  
   * @see Permission#GENERIC_GRANT_PERMISSION_TO_OBJECT  
   * @return true if the principal has the permission
   */
  boolean hasContainerRight(Principal u, ISecurableContainer c, Type t, Permission p) {
    return getCache(new Context(m_guid, u.getID())).
        hasContainerRights(u, c, t, p);
  }
  
  /**
   * Checks if the given user can create an artifact of the specified type in the
   * given container.
   * @param u a principal
   * @param s a view cached/synchronized container
   * @param c a securable cached/synchronized artifact type
   * @return true if the principal can create artifacts of the type in the container
   */
  public boolean canCreateArtifactType(Principal.WebCachePrincipal u, 
      SecurableContainer s, Type.WebCacheType c) {
    if (s instanceof LiveObject.WebCacheLiveObject)
      return canCreateArtifactType(
          (Principal)u.m_liveObject, 
          (ISecurableContainer)((
          LiveObject.WebCacheLiveObject)s).m_liveObject, c.m_type);
    return canCreateArtifactType(
        (Principal)u.m_liveObject, 
        ((
        Type.WebCacheType)s).m_type, c.m_type);
  }
  
  /**
   * Checks if the given user can create an artifact of the specified type in the
   * given container.
   * @param u a principal
   * @param s a view cached/synchronized container
   * @param c a securable cached/synchronized artifact type
   * @return true if the principal can create artifacts of the type in the container
   */
  boolean canCreateArtifactType(Principal u, ISecurableContainer s, Type c) {
    // Creating an artifact type means holding GENERIC_CREATE_NEW_OBJECT for that type in the
    // container.
    return hasContainerRight(u, s, c, Permission.GENERIC_CREATE_NEW_OBJECT);
  }
  
  /**
   * Deletes a cache from this facade.
   * @param context a user context or null (in which case, the method is
   * a no-op.
   */
  public void dropCache(Context context) {
    if (context == null)
      return;
    ArtifactCache cache = null;
    // For a tip context this removes the one shared tip entry of this manager. A missing entry
    // makes this a no-op.
    if (context.isTip()) {
      // Delete the tip cache as well.
      Integer k = getTipKey(context);
      cache  = (ArtifactCache)m_tipCaches.remove(k);
    } else {
      Double k = getBaselineKey(context);
      cache  = (ArtifactCache)m_baseLines.remove(k);
    }
    // The cache is closed only after it has left the table, so getCache does not return a closed
    // cache afterwards.
    if (cache != null)
      cache.close();
  }

  /*************************************/
  // Marshalling of the live objects   //
  /*************************************/

  /**
   * Refreshes the live object.  Live objects include: Views, Projects,
   * Labels, etc (see LiveObject).
   * @param u a logged on user
   * @param lo a live cylavan object   
   * @return an equivalent object cached for this user
   */
  LiveObject refresh(User u, LiveObject lo) {
    if (u == null || lo == null)
      Assert.argIsTrue(false, "u == null || lo == null");
    Context context = new Context(m_guid, u.getID());
    ArtifactCache cache = getCache(context);
    // Each kind of live object is looked up again in this user's cache. Kinds other than those
    // listed fail the assertion.
    if (lo instanceof ViewMember) {
      return cache.findViewMember(u, (ViewMember)lo);
    }
    else if (lo instanceof Project) {
      return cache.findProject(u, lo.getID());
    }
    else if (lo instanceof View) {
      return cache.findView(u, lo.getID());
    }
    else if (lo instanceof Label) {
      // A label is found through its view, so the view must be visible to the user in this cache.
      return cache.findView(u, ((Label)lo).getView().getID()).findLabel(lo.getID());
    }
    else if (lo instanceof User) {
      return findUser(lo.getID());
    }
    else if (lo instanceof Group) {
      return findGroup(lo.getID(), context);
    }
    Assert.argIsTrue(false, lo.getClass().getName());
    return null;
  }

  /**
   * Refreshes the property.
   * @param u a logged on user
   * @param p a live property object
   * @return an equivalent object cached for this user
   */
  Property refresh(User u, Property p) {
    if (u == null || p == null)
      Assert.argIsTrue(false, "u == null || p == null");
    return p.getType().getProperties().find(p.getID());
  }

  /**
   * Refreshes and returns the copy of the artifact synchronized
   * with the cache
   * @param u a logged on user
   * @param lo a live object
   * @return an equivalent object cached for this user 
   * @see LiveObject    
   * @see View    
   * @see ViewMember   
   * @see Project
   * @see Label  
   * @see User    
   * @see Group
   */
  LiveObject select(User u, LiveObject lo) {
    if (u == null || lo == null)
      Assert.argIsTrue(false, "u == null || lo == null");
    if (lo instanceof ViewMember) {
      View view = ((ViewMember)lo).getView();
      ViewMember.Type type = (ViewMember.Type) lo.getType();
      ViewMember stale = view.findViewMember(type, lo.getID()); 
      
      // Refuses a view member whose snapshot time differs from the one now in its view, so an
      // out-of-date copy cannot be selected.
      if (!stale.getSnapshotTime().equals(((ViewMember)lo).getSnapshotTime())) {
        throw new ProtocolException.CommandExceptionEx()
        .nwSDKRE("ERROR_VIEWMEMBER_OUT_OF_DATE_FMT",
            Res.formatKey("ERROR_VIEWMEMBER_OUT_OF_DATE_FMT", new Object[] { stale.getDisplayName(false) }));
      }
      
      ViewMember saved = 
        getCache(new Context(m_guid, u.getID())).findViewMember(u, (ViewMember)lo);      
      
      // The returned member is a disembodied copy carrying the caller's values, not the object
      // held in the cache.
      ViewMember clone = 
        saved.getView().getDisembodiedViewMember(
            (ViewMember.Type)lo.getType(), lo.getID());
      ((ViewMember)lo).copyInto(clone, 1);
      if (clone instanceof Item) {
        // Items are replaced by the result of swapInPlace before being marked disembodied.
        clone = ((ViewMember.Type)clone.getType()).swapInPlace(null, new Item[] { (Item)clone })[0];
      }
      clone.setDisembodied(true);
      // The parent folder is copied the same way, so the clone does not point at the cached
      // folder.
      if (saved.getParentFolder() != null) {    
        Folder parent = saved.getParentFolder();
        Folder vma = (Folder)saved.getView().getDisembodiedViewMember(
            (ViewMember.Type)parent.getType(), parent.getID());
        vma = (Folder)((ViewMember.Type)vma.getType()).swapInPlace(null, new Item[] { vma })[0];
        vma.setDisembodied(true);
        clone.setParentFolder(vma);
      }
      return clone;
    }
    else if (lo instanceof Project) {
      // Projects, views, labels, users and groups are returned as copies, not as the cached
      // instances.
      return ((Project)lo).copy(1);
    }
    else if (lo instanceof View) {
      return ((View)lo).copy(1);
    }
    else if (lo instanceof Label) {
      return ((Label)lo).copy();
    }
    else if (lo instanceof User) {
      return ((User)lo).copy();
    }
    else if (lo instanceof Group) {
      return ((Group)lo).copy();
    }
    Assert.argIsTrue(false, lo.getClass().getName());
    return null;
  }
}
