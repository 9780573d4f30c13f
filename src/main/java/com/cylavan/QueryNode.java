package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.Platform;

import java.io.IOException;

/**
 * A node of a query's logic: its query parts and child nodes, all joined by AND or all by OR.
 * <P>
 * Wire layout (writeGuts / readQueryNode): int operator (1 = AND, 2 = OR), int part count, that
 * many QueryParts, int child count, that many child nodes in the same layout.
 */
public final class QueryNode
{
	public static final int AND = 1,
							OR  = 2;

	/**
	 * Web cache proxy of a query node.
	 */
	public static class WebCacheQueryNode
	{
		ArtifactCacheManager.Context m_context;
		QueryNode m_node;

		WebCacheQueryNode(ArtifactCacheManager.Context context, QueryNode node)
		{
			if (context == null || node == null)
				Assert.nullArgument("context == null || node == null");
			m_context = context;
			m_node = node;
		}
	}

	private int         m_operator;
	private QueryPart[] m_parts;
	private QueryNode[] m_nodes;

	/**
	 * @param operator AND or OR, joining all parts and child nodes
	 * @param parts the node's query parts; null for none
	 * @param nodes the child nodes; null for none
	 */
	public QueryNode(int operator, QueryPart[] parts, QueryNode[] nodes)
	{
		Assert.argIsTrue(operator == AND || operator == OR, "operator");
		m_operator = operator;
		m_parts = parts != null ? parts : new QueryPart[0];
		m_nodes = nodes != null ? nodes : new QueryNode[0];
	}

	QueryPart[] getQueryParts()	{ return m_parts; }
	QueryNode[] getQueryNodes()	{ return m_nodes; }

	/**
	 * Each part is evaluated by the member's property of the part's ID; a part whose property the
	 * member's type lacks is false. A node without parts or children is true.
	 */
	boolean evaluate(Query.Context context, ViewMember vm)
	{
		boolean isAnd = m_operator == AND;
		for (int i = 0; i < m_parts.length; i++)
		{
			Property p = m_parts[i].getProperty(vm.getType());
			boolean result = p != null && p.evaluate(context, m_parts[i], vm.getDefaultValue(p));
			if (result != isAnd)
				return result;
		}
		for (int i = 0; i < m_nodes.length; i++)
		{
			boolean result = m_nodes[i].evaluate(context, vm);
			if (result != isAnd)
				return result;
		}
		return isAnd || (m_parts.length == 0 && m_nodes.length == 0);
	}

	/**
	 * True when some part compares a property holding users of the given class ID with the
	 * logged-in user placeholder, so the result depends on who evaluates the query.
	 */
	boolean isMeQueryNode(int userClassID)
	{
		int me = User.LOGGED_IN_USER.getID();
		for (int i = 0; i < m_parts.length; i++)
		{
			Property p = m_parts[i].getProperty(null);
			Type valueType = null;
			if (p instanceof ObjectProperty)
				valueType = ((ObjectProperty)p).getTypeOfValue();
			else if (p instanceof ObjectArrayProperty)
				valueType = ((ObjectArrayProperty)p).getTypeOfMembers();
			if (valueType != null && valueType.getClassID() == userClassID)
			{
				Object value = m_parts[i].getValue();
				int[] ids = value instanceof int[] ? (int[])value : new int[] {Coerce.toInteger(value).intValue()};
				for (int j = 0; j < ids.length; j++)
					if (ids[j] == me)
						return true;
			}
		}
		for (int i = 0; i < m_nodes.length; i++)
			if (m_nodes[i].isMeQueryNode(userClassID))
				return true;
		return false;
	}

	QueryNode copyQueryNode()
	{
		QueryPart[] parts = new QueryPart[m_parts.length];
		for (int i = 0; i < parts.length; i++)
			parts[i] = m_parts[i].copy();
		QueryNode[] nodes = new QueryNode[m_nodes.length];
		for (int i = 0; i < nodes.length; i++)
			nodes[i] = m_nodes[i].copyQueryNode();
		return new QueryNode(m_operator, parts, nodes);
	}

	/**
	 * Parts and children are compared in order.
	 */
	boolean isEqualTo(QueryNode rhs)
	{
		if (rhs == this)
			return true;
		if (rhs == null || m_operator != rhs.m_operator
			|| m_parts.length != rhs.m_parts.length || m_nodes.length != rhs.m_nodes.length)
			return false;
		for (int i = 0; i < m_parts.length; i++)
			if (!m_parts[i].isEqualTo(rhs.m_parts[i]))
				return false;
		for (int i = 0; i < m_nodes.length; i++)
			if (!m_nodes[i].isEqualTo(rhs.m_nodes[i]))
				return false;
		return true;
	}

	String getDebugString()
	{
		StringBuffer result = new StringBuffer();
		result.append(m_operator == AND ? "AND" : "OR").append(Platform.getEOL());
		for (int i = 0; i < m_parts.length; i++)
			result.append("  ").append(m_parts[i].getDebugString());
		for (int i = 0; i < m_nodes.length; i++)
			result.append(m_nodes[i].getDebugString());
		return result.toString();
	}

	// ---- I/O ----

	/**
	 * Parts are bound to the properties of the given collection, or of the type when it is null.
	 */
	static QueryNode readQueryNode(Command cmd, Type type, PropertyCollection collection) throws IOException
	{
		if (collection == null && type != null)
			collection = type.getProperties();
		int operator = cmd.readInt();
		QueryPart[] parts = new QueryPart[cmd.readInt()];
		for (int i = 0; i < parts.length; i++)
			parts[i] = QueryPart.read(cmd, collection);
		QueryNode[] nodes = new QueryNode[cmd.readInt()];
		for (int i = 0; i < nodes.length; i++)
			nodes[i] = readQueryNode(cmd, type, collection);
		return new QueryNode(operator, parts, nodes);
	}

	void writeGuts(Command cmd, Type type, PropertyCollection collection) throws IOException
	{
		cmd.writeInt(m_operator);
		cmd.writeInt(m_parts.length);
		for (int i = 0; i < m_parts.length; i++)
			m_parts[i].writeGuts(cmd);
		cmd.writeInt(m_nodes.length);
		for (int i = 0; i < m_nodes.length; i++)
			m_nodes[i].writeGuts(cmd, type, collection);
	}
}
