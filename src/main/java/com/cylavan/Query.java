package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.Platform;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A user-defined, compound selection criterion for use with project object
 * collections, views, and other objects that consume search criteria.
 */
public final class Query extends NamedCacheRef implements ISecurable {
	public static class WebCacheQuery implements ArtifactCacheManager.Securable {
		WebCacheQuery(ArtifactCacheManager.Context context, Query query) {
			if(context == null || query == null) {
				Assert.nullArgument("context == null || fltr == null");
			}
			m_context = context;
			m_query = query;
			m_isWritable = false;
		}

		public static WebCacheQuery create(ArtifactCacheManager.Context context, ViewMember.Type.WebCacheViewMemberType queryType, boolean isPublic, String name, QueryNode.WebCacheQueryNode queryNode) {
			// No type means nothing can be created, so null is returned instead of a wrapper.
			if(queryType == null) {
				return null;
			}
			Query query = new Query((ViewMember.Type)queryType.m_type, isPublic, name, queryNode.m_node);
			if(!isPublic) {
				// A private query is owned by the context's user. This overrides the logged-in
				// user ID that the Query constructor set.
				query.getData().m_userID = context.getUserID();
			}
			
			WebCacheQuery webCacheQuery = new WebCacheQuery(context, query);
			// A freshly created query has never been saved, so it starts writable and update()
			// will send it.
			webCacheQuery.m_isWritable = true;
			return webCacheQuery;
		}

		//////////////////////////
		//  Securable Methods

		public ArtifactCacheManager.Context getContext() {
			return m_context;
		}

		public boolean isDirty() {
			return m_isWritable;
		}

		public boolean isDeleted() {
			return m_query.isDeleted();
		}

		//////////////////////////
		//  Query methods

		public String getName() {
			return m_query.getName();
		}

		public void setName(String newName) {
			makeWritable();
			m_query.setName(newName);
		}

		public boolean isPublic() {
			return m_query.isPublic();
		}

		public void makePublic() {
			makeWritable();
			m_query.makePublic();
		}

		void makeWritable() {
			if(!m_isWritable) {
				// Copy-on-write: the first change copies the wrapped query so the original
				// instance is not altered; later changes reuse the copy.
				m_query = m_query.copy();
				m_isWritable = true;
			}
		}

		public void update() {
			if(m_isWritable) {
				ArtifactCacheManager cacheMgr = m_context.getArtifactCacheManager();
				// The saved query returned by the job replaces the working copy, and the wrapper
				// is then read-only again until the next change.
				m_query = (Query)JobRunner.save(m_context.getUserEx(), cacheMgr, m_query);
				m_isWritable = false;
			}
		}

		public int getID() {
			return m_query.getID();
		}

		public Type.WebCacheType getType() {
			Type type = m_query.getType();
			// A query without a type yields null rather than a proxy.
			if(type == null) {
				return null;
			}
			else {
				return type.getProxy(m_context);
			}
		}

		public Property.WebCacheProperty[] getProperties() {
			Property[] props = (Property[])m_query.getProperties().toArray(new Property[0]);
			Property.WebCacheProperty[] result = new Property.WebCacheProperty[props.length];
			for(int ii=0; ii < props.length; ii++) {
				result[ii] = props[ii].getProxy(m_context);
			}
			return result;
		}

		public void remove() {
			ArtifactCacheManager cacheMgr = m_context.getArtifactCacheManager();
			JobRunner.delete(m_context.getUserEx(), cacheMgr, m_query);
		}

		public void setRights(ACE.WebCacheACE[] rights) {
			JobRunner.assign(m_context.getUserEx(), m_context.getArtifactCacheManager(), m_query, rights);
		}

		public ACE.WebCacheACE[] getRights() {
			return JobRunner.queryRights(m_context.getUserEx(), m_context.getArtifactCacheManager(), m_query);
		}

		public QueryNode.WebCacheQueryNode getQueryNode() {
			return new QueryNode.WebCacheQueryNode(m_context, m_query.getQueryNode());
		}

		public void setQueryNode(QueryNode.WebCacheQueryNode qn) {
			makeWritable();
			m_query.setQueryNode(qn.m_node);
		}

		public boolean equals(Object o) {
			if(this == o) {
				return true;
			}
			if(o instanceof WebCacheQuery) {
				return ((WebCacheQuery)o).m_query.equals(m_query);
			}
			return false;
		}

		public int hashCode() {
			return m_query.hashCode();
		}

		public DateTime getCreatedTime() {
			return m_query.getCreatedTime();
		}

		public DateTime getModifiedTime() {
			return m_query.getModifiedTime();
		}

		public User.WebCacheUser getModifiedBy() {
			return new User.WebCacheUser(m_context, m_query.getModifiedBy());
		}

		public User.WebCacheUser getCreatedBy() {
			return new User.WebCacheUser(m_context, m_query.getCreatedBy());
		}

		public User.WebCacheUser getOwnedBy() {
			return new User.WebCacheUser(m_context, m_query.getOwnedBy());
		}

