package com.cylavan.viewcomparemerge;

import com.cylavan.util.Assert;

/**
 * An action override.
 */
public class ActionOverride
{
	/**
	 * Exactly one of m_state and m_type is set, depending on the constructor; the other stays
	 * null.
	 */
	final MatchState m_state;
	final DifferenceType m_type;
	final MergeAction m_action;
	
	/**
	 * Constructor.
	 */
	ActionOverride(MatchState matchState, MergeAction action)
	{
		if (matchState == null)
		{
			Assert.nullArgument("MatchState");
		}
		
		m_state = new MatchState(matchState);
		m_action = action;
		m_type = null;
	}
	
	/**
	 * Constructor.
	 */
	ActionOverride(DifferenceType diffType, MergeAction action)
	{
		// The action is stored here and also passed into the new DifferenceType.
		m_state = null;
		m_action = action;
		m_type = new DifferenceType(diffType, action);
	}
	
	/**
	 * Gets the match state that this override applies to.
	 */
	public MatchState getMatchState()
	{
		return m_state;
	}
	
	/**
	 * Gets the difference type this override applies to.
	 */
	public DifferenceType getDifferenceType()
	{
		return m_type;
	}
	
	/**
	 * Gets the action to apply when resolving a difference described by this override.
	 */
	public MergeAction getMergeAction()
	{
		return m_action;
	}
}
