package com.cylavan.viewcomparemerge;

import com.cylavan.util.DateTime;

/**
 * <p>Work-unit based progress reporting for long-duration threads.</p>
 *
 * <p>A report contains</p>
 *
 * <ul>
 * <li>a description string</li>
 * <li>and an integer form 0-100 showing percentage completion.</li>
 * </ul>
 *
 * <p>Such a report can only contain a best-guess at its completion time,
 * and it should be expected that the total time changes over time.</p>
 */
public final class Progress {

	/**
	 * The start time is recorded when the Progress object is created.
	 */
	Progress()
	{
	}

	/**
	 * Returns the number of work units completed.
	 * @return number of work units so far
	 */
	public int getTotalUnitsOfWorkCompleted()
	{
		return m_totalUnitsOfWork;
	}

	void setWorkUnitsDone( int howMany )
	{
		// Once remaining work reaches zero or below, further reports are ignored, so the completed
		// count stops growing.
		if( m_remainingUnitsOfWork <= 0 )
		{
			return;
		}
		// Remaining work can go negative when howMany is more than what is left.
		m_remainingUnitsOfWork -= howMany;
		m_totalUnitsOfWork += howMany;
		return;
	}

	/**
	 * Returns the number of remaining work units.
	 * @return remaining work units
	 */
	public int getRemainingUnitsOfWork()
	{
		return m_remainingUnitsOfWork;
	}

	void incrementRemainingUnitsOfWork( int howMany )
	{
		m_remainingUnitsOfWork += howMany;
	}

	void weightTheCompare()
	{
		// The compound assignment truncates back to int, for example 7 × 3.5 = 24.5 becomes 24.
		m_remainingUnitsOfWork *= 3.5; // weight the remaining work by 3.5
	}


	/**
	 * Returns the elapsed time since the Progress object was created.
	 * @return elapsed time in msec
	 */
	public long getTotalTimeSpent()
	{
		return ( DateTime.now().toJavaMsec() - m_startedAt );
	}

	/**
	 * Returns the estimate of the time until the merge is finished.
	 *   This assumes you have spent the time you've spent on the work you've
	 *   finished.
	 *
	 * @return estimated time remaining in msec
	 */
	public long getEstimatedTimeRemaining()
	{
		// With nothing done, a divisor of 1 avoids division by zero. Example: 10 done, 30
		// remaining and 20000 ms spent gives 40 × 20000 / 10 − 20000 = 60000 ms.
		double total = (double)getTotalUnitsOfWorkCompleted() + getRemainingUnitsOfWork();
		double done  = (double)getTotalUnitsOfWorkCompleted();
		if (done == 0)
			done = 1;
		// AveragemsecPerUnitOfWork = getTotalTimeSpent() / units done
		// So total.msecExpectedToBeSpent = AveragemsecPerUnitOfWork * unitsExpected
		// so the expected time left is (total.msecExpectedToBeSpent - spentSoFar)
		return ((long)( ( total * getTotalTimeSpent() ) / done ) - getTotalTimeSpent());
	}

	/**
	 * Computes the percentage complete from the remaining work units
	 * relative to all work units.
	 * @return estimated percentage complete
	 */
	public int getEstimatedPercentComplete()
	{
		double total = (double)getTotalUnitsOfWorkCompleted() + getRemainingUnitsOfWork();
		if (total == 0)
			return 0;

		// Example: 10 done and 30 remaining gives 1 − 30/40 = 0.75, which is 75.
		double done  = 1.0d - ( (double)getRemainingUnitsOfWork()/ total );
		return (int) ( 100.0d * done  );
	}

	/**
	 * The description of the progress may be an Item name, or any string.
	 * @param explanation the description
	 */
	void setDescription( String explanation )
	{
		m_description = explanation;
	}

	public String getDescription()
	{
		return m_description;
	}

	public boolean isInTransaction()
	{
		return m_isInTransaction;
	}

	void setInTransaction( boolean b )
	{
		m_isInTransaction = b;
	}

	//------------------------------------------------------------------------
	private final long m_startedAt = com.cylavan.util.DateTime.now().toJavaMsec(); // caches initial system time
	private int m_totalUnitsOfWork = 0;
	private int m_remainingUnitsOfWork = 0;
	private String m_description = "";
	private boolean m_isInTransaction = false;
}