		boolean m_isWritable;
		ArtifactCacheManager.Context m_context;
		Query m_query;
	}

	private Query_Data getData() {
		// Copy-on-write: reads see the pending local copy once one exists, otherwise the shared
		// cached object that other references to the same query also read.
		return (m_newData == null) ? (Query_Data) getCachedObject() : m_newData;
	}

	protected void clearNewData() {
		if (m_newData != null) {
			m_newData = null;
			// The dirty flag is cleared only when a pending copy existed; a query with no local
			// copy is left as is.
			m_bDirty = false;
		}
	}

	private Query_Cache getCache() {
		if (m_type == null) {
			// Every cache operation needs the type; a null type is an internal error.
			Assert.internalError("Query.getCache(), type=null");
		}
		return m_type.getQueryCache();
	}

	private Query_Data getNewData() {
		if (m_newData == null) {
			// The first mutation copies the cached data (with a deep copy of its query node), so
			// edits stay local until update() sends them.
			m_newData = (Query_Data) getData().copy();
		}
		return m_newData;
	}

	String getRefName() {
		return getName();
	}

	public Server getServer() {
		return m_type.getServer();
	}

	/**
	 * Construct a new Query instance.
	 * 
	 * @param type
	 *            The type to be associated with this query
	 * @param isPublic
	 *            Is this query public?
	 * @param name
	 *            Name of the query
	 * @param queryNode
	 *            QueryNode implementation that applies the query logic to the
	 *            query parts
	 */
	public Query(ViewMember.Type type, final boolean isPublic, final String name, final QueryNode queryNode) {
		super(null);
		if (name == null) {
			Assert.nullArgument("String", "name");
		}
		if (queryNode == null) {
			Assert.nullArgument("QueryNode");
		}
		if (type == null) {
			Assert.nullArgument("Type");
		}
		// A user ID of -1 marks the query public; otherwise the logged-in user owns it.
		setCachedObject(new Query_Data(name, queryNode, isPublic ? -1 : type.getServer().getLoggedInUser().getID()));
		m_deleted = false;
		m_bDirty = false;
		m_type = type;
	}

	Query(Type type, Query_Data ci) {
		super(ci);
		m_deleted = false;
		m_bDirty = false;
		m_type = type;
	}

	// ////////////////////////////////////////////////////////////////
	// OBJECT MODEL
	// ////////////////////////////////////////////////////////////////
	public Query copy() {
		// The copy shares the cached object and the parent container but gets its own deep copy of
		// any pending data.
		Query result = new Query(m_type, (Query_Data) getCachedObject());
		if (m_newData != null) {
			result.m_newData = (Query_Data) m_newData.copy();
		} else {
			result.m_newData = null;
		}
		result.m_deleted = m_deleted;
		result.m_bDirty = m_bDirty;
		result.m_parent = m_parent;
		return result;
	}

	public boolean isEqualTo(Query c) {
		if (this == c)
			return true;
		if (c == null)
			return false;

		// all but cached and new data
		return getData().isEqualTo(c.getData()) &&
				m_deleted == c.m_deleted && m_bDirty == c.m_bDirty
				&& m_parent == c.m_parent
				&& m_type.getClassID() == c.m_type.getClassID();
	}

	/**
	 * Has this query object been locally modified and not yet committed to the
	 * server?
	 */
	public boolean isDirty() {
		return m_bDirty;
	}

	/** Is this query public? */
	public boolean isPublic() {
		return getData().isPublic();
	}

	/**
	 * Retrieves the unique 32-bit integer identifier of this query.
	 * 
	 * @return An int that represents the unique 32-bit integer identifier of
	 *         this query.
	 */
	public int getID() {
		return getData().getID();
	}

	/** Retrieves the user who owns this query. */
	public User getOwnedBy() {
		int id = getData().getUserID();
		return getServer().findCachedUser(id);
	}

	/** Retrieves the user who created this query */
	public User getCreatedBy() {
		int id = getData().getCreatedUserID();
		return getServer().findCachedUser(id);
	}

	/**
	 * Retrieves the date and time that this query was created, based on the
	 * clock of the computer on which the Server is running.
	 */
	public DateTime getCreatedTime() {
		return getData().getCreatedTime();
	}

	/**
	 * Retrieves the date and time that this query was last modified, based on
	 * the clock of the computer on which the Server is running.
	 */
	public DateTime getModifiedTime() {
		return getData().getModifiedTime();
	}

	/**
	 * Retrieves the user who last modified this query.
	 */
	public User getModifiedBy() {
		int id = getData().getModifiedBy();
		return getServer().findCachedUser(id);
	}

	/**
	 * Retrieves the type with which this query is associated.
	 * 
	 * @return A Type instance defining the data type with which this query is
	 *         associated.
	 */
	public Type getType() {
		return m_type;
	}

	void setType(Type type) {
		m_type = type;
	}

	/**
	 * Makes this query public.
	 */
	public void makePublic() {
		// Only public is reachable; once public, this does nothing and the query is not marked
		// dirty.
		if (!isPublic()) {
			getNewData().makePublic();
			m_bDirty = true;
		}
	}

