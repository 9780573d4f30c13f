package com.cylavan;

import com.cylavan.exceptions.MPXException;
import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;
import com.cylavan.util.UTF8;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * An event received over MPX, decoded from one record of an MPXMessage, and the helpers that
 * raise MPXExceptions.
 *
 * An MPX message (once decrypted and unzipped) is little-endian; a string is an int byte count
 * and that many UTF-8 bytes:
 * <pre>
 *   int count                 the number of records
 *   count x record:
 *     string verb             "New", "Modify", "Delete", ...
 *     string subtype          a type name, an access rights kind, or ""
 *     int    classID          the class of the object
 *     int    objectID         the object, item, folder, view or user the event is about
 *     int    n                the number of fields
 *     n x field:
 *       int    pid            the property ID of the field, -1 if it is no property
 *       string name
 *       byte   tag, value     0 null, 1 int, 2 string, 3 double, 4 date-time (double OA time),
 *                             5 boolean (byte), 6 int array (int n, n ints), 7 long
 * </pre>
 * Named fields read by the event kinds: "ControlFunction" (int) of server control events, "Name"
 * (string) and "GroupIDs" (int array) of group membership events, "TypeID" (int),
 * "ComponentGUID" and "ServerGUID" (strings) of access rights events, "UserIDs" (int array) of
 * notify events, "ConfigType" (int) and "ConfigValue" (double) of view configuration events. The
 * fields of object and item events are the object's properties.
 */
abstract class MPXEvent
{
	// The codes of MPXException.ErrorCode.
	private static final int E_NOT_INSTALLED = MPXException.ErrorCode.NOT_INSTALLED.getID();
	private static final int E_NO_DEFAULT_PROFILE = MPXException.ErrorCode.NO_DEFAULT_PROFILE.getID();
	private static final int E_NO_SUCH_PROFILE = MPXException.ErrorCode.NO_SUCH_PROFILE.getID();
	private static final int E_CONNECT = MPXException.ErrorCode.CANNOT_CONNECT.getID();
	private static final int E_NOTCONNECTED = MPXException.ErrorCode.NOT_CONNECTED.getID();
	private static final int E_NORESPONSE = MPXException.ErrorCode.NO_RESPONSE.getID();
	private static final int E_MESSAGETHREAD = MPXException.ErrorCode.NO_MESSAGE_THREAD.getID();
	private static final int E_UNEXPECTED = MPXException.ErrorCode.UNEXPECTED.getID();
	private static final int E_MULTICAST_NOT_SUPPORTED = MPXException.ErrorCode.MULTICAST_NOT_SUPPORTED.getID();
	// Error numbers of the message bus are reported above this base.
	private static final int E_MPX_BASE = MPXException.ErrorCode.MPX_BASE.getID();

	private static final String EMPTY = "";

	/**
	 * The cache manager of the server that received the event; null for events made by the
	 * client itself.
	 */
	final Server_CacheManager m_scm;
	private final String m_verb;
	private final String m_subtype;
	private final int m_classID;
	private final int m_objectID;
	// The fields in the order received, in three parallel lists.
	final Vector m_pids = new Vector();
	final Vector m_names = new Vector();
	final Vector m_values = new Vector();

	private MPXEvent(Server_CacheManager scm, MPXMessage message, int index)
	{
		MPXMessage.Record record = message.getRecord(index);
		m_scm = scm;
		m_verb = record.m_verb;
		m_subtype = record.m_subtype;
		m_classID = record.m_classID;
		m_objectID = record.m_objectID;
		for (int i = 0; i < record.m_names.length; i++)
			setField(record.m_pids[i], record.m_names[i], record.m_values[i]);
	}

	/**
	 * An event made by the client, with no fields.
	 */
	private MPXEvent(String verb, int objectID)
	{
		m_scm = null;
		m_verb = verb;
		m_subtype = EMPTY;
		m_classID = -1;
		m_objectID = objectID;
	}

	public String getEventVerb()
	{
		return m_verb;
	}

	public String getEventSubtype()
	{
		return m_subtype;
	}

	public int getClassID()
	{
		return m_classID;
	}

	public int getObjectID()
	{
		return m_objectID;
	}

	/**
	 * @return the value of the named field, or null if the event has none
	 */
	Object getField(String name)
	{
		int i = m_names.indexOf(name);
		return (i < 0) ? null : m_values.elementAt(i);
	}

	int getIntField(String name)
	{
		Object value = getField(name);
		return (value instanceof Integer) ? ((Integer) value).intValue() : -1;
	}

	int[] getIntArrayField(String name)
	{
		Object value = getField(name);
		return (value instanceof int[]) ? (int[]) value : new int[0];
	}

	/**
	 * Sets a field, replacing a field of the same name.
	 */
	void setField(Integer pid, String name, Object value)
	{
		int i = m_names.indexOf(name);
		if (i < 0)
		{
			m_pids.addElement(pid);
			m_names.addElement(name);
			m_values.addElement(value);
		}
		else
		{
			m_pids.setElementAt(pid, i);
			m_values.setElementAt(value, i);
		}
	}

