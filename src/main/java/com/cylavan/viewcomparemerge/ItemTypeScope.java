package com.cylavan.viewcomparemerge;

import com.cylavan.Audit;
import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.Server;
import com.cylavan.Sprint;
import com.cylavan.Story;
import com.cylavan.Type;
import com.cylavan.TypeCollection;
import com.cylavan.util.Assert;
import com.cylavan.xml.XMLElement;

import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Specifies the item types to include in a comparison or merge session.</p>
 */
public class ItemTypeScope extends Scope
{
	/**
	 * Constructs an empty scope.
	 *
	 * @see #forDefaultTypes
	 *
	 * @see #forAllTypes
	 */
	public ItemTypeScope()
	{}

	/**
	 * Constructs a scope including the specified type.
	 *
	 * @param typeIn type to include in the scope.
	 */
	public ItemTypeScope( Item.Type typeIn )
	{
		// A single type goes through setItemTypes, so it gets the same checks as a collection and
		// an unsupported type throws IllegalArgumentException.
		this( new TypeCollection( new Type[] { typeIn } ) );
	}

	/**
	 * Constructs a scope including the specified the item types.
	 *
	 * @param typesIn types to include in the scope.
	 */
	public ItemTypeScope( TypeCollection typesIn )
	{
		this();
		setItemTypes( typesIn );
	}

	/**
	 * Returns a scope limited to the specified server's folder and file types.
	 *
	 * @see Server#getTypes() 
	 */
	public static ItemTypeScope forDefaultTypes(Server server)
	{
		final ItemTypeScope result = new ItemTypeScope();
		result.includeItemType(server.getTypes().FOLDER);
		result.includeItemType(server.getTypes().FILE);
		return result;
	}

	/**
	 * Returns a scope consisting of all the item types on the specified
	 * server, except audits.
	 */
	public static ItemTypeScope forAllTypes(Server server)
	{
		final ItemTypeScope result = new ItemTypeScope();
		result.setAllItemTypes( server );
		return result;
	}

	public String getDescription()
	{
		String s = "";
		final Type[] types = (Type[])m_types.toArray(new Type[0]); 
		for(int i = 0; i < types.length; i++)
		{
			if ( i > 0 )
				s += ", ";
			s += types[i].getDisplayName();
		}
		return s;
	}

	/**
	 * Sets the types to be included in this comparison or merge.
	 */
	public void setItemTypes( TypeCollection typesIn )
	{
		// A null collection and an empty one are both reported through Assert.nullArgument.
		if (typesIn == null)
			Assert.nullArgument("Type[]");
		if (typesIn.size() == 0)
			Assert.nullArgument("Type");

		// Every type is checked before the current list is cleared, so an unsupported type leaves
		// the existing scope unchanged.
		Object[] vec = typesIn.toArray();
		for (int i = 0; i < vec.length; i++)
		{
			verifyItemType( (Type) vec[i] );
		}

		m_types.removeAllElements();
		for (int i = 0; i < vec.length; i++)
		{
			// includeItemType drops sprint and story types and repeated names, so the result can
			// hold fewer types than typesIn.
			includeItemType((Item.Type) vec[i]);
		}
	}

	/**
	 * Adds the specified Type to the Types that will be included in the
	 * comparison or merge.
	 *
	 * @param type specifies the Type to include; null, sprint and story
	 * types are ignored
	 */
	public void includeItemType( Item.Type type )
	{
		if (type == null)
			return;
		// Sprint and story types are dropped before verification, so they are ignored rather than
		// throwing.
		if ((type instanceof Sprint.Type) || (type instanceof Story.Type))
			return;
		verifyItemType( type );

		// A type counts as a duplicate when its name matches, even if it is a different object.
		if (!isIncluded(type))
			m_types.addElement(type);
	}

	/**
	 * Prevents the specified Type of Item from participating in the
	 * comparison or merge.
	 *
	 * @param type specifies the Type to exclude; null is ignored
	 */
	public void excludeItemType( Item.Type type )
	{
		if (type == null)
			return;

		verifyItemType( type );

		Object[] vec = m_types.toArray();
		for (int i = 0; i < vec.length; i++)
		{
			Type existing = (Type) vec[i];
			// Removing only the first match by name is enough, since includeItemType never stores
			// the same name twice.
			if (type.getName().equals( existing.getName() ) )
			{
				m_types.remove( existing );
				break;
			}
		}
	}

	/**
	 * Returns whether this item Type included in the
	 * comparison or merge.
	 */
	public boolean isIncluded( Item.Type typeIn )
	{
		Object[] vec = m_types.toArray();
		for (int i = 0; i < vec.length; i++)
		{
			Type existing = (Type) vec[i];
			// typeIn must not be null, and types match by name only.
			if (typeIn.getName().equals( existing.getName() ))
			{
				return true;
			}
		}
		return false;
	}


