package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.viewcomparemerge.Session;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ProcessItem is a conceptual entity which is a composite of all objects
 * (Tasks, Files, Folders and ChangeSessions) which are related to an Item in a
 * view for the purposes of traceability.  ProcessItem provides a set of
 * convenience methods for discovering and navigating through these
 * relationships.
 */
public final class ProcessItem
{
	private ViewMember        m_vm;
	private View              m_target;
	private LinkCache 		    m_internalLnkCache;
	private boolean   		    m_useLinkCache;

  /**
   * Instantiate a process item using an {@link com.cylavan.Item Item} or a
   * {@link com.cylavan.ChangePackage ChangePackage} as the {@link com.cylavan.ViewMember ViewMember}.
   * The {@link com.cylavan.View View} of the given ViewMember is used as the target view.
   * <p>
   * The {@link com.cylavan.ViewMember ViewMember} instance will also serve as the source or terminal
   * variable used to process relationship traversal.
   * </p>
   */
	public ProcessItem(ViewMember vm) 
	{
	  if ( vm == null )
	    Assert.nullArgument("ViewMember");
	  this.m_internalLnkCache = new LinkCache();
	  this.m_useLinkCache     = false;
	  // Only Items and ChangePackages are accepted. The target view is always the member's own
	  // view.
	  if ( ( vm instanceof Item ) || ( vm instanceof ChangePackage ) )
	  {
	    m_vm     = vm;
	    m_target = m_vm.getView();
	  }
	  else
	    throw new IllegalArgumentException(
	      Res.formatKey("ILLEGAL_PROCESS_ITEM_TYPE_FMT",
	                    new Object[] { vm.getType().getDisplayName() }));
	}

	// Ensure that process items are only created from vm objects if their
	// process item states are a superset of created state
	void verifyIsEnabled()
  {
    // When PI semantics disabled we can not resolve PI semantics
    Item.Type vmType = (Item.Type)m_vm.getType();
    Project   prj    = m_vm.getProject();
    boolean   pass   = true;

    EnumeratedProperty psProp = vmType.getStatusProperty();
    pass = pass && psProp != null;

    // Runs only when a status property exists, so psProp is non-null below. Every active state
    // must belong to that property. Every value the member reports for it must be an active state.
    // With no active states, any reported value fails the check.
    if ( pass && prj.isProcessItemRequired() )
    {
      EnumeratedValue[] enabledValues = prj.getActiveProcessItemStates(vmType);
      Hashtable         table         = new Hashtable();
      for(int i=0;i<enabledValues.length;i++)
      {
        pass = enabledValues[i].getParentProperty().getID() == psProp.getID();
        if ( !pass )
          break;
        table.put(new Integer(enabledValues[i].getCode()), Boolean.TRUE);
      }

      EnumeratedValue[] typeValues  = m_vm.getEnumeratedValues(psProp);
      for(int i=0;i<typeValues.length;i++)
      {
        if ( !table.containsKey(new Integer(typeValues[i].getCode())) )
        {
          pass = false;
          break;
        }
      }
    }
    
    if ( !pass )
      throw new IllegalArgumentException(
        Res.formatKey("ILLEGAL_PROCESS_ITEM_TYPE_FMT",
        new Object[] { m_vm.getType().getDisplayName() }));
  }

  /**
   * Instantiate a process item using an {@link com.cylavan.Item Item} 
   * as the {@link com.cylavan.ViewMember ViewMember} 
   * and a specific {@link com.cylavan.View View} as the target context
   * for the relationship traversal.
   * <p>
   * The view must belong to the same repository as the item's project,
   * otherwise an IllegalArgumentException is thrown.
   * </p>
   */
  public ProcessItem( Item item, View view )
  {
    if ( item == null )
      Assert.nullArgument("Item");
    if ( view == null )
      Assert.nullArgument("View");
    this.m_internalLnkCache = new LinkCache();
    this.m_useLinkCache     = false;
    boolean proceed = true;
    // Views and items from different repositories are rejected here. After this check proceed is
    // always true.
    if ( !( proceed = view.getServer().getRepositoryID().equals(item.getProject().getServer().getRepositoryID()) ) )
    {
      String errmsg = Res.getString("BAD_VIEW_FOR_PROCESS_ITEM_SCOPE");
      throw new IllegalArgumentException(errmsg);
    }
    
    if ( proceed )
    {
      m_vm      = item;
      m_target  = view;
    }
  }

