package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsRole;

/**
 * A role with a scope (application id) and a type: 0 business, 1 application public, 2 application private.
 */
public interface ACMRole extends UamsRole
{
	public String getScope();
	public String setScope(String scope);
	public int getType();
	public int setType(int type);
	public String getDisplayableName();
}
