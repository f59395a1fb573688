/*
 * Turns a parenthesised prefix filter into SQL WHERE text by recursive descent over FilterLexer
 * tokens. convert reads the opening parenthesis, and parseFilter uses the next token to pick AND,
 * OR, NOT or a single item. Each branch reads through its own closing parenthesis and appends " )
 * " to match the " ( " its caller wrote. Item values are either inlined as SQL literals or, for
 * prepared statements, replaced by "?" with the typed value added to a list in the same
 * left-to-right order. The lexer lives in a field shared by all these methods, so an instance
 * handles one conversion at a time.
 */
package mellano.uamsimpl.shared.filter;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/**
 * Converts filter from UAMS internal format to the one appropriate for some SQL-based backend
 *
 */
public class SQLFilterParser extends FilterParser {
	
	public static final String STR_LPAREN 	= " ( ";
	public static final String STR_RPAREN 	= " ) ";
	public static final String STR_AND 		= " AND ";
	public static final String STR_OR 		= " OR ";
	public static final String STR_NOT 		= " NOT ";
	public static final String STR_EQUAL 	= " = ";
	public static final String STR_LIKE 	= " LIKE ";
	public static final String STR_GREATER	= " >= ";
	public static final String STR_LESS		= " <= ";
	
	
	/**
	 * Set anew by each convert call and read by every parse method, which all advance the same
	 * token stream.
	 */
	protected FilterLexer m_lexer;
	
	
	public SQLFilterParser(SymbolTable SymTable)
	{
		super(SymTable);
	}

	/**
	 * Converts filter to an SQL WHERE clause with values inlined
	 */
	public String convert( String old_filter ) throws UamsIllegalArgumentException
	{
		return convert(old_filter, null, false);
	}
	
	/**
	 * Converts filter to prepared statement format, i.e. 
	 * all the clauses are bound to the constant like "(attr = value)" 
	 * substituted with like "attr = ?" and bind value is places to paramObj list
	 * @param old_filter	UAMS internal filter
	 * @param paramObj		list object to return parameters   
	 * @return WHERE clause for prepared statement
	 * @throws UamsIllegalArgumentException
	 */
	public String convertToPreparedStmt( String old_filter, List paramObj ) throws UamsIllegalArgumentException
	{
		return convert(old_filter, paramObj, true);
	}
	
	/**
	 * Null or blank input gives null rather than an empty clause. For a single item uid equal to
	 * the word bob, with no table entry for uid, the result is " ( uid = 'bob' ) ": the leading
	 * paren comes from here and the trailing one from parseItem. Any token after the top-level
	 * filter makes the call fail.
	 */
	protected String convert( String old_filter, List paramObj, boolean preparedStmt ) throws UamsIllegalArgumentException
	{
		String filter  	= "";
		int ch         	= 0;

		if (old_filter == null || old_filter.trim().equals(""))
			return null;
		
		m_lexer = new FilterLexer(new StringReader(old_filter));

		try {

			ch = m_lexer.nextToken();

			if( ch != FilterLexer.TOK_LPAREN) {
				throw new UamsIllegalArgumentException("Illegal UAMS filter start.");				
			}

			filter += STR_LPAREN + parseFilter(paramObj, preparedStmt);;

			ch = m_lexer.nextToken();

			if( ch != FilterLexer.TOK_EOF ) {
				throw new UamsIllegalArgumentException("Illegal UAMS filter end.");				
			}

		} catch( IOException e ) {
			throw new UamsIllegalArgumentException(UamsException.getNestedMessage(null,e));
		}

		return filter;
	}

	/**
	 * Called just after a left parenthesis has been consumed; the token that follows decides the
	 * branch, and an item starts with its attribute word.
	 */
	protected String parseFilter(List paramObj, boolean preparedStmt) throws IOException, UamsIllegalArgumentException 
	{
		int ch;

		ch = m_lexer.nextToken();
		switch( ch ) {

			case FilterLexer.TOK_AND:	// and
				return parseAnd(paramObj, preparedStmt);

			case FilterLexer.TOK_OR:	// or
				return parseOr(paramObj, preparedStmt);

			case FilterLexer.TOK_NOT:	// not
				return parseNot(paramObj, preparedStmt);

			case FilterLexer.TOK_WORD:		// word
				return parseItem(paramObj, preparedStmt);

			default:
				throw new UamsIllegalArgumentException("Illegal filter");
		}
	}

