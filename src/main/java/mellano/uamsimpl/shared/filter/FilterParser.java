/*
 * Abstract base for parsers that rewrite a filter string into another string form, using a shared
 * symbol table.
 */
package mellano.uamsimpl.shared.filter;

import mellano.uams.UamsIllegalArgumentException;

public abstract class FilterParser {
	protected SymbolTable m_SymTable;
	public FilterParser(SymbolTable SymTable) {
		m_SymTable = SymTable;
	}
	public abstract String convert(String filter) throws UamsIllegalArgumentException;
}
