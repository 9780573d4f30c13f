/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the state
 * of one client connection.
 */
package com.cylavan.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * What the server knows of one connection: its session tag, the logon in progress or done, and
 * the view sessions opened through it.
 */
final class Session
{
	final Store store;
	final int threadID;
	int sessionTag;
	int loginID = -1;
	int userID = -1;
	private int m_nextViewSession = 1;
	/** The open transaction: its ID (0 none) and the store as it was when it began. */
	int transactionID;
	Object transactionSnapshot;
	final Map<Integer, ViewSession> viewSessions = new HashMap<>();
	/** The host name the client gave when it connected (its workstation). */
	String workstation = "";
	/** What the server does once the reply of the command is sent (shut down, restart), or null. */
	Consumer<StandInServer> afterReply;
	/** The key exchange begun or done on this connection, or null. */
	Encryption encryption;

	/**
	 * A project opened in one of its views (SRVR_CMD_PROJECT_OPEN): openedViewID is that view,
	 * viewID the view whose members the session works on: the view opened, or for a reference
	 * view the view it refers to.
	 */
	static final class ViewSession
	{
		final int id, projectID, viewID, openedViewID;
		/** The configuration the view is seen in, as ProjectRoutes.readConfiguration returns it. */
		final Object configuration;

		ViewSession(int id, int projectID, int openedViewID, int viewID, Object configuration)
		{
			this.id = id;
			this.projectID = projectID;
			this.openedViewID = openedViewID;
			this.viewID = viewID;
			this.configuration = configuration;
		}
	}

	Session(Store store, int threadID)
	{
		this.store = store;
		this.threadID = threadID;
	}

	boolean isLoggedOn()
	{
		return userID != -1;
	}

	ViewSession openView(int projectID, int openedViewID, int viewID, Object configuration)
	{
		ViewSession vs = new ViewSession(m_nextViewSession++, projectID, openedViewID, viewID, configuration);
		viewSessions.put(vs.id, vs);
		return vs;
	}
}
