/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * commands that change the classes the server holds: properties added, changed or converted,
 * a class's definition, and new item classes (custom components).
 */
package com.cylavan.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.Obj;
import com.cylavan.standin.Store.PropDef;
import com.cylavan.standin.Store.TypeDef;

/**
 * The commands are sent for a class (the low 16 bits of the component ID). A changed class or
 * property is what the class definitions (ServerRoutes.classInfo) then tell.
 */
final class SchemaRoutes
{
	private SchemaRoutes() {}

	static void register()
	{
		Routes.add(0x50000, 1162, (s, in, out) -> changeProperty(s, in, false));
		Routes.add(0x50000, 1163, SchemaRoutes::addProperty);
		Routes.add(0x50000, 1164, (s, in, out) -> changeProperty(s, in, true));
		Routes.add(0x50000, 1165, (s, in, out) -> out.writeInt(ServerRoutes.maxLength(in.readInt())));
		Routes.add(0x50000, 1166, SchemaRoutes::changeClass);
		Routes.add(0, 2056, SchemaRoutes::addComponent);
	}

	/**
	 * A display name as TranslationCache.write writes it: string default, int n, n x locale
	 * removed, int n, n x (locale, string) changed, int n, n x (locale, string) added. The
	 * stand-in keeps one name: the last changed or added, else the default.
	 */
	private static String readDisplayName(Wire.Request in) throws IOException
	{
		String name = in.readString();
		for (int i = in.readInt(); i > 0; i--)
			in.readLocale();
		for (int k = 0; k < 2; k++)
			for (int i = in.readInt(); i > 0; i--)
			{
				in.readLocale();
				name = in.readString();
			}
		return name;
	}

	/** The prefix of the names of the properties users add, and the flag that tells them (Property.MetaData.USER_DEFINED). */
	private static final String USER = "Usr_";
	private static final int USER_DEFINED = 0x40000;

	/**
	 * Property.MetaData.writeGuts: int ID, display name, string name, int class ID (of an object
	 * property's values), int type, int min length, int max length, int flags, Variant min,
	 * Variant max, Variant default, double units, string display preference, string content
	 * types, int n, n x enumerated value (EnumeratedValue.writeGuts: int record ID, int code,
	 * string name, display name, int sort order, int flags: the closed state kept, int parent code).
	 */
	private static PropDef readProperty(Wire.Request in) throws IOException
	{
		PropDef p = new PropDef();
		p.id = in.readInt();
		p.displayName = readDisplayName(in);
		p.name = in.readString();
		int classID = in.readInt();
		p.type = in.readInt();
		if (p.type == Store.P_OBJECT || p.type == Store.P_OBJECTS)
			p.valueClassID = classID;
		in.readInt();
		in.readInt();
		p.flags = in.readInt();
		in.readVariant();
		in.readVariant();
		p.givenDefault = in.readVariant();
		in.readDouble();
		in.readString();
		in.readString();
		for (int i = in.readInt(); i > 0; i--)
		{
			in.readInt();
			int code = in.readInt();
			in.readString();
			Object[] e = {code, readDisplayName(in), 0};
			p.enums.add(e);
			in.readInt();
			e[2] = in.readInt() & Store.F_CLOSED_STATE;
			in.readInt();
		}
		return p;
	}

	/**
	 * Property.CmdAddCustomField: in the new property (readProperty); out int its ID. Its name is
	 * "Usr_" and the name given; it is user defined and user modifiable.
	 */
	private static void addProperty(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		PropDef p = readProperty(in);
		p.name = p.name.startsWith(USER) ? p.name : USER + p.name;
		p.flags |= USER_DEFINED | Store.F_MODIFIABLE;
		synchronized (s.store)
		{
			if (type.prop(p.name) != null)
				throw new Fault("CStProjectManagerException", 1, "The class " + type.table + " has a property " + p.name + " already.");
			for (PropDef q : type.props)
				p.id = Math.max(p.id, q.id + 1);
			type.props.add(p);
			out.writeInt(p.id);
		}
	}

