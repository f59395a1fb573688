package mellano.uamsimpl.server.authentication.cred;

import mellano.uamsimpl.server.authentication.templates.TicketInfoBase;

import java.io.IOException;
import java.io.InputStream;

/**
* The information held in a credential based UAMS ticket:
* the user name and the expiration time.
*/
public class CredTicketInfo extends TicketInfoBase {

	public CredTicketInfo(String name,long expiration) {
        super(name,expiration);
    }
    public CredTicketInfo () {
    }
	/**
	 * Overridden here so CredTicketHelperImpl, in this package, can call the protected init.
	 */
	protected TicketInfoBase init(InputStream is)  throws IOException{
		return super.init(is);
	}
	
}
