/*
 * Decodes a numeric flag value from the command line. The first argument picks the log class or
 * the user info class, and each of that class's public static final constants is tested against
 * the value, printing whether its bits are set. An unknown first argument prints nothing.
 */
package mellano.uamsimpl.tools.general;

import mellano.uams.UamsUserInfo;
import mellano.uams.log.UamsLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A utility to check flags against uams flags
 */
public class UamsFlagsCheck
{
	public static final String KEY_USER_STATUS = "user";
	public static final String KEY_LOG_FILTER = "log";

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2)
		{
			System.out.println("Usage: java " + UamsFlagsCheck.class.getName() + " <" + KEY_LOG_FILTER + "/" + KEY_USER_STATUS + "> <flags>");
			System.exit(1);
		}

		if (args[0].equals(KEY_USER_STATUS))
		{
			checkUserStatus(args[1]);
		}
		else if (args[0].equals(KEY_LOG_FILTER))
		{
			checkLogFiler(args[1]);
		}
	}

	private static void checkLogFiler(String in) throws Exception
	{
		System.out.println("Checking log filter flags: " + in);
		// A value that is not a decimal int throws NumberFormatException out of main.
		int status = Integer.parseInt(in);

		Field flags[] = UamsLog.class.getFields();
		for (int i = 0; i < flags.length; i++)
		{
			int modifiers = flags[i].getModifiers();
			// Only constants whose names start with S_ count as log filter flags.
			if (flags[i].getName().startsWith("S_") &&
					Modifier.isPublic(modifiers) &&
					Modifier.isFinal(modifiers) &&
					Modifier.isStatic(modifiers))
			{
				// A flag counts as set when any of its bits is in the value: value 6 prints true
				// against a flag of 4 and false against a flag of 1.
				System.out.println(flags[i].getName() + " : " + ((status & flags[i].getInt(null)) != 0));
			}
		}
		System.out.println("Done");
	}

	private static void checkUserStatus(String in) throws Exception
	{
		System.out.println("Checking user status flags: " + in);
		// Parsed as a long because the user status constants are read with getLong.
		long status = Long.parseLong(in);

		Field flags[] = UamsUserInfo.class.getFields();
		for (int i = 0; i < flags.length; i++)
		{
			int modifiers = flags[i].getModifiers();
			if (Modifier.isPublic(modifiers) &&
					Modifier.isFinal(modifiers) &&
					Modifier.isStatic(modifiers))
			{
				System.out.println(flags[i].getName() + " : " + ((status & flags[i].getLong(null)) != 0));
			}
		}
		System.out.println("Done");
	}
}
