/*
 * Console maintenance routine that logs in interactively, resets a fixed system account in the
 * data store and replaces its client token credential. The login ticket serves as the session for
 * every call. The user record is read by its type id, modified and written back with setObject.
 * Only then is the old credential removed, a new one created and installed through
 * changeCredentials. Any exception is printed, and the program still exits.
 */
package mellano.uamsimpl.tools.crypto;

import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.cred.UamsClientTokenCredentialService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.interactive.InteractiveLoginService;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;

import java.util.Date;

public class RefreshCtc {
    public static void main(String[] args) {
        try {
            
            InteractiveLoginService ils = (InteractiveLoginService)
                UamsSystem.getService(null, "UamsLogin");
            UamsLoginContext ctx = ils.login();
            if (ctx.getStatus() != 1) {
                System.out.println("login failed: status " + ctx.getStatus());
                System.exit(0);
            }

            String user = "SysCtcUser"; 
            Object session = ctx.getTicket();
            UamsDataManager um = (UamsDataManager)UamsSystem.getService(session, "UamsDataManager"); 
            // The type id comes from the UamsUser class name and is reused for both the read and
            // the write.
            int m_userType = um.getTypeId(UamsUser.class.getName());
            UamsUser uu = (UamsUser) um.getObject(session, user, m_userType);
            if (uu == null) {
                System.out.println("SysCtcUser user does not exist in DB");
                System.exit(0);
            }

            // The mask 39 is cleared from the user's flags and the bad login count set to zero
            // before the record is saved.
            long flags = 39L;
            uu.clearFlags(flags);
            uu.setBadLoginCount(0);
            long date = new java.util.Date().getTime();
            // The product stays in long arithmetic: 24*60*60*1000 is 86,400,000, which fits an
            // int, and the 365L factor promotes it to 31,536,000,000 ms added to now.
            uu.setExpiration(date + (24 * 60 * 60 * 1000 * 365L)); // one year
            um.setObject(session, uu, m_userType);
            
            UamsClientTokenCredentialService ctcSrv = (UamsClientTokenCredentialService)
                    UamsSystem.getService(session, "UamsClientTokenCredentialService");
            // The old credential is removed first; the newly created one is then installed with
            // null as the old value.
            ctcSrv.removeClientTokenCredential(session, user);
            ClientTokenCredential ctc = ctcSrv.createClientTokenCredential(session, user, 0L);
            ctcSrv.changeCredentials(session, user, null, ctc);
            System.out.println("Refresh finished. ");

        } catch (Exception e) {
            System.out.println("Exception: " + e);
            e.printStackTrace();
        }
        System.exit(0);
    }
}
