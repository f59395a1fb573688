package mellano.uamsimpl.tools.log.edit;

/**
 * Attribute and event names become Java identifiers: letters and digits only.
 */
class NameVerifier {

	static boolean verify(String name) {
		if (name == null || name.length() == 0)
			return false;
		for (int i = 0; i < name.length(); i++)
			if (!Character.isLetterOrDigit(name.charAt(i)))
				return false;
		return true;
	}
}
