package com.cylavan;

import com.cylavan.util.DateTime;

/** Represents a single transaction on the Server.
*/
public final class Transaction
{
    /** Exposes a <code>Transaction</code> within an artifact cache context. */
    public static final class WebCacheTransaction
    {
        private Transaction m_transaction;
        private ArtifactCacheManager.Context m_context;
        /**
         * Package-private, so wrappers are made only within this package; the context given here
         * is the one every user proxy from getUser is bound to.
         */
        WebCacheTransaction(ArtifactCacheManager.Context context, Transaction transaction)
        {
            m_context = context;
            m_transaction = transaction;
        }
        public int getID() { return m_transaction.getID(); }
        public DateTime getTime() { return m_transaction.getTime(); }
        /**
         * A null user is returned as null rather than asking for a proxy. Any other user comes
         * back as its proxy for this wrapper's context.
         */
        public User.WebCacheUser getUser()
        {
            User user = m_transaction.getUser();
            if (user == null)
            {
                return null;
            }
            else
            {
                return (User.WebCacheUser)user.getProxy(m_context);
            }
        }
        public String toString() { return m_transaction.toString(); }
    }


    // Package Methods -------------------------------------------------------

    /** Creates a <code>Transaction</code> for the specified
        <code>ID</code>.
        @param m_server The <code>Server</code> object.
        @param ID The <code>Transaction</code>'s ID.
    */
    Transaction(Server m_server, int ID)
    {
        // Only the server and ID are fixed here. User ID and time are filled in later through
        // setUserID and setDateTime, so getTime returns null until then.
        this.m_server = m_server;
        this.m_ID = ID;
    }


    // Instance Data ---------------------------------------------------------

    /** This <code>Transaction</code>'s <code>Server</code>.
    */
    private Server m_server;

    /** This <code>Transaction</code>'s ID.
    */
    private int m_ID;

    /** This <code>Transaction</code>'s user ID.
    */
    private int m_userID = -1;

    /** This <code>Transaction</code>'s date-time marker.
    */
    private DateTime m_dateTime;


    // Package Methods -------------------------------------------------------

    void setUserID(int userID)
    {
        // Only the ID is kept; getUser resolves it against the server's user cache on each call.
        m_userID = userID;
    }

    void setDateTime(DateTime dateTime)
    {
        m_dateTime = dateTime;
    }


    // Public ----------------------------------------------------------------

    /** Fetch the <code>Transaction</code>'s <code>Server</code>. For this
        <code>Server</code> to be useful, the <code>Transaction</code> must
        have been created with it.
        @return This <code>Transaction</code>'s <code>Server</code> object.
        @see #getID()
    */
    public Server getServer()
    {
        return m_server;
    }

    /** Fetch the <code>Transaction</code>'s ID value.
        This value is meaningless when not associated with a
        <code>Server</code>.
        @return This <code>Transaction</code>'s ID.
        @see #getServer()
    */
    public int getID()
    {
        return m_ID;
    }

    /** Get the time stamp for this <code>Transaction</code>.
        @return This <code>Transaction</code>'s time stamp.
    */
    public DateTime getTime()
    {
        return m_dateTime;
    }

    /** Fetch the <code>User</code> responsible for this
        <code>Transaction</code>.
        @return The <code>User</code> responsible for this
                <code>Transaction</code>, as found in the server's user cache.
    */
    public User getUser()
    {
        // Looked up on every call rather than stored, so the result follows the cache's current
        // state. With no setUserID call the lookup uses -1.
        return m_server.findCachedUser(m_userID);
    }

    /** Get the <code>Transaction</code> ID time <code>User</code>
        <code>String</code>, formatted with the
        <code>TRANSACTION_DETAILS_FMT</code> resource.
        @return This <code>Transaction</code>'s detail
                <code>String</code>.
    */
    public String toString()
    {
        // The array order is the argument order of TRANSACTION_DETAILS_FMT: ID, time, then user
        // name.
        User user = getUser();
        Object[] args = new Object[]
        {
            new Integer(m_ID),
            m_dateTime,
            user == null ? null : user.getName(),
        };
        return Res.formatKey("TRANSACTION_DETAILS_FMT", args);
    }
}
