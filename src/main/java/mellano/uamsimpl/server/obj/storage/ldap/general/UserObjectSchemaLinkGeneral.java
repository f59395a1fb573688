/*
 * Maps UamsUser objects to directory entries and back through JNDI attribute sets, under the
 * repository read at init. Each written entry carries object classes, a uid, the whole user
 * serialized and Base64-encoded into the parameters attribute, an optional role list and possibly
 * a userPassword. init must run before any other call: it sets the attribute names and looks up
 * the object factory whose user type id getObject needs. addObject and setObject build one
 * Attributes set and pass it to the superclass; getObject reads the entry, restores the user from
 * its serialized copy through a class-restricted stream, overlays uid and roles, then attaches a
 * credential that refers to the entry. When a project parameter processor is set, it also adds
 * object classes, default roles, default properties and its own attributes.
 */
package mellano.uamsimpl.server.obj.storage.ldap.general;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.server.storage.ldap.credentials.PwdLDAPRefCredential;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;

public class UserObjectSchemaLinkGeneral extends DefObjectSchemaLinkGeneral {
    public static final String PROP_NAME_SEPERATOR = ":";
    public static final String PROP_NAME_PREFIX = "PROP";
    
    // User Common services
    protected static final String PN_USER_ATTRIBUTES_OBJECTCLASS = "user.attributes.objectclass";
    protected static final String DEFAULT_USER_ATTRIBUTES_OBJECTCLASS = "uamsuser";
    protected static final String PN_USER_ATTRIBUTES_PARAMETERS = "user.attributes.parameters";
    protected static final String DEFAULT_USER_ATTRIBUTES_PARAMETERS = "userparam";
    protected static final String PN_USER_ATTRIBUTES_ROLELIST = "user.attributes.rolelist";
    protected static final String DEFAULT_USER_ATTRIBUTES_ROLELIST = "rolelist";

    // User properties names
    /**
     * Security users repository parameter name within the configuration file
     */
    public static final String PN_USERS_REPOSITORY = "schemalink.users.repository";

    /**
     * The default users repository if not defined in the configuration file.
     * This value 'null' means no default is normally defined.
     *  
     */
    public static final String DEFAULT_USERS_REPOSITORY = null;
    
    /**
     * Name of the parameter that keeps the name of main object's class
     *
     */
    protected static final String PN_MAIN_OBJECTCLASS = "schemalink.main.objclass";
    
    /**
     * Default value for the name of main object's class
     *
     */
    protected static final String DEFAULT_MAIN_OBJECTCLASS = "guser";
    
    
    /**
     * Name of a string parameter that where the UamsObjectFactory service instance name 
     * must be specified.
     */
    public static final String PN_OBJECT_FACTORY = "object.factory";
   

    //------------------------------------------------------//
    // User properties name parameters from the conf file   //
    //------------------------------------------------------//
    
    /**
     * User properties attribute name
     */
    protected String m_userParam = null;

    
    /**
     * User class name
     */
    protected String m_userObjectName = null;
    
    /**
     * Main class name
     */
    protected String m_mainObjectName = null;

    /**
     * User Roles attribute name
     */
    protected String m_userUamsRolesAttrName = null;
    
    /**
     * Object factory for creating UamsUser objects
     */
    protected UamsObjectFactory objFactory = null;

    /**
     * Type of UamsUser objects in the object factory
     */
    protected int userType = -1;
    


    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
                throws UamsOperationException {
        // Superclass setup runs first; each name below falls back to its default, and the users
        // repository defaults to null when not configured.
        super.init(ctx, props);
        m_userParam = props.getString(PN_USER_ATTRIBUTES_PARAMETERS, DEFAULT_USER_ATTRIBUTES_PARAMETERS);
        m_userObjectName = props.getString(PN_USER_ATTRIBUTES_OBJECTCLASS, DEFAULT_USER_ATTRIBUTES_OBJECTCLASS);
        m_userUamsRolesAttrName = props.getString(PN_USER_ATTRIBUTES_ROLELIST, DEFAULT_USER_ATTRIBUTES_ROLELIST);
        m_userRepository = props.getString(PN_USERS_REPOSITORY, DEFAULT_USERS_REPOSITORY);
        m_mainObjectName = props.getString(PN_MAIN_OBJECTCLASS, DEFAULT_MAIN_OBJECTCLASS);
        // The factory service name has no default: a missing name gives
        // UamsConfigurationException, while a name the context cannot resolve gives
        // UamsOperationException.
        String name = props.getString(PN_OBJECT_FACTORY, null);
        if (name == null)
            throw new UamsConfigurationException("Not configured: " + PN_OBJECT_FACTORY);
        objFactory = (UamsObjectFactory)ctx.lookup(name);
        if (objFactory == null)
            throw new UamsOperationException("Service not found: " + name);
        try {
            // getObject passes this type id to the factory to create a blank user; a failure here
            // is rewrapped as UamsOperationException with the cause kept.
            userType = objFactory.getTypeId(UamsUser.class.getName());
        }
        catch (UamsException e) {
            throw new UamsOperationException(e.getMessage(), e);
        }
    }

