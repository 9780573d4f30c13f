/*
 * Combines several member scopes into one scope that answers only what all members agree on.
 * Boolean checks pass only when every member passes. Items are kept only when each member holds
 * them. Item types are kept only when their count matches the number of members. refresh must run
 * before getItemTypes, because refresh refreshes each member and then builds the shared type
 * scope. rebuild, saveTo and restoreFrom copy or persist the member list one member at a time, in
 * order.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.Type;
import com.cylavan.TypeCollection;
import com.cylavan.ViewMemberCollection;
import com.cylavan.util.Assert;
import com.cylavan.xml.XMLElement;

import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

public class EveryScope extends Scope{
    /**
     * Member scopes in order of their latest add. add removes any equal entry first, so a scope
     * appears once and a re-added scope moves to the end.
     */
    private final Vector  m_members = new Vector();
    /**
     * Holds the item types found by the last refresh and is null until then, which makes
     * getItemTypes throw IllegalStateException. A scope returned by rebuild or restoreFrom starts
     * with this unset again.
     */
    private ItemTypeScope m_types = null;

    public EveryScope(){
    }

    public EveryScope(final Scope[] scopes){
        this();
        if (scopes != null){
            for(int i = 0; i < scopes.length; i++)add(scopes[i]);
        }
    }

    public void add(final Scope scope){
        if (scope == null)Assert.nullArgument("Scope");
        // Removing before appending keeps the vector free of duplicates (Vector.removeElement
        // matches by equals).
        remove(scope);
        m_members.addElement(scope);
    }

    public void remove(final Scope scope){
        if (scope == null)Assert.nullArgument("Scope");
        m_members.removeElement(scope);
    }

    public String getDescription(){
        String result = "";
        int count = 0;
        // Holds at most three descriptions. count is incremented after each store, and the loop
        // stops when it reaches 3. So two members give the AND form, while three or more give
        // AND_ETC with the first three descriptions. One member gives its own description, and no
        // members give "".
        final String[] a = new String[3];
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++){
            a[count] = ((Scope)members[i]).getDescription();
            if (++count > 2)break;
        }
        if (count > 2)result = Res.formatKey("AND_ETC", a);
        else if (count == 2)result = Res.formatKey("AND", a);
        else if (count == 1)result = a[0];
        return result;
    }

    public boolean isFullScope(final Item.Type type){
        // Starts true, so an empty member list reports a full scope.
        boolean result = true;
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++){
            if (!((Scope)members[i]).isFullScope(type)){
                result = false;
                break;
            }
        }
        return result;
    }

    public void refresh(final Session session){
        //	Build a list of the item types referenced by the collection,
        //	counting in how many scopes each type appears.
        final Hashtable types = new Hashtable();
        // Counts the members refreshed. A type survives only when its tally equals this count; for
        // example, with three members a type listed by two tallies 2 and is dropped. With no
        // members, refs is 0, no types are tallied, and m_types ends up empty.
        int refs = 0;
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++){
            final Scope scope = (Scope)members[i];
            // Each member is refreshed before its item types are read, so the tally reflects fresh
            // member state.
            scope.refresh(session);
            final Object[] scopeTypes = scope.getItemTypes().toArray();
            for(int j = 0; j < scopeTypes.length; j++){
                final Type type = (Type)scopeTypes[j];
                final Integer typeRefCount = (Integer)types.get(type);
                final Integer newTypeRefCount = typeRefCount == null
                    ? new Integer(1)
                    : new Integer(1 + typeRefCount.intValue());
                types.put(type, newTypeRefCount);
            }
            ++refs;
        }
        //	Create an ItemTypeScope with those item types
        //	that appear in all of the scopes.
        m_types = new ItemTypeScope();
        final Object[] typeTypes = types.keySet().toArray();
        for(int k = 0; k < typeTypes.length; k++){
            final Type type = (Type)typeTypes[k];
            final Integer typeRefCount = (Integer)types.get(type);
            if (typeRefCount != null && typeRefCount.intValue() == refs)m_types
                    .includeItemType((Item.Type)type);
        }
    }

    void populate(final Session s){
    }

    Scope rebuild(final Session session){
        final EveryScope everyScope = new EveryScope();
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++)everyScope.add(((Scope)members[i])
                .rebuild(session));
        return everyScope;
    }

    public TypeCollection getItemTypes(){
        if (m_types == null)throw new IllegalStateException();
        return m_types.getItemTypes();
    }

    Item[] getItems(final Item.Type type){
        Item[] result = null;
        if (type == null)Assert.nullArgument("Type");
        //	1.	Gather up the items of each type for each scope.
        final Vector pool = new Vector();
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++){
            final Item[] items = ((Scope)members[i]).getItems(type);
            final Hashtable subpool = new Hashtable();
            for(int j = 0; j < items.length; j++)subpool.put(items[j], items[j]);
            pool.add(subpool);
        }
        // With no members, the result is an empty array rather than null.
        if (pool.size() == 0)result = new Item[0];
        else{
            //	2.	The first scope contains possible view items.
            //		All other scopes must have that same item
            //		in their Item pool. If that is true for all
            //		of the item sets, the item is in the EVERY scope.
            final Hashtable possible = (Hashtable)pool.get(0);
            final Hashtable matching = new Hashtable();
            final Object[] array = possible.keySet().toArray();
            // Candidates come from the first member's pool only. The inner loop checks every pool,
            // including the first, and one miss rejects the item.
            for(int j = 0; j < array.length; j++){
                boolean ok = true;
                final Item item = (Item)array[j];
                for(int i = 0; i < pool.size(); i++){
                    final Hashtable subpool = (Hashtable)pool.get(i);
                    if (subpool != null && item != null && !subpool.containsKey(item)){
                        ok = false;
                        break;
                    }
                }
                if (ok){
                    // The kept entry is the revision chosen by getIncludedRevision, not the item
                    // found in the pool. Several pool items that resolve to the same revision
                    // collapse into one key.
                    final Item include = getIncludedRevision(item);
                    matching.put(include, include);
                }
            }
            result = ScopeHelper.toArray(matching.keySet());
        }
        return result;
    }

    public Item getIncludedRevision(final Item item){
        if (item == null)Assert.nullArgument("Item");
        Item result = null;
        //	1.	Find the latest version details for the item
        //		as specified by each scope. MUST return a
        //		result for every scope.
        final Object[] members = m_members.toArray();
        // Stops and returns null as soon as any member has no revision for the item. Subresults
        // whose item ID differs from the argument's are skipped. Of the rest, the highest view
        // version wins; for example, versions 4 and 7 give 7. With no members, or no matching IDs,
        // the result is null.
        for(int i = 0; i < members.length; i++){
            final Item subresult = ((Scope)members[i]).getIncludedRevision(
                item);
            if (subresult == null)return null;
            if (item.getItemID() != subresult.getItemID())continue;
            //	2.	Return the maximum view version.
            if (result == null)result = subresult;
            else if (subresult.getViewVersion() > result.getViewVersion())
                result = subresult;
        }
        return result;
    }

    boolean isUnambiguouslyInScope(final Item item){
        // Like the other checks below, this is true only if every member agrees, and it is true
        // for an empty member list.
        boolean result = true;
        if (item == null)Assert.nullArgument("Item");
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++){
            if (!((Scope)members[i]).isUnambiguouslyInScope(item)){
                result = false;
                break;
            }
        }
        return result;
    }

    boolean isImplicitlyInScope(final Folder folder){
        boolean result = true;
        if (folder == null)Assert.nullArgument("Folder");
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++){
            if (!((Scope)members[i]).isImplicitlyInScope(folder)){
                result = false;
                break;
            }
        }
        return result;
    }

    boolean areUnmatchedTargetsInScope(){
        boolean result = true;
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++){
            if (!((Scope)members[i]).areUnmatchedTargetsInScope()){
                result = false;
                break;
            }
        }
        return result;
    }

    boolean areNotInViewFilesInScope(){
        boolean result = true;
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++){
            if (!((Scope)members[i]).areNotInViewFilesInScope()){
                result = false;
                break;
            }
        }
        return result;
    }

    ViewMemberCollection getProcessItemsInScope(){
        // Hands the whole member vector to the static Scope helper.
        return Scope.getProcessItemsInScope(m_members);
    }

    /* package */Object getTypesInScope(final Session session){
        // Concatenates each member's types in member order and keeps duplicates. Each member's
        // result must be an Object[], or the cast throws ClassCastException.
        final Vector types = new Vector();
        for(int i = 0; i < m_members.size(); i++){
            final Object[] src = (Object[])((Scope)m_members.get(i))
                    .getTypesInScope(session);
            for(int j = 0; j < src.length; j++)types.add(src[j]);
        }
        return types.toArray();
    }

    int countItems(){
        // Sums the per-member counts, so an item counted by two members adds twice. This total is
        // not the size of the intersection that getItems returns.
        int sum = 0;
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++)sum += ((Scope)members[i]).countItems();
        return sum;
    }

    boolean isLegal(final Session session){
        boolean result = true;
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++){
            if (!((Scope)members[i]).isLegal(session)){
                result = false;
                break;
            }
        }
        return result;
    }

    // persistent capability

    /* package */void saveTo(final Writer writer){
        // Members are written in list order; restoreFrom reads the child elements back in the same
        // order.
        final Object[] members = m_members.toArray();
        for(int i = 0; i < members.length; i++){
            ScopeHelper.save((Scope)members[i], writer);
        }
    }

    /* package */static EveryScope restoreFrom(final Session session,
        final XMLElement element){
        final EveryScope scope = new EveryScope();
        final XMLElement[] children = element.getChildren();
        for(int j = 0; j < children.length; j++){
            // Each child element becomes one member through add. A null restore result therefore
            // reaches add's null check, and equal restored scopes collapse into one member.
            final Scope temp = ScopeHelper.restore(session, children[j]);
            scope.add(temp);
        }
        return scope;
    }
}
