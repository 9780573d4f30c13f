/*
 * Drives the web cache as a web application would: a server is registered with
 * ArtifactCacheManager from a ServerInfo, a client registers the types it wants, the cache is
 * filled per view, and projects, folders, items and users are then read through the WebCache
 * wrappers of the returned context. Each test unregisters its context by GUID in a finally block,
 * since registration goes through ArtifactCacheManager's static calls and would otherwise outlast
 * the test. Direct logons through the cached server are expected to be refused with a licence
 * message.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.cylavan.exceptions.ServerException;

/**
 * The web cache's host part as a web application runs it: the server registered with the cache,
 * a client of the cache, and projects, views and members read through the WebCache wrappers.
 */
class WebCacheJobsTest
{
	@Test
	void aRegisteredServerIsReadThroughTheCache() throws Exception
	{
		try (StandInFixture fx = new StandInFixture())
		{
			fx.write("a.txt", "one");
			fx.run("add a.txt");
			fx.run("add-folder -name Sub");
			ServerInfo info = new ServerInfo();
			info.setHost("localhost");
			info.setPort(fx.port);
			info.setUserName("Administrator");
			info.setPassword("secret");
			ArtifactCacheManager.Context context = ArtifactCacheManager.register(info);
			try
			{
				Server.WebCacheServer server = context.getServer();
				Item.Type.WebCacheItemType files = (Item.Type.WebCacheItemType)server.findType("File");
				// The client registers the File type before cacheViewMembers is asked to cache
				// members of it.
				context.getArtifactCacheManager().registerClient("jobs").register(files);
				List<String> seen = new ArrayList<>();
				for (Project.WebCacheProject p : server.getProjects())
					for (View.WebCacheView v : p.getViews())
					{
						context.getArtifactCache().cacheViewMembers(v, files);
						Folder.WebCacheFolder root = v.getRootFolder();
						seen.add(p.getName() + "/" + v.getName() + "/" + root.findSubFolder("Sub").getName());
						// No filter and not recursive: only the root folder's own files, here
						// a.txt.
						for (Item.WebCacheItem i : root.getItems(files, (Filter.WebCacheFilter)null, false))
							seen.add(((File)i.m_liveObject).getName());
					}
				assertEquals("[Proj1/Proj1/Sub, a.txt]", seen.toString());
				assertEquals("Administrator", context.getUser().getName());
				// A further logon through the cached server is refused, and its message must name
				// the licence.
				ServerException e = assertThrows(ServerException.class, () -> server.logon("Administrator", "secret"));
				assertTrue(e.getMessage().contains("licence"), e.getMessage());
			}
			finally
			{
				ArtifactCacheManager.unregister(context.getGUID());
			}
		}
	}

	/** The folders below one folder (its subfolders, or its whole tree), and items sorted as a filter's grouping says, also after the grouping changes. */
	@Test
	void aFoldersItemsAreItsSubfoldersOrItsTreeAndFollowTheSortOrderAsChanged() throws Exception
	{
		try (StandInFixture fx = new StandInFixture())
		{
			fx.run("add-folder -name Sub");
			fx.run("add-folder -name Other");
			// Makes Sub the current folder, so Deep is made under Sub while Sub and Other stay
			// under the root.
			fx.run("set project=Proj1 view=Proj1 folderHierarchy=Sub");
			fx.run("add-folder -name Deep");
			// Four requests, numbered 1 to 4 in the order made, as the expected orders show.
			for (int i = 0; i < 4; i++)
				fx.run("insert into ChangeRequest ( Synopsis ) values ( \"cr\" )");
			ArtifactCacheManager.Context context = register(fx);
			try
			{
				Item.Type.WebCacheItemType folders = (Item.Type.WebCacheItemType)context.getServer().findType("Folder");
				Item.Type.WebCacheItemType crs = (Item.Type.WebCacheItemType)context.getServer().findType("ChangeRequest");
				ViewMember.Type.WebCacheViewMemberType[] types = {folders, crs};
				context.getArtifactCacheManager().registerClient("jobs").register(types);
				View.WebCacheView v = context.getServer().getProjects()[0].getDefaultView();
				context.getArtifactCache().cacheViewMembers(v, types);
				Folder.WebCacheFolder root = v.getRootFolder();
				List<String> seen = new ArrayList<>();
				for (Folder.WebCacheFolder f : new Folder.WebCacheFolder[] {root, root.findSubFolder("Sub"), root.findSubFolder("Sub").findSubFolder("Deep")})
					for (boolean recursive : new boolean[] {false, true})
						seen.add(values(f.getItems(folders, (Filter.WebCacheFilter)null, recursive), "Name", true));
				// Trace: the root's direct subfolders are Other and Sub and its tree adds Deep;
				// Sub holds only Deep either way; Deep holds none. values sorts the names, so
				// their order is not what is checked.
				assertEquals("[[Other, Sub], [Deep, Other, Sub], [Deep], [Deep], [], []]", seen.toString());
				Property.WebCacheProperty number = ((Type)crs.m_type).getProperties().find("ChangeNumber").getProxy(context);
				Filter.Grouping.WebCacheGrouping g = new Filter.Grouping.WebCacheGrouping(context, number, false);
				Filter.WebCacheFilter byNumber = Filter.WebCacheFilter.create(context, crs, "byNumber", Filter.Context.BOTH, true);
				byNumber.setGroupings(new Filter.Grouping.WebCacheGrouping[] {g});
				String ascending = values(root.getItems(crs, byNumber, true), "ChangeNumber", false);
				// Changing the grouping the filter already holds must change the order of the next
				// read, 1..4 becoming 4..1.
				g.setAscending(false);
				String changed = values(root.getItems(crs, byNumber, true), "ChangeNumber", false);
				// A grouping descending from the start must give the same order as the changed
				// one.
				Filter.Grouping.WebCacheGrouping down = new Filter.Grouping.WebCacheGrouping(context, number, false);
				down.setAscending(false);
				Filter.WebCacheFilter fresh = Filter.WebCacheFilter.create(context, crs, "fresh", Filter.Context.BOTH, true);
				fresh.setGroupings(new Filter.Grouping.WebCacheGrouping[] {down});
				assertEquals("[1, 2, 3, 4] [4, 3, 2, 1] [4, 3, 2, 1]", ascending + " " + changed + " " + values(root.getItems(crs, fresh, true), "ChangeNumber", false));
			}
			finally
			{
				ArtifactCacheManager.unregister(context.getGUID());
			}
		}
	}

