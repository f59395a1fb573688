/*
 * Service interface that gets, sets and removes single local property entries, and reads, puts or
 * removes them as a whole Hashtable; every call takes a session and may be refused with
 * UamsSecurityException.
 */
package mellano.uamsimpl.shared.service.config;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

import java.util.Hashtable;

/**
 * Editable set of local (uams.properties) entries.
 */
public interface UamsLocalPropertiesManager extends UamsService {
	public String get(Object session, String key, String defaultValue)
		throws UamsSecurityException, UamsOperationException;

	/**
	 * Only set and remove declare UamsIllegalArgumentException; the bulk calls do not.
	 */
	public void set(Object session, String key, String value)
		throws UamsSecurityException, UamsIllegalArgumentException, UamsOperationException;

	public void remove(Object session, String key)
		throws UamsSecurityException, UamsIllegalArgumentException, UamsOperationException;

	public Hashtable getEntries(Object session) throws UamsSecurityException, UamsOperationException;

	public void putAll(Object session, Hashtable entries) throws UamsSecurityException, UamsOperationException;

	public void removeAll(Object session) throws UamsSecurityException, UamsOperationException;
}
