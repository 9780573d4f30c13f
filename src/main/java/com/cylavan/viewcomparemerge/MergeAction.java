/*
 * Defines the actions that make an item in a target view match its counterpart in a source view,
 * each run against one ItemDifference through apply. Primitive actions are singletons with
 * bit-flag IDs, registered in a static list as the class loads. followedBy builds compound actions
 * that hold the concatenated primitive steps and the OR of their IDs, and a compound's apply runs
 * those steps in order. Actions serialize as semicolon-joined primitive IDs and are rebuilt
 * through fromID. The apply methods share Session maps of matched target folders, deleted folder
 * IDs and item behaviors, so a difference whose target folder is missing relies on an earlier
 * difference having recorded that folder.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.CheckinOptions;
import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.MergePoint;
import com.cylavan.Property;
import com.cylavan.Server;
import com.cylavan.Share;
import com.cylavan.TreeItem;
import com.cylavan.Type;
import com.cylavan.TypedResource;
import com.cylavan.User;
import com.cylavan.ViewConfiguration;
import com.cylavan.ViewMember;
import com.cylavan.ViewMemberBehavior;
import com.cylavan.exceptions.PropertyNotWritableException;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.exceptions.TypeNotFoundException;
import com.cylavan.util.Assert;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a "merge action", i.e. an action to take to the target view
 * in order to match the contents of the source view.
 * Actions can be chained into compound actions with followedBy().
 */
public abstract class MergeAction
{
    /**
     * Builds checkin options in the target item's view, with getComment's text as the reason and
     * checkin forced. Lock breaking is added only in the case checked below.
     */
    static CheckinOptions getOptions(ItemDifference diff)
    {
        ViewMember member = null;
        CheckinOptions options = new CheckinOptions(diff.getTargetItem().getView());
        options.setCheckinReason(getComment(diff));
        options.setForceCheckin(true);

        // Both conditions must hold: the merge options ask for automatic lock breaking, and the
        // target's own lock type has the UNLOCKED ID. Otherwise the options keep their default
        // lock settings.
        if (diff.getMergeData().getOptions().getBreakLocksAutomatically() &&
            diff.getTargetItem().getMyLockType().getID() == ViewMember.LockType.UNLOCKED.getID())
        {
          options.setLockType(ViewMember.LockType.UNLOCKED);
          options.setBreakLock(true);
        }
        return options;
    }

    // Utility
    private final static Vector m_allActions = new Vector();

    // Primitive action IDs are bit flags (IGNORE is 0); a compound action's ID is the OR of its parts.
    private static final int ID_IGNORE = 0;
    private static final int ID_RE_PIN = 1;
    private static final int ID_MOVE = 2;
    private static final int ID_MERGE = 4;
    private static final int ID_DELETE = 8;
    private static final int ID_SHARE = 16;
    private static final int ID_REVERSE_SHARE = 32;
    private static final int ID_OVERWRITE = 64;
    private static final int ID_NEEDS_REVIEW = 128;
    private static final int ID_MARK_RESOLVED = 256;
    private static final int ID_FILE_ADD = 512;
    private static final int ID_FILE_CHECKIN = 1024;
    private static final int ID_FILE_CHECKOUT = 2048;
    private static final int ID_FILE_MOVE_BACK = 4096;

    /**
     * Returns its argument unchanged, so a constant can be registered and assigned in one static
     * initializer expression.
     */
    private static MergeAction define(MergeAction mergeAction)
    {
        m_allActions.addElement(mergeAction);
        return mergeAction;
    }

    public static MergeAction[] getAllActions()
    {
        // Returns a new array sized to the registry, holding every defined action in declaration
        // order, compound constants included.
        return (MergeAction[])m_allActions.toArray(new MergeAction[m_allActions.size()]);
    }

    /**
     * Keeps only actions with exactly one step, in registry order. This drops constants such as
     * MOVE_AND_MERGE but keeps IGNORE and the throwing primitives such as ADD.
     */
    public static MergeAction[] getAllPrimitiveActions()
    {
        Vector primitives = new Vector();
        for (int i = 0; i < m_allActions.size(); ++i)
        {
            MergeAction mergeAction = (MergeAction) m_allActions.get(i);
            if (mergeAction.isPrimitive())
                primitives.add(mergeAction);
        }
        MergeAction[] actions = new MergeAction[primitives.size()];
        for (int i = 0; i < actions.length; ++i)
        {
            actions[i] = (MergeAction) primitives.get(i);
        }
        return actions;
    }

    /**
     * Prefers the comment of the difference's original merged item. It uses that comment only when
     * it is non-null, non-empty and different from the session's original default comment;
     * otherwise it returns the session's current default comment. For example, a merged item still
     * carrying the original default text gets the current default instead.
     */
    private static String getComment(ItemDifference diff)
    {
        Item mergedItem = diff.getOriginalMergedItem();
        if (mergedItem != null)
        {
            String comment = mergedItem.getComment();
            if (comment != null && !comment.equals("") && !comment.equals(diff.getSession().getOriginalDefaultComment()))
            {
                return comment;
            }
        }
        return diff.getSession().getDefaultComment();
    }

    /**
     * Each primitive's name string is also the resource key that getName looks up.
     */
    public final static MergeAction IGNORE = define(new MAIgnore(ID_IGNORE, "IGNORE")); // Do nothing

    public final static MergeAction RE_PIN = define(new MARepin(ID_RE_PIN, "RE_PIN"));  // Re-pin target item

    public final static MergeAction MOVE = define(new MAMove(ID_MOVE, "MOVE"));       // Move target item so that its
                                                                                // path matches the path of the
                                                                                // source item.
    public final static MergeAction MERGE = define(new MAMerge(ID_MERGE, "MERGE"));    // Merges both the content and
                                                                                // the properties.

    private final static Object[] getPreloadedContentProperties(Server server)
    {
         // Content-related File properties whose target cache entries checkin seeds from the
         // source before a revision is built. VCMReporter resolves the names against the server's
         // FILE type.
         String[] props = new String[]{"MD5", "Compression", "FileSize", "HiveID", "Charset", "EOL", "PathRevision", "Modified"};
        java.util.List list = VCMReporter.getProperties(server.getTypes().FILE, props);

        return list.toArray();
    }

