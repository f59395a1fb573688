package mellano.uamsimpl.server.obj.storage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import mellano.uamstest.UamsTestHome;

/**
 * Test setups of this part: a scratch copy of conf/ whose uams.modules gets extra module contexts.
 */
public final class ObjSetup {
	private ObjSetup() {
	}

	/**
	 * A public module bound under its mcid. Each entry is "key=value" (a module property) or
	 * "dep=mcid" (a dependency).
	 */
	public static String module(String mcid, String cls, String... entries) {
		StringBuilder b = new StringBuilder();
		b.append(mcid).append(".mcid=").append(mcid).append('\n');
		b.append(mcid).append(".class=").append(cls).append('\n');
		b.append(mcid).append(".access=public\n");
		b.append(mcid).append(".bindname.0=").append(mcid).append('\n');
		int d = 0;
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].startsWith("dep="))
				b.append(mcid).append(".dependency.").append(d++).append('=').append(entries[i].substring(4)).append('\n');
			else
				b.append(mcid).append(".property.").append(entries[i]).append('\n');
		}
		return b.toString();
	}

	/** Copies conf/ to a scratch home, appends the modules and returns the home. */
	public static File prepare(String... modules) throws IOException {
		File home = UamsTestHome.prepare();
		FileWriter w = new FileWriter(new File(home, "uams.modules"), true);
		for (int i = 0; i < modules.length; i++)
			w.write("\n" + modules[i]);
		w.close();
		return home;
	}
}
