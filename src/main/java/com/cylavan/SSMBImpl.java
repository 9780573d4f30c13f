/*
 * Adapts a SmartSockets server connection to the MessageBroker interface, so callers never touch
 * SmartSockets types directly. Subject and error handlers are wrapped in adapter callbacks, and
 * incoming TipcMsg objects are wrapped in Message before they reach a handler. Every call on the
 * shared connection m_ss except getConnStatus runs under this object's lock. Message reads lock on
 * the wrapped TipcMsg instead. SmartSockets exceptions become MPXException through two helpers:
 * subscription, option and create failures are reported as connect exceptions, and the rest as
 * general ones. checkMessages runs the SmartSockets main loop that drives the registered
 * callbacks.
 */
package com.cylavan;

import com.smartsockets.TipcCb;
import com.smartsockets.TipcErrorCb;
import com.smartsockets.TipcException;
import com.smartsockets.TipcMon;
import com.smartsockets.TipcMsg;
import com.smartsockets.TipcMt;
import com.smartsockets.TipcNotFoundException;
import com.smartsockets.TipcProcessCb;
import com.smartsockets.TipcSrv;
import com.smartsockets.TipcSvc;
import com.cylavan.exceptions.MPXException;
import com.cylavan.util.Assert;

import java.util.Vector;

/**
 * Internal class used to encapsulate implementation dependencies on the
 * TIBCO SmartSocket Message Bus legacy Java API interface.
 * 
 */
final class SSMBImpl implements MessageBroker
{
	/**
	 * Internal class used to encapsulate implementation dependencies on the
	 * TIBCO SmartSocket ProcessCallback interface.
	 * 
	 */
	private static final class ProcessCallbackAdapter implements TipcProcessCb
	{
		/**
		 * Receives every message delivered to this callback; the callback's client data argument
		 * is not passed on.
		 */
		private final Handler m_handler;

		private ProcessCallbackAdapter(Handler a_handler)
		{
			m_handler = a_handler;
		}

		public void process(TipcMsg a_msg, Object a_data)
		{
			// Handlers see only the Message wrapper, never the SmartSockets message type.
			Message msg = new Message(a_msg);
			
			m_handler.handle(msg);
		}
	}

	/**
	 * Internal class used to encapsulate implementation dependencies on the
	 * TIBCO SmartSocket ErrorCallback interface.
	 * 
	 */
	private static final class ErrorCallbackAdapter implements TipcErrorCb
	{
		private final ErrorHandler m_handler;

		private ErrorCallbackAdapter(ErrorHandler a_handler)
		{
			m_handler = a_handler;
		}

		/**
		 * The client data argument is dropped; only the numeric code and text reach the handler.
		 */
		public void error(int nErrCode, String szErrText, Object oClientData)
		{
			m_handler.handle(nErrCode, szErrText);
		}
	}

	/**
	 * Internal class used to insulate the imported class
	 * <b>com.smartsockets.TipcMsg</b>.
	 * 
	 */
	final static class Message implements MessageBroker.Message
	{
		/**
		 * Reads lock on this object because nextBinary, nextStr and nextStrArray consume fields in
		 * order, so positional reads must follow the order in which the fields were appended.
		 */
		private final TipcMsg m_msg;

		private Message(TipcMsg a_msg)
		{
			m_msg = a_msg;
		}

		public String getSubject()
		{
			return m_msg.getDest();
		}

		public byte[] getBytes()
		throws MPXException
		{
			byte[] result = null;

			try
			{
				synchronized(m_msg)
				{
					result = m_msg.nextBinary();
				}
			}
			catch (TipcException e)
			{
				throwMPXException(e);
			}

			return result;
		}

		public int getID()
		{
			// For messages built by sendTextMessage this is MSG_ID, 100.
			return m_msg.getType().getNum();
		}

		public boolean hasValue(String a_name)
		throws MPXException
		{
			boolean result = false;

			try
			{
				synchronized(m_msg)
				{
					// Named lookups find a field by its name, independent of the positional read
					// order used by getString and getBytes.
					result = m_msg.existsNamed(a_name);
				}
			}
			catch (TipcException e)
			{
				throwMPXException(e);
			}

			return result;
		}

		public String getStringValue(String a_name)
		throws MPXException
		{
			String result = null;

			try
			{
				synchronized(m_msg)
				{
					result = m_msg.getNamedStr(a_name);
				}
			}
			catch (TipcException e)
			{
				throwMPXException(e);
			}

			return result;
		}
		
		public int getIntegerValue(String a_name)
		throws MPXException
		{
			// The -1 is returned only if the catch branch returns without throwing; a successful
			// read overwrites it.
			int result = -1;

			try
			{
				synchronized(m_msg)
				{
					result = m_msg.getNamedInt4(a_name);
				}
			}
			catch (TipcException e)
			{
				throwMPXException(e);
			}

			return result;
		}
		
		public boolean getBooleanValue(String a_name)
		throws MPXException
		{
			boolean result = false;

			try
			{
				synchronized(m_msg)
				{
					result = m_msg.getNamedBool(a_name);
				}
			}
			catch (TipcException e)
			{
				throwMPXException(e);
			}

			return result;
		}
		
