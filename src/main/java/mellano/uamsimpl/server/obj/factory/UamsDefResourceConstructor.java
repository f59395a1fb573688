/*
 * Turns resource specifications into resource objects whose names encode their kind, such as
 * <class>, <ejb>, <url>, <gui> or <crypto>, followed by parts joined with the spec's delimiter.
 * newObject dispatches on the spec type. A name spec gives a plain resource. A hashtable spec
 * either builds a plain or crypto path resource or converts itself into a typed spec, and in both
 * cases then has all its entries applied by the resource updator. Typed specs are built directly
 * by the private create methods. init supplies the default crypto algorithm and key size used by
 * createCryptoResource.
 */
package mellano.uamsimpl.server.obj.factory;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.external.authz.UamsMultibackendResourceImpl;
import mellano.uamsimpl.server.crypto.UamsCryptoResourceImpl;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectNameSpec;
import mellano.uamsimpl.shared.obj.impl.UamsResourceImpl;
import mellano.uamsimpl.shared.obj.impl.resource.UamsClassResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsCryptoResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsEjbResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsGuiResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsMultiBackendResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsUrlResourceSpec;
import mellano.uamsimpl.shared.obj.manage.impl.UamsDefResourceUpdator;
import mellano.uamsimpl.shared.utils.UamsInitializable;

