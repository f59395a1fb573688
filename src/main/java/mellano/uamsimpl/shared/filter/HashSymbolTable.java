/*
 * Builds a case-insensitive map from attribute keys to SymbolInfo entries out of a spec string;
 * for example, cn:commonName:string;Age:age:int yields CN mapped to (commonName, 1) and AGE mapped
 * to (age, 2). Entries that lack a name or type are skipped and fields past the third are ignored.
 * A null or blank spec leaves no table, so getInfo returns null for every key.
 */
package mellano.uamsimpl.shared.filter;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class HashSymbolTable implements SymbolTable {
	public static final String TOKENS_DELIMITER = ";";
	public static final String NAMES_DELIMITER  = ":";
	
	protected Hashtable m_SymTab = null;
	
	public HashSymbolTable(String str) {
		
		if ((str == null)||(str.trim().equals("")))return;

		m_SymTab = new Hashtable();
		StringTokenizer st =
			new StringTokenizer(str, TOKENS_DELIMITER);

		do {
			StringTokenizer tok =
				new StringTokenizer(st.nextToken(), NAMES_DELIMITER, false);

			boolean push = false;
			String key, val, type;
			SymbolInfo info = null;
			key = tok.nextToken().trim().toUpperCase();

			try {
				val = tok.nextToken().trim();
				type = tok.nextToken().trim();
				info = new SymbolInfo(val, getType(type));
				push = true;
			} catch (NoSuchElementException e) {
				push = false;
			}

			try {
				if (push) m_SymTab.put(key, info);
			} catch (NullPointerException e) {
				continue;
			}
		} while (st.hasMoreTokens());
	}

	public SymbolInfo getInfo(String key) {
		
		if (m_SymTab == null) return null;
		
		// Keys were stored upper-cased, so lookup ignores case.
		SymbolInfo info = (SymbolInfo) m_SymTab.get(key.toUpperCase());

		return info;
	}
	
	// maps a type name to the SymbolInfo type code
	protected int getType(String val) {
		
		val = val.toUpperCase();
		if (val.compareTo("INTEGER") == 0 || val.compareTo("INT") == 0)
			return 2;
		else if (val.compareTo("LONG") == 0)
			return 4;
		else if (val.compareTo("SHORT") == 0)
			return 3;
		else if (val.compareTo("CHAR") == 0)
			return 5;
		else if (val.compareTo("BYTE") == 0)
			return 6;
		else if (val.compareTo("FLOAT") == 0)
			return 7;
		else if (val.compareTo("DOUBLE") == 0)
			return 8;
		else if (val.compareTo("BOOLEAN") == 0 || val.compareTo("BOOL") == 0)
			return 9;
		
		// Any unrecognised type name, such as string, gets code 1; matching ignores case.
		return 1;
	}
}