		public char getCharValue(String a_name)
		throws MPXException
		{
			char result = 0;

			try
			{
				synchronized(m_msg)
				{
					result = m_msg.getNamedChar(a_name);
				}
			}
			catch (TipcException e)
			{
				throwMPXException(e);
			}

			return result;
		}

		public String getString()
		throws MPXException
		{
			String result = null;

			try
			{
				synchronized(m_msg)
				{
					result = m_msg.nextStr();
				}
			}
			catch (TipcException e)
			{
				throwMPXException(e);
			}

			return result;
		}

		public String[] getStrings()
		throws MPXException
		{
			String[] result = null;

			try
			{
				synchronized(m_msg)
				{
					result = m_msg.nextStrArray();
				}
			}
			catch (TipcException e)
			{
				throwMPXException(e);
			}

			return result;
		}
	}

	/**
	 * SmartSockets APIs for notification messages.
	 *	
	 */
	private final TipcSrv m_ss;

	public SSMBImpl()
	{
		// Only builds the connection object; create() is the call that connects it.
		m_ss = TipcSvc.createSrv();
	}

	public void setOption(String a_sz, Object a_object)
	throws MPXException
	{
		try
		{
			synchronized(this)
			{
				// Option names get an "ss." prefix and values are passed as text, so
				// setOption("server_names", x) sets "ss.server_names" to x.toString().
				m_ss.setOption("ss." + a_sz, a_object.toString());
			}
		}
		catch (TipcNotFoundException e)
		{
			// an unknown option is ignored
		}
		catch (TipcException e)
		{
			throwConnectException(e);
		}
	}

	public void create()
	throws MPXException
	{
		try
		{
			synchronized(this)
			{
				// A false return is reported as a connect exception, just like a thrown
				// TipcException.
				if (!m_ss.create(2))
				{
					MPXEvent.throwConnectException();
				}
			}
		}
		catch (TipcException e)
		{
			throwConnectException(e);
		}
	}

	public void setSubjectSubscribe(String a_subject, boolean a_bSubscribe)
	throws MPXException
	{
		try
		{
			synchronized(this)
			{
				m_ss.setSubjectSubscribe(a_subject, a_bSubscribe);
			}
		}
		catch (TipcException e)
		{
			throwConnectException(e);
		}
	}

	public void setSubjectSubscribe(Vector a_subjectVec, boolean a_bSubscribe)
	throws MPXException
	{
		Object[] subjectArray = a_subjectVec.toArray();

		try
		{
			// Each subject takes the lock separately, so other calls can interleave. The first
			// failure stops the loop, and subjects already changed stay changed.
			for (int i = 0; i < subjectArray.length; i++)
			{
				synchronized(this)
				{
					m_ss.setSubjectSubscribe((String) subjectArray[i], a_bSubscribe);
				}
			}
		}
		catch (TipcException e)
		{
			throwConnectException(e);
		}
	}
	
	public void setNotifySubjectSubscribeChange(String a_subject, boolean a_bNotify) 
	throws MPXException
	{
		try
		{
			synchronized(this)
			{
				// Turns subscribe-change monitoring for the subject on or off through the
				// monitoring API on this connection.
				TipcMon.setSubjectSubscribeWatch(m_ss, a_subject, a_bNotify);
			}
		}
		catch (TipcException e)
		{
			throwConnectException(e);
		}
	}

	public void checkMessages(double timeout)
	throws MPXException
	{
		try
		{
			synchronized(this)
			{
				// The lock is held for the whole loop, so every other synchronized call on this
				// broker waits until mainLoop returns, for up to timeout.
				m_ss.mainLoop(timeout);
			}
		}
		catch (TipcException e)
		{
			throwMPXException(e);
		}
	}

	public boolean isConnected()
	{
		// Runs without the lock, so it can report status while checkMessages holds it.
		return m_ss.getConnStatus();
	}

	public void destroy()
	throws MPXException
	{
		try
		{
			synchronized(this)
			{
				m_ss.destroy(0);
			}
		}
		catch (TipcException e)
		{
			throwMPXException(e);
		}
	}

	public void sendTextMessage(String a_text, String a_subject)
	throws MPXException
	{
		// Runs outside the try, so a failure to create the type propagates straight from
		// getTextMessageType.
		TipcMt mt = getTextMessageType();
		try
		{
			// The text becomes the single str field, matching the "str" grammar of the type, and
			// the subject becomes the destination. A receiver reads the text back with getString.
			TipcMsg msg = TipcSvc.createMsg(mt);
			msg.appendStr(a_text);
			msg.setDest(a_subject);
			synchronized(this)
			{
				m_ss.send(msg);
				// Flushing right after send pushes the message out at once instead of leaving it
				// buffered.
				m_ss.flush();
			}
		}
		catch (TipcException e)
		{
			throwMPXException(e);
		}
	}

	/// Fast synchronization block.
	private static Object m_messageTypeLock = new Object();
	/**
	 * Message types are looked up through the static TipcSvc, so this number and type are shared
	 * by every instance in the process.
	 */
	private static final int MSG_ID = 100;

