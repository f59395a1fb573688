package mellano.uamsimpl.shared.utils;

/**
 * The PrefixAdder is a helper class that adds the ticket prefix to tickets
 * and checks whether a ticket already carries it.
 */
public class PrefixAdder
{
	protected static String prefix = "Tksmau";

	/**
	 * returns the input string with the ticket prefix added
	 */
	public static String addPrefix(String ticket)
	{
		// Does not check for an existing prefix, so calling it twice adds the prefix twice.
		return prefix + ticket;
	}

	/**
	 * returns true if the string argument already starts with the ticket prefix
	 */
	public static boolean hasValidPrefix(String ticket)
	{
		// A null ticket throws NullPointerException.
		return ticket.startsWith(prefix);
	}
}
