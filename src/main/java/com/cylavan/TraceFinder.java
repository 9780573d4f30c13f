package com.cylavan;

import com.cylavan.events.TraceEvent;
import com.cylavan.events.TraceListener;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
* A TraceFinder queries the server for all the Traces associated
* with a particular ViewMember at a particular point in time. A Trace
* represents the same logical object as a ViewMember, but in another
* View of a Project.
* @see com.cylavan.Trace
*/

public final class TraceFinder
{
	/**
	* Listeners to the TraceFinder will be notified
	* as query results are fetched from the server.
	* @see com.cylavan.events.TraceListener
	*/
	public void addListener(TraceListener listener)
	{
		// Listeners are kept as keys of a Hashtable that maps each to itself, so adding the same
		// listener twice leaves a single entry.
		synchronized(m_listeners)
		{
			if(!m_listeners.containsKey(listener))
				m_listeners.put(listener, listener);
		}
	}

	/**
	* Remove an existing listener
	*/
	public void removeListener(TraceListener listener)
	{
		synchronized(m_listeners)
		{
			m_listeners.remove(listener);
		}
	}

	/**
	* The TraceFinder query can take a long time to
	* execute. As such, the TraceFinder query may be
	* canceled at any time.
	*/
	public void cancel()
	{
		// Returns at once if a cancel is already pending or nothing is executing. Otherwise it
		// blocks until executionFlag clears. The flag is then reset so the next query starts
		// uncancelled.
		synchronized (cancelLock)
		{
			if(m_iscancelled)
				return;
			if(!executionFlag)
				return;

			m_iscancelled = true;

			while(executionFlag)
			{
				try
				{
					// An interrupt is swallowed and the loop waits again, so cancel() returns only
					// once execution has ended.
					cancelLock.wait();
				}
				catch(InterruptedException ex)
				{}
			}

			m_iscancelled = false;
		}
	}


	/**
	* Get the servers that have been searched
	* by this TraceFinder.
	*/

	public Server[] getServersSearched()
	{
		// Holds only servers whose query ran without error since the last getTraces call, because
		// every getTraces call clears it first.
		return ((Server[]) serversSearched.keySet().toArray(new Server[0]));
	}

	/**
	* Search all servers to which the folder exists
	* in order to locate all traces of that folder in
	* other views of the project.
	* <P>
	* @see #getTraces(com.cylavan.ViewMember,Direction,PinType)
	*/

	public TraceCollection getTraces(ViewMember vm)
  	{
		return getTraces(vm, Direction.ANY, PinType.HISTORY);
	}


	/**
	* Search all servers to which the folder exists
	* in order to locate all traces of that folder whose
	* content was moved or copied to traces of that
	* folder in other views of the project.
	* <P>
	* @see #getTracesTo(com.cylavan.ViewMember)
	*/

	public TraceCollection getTracesFrom(ViewMember vm)
	{
		return getTraces(vm, Direction.FROM, PinType.HISTORY);
	}


	/**
	* Search all servers to which the folder exists
	* in order to locate all traces of other folders
	* in other views of the project whose content
	* was moved or copied to traces of that folder.
	* <P>
	* @see #getTracesFrom(com.cylavan.ViewMember)
	*/

	public TraceCollection getTracesTo(ViewMember vm)
	{
		return getTraces(vm, Direction.TO, PinType.HISTORY);
	}


	/**
	* Search all servers to which the folder exists
	* in order to locate all traces of that folder, or
	* other traces of folders in other views of the project
	* whose content was moved or copied to traces of that
	* folder, returning traces that are related to the
	* pin.<p>
	* Direction and Pin selection can be combined. For
	* example, Direction.TO and Pin.EARLIER would return
	* the trace of a file, immediately before being moved
	* or copied to another file.
	* <P>
	* @see #getTracesTo(com.cylavan.ViewMember)
	* @see #getTracesFrom(com.cylavan.ViewMember)
	*/

