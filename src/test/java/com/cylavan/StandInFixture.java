package com.cylavan;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.Function;
import java.util.stream.Stream;

import com.cylavan.standin.StandInServer;

/**
 * What the job tests share: a stand-in server started in process on a free port, a
 * CommandProcessor connected to it as the administrator with the project Proj1 (its root folder a
 * new folder under target) set, and a second connection for reading back what the jobs stored.
 */
class StandInFixture implements AutoCloseable
{
	final StandInServer server;
	final int port;
	final CommandProcessor processor = new CommandProcessor();
	/** The project's root folder: the command line takes paths relative to the working directory, not above it. */
	final Path dir;

	StandInFixture() throws Exception
	{
		server = new StandInServer("Administrator", "secret");
		port = server.start(0);
		run("connect Administrator:secret@localhost:" + port);
		dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "jobs");
		run("add-project -name Proj1 -rp " + root());
		run("set project=Proj1 view=Proj1");
	}

	String root()
	{
		return dir.toString().replace('\\', '/');
	}

	String[][] run(String command)
	{
		return processor.execute(command);
	}

	void write(String name, String text) throws Exception
	{
		Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
	}

	/** A new logged-on connection, as another client would have it; the caller disconnects it. */
	Server connect()
	{
		Server s = new Server("localhost", port);
		s.logOn("Administrator", "secret");
		return s;
	}

	/** What another client, logged on anew, finds in Proj1's default view. */
	<T> T peek(Function<View, T> f)
	{
		Server s = connect();
		try
		{
			return f.apply(s.findProject("Proj1").getDefaultView());
		}
		finally
		{
			s.disconnect();
		}
	}

	@Override
	public void close() throws Exception
	{
		run("disconnect");
		server.stop();
		try (Stream<Path> paths = Files.walk(dir))
		{
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
