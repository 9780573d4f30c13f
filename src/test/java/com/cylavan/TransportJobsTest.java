/*
 * Runs the connect job's MPX and RC4 transports through CommandProcessor sessions against the
 * fixture's in-process server, each test building and closing its own fixture. Results are checked
 * through checked-out files, the MPX message count and the key file written on an encrypted logon.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The connect job's transports through the CommandProcessor against the stand-in server: MPX over
 * SmartSockets (SSMBImpl, selected by the stand-in's SmartSockets profile) and an encrypted
 * connection.
 */
class TransportJobsTest
{
	@Test
	void aSmartSocketsSessionSeesAnotherSessionsNewFileThroughAnEvent() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			// The message broker must be running before a session connects with mpx on.
			f.server.startMPX(0);
			CommandProcessor first = new CommandProcessor();
			first.execute("connect Administrator:secret@localhost:" + f.port + " mpx = on profile = StandInSmartSockets");
			try
			{
				first.execute("set project=Proj1 view=Proj1");
				f.write("a.txt", "one\n");
				// Added by the fixture's own processor, a different session, so the first learns
				// of it only through an event.
				f.run("add a.txt");
				// the events come on the broker's thread
				for (int i = 0; i < 100 && first.getServer().getMPXMessageCount() == 0; i++)
					Thread.sleep(100);
				assertNotEquals(0, first.getServer().getMPXMessageCount());
				assertTrue(first.getServer().isMPXResponding());
				first.execute("co -rp " + f.root() + "/first -o a.txt");
				assertEquals("one\n", f.read("first/a.txt"));
			}
			finally
			{
				first.execute("disconnect");
			}
		}
	}

	@Test
	void anRC4SessionsCheckoutBringsBackTheBytesCheckedIn() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			CommandProcessor p = new CommandProcessor();
			p.execute("connect Administrator:secret@localhost:" + f.port + " encryption = RC4");
			try
			{
				p.execute("set project=Proj1 view=Proj1");
				assertTrue(p.getServer().useConnection().isEncryptionOn());
				// more than one 64 KiB packet each way
				StringBuilder text = new StringBuilder();
				// Lines are appended until the text passes 100,000 characters, more than the
				// 65,536 bytes of one packet.
				for (int i = 0; text.length() < 100000; i++)
					text.append("line ").append(i).append('\n');
				f.write("a.txt", text.toString());
				p.execute("add a.txt");
				p.execute("co -rp " + f.root() + "/fresh -o a.txt");
				assertArrayEquals(text.toString().getBytes(StandardCharsets.UTF_8), Files.readAllBytes(f.dir.resolve("fresh/a.txt")));
			}
			finally
			{
				p.execute("disconnect");
			}
		}
	}

	@Test
	void theKeyPairAnEncryptedLogonMakesHasA2048BitModulus() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			java.io.File keys = new java.io.File(ConfigFiles.getCylaVanXML().getParent(), "stkeys");
			// Deleting the key file makes the encrypted logon create a fresh pair.
			keys.delete();
			CommandProcessor p = new CommandProcessor();
			p.execute("connect Administrator:secret@localhost:" + f.port + " encryption = RC4");
			p.execute("disconnect");
			// the file: three header ints, the public key's field count, then the modulus's length
			try (DataInputStream in = new DataInputStream(Files.newInputStream(keys.toPath())))
			{
				in.skipBytes(16);
				// 256 bytes of modulus is 256 × 8 = 2048 bits.
				assertEquals(256, in.readInt());
			}
		}
	}
}
