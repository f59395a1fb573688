package mellano.uamsimpl.server.obj.storage;

import java.io.File;
import java.io.IOException;

import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamstest.UamsTestHome;

import org.junit.Ignore;

import spread.SpreadDaemon;

/**
 * Test setups of this part: a scratch copy of conf/ whose uams.modules gets extra module contexts.
 * (Ignored as a test class, so it can be named in -Dtest along with the tests that use it.)
 */
@Ignore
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

	/**
	 * Module contexts turning the events service of conf/ on over the Spread stand-in, whose
	 * daemon this starts on a free port (as conf/spread/ does for two nodes).
	 */
	public static String eventsOn() throws IOException {
		int port = mellano.uamstest.UamsTestWeb.freePort();
		SpreadDaemon.start(port);
		return "events.group.mcid=events.group\nevents.group.class=mellano.uamsimpl.shared.service.SystemPropertiesReaderModule\n"
			+ "events.group.property.event.transport.class=mellano.uamsimpl.shared.events.spread.SpreadCommunicator\n"
			+ "events.group.property.event.domain=uams\nevents.group.property.event.ip=239.255.0.1\n"
			+ "events.group.property.event.port=" + port + "\nevents.dependency.0=events.group\n"
			+ "events.property.notification.service.disabled=false\nevents.property.group.comm.props=events.group\n"
			+ "events.property.user=uams\nevents.property.address=127.0.0.1\nevents.property.port=" + port + "\n";
	}

	/** A published object manager. */
	public static UamsObjectManager om(String name) throws Exception {
		return (UamsObjectManager) UamsSystem.getService(null, name);
	}

	/** A role, with one inner role when sub is not null. */
	public static UamsRole role(String name, String sub) {
		UamsRoleImpl r = new UamsRoleImpl(name);
		if (sub != null)
			r.addRole(sub);
		return r;
	}

	/** Copies conf/ to a scratch home, appends the modules and returns the home. */
	public static File prepare(String... modules) throws IOException {
		File home = UamsTestHome.prepare();
		UamsTestHome.append(new File(home, "uams.modules"), modules);
		return home;
	}
}
