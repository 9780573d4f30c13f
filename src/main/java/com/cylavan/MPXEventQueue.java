package com.cylavan;

import java.util.Vector;

/**
 * This class is used to post incoming MPX events to an input
 * queue and invoke the events at a later time. The queue is
 * processed by an event thread.
 */
final class MPXEventQueue {
	/**
	 * A private reference to the source of the events, which is
	 * cleared once the MPXEventQueue is dead.
	 */
	private Server_CacheManager m_source;

	/**
	 * The events queue. All the events that were previously posted
	 * and need to be invoked are hold in this vector.
	 */
	private Vector m_events = new Vector();

	/**
	 * The thread which will run incomming MPX events in the background.
	 */
	private EventThread m_thread;

	/**
	 * The number of times this queue has been opened.
	 */
	private int m_nReferences = 0;
	
	/**
	 * An inner class that is used to run incoming MPX events
	 * in the background. Only one event at a time is processed.
	 */
	private static final class EventThread extends Thread {
		private final MPXEventQueue m_queue;

		private boolean m_bRunning = true;

		/**
		 * Construct an MPXEventQueue.EventThread.
		 * 
		 * @param queue
		 *            the event queue to process incoming events.
		 */
		EventThread(MPXEventQueue queue) {
			m_queue = queue;
		}

		/**
		 * Process the events sent to the queue until the source
		 * goes away or the thread is stopped.
		 */
		public void run() {
			// The loop ends once kill clears the source or the source has no MPX client.
			while (true) {
				Server_CacheManager source = m_queue.m_source;
				if (source == null || source.m_MPXClient == null) break;
				Runnable runnable = getEvent();
				// getEvent returns null only after the thread is stopped; events still queued then
				// are never run.
				if (runnable == null) break;

				try {
					try {
						runnable.run();
					} catch (Throwable e) {
						System.out.println(e.getMessage());
						e.printStackTrace();
					}
				} catch (Exception e) {
					System.out.println(e.getMessage());
					System.out.println(e.getStackTrace());
				}
				Thread.yield();
			}
		}

		/**
		 * Wait for and remove the next event to be processed.
		 * Returns null once the thread has been stopped.
		 */
		private Runnable getEvent() {
			Runnable runnable = null;

			while (m_bRunning) {
				synchronized (m_queue.m_events) {
					if (m_queue.m_events.size() > 0) {
						runnable = (Runnable) m_queue.m_events.elementAt(0);
						m_queue.m_events.removeElementAt(0);
						return runnable;
					}
				}

				synchronized (this) {
					if (m_queue.m_events.size() == 0) {
						try {
							// The wait is on the thread object; kill and postEvent notify that
							// same monitor.
							wait();
						} catch (InterruptedException ie) {
						}
					}
				}
			}
			return runnable;
		}
	}

	/**
	 * Construct an MPXEventQueue.
	 * 
	 * @param source MPXClient for which the events are coming from.
	 */
	public MPXEventQueue(Server_CacheManager source) {
		m_source = source;
	}

	/**
	 * Start the event thread and increment the reference count.
	 */
	public synchronized void start() {
		if (m_source != null) {
			m_nReferences++;
			// Every start is counted, but the thread starts only when MPX is enabled.
			if (m_source.isMPXEnabled()) startThread();
		}
	}

	public synchronized void startThread() {
		// At most one event thread exists; repeated calls do nothing.
		if (m_thread == null) {
			m_thread = new EventThread(this);
			// A daemon thread does not keep the JVM alive on exit.
			m_thread.setDaemon(true);
			m_thread.start();
		}
	}

	/**
	 * Decrement the reference this count.  If it hits 0
	 * the event thread will be stopped.
	 */
	public synchronized void stop() {
		if (m_nReferences > 0) {
			// Calls to stop beyond the number of starts are ignored instead of driving the count
			// negative.
			if (--m_nReferences == 0) kill();
		}
	}

	/**
	 * Forcibly kills the event thread.
	 */
	public synchronized void kill() {
		EventThread thread = m_thread;
		m_thread = null;
		// Without a running thread nothing is done: the source stays registered and the count is
		// kept.
		if (thread != null) {
			m_source.unregisterEventQueue();
			m_source = null;
			// The running flag is cleared before the notify so the woken thread leaves its wait
			// loop.
			thread.m_bRunning = false;

			synchronized (thread) {
				thread.notifyAll();
			}

			m_nReferences = 0;
		}
	}

	/**
	 * Post an incoming event to the queue.
	 * 
	 * @param runnable the event to be invoked.
	 */
	public synchronized void postEvent(Runnable runnable) {
		synchronized (m_events) {
			m_events.addElement(runnable);
		}

		// Without a thread, posted events wait in the queue until one is started.
		if (m_thread != null) {
			synchronized (m_thread) {
				m_thread.notifyAll();
			}
		}
	}
}
