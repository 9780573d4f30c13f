// Stand-in for the SmartSockets messaging library, written from SSMBImpl's calls.
package com.smartsockets;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.Session;
import javax.jms.StreamMessage;

/**
 * A message: its type, its destination subject, its fields in order (read one after another with
 * the next* calls) and its named fields.
 */
public final class TipcMsg
{
	private final TipcMt m_type;
	private String m_dest;
	private final List m_fields;
	private final Map m_named;
	private int m_next = 0;

	TipcMsg(TipcMt type)
	{
		this(type, null, new ArrayList(), new HashMap());
	}

	private TipcMsg(TipcMt type, String dest, List fields, Map named)
	{
		m_type = type;
		m_dest = dest;
		m_fields = fields;
		m_named = named;
	}

	/**
	 * A copy with its own read position at the first field, as each receiver gets it.
	 */
	TipcMsg copy()
	{
		return new TipcMsg(m_type, m_dest, new ArrayList(m_fields), new HashMap(m_named));
	}

	void append(Object field)
	{
		m_fields.add(field);
	}

	/**
	 * The message as the bus carries it: a JMS StreamMessage whose type is the message type's
	 * number and whose body is the fields in order (str, binary). Named fields are not sent; a
	 * received MapMessage of such a type (as another process sends) carries them as its entries.
	 */
	Message toJMS(Session session) throws JMSException
	{
		StreamMessage m = session.createStreamMessage();
		m.setJMSType(Integer.toString(m_type.getNum()));
		for (int i = 0; i < m_fields.size(); i++)
			m.writeObject(m_fields.get(i));
		return m;
	}

	/**
	 * A message received from the bus for the destination, or null if the JMS message does not
	 * have the form toJMS gives.
	 */
	static TipcMsg fromJMS(Message m, String dest) throws JMSException
	{
		if (!(m instanceof StreamMessage || m instanceof MapMessage) || m.getJMSType() == null || !m.getJMSType().matches("-?[0-9]+"))
			return null;
		int num = Integer.parseInt(m.getJMSType());
		TipcMt type = TipcSvc.lookupMt(num);
		TipcMsg msg = new TipcMsg(type != null ? type : new TipcMt("", num, ""));
		msg.setDest(dest);
		if (m instanceof MapMessage)
		{
			for (Enumeration names = ((MapMessage) m).getMapNames(); names.hasMoreElements();)
			{
				String name = (String) names.nextElement();
				msg.m_named.put(name, ((MapMessage) m).getObject(name));
			}
			return msg;
		}
		try
		{
			for (;;)
				msg.append(((StreamMessage) m).readObject());
		}
		catch (MessageEOFException e)
		{
			// all fields read
		}
		return msg;
	}

	public TipcMt getType()
	{
		return m_type;
	}

	public String getDest()
	{
		return m_dest;
	}

	public void setDest(String dest)
	{
		m_dest = dest;
	}

	public void appendStr(String str)
	{
		append(str);
	}

	public String nextStr() throws TipcException
	{
		return (String) next(String.class, "str");
	}

	public String[] nextStrArray() throws TipcException
	{
		return ((String[]) next(String[].class, "str_array")).clone();
	}

	public byte[] nextBinary() throws TipcException
	{
		return ((byte[]) next(byte[].class, "binary")).clone();
	}

	private Object next(Class type, String typeName) throws TipcException
	{
		if (m_next >= m_fields.size())
			throw new TipcException(TipcSrv.ERR_NO_MORE_FIELDS, "no more fields in message of type " + m_type);
		Object field = m_fields.get(m_next);
		if (!type.isInstance(field))
			throw new TipcException(TipcSrv.ERR_FIELD_TYPE, "field " + m_next + " is not a " + typeName);
		m_next++;
		return field;
	}

	public boolean existsNamed(String name) throws TipcException
	{
		return m_named.containsKey(name);
	}

	public String getNamedStr(String name) throws TipcException
	{
		return (String) getNamed(name, String.class, "str");
	}

	public int getNamedInt4(String name) throws TipcException
	{
		return ((Integer) getNamed(name, Integer.class, "int4")).intValue();
	}

	public boolean getNamedBool(String name) throws TipcException
	{
		return ((Boolean) getNamed(name, Boolean.class, "bool")).booleanValue();
	}

	public char getNamedChar(String name) throws TipcException
	{
		return ((Character) getNamed(name, Character.class, "char")).charValue();
	}

	private Object getNamed(String name, Class type, String typeName) throws TipcException
	{
		Object field = m_named.get(name);
		if (field == null)
			throw new TipcNotFoundException("field " + name);
		if (!type.isInstance(field))
			throw new TipcException(TipcSrv.ERR_FIELD_TYPE, "field " + name + " is not a " + typeName);
		return field;
	}
}