    @Override
    public void addObject(
        Object session, 
        UamsObject object)
            throws UamsException
    {
        UamsUser user = (UamsUser)object;
        
        Attribute userObjClassAttr = null;
        Attribute userParamAttr = null;
        Attribute userIdAttr = null;
        // Attribute IDs in this set ignore case; it is created before the try so the project
        // processor can write into it.
        Attributes attrs = new BasicAttributes(true);
        String rdn = buildRdn(user.getName(), m_userRepository, "uid");
        try {
            Enumeration roles = user.getRoles();
            // hasMoreElements only peeks, so the same enumeration is still whole when passed to
            // buildRolesAttribute.
            boolean hasRoles = roles.hasMoreElements();
        
            userObjClassAttr = new BasicAttribute("objectclass");
            userObjClassAttr.add(m_mainObjectName);
            userObjClassAttr.add(m_userObjectName);
            userIdAttr = new BasicAttribute("uid", user.getName());
            if (m_projectParamsProcessor != null) {
                addProjectObjectClassAttrs(userObjClassAttr);
                // for backward compatibility we allow user roles to operate in
                // regular uams mode besides the projects.
                if ( ! hasRoles ) {
                    // Default project roles apply only when the user has none of its own; a null
                    // enumeration from the processor counts as no roles.
                    roles = m_projectParamsProcessor.defaultUserRoles();
                    hasRoles = roles != null && roles.hasMoreElements();
                }
                // Project default properties are filled in before serialization, so the stored
                // copy includes them.
                buildUserProperties(user);
                m_projectParamsProcessor.writeProjectAttrs(user, attrs);
            }
            // The whole user object, not just its properties, is serialized and stored as text in
            // the parameters attribute.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(object);
            out.close();
            byte[] buf = bout.toByteArray();
            String userParam = NonRFCBase64.encode(buf);
            userParamAttr = new BasicAttribute(m_userParam, userParam);
            // put replaces an attribute with the same ID, so these entries override any same-named
            // attribute the project processor wrote earlier.
            attrs.put(userObjClassAttr);
            attrs.put(userIdAttr);
            // With no roles at all, the entry gets no role list attribute.
            if ( hasRoles )
                attrs.put(buildRolesAttribute(roles));
            attrs.put(userParamAttr);
            // A null rdn means no stored password is looked up, so a user whose credential is not
            // a UamsPasswordCredential is added without userPassword.
            putPassword(user, null, attrs);
            super.addObject(rdn, null, attrs);
        }
        catch (UamsException e) {
            throw e;
        }
        catch (IOException e) {
            // IOException here comes from serialization and is wrapped with code 800004, logged,
            // then thrown; NamingException and other failures get their own codes below.
            UamsOperationException oe = new UamsOperationException(
                800004, e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
            throw oe;
        }
        catch (NamingException e) {
            UamsOperationException oe = new UamsOperationException(
                    800009, e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
            throw oe;
        }
        catch (Exception ex) {
            UamsOperationException oe = new UamsOperationException(
                                          800010, ex);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
            throw oe;
        }
    }

    @Override
    public void removeObject (
        Object session, 
        String objName)
            throws UamsException
    {
        String rdn = buildRdn(objName, m_userRepository, "uid");
        try {
            super.removeObject(rdn);
        }
        catch (UamsException e) {
            throw e;
        }
        catch (Exception ex) {
            UamsOperationException oe = new UamsOperationException(
                    800010, ex);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
            throw oe;
        }
    }
    
    
    @Override
    public Object getObject (
        Object session, 
        String objName)
            throws UamsException
    {
        String rdn = buildRdn(objName, m_userRepository, "uid");
        UamsUser user = null;
        // Only these four attributes are fetched; getAttributes runs outside the try, so its
        // exceptions reach the caller unwrapped.
        String[] attrNames = {"objectclass", "uid", m_userParam, m_userUamsRolesAttrName};
        Attributes attrs = super.getAttributes(rdn, attrNames);
        try {
            // This factory-made user is what is returned only when the entry has no parameters
            // attribute; otherwise the deserialized copy replaces it.
            user = (UamsUser)objFactory.newObject(session, objName, userType);
             // 1. Get objectclass
            Attribute attr = null;
            attr = attrs.get("objectclass");
            // The entry must list the configured user object class, otherwise it is reported as
            // not found.
            if (!checkObjectClass(attr, m_userObjectName)) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, "Object class not found: " + m_userObjectName);
                throw new UamsNotFoundException();
            }
            
            Attribute uamsParam = attrs.get(m_userParam);
            if (uamsParam != null) {
                String userParam = (String)uamsParam.get();
                byte[] buf = NonRFCBase64.decode(userParam);
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                // Only primitives and classes under the mellano, java.lang, java.util and
                // java.math packages resolve; any other class raises InvalidClassException, an
                // IOException wrapped with code 800005.
                ObjectInputStream in = new RoleObjectSchemaLinkGeneral.ParamInputStream(bis);
                user = (UamsUser)in.readObject();
                in.close();
            }
            Attribute userId = attrs.get("uid");
            // The directory uid overrides whatever name the serialized copy held.
            if (userId != null)
                user.setName((String) userId.get());
            Attribute roleattr = attrs.get(m_userUamsRolesAttrName);
            if (roleattr != null) {
                Enumeration er = roleattr.getAll();
                while (er.hasMoreElements()) {
                    // Roles from the role list attribute are added on top of any roles restored
                    // from the serialized copy.
                    user.addRole((String)er.nextElement());
                }
            }
            if (m_projectParamsProcessor != null) {
                String mapNames[] = m_projectParamsProcessor.getSchemaAttrs();
                // Project attributes are read in a second query using the names the processor
                // supplies.
                Attributes mapAttrs = super.getAttributes(rdn, mapNames);
                m_projectParamsProcessor.readProjectAttrs(mapAttrs, user);
            }
            // The credential is replaced by a reference to this entry, so a password credential
            // carried in the serialized copy is not returned to the caller.
            user.setCredentials(new PwdLDAPRefCredential(rdn));
        }
        catch (UamsException e) {
            throw e;
        }
        catch (IOException e) {
            UamsOperationException oe = new UamsOperationException(
                800005, e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
            throw oe;
        }
        catch (NamingException e) {
            UamsOperationException oe = new UamsOperationException(
                    800009, e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
            throw oe;
        }
        catch (Exception ex) {
            UamsOperationException oe = new UamsOperationException(
                                          800010, ex);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
            throw oe;
        }
        return user;
    }
    

    @Override
    public void setObject (
        Object session, 
        UamsObject object)
            throws UamsException
    {
        UamsUser user = (UamsUser)object;
        
        boolean objectClassSet = false;
        Attribute userObjClassAttr = null;
        Attribute userParamAttr = null;
        Attribute userIdAttr = null;
        Attributes attrs = new BasicAttributes(true);
        String rdn = buildRdn(user.getName(), m_userRepository, "uid");
        try {
            Enumeration roles = user.getRoles();
            boolean hasRoles = roles.hasMoreElements();
            // Updates need an existing entry already carrying the user object class; otherwise
            // UamsNotFoundException is thrown before anything is written.
            objectClassSet = isObjectClassSet(rdn, m_userObjectName);
            if (!objectClassSet) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, "Object class not found: " + m_userObjectName);
                throw new UamsNotFoundException();
            }
            userObjClassAttr = new BasicAttribute("objectclass");
            userObjClassAttr.add(m_mainObjectName);
            userObjClassAttr.add(m_userObjectName);
            userIdAttr = new BasicAttribute("uid", user.getName());
            // Serialization happens before any project processing, and buildUserProperties is not
            // called here, so project default properties are only filled in on add.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(object);
            out.close();
            byte[] buf = bout.toByteArray();
            String userParam = NonRFCBase64.encode(buf);
            userParamAttr = new BasicAttribute(m_userParam, userParam);

            if (m_projectParamsProcessor != null) {
                addProjectObjectClassAttrs(userObjClassAttr);
                // for backward compatibility we allow user roles to operate in
                // regular uams mode besides the projects.
                if ( ! hasRoles ) {
                    roles = m_projectParamsProcessor.defaultUserRoles();
                    hasRoles = roles != null && roles.hasMoreElements();
                }
                m_projectParamsProcessor.writeProjectAttrs(user, attrs);
            }
            attrs.put(userObjClassAttr);
            attrs.put(userIdAttr);
            if ( hasRoles )
                attrs.put(buildRolesAttribute(roles));
            attrs.put(userParamAttr);
            // Passing the rdn lets a user read back with a reference credential keep the password
            // already stored on its entry.
            putPassword(user, rdn, attrs);
            super.setObject(rdn, null, attrs);
        }
        catch (UamsException e) {
            throw e;
        }
        catch (IOException e) {
            UamsOperationException oe = new UamsOperationException(
                800004, e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
            throw oe;
        }
        catch (NamingException e) {
            UamsOperationException oe = new UamsOperationException(
                    800009, e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
            throw oe;
        }
        catch (Exception ex) {
            UamsOperationException oe = new UamsOperationException(
                                          800010, ex);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
            throw oe;
        }
    }

    @Override
    public UamsEnumeration enumObjects (
        Object session, 
        String filter, 
        long max)
            throws UamsException
    {
        SearchControls searchCtr = null;
        // A max of 0 leaves the controls null, so no count limit is sent; for example max 25 sets
        // a count limit of 25 results.
        if (max != 0L) {
            searchCtr = new SearchControls();
            searchCtr.setCountLimit(max);
        }
        return searchObjects(m_userRepository, filter, searchCtr);
    }
    
    @Override
    public UamsEnumeration getObjectsNames (
        Object session, 
        String filter, 
        long max)
            throws UamsException
    {
        // Same limit handling as enumObjects, but only entry names are returned.
        SearchControls searchCtr = null;
        if (max != 0L) {
            searchCtr = new SearchControls();
            searchCtr.setCountLimit(max);
        }
        return searchObjectsNames(m_userRepository, filter, searchCtr);
    }

    /**
     * A user's password goes to the entry's userPassword, which the bind check of
     * PwdLDAPRefCredential uses; a user read back (reference credential) keeps the stored one
     * when its entry is rewritten (rdn not null).
     */
    protected void putPassword(UamsUser user, String rdn, Attributes attrs) throws UamsException {
        // A password credential writes its password directly; otherwise, when an rdn is given, the
        // existing userPassword is read and copied into the new set, and if the entry has none no
        // password attribute is put.
        if (user.getCredentials() instanceof UamsPasswordCredential)
            attrs.put("userPassword", ((UamsPasswordCredential)user.getCredentials()).getPassword());
        else if (rdn != null) {
            Attribute pwd = super.getAttributes(rdn, new String[] {"userPassword"}).get("userPassword");
            if (pwd != null)
                attrs.put(pwd);
        }
    }

    /**
     *  add 'project' related attributes to users global object class
     */
    public void addProjectObjectClassAttrs(Attribute attr) {
        Enumeration objAttr = null;
        // Each object class from the project processor is appended to the given attribute, next to
        // the main and user classes already added.
        objAttr = m_projectParamsProcessor.buildObjectClassAttrs();
        while (objAttr.hasMoreElements()) {
            attr.add(objAttr.nextElement());
        }
    }

    /**
     * A null enumeration yields an empty role list attribute; the enumeration is consumed by this
     * call.
     */
    public Attribute buildRolesAttribute(Enumeration er) throws NamingException {
        Attribute attrib = new BasicAttribute(m_userUamsRolesAttrName);
        if (er != null) { 
            while (er.hasMoreElements()) {
                attrib.add(er.nextElement());
            }
        }
        return attrib;
    }
    
    /**
     * Set default user properties defined by project administrator
     * where the user has no value for them.
     * @param user The user object that must be completed with project-rated properties.
     * @return <code>UamsUser</code> with relevant default properties.
     */
    protected UamsUser buildUserProperties(UamsUser user)
                    throws UamsVerificationException {
        Hashtable defaults = m_projectParamsProcessor.defaultUserProperties();
        if (defaults != null && ! defaults.isEmpty()) {
            Enumeration keys = defaults.keys();
            String key = null;
            while (keys.hasMoreElements()) {
                key = (String)keys.nextElement();
                // Defaults fill only missing keys: with defaults {lang=en}, a user holding lang=fr
                // keeps fr, while a user without lang gets en; the same user instance is returned.
                if (user.getProperty(key) == null)
                    user.setProperty(key, defaults.get(key));
            }
        }
        
        return user;
    }

    /**
     * The presence filter matches every entry that has a uid attribute; the rdn argument is
     * ignored.
     */
    @Override
    protected String getAllFilter(String rdn) { return "uid=*"; }

}
