package com.cylavan.diff;

/**
 * One difference found by CylaVanDiff. Positions are 1-based line numbers and both ends are
 * inclusive. Action 1 inserts target lines startTarget..endTarget after source line startSource;
 * action 2 deletes source lines startSource..endSource; action 3 replaces source lines
 * startSource..endSource with target lines startTarget..endTarget.
 */
public final class Edit
{
	private final int m_action;
	private final int m_startSource;
	private final int m_endSource;
	private final int m_startTarget;
	private final int m_endTarget;

	public Edit(int action, int startSource, int endSource, int startTarget, int endTarget)
	{
		m_action = action;
		m_startSource = startSource;
		m_endSource = endSource;
		m_startTarget = startTarget;
		m_endTarget = endTarget;
	}

	public int getAction()
	{
		return m_action;
	}

	public int getStartSource()
	{
		return m_startSource;
	}

	public int getStartTarget()
	{
		return m_startTarget;
	}

	/**
	 * The number of source lines the edit removes; 0 for an insert.
	 */
	public int getSourceChanges()
	{
		return (m_action == 1) ? 0 : m_endSource - m_startSource + 1;
	}

	/**
	 * The number of target lines the edit brings in; 0 for a delete.
	 */
	public int getTargetChanges()
	{
		return (m_action == 2) ? 0 : m_endTarget - m_startTarget + 1;
	}
}
