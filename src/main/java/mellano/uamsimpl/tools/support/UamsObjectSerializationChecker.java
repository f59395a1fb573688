package mellano.uamsimpl.tools.support;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.interactive.InteractiveLoginService;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Tool For checking and validating that all RG's UamsObjects can be loaded successfully.
 */
public class UamsObjectSerializationChecker {
	/**
	 * Ticket from the login in main, passed as the secret to every data manager call.
	 */
	private static Object m_secret = null;

	public UamsObjectSerializationChecker() {
	}

	/**
	 * The main method that tests UamsObjects to be de-serialized 
	 * @param args the first value can be a number of the type that is desired to be
	 * checked or empty if need to check all types
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		// first of all do UAMS login to get secret
		InteractiveLoginService ils = (InteractiveLoginService) UamsSystem.getService(null,
				"UamsLogin");
		UamsLoginContext ctx = ils.login();

		// status 1 means the login passed
		if (ctx.getStatus() != 1) {
			// A failed login exits with status 0.
			System.out.println("login failed: status " + ctx.getStatus());
			System.exit(0);
		}
		m_secret = ctx.getTicket();
		
		// start working with UamsDataManager
		UamsDataManager manager = (UamsDataManager) UamsSystem.getService(
				m_secret, "UamsDataManager");
		
		// now start checking  
		if (args != null && args.length > 0) {
			// according to the argument provided just process the relevant type
			int i = Integer.parseInt(args[0]);
			// Only the type given as the first argument is checked; a non-numeric value throws
			// NumberFormatException before any check.
			checkObject(i, manager);

		} else {
			// need to process all types
			int type_count = manager.getTypeCount();
			// Types are checked as 0 through getTypeCount() - 1.
			for (int i = 0; i < type_count; i++)
			{
				checkObject(i, manager);
				System.out.println("<< End type " + i);
			}
		}
	}

	/**
	 * Method for the specific type loading the names and trying to load each object
	 * @param type
	 * @param manager
	 * @throws java.lang.Exception
	 */
	private static void checkObject(int type, UamsDataManager manager) throws Exception {
		System.out.println(">> Start type " + type);
		UamsEnumeration names = null;

		// If the names cannot be listed, the error is printed and the type is skipped, so one bad
		// type does not stop the loop over the others.
		try {
			// Trying to get all names for the specific type
			names = manager.getNames(m_secret, null,
					9223372036854775797L, type);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return;
		}

		while (names.hasMore()) {
			String name = (String) names.next();

			// check successfully retrieving the object by its name and logging ok/not ok info
			try {
				UamsObject obj = manager.getObject(m_secret, name, type);
				System.out.println("Object " + name
						+ " was successfully retrieved. Object is instance of "
						+ obj.getClass().getName());

			} catch (UamsException e) {
				System.out.println("Failed to get object " + name);
				e.printStackTrace();
				DebugLog.log("N/A", "UamsObjectSerializationChecker", "getObject",
						"<<SerializationChecker>> :Failed to get object " + name);
			}

		}

	}
}
