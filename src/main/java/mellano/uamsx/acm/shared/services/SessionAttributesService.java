package mellano.uamsx.acm.shared.services;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSecurityException;

/**
 *	Single session attributes by ticket, as the ACM extension reads and writes them.
**/
public interface SessionAttributesService
{
	/** Sets (or, with a null value, removes) the attribute; returns its previous value. */
	public Object setProperty(String ticket, String key, Object value)
		throws UamsNotFoundException, UamsSecurityException, UamsIllegalArgumentException, UamsNotActiveException, UamsException;

	public Object getProperty(String ticket, String key, Object defaultValue)
		throws UamsNotFoundException, UamsSecurityException, UamsIllegalArgumentException, UamsNotActiveException, UamsException;

	public Object getProperty(String ticket, String key)
		throws UamsNotFoundException, UamsSecurityException, UamsIllegalArgumentException, UamsNotActiveException, UamsException;
}
