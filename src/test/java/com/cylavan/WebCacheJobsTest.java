package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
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
				context.getArtifactCacheManager().registerClient("jobs").register(files);
				List<String> seen = new ArrayList<>();
				for (Project.WebCacheProject p : server.getProjects())
					for (View.WebCacheView v : p.getViews())
					{
						context.getArtifactCache().cacheViewMembers(v, files);
						Folder.WebCacheFolder root = v.getRootFolder();
						seen.add(p.getName() + "/" + v.getName() + "/" + root.findSubFolder("Sub").getName());
						for (Item.WebCacheItem i : root.getItems(files, (Filter.WebCacheFilter)null, false))
							seen.add(((File)i.m_liveObject).getName());
					}
				assertEquals("[Proj1/Proj1/Sub, a.txt]", seen.toString());
				assertEquals("Administrator", context.getUser().getName());
				ServerException e = assertThrows(ServerException.class, () -> server.logon("Administrator", "secret"));
				assertTrue(e.getMessage().contains("licence"), e.getMessage());
			}
			finally
			{
				ArtifactCacheManager.unregister(context.getGUID());
			}
		}
	}
}