	protected String parseAnd(List paramObj, boolean preparedStmt) throws IOException, UamsIllegalArgumentException 
	{
		String text = null;
		// Stays true until a second operand follows, so an AND with a single operand is rejected;
		// operands are joined by " AND ", each wrapped in its own parentheses.
		boolean noSecondArg = true;
		int ch;

		ch = m_lexer.nextToken();
		if( ch != FilterLexer.TOK_LPAREN) {
			throw new UamsIllegalArgumentException("Illegal filter");
		}

		text = STR_LPAREN + parseFilter(paramObj, preparedStmt);

		ch = m_lexer.nextToken();			
		while( ch == FilterLexer.TOK_LPAREN ) {
			noSecondArg = false;
			text += STR_AND + STR_LPAREN + parseFilter(paramObj, preparedStmt);
			ch = m_lexer.nextToken();
		}

		if( ch != FilterLexer.TOK_RPAREN || noSecondArg )
			throw new UamsIllegalArgumentException("Illegal filter");

		return text + STR_RPAREN;
	}

	/**
	 * Same shape as parseAnd with " OR " between operands, and it likewise needs at least two.
	 */
	protected String parseOr(List paramObj, boolean preparedStmt) throws IOException, UamsIllegalArgumentException 
	{
		String text = null;
		boolean noSecondArg = true;
		int ch;

		ch = m_lexer.nextToken();
		if( ch != FilterLexer.TOK_LPAREN)
			throw new UamsIllegalArgumentException("Illegal filter");

		text = STR_LPAREN + parseFilter(paramObj, preparedStmt);

		ch = m_lexer.nextToken();
		while( ch == FilterLexer.TOK_LPAREN ) {
			noSecondArg = false;
			text += STR_OR + STR_LPAREN + parseFilter(paramObj, preparedStmt);
			ch = m_lexer.nextToken();
		}

		if( ch != FilterLexer.TOK_RPAREN || noSecondArg )
			throw new UamsIllegalArgumentException("Illegal filter");

		return text + STR_RPAREN;
	}

	/**
	 * Takes exactly one operand; a second one makes the closing-parenthesis check fail.
	 */
	protected String parseNot(List paramObj, boolean preparedStmt) throws IOException, UamsIllegalArgumentException 
	{
		String text = null;
		int ch;
		ch = m_lexer.nextToken();
		
		if( ch != FilterLexer.TOK_LPAREN ) {
			throw new UamsIllegalArgumentException("Illegal filter");
		}

		text = STR_NOT + STR_LPAREN + parseFilter(paramObj, preparedStmt);
		ch = m_lexer.nextToken();

		if( ch != FilterLexer.TOK_RPAREN )
			throw new UamsIllegalArgumentException("Illegal filter");

		return text + STR_RPAREN;
	}

	protected String parseItem(List paramObj, boolean preparedStmt) throws IOException, UamsIllegalArgumentException 
	{
		String text = null;		
		int ch;

		text = m_lexer.sval;

		SymbolInfo info = null;
		
		if (m_SymTable != null){
			info = m_SymTable.getInfo(text);
		}
		
		// A word the table does not know goes into the SQL text as written, so it must be a plain
		// identifier as isPlainName defines it.
		if (info == null && !isPlainName(text)) {
			throw new UamsIllegalArgumentException("Illegal filter");
		}
		
		text = mapAttr(info, text);

		ch = m_lexer.nextToken();

		switch (ch) {			

			case FilterLexer.TOK_EQUAL:	// equal
				text += parseEqual(info, paramObj, preparedStmt);
				break;

			case FilterLexer.TOK_GREATER:	// greater or equal
				text += parseGreater(info, paramObj, preparedStmt);
				break;

			case FilterLexer.TOK_LESS:	// less or equal
				text += parseLess(info, paramObj, preparedStmt);
				break;
				
			// The presence test reads no value token, so the next token must already be the
			// closing parenthesis.
			case FilterLexer.TOK_PRESENT:	// present
				text += " IS NOT NULL ";
				break;

			default:
				throw new UamsIllegalArgumentException("Illegal filter");

		}

		ch = m_lexer.nextToken();
		
		if( ch != FilterLexer.TOK_RPAREN ) {
			throw new UamsIllegalArgumentException("Illegal filter");
		}

		return text + STR_RPAREN;
	}
	
