package com.cylavan.events;

import com.cylavan.Link;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a link.
 */
public final class LinkUpdateEvent extends EventObject
{
	private static final long serialVersionUID = 5412131043599116305L;
	/**
	 * Transient, so a deserialized event holds neither link and toString would fail.
	 */
	private transient Link m_oldLink;
	private transient Link m_newLink;
	
	/**
	 * Creates a link event object.
	 * The event source is the new link, or the old link if there is no new one.
	 * @param _oldVM The link before the event.
	 * @param _newVM The link after the event.
	 */
	public LinkUpdateEvent(Link _oldVM, Link _newVM)
	{
		// One link must be non-null, because EventObject rejects a null source.
		super( (_newVM != null) ? _newVM : _oldVM);
        m_oldLink = _oldVM;
        m_newLink = _newVM;
	}
	/**
	 * The new Link after being added or changed.
	 * @return The new Link.
	 */
	public Link getNewLink()
	{
		return m_newLink;
	}
	/**
	 * The old Link before deletion or change.
	 * @return The old Link.
	 */
	public Link getOldLink()
	{
		return m_oldLink;
	}
	/**
	 * Get the string representation of this object.
	 * First uses the new link ID, or if deleted the old.
	 * @return This object's name plus the link ID.
	 */
	public String toString()
	{
		// Prints the link ID rather than a name; links are identified by ID here.
		Link vm = (m_newLink != null) ? m_newLink : m_oldLink;
		return "LinkUpdateEvent(LinkID=" + vm.getID() + ")";
	}
}
