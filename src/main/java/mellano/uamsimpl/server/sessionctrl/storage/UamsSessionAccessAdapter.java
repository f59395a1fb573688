/*
 * Maps the attribute names used by filters to a session's values, each returned as a one-element
 * enumeration; any other name throws UamsException.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.shared.filter.UamsObjectAccessAdapter;

import java.util.Enumeration;
import java.util.Vector;

public class UamsSessionAccessAdapter  implements UamsObjectAccessAdapter
{

	public Enumeration getAttributeByName(UamsObject adaptedObj, String name) throws UamsException {
        Enumeration result =  null;
		// A non-session object throws ClassCastException here, and a null name throws
		// NullPointerException at the first comparison.
		UamsSession adaptedSession  = (UamsSession)adaptedObj;
		if (name.equals("sid"))  {

			Vector resV = new Vector(1,1);
			resV.addElement(adaptedSession.getName());
			result = resV.elements();
		}
		else
		if (name.equals("uid"))  {

			Vector resV = new Vector(1,1);
			resV.addElement(adaptedSession.getUserName());
			result = resV.elements();
		}
		else
		if (name.equals("expiration")) {
			// Boxed as Long; this is the attribute named by the cleaner's expiration filter.
			Long expL = new Long(adaptedSession.getExpiration());
			Vector  resV = new Vector(1,1);
			resV.addElement(expL);
			result =  resV.elements();
		}
		else
		if (name.equals("idle")) {
			Long expL = new Long(adaptedSession.getExpiration());
			Vector  resV = new Vector(1,1);
			resV.addElement(expL);
			result =  resV.elements();
		}
		else
		if (name.equals("clientHost")) {
			String clientHost = (String)(adaptedSession.getProperty( "clientHost" ));
			// A missing property becomes an empty string, so the enumeration still holds exactly
			// one element.
			if (clientHost == null) clientHost = "";
			Vector  resV = new Vector(1,1);
			resV.addElement(clientHost);
			result =  resV.elements();
		}
		else
		if (name.equals("accessHost")) {

			String accessHost = (String)(adaptedSession.getProperty( "accessHost" ));
			if (accessHost == null) 
				accessHost = "";
			Vector  resV = new Vector(1,1);
			resV.addElement(accessHost);
			result =  resV.elements();
		}
		else
		{
			// Unsupported names fail with an exception rather than returning an empty enumeration.
			throw new UamsException("Irrelevant query :: " + name + ":: for adapted class "  + adaptedSession.getClass().getName());
		}

		return result;
	}

}
