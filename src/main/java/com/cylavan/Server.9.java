package com.cylavan;
import com.cylavan.events.WebCacheGroupListener;
import com.cylavan.events.WebCacheProjectListener;
import com.cylavan.events.WebCacheTypeListener;
import com.cylavan.events.WebCacheUserListener;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.exceptions.TypeNotFoundException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

public class Server
{
	/** Cached class references used when matching web cache component constructors. */
	static Class class$com$cylavan$ArtifactCacheManager$Context, class$com$cylavan$LiveObject;

	/**
	 * Represents a user session on the server.
	 */
	public static final class Session
	{
		Session(Server server, GUID clientID, int userID)
		{
			m_server = server;
			m_clientID = clientID;
			m_userID = userID;
		}

		private Server m_server;
		private GUID m_clientID;
		private int m_userID;

		/**
		 * Returns the ID for this {@link Session}.
		 * @return the ID for this {@link Session}
		 */
		public GUID getID()
		{
			return m_clientID;
		}
		/**
		 * Returns the {@link User} of this {@link Session}. 
		 * @return the {@link User} of this {@link Session}
		 */
		public User getUser()
		{
			// The user is looked up by ID on every call, not held by the session.
			return m_server.findUser(m_userID);
		}

		int getUserID()
		{
			return m_userID;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer(200);
			sb.append("Server session: ID="); //$NON-NLS-1$
			sb.append(getID());
			sb.append(", UserID="); //$NON-NLS-1$
			sb.append(m_userID);
			return sb.toString();
		}

	}

	/**
	 * Handles the CacheManager's functionality as it manages Caches.
	 */

	public static final class CacheController
	{
		private CacheController()
		{
		}

		/**
		 * Gets the maximum number of Caches that the CacheManager can have in use at a given time.
		 * 
		 * @return The maximum number of Caches that the CacheManager can have in use at a given time.
		 */
		public static int getMaxCaches()
		{
			// The limit is static, so it applies to every cache manager in the process.
			return Server_CacheManagerCollection.getMaxCaches();
		}

		/**
		 * Sets the maximum number of Caches that the CacheManager can have in use
		 * at a given time.
		 *  
		 * @param maxCaches The maximum number of Caches allowed.
		 */
		public static void setMaxCaches(int maxCaches)
		{
			Server_CacheManagerCollection.setMaxCaches(maxCaches);
		}

	}

	/**
	 * A file attached to an e-mail, with its name and content type.
	 */
	public static final class EmailAttachment
	{
		private java.io.File m_file;
		private String m_name;
		private String m_contentType;

		public EmailAttachment(java.io.File file, String name, String contentType)
		{
			m_file = file;
			m_name = name;
			m_contentType = contentType;
		}

		public String getName()
		{
			return m_name;
		}

		public String getContentType()
		{
			return m_contentType;
		}

		protected InputStream getInputStream() throws IOException
		{
			// Each call opens a new 64 KB buffered stream on the file, which the caller must
			// close.
			return new BufferedInputStream(new FileInputStream(m_file), 65536);
		}
	}

	/**
	 * Runs tasks on up to m_nThreads daemon worker threads and rethrows a failure
	 * raised by a task once all workers have finished.
	 */
	static final class ThreadPool
	{
		private static final class WorkerThread extends Thread
		{

			ThreadPool m_pool;

			private WorkerThread(ThreadPool pool)
			{
				m_pool = pool;
				setDaemon(true);
			}

			public void run()
			{
				Runnable work = null;
				// The size is read outside the lock and checked again inside it, since another
				// worker may take the last task in between.
				while (m_pool.m_taskQueue.size() > 0)
				{
					synchronized (m_pool.m_taskQueue)
					{
						if (m_pool.m_taskQueue.size() > 0)
							work = (Runnable) m_pool.m_taskQueue.remove(0);
					}
					if (work != null)
					{
						try
						{
							work.run();
						}
						catch (Throwable t)
						{
							// Clearing the queue stops queued tasks from starting, but tasks
							// already running on other workers finish. If several fail, the last
							// one to store its failure is the one rethrown.
							m_pool.m_exception = t;
							
							synchronized (m_pool.m_taskQueue)
							{
								m_pool.m_taskQueue.clear();
							}
						}
					}
					// Reset so that when the queue empties between the two checks, the previous
					// task is not run again.
					work = null;
				}
				m_pool.m_threads.remove(this);
			}
		}

