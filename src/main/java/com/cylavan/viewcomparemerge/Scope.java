package com.cylavan.viewcomparemerge;

import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.TypeCollection;
import com.cylavan.ViewMemberCollection;

import java.io.Writer;
import java.util.Vector;

/**
<p>A scope is a (dynamic) group of item revisions.</p>
*/
public abstract class Scope
{

    /**
     * Checks if the scope includes the specified subclass
     * of Item.
     *
     * @param type the item type
     * @return the flag that shows if the scope includes
     *         the item type.
     */
    public abstract boolean isFullScope( Item.Type type );

    /**
     * Refreshes the scope.
     *
     * @param session the current session.
     */
    public abstract void refresh(Session session );

    /**
     * Populates the scope.
     *
     * @param session the current session.
     */
    abstract void populate(Session session);

    /**
     * Rebuilds the scope.
     *
     * @param session the current session.
     */
    abstract Scope rebuild(Session session);

    /**
     * Gets the item types collection for the scope.
     *
     * @return the item types collection for the scope.
     */
    public abstract TypeCollection getItemTypes();

    /**
     * Tries to get an item from the scope.
     *
     * @param item the specified item.
     * @return the item.
     */
    public abstract Item getIncludedRevision( Item item );

    /**
     * Gets the description.
     *
     * @return the scope description.
     */
    public abstract String getDescription();

    /**
     * Gets the specified items in the scope.
     *
     * @param type the item type
     *
     * @return the items of the specified type in the scope.
     */
    abstract Item[] getItems(Item.Type type);

    /**
     * Gets the number of items in the scope.
     *
     * @return the number of items in the scope.
     */
    abstract int countItems();

    /**
     * Checks if the specified item is unambiguously in scope.
     *
     * @param item the item
     *
     * @return the flag that shows if the item is unambiguously
     *         in the scope.
     */
    abstract boolean isUnambiguouslyInScope(Item item);

    /**
     * Checks if the specified folder is implicitly in
     * the scope.
     *
     * @param folder the specified folder.
     * @return the flag that shows if the folder is implicitly
     *         in the scope.
     */
    abstract boolean isImplicitlyInScope(Folder folder);

    /**
     * Checks if the target of an unmatched file link
     * is in the scope.
     *
     * @return the flag that shows if the target of an unmatched
     * file link is in the scope.
     */
    abstract boolean areUnmatchedTargetsInScope();

    /**
     * Checks if not-in-view files are in the scope.
     *
     * @return the flag that shows if not-in-view files are in the scope.
     */
    abstract boolean areNotInViewFilesInScope();

    /**
     * Checks if the scope is legal for the specified
     * session.
     *
     * @param session the current session.
     * @return the flag that shows if the scope is legal.
     */
    abstract boolean isLegal(Session session);

    /**
     * The base version contributes no process items. Subclasses that do not override this add
     * nothing to the combined result.
     */
    ViewMemberCollection getProcessItemsInScope()
    {
        return new ViewMemberCollection();
    }

    /**
     * Every element of scopes must be a Scope, or the cast throws ClassCastException. An empty
     * vector yields an empty collection.
     */
    static ViewMemberCollection getProcessItemsInScope(Vector scopes)
    {
        ViewMemberCollection result = new ViewMemberCollection();
        for (int index = 0; index < scopes.size(); ++index)
        {
            Scope scope = (Scope)scopes.get(index);
            // Results are appended in the order the scopes appear in the vector.
            result.addAll(scope.getProcessItemsInScope());
        }
        return result;
    }

    /**
     * The return type is Object because each subclass returns its own kind of value. For example,
     * RevisionLabelScope returns a one-element Label array, so callers must cast according to the
     * subclass.
     */
    abstract Object getTypesInScope(Session session);
    /**
     * Whatever a subclass writes here must be readable by that subclass's static restoreFrom.
     * Changing the element names or attributes breaks restoring saved scopes.
     */
    abstract void saveTo(Writer writer);
}
