package com.cylavan.viewcomparemerge;

import com.cylavan.ChangePackage;
import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.ProcessItem;
import com.cylavan.Sprint;
import com.cylavan.Story;
import com.cylavan.TypeCollection;
import com.cylavan.View;
import com.cylavan.ViewMember;
import com.cylavan.ViewMemberCollection;
import com.cylavan.util.Assert;
import com.cylavan.xml.XMLElement;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;

/**
 * <p>Specifies that all Items referenced by a Process Item are to be included
 * in a comparison or merge.</p>
 */
public class ProcessItemScope extends Scope
{
	/**
	 * Specifies links from the Process Item or Change Package itself,
	 * rather than the links attached to the Process Item or Change
	 * Package's Item.
	 *
	 * @param processItemIn The ViewMember whose links are traversed
	 */
	public ProcessItemScope( ViewMember processItemIn )
	{
		super();
		// This object is built only for its constructor's handling of processItemIn, and is then
		// discarded.
		new ProcessItem( processItemIn );

		m_types = null;
		m_items = null;
		m_vm = processItemIn;
		// A ViewMember that is not an Item can only contribute its links.
		m_bLinksOnly = !( processItemIn instanceof Item );
	}


	/**
	 * @param fBaseline when <code>true</code>, only the Items linked to
	 * <var>itemIn</var> are included, not <var>itemIn</var> itself.
	 */
	public ProcessItemScope( Item itemIn, boolean fBaseline )
	{
		if( itemIn == null )
		{
			Assert.nullArgument( "Item" );
		}

		itemIn.getParentFolder();

		m_types = null;
		m_items = null;
		m_vm = itemIn;
		m_bLinksOnly = fBaseline;
	}

    public String getDescription()
    {
        if ( m_vm != null )
            return Res.formatKey(
                    "SOURCE_ITEMS_LINKED_VIA_PROCESS_LINKS_TO",
                    new String[]{ m_vm.getDisplayName() } );
        return "";
    }

	/**
	 * Returns the included item revisions, refreshing the scope first if
	 * it hasn't been resolved yet.
	 */
	Item[] resolve( Session session )
	{
		// Resolves lazily: the first call refreshes, and later calls reuse the stored items.
		if( m_items == null )
		{
			refresh( session );
		}

		return m_items.getItemRevisions();
	}

	public boolean isFullScope( Item.Type aType )
	{
		return false;
	}

	public void refresh( Session session )
	{
		if( m_vm == null )
			Assert.internalError( "ProcessItemScope.refresh()" );

		// Both holders are replaced on each refresh, so repeated refreshes do not pile up items.
		m_types = new ItemTypeScope();
		m_items = new ScopeHelper();

		final View srcView = session.getSourceView();
		boolean bIsFirst = !m_bLinksOnly; // if links-only, then don't include the real item revision

		// can't include the real item if not in the same view as the process item
		if (srcView.getViewID()!=m_vm.getView().getViewID())
			bIsFirst = false;

		ProcessItem processItem = null;
		// A change package only supplies its links; it is never added as an item itself.
		if (m_vm instanceof ChangePackage)
		{
			processItem = new ProcessItem( m_vm );
			bIsFirst = false; // we are using the change package itself
		}
		else if (bIsFirst)
		{
			// When the item itself is included, its links are read in the view found by
			// getViewForRestore rather than in the source view.
			processItem = new ProcessItem((Item)m_vm, ScopeHelper.getViewForRestore( session, (ViewMember.Type)m_vm.getType(), m_vm.getID() ));
		}
		else
		{
			processItem = new ProcessItem( (Item)m_vm, srcView );
		}

		// The item is added before its links, so its type is in m_types as well.
		if (bIsFirst)
		{
			addItemRevision( (Item)m_vm );
		}

		ViewMemberCollection links = processItem.resolve();

		for (int i=0; i< links.size(); i++)
		{
			Item item = (Item) links.get(i);
			if (item instanceof Story || item instanceof Sprint)
				continue; // sprints and stories are not included
			addItemRevision( item );
		}
	}

	void populate( Session session )
	{
		// This needs an earlier refresh, since m_items is created there.
		m_vm.getCache().populate( session.propertiesFor( m_vm.getType(), session.getOptions(), true, false, false ));
		m_items.populate( session );
	}

	Scope rebuild( Session session )
	{
		// The process item is looked up by ID in the session's source view; if it is not there,
		// this throws.
		final ViewMember myeq =
			session.getSourceView().findViewMember( (ViewMember.Type)m_vm.getType(),	m_vm.getID() );

		if (myeq == null)
			throw new Session().nwSDKRE(
					"CANNOT_REBUILD_PI_SCOPE_FMT",
					Res.formatKey(
						"CANNOT_REBUILD_PI_SCOPE_FMT",
						new String[]{ m_vm.getDisplayName(),
									  session.getSourceView().getName() }
						));

		ProcessItemScope result = null;

		// If the ProcessItemScope was created around an item then
		if ((myeq instanceof Item))
			result = new ProcessItemScope( (Item)myeq, m_bLinksOnly );
		else // it was created around a change package, so we don't bother with the link type because it won't be used
			result = new ProcessItemScope( myeq );

		return result;
	}

