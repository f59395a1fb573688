package mellano.uamsx.acm.server.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.storage.DelegationObjectManagerModule;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;
import mellano.uamsx.acm.shared.obj.ACMRole;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * This server's module implements the ACM extension of the role manager. <p>
 * This implementation adds the possibility to create roles' scopes.
 * Module can be configured to work with scopes -- define scope's names list, and
 * all role names may start with name of scope. If some scope's name are defined
 * then all roles must appear with this scope name as a prefix. Scope may be filtered at
 * output level -- instead of roles with '-' (red roles) may be filtered out roles
 * which not belong to some scope. Also roles belong to some scope may be filtered at 
 * all levels
 */
public class ACMRoleManagerModule extends DelegationObjectManagerModule {
	
	/** Configuration property defining scope code, when role's names must have such prefix */
	public static final String PN_SCOPE_LIST = "scope.list";
	/** Configuration property defining if values filtering of color role accepted for multiple values returned */
	public static final String PN_MULTIPLE_FILTER = "multi.filter";
	/** Configuration property defining if accepted filtering of all color role names */
	public static final String PN_ROLE_FILTER = "role.filter";

	/** Default value for case sensitivity */
	public static final boolean    DEFAULT_CASE_SENSITIVE          = false;
	/** Default value for configuration property defining if values filtering of color role accepted for multiple values returned */
	public static final boolean    DEFAULT_MULTIPLE_FILTER         = true;
	/** Default value for configuration property defining if accepted filtering of all color role names */
	public static final boolean    DEFAULT_ROLE_FILTER             = false;

	/** List of scopes accepted -- must be not null if any scope required even for one */
	protected String scope_list[] = null;
	/** If true then output filtering of color role names (without scope) accepted */
	protected boolean multi_filter;
	/** If true then inner role names of returned roles are filtered by scope */
	protected boolean role_filter;

	/**
	 * Scopes are read once here. A missing or empty "scope.list" turns off every scope check and
	 * filter in the service below.
	 */
	public void init(UamsModuleManagmentContext ctx, 
	                 UamsConfigProperties props)
	    throws UamsOperationException
	{
		super.init(ctx, props);
		this.scope_list    = props.getStringArray(PN_SCOPE_LIST, null);
		this.multi_filter  = props.getBoolean(PN_MULTIPLE_FILTER, DEFAULT_MULTIPLE_FILTER);
		this.role_filter   = props.getBoolean(PN_ROLE_FILTER,     DEFAULT_ROLE_FILTER);
	}

	/**
	 * Constructs a new object to provide a service by this module
	 */
	protected UamsService createService()
	{
		return new ACMRoleManager();
	}
	
	/**
	 * The service provided by this module.<p>
	 * Found object may be scope checked and filtered if scopes required.
	 */
	protected class ACMRoleManager extends DelegationManagerService
	{
		protected ACMRoleManager()
		{
		}
		
		public UamsObject getObject(Object session, String name)
			throws UamsException
		{
			// Without scopes the lookup passes through untouched, and "role.filter" is ignored as
			// well.
			if (scope_list == null || scope_list.length == 0)
			    return super.getObject(session, name);
			
			int roleType = getRoleType(name);
			// Only names signed with '-' or '+' are checked against the scopes. Unsigned names are
			// never rejected here. A signed role outside every scope is reported as not found.
			if ((roleType == 2 || roleType == 1) && !isInScope(name))
				throw new UamsNotFoundException("Role " + name + " does not belong to the declared scope.");
				
			UamsObject obj = super.getObject(session, name);
			if (role_filter)
				obj = this.filterRole(obj, roleType);
			return obj;
		}
		public UamsEnumeration getObjects(Object session, String filter, long max)
			throws UamsException
		{
		    UamsEnumeration objs = super.getObjects(session, filter, max);
		    // When "multi.filter" is off, list results come back unfiltered, and "role.filter" is
		    // not applied to them either.
		    if (!multi_filter || scope_list == null || scope_list.length == 0)
		        return objs;
	            
		    // "max" is applied by the delegate before this filter, so fewer than "max" entries may
		    // come back.
		    Vector res = new Vector();
		    while (objs.hasMore()) {
		        boolean toAdd = true;
		        UamsObject obj = (UamsObject)objs.next();
		        int roleType = getRoleType(obj.getName());
		        if ((roleType == 2 || roleType == 1) && !isInScope(obj.getName()))
		            toAdd = false;
		        if (toAdd) {
		            if (role_filter)
		                obj = this.filterRole(obj, roleType);
		            res.add(obj);
		        }
		    }
	            
		    return new UamsVectorEnumeration(res);
		}
		
		public UamsEnumeration getNames(Object session, String filter, long max)
		    throws UamsNotActiveException, UamsException
		{
		    UamsEnumeration names = super.getNames(session, filter, max);
		    if (!multi_filter || scope_list == null || scope_list.length == 0)
		        return names;
	            
		    Vector res = new Vector();
		    while (names.hasMore()) {
		        boolean toAdd = true;
		        String role = (String)names.next();
		        int roleType = getRoleType(role);
		        if ((roleType == 2 || roleType == 1) && !isInScope(role))
		            toAdd = false;
		        if (toAdd)
		            res.add(role);
		    }
	            
		    return new UamsVectorEnumeration(res);
		}
		
		/**
		 * Changes the role object in place and returns it. Inner names are copied into a list
		 * first so that removeRole does not alter the enumeration being walked. The object must be
		 * an ACMRole.
		 */
		private ACMRole filterRole(UamsObject obj, int roleType) {
			ACMRole role = (ACMRole)obj;
			Enumeration inner_roles =  role.getRoles();
			ArrayList list = new ArrayList();
			while(inner_roles.hasMoreElements()) {			
				list.add(inner_roles.nextElement());
			}			
			
			Iterator iter = list.iterator();
			while(iter.hasNext()) {
				String rl = (String)iter.next();

				switch (roleType) {
				// if red role -- only red roles of the some scope must stay
				case 2 : {
					if (!rl.startsWith("-") || !isInScope(rl))
						role.removeRole(rl);
					break;
				}
				// if green role -- accept only green and red roles of the some scope
				case 1 : {
					// Unsigned inner names are dropped. Signed ones are kept only if in scope.
					if ((!rl.startsWith("-") &&  !rl.startsWith("+")) || !isInScope(rl))
						role.removeRole(rl);
					break;
				} 
				// if gray role -- drop red roles and green roles outside the scope
				default:
					// Unsigned inner names always stay. '+' names stay only in scope, and '-'
					// names never stay.
					if (rl.startsWith("-") || (rl.startsWith("+") && !isInScope(rl)))
						role.removeRole(rl);
				}				
			}	
			return role;
		}
		
		/**
		 * Only the first character counts: '-' gives 2, '+' gives 1, anything else gives 0.
		 */
		private int getRoleType(String name) {
			if (name.startsWith("-"))
				return 2;
			else if (name.startsWith("+"))
				return 1;
			else 
				return 0;
		}
		
		/**
		 * The match starts at offset 1, which skips the sign. With scope "ABC", "-ABCadmin" is in
		 * scope. Callers only pass names that start with '-' or '+'.
		 */
		private boolean isInScope(String name) {
			for (int i = 0, isize = scope_list.length; i < isize; ++i) {
				if (name.startsWith(scope_list[i], 1))
					return true;				
			}
			return false;
		}
	}
}
