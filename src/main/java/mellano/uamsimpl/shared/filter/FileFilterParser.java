/*
 * Evaluates an LDAP-style prefix filter such as (&(cn=jo*)(age>=18)) against one UamsObject and
 * returns whether the object matches; the result is computed during parsing instead of from a
 * built tree. convert turns each '*' into the regular-expression wildcard. A FilterLexer then
 * feeds tokens to the recursive parse methods, which all consume from that one lexer. parseItem
 * maps the attribute name through the symbol table, fetches the attribute's values through the
 * access adapter and hands them to compare. Compiled patterns are cached in an LRU table keyed by
 * pattern text.
 */
package mellano.uamsimpl.shared.filter;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.SimpleResourcePoolBase;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;

import org.apache.regexp.RE;

public class FileFilterParser {

	public static final String STR_LPAREN = " ( ";
	public static final String STR_RPAREN = " ) ";
	public static final String STR_AND	  = " AND ";
	public static final String STR_OR	  = " OR ";
	public static final String STR_NOT	  = " NOT ";
	public static final String STR_EQUAL  = " = ";
	public static final String STR_LIKE	  = " LIKE ";
	public static final String STR_GREATER= " >= ";
	public static final String STR_LESS	  = " <= ";

	protected SymbolTable m_SymTable;
	protected UamsObjectAccessAdapter adapter;
	protected LRUTable reCache;
	/**
	 * Upper bound on the number of distinct regular-expression patterns kept in reCache.
	 */
	protected static int DEFAULT_RE_CACHE_SIZE = 50;

	public FileFilterParser(SymbolTable SymTable) {

	   m_SymTable = SymTable;
	   adapter = new UamsObjectAccessAdapterImpl();
	   reCache = new LRUTable(DEFAULT_RE_CACHE_SIZE);
	}

	 /**
	  * Creates a parser that uses the given access adapter instead of
	  * the default one.
	  */
	 public FileFilterParser(SymbolTable SymTable,UamsObjectAccessAdapter adapt) {

	   m_SymTable = SymTable;
	   adapter = adapt;
	   reCache = new LRUTable(DEFAULT_RE_CACHE_SIZE);
	}



	/**
	 * 	filter := 	"(" filtercomp ")"		| this cannot happen in the input
	 * 				"(" filter ")"
	 *
	 * 	filtercomp := "&" filterlist
	 * 			   | "|" filterlist
	 * 			   | "!" filter
	 * 			   |"=" attr "=*" -- present operator
	 *
	 * 	filter list := filter
	 * 				|
	 * 				| filter filterlist
	 *
	 * 	-- attr <= or >= is a comparison operator (attr can be composite)
	 *
	 */

	public boolean convert(String old_filter,UamsObject i_uobj)
		throws UamsIllegalArgumentException {
		// A null or blank filter matches every object.
		if( old_filter == null || old_filter.trim().equals("")) return true;
		char filterChars[] = new char[old_filter.length()];
		old_filter.getChars(0, old_filter.length(), filterChars,0);
		String new_filter = new String("");

		// convert each '*' to the regular expression wildcard '.*'

		for( int i=0 ; i<filterChars.length ; i++)
			if( filterChars[i] == '*' )
				new_filter+=".*";
			else
				new_filter+=filterChars[i];

		// For example (cn=jo*) becomes (cn=jo.*); the lexer reads '.' and '*' as ordinary word
		// characters, so the wildcard stays inside the value token.
		FilterLexer m_lexer = new FilterLexer(new StringReader(new_filter));
		try {
			int ch = m_lexer.nextToken();
			// The filter must open with '('; parseFilter then reads the operator or attribute that
			// follows it, and tokens after the outermost group are not read.
			if(ch != FilterLexer.TOK_LPAREN)
				throw new UamsIllegalArgumentException("Illegal filter-1");

	   		boolean res = parseFilter(i_uobj,m_lexer);

		return res;
		} catch(IOException e) {
			throw new UamsIllegalArgumentException(UamsException.getNestedMessage(null,e));
		}
 	}

	protected boolean parseFilter(UamsObject i_uobj,FilterLexer m_lexer)
		throws IOException, UamsIllegalArgumentException {
		int ch ;

		// Called just after a '(' is consumed: a word starts a comparison, while '&', '|' and '!'
		// start a compound filter.
		ch = m_lexer.nextToken();
		switch(ch) {
			case FilterLexer.TOK_WORD:
				return parseItem(i_uobj,m_lexer);
			case FilterLexer.TOK_AND:
				return parseAnd(i_uobj,m_lexer);
			case FilterLexer.TOK_OR:
				return parseOr(i_uobj,m_lexer);
			case FilterLexer.TOK_NOT:
				return parseNot(i_uobj,m_lexer);
			default:
			throw new UamsIllegalArgumentException("Illegal filter-2");
		}
	}

