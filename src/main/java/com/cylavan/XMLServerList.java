/*
 * Saves server entries to an XML file and loads them back with a SAX parser. save writes the
 * header, the root element and one self-closing element per server, and ServerInfo.saveTo supplies
 * that element's attributes, with writeAttribute available to it. load adds one ServerInfo per
 * server element, in document order; readServer maps each known attribute to a setter. A malformed
 * file surfaces as a command exception that names the file's path.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.Encoding;
import com.cylavan.util.Platform;
import com.cylavan.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes the server list file: a ServerList root holding one ServerInfo element per
 * server, each server's settings in attributes (see ServerInfo.saveTo(Writer, XMLServerList)).
 */
final class XMLServerList
{
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    static final String ELT_ROOT = "ServerList";
    static final String ELT_SERVER = "ServerInfo";

    XMLServerList()
    {
    }

    /**
     * Writes one attribute, with a leading space, as name="value"; a null value is written empty.
     */
    static void writeAttribute(String name, String value, Writer w) throws IOException
    {
        // Only the value is escaped; the name is written as given, so callers must pass a name
        // that is valid in XML.
        w.write(" " + name + "=\"");
        XMLUtils.writeEscapedAttributeValue(value, w);
        w.write("\"");
    }

    void save(Object[] servers, File file) throws IOException
    {
        Writer w = null;
        try
        {
            String nl = Platform.getEOL();
            // The header declares UTF-8, so the writer's encoding must stay consistent with it.
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Encoding.UTF_8.getPlatformName()));
            w.write(XML_HEADER + nl);
            w.write("<" + ELT_ROOT + ">" + nl);
            for (int i = 0; i < servers.length; i++)
            {
                w.write("    <" + ELT_SERVER);
                ((ServerInfo)servers[i]).saveTo(w, this);
                w.write(" />" + nl);
            }
            w.write("</" + ELT_ROOT + ">" + nl);
        }
        finally
        {
            // w stays null when opening the file fails, and then there is nothing to close.
            if (w != null)
                w.close();
        }
    }

    ServerInfo[] load(File file) throws IOException
    {
        // Declared final so the anonymous handler below can add to it.
        final Vector servers = new Vector();
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Do not resolve external entities from the server list
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            // A 64 KiB read buffer; the stream is closed in the finally block whether or not
            // parsing succeeds.
            InputStream is = new BufferedInputStream(new FileInputStream(file), 65536);
            try
            {
                parser.parse(is, new DefaultHandler()
                {
                    public void startElement(String uri, String localName, String qName, Attributes attrs)
                    {
                        // qName is matched rather than localName because a factory left at its
                        // default is not namespace-aware, and localName may then be empty.
                        if (qName.equals(ELT_SERVER))
                            servers.addElement(readServer(attrs));
                    }
                });
            }
            finally
            {
                is.close();
            }
        }
        catch (SAXException e)
        {
            // Only XML syntax errors arrive here; a NumberFormatException from readServer is not
            // caught and reaches the caller unchanged.
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("BAD_SERVERLIST_FILE_FMT", Res.formatKey("BAD_SERVERLIST_FILE_FMT", new Object[]{ file.getPath() }), e);
        }
        catch (ParserConfigurationException e)
        {
            Assert.internalError("XMLServerList.load()", e);
        }
        return (ServerInfo[])servers.toArray(new ServerInfo[servers.size()]);
    }

    /**
     * Attributes that are missing keep the ServerInfo defaults.
     */
    private static ServerInfo readServer(Attributes attrs)
    {
        // Each attribute is read independently, so their order in the file does not matter.
        ServerInfo info = new ServerInfo();
        String value;
        if ((value = attrs.getValue("description")) != null)
            info.setDescription(value);
        if ((value = attrs.getValue("host")) != null)
            info.setHost(value);
        // The port is read from the "endpoint" attribute; non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        if ((value = attrs.getValue("endpoint")) != null)
            info.setPort(Integer.parseInt(value));
        if ((value = attrs.getValue("compression")) != null)
            info.setCompression(isYes(value));
        if ((value = attrs.getValue("encryption")) != null)
            info.setEncryption(toEncryptionValue(value));
        if ((value = attrs.getValue("protocol")) != null)
            info.setConnectionType(Integer.parseInt(value));
        if ((value = attrs.getValue("cacheAgentAddress")) != null)
            info.setMPXCacheAgentAddress(value);
        if ((value = attrs.getValue("cacheAgentPort")) != null)
            info.setMPXCacheAgentPort(Integer.parseInt(value));
        if ((value = attrs.getValue("cacheAgentThreadCount")) != null)
            info.setMPXCacheAgentThreadCount(Integer.parseInt(value));
        if ((value = attrs.getValue("enableCacheAgentForFileContent")) != null)
            info.setEnableCacheAgentForFileContent(isYes(value));
        if ((value = attrs.getValue("enableCacheAgentForObjectProperties")) != null)
            info.setEnableCacheAgentForObjectProperties(isYes(value));
        if ((value = attrs.getValue("autoLocateCacheAgent")) != null)
            info.setAutoLocateCacheAgent(isYes(value));
        return info;
    }

    private static boolean isYes(String value)
    {
        // Only "yes" in any case is true; for example, "true" or "1" gives false.
        return value.equalsIgnoreCase("yes");
    }

    /**
     * The inverse of ServerInfo.fromEncryptionValue.
     */
    private static Server.EncryptionAlgorithm toEncryptionValue(String value)
    {
        if (value.equals("RC4"))
            return Server.EncryptionAlgorithm.RC4;
        if (value.equals("RC2_CFB"))
            return Server.EncryptionAlgorithm.RC2_CFB;
        if (value.equals("RC2_CBC"))
            return Server.EncryptionAlgorithm.RC2_CBC;
        if (value.equals("RC2_ECB"))
            return Server.EncryptionAlgorithm.RC2_ECB;
        // The match is case-sensitive, so for example "rc4" or any unknown name falls back to
        // NULL.
        return Server.EncryptionAlgorithm.NULL;
    }
}
