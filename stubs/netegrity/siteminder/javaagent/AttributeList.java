// Stand-in for the SiteMinder agent API class netegrity.siteminder.javaagent.AttributeList (see AgentAPI).
package netegrity.siteminder.javaagent;

import java.util.ArrayList;
import java.util.List;

public class AttributeList {
	private final List<Attribute> list = new ArrayList<Attribute>();

	public void addAttribute(int id, int ttl, int flags, String oid, byte[] value) {
		list.add(new Attribute(id, value));
	}

	public int getAttributeCount() {
		return list.size();
	}

	public Attribute getAttributeAt(int i) {
		return list.get(i);
	}

}
