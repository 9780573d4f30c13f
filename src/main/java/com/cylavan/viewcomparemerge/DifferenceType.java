package com.cylavan.viewcomparemerge;

import com.cylavan.Folder;
import com.cylavan.util.Assert;
import com.cylavan.util.QuickSort;
import com.cylavan.util.SortCompare;
import com.cylavan.xml.XMLElement;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Each DifferenceType is associated with one or more MatchState(s).
 * The DifferenceType describes the differences between two items.
 * The DifferenceType also lists the actions which should be performed
 * on the items and the actions which are valid for the items.
 */
public class DifferenceType
{
    // Each DifferenceType represents a distinct set of item MatchStates.
    // Each MatchState should exist in one and only one difference type.
    // All possible combinations of MatchStates should be associated with
    // a DifferenceType.

      /*
      Definitions
      MODIFIED = A change in the item's user modifiable fields; such as name,
          description, properties, and content.
      MOVED    = A change in the item's containment property (i.e. parent folder).
      BRANCHED = The items are in different branch views.
    */

    // DifferenceType id offset of the DifferenceType when item contents have modifications
    // that are the same in the source and target items.
    private static final int ID_SAME_CONTENT_DELTA = 10;

    // DifferenceType id offset when some changed properties are excluded from merge.
    private static final int ID_CHANGES_EXCLUDED_DELTA = 8;

    // DifferenceType id offset of the DifferenceType when the target item is read-only.
    private static final  int ID_TARGET_ITEM_READ_ONLY = 12;

    private final int m_id;
    /**
     * Null for the workspace entries.
     */
    private final MatchState m_state;
    private final String m_description;
    private final MergeAction m_action;
    private final MergeAction[] m_legalActions;
    private final boolean m_isDifference;
    /**
     * Not final because the static block sets it after construction for entries that are never
     * shown to users.
     */
    private boolean m_isAlwaysIgnored;

    // Used to sort MergeActions
    private static final class SCByMergeAction
                              implements SortCompare
    {
        /**
        * Compares two objects.
        * @return An integer less than zero, zero, or greater than zero
        * if o1 is less than, equal to, or greater than o2 respectively.
        */
        public int compare( Object o1, Object o2 )
        {
            MergeAction mtA = (MergeAction)o1;
            MergeAction mtB = (MergeAction)o2;
            // Orders MergeActions by ascending id.
            return (mtA.getID() - mtB.getID());
        }
    }

    /**
    * Returns the DifferenceType that matches the specified state.
    * If no DifferenceType matches, an internal error is reported.
    *
    * @param state MatchState for which to find the DifferenceType
    */
    public static DifferenceType lookup( MatchState state )
    {
        // A null state is reported through Assert.nullArgument before the scan.
        if ( state == null )
            Assert.nullArgument( "MatchState" );

        Object[] objs = m_table.toArray();
        DifferenceType dt;

        // The first entry whose state matches wins. So the static block adds each narrower state
        // (a copy with extra fields set) before the broader one it refines, and addDifferenceType
        // adds derived variants before their base.
        for ( int j = 0; j < objs.length; j++ )
        {
            dt = (DifferenceType)objs[j];
            if ( state.matches( dt.m_state ) )
                return dt;
        }

        //If this point is reached, then an unknown state was specified!!
        Assert.internalError( "DifferenceType.lookup()" );
        // Reached only if Assert.internalError returns; the caller then gets null.
        return null;
    }

    /**
    * Returns an array containing all DifferenceType objects,
    * except those which are "Always Ignored".
    */
    public static DifferenceType[] getAll()
    {
        // Keeps table order and drops always-ignored entries (610, 1010 and 1020 are flagged in
        // the static block).
        Vector dts = new Vector();
        Object[] objs = m_table.toArray();
        DifferenceType dt;
        for ( int j = 0; j < objs.length; j++ )
        {
            dt = (DifferenceType)objs[j];
            if ( !dt.isAlwaysIgnored() )
                dts.addElement( dt );
        }
        return (DifferenceType[])dts.toArray( new DifferenceType[dts.size()] );
    }

    /**
     * Get an identifier for the difference type.
     * WARNING: The value returned by getID() may change between releases.
     * It should only be used in the current instance of the application.
     * @return Identifier for use within the current instance of the application.
     */
    public int getID()
    {
        return m_id;
    }

    /**
     * Get a DifferenceType for a given DifferenceType ID.
     * WARNING: The value returned by getID() may change between releases.
     * It should only be used in the current instance of the application.
     * @param id ID of DifferenceType to be returned.
     * @return DifferenceType with the requested ID.
     * @exception IllegalArgumentException If a matching DifferenceType is not found.
     */
    public static DifferenceType fromID( int id )
    {
        // Linear scan, first match wins. Ids must therefore be unique across the table, including
        // derived variant ids (base plus 8, 10 or 12). An unknown id throws
        // IllegalArgumentException.
        Object[] objs = m_table.toArray();
        DifferenceType dt;
        for ( int j = 0; j < objs.length; j++ )
        {
            dt = (DifferenceType)objs[j];
            if ( dt.getID() == id )
                return dt;
        }
        throw new IllegalArgumentException();
    }

    /**
    * Describes the reason for the difference.
    * A string description describing the types of changes which
    * could exist between an item in the source component and
    * an item with the same item identifier in the target component.
    * @return A String describing the DifferenceType.
    */
    public String getDescription()
    {
        return m_description;
    }

    /**
    * Returns a MatchState which matches this DifferenceType.
    */
    public MatchState getMatchState()
    {
        // Returns a new MatchState built from the stored one, or null for the workspace entries,
        // which are created without a state.
        return ( m_state == null ) ? null : new MatchState(m_state);
    }

    /**
    * Returns the default MergeAction for this DifferenceType.
    * When the DifferenceType is known the default action
    * can be used to automatically select the proper MergeAction
    * to resolve the difference.
    * @return A MergeAction object.
    */
    public MergeAction getDefaultAction()
    {
        return m_action;
    }

    /**
    * Returns the merge actions which are valid for this DifferenceType.
    * A DifferenceType describes the current differences between two
    * items, and the legal actions provide the different MergeAction
    * objects which are appropriate for the current DifferenceType.
    * The default Merge action (as returned by the <code>getDefaultAction</code>
    * method) is part of the legal MergeAction list.
    * @return An array of MergeAction objects.
    * @see #getDefaultAction
    */
    public MergeAction[] getLegalActions()
    {
        // Returns the internal array itself, sorted by MergeAction id. It always holds the default
        // action, IGNORE and NEEDS_REVIEW.
        return m_legalActions;
    }

