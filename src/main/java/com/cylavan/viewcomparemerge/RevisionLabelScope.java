package com.cylavan.viewcomparemerge;

import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.Label;
import com.cylavan.PropertyCollection;
import com.cylavan.Server;
import com.cylavan.Type;
import com.cylavan.TypeCollection;
import com.cylavan.View;
import com.cylavan.ViewMemberCollection;
import com.cylavan.util.Assert;
import com.cylavan.xml.XMLElement;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
<p>A type of scope in which the items are all the revisions in a particular
defined revision label.</p>
*/
public class RevisionLabelScope extends Scope
{
    /**
     * Only the label ID is kept, never the Label object. This lets the scope be saved as an ID and
     * resolved again against whichever source view a session supplies.
     */
    private int                 m_labelID;
    private ItemTypeScope       m_types;
    /**
     * Stays null until refresh() runs. Several accessors rely on refresh() having run first.
     */
    private ScopeHelper         m_items;

    /**
     * Constructor creates a revision label scope using the items
     * in a specific label.
     *
     * @param label the revision label.
     */
    public RevisionLabelScope( Label label )
    {
        RevisionLabelScope.this.init( label, (ItemTypeScope)null );
    }

    /**
     * Constructor creates a revision label scope using
     * the items in a specific label and a specified
     * item type.
     *
     * @param label the revision label.
     * @param type  the item type of items to use.
     */
    public RevisionLabelScope( Label label, Item.Type type )
    {
        ItemTypeScope types = null;
        // A null type leaves types null, and init then falls back to files only.
        if ( type != null )
        {
            types = new ItemTypeScope();
            types.includeItemType( type );
        }

        RevisionLabelScope.this.init( label, types );
    }


    /**
     * Constructor creates a revision label scope using
     * the items in a specific label and a specified
     * item type collection.
     *
     * @param label    the revision label.
     * @param typeList the item type collection of items to use.
     */
    public RevisionLabelScope( Label label, TypeCollection typeList )
    {
        ItemTypeScope types = null;
        // A null or empty collection is treated the same as no filter and becomes the files-only
        // default.
        if ( typeList != null && typeList.size() > 0 )
        {
            types = new ItemTypeScope( typeList );
        }

        RevisionLabelScope.this.init( label, types );
    }

    /**
     * Used by restoreFrom, where only the saved ID is known. The revision-label checks are
     * deferred until the label is resolved in refresh().
     */
    private RevisionLabelScope( int id, ItemTypeScope typeScope )
    {
        RevisionLabelScope.this.init( id, typeScope );
    }

    private void init( Label label, ItemTypeScope types )
    {
        if ( label == null )
        {
            Assert.nullArgument( "Label" );
        }

        // View labels are rejected here. Only revision labels pin specific revisions.
        if ( !label.isRevisionLabel() )
        {
            String msg = Res.formatKey( "LABEL_NOT_REVISION_LABEL_FMT", new Object[] { label.getName() } );
            throw new IllegalArgumentException( msg );
        }

        if ( types == null )
        {
            Server server = label.getServer();
            // Default type filter when the caller gives none: files only.
            types = new ItemTypeScope(server.getTypes().FILE);
        }

        RevisionLabelScope.this.init( label.getID(), types );
    }

    private void init( int id, ItemTypeScope types )
    {
        // -1 is rejected as an ID, and getDescription treats it as having no label.
        if ( id == -1 )
        {
            Assert.internalError( "RevisionLabelScope.init(), ID=-1" );
        }
        if ( types == null )
        {
            Assert.internalError( "RevisionLabelScope.init(), types=null" );
        }

        m_labelID = id;
        m_types = types;
    }

    Item[] resolve( Session session )
    {
        // The first call loads the revisions. Later calls return the same cached revisions until
        // refresh() is called again.
        if ( m_items == null )
        {
            RevisionLabelScope.this.refresh(session);
        }

        return m_items.getItemRevisions();
    }

