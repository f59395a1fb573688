package mellano.uams;

import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/** A published service: its bind name and its stable access index. */
public class UamsServiceAccessInfo implements Serializable, UamsSerializable {

	static final long serialVersionUID = 1L;

	private String m_name = null;
	private int m_id = -1;

	public UamsServiceAccessInfo() {
	}

	public UamsServiceAccessInfo(String name, int id) {
		m_name = name;
		m_id = id;
	}

	public String getName() {
		return m_name;
	}

	public int getId() {
		return m_id;
	}
}
