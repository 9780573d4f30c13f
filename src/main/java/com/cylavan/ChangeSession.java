package com.cylavan;

/**
 * A session over the changes of a change package: the package, the member it was opened from and
 * the way it was opened (read-only, restarted, refreshed). Check-in records its changes as
 * CheckinChange entries; a session document of them is attached to the package as a ".vcmx" file.
 */
public final class ChangeSession
{
    /**
     * Extension of the session document attached to a change package or a process task.
     */
    static final String ATTACHMENT_EXTENSION = ".vcmx";

    private final ChangePackage m_changePackage;
    private final ViewMember m_source;
    private final boolean m_readOnly;
    private final boolean m_restarted;
    private final boolean m_refreshed;

    private ChangeSession(ChangePackage cp, ViewMember source, boolean readOnly, boolean restart, boolean refresh)
    {
        m_changePackage = cp;
        m_source = source;
        m_readOnly = readOnly;
        m_restarted = restart;
        m_refreshed = refresh;
    }

    /**
     * Opens a session on the package. restart starts the package's session over; refresh compares
     * the package against the current state of its view instead of the state it was saved with.
     */
    static ChangeSession open(ChangePackage cp, ViewMember source, boolean readOnly, boolean restart, boolean refresh)
    {
        if (cp == null)
            com.cylavan.util.Assert.nullArgument("ChangePackage");
        return new ChangeSession(cp, source, readOnly, restart, refresh);
    }

    public ChangePackage getChangePackage()
    {
        return m_changePackage;
    }

    public ViewMember getSource()
    {
        return m_source;
    }

    public boolean isReadOnly()
    {
        return m_readOnly;
    }

    public boolean isRestarted()
    {
        return m_restarted;
    }

    public boolean isRefreshed()
    {
        return m_refreshed;
    }

    /**
     * The ID of the task's session document attachment, or -1 when it has none.
     */
    static int getAttachmentID(Task task)
    {
        Content[] contents = task.getAttachments();
        for (int i = 0; i < contents.length; i++)
        {
            String name = contents[i].getName();
            if (name != null && name.toLowerCase().endsWith(ATTACHMENT_EXTENSION))
                return contents[i].getID();
        }
        return -1;
    }

    /**
     * One change made by a check-in: the former item (null for an item that did not exist), the
     * item it became, the type of the items and the kind of change.
     */
    public static final class CheckinChange
    {
        private final Item m_source;
        private final Item m_target;
        private final com.cylavan.Type m_type;
        private final int m_changeType;

        CheckinChange(Item source, Item target, com.cylavan.Type type, int changeType)
        {
            m_source = source;
            m_target = target;
            m_type = type;
            m_changeType = changeType;
        }

        public Item getSource()
        {
            return m_source;
        }

        public Item getTarget()
        {
            return m_target;
        }

        public com.cylavan.Type getType()
        {
            return m_type;
        }

        public int getChangeType()
        {
            return m_changeType;
        }
    }

    /**
     * The recycle bin of a view as seen from a change session.
     */
    static final class VCMRecycleBin extends RecycleBin
    {
        private final ChangeSession m_session;

        VCMRecycleBin(ChangeSession session, View view)
        {
            super(view);
            m_session = session;
        }

        ChangeSession getSession()
        {
            return m_session;
        }
    }
}