	public TraceCollection getTraces(ViewMember vm, Direction direction, PinType pin)
	{
		// Results, searched servers and the stored exception are per call, so a new call discards
		// the previous call's state.
		m_totalResults.clear();
		serversSearched.clear();
		exception = null;

		if(vm == null)
			return m_totalResults;

		ViewMember equivalent = vm.getView().getPeerViewMemberForServerView(vm);
		
		// The view is refreshed before link values are built from its member.
		equivalent.getView().refresh();
		
		Hashtable toLnk = getLinkValue(equivalent, m_servers);

		executeTraceFindQueries(toLnk, direction, equivalent.getView());

		// An exception is stored only when a query failed while no listeners were registered. With
		// listeners, errors reach them instead and nothing is thrown here.
		if(getException() != null)
		{
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(getException());
		}

		TraceCollection tc =  m_totalResults.getTraces(equivalent, direction, pin);

		// A view not at tip has its own-view traces replaced by those held in that view's trace
		// list.
		if(!equivalent.getView().getConfiguration().isTip())
		{
			tc = getTracesInRolledBackView(tc, equivalent, direction, pin);
		}

		return tc;
	}

	/**
	 * Get traces associated with a specific object
	 * 
	 * @param location Link value indicated which object traces
	 *                should be retrieved for
	 * @param direction Direction to search
	 * @param pin Pin to use in retrieving traces
	 * @return Matching traces
	 */
	public TraceCollection getTraces(LinkValue location, Direction direction, PinType pin)
	{
		return getTraces(location.getURL(), direction, pin);
	}

	/**
	 * Get traces associated with a specific object
	 * 
	 * @param location CylaVan url that indicates which object traces
	 *                should be retrieved for
	 * @param direction Direction to search
	 * @param pin Pin to use in retrieving traces
	 * @return Matching traces
	 */
	public TraceCollection getTraces(String location, Direction direction, PinType pin)
	{
		m_totalResults.clear();
		serversSearched.clear();
		exception = null;

		if(location == null)
			return m_totalResults;

		Hashtable toLnk = getLinkValue(location, m_servers);

		executeTraceFindQueries(toLnk, direction, null);

		if(getException() != null)
		{
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(getException());
		}

		return m_totalResults.getTraces(location, direction, pin);
	}

	/**
	* Request additional trace properties to be fetched by the query.
	* Client calculated properties are ignored.
	*/
	public void requestTraceProperties(PropertyCollection props)
	{
		// Additional property IDs accumulate per server across calls and are never removed. The
		// Source and Target IDs loaded at construction always stay.
		Property[] properties = excludeClientCalcProps((Property[]) props.toArray(new Property[0]));
		for(int i = 0; i < m_servers.length; i++)
		{
			Hashtable pids = (Hashtable) m_PIDsToProperties.get(m_servers[i]);
			pids.putAll(getPIDsToProperties(properties, m_servers[i]));
			m_PIDsToProperties.put(m_servers[i], pids);
		}
	}

	private Property[] excludeClientCalcProps(Property[] properties)
	{
		Vector serverProps = new Vector();
		for(int i = 0; i < properties.length; i++)
			if(!properties[i].isClientCalculated())
				serverProps.add(properties[i]);

		return (Property[]) serverProps.toArray(new Property[serverProps.size()]);
	}



	/*****************************************************************************/


	/**
	* The PinType instances represent the allowable values of the Pin
	* parameter of the TraceFinder.getTraces method.
	*
	* @see com.cylavan.TraceFinder#getTraces(com.cylavan.ViewMember,Direction,PinType)
	*/

	public static final class PinType
	{
	private final int m_id;

		private PinType(int id)
		{
			m_id = id;
		}

		public static final PinType ANY = new PinType(0);

		public static final PinType THIS = new PinType(1);

		public static final PinType HISTORY = new PinType(2);

		public static final PinType PREVIOUS = new PinType(3);

		public static final PinType NEXT = new PinType(4);

		public static final PinType EARLIER = new PinType(5);

		public static final PinType LATER = new PinType(6);		

		public int getID()
		{
			return m_id;
		}

		/**
		 * Entries are in ID order, so ALL[n].getID() == n.
		 */
		public static final PinType[] ALL =
		  { ANY, THIS, HISTORY, PREVIOUS, NEXT, EARLIER, LATER };

