package com.cylavan;

import com.cylavan.events.CommandProcessorCheckinEvent;
import com.cylavan.events.CommandProcessorListener;
import com.cylavan.events.CommandProcessorPasswordEvent;
import com.cylavan.events.CommandProcessorStatusEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The command line's start. Executes each argument as one command through a CommandProcessor, or,
 * with no argument, each line of standard input until its end, and prints each command's rows one
 * a line, their fields separated by the command's "separator" (default "|"). A failing command
 * prints its message to standard error and the next one still runs; the exit code is 1 if any
 * failed.
 */
public final class CommandLine implements CommandProcessorListener
{
	private final BufferedReader m_in;

	private CommandLine(BufferedReader in)
	{
		m_in = in;
	}

	/** Ends the program with the exit status once the input ends, whatever threads (MPX's) still run. */
	public static void main(String[] args) throws IOException
	{
		System.exit(run(args));
	}

	static int run(String[] args) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		CommandProcessor processor = new CommandProcessor();
		processor.addListener(new CommandLine(in));
		boolean failed = false;
		for (int i = 0; i < args.length; i++)
			failed |= !execute(processor, args[i]);
		for (String line = args.length == 0 ? in.readLine() : null; line != null; line = in.readLine())
		{
			if (line.trim().length() > 0)
				failed |= !execute(processor, line.trim());
		}
		System.out.flush();
		return failed ? 1 : 0;
	}

	private static boolean execute(CommandProcessor processor, String command)
	{
		try
		{
			String[][] rows = processor.execute(command);
			String separator = separator(command);
			for (int i = 0; rows != null && i < rows.length; i++)
				System.out.println(String.join(separator, rows[i]));
			return true;
		}
		catch (RuntimeException e)
		{
			System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
			return false;
		}
	}

	/** The value of the command's "separator" option ("separator X" or "separator = X"), else "|". */
	private static String separator(String command)
	{
		String[] tokens = command.trim().split("\\s+");
		for (int i = 0; i < tokens.length - 1; i++)
		{
			if (tokens[i].equals("separator"))
				return tokens[i + 1].equals("=") && i + 2 < tokens.length ? tokens[i + 2] : tokens[i + 1];
		}
		return "|";
	}

	public void notifyStatus(CommandProcessorStatusEvent evt)
	{
		System.out.println(evt);
	}

	public void notifyPassword(CommandProcessorPasswordEvent evt)
	{
		System.out.print("Password: ");
		System.out.flush();
		try
		{
			String password = System.console() != null ? new String(System.console().readPassword()) : m_in.readLine();
			evt.setPassword(password);
		}
		catch (IOException e)
		{
			evt.setPassword(null);
		}
	}

	public void notifyCheckin(CommandProcessorCheckinEvent evt)
	{
		System.out.println(evt.getFile().getName());
	}
}