		private int m_nThreads;
		private Vector m_taskQueue;
		private Hashtable m_threads;
		private Throwable m_exception;

		public ThreadPool(int nThreads)
		{
			m_nThreads = nThreads;
			m_taskQueue = new Vector();
			m_threads = new Hashtable();
		}

		public void run(Runnable[] tasks)
		{
			// With no worker threads, or a single task, tasks run inline on the calling thread in
			// array order and a failure propagates unwrapped. An empty array with threads
			// configured queues nothing, starts no workers and returns at once.
			if (m_nThreads == 0 || tasks.length == 1)
			{
				for (int i = 0; i < tasks.length; i++)
				{
					Runnable task = tasks[i];
					task.run();
				}
				return;
			}

			for (int i = 0; i < tasks.length; i++)
			{
				m_taskQueue.add(tasks[i]);
			}

			// Never more workers than tasks. For example, 10 tasks with 4 threads start 4 workers,
			// and 3 tasks with 4 threads start 3.
			int nThreads = (tasks.length > m_nThreads ? m_nThreads : tasks.length);
			for (int i = 0; i < nThreads; i++)
			{
				WorkerThread worker = new WorkerThread(this);
				// A worker is registered before it starts because it removes itself when its loop
				// ends. Registering after start could let a fast worker remove itself first,
				// leaving an entry the wait loop below would never see cleared.
				m_threads.put(worker, worker);
				worker.start();
			}

			// Polls every 100 ms and ignores interrupts, so this returns only after every worker
			// has exited.
			while (m_threads.size() > 0)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
			
			if (m_exception != null)
			{
				// SDK exceptions are rethrown as they are; anything else is wrapped, keeping its
				// message and cause.
				if (m_exception instanceof SDKRuntimeException)
					throw (SDKRuntimeException) m_exception;
				else
					throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, m_exception.getMessage(), m_exception);					
			}

		}
	}

	/**
	 * Server view whose projects, types, users and groups come from the WebCache artifact cache.
	 * 
	 * @see LiveObject
	 */
	public static final class WebCacheServer
	{
		/**
		 * One table holds two kinds of entries: type name to property name (a String) and class
		 * name to component Class. The lookups tell them apart by the value's runtime type.
		 */
		private static Hashtable m_registeredWebCacheDefinitions = new Hashtable();
		private static Hashtable m_registeredWebCacheConstructors = new Hashtable();

		/**
		 * Registers the property of the given type whose value selects a component class, and
		 * the component classes that values of that property are mapped to by class name.
		 *
		 * @param typeName the type whose property values are mapped to components. This parameter may not 
		 * be <code>null</code>. <p/>
		 * @param propertyName the property whose value is associated with the component. This parameter
		 * may not be <code>null</code>. <p/>
		 * @param componentClasses an array of component classes. The array may not
		 * be <code>null</code>.<p/>
		 */

		public static void declareWebCacheDefinitions(String typeName, String propertyName, Class[] componentClasses)
		{
			if (typeName == null)
				Assert.nullArgument("typeName"); //$NON-NLS-1$
			if (propertyName == null)
				Assert.nullArgument("propertyName"); //$NON-NLS-1$
			if (componentClasses == null)
				Assert.nullArgument("component classes"); //$NON-NLS-1$
			// Every class is checked before anything is stored, so a rejected class leaves the
			// definitions unchanged. Constructors already cached for earlier classes in the array
			// stay cached.
			for (int i = 0; i < componentClasses.length; i++)
			{
				cacheWebCacheConstructors(componentClasses[i]);
			}
			m_registeredWebCacheDefinitions.put(typeName, propertyName);

			for (int i = 0; i < componentClasses.length; i++)
			{
				// Keyed by the fully qualified class name, so a property value selects a component
				// only when its string form equals that name exactly.
				m_registeredWebCacheDefinitions.put(componentClasses[i].getName(), componentClasses[i]);
			}

		}

		/**
		 * Finds and caches a constructor taking (Context, LiveObject, ...); rejects private
		 * classes and classes without such a constructor.
		 */
		private static void cacheWebCacheConstructors(Class clazz)
		{
			// A constructor cached earlier skips the scan, but the private-class check below still
			// runs.
			Constructor constructor = (Constructor) m_registeredWebCacheConstructors.get(clazz);
			try
			{
				if (constructor == null)
				{
					Constructor[] list = clazz.getDeclaredConstructors();
					for (int i = 0; i < list.length; i++)
					{
						Constructor constructor2 = list[i];
						Class[] params = constructor2.getParameterTypes();
						// Only the first two parameter types are checked. When several
						// constructors match, the last one in the returned array is kept.
						if (params != null && params.length >= 2)
						{
							if ((class$com$cylavan$ArtifactCacheManager$Context == null ? class$com$cylavan$ArtifactCacheManager$Context = class$("com.cylavan.ArtifactCacheManager$Context") : class$com$cylavan$ArtifactCacheManager$Context).isAssignableFrom(params[0]) //$NON-NLS-1$
									&& (class$com$cylavan$LiveObject == null ? class$com$cylavan$LiveObject = class$("com.cylavan.LiveObject") : class$com$cylavan$LiveObject).isAssignableFrom(params[1])) //$NON-NLS-1$
							{
								m_registeredWebCacheConstructors.put(clazz, constructor = constructor2);
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
			}
			// A private class is rejected even when a matching constructor was found and cached.
			if (Modifier.isPrivate(clazz.getModifiers()) || constructor == null)
				throw new IllegalArgumentException();
		}
		
		static String lookUpWebCacheDefinitionProperty(String typeName)
		{
			Object result = m_registeredWebCacheDefinitions.get(typeName);
			if (result instanceof String)
				return (String) result;
			else
				return null;
		}

		static Class lookUpWebCacheDefinitionClass(String propertyValue)
		{
			Object classValue = m_registeredWebCacheDefinitions.get(propertyValue);
			return (Class) classValue;
		}

		/**
		 * Returns the plain proxy when the type has no registered property, the type lacks that
		 * property, the object's value is null, or no class is registered for the value.
		 */
		static LiveObject.WebCacheLiveObject newWebCacheObject(ArtifactCacheManager.Context context, Type type, LiveObject obj)
		{
			String propertyName = lookUpWebCacheDefinitionProperty(type.getName());
			if (propertyName != null)
			{
				Property p = type.getProperties().find(propertyName);
				if (p != null)
				{
					Object propvalue = obj.getValue(p);
					if (propvalue != null)
					{
						Class componentClass = lookUpWebCacheDefinitionClass(propvalue.toString());
						if (componentClass != null)
						{
							return createWebCacheObject(context, type, componentClass, obj);
						}
					}
				}
			}
			return obj.getProxy(context);
		}

		static LiveObject.WebCacheLiveObject createWebCacheObject(ArtifactCacheManager.Context context, Type type, Class componentClass, LiveObject object)
		{
			try
			{
				// A class never passed through declareWebCacheDefinitions has no cached
				// constructor, so the resulting exception ends up in the catch below.
				Constructor constructor = (Constructor) m_registeredWebCacheConstructors.get(componentClass);
				return (LiveObject.WebCacheLiveObject) constructor.newInstance(new Object[]
				{
						context, object
				});
			}
			catch (Throwable t)
			{
				Assert.internalError(t.getMessage());
				// Reached only if internalError returns.
				return null;
			}
		}	

		private ArtifactCacheManager.Context m_context;	

		WebCacheServer(ArtifactCacheManager.Context context)
		{
			m_context = context;
		}	

		/**
		 * Gets the WebCache context for this instance.
		 */
		public ArtifactCacheManager.Context getContext()
		{
			return m_context;
		}

		/**
		 * Gets the user account that is currently logged into this server.
		 */
		public User.WebCacheUser getLoggedInUser()
		{
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}
			// The ID comes from the server's logged-in user and is resolved through the cache
			// manager, so this is null when the manager does not know that user.
			int id = m_context.getServerEx().getLoggedInUser().getID();
			return findUser(id);
		}

		/**
		 * Gets the current time on the server.
		 * @return the current {@link DateTime} on the server
		 */
		public DateTime getCurrentTime()
		{

			return JobRunner.queryCurrentTime(m_context.getUserEx(), m_context.getArtifactCacheManager());
		}

		/** 
		 * Gets the address of the server
		 */
		public String getAddress()
		{
			return m_context.getServerEx().getAddress();
		}

		/** 
		 * Gets the port of the server
		 */
		public int getPort()
		{
			return m_context.getServerEx().getPort();
		}

		/** 
		 * Gets ServerInfo of the server
		 */
		public ServerInfo getServerInfo()
		{
			return m_context.getServerEx().getServerInfo();
		}

		Project.WebCacheProject[] getCachedProjects()
		{
			Project[] list = m_context.getArtifactCache().getProjects(m_context.getUserEx());
			Project.WebCacheProject[] wclist = new Project.WebCacheProject[list.length];
			for (int i = 0; i < list.length; i++)
			{
				wclist[i] = new Project.WebCacheProject(m_context, list[i]);
			}
			return wclist;
		}

		Project.WebCacheProject findCachedProject(int projectID)
		{
			ArtifactCache cache = m_context.getArtifactCache();
			if (cache == null)
			{
				return null;
			}
			Project p = cache.findProject(m_context.getUserEx(), projectID);
			if (p == null)
			{
				return null;
			}
			return (Project.WebCacheProject) p.getProxy(m_context);
		}

		/**
		 * Gets the projects of the artifact cache together with those known to the
		 * artifact cache manager, one per project ID.
		 * 
		 * @return an array of {@link Project} proxies, empty if there is no artifact cache manager
		 */
		public Project.WebCacheProject[] getProjects()
		{
			// Cached projects go in first, so on a duplicate ID the cached proxy wins and manager
			// projects only fill gaps. The result order follows the hash table, not ID or name.
			Project.WebCacheProject[] cachedProjects = this.getCachedProjects();
			Hashtable projectTable = new Hashtable();
			for (int i = 0; i < cachedProjects.length; i++)
			{
				projectTable.put(new Integer(cachedProjects[i].getID()), cachedProjects[i]);
			}
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				// Returns empty whenever there is no manager, even if the artifact cache listed
				// projects.
				return new Project.WebCacheProject[0];
			}
			Project[] projectList = acm.getProjects(m_context.getUserEx());
			for (int i = 0; i < projectList.length; i++)
			{
				if (!projectTable.containsKey(new Integer(projectList[i].getID())))
				{
					projectTable.put(new Integer(projectList[i].getID()), new Project.WebCacheProject(m_context, projectList[i]));
				}
			}
			return (Project.WebCacheProject[]) projectTable.values().toArray(new Project.WebCacheProject[projectTable.size()]);
		}


		/**
		 * Queries a {@link Project} by the project id.
		 * 
		 * @param projectID    project id
		 * @return a {@link Project} having the specified id, or null if there is no project 
		 *         having the specified id
		 */
		public Project.WebCacheProject findProject(int projectID)
		{
			// The artifact cache is consulted before the cache manager.
			Project.WebCacheProject proxy = findCachedProject(projectID);
			if (proxy != null)
				return proxy;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}
			Project p = acm.findProject(m_context.getUserEx(), projectID);
			if (p == null)
				return null;
			return (Project.WebCacheProject) p.getProxy(m_context);
		}

		/**
		 * Queries a {@link Project} by name.
		 * 
		 * @param projectName    name of the project
		 * @return the project having the specified name, or null if there is no project 
		 * having the specified name
		 */
		public Project.WebCacheProject findProject(String projectName)
		{
			Project.WebCacheProject[] list = getProjects();
			for (int i = 0; i < list.length; i++)
			{
				// The name match is exact and case-sensitive. If two projects share a name, the
				// first one in the hash table's order is returned.
				if (projectName.equals(list[i].getName()))
				{
					return list[i];
				}
			}
			return null;
		}


		/**
		 * Tests to see if a project currently exists in the artifact cache
		 * 
		 * @param projectID    project id
		 * @return true if the project is in the current artifact cache. Otherwise false. 
		 */
		public boolean isCached(int projectID)
		{
			Project.WebCacheProject project = findCachedProject(projectID);		
			if (project != null)
				return true;
			return false;
		}

		/**
		 * Returns an array of all of the {@link Type} objects of the cached server.
		 */
		public Type.WebCacheType[] getTypes()
		{
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return new Type.WebCacheType[0];
			}
			ArtifactCache cache = acm.getCache(m_context);
			TypeCollection types = cache.getServer().getTypes();
			Type[] list = (Type[]) types.toArray(new Type[types.size()]);
			Type.WebCacheType[] wclist = new Type.WebCacheType[list.length];
			for (int i = 0; i < list.length; i++)
			{
				wclist[i] = list[i].getProxy(m_context);
			}
			return wclist;

		}

		/**
		 * Queries a {@link Type} by type ID.
		 * 
		 * @param   typeID     type ID
		 * @return The type having the specified ID, or null if there is no type
		 *              having the specified ID
		 */
		public Type.WebCacheType findType(int typeID)
		{
			Type type = null;
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if (acm == null)
				return null;
			try
			{
				// An unknown ID is reported the same way as a missing type, as null.
				type = acm.getCache(m_context).getServer().getTypes().find(typeID);
			}
			catch (TypeNotFoundException e)
			{

				//nop
			}
			if (type == null)
			{
				return null;
			}
			return type.getProxy(m_context);	
		}

		/**
		 * Queries a {@link Type} by name.
		 * 
		 * @param typeName   type name
		 * @return the type having the specified name, or null if there is no type
		 *              having the specified name
		 */
		public Type.WebCacheType findType(String typeName)
		{
			Type type;
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}
			// Checked only after the manager, so a missing manager also yields null for a null
			// name.
			if (typeName == null)
				return null;
			type = acm.getCache(m_context).getServer().getTypes().find(typeName);
			if (type == null)
			{
				return null;
			}
			return type.getProxy(m_context);
		}

		/**
		 * Queries a {@link Principal} by the principal ID. 
		 * 
		 * @param principalID       principal ID. Non-negative IDs are looked up as users,
		 * negative ones as groups.
		 *
		 * @return the principal having the specified ID, or null if there is none
		 */

		public Principal.WebCachePrincipal findPrincipal(int principalID)
		{
			Principal p;
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}

			// ID zero is looked up as a user.
			if (principalID >= 0)
			{
				p = acm.findUser(principalID);
			}

			else
			{
				p = acm.findGroup(principalID, m_context);
			}
			if (p == null)
				return null;
			return (Principal.WebCachePrincipal) p.getProxy(m_context);
		}

		/**
		 * Returns an array of all the {@link User} objects for the server.
		 */
		public User.WebCacheUser[] getUsers()
		{
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return new User.WebCacheUser[0];
			}
			ArtifactCache cache = acm.getCache(m_context);
			User[] list = cache.getUsers();
			User.WebCacheUser[] wclist = new User.WebCacheUser[list.length];
			for (int i = 0; i < list.length; i++)
			{
				wclist[i] = new User.WebCacheUser(m_context, list[i]);
			}
			return wclist;
		}

		/**
		 * Gets the user with the specified user ID
		 * @param   userID     user ID
		 * @return the {@link User} with the specified user ID, or null if there is none
		 */
		public User.WebCacheUser findUser(int userID)
		{
			User u;
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}

			u = acm.findUser(userID);
			if (u == null)
				return null;

			return new User.WebCacheUser(m_context, u);
		}
		/**
		 * Gets the group with the specified ID
		 * @param   groupID     group ID
		 * @return the {@link Group} with the specified ID, or null if there is none
		 */
		public Group.WebCacheGroup findGroup(int groupID)
		{
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}

			Group group = acm.findGroup(groupID, m_context);
			if (group == null)
				return null;

			return new Group.WebCacheGroup(m_context, group);
		}
		/**
		 * Returns an array of all the {@link Group} objects for the server.
		 */
		public Group.WebCacheGroup[] getGroups()
		{
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return new Group.WebCacheGroup[0];
			}
			ArtifactCache cache = acm.getCache(m_context);
			Group[] list = cache.getGroups();
			Group.WebCacheGroup[] wclist = new Group.WebCacheGroup[list.length];
			for (int i = 0; i < list.length; i++)
			{
				wclist[i] = new Group.WebCacheGroup(m_context, list[i]);
			}
			return wclist;
		}

		public User.WebCacheUser logon(String userName, String userPassword)
		{
			com.cylavan.User loggedInUser = JobRunner.logon(m_context.getServerEx(), m_context.getArtifactCacheManager(), userName, userPassword);
			if (loggedInUser == null)
			{
				return null;
			}
			else
			{
				// A copy is made so the returned user carries the logged-on user's ID while this
				// server's context keeps its own.
				ArtifactCacheManager.Context context = m_context.copy();
				context.userID = loggedInUser.getID();
				return new User.WebCacheUser(context, loggedInUser);
			}
		}

		/**
		 * Changes the specified user's password.
		 * @param userName     user name
		 * @param oldPassword  current password
		 * @param newPassword  new password
		 */
		public User.WebCacheUser changePassword(String userName, String oldPassword, String newPassword)
		{
			com.cylavan.User user =
				JobRunner.changePassword(m_context.getServerEx(), m_context.getArtifactCacheManager(), userName, oldPassword, newPassword);
			if (user == null)
				return null;

			// Unlike logon, the result shares this server's context.
			return new User.WebCacheUser(m_context, user);
		}

		/**
		 * Gets the unique identifier for the repository.
		 */
		public GUID getRepositoryID()
		{
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}
			ArtifactCache cache = acm.getCache(m_context);
			return cache.getServer().getRepositoryID();
		}

		public void logoff(User.WebCacheUser user)
		{		
			// The user must not be null, and its live object must be a com.cylavan.User.
			com.cylavan.User usr = (com.cylavan.User) user.m_liveObject;
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			JobRunner.logoff(usr, acm);
		}

		/**
		 * Queries if the specified {@link User} logged on.
		 * @return true if the user has logged on
		 */
		public boolean isLoggedOn(User.WebCacheUser user)
		{
			// A null user answers false without consulting the cache manager.
			if (user == null)
				return false;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			return JobRunner.isLoggedOn((com.cylavan.User) user.m_liveObject, acm);
		}

		/**
		 * Returns an array of {@link User} objects for all users currently logged on.
		 */
		public User.WebCacheUser[] getAllLoggedOnUsers()
		{
			ArtifactCacheManager sc = m_context.getArtifactCacheManager();
			if(sc == null)
			{
				return new User.WebCacheUser[0];
			}

			Integer[] uids = new Integer[0];
			boolean unsuccessful = true;
			// retry until a snapshot of the logged on user IDs is taken
			while (unsuccessful)
			{
				try
				{
					uids = (Integer[])sc.m_loggedOnUsers.keys(new Integer[0]);
					unsuccessful = false;
				}
				catch (Throwable throwable)
				{
					Thread.yield();
				}
			}
			Vector uservector = new Vector();
			for (int i = 0; i < uids.length; i++)
			{
				// IDs whose user can no longer be found are skipped.
				User user = sc.findUser(uids[i]);
				if (user != null)
					uservector.add(user.getProxy(new ArtifactCacheManager.Context(sc.getGUID(), m_context.getServerEx().getLoggedInUser().getID())));
			}
			return (User.WebCacheUser[])uservector.toArray(new User.WebCacheUser[uservector.size()]);
		}

		/** 
		 * Synchronizes the specified paths.
		 * @param   pathNames     names to synchronize
		 * @param   recursive     flag passed on to the synchronization
		 */
		public void synchronize(String[] pathNames, boolean recursive)
		{
			JobRunner.synchronize(m_context.getUserEx(), m_context.getArtifactCacheManager(), pathNames, recursive);
		}

		/**
		 * Adds a listener for changes to the list of {@link Project}s.
		 * @param listener     project listener
		 */
		public void addProjectListener(WebCacheProjectListener listener)
		{
			// A null listener or a missing cache manager is ignored without error.
			if (listener == null)
				return;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return;
			}
			ArtifactCache cache = acm.getCache(m_context);
			cache.addProjectListener(listener);
		}

		/**
		 * Adds a listener for changes to the list of {@link User}s.
		 * @param listener     user listener
		 */
		public void addUserListener(WebCacheUserListener listener)
		{
			if (listener == null)
				return;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return;
			}		
			ArtifactCache cache = acm.getCache(m_context);
			cache.addUserListener(listener);
		}

		/**
		 * Adds a listener for changes to the list of {@link Group}s.
		 * @param listener     group listener
		 */
		public void addGroupListener(WebCacheGroupListener listener)
		{
			if (listener == null)
				return;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return;
			}		
			ArtifactCache cache = acm.getCache(m_context);
			cache.addGroupListener(listener);
		}

		/**
		 * Adds a listener for changes to the list of {@link Type}s.
		 * @param listener     type listener
		 */
		public void addTypeListener(WebCacheTypeListener listener)
		{
			if (listener == null)
				return;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return;
			}		
			ArtifactCache cache = acm.getCache(m_context);
			cache.addTypeListener(listener);
		}

		/**
		 * Creates a new item type.
		 * @param typeName     type name
		 * @param forModules   flag passed on to the type creation
		 */
		public Item.Type.WebCacheItemType createType(String typeName, boolean forModules)
		{
			// The server-side type is cast to an item type before its proxy is taken.
			Item.Type.WebCacheItemType type = (Item.Type.WebCacheItemType) ((Item.Type) JobRunner.createType(m_context.getUserEx(), m_context.getArtifactCacheManager(), typeName, forModules)).getProxy(m_context);
			return type;
		}

	}

}
