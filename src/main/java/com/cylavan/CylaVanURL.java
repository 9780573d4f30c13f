/*
 * Binds an Application to a URL string and resolves that URL as a server, project, view or folder,
 * passing a different numeric argument to Application.resolve for each kind. A result of the wrong
 * kind becomes a CommandExceptionEx carrying INVALID_URL_FMT.
 */
package com.cylavan;

public final class CylaVanURL
	{
		private Application m_application;
		private String m_url;
		
		public CylaVanURL(Application application, String url)
		{
			m_url = url;
			m_application = application;
		}
		
		/**
		 * Resolves the url as a server.
		 * @return the resolved server
		 */
		public Server resolveServer()
		{
			return (Server)Application.resolve(m_url, m_application, 1);
		}
		
		public Project resolveProject()
		{
			try
			{
				return (Project)Application.resolve(m_url, m_application, 2);
			}
			catch (ClassCastException e)
			{
				throw new ProtocolException.CommandExceptionEx().nwSDKRE(
						"INVALID_URL_FMT", 
						Res.formatKey("INVALID_URL_FMT", new String[]{m_url, Type.MetaData.getCanonicalName("Project")}),
						e);
			}
		}
		
		public View resolveView()
		{
			// A Folder result is accepted and yields its View; any other result type fails.
			Object o = Application.resolve(m_url, m_application, 3);
			if (o instanceof View)
			{
				return (View)o;
			}
			if (o instanceof Folder)
			{
				return ((Folder)o).getView();
			}
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(
					"INVALID_URL_FMT", 
					Res.formatKey("INVALID_URL_FMT", new String[]{m_url, Type.MetaData.getCanonicalName("View")}));
		}

		public Folder resolveFolder()
		{
			Item item = null;
			
			try
			{
				item = (Item)m_application.resolve(m_url);
			}
			catch (ClassCastException e)
			{
				throw new ProtocolException.CommandExceptionEx().nwSDKRE(
						"INVALID_URL_FMT", 
						Res.formatKey("INVALID_URL_FMT", new String[]{m_url, Type.MetaData.getCanonicalName("Folder")}),
						e);
			}
			// A non-folder item yields its parent folder, and a null result returns null.
			if (item instanceof Folder)
			{
				return (Folder)item;
			}
			else if (item != null)
			{
				return item.getParentFolder();
			}
			else
				return null;
		}
	}
