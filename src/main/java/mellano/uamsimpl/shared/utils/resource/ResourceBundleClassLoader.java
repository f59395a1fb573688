package mellano.uamsimpl.shared.utils.resource;

import mellano.uamsimpl.shared.utils.xml.XmlToDomParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class loader handed to ResourceBundle.getBundle. When no .properties file exists, it builds one
 * from an XML file of message/value elements.
 */
public class ResourceBundleClassLoader extends ClassLoader {
	protected static ResourceBundleClassLoader RESOURCEBUNDLECLASSLOADER =
		new ResourceBundleClassLoader();
	// No reason to keep more than one instance!
	
	private final static String PROPERTIES_SUFFIX = ".properties";
	private final static int PROPERTIES_SUFFIX_LENGTH = PROPERTIES_SUFFIX.length();
	private final static String XML_SUFFIX = ".xml";
	private final static String MESSAGE_NODE = "message";
	private final static String VALUE_NODE = "value";
	private final static String ID_ATTRIBUTE = "id";

	protected ResourceBundleClassLoader() {
	}
	
	public static ResourceBundleClassLoader getInstance() {
		return RESOURCEBUNDLECLASSLOADER;
	}
	
	/**
	 * The normal lookup comes first, and XML is tried only when it finds nothing. Any failure
	 * yields null, which ResourceBundle treats as not found.
	 */
	@Override
	public InputStream getResourceAsStream(String resource) {
		InputStream is = null;
		try {
			is = super.getResourceAsStream(resource);
		} catch (Exception e) {
			// Going to give it a try to XML
		}
		if (is != null) {
			return is;
		}
		try {
			is = getXmlStream(resource);
			return is;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * ResourceBundle (Java 9 on) opens .properties through getResource, so a bundle found only as
	 * XML is handed out as a URL that reads getXmlStream.
	 */
	@Override
	public URL getResource(final String resource) {
		URL url = super.getResource(resource);
		if (url != null || !resource.endsWith(PROPERTIES_SUFFIX) || super.getResource(fixResourceName(resource)) == null)
			return url;
		try {
			return new URL(null, "xml:" + resource, new URLStreamHandler() {
				protected URLConnection openConnection(URL u) {
					return new URLConnection(u) {
						public void connect() {
						}
						public InputStream getInputStream() {
							return getXmlStream(resource);
						}
					};
				}
			});
		} catch (MalformedURLException e) {
			return null;
		}
	}

	private InputStream getXmlStream(String resource) {
		try {
			Properties properties = readXmlToProperies(fixResourceName(resource));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			properties.store(baos, null);
			byte[] data = baos.toByteArray();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			return bais;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * E.g. "mellano/LanguageResource_ru_RU.properties" becomes "mellano/LanguageResource_ru_RU.xml",
	 * and "foo" becomes "foo.xml".
	 */
	private String fixResourceName(String resource) {
		// if the passed in resource name doesn't end in .properties, add .xml
		if (!(resource.endsWith(PROPERTIES_SUFFIX))) {
			return resource + XML_SUFFIX;
		}
		int lengthWithoutSuffix = resource.length() - PROPERTIES_SUFFIX_LENGTH;
		return resource.substring(0, lengthWithoutSuffix) + XML_SUFFIX;
	}
	
	private Properties readXmlToProperies(String resource) {
		Properties properties = new Properties();
		InputStream is = null;
		try {
			// Uses the loader that loaded this class, not this instance, so the lookup does not
			// come back into getResourceAsStream.
			is =
				getClass().getClassLoader().getResourceAsStream(resource);
			if (is == null) {
				// No XML resource either: null makes getXmlStream report not found
				return null;
			}
			Document document = XmlToDomParser.parse(is, false);
			// Below, we create a Properties object from the XML
			NodeList msg = document.getElementsByTagName(MESSAGE_NODE);
			for (int i=0; i< msg.getLength(); i++) {
				NamedNodeMap attributes = msg.item(i).getAttributes();
				NodeList txt =
					((Element) msg.item(i)).getElementsByTagName(VALUE_NODE);
				// Only the first value element and its first child are read. A message lacking an
				// id, value or text ends the loop, and the entries read so far are kept.
				NodeList chl = txt.item(0).getChildNodes();
				properties.put(
					attributes.getNamedItem(ID_ATTRIBUTE).getNodeValue(),
					chl.item(0).getNodeValue());
			}
		} catch (SAXException se) {
			// it failed at SAX level
			System.out.println("XML problem: " + se.getMessage());
		} catch (IllegalArgumentException iae) {
			// Returns an empty Properties object
		} catch (Exception e) {
			// e.g. a missing node; return what was read so far
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					// nothing more to do
				}
			}
		}
		return properties;
	}
	
	public static void main(String[] args) {
		ResourceBundle rb1 = ResourceBundle.getBundle(
			"resource/mellano/uams/LanguageResource",
			new Locale("ru","ru"),
			getInstance());
		ResourceBundle rb = ResourceBundle.getBundle(
			"resource/mellano/uams/LanguageResource",
			new Locale("ru","ru"),
			getInstance());
		String lockedText = rb.getString("AUTHREASON.locked");
		System.out.println(lockedText);
		System.out.println(rb1.getString("AUTHREASON.locked"));
		char[] c = lockedText.toCharArray();
		for (int y=0; y<c.length; y++) {
			byte b1 = (byte)((0xffff00 & c[y]) >>> 8);
			byte b2 = (byte)(0xff & c[y]);
			System.out.println(Integer.toHexString(b1) + "-"
				+ Integer.toHexString(b2));
		}
	}
}
