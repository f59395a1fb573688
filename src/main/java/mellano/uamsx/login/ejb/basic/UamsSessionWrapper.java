package mellano.uamsx.login.ejb.basic;

import java.io.Serializable;

/**
 * Serializable because the remote UamsEjbBasicLogin interface returns this type from
 * getLocalSession.
 */
public interface UamsSessionWrapper extends Serializable
{
	/**
	 * Get particular session object
	 * @return java.lang.Object session Object.
	 */
	Object getSession();
}
