package mellano.uamsimpl.shared.credentials;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.xml.XmlToDomParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class holds all operations performed on client token credentials storage
 * file, used to read/write into the storage file.<p>
 * The format is an easily processable XML. There is no protection against
 * multiple JVM/Classloader file access. This may lead to a
 * non-deterministic behavior, however it should not be critical
 */
public class CTCFileHelper
{

    /**
     * Default name of the CTC store.
     */
    public static final String DEFAULT_CTC_FILE_NAME = "uams_ctc.xml";

    /**
     * Field name denoting the owner DN.
     */
    public static final String CTC_OWNER = "owner";

    /**
     * Field name denoting the credential creation date.
     */
    public static final String CTC_CREATION_DATE = "creationDate";

    /**
     * Field name denoting the expiration date.
     */
    public static final String CTC_EXPIRATION_DATE = "expirationDate";

    /**
     * Field name denoting the effective date.
     */
    public static final String CTC_EFFECTIVE_DATE = "effectiveDate";

    /**
     * Field name denoting the crypto resource name.
     */
    public static final String CTC_CRYPTO_RESOURCE = "cryptoResource";

    /**
     * Field name denoting the signature.
     */
    public static final String CTC_SIGNATURE = "signature";

    /**
     * The DTD used to parse the CTC storage.
     */
    public static final String CTC_DTD =
          "<!DOCTYPE uams_credentials["
        + "\n     <!ELEMENT uams_credentials (ctc*)>"
        + "\n     <!ELEMENT ctc (owner,creationDate,effectiveDate,expirationDate,cryptoResource,signature)>"
        + "\n     <!ELEMENT owner (#PCDATA)>"
        + "\n     <!ELEMENT creationDate (#PCDATA)>"
        + "\n     <!ELEMENT effectiveDate (#PCDATA)>"
        + "\n     <!ELEMENT expirationDate (#PCDATA)>"
        + "\n     <!ELEMENT cryptoResource (#PCDATA)>"
        + "\n     <!ELEMENT signature (#PCDATA)>"
        + "\n]>";

    /**
     * Get the file object to open the CTC file. If the <code>fullFileName</code>
     * argument is specified, it will be used. Otherwise the default CTC file name
     * will be located in one of the folders described in the UAMS specification.
     *
     * @param fullFileName The file specified in uams.properties
     * @param secHome The absolute path for Java 2 Platform Security Framework
     * @param secRoot The absolute path for UAMS' root directory (may be
     * <code>null</code>)
     * @param useRoot Use the secRoot (if specified) to locate the file.
     * @return a valid file object with an appropriate path to the CTC file,
     * regardless of its existence
     * @throws UamsOperationException when the folder of the specified file
     * does not exist
     */
    public static File getCtcFile(String fullFileName, String secHome, String secRoot, boolean useRoot)
        throws UamsOperationException
    {
        File ctcFile = null;

        // A null, empty or whitespace-only name counts as not specified and falls through to the
        // default locations below.
        if (fullFileName != null && fullFileName.trim().length() != 0)
        {
            ctcFile = new File(fullFileName);
            // An existing directory is taken as the folder holding the store, e.g. "/opt/sec"
            // becomes "/opt/sec/uams_ctc.xml". A path that does not exist is always treated as a
            // file name.
            if (ctcFile.exists() && ctcFile.isDirectory())
        {
            // the property specified the folder, but the real file is uams_ctc.xml
                ctcFile = new File(fullFileName, DEFAULT_CTC_FILE_NAME);
        }
        else
        {
                // check whether a folder specified with the file name does exist.
                File parent = ctcFile.getParentFile();
                // A bare name has no parent and resolves against the working directory. A parent
                // with an empty name, as for "/uams_ctc.xml", is the file-system root and is not
                // checked.
                if (parent != null && parent.getName().length() != 0 && (!parent.exists() || !parent.isDirectory()))
                {
                    UamsOperationException uoe = new UamsOperationException(100022,
                                                                            new String[] { parent.getAbsolutePath() });
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                    throw uoe;
            }

            ctcFile = new File(fullFileName);
        }
        }
        else
        {

            // secHome must not be null here. new File(null) throws NullPointerException, even when
            // the secRoot branch is used afterwards.
            File home = new File(secHome);

            // With useRoot set but no secRoot, only the sec.home location is used.
            if (useRoot && secRoot != null)
            {

                File root = new File(secRoot);

            // Lookup order is secRoot, then secHome, then secRoot again. With secRoot "/a" and
            // secHome "/b": if only "/b/uams_ctc.xml" exists, it is returned. If neither exists,
            // "/a/uams_ctc.xml" is returned, so a new store goes under secRoot.
            ctcFile = new File(root, DEFAULT_CTC_FILE_NAME);
            if (!ctcFile.exists())
            {
                    // fallback to <sec.home>
                    ctcFile = new File(home, DEFAULT_CTC_FILE_NAME);
                    if (!ctcFile.exists())
                    {
                        // fallback to default <uams.root>
                        ctcFile = new File(root, DEFAULT_CTC_FILE_NAME);
                    }
                }
            }
            else
            {
                // use <sec.home>
                ctcFile = new File(home, DEFAULT_CTC_FILE_NAME);
            }
        }

        // The returned file may not exist yet. parseCTCFile creates it, while readCTC rejects it.
        return ctcFile;
    }

