/*
 * Interactive console tool that logs in, then repeatedly asks for a user id and, after
 * confirmation, closes every session matching that user through the session control service. The
 * ticket from the login is used both to look up the service and for each close call. The finally
 * block logs that same ticket out whether the loop ends by quit, by end of input or by an
 * exception.
 */
package mellano.uamsimpl.tools.admin.sessionctrl;

import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.interactive.InteractiveLoginService;
import mellano.uams.sessionctrl.UamsSessionControlService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CleanSessionsAdmin{

    public static void main(String[] args) throws Exception {
        InteractiveLoginService ils=(InteractiveLoginService) UamsSystem.getService(null,"UamsLogin");
        UamsLoginContext ucx = ils.login();
        // Any login status other than 1 stops the program before a ticket is read.
        if (ucx.getStatus() != 1) {
            System.out.println(" not logged in : " + ucx.getStatus());
            System.exit(0);
        }
        String ticket=ucx.getTicket();
        UamsSessionControlService sessionCtrl = (UamsSessionControlService) UamsSystem.getService(ticket, "UamsSessionControlService");
        String userId="";
        BufferedReader in=null;
        try {
	    in = new BufferedReader( new InputStreamReader(System.in));
	    while (true) {
	        System.out.print(" enter userId or quit for finishing>");
                userId=in.readLine();
	        // End of input ends the loop as quit does. Empty input prompts again.
	        if(userId==null) return;
	        if(userId.length()==0) continue;
	        // Quit is matched in any letter case, so QUIT also ends the loop.
	        if(userId.equalsIgnoreCase("quit")) return;
	        System.out.print("all sessions of the user " + userId + " will be removed.\nPlease confirm Y/N>");
	        String confirmY=in.readLine();
	        // Only Y or y confirms; any other answer or end of input skips this user and prompts
	        // again.
	        if(confirmY!=null && confirmY.equalsIgnoreCase("Y")){
	            // The entered id goes into the filter as typed, so u1 becomes (UAMS_UID=u1).
	            String filter = "(UAMS_UID="+userId+")";
	            sessionCtrl.closeSessions(ticket,filter);
	            System.out.println("executed");
	        }
	    }
	} catch (Exception e) {
	    System.out.println(e.getMessage());
	    e.printStackTrace();
	} finally {
	    in.close();
	    ils.logout(ticket);
	}
    }
}
