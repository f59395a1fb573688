package mellano.uamstest;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.utils.PrefixAdder;

/** Test support over the data manager: names of stored objects, users with a session. */
public final class UamsTestObjects {
	private UamsTestObjects() {
	}

	/** The sorted names of an enumeration's objects (or of the names it gives), as "[a, b]". */
	public static String names(UamsEnumeration en) throws Exception {
		List l = new ArrayList();
		while (en.hasMore()) {
			Object o = en.next();
			l.add(o instanceof Principal ? ((Principal) o).getName() : o);
		}
		Collections.sort(l);
		return l.toString();
	}

	/** Stores user name (password namePwd1) with the roles and opens a session for it; returns the ticket. */
	public static String login(String name, String... roles) throws Exception {
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		int t = dm.getTypeId(UamsUser.class.getName());
		UamsObjectHashtableSpec spec = new UamsObjectHashtableSpec(new Hashtable());
		spec.put("credentials", name + "Pwd1");
		spec.put("roles", roles);
		UamsUser u = (UamsUser) dm.newObject(null, name, spec, t);
		dm.addObject(null, u, t);
		UamsSessionCtrlService sc = (UamsSessionCtrlService) UamsSystem.getService(null, "UamsSessionControl");
		return sc.openSession(null, PrefixAdder.addPrefix(name + System.nanoTime()), u, null).getName();
	}
}
