package com.cylavan;

import com.cylavan.exceptions.MPXException;

import java.util.Vector;

/**
 * A connection to an MPX message bus: options and creation, subject subscriptions, message
 * callbacks, error callbacks and the sending of text messages. Failures are reported as
 * MPXExceptions. Implemented by ActiveMQImpl over JMS and by SSMBImpl over SmartSockets; the
 * profile's server names choose one (MPXClient.MPXMessageBroker.connect).
 */
interface MessageBroker
{
	/**
	 * Internal interface supporting message callbacks.
	 * 
	 */
	interface Handler
	{
		// Called when a message has been received from the associated subject.
		void handle(Message msg);
	}
	
	/**
	 * Internal interface used to report SSMB errors.
	 * 
	 */
	interface ErrorHandler
	{
		/**
		 * Called to perform error handling.
		 * 
		 * @param errNum Error Code; values depend on implementation.
		 * @param errText Error Description (if provided).
		 *               
		 */
		void handle(int errNum, String errText);
	}

	/**
	 * A received message: its subject, its binary body, or the values of a map message (ID 102)
	 * read by name.
	 */
	interface Message
	{
		String getSubject();

		byte[] getBytes() throws MPXException;

		int getID();

		boolean hasValue(String key) throws MPXException;

		String getStringValue(String key) throws MPXException;

		int getIntegerValue(String key) throws MPXException;

		boolean getBooleanValue(String key) throws MPXException;

		char getCharValue(String key) throws MPXException;

		String getString() throws MPXException;

		String[] getStrings() throws MPXException;
	}

	void setOption(String optionName, Object value) throws MPXException;

	void create() throws MPXException;

	void setSubjectSubscribe(String subject, boolean bSubscribe) throws MPXException;

	void setSubjectSubscribe(Vector subjects, boolean bSubscribe) throws MPXException;

	void setNotifySubjectSubscribeChange(String subject, boolean bNotify) throws MPXException;

	void checkMessages(double waitSeconds) throws MPXException;

	boolean isConnected();

	void destroy() throws MPXException;

	void sendTextMessage(String msg, String subject) throws MPXException;

	/**
	 * @return the token to pass to unregister
	 */
	Object register(String subject, Handler handler) throws MPXException;

	/**
	 * Subjects and handlers are paired by index.
	 */
	Vector register(Vector subjects, Vector handlers) throws MPXException;

	Object notifySubscribeChange(Handler handler) throws MPXException;

	void unregister(Object token) throws MPXException;

	void unregister(Vector tokens) throws MPXException;

	/**
	 * @return the token to pass to unregisterErrorHandler
	 */
	Object registerErrorHandler(ErrorHandler handler) throws MPXException;

	void unregisterErrorHandler(Object token) throws MPXException;
}
