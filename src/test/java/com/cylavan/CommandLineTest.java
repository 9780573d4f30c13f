/*
 * Checks that the version command prints only the build string. System.out is redirected to a
 * buffer around CommandLine.run and restored in finally.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CommandLineTest
{
	@Test
	void versionPrintsTheBuildString() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			CommandLine.run(new String[]{ "version" });
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals(BuildNumber.getBuildString(), buffer.toString().trim());
	}
}
