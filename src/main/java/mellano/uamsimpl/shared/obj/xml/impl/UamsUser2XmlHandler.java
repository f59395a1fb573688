/*
 * Converts users to and from XML. Export writes login counters and dates, a credential in one of
 * several encodings, the expiration and effective dates, the flags, the roles and the properties.
 * The credential is reduced to a digest, a DN or a hash encoded with NonRFCBase64, so no plain
 * password is written. Import reads each "attribute" element back into a Hashtable. Roles are
 * split on commas into a String[]; other values are converted from their datatype. The Hashtable
 * is wrapped in a UamsObjectHashtableSpec. Properties go through setOneProperty, which stores the
 * password history as a gzipped serialized object encoded as text.
 */
package mellano.uamsimpl.shared.obj.xml.impl;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsExpirable;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsUser;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamsimpl.shared.credentials.DigestCredential;
import mellano.uamsimpl.shared.credentials.UamsDigestCredential;
import mellano.uamsimpl.shared.credentials.UamsRejectCredential;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UamsUser2XmlHandler extends Object2XmlHandlerImpl {

	/**
	 * Separates the crypto resource from the digest in the "uamsDigestCredentials" value, as in
	 * "resource;digest".
	 */
	public static final String UAMS_DIGEST_CRED_DELIMITER = ";";
	
	public UamsObjectSpec importObject(Element elem) throws UamsException {
		try {
			NodeList attrList = elem.getElementsByTagName("attribute");
			Hashtable hash = new Hashtable();
			for (int i = 0; i < attrList.getLength(); i++) {
				Element attrElement = (Element) attrList.item(i);
				boolean mandatoryProperty = true;
				String mandatory = attrElement.getAttribute("mandatory");
				// The DOM getAttribute returns an empty string when the attribute is absent, so
				// only "false" in any case makes an attribute optional.
				if (mandatory != null
						&& mandatory.trim().equalsIgnoreCase("false")) {
					mandatoryProperty = false;
				}
				String key = stringFromNode(attrElement, "key");
				String type = stringFromNode(attrElement, "datatype");
				String value = stringFromNode(attrElement, "value");

				if (validProperty(key, type, value, mandatoryProperty)) {
					// Roles always become a String[], whatever their declared datatype. For
					// example, "a,b" splits into {"a","b"}.
					if (key.equals("roles")) {
						String roles[] = value.split(",");
						hash.put("roles", roles);
					} else {
						Object valueObj = createPrimitiveObject(value, type);
						hash.put(key, valueObj);
					}
				}
			}

			hash.put("properties", populateProperties(elem));
			return new UamsObjectHashtableSpec(hash);
		} catch (UamsIllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new UamsOperationException(e.toString());
		}
	}

	/*
	 * Exports a UamsUser to an XML Element to be placed into the XML document
	 * in the designated place
	 */
	public Node exportObject(UamsObject obj, Document doc,
			Object2XmlContext context) throws UamsException {
		// The element is returned detached; its main nodes, attributes and properties are added in
		// that order.
		Node element = doc.createElement("uamsObject");
		setMainNodes(obj, doc, element, UamsUser.class.getName());
		setAttributes(obj, doc, element, context);
		setProperties(obj, doc, element, context);
		return element;
	}

	// Primitive properties are exported as is, the password history is serialized; other properties are skipped
	public void setOneProperty(String key, UamsPropertiesOwner upo, Node propList, Document doc, UamsObject obj) {

		// The value is looked up again by key, so key must be one of upo's property keys.
		Object value = upo.getProperties().get(key);
		if (isPrimitive(value.getClass())) {
			this.handlePrimitiveAttribute(doc, propList, key,
					this.valueToString(value),
					value.getClass().getName(), "property");
		} else if (key.equals("password_history")) {
			String m_passwordHistory = null;
			try {
				// The history is serialized, gzipped and encoded to text through obj2str.
				m_passwordHistory = obj2str(value);
			} catch (Exception e) {
				// On failure only the log records the error, and the attribute is still written
				// with a null value.
				DebugLog.log(obj.getName(),e.getMessage());
			}			
			this.handlePrimitiveAttribute(doc, propList, "password_history",
					m_passwordHistory, "String", "property");
		} else {
			// A property that is neither primitive nor password_history is reported on standard
			// output and left out of the export.
			System.out.println(obj.getName() + ": Non primitive property "
					+ key + " of " + value.getClass()
					+ " is not exported. Only primitive properties are handled.");
		}
	}
	
	/*
	 * code related to generating attributes from a user Each attribute can be
	 * primitive, a string array or an object that requires special handling
	 * such as expiration date
	 */
	private void setAttributes(UamsObject obj, Document doc, Node element,
			Object2XmlContext context) throws UamsOperationException {
		List excludeAttribures = context.getExcludeAttribures();
		List includeAttributes = context.getIncludeAttributes();
		Node attrList = doc.createElement("attributeList");
		UamsUser uu = (UamsUser) obj;
		// Each attribute below is written only if the include and exclude lists allow its name.
		// Numbers are written in decimal text with type "Integer" or "Long".
		if (isIncluded(includeAttributes, excludeAttribures, "badLoginCount")) {
			int value = uu.getBadLoginCount();
			handlePrimitiveAttribute(doc, attrList, "badLoginCount", value + "",
					"Integer", "attribute");
		}
		if (isIncluded(includeAttributes, excludeAttribures, "lastLoginDate")) {
			// true selects the last successful login and false the last bad one.
			long value = uu.getLoginDate(true);
			handlePrimitiveAttribute(doc, attrList, "lastLoginDate", value + "",
					"Long", "attribute");
		}
		if (isIncluded(includeAttributes, excludeAttribures, "lastBadLoginDate")) {
			long value = uu.getLoginDate(false);
			handlePrimitiveAttribute(doc, attrList, "lastBadLoginDate", value
					+ "", "Long", "attribute");
		}
		if (isIncluded(includeAttributes, excludeAttribures, "credentials")) {
			UamsCredential value = uu.getCredentials();
			String temp = null;
			// The first matching credential type decides the key and encoding. A credential of
			// none of these types writes no credential attribute, but it still reaches the
			// expiration check below.
			if (value != null) {
				if (value instanceof DigestCredential) {
					temp = NonRFCBase64
							.encode(((DigestCredential) value)
									.getHashedPassword());
					// The stored hash is base64-encoded and written under "digestCredentials".
					handlePrimitiveAttribute(doc, attrList,
							"digestCredentials", temp,
							"mellano.uamsimpl.shared.credentials.DigestCredential",
							"attribute");
				} else if (value instanceof UamsPasswordCredential) {
					// The plain password is not written; its DigestCredential hash is exported
					// under the same key and type as a stored digest. On failure the user's export
					// fails, so the user is not written without its credential.
					try {
						temp = digestFromPassword((UamsPasswordCredential) value);
						handlePrimitiveAttribute(doc, attrList,
								"digestCredentials", temp,
								"mellano.uamsimpl.shared.credentials.DigestCredential",
								"attribute");
					} catch (Exception e) {
						DebugLog.log(obj.getName(),e.getMessage());
						throw new UamsOperationException(e.toString());
					}
				} else if (value instanceof UamsDigestCredential) {
					// The value joins the crypto resource and the digest with ";". For example,
					// resource "r1" and digest "d9" give "r1;d9".
					temp = ((UamsDigestCredential) value).getCryptoResource()
							+ UAMS_DIGEST_CRED_DELIMITER
							+ ((UamsDigestCredential) value).getDigest();
					handlePrimitiveAttribute(
							doc,
							attrList,
							"uamsDigestCredentials",
							temp,
							"mellano.uamsimpl.shared.credentials.UamsDigestCredential",
							"attribute");
				} else if (value instanceof ClientTokenCredential) {
					// A client token credential is written as its DN alone.
					temp = ((ClientTokenCredential) value).getDN();

					handlePrimitiveAttribute(
							doc,
							attrList,
							"clientTokenCredential",
							temp,
							"mellano.uamsimpl.shared.credentials.ClientTokenCredential",
							"attribute");
				} else if (value instanceof UamsRejectCredential) {
					temp = ((UamsRejectCredential) value).getDN();

					handlePrimitiveAttribute(
							doc,
							attrList,
							"UamsRejectCredential",
							temp,
							"mellano.uamsimpl.shared.credentials.UamsRejectCredential",
							"attribute");
				}
            // passwordExpirationDate sits inside the credentials branch. It is written only when
            // credentials are included and non-null and the credential is UamsExpirable.
            if (isIncluded(includeAttributes, excludeAttribures,
                            "passwordExpirationDate")
                            && value instanceof UamsExpirable) {
                            long expiration = value.getExpiration();
                            handlePrimitiveAttribute(doc, attrList,
                                            "passwordExpirationDate", expiration
                                                            + "", "Long",
                                            "attribute");
            }
			}
		}
		if (isIncluded(includeAttributes, excludeAttribures, "effectiveDate")) {
			long value = uu.getEffectiveDate();
			handlePrimitiveAttribute(doc, attrList, "effectiveDate", value + "",
					"Long", "attribute");
		}
		if (isIncluded(includeAttributes, excludeAttribures, "expiration")) {
			long value = uu.getExpiration();
			handlePrimitiveAttribute(doc, attrList, "expiration", value + "",
					"Long", "attribute");
		}
		if (isIncluded(includeAttributes, excludeAttribures, "flags")) {
			long value = uu.flagsToLong();
			handlePrimitiveAttribute(doc, attrList, "flags", value + "", "Long",
					"attribute");
		}

		// Roles are joined with commas and typed "String[]". With no roles the value is an empty
		// string.
		if (isIncluded(includeAttributes, excludeAttribures, "roles")) {
			Enumeration enmr = uu.getRoles();
			StringBuffer sbRoles = new StringBuffer();
			while (enmr.hasMoreElements()) {
				if (sbRoles.length() > 0) {
					sbRoles.append(",");
				}
				Object object = enmr.nextElement();
				sbRoles.append(object.toString());
			}
			handlePrimitiveAttribute(doc, attrList, "roles", sbRoles.toString(),
					"String[]", "attribute");
		}
		// attributeList is appended even if every attribute was filtered out.
		element.appendChild(attrList);
	}

	// Serializes the object, gzips it and encodes the result in base64
	private String obj2str(Object obj) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzipStream = new GZIPOutputStream(baos);
		// The object stream writes into the gzip stream, which in turn writes into the in-memory
		// buffer.
		ObjectOutputStream oos = new ObjectOutputStream(gzipStream);
		oos.writeObject(obj);
		// flush pushes buffered object data into the gzip stream. finish then writes the remaining
		// compressed data and the gzip trailer; without it the bytes read next would be an
		// incomplete gzip stream.
		oos.flush();
		gzipStream.finish();
		byte[] data = baos.toByteArray();
		String encoded = NonRFCBase64.encode(data);
		return encoded;
	}

	/**
	 * Hashes the plain password into a DigestCredential and base64-encodes the hash. The result
	 * uses the same encoding as the DigestCredential branch, so both credential kinds produce the
	 * same "digestCredentials" format.
	 */
	protected String digestFromPassword(UamsPasswordCredential value)
			throws UamsOperationException {
		String encodedPWD = null;
		String pwd = value.getPassword();
		Long exp = value.getExpiration();
		// The credential's expiration is carried into the DigestCredential together with the
		// password.
		DigestCredential dCred = new DigestCredential(pwd, exp.longValue());
		encodedPWD = NonRFCBase64.encode(dCred.getHashedPassword());
		return encodedPWD;
	}

}
