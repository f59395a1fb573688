package mellano.uamsimpl.tools.admin.role;

/**
 * Set while one of the role editor's dialogs is open.
 */
public class GeneralLock
{
	public static boolean locked = false;
}
