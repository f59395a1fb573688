/*
 * Rejects a role whose sub-role graph leads back to the role itself. init looks up an object
 * manager by its configured service name and reads a depth limit, so it must run before verify.
 * verify checks each direct sub-role name against the role's own name, then walks sub-roles
 * depth-first through the manager. It throws a verification exception when a descendant lists the
 * role, and an operation exception when the depth limit is reached.
 */
package mellano.uamsimpl.server.obj.storage.policy.role;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.obj.storage.policy.InitializableObjectPolicy;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Enumeration;

/**
 * CyclicDependencyPolicy class is responsible for verifying a Subject,Role or rule 
 * being added to a Role.  it verifies that no cyclic dependencies are created by the 
 * addition of the modification of a Role.
 */
public class CyclicDependencyPolicy  implements InitializableObjectPolicy{
	/**
	 * the property name that specify role manager to be used.
	 */
	public static final String PN_ROLE_MANAGER="role.manager";

	/**
	 * the property name that specify the maximum tree depth.
	 */
	public static final String PN_SEARCH_DEPTH = "search.depth";
	
	/**
	 * the default value that specify the maximum tree depth.
	 */
	public static final int DEFAULT_SEARCH_DEPTH = 256;

	/**
	 * Source of sub-role objects during the walk, set by init from the service named by
	 * role.manager.
	 */
	protected UamsObjectManager m_roleManager;
	
	/**
	 * Walk limit from search.depth, default 256; direct sub-roles start at depth 0.
	 */
	protected int m_maxDepth;

	/**
	 * CyclicDependencyPolicy default constructor
	 */
	public CyclicDependencyPolicy(){
		
	}


	public UamsObject verify(Object session,UamsObject newObject, UamsObject oldObject, int event)
			throws UamsVerificationException, UamsOperationException{
		UamsRole	role=(UamsRole)newObject;
		String name=role.getName();
		Enumeration roles=role.getRoles();
		try{
			while (roles.hasMoreElements()){	
				String temp=(String)roles.nextElement();
				if (name.equals(temp)){
					UamsVerificationException ve=new UamsVerificationException(900017,new String[] {name,"itself"});
					DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_OBJECT_STORAGE,ve);
					throw ve;
				}
				// Example: role A lists B and B lists A, so findCyclicDependency(B, A, 0) loads B,
				// sees A and throws 900017 with {B, A}.
				findCyclicDependency(session,temp,name,0);
			}
		}catch(UamsVerificationException e){
			throw e;
		}catch(UamsOperationException e){
			throw e;
		}catch(UamsException e){
			// Other UAMS failures from the lookups are wrapped, naming the role being verified.
			throw new UamsOperationException(900019,new String[]{name},e);
		}
		return null;
	}
	
	/**
	 * Only the root role name is compared, so a loop among sub-roles that skips the root is not
	 * reported as a cycle; it recurses until the depth limit throws.
	 */
	private void findCyclicDependency(Object session,String temp,String role,int depth)throws UamsNotActiveException , UamsNotFoundException, UamsException{
		if (depth>=m_maxDepth){
			UamsOperationException oe=new UamsOperationException(900018,new String[] {role});
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_OBJECT_STORAGE,oe);
			throw oe;
		}
		UamsRole tmpRole=null;
		try{
			tmpRole=(UamsRole)m_roleManager.getObject(session,temp);
		}catch(UamsNotFoundException e){
			DebugLog.log(UamsLog.S_UAMS_WARNING,UamsLog.F_UAMS_OBJECT_STORAGE,"Sub role "+temp+" of role "+role+" was not found");
			// A missing sub-role ends only this branch with a warning, so dangling references do
			// not fail verification.
			return;
		}
		Enumeration roles=tmpRole.getRoles();
		while(roles.hasMoreElements()){
			String subrole=(String)roles.nextElement();
			if (role.equals(subrole)){
				UamsVerificationException ve=new UamsVerificationException(900017,new String[] {temp,role});
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_OBJECT_STORAGE,ve);
				throw ve;
			}
			findCyclicDependency(session,subrole,role,depth+1);
		}
		
	}

	public int getPolicyEvents(){		
		return 6;
	}


	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		String servicename=props.getString(PN_ROLE_MANAGER,null);
		if (servicename==null)
			throw new UamsConfigurationException("Not configured: "+servicename);
		m_roleManager=(UamsObjectManager)ctx.lookup(servicename);
		if (m_roleManager==null)
			throw new UamsOperationException("Service not found: "+servicename);
		// A missing search.depth falls back to DEFAULT_SEARCH_DEPTH.
		m_maxDepth=props.getInt(PN_SEARCH_DEPTH,DEFAULT_SEARCH_DEPTH);		
	}
	
}