		public static PinType fromID(int id)
		{
			for(int i = 0; i < ALL.length; i++)
				if(ALL[i].getID() == id)
					return ALL[i];

			// Unknown IDs give null, not an exception.
			return null;
		}

		public boolean equals(Object other)
		{
			if(this == other)
				return true;
			if(other instanceof PinType)
				return (m_id == ((PinType) other).m_id);
			return false;
		}

		public int hashCode()
		{
			return m_id;
		}

	}

	/**
	* The Direction instances represent the allowable values of the direction
	* parameter of the TraceFinder.getTraces* method.
	*
	* @see com.cylavan.TraceFinder#getTraces(com.cylavan.ViewMember,Direction,PinType)
	*/

	public static final class Direction
	{
	private final int m_id;

		private Direction(int id)
		{
			m_id = id;
		}

		public static final Direction ANY = new Direction(0);

		public static final Direction FROM = new Direction(1);

		public static final Direction TO = new Direction(2);

		public int getID()
		{
			return m_id;
		}

		/**
		 * Entries are in ID order, so ALL[n].getID() == n.
		 */
		public static final Direction[] ALL =
		  { ANY, FROM, TO };

		public static Direction fromID(int i)
		{
			for(int _i = 0; _i < ALL.length; _i++)
				if(ALL[_i].getID() == i)
					return ALL[_i];

			return null;
		}

		public boolean equals(Object thythat)
		{
			if(this == thythat)
				return true;

			if(thythat instanceof Direction)
				return (m_id == ((Direction) thythat).m_id);

			return false;
		}

		public int hashCode()
		{
			return m_id;
		}

	}

	/*****************************************************************************/

	TraceFinder(Application app)
	{
		super();

		m_app = app;
		// This call also fills m_PIDsToProperties and m_num_servers, so it must run before
		// anything reads them.
		m_servers = getUniqueServerObjects(app);
		m_totalResults = new TraceCollection();
		serversSearched = new Hashtable();
		cancelLock = new Object();
	}


	                    /*** P R I V A T E    M E T H O D S ***/


	/***
	* This method actually performs the query
	*
	*/

	private void executeTraceFindQueries(Hashtable toLnk, Direction direction, View srvView)
	{
		TraceQueryCommandMacro[] commands = null;

		// getQuery(toLnk, null) sends the link as the "Source" condition. getQuery(null, toLnk)
		// sends it as "Target", because getQuery passes its arguments to the constructor in
		// swapped order.
		if (direction == Direction.FROM) // parent folder TraceFinder operation
		{
			m_num_units_total = m_servers.length;
			commands = new TraceQueryCommandMacro[]
			{
			  getQuery(toLnk, null),
			};
		}
		else if (direction == Direction.TO) // moved or copied to TraceFinder operation
		{
			m_num_units_total = m_servers.length;
			commands = new TraceQueryCommandMacro[]
			{
			  getQuery(null, toLnk),
			};
		}
		else if (m_num_servers == 1)
		{
			// With Direction.ANY both a Source and a Target query run, so there are two round
			// trips per server.
			m_num_units_total = m_num_servers * 2; // num_units should equal the number of round trips
			commands = new TraceQueryCommandMacro[]
			{
			  getQuery(toLnk, null),
			  getQuery(null, toLnk),
			};
		}
		else
		{
			m_num_units_total = m_servers.length * 2;
			commands = new TraceQueryCommandMacro[]
			{
			  getQuery(toLnk, null),
			  getQuery(null, toLnk),
			};
		}

		// View sessions are cached per server so the second command reuses the session opened for
		// the first.
		Hashtable server_views = new Hashtable();

		synchronized (cancelLock)
		{
			executionFlag = true;
		}
		m_num_units_completed = 0;
		try
		{
			for (int i = 0; i < commands.length; i++)
				for (int j = 0; j < m_servers.length; j++)
					runQuery(server_views, m_servers[j], srvView, commands[i]);
		}
		finally
		{
			synchronized (cancelLock)
			{
				executionFlag = false;
				cancelLock.notifyAll();
			}
		}
	}


	/*****************************************************************************/