	protected boolean parseAnd(UamsObject i_uobj,FilterLexer m_lexer)
		throws IOException, UamsIllegalArgumentException {
		boolean noSecondArg = true;
		int ch = m_lexer.nextToken();
		if ( ch != FilterLexer.TOK_LPAREN)
			throw new UamsIllegalArgumentException("Illegal filter-3");
		// AND needs at least two parenthesised operands, so (&(a=1)) is rejected; the loop stops
		// at the first token that is not '(', which in a well-formed filter is the ')' closing
		// this group.
		boolean	res = parseFilter(i_uobj,m_lexer);

		ch = m_lexer.nextToken();

		while(ch == FilterLexer.TOK_LPAREN) {
			noSecondArg = false;
			// parseFilter stays on the left of && so every operand is parsed even after a false
			// result; with the operands swapped, later operands would be skipped and their tokens
			// left in the lexer for the wrong caller.
			res = (parseFilter(i_uobj,m_lexer) && res);
			ch = m_lexer.nextToken();

		}
		if(noSecondArg)
			throw new UamsIllegalArgumentException("Illegal filter-4 : token = " + m_lexer.sval);
		return res;
	}

	protected boolean parseOr(UamsObject i_uobj,FilterLexer m_lexer)
		throws IOException, UamsIllegalArgumentException {
		boolean noSecondArg = true;

		int ch = m_lexer.nextToken();
		if ( ch != FilterLexer.TOK_LPAREN)
			throw new UamsIllegalArgumentException("Illegal filter-5");
		boolean	res = parseFilter(i_uobj,m_lexer);
		ch = m_lexer.nextToken();
		while(ch == FilterLexer.TOK_LPAREN) {
			noSecondArg = false;
			// As in parseAnd, parseFilter comes first so the remaining operands are consumed even
			// once the result is true.
			res = (parseFilter(i_uobj,m_lexer) || res);
			ch = m_lexer.nextToken();
		}
		if(noSecondArg)
			throw new UamsIllegalArgumentException("Illegal filter-6 : token = " + m_lexer.sval);
		return res;
	}

	protected boolean parseNot(UamsObject i_uobj,FilterLexer m_lexer)
		throws IOException, UamsIllegalArgumentException {
		int ch = m_lexer.nextToken();
		if ( ch != FilterLexer.TOK_LPAREN)
			throw new UamsIllegalArgumentException("Illegal filter-7");
		// NOT takes exactly one operand and checks the closing ')' itself.
		boolean res = ! parseFilter(i_uobj,m_lexer);
		ch = m_lexer.nextToken();
		if ( ch != FilterLexer.TOK_RPAREN)
			throw new UamsIllegalArgumentException("Illegal filter-8");
		return res;
	}

	protected boolean parseItem(UamsObject i_uobj,FilterLexer m_lexer)
		throws IOException, UamsIllegalArgumentException {

		String text = null;

		text = m_lexer.sval;
		SymbolInfo info = null;
		if(m_SymTable != null)
			info = m_SymTable.getInfo(text);
		text = mapAttr(info, text);

		Enumeration attr = null;
		try {
			attr = adapter.getAttributeByName(i_uobj,text);
		} catch(UamsException ex) {
			throw new UamsIllegalArgumentException(UamsException.getNestedMessage(null,ex));
		}
		int ch = m_lexer.nextToken();
		boolean res;
		switch(ch) {
			case FilterLexer.TOK_EQUAL:
			case FilterLexer.TOK_GREATER:
			case FilterLexer.TOK_LESS:
				// A null enumeration means the object lacks the attribute, so any comparison is
				// false, while the present test is true only when the attribute exists.
				res = ((attr == null) ? false : compare(attr,ch,m_lexer));
			break;
			case FilterLexer.TOK_PRESENT:
				res = (attr != null);
			break;
			default :
				throw new UamsIllegalArgumentException("Illegal filter-9");

		}

		ch = m_lexer.nextToken();
		if ( ch != FilterLexer.TOK_RPAREN)
			throw new UamsIllegalArgumentException("Illegal filter-10");
		return res;
	}

	protected String mapAttr(SymbolInfo info, String val) {

		if(info == null)
			return val;

		return info.getName();
	}