	/**
	 * Retrieves the name of this query.
	 */
	public String getName() {
		return getData().getName();
	}

	/**
	 * Sets the name of this query.
	 */
	public void setName(final String name) {
		if (name == null) {
			Assert.nullArgument("String", "name");
		}
		// Setting the current name again leaves the query clean.
		if (!getName().equals(name)) {
			getNewData().setName(name);
			m_bDirty = true;
		}
	}

	/**
	 * Returns a QueryNode tree containing the logic for this query.
	 */
	public QueryNode getQueryNode() {
		// Forces a private copy first, so the returned tree belongs to this instance and edits to
		// it cannot reach the shared cached data. It does not set the dirty flag; callers that
		// edit the tree must call setQueryNode or track the change themselves.
		this.getNewData();
		return getData().getQueryNode();
	}

	/**
	 * Sets the root QueryNode for the query, overriding the current root
	 * QueryNode for the query.
	 * 
	 * @param newRootQueryNode
	 *            The new root query node for the query.
	 */
	public void setQueryNode(final QueryNode newRootQueryNode) {
		if (newRootQueryNode == null) {
			Assert.nullArgument("QueryNode");
		}
		// Always marks the query dirty, even if the new tree equals the old one.
		getNewData().setQueryNode(newRootQueryNode);
		m_bDirty = true;
	}

	public PropertyCollection getProperties() {
		// Used as a set, so a property referenced by several query parts is returned once. Output
		// follows hash order, not tree order.
		Hashtable<Integer, Integer> h = new Hashtable<Integer, Integer>();
		collectPropIDs(getQueryNode(), h);

		PropertyCollection pc = new PropertyCollection();
		Object[] c = h.keySet().toArray();
		for (int i = 0; i < c.length; i++) {
			int pid = ((Integer) c[i]).intValue();
			Property p = m_type.getProperties().find(pid);
			// IDs not found among this type's properties are dropped.
			if (p != null) {
				pc.add(p, false);
			}
		}
		return pc;
	}

	private void collectPropIDs(QueryNode node, Hashtable<Integer, Integer> h) {
		// export the query parts
		QueryPart[] c = node.getQueryParts();
		for (int i = 0; i < c.length; i++) {
			Integer pid = new Integer(c[i].getPropertyID());
			h.put(pid, pid);
		}

		// walk the children
		QueryNode[] children = node.getQueryNodes();
		for (int i = 0; i < children.length; i++) {
			// Recursion depth equals the depth of the query node tree.
			collectPropIDs(children[i], h);
		}
	}

	/**
	 * Returns true if this query has not yet been saved to the server.
	 */
	public boolean isNew() {
		return getData().isNew();
	}

	/**
	 * Indicates whether this Query is deleted.
	 */
	public boolean isDeleted() {
		return m_deleted;
	}

	/**
	 * Updates the instance on the server with the locally changed copy, and
	 * marks the local cache dirty. This method must be called in order for
	 * local changes to be persisted.
	 */
	public void update() {
		if (isDeleted()) {
			// A deleted query can no longer be sent to the server.
			throw new IllegalStateException(Res.getString("QUERY_HAS_BEEN_DELETED"));
		}

		Server server = m_type.getServer();
		if (isNew()) {
			// Sends whichever data getData() returns, pending copy or cached. On return the
			// command stores the server-assigned ID into that same object, which ends its new
			// state.
			CmdQueryAdd cmdQueryAdd = new CmdQueryAdd(server, m_type, getData());
			cmdQueryAdd.execute();

			// set cache dirty
			getCache().setIDsModified();
		} else {
			CmdQueryModify cmdQueryModify = new CmdQueryModify(server, m_type, getData());
			cmdQueryModify.execute();

			// set cache dirty
			getCache().setObjectDirty(getID());
		}
		// The pending copy is kept after a successful send; it is dropped only when the cache
		// refreshes in place.
		m_bDirty = false;
	}

	private static final class CmdQueryModify extends CmdMacroComponentServiceCommand {
		// Constructors ////////////////////////////////////////////////////////////
		public CmdQueryModify(Server server, Type type, Query_Data infoData) {
			super(server, null, type.getClassID());

			m_type = type;
			m_infoData = infoData;
			m_properties = m_type.getProperties();
		}

		// CmdMacroComponentServiceCommand Override ////////////////////////////////////////////////////////
		// Called from base class to check whether the command may be retried.
		public boolean isRetrySupported() {
			// Modify is always retryable, whereas add and delete defer to the edit-command retry
			// rule.
			return true;
		}

		// Called from base class to get the push data for the command.
		public void push(Command cmd) throws IOException {
			m_infoData.writeGuts(cmd, m_type, m_properties);
		}

		// Called from base class to pass the pop data to the command.
		public void pop(Command cmd) throws IOException {
			int id = cmd.readInt();
			m_infoData.setID(id);
			Server s = cmd.getServer();
			if (SystemRevisionNumbers.equalOrGreater(s.getRevisionLevel(), s.getCommandAPIRevisionLevel(), (short) 100, "1.99")) {
				DateTime modifiedTime = new DateTime(cmd.readTime());
				m_infoData.setModifiedTime(modifiedTime);
				int modifiedUserID = cmd.readInt();
				m_infoData.setModifiedUserID(modifiedUserID);
			}
		}