	private void runQuery(Hashtable server_views, Server server, View m_view, TraceQueryCommandMacro query)
	{
		try
		{
			ViewSession serverViewSession = (ViewSession) server_views.get(server);
			if(serverViewSession == null)
			{
				if(m_view != null && m_view.getServer().equals(server))
				{
					serverViewSession = server.getViewSession(m_view);
				}
				else
				{
					serverViewSession = findAccessibleViewSession(server);
				}
				server_views.put(server, serverViewSession);
			}

			// A cancelled query still advances the unit counter, so progress totals stay
			// consistent for the remaining queries.
			if(m_iscancelled)
			{
				nextUnit();
				return;
			}

			com.cylavan.util.GUID appSessionID = server.getSession().getID();
			query.execute(server.useConnection(), appSessionID, serverViewSession.getID(), TraceCollection.getComponentID(server));

			// pop() groups traces by server; null means this server returned none.
			Vector<Trace> traces = (Vector<Trace>) query.getTraces().get(server);

			if(traces != null)
			{
				Trace[] traceArray = traces.toArray(new Trace[traces.size()]);

				for(int j = 0; j < traceArray.length; j++)
				{
					TypedResource.TypedResource_Data results = (TypedResource.TypedResource_Data) traceArray[j].getCachedObject();
					Object temp = results.getByName("ViewID");

					// pop() stores the view ID under "ViewID". The view is set from the query's
					// own view when the IDs match, otherwise resolved through the trace's project.
					// If the project does not resolve, the trace's view stays unset.
					if(temp != null && temp instanceof Integer) // we have a view that the server doesn't know about, we should set it
					{

						if(m_view != null && m_view.getServer().equals(server) && m_view.getID() == ((Integer) temp).intValue())
						{
							traceArray[j].m_view = m_view;
						}
						else
						{
							Project t_project = server.getApplication().resolveProject(server, traceArray[j].getProjectID());
							if(t_project != null)
							{
								View t_view = t_project.findView(((Integer) temp).intValue());
								traceArray[j].m_view = t_view;
							}
						}

					}

				}
			}

			if (!serversSearched.containsKey(server))
				serversSearched.put(server, server);

			// An empty collection is still sent, so listeners get one event per round trip even
			// when nothing was found.
			if (traces == null)
			{
				traces = new Vector();
			}

			TraceCollection new_traces = toTraceCollection(traces);
			fireEvents(server, new_traces, m_num_units_total, nextUnit());

			m_totalResults.addAll(new_traces);
		}
		catch(Throwable throwable)
		{
			// Failures after a cancel are dropped without notifying anyone.
			if(m_iscancelled)
			{
				nextUnit();
				return;
			}

			if(m_listeners.isEmpty())
				reportException(throwable);

			// A listener that cancels the error event stops the whole search. cancel() runs on its
			// own thread because it blocks until execution ends.
			if(!fireEvents(server, throwable, m_num_units_total, nextUnit()))
				(new CancelThread(this)).start();
		}
	}


	/*****************************************************************************/

	private TraceCollection getTracesInRolledBackView(TraceCollection results, ViewMember equivalent, Direction direction, PinType pin)
	{
		View serverView = equivalent.getView();


		// Without a Trace type on the server there is nothing to look up, so an empty collection
		// is returned.
		if (equivalent.getServer().getTypes().TRACE==null)
			return new TraceCollection(true); // the repository has no Trace type

		TraceCollection tempTraces = serverView.getTraces().getTraces(equivalent, direction, pin);
		TraceCollection traces = getTracesStoredInOtherViews(results, serverView);

		traces.addAll(tempTraces);
		return traces;
	}


	/*****************************************************************************/

	private TraceCollection getTracesStoredInOtherViews(TraceCollection results, View serverView)
	{
		// Keeps only traces whose view differs from serverView, so the view's own traces are not
		// returned twice.
		Object[] resultArray = results.toArray();

		TraceCollection otherViewResults = new TraceCollection();

		for(int i = 0; i < resultArray.length; i++)
		{
			Trace testTrace = (Trace) resultArray[i];
			if (!testTrace.getView().equals(serverView))
			{
				otherViewResults.add(testTrace);
			}
		}

		return otherViewResults;
	}


