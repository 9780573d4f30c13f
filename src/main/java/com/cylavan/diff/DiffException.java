package com.cylavan.diff;

/**
 * Thrown when two sequences cannot be compared, for example when they are too different.
 */
public class DiffException extends Exception
{
	private static final long serialVersionUID = 4470219716893570163L;

	public DiffException(String message)
	{
		super(message);
	}
}