	public String toString()
	{
		return getClass().getName() + "[" + m_verb + ", " + m_subtype + ", classID=" + m_classID + ", objectID=" + m_objectID + ", " + m_names + "]";
	}

	/**
	 * The records of one received MPX message.
	 */
	static final class MPXMessage
	{
		private static final class Record
		{
			String m_verb;
			String m_subtype;
			int m_classID;
			int m_objectID;
			Integer[] m_pids;
			String[] m_names;
			Object[] m_values;
		}

		private final Record[] m_records;

		/**
		 * @throws MPXException if the bytes are not a message in the format above
		 */
		MPXMessage(byte[] bytes, String subject) throws MPXException
		{
			Record[] records = null;
			try
			{
				ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
				records = new Record[checkCount(in.getInt())];
				for (int r = 0; r < records.length; r++)
				{
					Record record = new Record();
					record.m_verb = readString(in);
					record.m_subtype = readString(in);
					record.m_classID = in.getInt();
					record.m_objectID = in.getInt();
					int n = checkCount(in.getInt());
					record.m_pids = new Integer[n];
					record.m_names = new String[n];
					record.m_values = new Object[n];
					for (int i = 0; i < n; i++)
					{
						record.m_pids[i] = new Integer(in.getInt());
						record.m_names[i] = readString(in);
						record.m_values[i] = readValue(in);
					}
					records[r] = record;
				}
				if (in.hasRemaining())
					records = null;
			}
			catch (BufferUnderflowException e)
			{
				records = null;
			}
			catch (IllegalArgumentException e)
			{
				records = null;
			}
			if (records == null)
				new ProtocolException.CommandExceptionEx().thrwMPXE(E_UNEXPECTED, Res.formatKey("MPX_INVALID_MESSAGE_FMT", new Object[] { subject }));
			m_records = records;
		}

		private static int checkCount(int count)
		{
			if (count < 0)
				throw new IllegalArgumentException();
			return count;
		}

		private static String readString(ByteBuffer in)
		{
			byte[] bytes = new byte[checkCount(in.getInt())];
			in.get(bytes);
			return UTF8.Utf8ToString(bytes);
		}

		private static Object readValue(ByteBuffer in)
		{
			byte tag = in.get();
			switch (tag)
			{
				case 0:
					return null;
				case 1:
					return new Integer(in.getInt());
				case 2:
					return readString(in);
				case 3:
					return new Double(in.getDouble());
				case 4:
					return new DateTime(in.getDouble());
				case 5:
					return Boolean.valueOf(in.get() != 0);
				case 6:
				{
					int[] values = new int[checkCount(in.getInt())];
					for (int i = 0; i < values.length; i++)
						values[i] = in.getInt();
					return values;
				}
				case 7:
					return new Long(in.getLong());
				default:
					throw new IllegalArgumentException();
			}
		}

		/**
		 * @return the number of records, each of which makes one event
		 */
		int getDataLength()
		{
			return m_records.length;
		}

		private Record getRecord(int index)
		{
			return m_records[index];
		}
	}

	/**
	 * An event whose fields are the properties of an object, by property ID and by name.
	 */
	static class MPXPropertiesEvent extends MPXEvent
	{
		MPXPropertiesEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}

		public String[] getPropertyNames()
		{
			return (String[]) m_names.toArray(new String[0]);
		}

		/**
		 * @return the property IDs of the fields which are properties
		 */
		public Integer[] getPropertyIDs()
		{
			Vector pids = new Vector();
			for (int i = 0; i < m_pids.size(); i++)
			{
				if (((Integer) m_pids.elementAt(i)).intValue() != -1)
					pids.addElement(m_pids.elementAt(i));
			}
			return (Integer[]) pids.toArray(new Integer[0]);
		}

		/**
		 * @return the value of the named property, or null if the event does not carry it
		 */
		public Object getValue(String name)
		{
			return getField(name);
		}

		public Object getValue(Integer pid)
		{
			int i = m_pids.indexOf(pid);
			return (i < 0) ? null : m_values.elementAt(i);
		}

		public Object getValue(int pid)
		{
			return getValue(new Integer(pid));
		}

