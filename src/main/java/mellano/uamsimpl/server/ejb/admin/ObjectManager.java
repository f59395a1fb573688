/*
 * Remote EJB view for managing UAMS objects. Add, remove, fetch and replace each take a
 * UamsObject, and getObjects lists the objects of a directory that match a filter, bounded by
 * maxSize.
 */
package mellano.uamsimpl.server.ejb.admin;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsVerificationException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for Enterprise Bean: ObjectManager
 */
public interface ObjectManager extends EJBObject {
	void addObject(UamsObject obj) throws UamsDuplicationException, UamsVerificationException, UamsException, RemoteException;

	void removeObject(UamsObject obj) throws UamsNotFoundException, UamsException, RemoteException;

	UamsObject getObject(UamsObject obj) throws UamsNotFoundException, UamsException, RemoteException;

	void setObject(UamsObject obj) throws UamsNotFoundException, UamsVerificationException, UamsException, RemoteException;

	/**
	 * Unlike the other methods, the listing declares no not-found exception. Every method also
	 * declares RemoteException, as the EJB remote contract requires.
	 */
	UamsEnumeration getObjects(String dir, String filter, long maxSize) throws UamsException, RemoteException;
}