	/*****************************************************************************/

	private static final class TraceQueryCommandMacroEx extends TraceQueryCommandMacro
	{
		public boolean isRetrySupported()
		{
			return true;
		}

		public void push(Command com) throws IOException
		{
			Server server = com.getServer();
			// m_properties is set here and read in pop(), so push() must run before pop().
			m_properties = server.getTypes().TRACE.getProperties();

			// Wire format: the count of link conditions (0 to 2), then for each a property ID and
			// link value, Source before Target. Then the count of extra property IDs and the IDs
			// themselves.
			int counter = 0;
			if(srcLnkMap != null)
				counter++;

			if(tgtLnkMap != null)
				counter++;

			com.writeInt(counter);

			if(srcLnkMap != null)
			{
				com.writeInt(m_properties.find("Source").getID());
				LinkValue.toVariant((LinkValue) srcLnkMap.get(server)).writeGuts(com);
			}

			if(tgtLnkMap != null)
			{
				Property p = m_properties.find("Target");
				LinkValue lv = (LinkValue) tgtLnkMap.get(server);
				com.writeInt(p.getID());
				LinkValue.toVariant(lv).writeGuts(com);
			}

			// A server with no entry sends zero extra property IDs.
			Hashtable props = (Hashtable) m_finder.m_PIDsToProperties.get(server);
			if(props == null)
				props = new Hashtable();

			com.writeInt(props.size());
			Object[] keys = props.keySet().toArray();
			for(int i = 0; i < keys.length; i++)
				com.writeInt(((Integer) keys[i]).intValue());

		}

		public void pop(Command com) throws IOException
		{
			// Each record is project ID, view ID and member ID, then the properties of
			// m_properties in the order the marshaler reads them.
			int num_traces = com.readInt();
			for(int i = 0; i < num_traces; i++)
			{
				int prjID = com.readInt();
				int viewID = com.readInt();
				int vmID = com.readInt();

				Server server = com.getServer();
				Trace tr = new Trace(server);

				tr.setProjectID(prjID);
				m_marshaler.readItem(tr, com, m_properties);

				TypedResource.TypedResource_Data tr_data = (TypedResource.TypedResource_Data) tr.getCachedObject();
				tr_data.putByName("ViewID", new Integer(viewID));
				tr.setVMID(vmID);
				// Marked clean only after every field, including the client-side "ViewID", has
				// been set.
				tr.markClean();

				if(traceLstPerServer.containsKey(com.getServer()))
				{
					Vector tr_lst = (Vector) traceLstPerServer.get(com.getServer());
					tr_lst.add(tr);
				}
				else
				{
					Vector tr_lst = new Vector();
					tr_lst.add(tr);
					traceLstPerServer.put(com.getServer(), tr_lst);
				}
			}
		}

		private TraceQueryCommandMacroEx(TraceFinder info_packet, Hashtable tgtLnkMap, Hashtable srcLnkMap)
		{
			super();

			this.tgtLnkMap = tgtLnkMap;
			this.srcLnkMap = srcLnkMap;
			m_finder = info_packet;
		}

		CommandRoute getCommandRoute()
		{
			return new CommandRoute(-2147483648, 0, 6000, "PROJ_CMD_QUERY_LINK_VALUES");
		}

		private TypedResource_Marshaler m_marshaler = new TypedResource_Marshaler();
		private final Hashtable tgtLnkMap;
		private final Hashtable srcLnkMap;
		private final TraceFinder m_finder;
		private PropertyCollection m_properties;
	}


	/**
	 * Lets an error callback on the query thread trigger cancel() without blocking that thread in
	 * cancel()'s wait.
	 */
	private static final class CancelThread extends Thread
	{
		public void run()
		{
			m_finder.cancel();
		}

		private CancelThread(TraceFinder traceFinder)
		{
			super();

			m_finder = traceFinder;
		}

		private final TraceFinder m_finder;
	}


	private Throwable getException()
	{
		return exception;
	}


	private synchronized int nextUnit()
	{
		return ++m_num_units_completed;
	}


