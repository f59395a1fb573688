/*
 * Builds ticket info whose name is just the session id from "sid", with no user part. A string
 * counts as a valid ticket only if the session-control service finds a session with that name.
 */
package mellano.uamsimpl.server.authentication.session.extended;

import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;

import java.util.Properties;

public class MeaninglessTicketInfoGenerator extends SessionTicketInfoGenerator {

	class MeaninglessTicketInfo implements SessionTicketInfo {
		
		protected String name = null;
		
		public MeaninglessTicketInfo(Properties props) 
		throws InvalidPropertiesSetException {
			name = props.getProperty("sid");
			if (name == null)
				throw new InvalidPropertiesSetException("sid");
		}
		
		public MeaninglessTicketInfo(String dat) throws InvalidTicketFormatException {
			// No format check is done, so any string, even one naming no session, becomes ticket
			// info.
			name = dat;
		}
		
		public String getName() {
			return name;
		}
		
		public byte[] toByteArray() {
			// Bytes use the platform default charset, matching the String conversion in
			// TicketSwitchingTicketHelper.wrap.
			return name.getBytes();
		}
	}
	
	/**
	 * Fetched lazily on first use with double-checked locking on the class object; volatile makes
	 * the assigned service visible to other threads.
	 */
	protected volatile UamsSessionCtrlService sessionService = null;
	
	public boolean isValidTicketString(String data) {
		if (sessionService == null)
			synchronized (MeaninglessTicketInfoGenerator.class) {
				if (sessionService == null)
					sessionService = UamsSessionCtrl.getSessionCtrlService();
			}
		boolean res = false;
		// Any lookup exception means "not a ticket"; the session is looked up with a null secret.
		try {
			sessionService.getSession(null, data);
			res = true;
		}
		catch (Exception e) {
			res = false;
		}
		return res;
	}

	public SessionTicketInfo getInstance(String ticket) throws InvalidTicketFormatException {
		return new MeaninglessTicketInfo(ticket);
	}

	public SessionTicketInfo getInstance(Properties props) throws InvalidPropertiesSetException {
		return new MeaninglessTicketInfo(props);
	}
	
}
