package mellano.uamsimpl.server.ejb.admin;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for Enterprise Bean: ObjectManager
 */
public interface ObjectManagerHome extends EJBHome {
	ObjectManager create() throws CreateException, RemoteException;
}
