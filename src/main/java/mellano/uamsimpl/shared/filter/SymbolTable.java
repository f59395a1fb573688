package mellano.uamsimpl.shared.filter;

/**
 * Maps a filter attribute name to its target name and type.
 */
public interface SymbolTable {
	public SymbolInfo getInfo(String key);
}
