package com.cylavan.viewcomparemerge;

/**
 * Merge adapter that runs an external application for a three-way file merge. The application and
 * command line are stored as given, and neither is checked here.
 */
public class CustomThreeWayMergeAdapter extends FileMergeAdapter
{
	private final String m_application;
	private final String m_commandline;
	
	/**
	 * Constructs a new CustomThreeWayMergeAdapter object, 
	 * which runs an external program to merge three versions of a file. 
	 * 
	 * @param aItemDiff the ItemDifference object that the ThreeWayMergeAdapter works on  
	 * @param application the path and name of the application to run 
	 * @param commandline the command line arguments to pass to the external application.
	 *        For example: 
	 *        DiffMerge.exe /s1 My /sa Mine /s2 Their /sa Theirs 
	 *        /d Result /da Merged "$source$" "$target$" "$threeway$" "$mergedfilename$".
	 *        The commandline shall contain wild card tokens like $source$, which denotes
	 *        the filename of the file in the source(parent) view, $target$ denotes the
	 *        filename of the file in the target(child) view, $threeway$denotes the
	 *        filename of the file in the three way merge view, and $mergedfilename$ 
	 *        denotes the filename of the merged file.
	 */
	public CustomThreeWayMergeAdapter(ItemDifference aItemDiff, 
		String application, String commandline)
	{
		super(aItemDiff);
		m_application = application;
		m_commandline = commandline;
	}

	/**
	 * @return the path and name of the application to run
	 */
	protected String getApplication()
	{
		return m_application;
	}
	
	/**
	 * @return always true, because the adapter supports three-way merge.
	 */
	protected boolean supportsThreeWayMerge()
	{
		return true;
	}
	
	/**
	 * @return the command line arguments to pass to the external application.
	 * @see the definition of commandline of this class's constructor
	 */
	protected String getThreeWayMergeCommandLine()
	{
		// Returned exactly as passed to the constructor, with tokens such as $source$ still in it.
		return m_commandline;
	}
}
