/*
 * Tracks which item revisions, and which folders above them, fall inside a scope, and saves and
 * restores scopes and item references as XML. addItemRevision keeps one revision per item ID in
 * m_currentItems and records every ancestor folder of each added revision in m_parentFolders.
 * getIncludedRevision and getItems answer lookups from both tables, and populate hands every
 * tracked folder and item, with its counterpart in the compare source view, to the session. The
 * static methods write scopes and item references as XML and rebuild them by finding each item in
 * a view and matching its object ID and revision number, from the item itself or from its history.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.ChangePackage;
import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.Project;
import com.cylavan.Server;
import com.cylavan.Type;
import com.cylavan.View;
import com.cylavan.ViewMember;
import com.cylavan.ViewMemberCollection;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.xml.XMLElement;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

final class ScopeHelper {

    /**
     * Folders that lie above an added revision, each stored as a key mapped to Boolean true; the
     * key set acts as the set of implied parents.
     */
    private final Hashtable m_parentFolders = new Hashtable();
    /**
     * Chosen revision per item, keyed by the Integer item ID, so each item ID holds only one
     * revision.
     */
    private final Hashtable m_currentItems = new Hashtable();
    private final static Boolean isTrue = new Boolean(true);

    public ScopeHelper() {
    }

    /**
     * Returns the revision stored for this item's ID, whatever revision was passed in; a folder
     * with no stored revision is returned as-is when it is an implied parent, and anything else
     * gives null.
     */
    public Item getIncludedRevision(Item item) {
        if( item == null)
            Assert.nullArgument("Item");

        if (m_currentItems == null) {
            throw new IllegalStateException();
        }
        if( m_parentFolders == null)
            Assert.internalError("ScopeHelper.getIncludedRevision()");

        Object key = new Integer(item.getItemID());
        Item v = (Item)m_currentItems.get(key);
        if (v != null) {
            return v;
        }
        if (item instanceof Folder) {
            Folder folder = (Folder) item;
            if (isImpliedParent(folder)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Unlike getIncludedRevision, this ignores implied parents and is true only when a revision
     * was added for the folder's ID.
     */
    boolean isExplicitlyIncludedRevision(Folder item) {
        Object key = new Integer(item.getItemID());
        return m_currentItems.get(key) != null;
    }

    /**
     * Keeps the newer of two revisions of one item and then marks all of the new revision's
     * ancestors as implied parents, even when the stored revision is kept.
     */
    public void addItemRevision(Item revision) {
        Object key = new Integer(revision.getItemID());
        Item old = (Item) m_currentItems.get(key);
        if (old != null) {
            // A higher object ID always wins, and within the same object a higher revision number
            // wins: with old object 5 rev 3, object 5 rev 4 replaces it, while object 4 rev 9 does
            // not.
            if (revision.getObjectID() == old.getObjectID() && revision.getRevisionNumber() > old.getRevisionNumber() ||
                    revision.getObjectID() > old.getObjectID()) {
                m_currentItems.put(key, revision);
            }
        } else {
            m_currentItems.put(key, revision);
        }

        addImpliedParentsOf(revision);
    }

    public void addItemRevisions(Item[] revisions) {
        for (int i = 0; i < revisions.length; i++) {
            addItemRevision(revisions[i]);
        }
    }

    /**
     * Order follows the hashtable's key iteration, not the order of addition.
     */
    public Item[] getItemRevisions() {
        Object[] objects = m_currentItems.keySet().toArray();
        Item[] items = new Item[objects.length];
        for (int i = 0; i < objects.length; i++) {
            items[i] = (Item) m_currentItems.get(objects[i]);
        }
        return items;
    }

    /**
     * Collects the stored revisions whose type equals the given type; for the folder type it also
     * adds implied parents that are not already listed, since getIncludedRevision returns such a
     * folder itself.
     */
    public Item[] getItems(Type type) {
        Item[] all = getItemRevisions();
        Item[] allFolders = new Item[0];
        if (type instanceof Folder.Type) {
            allFolders = getImpliedParents();
        }
        Vector filtered = new Vector();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getType().equals(type)) {
                Item avail = getIncludedRevision(all[i]);
                if (avail != null) {
                    filtered.add(avail);
                }
            }
        }
        for (int i = 0; i < allFolders.length; i++) {
            Item avail = getIncludedRevision(allFolders[i]);
            if (avail != null && filtered.contains(avail) == false) {
                filtered.add(avail);
            }
        }
        return toArray(filtered);
    }

    /**
     * Disembodied items add no parents; otherwise the whole chain of parents is added.
     */
    public void addImpliedParentsOf(Item item) {
        if (item == null || item.isDisembodied()) {
            return;
        }
        addParentFolder(item.getParentFolder());
    }

    public void addImpliedParentsOf(Item[] items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            addImpliedParentsOf(items[i]);
        }
    }

    public boolean isImpliedParent(Folder folder) {
        return m_parentFolders.get(folder) != null;
    }

    /**
     * Walks up the parent chain until getParentFolder returns null, adding each folder, so a file
     * three levels deep adds three folders.
     */
    private void addParentFolder(Folder parent) {
        if (parent == null) {
            return;
        }
        m_parentFolders.put(parent, ScopeHelper.isTrue);
        addParentFolder(parent.getParentFolder());
    }

    /**
     * Drops the given folders from the implied-parent set only; a revision stored for the same
     * folder stays in m_currentItems.
     */
    public void removeExplicitParents(Folder[] folders) {
        for (int i = 0; i < folders.length; i++) {
            if (m_parentFolders.containsKey(folders[i])) {
                m_parentFolders.remove(folders[i]);
            }
        }
    }

    public Item[] getImpliedParents() {
        return toArray(m_parentFolders.keySet());
    }

    public int countItems() {
        return m_currentItems.size();
    }

    /**
     * Wraps the scope's own saveTo output in a Scope element whose class attribute restore reads
     * back.
     */
    static void save(Scope scope, Writer writer) {
        if( scope == null)
            Assert.nullArgument("Scope");

        String classname = scope.getClass().getName();
        // Only the part from the last dot onward is used on restore, so the package prefix written
        // here does not affect which class is chosen.
        String classname2 = "com.borland.cylavan.impl." + "viewcomparemerge" + classname.substring(classname.lastIndexOf("."));

        try {
            writer.write("<" + "Scope" + " class=\"" + classname2 + "\">");
            scope.saveTo(writer);
            writer.write("</" + "Scope" + ">");
        }
        catch (IOException iOException) {
            Session session = new Session();
            throw session.nwSDKRE(null, iOException.getMessage(), iOException);
        }
    }

    /**
     * Reads the simple class name from the class attribute and calls the matching restoreFrom; a
     * null element gives null and an unknown class name throws IllegalStateException.
     */
    static Scope restore(Session session, XMLElement element) {
        if (element == null) {
            return null;
        }
        if (element.getName().equals("Scope") == false) {
            Assert.internalError("ScopeHelper.restore(), name=\"" + element.getName() + "\"");
        }
        String classname = element.getAttributeValue("class");
        // the substring keeps the leading dot of the simple class name
        String classname2 = "com.cylavan.viewcomparemerge" + classname.substring(classname.lastIndexOf("."));

        if( classname2.equals(AnyScope.class.getName())) {
            return AnyScope.restoreFrom(session, element);
        }
        if( classname2.equals(EveryScope.class.getName())) {
            return EveryScope.restoreFrom(session, element);
        }
        if( classname2.equals(FolderScope.class.getName())) {
            return FolderScope.restoreFrom(session, element);
        }
        if( classname2.equals(ItemListScope.class.getName())) {
            return ItemListScope.restoreFrom(session, element);
        }
        if( classname2.equals(ItemTypeScope.class.getName())) {
            return ItemTypeScope.restoreFrom(session, element);
        }
        if( classname2.equals(ProcessItemScope.class.getName())) {
            return ProcessItemScope.restoreFrom(session, element);
        }
        if( classname2.equals(RevisionLabelScope.class.getName()))
            return RevisionLabelScope.restoreFrom(session, element);
        throw new IllegalStateException(classname2);
    }

    /**
     * Writes one self-closing Item element holding project, view, type name, item ID, object ID
     * and revision number, the attributes the restore methods parse back.
     */
    static String serialize(ViewMember vm) {
        int pid = vm.getView().getProject().getID();
        int viewID = vm.getView().getViewID();
        String type = vm.getType().getName();
        int item = vm.getVMID();
        int object = vm.getObjectID();
        int rev = vm.getRevisionNumber();

        String s = "<Item project=\"{0}\" view=\"{1}\" type=\"{2}\" item=\"{3}\" object=\"{4}\" rev=\"{5}\" />";
        MessageFormat mf = new MessageFormat(s);
        // Passing the numbers as strings keeps MessageFormat from applying locale number
        // formatting such as grouping separators, so 12345 is written as 12345 and
        // Integer.parseInt can read it back.
        return mf.format(new Object[]{Integer.toString(pid), Integer.toString(viewID), type, Integer.toString(
                item), Integer.toString(object), Integer.toString(rev)});
    }

    /**
     * Works in two passes: first it groups the referenced items by type and fetches their
     * histories in bulk, then it resolves each element to the exact revision and adds it to dest
     * in element order.
     */
    static void restore(Session session, XMLElement[] elements, ViewMemberCollection dest) {

        Hashtable typeHandlers = new Hashtable();
        View viewForRestore = null;
        // group the referenced items by type so their histories can be fetched in bulk
        for (int i = 0; i < elements.length; i++) {
            XMLElement element = elements[i];
            int item = Integer.parseInt(element.getAttributeValue("item"));
            Type type = session.getServer().getTypes().find(element.getAttributeValue("type"));
            // viewForRestore is replaced for each element, so the bulk history fetch and the
            // second pass start from the view chosen for the last element.
            viewForRestore = getViewForRestore(session, (ViewMember.Type)type, item);
            int project = Integer.parseInt(element.getAttributeValue("project"));
            int view = Integer.parseInt(element.getAttributeValue("view"));
            // When the ID does not match the view's ID, the view is looked up by ID, first finding
            // the project by ID when that differs too.
            if( viewForRestore.getViewID() != view) {
                Project proj = viewForRestore.getProject();
                if (proj.getID() != project) {
                    proj = findProject(proj.getServer(), project);
                }
                if (proj != null) {
                    viewForRestore = findView(proj, view);
                }
            }
            // Change packages are left out of the history grouping because resolve finds them
            // directly with no revision lookup.
            if (viewForRestore != null && viewForRestore.getViewID() == view && !(type instanceof ChangePackage.Type)) {
                if( typeHandlers.containsKey(type) == false) {
                    typeHandlers.put(type, new Hashtable());
                }
                Item v = viewForRestore.findItem((Item.Type)type, item);
                if (v != null) {
                    ((Hashtable)typeHandlers.get(type)).put(v, v);
                }
            }
        }
        // Each per-type table maps an item to itself until getHistory replaces the value with that
        // item's history.
        Object[] types = typeHandlers.keySet().toArray();
        for (int i = 0; i < types.length; i++) {
            Type type = (Type) types[i];
            getHistory(session, viewForRestore, type, (Hashtable)typeHandlers.get(type));
        }
        for (int i = 0; i < elements.length; i++) {
            XMLElement element = elements[i];

            Type type = viewForRestore.getServer().getTypes().find(element.getAttributeValue("type"));
            int project = Integer.parseInt(element.getAttributeValue("project"));
            int view = Integer.parseInt(element.getAttributeValue("view"));
            int item = Integer.parseInt(element.getAttributeValue("item"));
            int object = Integer.parseInt(element.getAttributeValue("object"));
            int rev = Integer.parseInt(element.getAttributeValue("rev"));

            ViewMember vm = null;
            IllegalStateException error = null;
            try {
                // Each element may name a different view, so the view is checked again here
                // starting from the one last used.
                if( viewForRestore.getViewID() != view) {
                    Project proj = viewForRestore.getProject();
                    if (proj.getID() != project) {
                        proj = findProject(proj.getServer(), project);
                    }
                    if (proj != null) {
                        viewForRestore = findView(proj, view);
                    }
                }

                if (viewForRestore == null || viewForRestore.getViewID() != view) {
                    String message = Res.getString("BAD_VIEW_FOR_PROCESS_ITEM_SCOPE");
                    throw new IllegalStateException(message);
                }

                Item v = type instanceof ChangePackage.Type ? null : viewForRestore.findItem((Item.Type)type, item);

                Item[] private_history = null;
                // A private history is used only if getHistory left an entry for the item;
                // otherwise resolve reads the item's history by itself.
                if( v != null && ((Hashtable)typeHandlers.get(type)).containsKey(v)) {
                    private_history = (Item[])((ViewMemberCollection)((Hashtable)typeHandlers.get(type)).get(v)).toArray(new Item[0]);
                }

                vm = resolve(session, viewForRestore, type, item, object, rev, private_history);

            }
            catch (IllegalStateException illegalStateException) {
                error = illegalStateException;
            }
            // Any view or lookup failure reported as IllegalStateException is turned into the
            // session's restore error, which stops the loop at that element.
            if (error != null)
                throw session.nwSDKRE("RESTORE_PROCESS_ITEM_SCOPE", Res.getString("RESTORE_PROCESS_ITEM_SCOPE"));
            if (vm == null) {
                Assert.internalError("ScopeHelper.restoreFrom(), item=null");
            }
            dest.add(vm);
        }
    }

    /**
     * Single-element form of the restore above: it checks the view the same way, but takes the
     * view and any private history from the caller.
     */
    static ViewMember restore(Session session, View viewForRestore, XMLElement element, Item[] private_history) {
        ViewMember vm = null;
        IllegalStateException error = null;

        int project = Integer.parseInt(element.getAttributeValue("project"));
        int view = Integer.parseInt(element.getAttributeValue("view"));
        Type type = viewForRestore.getServer().getTypes().find(element.getAttributeValue("type"));
        int item = Integer.parseInt(element.getAttributeValue("item"));
        int object = Integer.parseInt(element.getAttributeValue("object"));
        int rev = Integer.parseInt(element.getAttributeValue("rev"));
        try {

            if( viewForRestore.getViewID() != view) {
                Project proj = viewForRestore.getProject();
                if (proj.getID() != project) {
                    proj = findProject(proj.getServer(), project);
                }
                if (proj != null) {
                    viewForRestore = findView(proj, view);
                }
            }

            if (viewForRestore == null || viewForRestore.getViewID() != view) {
                String message = Res.getString("BAD_VIEW_FOR_PROCESS_ITEM_SCOPE");
                throw new IllegalStateException(message);
            }

            vm = resolve(session, viewForRestore, type, item, object, rev, private_history);

        }
        catch (IllegalStateException illegalStateException) {
            error = illegalStateException;
        }
        if (error != null)
            throw session.nwSDKRE("RESTORE_PROCESS_ITEM_SCOPE", Res.getString("RESTORE_PROCESS_ITEM_SCOPE"));
        if (vm == null) {
            Assert.internalError("ScopeHelper.restoreFrom(), item=null");
        }
        return vm;
    }

    /**
     * Change packages are found by ID in the view; items are found by type and ID and then matched
     * to the saved object and revision.
     */
    private static ViewMember resolve(Session session, View viewForRestore, Type type, int item, int object, int rev, Item[] private_history) {
        ViewMember vm;
        if (type instanceof ChangePackage.Type) {
            return viewForRestore.getChangePackages().find(item);
        }
        vm = viewForRestore.findItem((Item.Type)type, item);
        if (vm == null)
            throw session.nwSDKRE("CANT_RESTORE_ITEM_FMT", Res.formatKey("CANT_RESTORE_ITEM_FMT", new Object[]{new Integer(item), type.getDisplayName(), viewForRestore.getName()}));

        vm = resolve(session, (Item)vm, object, rev, private_history, null);
        return vm;
    }

    /**
     * Returns the item itself when its object ID and revision already match; otherwise it scans
     * the history for an entry matching both numbers.
     */
    static Item resolve(Session session, Item item, int object, int rev, Item[] private_history, DateTime dt) {
        if( item.getObjectID() == object && item.getRevisionNumber() == rev)
            return item;

        Item historyItem = null;
        // A caller-supplied history saves a history fetch per item when many items are restored
        // together.
        Item[] history = private_history != null ? private_history : (Item[])item.getHistory().toArray(new Item[0]);
        for (int i = 0; i < history.length; i++) {
            Item v = history[i];
            if (v.getObjectID() != object || v.getRevisionNumber() != rev)
                continue;
            historyItem = v;
            break;
        }
        // With a date, the search repeats once on the item as of that date, passing null for both
        // history and date so it cannot recurse again.
        if (historyItem == null && dt != null)
            historyItem = resolve(session, (Item)item.getFromHistory(dt), object, rev, null, null);
        if (historyItem == null)
            throw session.nwSDKRE("CANT_RESTORE_ITEM_REVISION_FMT", Res.formatKey("CANT_RESTORE_ITEM_REVISION_FMT",
                    new Object[]{
                            item.getParentFolderHierarchy() + session.getDisplayName(item, false),
                            Integer.toString(rev),
                            item.getView().getName()}));
        return historyItem;
    }

    /**
     * Linear search by project ID; null when no project matches.
     */
    private static Project findProject(Server server, int pid) {
        Project[] projects = server.getProjects();
        for (int ii = 0; ii < projects.length; ii++) {
            if (projects[ii].getID() != pid)
                continue;
            return projects[ii];
        }
        return null;
    }

    private static View findView(Project proj, int view) {
        View[] views = proj.getViews();
        for (int ii = 0; ii < views.length; ++ii) {
            if (views[ii].getID() == view)
                return views[ii];
        }
        return null;
    }

    /**
     * Prefers the session's source view when it holds a member with this ID, and otherwise falls
     * back to the compare source view without checking it.
     */
    static View getViewForRestore(Session session, ViewMember.Type type, int item) {
        View viewForRestore;
        ViewMember vm;
        viewForRestore = session.getSourceView();
        vm = viewForRestore.findViewMember(type, item);
        if (vm == null) {
            viewForRestore = session.getSourceViewForCompare();
        }
        return viewForRestore;
    }

    /**
     * Same fallback as getViewForRestore, but returns the item itself, which may be null when the
     * compare view lacks it too.
     */
    static Item getItemForRestore(Session session, Item.Type type, int item) {
        View viewForRestore;
        Item vm;
        viewForRestore = session.getSourceView();
        vm = viewForRestore.findItem(type, item);
        if (vm == null) {
            viewForRestore = session.getSourceViewForCompare();
            return viewForRestore.findItem(type, item);
        }
        return viewForRestore.findItem(type, item);
    }

    /**
     * Sends every implied parent and every stored revision to the session, each followed by the
     * item with the same ID in the compare source view when one is set.
     */
    void populate(Session session) {
        View sourceView = null;
        if( session.getSourceView() != null)
            sourceView = session.getSourceViewForCompare();
        Vector vector = new Vector();
        Object[] arrfolder = m_parentFolders.keySet().toArray();
        for (int i = 0; i < arrfolder.length; ++i) {
            Folder folder = (Folder) arrfolder[i];
            vector.add(folder);
            // findFolder and findItem may return null here; toArray drops those entries.
            if (sourceView != null)
                vector.add(sourceView.findFolder(folder.getID()));
        }

        Item[] itemRevisions = getItemRevisions();
        for (int i = 0; i < itemRevisions.length; ++i) {
            Item item = itemRevisions[i];
            vector.add(item);
            if (sourceView != null)
                vector.add(sourceView.findItem((Item.Type)item.getType(), item.getID()));
        }
        session.populateArray( ScopeHelper.toArray(vector), true, true, false);
    }

    /**
     * Copies the non-null elements into an Item array; a null collection gives an empty array and
     * any non-Item element throws ClassCastException.
     */
    static Item[] toArray(Collection v) {
        if( v == null)
            return new Item[0];
        Vector vector = new Vector();
        Object[] arrobject = v.toArray();
        for (int i = 0; i < arrobject.length; ++i) {
            Object object = arrobject[i];
            if (object == null) continue;
            vector.add(object);
        }
        Item[] arritem = new Item[vector.size()];
        int count = 0;
        arrobject = vector.toArray();
        for (int i = 0; i < arrobject.length; ++i) {
            arritem[count] = (Item) arrobject[i];
            ++count;
        }
        return arritem;
    }

    /**
     * Replaces each key's value with its history from one bulk ViewMemberCollection call; an empty
     * table returns at once.
     */
    static void getHistory(Session session, View sourceView, Type type, Hashtable history) {
        if( history.size() == 0)
            return;
        Server server = session.getServer();
        boolean fHasFeatures = server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures();
        Object[] items = history.keySet().toArray();
        if( fHasFeatures) {
            ViewMemberCollection vmc_src = new ViewMemberCollection();
            vmc_src.addAll(items);
            ViewMemberCollection.HistoryContainer hc = vmc_src.getHistory();
            for (int i = 0; i < items.length; i++) {
                Item item = (Item) items[i];
                history.put(item, hc.getHistory(item));
            }
        } else {
            // Without server support the table is emptied, so restore finds no private history and
            // each item's history is read one item at a time.
            history.clear();
        }
        return;
    }
}