    /**
     * Gets a description of the revision label scope.
     *
     * @return the description string.
     */
    public String getDescription()
    {
        String result = "";

        // Stays empty before refresh(), when no revisions were found, or when the label is no
        // longer active in the view of the first revision.
        if ( m_items != null )
        {
            if ( m_labelID != -1 )
            {
                Item[] items = m_items.getItemRevisions();
                if ( items.length > 0 )
                {
                    Label[] labels = items[0].getView().getActiveLabels();
                    for ( int index = 0; index < labels.length; index++ )
                    {
                        Label label = labels[index];
                        if ( label.getID() == m_labelID )
                        {
                            result = label.getDisplayName();
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks if the scope is a full scope for the specified
     * item type. Returns false.
     *
     * @param type the item type.
     * @return false.
     */
    public boolean isFullScope(Item.Type type)
    {
        // Always false, because a label holds only a subset of the revisions of any type.
        return false;
    }

    /**
     * Refreshes the scope by collecting the labeled revisions
     * from the source view.
     *
     * @param session the current session.
     */
    public void refresh(Session session)
    {
        View view = session.getSourceView();
        // The label is resolved before m_items is replaced. If it is missing or unusable, the
        // exception leaves the previously loaded revisions in place.
        Label label = resolve( view, m_labelID );
        m_items = new ScopeHelper();
        // Makes one pass over the view per item type in the scope.
        Object[] types = RevisionLabelScope.this.getItemTypes().toArray();
        for ( int index = 0; index < types.length; index++ )
        {
            RevisionLabelScope.this.addLabeledItems( view, (Type)types[index], label );
        }
    }

    void populate(Session session)
    {
        // Requires refresh() or resolve() to have run. Otherwise m_items is null.
        m_items.populate(session);
    }

    Scope rebuild(Session session)
    {
        Label[] labels = session.getSourceView().getActiveLabels();
        Label label = null;
        // There is no break, so if several active labels share the ID, the last one wins.
        for ( int index = 0; index < labels.length; index++ )
        {
            if ( labels[index].getID() == m_labelID )
            {
                label = labels[index];
            }
        }

        if ( label == null )
        {
            String msg = Res.formatKey(
                "CANNOT_REBUILD_LABEL_SCOPE_FMT", (Object[])new String[]
                        {
                            Integer.toString(m_labelID),
                            session.getSourceView().getName()
                        });
            // nwSDKRE builds the exception, and the caller throws it.
            throw session.nwSDKRE("CANNOT_REBUILD_LABEL_SCOPE_FMT", msg);
        }

        // The new scope keeps the same type filter but has no revisions until it is resolved.
        return new RevisionLabelScope(label, m_types.getItemTypes());
    }

    Object getTypesInScope(Session session)
    {
        // Returns the resolved label in a one-element array, not a type collection.
        return new Label[] { resolve( session.getSourceView(), m_labelID) };
    }


    /**
    <p>Gets the specified label in the view.</p>

    @param view the view.
    @param id the id of the label.
    @return the view label.
    @throws IllegalArgumentException no such label is in the view.

    <p>The label must be a revision label.</p>
    */
    private static Label resolve(View view, int id)
    {
        Label result = null;

        // fetchAllLabels is searched first, and getLabels only when it has no label with this ID.
        // A match that is not a revision label or is deleted throws at once, so the second list is
        // not consulted.
        Label label = tryTheseLabels(view.fetchAllLabels(), id);

        if (label != null)
        {
            result = label;
        }
        else
        {
            label = tryTheseLabels(view.getLabels(), id);

            if (label != null)
            {
                result = label;
            }
            else
            {
                String msg = Res.formatKey("NO_SUCH_LABEL_FMT",
                    new Object[] { new Integer(id), view.getName() });
                throw new IllegalArgumentException(msg);
            }
        }

        return result;
    }

    /**
    <p>Attempts to get the label with the specified id from labels.  Returns null
    if no such label is in labels.</p>

    @param labels the array of labels to search.
    @param id the id to find.
    @return the label with the specified id, or null.
    */
    private static Label tryTheseLabels(Label[] labels, int id)
    {
        for (int index = 0; index < labels.length; ++index)
        {
            // This will throw a NullPointerException if  labels[i] is null.
            Label tmp = labels[index];
            // The first label with the ID decides. Later duplicates are never examined.
            if (tmp.getID() == id)
            {
                if (!tmp.isRevisionLabel())
                {
                    String msg = Res.formatKey("LABEL_NOT_REVISION_LABEL_FMT",
                        new Object[] { tmp.getName() });
                    // This is a static method with no session at hand, so a new Session is created
                    // only to build the exception.
                    throw new Session().nwSDKRE("LABEL_NOT_REVISION_LABEL_FMT", msg);
                }

                if (tmp.isDeleted())
                {
                    String msg = Res.formatKey("LABEL_IS_DELETED_FMT",
                        new Object[] { tmp.getName() });
                    throw new Session().nwSDKRE("LABEL_IS_DELETED_FMT", msg);
                }

                return tmp;
            }
        }

        return null;
    }

    /**
    <p>Adds the appropriate items of the specified type in the specified
    label to the revision label scope.</p>

    @param view the view.
    @param type the item type.
    @param label the label.
    */
    private void addLabeledItems(View view, Type type, Label label)
    {
        // Get all items of the type in the view, then narrow them down
        // to the revisions attached to the label.
        Item[] items = getAllItems(view, type);

        ViewMemberCollection labeledItems = new ViewMemberCollection(items);

        // Narrows the view's items to those attached to the label.
        labeledItems = label.getLabeledItems(labeledItems);
        // Replaces each item with the revision the label points at.
        labeledItems = labeledItems.getFromHistory(label);

        for (int index = 0; index < labeledItems.size(); ++index)
        {
            Item item = (Item)labeledItems.get(index);
            // Null entries are skipped rather than added.
            if (item != null)
            {
                RevisionLabelScope.this.addItemRevision( item );
            }
        }
    }

    private Item[] getAllItems(View view, Type type)
    {
        // Populate only the ID property for all items of the type in the view.
        PropertyCollection props = new PropertyCollection(type.getProperties().find("ID"));
        view.getRootFolder().populate((Item.Type)type, props, -1);

        Vector items = new Vector();
        gatherItems(view.getRootFolder(), type, items);

        return (Item[])items.toArray(new Item[items.size()]);
    }

    private void gatherItems(Folder folder, Type type, Vector items)
    {
        // Returning here also skips every subfolder of an unsaved folder.
        if (folder.isNew())
        {
            // Skip folders that have not been saved.
            return;
        }

        // Items of this folder are added before its subfolders are descended into, giving
        // depth-first order.
        Item[] folderItems = (Item[])folder.getItems((Item.Type)type).toArray(new Item[0]);
        for (int index = 0; index < folderItems.length; ++index)
        {
            items.addElement(folderItems[index]);
        }

        Folder[] subFolders = folder.getSubFolders();
        for (int index = 0; index < subFolders.length; ++index)
        {
            gatherItems(subFolders[index], type, items);
        }
    }

    private void addItemRevision(Item revision)
    {
        m_items.addItemRevision(revision);
    }

    /**
     * Gets the item types in the specified scope.
     *
     * @return the item type collection for the scope.
     */
    public TypeCollection getItemTypes()
    {
        if ( m_types == null )
        {
            Assert.internalError( "RevisionLabelScope.getItemTypes()" );
        }
        // Returns the collection held by the type scope, the same one rebuild passes on.
        return m_types.getItemTypes();
    }

    /**
     * Gets the items of the specified type in the scope.
     *
     * @param type the specified item type.
     * @return the array of items.
     */
    Item[] getItems(Item.Type type)
    {
        if ( m_items == null )
        {
            // Thrown when refresh() has not run yet.
            throw new IllegalStateException();
        }

        return m_items.getItems( type );
    }


    /**
     * Tries to get the item from the specified scope.
     *
     * @param item the specified item.
     * @return the item.
     */
    public Item getIncludedRevision( Item item )
    {
        if ( m_items == null )
        {
            Assert.internalError( "RevisionLabelScope.getIncludedRevision()" );
        }

        return m_items.getIncludedRevision( item );
    }


    /**
     * Checks if the specified item is unambiguously in the scope.
     *
     * @param item the specified item.
     * @return the flag that shows if the item is unambiguously
     *         in the scope.
     */
    boolean isUnambiguouslyInScope(Item item)
    {
        return ( getIncludedRevision(item) != null );
    }

    /**
     * Checks if the specified folder is in the scope.
     *
     * @param folder the specified folder.
     * @return the flag that shows if the folder is in the scope.
     */
    boolean isImplicitlyInScope(Folder folder)
    {
        if ( folder == null )
        {
            Assert.nullArgument("Folder");
        }
        // Requires refresh() to have run, since m_items is otherwise null.
        return m_items.isImpliedParent(folder);

    }

    /**
     * Checks if the target of an unmatched file link is in the scope.
     *
     * @return false.
     */
    boolean areUnmatchedTargetsInScope()
    {
        // Always false for label scopes.
        return false;
    }

    /**
     * Checks if the specified not-in-view files are in the scope.
     *
     * @return false.
     */
    boolean areNotInViewFilesInScope()
    {
        // Always false for label scopes.
        return false;
    }

    /**
     * Gets the number of items in the scope.
     *
     * @return the number of items in the scope.
     */
    int countItems()
    {
        return m_items.countItems();
    }

    /**
     * Checks if the scope is legal for the specified session.
     *
     * @param session the current session.
     * @return the flag that shows if the scope is legal for the session.
     */
    boolean isLegal(Session session)
    {
        boolean result = true;

        // A scope that has not been refreshed has nothing to check and counts as legal. An empty
        // scope is also legal.
        if ( m_items != null )
        {
            Item[] items = m_items.getItemRevisions();
            for ( int index = 0; index < items.length; index++ )
            {
                // One revision from a view other than the session's source view makes the whole
                // scope illegal.
                if ( !items[index].getView().equals( session.getSourceView() ) )
                {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    void saveTo(Writer writer)
    {
        if ( m_types == null )
        {
            Assert.internalError( "RevisionLabelScope.saveTo()" );
        }

        try
        {
            // For ID 42 this writes <Label id="42"/>. restoreFrom reads the id attribute back from
            // that element.
            writer.write( "<Label id=\"" + m_labelID + "\"/>" );
        }
        catch ( IOException e )
        {
            // A write failure is rethrown as an SDK runtime exception with no resource key,
            // keeping the IOException as the cause.
            throw new Session().nwSDKRE(null, e.getMessage(), e );
        }

        ScopeHelper.save( m_types, writer );
    }

    static RevisionLabelScope restoreFrom(Session session, XMLElement elem)
    {
        XMLElement labelElem = elem.getChild( "Label" );
        if ( labelElem == null )
        {
            Assert.internalError( "RevisionLabelScope.restoreFrom(), label=null" );
        }
        // A non-numeric id throws NumberFormatException.
        int labelID = Integer.parseInt( labelElem.getAttributeValue("id") );

        XMLElement typesElem = elem.getChild( "Scope" );
        if ( typesElem == null )
        {
            Assert.internalError( "RevisionLabelScope.restoreFrom(), types=null" );
        }
        // The cast throws ClassCastException if the saved "Scope" element restores to anything
        // other than an ItemTypeScope.
        ItemTypeScope types = (ItemTypeScope)ScopeHelper.restore( session, typesElem );

        // The restored scope has no revisions. The label is checked only when refresh() resolves
        // it in a view.
        return new RevisionLabelScope( labelID, types );
    }
}