		// Macro command packet commands.
		private static final CommandRoute m_route = new CommandRoute(16777216, 262144, 1036, "PROJ_CMD_QUERY_MODIFY");
		CommandRoute getCommandRoute() {
			return m_route;
		}

		// Data Members ////////////////////////////////////////////////////////////
		private Type m_type;
		private PropertyCollection m_properties;
		private Query_Data m_infoData;
	}

	private static final class CmdQueryAdd extends CmdMacroComponentServiceCommand {
		// Constructors ////////////////////////////////////////////////////////////
		public CmdQueryAdd(Server server, Type type, Query_Data infoData) {
			super(server, null, type.getClassID());

			m_type = type;
			m_infoData = infoData;
			m_properties = m_type.getProperties();
		}

		// CmdMacroComponentServiceCommand Override ////////////////////////////////////////////////////////
		// Called from base class to check whether the command may be retried.
		public boolean isRetrySupported() {
			return isRetrySupportedForEditCommand();
		}

		// Called from base class to get the push data for the command.
		public void push(Command cmd) throws IOException {
			// Add sends the public flag ahead of the common fields; modify does not, so the two
			// payloads differ in layout.
			cmd.writeBoolean(m_infoData.isPublic());
			m_infoData.writeGuts(cmd, m_type, m_properties);
		}

		// Called from base class to pass the pop data to the command.
		public void pop(Command cmd) throws IOException {
			int id = cmd.readInt();
			m_infoData.setID(id);
			Server s = cmd.getServer();
			// A newly added query has one timestamp and one user that serve as both creation and
			// last modification.
			if (SystemRevisionNumbers.equalOrGreater(s.getRevisionLevel(), s.getCommandAPIRevisionLevel(), (short) 100, "1.99")) {
				DateTime timestamp = new DateTime(cmd.readTime());
				m_infoData.setCreatedTime(timestamp);
				m_infoData.setModifiedTime(timestamp);
				int userID = cmd.readInt();
				m_infoData.setCreatedUserID(userID);
				m_infoData.setModifiedUserID(userID);
			}
		}

		// Macro command packet commands.
		private static final CommandRoute m_route = new CommandRoute(16777216, 262144, 1035, "PROJ_CMD_QUERY_ADD");
		CommandRoute getCommandRoute() {
			return m_route;
		}

		// Data Members ////////////////////////////////////////////////////////////
		private Type m_type;
		private PropertyCollection m_properties;
		private Query_Data m_infoData;
	}

	/**
	 * Deletes this query.
	 */
	public void delete() {
		// Only saved queries can be deleted; deleting an already deleted query is a no-op.
		if (isNew()) {
			throw new IllegalStateException();
		}
		if (!isDeleted()) {
			// Setup for the deletion
			CmdQueryDelete cmdQueryDelete = new CmdQueryDelete(m_type.getServer(), m_type.getClassID(), getData());

			// Execute the deletion command.
			cmdQueryDelete.execute();

			// set cache dirty
			getCache().setObjectDirty(getID());
			// The entry is invalidated and the ID set marked changed before the local deleted flag
			// is set; after that update() throws.
			getCache().setIDsModified();

			markDeleted();
			getCache().setModified();
		}
	}

	private static final class CmdQueryDelete extends CmdMacroComponentServiceCommand {
		// Constructors ////////////////////////////////////////////////////////////
		public CmdQueryDelete(Server server, int classID, Query_Data infoData) {
			super(server, null, classID);
			m_infoData = infoData;
		}

		// CmdMacroComponentServiceCommand Override ////////////////////////////////////////////////////////
		// Called from base class to check whether the command may be retried.
		public boolean isRetrySupported() {
			return isRetrySupportedForEditCommand();
		}

		// Called from base class to get the push data for the command.
		public void push(Command cmd) throws IOException {
			cmd.writeInt(m_infoData.getID());
		}

		// Called from base class to pass the pop data to the command.
		public void pop(Command cmd) throws IOException {
		}

		// Macro command packet commands.
		private static final CommandRoute m_route = new CommandRoute(16777216, 262144, 1039, "PROJ_CMD_QUERY_DELETE");
		CommandRoute getCommandRoute() {
			return m_route;
		}

		// Data Members ////////////////////////////////////////////////////////////
		private Query_Data m_infoData;
	}

	// Security Stuff
	public ACE[] getRights() {
		// A new query has no server identity, so it has no rights to read; null is returned rather
		// than an empty array.
		if (isNew()) {
			// New artifacts have no security-permission set at all, because
			// they don't have an identity
			return null;
		}

		// Passes true here, unlike getCachedRights, which passes false.
		SecurityAccess.GetACLDetails data = SecurityAccess.getComponentObjectACL(m_type, m_type.getQueryClassID(), new int[] { getID() },
				true);
		return SecurityAccess.ACEManager.fromRaw(data.exists(getID()), data.getAceManagers(getID()), this);
	}