	protected boolean compare(Enumeration attr,int relation,FilterLexer m_lexer)
		throws IOException, UamsIllegalArgumentException {

		// The value token is read once, before the loop, and matched against each attribute value
		// in turn; the first value that satisfies the relation makes the result true, and an
		// attribute with no values gives false.
		int ch = m_lexer.nextToken();
		double dVal = 0;
		String sVal = null;
		double lexVal = 0;

		while(attr.hasMoreElements()) {
		switch(ch) {
		case FilterLexer.TOK_WORD:
					sVal = attr.nextElement().toString();
					if(compareString(sVal,m_lexer.sval,relation)) return true;
			 break;
		case FilterLexer.TOK_NUMBER:
		case FilterLexer.TOK_FLOAT:
			Object value  = attr.nextElement();
			// A numeric token is compared numerically only with Number values, and any other value
			// is compared as a string with the token text; e.g. values {"5", 7} with (age>=6): "5"
			// against "6" fails as strings, then 7.0 >= 6.0 succeeds.
			if(!(value instanceof Number)) {
				sVal = value.toString();
				if(compareString(sVal,m_lexer.sval,relation)) return true;
			}
			else {
				lexVal = ((ch == FilterLexer.TOK_NUMBER) ? (double)m_lexer.nval : m_lexer.fval);
				dVal = ((Number)value).doubleValue();
				if(compareNumber(dVal,lexVal,relation))return true;
			}
			break;
		default :
			throw new UamsIllegalArgumentException("Illegal token type");
		}
		}
		return false;
	}

  private boolean compareString(String sVal,String lexVal, int relation)
	throws UamsIllegalArgumentException{

	// look for the wide chars ".*" in the lexVal; if found, lexVal
	// is handled as a regular expression

	boolean strRes = false;
	char ch[] = new char[FilterLexer.WIDE_CHARS.length()];
	FilterLexer.WIDE_CHARS.getChars(0,FilterLexer.WIDE_CHARS.length(),ch,0);
	// The value is treated as a regular expression when it contains '.' or '*', which covers every
	// value where convert replaced a '*'.
	int i = 0, inxOfWide = lexVal.indexOf(ch[i],0);

	while((i<ch.length)&&(inxOfWide==-1)){
		inxOfWide = lexVal.indexOf(ch[i],0);
		i++;
	}

	switch(relation){
		 case FilterLexer.TOK_EQUAL:
		 	if (inxOfWide == -1){
				if (sVal.equals(lexVal))
					strRes = true;
			}else {
				// Any exception in this branch, including a pattern that fails to compile, is
				// printed and leaves the result false instead of propagating.
				try{
				// Each distinct pattern text gets one pool of compiled RE objects stored in the
				// LRU cache; a match borrows an RE from the pool and returns it afterwards.
				CacheResult chachedRes = reCache.get(lexVal);
				class REsPool extends SimpleResourcePoolBase {
					String pattern;
					REsPool(String i_pattern){this.pattern = i_pattern;}
					protected Object createResource()throws UamsException {
						try {
							RE regExp = new RE(pattern);
							return regExp;
						} catch(Exception rex){
						   String msg = UamsException.getNestedMessage(rex);
						   throw new UamsOperationException(msg);
						}
					}
				} // REsPool - inner class
				REsPool resPool;
				if (chachedRes == null){
					// The pattern is anchored at the start and must end on a word boundary: the
					// value jo.* becomes ^jo.*\b, which matches john.
					resPool = new REsPool("^"+lexVal+"\\b");
					reCache.put(lexVal,resPool,0);
				} else
					resPool = (REsPool)chachedRes.getObject();

				RE regExp = (RE)resPool.getResource();
				boolean matchRes = regExp.match(sVal);
				resPool.releaseResource(regExp);
				if (matchRes)
						strRes = true;
			}catch(Exception e){System.out.println("RE.match failure: " + e);e.printStackTrace();}
		}
		break;
		case FilterLexer.TOK_GREATER:
			// >= and <= compare strings with String.compareTo, so they are case-sensitive, e.g.
			// "b" >= "abc" holds; a wildcard value is rejected for these relations.
			if (inxOfWide != -1)
				throw new UamsIllegalArgumentException("Illegal relation for regular expr");
			if (sVal.compareTo(lexVal) >= 0)
				strRes = true;
		break;
		case FilterLexer.TOK_LESS:
			if (inxOfWide != -1)
				throw new UamsIllegalArgumentException("Illegal relation for regular expr");
			if (sVal.compareTo(lexVal) <= 0)
				strRes = true;
		break;
		default:
			throw new UamsIllegalArgumentException("Illegal relation filter");
	}
	return strRes;
 }

 private boolean compareNumber(double dVal,double lexVal,int relation)
	throws UamsIllegalArgumentException{

	boolean res = false;

	// Plain double comparison; integer tokens are widened, so (size>=10) matches a value of 10.0.
	switch(relation){
		 case FilterLexer.TOK_EQUAL:
		 	if (dVal == lexVal)
				res = true;
		break;
		case FilterLexer.TOK_GREATER:
			if (dVal >= lexVal)
				res = true;
		break;
		case FilterLexer.TOK_LESS:
			if (dVal <= lexVal)
				res = true;
		break;
		default:
			throw new UamsIllegalArgumentException("Illegal relation filter");
	}
	return res;
 }
 }
