package mellano.uamsx.acm.shared.obj;

import mellano.uams.storage.UamsObjectSpec;

/**
 * Object spec carrying the type and scope of a new ACM role.
 */
public interface ACMRoleSpec extends UamsObjectSpec
{
	public int getType();
	public String getScope();
}