  /**
   * Obtain the {@link com.cylavan.Item Item} used when instantiating this Process Item.  
   */
  public Item getItem()
  {
    if (m_vm instanceof Item)
      return (Item)m_vm;
    // A process item built from a ChangePackage has no Item to return.
    throw new IllegalStateException();
  }  
  
  /**
   * Obtain the out-going View used to reference and traverse relationship pins and support
   * the generation of appropriate revisions of Items, Folders and ChangeSessions which 
   * represent this ProcessItem notion in the context of the obtained View.
   */
  public View getTargetView()
  {
    return m_target;
  }
  
  /**
   * Get the {@link com.cylavan.ChangePackageCollection} of change packages
   * associated with the item specified at construction.
   */
  public ChangePackageCollection getChangePackages()
  {
    ChangePackageCollection cpBag = new ChangePackageCollection();
    // A change package process item yields only itself. Links and traces are not consulted.
    if (m_vm instanceof ChangePackage)
    {
      cpBag.add(m_vm, false);
      return cpBag;
    }    
    // Otherwise, assume m_vm is an Item
    Link[] links = fetchMyLinks();
    // Only child ends that are change packages in the target view are taken from links.
    for(int ii=0;ii<links.length;ii++)
    {
      Link.Endpoint endp = links[ii].getChildEndpoint();
      // Only consider links and endpoints in the application view
      if ( endp.getViewID() == m_target.getViewID() )
      {
        if ( endp.getType() instanceof ChangePackage.Type )
        {
          ViewMember childVm = endp.getDisembodiedViewMember();
          cpBag.add(childVm,false);
        }
      }
    }
    
    TraceCollection traces = this.m_vm.getServer().getApplication().getTraceFinder().getTraces(this.m_vm, TraceFinder.Direction.ANY, TraceFinder.PinType.ANY);
    
    Vector vector = new Vector();
    
    // Traces count in either direction. The other end must be a change package, and the end
    // matching m_vm is found by VMID.
    for(int i = 0; i < traces.size(); ++i)
    {
      Trace trace = traces.getAt(i);
      LinkValue source = trace.getSource();
      LinkValue target = trace.getTarget();
      
      if(source == null || target == null)
      {
        continue;
      }
      
      if(!source.isCylaVanLink() || !target.isCylaVanLink())
      {
        continue;
      }
      
      if(source.getVMID() == this.m_vm.getVMID())
      {
        if(target.getClassID() == this.m_vm.getServer().getTypes().CHANGE_PACKAGE.getClassID())
        {
          vector.add(target);
        }
      }
      else
      {
        if(target.getVMID() != this.m_vm.getVMID())
        {
          continue;
        }
        
        if(source.getClassID() == this.m_vm.getServer().getTypes().CHANGE_PACKAGE.getClassID())
        {
          vector.add(source);
        }
      }
    }

    if(this.m_vm.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
    {
      LinkValue.getHistory((LinkValue[])vector.toArray(new LinkValue[0]));
    }

    for(int i = 0; i < traces.size(); ++i)
    {
      Trace trace = traces.getAt(i);
      LinkValue source = trace.getSource();
      LinkValue target = trace.getTarget();
      
      if(source == null || target == null)
      {
        continue;
      }
      
      if(!source.isCylaVanLink() || !target.isCylaVanLink())
      {
        continue;
      }
      
      if(source.getVMID() == this.m_vm.getVMID())
      {
        if(target.getClassID() == this.m_vm.getServer().getTypes().CHANGE_PACKAGE.getClassID())
        {
          cpBag.add(target.toCylaVanItem(), false);
        }
      }
      else
      {
        if(target.getVMID() != this.m_vm.getVMID())
        {
          continue;
        }
        
        if(source.getClassID() == this.m_vm.getServer().getTypes().CHANGE_PACKAGE.getClassID())
        {
          cpBag.add(source.toCylaVanItem(), false);
        }
      }
    }

    return cpBag;
  }

	/**
	 * Convenience method to return a <code>ViewMemberCollection</code> object containing all of the 
	 * {@link com.cylavan.ViewMember ViewMember} objects for this {@link com.cylavan.ProcessItem ProcessItem}.
	 */
	public ViewMemberCollection resolve() 
	{
	  Hashtable table = new Hashtable();
	  
	  // If this is already a change package, resolve that immediately
	  if ( m_vm instanceof ChangePackage )
	  {
	    resolveChangePackage((ChangePackage)m_vm,table);
	  }

	  // Process tasks that are not derived shares get special processing
	  else if(isProcessTask(m_vm))
	  {
	    resolveProcessTask((Task)m_vm, table);
	  }

	  // Handle all other cases
	  else
	  {
	    resolveOther(m_vm,table);
	  }

	  // The result follows the Hashtable's key order, not the order revisions were found.
	  Item[] vms = new Item[ table.size() ];
	  Object[] keys = table.keySet().toArray();
	  for(int ii=0, jj=0;ii<keys.length;ii++,jj++)
	  {
	    Object key = keys[jj];
	    vms[jj]    = (Item)table.get(key);
	  }
	  return new ViewMemberCollection(vms,true);
	}

	private boolean isProcessTask(ViewMember own)
	{
	  // Not a task?  Then quit quick
	  if ( !( own instanceof Task ) )
	    return false;
	  
    // Not a process task?  Then quit quick.
	  if ( !((Task)own).isProcessTask() )
	    return false;
	  
	  // A process task counts only when its ShareState is not DERIVED_SHARE.
	  if ( own.getIntegerValue(own.getType().getProperties().find("ShareState")) != ViewMember.ShareState.DERIVED_SHARE.getID() )
	  {
      return true;
	  }
    return false;
	}
	
	//
	// Resolving interface for manipulating resolution types
	//
	
	private void resolveChangePackage(ChangePackage cp, Hashtable result)
	{
    addItemRevisions(result, cp.resolve().toArray());	  
	}
	
  private void resolveProcessTask(Task own, Hashtable result)
  {
    // Tasks used for check-in skip the attachment and resolve only their relationships.
    if ( !( own.getUsage().equals(Task.ProcessUsage.CHECKIN) ) )
    {
      int attachmentID = ChangeSession.getAttachmentID(own);
      // -1 means the task carries no change session attachment.
      if ( attachmentID != -1 )
      {
        // Create a temporary file in the system temp dir.
        java.io.File vcfile = null;
        try 
        {   
          // If no attachment matches the ID, the empty temp file is still passed to
          // Session.resolve.
          vcfile = java.io.File.createTempFile("processitem", ".vcmx");
          Content contents[] = own.getAttachments();
          for(int ii=0;ii<contents.length;ii++)
          {
            if(contents[ii].getID() == attachmentID)
            {
              contents[ii].toFile(vcfile);
            }
          }
          // Resolve the item revisions recorded in the change session attachment
          addItemRevisions(result, Session.resolve(m_target, vcfile).toArray());
        }
        catch (IOException ioe)
        {
          // I/O failures are rethrown wrapped. Runtime failures below are swallowed, so the
          // relationship resolution after this block still runs.
          ProtocolException.CommandExceptionEx ce = new ProtocolException.CommandExceptionEx();
          throw ce.nwSDKRE(ioe);
        }
        // Just fail silently
        catch ( RuntimeException re )
        {
        }
        finally
        {
          // The temp file is removed on every path, including the wrapped rethrow.
          if ( vcfile != null )
            vcfile.delete();
        }
      }
    }             

    // Now resolve relationships to the task
    resolve(own, result, false);
  }

  private void resolveOther(ViewMember own, Hashtable result)
  {
    resolve(own, result, true);
  }

	/**
	 * Resolves own's relationships into result. Traces come first, in two passes over the same
	 * filters. Links come next. syncWithPI is true only when called from resolveOther, so linked
	 * process tasks and change packages are followed one level. The call from resolveProcessTask
	 * passes false and never reaches resolveProcessTask again.
	 */
	private void resolve(ViewMember own, Hashtable result, boolean syncWithPI) 
	{
    //The integration with pinning and Items must be processed in the view context applicable to the 
    //item, not the business data.  So IE: the view that contains the item.getViewID() applies to the relationship pins.
	  
	  TraceCollection traces = own.getServer().getApplication().getTraceFinder().getTraces(own, TraceFinder.Direction.ANY, TraceFinder.PinType.ANY);
	  own.getView().getChangePackages();
	  
	  // In a reference view, each trace is replaced by the entry with the same ID in the view's
	  // own trace collection. All later passes then read the view's copy, not the one the trace
	  // finder returned.
	  if(own.getView().isReference())
	  {
	    TraceCollection referenceTraces = own.getView().getTraces();
	    TraceCollection result_traces = new TraceCollection();
	    
	    Trace[] ft = (Trace[])traces.toArray(new Trace[0]);
	    
	    for(int i = 0; i < ft.length; ++i)
	    {
	      result_traces.add(referenceTraces.find(ft[i].getID()));
	    }
	    
	    traces = result_traces;
	  }
	  
	  // Collect the change package link values so their history can be fetched in one call
    Vector vector = new Vector();
    
    // This pass uses the same tests as the second pass below. So the link values gathered here are
    // exactly the change package ends that pass will resolve.
    for(int i = 0; i < traces.size(); ++i)
    {
      Trace trace = traces.getAt(i);
      LinkValue source = trace.getSource();
      LinkValue target = trace.getTarget();
      
      if(source == null || target == null)
      {
        continue;
      }
      
      if(!source.isCylaVanLink() || !target.isCylaVanLink())
      {
        continue;
      }
      
      if(source.getVMID() == own.getVMID())
      {
        if(target.getClassID() == own.getServer().getTypes().CHANGE_PACKAGE.getClassID())
        {
          vector.add(target);
        }
      }
      else if(target.getVMID() == own.getVMID())
      {        
        if(source.getClassID() == own.getServer().getTypes().CHANGE_PACKAGE.getClassID())
        {
          vector.add(source);
        }
      }
    }


    // Runs only on servers that report release twelve features. Its return value is not used here.
    if(this.m_vm.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
    {
      LinkValue.getHistory((LinkValue[])vector.toArray(new LinkValue[0]));
    }
	  
    
	  // Change package ends are resolved in full. Other ends count only when internal to the
	  // target view, and are resolved into it.
	  for(int i = 0; i < traces.size(); ++i)
	  {
	    Trace trace = traces.getAt(i);
	    LinkValue source = trace.getSource();
	    LinkValue target = trace.getTarget();
	    
	    if(source == null || target == null)
	    {
	      continue;
	    }
	    
	    if(!source.isCylaVanLink() || !target.isCylaVanLink())
	    {
	      continue;
	    }
	    
	    if(source.getVMID() == own.getVMID())
	    {	      
	      if(target.getClassID() == own.getServer().getTypes().CHANGE_PACKAGE.getClassID())
	      {
	        ViewMember cp = target.toCylaVanItem();
	        ViewMember cp2 = own.getView().findViewMember((ViewMember.Type)cp.getType(), cp.getVMID());
	        
	        // Copies the four commit fields from the change package held in own's view onto the
	        // one built from the trace, before it is resolved. When own's view has no such member,
	        // the trace's values are left as they are.
	        if(cp2 != null)
	        {
	          ((ViewMember.ViewMember_Data)cp.getCachedObject()).putByName("TransactionID", ((ViewMember.ViewMember_Data)cp2.getCachedObject()).getByName("TransactionID"));
	          ((ViewMember.ViewMember_Data)cp.getCachedObject()).putByName("CommitUserID",  ((ViewMember.ViewMember_Data)cp2.getCachedObject()).getByName("CommitUserID"));
	          ((ViewMember.ViewMember_Data)cp.getCachedObject()).putByName("CommitTime",    ((ViewMember.ViewMember_Data)cp2.getCachedObject()).getByName("CommitTime"));
	          ((ViewMember.ViewMember_Data)cp.getCachedObject()).putByName("TargetViewID",  ((ViewMember.ViewMember_Data)cp2.getCachedObject()).getByName("TargetViewID"));
	        }
	        
	        this.resolveChangePackage((ChangePackage)cp, result);
	      }
	      else if(target.isInternalTo(this.getTargetView()))
        {
          this.addItemRevision(result, (Item)target.resolveTo(this.getTargetView()));
        }
	    }
	    else if(target.getVMID() == own.getVMID())
	    {	      
        if(source.getClassID() == own.getServer().getTypes().CHANGE_PACKAGE.getClassID())
        {
          ViewMember cp = source.toCylaVanItem();
          ViewMember cp2 = own.getView().findViewMember((ViewMember.Type)cp.getType(), cp.getVMID());
          
          if(cp2 != null)
          {
            ((ViewMember.ViewMember_Data)cp.getCachedObject()).putByName("TransactionID", ((ViewMember.ViewMember_Data)cp2.getCachedObject()).getByName("TransactionID"));
            ((ViewMember.ViewMember_Data)cp.getCachedObject()).putByName("CommitUserID",  ((ViewMember.ViewMember_Data)cp2.getCachedObject()).getByName("CommitUserID"));
            ((ViewMember.ViewMember_Data)cp.getCachedObject()).putByName("CommitTime",    ((ViewMember.ViewMember_Data)cp2.getCachedObject()).getByName("CommitTime"));
            ((ViewMember.ViewMember_Data)cp.getCachedObject()).putByName("TargetViewID",  ((ViewMember.ViewMember_Data)cp2.getCachedObject()).getByName("TargetViewID"));
          }
          
          this.resolveChangePackage((ChangePackage)cp, result);
        }
        else if(source.isInternalTo(this.getTargetView()))
        {
          this.addItemRevision(result, (Item)source.resolveTo(this.getTargetView()));
        }
	    }
	  }
    
		//First retrieve links associated with 'parent'
		Link[] fetchedLinks = own.findLinks();
		//If there were any links, build a ViewMemberCollection with references 
		//to all Items found as children in these links
		ViewMemberCollection vmc = new ViewMemberCollection( own );
		// The first pass gathers the child ends of process links so their history is fetched once.
		// The second pass resolves each link against m_target using that shared history.
		for(int ii=0;ii<fetchedLinks.length;ii++)
		{
			Link lnk = fetchedLinks[ii];
			if (isProcessLink(lnk,own))
			{
		    vmc.add( lnk.getChildEndpoint().resolve(),
		    		     false);
			}
		}
		//Establish a version history for the ViewMemberCollection used
		//to target our ultimate search output.  
		ViewMemberCollection.HistoryContainer history_container = vmc.getHistory();
		for(int ii=0;ii<fetchedLinks.length;ii++)
		{
			Link lnk = fetchedLinks[ii];
			Link.Endpoint endp = lnk.getChildEndpoint(); 
			//Test the link to determine item ownership
			//Only consider files and folders to determine ownership
      if ( isProcessLink(lnk,own) )
      {
      	Item linkedItem     = (Item)endp.resolve(m_target, history_container);
      	addItemRevision(result, linkedItem);
      }
      else if ( syncWithPI && ( endp.getViewID() == m_target.getViewID() ) )
      {
        // Change packages and process tasks in the target view are resolved as well
        if ( endp.getType() instanceof ChangePackage.Type )
        {
          ChangePackage lnk_cp = (ChangePackage)endp.resolve(m_target, history_container);
          resolveChangePackage(lnk_cp,result);
        }
        else
        {
          // See if the link has an end point that is a process item
          Task epEP = (Task)getEnhancedPI(endp);
          if ( epEP != null )
            resolveProcessTask(epEP,result);
        }
      }
		}

	}
		
	private Item getEnhancedPI(Link.Endpoint endpoint)
  {
    // Only check Task types
    if ( !( endpoint.getType() instanceof Task.Type ) )
      return null;
    
    //Endpoint ViewID must match this object's view ID
    if ( endpoint.getViewID() != m_target.getViewID() )
      return null;
    
    // Besides the Task.Type check, the type name must be exactly "Task". The endpoint must also be
    // a process task that is not a derived share.
    if( !"Task".equals(endpoint.getType().getName()) )
      return null;
    
    Task own = (Task)endpoint.resolveToDisembodiedRevision();
    // Only return process tasks
    if ( !own.isProcessTask() )
      return null;

    // That have a ShareType that is not DERIVED_SHARE
    if ( own.getIntegerValue( own.getProperties().SHARE_STATE ) == ViewMember.ShareState.DERIVED_SHARE.getID() )
      return null;

    return own;
  }

	//
	// Collection clients to manage the target resolution
	//
	
	private void addItemRevisions(Hashtable result, Object[] items)
	{
	  // Using a map add all the Item objects to make sure we are not adding the same
	  // item revision more than once.
    for(int ii=0;ii<items.length;ii++)
    {
      Item item = (Item)items[ii];
      addItemRevision(result,item);
    }
	}

	private void addItemRevision(Hashtable result, Item vm)
  {
    // Null items and items outside the target view are dropped. Items are keyed by item ID, object
    // ID and revision, so a revision reached by several paths is stored once, and the last put
    // replaces the earlier one.
    if ( vm != null && vm.getView().equals(this.getTargetView()) )
      result.put(new RevKey(vm), vm);
  }
		
	//
	// Support structures to map out key'ing process
	//

	private final static class RevKey
	{
	  private final int m_itemID;
	  private final int m_objectID;
	  private final int m_revisionNumber;
	  
	  public RevKey(Item vm)
	  {
	    m_itemID         = vm.getItemID();
	    m_objectID       = vm.getObjectID();
	    m_revisionNumber = vm.getRevisionNumber();
	  }
	  
	  public boolean equals(Object other)
	  {
	    if ( this == other )
	      return true;
	    if ( other instanceof RevKey )
	    {
	      RevKey its = (RevKey)other;
	      return  ( ( m_itemID == its.m_itemID ) &&
	                ( m_objectID == its.m_objectID ) &&
	                ( m_revisionNumber == its.m_revisionNumber ) );
	    }
	    return false;
	  }
	  
	  public int hashCode()
	  {
	    // Combines the three fields that equals compares, so equal keys hash alike. Item 5, object
	    // 7, revision 2 gives 5*37+7 = 192, then 192*37+2 = 7106.
	    int result = m_itemID;
	    result = 37 * result + m_objectID;
	    result = 37 * result + m_revisionNumber;
	    return result;
	  }
	}
	
	//
	// Supporting APIs to map out disembodied status discovery
	//
	
	private boolean isProcessLink(Link lnk, ViewMember own)
	{
	  Link.Endpoint parent = lnk.getParentEndpoint();
	  Link.Endpoint child  = lnk.getChildEndpoint();
	  // A process link has its parent pinned to own and its child pinned in the target view, and
	  // the child must be a File or a Folder.
	  return ( ( isPinnedToMe(parent,own) ) &&
	           ( isPinnedToMyView(child,m_target) ) &&
	           ( ( child.getType() instanceof File.Type ) ||
	             ( child.getType() instanceof Folder.Type ) ) );
	}
	
  //Test to see if the specified LinkEndpoint is pinned to my ViewMember context.
	//The ViewMember context is determined via ViewMember object identifier
	private static boolean isPinnedToMe(Link.Endpoint ep, ViewMember vm) 
  {
    boolean is_pinned  = ep.isPinned();
    boolean is_same_vm = (ep.getVMID() == vm.getVMID());

    //The endpoint must reference the same or an earlier revision of the view member,
    //either through an older object id or the same object id with a revision
    //number not greater than the view member's
    boolean is_same_rev_by_vmid = ( ( ( ep.getObjectID() == vm.getObjectID() ) &&
                                      ( ep.getRevisionNumber() <= vm.getRevisionNumber() ) ) ||
                                      ( ep.getObjectID() < vm.getObjectID() ));
    
    // Needs a pinned endpoint on the same VMID at this revision or earlier. For a member at object
    // ID 10, revision 3: object 10 revision 2 passes, object 10 revision 4 fails, and object 9
    // passes at any revision.
    return is_pinned && is_same_vm 
                     && is_same_rev_by_vmid;
  }

  private static boolean isPinnedToMyView(Link.Endpoint ep, View myView)
  {
    return ep.isPinned() && ( ep.getViewID() == myView.getViewID() );
  }

  //
  // Low-common cache accessors 
  //
	void fetchFromLinkCache(boolean useIt)
	{
		m_useLinkCache = useIt;
	}
	
	Link[] fetchMyLinks()
	{
		// Both constructors leave the cache off until fetchFromLinkCache(true) is called.
		return m_useLinkCache 
		       ? m_internalLnkCache.getLinks(m_vm) :
		         m_vm.findLinks();
	}

	public int hashCode()
  {
    int result = m_vm.getVMID();
    result = 37 * result + m_target.getID();
    return result;
  }
  
  public boolean equals(Object other)
  {
    boolean isEqual = false;
    // Identical references are equal. Null and non-ProcessItem arguments fall into this branch and
    // compare unequal.
    if ( ( this == other ) ||
         ( other == null ) ||
         ( !( other instanceof ProcessItem ) ) )
    {
      isEqual = this == other;
    }
    else
    {
      ProcessItem otherPI = (ProcessItem)other;
      // m_vm is compared by reference and the target view by ID. hashCode uses VMID and view ID,
      // so equal objects share a hash.
      isEqual = ( ( m_vm == otherPI.m_vm ) &&
                  ( m_target.getID() == otherPI.m_target.getID() ) );
    }
    return isEqual;
  }
}
