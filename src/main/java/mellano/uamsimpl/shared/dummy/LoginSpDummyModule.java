/*
 * Stands in for a login security provider: every ticket counts as valid, every logout succeeds,
 * and each login succeeds without checking any credentials. The response wraps a context built
 * from fixed values and a ticket made from the user name and the current time.
 */
package mellano.uamsimpl.shared.dummy;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsAbstractModule;
import mellano.uamsimpl.shared.login.LoginContext;
import mellano.uamsimpl.shared.login.SPResponse;

import java.util.Date;
import java.util.Hashtable;

/**
 * Login Security Provider Dummy module
 */
public class LoginSpDummyModule extends UamsAbstractModule{


    /**
     * @see UamsAbstractModule#createService()
     */
    protected UamsService createService() throws UamsOperationException {
        return new LoginSpDummyImpl();
    }
    
    //==========================================================================
    protected class LoginSpDummyImpl implements UamsLoginSP {

        /**
         * @see mellano.uams.login.UamsLoginSP#isValidTicket(String)
         */
        public boolean isValidTicket(String ticket) {
            // Accepts any ticket, including null, since the argument is never read.
            return true;
        }

        /**
         * @see mellano.uams.login.UamsLoginSP#logout(String)
         */
        public boolean logout(String ticket) {
            return true;
        }

        /**
         * Implements login dummy
         * @see mellano.uams.login.UamsLoginSP#login(mellano.uams.login.UamsLoginContext, mellano.uams.login.UamsLoginInputData)
         */
        public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data) {
            UamsLoginSPResponse spr = null;
            // The ticket reads "Tk_", then the login name, then "_" and the Date's toString. The
            // name lies between the first two underscores only when it has no underscore of its
            // own.
            String ticket = new String("Tk_"+data.getName()+"_"+new Date());
            // The numeric arguments are fixed constants and the attribute table is empty, so every
            // login gets the same context apart from its ticket.
            spr = new SPResponse(new LoginContext(
                                  1,
                                  1, 
                                  32L,
                                  ticket,
                                  new Hashtable()));
            return spr;
        }
    }
}
