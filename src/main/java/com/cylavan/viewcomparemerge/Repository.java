/*
 * Keeps a local vault directory, taken from the session, that holds two kinds of files: small XML
 * property files of the form <e><g f=… j=…/></e> for view members, and file contents named by the
 * hex MD5 of their compare digest. Two hashtables record which vault file belongs to which member
 * or file revision, and names are resolved against the vault path from getPath. saveProperty and
 * restoreProperty turn property values to and from the strings stored in the j attribute. saveTo
 * writes an <h> snapshot whose <a> entries describe property files and whose nested <k> section
 * describes file contents; restoreFrom reads the same layout back into a new Repository, and the
 * zip variants carry file contents as Base64 entries. I/O failures are rethrown as the runtime
 * exception built by nwSDKRE.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.BinaryProperty;
import com.cylavan.BooleanProperty;
import com.cylavan.Content;
import com.cylavan.ContentProperty;
import com.cylavan.DateProperty;
import com.cylavan.DateTimeProperty;
import com.cylavan.DoubleProperty;
import com.cylavan.EnumeratedProperty;
import com.cylavan.EnumeratedValue;
import com.cylavan.Folder;
import com.cylavan.IntegerProperty;
import com.cylavan.Item;
import com.cylavan.LongIntegerProperty;
import com.cylavan.MapProperty;
import com.cylavan.ObjectArrayProperty;
import com.cylavan.ObjectProperty;
import com.cylavan.Property;
import com.cylavan.TimeSpanProperty;
import com.cylavan.TypedResource;
import com.cylavan.View;
import com.cylavan.ViewMember;
import com.cylavan.util.Assert;
import com.cylavan.util.Base64;
import com.cylavan.util.Date;
import com.cylavan.util.DateTime;
import com.cylavan.util.Encoding;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import com.cylavan.util.TimeSpan;
import com.cylavan.util.XMLUtils;
import com.cylavan.xml.XMLDocument;
import com.cylavan.xml.XMLElement;
import com.cylavan.xml.XMLException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * <code>Repository</code> is a private class encapsulating the details of the properties and file 
 * storage.  It provides a logical interface for the data persisted to the local vault.
 */
final class Repository
{
    /**
     * Placeholder value for the processed table in saveProperties; only key presence is checked
     * there, so the value itself is never read.
     */
    private final Boolean m_singleton = Boolean.FALSE;
    /**
     * Maps each view member with saved properties to the name of its XML file in the vault. Names
     * normally come from makeKey, or from the f attribute when rebuilt by restoreFrom; saveTo
     * iterates these keys as Items.
     */
    private final Hashtable m_propertiesInVault = new Hashtable();
    /**
     * Maps each file revision to the name of its content file in the vault, the hex MD5 computed
     * at check-in or the f attribute when restored. Revisions with identical content share one
     * name.
     */
    private final Hashtable m_filesInVault = new Hashtable();
    private final Session m_session;

    Repository(Session session)
    {
        m_session = session;
    }

    /**
     * Forgets the member's property file and deletes it from disk. A null member, or one with no
     * recorded file, leaves everything unchanged.
     */
    void deleteProperties(ViewMember vm)
    {
        if ( vm == null )
        {
            return;
        }

        String fileName = null;
        if ( m_propertiesInVault.containsKey(vm) )
        {
            fileName = (String)m_propertiesInVault.remove(vm);
        }
        if ( fileName == null )
        {
            return;
        }

        File propertyFile = new File(getPath(), fileName);
        if ( propertyFile.exists() )
        {
            propertyFile.delete();
        }
    }

