package com.cylavan;

import java.io.IOException;
import java.util.Vector;

/**
 * The client application: its name, the servers it has connected, and the resolution of CylaVan
 * URLs ("cylavan://{repository guid};id=guid/{project id};ns=Project;scheme=id/{view id};ns=View;
 * scheme=id/{member id};ns={type name};scheme=id;scope=full[?query]") against those servers.
 */
public class Application
{
    private static final String SCHEME = "cylavan://";
    private static final String SCOPE = ";scope=full";
    private static final int LEVEL_SERVER = 1;
    private static final int LEVEL_PROJECT = 2;
    private static final int LEVEL_VIEW = 3;
    private static final int LEVEL_MEMBER = 4;

    private static String s_defaultName = BuildNumber.getProductName();

    private final String m_name;
    private final Vector m_servers = new Vector();
    private ClientContext m_clientContext;

    public Application()
    {
        m_name = s_defaultName;
    }

    /**
     * Names applications created from now on; the name is part of the description each server
     * connection sends.
     */
    public static void setDefaultName(String name)
    {
        if (name == null)
            com.cylavan.util.Assert.nullArgument("String", "name");
        s_defaultName = name;
    }

    /**
     * The client description sent when a server connection opens: name, SDK version and the
     * Java runtime.
     */
    String getDescription()
    {
        String java = ApplicationImpl.getJavaDescription();
        return m_name + " " + BuildNumber.getBuildString() + (java.length() > 0 ? " (" + java + ")" : "");
    }

    /**
     * The client context servers of this application use; null leaves each server its own.
     */
    ClientContext getClientContext()
    {
        return m_clientContext;
    }

    /**
     * The entry of the server list with the given description, else a server info for the host
     * of that name on the default port.
     */
    ServerInfo resolveServerInfo(String servername)
    {
        try
        {
            java.io.File list = ServerInfoCollection.getDefaultFile();
            if (list != null && list.exists())
            {
                ServerInfo info = new ServerInfoCollection(list).find(servername);
                if (info != null)
                    return info.copy();
            }
        }
        catch (IOException e)
        {
            // An unreadable server list leaves the name to be taken as a host name.
        }
        ServerInfo info = new ServerInfo();
        info.setHost(servername);
        return info;
    }

    void onConnect(Server server)
    {
        synchronized (m_servers)
        {
            if (!m_servers.contains(server))
                m_servers.addElement(server);
        }
    }

    void onDisconnect(Server server)
    {
        synchronized (m_servers)
        {
            m_servers.removeElement(server);
        }
    }

    /**
     * The servers of this application that are connected.
     */
    public Server[] getServers()
    {
        synchronized (m_servers)
        {
            return (Server[])m_servers.toArray(new Server[m_servers.size()]);
        }
    }

    public TraceFinder getTraceFinder()
    {
        return new TraceFinder(this);
    }

    public Project resolveProject(Server server, int projectID)
    {
        return (server == null) ? null : server.findProject(projectID);
    }

    public View resolveView(Project project, int viewID)
    {
        return (project == null) ? null : project.findView(viewID);
    }

    /**
     * The item of the given type and ID in a view of the project; viewID -1 searches every view.
     */
    static Item findItem(Project project, Item.Type type, int viewID, int vmID)
    {
        if (project == null || type == null)
            return null;
        if (viewID != -1)
        {
            View view = project.findView(viewID);
            return (view == null) ? null : view.findItem(type, vmID);
        }
        View[] views = project.getViews();
        for (int i = 0; i < views.length; i++)
        {
            Item item = views[i].findItem(type, vmID);
            if (item != null)
                return item;
        }
        return null;
    }

    /**
     * The view member a URL names.
     */
    public Object resolve(String url)
    {
        return resolve(url, this, LEVEL_MEMBER);
    }

