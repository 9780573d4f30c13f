/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): property
 * values of objects as the SDK's marshalers read and write them.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.Obj;
import com.cylavan.standin.Store.PropDef;
import com.cylavan.standin.Store.TypeDef;

final class Values
{
	private Values() {}

	/**
	 * VariantMatrix_Reader.read: int n, n x int property ID, int item count, and when there are
	 * items: int n again, n x int Variant tag (one per column), then per item int ID (cache code)
	 * and its n values without tags. A missing value goes as the property's default; a column
	 * with no default (times) whose objects all lack a value goes as empty (tag 0), else the
	 * missing value goes as time 0 (the format has no empty value within a typed column). With
	 * allTyped every column is typed; with byItemID view members go by their item ID (view member
	 * ID), not their object ID.
	 */
	static void writeMatrix(Wire.Reply out, List<PropDef> props, List<Obj> objs, boolean allTyped, boolean byItemID)
	{
		out.writeInt(props.size());
		for (PropDef p : props)
			out.writeInt(p.id);
		out.writeInt(objs.size());
		if (objs.isEmpty())
			return;
		int[] tags = new int[props.size()];
		for (int i = 0; i < tags.length; i++)
		{
			if (allTyped || props.get(i).defaultValue() != null)
				tags[i] = props.get(i).tag();
			for (Obj o : objs)
				if (o.get(props.get(i).name) != null)
					tags[i] = props.get(i).tag();
		}
		out.writeInt(tags.length);
		for (int t : tags)
			out.writeInt(t);
		for (Obj o : objs)
		{
			out.writeInt(byItemID ? o.num("ItemID") : o.id);
			for (int i = 0; i < tags.length; i++)
				if (tags[i] != 0)
				{
					Object v = o.get(props.get(i).name);
					out.writeVariantData(v != null ? v : valueOrZero(props.get(i)));
				}
		}
	}

	/** The property's default, or for a property without one the zero value of its Variant tag. */
	static Object valueOrZero(PropDef p)
	{
		Object v = p.defaultValue();
		if (v != null)
			return v;
		switch (p.tag())
		{
		case 2:		return 0d;
		case 3:		return new Wire.Time(0);
		case 4:		return "";
		case 5:		return 0L;
		case 7:		return new int[0];
		case 6:		return new byte[0];
		case 8:		return new Object[0];
		default:	return 0;
		}
	}

	/**
	 * TypedResource_Marshaler.writeItem: int n, n x int property ID, int 1, int n, n x Variant tag,
	 * int reference ID, then the n values of the object's properties. Returns the values by
	 * property. The tag is that of the property's default (ServerRoutes.writeProperty).
	 */
	static Map<PropDef, Object> readItem(Wire.Request in, Obj o) throws IOException
	{
		TypeDef type = o.type;
		int n = in.readInt();
		PropDef[] props = new PropDef[n];
		for (int i = 0; i < n; i++)
			props[i] = prop(type, in.readInt());
		in.readInt();
		int[] tags = new int[in.readInt()];
		for (int i = 0; i < tags.length; i++)
			tags[i] = in.readInt();
		in.readInt();
		Map<PropDef, Object> values = new LinkedHashMap<>();
		for (int i = 0; i < n; i++)
			values.put(props[i], in.readVariantData(tags[i]));
		return values;
	}

	/**
	 * TypedResource_Marshaler.writeItemProperties: int n, n x (int property ID, Variant).
	 */
	static Map<PropDef, Object> readItemProperties(Wire.Request in, TypeDef type) throws IOException
	{
		int n = in.readInt();
		Map<PropDef, Object> values = new LinkedHashMap<>();
		for (int i = 0; i < n; i++)
		{
			PropDef p = prop(type, in.readInt());
			values.put(p, in.readVariant());
		}
		return values;
	}

	/**
	 * TypedResource_Marshaler.readItem: int n, n x (int property ID, Variant) of every property
	 * the object has a value for.
	 */
	static void writeItem(Wire.Reply out, Obj o)
	{
		int n = 0;
		for (PropDef p : o.type.props)
			if (o.get(p.name) != null)
				n++;
		out.writeInt(n);
		for (PropDef p : o.type.props)
			if (o.get(p.name) != null)
				out.writeInt(p.id).writeInt(p.tag()).writeVariantData(o.get(p.name));
	}

	/** The value given for the named property, or null. */
	static Object value(Map<PropDef, Object> values, String name)
	{
		for (Map.Entry<PropDef, Object> e : values.entrySet())
			if (e.getKey().name.equals(name))
				return e.getValue();
		return null;
	}

	static PropDef prop(TypeDef type, int id)
	{
		for (PropDef p : type.props)
			if (p.id == id)
				return p;
		throw new Fault("CStServerException", 1, "The class " + type.table + " has no property with ID " + id + ".");
	}

	/** Stores the values the client set, leaving alone what the server alone changes (ID, created, deleted). */
	static void apply(Obj o, Map<PropDef, Object> values)
	{
		for (Map.Entry<PropDef, Object> e : values.entrySet())
		{
			String name = e.getKey().name;
			if (!name.equals("ID") && !name.startsWith("Created") && !name.startsWith("Deleted"))
				o.put(name, e.getValue());
		}
	}
}