	ACE[] getCachedRights() {
		if (isNew()) {
			// New artifacts have no security-permission set at all, because
			// they don't have an identity
			return null;
		}

		SecurityAccess.GetACLDetails data = SecurityAccess.getComponentObjectACL(m_type, m_type.getQueryClassID(), new int[] { getID() },
				false);
		// Unlike getRights, a missing result yields an empty array instead of null.
		if (data == null) {
			return SecurityAccess.ZERO_ACES;
		}
		return SecurityAccess.ACEManager.fromRaw(data.exists(getID()), data.getAceManagers(getID()), this);
	}

	public void setRights(ACE[] aces) {
		// Rights for an unsaved query are silently ignored.
		if (isNew()) {
			// New artifacts have no security-permission set at all, because
			// they don't have an identity
			return;
		}
		SecurityAccess.setComponentObjectACL(m_type, m_type.getQueryClassID(), getID(), true, aces);

	}

	public boolean hasPermissions(PermissionCollection queryingPerms) {
		// A null permission set or an unsaved query always fails the test.
		if (queryingPerms == null || isNew()) {
			return false;
		}

		int p = queryingPerms.getPermissions();
		return SecurityAccess.componentObjectAccessTest(m_type, m_type.getQueryClassID(), getID(), p);

	}
	
	

	// / STATE

	private static final class Query_Data extends NamedCacheable {
		/**
		 * Private constructor. Not to be used except by the commands and public
		 * constructor. *
		 */
		private Query_Data() {
			// Placeholders only; read() fills every field from the server reply right after
			// construction.
			m_id = -1; // Starts out as a new item.
			m_name = ""; // Place holder
			m_userID = -1; // Public
			m_node = null;
		}

		/**
		 * Constructor assigns a temporary ID. Items created with this
		 * constructor are always created with the new status. *
		 */
		Query_Data(final String name, final QueryNode queryNode, int userID) {
			if (name == null) {
				Assert.nullArgument("String");
			}
			if (queryNode == null) {
				Assert.nullArgument("QueryNode");
			}

			m_name = name;
			m_node = queryNode;
			m_userID = userID;
			// isNew() treats any negative ID as unsaved; the ID read back from the server on add
			// replaces this one.
			m_id = CacheRef.getNextID(); // A temporary ID.
		}

		Object copy() {
			Query_Data result = (Query_Data) super.copy();
			// The superclass copy does not give the copy its own node; it is deep-copied here so
			// edits to the copy cannot reach the cached tree.
			result.m_node = m_node.copyQueryNode();
			return result;
		}

		boolean isPublic() {
			// -1 is the marker for public; any other user ID means private to that user.
			return m_userID == -1;
		}

		int getID() {
			return m_id;
		}

		int getUserID() {
			return m_userID;
		}

		int getCreatedUserID() {
			return m_createdUserID;
		}

		void setCreatedTime(DateTime t) {
			m_createdTime = t;
		}

		void setModifiedTime(DateTime t) {
			m_modifiedTime = t;
		}

		void setCreatedUserID(int id) {
			m_createdUserID = id;
		}

		void setModifiedUserID(int id) {
			m_modifiedUserID = id;
		}

		DateTime getCreatedTime() {
			return m_createdTime;
		}

		DateTime getModifiedTime() {
			return m_modifiedTime;
		}

		int getModifiedBy() {
			return m_modifiedUserID;
		}

		String getName() {
			return m_name;
		}

		void setName(final String name) {
			m_name = name;
		}

		QueryNode getQueryNode() {
			return m_node;
		}

		void setQueryNode(final QueryNode queryNode) {
			if (queryNode == null) {
				Assert.nullArgument("QueryNode");
			}
			m_node = queryNode;
		}

		boolean isNew() {
			// Negative IDs mark a query not yet saved; server-assigned IDs are non-negative.
			return m_id < 0;
		}

		public String toString() {
			return m_name;
		}

		String getDebugString() {
			StringBuffer result = new StringBuffer();
			String eol = Platform.getEOL();

			result.append(super.toString()).append(eol);
			result.append("Name   : ").append(m_name).append(eol);
			result.append(" ID     : ").append(m_id).append(eol);
			result.append(" UserID : ").append(m_userID).append(eol);
			result.append(" QueryNode:").append(eol);
			result.append(m_node.getDebugString());
			result.append(eol);
			return result.toString();
		}

		void setID(int id) {
			m_id = id;
		}

		void makePublic() {
			m_userID = -1;
		}

		// /////////////////////////////////////////////////////////////////////////
		// BEGIN IMPLEMENTATION OF Cacheable
		// /////////////////////////////////////////////////////////////////////////
		static Query_Data read(final Command cmd, final Type type,
				final PropertyCollection collection) throws IOException {
			Query_Data result = new Query_Data();
			result.readGuts(cmd, type, collection);
			return result;
		}

