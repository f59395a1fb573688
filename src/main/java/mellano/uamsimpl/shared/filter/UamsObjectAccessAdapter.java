package mellano.uamsimpl.shared.filter;

import java.util.Enumeration;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsService;

/**
 * Gives the values of a named attribute of an object to the in-memory filter.
 */
public interface UamsObjectAccessAdapter extends UamsService {
	public Enumeration getAttributeByName(UamsObject adaptedObj, String name) throws UamsException;
}
