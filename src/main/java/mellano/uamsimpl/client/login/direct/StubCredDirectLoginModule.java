/*
 * Supplies a direct, credential-based login service that checks nothing. Every login overload
 * returns one shared constant context with status 1, auth level 0 and a fixed ticket string, and
 * logout and ticket validation always return true. createService builds a new inner service
 * instance each time it is called, but every instance returns the same static completeCtx object.
 */
package mellano.uamsimpl.client.login.direct;

import mellano.uams.UamsCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uams.module.UamsAbstractModule;

import java.io.File;
import java.util.Hashtable;

public class StubCredDirectLoginModule extends UamsAbstractModule {

    /**
     * @see mellano.uams.module.UamsAbstractModule#createService()
     */
    protected UamsService createService() throws UamsOperationException {
        return new StubCredDirectModule();
    }


    /**
     * A single static instance whose getters all return constants, so the profile and the error
     * message are always null. Every caller gets this same object, so one login's result cannot be
     * told apart from another's.
     */
    protected final static UamsDirectLoginContext completeCtx = new UamsDirectLoginContext() {

        public int getStatus() {
            return 1;
        }

        public int getAuthLevel() {
            return 0;
        }

        public long getUserStatus() {
            return 0;
        }

        public String getTicket() {
            return "Tk{stub.cred.direct.login.ticket}";
        }

        public Hashtable getProfile() {
            return null;
        }

        public String getErrorMessage() {
            return null;
        }

    }; /* end of completeCtx */

    /**
     * A non-static inner class, so each instance needs an enclosing module object; it keeps no
     * state of its own.
     */
    protected class StubCredDirectModule implements CredDirectLoginService {

        /* Every login succeeds with the stub context. */
        public UamsDirectLoginContext login(UamsLoginContext ctx, String name, UamsCredential cred, String target, long req_flags, String clientHost, String accessHost, Hashtable indata) {
            return completeCtx;
        }

        /**
         * Accepts any ticket, including null or one that was never issued.
         */
        public boolean logout(String ticket) {
            return true;
        }

        public boolean isValidTicket(String ticket) {
            return true;
        }

        /**
         * The four short overloads pass on only the user name. The credential file, credential,
         * application id and environment are dropped, and the full login ignores even the name, so
         * the result is still completeCtx.
         */
        public UamsDirectLoginContext login(String username, File credFile) {
            return login(null,username,null,null,0,null,null,null);
        }
        public UamsDirectLoginContext login(String username, UamsCredential cred) {
            return login(null,username,null,null,0,null,null,null);
        }
        public UamsDirectLoginContext login(String username, File credFile, String applicationId, String environment) {
            return login(null,username,null,null,0,null,null,null);
        }
        public UamsDirectLoginContext login(String username, UamsCredential cred, String applicationId, String environment) {
            return login(null,username,null,null,0,null,null,null);
        }


    } /* end of class StubCredDirectModule */

} /* end of class StubCredDirectLoginModule */
