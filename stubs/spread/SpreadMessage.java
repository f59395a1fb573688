// Stand-in for the Spread Toolkit Java client (spread.SpreadMessage): the data and target groups of one message.
package spread;

import java.util.ArrayList;
import java.util.List;

public class SpreadMessage {
	private byte[] data = new byte[0];
	private final List<String> groups = new ArrayList<String>();
	private boolean safe;

	public void setSafe() {
		safe = true;
	}

	public boolean isSafe() {
		return safe;
	}

	public void addGroup(String group) {
		groups.add(group);
	}

	public String[] getGroupNames() {
		return groups.toArray(new String[groups.size()]);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