    /**
     *
     * @param tgtItem A file representing the current version on the target server
     * @param content A file containing the new version of the file content
     */
    private final static MergePoint checkin(Session session, Item originalSrcItem, Item tgtItem, Item src, java.io.File content, CheckinOptions options)
    {
        // Sets the target's cached values for the preloaded properties to the source's values,
        // then asks the session for a revision. With no revision the target is marked clean; with
        // one, the revision is queued in m_updateFiles. The method always returns null, and a
        // ServerException is rethrown as the session's wrapped runtime exception.
        try
        {
        	// make sure all the properties that can be modified by Checkin are loaded to the cache
        	Object[] props = getPreloadedContentProperties(src.getServer());
        	// Runs before makeRevisionFrom so that the target's cache already holds the source's
        	// values for these properties.
        	for (int i = 0; i < props.length; ++i)
        	{
        		session.setCachedValue(tgtItem, (Property) props[i], session.getDefaultValue(src, (Property) props[i]));
        	}
            Object revision = null;
            revision = session.makeRevisionFrom((com.cylavan.File) tgtItem, options, false);
            // A null revision means the session produced nothing to check in, so the target's
            // pending state is cleared instead.
            if (revision == null)
                session.markClean(tgtItem);
            else
                session.m_updateFiles.put(revision, revision);
            return null;
        }
        catch (ServerException e)
        {
            // Message parameters, in order: item name, folder path, which view, what failed, and
            // the server's message. They are filled into WRAP_SERVER_EXCEPTION_FMT, and the
            // original exception is kept as the cause.
            String infoMessage = Res.getString("FAILED_CHECKIN");
            String[] params =   new String[]{tgtItem.getDisplayName(),
                                               tgtItem.getParentFolderHierarchy(),
                                               Res.getString("VIEW_TARGET"),
                                               infoMessage,
                                               e.getMessage()};

            String finalMessage = Res.formatKey("WRAP_SERVER_EXCEPTION_FMT", params);

            throw session.nwSDKRE("WRAP_SERVER_EXCEPTION_FMT", finalMessage, e);
        }
    }


    private final static MergePoint update(Session session, Item originalSrcItem, Item tgtItem)
    {
        // Pushes the target item's pending property changes to the server and always returns null.
        // A ServerException is wrapped the same way as in checkin, with FAILED_UPDATE_ITEM as the
        // failed step.
        try
        {
            tgtItem.update();
            return null;
        }
        catch (ServerException e)
        {
            String infoMessage = Res.getString("FAILED_UPDATE_ITEM");
            String[] params =   new String[]{tgtItem.getDisplayName(),
                                               tgtItem.getParentFolderHierarchy(),
                                               Res.getString("VIEW_TARGET"),
                                               infoMessage,
                                               e.getMessage()};

            String finalMessage = Res.formatKey("WRAP_SERVER_EXCEPTION_FMT", params);

            throw session.nwSDKRE("WRAP_SERVER_EXCEPTION_FMT", finalMessage, e);
        }
    }

    public final static MergeAction DELETE = define(new MADelete(ID_DELETE, "DELETE")); // Delete the item in the target view

    public final static MergeAction SHARE = define(new MAShare(ID_SHARE, "SHARE"));       // Share the item in the target view

    public final static MergeAction REVERSE_SHARE = define(new MAReverseShare(ID_REVERSE_SHARE, "REVERSE_SHARE"));

    //checks if there's at least one ItemDifference with action in the session, whose item (source item if
    //checkingSource, else target item) has the object ID parentID.
    //Useful to determine if it's necessary to share (reverse share) items on a folder that will be shared
    //(reverse shared); if not, and if the folder is reverse shared (shared), it's not necessary to reverse
    //share (share) items included in it.
    private static boolean parentHasDifference(Session session, Type type, MergeAction action, int parentID, boolean checkingSource)
    {
        // A linear scan over every difference in the session, so each call costs time in
        // proportion to the number of differences.
        ItemDifference[] diffs = session.getDifferences();

        for (int i = 0; i < diffs.length; i++)
        {
            ItemDifference difference = diffs[i];

            Item parentItem = null;
            if (checkingSource)
                parentItem = difference.getSourceItem();
            else
                parentItem = difference.getTargetItem();

            // The action test uses equals, which compares the sequence of primitive steps. A
            // parent with DELETE_AND_SHARE therefore does not count for a child whose action is
            // SHARE.
            if (difference.getAction().equals(action) &&
                difference.getType().equals(type) &&
                parentItem.getObjectID() == parentID)
            {
                return true;
            }
        }
        return false;
    }

    public final static MergeAction OVERWRITE = define(new MAOverwrite(ID_OVERWRITE, "OVERWRITE"));   // Overwrite the target item with the source item

    public final static MergeAction NEEDS_REVIEW = define(new MANeedsReview(ID_NEEDS_REVIEW, "NEEDS_REVIEW"));

    public final static MergeAction MARK_RESOLVED = define(new MAMarkResolved(ID_MARK_RESOLVED, "MARK_RESOLVED")); // Mark the item as resolved.

    /**
     * A compound ID is the OR of its parts: MOVE_AND_MERGE is 2|4 = 6, MOVE_AND_OVERWRITE is 66,
     * MOVE_AND_RE_PIN is 3 and DELETE_AND_REVERSE_SHARE is 40. These are the values fromID
     * switches on.
     */
    public final static MergeAction MOVE_AND_MERGE = define(MOVE.followedBy(MERGE));
    public final static MergeAction MOVE_AND_OVERWRITE = define(MOVE.followedBy(OVERWRITE));
    public final static MergeAction MOVE_AND_RE_PIN = define(MOVE.followedBy(RE_PIN));
    public final static MergeAction DELETE_AND_REVERSE_SHARE = define(DELETE.followedBy(REVERSE_SHARE));

    /**
     * Add the item to the target view
     */
    public final static MergeAction ADD = define(new MAAdd(ID_FILE_ADD, "ADD"));
    /**
     * Checkin the item in the target view
     */
    public final static MergeAction CHECKIN = define(new MACheckin(ID_FILE_CHECKIN, "CHECKIN"));
    
    
    public final static MergeAction MOVE_BACK = define(new MAMoveBack(ID_FILE_MOVE_BACK, "MOVE_BACK"));

    /**
     * Checkout the item in the target view
     */
    public final static MergeAction CHECKOUT = define(new MACheckout(ID_FILE_CHECKOUT, "CHECKOUT"));
    /**
     * CHECKOUT_AND_OVERWRITE is 2048|64 = 2112 and CHECKIN_AND_OVERWRITE is 1024|64 = 1088. When
     * applied, the CHECKOUT or CHECKIN step throws before OVERWRITE runs.
     */
    public final static MergeAction CHECKOUT_AND_OVERWRITE = define(CHECKOUT.followedBy(OVERWRITE));
    public final static MergeAction CHECKIN_AND_OVERWRITE = define(CHECKIN.followedBy(OVERWRITE));

