package com.cylavan;

import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.util.Assert;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a {@link User}, a person who logs on to the server. Users belong to {@link Group}s.
 */
public final class User extends Principal {
	/**
	 * {@link WebCacheLiveObject} base-class getter for this class
	 */
	WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
		// A new user gets its own wrapper. A saved user is looked up on the server by ID.
		if (isNew())
			return new WebCacheUser(context, this);
		else
			return context.getServer().findUser(getID());
	}

	/**
	 * Artifact cache wrapper for this class
	 */
	public static class WebCacheUser extends WebCachePrincipal {
		WebCacheUser(ArtifactCacheManager.Context context, User liveObject) {
			super(context, liveObject);
		}
	}

	/**
	 * Stands for the logged-in user in queries and property values; it is replaced by the actual
	 * user when they are evaluated.
	 */
	public static final User LOGGED_IN_USER = new User(null, new User_Data(
			Integer.MIN_VALUE, null, false, null));

	/**
	 * Schema {@link Type} for {@link User} objects
	 */
	static public final class Type extends Principal.Type {
		protected Type(Server server, com.cylavan.Type.MetaData metaData) {
			super(server, metaData);
		}
	}

	/**
	 * Property names of the user schema that the user data mirrors.
	 */
	private static final String NAME_PROPERTY = "Full_Name";
	private static final String EMAIL_PROPERTY = "Email_Address";

	/**
	 * Account status codes the server takes for the account maintenance operations.
	 */
	private static final int STATUS_UNLOCK = 1;
	private static final int STATUS_REACTIVATE = 2;
	private static final int STATUS_SUSPEND = 3;
	private static final int STATUS_FORCE_PASSWORD_CHANGE = 4;
	private static final int STATUS_FORCE_LOGOFF = 11;

	private Server m_server;
	private boolean m_isMockUser;

	User(Server server, User_Data data) {
		// With no server, or a server that is locked or not logged on, the user has no type.
		// getServer() then falls back to m_server.
		super(server == null || server.isLocked() || !server.isLoggedOn() ? null
				: server.getTypes().USER, data);
		m_server = server;
	}

	/**
	 * Produces a copy of this {@link User}; the data is copied.
	 */
	public User copy() {
		User userCopy = new User(getServer(), (User_Data) getData().copy());
		userCopy.m_isMockUser = m_isMockUser;
		return userCopy;
	}

	User_Data getData() {
		// Pending changes take precedence over the cached data.
		return (User_Data) (m_newData != null ? m_newData : getCachedObject());
	}

	private User_Data getNewUserData() {
		// Copy-on-write: the first change copies the current data.
		if (m_newData == null) {
			ensureAccountInfo();
			m_newData = (User_Data) getData().copy();
		}

		return (User_Data) m_newData;
	}

	Cacheable getCachedObject() {
		Cacheable coreData = super.getCachedObject();

		// If nothing is cached, an empty data object is created and cached, so this never returns
		// null.
		if (coreData == null) {
			coreData = new User_Data(getTypeData());
			setCachedObject(coreData);
		}

		return coreData;
	}

	protected void clearNewData() {
		m_newData = null;
	}

	/**
	 * Forgets the account information, so the next call that needs it reads it from the server
	 * again.
	 */
	void initialize() {
		clearNewData();
		getData().setAccountInfoLoaded(false);
	}

	void setIsMockUser(boolean isMockUser) {
		m_isMockUser = isMockUser;
	}

	/**
	 * Reads this user's account information from the server unless it is loaded. A mock user, the
	 * LOGGED_IN_USER placeholder and a user without a logged-on server have none to read.
	 */
	private void ensureAccountInfo() {
		if (m_isMockUser || this == LOGGED_IN_USER || getData().hasAccountInfoLoaded())
			return;

		Server server = getServer();
		if (server == null || !server.isLoggedOn())
			return;

		CmdGetUserInfo cmd = new CmdGetUserInfo(server, getID());
		cmd.execute();
		User_Data info = cmd.getUserData();
		if (info != null) {
			info.setAccountInfoLoaded(true);
			setCachedObject(info);
			if (m_newData != null) {
				// Pending changes keep their values; the account info fills in the rest.
				User_Data pending = (User_Data) m_newData;
				pending.m_logOnName = info.getLogOnName();
				if (pending.getEmailAddress().length() == 0)
					pending.setEmailAddress(info.getEmailAddress());
				if (pending.getGroupIDs() == null)
					pending.setGroupIDs(info.getGroupIDs());
				pending.setAccountInfoLoaded(true);
			}
		}
	}

	public boolean isNew() {
		return getData().isNew();
	}

	public boolean isDeleted() {
		return getData().isDeleted();
	}

	/**
	 * Determines whether this {@link User} has pending changes.
	 */
	public boolean isDirty() {
		return m_newData != null;
	}

	public int getID() {
		return getData().getID();
	}

	/**
	 * The full name of this {@link User}.
	 */
	public String getName() {
		if (this == LOGGED_IN_USER)
			return Res.getString("LOGGED_IN_USER_NAME");
		return getData().getName();
	}

	/**
	 * Sets the full name of this {@link User}. This change does not happen on the server until
	 * {@link #update} is called.
	 */
	public void setName(String name) {
		getNewUserData().setName(name);
	}

	/**
	 * The name this {@link User} logs on with.
	 */
	public String getLogOnName() {
		ensureAccountInfo();
		return getData().getLogOnName();
	}

	public String toString() {
		return getName();
	}

	/**
	 * The picture of this {@link User}, or null if there is none.
	 */
	public Content getPicture() {
		Property p = (getType() == null) ? null : getType().getProperties().find("Picture");
		return (p instanceof ContentProperty) ? (Content) getValue(p) : null;
	}

	void setWebLogonCount(int count) {
		getData().setWebLogonCount(count);
	}

	/**
	 * Gets the server to which this {@link User} belongs.
	 */
	public Server getServer() {
		// A connected server is preferred over the cache's server.
		if (m_type == null)
			return m_server;
		else if (m_type.getServer().isConnected())
			return m_type.getServer();
		else
			return m_type.getCache().getServer();
	}

	// ------------------
	// Groups.
	// ------------------

	boolean hasGroupIDs() {
		return getData().getGroupIDs() != null;
	}

	/**
	 * The IDs of the groups this {@link User} is an explicit member of.
	 */
	int[] getGroupIDs() {
		if (!hasGroupIDs())
			ensureAccountInfo();
		int[] ids = getData().getGroupIDs();
		return (ids == null) ? new int[0] : ids;
	}

	void setGroupIDs(int[] groupIDs) {
		getData().setGroupIDs(groupIDs);
	}

	/**
	 * The groups this {@link User} is an explicit member of. Groups unknown to the server are
	 * left out.
	 */
	public Group[] getGroups() {
		int[] ids = getGroupIDs();
		Vector groups = new Vector();
		for (int i = 0; i < ids.length; i++) {
			Group group = getServer().findCachedGroup(ids[i]);
			if (group != null)
				groups.add(group);
		}
		return (Group[]) groups.toArray(new Group[groups.size()]);
	}

	/**
	 * Whether this {@link User} is a member of the group itself (not through a subgroup).
	 */
	boolean isExplicitMemberOf(Group group) {
		if (group == null)
			return false;
		int[] ids = getGroupIDs();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == group.getID())
				return true;
		}
		return false;
	}

	/**
	 * Whether this {@link User} is a member of the group, directly or through a subgroup at any
	 * depth. Every user is a member of {@link Group#ALL_USERS}.
	 */
	public boolean isMemberOf(Group group) {
		if (group == null)
			return false;
		if (group == Group.ALL_USERS)
			return true;
		int[] ids = getGroupIDs();
		for (int i = 0; i < ids.length; i++) {
			Group g = getServer().findCachedGroup(ids[i]);
			while (g != null) {
				if (g.getID() == group.getID())
					return true;
				g = g.getParent();
			}
		}
		return false;
	}

	/**
	 * Removes this {@link User} from the group. This change does not happen on the server until
	 * {@link #update} is called.
	 */
	public void removeFrom(Group group) {
		if (!isExplicitMemberOf(group))
			return;
		int[] ids = getGroupIDs();
		int[] newIDs = new int[ids.length - 1];
		int j = 0;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != group.getID())
				newIDs[j++] = ids[i];
		}
		getNewUserData().setGroupIDs(newIDs);
		group.removeUserAccount(this);
	}

	/**
	 * Links this {@link User} to the groups of the table (group ID to group) whose members it is,
	 * and takes those groups as its group list.
	 */
	void fixGroupList(Variant.TSHashMap groupTable) {
		Vector ids = new Vector();
		Object[] keys = groupTable.keys();
		for (int i = 0; i < keys.length; i++) {
			Group group = (Group) groupTable.get(keys[i]);
			int[] members = group.getUserIDs();
			for (int j = 0; j < members.length; j++) {
				if (members[j] == getID()) {
					ids.add(keys[i]);
					group.addUserAccount(this);
					break;
				}
			}
		}
		int[] groupIDs = new int[ids.size()];
		for (int i = 0; i < groupIDs.length; i++)
			groupIDs[i] = ((Integer) ids.get(i)).intValue();
		getData().setGroupIDs(groupIDs);
	}

	// ------------------
	// Property values.
	// ------------------

	public Object getValue(Property property) throws NoSuchPropertyException {
		// Object properties hold an Integer ID and object-array properties hold an int[]. Both are
		// turned into objects on this user's server.
		Object ret = getDefaultValue(property);
		if (property instanceof ObjectProperty)
			ret = transformTRV((ObjectProperty) property, getServer(), (Integer) ret);
		else if (property instanceof ObjectArrayProperty)
			ret = transform((ObjectArrayProperty) property, getServer(), (int[]) ret);
		return ret;
	}

	Object getDefaultValue(Property property) {
		if (property == null)
			return null;

		String name = property.getName();
		User_Data data = getData();
		if (name.equals("ID"))
			return Variant.toInteger(data.getID());
		if (name.equals(NAME_PROPERTY))
			return data.getName();
		if (name.equals(EMAIL_PROPERTY)) {
			ensureAccountInfo();
			return getData().getEmailAddress();
		}
		if (data.m_typeData == null || !data.hasIndexForName(name) || !data.hasValueForName(name))
			return null;
		return data.getByName(name);
	}

	public Object setValue(Property property, Object value)
			throws NoSuchPropertyException, ClassCastException {
		if (property == null)
			throw new IllegalArgumentException();

		User_Data userData = getNewUserData();
		String name = property.getName();
		property = ensureProperty(name);
		Object cachedValue = property.toValue(value);

		// Redirect to the typed setters of the user data
		if (name.equals(NAME_PROPERTY))
			userData.setName((String) value);
		else if (name.equals(EMAIL_PROPERTY))
			userData.setEmailAddress((String) value);

		return userData.putByName(name, cachedValue);
	}

	// ------------------
	// Server operations.
	// ------------------

	/**
	 * Saves the pending changes of this {@link User} (name, e-mail address, group membership) to
	 * the server.
	 *
	 * @throws IllegalStateException
	 *             if this function is called on {@link #LOGGED_IN_USER} or a new {@link User}
	 */
	public void update() throws IllegalStateException {
		if (this == LOGGED_IN_USER || isNew())
			throw new IllegalStateException();

		// When there are no pending changes, no command is sent.
		if (!isDirty())
			return;

		new CmdModifyUser(getServer(), getData()).execute();

		// The user caches are marked stale so other lookups reload from the server.
		setAccountCachesDirty();

		getData().setAccountInfoLoaded(true);
		setCachedObject(getData());
		m_newData = null;
	}

	/**
	 * Removes this {@link User} account from the server. Not allowed for
	 * {@link #LOGGED_IN_USER} or a new {@link User}.
	 */
	public void remove() throws IllegalStateException {
		if (this == LOGGED_IN_USER || isNew())
			throw new IllegalStateException();

		new CmdRemoveUser(getID()).execute(getServer().useConnection(),
				getServer().getSession().getID(), 0, 0);
		getData().setDeleted(true);

		Group[] groups = getGroups();
		for (int i = 0; i < groups.length; i++)
			groups[i].removeUserAccount(this);

		setAccountCachesDirty();
	}

	public void suspend() {
		setAccountStatus(STATUS_SUSPEND);
	}

	public void reactivate() {
		setAccountStatus(STATUS_REACTIVATE);
	}

	public void unlock() {
		setAccountStatus(STATUS_UNLOCK);
	}

	public void forcePasswordChange() {
		setAccountStatus(STATUS_FORCE_PASSWORD_CHANGE);
	}

	public void forceLogoff() {
		setAccountStatus(STATUS_FORCE_LOGOFF);
	}

	private void setAccountStatus(int status) {
		if (this == LOGGED_IN_USER || isNew())
			throw new IllegalStateException();

		new CmdSetUserAccountStatus(getServer(), getID(), status).execute();
		initialize();
		setAccountCachesDirty();
	}

	private void setAccountCachesDirty() {
		if (getType() == null)
			return;
		getType().getCache().getUserCache(getServer()).setAllDirty();
		getType().getCache().getUserAccountCache(getServer()).setAllDirty();
	}

	/**
	 * Users are equal when they have the same ID on the same repository.
	 */
	public boolean equals(Object user) {
		if (this == user)
			return true;

		// LOGGED_IN_USER equals nothing but itself.
		if (this == LOGGED_IN_USER || user == LOGGED_IN_USER)
			return false;

		if (user instanceof User) {
			User other = (User) user;
			if (getID() != other.getID())
				return false;
			Server serverOne = getServer();
			Server serverTwo = other.getServer();
			return serverOne != null && serverTwo != null
					&& serverOne.getRepositoryID().equals(serverTwo.getRepositoryID());
		}

		return false;
	}

	public int hashCode() {
		return getID();
	}

	private static final class CmdGetUserInfo extends CmdMacroSecureServerCommand {
		private final int m_userID;
		private final com.cylavan.Type.MetaData m_metaData;
		private User_Data m_userData;

		CmdGetUserInfo(Server server, int userID) {
			super(server, true);
			m_userID = userID;
			m_metaData = server.isLocked() ? null : server.getTypes().USER.getTypeData();
		}

		public boolean isRetrySupported() {
			return true;
		}

		User_Data getUserData() {
			return m_userData;
		}

		public void push(Command outgoing) throws IOException {
			outgoing.writeInt(m_userID);
		}

		/**
		 * Same reply as for all users (-1): a count, then that many user info records.
		 */
		public void pop(Command incoming) throws IOException {
			int count = incoming.readInt();
			for (int i = 0; i < count; i++) {
				User_Data data = new User_Data(m_metaData);
				data.readUserInfo(incoming);
				if (data.getID() == m_userID)
					m_userData = data;
			}
		}

		private final static CommandRoute m_route = new CommandRoute(
				1073741824, 0, 2024,
				"SRVR_CMD_GET_USER_INFO");

		CommandRoute getCommandRoute() {
			return m_route;
		}
	}

	private static final class CmdModifyUser extends CmdMacroSecureServerCommand {
		private final User_Data m_data;

		CmdModifyUser(Server server, User_Data data) {
			super(server, true);
			m_data = data;
		}

		public boolean isRetrySupported() {
			return true;
		}

		public void push(Command outgoing) throws IOException {
			m_data.writeUserInfo(outgoing);
		}

		public void pop(Command incoming) throws IOException {
			int uid = incoming.readInt();

			// The server echoes the user ID; any other ID is treated as an internal error.
			if (uid != m_data.getID())
				Assert.internalError("CmdModifyUser.pop(), uid=" + uid + ", id=" + m_data.getID() + ".");
		}

		private final static CommandRoute m_route = new CommandRoute(
				1073741824, 0, 2025,
				"SRVR_CMD_EDIT_USER_INFO");

		CommandRoute getCommandRoute() {
			return m_route;
		}
	}

	private static final class CmdRemoveUser extends CommandMacro {
		private final int m_uid;

		CmdRemoveUser(int uid) {
			m_uid = uid;
		}

		public boolean isRetrySupported() {
			return isRetrySupportedForEditCommand();
		}

		public void push(Command outgoing) throws IOException {
			outgoing.writeInt(m_uid);
		}

		public void pop(Command incoming) throws IOException {
		}

		private final static CommandRoute m_route = new CommandRoute(
				1073741824, 0, 2026,
				"SRVR_CMD_DROP_USER");

		CommandRoute getCommandRoute() {
			return m_route;
		}
	}

	private static final class CmdSetUserAccountStatus extends CmdMacroSecureServerCommand {
		private final int m_uid;
		private final int m_status;

		CmdSetUserAccountStatus(Server server, int uid, int status) {
			super(server, true);
			m_uid = uid;
			m_status = status;
		}

		public boolean isRetrySupported() {
			return isRetrySupportedForEditCommand();
		}

		public void push(Command outgoing) throws IOException {
			outgoing.writeInt(m_uid);
			outgoing.writeInt(m_status);
		}

		public void pop(Command incoming) throws IOException {
		}

		private final static CommandRoute m_route = new CommandRoute(
				1073741824, 0, 2027,
				"SRVR_CMD_SET_USER_ACCOUNT_STATUS");

		CommandRoute getCommandRoute() {
			return m_route;
		}
	}

	/**
	 * Reads the group membership of every user in one request.
	 */
	static final class CmdGetGroupMembershipForUser extends CmdMacroSecureServerCommand {
		private final Hashtable m_userGroups = new Hashtable();

		CmdGetGroupMembershipForUser(Server server) {
			super(server, true);
		}

		public boolean isRetrySupported() {
			return true;
		}

		/**
		 * User ID (Integer) to the IDs of the groups the user is an explicit member of (int[]).
		 */
		Hashtable getUserGroupsMap() {
			return m_userGroups;
		}

		public void push(Command outgoing) throws IOException {
			// -1 requests the membership of all users.
			outgoing.writeInt(-1);
		}

		/**
		 * Reply: int count, then per user its int ID and the int array of its group IDs.
		 */
		public void pop(Command incoming) throws IOException {
			int count = incoming.readInt();
			for (int i = 0; i < count; i++) {
				int userID = incoming.readInt();
				int[] groupIDs = incoming.readIntArray();
				m_userGroups.put(new Integer(userID), groupIDs);
			}
		}

		private final static CommandRoute m_route = new CommandRoute(
				1073741824, 0, 2065,
				"SRVR_CMD_GET_USER_GROUP_MEMBERSHIP");

		CommandRoute getCommandRoute() {
			return m_route;
		}
	}

	static final class User_Data extends TypedResource_Data {
		private int m_id = -1;
		private String m_name = "";
		private String m_logOnName = "";
		private String m_emailAddress = "";
		private boolean m_deleted = false;
		private int[] m_groupIDs = null;
		private int m_webLogonCount = 0;
		private boolean m_hasAccountInfo = false;

		User_Data(com.cylavan.Type.MetaData typeData) {
			super(typeData);
		}

		/**
		 * This is used for users known only by ID and name, and for users that have no type data,
		 * such as LOGGED_IN_USER. Account info starts as not loaded.
		 */
		User_Data(int id, String name, boolean deleted, com.cylavan.Type.MetaData typeData) {
			this(typeData);
			setID(id);
			setName(name);
			m_deleted = deleted;
		}

		/**
		 * The password as it goes on the wire: its UTF-8 bytes. A null password is empty.
		 */
		static byte[] manglePassword(String password) {
			if (password == null)
				return getNullPassword();
			return com.cylavan.util.UTF8.StringToUtf8(password);
		}

		static byte[] getNullPassword() {
			return new byte[0];
		}

		/**
		 * -1 is the ID of a user that has not been saved yet.
		 */
		boolean isNew() {
			return m_id == -1;
		}

		boolean isDeleted() {
			return m_deleted;
		}

		void setDeleted(boolean deleted) {
			m_deleted = deleted;
		}

		int getID() {
			return m_id;
		}

		/**
		 * The value is mirrored into the property cache only when type data is present. The other
		 * setters do the same.
		 */
		void setID(int id) {
			m_id = id;
			mirror("ID", Variant.toInteger(id));
		}

		String getName() {
			return m_name;
		}

		void setName(String name) {
			m_name = (name == null) ? "" : name;
			mirror(NAME_PROPERTY, m_name);
		}

		String getLogOnName() {
			return m_logOnName;
		}

		String getEmailAddress() {
			return m_emailAddress;
		}

		void setEmailAddress(String address) {
			m_emailAddress = (address == null) ? "" : address;
			mirror(EMAIL_PROPERTY, m_emailAddress);
		}

		int[] getGroupIDs() {
			return m_groupIDs;
		}

		void setGroupIDs(int[] groupIDs) {
			m_groupIDs = groupIDs;
		}

		void setWebLogonCount(int count) {
			m_webLogonCount = count;
		}

		boolean hasAccountInfoLoaded() {
			return m_hasAccountInfo;
		}

		void setAccountInfoLoaded(boolean accountInfoLoaded) {
			m_hasAccountInfo = accountInfoLoaded;
		}

		private void mirror(String name, Object value) {
			if (m_typeData != null && hasIndexForName(name))
				putByName(name, value);
		}

		/**
		 * This is a shallow clone with its own group ID array.
		 */
		Object copy() {
			User_Data retObj = null;

			try {
				retObj = (User_Data) super.clone();
				if (m_groupIDs != null)
					retObj.m_groupIDs = m_groupIDs.clone();
			} catch (CloneNotSupportedException e) {
				Assert.internalError("User_Data.copy()", e);
			}

			return retObj;
		}

		/**
		 * One user info record: int ID, log-on name, full name, e-mail address, boolean deleted
		 * flag and the int array of the IDs of the user's groups. writeUserInfo writes the same
		 * layout.
		 */
		void readUserInfo(Command incoming) throws IOException {
			setID(incoming.readInt());
			m_logOnName = incoming.readString();
			setName(incoming.readString());
			setEmailAddress(incoming.readString());
			m_deleted = incoming.readBoolean();
			m_groupIDs = incoming.readIntArray();
			m_hasAccountInfo = true;
		}

		void writeUserInfo(Command outgoing) throws IOException {
			outgoing.writeInt(m_id);
			outgoing.writeString(m_logOnName);
			outgoing.writeString(m_name);
			outgoing.writeString(m_emailAddress);
			outgoing.writeBoolean(m_deleted);
			outgoing.writeIntArray(m_groupIDs == null ? new int[0] : m_groupIDs);
		}

		boolean isEqualTo(Cacheable obj) {
			if (this == obj)
				return true;

			if (obj instanceof User_Data) {
				User_Data other = (User_Data) obj;
				return getID() == other.getID()
						&& getName().equals(other.getName())
						&& isDeleted() == other.isDeleted()
						&& getLogOnName().equals(other.getLogOnName())
						&& getEmailAddress().equals(other.getEmailAddress())
						&& java.util.Arrays.equals(getGroupIDs(), other.getGroupIDs());
			}

			return false;
		}
	}
}