	private TipcMt getTextMessageType()
	throws MPXException
	{
		// Double-checked lookup: the first lookup runs without a lock. If two threads both see
		// null, the first creates the type under the lock, and the second one's repeated lookup
		// finds it instead of creating it again.
		TipcMt mt = TipcSvc.lookupMt(MSG_ID);
		if (mt == null)
		{
			synchronized(m_messageTypeLock)
			{
				mt = TipcSvc.lookupMt(MSG_ID);
				if (mt == null)
				{
					try
					{
						mt = TipcSvc.createMt(
							"TextMessage",
							MSG_ID,
							"str");
					}
					catch (TipcException e)
					{
						throwMPXException(e);
					}
				}
			}
		}
		return mt;
	}
	
	/**
	 * Encapsulates the implementation dependencies of the
	 * <b>com.smartsockets.TipcException</b> imported class.
	 * 
	 * @param e The SmartsocketsException of interest.
	 * @exception MPXException is always thrown.
	 * 
	 */
	private static void throwMPXException(TipcException e)
	throws MPXException
	{
		// Passes on the SmartSockets error number and message text.
		MPXEvent.throwMPXException(e.getErrNum(), e.getMessage());
	}

	/**
	 * Reports a SmartSockets error as a connect exception.
	 * 
	 * @param e The SmartsocketsException of interest.
	 * @exception MPXException is always thrown.
	 * 
	 */
	private static void throwConnectException(TipcException e)
	throws MPXException
	{
		// Same translation, but reported through the connect-exception path.
		MPXEvent.throwConnectException(e.getErrNum(), e.getMessage());
	}

	public Object register(String subject, Handler a_handler)
	throws MPXException
	{
		Object result = null;
		
		synchronized(this)
		{
			// The returned handle is what unregister(Object) expects in order to remove this
			// callback.
			result = m_ss.addProcessCb(new ProcessCallbackAdapter(a_handler), subject, null);			
		}
		
		return result;
	}
	
	public Vector register(Vector a_subjectList, Vector a_handlerList)
	throws MPXException
	{
		// Subjects and handlers are paired by index, so the two lists must have the same length.
		if (a_subjectList.size() != a_handlerList.size())
		{
			Assert.internalError("SSMBImpl.register(), subjectList.size() != handlerList.size(), subjectList.size()=" + a_subjectList.size() + ", handlerList.size()=" + a_handlerList.size());
		}
		
		Object[] subjects = a_subjectList.toArray();
		Object[] handlers = a_handlerList.toArray();

		Vector result = new Vector();
		
		// With subjects [a, b] and handlers [h1, h2], a is bound to h1 and b to h2, and the result
		// holds two handles in that order.
		for (int i = 0; i < subjects.length; i++)
		{
			String subject = (String) subjects[i];
			Handler handler = (Handler) handlers[i];
			Object cbh = null;
			
			synchronized(this)
			{
				cbh = m_ss.addProcessCb(new ProcessCallbackAdapter(handler), subject, null);			
			}
			
			// Handles keep the subject order, so the whole vector can be passed to
			// unregister(Vector).
			result.add(cbh);
		}
		
		return result;
	}
	
	public Object notifySubscribeChange(Handler a_handler)
	throws MPXException
	{
		Object result = null;

		try
		{
			synchronized(this)
			{
				// Registers by message type number rather than by subject.
				result = m_ss.addProcessCb(new ProcessCallbackAdapter(a_handler), -409, null);			
			}
		}
		catch (TipcException e)
		{
			throwMPXException(e);
		}
		
		return result;
	}
	
	public void unregister(Object cb)
	throws MPXException
	{
		try
		{
			synchronized(this)
			{
				// The handle must be one returned by register or notifySubscribeChange, or the
				// cast fails.
				m_ss.removeProcessCb((TipcCb) cb);				
			}
		}
		catch (TipcException e)
		{
			throwMPXException(e);
		}
	}
	
	public void unregister(Vector cbs)
	throws MPXException
	{
		Object[] cbArray = cbs.toArray();
		
		try
		{
			// Each removal takes the lock separately; the first failure skips the remaining
			// handles.
			for (int i = 0; i < cbArray.length; i++)
			{
				synchronized(this)
				{
					m_ss.removeProcessCb((TipcCb) cbArray[i]);				
				}
			}
		}
		catch (TipcException e)
		{
			throwMPXException(e);
		}
	}
	
	public Object registerErrorHandler(ErrorHandler a_handler)
	throws MPXException
	{
		Object result = null;

		synchronized(this)
		{
			result = m_ss.addErrorCb(new ErrorCallbackAdapter(a_handler), (short) 1, null);			
		}
		
		return result;
	}
	
	public void unregisterErrorHandler(Object a_handle)
	throws MPXException
	{
		try
		{
			synchronized(this)
			{
				// Expects the handle returned by registerErrorHandler.
				m_ss.removeErrorCb((TipcCb) a_handle);				
			}
		}
		catch (TipcException e)
		{
			throwMPXException(e);
		}
	}
	
}