    /**
     * Check whether the specified user is stored in the CTC store.
     *
     * @param username The user id.
     * @param ctcFile The file holding a CTC store.
     * @return true if CTC for specified user is present, false otherwise.
     * @throws UamsOperationException if the storage folder does not exist
     * @throws UamsSecurityException if the storage folder is non-writable
     */
    public static boolean containsCTC(String username, File ctcFile)
        throws UamsOperationException, UamsSecurityException
    {
        // Even a lookup goes through parseCTCFile, so the folder must be writable, and a missing
        // store file is created on disk holding an empty store.
        Document doc = parseCTCFile(ctcFile);

        // looking for our CTC
        Node current = null;

        // iterate through all found elements
        NodeList all = doc.getElementsByTagName("ctc");
        for (int i = 0; i < all.getLength(); i++)
        {
            Node n = all.item(i);
            // The owner is taken as the first child of each ctc, as the DTD orders it. The stored
            // owner is trimmed, the username is not, and the comparison is case sensitive.
            Node owner = n.getFirstChild();

            if (owner.getFirstChild().getNodeValue().trim().equals(username))
            {
                current = n;
                break;
            }
        }

        if (current != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * Remove the CTC of the specified user from the CTC store.
     *
     * @param username The user id.
     * @param ctcFile The file holding a CTC store.
     * @throws UamsOperationException if the storage folder does not exist
     * @throws UamsSecurityException if the storage folder is non-writable
     */
    public static void deleteCTC(String username, File ctcFile)
        throws UamsOperationException, UamsSecurityException
    {
        Document doc = parseCTCFile(ctcFile);

        // looking for our CTC
        Node current = null;

        // iterate through all found elements
        NodeList all = doc.getElementsByTagName("ctc");
        for (int i = 0; i < all.getLength(); i++)
        {
            Node n = all.item(i);
            Node owner = n.getFirstChild();

            if (owner.getFirstChild().getNodeValue().trim().equals(username))
            {
                current = n;
                break;
            }
        }

        // getLastChild() is the uams_credentials element, which is the only element and follows
        // any doctype node. Only the first entry for the owner is removed.
        if (current != null)
        { doc.getLastChild().removeChild(current); }

        // The store is rewritten even when no entry matched.
        writeDom(doc, ctcFile);

    }

    /**
     * Store the CTC into a store file.
     *
     * @param username The user id.
     * @param ctc The credential to store.
     * @param ctcFile The file holding a CTC store.
     * @throws UamsOperationException if the storage folder does not exist
     * @throws UamsSecurityException if the storage folder is non-writable
     */
    public static void writeCTC(String username, ClientTokenCredential ctc, File ctcFile)
        throws UamsOperationException, UamsSecurityException
    {
        Document doc = parseCTCFile(ctcFile);

        // looking for our CTC
        Node current = null;

        // iterate through all found elements
        NodeList all = doc.getElementsByTagName("ctc");
        for (int i = 0; i < all.getLength(); i++)
        {
            Node n = all.item(i);
            Node owner = n.getFirstChild();

            if (owner.getFirstChild().getNodeValue().trim().equals(username))
            {
                current = n;
                break;
            }
        }

        // Only the first entry for this owner is replaced. The new entry is appended last, so an
        // update moves the owner to the end of the store.
        if (current != null)
        { doc.getLastChild().removeChild(current); }

        // and add a new one
        current = doc.createElement("ctc");
        doc.getLastChild().appendChild(current);

        // writeDom emits the fields in DTD order itself, whatever the order of these children.
        Node node1 = doc.createElement(CTC_OWNER);
        node1.appendChild(doc.createTextNode(ctc.getDN()));
        current.appendChild(node1);

        node1 = doc.createElement(CTC_CREATION_DATE);
        // Dates are stored as decimal millisecond counts, and 0 means not set.
        node1.appendChild(doc.createTextNode(Long.toString(ctc.getCreationDate())));
        current.appendChild(node1);

        node1 = doc.createElement(CTC_EFFECTIVE_DATE);
        node1.appendChild(doc.createTextNode(Long.toString(ctc.getEffectiveDate())));
        current.appendChild(node1);

        node1 = doc.createElement(CTC_EXPIRATION_DATE);
        node1.appendChild(doc.createTextNode(Long.toString(ctc.getExpiration())));
        current.appendChild(node1);

        node1 = doc.createElement(CTC_CRYPTO_RESOURCE);
        node1.appendChild(doc.createTextNode(ctc.getCryptoResourceName()));
        current.appendChild(node1);

        node1 = doc.createElement(CTC_SIGNATURE);
        node1.appendChild(doc.createTextNode(ctc.getSignatureString()));
        current.appendChild(node1);

        writeDom(doc, ctcFile);
    }

    /**
     * Write the whole DOM into the file.
     *
     * @param doc The document representing CTC store.
     * @param ctcFile The file holding a CTC store.
     * @throws UamsOperationException
     */
    private static void writeDom(Document doc, File ctcFile)
        throws UamsOperationException
    {
        // write DOM into a file
        try
        {
            // The store is built in memory first and then written with append false, so every
            // write replaces the whole store with the entries currently in the DOM.
            StringWriter buffer = new StringWriter();
            BufferedWriter writer = new BufferedWriter(buffer);
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.newLine();
            writer.write("<uams_credentials>");
            writer.newLine();

            // Each entry is rebuilt through getCTCfromNode, so only the six known fields are
            // written. A bad date in any entry aborts the whole write.
            NodeList all = doc.getElementsByTagName("ctc");
            for (int i = 0; i < all.getLength(); i++)
            {
                Node n = all.item(i);
                writer.write("\t<ctc>");
                writer.newLine();

                ClientTokenCredential ctc = getCTCfromNode(n);

                writer.write("\t\t<owner>");
                writer.write(escapeXml(ctc.getDN()));
                writer.write("</owner>");
                writer.newLine();

                writer.write("\t\t<creationDate>");
                writer.write(Long.toString(ctc.getCreationDate()));
                writer.write("</creationDate>");
                writer.newLine();

                writer.write("\t\t<effectiveDate>");
                writer.write(Long.toString(ctc.getEffectiveDate()));
                writer.write("</effectiveDate>");
                writer.newLine();

                writer.write("\t\t<expirationDate>");
                writer.write(Long.toString(ctc.getExpiration()));
                writer.write("</expirationDate>");
                writer.newLine();

                writer.write("\t\t<cryptoResource>");
                writer.write(escapeXml(ctc.getCryptoResourceName()));
                writer.write("</cryptoResource>");
                writer.newLine();

                writer.write("\t\t<signature>");
                writer.write(escapeXml(ctc.getSignatureString()));
                writer.write("</signature>");
                writer.newLine();

                writer.write("\t</ctc>");
                writer.newLine();

                writer.flush();
            }

            writer.write("</uams_credentials>");
            writer.flush();
            writer.close();

            FileWriter out = new FileWriter(ctcFile, false);
            try
            {
                out.write(buffer.toString());
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a bad date from getCTCfromNode or a null text value passed to
            // write, is rethrown as 100025 with the cause attached. The file is left as it was
            // unless the failure came while writing it.
            UamsOperationException oe = new UamsOperationException(100025,
                                                                    new String[] { ctcFile.getAbsolutePath() },
                                                                    e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            throw oe;
        }
    }

    /**
     * Escape the XML markup characters in a text value.
     *
     * @param text The text to escape (may be <code>null</code>).
     * @return The escaped text, or <code>null</code> for <code>null</code> input.
     */
    private static String escapeXml(String text)
    {
        if (text == null)
        {
            return null;
        }
        // The ampersand must be replaced first, or the entities added by the next two replacements
        // would be escaped again: "a<b" must become "a&lt;b", not "a&amp;lt;b". Quotes are left as
        // they are, which is enough inside element text.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Create an empty CTC store.
     *
     * @return The DOM representing the CTC store.
     * @throws UamsOperationException
     */
    private static Document createNewCtcDom()
        throws UamsOperationException
    {
        Document doc = null;
        // use this class's loader to locate the parser implementation
        ClassLoader savedClassloader = Thread.currentThread().getContextClassLoader();
        // DocumentBuilderFactory.newInstance looks up the parser through the thread's context
        // class loader. Pointing it at this class's loader finds the parser visible here, and the
        // finally block restores the caller's loader.
        Thread.currentThread().setContextClassLoader(CTCFileHelper.class.getClassLoader());
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();

            Element root = doc.createElement("uams_credentials");
            // The new document has no doctype, so the root is both its only and its last child, as
            // deleteCTC and writeCTC expect.
            doc.appendChild(root);
        }
        catch (ParserConfigurationException e)
        {
            UamsOperationException oe = new UamsOperationException(100024,
                                                                    e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            throw oe;
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(savedClassloader);
        }

        return doc;
    }

    /**
     * Read the CTC for the specified user.
     *
     * @param username The user id.
     * @param ctcFile The file holding a CTC store.
     * @return CTC if the specified user id is found in the store, <code>null</code> otherwise.
     * @throws UamsOperationException
     * @throws UamsSecurityException
     */
    public static ClientTokenCredential readCTC(String username, File ctcFile)
        throws UamsOperationException, UamsSecurityException
    {

        // Unlike the write paths, a missing store is an error here rather than being created.
        if (!ctcFile.exists() || ctcFile.isDirectory())
        {
            UamsOperationException oe = new UamsOperationException(100019,
                                                                   new String[] { ctcFile.getAbsolutePath() });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            throw oe;
        }

        // check read access
        if (!ctcFile.canRead())
        {
            UamsSecurityException oe = new UamsSecurityException(100020,
                                                         new String[] { ctcFile.getAbsolutePath() });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            throw oe;
        }

        Document doc = null;
        try
        {
            // A parse failure is reported as 100021 without the SAXException as cause.
            doc = XmlToDomParser.parse(ctcFile, CTC_DTD, true);
        }
        catch (SAXException e)
        {
            UamsOperationException oe = new UamsOperationException(100021,
                                                             new String[] { ctcFile.getAbsolutePath() });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            throw oe;
        }

        // looking for our CTC
        ClientTokenCredential cred = null;
        // iterate through all found elements
        NodeList all = doc.getElementsByTagName("ctc");
        for (int i = 0; i < all.getLength(); i++)
        {
            Node ctc = all.item(i);
            Node owner = ctc.getFirstChild();
            // This follows the same first-match rule as containsCTC, and null is returned when no
            // owner matches.
            if (owner.getFirstChild().getNodeValue().trim().equals(username))
            {
                // we have credential
                cred = getCTCfromNode(ctc);
                break;
            }
        }

        return cred;
    }

    /**
     * Create DOM representing the CTC store. If does not exist, it will be created automatically.
     * If we parse it, we have to check whether uams has write access to the folder in order to
     * possibly store modifications in the file.
     *
     * @param ctcFile The file holding a CTC store.
     * @return The parsed DOM.
     * @throws UamsOperationException if the storage folder does not exist
     * @throws UamsSecurityException if the storage folder is non-writable
     */
    private static Document parseCTCFile(File ctcFile)
        throws UamsOperationException, UamsSecurityException
    {

        // check the folder the file resided in
        File parent = ctcFile.getAbsoluteFile().getParentFile();
        // Write access to the folder is required on every call, including the lookup in
        // containsCTC, since the file may be created or rewritten.
        if (!parent.exists() || !parent.isDirectory())
        {
            // the folder does not exist
            UamsOperationException oe = new UamsOperationException(100022,
                                                                   new String[] { ctcFile.getAbsolutePath() });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            throw oe;
        }
        if (!parent.canWrite())
        {
            UamsSecurityException oe = new UamsSecurityException(100020,
                                                         new String[] { parent.getAbsolutePath() });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
            throw oe;
        }

        Document doc = null;
        // A store created here is written at once as an empty store, so later reads can parse it.
        if (!ctcFile.exists())
        {
            try
            {
                ctcFile.createNewFile();
            }
            catch (IOException e)
            {
                UamsOperationException oe = new UamsOperationException(100023,
                                                            new String[] { ctcFile.getAbsolutePath() },
                                                            e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                throw oe;
            }

            // create new empty XML store of CTCs
            doc = createNewCtcDom();
            writeDom(doc, ctcFile);
        }

        // Only an existing file is parsed, since a freshly created one already has doc set.
        if (doc == null)
        {
            try
            {
                doc = XmlToDomParser.parse(ctcFile, CTC_DTD, true);
            }
            catch (SAXException e)
            {
                UamsOperationException oe = new UamsOperationException(100021,
                                                                 new String[] { ctcFile.getAbsolutePath() });
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                throw oe;
            }
        }

        return doc;
    }

    /**
     * Get the CTC from node with the following structure
     * <p>
     * Node
     *    FirstNode
     *       CTC_OWNER
     *       CTC_CREATION_DATE
     *       ...
     * </p>
     * @param node The node with structure described above.
     * @return The ClientTokenCredential from DOM node.
     * @throws UamsOperationException if unparseable data are present in the store file
     */
    private static ClientTokenCredential getCTCfromNode(Node node)
        throws UamsOperationException
    {
        // Fields are matched by element name, so their order and any text nodes between them do
        // not matter here, unlike in the owner lookup. A repeated field keeps its last value.
        NodeList fields = node.getChildNodes();

        // Missing date fields stay 0, which the credential reads as no expiration and effective at
        // once.
        long creationDate = 0;
        long effectiveDate = 0;
        long expirationDate = 0;
        String username = null;
        String cryptoResource = null;
        String signature = null;
        String name;
        String value;

        Node child;
        for (int j = 0; j < fields.getLength(); j++)
        {
            child = fields.item(j);
            name = child.getNodeName();

            value = null;
            if (child.getFirstChild() != null)
            {
                value = child.getFirstChild().getNodeValue();
            }

            if (name.equals(CTC_OWNER))
            { username = value; }
            if (name.equals(CTC_CREATION_DATE))
            {
                try
                {
                    // An empty element leaves value null, which Long.parseLong also rejects, so it
                    // fails with 1700003 just like non-numeric text.
                    creationDate = Long.parseLong(value);
                }
                catch (NumberFormatException e)
                {
                    UamsOperationException oe = new UamsOperationException(1700003,
                                                             new String[] { name, value});
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                    throw oe;
                }
            }
            if (name.equals(CTC_EFFECTIVE_DATE))
            {
                try
                {
                    effectiveDate = Long.parseLong(value);
                }
                catch (NumberFormatException e)
                {
                    UamsOperationException oe = new UamsOperationException(1700003,
                                                             new String[] { name, value});
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                    throw oe;
                }
            }
            if (name.equals(CTC_EXPIRATION_DATE))
            {
                try
                {
                    expirationDate = Long.parseLong(value);
                }
                catch (NumberFormatException e)
                {
                    UamsOperationException oe = new UamsOperationException(1700003,
                                                             new String[] { name, value});
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
                    throw oe;
                }
            }
            if (name.equals(CTC_CRYPTO_RESOURCE))
            { cryptoResource = value; }
            if (name.equals(CTC_SIGNATURE))
            { signature = value; }
        }

        // The constructor takes the expiration before the effective date, the reverse of the DTD
        // order.
        ClientTokenCredential cred = new ClientTokenCredential(username,
                                                               creationDate,
                                                               expirationDate,
                                                               effectiveDate,
                                                               cryptoResource,
                                                               signature);
        return cred;
    }
}