    /**
    * Returns <code>true</code> if the specified MergeAction is legal for this DifferenceType.
    * A DifferenceType describes the current differences between two
    * items, and the legal actions provide the different MergeAction
    * objects which are appropriate for the current DifferenceType.
    * The default Merge action (as returned by the <code>getDefaultAction</code>
    * method) is part of the legal MergeAction list.
    * @param action MergeAction object to test for legality.
    * @return <code>true</code> when the specified MergeAction is legal for this DifferenceType.
    * @see #getLegalActions
    * @see #getDefaultAction
    */
    public boolean isLegalAction( MergeAction action )
    {
        if ( action == null )
            Assert.nullArgument( "MergeAction" );

        MergeAction[] actions = getLegalActions();
        for ( int j = 0; j < actions.length; j++ )
            if ( action.equals( actions[j] ) )
                return true;
        return false;
    }

    /**
    * Returns <code>true</code> if the DifferenceType represents a real difference.
    * Some "states" can exist between two items, but are not reported as
    * a difference.
    */
    public boolean isDifference()
    {
        return m_isDifference;
    }

    // Difference Types that are "Always Ignored" are not presented to the user.
    boolean isAlwaysIgnored()
    {
        return m_isAlwaysIgnored;
    }

    private static DifferenceType addDifferenceType( int id,
                                      MatchState state,
                                      String bundleKey )
    {
        // Defaults: counts as a difference, with IGNORE as the default action.
        return addDifferenceType( id, state, bundleKey,
                                  true,
                                  MergeAction.IGNORE );
    }

    private static DifferenceType addDifferenceType( int id,
                                      MatchState state,
                                      String bundleKey,
                                      MergeAction mergeAction )
    {
        // Counts as a difference.
        return addDifferenceType( id, state, bundleKey,
                                  true,
                                  mergeAction );
    }

    private static DifferenceType addDifferenceType( int id,
                                      MatchState state,
                                      String bundleKey,
                                      boolean isDifference,
                                      MergeAction mergeAction )
    {
        // No extra legal actions beyond those initLegalActions derives.
        return addDifferenceType( id, state, bundleKey,
                                  isDifference,
                                  mergeAction,
                                  null );
    }

    private static DifferenceType addDifferenceType( int id,
                                      MatchState state,
                                      String bundleKey,
                                      boolean isDifference,
                                      MergeAction mergeAction,
                                      MergeAction[] legalMergeActions )
    {
        // When the state names a merge type, the description is reformatted to include that type's
        // name, as for 620 with PROMOTE.
        String desc = Res.getString( bundleKey );
        if ( ( state != null ) && ( state.getMergeType() != null ) )
            desc = Res.formatKey( "DIFFTYPE_FOR_MERGETYPE_FMT",
                                  new Object[]{ desc,
                                                state.getMergeType().getName() });

        // Goes through the variant-generating overload, so any entry the static block adds may
        // bring derived entries with it.
        return addDifferenceType( new DifferenceType( id,
                                                      state,
                                                      desc,
                                                      isDifference,
                                                      mergeAction,
                                                      legalMergeActions ) );
    }

    private static DifferenceType addDifferenceType( DifferenceType dt2 )
    {
        // Derived variants are added to the table ahead of dt2, so lookup meets the narrower
        // variant state first. Both branches read dt2.m_state, so a type with a null state must
        // not default to an action that includes MERGE or RE_PIN; the workspace entries keep to
        // this.
        if ( dt2.getDefaultAction().includes( MergeAction.MERGE ) )
        {
            // Add a second DT for when merge NOP:  items have same content
            // but different property or metadata values
            if ( dt2.m_state.getItemsHaveSameContent() == null )
            {
                // Same-content variant. Example: 1500 defaults to MERGE, so 1510 is added with a
                // state requiring the same content and MARK_RESOLVED as default. A MOVE_AND_MERGE
                // base such as 2500 gets MOVE as default instead.
                int id = dt2.getID() + ID_SAME_CONTENT_DELTA;
                MatchState state = new MatchState( dt2.m_state );
                state.setItemsHaveSameContent( true );

                MergeAction ma2 = dt2.getDefaultAction();
                MergeAction[] ma2s = dt2.getLegalActions();
                // remove returns the array unchanged when the action is absent. The constructor
                // still runs the result through initLegalActions, which adds the default, IGNORE,
                // NEEDS_REVIEW and the state-derived actions.
                ma2s = remove( MergeAction.MERGE,           ma2s );
                ma2s = remove( MergeAction.MOVE_AND_MERGE,  ma2s );
                ma2s = remove( MergeAction.OVERWRITE,       ma2s );
                ma2s = remove( MergeAction.MOVE_AND_OVERWRITE, ma2s );

                if ( ma2.equals( MergeAction.MERGE ) )
                    ma2 = MergeAction.MARK_RESOLVED;
                else if ( ma2.equals( MergeAction.MOVE_AND_MERGE ) )
                    ma2 = MergeAction.MOVE;
                else
                    Assert.internalError( "DifferenceType.addDifferenceType(), action=" + ma2.getName() );

                String description = Res.formatKey( "DIFFTYPE_VARIATION_SAME_CONTENT_FMT",
                                                    new Object[]{ dt2.getDescription() } );
                DifferenceType dt3 = new DifferenceType( id,
                                                         state,
                                                         description,
                                                         true, // same boolean value as for base difference type.
                                                         ma2,
                                                         ma2s );
                m_table.addElement( dt3 );
            }
        }

        else if ( dt2.getDefaultAction().includes( MergeAction.RE_PIN ) &&
                  !Boolean.TRUE.equals( dt2.getMatchState().getTargetIsFloating() ) )
        {
            // Add a second DT for when target item is marked ReadOnly
            if ( dt2.m_state.getItemReadOnlyInTarget() == null )
            {
                // Reached only when the default includes RE_PIN but not MERGE and the state does
                // not require a floating target, so 1210 gets no variants. Example: 1400 yields
                // 1412, defaulting to NEEDS_REVIEW with DELETE_AND_SHARE as its extra legal
                // action.
                int id = dt2.getID() + ID_TARGET_ITEM_READ_ONLY;
                MergeAction ma2 = dt2.getDefaultAction();
                if ( ma2.equals( MergeAction.RE_PIN ) || ma2.equals( MergeAction.MOVE_AND_RE_PIN ) )
                    ma2 = MergeAction.NEEDS_REVIEW;
                else
                    Assert.internalError( "DifferenceType.addDifferenceType(), defaultAction=" + ma2.getName() );

                String description = Res.formatKey( "DIFFTYPE_TARGET_ALREADY_BRANCHED_AND_READ_ONLY",
                                            new Object[]{ dt2.getDescription() } );

                MatchState state = new MatchState( dt2.m_state );
                state.setItemReadOnlyInTarget( true );

                DifferenceType dt3 = new DifferenceType( id,
                                                         state, description,
                                                         true,  // true for both, even if DT(id) is false.
                                                         ma2,
                                                         new MergeAction[]{ MergeAction.DELETE_AND_SHARE } );
                m_table.addElement( dt3 );
            }

            // Add a second DT for when some changed properties are excluded from merge.
            if ( ( dt2.m_state.getSomeChangedPropertiesExcludedFromMerge() == null ) &&
                 ( dt2.m_state.getItemsHaveSameContent() == null ) )
            {
                // Skipped when the base already constrains same content. Example: 1400 (RE_PIN)
                // yields 1408 defaulting to MERGE, and 2400 (MOVE_AND_RE_PIN) yields 2408
                // defaulting to MOVE_AND_MERGE. The base's legal actions are kept, and the MERGE
                // default makes initLegalActions add OVERWRITE as well.
                int id = dt2.getID() + ID_CHANGES_EXCLUDED_DELTA;
                MatchState state = new MatchState( dt2.m_state );
                state.setSomeChangedPropertiesExcludedFromMerge( true );

                MergeAction ma2 = dt2.getDefaultAction();
                if ( ma2.equals( MergeAction.RE_PIN ) )
                    ma2 = MergeAction.MERGE;
                else if ( ma2.equals( MergeAction.MOVE_AND_RE_PIN) )
                    ma2 = MergeAction.MOVE_AND_MERGE;
                else
                    Assert.internalError( "DifferenceType.addDifferenceType(), action=" + ma2.getName() );

                String description = Res.formatKey( "DIFFTYPE_VARIATION_CHANGES_EXCLUDED_FMT",
                                                    new Object[]{ dt2.getDescription() } );

                DifferenceType dt3 = new DifferenceType( id,
                                                         state,
                                                         description,
                                                         true, // same boolean value as for base difference type.
                                                         ma2,
                                                         dt2.getLegalActions() );
                m_table.addElement( dt3 );
            }
        }

        m_table.addElement( dt2 );
        return dt2;
    }

