package com.cylavan;

import com.cylavan.viewcomparemerge.ItemDifference;
import com.cylavan.viewcomparemerge.MergeAction;
import com.cylavan.viewcomparemerge.MergeType;
import com.cylavan.viewcomparemerge.Session;

import java.io.IOException;
import java.util.Vector;

/**
 * A view compare/merge session over a change package: it compares the package's source view with
 * its target view as the package's session type says (a check-in package compares its view with
 * itself). A committed package opens read-only with the differences its changes record; an
 * active one opens to compare, preview and, unless read-only, commit, which records the
 * differences as the package's changes and attaches the session document to it as a ".vcmx"
 * file. The compare reads the views' recycle bins as seen from this session.
 */
public final class ChangeSession extends Session
{
    /**
     * Extension of the session document attached to a change package or a process task.
     */
    static final String ATTACHMENT_EXTENSION = ".vcmx";

    private final ChangePackage m_changePackage;
    private final ViewMember m_source;
    private final boolean m_restarted;
    private final boolean m_refreshed;

    private ChangeSession(ChangePackage cp, ViewMember source, boolean readOnly, boolean restart, boolean refresh)
    {
        super(getMergeType(cp), cp.getSourceView(), cp.getTargetView());
        m_changePackage = cp;
        m_source = source;
        m_restarted = restart;
        m_refreshed = refresh;
        setChangePackage(cp);
        if (cp.isCommitted())
            setCheckinChanges(cp, getRecordedChanges(cp));
        setReadOnly(readOnly);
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

    /**
     * The merge type of the package's session type; a check-in package is a compare of its view.
     */
    private static MergeType getMergeType(ChangePackage cp)
    {
        ChangePackage.SessionType type = cp.getSessionType();
        if (ChangePackage.SessionType.REBASE.equals(type))
            return MergeType.REBASE;
        if (ChangePackage.SessionType.PROMOTE.equals(type))
            return MergeType.PROMOTE;
        if (ChangePackage.SessionType.REPLICATE.equals(type))
            return MergeType.REPLICATE;
        return MergeType.COMPARE;
    }

    /**
     * The package's changes, each with the difference type it records. As in
     * ChangePackage.resolve, a change whose target lies outside the package's view (the reverse
     * record of a reverse share) is no difference of its own.
     */
    private static Object[] getRecordedChanges(ChangePackage cp)
    {
        Vector result = new Vector();
        Object[] changes = cp.getChanges().toArray();
        for (int i = 0; i < changes.length; i++)
        {
            Change change = (Change)changes[i];
            Item item = change.getTargetItem() != null ? change.getTargetItem() : change.getSourceItem();
            if (change.getTargetItem() != null && change.getTargetItem().getView().getID() != cp.getView().getID())
                continue;
            if (change.getChangeType() != null && item != null)
                result.add(new CheckinChange(change.getSourceItem(), change.getTargetItem(), item.getType(), change.getChangeType().getID()));
        }
        return result.toArray();
    }

    /**
     * Commits a view compare session: in one transaction its actions and the change package's
     * record of them, a change for each difference acted on (a reverse share also the other way
     * round); a session without a package gets a new one in its target view, with the name given,
     * its merge type and its views. Once committed, the session document is attached to the
     * package as a ".vcmx" file. Returns the package.
     */
    public static ChangePackage recordCommit(Session session, ChangePackage cp, String name, Runnable actions)
    {
        Server server = session.getServer();
        server.beginTransaction();
        boolean committed = false;
        try
        {
            actions.run();
            if (cp == null)
            {
                cp = session.getTargetView().newChangePackage();
                cp.setName(name);
                cp.setSessionType(getSessionType(session.getMergeType()));
                cp.setSourceView(session.getSourceView());
                cp.setTargetView(session.getTargetView());
            }
            ItemDifference[] diffs = session.getDifferences();
            for (int i = 0; i < diffs.length; i++)
            {
                if (!diffs[i].getAction().equals(MergeAction.IGNORE))
                    cp.addChange(diffs[i], diffs[i].getAction().includes(MergeAction.REVERSE_SHARE));
            }
            cp.update();
            server.commitTransaction();
            committed = true;
        }
        finally
        {
            if (!committed && server.isInTransaction())
                server.rollbackTransaction();
        }
        java.io.File document = null;
        try
        {
            document = java.io.File.createTempFile("session", ATTACHMENT_EXTENSION);
            session.saveTo(document, true);
            cp.setAttachments(new Content[] { Content.fromFile(document, Content.Type.BINARY, cp.getName() + ATTACHMENT_EXTENSION) });
            cp.update();
        }
        catch (IOException e)
        {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage());
        }
        finally
        {
            if (document != null)
                document.delete();
        }
        return cp;
    }

    /**
     * The package session type of a merge type.
     */
    private static ChangePackage.SessionType getSessionType(MergeType type)
    {
        if (MergeType.REBASE.equals(type))
            return ChangePackage.SessionType.REBASE;
        if (MergeType.PROMOTE.equals(type))
            return ChangePackage.SessionType.PROMOTE;
        return ChangePackage.SessionType.REPLICATE;
    }

    /**
     * The bin of a compared view as seen from this session.
     */
    protected RecycleBin getRecycleBin(View view)
    {
        return view.getRecycleBin(this);
    }

    public ChangePackage getChangePackage()
    {
        return m_changePackage;
    }

    public ViewMember getSource()
    {
        return m_source;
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
