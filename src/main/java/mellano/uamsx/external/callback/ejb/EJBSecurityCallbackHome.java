/*
 * Home through which clients obtain the remote backend; create returns a new EJBSecurityCallback
 * or fails with CreateException or RemoteException.
 */
package mellano.uamsx.external.callback.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for Enterprise Bean: EJBSecurityCallback
 */
public interface EJBSecurityCallbackHome extends EJBHome {
	EJBSecurityCallback create() throws CreateException, RemoteException;
}
