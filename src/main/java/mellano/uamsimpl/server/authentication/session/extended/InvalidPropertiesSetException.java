/*
 * Raised when a required ticket property such as "sid" or "uid" is absent; the missing name is
 * kept in invalidPropertyName.
 */
package mellano.uamsimpl.server.authentication.session.extended;

import mellano.uams.UamsException;

public class InvalidPropertiesSetException extends UamsException {
	
	public final String invalidPropertyName;
	
	public InvalidPropertiesSetException(String name) {
		invalidPropertyName = name;
	}
	
	public InvalidPropertiesSetException(String name, String msg) {
		super(msg);
		invalidPropertyName = name;
	}
}
