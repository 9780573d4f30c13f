/*
 * Defines a scope as an explicit list of item revisions. Each added item's type is included in
 * m_types and the revision is kept in m_items, except that Sprint and Story items are skipped.
 * Queries go to the ScopeHelper, and refresh does nothing, so the scope can be queried right after
 * construction, unlike FolderScope. rebuild looks each entry up again by type and ID in the
 * session's source view. saveTo writes an ItemList element of serialized entries, and restoreFrom
 * reads it back with one bulk property query.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.PropertyCollection;
import com.cylavan.Sprint;
import com.cylavan.Story;
import com.cylavan.Type;
import com.cylavan.TypeCollection;
import com.cylavan.ViewMemberCollection;
import com.cylavan.util.Assert;
import com.cylavan.xml.XMLElement;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public class ItemListScope extends Scope
{


	
	public ItemListScope(Item entry)
	{
		if (entry == null)
		{
			Assert.nullArgument("Item");
		}

		m_types = new ItemTypeScope();
		m_items = new ScopeHelper();

		addItemRevision(entry);
	}

	
	/**
	 * Each member is cast to Item, and the same Sprint and Story skipping applies to each entry.
	 */
	public ItemListScope(ViewMemberCollection history)
	{
		if (history == null)
		{
			Assert.nullArgument("ViewMemberCollection");
		}

		m_types = new ItemTypeScope();
		m_items = new ScopeHelper();

		for (int i=0; i < history.size(); i++)
		{
			addItemRevision((Item)history.get(i));
		}
	}

	private void addItemRevision(Item entry)
	{
		if (entry == null)
		{
			Assert.nullArgument("Item");
		}

		if ((entry instanceof Sprint) ||
			(entry instanceof Story))
		{
			// Sprints and stories are not added to the scope
		}
		else
		{
			m_types.includeItemType((Item.Type)entry.getType());
			m_items.addItemRevision(entry);
		}
	}

	
	/**
	 * Collects up to three display names, type by type. With X, Y, Z, W it stops at Z (n=3) and
	 * returns "X, Y" wrapped by ETC; one item gives its name, two give "X, Y".
	 */
	public String getDescription()
	{
		String s = "";

		Object[] types = getItemTypes().toArray();

		String[] names = new String[3];
		int n = 0;

		if (m_items != null)
		{
			for (int i=0; i < types.length; i++)
			{
				Item[] items = m_items.getItems((Type)types[i]);

				for (int j=0; j < items.length; j++)
				{
					names[n] = items[j].getDisplayName();

					// The third name only marks that there are more; stopping at 3 keeps the index
					// inside the three-slot array.
					if (++n > 2)
					{
						break;
					}
				}

				if (n > 2)
				{
					break;
				}
			}

			if (n == 1)
			{
				s = names[0];
			}
			else if (n == 2)
			{
				s = names[0] + ", " + names[1];
			}
			else if (n > 2)
			{
				String temp = names[0] + ", " + names[1];

				s = Res.formatKey("ETC", new String[] { temp });
			}
		}

		return s;
	}

	/**
	 * An explicit list never covers a whole type.
	 */
	public boolean isFullScope(Item.Type type)
	{
		return false;
	}

	public TypeCollection getItemTypes()
	{
		if (m_types == null)
		{
			Assert.internalError("ItemListScope.getItemTypes()");
		}

		return (m_types.getItemTypes());
	}

	Item[] getItems(Item.Type type)
	{
		if (m_items == null)
		{
			throw new IllegalStateException();
		}

		return (m_items.getItems( type));
	}

	public Item getIncludedRevision(Item item)
	{
		if (m_items == null)
		{
			throw new IllegalStateException();
		}

		return (m_items.getIncludedRevision(item));
	}

	/**
	 * Any included revision counts, folders and files alike.
	 */
	boolean isUnambiguouslyInScope(Item item)
	{
		return (getIncludedRevision(item) != null);
	}

	
	boolean isImplicitlyInScope(Folder folder)
	{
		if (folder == null)
		{
			Assert.nullArgument("Folder");
		}

		return (m_items.isImpliedParent(folder));
	}

	boolean areUnmatchedTargetsInScope()
	{
		return false;
	}

	boolean areNotInViewFilesInScope()
	{
		return false;
	}

	/**
	 * Nothing depends on a view refresh here, so queries work without it.
	 */
	public void refresh(Session session)
	{
		// There is no state to refresh, so do nothing.
	}

	
	void populate(Session session)
	{
		m_items.populate(session);
	}

	/**
	 * Entries are looked up by type and ID, so the rebuilt scope holds whatever revision the
	 * source view returns for that ID.
	 */
	Scope rebuild(Session session)
	{
		Item[] entries = m_items.getItemRevisions();

		ViewMemberCollection history = new ViewMemberCollection();

		for (int i=0; i < entries.length; i++)
		{
			Item entry = session.getSourceView().findItem((Item.Type)entries[i].getType(),
																 entries[i].getID());

			history.add(entry);
		}

		return new ItemListScope(history);
	}

	Object getTypesInScope(Session session)
	{
		return m_items.getItemRevisions();
	}

	int countItems()
	{
		return m_items.countItems();
	}

	/**
	 * False as soon as one entry belongs to a view other than the session's source view.
	 */
	boolean isLegal(Session session)
	{
		Item[] entries = m_items.getItemRevisions();

		for (int i=0; i < entries.length; i++)
		{
			if (entries[i].getView().equals(session.getSourceView()) == false)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Writes the entries in m_items order inside one ItemList element. An IOException is rethrown
	 * as whatever a throwaway Session's nwSDKRE builds from its message and the exception.
	 */
	void saveTo(Writer writer)
	{
		if (m_items == null)
		{
			throw new IllegalStateException();
		}

		try
		{
			Item[] entries = m_items.getItemRevisions();

			writer.write("<ItemList>");

			for (int i=0; i < entries.length; i++)
			{
				writer.write(ScopeHelper.serialize(entries[i]));
			}

			writer.write("</ItemList>");
		}
		catch (IOException e)
		{
			Session temp = new Session();

			throw temp.nwSDKRE(null, e.getMessage(), e);
		}
	}

	/**
	 * Each entry gives an item ID and a type name. The items are gathered so their ID and
	 * RevisionNumber can be fetched in one query. ScopeHelper.restore then fills history from the
	 * same entries.
	 */
	static ItemListScope restoreFrom(Session session, XMLElement element)
	{
		ViewMemberCollection history = new ViewMemberCollection();

		XMLElement[] entries = element.getChild("ItemList").getChildren();

		Vector items = new Vector();

		PropertyCollection props = null;

		for (int i=0; i < entries.length; i++)
		{
			XMLElement entryElt = entries[i];

			int entryId = Integer.parseInt(entryElt.getAttributeValue("item"));
			Type type  = session.getServer().getTypes().find(entryElt.getAttributeValue("type"));

			PropertyCollection cmdProps = new PropertyCollection();
			cmdProps.add(type.getProperties().find("ID"));
			cmdProps.add(type.getProperties().find("RevisionNumber"));

			// props keeps only the last entry's type properties, and that set is used for the
			// whole batch.
			props = cmdProps;
			items.add(ScopeHelper.getItemForRestore(session, (Item.Type)type, entryId));
		}

		// With no entries props stays null and the query is skipped, leaving an empty scope.
		if (props != null)
		{
			// Populate the properties of all items in one query
			new ViewMemberCollection(ScopeHelper.toArray(items)).getCache().populate(props);
		}

		ScopeHelper.restore(session, entries, history);

		return new ItemListScope(history);
	}

	/**
	 * Grows only through addItemRevision, one type per added item.
	 */
	private ItemTypeScope m_types;
	private ScopeHelper m_items;
}
