/*
 * Starts and stops UamsSystem from a session bean whose container lifecycle callbacks are all
 * empty. start and stop each pass the same fixed credential, and they rethrow
 * UamsSecurityException and UamsOperationException as java.rmi.RemoteException with the cause
 * attached.
 */
package mellano.uamsimpl.shared.startup.was;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class UamsWsServerStartupBean implements SessionBean {

	/**
	 * The credential string that both start and stop hand to UamsPasswordCredential, so the two
	 * calls authenticate alike.
	 */
	static final String startCred = "none";

	/** EJB implementation **/
	public void setSessionContext(SessionContext sessionContext)
			throws EJBException, java.rmi.RemoteException {
	}

	public void ejbRemove() throws EJBException, java.rmi.RemoteException {
	}

	public void ejbActivate() throws EJBException, java.rmi.RemoteException {
	}

	public void ejbPassivate() throws EJBException, java.rmi.RemoteException {
	}

	public void ejbCreate() throws javax.ejb.CreateException {
	}

	/** Bean implementation **/

	public boolean start() throws java.rmi.RemoteException {
		try {
			// The property is set before UamsSystem.start, so it is already in place when start
			// runs.
			System.setProperty("mellano.uams.staticstart", "false");
			UamsSystem.start(new UamsPasswordCredential(startCred));
			// Returns true only on success; every handled failure ends in a RemoteException
			// instead.
			return true;
		}

		catch (UamsSecurityException e) {
			throw new java.rmi.RemoteException(
					"ASM startup Bean failed - UamsSecurityException ", e);
		} catch (UamsOperationException e) {
			throw new java.rmi.RemoteException(
					"ASM startup Bean failed UamsOperationException ", e);
		}

	}

	public void stop() throws java.rmi.RemoteException {
		try {
			// Unlike start, no system property is touched here.
			UamsSystem.stop(new UamsPasswordCredential(startCred));
		} catch (UamsSecurityException e) {
			throw new java.rmi.RemoteException(
					"ASM startup Bean failed - UamsSecurityException ", e);
		} catch (UamsOperationException e) {
			throw new java.rmi.RemoteException(
					"ASM startup Bean failed UamsOperationException ", e);
		}
	}
}
