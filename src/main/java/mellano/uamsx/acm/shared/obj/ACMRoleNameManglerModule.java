/*
 * Provides a service that encodes an application scope into role names and decodes it again. init
 * looks up an object name helper by its configured name and builds the mangler, which uses that
 * helper to split a full name into namespace and object name and to join them back. Public
 * application roles get a "PB:" prefix and private ones "PR:", each followed by the scope and a
 * colon. getService returns null before init and after terminate.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsObjectNameHelper;

public class ACMRoleNameManglerModule extends UamsAbstractModule 
{
    public static final String DELIMITER = ":";
    public static final String PUBLIC_APP_PREFIX = "PB" + DELIMITER;
    public static final String PRIVATE_APP_PREFIX = "PR" + DELIMITER;
    
    /**
     * Configuration key whose value names the helper service to look up in the module context.
     */
    public static final String PN_OBJECT_NAME_HELPER = "object.name.helper";

    protected UamsService service = null;
    protected UamsObjectNameHelper helper = null;

    public UamsModuleDescriptor introduce() 
    {
        return null;
    }

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws UamsOperationException 
    {
        // A missing setting, or a name the context cannot resolve, fails init with
        // UamsConfigurationException before the service is created.
        String name= props.getString(PN_OBJECT_NAME_HELPER, null);
        if( name == null )
            throw new UamsConfigurationException("Service " + PN_OBJECT_NAME_HELPER + " was not configured.");
        helper = (UamsObjectNameHelper)ctx.lookup(name);
        if( helper == null )
            throw new UamsConfigurationException("Service " + name + " was not found." );
        
        // The service is created only after helper is set, because the mangler reads helper on
        // every call.
        service = createService();
    }

    public void terminate() throws UamsOperationException 
    {
        helper = null;
        service = null;
    }

    public UamsService getService() 
    {
        return service;
    }

    protected UamsService createService() 
    {
        return new RoleNameMangler();
    }
    
    // Role types: 0 = regular, 1 = public application ("PB:"), 2 = private application ("PR:")
    protected class RoleNameMangler implements ACMRoleNameMangler
    {
        public String createName(String fullname, int type, String scope)
        {
            // A null scope becomes empty, so type 2 with no scope gives "PR::NAME".
            scope = (scope == null)? "": scope;
            String name = helper.getObjectName(fullname);
            String ns_name = helper.getObjectNamespace(fullname);
            
            // Only types 1 and 2 go on to rebuild the name: in the root namespace the result is
            // the prefixed object name alone, e.g. "KOPOBA" with type 1 and scope APP_1 gives
            // "PB:APP_1:KOPOBA"; in any other namespace the namespace and the helper's delimiter
            // go in front.
            switch( type )
            {
                case 2 :
                    // A name already carrying this exact prefix and scope is returned unchanged,
                    // so mangling twice does not stack prefixes; a different scope adds a second
                    // one, e.g. "PR:A:X" with scope B becomes "PR:B:PR:A:X".
                    if( name.startsWith(PRIVATE_APP_PREFIX + scope + DELIMITER) )
                        return fullname;
                    else
                        name = PRIVATE_APP_PREFIX + scope + DELIMITER + name;
                    break;
                case 1 :
                    if( name.startsWith(PUBLIC_APP_PREFIX + scope + DELIMITER) )
                        return fullname;
                    else
                        name = PUBLIC_APP_PREFIX + scope + DELIMITER + name;
                    break;
                // Regular roles come back as given, only trimmed, and any other type value comes
                // back untouched; neither goes through the namespace rebuild.
                case 0 :
                    return fullname.trim();
                default :
                    return fullname;
            }

            // namespace
            if( ns_name.equals(helper.getRootNamespace()) )
                // root
                return name;
            else
                return ns_name.concat(helper.getNamespaceNameDelimiter(fullname)).concat(name);
                 
        }

        public int getType(String fullname)
        {
            String name = helper.getObjectName(fullname);
 
            // PR is checked before PB, and any name with neither prefix counts as a regular role,
            // type 0.
            return (name.startsWith(PRIVATE_APP_PREFIX)) ?
                2 :
                ((name.startsWith(PUBLIC_APP_PREFIX)) ? 
                    1 :
                    0);
        }

        public String getScope(String fullname)
        {
            int type = getType(fullname);
            String name = helper.getObjectName(fullname);

            String pref = null;
            String scope = null;
            switch( type )
            {
                case 0 :
                    return null;
                case 1 :
                    pref = PUBLIC_APP_PREFIX;
                    break;
                case 2 :
                    pref = PRIVATE_APP_PREFIX;
                    break;
                default :
                    System.out.println("<< UAMS >> : unknown role type : " + type);
                    return null;
            }
                
            int fromInx = pref.length();
            // The scope runs from after the prefix to the next delimiter, e.g. "PR:APP_1:KOPOBA"
            // gives "APP_1"; with no delimiter after the scope, null is returned.
            int toInx = name.indexOf(DELIMITER, fromInx);
            if( toInx < 0 )
                return null;
                
            scope = name.substring(fromInx, toInx);
            
            return scope;
        }
            
        public String getBaseName(String fullname)
        {
            int type = getType(fullname);
            String name = helper.getObjectName(fullname);
                
            String pref = null;
            String base = null;
            switch( type )
            {
                // Regular roles carry no prefix, so the object name from the helper is returned as
                // it is.
                case 0 :
                    return name;
                case 1 :
                    pref = PUBLIC_APP_PREFIX;
                    break;
                case 2 :
                    pref = PRIVATE_APP_PREFIX;
                    break;
                default :
                    System.out.println("<< UAMS >> : unknown role type : " + type);
                    return null;
            }
            
            // The base name is everything after the colon that closes the scope: "PB:APP_1:KOPOBA"
            // gives "KOPOBA". If no colon follows the prefix, indexOf returns -1 and the substring
            // starts at 0, so the whole name, prefix included, is returned.
            int toInx = name.indexOf(DELIMITER, pref.length());
            base = name.substring(toInx + DELIMITER.length());
                
            return base;
        }
    }
    
    public static void main(String[] args) throws Exception
    {
        ACMRoleNameManglerModule mnm = new ACMRoleNameManglerModule();
    mnm.init(null, null);
    ACMRoleNameManglerModule.RoleNameMangler mng = (ACMRoleNameManglerModule.RoleNameMangler)mnm.getService();

        
    // Builds the name KOPOBA as a regular, public and private role with scope APP_1, then reads
    // the type, scope and base name back from each and prints them.
    String Bname = mng.createName("KOPOBA", 0, "APP_1");
    System.out.println("Bname: "+Bname);
    String PBname = mng.createName("KOPOBA", 1, "APP_1");
    System.out.println("PBname: "+PBname);
    String PRname = mng.createName("KOPOBA", 2, "APP_1");
    System.out.println("PRname: "+PRname);
        
    System.out.println("BType: "+ mng.getType(Bname));
    System.out.println("PBType: "+ mng.getType(PBname));
    System.out.println("PRType: "+ mng.getType(PRname));
        
    System.out.println("BScope: "+ mng.getScope(Bname));
    System.out.println("PBScope: "+ mng.getScope(PBname));
    System.out.println("PRScope: "+ mng.getScope(PRname));
        
    System.out.println("BName: "+ mng.getBaseName(Bname));
    System.out.println("PBName: "+ mng.getBaseName(PBname));
    System.out.println("PRName: "+ mng.getBaseName(PRname));
        
        System.exit(0);
        }
}
