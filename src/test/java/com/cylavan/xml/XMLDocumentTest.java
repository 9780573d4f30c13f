/*
 * Checks two ways of reading a document built from UTF-8 bytes: the root's attributes, with their
 * qualified and local names, and its children found by local name.
 */
package com.cylavan.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * Reads a document the way Item.fromLayoutXml does: built from its bytes, each element's attributes
 * listed through getAttributes.
 */
class XMLDocumentTest
{
	@Test
	void attributesWithAPrefixAreListedWithTheirValues() throws Exception
	{
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bar xmlns:m=\"urn:misc\" id=\"b1\" m:kind=\"round\">"
			+ "<item n=\"1\">alpha</item><m:note> noted </m:note></bar>";
		XMLElement root = XMLDocument.build(xml.getBytes(StandardCharsets.UTF_8), true).getRootElement();
		// The TreeMap sorts entries by qualified name, so the expected text does not depend on the
		// order getAttributes returns them in.
		TreeMap<String, String> seen = new TreeMap<>();
		for (XMLAttribute a : root.getAttributes())
			seen.put(a.getQualifiedName(), a.getName() + "=" + a.getValue());
		// "m:kind" maps to local name "kind", and the xmlns:m declaration is listed as an
		// attribute with local name "m".
		assertEquals("{id=id=b1, m:kind=kind=round, xmlns:m=m=urn:misc}", seen.toString());
	}

	@Test
	void childrenAreFoundByTheirLocalNameAsGetChildFindsThem() throws Exception
	{
		String xml = "<bar xmlns:m=\"urn:misc\"><m:item n=\"1\"/><item n=\"2\"/><m:note/></bar>";
		XMLElement root = XMLDocument.build(xml.getBytes(StandardCharsets.UTF_8), true).getRootElement();
		// Both m:item and item match by local name; m:note does not, giving 2.
		XMLElement[] items = root.getChildren("item");
		assertEquals(2, items.length);
		// getChild gives the first match in document order, m:item; the unprefixed item comes
		// second with n="2".
		assertEquals(root.getChild("item"), items[0]);
		assertEquals("2", items[1].getAttributeValue("n"));
	}
}
