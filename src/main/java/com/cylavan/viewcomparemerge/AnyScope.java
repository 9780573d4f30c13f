package com.cylavan.viewcomparemerge;

import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.TypeCollection;
import com.cylavan.ViewMemberCollection;
import com.cylavan.util.Assert;
import com.cylavan.xml.XMLElement;

import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A scope object that includes objects only if they are in any of a collection of specified scopes.
 * <p>
 * When constructing an object, additional child scope sub-objects are specified.
 * </p>
 */
public class AnyScope extends Scope
{
	/**
	 * Members are kept in insertion order, and a given scope is held at most once.
	 */
	private final Vector m_members = new Vector();
	private ItemTypeScope m_types = null;
	
	
	/**
	 * Constructs a new scope object.
	 */
	public AnyScope()
	{
	}

	/** 
	 * @see #AnyScope()
	 */
	public AnyScope(Scope[] components)
	{
		this();

		if (components != null)
		{
        	for (int i=0; i<components.length; i++)
        	{
            	this.add(components[i]);
        	}
		}        
	}

	/**
	 * Specifies an additional sub-scope.
	 * 
	 * @param scope the sub-scope to include. A sub-scope may not be added more than once.
	 */
	public void add(Scope scope)
	{
		if (scope == null)
		{
			Assert.nullArgument("Scope");
		}

        // Removing first makes a repeated add leave one entry, moved to the end of the order.
        this.remove(scope);

		m_members.addElement(scope);
	}
	
    /**
     * Removes the specified sub-scope from this scope.
     * If the given scope is not added to this scope, 
     * then calling this method doesn't cause any change.
     * 
     * @param scope the sub-scope to remove
     */
    public void remove(Scope scope)
    {
        if (scope == null)
        {
            Assert.nullArgument("Scope");
        }
        m_members.removeElement(scope);
    }

	/**
	 * Returns a description of this scope built from the descriptions of its sub-scopes.
	 * 
	 * @see Scope#getDescription()
	 */
	public String getDescription()
	{
		// Only the first three descriptions are gathered; any further members are ignored. Three
		// or more use "OR_ETC", two use "OR", one returns its own description, and none returns
		// "".
		String descriptions[] = new String[3];
		
		int count = 0;
		
		Object[] sub = m_members.toArray();
		for( int i = 0; i < sub.length; i++)
		{
			Scope component = (Scope) sub[i];
			descriptions[count] = component.getDescription();
			if( ++count > 2 )
			{
				break;
			}
		}
		
		String result = "";
		if ( count > 2 )
		{
			result = Res.formatKey ( "OR_ETC", descriptions );
		}
		else if ( count == 2 )
		{
			result = Res.formatKey ( "OR", descriptions );
		}
		else if ( count == 1 )
		{
			result = descriptions[0];
		}
		
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 * <p>For an <code>AnyScope</code> object, <code>isFullScope()</code> will return <code>true</code> if and only if
	 * <code>isFullScope()</code> is <code>true</code> for at least one of the <code>AnyScope</code>'s sub-scope(s).
	 * For example, if an <code>AnyScope</code> object is a combination of an <code>EmptyScope</code> and a <code>FullScope</code>,
	 * the <code>isFullScrope()</code> method will return <code>true</code> for that <code>AnyScope</code> object</p>
	 */
	public boolean isFullScope(Item.Type itemType)
	{
		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			Scope scope = (Scope) sub[i];
			if ( scope.isFullScope(itemType) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @see Scope#refresh()
	 */
	public void refresh(Session session)
	{
		// Rebuilt on every refresh as the union of the sub-scopes' types. Each sub-scope is
		// refreshed before its types are read. getItemTypes throws IllegalStateException until
		// this has run.
		m_types = new ItemTypeScope();
		
		Object[] sub = m_members.toArray();
		for( int i = 0; i < sub.length; i++)
		{
			Scope scope = (Scope) sub[i];

			scope.refresh(session);

			Object[] scopeTypes = scope.getItemTypes().toArray();

			for (int j = 0; j < scopeTypes.length; j++)
			{
				m_types.includeItemType((Item.Type) scopeTypes[j]);
			}
		}
	}

	void populate(Session session)
	{
		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			((Scope) sub[i]).populate(session);
		}
	}

	Scope rebuild(Session session)
	{
		// The clone holds rebuilt sub-scopes but no item types, so it needs refresh before
		// getItemTypes.
		AnyScope clone = new AnyScope();
		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			clone.add(((Scope) sub[i]).rebuild(session));
		}
		return clone;
	}

	/**
	 * @see Scope#getItemTypes()
	 */
	public TypeCollection getItemTypes()
	{
		if (m_types == null)
		{
			throw new IllegalStateException();
		}
		return m_types.getItemTypes();
	}

	/**
	 * @see Scope#getItems()
	 */
	Item[] getItems(Item.Type itemType)
	{
		if (itemType == null)
		{
			Assert.nullArgument("Type");
		}

		// Used as a set, so an item reached through several sub-scopes appears once. Result order
		// does not follow member order.
		final Hashtable processedItems = new Hashtable();
		
		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			Scope scope = (Scope) sub[i];
			Item[] items = scope.getItems(itemType);
			for (int j = 0; j < items.length; j++)
			{
				Item item = items[j];
				
				// Each item is replaced by the revision this whole scope includes; items with none
				// are dropped.
				item = getIncludedRevision(item);
				if (item != null)
				{
					processedItems.put(item,item);
				}
			}
		}
		return ScopeHelper.toArray(processedItems.keySet());
	}