public class UamsDefResourceConstructor implements UamsObjectConstructor,
                                                   UamsInitializable {

    /**
     * Configuration keys read by init; when absent, the defaults are AES with a key size of 128.
     */
    public static final String PN_CRYPTO_DEFAULT_ALGORITHM = "crypto.default.agorithm";

    public static final String PN_CRYPTO_DEFAULT_KEYSIZE = "crypto.default.keysize";

    /**
     * These stay null and 0 until init runs; createCryptoResource copies them onto every crypto
     * resource before applying spec overrides.
     */
    protected String defaultAlgorithmName = null;

    protected int defaultAlgorithmKeysize = 0;

    public static final String DEFAULT_RES_SCOPE = "uams";

    public UamsDefResourceConstructor() {

    }

    public void init(UamsModuleManagmentContext ctx,
                     UamsConfigProperties       props)
        throws UamsOperationException {
        defaultAlgorithmName = props.getString(PN_CRYPTO_DEFAULT_ALGORITHM, "AES");
        defaultAlgorithmKeysize = props.getInt(PN_CRYPTO_DEFAULT_KEYSIZE, 
                                               128);
    }

    public UamsObject newObject(String name, UamsObjectSpec spec)
            throws UamsIllegalArgumentException, UamsException {
        UamsResource resource = null;

        // A blank caller name becomes null, so the hashtable branch rejects it unless the spec
        // supplies ObjectName.
        if (name != null && name.trim().equals("")) {
            name = null;
        }

        // A name spec's own name replaces the caller's argument.
        if (spec instanceof UamsObjectNameSpec) {
            // just name
            name = ((UamsObjectNameSpec) spec).getName();
            if (name == null || name.trim().equals("")) {
                // no name spcified
                throw new UamsIllegalArgumentException(
                        "Null or empty resource name");
            }
            // Built from the name alone, with no kind or parent given.
            resource = new UamsResourceImpl(name);

        } else if (spec instanceof UamsObjectHashtableSpec) {
            // general specification. first, check name and type
            String parent_name = null;
            String type = null;
            UamsObjectHashtableSpec hash = (UamsObjectHashtableSpec) spec;

            // An ObjectName entry overrides the caller's name and is trimmed; without the entry,
            // the caller's name is used as passed.
            if(hash.containsKey("ObjectName")) {
                name = (String) hash.get("ObjectName");
                name = name.trim();
            }
            if (name == null || name.equals("")) {
                // no name spcified
                throw new UamsIllegalArgumentException(
                        "Null or empty resource name");
            }
            parent_name = (String) hash.get("parentResource");
            type = (String) hash.get("type");
            String name_param = (String) hash.get("name");
            // A missing or blank type, or any 'name' entry, marks a plain path resource, and the
            // 'name' entry must then equal the object name. For example, ObjectName <crypto>/keys
            // with no type gives a crypto resource, while app/page gives a generic one under the
            // given parent.
            if (type == null ||
                type.trim().equals("") ||
                name_param != null) {

                if (name_param != null && !name.equals(name_param)) {
                    throw new UamsIllegalArgumentException(
                    "Parameters OBJECT_NAME and 'name' can not differ: " +
                    name + " <> " + name_param);
                }

                // just resource without parameters - path
                if (name.startsWith("<crypto>")) {
                    // The hashtable's parentResource, possibly null, reaches the resource only
                    // here and in the generic fallback below; the typed create methods take no
                    // parent.
                    resource = new UamsCryptoResourceImpl(name,
                                                          "<crypto>", 
                                                          parent_name);
                } else { 
                    resource = new UamsResourceImpl(name,
                                                    "<generic>", 
                                                    parent_name);
                }
            }
            else {
                // must be a resource definition. choose appropriate constructor
                if ("<class>".equals(type)) {
                    
                    resource = createClassResource( new UamsClassResourceSpec(hash) );
                    
                } else if ("<ejb>".equals(type)) {
                    
                    resource = createEjbResource( new UamsEjbResourceSpec(hash) );
                    
                } else if ("<url>".equals(type)) {
                    
                    resource = createUrlResource( new UamsUrlResourceSpec(hash) );
                    
                } else if ("<gui>".equals(type)) {
                    
                    resource = createGuiResource( new UamsGuiResourceSpec(hash) );
                    
                } else if ("<crypto>".equals(type)) {
                    
                    // Unlike the other typed specs, the crypto spec also receives the checked
                    // object name, which createCryptoResource then prefixes.
                    resource = createCryptoResource( new UamsCryptoResourceSpec(name, hash) );
                    
                } else {
                    resource = new UamsResourceImpl(name,
                                                    "<generic>",
                                                    parent_name);
                }
                   
            }
            // okay, have a resource. now put properties to it
            
            UamsDefResourceUpdator updator = new UamsDefResourceUpdator();
            // Runs for every hashtable-built resource, typed or not, after its name and kind are
            // fixed; typed specs passed in directly below skip this step.
            updator.update(resource, hash);
        } else if (spec instanceof UamsClassResourceSpec) {
            // Typed specs return at once, without the updator and without using the name argument.
            return createClassResource((UamsClassResourceSpec) spec);
        } else if (spec instanceof UamsEjbResourceSpec) {
            return createEjbResource((UamsEjbResourceSpec) spec);
        } else if (spec instanceof UamsUrlResourceSpec) {
            return createUrlResource((UamsUrlResourceSpec) spec);
        } else if (spec instanceof UamsGuiResourceSpec) {
            return createGuiResource((UamsGuiResourceSpec) spec);
        } else if (spec instanceof UamsCryptoResourceSpec) {
            return createCryptoResource((UamsCryptoResourceSpec) spec);
        } else if (spec instanceof UamsMultiBackendResourceSpec) {
            return createMultiBackendResource((UamsMultiBackendResourceSpec) spec);
        } else {
            // A null spec also ends here, since instanceof is false for null.
            throw new UamsOperationException(
                    "Failed to create UAMS Resource object. No valid object spec provided.");
        }

        return resource;
    }

    /**
     * Prefixes the name with <crypto> and the delimiter unless it already starts with them; for
     * example, keys/a with '/' becomes <crypto>/keys/a. The algorithm name and key length start
     * from the init defaults. Spec values replace them only when non-null or, for numeric
     * settings, greater than 0, so 0 or a negative number keeps the default or leaves the field
     * unset.
     */
    private UamsResource createCryptoResource(UamsCryptoResourceSpec encrSpec) {
        char delim = encrSpec.getDelim();
        String res_name = encrSpec.getName();
        if (!res_name.startsWith("<crypto>" +
                                 delim)) {
            res_name = "<crypto>" + delim +
                    res_name;
        }
        UamsCryptoResourceImpl cryptoResource =
                new UamsCryptoResourceImpl(res_name,
                                           "<crypto>");
        // Sets algorithm's default properties.
        cryptoResource.setAlgorithmName(defaultAlgorithmName);
        cryptoResource.setKeyLength(defaultAlgorithmKeysize);

        if (encrSpec.getAlgorithmName() != null) {
            cryptoResource.setAlgorithmName(encrSpec.getAlgorithmName());
        }
        if (encrSpec.getAlgorithmMode() != null) {
            cryptoResource.setAlgorithmMode(encrSpec.getAlgorithmMode());
        }
        if (encrSpec.getAlgorithmPadding() != null) {
            cryptoResource.setAlgorithmPadding(encrSpec.getAlgorithmPadding());
        }
        if (encrSpec.getMessageExpiration() > 0) {
            cryptoResource.setMessageExpiration(encrSpec.getMessageExpiration());
        }
        if (encrSpec.getKeyLength() > 0) {
            cryptoResource.setKeyLength(encrSpec.getKeyLength());
        }
        if (encrSpec.getKeyExpiration() > 0) {
            cryptoResource.setKeyExpiration(encrSpec.getKeyExpiration());
        }
        if (encrSpec.getKeyUsageLimit() > 0) {
            cryptoResource.setKeyUsageLimit(encrSpec.getKeyUsageLimit());
        }
        if (encrSpec.getKeyHistoryLength() > 0) {
            cryptoResource.setKeyHistoryLength(encrSpec.getKeyHistoryLength());
        }

        if (encrSpec.getHeaderAttributes() > 0) {
            cryptoResource.setHeaderAttributes(encrSpec.getHeaderAttributes());
        }

        if (encrSpec.getTrailerAttributes() > 0) {
            cryptoResource.setTrailerAttributes(encrSpec.getTrailerAttributes());
        }
        return cryptoResource;
    }

    /**
     * Joins container, component type and trimmed component id after the <gui> prefix; with ':' as
     * delimiter, container main, type button and id ok give <gui>:main:button:ok. Only the id is
     * validated, and a blank id is rejected.
     */
    private UamsResource createGuiResource(UamsGuiResourceSpec guiSpec) 
        throws UamsIllegalArgumentException, 
               UamsException {

        UamsResource resource = null;
        char delim = guiSpec.getDelim();
        StringBuffer buf =
            new StringBuffer("<gui>" +
                             delim);
        buf.append(guiSpec.getContainer()).append(delim);
        buf.append(guiSpec.getComponentType()).append(delim);
        String id = guiSpec.getComponentId();
        if (id == null || id.trim().equals("")) {
            throw new UamsIllegalArgumentException("Illegal GUI Component ID.");
        }
        buf.append(id.trim());
        resource = new UamsResourceImpl(buf.toString(),
                                        "<gui>");

        return resource;
    }

    /**
     * Wraps an existing resource for a named backend; both parts are required, and no name string
     * is built here.
     */
    private UamsResource createMultiBackendResource(UamsMultiBackendResourceSpec multiSpec) 
        throws UamsIllegalArgumentException, 
               UamsException {
        if ( multiSpec.getBackendName() == null )
            throw new UamsIllegalArgumentException("UamsMultiBackendResourceImpl error: backend name can not be null.");
        if ( multiSpec.getResource() == null )
            throw new UamsIllegalArgumentException("UamsMultiBackendResourceImpl error: resource can not be null.");

        UamsResource resource =
            new UamsMultibackendResourceImpl(multiSpec.getBackendName(),
                                             multiSpec.getResource());
        return resource;
    }

    /**
     * Builds <url>, protocol, host, port and path joined by the delimiter. The trimmed path loses
     * one leading delimiter so it is not doubled: with '/', http, h, 80 and /a/b, the name is
     * <url>/http/h/80/a/b.
     */
    private UamsResource createUrlResource(UamsUrlResourceSpec urlSpec)
        throws UamsIllegalArgumentException, 
               UamsException {
        UamsResource resource = null;
        char delim = urlSpec.getDelim();
        StringBuffer buf =
            new StringBuffer("<url>" +
                             delim);
        buf.append(urlSpec.getProtocol()).append(delim);
        buf.append(urlSpec.getHostAddress()).append(delim);
        buf.append(urlSpec.getPort()).append(delim);
        String pathName = urlSpec.getPath();
        if (pathName == null || pathName.trim().equals("")) {
            throw new UamsIllegalArgumentException("Illegal URL path.");
        }
        pathName = pathName.trim();
        // The blank check above guarantees at least one character after trimming, so charAt(0) has
        // a value to read.
        if (pathName.charAt(0) ==
            delim) { // skip spare delimiter if necessary
            pathName = pathName.substring(1, pathName.length());
        }
        buf.append(pathName);
        resource = new UamsResourceImpl(buf.toString(),
                                        "<url>");

        return resource;
    }

    /**
     * The class name is required and trimmed, and a non-blank method is appended after another
     * delimiter; with ':', Foo and run give <class>:Foo:run, and without a method just
     * <class>:Foo.
     */
    private UamsResource createClassResource(UamsClassResourceSpec classSpec) 
        throws UamsIllegalArgumentException, 
               UamsException {
        UamsResource resource = null;
        char delim = classSpec.getDelim();
        StringBuffer buf =
            new StringBuffer("<class>" +
                             delim);
        String className = classSpec.getClassName();
        if (className == null || className.trim().equals("")) {
            throw new UamsIllegalArgumentException("Illegal class/package name.");
        }
        buf.append(className.trim());
        String method = classSpec.getMethod();
        if (method != null && !method.trim().equals("")) {
            buf.append(delim + method.trim());
        }
        resource = new UamsResourceImpl(buf.toString(),
                                        "<class>");

        return resource;
    }

    /**
     * The module name, used as the JNDI part, is required. The EJB name and the method are each
     * appended only when non-blank, so a blank EJB name with method m gives <ejb>:jndi:m.
     */
    private UamsResource createEjbResource(UamsEjbResourceSpec ejbSpec)
        throws UamsIllegalArgumentException, 
               UamsException {
        UamsResource resource = null;
        char delim = ejbSpec.getDelim();
        StringBuffer buf =
            new StringBuffer("<ejb>" +
                             delim); // <ejb>: (jndi, ejb name, method)
        String jndiName = ejbSpec.getModuleName();
        if (jndiName == null || jndiName.trim().equals("")) {
            throw new UamsIllegalArgumentException("Illegal EJB JNDI name.");
        }
        buf.append(jndiName.trim());
        String ejbName = ejbSpec.getEjbName();
        if (ejbName != null && !ejbName.trim().equals("")) {
            buf.append(delim + ejbName.trim());
        }
        String method = ejbSpec.getMethod();
        if (method != null && !method.trim().equals("")) {
            buf.append(delim + method.trim());
        }
        resource = new UamsResourceImpl(buf.toString(),
                                        "<ejb>");

        return resource;
    }

}
