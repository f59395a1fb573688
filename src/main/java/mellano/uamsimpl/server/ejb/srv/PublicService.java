/*
 * Remote EJB view of the public calls: authenticating a principal with a credential against a
 * target, and changing from an old credential to a new one.
 */
package mellano.uamsimpl.server.ejb.srv;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsAuthenticationContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for Enterprise Bean: PublicService
 */
public interface PublicService extends EJBObject {
	UamsAuthenticationContext authenticate(UamsAuthenticationContext app_ctx, String principal_name, UamsCredential credential,
			String target_name, long flags, long req_time, Object app_data) throws UamsException, RemoteException;

	/**
	 * Besides the boolean result, callers must handle UamsVerificationException,
	 * UamsOperationException and RemoteException.
	 */
	boolean changeCredential(UamsCredential oldCred, UamsCredential newCred)
			throws UamsVerificationException, UamsOperationException, RemoteException;
}