    /**
     * DELETE_AND_SHARE is 8|16 = 24. Its DELETE step removes the old target, then its SHARE step
     * replaces the difference's target item.
     */
    public final static MergeAction DELETE_AND_SHARE = define(DELETE.followedBy(SHARE));

    /**
     * Joins primitive IDs in toSerializedString and splits them again in fromSerializedString.
     */
    private final static String SEPARATOR = ";";

    /**
     * The bit-flag ID; for a compound, the OR of its primitives' IDs.
     */
    private int m_mergeAction;
    /**
     * Resource key for the display name, or null for compounds, whose getName reads the keys of
     * their primitives instead.
     */
    private String m_resID;
    /**
     * Ordered primitive steps. A primitive's array holds only itself, and a compound's array holds
     * only primitives, never nested compounds.
     */
    protected MergeAction[] m_primitives;

    /**
     * A null argument returns this unchanged, which lets fromSerializedString chain its first
     * result. Otherwise the compound constructor runs, and it raises an internal error when the
     * two actions share an ID bit.
     */
    MergeAction followedBy(MergeAction action)
    {
        if (action == null)
            return this;
        else
            return new CompoundMergeAction(this, action);
    }

    /**
     * Carries out the action on one difference. Compound actions call this on each of their
     * primitives in turn.
     */
    abstract void apply(ItemDifference diff);

    /**
     * ADD cannot be carried out through apply. Applying it throws IllegalStateException with its
     * resource text, so a caller has to handle it in some other way.
     */
    private static final class MAAdd extends MergeAction
    {
        private MAAdd(int id, String resID)
        {
            super(id, resID);
        }

        void apply(ItemDifference diff)
        {
            throw new IllegalStateException(Res.getString("ADD"));
        }
    }


	/**
	 * Throws when applied, like ADD. As the first step of CHECKIN_AND_OVERWRITE, it stops the
	 * overwrite from running.
	 */
	private static final class MACheckin extends MergeAction
    {
        private MACheckin(int id, String resID)
        {
            super(id, resID);
        }

        void apply(ItemDifference diff)
        {
            throw new IllegalStateException(Res.getString("CHECKIN"));
        }
    }

    /**
     * Throws when applied, like ADD.
     */
    private static final class MAMoveBack extends MergeAction
    {
        private MAMoveBack(int id, String resID)
        {
            super(id, resID);
        }

        void apply(ItemDifference diff)
        {
            throw new IllegalStateException(Res.getString("MOVE_BACK"));
        }
    }

    /**
     * Throws when applied. As the first step of CHECKOUT_AND_OVERWRITE, it stops the overwrite
     * from running.
     */
    private static final class MACheckout extends MergeAction
    {
        private MACheckout(int id, String resID)
        {
            super(id, resID);
        }

        void apply(ItemDifference diff)
        {
            throw new IllegalStateException(Res.getString("CHECKOUT"));
        }
    }

    /**
     * Runs its primitives in order on the same difference, so a later step sees changes an earlier
     * step made, such as a new target item set by SHARE. An exception from any step skips the
     * remaining steps.
     */
    private static final class CompoundMergeAction extends MergeAction
    {

        /**
         *
         * @param a MergeAction
         * @param b MergeAction
         */
        public CompoundMergeAction(MergeAction a, MergeAction b)
        {
            super(a, b);
        }

        void apply(ItemDifference diff)
        {
            for (int n = 0; n < this.m_primitives.length; n++)
            {
                this.m_primitives[n].apply(diff);
            }
        }
    }

    /**
     * True for the singletons created by the single-action constructor, and false for any
     * compound, since a compound holds at least two steps.
     */
    boolean isPrimitive()
    {
        return this.m_primitives.length == 1;
    }

    /**
     * Returns the internal array itself, not a copy, so callers must not write to it.
     */
    MergeAction[] getPrimitiveActions()
    {
        return this.m_primitives;
    }

    /**
     * A null argument counts as included. Otherwise every primitive ID of the other action must
     * appear among this action's primitive IDs, in any order. For example, MOVE_AND_MERGE includes
     * MOVE and MERGE, but not OVERWRITE or IGNORE, because its IDs are 2 and 4 only.
     */
    public boolean includes(MergeAction other)
    {
        if (other == null)
            return true;

        for (int ii = 0; ii < other.m_primitives.length; ii++)
        {
            int otherByte = other.m_primitives[ii].m_mergeAction;

            boolean match = false;
            for (int jj = 0; !match && jj < this.m_primitives.length; jj++)
            {
                match = otherByte == this.m_primitives[jj].m_mergeAction;
            }
            if (!match)
                return false;
        }
        return true;
    }

    public int getID()
    {
        return m_mergeAction;
    }

