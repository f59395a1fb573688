package mellano.uamsimpl.server.obj.storage.ldap.general;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.shared.utils.NonRFCBase64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;

public class RoleObjectSchemaLinkGeneral extends DefObjectSchemaLinkGeneral {
    // Roles Common services
    protected static final String PN_ROLE_ATTRIBUTES_OBJECTCLASS = "role.attributes.objectclass";
    protected static final String DEFAULT_ROLE_ATTRIBUTES_OBJECTCLASS = "uamsrole";
    protected static final String PN_ROLE_ATTRIBUTES_PARAMETERS = "role.attributes.parameters";
    protected static final String DEFAULT_ROLE_ATTRIBUTES_PARAMETERS = "roleparam";
    protected static final String PN_ROLE_ATTRIBUTES_ROLELIST = "role.attributes.rolelist";
    protected static final String DEFAULT_ROLE_ATTRIBUTES_ROLELIST = "rolelist";

    // Role properties names
    /**
     * Security roles repository parameter name within the configuration file
     */
    public static final String PN_ROLES_REPOSITORY = "schemalink.roles.repository";

    /**
     * The default roles repository if not defined in the configuration file.
     * This value 'null' means no default is normally defined.
     * <p> 
     */
    public static final String DEFAULT_ROLES_REPOSITORY = null;
    
    /**
     * Name of a string parameter that with name of the UamsObjectFactory service instance that must be used
     * to create objects of <code>UamsRole</code> class.
     */
    public static final String PN_OBJECT_FACTORY = "object.factory";
    
    
    /**
     * Role properties attribute name
     */
    protected String m_roleParam = null;

    /**
     * Role class name
     */
    protected String m_roleObjectName = null;

    /**
     * Roles list attribute name
     */
    protected String m_roleUamsRolesAttrName = null;
    

    
    /** Object factory for creating UamsRole objects
     */
    protected UamsObjectFactory objFactory = null;

    /** Type of UamsRole objects in the object factory.
     */
    protected int roleType = -1;