	private void reportException(Throwable t)
	{
		// Only the first failure is kept; later ones are ignored.
		if (exception == null)
			exception = t;
	}


	/*****************************************************************************/

	private ViewSession findAccessibleViewSession(Server s)
	{
		return s.getViewSession(findAccessibleView(s));
	}

	private TraceCollection toTraceCollection(Vector results)
	{
		TraceCollection collect = new TraceCollection();

		Object[] o_array = (new Vector(results)).toArray();

		for (int i = 0; i < o_array.length; i++)
		{
			collect.add(o_array[i]);
		}

		return collect;
	}

	/*****************************************************************************/

	private View findAccessibleView(Server s)
	{
		// Uses the first project's first accessible view. A server with none throws here, and
		// runQuery's catch reports it like any query failure.
		return s.getProjects()[0].getAccessibleViews()[0];
	}

	private static boolean isCylaVanURL(String t_url)
	{
		StringBuffer true_url = new StringBuffer();
		true_url.append(CYLAVAN_HEADER);

		if(t_url.indexOf(SLASH_SLASH) != -1)
		{
			if((t_url.substring(0, t_url.indexOf(SLASH_SLASH))).equals(true_url.toString()))
			{
				return true;
			}
		}

		return false;

	}

	private Hashtable getLinkValue(ViewMember folder, Server[] servers)
	{
		Hashtable lnk_values = new Hashtable();

		if(folder == null || servers.length == 0)
			return lnk_values;

		for(int h = 0; h < servers.length; h++)
		{
			LinkValue create_from = null;

			Server current_server = servers[h];

			// Servers sharing the member's repository ID get an internal link; all others get an
			// external one.
			if(folder.getServer().equals(current_server)
				|| (folder.getServer().getRepositoryID().equals(current_server.getRepositoryID())))
			{
				create_from = LinkValue.getInternalLinkTo(folder);
			}
			else
			{
				create_from = LinkValue.getExternalLinkTo(folder);
			}

			lnk_values.put(current_server, create_from);
		}

		return lnk_values;
	}

	private Hashtable getLinkValue(String folder_url, Server[] servers)
	{
		Hashtable lnk_values = new Hashtable();

		if(folder_url == null || servers.length == 0)
			return lnk_values;

		for(int h = 0; h < servers.length; h++)
		{
			LinkValue create_from = null;

			Server current_server = servers[h];

			// A URL is resolved to an internal link only when it is a CylaVan URL whose server
			// shares the current server's repository. Any other text is passed through as a URL
			// link.
			if(isCylaVanURL(folder_url))
			{

				//determine if folder_url is within the repository desired
				Server resolved_url_server = (new CylaVanURL(m_app, folder_url)).resolveServer();

				if((resolved_url_server != null)
					&& (resolved_url_server.equals(current_server) || resolved_url_server.getRepositoryID().equals(
						current_server.getRepositoryID())))
				{
					ViewMember locUrl = (ViewMember) current_server.getApplication().resolve(folder_url);
					create_from = LinkValue.getInternalLinkTo(locUrl);
				}
				else
				{
					create_from = LinkValue.forURL(folder_url, folder_url);
				}
			}
			else
			{
				create_from = LinkValue.forURL(folder_url, folder_url);
			}

			lnk_values.put(current_server, create_from);
		}

		return lnk_values;
	}


	/*****************************************************************************/

	private abstract static class TraceQueryCommandMacro extends CommandMacro
	{
		public Hashtable getTraces()
		{
			return traceLstPerServer;
		}

		Hashtable traceLstPerServer = new Hashtable();
	}

	/*****************************************************************************/

	private TraceQueryCommandMacro getQuery(Hashtable toLnk, Hashtable fromLnk)
	{
		return new TraceQueryCommandMacroEx(this, fromLnk, toLnk);
	}


	/**
	 * Also overwrites the traceProperties field as a side effect. An empty name list yields an
	 * empty map.
	 */
	private Hashtable getPIDsToProperties(Type typ, String[] propertyNames)
	{
		Hashtable pid_to_property = new Hashtable(propertyNames.length);

		if(propertyNames.length > 0)
		{
			traceProperties = typ.propertiesForNames(propertyNames);


			for(int i = 0; i < traceProperties.length; i++)
			{
				pid_to_property.put(new Integer(traceProperties[i].getID()), traceProperties[i]);
			}
		}


		return pid_to_property;
	}

