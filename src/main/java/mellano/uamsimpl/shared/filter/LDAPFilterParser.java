/*
 * Rewrites a filter string into backend attribute names in one pass over the lexer's tokens. Each
 * token's text is copied as it stands, except that a word directly after a left parenthesis is
 * replaced by the name its symbol table gives. The result is built in the field m_filter, so one
 * instance should convert one filter at a time.
 */
package mellano.uamsimpl.shared.filter;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;

import java.io.IOException;
import java.io.StringReader;

public class LDAPFilterParser extends FilterParser {
	
	protected String m_filter = null;
	
	public LDAPFilterParser(SymbolTable SymTable)
	{
		super(SymTable);
	}


	public String convert( String filter ) throws UamsIllegalArgumentException{
		
		int ch         = 0;
		boolean isAttr = false;

		if (filter == null || filter.trim().equals(""))
			return null;
		
		m_filter = "";

		FilterLexer lexer = new FilterLexer(new StringReader(filter));
		/*copy tokens to result, but, if lexer returned symbolic name
		 *replace symbolic name to real attribute name  */
		try {
			for (ch = lexer.nextToken(); ch != FilterLexer.TOK_EOF; 
				ch = lexer.nextToken()){
			
				if ((ch == FilterLexer.TOK_WORD)&&(isAttr)){
					m_filter += mapAttr(lexer.sval);
				}
				else
					m_filter += lexer.sval;
					
				if (ch == FilterLexer.TOK_LPAREN)
					isAttr = true;
				else
					isAttr = false;
			}
		} catch (IOException e) {
			throw new UamsIllegalArgumentException(UamsException.getNestedMessage(null,e));
		}
		
		return m_filter;		
	}
	protected String mapAttr(String val){
		// No table, or a name the table lacks, leaves the word as written.
		if (m_SymTable == null)
			return val;
		SymbolInfo info = m_SymTable.getInfo(val);
		if (info == null)
			return val;
		else
			return info.getName();
	}
	
	
	
};