	private void setAllItemTypes( Server server )
	{
		Object[] vec = server.getTypes().toArray();
		for (int i = 0; i < vec.length; i++)
		{
			Type type = (Type) vec[i];
			// Audit types are skipped here because verifyItemType would throw on them.
			if ((type instanceof Item.Type) &&
					 !(type instanceof Audit.Type))
				includeItemType( (Item.Type) type );
		}
	}

	private void verifyItemType( Type type )
	{
		// Folder types and non-audit item types pass; anything else, audit types included, throws
		// with the type's name.
		if (type instanceof Folder.Type)
		{
			//fall through, folder types are supported
		}
		else if (!( type instanceof Audit.Type ) &&
					(type instanceof Item.Type))
		{
			//fall through, other non-audit item types are supported
		}
		else
		{
			final String msg = Res.formatKey(
					"ITEM_TYPE_NOT_SUPPORTED_FMT",
					new Object[]{ type.getName() } );
			throw new IllegalArgumentException( msg );
		}
	}

    /**
     * A type is fully in scope when it is included; folder types always are.
     */
	public boolean isFullScope( Item.Type typeIn )
	{
		// Folder types count as fully in scope even when they are not in the list.
		return isIncluded( typeIn ) ||
				(typeIn instanceof Folder.Type);
	}

	public void refresh( Session session )
	{
		// The name table is rebuilt on every refresh, so it matches the list as it stands at that
		// call.
		m_hash = new Hashtable();
		Object[] types = m_types.toArray();
		for( int i = 0; i < types.length; i++ )
		{
			Type type = (Type)types[i];
			m_hash.put( type.getName(), Boolean.TRUE );
		}
		return;
	}

	void populate( Session session )
	{
		return;
	}

	Scope rebuild( Session session )
	{
		return new ItemTypeScope( getItemTypes() );
	}

	public TypeCollection getItemTypes()
	{
		// A new collection is returned, so changing it does not change this scope.
		final Type[] types = (Type[])m_types.toArray( new Type[ m_types.size() ] );
		return new TypeCollection( types );
	}

	Item[] getItems( Item.Type typeIn )
	{
		return new Item[0];
	}

	public Item getIncludedRevision( Item itemIn )
	{
		if( itemIn == null )
		{
			Assert.nullArgument( "Item" );
		}

		// Folders count as included whatever the type list holds, matching isFullScope.
		if (itemIn instanceof Folder)
			return itemIn; // charade... but keeps the other methods simpler

		// Returns the item itself when its type name is listed, and null otherwise.
		for( int i = 0; i < m_types.size(); i++ )
		{
			final Type t = (Type)m_types.get( i );
			if( t.getName().equals( itemIn.getType().getName() ) )
			{
				return itemIn;
			}
		}
		return null;
	}

	boolean isUnambiguouslyInScope( Item itemIn )
	{
		return getIncludedRevision(itemIn)!=null;
	}

	boolean isImplicitlyInScope( Folder folderIn )
	{
		if ( folderIn == null )
		{
			Assert.nullArgument( "Folder" );
		}
		// A type scope never brings a folder in implicitly.
		return false;
	}

	boolean areUnmatchedTargetsInScope()
	{
		return true;
	}

	boolean areNotInViewFilesInScope()
	{
		return true;
	}

	boolean isLegal( Session session )
	{
		final Object[] models = m_types.toArray();
		for( int i = 0; i < models.length; i++ )
		{
			if( ! ( models[i] instanceof Item.Type ) )
			{
				return false;
			}
		}
		return true;
	}

	Object getTypesInScope( Session session )
	{
		// return the Types explicitly named by the scope
		final Type[] types = new Type[m_types.size()];
		for( int i = 0; i < types.length; i++ )
		{
			types[i] = (Type)m_types.get(i);
		}
		return types;
	}

	int countItems()
	{
		return 0;
	}

	void saveTo( Writer tw )
	{
		final Object[] vec = m_types.toArray();
		try
		{
			for (int i = 0; i < vec.length; i++)
			{
				final Type type = (Type) vec[i];
				// One empty Type element is written per type; restoreFrom reads them back through
				// the name attribute.
				tw.write("<Type name=\"" + type.getName() + "\" />");
			}
		}
		catch( IOException ex )
		{
			// IOException is rethrown as the session's runtime exception, keeping the message and
			// cause.
			throw new Session().nwSDKRE(null, ex.getMessage(), ex);
		}
	}

	static ItemTypeScope restoreFrom( Session session, XMLElement elItemTypes )
	{
		final Server server = session.getServer();
		final ItemTypeScope result = new ItemTypeScope();
		XMLElement[] children = elItemTypes.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			XMLElement el = children[i];
			String name = el.getAttributeValue( "name" );
			// A type that is not an Item.Type fails the cast; if find yields null, includeItemType
			// skips it.
			Item.Type type = (Item.Type) server.getTypes().find( name );
			result.includeItemType( type );
		}
		return result;
	}


	//------------------------------------------------------------------------
	private final Vector/*!Type*/	m_types = new Vector();
	private Hashtable				m_hash = null;

}
