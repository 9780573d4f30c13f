/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * queries saved for a class (public, or private to the user who saved them).
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.TypeDef;

/**
 * Query commands are sent for a class (the low 16 bits of the component ID). The client
 * evaluates a query itself (Query.evaluate, on the members it lists); the server keeps the
 * queries: each one's logic as Query_Data.writeGuts sends it, its property IDs checked against
 * the class.
 */
final class QueryRoutes
{
	private QueryRoutes() {}

	/** A saved query. */
	static final class Saved
	{
		int id, classID, userID, createdUserID, modifiedUserID;
		String name;
		Wire.Time created, modified;
		Object[] node;
	}

	static void register()
	{
		Routes.add(0x40000, 1035, (s, in, out) -> save(s, in, out, true));
		Routes.add(0x40000, 1036, (s, in, out) -> save(s, in, out, false));
		Routes.add(0x40000, 1038, QueryRoutes::list);
		Routes.add(0x40000, 1039, QueryRoutes::delete);
	}

	/**
	 * Query.CmdQueryAdd, CmdQueryModify: in (add only: boolean public), int ID (-1 new), string
	 * name, int user ID (-1 public), the query node; out int ID, time modified, int user ID.
	 */
	private static void save(Session s, Wire.Request in, Wire.Reply out, boolean add) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		if (add)
			in.readBoolean();
		int id = in.readInt();
		String name = in.readString();
		int userID = in.readInt();
		Object[] node = readNode(in, type);
		Store st = s.store;
		synchronized (st)
		{
			Saved q = add ? new Saved() : st.queries.get(id);
			if (!add && (q == null || q.classID != type.id))
				throw new Fault("CStProjectManagerException", 321, "The class " + type.table + " has no query with ID " + id + ".");
			for (Saved other : st.queries.values())
				if (other != q && other.classID == type.id && other.userID == userID && other.name.equalsIgnoreCase(name))
					throw new Fault("CStProjectManagerException", 1, "The class " + type.table + " has a query named \"" + name + "\" already.");
			q.modified = Wire.Time.now();
			q.modifiedUserID = s.userID;
			if (add)
			{
				for (int k : st.queries.keySet())
					q.id = Math.max(q.id, k);
				q.id++;
				q.classID = type.id;
				q.created = q.modified;
				q.createdUserID = s.userID;
				st.queries.put(q.id, q);
			}
			q.name = name;
			q.userID = userID;
			q.node = node;
			out.writeInt(q.id).writeTime(q.modified).writeInt(q.modifiedUserID);
		}
	}

	/**
	 * Query_Cache.CmdQueryGetList: in boolean public; out int n, n x (int ID, string name, int
	 * user ID, time created, int created by, time modified, int modified by, the query node): the
	 * class's public queries, or the user's private ones.
	 */
	private static void list(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		int owner = in.readBoolean() ? -1 : s.userID;
		Store st = s.store;
		synchronized (st)
		{
			List<Saved> found = new ArrayList<>();
			for (Saved q : st.queries.values())
				if (q.classID == type.id && q.userID == owner)
					found.add(q);
			out.writeInt(found.size());
			for (Saved q : found)
			{
				out.writeInt(q.id).writeString(q.name).writeInt(q.userID).writeTime(q.created).writeInt(q.createdUserID)
					.writeTime(q.modified).writeInt(q.modifiedUserID);
				writeNode(out, q.node);
			}
		}
	}

	/** Query.CmdQueryDelete: in int ID. */
	private static void delete(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		int id = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			Saved q = st.queries.get(id);
			if (q == null || q.classID != type.id)
				throw new Fault("CStProjectManagerException", 321, "The class " + type.table + " has no query with ID " + id + ".");
			st.queries.remove(id);
		}
	}

	/**
	 * QueryNode.writeGuts: int operator (1 AND, 2 OR), int n, n x part (int property ID, int
	 * relation ID 1-17, int flags, Variant value), int m, m x child node. Read as {operator, parts
	 * (each {property ID, relation, flags, value}), child nodes}.
	 */
	private static Object[] readNode(Wire.Request in, TypeDef type) throws IOException
	{
		int operator = in.readInt();
		if (operator != 1 && operator != 2)
			throw new Fault("CStServerException", 1, "A query node joins with AND (1) or OR (2), not " + operator + ".");
		Object[][] parts = new Object[in.readInt()][];
		for (int i = 0; i < parts.length; i++)
		{
			int propertyID = Values.prop(type, in.readInt()).id;
			int relation = in.readInt();
			if (relation < 1 || relation > 17)
				throw new Fault("CStServerException", 1, "There is no query relation " + relation + ".");
			parts[i] = new Object[] {propertyID, relation, in.readInt(), in.readVariant()};
		}
		Object[][] nodes = new Object[in.readInt()][];
		for (int i = 0; i < nodes.length; i++)
			nodes[i] = readNode(in, type);
		return new Object[] {operator, parts, nodes};
	}

	private static void writeNode(Wire.Reply out, Object[] node)
	{
		out.writeInt((Integer)node[0]);
		Object[][] parts = (Object[][])node[1];
		out.writeInt(parts.length);
		for (Object[] p : parts)
			out.writeInt((Integer)p[0]).writeInt((Integer)p[1]).writeInt((Integer)p[2]).writeVariant(p[3]);
		Object[][] nodes = (Object[][])node[2];
		out.writeInt(nodes.length);
		for (Object[] n : nodes)
			writeNode(out, n);
	}
}