	private Hashtable getPIDsToProperties(Property[] properties, Server server)
	{
		Trace.Type typ = server.getTypes().TRACE;
		String[] propertyNames = new String[properties.length];
		for(int i = 0; i < properties.length; i++)
			propertyNames[i] = properties[i].getName();

		return (getPIDsToProperties(typ, propertyNames));
	}

	private void fireEvents(Server server, TraceCollection col, int units_total, int num_units_completed)
	{
		// Listeners are called while the lock is held, so addListener and removeListener from
		// another thread wait until notification ends.
		synchronized(m_listeners)
		{
			TraceEvent events = (new NetMonitor.CommandProcessorPasswordEventEx()).nwTrcE(
			  this, server, col, units_total, num_units_completed);
			Object listeners[] = m_listeners.keySet().toArray();
			for(int i = 0; i < listeners.length; i++)
			{
				TraceListener nextListener = (TraceListener) listeners[i];
				nextListener.tracesFound(events);
			}
		}
	}

	private boolean fireEvents(Server server, Throwable throwable, int units_total, int num_units_completed)
	{
		synchronized(m_listeners)
		{
			TraceEvent apwdevents = (new NetMonitor.CommandProcessorPasswordEventEx()).nwTrcE(
			  this, server, throwable, units_total, num_units_completed);
			Object listeners[] = m_listeners.keySet().toArray();
			for(int i = 0; i < listeners.length; i++)
			{
				TraceListener nextListener = (TraceListener) listeners[i];
				nextListener.errorOccured(apwdevents);
				// The first listener to cancel stops notification, and later listeners do not see
				// this error.
				if(apwdevents.isCanceled())
					return false;
			}

			return true;
		}
	}

	private Server[] getUniqueServerObjects(Application app)
	{
		Hashtable uniqueRepos = new Hashtable();
		Server[] servers = app.getServers();
		Hashtable serverToPid = new Hashtable();

		for(int h = 0; h < servers.length; h++)
		{
			// Only the first server seen for each repository ID is kept, so each repository is
			// queried once. The result order follows Hashtable key order, not app.getServers()
			// order.
			if(!uniqueRepos.containsKey(servers[h].getRepositoryID()))
			{
				uniqueRepos.put(servers[h].getRepositoryID(), servers[h]);

				// get Property pid list for the TRACE type

				Type trTyp = servers[h].getTypes().TRACE;
				tracePropertyNames = new String[]
				{
				  "Source", "Target"
				};
				serverToPid.put(servers[h], getPIDsToProperties(trTyp, tracePropertyNames));
			}
		}

		m_PIDsToProperties = serverToPid;


		Server[] result = new Server[uniqueRepos.size()];

		int count = 0;
		Object[] keys = uniqueRepos.keySet().toArray();
		for(int k = 0; k < keys.length; k++)
		{
			result[count++] = (Server) uniqueRepos.get(keys[k]);
		}

		// Counts every server, including those dropped as duplicates. With three servers of which
		// two share a repository, m_servers has 2 entries while m_num_servers is 3.
		m_num_servers = servers.length;
		return result;
	}

	private Application m_app;
	private Server[] m_servers;
	private Hashtable m_listeners = new Hashtable();
	private int m_num_servers = 0;
	private Hashtable m_PIDsToProperties;
	private int m_num_units_total = 0;
	private boolean m_iscancelled = false;
	private String[] tracePropertyNames;
	private Property[] traceProperties;
	private TraceCollection m_totalResults = new TraceCollection();
	private Hashtable serversSearched = new Hashtable();
	private Object cancelLock = new Object();
	private Throwable exception;
	private boolean executionFlag = false;
	private int m_num_units_completed = 0;

	// TraceFinder query URLs
	private static final String SLASH_SLASH = "://";
	private static final String CYLAVAN_HEADER = "cylavan";

}
