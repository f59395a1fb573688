/*
 * Lets a client of the remote view obtain a UamsEjbBasicLogin instance through create().
 */
package mellano.uamsx.login.ejb.basic;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for Enterprise Bean: UamsEjbBasicLogin
 */
public interface UamsEjbBasicLoginHome
    extends EJBHome
{
    UamsEjbBasicLogin create()
        throws CreateException, RemoteException;
}