		/**
		 * Field order must match the server's reply exactly. Created/modified fields are present
		 * only at or above the revision checked below; on older servers they keep their defaults
		 * (-1 and null).
		 */
		private void readGuts(final Command cmd, final Type type, final PropertyCollection collection) throws IOException {
			m_id = cmd.readInt();
			m_name = cmd.readString();
			m_userID = cmd.readInt();
			Server s = cmd.getServer();
			if (SystemRevisionNumbers.equalOrGreater(s.getRevisionLevel(), s.getCommandAPIRevisionLevel(), (short) 100, "1.99")) {
				m_createdTime = new DateTime(cmd.readTime());
				m_createdUserID = cmd.readInt();
				m_modifiedTime = new DateTime(cmd.readTime());
				m_modifiedUserID = cmd.readInt();
			}
			m_node = QueryNode.readQueryNode(cmd, type, collection);
		}

		// / INVOKED FROM CmdQueryXXX.push()
		void writeGuts(final Command cmd, final Type type,
				final PropertyCollection collection) throws IOException {
			// Any negative ID, including a temporary local one, goes over the wire as -1.
			cmd.writeInt((m_id > -1) ? m_id : -1);
			cmd.writeString(m_name);
			cmd.writeInt(m_userID);
			m_node.writeGuts(cmd, type, collection);
		}

		boolean isEqualTo(final Cacheable ci) {
			// First part - equality of this object's pointer to the compare
			// object's pointer.
			if (this == ci)
				return true;

			// Second part - null checks
			if (ci == null)
				return false;
			if (!(ci instanceof Query_Data))
				return false;

			// Third part - Data Comparison
			Query_Data c = (Query_Data) ci;

			// all but cached and new data
			if (getID() != c.getID() || !getName().equals(c.getName())
					|| getUserID() != c.getUserID() || isPublic() != c.isPublic()
					|| !getQueryNode().isEqualTo(c.getQueryNode())) {
				// NOTE ... creation and modification data are not compared.
				return false;
			}
			return true;
		}

		// / STATE

		private int m_id; // -1 if new
		private String m_name;
		private int m_userID; // -1 means public

		/**
		 * -1 and null remain when the server is too old to send creation and modification details.
		 */
		private int m_createdUserID = -1;
		private int m_modifiedUserID = -1;
		private DateTime m_createdTime;
		private DateTime m_modifiedTime;

		private QueryNode m_node;
	}

	/**
	 * Represents the in-memory cache of queries.
	 */
	static final class Query_Cache extends SimpleSecureResourceCache {

		Query_Cache(final Server_CacheManager cm, final int id) {
			super(cm, id);
		}

		/**
		 * Cache state is updated before handlers are queued, so handlers see the dirty marks. An
		 * unrecognized verb invalidates the whole cache.
		 */
		public synchronized void handleMPXQueryEvent(MPXEvent.MPXQueryEvent evt) {
			String eventInfo = evt.getEventVerb();
			if (eventInfo.equals("New")) {
				OnQueryAdded(evt);
			} else if (eventInfo.equals("Modify")) {
				OnQueryChanged(evt);
			} else if (eventInfo.equals("Delete")) {
				OnQueryDeleted(evt);
			} else {
				// unrecognized server event is translated into
				// a refresh dirty of the entire cache
				setAllDirty();
			}
			MPXEventQueue[] queueArray = getEventQueues();
			// The event is posted once to every event queue; each posted task calls only the
			// marshalers registered on that queue.
			for (int i = 0; i < queueArray.length; i++) {
				MPXEventQueue q = queueArray[i];
				q.postEvent(new RunnableEx(this, evt, q));
			}
		}

		private void OnQueryAdded(MPXEvent.MPXQueryEvent evt) {
			setIDsModified();
		}

		private void OnQueryChanged(MPXEvent.MPXQueryEvent evt) {
			setObjectDirty(evt.getObjectID());
		}

		private void OnQueryDeleted(MPXEvent.MPXQueryEvent evt) {
			setIDsModified();
		}

		private MPXEventQueue[] getEventQueues() {
			return ((Server_CacheManager) getParent()).getEventQueues();
		}

		private void invokeMPXQueryEventMarshalers(final MPXEventQueue eventQueue, final MPXEvent.MPXQueryEvent evt) {
			// Iterates over a snapshot of the keys, so adding or removing marshalers while events
			// are dispatched does not disturb the loop.
			Object[] c = m_MPXQueryEventMarshalers.keySet().toArray();
			for (int i = 0; i < c.length; i++) {
				Type.QueryEvent_Marshaler handler = (Type.QueryEvent_Marshaler) c[i];
				if (handler != null && handler.getEventQueue() == eventQueue) {
					handler.handleMPXQueryEvent(evt);
				}
			}
		}

		/**
		 * Used as a set: each marshaler is stored as its own key and value, so registering twice
		 * keeps one entry.
		 */
		Hashtable m_MPXQueryEventMarshalers = new Hashtable();

		public void addMPXQueryEventMarshaler(Type.QueryEvent_Marshaler handler) {
			m_MPXQueryEventMarshalers.put(handler, handler);
		}