		/**
		 * Takes over the properties of a later event for the same object: values it carries replace
		 * those of this event.
		 */
		void setProperties(MPXPropertiesEvent event)
		{
			for (int i = 0; i < event.m_names.size(); i++)
				setField((Integer) event.m_pids.elementAt(i), (String) event.m_names.elementAt(i), event.m_values.elementAt(i));
		}
	}

	static final class MPXObjectEvent extends MPXPropertiesEvent
	{
		MPXObjectEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}
	}

	static final class MPXItemEvent extends MPXPropertiesEvent
	{
		MPXItemEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}

		public int getItemID()
		{
			return getObjectID();
		}
	}

	static final class MPXClassEvent extends MPXEvent
	{
		MPXClassEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}
	}

	static final class MPXFilterEvent extends MPXEvent
	{
		MPXFilterEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}
	}

	static final class MPXQueryEvent extends MPXEvent
	{
		MPXQueryEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}
	}

	static final class MPXNotifyEvent extends MPXEvent
	{
		MPXNotifyEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}

		/**
		 * @return the users notified; empty if the event names none
		 */
		public int[] getUserIDs()
		{
			return getIntArrayField("UserIDs");
		}
	}

	static final class MPXGroupMembershipEvent extends MPXEvent
	{
		MPXGroupMembershipEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}

		public int getUserID()
		{
			return getObjectID();
		}

		public String getName()
		{
			return (String) getField("Name");
		}

		public int[] getGroupIDs()
		{
			return getIntArrayField("GroupIDs");
		}
	}

	static final class MPXAccessRightsEvent extends MPXEvent
	{
		MPXAccessRightsEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}

		/**
		 * @return the container type of item and container ACL events
		 */
		public int getTypeID()
		{
			return getIntField("TypeID");
		}

		public GUID getComponentGUID()
		{
			String guid = (String) getField("ComponentGUID");
			return (guid == null) ? null : new GUID(guid);
		}

		public String getServerGUID()
		{
			return (String) getField("ServerGUID");
		}
	}

	static final class MPXViewConfigEvent extends MPXEvent
	{
		MPXViewConfigEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}

		public int getViewID()
		{
			return getObjectID();
		}

		/**
		 * @return a new configuration of the view, without its project
		 */
		public ViewConfiguration getViewConfiguration()
		{
			Object value = getField("ConfigValue");
			double configValue = (value instanceof Double) ? ((Double) value).doubleValue() : 0d;
			return new ViewConfiguration(getIntField("ConfigType"), configValue, getViewID());
		}
	}

	static final class MPXFolderContentEvent extends MPXEvent
	{
		MPXFolderContentEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}

		public int getFolderID()
		{
			return getObjectID();
		}
	}

	static final class MPXFolderHierarchyEvent extends MPXEvent
	{
		private boolean m_bIsDeleteViewEvent = false;
		private boolean m_bIsCreateViewEvent = false;

		MPXFolderHierarchyEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
		}

		/**
		 * A change of the hierarchy below the given folder, made by the client.
		 */
		MPXFolderHierarchyEvent(int folderID)
		{
			super("Modify", folderID);
		}

		public int getFolderID()
		{
			return getObjectID();
		}

		boolean isDeleteViewEvent()
		{
			return m_bIsDeleteViewEvent;
		}

		void setIsDeleteViewEvent()
		{
			m_bIsDeleteViewEvent = true;
		}

		boolean isCreateViewEvent()
		{
			return m_bIsCreateViewEvent;
		}

		void setIsCreateViewEvent()
		{
			m_bIsCreateViewEvent = true;
		}
	}

	static final class MPXServerControlEvent extends MPXEvent
	{
		private final int m_controlFunction;

		MPXServerControlEvent(Server_CacheManager scm, MPXMessage message, int index)
		{
			super(scm, message, index);
			m_controlFunction = getIntField("ControlFunction");
		}

		/**
		 * A control event raised by the client itself, e.g. 11 and 12 when the event transmitter
		 * goes on and off line.
		 */
		MPXServerControlEvent(int controlFunction)
		{
			super(EMPTY, -1);
			m_controlFunction = controlFunction;
		}

		public int getControlFunction()
		{
			return m_controlFunction;
		}
	}

	static void throwMPXException(int errNum, String errText) throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_MPX_BASE + errNum, errText);
	}

	static void throwConnectException() throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_CONNECT, Res.getString("MPX_CANNOT_CONNECT"));
	}

	static void throwConnectException(String errText) throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_CONNECT, Res.getString("MPX_CANNOT_CONNECT"), errText);
	}

	/**
	 * The error number of the message bus is given with the text.
	 */
	static void throwConnectException(int errNum, String errText) throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_CONNECT, Res.getString("MPX_CANNOT_CONNECT"), "(" + errNum + ") " + errText);
	}

	static void throwNotConnectedException() throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_NOTCONNECTED, Res.getString("MPX_NOT_CONNECTED"));
	}

	static void throwNotInstalledException() throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_NOT_INSTALLED, Res.getString("MPX_NOT_INSTALLED"));
	}

	static void throwNoDefaultClientProfileException() throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_NO_DEFAULT_PROFILE, Res.getString("MPX_NO_DEFAULT_PROFILE"));
	}

	static void throwNoSuchProfileException(String profileName) throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_NO_SUCH_PROFILE, Res.formatKey("MPX_NO_SUCH_PROFILE_FMT", new Object[] { profileName }));
	}

	static void throwMessageThreadException() throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_MESSAGETHREAD, Res.getString("MPX_NO_MESSAGE_THREAD"));
	}

	static void throwEventTransmitterNotRespondingException() throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_NORESPONSE, Res.getString("MPX_TRANSMITTER_NOT_RESPONDING"));
	}

	static void throwMulticastNotSupportedException() throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_MULTICAST_NOT_SUPPORTED, Res.getString("MPX_MULTICAST_NOT_SUPPORTED"));
	}

	static void internalError(String message) throws MPXException
	{
		new ProtocolException.CommandExceptionEx().thrwMPXE(E_UNEXPECTED, Res.formatKey("INTERNAL_ERROR_FMT", new Object[] { message }));
	}
}
