package mellano.uamsimpl.shared.dummy;

import mellano.uams.UamsException;
import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsAbstractModule;

import java.util.StringTokenizer;

/**
 * TicketHelper dummy module
 * Interpret splitted ticket as "session"
 * So cannot be used in case of real auth
 */
public class TicketHelperDummyModule extends UamsAbstractModule{

    
    protected UamsService createService() {
        return new THelperDummyImpl();
    }
    
    //============================================================================
    protected class THelperDummyImpl implements UamsTicketHelper{

        /**
         * Always returns true
         * @see mellano.uams.auth.UamsTicketHelper#isTicket(Object, String)
         */
        public boolean isTicket(Object secret, String ticket){
            return true;
        }

        /**
         * The method is not implemented
         * 
         * @see mellano.uams.auth.UamsTicketHelper#wrap(Object, byte[])
         */
        public String wrap(Object secret, byte[] ticketbytes) throws UamsException {
            throw new UamsNotImplementedException();
        }

        /**
         * The method is not implemented
         * 
         * @see mellano.uams.auth.UamsTicketHelper#unwrap(Object, String)
         */
        public byte[] unwrap(Object secret, String ticket) throws UamsException {
            throw new UamsNotImplementedException();
        }

        /**
         * Does not mind
         * @see mellano.uams.auth.UamsTicketHelper#resetIdleTime(Object, String)
         */
        public void resetIdleTime(Object secret, String ticket)
            throws  mellano.uams.UamsSecurityException, 
                    mellano.uams.UamsOperationException {
        }

        /**
         * @see mellano.uams.auth.UamsTicketHelper#refresh(Object, String)
         */
        public void refresh(Object secret, String ticket)
            throws  UamsSecurityException, UamsOperationException {
            resetIdleTime(secret, ticket);
        }

        /**
         * Always returns true
         * @see mellano.uams.auth.UamsTicketHelper#isValid(Object, String)
         */
        public boolean isValid(Object secret, String ticket) {
            return true;
        }

        /**
         * Treats ticket as a session and takes user name as a substring
         * @see mellano.uams.auth.UamsTicketHelper#getPrincipalName(Object, String)
         */
        public String getPrincipalName(Object secret, String ticket) 
                throws  UamsException {
            StringTokenizer st = new StringTokenizer(ticket, "_");
            st.nextToken();
            String userName = st.nextToken();
            return userName;
        }
    
    }
}
