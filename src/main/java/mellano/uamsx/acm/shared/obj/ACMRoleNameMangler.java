package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsService;

/**
 * Builds and parses ACM role names: "PB:scope:name" (public), "PR:scope:name" (private), plain (business).
 */
public interface ACMRoleNameMangler extends UamsService
{
	public String createName(String fullname, int type, String scope);
	public int getType(String fullname);
	public String getScope(String fullname);
	public String getBaseName(String fullname);
}