    /**
     * Static initializers run in textual order, so this table must be declared before the static
     * block that fills it through addDifferenceType. Declared after it, the block would see null.
     * Entries keep insertion order, and lookup depends on that order.
     */
    private static final Vector m_table = new Vector();

    static
    {
        //
        // Difference conditions which exist at views root level.
        //

        // Error found creating the root folders for a view.
        MatchState ms = new MatchState();
        // Each entry uses a fresh MatchState because the table keeps a reference to it.
        ms.setParentFolderFailed( true );
        addDifferenceType( 100, ms, "DIFFTYPE_PARENT_FAILED", MergeAction.NEEDS_REVIEW );

        // Parent folder is ignored.
        ms = new MatchState();
        ms.setParentFolderIgnored( true );
        addDifferenceType( 110, ms, "DIFFTYPE_PARENT_IGNORED", MergeAction.IGNORE );

        // Target folder has floating shares.
        ms = new MatchState();
        ms.setTargetFolderHasFloatingShares( true );
        addDifferenceType( 200, ms, "DIFFTYPE_TARGET_FOLDER_HAS_FLOATING_SHARES", MergeAction.NEEDS_REVIEW );

        // Target View has multiple Floating Shares with the same OID.
        ms = new MatchState();
        ms.setTargetViewHasMultipleFloatingSharesWithSameOID( true );
        addDifferenceType( 3000, ms, "DIFFTYPE_TARGET_VIEW_HAS_ITEM_DIFFERENCES_WITH_SIMILAR_OBJECT_ID", MergeAction.NEEDS_REVIEW );

        //
        // View Differences
        //
        ms = new MatchState();
        ms.setItemPresentInSource( true );
        ms.setItemDeletedInTarget( true );

        // Deleted in Target, promote merge.
        MatchState ms2 = new MatchState( ms );
        // 620 is a copy of ms with the PROMOTE merge type and is added before 600, which uses ms
        // with no merge type.
        ms2.setMergeType( MergeType.PROMOTE );
        addDifferenceType( 620, ms2,
                           "DIFFTYPE_DELETED_IN_TARGET", true,
                           MergeAction.IGNORE,
                           new MergeAction[]{ MergeAction.REVERSE_SHARE } );

        // Item is Deleted in Target
        addDifferenceType( 600, ms, "DIFFTYPE_DELETED_IN_TARGET" );

        ms = new MatchState();
        ms.setItemPresentInSource( false );
        ms.setItemDeletedInTarget( true );

        // Missing in Source and deleted in the target view,
        // therefore the item should NEVER be displayed in a merge
        // difference report.
        DifferenceType dt2 = addDifferenceType( 610, ms,
                           "DIFFTYPE_MISSING_IN_SOURCE_DELETED_IN_TARGET" );
        // Flags only the base entry returned; a default of IGNORE derives no variants.
        dt2.m_isAlwaysIgnored = true;

        // New in Source
        ms = new MatchState();
        ms.setItemPresentInSource( true );
        ms.setItemPresentInTarget( false );
        ms2 = new MatchState( ms );
        ms2.setMergeType( MergeType.PROMOTE );

        // New in source, promote merge, and the source is
        // NOT located on the root branch.
        MatchState ms3 = new MatchState( ms2 );
        // Order among these three: 520 (not on the root branch) before 510 (any promote) before
        // 500 (any merge type).
        ms3.setSourceItemOnRootBranch( false );
        addDifferenceType( 520, ms3,
                           "DIFFTYPE_NEW_IN_SOURCE_NOT_ROOT", MergeAction.NEEDS_REVIEW );

        // New in Source, promote merge.
        addDifferenceType( 510, ms2,
                           "DIFFTYPE_NEW_IN_SOURCE", MergeAction.REVERSE_SHARE );

        // New in Source.
        addDifferenceType( 500, ms, "DIFFTYPE_NEW_IN_SOURCE", MergeAction.SHARE );

        // Deleted in Source -and- the item exists in Target -and-
        // the item is on the same branch -and- the Target item has NOT
        // been changed since the Source view viewpoint.
        ms = new MatchState();
        ms.setItemDeletedInSource( true );
        ms.setItemPresentInTarget( true );
        ms.setItemModifiedInTarget( false );
        ms.setItemsInDifferentBranches( false );
        addDifferenceType( 800, ms,
                           "DIFFTYPE_DELETED_IN_SOURCE",
                           MergeAction.DELETE );

        // Deleted in source, exists unmodified in Target on a different branch.
        ms = new MatchState();
        ms.setItemDeletedInSource( true );
        ms.setItemPresentInTarget( true );
        ms.setItemModifiedInTarget( false );
        ms.setItemsInDifferentBranches( true );
        addDifferenceType( 900, ms,
                           "DIFFTYPE_DELETED_IN_SOURCE_BRANCHED_IN_TARGET",
                           MergeAction.DELETE );

        // Deleted in Source -and- the item is modified in the target view.
        // The MatchState does not specify the branch relationship.
        ms = new MatchState();
        ms.setItemDeletedInSource( true );
        ms.setItemPresentInTarget( true );
        ms.setItemModifiedInTarget( true );
        addDifferenceType( 1000, ms,
                           "DIFFTYPE_DELETED_IN_SOURCE_MODIFIED_IN_TARGET",
                           MergeAction.DELETE );

        ms = new MatchState();
        ms.setItemDeletedInSource( true );
        ms.setItemDeletedInTarget( true );
        DifferenceType dt = addDifferenceType( 1010, ms,
                                               "DIFFTYPE_DELETED_IN_SOURCE_DELETED_IN_TARGET" );
        // Not needed in any display -- only need it in the table.
        dt.m_isAlwaysIgnored = true;

        ms = new MatchState();
        ms.setItemDeletedInSource( true );
        ms.setItemPresentInTarget( false );
        ms.setItemDeletedInTarget( false );
        dt = addDifferenceType( 1020, ms,
                                "DIFFTYPE_DELETED_IN_SOURCE_MISSING_IN_TARGET" );
        // Not needed in any display -- only need it in the table.
        dt.m_isAlwaysIgnored = true;

        // New in Target (missing in source).
        ms = new MatchState();
        ms.setItemPresentInSource( false );
        ms.setItemPresentInTarget( true  );
        addDifferenceType( 700, ms, "DIFFTYPE_NEW_IN_TARGET" );

        //
        // Floating shares
        //

        // Target item is a floating child share of the source item.
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( false );
        ms.setItemModifiedInTarget( false );
        ms.setItemMovedInSource( false );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( false );
        MatchState ms4 = new MatchState( ms );
        ms4.setTargetChildShareOfSource( true );
        ms4.setTargetIsFloating( true );
        ms2 = new MatchState(ms4);
        ms2.setSourceItemOnRootBranch( false );
        ms2.setMergeType( MergeType.PROMOTE );

        // 1230 and 1220 differ only in the root-branch flag. Both come before 1210, which sets no
        // merge type, and before 1200, which sets neither share flag.
        ms3 = new MatchState( ms2 );
        ms3.setSourceItemOnRootBranch( true );
        addDifferenceType( 1230, ms3,
                           "DIFFTYPE_FLOATING_CHILD_SHARE_SOURCE_IS_ROOT_SHARE",
                           true, MergeAction.DELETE_AND_REVERSE_SHARE,
                           new MergeAction[]{ MergeAction.RE_PIN } );

        addDifferenceType( 1220, ms2,
                           "DIFFTYPE_FLOATING_CHILD_SHARE",
                           true, MergeAction.NEEDS_REVIEW,
                           new MergeAction[]{ MergeAction.RE_PIN } );

        // RE_PIN default, but the state requires a floating target, so no read-only or
        // changes-excluded variant is derived.
        addDifferenceType( 1210, ms4,
                           "DIFFTYPE_FLOATING_CHILD_SHARE",
                           MergeAction.RE_PIN );

        // Not a difference, so it gets no MARK_RESOLVED.
        addDifferenceType( 1200, ms, "DIFFTYPE_IDENTICAL", false, MergeAction.IGNORE );

        //
        // Modified in Source
        //

        // Item is modified in the source view
        // -and- is not moved
        // -and- the items are on the same branch.
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( true  );
        ms.setItemModifiedInTarget( null  );
        ms.setItemMovedInSource( false  );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( false );

        // 1410 and 1405 refine ms and must be added before 1400. 1400 defaults to RE_PIN and so
        // also derives 1412 and 1408.
        ms2 = new MatchState( ms );
        ms2.setMergeType( MergeType.PROMOTE );
        ms2.setTargetChildShareOfSource( true );

        ms3 = new MatchState( ms );
        ms3.setItemsHaveSameContent( true );

        // Backwards promotion
        addDifferenceType( 1410,
                           ms2,
                           "DIFFTYPE_MODIFIED_IN_SOURCE_BACKWARDS_PROMOTE",
                           MergeAction.DELETE_AND_REVERSE_SHARE );
        // Item content was the same, but other properties were different
        addDifferenceType( 1405,
                           ms3,
                           "DIFFTYPE_MODIFIED_IN_SOURCE_SAME_CONTENT",
                           MergeAction.MARK_RESOLVED );

        addDifferenceType( 1400,
                           ms,
                           "DIFFTYPE_MODIFIED_IN_SOURCE",
                           MergeAction.RE_PIN );

        // Item is modified in source view -and- they are on different branches.
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( true  );
        ms.setItemModifiedInTarget( false );
        ms.setItemMovedInSource( false  );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( true  );
        // The MERGE default derives 1510.
        addDifferenceType( 1500, ms,
                           "DIFFTYPE_MODIFIED_IN_SOURCE_BRANCHED_IN_TARGET",
                           MergeAction.MERGE );

        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( true  );
        ms.setItemModifiedInTarget( true  );
        ms.setItemMovedInSource( false  );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( true  );
        // The MERGE default derives 1610.
        addDifferenceType( 1600, ms,
                           "DIFFTYPE_MODIFIED_IN_SOURCE_MODIFIED_IN_TARGET",
                           MergeAction.MERGE );

        //
        // Modified in Target
        //
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( false  );
        ms.setItemModifiedInTarget( true  );
        ms.setItemMovedInSource( false  );
        ms.setItemMovedInTarget( false );

        ms2 = new MatchState( ms );
        ms2.setItemsHaveSameContent( true );

        // 1720 refines ms and must be added before 1700.
        addDifferenceType( 1720, ms2,
                           "DIFFTYPE_MODIFIED_IN_TARGET_SAME_CONTENT",
                           true, MergeAction.IGNORE,
                           new MergeAction[]{ MergeAction.MARK_RESOLVED } );

        addDifferenceType( 1700, ms,
                           "DIFFTYPE_MODIFIED_IN_TARGET",
                           true, MergeAction.IGNORE,
                           new MergeAction[]{ MergeAction.OVERWRITE } );

        //
        // Moved in Source
        //
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( false  );
        ms.setItemModifiedInTarget( false );
        ms.setItemMovedInSource( true  );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( false );
        addDifferenceType( 1900, ms,
                           "DIFFTYPE_MOVED_IN_SOURCE",
                           MergeAction.MOVE );

        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( false  );
        ms.setItemModifiedInTarget( false );
        ms.setItemMovedInSource( true  );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( true );
        addDifferenceType( 2000, ms,
                           "DIFFTYPE_MOVED_IN_SOURCE_BRANCHED_IN_TARGET",
                           true, MergeAction.MOVE,
                           new MergeAction[]{ MergeAction.OVERWRITE } );

        //
        // Moved in Source -and- Modified in Target
        //
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( false  );
        ms.setItemModifiedInTarget( true  );
        ms.setItemMovedInSource( true  );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( false  );
        addDifferenceType( 2050, ms,
                      "DIFFTYPE_MOVED_IN_SOURCE_MODIFIED_IN_TARGET",
                      true, MergeAction.MOVE );

        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( false  );
        ms.setItemModifiedInTarget( true  );
        ms.setItemMovedInSource( true  );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( true  );
        addDifferenceType( 2060, ms,
                           "DIFFTYPE_MOVED_IN_SOURCE_BRANCHED_AND_MODIFIED_IN_TARGET",
                           true, MergeAction.MOVE,
                           new MergeAction[]{ MergeAction.MOVE_AND_OVERWRITE } );


        // Also moved in target view
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( false  );
        ms.setItemModifiedInTarget( false  );
        ms.setItemMovedInSource( true  );
        ms.setItemMovedInTarget( true );
        addDifferenceType( 2100, ms,
                           "DIFFTYPE_MOVED_IN_SOURCE_MOVED_IN_TARGET",
                           true, MergeAction.MOVE );

        // Moved in target view -and- item is modified in target.
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( false  );
        ms.setItemModifiedInTarget( true  );
        ms.setItemMovedInSource( true  );
        ms.setItemMovedInTarget( true );
        addDifferenceType( 2150, ms,
                           "DIFFTYPE_MOVED_IN_SOURCE_MOVED_AND_MODIFIED_IN_TARGET",
                           true, MergeAction.MOVE );

        //
        // Moved in Target
        //
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( false  );
        ms.setItemMovedInSource( false );
        ms.setItemModifiedInTarget( false  );
        ms.setItemMovedInTarget( true );
        addDifferenceType( 2200, ms, "DIFFTYPE_MOVED_IN_TARGET" );

        ms2 = new MatchState( ms );
        ms2.setItemModifiedInTarget( true );
        // 2205 copies 2200's state and adds target modification.
        addDifferenceType( 2205, ms2, "DIFFTYPE_MOVED_AND_MODIFIED_IN_TARGET" );

        //
        // Moved and Modified in Source
        //
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( true  );
        ms.setItemMovedInSource( true );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( false );

        ms2 = new MatchState( ms );
        ms2.setMergeType( MergeType.PROMOTE );

        ms3 = new MatchState( ms );
        ms3.setItemsHaveSameContent( true );

        // Promote merge
        addDifferenceType( 2410, ms2,
                           "DIFFTYPE_MOVED_AND_MODIFIED_IN_SOURCE",
                           MergeAction.DELETE_AND_REVERSE_SHARE );

        // Item content is the same
        addDifferenceType( 2420, ms3,
                           "DIFFTYPE_MOVED_AND_MODIFIED_IN_SOURCE_SAME_CONTENT",
                           MergeAction.MOVE );

        addDifferenceType( 2400, ms,
                           "DIFFTYPE_MOVED_AND_MODIFIED_IN_SOURCE",
                           MergeAction.MOVE_AND_RE_PIN );

        // Moved and Modified in Source -and- Branched and Modified in Target view
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( true  );
        ms.setItemModifiedInTarget( true  );
        ms.setItemMovedInSource( true  );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( true  );
        // The MOVE_AND_MERGE default derives 2530; 2500 below derives 2510.
        addDifferenceType( 2520, ms,
                           "DIFFTYPE_MOVED_AND_MODIFIED_IN_SOURCE_BRANCHED_AND_MODIFIED_IN_TARGET",
                           true, MergeAction.MOVE_AND_MERGE,
                           new MergeAction[]{ MergeAction.MOVE_AND_OVERWRITE } );

        // Moved and Modified in Source -and- Branched in Target view
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( true  );
        ms.setItemModifiedInTarget( false  );
        ms.setItemMovedInSource( true  );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( true  );
        addDifferenceType( 2500, ms,
                           "DIFFTYPE_MOVED_AND_MODIFIED_IN_SOURCE_BRANCHED_IN_TARGET",
                           MergeAction.MOVE_AND_MERGE );

        // Moved and Modified in Source -and- Moved in Target view
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( true  );
        ms.setItemMovedInSource( true  );
        ms.setItemMovedInTarget( true  );
        ms.setItemsInDifferentBranches( true  );

        ms2 = new MatchState( ms );
        ms2.setItemsHaveSameContent( true );
        ms2.setItemsInDifferentBranches( false );
        // ms2 is copied before ms changes in the next step, and it requires the same branch where
        // ms requires different branches.
        addDifferenceType( 2630, ms2,
                      "DIFFTYPE_MOVED_AND_MODIFIED_IN_SOURCE_MOVED_IN_TARGET_SAME_CONTENT",
                      MergeAction.MOVE );

        // ms is changed only after its copy was taken, and it has not been added yet, so no stored
        // entry is affected. 2600 derives 2610 and 2605 derives 2615.
        ms.setItemModifiedInTarget( false  );
        addDifferenceType( 2600, ms,
                      "DIFFTYPE_MOVED_AND_MODIFIED_IN_SOURCE_MOVED_AND_BRANCHED_IN_TARGET",
                      MergeAction.MOVE_AND_MERGE );

        ms2 = new MatchState( ms );
        ms2.setItemModifiedInTarget( true  );
        addDifferenceType(2605, ms2,
                  "DIFFTYPE_MOVED_AND_MODIFIED_IN_SOURCE_MOVED_MODIFIED_AND_BRANCHED_IN_TARGET",
                  MergeAction.MOVE_AND_MERGE);


        // Moved and Modified in Source -and- Moved in Target view -with-
        // Backwards Promotion in Source

        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( true  );
        ms.setItemMovedInSource( true  );
        ms.setItemMovedInTarget( true  );
        ms.setItemsInDifferentBranches( false );

        ms2 = new MatchState( ms );
        ms2.setMergeType( MergeType.PROMOTE );
        ms2.setTargetChildShareOfSource( true );

        // 2910 must be added before 2900. 2900 defaults to MOVE_AND_RE_PIN and derives 2912 and
        // 2908.
        addDifferenceType( 2910, ms2,
                           "DIFFTYPE_MOVED_AND_MODIFIED_IN_SOURCE_MOVED_IN_TARGET_BACKWARDS_PROMOTE",
                           MergeAction.DELETE_AND_REVERSE_SHARE );

        addDifferenceType( 2900, ms,
                           "DIFFTYPE_MOVED_AND_MODIFIED_IN_SOURCE_MOVED_IN_TARGET",
                           MergeAction.MOVE_AND_RE_PIN );

        // Modified in Source -and- Moved in Target (to different branch)
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( true  );
        ms.setItemMovedInSource( false  );
        ms.setItemMovedInTarget( true  );
        ms.setItemsInDifferentBranches( true  );

        ms2 = new MatchState( ms );
        ms2.setItemsHaveSameContent( true );
        ms2.setItemsInDifferentBranches( false );
        // 2730 must be added before 2700 and 2705, which derive 2710 and 2715.
        addDifferenceType( 2730, ms2,
                           "DIFFTYPE_MODIFIED_IN_SOURCE_MOVED_IN_TARGET_SAME_CONTENT",
                           true, MergeAction.MARK_RESOLVED,
                           new MergeAction[]{ MergeAction.MOVE, MergeAction.IGNORE } );

        ms.setItemModifiedInTarget( false  );
        addDifferenceType( 2700, ms,
                           "DIFFTYPE_MODIFIED_IN_SOURCE_MOVED_AND_BRANCHED_IN_TARGET",
                           MergeAction.MERGE );

        ms2 = new MatchState( ms );
        ms2.setItemModifiedInTarget( true  );
        addDifferenceType( 2705, ms2,
                           "DIFFTYPE_MODIFIED_IN_SOURCE_MOVED_MODIFIED_AND_BRANCHED_IN_TARGET",
                           MergeAction.MERGE );

        // Modified in Source -and- Moved in Target view -with-
        // Backwards Promotion in Source
        ms = new MatchState();
        ms.setItemPresentInSource( true  );
        ms.setItemPresentInTarget( true  );
        ms.setItemModifiedInSource( true  );
        ms.setItemModifiedInTarget( null  );
        ms.setItemMovedInSource( false  );
        ms.setItemMovedInTarget( true  );
        ms.setItemsInDifferentBranches( false );

        ms2 = new MatchState( ms );
        ms2.setMergeType( MergeType.PROMOTE );
        ms2.setTargetChildShareOfSource( true );
        // 2810 must be added before 2800, which derives 2812 and 2808.
        addDifferenceType( 2810, ms2,
                           "DIFFTYPE_MODIFIED_IN_SOURCE_MOVED_IN_TARGET_BACKWARDS_PROMOTE",
                           true, MergeAction.DELETE_AND_REVERSE_SHARE,
                           new MergeAction[]{ MergeAction.RE_PIN, MergeAction.MOVE } );

        addDifferenceType( 2800, ms,
                           "DIFFTYPE_MODIFIED_IN_SOURCE_MOVED_IN_TARGET",
                           true, MergeAction.RE_PIN,
                           new MergeAction[]{ MergeAction.MOVE } );

        // Items exists in both the source and target view -and- on
        // different branches -and- have content which is different.  mergeType=COMPARE
        ms = new MatchState();
        ms.setMergeType( MergeType.COMPARE );
        ms.setItemPresentInSource( true );
        ms.setItemPresentInTarget( true );
        ms.setItemModifiedInSource( null );
        ms.setItemModifiedInTarget( null );
        ms.setItemsHaveSameContent( false );
        ms.setItemsInDifferentBranches( true );
        // The COMPARE merge type's name goes into the description.
        addDifferenceType( 1310,
                           ms,
                           "DIFFTYPE_CHANGED",
                           true, MergeAction.IGNORE,
                           new MergeAction[]{ MergeAction.OVERWRITE } );

        // Items exists in both the source and target view -and- on
        // different branches -and- are unchanged in both views.
        ms = new MatchState();
        ms.setItemPresentInSource( true );
        ms.setItemPresentInTarget( true );
        ms.setItemModifiedInSource( false );
        ms.setItemModifiedInTarget( false );
        ms.setItemMovedInSource( false );
        ms.setItemMovedInTarget( false );
        ms.setItemsInDifferentBranches( true );
        // Not a difference. OVERWRITE is listed explicitly because the state rule for OVERWRITE
        // needs target modification.
        addDifferenceType( 1300,
                           ms,
                           "DIFFTYPE_UNCHANGED_SINCE_MERGE",
                           false, MergeAction.IGNORE,
                           new MergeAction[]{ MergeAction.OVERWRITE } );

        // An undefined state may exist.
        // This should be investigated.
        ms = new MatchState();
        // Added after every other view entry so lookup tries them all first; this state sets no
        // fields.
        addDifferenceType( 9900, ms, "DIFFTYPE_UNRECOGNIZED", MergeAction.NEEDS_REVIEW );

        //
        // Workspace Differences
        //

        addDifferenceType( 9905, null,
                           "DIFFTYPE_NEW_IN_WORKSPACE",
                           true, MergeAction.ADD,
                           new MergeAction[]{ MergeAction.DELETE } );
        // Workspace entries have no state, so their legal list is the default, the listed actions,
        // IGNORE and NEEDS_REVIEW. Example: 9910 ends as CHECKIN, CHECKOUT_AND_OVERWRITE, IGNORE
        // and NEEDS_REVIEW, in id order.
        addDifferenceType( 9910, null,
                           "DIFFTYPE_MODIFIED_IN_WORKSPACE",
                           true, MergeAction.CHECKIN,
                           new MergeAction[]{ MergeAction.CHECKOUT_AND_OVERWRITE } );
        addDifferenceType( 9915, null,
                           "DIFFTYPE_DELETED_IN_WORKSPACE",
                           true, MergeAction.DELETE,
                           new MergeAction[]{ MergeAction.CHECKOUT } );

        //
        // View to Workspace
        //
        addDifferenceType( 9925, null,
                           "DIFFTYPE_NEW_IN_VIEW",
                           true, MergeAction.CHECKOUT,
                           new MergeAction[]{ MergeAction.DELETE } );
        addDifferenceType( 9930, null,
                           "DIFFTYPE_MODIFIED_IN_VIEW",
                           true, MergeAction.CHECKOUT,
                           new MergeAction[]{ MergeAction.CHECKIN_AND_OVERWRITE } );
        addDifferenceType( 9935, null,
                           "DIFFTYPE_DELETED_IN_VIEW",
                           true, MergeAction.DELETE,
                           new MergeAction[]{ MergeAction.CHECKIN } );

        // Item is modified in workspace and modified and checked-in to the view.
        addDifferenceType( 9940, null,
                           "DIFFTYPE_MODIFIED_IN_WORKSPACE_MODIFIED_IN_VIEW",
                           true, MergeAction.CHECKOUT,
                           new MergeAction[]{ MergeAction.CHECKIN_AND_OVERWRITE,
                                              MergeAction.CHECKOUT_AND_OVERWRITE } );

        addDifferenceType( 9945, null,
                           "DIFFTYPE_MOVED_IN_VIEW",
                           true, MergeAction.MOVE,
                           new MergeAction[]{ MergeAction.MOVE_BACK } );
        addDifferenceType( 9950, null,
                           "DIFFTYPE_MOVED_IN_WORKSPACE",
                           true, MergeAction.MOVE,
                           new MergeAction[]{ MergeAction.MOVE_BACK } );
        // Uses the defaults: a difference with IGNORE as the default action.
        addDifferenceType( 9955, null, "DIFFTYPE_NO_CHANGE" );
        addDifferenceType( 9960, null, "DIFFTYPE_PROPERTY_UPDATED", true, MergeAction.OVERWRITE );
        addDifferenceType( 9965, null, "DIFFTYPE_PROPERTY_UNCHANGED", true, MergeAction.MARK_RESOLVED );
    }