	/** Another user reads the projects of a server with no access lists; a web logon the licence refuses leaves no logged-on user behind. */
	@Test
	void anotherUserSeesTheProjectsAndARefusedLogonLeavesNoUser() throws Exception
	{
		try (StandInFixture fx = new StandInFixture())
		{
			fx.server.addUser("Bob", "bobs");
			ArtifactCacheManager.Context context = register(fx);
			try
			{
				Server.WebCacheServer server = context.getServer();
				User.WebCacheUser bob = null;
				for (User.WebCacheUser u : server.getUsers())
					if (u.getName().equals("Bob"))
						bob = u;
				List<String> seen = new ArrayList<>();
				// A context made from the same GUID and Bob's ID reads as Bob; with no access
				// lists he sees Proj1.
				for (Project.WebCacheProject p : new ArtifactCacheManager.Context(context.getGUID(), bob.getID()).getServer().getProjects())
					seen.add(p.getName());
				assertEquals("[Proj1]", seen.toString());
				ServerException e = assertThrows(ServerException.class, () -> server.logon("Bob", "bobs"));
				assertTrue(e.getMessage().contains("licence"), e.getMessage());
				// After the refused logon no user stays logged on, and Bob may not create
				// projects.
				assertEquals("0 false", server.getAllLoggedOnUsers().length + " " + context.getArtifactCacheManager().canCreateProject(bob));
			}
			finally
			{
				ArtifactCacheManager.unregister(context.getGUID());
			}
		}
	}

	/** Registering the same server again replaces its tip cache, and the cache still runs jobs. */
	@Test
	void aServerRegisteredAgainStillRunsJobs() throws Exception
	{
		try (StandInFixture fx = new StandInFixture())
		{
			ArtifactCacheManager.Context first = register(fx);
			// The first registration's cache, which registering the same server again must close.
			ArtifactCache old = first.getArtifactCache();
			ArtifactCacheManager.Context context = register(fx);
			try
			{
				// The old cache is closed while the new context still answers a server call.
				assertEquals("false true", old.isOpen() + " " + (context.getServer().getCurrentTime() != null));
			}
			finally
			{
				ArtifactCacheManager.unregister(context.getGUID());
			}
		}
	}

	private static ArtifactCacheManager.Context register(StandInFixture fx)
	{
		// The same ServerInfo the first test builds inline: the fixture's port with the
		// administrator's credentials.
		ServerInfo info = new ServerInfo();
		info.setHost("localhost");
		info.setPort(fx.port);
		info.setUserName("Administrator");
		info.setPassword("secret");
		return ArtifactCacheManager.register(info);
	}

	/** One property's values of the items, in their order or sorted. */
	private static String values(Item.WebCacheItem[] items, String property, boolean sorted)
	{
		List<String> out = new ArrayList<>();
		for (Item.WebCacheItem i : items)
			out.add(String.valueOf(((Item)i.m_liveObject).getValue(((Item)i.m_liveObject).getType().getProperties().find(property))));
		if (sorted)
			Collections.sort(out);
		return out.toString();
	}
}
