package mellano.uamsx.acm.client.admin;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

/**
 * Gets and sets the ACM configuration parameters of a session.
 */
public interface ACMConfigAdmin extends UamsService
{
	public ACMConfigContext getConfigContext(Object session)
		throws UamsSecurityException, UamsOperationException;
	public void setConfigContext(Object session, ACMConfigContext config)
		throws UamsSecurityException, UamsOperationException;
}