	/**
	 * @see Scope#getIncludedRevision(Item)
	 */
	public Item getIncludedRevision(Item latestVersion)
	{
		if (latestVersion == null)
		{
			Assert.nullArgument("Item");
		}
		Item inclRev = null;
		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			Scope scope = (Scope) sub[i];
			Item membersFound = scope.getIncludedRevision(latestVersion);
			// Only revisions with the same item ID count. The highest view version wins, and on a
			// tie the earlier sub-scope's revision is kept.
			if ( membersFound != null && latestVersion.getItemID() == membersFound.getItemID() )
			{
				if ( inclRev == null )
				{
					inclRev = membersFound;
				}
				else if ( membersFound.getViewVersion() > inclRev.getViewVersion() )
				{	
					inclRev = membersFound;					
				}
			}
		}
		return inclRev;
	}

	/**
	 * @see Scope#isUnambiguouslyInScope(Item)
	 */
	boolean isUnambiguouslyInScope(Item latestVersion)
	{
		if (latestVersion == null)
		{
			Assert.nullArgument("Item");
		}
		
		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			Scope scope = (Scope) sub[i];
			if( scope.isUnambiguouslyInScope(latestVersion))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @see Scope#isImplicitlyInScope(Folder)
	 */
	boolean isImplicitlyInScope(Folder folder)
	{
		if (folder == null)
		{
			Assert.nullArgument("Folder");
		}

		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			Scope scope = (Scope) sub[i];
			if (scope.isImplicitlyInScope(folder))
			{
				return true;
			}
		}
		return false;
	}

	boolean areUnmatchedTargetsInScope()
	{
		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			if (((Scope) sub[i]).areUnmatchedTargetsInScope())
			{
				return true;
			}
		}
		return false;
	}

	boolean areNotInViewFilesInScope()
	{
		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			if( ((Scope) sub[i]).areNotInViewFilesInScope())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Every member must be legal; a scope with no members is legal.
	 */
	boolean isLegal(Session session)
	{
		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			if (!((Scope) sub[i]).isLegal(session))
			{
				return false;
			}
		}
		return true;
	}

	ViewMemberCollection getProcessItemsInScope()
	{
		return Scope.getProcessItemsInScope(m_members);
	}

	Object getTypesInScope(Session session)
	{
		Vector types = new Vector();
		for( int i = 0; i < m_members.size(); i++)
		{
			// Each sub-scope's result is cast to Object[] and appended; duplicates are kept.
			Object foo[] = (Object[]) ((Scope) m_members.get(i)).getTypesInScope(session);
			for( int j = 0; j < foo.length; j++)
			{
				types.add(foo[j]);
			}
		}
		return types.toArray();
	}

	/**
	 * Sums the sub-scope counts, so an item in two sub-scopes counts twice, unlike getItems.
	 */
	int countItems()
	{
		int items = 0;
		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			items += ((Scope) sub[i]).countItems();
		}
		return items;
	}

	void saveTo(Writer writer)
	{
		Object[] sub = m_members.toArray();
		for (int i = 0; i < sub.length; i++)
		{
			ScopeHelper.save((Scope) sub[i], writer);
		}
	}

	/**
	 * Children are re-added in saved order; duplicates collapse through add.
	 */
	static AnyScope restoreFrom(Session session, XMLElement ele)
	{
		AnyScope result = new AnyScope();
		XMLElement[] children = ele.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			XMLElement child = children[i];
			result.add(ScopeHelper.restore(session, child));
		}
		return result;
	}
}
