/*
 * Splits a filter string into tokens for the filter parsers, one per nextToken call: the token
 * code is returned, its text goes in sval and any numeric value goes in nval or fval. One
 * character of lookahead is kept in ch, and each branch leaves ch on the first character after its
 * token so the next call starts there. The first call primes ch from the reader. Spaces, tabs and
 * newlines between tokens are skipped, but spaces inside a word are kept and only trimmed from its
 * ends.
 */
package mellano.uamsimpl.shared.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class FilterLexer  {


	static public final int TOK_ERROR  = -1;
	static public final int TOK_EOF    =  0;
	static public final int TOK_WORD   =  1;
	static public final int TOK_NUMBER =  2;
	static public final int TOK_FLOAT  =  3;
	static public final int TOK_AND    = 10;
	static public final int TOK_OR     = 11;
	static public final int TOK_NOT    = 12;
	static public final int TOK_EQUAL  = 13;
	static public final int TOK_APPROX = 14;
	static public final int TOK_GREATER= 15;
	static public final int TOK_LESS   = 16;
	static public final int TOK_STAR   = 17;
	static public final int TOK_LPAREN = 18;
	static public final int TOK_RPAREN = 19;
	static public final int TOK_PRESENT= 20;
	static public final	int TOK_COLONS = 21;
	static public final int TOK_DN     = 22;
	static public final int TOK_GET	   = 23;

	/**
	 * The characters convert inserts for a '*' wildcard; compareString treats a value containing
	 * either of them as a regular expression.
	 */
	static final public String WIDE_CHARS = ".*";

	protected final int 	CH_EOF	    = -1;
	protected final char 	CH_TAB	    = '\t';
	protected final char	CH_NL		= '\n';
	protected final char	CH_SPC		= ' ';
	protected final char 	CH_AND		= '&';
	protected final char	CH_OR		= '|';
	protected final char	CH_NOT		= '!';
	protected final char	CH_EQUAL	= '=';
	protected final char	CH_APPROX	= '~';
	protected final char	CH_GREATER	= '>';
	protected final char	CH_LESS		= '<';
	protected final char	CH_STAR		= '*';
	protected final char	CH_COLONS	= ':';
	protected final char 	CH_LPAREN	= '(';
	protected final char 	CH_RPAREN	= ')';

	protected BufferedReader reader  ;
	protected int 			 ch;
	protected boolean		 first;
	protected StringBuffer	 strbuf;

	public String sval  ;
	public long   nval  ;
	public double fval  ;

	public FilterLexer(Reader in) {
		this.reader = new BufferedReader(in);
		first = true;
	}

	public FilterLexer(Reader in ,int size) {
		this.reader = new BufferedReader(in,size);
		first = true;
	}

	public int nextToken()throws IOException {


		if( first ) {
			ch = reader.read();
			first = false;
		}
		// strip white spaces
		while( (ch == ' ') || (ch == '\t') || (ch == '\n')) {
			ch = reader.read();
		}

		switch (ch) {
			case CH_EOF:
				return TOK_EOF;
			case CH_AND:
				ch = reader.read();
				sval = String.valueOf(CH_AND);
				return TOK_AND;
			case CH_OR:
				ch = reader.read();
				sval = String.valueOf(CH_OR);
				return TOK_OR;
			case CH_NOT:
				ch = reader.read();
				sval = String.valueOf(CH_NOT);
				return TOK_NOT;
			case CH_EQUAL:
				// Looks two characters ahead for =*, which counts as the present test only when
				// the '*' is followed by whitespace or ')'; otherwise the reader is reset and the
				// '*' is read again to start the next token, so =*) gives TOK_PRESENT with ch at
				// ')', while =*x gives TOK_EQUAL followed by the word *x.
				reader.mark(3);
				ch = reader.read();
				if(ch == CH_STAR) {//peek another char
					ch = reader.read();
					if (ch == CH_TAB || ch == CH_NL || ch == CH_SPC || ch == CH_RPAREN) {
						sval = String.valueOf(CH_EQUAL)+String.valueOf(CH_STAR);
						return TOK_PRESENT;
					} else {
						reader.reset();//set back to mark
						ch = reader.read();
						sval = String.valueOf(CH_EQUAL);
						return TOK_EQUAL;
					}
				}
				else {
					sval = String.valueOf(CH_EQUAL);
					return TOK_EQUAL;
				}
			// '~', '>' and '<' are valid only when followed by '='; alone they give TOK_ERROR,
			// with ch left on the following character.
			case CH_APPROX:
				ch = reader.read();
				sval = String.valueOf(CH_APPROX);
				if(ch == CH_EQUAL) {
					ch = reader.read();
					sval += String.valueOf(CH_EQUAL);
					return TOK_APPROX;
				}
				return TOK_ERROR;
			case CH_GREATER:
				ch = reader.read();
				sval = String.valueOf(CH_GREATER);
				if(ch == CH_EQUAL) {
					ch = reader.read();
					sval += String.valueOf(CH_EQUAL);
					return TOK_GREATER;
				}
				return TOK_ERROR;
			case CH_LESS:
				ch = reader.read();
				sval = String.valueOf(CH_LESS);
				if(ch == CH_EQUAL) {
					ch = reader.read();
					sval += String.valueOf(CH_EQUAL);
					return TOK_LESS;
				}
				return TOK_ERROR;
			case CH_LPAREN:
				ch = reader.read();
				sval = String.valueOf(CH_LPAREN);
				return TOK_LPAREN;
			case CH_RPAREN:
				ch = reader.read();
				sval = String.valueOf(CH_RPAREN);
				return TOK_RPAREN;
			// After ':', '=' gives TOK_GET, "dn" gives TOK_DN, 'd' followed by anything else is an
			// error, and any other character leaves a lone TOK_COLONS.
			case CH_COLONS:
				ch = reader.read();
				sval = String.valueOf(CH_COLONS);
				if( ch == CH_EQUAL){
					ch = reader.read();
					sval += String.valueOf(CH_EQUAL);
					return TOK_GET;

				} else if( ch == 'd') {
					ch = reader.read();
					if (ch == 'n'){
						ch = reader.read();
						sval += "dn";
						return TOK_DN;
					}else
						return TOK_ERROR ;
				}
				return TOK_COLONS;

			case '+':

			case '-':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// A sign or digit starts a number candidate: digits, then an optional '.' and
				// fraction digits; it is a number only if whitespace or ')' follows, so 12) gives
				// TOK_NUMBER 12 and 1.5 followed by a space gives TOK_FLOAT.
				strbuf = new StringBuffer();
				boolean isFloat = false , isNumber = false;
				strbuf.append((char)ch);
				ch = reader.read();
				while('0'<=ch && ch <='9') {
					strbuf.append((char)ch);
					ch = reader.read();
					}
				if(ch == '.') { // the number is a float
					strbuf.append((char)ch);
					ch = reader.read();
					while('0'<=ch && ch <='9') {
						strbuf.append((char)ch);
						ch = reader.read();
					}
				isFloat = true;
				}
				if( (ch == CH_TAB)  || (ch == CH_NL)  || (ch == CH_SPC)|| (ch == CH_RPAREN)) {
					isNumber = true;
				}
				if(isNumber) {
					sval = strbuf.toString();
					// A candidate that does not parse, such as a lone + before ')', yields
					// TOK_ERROR.
					try {
						if(isFloat) {
							fval = (new Double(strbuf.toString())).doubleValue();
							return TOK_FLOAT;
						}
						else {
							nval = Long.parseLong(strbuf.toString());
							return TOK_NUMBER;
						}
					} catch (NumberFormatException e) {
						return TOK_ERROR;
					}
				} else {
					// Any other following character, including end of input, makes the text a word
					// instead: 12ab= gives TOK_WORD 12ab, and 42 at the very end gives TOK_WORD
					// 42.
					if (ch != CH_EOF) {
						strbuf.append((char)ch);
						ch = reader.read();
					}
					while((ch != CH_EOF)&&(ch != CH_EQUAL)&&(ch != CH_APPROX)&&(ch != CH_GREATER)
					     &&(ch != CH_LESS)&&(ch != CH_LPAREN)&&(ch != CH_RPAREN)&&(ch != CH_AND)
					     &&(ch != CH_OR)&&(ch != CH_NOT)&&(ch != CH_COLONS)) {
						strbuf.append((char)ch);
						ch = reader.read();
					}

					sval = strbuf.toString().trim();
					return TOK_WORD;
				}
			// A word runs until end of input or an operator or parenthesis character; '*', '.',
			// '+' and spaces do not end it.
			default://word chars
				strbuf = new StringBuffer();
				strbuf.append((char)ch);
				ch = reader.read();
				while((ch != CH_EOF)&&(ch != CH_EQUAL)&&(ch != CH_APPROX)&&(ch != CH_GREATER)&&(ch != CH_LESS)
				&&(ch != CH_LPAREN)&&(ch != CH_RPAREN)&&(ch != CH_AND)&&(ch != CH_OR)&&(ch != CH_NOT)&&(ch != CH_COLONS)) {
					strbuf.append((char)ch);
					ch = reader.read();
				}

				sval = strbuf.toString().trim();
				return TOK_WORD;
		}
	}
}