    /**
     * Folds the primitive names left to right through COMPLEX_ACTION_FMT: for steps a, b and c,
     * the result is fmt(fmt(a, b), c). A primitive returns just its own resource string.
     */
    public String getName()
    {
        String s = Res.getString(this.m_primitives[0].m_resID);
        String s1;
        for (int i = 1; i < this.m_primitives.length; i++)
        {
            s1 = Res.getString(this.m_primitives[i].m_resID);

            s = Res.formatKey("COMPLEX_ACTION_FMT", new Object[]{s, s1});
        }

        return (s);
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Equal means the same primitive IDs in the same order. A freshly built MOVE.followedBy(MERGE)
     * equals the MOVE_AND_MERGE constant, but MERGE followed by MOVE does not, even though both
     * have ID 6.
     */
    public boolean equals(Object obj)
    {
        MergeAction otherAction = null;

        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (this == obj)
            return true;

        if (!(obj instanceof MergeAction))
            return false;
        else
            otherAction = (MergeAction) obj;

        // First, check that the length is the same
        if (this.m_primitives.length != otherAction.m_primitives.length)
            return false;

        // Compare the primitive IDs one by one
        for (int ii = 0; ii < this.m_primitives.length; ii++)
        {
            if ((this.m_primitives)[ii].m_mergeAction !=
                (otherAction.m_primitives)[ii].m_mergeAction)
                return false;
        }
        return true;
    }


    /**
     * Built from the same ordered primitive IDs as equals, so equal actions hash alike.
     * MOVE_AND_MERGE gives 2, then 37*2+2 = 76, then 37*76+4 = 2816.
     */
    public int hashCode()
    {
        int iLength = m_primitives.length;
        int iResult = iLength;

        for (int ii = 0; ii < iLength; ii++)
        {
            iResult = 37 * iResult + m_primitives[ii].m_mergeAction;
        }
        return iResult;
    }

    /**
     * Writes the primitive IDs in step order, for example "2;4" for MOVE_AND_MERGE and "0" for
     * IGNORE. fromSerializedString reverses this.
     */
    String toSerializedString()
    {
        String s = Integer.toString(this.m_primitives[0].m_mergeAction);
        String s1;
        for (int i = 1; i < this.m_primitives.length; i++)
        {
            s1 = Integer.toString(this.m_primitives[i].m_mergeAction);

            s = s + SEPARATOR + s1;
        }

        return (s);
    }

    /**
     * The string must not be null, and an empty string yields null. Each piece must parse as an
     * int, or NumberFormatException is thrown, and must be an ID fromID knows. The pieces are
     * chained with followedBy, so "2;4" gives a new compound equal to MOVE_AND_MERGE rather than
     * that constant instance.
     */
    static MergeAction fromSerializedString(String s)
    {
        if (s.equals(""))
            return null;

        MergeAction ma = null;
        MergeAction tempMA;

        String[] values = Repository.split(s, SEPARATOR);

        for (int v = 0; v < values.length; v++)
        {
            tempMA = fromID(Integer.parseInt(values[v]));
            if (ma == null)
                ma = tempMA;
            else
                ma = ma.followedBy(tempMA);
        }

        return ma;
    }

    /**
     * Accepts every primitive ID and the ORed IDs of the predefined compounds; any other value
     * throws IllegalArgumentException. A compound ID maps to its constant, so 66 (2|64) returns
     * MOVE_AND_OVERWRITE.
     */
    public static MergeAction fromID(int id)
    {
        switch (id)
        {
            case (ID_IGNORE):
                return (IGNORE);
            case (ID_RE_PIN):
                return (RE_PIN);
            case (3):
                return (MOVE_AND_RE_PIN);
            case (ID_MOVE):
                return (MOVE);
            case (6):
                return (MOVE_AND_MERGE);
            case (ID_MERGE):
                return (MERGE);
            case (ID_DELETE):
                return (DELETE);
            case (ID_SHARE):
                return (SHARE);
            case (24):
                return (DELETE_AND_SHARE);
            case (ID_REVERSE_SHARE):
                return (REVERSE_SHARE);
            case (40):
                return (DELETE_AND_REVERSE_SHARE);
            case (ID_OVERWRITE):
                return (OVERWRITE);
            case (66):
                return (MOVE_AND_OVERWRITE);
            case (ID_NEEDS_REVIEW):
                return (NEEDS_REVIEW);
            case (ID_MARK_RESOLVED):
                return (MARK_RESOLVED);
            case (ID_FILE_ADD):
                return (ADD);
            case (ID_FILE_CHECKIN):
                return (CHECKIN);
            case (ID_FILE_CHECKOUT):
                return (CHECKOUT);
            case (1088):
                return (CHECKIN_AND_OVERWRITE);
            case (2112):
                return (CHECKOUT_AND_OVERWRITE);
            case (ID_FILE_MOVE_BACK):
                return (MOVE_BACK);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * The item counts as deleted if it is deleted itself, if any ancestor folder is deleted, or if
     * its immediate parent's item ID is in m_deletedFolders. Only the parent is looked up in that
     * map, but MADelete records every subfolder of a removed folder, so deeper items are covered
     * too.
     */
    private static boolean isDeleted(Session session, Item tgtItem)
    {
        if (tgtItem.isDeleted())
        {
            return true;
        }

        Folder parent = tgtItem.getParentFolder();
        while (parent != null)
        {
            if (parent.isDeleted())
            {
                return true;
            }
            parent = parent.getParentFolder();
        }

        parent = tgtItem.getParentFolder();
        if (parent != null)
        {
            Integer iParentId = new Integer(parent.getItemID());
            if (session.m_deletedFolders.containsKey(iParentId))
            {
                return true;
            }

        }
        return false;

    }

    /**
     * Removes the target item. A removed folder's whole subtree is recorded first, so later
     * differences under it are treated as deleted by isDeleted.
     */
    private static final class MADelete extends MergeAction
    {
        private MADelete(int id, String resID)
        {
            super(id, resID);
        }


        /**
         * Adds the folder's item ID and each descendant folder's ID to the table, recursing
         * depth-first. A child is put once in the loop and again by the recursive call, with the
         * same key and value. A null folder adds nothing.
         */
        void markDeleted(java.util.Hashtable deleted, Folder f)
        {
            if (f == null)
            {
                return;
            }

            Folder parent = f;
            deleted.put(new Integer(parent.getItemID()), (Boolean.TRUE));
            Folder[] children = f.getSubFolders();
            for (int i = 0; i < children.length; i++)
            {
                deleted.put(new Integer(children[i].getItemID()), (Boolean.TRUE));

                markDeleted(deleted, children[i]);
            }
        }

        /**
         * A null target item skips straight to resetAscendants, as does every action here that
         * completes.
         */
        void apply(ItemDifference diff)
        {
            Item tgtItem = diff.getTargetItem();

            if (tgtItem != null)
            {
                try
                {
                    if (!isDeleted(diff.getSession(), tgtItem))
                    {
                        Session session = diff.getSession();
                        if ((tgtItem instanceof Folder)) {
                            // The subtree is recorded before remove is called, so the record
                            // exists even if the server call then fails.
                            markDeleted(session.m_deletedFolders, (Folder)tgtItem);
                        }
                        tgtItem.remove();
                    }
                    else
                    {
                        // The item or one of its ancestors is already deleted, so the session's
                        // markDeleted is used in place of a server remove.
                        diff.getSession().markDeleted(tgtItem, true, false);
                    }
                }
                catch (ServerException e)
                {
                    String[] params;
                    // The server's auxiliary data can name the locked item, its class and the
                    // locker. The detailed lock message is built only when all three are Integers
                    // and the user and type both resolve; that path throws with a null cause.
                    // Every other failure falls through to the generic message built from the
                    // server's message.
                    Object oLockedItem = e.getAuxData("Item ID");
                    Object oLockedItemType = e.getAuxData("Class ID");
                    Object oLocker = e.getAuxData("Locker");
                    User lockedBy = null;
                    Type itemType = null;
                    // The following code attempts to construct a message which details the reason why the remove
                    // operation failed, including the name of the item and name of the locker.
                    if (oLockedItem instanceof Integer && oLockedItemType instanceof Integer
                        && oLocker instanceof Integer)
                    {
                        Server s = diff.getSession().getServer();
                        lockedBy = s.findUser(((Integer) oLocker).intValue());
                        try
                        {
                            itemType = s.getTypes().find(((Integer) oLockedItemType).intValue());
                        }
                        catch (TypeNotFoundException notFound)
                        {
                            itemType = null;
                        }
                    }
                    if (lockedBy != null && itemType != null)
                    {
                        // Format lock error info for display.
                        String infoMessage = Res.formatKey("WRAP_FOLDER_LOCKED_EXCEPTION_FMT",
                                                           new String[]
                                                           {
                                                               itemType.getName(), oLockedItem.toString(),
                                                               lockedBy.getName()
                                                           });
                        String[] newParams =
                            new String[] {tgtItem.getDisplayName(), tgtItem.getParentFolderHierarchy(),
                                          Res.getString("VIEW_TARGET"),
                                          Res.getString("FAILED_REMOVE_ITEM"), infoMessage};
                        String finalMessage = Res.formatKey("WRAP_SERVER_EXCEPTION_FMT", newParams);
                        throw diff.getSession().nwSDKRE("WRAP_SERVER_EXCEPTION_FMT", finalMessage, null);
                    }

                    params =
                        new String[] {tgtItem.getDisplayName(), tgtItem.getParentFolderHierarchy(),
                                      Res.getString("VIEW_TARGET"),
                                      Res.getString("FAILED_REMOVE_ITEM"), e.getMessage()};
                    String finalMessage = Res.formatKey("WRAP_SERVER_EXCEPTION_FMT", params);

                    throw diff.getSession().nwSDKRE("WRAP_SERVER_EXCEPTION_FMT", finalMessage, e);
                }

            }
            diff.getMergeData().resetAscendants();
        }
    }

    private static final class MAShare extends MergeAction
    {
        private MAShare(int iID, String sResID)
        {
            super(iID, sResID);
        }


        /**
         * Shares the source item into the matching target folder, records a shared folder in
         * m_matchedFoldersInTarget, and makes the shared item the difference's target.
         */
        void apply(ItemDifference diff)
        {
            Item srcItem = diff.getSourceItem();

            // If the item is a TreeItem whose parent ID is not -1,
            // then check the match with its parent ID
            if (srcItem instanceof TreeItem)
            {
                int iParentId = ( (TreeItem) srcItem).getParentID();
                if (iParentId != -1)
                {
                    // When a difference with the same action and type exists for the source
                    // parent, that difference covers this item. The item's behavior entry is
                    // dropped and the method returns without sharing or calling resetAscendants.
                    if (parentHasDifference(diff.getSession(), srcItem.getType(), diff.getAction(), iParentId, true))
                    { //SOURCE
                    	// The parent's difference takes care of this item; drop its behavior.
                    	diff.getSession().m_itemBehavior.remove(srcItem);
                        return;
                    }
                }
            }

            if (srcItem != null)
            {
                // Target folder lookup: use the difference's own target folder. If it is null or
                // deleted, use the folder recorded for the source folder by an earlier action, and
                // if none was recorded, throw IllegalStateException.
                Folder tgtFolder = diff.getTargetFolder();

                if ((tgtFolder == null || tgtFolder.isDeleted()))
                {
                    if (!diff.getSession().m_matchedFoldersInTarget.containsKey(diff.getSourceFolder()))
                    {
                        // This really should not happen...
                        throw new IllegalStateException(Res.formatKey("TARGET_FOLDER_MISSING_FMT",
                            new Object[]{diff.getAction(), diff.getDescription() + " " + srcItem.getParentFolderHierarchy()}));
                    }
                    tgtFolder = (Folder)diff.getSession().m_matchedFoldersInTarget.get(diff.getSourceFolder());
                }

                Item tgtItem = null;
                try
                {
                    // Nothing is shared into a folder that isDeleted reports as deleted. In that
                    // case tgtItem stays null, and the difference's target is then set to null.
                    if (!isDeleted(diff.getSession(), tgtFolder))
                    {
                        tgtItem = diff.getSession().shareImpl(srcItem, tgtFolder);
                    }
                }
                catch (com.cylavan.exceptions.ServerException e)
                {
                    String infoMessage = Res.formatKey("FAILED_SHARE_ITEM_FMT", new String[]{ tgtFolder.getName() });

                    String[] params =
                    new String[]{srcItem.getDisplayName(),
                    srcItem.getParentFolderHierarchy(),
                    Res.getString("VIEW_SOURCE"),
                    infoMessage,
                    e.getMessage()};
                    String finalMessage = Res.formatKey("WRAP_SERVER_EXCEPTION_FMT", params);

                    throw diff.getSession().nwSDKRE("WRAP_SERVER_EXCEPTION_FMT", finalMessage, e);
                }

                // Recording a shared folder lets differences for its children find their target
                // folder through the lookup above.
                if (tgtItem instanceof Folder)
                {
                    diff.getSession().m_matchedFoldersInTarget.put(srcItem, tgtItem);

                }

                diff.setTargetItem(tgtItem);
                diff.getSession().addItemDifferenceForPreview(diff);
            }
            diff.getMergeData().resetAscendants();
        }

    }

    private static final class MAReverseShare extends MergeAction
    {
        private MAReverseShare(int id, String resID)
        {
            super(id, resID);
        }

        /**
         * Reverse-shares the source item into the matching target folder. It also works out
         * whether the source was not at its tip, and in that case may lock a resulting file.
         */
        void apply(ItemDifference diff)
        {
            Item srcItem = diff.getSourceItem();

            // If the item is a TreeItem whose parent ID is not -1,
            // then check the match with its parent ID
            if (srcItem instanceof TreeItem)
            {
                int iParentId = ( (TreeItem) srcItem).getParentID();
                if (iParentId != -1)
                {
                    // Same parent check as SHARE: a covered child only loses its behavior entry
                    // and returns early.
                    if (parentHasDifference(diff.getSession(), srcItem.getType(), diff.getAction(),
                                            iParentId, true))
                    { //SOURCE
                    	// The parent's difference takes care of this item; drop its behavior.
                    	diff.getSession().m_itemBehavior.remove(srcItem);
                        return;
                    }
                }
            }

            Hashtable idTable = null;
            Item tgtItem = null;
            if (srcItem != null)
            {
            	
                // The source item version is compared with the shared item's version
                // to tell whether the reverse share was not at tip.
                int sourceVersion = srcItem.getViewVersion();

                // Same target-folder lookup as SHARE, including the IllegalStateException when no
                // folder has been recorded.
                Folder tgtFolder = diff.getTargetFolder();

                if ((tgtFolder == null || tgtFolder.isDeleted()))
                {
                    if (!diff.getSession().m_matchedFoldersInTarget.containsKey(diff.getSourceFolder()))
                    {
                        // This really should not happen...
                        throw new IllegalStateException(Res.formatKey("TARGET_FOLDER_MISSING_FMT",
                            new Object[]{diff.getAction(), diff.getDescription()}));
                    }

                    tgtFolder = (Folder) diff.getSession().m_matchedFoldersInTarget.get(diff.getSourceFolder());
                }

                try
                {
                    if (!isDeleted(diff.getSession(), tgtFolder)) {
                	// release the behavior of item
                	ViewMemberBehavior itemBehavior = (ViewMemberBehavior)diff.getSession().m_itemBehavior.get(srcItem);
                	diff.getSession().m_itemBehavior.remove(srcItem);
                    // A read-only target folder is given a floating configuration before anything
                    // is placed into it.
                    if (tgtFolder.isReadOnly())
                    tgtFolder.setFloatingConfiguration();
                	Share in = null;
                	if (diff.getSession().m_itemReference.containsKey(srcItem))
                	{
                	    in = (Share)diff.getSession().m_itemReference.get(srcItem);
                	}
                	// Uses the Share recorded in m_itemReference when one exists, or null
                	// otherwise. The returned table's first key becomes the new target item, and
                	// its first element supplies the version compared below.
                	idTable =
                	    diff.getSession().reverseShareToImpl(srcItem, tgtFolder, diff.getSession().getSourceTipConfig(), itemBehavior, in);
                	tgtItem = (Item) idTable.keys().nextElement();
                }
                }
                catch (SDKRuntimeException sdkre)
                {
                    throw sdkre;
                }
                catch (RuntimeException e)
                {
                    String infoMessage = Res.formatKey("FAILED_REVERSE_SHARE_ITEM_FMT", new String[]{ tgtFolder.getName() });

                    String[] params =
                    new String[]{srcItem.getDisplayName(),
                    srcItem.getParentFolderHierarchy(),
                    Res.getString("VIEW_SOURCE"),
                    infoMessage,
                    e.getMessage()};
                    String finalMessage = Res.formatKey("WRAP_SERVER_EXCEPTION_FMT", params);

                    throw diff.getSession().nwSDKRE("WRAP_SERVER_EXCEPTION_FMT", finalMessage, e);
                }

                if (tgtItem instanceof Folder)
                {
                    diff.getSession().m_matchedFoldersInTarget.put(srcItem, tgtItem);
                }

                diff.setTargetItem(tgtItem);

                // With no reverse share done (idTable null), the target version defaults to the
                // source version, so the flag stays false. For example, source version 5 against a
                // returned version 3 marks a non-tip reverse share.
                int targetVersion = (idTable == null) ? sourceVersion :
                      ( (Item) idTable.elements().nextElement()).getViewVersion();
                  diff.setNonTipReverseShare(targetVersion != sourceVersion);
                if (tgtItem instanceof com.cylavan.File)
                {
                    if (diff.isNonTipReverseShare())
                    {
                        // Only a file from a non-tip reverse share gets a lock, and only when the
                        // source view's project requires a lock for checkin.
                        if (diff.getSession().getSourceView().getProject().isRequireLockForCheckin())
                        {
                            diff.getSession().setLock(tgtItem, ViewMember.LockType.EXCLUSIVE.getID());
                        }
                    }
                }
                diff.getSession().addItemDifferenceForPreview(diff);            
                diff.getSession().addItemDifferenceForPreview(diff);
            }
            diff.getMergeData().resetAscendants();
        }
    }

    private static final class MAMarkResolved extends MergeAction
    {
        private MAMarkResolved(int id, String resID)
        {
            super(id, resID);
        }

        /**
         * Changes nothing on the server. It only records a target folder as the match for the
         * source item, so later actions can place children there.
         */
        void apply(ItemDifference diff)
        {
            Item srcItem = diff.getSourceItem();
            Item tgtItem = diff.getTargetItem();

            // Remember the matching target folder for the source item
            if (tgtItem instanceof Folder)
            {
                diff.getSession().m_matchedFoldersInTarget.put(srcItem, tgtItem);
            }
            diff.getMergeData().resetAscendants();
        }
    }

    private static final class MANeedsReview extends MergeAction
    {
        private MANeedsReview(int id, String resID)
        {
            super(id, resID);
        }

        /**
         * Throws when applied, like ADD, so an item still marked for review cannot be carried out.
         */
        void apply(ItemDifference diff)
        {
            throw new IllegalStateException(Res.getString("NEEDS_REVIEW"));
        }
    }

    private static final class MAOverwrite extends MergeAction
    {
        private MAOverwrite(int id, String resID)
        {
            super(id, resID);
        }

        /**
         * Copies every mergeable property that differs from the source item onto the target item.
         * It then checks in a file when its MD5 differs, or otherwise updates the target when at
         * least one property was changed.
         */
        void apply(ItemDifference diff)
        {
            Session s = diff.getSession();
            Item srcItem = diff.getSourceItem();
            Item tgtItem = diff.getTargetItem();

            // Without a target item there is nothing to overwrite, so a
            // CANNOT_FIND_ITEM_IN_TARGET_VIEW_FMT exception is thrown, naming the source item.
            if (tgtItem == null)
            {
                String displayName = srcItem.getDisplayName();
                String finalMessage = Res.formatKey("CANNOT_FIND_ITEM_IN_TARGET_VIEW_FMT",
                                                    new Object[] {displayName, ""});
                throw diff.getSession().nwSDKRE("CANNOT_FIND_ITEM_IN_TARGET_VIEW_FMT",
                                        finalMessage);
            }

            Property[] properties = null;
            Type type = diff.getMergeData().getType();

            properties = (Property[]) type.getProperties().toArray(new Property[0]);

            int iPropertiesMerged = 0;
            boolean updateAttachments = false;

            // Counts the changes applied. For example, three differing plain properties, one of
            // them not writable, plus differing attachments give 2 + 1 = 3. Properties the session
            // options do not mark as mergeable are skipped.
            for (int ii = 0; ii < properties.length; ii++)
            {
                Property prop = properties[ii];
                if (!(diff.getSession().getOptions().isMergeable(prop)))
                    continue;
                if (!Property.areValuesEqual(s.getDefaultValue(tgtItem, prop), s.getDefaultValue(srcItem, prop)))
                {
                    // Handle attachments specially.
                    if (Options.isAttachmentProperty(prop))
                    {
                        // Attachment differences are only noted here and handled once after the
                        // loop by a single setAttachments call.
                        updateAttachments = true;
                    }
                    else
                    {// The target  item will get updated, which in the case of a file item means a checkin.
                        try
                        {
                            tgtItem.setValue(prop, s.getDefaultValue(srcItem, prop));
                            iPropertiesMerged++;
                        }
                        catch (PropertyNotWritableException ex)
                        {
                            // ignore properties that are not writable between one view and another
                        }
                    }
                }
            }
            if (updateAttachments)
            {
                s.setAttachments(tgtItem, srcItem);
                iPropertiesMerged++;
            }

            // The comment becomes the checkin reason
            tgtItem.setComment(getComment(diff));

            // For files, a differing MD5 forces a checkin even when no property changed. Equal
            // content with changed properties only needs an update. The source item must also be a
            // file, because of the cast.
            if (tgtItem.getType() instanceof com.cylavan.File.Type)
            {
                if (!((com.cylavan.File)tgtItem).getMD5().equals(((com.cylavan.File)srcItem).getMD5()))
                {    // the file contents differ, so check in
                    MergeAction.checkin(diff.getSession(), diff.getSourceItem(), tgtItem,
                                             diff.getSourceItem(), null, getOptions(diff));
                }
                else if (iPropertiesMerged > 0)
                {
                    MergeAction.update(diff.getSession(), diff.getSourceItem(), tgtItem);
                }
            }
            else
            {   //folder or other tree item
                if (iPropertiesMerged > 0)
                {
                    MergeAction.update(diff.getSession(), diff.getSourceItem(), tgtItem);
                }
            }

            // A read-only, branchable target has its behavior set to the tip configuration and
            // stored in the session's behavior map.
            if (tgtItem.isReadOnly() && tgtItem.isBranchable())
            {
            	ViewMemberBehavior tgtBehavior = tgtItem.getBehavior();
                tgtBehavior.setConfiguration(ViewConfiguration.createTip());
                
                s.m_itemBehavior.put(tgtItem, tgtBehavior);
            }
            
            if (tgtItem instanceof Folder)
            {
                diff.getSession().m_matchedFoldersInTarget.put(diff.getSourceItem(), tgtItem);
            }
            diff.getMergeData().resetAscendants();
        }

    }

    private static final class MAMove extends MergeAction
    {
        private MAMove(int id, String resID)
        {
            super(id, resID);
        }
        /**
         * Moves the target item into the folder that matches the source item's folder.
         */
        void apply(ItemDifference diff)
        {
            Item tgtItem = diff.getTargetItem();

            // A TreeItem whose parent ID is not -1 is not moved
            if (tgtItem instanceof TreeItem)
            {
                int iParentId = ((TreeItem) tgtItem).getParentID();
                if (iParentId != -1)
                {
                    return;
                }
            }

            if (tgtItem != null)
            {
                // Same target-folder lookup as SHARE: the difference's own folder, then the
                // recorded match, then IllegalStateException.
                Folder tgtFolder = diff.getTargetFolder();
                if (tgtFolder == null || tgtFolder.isDeleted())
                {
                    if (!diff.getSession().m_matchedFoldersInTarget.containsKey(diff.getSourceFolder()))
                    {
                        // This really should not happen...
                        throw new IllegalStateException(Res.formatKey("TARGET_FOLDER_MISSING_FMT",
                            new Object[]{diff.getAction(), diff.getDescription()}));
                    }
                    tgtFolder = (Folder)diff.getSession().m_matchedFoldersInTarget.get(diff.getSourceFolder());
                }

                try
                {
                    // No move is made into a folder that is deleted or lies under a deleted
                    // folder; the method then just resets ascendants.
                    if (!isDeleted(diff.getSession(), tgtFolder))
                {
                    tgtItem.moveTo(tgtFolder);
                }
                }
                catch (com.cylavan.exceptions.ServerException e)
                {
                    String infoMessage = Res.formatKey("FAILED_MOVE_ITEM_FMT", new String[]{tgtFolder.getName()});

                    String[] params = new String[]{tgtItem.getDisplayName(),
                                                   tgtItem.getParentFolderHierarchy(),
                                                   Res.getString("VIEW_TARGET"),
                                                   infoMessage,
                                                   e.getMessage()};

                    String finalMessage = Res.formatKey("WRAP_SERVER_EXCEPTION_FMT", params);

                    throw diff.getSession().nwSDKRE("WRAP_SERVER_EXCEPTION_FMT", finalMessage, e);
                }
            }
            diff.getMergeData().resetAscendants();
        }

    }

    private static final class MARepin extends MergeAction
    {
        private MARepin(int id, String resID)
        {
            super(id, resID);
        }
        /**
         * Pins the target item to the source item's modified time, through the behavior stored for
         * the target in the session. The session must already hold that behavior.
         */
        void apply(ItemDifference diff)
        {
            Item tgtItem = diff.getTargetItem();
            Item srcItem = diff.getSourceItem();

            if (tgtItem == null)
            {
                String displayName = srcItem.getDisplayName();
                String finalMessage = Res.formatKey("CANNOT_FIND_ITEM_IN_TARGET_VIEW_FMT",
                                                    new Object[]{displayName, ""});
                throw diff.getSession().nwSDKRE("CANNOT_FIND_ITEM_IN_TARGET_VIEW_FMT",
                                        finalMessage);
            }
            try
            {
                ViewMemberBehavior tgtBehavior = (ViewMemberBehavior)diff.getSession().m_itemBehavior.get(tgtItem);
                // Pin to the source item's modification time
                tgtBehavior.setConfiguration(ViewConfiguration.createFrom(srcItem.getModifiedTime()));
                // Branch-on-change is turned on only for branchable types whose branch state is
                // not ROOT.
                if (tgtItem.getType().isBranchable() && tgtBehavior.getBranchState() != TypedResource.BranchState.ROOT)
                {
                	tgtBehavior.setBranchOnChange(true);
                }
            }
            catch (com.cylavan.exceptions.ServerException e)
            {
                String infoMessage = Res.getString("FAILED_REPIN_ITEM");

                String[] params =
                    new String[]{tgtItem.getDisplayName(), tgtItem.getParentFolderHierarchy(),
                                 Res.getString("VIEW_TARGET"),
                                 infoMessage, e.getMessage()};
                String finalMessage = Res.formatKey("WRAP_SERVER_EXCEPTION_FMT", params);

                throw diff.getSession().nwSDKRE("WRAP_SERVER_EXCEPTION_FMT", finalMessage, e);
            }
            diff.getMergeData().resetAscendants();
        }

    }

    private static final class MAMerge extends MergeAction
    {
        private MAMerge(int id, String resID)
        {
            super(id, resID);
        }

        /**
         * Like OVERWRITE, but property values come from the original merged item, and only the
         * merge data's merge properties are compared, with no mergeable filter.
         */
        void apply(ItemDifference diff)
        {
            Session s = diff.getSession();
            Item mergedItem = diff.getOriginalMergedItem();
            Item tgtItem = diff.getTargetItem();

            // The missing-target message names the merged item, not the source item.
            if (tgtItem == null)
            {
                String displayName = mergedItem.getDisplayName();
                String finalMessage = Res.formatKey("CANNOT_FIND_ITEM_IN_TARGET_VIEW_FMT",
                                                    new Object[] {displayName, ""});
                throw diff.getSession().nwSDKRE("CANNOT_FIND_ITEM_IN_TARGET_VIEW_FMT",
                                        finalMessage);
            }

            Property[] properties = (Property[]) diff.getMergeData().getMergeProperties().toArray(new Property[0]);
            int iPropertiesMerged = 0;
            boolean updateAttachments = false;

            for (int ii = 0; ii < properties.length; ii++)
            {
                Property prop = properties[ii];

                if (!Property.areValuesEqual(s.getDefaultValue(tgtItem, prop), s.getDefaultValue(mergedItem, prop)))
                {
                    // Handle attachments specially.
                    if (Options.isAttachmentProperty(prop))
                    {
                        updateAttachments = true;
                    }
                    else
                    {// The target  item will get updated, which in the case of a file item means a checkin.
                        try
                        {
                            tgtItem.setValue(prop, s.getDefaultValue(mergedItem, prop));
                            iPropertiesMerged++;
                        }
                        catch (PropertyNotWritableException ex)
                        {
                            // ignore properties that are not writable between one view and another
                        }
                    }
                }
            }
            
            if (updateAttachments)
            {
                s.setAttachments(tgtItem, mergedItem);
                iPropertiesMerged++;
            }

            tgtItem.setComment(getComment(diff));

            // A file merge checks in the merged item with its merged content file, whatever the
            // property count. Otherwise an update is made only when at least one property was
            // changed.
            if (tgtItem.getType() instanceof com.cylavan.File.Type)
            {
                if (diff.isFileMerge())
                {
                    MergeAction.checkin(diff.getSession(), diff.getSourceItem(), tgtItem,
                                              diff.getMergedItem(), diff.getMergedFileContent(), getOptions(diff));
                }
                else if (iPropertiesMerged > 0)
                {
                    MergeAction.update(diff.getSession(), diff.getSourceItem(), tgtItem);
                }
            }
            else
            {//Folder or other tree item
                if (iPropertiesMerged > 0)
                {
                    MergeAction.update(diff.getSession(), diff.getSourceItem(), tgtItem);
                }
            }

            // Same follow-up as OVERWRITE: a read-only, branchable target gets the tip
            // configuration, and a folder target is recorded as the source item's match.
            if (tgtItem.isReadOnly() && tgtItem.isBranchable())
            {
            	ViewMemberBehavior tgtBehavior = tgtItem.getBehavior();
            	tgtBehavior.setConfiguration(ViewConfiguration.createTip());
            	s.m_itemBehavior.put(tgtItem, tgtBehavior);
            }
            if (tgtItem instanceof Folder)
            {
                diff.getSession().m_matchedFoldersInTarget.put(diff.getSourceItem(), tgtItem);
            }
            diff.getMergeData().resetAscendants();
        }
    }

    private static final class MAIgnore extends MergeAction
    {
        private MAIgnore(int id, String resID)
        {
            super(id, resID);
        }

        /**
         * A folder is not recorded when either side is missing or the target item is deleted.
         */
        void apply(ItemDifference diff)
        {
            // An ignored folder that exists in both views is still recorded as the matching target folder
            boolean isFolder = diff.getType() instanceof Folder.Type;
            if (isFolder && diff.getSourceItem() != null &&
                diff.getTargetItem() != null && !diff.getTargetItem().isDeleted())
            {
               diff.getSession().m_matchedFoldersInTarget.put(diff.getSourceItem(), diff.getTargetItem());
            }
            diff.getMergeData().resetAscendants();
        }
    }

    /**
     * Constructor
     * @param id the id for this merge action
     * @param resID a Resource id (will be passed to Res.getString())
     */
    private MergeAction(int id, String resID)
    {
        // Primitive constructor: the action becomes its own single step.
        this.m_mergeAction = id;
        this.m_resID = resID;

        // A primitive holds itself as its only step, so includes, equals, hashCode, getName and
        // the serialization methods treat primitives and compounds the same way.
        this.m_primitives = new MergeAction[1];
          this.m_primitives[0] = this;
    }

    /**
     * Constructor
     * @param primary MergeAction
     * @param secondary MergeAction
     */
    private MergeAction(MergeAction primary, MergeAction secondary)
    {
        // Compound constructor, used only by CompoundMergeAction. A null part raises an internal
        // error.
        if (primary == null || secondary == null)
            Assert.internalError("MergeAction()");

        int id1 = primary.getID();
        int id2 = secondary.getID();
        // Parts that share an ID bit are rejected; MOVE followed by MOVE gives 2&2 = 2, for
        // example. IGNORE's ID is 0, so this check never rejects it.
        if ((id1 & id2) != 0)
        {
            Assert.internalError("MergeAction.CompoundMergeAction(), id1=" + id1 + "; id2=" + id2);
        }

        this.m_mergeAction = id1 | id2;
        this.m_resID = null;

        int len1 = primary.m_primitives.length;
        int len2 = secondary.m_primitives.length;
        this.m_primitives = new MergeAction[len1 + len2];
        // The first part's steps come before the second part's. Both are already flat, so the
        // result holds only primitives, in order.
        System.arraycopy(primary.m_primitives, 0, this.m_primitives, 0, len1);
        System.arraycopy(secondary.m_primitives, 0, this.m_primitives, len1, len2);
    }
}