		public void removeMPXQueryEventMarshaler(Type.QueryEvent_Marshaler handler) {
			m_MPXQueryEventMarshalers.remove(handler);
		}

		// Fetches the public and the private queries of the given type.
		public synchronized Cacheable[] fetchAll(final Object publicClass) {
			if (publicClass instanceof Type) {
				Type type = (Type) publicClass;
				Server server = type.getServer();
				// Two server round trips: public queries first, then private ones. The combined
				// array keeps that order.
				CmdQueryGetList cmdPublic = new CmdQueryGetList(server, type, true);
				cmdPublic.execute();
				Query_Data[] publicResults = cmdPublic.getResult();
				CmdQueryGetList cmdPrivate = new CmdQueryGetList(server, type, false);
				cmdPrivate.execute();
				Query_Data[] privateResults = cmdPrivate.getResult();
				Query_Data[] results = new Query_Data[publicResults.length + privateResults.length];
				System.arraycopy(publicResults, 0, results, 0, publicResults.length);
				System.arraycopy(privateResults, 0, results, publicResults.length, privateResults.length);
				return results;
			} else {
				// Any argument other than a Type is an internal error; an empty result is returned
				// if the assertion does not throw.
				Assert.internalError("Query_Cache.fetchAll(), public class="
						+ publicClass.getClass().getName());
				return new Cacheable[0];
			}
		}

		private static final class RunnableEx implements Runnable {
			private final MPXEvent.MPXQueryEvent m_event;
			private final MPXEventQueue m_queue;
			private final Query_Cache m_cache;

			private RunnableEx(final Query_Cache cache, final MPXEvent.MPXQueryEvent evt, final MPXEventQueue q) {
				m_event = evt;
				m_queue = q;
				m_cache = cache;
			}

			public void run() {
				m_cache.invokeMPXQueryEventMarshalers(m_queue, m_event);
			}
		}

		private static final class CmdQueryGetList extends CmdMacroComponentServiceCommand {
			// Constructors ////////////////////////////////////////////////////////////
			public CmdQueryGetList(Server server, Type type, boolean isPublic) {
				super(server, null, type.getClassID());
				m_type = type;
				m_public = isPublic;
				m_properties = m_type.getProperties();
			}

			// CmdMacroComponentServiceCommand Override ////////////////////////////////////////////////////////
			// Called from base class to check whether the command may be retried.
			@Override
			public boolean isRetrySupported() {
				return true;
			}

			// Called from base class to get the push data for the command.
			public void push(Command cmd) throws IOException {
				cmd.writeBoolean(m_public);
			}

			// Called from base class to pass the pop data to the command.
			public void pop(Command cmd) throws IOException {
				int count = cmd.readInt();
				m_result = new Query_Data[count];
				for (int i = 0; i < count; i++) {
					m_result[i] = Query_Data.read(cmd, m_type, m_properties);
				}
			}

			// Macro command packet commands.
			private static final CommandRoute m_route = new CommandRoute(16777216, 262144, 1038, "PROJ_CMD_QUERY_GET_LIST");
			CommandRoute getCommandRoute() {
				return m_route;
			}

			public Query_Data[] getResult() {
				return m_result;
			}

			// Data Members ////////////////////////////////////////////////////////////
			private Type m_type;
			private boolean m_public;
			private PropertyCollection m_properties;
			private Query_Data[] m_result = null;
		}

		public CacheRef newCacheRef(final Object publicClass, final Cacheable ci) {
			if (publicClass instanceof Type) {
				Type type = (Type) publicClass;
				return new Query(type, (Query_Data) ci);
			} else {
				Assert.internalError("Query_Cache.fetchAll(), public class="
						+ publicClass.getClass().getName());
				return null;
			}
		}

		public void updateInPlace(Object type, java.util.Vector existing, Cacheable[] fetched) {
			super.updateInPlace(type, existing, fetched);
			Object[] c = existing.toArray();
			for (int i = 0; i < c.length; i++) {
				Query q = (Query) c[i];
				// Once the cache has merged fresh server data, any pending local copy is dropped
				// so this reference reads the refreshed cached object again; its dirty flag is
				// cleared with it.
				q.clearNewData();
			}
		}

