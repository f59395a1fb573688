package mellano.uamsimpl.server.ejb.srv;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for Enterprise Bean: PublicService
 */
public interface PublicServiceHome extends EJBHome {
	PublicService create() throws CreateException, RemoteException;
}