    protected DifferenceType( int id,
                  MatchState state,
                  String description,
                  boolean isDifference,
                  MergeAction defaultAction,
                  MergeAction[] legalActions )
    {
        m_id = id;
        // The MatchState is stored by reference, not copied. A state object must not be changed
        // after it has been passed in, which is why the static block copies ms before altering it
        // for the next entry.
        m_state = state;
        m_description = description;
        m_action = defaultAction;
        m_isDifference = isDifference;

        // Must run after m_state, m_action and m_isDifference are set, because initLegalActions
        // reads all three.
        m_legalActions = initLegalActions( legalActions );

        // Only the static block sets this flag to true, after the entry has been added.
        m_isAlwaysIgnored = false;
    }

    protected DifferenceType( DifferenceType dt )
    {
        // The legal-action array is shared with dt; the state is copied.
        m_action = dt.m_action;
        m_id = dt.m_id;
        m_state = ( dt.m_state == null ) ? null : new MatchState( dt.m_state );
        m_description = dt.m_description;
        m_legalActions = dt.m_legalActions;
        m_isDifference = dt.m_isDifference;
        m_isAlwaysIgnored = dt.m_isAlwaysIgnored;
    }

    protected DifferenceType( DifferenceType dt,
                              MergeAction action )
    {
        // Replaces the default action but keeps dt's legal list as it is, without rebuilding it.
        // The new action is therefore legal only if dt already listed it.
        m_action = action;
        m_id = dt.m_id;
        m_state = ( dt.m_state == null ) ? null : new MatchState( dt.m_state );
        m_description = dt.m_description;
        m_legalActions = dt.m_legalActions;
        m_isDifference = dt.m_isDifference;
        m_isAlwaysIgnored = dt.m_isAlwaysIgnored;
    }