    /**
     * Configuration method.
     * Setup Common roles configuration parameters within super class
     * enabling inheritance functionality. 
     * 
     * @param ctx The configuration context
     * @param props The properties for configuration
     * 
     * @exception UamsOperationException In case of internal system error
     */
    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
                throws UamsOperationException {
        super.init(ctx, props);
        m_roleParam = props.getString(
                        PN_ROLE_ATTRIBUTES_PARAMETERS, 
                        DEFAULT_ROLE_ATTRIBUTES_PARAMETERS);
        m_roleObjectName = props.getString(
                        PN_ROLE_ATTRIBUTES_OBJECTCLASS, 
                        DEFAULT_ROLE_ATTRIBUTES_OBJECTCLASS);
        m_roleUamsRolesAttrName = props.getString(
                        PN_ROLE_ATTRIBUTES_ROLELIST, 
                        DEFAULT_ROLE_ATTRIBUTES_ROLELIST);
        m_rolesRepository = props.getString(PN_ROLES_REPOSITORY,
                                            DEFAULT_ROLES_REPOSITORY);
        String name = props.getString(PN_OBJECT_FACTORY, null);
        if (name == null)
            throw new UamsConfigurationException("Service " + PN_OBJECT_FACTORY + " was not configured.");
        objFactory = (UamsObjectFactory)ctx.lookup(name);
        if (objFactory == null)
            throw new UamsConfigurationException("Service " + name + " was not found.");
        try {
            roleType = objFactory.getTypeId(UamsRole.class.getName());
        }
        catch (UamsException e) {
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
    }

    /**
     * Adding a new role object specified in scope of Storage level.
     * 
     * @param session The context of running operation
     * @param object The <code><UamsObject></code> object that contains
     * data per each role.
     *   
     * @exception UamsException In case if it's not
     * possible to add the specified object.
     */
    @Override
    public void addObject (
        Object session, 
        UamsObject object)
            throws UamsException
    {
        UamsRole role = (UamsRole)object;
        
        Attribute roleObjClassAttr = null;
        Attribute roleParamAttr = null;
        Attribute roleIdAttr = null;
        Attribute roleRolesAttr = null;
        Enumeration roles = null;
        String rdn = buildRdn (object.getName(),
                               m_rolesRepository, 
                               "rid");
        try {
            roles = role.getRoles();
            boolean hasRoles = roles.hasMoreElements();
            // 1. Set object class
            roleObjClassAttr = new BasicAttribute("objectclass", m_roleObjectName);
            roleIdAttr = new BasicAttribute("rid", role.getName());
            if ( hasRoles ) {
                roleRolesAttr = new BasicAttribute(m_roleUamsRolesAttrName);
                while (roles.hasMoreElements())
                    roleRolesAttr.add(roles.nextElement());
            }

            //2. Set properties
            if (role.getProperties() != null ) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bout);
                out.writeObject(role);
                out.close();
                byte[] buf = bout.toByteArray();
                String roleParam = NonRFCBase64.encode(buf);
                roleParamAttr = new BasicAttribute(m_roleParam, roleParam);
            }
            Attributes attrs = new BasicAttributes(true);
            attrs.put(roleObjClassAttr);
            attrs.put(roleIdAttr);
            if ( roleRolesAttr != null )
                attrs.put(roleRolesAttr);
            if (roleParamAttr != null) {
                attrs.put(roleParamAttr);
            }
            // Add object
            super.addObject(rdn, null, attrs);
        }
        catch (UamsDuplicationException de) {
            throw de;
        }
        catch (UamsException e) {
            e.printStackTrace();
            throw e;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new UamsOperationException(-1, UamsException.getNestedMessage(ex.getMessage(), ex));
        }
    }
        

    /**
     * Removing the role object within scope of Storage level.
     * 
     * @param session The context of running operation
     * @param objName The role name
     * 
     * @exception UamsException In case if it's not
     * possible to remove the object.
     */
    @Override
    public void removeObject (
        Object session, 
        String objName)
            throws UamsException
    {
        String rdn = buildRdn(objName, m_rolesRepository, "rid");
        try {
            super.removeObject(rdn);
        }
        catch (UamsException e) {
            throw e;
        }
        catch (Exception ex) {
            
            ex.printStackTrace();
            throw new UamsOperationException(-1, UamsException.getNestedMessage(ex.getMessage(), ex));
        }
    }
    
    
    /**
     * Getting the role object within scope of Storage level.
     * 
     * @param session The context of running operation
     * @param objName The role name
     * 
     * @exception UamsException In case if it's not
     * possible to locate the object.
     */
    @Override
    public Object getObject (
        Object session, 
        String objName)
            throws UamsException
    {
        String rdn = buildRdn (objName, m_rolesRepository, "rid");
        UamsRole role = null;
        String[] attrNames = {"objectclass", "rid", m_roleParam, m_roleUamsRolesAttrName};
        Attributes attrs = super.getAttributes(rdn, attrNames);
        try {
             // 1. Get objectclass
            Attribute attr = null;
            attr = attrs.get("objectclass");
            if (!checkObjectClass(attr, m_roleObjectName)) {
                throw new UamsOperationException(
                "RoleObjectSchemaLinkGeneral : no object class : " + m_roleObjectName);
            }
            Attribute propAttr = attrs.get(m_roleParam);             
            if (propAttr != null) {
                String roleParam = (String) propAttr.get();
                byte[] buf = NonRFCBase64.decode(roleParam);
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                ObjectInputStream in = new ParamInputStream(bis);
                role = (UamsRole)in.readObject();
                in.close();
            } 
            else {
                role = (UamsRole)objFactory.newObject(session, objName, roleType);
            }
            Attribute rid = attrs.get("rid");
            if (rid != null)
                role.setName((String) rid.get());
            Attribute roleAttr = attrs.get(m_roleUamsRolesAttrName);
            if (roleAttr != null) {
                Enumeration er = roleAttr.getAll();
                while (er.hasMoreElements()) {
                    role.addRole((String)er.nextElement());
                }
            }
            return role;
        }
        catch (UamsException e) {
            throw e;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new UamsOperationException(-1, UamsException.getNestedMessage(ex.getMessage(), ex));
        }
    }
    

    /**
     * Setting/updating role object within scope of Storage level.
     * 
     * @param session The context of running operation
     * @param object The <code><UamsObject></code> object that contains
     * data per each role.
     * 
     * @exception UamsException In case if it's not
     * possible to save/update the object.
     */
    @Override
    public void setObject (
        Object session, 
        UamsObject object)
            throws UamsException
    {
        UamsRole role = (UamsRole)object;
        boolean objectClassSet = false;
        Attribute roleObjClassAttr = null;
        Attribute roleParamAttr = null;

        Attribute roleIdAttr = null;
        Attribute roleRolesAttr = null;
        Enumeration roles = null;
        
        String rdn = buildRdn(role.getName(), m_rolesRepository, "rid");
        try {
            roles = role.getRoles();
            boolean hasRoles = roles.hasMoreElements();
            // 1. Set object class
            objectClassSet = isObjectClassSet(rdn, m_roleObjectName);
            if (!objectClassSet) {
                throw new UamsNotFoundException(
        "RolerObjectSchemaLinkGeneral : no object class : " + m_roleObjectName);
            }
            roleObjClassAttr = new BasicAttribute("objectclass", m_roleObjectName);
            roleIdAttr = new BasicAttribute("rid", role.getName());
            roleRolesAttr = new BasicAttribute(m_roleUamsRolesAttrName);
            if ( hasRoles ) {
                while (roles.hasMoreElements())
                    roleRolesAttr.add(roles.nextElement());
            }
            //2. Set properties
            roleParamAttr = new BasicAttribute(m_roleParam);
            
            UamsProperties props = role.getProperties();
            if (props != null) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bout);
                out.writeObject(object);
                out.close();
                byte[] buf = bout.toByteArray();
                String roleParam = NonRFCBase64.encode(buf);
                roleParamAttr.add(roleParam);
            }
            Attributes attrs = new BasicAttributes(true);
            attrs.put(roleObjClassAttr);
            attrs.put(roleIdAttr);
            if ( hasRoles )
                 attrs.put(roleRolesAttr);
            if (props != null ) {
                attrs.put(roleParamAttr);
            }
            
            super.setObject(rdn, null, attrs);
        }
        catch (UamsException e) {
            throw e;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new UamsOperationException(-1, UamsException.getNestedMessage(ex.getMessage(), ex));
        }
    }

    /**
     * Enumerating all roles record by specific filter till
     * max enumeration threshold will be reached.
     * The UamsRole objects will returned through this enumeration.
     *  
     * @param session The context of running operation
     * @param filter The roles filter.
     * @param max number of enumeration result rows, 0 for no limit
     * 
     * @exception UamsException In case if it's not
     * possible to enumerate roles repository.
     */
    @Override
    public UamsEnumeration enumObjects (
        Object session, 
        String filter, 
        long max)
            throws UamsException
    {
        SearchControls searchCtr = null;
        if (max != 0L) {
            searchCtr = new SearchControls();
            searchCtr.setCountLimit(max);
        }
        return searchObjects(m_rolesRepository, filter, searchCtr);
    }

    /**
     * Getting the name (or identifier) list of all roles record by
     * specific filter.
     *  
     * @param session The context of running operation
     * @param filter The roles filter.
     * @param max number of enumeration result rows, 0 for no limit
     * 
     * @exception UamsException In case if it's not
     * possible to enumerate names of all roles repository.
     */
    @Override
    public UamsEnumeration getObjectsNames (
        Object session, 
        String filter, 
        long max)
            throws UamsException
    {
        SearchControls searchCtr = null;
        if (max != 0L) {
            searchCtr = new SearchControls();
            searchCtr.setCountLimit(max);
        }
        return searchObjectsNames(m_rolesRepository, filter, searchCtr);
    }

    /**
     * The filter to be used to get all objects
     * 
     * @param rdn not used
     * @return filter matching every role
     */
    @Override
    protected String getAllFilter(String rdn) { return "rid=*"; }

    /**
     * Reads stored role and user parameters, resolving only classes of mellano and of java.lang,
     * java.util and java.math.
     */
    public static class ParamInputStream extends ObjectInputStream {
        public ParamInputStream(ByteArrayInputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
            Class<?> c = super.resolveClass(desc);
            if (!isAllowedRoleClass(c))
                throw new InvalidClassException(desc.getName(), "class not permitted in stored parameters");
            return c;
        }
    }

    private static boolean isAllowedRoleClass(Class<?> c) {
        while (c.isArray())
            c = c.getComponentType();
        if (c.isPrimitive())
            return true;
        String n = c.getName();
        return n.startsWith("mellano.") || n.startsWith("java.lang.")
            || n.startsWith("java.util.") || n.startsWith("java.math.");
    }
}
