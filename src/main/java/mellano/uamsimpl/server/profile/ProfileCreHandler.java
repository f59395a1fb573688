package mellano.uamsimpl.server.profile;

import mellano.uams.UamsException;
import mellano.uams.UamsService;
import mellano.uams.sessionctrl.UamsSession;

import java.util.Hashtable;

/**
 * A profile creation handler: adds its entries for the session and scope to the profile.
 */
public interface ProfileCreHandler extends UamsService
{
	public void handle(Hashtable profile, UamsSession session, String scope) throws UamsException;
}
