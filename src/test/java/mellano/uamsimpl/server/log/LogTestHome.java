package mellano.uamsimpl.server.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import mellano.uamstest.UamsTestHome;

/** A scratch copy of conf/ with the log modules of a test appended to its uams.modules and uams.properties. */
public final class LogTestHome
{
	private LogTestHome()
	{
	}

	public static File prepare(String modules, String properties) throws IOException
	{
		File home = UamsTestHome.prepare();
		append(new File(home, "uams.modules"), modules);
		append(new File(home, "uams.properties"), properties);
		return home;
	}

	static void append(File f, String text) throws IOException
	{
		if (text == null)
			return;
		FileWriter w = new FileWriter(f, true);
		w.write("\n" + text.replace("$ROOT", UamsTestHome.root(new File(System.getProperty(UamsTestHome.HOME))).getPath()) + "\n");
		w.close();
	}

	/** A module block: name, class, bind name, then key/value pairs (dependency.N keys as they are, others as properties). */
	public static String module(String name, String cls, String bindName, String... props)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(name).append(".mcid=").append(name).append('\n');
		sb.append(name).append(".class=").append(cls).append('\n');
		sb.append(name).append(".access=public\n");
		sb.append(name).append(".bindname.0=").append(bindName).append('\n');
		for (int i = 0; i < props.length; i += 2)
			sb.append(name).append(props[i].startsWith("dependency.") ? "." : ".property.").append(props[i]).append('=').append(props[i + 1]).append('\n');
		return sb.toString();
	}

	public static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}
}
