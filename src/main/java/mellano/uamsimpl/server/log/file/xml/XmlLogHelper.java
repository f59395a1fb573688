/*
 * Builds the fixed text of an XML debug log that a browser can show as an HTML table: an XSLT
 * stylesheet, a complete wrapper document, and a separate header and footer that go around
 * streamed log records. Each wrapper links to a stylesheet named after the given file name plus
 * ".xsl". The stylesheet reads uams_debug_log/uams_log_event elements whose child names match
 * those XmlLogModule writes, so both sides must change together. All methods are static and hold
 * no state.
 */
package mellano.uamsimpl.server.log.file.xml;

public class XmlLogHelper {
	
	/**
	 * Returns the stylesheet. It renders one gray row per uams_log_event with its position, a
	 * colored level label, and the date, timestamp, process, system, host, session_id and
	 * principal. Below that row comes one row per attribute, with its line children joined by
	 * <br/>. A level cell is written only when severity equals one of the six four-digit strings
	 * tested. A non-null sort_param is inserted as an xsl:sort right after the opening for-each,
	 * where XSLT requires sort elements to stand; null inserts just a newline.
	 */
	public static String getXslt(String target_name, String sort_param) {
		String xslt = 
			"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" +

			"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n" +
			"    <xsl:template match=\"/\">\n" +
			"        <html>\n" +
			"            <body>\n" +
			"                <h2>UAMS Debug Log</h2>\n" +
			"                \n" +
			"                <table width=\"1200\" border=\"1\">\n" +
			"                    <tr bgcolor=\"#408080\">\n" +
			"                        <th width=\"30\">#</th>\n" +
			"                        <th width=\"100\">Level</th>\n" +
			"                        <th width=\"300\">Date</th>\n" +
			"                        <th width=\"150\">Timestamp</th>\n" +
			"                        <th width=\"80\">Process</th>\n" +
			"                        <th width=\"300\">System</th>\n" +
			"                        <th width=\"80\">Host</th>\n" +
			"                        <th width=\"80\">Ticket</th>\n" +
			"                        <th width=\"80\">Principal</th>\n" +
			"                    </tr>\n" +
			"                    \n" +
			"                    \n" +
			"                    <xsl:for-each select=\"uams_debug_log/uams_log_event\">\n" +
									(sort_param != null ? "                    <xsl:sort select=\"" + sort_param+ "\"/>" : "\n") +
			"                        \n" +
			"                        <tr bgcolor=\"#CCCCCC\">\n" +
			"                            <td width=\"30\"><xsl:number/></td>\n" +
			"                            <xsl:if test=\"severity = '0001'\"><td width=\"100\"><font color=\"#FF0000\">Fatal</font></td></xsl:if>\n" +
			"                            <xsl:if test=\"severity = '0002'\"><td width=\"100\"><font color=\"#FF00FF\">Error</font></td></xsl:if>\n" +
			"                            <xsl:if test=\"severity = '0004'\"><td width=\"100\"><font color=\"#FFFF00\">Warning</font></td></xsl:if>\n" +
			"                            <xsl:if test=\"severity = '0008'\"><td width=\"100\"><font color=\"#00FF00\">Info</font></td></xsl:if>\n" +
			"                            <xsl:if test=\"severity = '0016'\"><td width=\"100\"><font color=\"#0000FF\">Trace</font></td></xsl:if>\n" +
			"                            <xsl:if test=\"severity = '0032'\"><td width=\"100\"><font color=\"#0000FF\">Debug</font></td></xsl:if>\n" +
			"                            <td width=\"300\"><xsl:value-of select=\"date\"/></td>\n" +
			"                            <td width=\"150\"><xsl:value-of select=\"timestamp\"/></td>\n" +
			"                            <td width=\"80\"><xsl:value-of select=\"process\"/></td>\n" +
			"                            <td width=\"300\"><xsl:value-of select=\"system\"/></td>\n" +
			"                            <td width=\"80\"><xsl:value-of select=\"host\"/></td>\n" +
			"                            <td width=\"80\"><xsl:value-of select=\"session_id\"/></td>\n" +
			"                            <td width=\"80\"><xsl:value-of select=\"principal\"/></td>\n" +
			"                        </tr>\n" +
			"                        \n" +
			"                        <xsl:for-each select=\"attributes/attribute\">\n" +
			"                            <tr>\n" +
			"                                <td colspan=\"2\"><xsl:value-of select=\"@name\"/></td>\n" +
			"                                <td colspan=\"7\"><xsl:for-each select=\"line\"><xsl:value-of select=\"current()\"/><br/></xsl:for-each></td>\n" +
			"                            </tr>\n" +
			"                        </xsl:for-each>\n" +
			"                        \n" +
			"                    </xsl:for-each>\n" +
			"                    \n" +
			"                </table>\n" +
			"            </body>\n" +
			"        </html>\n" +
			"    </xsl:template>\n" +
			"    \n" +
			"</xsl:stylesheet>";
		return xslt;
	}

	/**
	 * Returns a whole document: an empty uams_debug_log root holding only a placeholder comment,
	 * linked to fileName.xsl, with fileName inserted unescaped.
	 */
	public static String getXmlWrapping(String fileName) {
		String xml = 
			"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" +
			"<?xml-stylesheet type=\"text/xsl\" href=\"" + fileName + ".xsl\"?>\n" +
			"\n" +
			"<uams_debug_log>\n" +
			"\n" +
			"   <!-- Insert UAMS debug log content here -->    \n" +
			"\n" +
			"</uams_debug_log>";
		return xml;
	}
	
	/**
	 * Returns only the prolog, the stylesheet link and the opening root tag. The result is
	 * well-formed XML only once records and then getXmlWrappingFooter follow it.
	 */
	public static String getXmlWrappingHeader(String fileName, String sort_param, String target) {
		// With fileName "log" and sort_param "date" the link is "log.xsl?sort_param=date", and the
		// surrounding quotes are part of href in both branches.
		String href = sort_param != null ? 
				("\"" + fileName + ".xsl?sort_param=" + sort_param + "\"") : 
				("\"" + fileName + ".xsl\"");
		
		String xml = 
			"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" +
			"<?xml-stylesheet type=\"text/xsl\" href=" + href + "?>\n" +
			"\n" +
			"<uams_debug_log>\n";
		return xml;		
	}
	
	public static String getXmlWrappingFooter() {
		return "\n</uams_debug_log>\n";		
	}
	
}
