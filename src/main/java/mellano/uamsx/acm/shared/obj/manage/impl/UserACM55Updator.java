/*
 * Rewrites each user role of the form "env@rest" to "newEnv&rest", where newEnv comes from
 * ACMLogicEnv55Updator.changeLEnvName. Roles without '@' are left as they are, and update always
 * returns true.
 */
package mellano.uamsx.acm.shared.obj.manage.impl;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;

import java.util.Enumeration;

public class UserACM55Updator implements UamsObjectCallbackHandler {

	public boolean update( UamsObject object, UamsObjectSpec lenvSpec)throws UamsOperationException, UamsVerificationException {
		UamsUser user = (UamsUser) object;
		Enumeration rolesEnum = user.getRoles();
		while(rolesEnum.hasMoreElements()){
			String role = (String) rolesEnum.nextElement();
			if ( role.indexOf('@') != -1){
				// Only the first two parts are kept. "ACM@admin" becomes "LE_ACM1_PE&admin", and
				// "a@b@c" loses "c".
				String[] roleParts = role.split("@");
				StringBuffer buffer = new StringBuffer();
				buffer.append(ACMLogicEnv55Updator.changeLEnvName(roleParts[0]))
					.append("&").append(roleParts[1]);
				user.removeRole(role);
				user.addRole(buffer.toString());
			}
		}
		return true;
	}
	

}