	/**
	 * Accepts only non-empty names made of letters, digits, '_', '.', '$' and '#'; for example
	 * "a.b_1" passes while "a-b" or "a b" fails.
	 */
	private static boolean isPlainName(String name)
	{
		if (name == null || name.length() == 0)
			return false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '$' && c != '#')
				return false;
		}
		return true;
	}
	
	protected String mapAttr(SymbolInfo info, String val){
		if (info == null)
			return val;
		else{
			return info.getName();
		}
	}
	
	
	protected String parseValue(SymbolInfo info, List paramObj, boolean preparedStmt ) throws IOException, UamsIllegalArgumentException 
	{
		if( preparedStmt ) {
			return parsePreparedValue(info, paramObj, preparedStmt);
		}
		return parseSimpleValue(info, paramObj, preparedStmt);
	}

	/**
	 * Inlines the current token as an SQL literal chosen by the symbol's type code. Numeric codes
	 * round-trip through the wrapper class, so "007" with code 2 becomes 7, and text that does not
	 * parse raises UamsIllegalArgumentException. Code 9 gives "true" only for text equal to true
	 * ignoring case, and "false" otherwise. Code 5 keeps just the first character after trimming,
	 * quoted.
	 */
	protected String parseSimpleValue(SymbolInfo info, List paramObj, boolean preparedStmt ) throws IOException, UamsIllegalArgumentException 
	{
		String text = m_lexer.sval;

		// type 1 = string, the default for unknown symbols
		int type = info == null ? 1 : info.getType(); 
		try{
			switch (type){
				case 1: 	text = "'" + unescapeString(text)+ "'"; break;
				case 2: 	text = new Integer(text).toString(); break;
				case 4: 	text = new Long(text).toString(); break;
				case 3: 	text = new Short(text).toString(); break;
				case 9: 	text = new Boolean(text).toString(); break;
				case 6: 	text = new Byte(text).toString(); break;
				case 5: 	text = "'" + unescapeString(String.valueOf(text.trim().charAt(0))) + "'"; break;
				case 7: 	text = new Float(text).toString(); break;
				case 8: 	text = new Double(text).toString(); break;
				default : throw new UamsIllegalArgumentException("Illegal type for " + info.getName());
			}
		}catch(NumberFormatException e){
			throw new UamsIllegalArgumentException("Illegal value for type of " + info.getName());
		}

		return text;
	}
	
	/**
	 * Same type dispatch as parseSimpleValue, but the typed value goes into paramObj and "?" takes
	 * its place. paramObj must be non-null here, and values are added in the order the items are
	 * met.
	 */
	protected String parsePreparedValue(SymbolInfo info, List paramObj, boolean preparedStmt ) throws IOException, UamsIllegalArgumentException 
	{
		String text = m_lexer.sval;
		
		int type = info == null ? 1 : info.getType();
		
		try{
			switch (type){
				case 1: 	paramObj.add(unescapeString(text)); break;	//string and symbloic will come here 
				case 2: 	paramObj.add(new Integer(text)); break;
				case 4: 	paramObj.add(new Long(text)); break;
				case 3: 	paramObj.add(new Short(text)); break;
				case 9: 	paramObj.add(new Boolean(text)); break;
				case 6: 	paramObj.add(new Byte(text)); break;
				case 5: 	paramObj.add(new Character(text.trim().charAt(0))); break;
				case 7: 	paramObj.add(new Float(text)); break;
				case 8: 	paramObj.add(new Double(text)); break;
				default : throw new UamsIllegalArgumentException("Illegal type for " + info.getName());
			}
		}catch(NumberFormatException e){
			throw new UamsIllegalArgumentException("Illegal value for type of " + info.getName());
		}
		
		return "?";

	}

	protected String parseGreater(SymbolInfo info, List paramObj, boolean preparedStmt ) throws IOException, UamsIllegalArgumentException 
	{
		// Moves onto the value token so parseValue can read its sval.
		m_lexer.nextToken();
		return STR_GREATER + parseValue(info, paramObj, preparedStmt);
	}
	
	protected String parseLess(SymbolInfo info, List paramObj, boolean preparedStmt ) throws IOException, UamsIllegalArgumentException 
	{
		m_lexer.nextToken();
		return STR_LESS + parseValue(info, paramObj, preparedStmt);
	}

	protected String parseEqual(SymbolInfo info, List paramObj, boolean preparedStmt ) throws IOException, UamsIllegalArgumentException 
	{
		String text = new String();
		// A word containing '*' becomes a LIKE pattern with each '*' turned into '%'. For example,
		// abc* gives LIKE 'abc%'. Number and float tokens are always compared with "=".
		int ch = m_lexer.nextToken();
		switch( ch ) {			
			case FilterLexer.TOK_WORD:		// word
				text = m_lexer.sval.replace('*', '%');
					
				// Equal text after the replacement means the word had no '*'.
				if (text.compareTo(m_lexer.sval) == 0) {
					text = STR_EQUAL + parseValue(info, paramObj, preparedStmt);	
					break;
				}

				/*Set lexer to modified value, because, parseValue call 
				 * to it to take an active field sval*/
				m_lexer.sval = text; 
				
				text = STR_LIKE + parseValue(info, paramObj, preparedStmt);
				break;
				
			case FilterLexer.TOK_NUMBER:		// number
			case FilterLexer.TOK_FLOAT:		// float
				text = STR_EQUAL + parseValue(info, paramObj, preparedStmt);
				break;

			default:
				throw new UamsIllegalArgumentException("Illegal filter");
		}
		return text;
	};
	
	
	protected String unescapeString(String str)
	{
		if( str == null || str.trim().equals("")) {
			return str;
		}
		
		StringBuffer outputStr = new StringBuffer();
		boolean goOn = true;
		int i = 0;
		
		int strLength = str.length();
		
		while ( goOn )
		{
			if( i >= strLength ) {
				goOn = false;
				break;
			}
			
			// The escape needs six characters from i, which i < strLength - 5 ensures; if the four
			// characters are not hex, the backslash is copied as a normal character and scanning
			// goes on.
			if( str.charAt(i) == '\\' && i < strLength - 5 && str.charAt(i + 1) == 'u' ) {
				try {
					int uniValue = Integer.parseInt(str.substring(i + 2, i + 6).toString(), 16);
					i += 6;
					outputStr.append((char)uniValue);
					// An escaped quote is doubled like a literal one.
					if( (char)uniValue == '\'' ) {
						outputStr.append((char)uniValue);
					}
					continue;
				} catch (java.lang.NumberFormatException e) {}
			}
			outputStr.append(str.charAt(i));
			
			if( str.charAt(i) == '\'' ) {
				outputStr.append(str.charAt(i));
			}
			
			i++;
		}
		
		return outputStr.toString();
	}
	
	/**
	 * Builds a symbol table from a translation string, waits ten seconds, then prints the WHERE
	 * text for a sample filter.
	 */
	public static void main( String[] args ) throws Exception
	{
		Thread.sleep(10000);
		
		String translations = "sid:UAMS_SID:String, uid:UAMS_UID:String, idle:IDLE:integer, expiration:EXPR:long";
		
        HashSymbolTable symTable = new HashSymbolTable(translations);
        
		String filter = 
		"(expiration <= 1234567890)"; 
		
		// Convert to SQL
        SQLFilterParser parser = new SQLFilterParser(symTable);
        String wherePartFilter = parser.convert(filter);
        System.out.println("parsed: " + wherePartFilter);

	}
	

};