    /**
     * Resolves a URL down to the given level (1 server, 2 project, 3 view, 4 view member); a URL
     * that stops earlier resolves to the object it ends at. Null for a URL of another scheme and
     * when a part is not found.
     */
    static Object resolve(String url, Application app, int level)
    {
        if (url == null || !url.startsWith(SCHEME))
            return null;

        String path = url.substring(SCHEME.length());
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0)
        {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        String[] parts = MPXClient.split(path, "/");

        Server server = null;
        String guid = idPart(parts[0]);
        Server[] servers = (app == null) ? new Server[0] : app.getServers();
        for (int i = 0; i < servers.length && server == null; i++)
        {
            if (servers[i].getRepositoryID().getCanonicalFormat().equalsIgnoreCase(guid))
                server = servers[i];
        }
        if (server == null || level == LEVEL_SERVER || parts.length < 2)
            return server;

        Project project = app.resolveProject(server, Integer.parseInt(idPart(parts[1])));
        if (project == null || level == LEVEL_PROJECT || parts.length < 3)
            return project;

        // A reference view is addressed through its parent view plus a "refview" parameter.
        int viewID = Integer.parseInt(idPart(parts[2]));
        String refView = queryValue(query, "refview");
        if (refView != null)
            viewID = Integer.parseInt(refView);
        View view = app.resolveView(project, viewID);
        if (view == null || level == LEVEL_VIEW || parts.length < 4)
            return view;

        String typeName = paramValue(parts[3], "ns");
        com.cylavan.Type type = (typeName == null) ? null : server.getTypes().find(typeName);
        if (!(type instanceof ViewMember.Type))
            return null;
        return view.findViewMember((ViewMember.Type)type, Integer.parseInt(idPart(parts[3])));
    }

    public String toCylaVanURL(Project project)
    {
        return SCHEME + project.getServer().getRepositoryID().getCanonicalFormat() + ";id=guid"
            + "/" + project.getID() + ";ns=" + com.cylavan.Type.MetaData.getCanonicalName("Project") + ";scheme=id";
    }

    /**
     * The URL of a view member; pinned adds its revision ("dot" parameter), and refViewAware
     * addresses a member of a reference view through the parent view ("refview" parameter).
     */
    public String toCylaVanURL(Item item, boolean pinned, boolean refViewAware)
    {
        return toCylaVanURL((ViewMember)item, pinned, refViewAware);
    }

    public String toCylaVanURL(LiveObject object)
    {
        if (object instanceof Project)
            return toCylaVanURL((Project)object);
        if (object instanceof View)
        {
            View view = (View)object;
            return toCylaVanURL(view.getProject()) + "/" + view.getID() + ";ns=" + com.cylavan.Type.MetaData.getCanonicalName("View") + ";scheme=id";
        }
        return toCylaVanURL((ViewMember)object, false, true);
    }

    private String toCylaVanURL(ViewMember vm, boolean pinned, boolean refViewAware)
    {
        View view = vm.getView();
        String query = "";
        if (refViewAware && view.getParentView() != null && view.isReference())
        {
            query = "refview=" + view.getID();
            view = view.getParentView();
        }
        if (pinned)
            query += (query.length() > 0 ? "&" : "") + "dot=" + vm.getDotNotation().toString();
        return toCylaVanURL(view) + "/" + vm.getID() + ";ns=" + vm.getType().getName() + ";scheme=id" + SCOPE
            + (query.length() > 0 ? "?" + query : "");
    }

    /**
     * The value before the first ';' of a path part.
     */
    private static String idPart(String part)
    {
        int i = part.indexOf(';');
        return (i < 0) ? part : part.substring(0, i);
    }

    private static String paramValue(String part, String name)
    {
        String[] params = MPXClient.split(part, ";");
        for (int i = 1; i < params.length; i++)
        {
            if (params[i].startsWith(name + "="))
                return params[i].substring(name.length() + 1);
        }
        return null;
    }

    private static String queryValue(String query, String name)
    {
        String[] params = MPXClient.split(query, "&");
        for (int i = 0; i < params.length; i++)
        {
            if (params[i].startsWith(name + "="))
                return params[i].substring(name.length() + 1);
        }
        return null;
    }
}