    //
    // Serialization
    //
    private static final String id = "A";

    // For internal use only.
    // The state is saved as an XML node with an id attribute:
    // <n A="xxxx"/>
    void saveTo( Writer writer )
    {
        try
        {
            final StringWriter temp = new StringWriter();
            temp.write( "<n " );
            temp.write( id );
            temp.write( "=\"" );
            // Example: id 1500 is written as <n A="1500"/>. The element is assembled first so the
            // writer receives it in one call.
            temp.write( String.valueOf( getID() ) );
            temp.write( "\"/>" );
            writer.write( temp.toString() );
        }
        catch( IOException e )
        {
            // An IOException from the writer is rethrown as the exception that nwSDKRE returns.
            throw new Session().nwSDKRE( null, e.getMessage(), e );
        }
    }

    // Internal use only.
    // Restores a DifferenceType from an XML node
    static DifferenceType restoreFrom( XMLElement node )
    {
        // parseInt throws NumberFormatException on a non-numeric attribute. An id not in the table
        // makes fromID throw IllegalArgumentException.
        final int matchID = Integer.parseInt( node.getAttributeValue( id ) );
        final DifferenceType dt = DifferenceType.fromID( matchID );

        return dt;
    }

    /**
     * Builds the sorted, duplicate-free legal list: first the default, then the given actions,
     * IGNORE and NEEDS_REVIEW, then actions derived from the state. Later rules test what earlier
     * ones added (MERGE needs MOVE, OVERWRITE needs MERGE, MOVE_AND_OVERWRITE needs OVERWRITE), so
     * their order matters. Example: 1900 (default MOVE, no extras) ends as MOVE, IGNORE,
     * NEEDS_REVIEW and MARK_RESOLVED, in MergeAction id order.
     */
    private MergeAction[] initLegalActions( MergeAction[] actions )
    {
        Vector v = new Vector();

        // Add the default action to the list
        add( v, m_action );

        // Add the legal actions to the list.
        if ( actions != null )
        {
            for ( int j = 0; j < actions.length; j++ )
                add( v, actions[j] );
        }

        // Always add Ignore
        add( v, MergeAction.IGNORE );
        // Always add Needs Review
        add( v, MergeAction.NEEDS_REVIEW );

        // Types with a null state get only the default, the given actions, IGNORE and
        // NEEDS_REVIEW.
        if ( m_state != null )
        {
            if ( Boolean.TRUE.equals( m_state.getItemPresentInSource() ) &&
                !Boolean.TRUE.equals( m_state.getItemPresentInTarget() ) )
            {
                add( v, MergeAction.SHARE );
            }

            if ( !Boolean.TRUE.equals( m_state.getItemPresentInSource() ) &&
                  Boolean.TRUE.equals( m_state.getItemPresentInTarget() ) )
            {
                add( v, MergeAction.DELETE );
            }

            if ( Boolean.TRUE.equals( m_state.getItemDeletedInSource() ) &&
                 Boolean.TRUE.equals( m_state.getItemPresentInTarget() ) )
            {
                add( v, MergeAction.DELETE );
            }

            if ( Boolean.TRUE.equals( m_state.getItemMovedInSource() ) ||
                 Boolean.TRUE.equals( m_state.getItemMovedInTarget() ) )
            {
                add( v, MergeAction.MOVE );
            }

            // RE_PIN requires the item present on both sides and modified in source. The flags for
            // target modification, different branches and target read-only must not be TRUE.
            if ( Boolean.TRUE.equals( m_state.getItemPresentInSource() ) &&
                 Boolean.TRUE.equals( m_state.getItemPresentInTarget() ) &&
                 Boolean.TRUE.equals( m_state.getItemModifiedInSource() ) &&
                !Boolean.TRUE.equals( m_state.getItemModifiedInTarget() ) &&
                !Boolean.TRUE.equals( m_state.getItemsInDifferentBranches() ) &&
                (!Boolean.TRUE.equals( m_state.getItemMovedInSource()  ) &&
                 !Boolean.TRUE.equals( m_state.getItemMovedInTarget()  ) ||
                 v.contains( MergeAction.MOVE ) ) &&
                !Boolean.TRUE.equals( m_state.getItemReadOnlyInTarget() ) )
            {
                add( v, MergeAction.RE_PIN );
            }

            // REVERSE_SHARE implies SHARE. Example: 620 lists REVERSE_SHARE, so SHARE is legal
            // too.
            if ( v.contains( MergeAction.REVERSE_SHARE ) )
                add( v, MergeAction.SHARE );

            if ( v.contains( MergeAction.DELETE_AND_SHARE ) &&
                 !( m_state.getItemType() instanceof Folder.Type ) )
            {
                add( v, MergeAction.DELETE_AND_SHARE );
            }

            if ( v.contains( MergeAction.MOVE ) &&
                 v.contains( MergeAction.MOVE_AND_MERGE ) )
            {
                add( v, MergeAction.MERGE );
            }

            // Only real differences with the item present on both sides may be marked resolved.
            // 1200 and 1300 are not differences, so they never get MARK_RESOLVED here.
            if ( isDifference() &&
                 Boolean.TRUE.equals( m_state.getItemPresentInSource() ) &&
                 Boolean.TRUE.equals( m_state.getItemPresentInTarget() ) )
            {
                add( v, MergeAction.MARK_RESOLVED );
            }

            if ( v.contains( MergeAction.MOVE ) &&
                 v.contains( MergeAction.MERGE ) )
            {
                add( v, MergeAction.MOVE_AND_MERGE );
            }

            if ( v.contains( MergeAction.MOVE ) &&
                 v.contains( MergeAction.RE_PIN ) &&
                 !Boolean.TRUE.equals( m_state.getItemReadOnlyInTarget() ) )
            {
                add( v, MergeAction.MOVE_AND_RE_PIN );
            }

            if ( v.contains( MergeAction.DELETE ) &&
                 v.contains( MergeAction.REVERSE_SHARE ) )
            {
                add( v, MergeAction.DELETE_AND_REVERSE_SHARE );
            }

            // If the user may perform a merge of any type, then they
            // may also perform an "overwrite" merge.
            if ( v.contains( MergeAction.MERGE ) )
                add( v, MergeAction.OVERWRITE );

            // Overwrite is legal when the item is present in source,
            // modified in target, and the contents are not the same.
            if ( Boolean.TRUE.equals( getMatchState().getItemPresentInSource() ) &&
                 Boolean.TRUE.equals( getMatchState().getItemModifiedInTarget() ) &&
                 !Boolean.TRUE.equals( getMatchState().getItemsHaveSameContent() ) )
            {
                add( v, MergeAction.OVERWRITE );
            }

            if ( v.contains( MergeAction.MOVE ) &&
                 v.contains( MergeAction.OVERWRITE ) )
            {
                add( v, MergeAction.MOVE_AND_OVERWRITE );
            }
        }

        MergeAction[] mtsLegal = (MergeAction[])v.toArray( new MergeAction[v.size()] );

        // Sorted by MergeAction id, so the result order does not depend on the order of the add
        // calls.
        QuickSort.sortArray( mtsLegal, new SCByMergeAction() );

        return mtsLegal;
    }

    private static void add( Vector v, MergeAction ma )
    {
        // Keeps each action at most once; remove relies on this.
        if ( !v.contains( ma ) )
            v.addElement( ma );
    }

    private static boolean contains( MergeAction[] actions, MergeAction action )
    {
        for ( int j = 0; j < actions.length; j++ )
        {
            if ( action.equals( actions[j] ) )
                return true;
        }
        return false;
    }

    /**
     * The result array is one shorter than the input, so this assumes the action appears at most
     * once, which holds for lists built by initLegalActions. When the action is absent, the same
     * array is returned, not a copy.
     */
    private static MergeAction[] remove( MergeAction action, MergeAction[] actions )
    {
        if ( contains( actions, action ) )
        {
            MergeAction[] newActions = new MergeAction[ actions.length - 1 ];
            int count=0;
            for ( int j = 0; j < actions.length; j++ )
            {
                if ( !action.equals( actions[j] ) )
                    newActions[count++] = actions[j];
            }
            return newActions;
        }
        else
            return actions;
    }
}
