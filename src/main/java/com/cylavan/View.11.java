package com.cylavan;
import com.cylavan.events.ProjectEvent;
import com.cylavan.events.ProjectListener;
import com.cylavan.events.TypeEvent;
import com.cylavan.events.TypeListener;
import com.cylavan.events.ViewEvent;
import com.cylavan.events.ViewListener;
import java.util.EventListener;

// Holds a nested event marshaler that relays view change events to listeners,
// plus a helper that tests whether a given view is an ancestor of a reference view.

public class View extends LiveObject implements ISecurable, ISecurableContainer
{

	/**
	 * Relays server view events for one project to registered ViewListeners, each bound to one
	 * view ID or, with ID -1, to every view.
	 */
	static final class ViewEvent_Marshaler extends MPXEventMarshalerImpl
		implements TypeListener
	{
		private static final class ProjectAdapterEx extends ProjectAdapter
		{
			final private ViewEvent_Marshaler m_marshaler;
			ProjectAdapterEx(ViewEvent_Marshaler marshaler)
			{
				m_marshaler = marshaler;
			}
			public void projectDeleted(ProjectEvent e)
			{
				m_marshaler.removeAll();
			}
		}
		
		private abstract static class ProjectAdapter implements ProjectListener
		{
			public void projectAdded(ProjectEvent e)
			{
			}
			
			public void projectChanged(ProjectEvent e)
			{
			}
		}
	
		private Project m_project;
		private View_CacheRefCollection m_views;
		private String m_PROJECTID;
		public ViewEvent_Marshaler(Project project)
		{
			super(project.getServer());
			m_project = project;
			m_views = new View_CacheRefCollection(m_project);
			m_PROJECTID = "ProjectID";		
			m_project.addProjectListener(new ProjectAdapterEx(this));
		}
		public synchronized boolean hasListener(EventListener eHandler)
		{
			// Matches the handler by identity, whatever view it was registered for.
			Object[] listeners = m_listeners.keySet().toArray();
			for (int i = 0; i < listeners.length; ++ i)
				if (((MyListener)listeners[i]).m_listener == eHandler)
					return true;
					
			return false;
		}
		public synchronized void addListener(ViewListener viewHandler, View view)
		{
			MyListener listener = new MyListener(viewHandler, view);
			Server server = getServer();
			// Adding the same handler again for the same view ID does nothing.
			if (!m_listeners.containsKey(listener))
			{
				m_listeners.put(listener, listener);
				// The first listener registers this marshaler with the view cache, starts the
				// event queue and loads the project's views.
				if (m_listeners.size() == 1 && server != null)
				{
					m_cacheManager.getViewCache(server).addMPXViewEventMarshaler(this);
					getEventQueue().start();
					m_views.refreshViews();
				}
			}
		}
		public synchronized void removeListener(ViewListener viewHandler, View view)
		{
			if (m_listeners.size() == 0) {
				return;
			}

			// A null view maps to -1, the same ID a listener registered with a null view gets, so
			// it can be removed the same way.
			int viewID = (view != null) ? view.getID() : (-1);
			Object[] listeners = m_listeners.keySet().toArray();
			for (int i = 0; i < listeners.length; ++i) {
				MyListener myListener = (MyListener) listeners[i];
				if (myListener.m_listener == viewHandler && myListener.m_ID == viewID) {
					m_listeners.remove(myListener);
					break;
				}
			}
			Server server = getServer();
			// The last listener stops the queue before unregistering from the view cache.
			if ((m_listeners.size() == 0) && (server != null)){
				getEventQueue().stop();
				m_cacheManager.getViewCache(server).removeMPXViewEventMarshaler(this);
			}
		}
		private void removeAll(){
			m_listeners.clear();
			removeListener(null, null);
		}
		public void typeChanged(TypeEvent e) {
		}
		public void typeAdded(final TypeEvent e) {
		}  
		synchronized void handleMPXViewEvent(MPXEvent.MPXObjectEvent objectEvent, 
				TypedResource.TypedResource_Data data)
		{
		   if (m_listeners.size() > 0 && getServer() != null 
                && m_project != null && m_project.getServer().isConnected())
			{
                int projectID = -1;
                Object obj = objectEvent.getValue(m_PROJECTID);
                // A missing or non-Integer project ID stays -1, so the event is dropped unless the
                // project's own ID is -1.
                if (obj != null && obj instanceof Integer)
				{    
                    projectID = ((Integer)obj).intValue();
                }
				if (projectID != m_project.getID())
					return;

				int viewID = objectEvent.getObjectID();
				// Check if listeners exist for this view
                boolean foundListener = false;
				Object[] listeners = m_listeners.keySet().toArray();
				for (int i = 0; i < listeners.length; i++)
				{
					// Checks for an interested listener before any refresh, so unwanted events
					// cost no view reload.
					if (((MyListener)listeners[i]).isListener(viewID))
					{
					   foundListener = true;
					   break;
					}
				}
				if (!foundListener)
				{   
					return;
				}
				String eventType = objectEvent.getEventVerb();
				// For Delete the collection is not refreshed, so the lookup uses the views cached
				// before the deletion.
				if (!eventType.equals("Delete"))
				{
					// Synchronize the m_views collection
					m_views.refreshViews();    
				} 
                View view = findView(m_views, viewID);
					
                if (view != null && view.isAccessible())  
				{
					// The event carries a view built from the event data, not the cached view.
					View eventView = new View(m_project.getServer(), m_project, data);
					if (eventType.equals("Delete"))
						eventView.markDeleted(true, false);

					ViewEvent evt = new NetMonitor.CommandProcessorPasswordEventEx().nwVwE(eventView);
					// See which listeners care about this view
					listeners = m_listeners.keySet().toArray();
					for (int i = 0; i < listeners.length; i++)
					{
						MyListener listener = (MyListener)listeners[i];
						if (listener.isListener(viewID))
						{
							ViewListener handler = listener.m_listener;
							// Verbs other than New, Modify and Delete reach no handler.
							if (eventType.equals("New"))
								handler.viewAdded(evt);
							else if (eventType.equals("Modify"))
								handler.viewChanged(evt);
							else if (eventType.equals("Delete"))
								handler.viewDeleted(evt);
						}
					}
				}
			}
		}
         
		private final static class MyListener
		{
			MyListener(ViewListener listener, View view)
			{
				m_listener = listener;
				if (view != null)
					m_ID = view.getID();
			}
			public ViewListener m_listener = null;
			public int m_ID = -1;    
			public boolean isListener(int viewID)
			{
				// -1 matches every view.
				return (m_ID == -1 || m_ID == viewID);
			}
			public boolean equals(Object object)
			{
				if (object instanceof MyListener)
				{
					MyListener listener = (MyListener) object;
					return (listener.m_ID == m_ID) && (listener.m_listener == m_listener);
				}
				return false;
			}
			public int hashCode()
			{
				return m_ID * 37 + m_listener.hashCode();
			}
		}
        private View findView(View_CacheRefCollection views, int viewID)
        {
            // See if we know about this already.
            Object[] cachedViews = views.getRefs().toArray();
            for (int i = 0; i < cachedViews.length; ++i)
            {
                View cachedView = (View)cachedViews[i];
                if (cachedView.getID() == viewID)
                    return cachedView;
            }
            return null;
        }
     }

	protected void discardViewConfigCacheManager( View_CacheManager cacheManager, ViewConfiguration viewConfig ){
		cacheManager.discardViewConfigCacheManager( viewConfig );
	}

    private Project m_project;
	/**
	 * True only for a reference view whose ancestor chain, not counting itself, holds the given
	 * ID.
	 */
	boolean isReferentView(int viewID) 
	{
		if (!isReference())
			return false;

		View p = getParentView();
		while (p != null)
		{
			if (p.getID() == viewID)
				return true;
			p = p.getParentView();
		}
		return false;
	}
}