    /**
     * Reads a property file and returns the <g> children of its root, each carrying the property
     * name in f and its encoded value in j. A missing file yields an empty array, so a never-saved
     * member reads as having no stored values.
     */
    private XMLElement[] loadProperties(String fileName)
    {
        String path = getPath();

        try
        {
            File propertyFile = new File(path, fileName);
            return (propertyFile.exists() ?
                        XMLDocument.build(propertyFile, false).getRootElement().getChildren() :
                        new XMLElement[0]);
        }
        catch (XMLException e)
        {
            throw m_session.nwSDKRE(null, e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw m_session.nwSDKRE(null, e.getMessage(), e);
        }
    }

    /**
     * Persists the specified properties of a vm to the vault.
     * <p>
     * If {@code properties} is null, the default values of the user-modifiable
     * properties are saved instead.
     */
    void saveProperties(ViewMember vm, Hashtable properties)
    {
        FileOutputStream oos = null;
        Writer out = null;

        try
        {
            // vms in the MergePreview are only saved if they are already in the vault
            if (vm.getView() instanceof MergePreview && !m_propertiesInVault.containsKey(vm))
            {
                return;
            }

            // MergePreview members reuse the file name already recorded, which the check above
            // guarantees exists; other members get the name from makeKey, so the same member, type
            // and view always map to the same file.
            String vaultFileName = (vm.getView() instanceof MergePreview ? (String)m_propertiesInVault.get(vm) : makeKey(vm).toHexString());
            String path = getPath();

            if ( properties == null )
            {
                // With no values given, the member's recorded file and map entry are dropped
                // first; the defaults branch below writes a fresh file and the entry is recorded
                // again after the write.
                deleteProperties(vm);
            }

            // Existing values must be read before the output stream is opened, because opening a
            // FileOutputStream truncates the same file.
            XMLElement[] children = loadProperties(vaultFileName);
            File vaultFile = new File(path + Platform.getFilePathDelimiter() + vaultFileName);
            // Rejects a name that resolves outside the vault directory, for instance one
            // containing "..", before anything is written.
            if ( !isWithin(path, vaultFile) )
            {
                throw new IOException("Invalid vault file name: " + vaultFileName);
            }
            oos = new FileOutputStream(vaultFile);

            try
            {
                // save properties to repository
                out = new BufferedWriter(new OutputStreamWriter(oos, Encoding.UTF_8.getPlatformName()));
                out.write("<e>");
                // save passed set of values, if available
                if ( properties != null )
                {
                    // Records each field written from the passed set, so the merge loop below
                    // skips stored copies of it and passed values replace stored ones. A field
                    // whose encoding is null (a ContentProperty with no content) is not recorded,
                    // so its stored value survives. Example: stored {a=1, b=2} and passed {b=5,
                    // c=7} produce b=5 and c=7 in table order, then a=1.
                    Hashtable processed = new Hashtable();
                    Object[] fields = properties.keySet().toArray();
                    for ( int i = 0; i < fields.length; i++ )
                    {
                        String fieldName = (String)fields[i];
                        Object value = properties.get(fieldName);
                        String data = saveProperty(
                                    vm.getType().getProperties().find(fieldName),
                                    value);
                        if ( data != null )
                        {
                            out.write(makeXMLNode(fieldName, data));
                            processed.put(fieldName, m_singleton);
                        }
                    }
                    // any existing properties not passed must be retained
                    for ( int i = 0; i < children.length; i++ )
                    {
                        if ( !processed.containsKey(children[i].getAttributeValue("f")) )
                        {
                            out.write(makeXMLNode(
                                        children[i].getAttributeValue("f"),
                                        children[i].getAttributeValue("j")));
                        }
                    }
                }
                // save the initial values of user-modifiable properties
                else
                {
                    // Only user-modifiable properties get an entry, each holding the session's
                    // default value for this member; all other properties are left out of the
                    // file.
                    Object[] fieldNames = vm.getType().getProperties().toArray();
                    for ( int i = 0; i < fieldNames.length; i++ )
                    {
                        if ( ((Property)fieldNames[i]).isUserModifiable() )
                        {
                            String data = saveProperty(
                                        (Property)fieldNames[i],
                                        m_session.getDefaultValue(vm, (Property)fieldNames[i]));
                            if ( data != null )
                            {
                                out.write(makeXMLNode(((Property)fieldNames[i]).getName(), data));
                            }
                        }
                    }
                }
                out.write("</e>");
                out.flush();
            }
            catch (IOException e)
            {
                throw m_session.nwSDKRE(null, e.getMessage(), e);
            }

            // note this property vault
            m_propertiesInVault.put(vm, vaultFileName);
        }
        catch (IOException e)
        {
            throw m_session.nwSDKRE(null, e.getMessage(), e);
        }
        finally
        {
            // Closing the writer also closes the underlying file stream, so the second close has
            // no further effect. Close failures are swallowed so they cannot replace an earlier
            // exception.
            try
            {
                if ( out != null )
                {
                    out.close();
                }
                if ( oos != null )
                {
                    oos.close();
                }
            }
            catch (IOException e)
            {
                // ignored
            }
        }
    }

    /**
     * Copies the vault content of {@code fileRevision} to the local file system at
     * the location specified in {@code fileRevision.getFullName()}.
     */
    void checkoutTo(com.cylavan.File fileRevision) throws IOException
    {
        // Revisions with no recorded vault file are silently skipped; otherwise the local file at
        // the revision's full name is created or overwritten and the vault copy streamed into it.
        // The local stream is closed here even if the copy throws.
        if ( m_filesInVault.containsKey(fileRevision) )
        {
            String vaultFileName = (String)m_filesInVault.get(fileRevision);
            File localFile = new File(fileRevision.getFullName());

            OutputStream out = null;
            try
            {
                out = new FileOutputStream(localFile);
                checkoutTo(
                            new MD5(vaultFileName),
                            out);
            }
            finally
            {
                if ( out != null )
                {
                    out.close();
                }
            }
        }
    }

    /**
     * Restores and returns any properties for {@code vm} saved to the local repository.
     */
    Hashtable restoreProperties(ViewMember vm, Session session)
    {
        // Always reads the file named by makeKey rather than the name in the map. Each child
        // becomes an entry from its f attribute to the decoded value; with no file the table is
        // empty.
        XMLElement[] children = loadProperties(makeKey(vm).toHexString());

        Hashtable properties = new Hashtable();
        for ( int i = 0; i < children.length; i++ )
        {
            properties.put(
                        children[i].getAttributeValue("f"),
                        restoreProperty(vm, children[i], session));
        }

        return properties;
    }

    static MD5 makeKey(ViewMember vm)
    {
        // The key text joins a fixed prefix with VMID, type name and view ID, e.g. VMID 42 of type
        // "File" in view 7 gives "ItemXML.42.File.7"; its MD5 hex becomes the property file name.
        // The bytes use the platform default charset.
        String temp = "ItemXML." + vm.getVMID() + "." + vm.getType().getName() + "." + vm.getView().getID();
        MD5 vaultFileName = new MD5();
        vaultFileName.computeBufferMD5(temp.getBytes());
        return vaultFileName;
    }

    private static String makeXMLNode(
                String fieldName,
                Object data)
    {
        // Builds one <g> element, inserting the name and value into the pattern as given.
        return MessageFormat.format("<g f=\"{0}\" j=\"{1}\" />", new Object[]{
                    fieldName,
                    data});
    }

    /**
     * Persists to XML the set of modified ItemRevisions with their properties
     */
    void saveTo(Writer out, boolean saveProperties)
    {
        try
        {
            // The <h> element wraps both sections: one <a> per member with a property file, then
            // the <k> section from saveTo(Writer). restoreFrom(Session, XMLElement) reads this
            // layout back.
            out.write("<h>");
            Item[] items = ScopeHelper.toArray(m_propertiesInVault.keySet());
            MessageFormat item = new MessageFormat("<a b=\"{0}\" c=\"{1}\" i=\"{2}\" f=\"{3}\" >");

            for ( int i = 0; i < items.length; i++ )
            {
                Item itemRevision = items[i];
                // Attributes: b is the view ID, c the item ID, i the short type code from
                // MergeData.lookupType, f the vault file name. Example: item 12 in view 3 stored
                // in file abc gives b="3" c="12" f="abc".
                out.write(item.format(new Object[]{
                            Integer.toString(itemRevision.getView().getID()),
                            Integer.toString(itemRevision.getID()),
                            MergeData.lookupType.get(itemRevision.getType().getName()),
                            m_propertiesInVault.get(itemRevision)}));

                // When requested, the stored values are inlined as <g> children so the snapshot
                // carries them itself; restoreFrom writes them back into the vault.
                if ( saveProperties )
                {
                    XMLElement[] children = loadProperties(m_propertiesInVault.get(itemRevision).toString());
                    for ( int j = 0; j < children.length; j++ )
                    {
                        out.write(MessageFormat.format("<g f=\"{0}\" j=\"{1}\" />", new Object[]{
                                    children[j].getAttributeValue("f"),
                                    children[j].getAttributeValue("j")}));
                    }
                }
                out.write("</a>");
            }
            // The file-content section is nested inside <h>, before it closes, so restoreFrom
            // finds it as the root's k child.
            saveTo(out);

            out.write("</h>");
        }
        catch (IOException e)
        {
            throw m_session.nwSDKRE(null, e.getMessage(), e);
        }
    }

    static Repository restoreFrom(Session session, XMLElement root) throws IOException
    {
        Repository repository = new Repository(session);
        // Only the <a> children are processed here; the <k> child is handed to the second
        // restoreFrom at the end.
        XMLElement[] items = root.getChildren("a");
        for ( int i = 0; i < items.length; i++ )
        {
            // The ID attributes must be decimal; anything else throws NumberFormatException from
            // the Integer constructor.
            int viewID = new Integer(items[i].getAttributeValue("b")).intValue();
            int itemID = new Integer(items[i].getAttributeValue("c")).intValue();
            // The same lookupType table is queried with the stored code to get the type name that
            // saveTo looked up in the other direction.
            Item.Type type = (Item.Type)session.getServer().getTypes().find((String)MergeData.lookupType.get(items[i].getAttributeValue("i")));
            // Any view ID other than the source compare view's is taken to mean the target compare
            // view.
            View view = (viewID == session.getSourceViewForCompare().getViewID() ? session.getSourceViewForCompare() : session.getTargetViewForCompare());
            Item item = view.findItem(type, itemID);
            String vaultFileName = items[i].getAttributeValue("f");

            // An item that cannot be found is not recorded, but its inlined values are still
            // written to the vault file below.
            if ( item != null )
            {
                repository.m_propertiesInVault.put(item, vaultFileName);
            }

            XMLElement[] children = items[i].getChildren("g");
            if ( children != null )
            {
                restoreProperties(
                            session,
                            vaultFileName,
                            items[i].getChildren("g"));
            }

            // Consumed <a> elements are detached from the tree and their array slots cleared, so
            // they stop being referenced while the rest of the snapshot is processed.
            root.removeChild(items[i]);
            items[i] = null;
        }

        return Repository.restoreFrom(
                    session,
                    repository,
                    root.getChild("k"));
    }

    /**
     * Writes a property file holding exactly the given <g> children, replacing any existing
     * content rather than merging. The same containment check as saveProperties guards the name
     * taken from the snapshot.
     */
    private static void restoreProperties(Session session, String vaultFileName, XMLElement[] children)
    {
        FileOutputStream oos = null;
        Writer out = null;

        try
        {
            String path = getPath(session);
            File vaultFile = new File(path + Platform.getFilePathDelimiter() + vaultFileName);
            if ( !isWithin(path, vaultFile) )
            {
                throw new IOException("Invalid vault file name: " + vaultFileName);
            }
            oos = new FileOutputStream(vaultFile);

            // save properties to repository
            out = new BufferedWriter(new OutputStreamWriter(oos, Encoding.UTF_8.getPlatformName()));
            out.write("<e>");
            for ( int i = 0; i < children.length; i++ )
            {
                out.write(makeXMLNode(
                            children[i].getAttributeValue("f"),
                            children[i].getAttributeValue("j")));
            }
            out.write("</e>");
            out.flush();
        }
        catch (IOException e)
        {
            throw session.nwSDKRE(null, e.getMessage(), e);
        }
        finally
        {
            try
            {
                if ( out != null )
                {
                    out.close();
                }
                if ( oos != null )
                {
                    oos.close();
                }
            }
            catch (IOException e)
            {
                // ignored
            }
        }
    }

    /**
     * Encodes one value for the j attribute. Checks on the value's own class come first, so an
     * Integer, Long, Double, Boolean or enumerated value is written as plain text whatever the
     * property kind; only other values are dispatched on the property kind. restoreProperty must
     * decode each form the same way. A null return means nothing is written for that field.
     */
    protected String saveProperty(Property property, Object data)
    {
        if ( data instanceof Boolean )
        {
            return data.toString();
        }

        // value is the enumerated code
        if ( data instanceof EnumeratedValue )
        {
            return Integer.toString(((EnumeratedValue)data).getCode());
        }

        if ( data instanceof EnumeratedValue[] )
        {
            return cast((EnumeratedValue[])data);
        }

        if ( data instanceof Integer )
        {
            return Integer.toString(((Integer)data).intValue());
        }

        if ( data instanceof TypedResource )
        {
            return Integer.toString(((TypedResource)data).getID());
        }

        if ( data instanceof Long )
        {
            return Long.toString(((Long)data).longValue());
        }

        if ( data instanceof Double )
        {
            return Double.toString(((Double)data).doubleValue());
        }

        // Dates are stored as OA date doubles from toOATime; a Date first becomes a DateTime so
        // both kinds share one representation.
        if ( property instanceof DateTimeProperty )
        {
            return Double.toString(((DateTime)data).toOATime());
        }

        if ( property instanceof DateProperty )
        {
            return Double.toString(((Date)data).toDateTime().toOATime());
        }

        // value is id1;id2;id3
        if ( property instanceof ObjectArrayProperty )
        {
            return cast((int[])data);
        }

        // Binary data and the remaining text-like kinds are Base64-encoded, so their stored
        // attribute value holds only Base64 characters.
        if ( property instanceof BinaryProperty )
        {
            return Base64.encode((byte[])data);
        }

        if ( property instanceof TimeSpanProperty )
        {
            // A TimeSpan is stored as its tick count and read back with TimeSpan.fromTicks.
            return Long.toString(((TimeSpan)data).toTicks());
        }

        if ( property instanceof ContentProperty )
        {
            // Absent content returns null so the caller leaves the field out.
            if ( data == null )
            {
                return null;
            }

            return Base64.encode(((Content)data).toText().getBytes());
        }

        if ( property instanceof MapProperty )
        {
            // A map value is first turned into text by the session, then Base64-encoded;
            // restoreProperty reads it back through its final text fallback.
            return Base64.encode(m_session.toString((MapProperty)property, data).getBytes());
        }

        // Any other value falls back to its toString text; the platform default charset is used
        // for these bytes and for decoding them in restoreProperty.
        return Base64.encode(data.toString().getBytes());
    }

    /**
     * Joins the IDs with ";" and no trailing separator: {4, 9, 15} gives "4;9;15", and an empty
     * array gives "".
     */
    private static String cast(int[] labels)
    {
        String str = "";

        for ( int i = 0; i < labels.length; i++ )
        {
            str = str + Integer.toString(labels[i]);
            if ( i != (labels.length - 1) )
            {
                str = str + ";";
            }
        }

        return str;
    }

    /**
     * Same layout as the int form, using each value's enumerated code; cast(EnumeratedProperty,
     * String) reverses it.
     */
    private static String cast(EnumeratedValue[] values)
    {
        String str = "";

        for ( int i = 0; i < values.length; i++ )
        {
            str = str + Integer.toString(values[i].getCode());
            if ( i != (values.length - 1) )
            {
                str = str + ";";
            }
        }

        return str;
    }

    /**
     * Splits on sep and trims each piece. Empty pieces between separators and after a trailing
     * separator are dropped, so "4;;9;" gives ["4", "9"]; a piece of spaces only is kept as "". An
     * empty input gives an empty array.
     */
    static String[] split(String str, String sep)
    {
        Vector v = new Vector();
        while ( str.length() > 0 )
        {
            int pos = str.indexOf(sep);

            if ( pos < 0 )
            {
                v.addElement(str.trim());
                break;
            }

            String s = str.substring(0, pos);
            if ( s.length() > 0 )
            {
                v.addElement(s.trim());
            }
            str = str.substring(pos + sep.length());
        }
        String[] a = new String[v.size()];
        v.toArray(a);
        return a;
    }

    /**
     * Reverses cast(int[]): "4;9;15" becomes {4, 9, 15} and "" an empty array. A non-numeric piece
     * throws NumberFormatException; i and j always advance together.
     */
    private static int[] cast(String str)
    {
        if ( str.equals("") )
        {
            return new int[0];
        }

        String[] fields = split(str, ";");
        int[] data = new int[fields.length];

        for ( int j = 0, i = 0; j < fields.length; j++ )
        {
            data[i++] = Integer.parseInt(fields[j]);
        }

        return data;
    }

    /**
     * Reverses cast(EnumeratedValue[]), resolving each stored code through the property's
     * findValue.
     */
    private static EnumeratedValue[] cast(EnumeratedProperty ep, String str)
    {
        if ( str.equals("") )
        {
            return new EnumeratedValue[0];
        }

        String[] fields = split(str, ";");
        EnumeratedValue[] values = new EnumeratedValue[fields.length];

        for ( int j = 0, i = 0; j < fields.length; j++ )
        {
            values[i++] = ep.findValue(Integer.parseInt(fields[j]));
        }

        return values;
    }

    /**
     * Decodes one stored <g> element for vm, mirroring saveProperty. A field named "m" is always
     * read as a DateTime from an OA double, before any property lookup; other fields are decoded
     * by the kind of the property found under that name, with boolean, integer, long and double
     * results passed through the session's conversion methods.
     */
    protected static Object restoreProperty(ViewMember vm, XMLElement current, Session connection)
    {
        String value = current.getAttributeValue("j");

        if ( current.getAttributeValue("f").equals("m") )
        {
            return new DateTime(new Double(value).doubleValue());
        }

        Property property = vm.getType().getProperties().find(current.getAttributeValue("f"));

        if ( property instanceof BooleanProperty )
        {
            // new Boolean(value) is true only for "true" in any letter case; every other string
            // gives false.
            return connection.toBoolean(new Boolean(value));
        }

        if ( (property instanceof IntegerProperty) ||
                    (property instanceof ObjectProperty) )
        {
            // Object references were saved as their resource ID, so they come back as an Integer.
            return connection.toInteger(new Integer(value));
        }

        if ( property instanceof EnumeratedProperty )
        {
            // The value is split on ";" into an array, so a single enumerated value saved as "5"
            // comes back as a one-element array.
            return cast((EnumeratedProperty)property, value);
        }

        if ( property instanceof LongIntegerProperty )
        {
            return connection.toLong(new Long(value));
        }

        if ( property instanceof DoubleProperty )
        {
            return connection.toDouble(new Double(value));
        }

        if ( property instanceof DateTimeProperty )
        {
            // stored as an OA date double
            return new DateTime(Double.valueOf(value).doubleValue());
        }

        if ( property instanceof DateProperty )
        {
            // stored as an OA date double
            return (new DateTime(new Double(value).doubleValue())).toDate();
        }

        // value is id1;id2;id3
        if ( property instanceof ObjectArrayProperty )
        {
            return cast(value);
        }

        if ( property instanceof BinaryProperty )
        {
            return Base64.decode(value);
        }

        if ( property instanceof TimeSpanProperty )
        {
            return TimeSpan.fromTicks(Long.parseLong(value));
        }

        // The fallback Base64-decodes and builds a String with the platform default charset, so
        // any kind not matched above comes back as text.
        return connection.toString(new String(Base64.decode(value)));
    }

    /**
     * Persists the file content of {@code fileRevision} to the local file system.
     */
    MD5 checkinFrom(
                com.cylavan.File fileRevision,
                File localFile)
    {
        FileInputStream in = null;
        try
        {
            // The digest filled in below names the content file, so identical content maps to the
            // same vault file. New revisions hash the local file through the static Stream helper;
            // existing ones use the revision's own computeCompareMD5.
            MD5 vaultFileName = new MD5();
            if ( fileRevision.isNew() )
            {
                com.cylavan.File.Stream.computeCompareMD5(
                            localFile,
                            false,
                            false, vaultFileName);
            }
            else
            {
                fileRevision.computeCompareMD5(
                            localFile,
                            vaultFileName);
            }
            // only copy content that isn't in the vault yet
            File f = new File(getPath() + vaultFileName.toHexString());
            if ( !f.exists() )
            {
                in = new FileInputStream(localFile);
                checkinFrom(
                            fileRevision,
                            vaultFileName,
                            in);
            }
            else
            {
                // The vault already holds this content, so only the mapping is recorded and
                // nothing is copied.
                m_filesInVault.put(
                            fileRevision,
                            f.getName());
            }

            // The digest is returned in both branches, so callers can hand it to checkoutTo(MD5,
            // OutputStream) later.
            return vaultFileName;
        }
        catch (IOException e)
        {
            throw m_session.nwSDKRE(null, e.getMessage(), e);
        }
        finally
        {
            if ( in != null )
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }
    }

    /**
     * Persists the file content in input stream {@code is} to the local file system.
     */
    void checkinFrom(
                com.cylavan.File fileRevision,
                MD5 vaultFileName,
                InputStream is)
    {
        // getPath ends with the path delimiter, so appending the hex digest yields a file directly
        // inside the vault.
        checkinFrom(
                    fileRevision,
                    getPath() + vaultFileName.toHexString(),
                    is);
    }

    /**
     * Persists the file content in input stream {@code is} to the local file system at location {@code filePath}.
     */
    void checkinFrom(
                com.cylavan.File fileRevision,
                String filePath,
                InputStream is)
    {
        FileOutputStream out = null;
        try
        {
            // Creates or truncates the target, then copies in 64 KiB chunks until read returns -1.
            // The input stream belongs to the caller and is not closed here.
            out = new FileOutputStream(filePath);
            byte[] data = new byte[65536];

            int len = -1;
            while ( (len = is.read(data)) != -1 )
            {
                out.write(data, 0, len);
                out.flush();
            }
            // Only the last path component is recorded, so later lookups resolve it against the
            // vault path again.
            m_filesInVault.put(
                        fileRevision,
                        new File(filePath).getName());
        }
        catch (IOException e)
        {
            throw m_session.nwSDKRE(null, e.getMessage(), e);
        }
        finally
        {
            if ( out != null )
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }
    }

    /**
     * Copies the vault content {@code vaultFileName} from the local file system to
     * the stream {@code os}.
     */
    void checkoutTo(MD5 vaultFileName, OutputStream os)
    {
        FileInputStream is = null;
        // Streams the vault file in 4 KiB chunks without closing os, which stays with the caller,
        // as checkoutTo(File) shows by closing its own stream. A missing vault file surfaces as
        // the wrapped FileNotFoundException.
        try
        {
            is = new FileInputStream(getPath() + vaultFileName.toHexString());
            byte[] data = new byte[4096];

            int len = -1;
            while ( (len = is.read(data)) != -1 )
            {
                os.write(data, 0, len);
                os.flush();
            }
        }
        catch (IOException e)
        {
            throw m_session.nwSDKRE(null, e.getMessage(), e);
        }
        finally
        {
            if ( is != null )
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }
    }

    String getPath()
    {
        return Repository.getPath(m_session);
    }

    static String getPath(Session session)
    {
        // The trailing delimiter lets callers concatenate a vault file name directly, as most
        // methods here do.
        return session.getVault().getAbsolutePath() + Platform.getFilePathDelimiter();
    }

    /**
     * Reads a whole vault file into memory and returns it as Base64 text, the body of each zip
     * entry in saveTo(ZipOutputStream, Writer).
     */
    private String contentFromVault(String vaultFileName)
    {
        Content data = null;
        try
        {
            data = Content.fromFile(new File(getPath() + vaultFileName));
        }
        catch (IOException e)
        {
            throw m_session.nwSDKRE(null, e.getMessage(), e);
        }

        return Base64.encode(data.toBytes());
    }

    void saveTo(Writer out)
    {
        try
        {
            // Each <A> has b for the view ID, c for the file reference and f for the vault name. A
            // new revision's c packs parent folder ID, escaped name and ID as "folderID|name|id",
            // e.g. "5|a.txt|12"; an existing one holds just its ID. restoreFrom(Session,
            // Repository, XMLElement) parses both forms.
            out.write("<k>");
            MessageFormat item = new MessageFormat("<A b=\"{0}\" c=\"{1}\" f=\"{2}\">");

            Item[] items = ScopeHelper.toArray(m_filesInVault.keySet());

            for ( int i = 0; i < items.length; i++ )
            {
                com.cylavan.File fileRevision = (com.cylavan.File)items[i];
                out.write(item.format(new Object[]{
                            Integer.toString(fileRevision.getView().getID()),
                            (fileRevision.isNew() ? (Integer.toString(fileRevision.getParentFolder().getID()) + "|" + XMLUtils.escape(fileRevision.getName()) + "|" + Integer.toString(fileRevision.getID())) : Integer.toString(fileRevision.getID())),
                            m_filesInVault.get(fileRevision).toString()}));
                out.write("</A>");
            }
            out.write("</k>");
        }
        catch (IOException e)
        {
            throw m_session.nwSDKRE(null, e.getMessage(), e);
        }
    }

    /**
     * Adds one zip entry per file revision whose vault file exists, named after that vault file
     * and holding its Base64 text. The text goes through out between putNextEntry and closeEntry,
     * so out must write into zos for the entry to receive it. Revisions whose vault file is gone
     * are skipped.
     */
    void saveTo(ZipOutputStream zos, Writer out)
    {
        Item[] items = ScopeHelper.toArray(m_filesInVault.keySet());
        for ( int i = 0; i < items.length; i++ )
        {
            com.cylavan.File fileRevision = (com.cylavan.File)items[i];

            try
            {
                String fileName = m_filesInVault.get(fileRevision).toString();
                if ( new File(getPath() + fileName).exists() )
                {
                    String content = contentFromVault(fileName);
                    ZipEntry e = new ZipEntry(fileName);
                    // Base64 text is ASCII, so its character count equals its byte count when out
                    // encodes ASCII as one byte per character.
                    e.setSize(content.length());
                    zos.putNextEntry(e);
                    out.write(content);
                    out.flush();
                    zos.closeEntry();
                }
            }
            catch (IOException e)
            {
                throw m_session.nwSDKRE(null, e.getMessage(), e);
            }
        }
    }

    /**
     * Copies every zip entry except the one named "xml" into the vault at path; each entry holds
     * Base64 text that saveContentToVault decodes, and files already in the vault are left
     * untouched.
     */
    static void restoreFrom(ZipFile zf, String path)
    {
        Enumeration enu = null;
        try
        {
            enu = zf.entries();
        }
        catch (IllegalStateException e)
        {
            // the zip file has been closed
        }

        if ( enu != null )
        {
            while ( enu.hasMoreElements() )
            {
                try
                {
                    ZipEntry entry = (ZipEntry)enu.nextElement();
                    if ( !entry.getName().equals("xml") )
                    {
                        // The buffer is sized from the entry's recorded size and filled by
                        // repeated reads, since one read may return fewer bytes than asked.
                        byte[] b = new byte[(int)entry.getSize()];

                        InputStream is = zf.getInputStream(entry);
                        try
                        {
                            for ( int i = 0; i < b.length; )
                            {
                                i += is.read(b, i, b.length - i);
                            }
                        }
                        finally
                        {
                            is.close();
                        }

                        Repository.saveContentToVault(
                                    path + Platform.getFilePathDelimiter(),
                                    entry.getName(),
                                    new String(b));
                    }
                }
                catch (IOException e)
                {
                    // No session is available in this static method, so a fresh Session only
                    // serves to build the runtime exception.
                    throw (new Session()).nwSDKRE(null, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Reads the <A> entries of the k section and records each resolved file revision in vault,
     * returning that same repository.
     */
    static Repository restoreFrom(Session session, Repository vault, XMLElement root) throws IOException
    {
        Item fileRevision = null;
        Folder parentFolder = null;

        XMLElement[] items = root.getChildren("A");

        for ( int i = 0; i < items.length; i++ )
        {
            int viewID = new Integer(items[i].getAttributeValue("b")).intValue();
            String idString = items[i].getAttributeValue("c");

            int id = -1;
            int folderID = -1;
            String name = null;

            // new files are stored as folderID|name|id
            int pos = idString.indexOf("|");
            // Example: "5|a.txt|12" gives folder 5, name "a.txt" and id 12; "5|a.txt" leaves id at
            // -1; a plain "12" is an existing file's id.
            if ( pos == -1 )
            {
                id = new Integer(idString).intValue();
            }
            else
            {
                folderID = new Integer(idString.substring(0, pos)).intValue();
                idString = idString.substring(pos + 1, idString.length());
                pos = idString.indexOf("|");
                if ( pos == -1 )
                {
                    name = idString;
                }
                else
                {
                    name = idString.substring(0, pos);
                    id = new Integer(idString.substring(pos + 1, idString.length())).intValue();
                }
            }

            com.cylavan.File.Type fileViewMemberType = session.getServer().getTypes().FILE;
            View view = (viewID == session.getSourceViewForCompare().getViewID() ? session.getSourceViewForCompare() : session.getTargetViewForCompare());

            // A non-negative id is looked up in the chosen view. Otherwise the parent folder is
            // searched in the target compare view, first directly and then by walking its tree
            // with findNIVFolder, and the file is matched by VMID inside it; this branch uses the
            // target view whatever b says.
            if ( id > -1 )
            {
                fileRevision = view.findItem(fileViewMemberType, id);
            }
            else
            {
                parentFolder = session.getTargetViewForCompare().findFolder(folderID);
                if ( parentFolder == null )
                {
                    parentFolder = Repository.findNIVFolder(
                                session.getTargetViewForCompare().getRootFolder(),
                                folderID);
                }
                fileRevision = Repository.find(
                            parentFolder,
                            session.getServer().getTypes().FILE,
                            id);
                // create the new file if it isn't in the folder yet
                if ( fileRevision == null )
                {
                    fileRevision = (com.cylavan.File)fileViewMemberType.createItem(parentFolder);
                    ((com.cylavan.File)fileRevision).setName(name);
                    // The session is asked to assign the snapshot's id, which is negative in this
                    // branch, to the created item, so a later find with the same id can match it.
                    session.setVMID(
                                fileRevision,
                                id);
                }
            }

            String vaultFileName = items[i].getAttributeValue("f");
            XMLElement data = items[i].getChild("B");
            // An optional <B> child carries the content as Base64 text; it is written only when
            // the vault does not hold that name yet.
            if ( data != null )
            {
                Repository.saveContentToVault(
                            vault.getPath(),
                            vaultFileName,
                            data.getText());
            }

            // After a completed compare every entry must resolve to an item; in other states
            // unresolved entries are skipped without being recorded.
            if ( session.getSessionState().equals(Session.State.COMPARED) && (fileRevision == null) )
            {
                Assert.internalError("Vault.restoreFrom(); null item");
            }
            if ( fileRevision != null )
            {
                vault.m_filesInVault.put(
                            fileRevision,
                            new File(vaultFileName).getName());
            }

            // Consumed entries are detached from the tree, as in the <a> pass.
            root.removeChild(items[i]);
            items[i] = null;
        }

        return vault;
    }

    /**
     * Depth-first search from folder, checking the folder itself before its subfolders in order,
     * for the first folder whose VMID equals targetViewID; returns null when none matches.
     */
    static Folder findNIVFolder(Folder folder, int targetViewID)
    {
        if ( folder.getVMID() == targetViewID )
        {
            return folder;
        }

        Folder[] folders = folder.getSubFolders();
        for ( int i = 0; i < folders.length; i++ )
        {
            Folder temp = Repository.findNIVFolder(folders[i], targetViewID);
            if ( temp != null )
            {
                return temp;
            }
        }

        return null;
    }

    /**
     * Canonicalizes both paths, resolving ".." and symbolic links, then checks that the file's
     * path starts with the base. The appended separator keeps "/vault" from accepting "/vault2/x";
     * e.g. base "/v" with name "../etc/x" resolves to "/etc/x" and fails.
     */
    private static boolean isWithin(String base, File file) throws IOException
    {
        String basePath = new File(base).getCanonicalPath();
        if ( !basePath.endsWith(File.separator) )
        {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Linear scan of the parent's items of the given type for the first whose VMID equals id; null
     * when none does.
     */
    static Item find(Folder parent, Item.Type type, int id)
    {
        Object[] instances = parent.getItems(type).toArray();
        for ( int i = 0; i < instances.length; i++ )
        {
            if ( ((ViewMember)instances[i]).getVMID() == id )
            {
                return (Item)instances[i];
            }
        }

        return null;
    }

    /**
     * Decodes Base64 data into path + fileName after the containment check, returning the File
     * whether it was written now or already present. Exceptions are wrapped with a fresh Session,
     * as in restoreFrom(ZipFile, String).
     */
    private static File saveContentToVault(String path, String fileName, String data)
    {
        FileOutputStream os = null;
        File file = null;

        try
        {
            file = new File(path + fileName);
            if ( !isWithin(path, file) )
            {
                throw new IOException("Invalid vault file name: " + fileName);
            }

            // if the file's already in the vault, don't write it again
            if ( file.exists() )
            {
                return file;
            }

            os = new FileOutputStream(file);
            os.write(Base64.decode(data));
            os.flush();
        }
        catch (IOException e)
        {
            throw (new Session()).nwSDKRE(null, e.getMessage(), e);
        }
        finally
        {
            if ( os != null )
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }

        return file;
    }
}