	/**
	 * Property.CmdModifyField, CmdModifyFieldType (convert): in the property as changed
	 * (readProperty), then as it was. Keeps the display name, flags, default and enumerated values; a
	 * conversion also the type, the values the class's objects hold converted (or dropped).
	 */
	private static void changeProperty(Session s, Wire.Request in, boolean convert) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		PropDef p = readProperty(in);
		Store st = s.store;
		synchronized (st)
		{
			PropDef kept = Values.prop(type, p.id);
			if (p.type != kept.type && !convert)
				throw new Fault("CStProjectManagerException", 3, "The type of " + kept.name + " changes by conversion only.");
			kept.displayName = p.displayName;
			kept.flags = p.flags;
			kept.givenDefault = p.givenDefault;
			kept.type = p.type;
			kept.enums.clear();
			kept.enums.addAll(p.enums);
			if (convert)
				for (Obj o : st.all(type))
					for (Obj r : Store.revisions(o))
						r.put(kept.name, convert(r.get(kept.name), kept));
		}
	}

	/** The value as the property now holds it: a number or text of its Variant tag; null when it has no such form. */
	private static Object convert(Object v, PropDef p)
	{
		String text = v instanceof Wire.Time || v == null || v.getClass().isArray() ? null : v.toString().trim();
		try
		{
			switch (text == null ? 0 : p.tag())
			{
			case 1:		return v instanceof Number ? ((Number)v).intValue() : Integer.parseInt(text);
			case 2:		return v instanceof Number ? ((Number)v).doubleValue() : Double.parseDouble(text);
			case 4:		return text;
			case 5:		return v instanceof Number ? ((Number)v).longValue() : Long.parseLong(text);
			default:	return null;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * Item.Type.CmdModifyType: in the class as Type.MetaData.writeGuts writes it: int ID, string
	 * table name, display name, boolean branchable, boolean enabled, string meta properties.
	 */
	private static void changeClass(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		in.readString();
		String displayName = readDisplayName(in);
		boolean branchable = in.readBoolean();
		in.readBoolean();
		in.readString();
		synchronized (s.store)
		{
			TypeDef type = ItemRoutes.type(s.store, id);
			type.displayName = displayName;
			type.branchable = branchable;
		}
	}

	/** Property type codes of the component XML (Property.getTypeCode) and the property types they stand for. */
	private static final Map<Integer, Integer> XML_TYPES = Map.ofEntries(Map.entry(1, Store.P_INT), Map.entry(2, Store.P_ENUM),
		Map.entry(4, Store.P_OBJECT), Map.entry(6, Store.P_DOUBLE), Map.entry(7, Store.P_TIME), Map.entry(8, Store.P_TEXT),
		Map.entry(13, Store.P_OBJECTS), Map.entry(14, Store.P_BOOL), Map.entry(15, Store.P_TIMESPAN), Map.entry(16, Store.P_LONG),
		Map.entry(17, Store.P_CONTENT), Map.entry(19, Store.P_MAP));

	/**
	 * Server.CmdCreateCustomComponent: in string component XML (Item.Type.toXml), boolean create;
	 * out, when created, GUID of the component, int ID of its class. The class (named by
	 * Component's name, ComponentType 1 branchable, else a tree of items with a ParentID) has the
	 * properties every item has and those of the XML, each "Usr_" and its name, user defined and
	 * modifiable, the primary descriptor and descriptors as named. Without create the XML is only checked.
	 */
	private static void addComponent(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		String xml = in.readString();
		boolean create = in.readBoolean();
		Element c;
		try
		{
			c = (Element)DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("Component").item(0);
		}
		catch (Exception e)
		{
			throw new Fault("CStServerException", 1, "The component definition does not read: " + e.getMessage());
		}
		if (c == null || c.getAttribute("name").isEmpty())
			throw new Fault("CStServerException", 1, "The component definition names no component.");
		boolean branchable = text(c, "ComponentType").equals("1");
		StringBuilder spec = new StringBuilder(branchable ? "" : "ParentID:1");
		NodeList props = c.getElementsByTagName("Property");
		for (int i = 0; i < props.getLength(); i++)
		{
			Element p = (Element)props.item(i);
			String name = USER + p.getAttribute("name");
			Integer type = XML_TYPES.get(Integer.parseInt(text(p, "Type")));
			if (type == null)
				throw new Fault("CStServerException", 1, "The property " + name + " has a type the stand-in does not keep.");
			spec.append(' ').append(name).append(':').append(type).append(":M")
				.append(name.equals(text(c, "PrimaryDescriptor")) ? "P" : name.equals(text(c, "Descriptor")) ? "D" : "");
		}
		if (!create)
			return;
		Store st = s.store;
		synchronized (st)
		{
			for (TypeDef t : st.types.values())
				if (t.table.equalsIgnoreCase(c.getAttribute("name")))
					throw new Fault("CStProjectManagerException", 1, "There is a class " + t.table + " already.");
			TypeDef type = st.addItemType(c.getAttribute("name"), displayName(c, "ClassDisplayName"), branchable, spec.toString().trim());
			for (int i = 0; i < props.getLength(); i++)
			{
				Element p = (Element)props.item(i);
				PropDef d = type.prop(USER + p.getAttribute("name"));
				d.displayName = displayName(p, "DisplayName");
				d.flags = d.flags & ~Store.F_SYSTEM | USER_DEFINED;
			}
			out.writeGUID((byte[])st.customComponents.get(st.customComponents.size() - 1)[0]).writeInt(type.id);
		}
	}

	/** The default of the element's display name element of that name, else the element's own name. */
	private static String displayName(Element e, String name)
	{
		NodeList l = e.getElementsByTagName(name);
		String d = l.getLength() == 0 ? "" : ((Element)l.item(0)).getAttribute("default");
		return d.isEmpty() ? e.getAttribute("name") : d;
	}

	/** The text of the element's first child element of that name; empty when there is none. */
	private static String text(Element e, String name)
	{
		NodeList l = e.getElementsByTagName(name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}
}