		public synchronized boolean isRefreshAllRequired(java.util.Vector cacheref, long cachedTime) {
			for (int i = 0; i < cacheref.size(); i++) {
				Query q = (Query) cacheref.get(i);
				// A single locally modified query forces a full refresh of the whole collection
				// rather than an incremental one.
				if (q.isDirty()) {
					return true;
				}
			}
			return super.isRefreshAllRequired(cacheref, cachedTime);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// BEGIN IMPLEMENTATION OF JAVA ROOT OBJECT
	// /////////////////////////////////////////////////////////////////////////

	public String getDebugString() {
		StringBuffer sb = new StringBuffer();
		String eol = Platform.getEOL();

		sb.append(super.toString()).append(eol);
		sb.append(" Type: ").append(m_type.getName()).append(eol);
		sb.append(" Deleted: ").append(m_deleted).append(eol);
		sb.append(" Data: ").append(getData().getDebugString()).append(eol);
		sb.append(eol);
		return sb.toString();
	}

	public int hashCode() {
		// Depends on the ID, which changes when a new query is first saved, so the hash changes
		// then too. Example: class ID 5 and ID 10 give 5 + 37 * 10 = 375.
		return getType().getClassID() + 37 * getID();
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		boolean equal = false;
		if (o instanceof Query) {
			equal = (getID() == ((Query) o).getID());
			// Equal only if the IDs match, both types exist with the same type ID, and both
			// servers report the same repository ID. Without a repository ID, two distinct
			// instances never compare equal.
			equal = equal && compare(this, (Query) o);
		}
		return equal;
	}

	private boolean compare(Query rhs, Query lhs) {
		Type l = rhs.getType();
		Type r = lhs.getType();
		if (l == null || r == null) {
			return false;
		}
		if (l.getID() != r.getID()) {
			return false;
		}
		Server ls = l.getServer();
		Server rs = r.getServer();
		if (ls == null || rs == null) {
			return false;
		}
		if (!ls.hasRepositoryID() || !rs.hasRepositoryID()) {
			return false;
		}
		return ls.getRepositoryID().equals(rs.getRepositoryID());
	}

	// /////////////////////////////////////////////////////////////////////////
	// BEGIN ISecurable IMPLEMENTATION
	// /////////////////////////////////////////////////////////////////////////

	static final class SecurableContainerEx implements ISecurableContainer {
		SecurableContainerEx(final Query query) {
			m_query = query;
		}

		public ISecurableContainer getParentContainer() {
			// Null parent: this container is the top of the security chain.
			return null;
		}

		public ACE[] getRights(final Type type) {
			// Every container operation accepts only a type whose name matches this query's type;
			// any other type throws IllegalArgumentException.
			if (m_query.getType().getName().equals(type.getName())) {
				return SecurityAccess.getComponentLevelACL(type, type.getQueryClassID(), this, true);
			} else {
				throw new IllegalArgumentException(Res.formatKey("INVALID_CONTAINER_TYPE_FMT", new Object[] { type.getName() }));
			}
		}

		ACE[] getCachedRights(final Type type) {
			if (m_query.getType().getName().equals(type.getName())) {
				return SecurityAccess.getComponentLevelACL(type, type.getQueryClassID(), this, false);
			} else {
				throw new IllegalArgumentException(Res.formatKey("INVALID_CONTAINER_TYPE_FMT", new Object[] { type.getName() }));
			}
		}

		public void setRights(final Type type, final ACE[] aces) {
			if (m_query.getType().getName().equals(type.getName())) {
				SecurityAccess.setComponentLevelACL(type, type.getQueryClassID(), true, aces);
			} else {
				throw new IllegalArgumentException(Res.formatKey("INVALID_CONTAINER_TYPE_FMT", new Object[] { type.getName() }));
			}
		}

		public boolean hasPermissions(final PermissionCollection perms, final Type type) {
			if (m_query.getType().getName().equals(type.getName())) {
				return m_query.getType().hasPermissions(perms);
			} else {
				throw new IllegalArgumentException(Res.formatKey("INVALID_CONTAINER_TYPE_FMT", new Object[] { type.getName() }));
			}
		}

		public int getID() {
			return m_query.getType().getQueryClassID();
		}

		public Server getServer() {
			return m_query.getType().getServer();
		}

		public boolean isDeleted() {
			return false;
		}

		private final Query m_query;
	}

	// /////////////////////////////////////////////////////////////////////////
	// BEGIN Context METHOD OBJECTS
	// /////////////////////////////////////////////////////////////////////////

	public final static class Context {
		public Context(final User user) {
			Assert.argNotNull(user, "Context::User");
			m_user = user;
		}

		public User getMe() {
			return m_user;
		}

		private final User m_user; // The logged in user.
	}

	// ////////////////////////////////////////////////////////////////
	// PRIVATE AND PROTECTED METHODS
	// ////////////////////////////////////////////////////////////////
	public boolean evaluate(final Context context, final ViewMember vm) {
		// A null member never matches. getQueryNode() also forces a private copy of the data.
		if (vm == null) {
			return false;
		}
		return getQueryNode().evaluate(context, vm);
	}

	protected void markDeleted() {
		m_deleted = true;
	}

	protected void setID(int id) {
		getNewData().setID(id);
	}

	public ISecurableContainer getParentContainer() {
		if (m_parent == null) {
			// Created lazily once and reused, so repeated calls return the same container.
			m_parent = new SecurableContainerEx(this);
		}
		return m_parent;
	}

	boolean isEvaluatedInUserContext(int userID) {
		// Reads the data directly, so unlike getQueryNode() this does not force a private copy.
		return getData().getQueryNode().isMeQueryNode(userID);
	}

	private Type m_type;
	private ISecurableContainer m_parent;
	private Query_Data m_newData; // Modified data for this query.
	private boolean m_deleted;
	private boolean m_bDirty;
}