	ViewMemberCollection getProcessItemsInScope()
	{
		return new ViewMemberCollection( m_vm );
	}

	Object getTypesInScope( Session session )
	{
		// Unlike ItemTypeScope, this returns the process item itself, not types.
		return new ViewMember[] { m_vm };
	}

	private void addItemRevision( Item itemRevIn )
	{
		final Item.Type type = (Item.Type) itemRevIn.getType();
		m_types.includeItemType( type );
		m_items.addItemRevision( itemRevIn );
	}

	public TypeCollection getItemTypes()
	{
		// getItemTypes, getItems and getIncludedRevision throw IllegalStateException until refresh
		// or resolve has run.
		if( m_types == null )
		{
			throw new IllegalStateException();
		}
		return m_types.getItemTypes();
	}

	Item[] getItems( Item.Type typeIn )
	{
		if( m_items == null )
		{
			throw new IllegalStateException();
		}
		return m_items.getItems( typeIn );
	}

	public Item getIncludedRevision( Item itemIn )
	{
		if( m_items == null )
		{
			throw new IllegalStateException();
		}
		return m_items.getIncludedRevision( itemIn );
	}

	boolean isUnambiguouslyInScope( Item itemIn )
	{
		return getIncludedRevision( itemIn )!=null;
	}

	boolean isImplicitlyInScope( Folder folderIn )
	{
		if( folderIn == null )
		{
			Assert.nullArgument( "Folder" );
		}
		// A folder is implied when it is the parent of an included item but is not included
		// itself.
		return( m_items.isImpliedParent( folderIn ) &&
			  ! m_items.isExplicitlyIncludedRevision( folderIn ) );
	}

	boolean areUnmatchedTargetsInScope()
	{
		return false;
	}

	boolean areNotInViewFilesInScope()
	{
		return false;
	}

	boolean isLegal( Session session )
	{
		if( m_items != null )
		{
			// Every included revision must come from the session's source view.
			final Item[] truth = m_items.getItemRevisions();
			for( int i = 0; i < truth.length; i++ )
			{
				if( ! truth[i].getView().equals( session.getSourceView() ) )
				{
					return false;
				}
			}
		}
		return true;
	}

	int countItems()
	{
		// Counts the process item plus its items; this needs refresh to have run.
		return 1 + m_items.countItems();
	}

	void saveTo( Writer tw )
	{
		if( m_vm == null )
			Assert.internalError( "ProcessItemScope.saveTo()" );

		try
		{
			tw.write( "<ProcessItem>" );
			tw.write( ScopeHelper.serialize( m_vm ) );
			// The flag is written as true or false and read back by restoreFrom.
			tw.write( MessageFormat.format( "<LinksOnly value=\"{0}\" />",  new Object[]{ Boolean.valueOf( m_bLinksOnly ) } ) );
			tw.write( "</ProcessItem>" );
		}
		catch( IOException ex )
		{
			throw new Session().nwSDKRE( null, ex.getMessage(), ex );
		}
	}

	static ProcessItemScope restoreFrom( Session session, XMLElement child )
	{
		child = child.getChild( "ProcessItem" );
		XMLElement itemEl = child.getChild( "Item" );
		// A non-numeric item attribute makes parseInt throw NumberFormatException.
		int itemId = Integer.parseInt( itemEl.getAttributeValue( "item" ) );
		ViewMember.Type processItemType = (ViewMember.Type)session.getServer().getTypes().find( itemEl.getAttributeValue( "type" ) );
		View srcView = ScopeHelper.getViewForRestore( session,  processItemType, itemId );
		ViewMember vm = ScopeHelper.restore( session, srcView, itemEl, null );
		// For a change package, LinksOnly is not read; the ViewMember constructor works the flag
		// out for itself.
		if (vm instanceof ChangePackage )
			return new ProcessItemScope( (ChangePackage)vm );

		final Item item = (Item)vm;
		child = child.getChild( "LinksOnly" );
		// Any value other than "true", in any letter case, reads as false.
		boolean linksOnly = new Boolean( child.getAttributeValue( "value" ) ).booleanValue();
		return new ProcessItemScope( item, linksOnly );
	}

	//------------------------------------------------------------------------
	private final ViewMember m_vm;
	private final boolean m_bLinksOnly;
	private ItemTypeScope m_types = null;
	private ScopeHelper m_items = null;
}
