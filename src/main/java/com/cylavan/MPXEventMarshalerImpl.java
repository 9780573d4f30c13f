package com.cylavan;

import com.cylavan.util.WeakReference;

import java.util.Hashtable;

/**
 * Base of the classes that turn MPX events received by a server's cache manager into events for
 * the SDK's listeners. The subclasses keep their listeners in m_listeners and run them on the
 * cache manager's event queue.
 *
 * The cache manager, which holds the marshalers it delivers to, may be shared by several Server
 * instances and outlive them, so the server is held only weakly: getServer returns null once it
 * has been collected, and the marshaler then delivers nothing.
 */
abstract class MPXEventMarshalerImpl
{
	/**
	 * The registered listeners; the subclasses decide keys and values.
	 */
	protected Hashtable m_listeners = new Hashtable();

	/**
	 * The cache manager of the server, taken when the marshaler is made.
	 */
	protected Server_CacheManager m_cacheManager;

	private final WeakReference m_server;

	MPXEventMarshalerImpl(Server server)
	{
		m_server = new WeakReference(server);
		m_cacheManager = server.getServerCacheManager();
	}

	/**
	 * @return the server the events are for, or null once it is gone
	 */
	public Server getServer()
	{
		return (Server) m_server.get();
	}

	/**
	 * @return the queue on which the cache manager runs the events
	 */
	public MPXEventQueue getEventQueue()
	{
		return m_cacheManager.getEventQueue();
	}
}
