package mellano.uamsimpl.shared.filter;

/**
 * Target name and type code of a filter attribute (1 string, 2 int, 3 short, 4 long, 5 char,
 * 6 byte, 7 float, 8 double, 9 boolean).
 */
public class SymbolInfo {
	protected String m_Name;
	protected int m_Type;

	public SymbolInfo(String name, int type) {
		m_Name = name;
		m_Type = type;
	}

	public String getName() {
		return m_Name;
	}

	public int getType() {
		return m_Type;
	}
}
