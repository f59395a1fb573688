package mellano.uamsimpl.server.ejb.wl7.providers.roles;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsService;

import weblogic.security.spi.Resource;

/**
 * Role storage of the Weblogic providers: the roles deployed for a resource and the UAMS
 * principals (role names) of each.
 */
public interface UamsWLResourceHelper extends UamsService
{
	public void setRole( Resource resource, String role, String[] principalNames ) throws UamsException;

	public void removeRole( Resource resource, String role ) throws UamsException;

	public boolean roleExists( Resource resource, String role ) throws UamsException;

	public UamsEnumeration getPrincipalsForRole( Resource resource, String role ) throws UamsException;

	public UamsEnumeration getRoles( Resource resource ) throws UamsException;
}
