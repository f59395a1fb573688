/*
 * Declares the module manager's surface. Start, stop, activate and deactivate are authorised by a
 * UamsCredential, while service lookups take a session object instead. A service can be addressed
 * by name or by int index, and getServiceIndex turns a name into that int. publishServices returns
 * name and id pairs as UamsServiceAccessInfo, and each property getter takes a default value.
 */
package mellano.uams;

/** The module management: starts the configured modules and publishes their services. */
public interface UamsModuleManagment {
	public void start(UamsCredential cred) throws UamsSecurityException, UamsOperationException;
	public void stop(UamsCredential cred) throws UamsSecurityException, UamsOperationException;
	public void activate(UamsCredential cred) throws UamsSecurityException, UamsOperationException;
	public void deactivate(UamsCredential cred) throws UamsSecurityException, UamsOperationException;
	/**
	 * Unlike the whole-manager calls above, the per-service overloads by name or by index also
	 * declare UamsNotFoundException.
	 */
	public void activateService(UamsCredential cred, String name)
			throws UamsSecurityException, UamsNotFoundException, UamsOperationException;
	public void deactivateService(UamsCredential cred, String name)
			throws UamsSecurityException, UamsNotFoundException, UamsOperationException;
	public void activateService(UamsCredential cred, int index)
			throws UamsSecurityException, UamsNotFoundException, UamsOperationException;
	public void deactivateService(UamsCredential cred, int index)
			throws UamsSecurityException, UamsNotFoundException, UamsOperationException;
	/**
	 * Lookups take a session rather than a credential and declare no UamsOperationException.
	 */
	public UamsService getService(Object session, String name) throws UamsNotFoundException, UamsSecurityException;
	public UamsService getService(Object session, int index) throws UamsNotFoundException, UamsSecurityException;
	public int getServiceIndex(Object session, String name) throws UamsNotFoundException, UamsSecurityException;
	public UamsServiceAccessInfo[] publishServices(Object session) throws UamsSecurityException;
	public String getProperty(String key, String defaultValue);
	public int getPropertyInt(String key, int defaultValue);
	public int getPropertyInt(String key, String moduleName, int defaultValue);
	public boolean getPropertyBoolean(String key, boolean defaultValue);
}
