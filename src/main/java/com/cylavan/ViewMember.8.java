package com.cylavan;

import com.cylavan.events.ViewMemberUpdateEvent;
import com.cylavan.events.ViewMemberUpdateListener;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import java.util.BitSet;
import java.util.EventListener;
import java.util.Hashtable;

public abstract class ViewMember
    
    extends VersionedObject
    
    implements LockableObject, ISecurable
{
    /*package*/ static class ViewMember_Cache extends TypedResource_Cache
	{
		
     /**
      * Carries the cache, queue, ID and data so dispatch can run later on the queue.
      */
     private static final class RunnableEx implements Runnable {
     	
         private final MPXEventQueue q;
         private final int vmID;
         private final ViewMember_Data data;
         private final ViewMember_Cache m_cache;
     	
         private RunnableEx(ViewMember_Cache cache, MPXEventQueue q, int vmID,
					ViewMember_Data	data)
		{
         	m_cache = cache;
         	this.q = q;
			this.vmID = vmID;
			this.data = data;
		}
		
         public void run()
		{
			m_cache.invokeMPXViewMemberEventMarshalers(q, vmID, data);
		}
     }
		
        /**
         * Describes one load: the view, the property bits to fetch, whether to refresh, and an
         * optional listener for changes.
         */
        final static class Repository
        {
        	private View m_view;
        	private BitSet m_bits;
        	private boolean m_bRefresh;
        	private EventListener m_listener;
        	
        	Repository(View view, BitSet bits, boolean bRefresh, EventListener listener)
        	{
	    		m_view = view;
	    		m_bits = bits;
        		m_bRefresh = bRefresh;
        		m_listener = listener;        		
			}
			public View getView()
			{
				return m_view;
			}
			public BitSet getBits()
			{
				return m_bits;
			}
			public boolean isRefresh()
			{
				return m_bRefresh;
			}
			public EventListener getListener()
			{
				return m_listener;
			}
        }
        
		/*
		   Copy the member before the update so that listeners get
		   both the old and the new state
		 */
        public void updateCachedObject(Object repositoryObj, CacheRef ref, Cacheable updateObj)
        {
        	// The old copy is made only when a listener will receive it. It must be taken before
        	// super.updateCachedObject changes the member.
        	Repository repository = (Repository)repositoryObj;
        	EventListener listener = repository.getListener();
        	ViewMember member = (ViewMember)ref;
        	ViewMember copy = null;
        	if (listener != null)
        		copy = member.copyViewMember(1);
        	super.updateCachedObject(repository, ref, updateObj);
        	if (listener != null)
        		onChanged(copy, member, listener);
        }
        
        protected void onChanged(ViewMember from, ViewMember to, EventListener listener)
        {
        	// Listeners of any other type are silently not notified.
        	if (listener instanceof ViewMemberUpdateListener)
        	{
	        	ViewMemberUpdateEvent event = new ViewMemberUpdateEvent(from, to);
	        	((ViewMemberUpdateListener)listener).changed(event);
        	}
        }
                
        /**
         * This cache does not create refs or list IDs itself. Reaching these methods reports an
         * internal error.
         */
        public CacheRef newCacheRef(Object repositoryObj, Cacheable nIDOrValue)
        {
        	Assert.internalError("ViewMember_Cache.newCacheRef()");
        	return null;
        }

        public int[] fetchAllIDs(Object repositoryObj)
        {
        	Assert.internalError("ViewMember_Cache.fetchAllIDs()");
        	return new int[0];
        }

        /**
         * The index entry is removed before super.discard, because getObjectID reads the cached
         * data. Uncached IDs are ignored.
         */
        public void discard(int nID)
		{
			ViewMember_Data vm = (ViewMember_Data)getCached(nID);
			if (vm != null)
			{
				removeViewMemberIDForObjectID(vm);
				super.discard(nID);
			}
		}
		
		/**
		 * The object-ID index must be cleared with the cache, or it would point at view members no
		 * longer held.
		 */
		public void discardAll()
		{
			super.discardAll();
			m_ObjectIDsToViewMemberIDs.clear();
		}

        /**
        	Return a BitSet representing the named properties
        */
        BitSet getBitsForPropertyNames(com.cylavan.Type type, String[] propNames)
        {
        	refreshTypeInfo(type);
        	return getBitsForPropertyNames(propNames);
        }

		private void refreshTypeInfo(com.cylavan.Type type)
		{
			// The type must match this cache's type, or the property indices would belong to a
			// different class.
			if (type.getClassID() != getTypeData().getID())
				Assert.internalError(
					"ViewMember_Cache.refreshTypeInfo(), typeClassID="
					+ type.getClassID()
					+ ", getTypeData().getID()="
					+ getTypeData().getID());
			int size = type.getCacheablePropertyCount();
			int idIndex = type.indexForName("ID");
			// Type info is rebuilt only the first time, or when the type now reports more
			// cacheable properties and has an ID property. A smaller or ID-less type never
			// replaces tables that are already built.
			if ((m_nCacheableProperties == -1)
				|| ((m_nCacheableProperties < size) && (idIndex > -1)))
			{
				m_nCacheableProperties = size;
				Property[] values = (Property[])type.getProperties().toArray(new Property[0]);
				for (int i = 0; i < values.length; i++)
				{
					Property property = values[i];
					m_PidToIsRevisionIndependent.put(
								Variant.toInteger(property.getID()),
								Variant.toBoolean(property.isRevisionIndependent()));
					BitSet propBits = new BitSet(m_nCacheableProperties);
					setBitsForProperty(propBits, property);
					m_PropertyNamesToBitSets.put(Variant.toString(property.getName()),
												   propBits);
				}
				REVISION_NUMBER = "RevisionNumber";
				if (idIndex != -1)
					OBJECT_ID_INDEX = idIndex;
				else
					OBJECT_ID_INDEX = type.indexForName("ID");
				REVISION_NUMBER_INDEX = type.indexForName("RevisionNumber");
				CONFIGURATION_TIME_INDEX = type.indexForName("ConfigurationTime");
			}
		}
		
        private BitSet getBitsForPropertyNames(String[] propNames)
        {
        	// Returns null until refreshTypeInfo has run once.
        	if (m_nCacheableProperties == -1)
        		return null;
        	BitSet bits = new BitSet(m_nCacheableProperties);
			// An empty name array is treated like null, so it selects every cacheable property.
			if ((propNames != null) && (propNames.length == 0))
				propNames = null;
			if (propNames != null)
			{
		        for (int i = 0;
		        			i < propNames.length;
		        			i++)
		        {
		        	BitSet propBits = (BitSet)m_PropertyNamesToBitSets.get((String)propNames[i]);
		        	if (propBits != null)
		            	bits.or(propBits);
		        }
			    // ID, revision number and configuration time are always added to a named subset.
			    // getObjectID, getRevisionNumber and getConfigurationTime read these indices from
			    // cached data.
			    bits.set(OBJECT_ID_INDEX);
			    if (REVISION_NUMBER_INDEX >= 0)
					bits.set(REVISION_NUMBER_INDEX);
			    if (CONFIGURATION_TIME_INDEX >= 0)
					bits.set(CONFIGURATION_TIME_INDEX);
			}
			else
			{
				for (int i = 0; i < m_nCacheableProperties; i++)
					bits.set(i);				
			}
        	return bits;
        }
        
        private void setBitsForProperty(BitSet bits, Property property)
        {
        	// A client-calculated property has no cache slot of its own. It selects, recursively,
        	// the bits of the properties it depends on. A negative cache index sets no bit.
        	if (!property.isClientCalculated())
        	{
	        	int cacheIndex = property.getCacheIndex();
	        	if (cacheIndex >= 0)
        			bits.set(cacheIndex);
        	}
        	else
        	{
        		Property[] dependents = property.getMyDependents();
	        	for (int j = 0; j < dependents.length; j++)
	        		setBitsForProperty(bits, (Property)dependents[j]);
        	}
        }
        
        /**
         * Only the first m_nCacheableProperties bits are compared. A null sup covers only a null
         * sub.
         */
        boolean isSubsetOf(BitSet sub, BitSet sup)
        {
        	boolean bResult = true;
        	if (sup != null)
        	{
				for (int i = 0;
					(i < m_nCacheableProperties) && bResult;
					i++)
					bResult = !sub.get(i) || sup.get(i);
        	}
        	else
        	{
        		if (sub != null)
        			bResult = false;
        	}
        	return bResult;
        }
        
        public int[] getViewMemberIDsForObjectID(int nObjectID)
        {
        	int[] viewMemberIDs = (int[])m_ObjectIDsToViewMemberIDs.
								get(new Integer(nObjectID));
        	return viewMemberIDs;
        }
        
        private void addViewMemberIDForObjectID(ViewMember_Data data)
        {
        	int nObjectID, nViewMemberID;
        	
        	if (data != null)
        	{
	        	nViewMemberID = getViewMemberID(data);
	        	nObjectID = getObjectID(data);
        	
	        	addViewMemberIDForObjectID(nViewMemberID, nObjectID);
        	}
        }
        
        /**
         * An object ID of -1 is never indexed. A view member ID already listed is not added twice.
         */
        private void addViewMemberIDForObjectID(int nViewMemberID, int nObjectID)
        {
            if (nObjectID != -1)
            {
	        	int[] viewMemberIDs = getViewMemberIDsForObjectID(nObjectID);
	        	int index = findViewMemberID(nViewMemberID, viewMemberIDs);
	        	if (index < 0)
	        	{
	        		int[] temp;
	        		if (viewMemberIDs != null)
	        		{
	        			// The array is replaced, not edited, so a caller still looping over an
	        			// array returned earlier is not disturbed.
	        			temp = new int[viewMemberIDs.length + 1];
	        			System.arraycopy(
	        				viewMemberIDs,
	        				0,
	        				temp,
	        				0,
	        				viewMemberIDs.length);
	        			temp[viewMemberIDs.length] = nViewMemberID;
	        		}
					else
					{
						temp = new int[1];
						temp[0] = nViewMemberID;
					}
					m_ObjectIDsToViewMemberIDs.put(
								Variant.toInteger(nObjectID),
								temp);
            	}
        	}
        }

        private void removeViewMemberIDForObjectID(ViewMember_Data vmData)
        {
        	int nObjectID, nViewMemberID;
        	
        	if (vmData != null)
        	{
	        	nViewMemberID = getViewMemberID(vmData);
        		nObjectID = getObjectID(vmData);
	        	removeViewMemberIDForObjectID(nViewMemberID, nObjectID);
        	}
        }
        
        /**
         * Example: removing 7 from [4, 7, 9] (index 1) copies [4], then [9], giving [4, 9].
         * Removing the only ID drops the key.
         */
        private void removeViewMemberIDForObjectID(int nViewMemberID, int nObjectID)
        {
			int[] viewMemberIDs = getViewMemberIDsForObjectID(nObjectID);
        	int index = findViewMemberID(nViewMemberID, viewMemberIDs); 

        	if (index >= 0)
        	{
        		if (viewMemberIDs.length > 1)
        		{
        			int[] temp = new int[viewMemberIDs.length - 1];
        			System.arraycopy(
        					viewMemberIDs,
        					0,
        					temp,
        					0,
        					index);
        					           
        			System.arraycopy(
        					viewMemberIDs,
        					index + 1,
        					temp,
        					index,
        					viewMemberIDs.length - index - 1);
        			m_ObjectIDsToViewMemberIDs.put(
								Variant.toInteger(nObjectID),
								temp);
        		}
        		else
					m_ObjectIDsToViewMemberIDs.remove(new Integer(nObjectID));
        	}
        }
        
        private static int findViewMemberID(int nViewMemberID, int[] viewMemberIDs)
        {
        	int index = -1;
        	
        	if (viewMemberIDs != null)
        	{
				for (int i = 0; i < viewMemberIDs.length; i++)
					if (viewMemberIDs[i] == nViewMemberID)
					{
						index = i; break;
					}
        	}
        	return index;
        }
        
        /*package*/ int getViewMemberID(ViewMember_Data vmData)
        {
        	return vmData.getID();
        }
        /*package*/ int getObjectID(ViewMember_Data vmData)
        {
        	// Returns -1 when the data has no object ID, and such data is left out of the index.
        	int objectID = -1;
        	Integer objectIDObj = (Integer)vmData.get(OBJECT_ID_INDEX);
        	if (objectIDObj != null)
        		objectID = objectIDObj.intValue();
        	return objectID;
        }
        /*package*/ DateTime getConfigurationTime(ViewMember_Data vmData)
        {
        	// Reports an internal error when the type has no ConfigurationTime property.
        	if (CONFIGURATION_TIME_INDEX < 0)
        		Assert.internalError(
					"ViewMember_Cache.getConfigurationTime(), CONFIGURATION_TIME_INDE="
					+ CONFIGURATION_TIME_INDEX);
			return (DateTime)vmData.get(CONFIGURATION_TIME_INDEX);
		}
		
    	/*package*/ int getRevisionNumber(ViewMember_Data vmData)
    	{
        	// Returns -1 when the data holds no revision number.
        	int revisionNumber = -1;
        	Integer revisionNumberObj = (Integer)vmData.get(REVISION_NUMBER_INDEX);
        	if (revisionNumberObj != null)
        		revisionNumber = revisionNumberObj.intValue();
        	return revisionNumber;
    	}
		
    	int getRevisionNumber(MPXEvent.MPXPropertiesEvent	event)
    	{
        	int revisionNumber = -1;
        	Integer revisionNumberObj = (Integer)event.getValue(REVISION_NUMBER);
        	if (revisionNumberObj != null)
        		revisionNumber = revisionNumberObj.intValue();
        	return revisionNumber;
    	}
    	
        /**
         * Synchronized so that events for the same cache are applied one at a time. Any verb other
         * than New, Modify or ModifyRevision only marks the object's view members dirty.
         */
        synchronized void handleMPXObjectEvent(MPXEvent.MPXObjectEvent event)
        {
        	String verb = event.getEventVerb();
        	if (verb.equals("New"))
        		OnObjectAdded(event);
        	else
        		if (verb.equals("Modify"))
        			OnObjectChanged(event);
        		else
        		{
	        		if (verb.equals("ModifyRevision"))
	        			OnObjectRevisionChanged(event);
	        		else
	        			setObjectDirty(event.getObjectID());
        		}
        }
        
        public void OnObjectAdded(MPXEvent.MPXObjectEvent event)
        {
        	/* NOOP */
        }
        
        public void OnObjectChanged(MPXEvent.MPXObjectEvent event)
        {
    		int objectID = event.getObjectID();
        	// Without a configuration time index, configured members can't be told apart, so every
        	// view member of the object is marked dirty instead.
        	if (CONFIGURATION_TIME_INDEX < 0)
		    	setAllViewMembersDirty(objectID);
        	else
        	{
				try
				{
	        		try
	        		{				
		        		int[] viewMemberIDs = getViewMemberIDsForObjectID(objectID);
		        		if ((viewMemberIDs != null) && (viewMemberIDs.length > 0))
		        		{
			            	for (int i = 0; i < viewMemberIDs.length; i++)
			            	{
			            		int viewMemberID = viewMemberIDs[i];
			            		// A failure while updating one view member marks only that member
			            		// dirty. The outer handlers mark all of the object's members dirty
			            		// when the lookup itself fails. Each level catches
			            		// RuntimeException and then any checked Exception.
			            		try
				        		{
			            			try
									{
					            		ViewMember_Data vmData = (ViewMember_Data)getCached(viewMemberID);
					            		if ((vmData != null) &&
									        (getObjectID(vmData) == objectID))
				            			{
				                        	boolean revisionIndependentOnly;
					            			DateTime cachedConfigTime = getConfigurationTime(vmData);
					            			// A null or zero configuration time counts as not
					            			// configured. Such members take every property in the
					            			// event, while configured ones take only
					            			// revision-independent properties.
					            			boolean notConfigured = 
					            				(cachedConfigTime == null) ||
					            				(cachedConfigTime.toOATime() == 0.0);
					            			if (notConfigured)
					            				revisionIndependentOnly = false;
					            			else
					            				revisionIndependentOnly = true;
				                        	updateCachedProperties(viewMemberID, event, revisionIndependentOnly);
				            			}
									}
									catch (RuntimeException e)
									{
										setViewMemberDirty(viewMemberID);
									}
				        		}
				        		catch (Exception e)
				        		{
				        			setViewMemberDirty(viewMemberID);
				        		}
	            			}
		            	}
	        		}
	        		catch (RuntimeException e)
	        		{
		        		setAllViewMembersDirty(objectID);
	        		}
				}
	        	catch (Exception e)
	        	{
	        		setAllViewMembersDirty(objectID);
	        	}
        	}
        }
        
        public void OnObjectRevisionChanged(MPXEvent.MPXObjectEvent event)
        {
    		int objectID = event.getObjectID();
        	try
        	{
				try
				{
		    		int[] viewMemberIDs = getViewMemberIDsForObjectID(objectID);
		    		if ((viewMemberIDs != null) && (viewMemberIDs.length > 0))
		    		{
		    			int nRevision = getRevisionNumber(event);
		            	for (int i = 0; i < viewMemberIDs.length; i++)
		            	{
		            		int viewMemberID = viewMemberIDs[i];
			            	try
			        		{
			            		try
								{
			            			ViewMember_Data vmData = (ViewMember_Data)getCached(viewMemberID);
			            			if (vmData != null)
			            			{
				            			int viewMemberObjectID = getObjectID(vmData);
				            			int viewMemberRevisionNumber = getRevisionNumber(vmData);
				
				                    	// A revision change applies only to members that hold that
				                    	// same object and exact revision number.
				                    	if ((viewMemberObjectID == objectID) &&
				                    	    (viewMemberRevisionNumber == nRevision))
	                    				{
				                        	updateCachedProperties(viewMemberID, event, false);
	                    				}
			            			}
								}
								catch (RuntimeException e)
								{
									setViewMemberDirty(viewMemberID);
								}
			        		}
			        		catch (Exception e)
			        		{
			        			setViewMemberDirty(viewMemberID);
			        		}
	            		}
		    		}
				}
	    		catch (RuntimeException e)
	    		{
	        		setAllViewMembersDirty(objectID);
	    		}
	        }
	        catch (Exception e)
	        {
	    		setAllViewMembersDirty(objectID);
	        }
        }

        void setAllViewMembersDirty(int nObjectID)
        {
        	int[] viewMemberIDs = getViewMemberIDsForObjectID(nObjectID);
        	if (viewMemberIDs != null)
        	{
            	for (int i = 0; i < viewMemberIDs.length; i++)
            	{
            		int viewMemberID = viewMemberIDs[i];
            		setViewMemberDirty(viewMemberID);
            		// A null payload tells listeners the member changed without supplying new
            		// data.
            		onViewMemberEvent(viewMemberID, null);
            	}
        	}
        }

        public void updateCachedProperties(int nViewMemberID,
                                         MPXEvent.MPXPropertiesEvent event,
                                         boolean revisionIndependentOnly)
        {
        	int nID;
        	final com.cylavan.Type.MetaData typeData = getTypeData();
			ViewMember_Data vmData = new ViewMember_Data(nViewMemberID, typeData);
            Integer[] properties = event.getPropertyIDs();
            
            Type_CacheManager typeMgr = getServerCacheManager().
				     getTypeCacheManager(typeData.getID());
        	for (int i = 0;
        			i < properties.length;
        			i++)
            {
        		Integer propIDObj = properties[i];
        		int nPid = propIDObj.intValue();
            	// A PID missing from the revision-independence table counts as revision-dependent,
            	// so configured members skip it.
            	if (!revisionIndependentOnly ||
            		isRevisionIndependent(propIDObj))
				{
	                Object value = event.getValue(propIDObj);
	                Property property = typeMgr.propertyForPID(propIDObj);
					if (property != null)
	                	value = property.toValue(value);
					// Properties the type has no index for are dropped.
					nID = typeData.indexForPid(nPid);
					if (nID >= 0)
					{
						// ConfigurationTime is stored from an event only when
						// m_supportsLockItemsAtViewTipConfiguration is set.
						if (m_supportsLockItemsAtViewTipConfiguration ||
							!property.getName().equals("ConfigurationTime"))
							vmData.put(nID, value);
					}
				}
            }

            // If set() updates the existing cached object in place, keep its old dirty flag.
            ViewMember_Data oldData = (ViewMember_Data)m_contents.get(new Integer(vmData.getID()));
			// The snapshot is read before set() because set() may return that same object after
			// updating it in place. If it did, the snapshot would already be lost.
			boolean wasDirty = (oldData == null ? false : oldData.isDirty());          
            ViewMember_Data data = (ViewMember_Data)set(vmData);
            if (oldData != null && oldData == data)
            	data.setDirty(wasDirty);
            
        	// Listeners receive the data built from this event, not the merged cached object, so
        	// they see only the properties the event carried.
        	onViewMemberEvent(nViewMemberID, vmData);
        }
                
        private boolean isRevisionIndependent(Integer propIDObj)
		{
        	Boolean booleanObj = (Boolean)m_PidToIsRevisionIndependent.
									get(propIDObj);
        	boolean b = (booleanObj == null ? false : booleanObj.booleanValue());
			return b;
		}

		public void setViewMemberDirty(int nViewMemberID)
		{
    		ViewMember_Data vmData = (ViewMember_Data)getCached(nViewMemberID);
    		if (vmData != null)
    			vmData.setDirty(true);
		}
		
		private void onViewMemberEvent(int nViewMemberID, 
									   ViewMember_Data data)
    	{
        	MPXEventQueue[] eventQueues = getEventQueues();
			Runnable r;
			MPXEventQueue q;
			// One runnable is posted per event queue. Each marshaler is then invoked only from the
			// queue it is registered with.
			for (int i = 0; i < eventQueues.length; i++)
			{
				q = eventQueues[i];
				r = new RunnableEx(this, q, nViewMemberID, data);
				q.postEvent(r);
			}
    	}
    	
    	private MPXEventQueue[] getEventQueues()
		{
			return m_mgr.getServerCacheManager().getEventQueues();
		}
    	
        protected void invokeMPXViewMemberEventMarshalers(MPXEventQueue q, int nViewMemberID, 
															ViewMember_Data data)
		{
			// Keys are copied to an array first, so adding or removing a marshaler during dispatch
			// does not affect this loop.
			Object[] marshalers = m_MPXViewMemberEventMarshalers.keySet().toArray();
			for (int i = 0; i < marshalers.length; i++)
			{
				MPXViewMemberEvent_Marshaler marshaler = (MPXViewMemberEvent_Marshaler)marshalers[i];
				if ((marshaler == null) || (marshaler.getEventQueue() != q))
					continue;
				marshaler.handleMPXViewMemberEvent(nViewMemberID, data);
			}
		}
        	
		void addMPXViewMemberEventMarshaler(MPXViewMemberEvent_Marshaler marshaler)
		{
			// The table is used as a set, with the marshaler as both key and value.
			m_MPXViewMemberEventMarshalers.put(marshaler, marshaler);
		}
		void removeMPXViewMemberEventMarshaler(MPXViewMemberEvent_Marshaler marshaler)
		{
			m_MPXViewMemberEventMarshalers.remove(marshaler);
		}

		public void dump()
		{
			System.out.println("----------------------------------------------------");
			System.out.println(getTypeData().getName() + 
							   " ViewMember_Cache #" +
							   System.identityHashCode(this) + ":");
			super.dump();
			System.out.println("----------------------------------------------------");
		}

        String REVISION_NUMBER;
        
        /*package*/ ViewMember_CacheManager m_mgr;

        /**
         * -1 means type info has not been loaded yet.
         */
        int m_nCacheableProperties;

        int OBJECT_ID_INDEX;

        int REVISION_NUMBER_INDEX;

        int CONFIGURATION_TIME_INDEX;

        /**
         * Maps an object ID to the IDs of all cached view members of that object.
         */
        Hashtable m_ObjectIDsToViewMemberIDs;

        Hashtable m_PropertyNamesToBitSets;

        Hashtable m_PidToIsRevisionIndependent;

        private boolean m_supportsLockItemsAtViewTipConfiguration;

        protected Hashtable m_MPXViewMemberEventMarshalers =
							new Hashtable();
	}

}
