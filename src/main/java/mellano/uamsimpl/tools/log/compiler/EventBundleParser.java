/*
 * Reads, validates and writes XML event bundle documents against a DTD that is finished at class
 * load. Its fixed element declarations are joined with an event attribute list built from the
 * severity and facility names that UamsLog reports. A validating parse copies the input to a
 * temporary file with the DTD inserted after the first line, parses that copy and then deletes it.
 * buildDom and writeDom make and store bundles with no DOCTYPE, so their output can later be
 * parsed with validation. main parses one file with validation and echoes the tree to standard
 * output.
 */
package mellano.uamsimpl.tools.log.compiler;

import mellano.uams.log.UamsLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class EventBundleParser
{

	/**
	 * Holds only the opening part of the internal DTD subset; it is usable for validation only
	 * after the static block below appends the event declaration and the closing bracket.
	 */
	public static String EVENT_BUNDLE_DTD =
		"<!DOCTYPE eventbundle [ \n" + 
	    "\t<!ELEMENT eventbundle ( attributes, events)>\n" +
	    "\t<!ELEMENT attributes ( attribute* )>\n" +
	    "\t<!ELEMENT events ( event* )>\n" +
	    "\t<!ELEMENT attribute ( msg )>\n" +
	    "\t<!ATTLIST attribute name ID #REQUIRED type (char|byte|short|int|long|float|double|string|bool|object|char_array|byte_array|short_array|int_array|long_array|float_array|double_array|string_array|bool_array|object_array) #REQUIRED>\n" +
	    "\t<!ELEMENT event ( eventattributes,eventmessages )>\n" +
	    "\t<!ELEMENT eventmessages (message*)>\n" +
	    "\t<!ELEMENT eventattributes (attr*)>\n" +
	    "\t<!ELEMENT message ( #PCDATA )>\n" +  
	    "\t<!ATTLIST message locale CDATA #REQUIRED> \n" +
	    "\t<!ELEMENT msg (#PCDATA)>\n" +
	    "\t<!ELEMENT attr EMPTY >\n" +
	    "\t<!ATTLIST attr name CDATA #REQUIRED> \n" +
	    "\t<!ATTLIST attr1 eid CDATA #REQUIRED> \n" ;
	    
	// The event definition and the closing of the DOCTYPE are built from the known severities and facilities
	static
	{
		// Runs once when the class loads, so every later parse sees the same severity and facility
		// lists.
		String eventDefinition = getEventDefinition();
		EVENT_BUNDLE_DTD += eventDefinition;
	}
	
    /**
     * Returns null for a missing file, a failed copy, a parser setup failure or an IO error;
     * validation or well-formedness errors come out as SAXException, raised by the error handler.
     */
    public static Document parse(File docfile, boolean validation) throws SAXException
    {
    	Document document = null;
    	
    	if( (docfile == null) || (docfile.exists() == false) )
			return null;

    	File file = null;
    	// Without validation the file is parsed as it is and no DTD is added.
    	if( validation )
    		file = createParseFile(docfile);
    	else
    		file = docfile;
    	
    	if( file == null ) return null;
    	
		DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		// Validation here checks against the DOCTYPE that createParseFile wrote into the copy.
		factory.setValidating(validation);
		factory.setIgnoringElementContentWhitespace(true);
    	
		DocumentBuilder builder = null;
		try
		{
			// The DTD is embedded, so external entities are not needed
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			// The handler turns every error and fatal error into a SAXException, so the first
			// validity error ends the parse.
			builder.setErrorHandler(new MyErrorHandler(null));
			document = builder.parse(file);
		   	}
		catch (ParserConfigurationException pce)
		{
			return null;
		}
		catch (IOException ioe)
		{
			return null;
		}
		finally
		{
			// Removes the temporary copy made for validation, also when the document is refused.
			if( validation )
				file.delete();
		}
		
		return document;
    }
    
    /**
     * Copies the document to a temporary file with the DTD inserted after its first line
     */
    public static File createParseFile(File docfile)
    {
    	File file = null;
		BufferedReader in = null;
		BufferedWriter out = null;
	    try
	    {
	    	try
	    	{
		    	String name = docfile.getPath();
		    	// The millisecond clock is appended to the original path, so the copy sits next to
		    	// the source and does not overwrite it.
		    	name += System.currentTimeMillis();
				file = new File(name);
			
				FileInputStream fis = new FileInputStream(docfile);  
				InputStreamReader isr = new InputStreamReader(fis, "utf-8");
				in = new BufferedReader(isr);  
				  
				FileOutputStream fop = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fop, "utf-8");
				out = new BufferedWriter(osw);
			
				// The first line is copied before the DTD because it is taken to be the XML
				// declaration, which must come before a DOCTYPE.
				String line = in.readLine();
				out.write(line + "\n");
				out.write(EVENT_BUNDLE_DTD + "\n");
			
		    	 line = in.readLine();
		    	 while (line != null)  
		    	 {
		    		 out.write(line + "\n");
		    		 line = in.readLine();
		    	 }
	    	}
	    	finally
	    	{
	    		// Both streams are closed even when copying fails; a failure then turns into a
	    		// null return.
	    		if (in != null)
	    			in.close();
	    		if (out != null)
	    			out.close();
	    	}
	    	return file;
	    }
	    catch (IOException ioe)
	    {
	    	return null;
	    } 
    }
    
    /**
     * Joins each name list with a bar inside parentheses, so severities a and b give "severity
     * (a|b)", and ends with "]>" to close the DOCTYPE.
     */
    private static String getEventDefinition()
    {
    	StringBuffer eventDefinition = new StringBuffer()
		 .append("\t<!ATTLIST event eid CDATA #REQUIRED name ID #REQUIRED severity (");		
		 
		 String[] severities = UamsLog.getSeverityNames();
		 for(int i=0; i<severities.length; i++)
		 {
			 if( i > 0 )
				 eventDefinition.append("|");
			 eventDefinition.append(severities[i]);			  
		 }
		
		 eventDefinition.append(") #REQUIRED facility (");
		 
		 String[] facilities = UamsLog.getFacilityNames();
		 for(int i=0; i<facilities.length; i++)
		 {
			 if( i > 0 )
				 eventDefinition.append("|");
			 eventDefinition.append(facilities[i]);
		 }
		 
		 eventDefinition.append(") #REQUIRED>\n")
		 .append("]>");
    	     
    	return eventDefinition.toString();
    }
        
    /**
     * Builds an empty bundle whose root holds attributes and then events, the order the DTD
     * requires; it returns null if no builder can be made.
     */
    public static Document buildDom()
    {
    	Document document = null;
        DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    	try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.newDocument();
		
			Element root = document.createElement("eventbundle");
			document.appendChild(root);
			
			root.appendChild(document.createElement("attributes"));
			root.appendChild(document.createElement("events"));
		}
		catch (ParserConfigurationException pce)
		{
			return null;
		}
		
		return document;
    }

    /**
     * Writes UTF-8 with no DOCTYPE. A validating parse adds the DTD back after the first line, so
     * the XML declaration is written by hand alone on that line and the output is indented.
     */
    public static void writeDom(Document document, File file) throws IllegalArgumentException, TransformerException, IOException
    {
    	// Both arguments are required; a null one throws before the file is opened.
    	if( (document == null) || (file == null) )
    		throw new IllegalArgumentException();
    	
    	TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        DOMSource source = new DOMSource(document);
        
        FileOutputStream fop = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(fop, "utf-8");
		try
		{
			StreamResult result = new StreamResult(osw);
	        
			// The declaration goes to the writer before the transform, so it ends up alone on the
			// first line, where createParseFile expects it.
			osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	        transformer.transform(source, result);
		}
		finally
		{
			osw.close();
		}
    }
    
	/**
	 * Turns SAX errors into SAXException so that parse fails on them, and ignores warnings.
	 */
	private static class MyErrorHandler implements ErrorHandler
	{

	    private PrintWriter out;
	
	    MyErrorHandler(PrintWriter out)
	    {
	        this.out = out;
	    }
	
	    /**
	     * Returns a string describing parse exception details
	     */
	    private String getParseExceptionInfo(SAXParseException spe)
	    {
	        // A parse error without a system id is reported as URI=null instead of failing while
	        // the message is built.
	        String systemId = spe.getSystemId();
	        if (systemId == null)
	        {
	            systemId = "null";
	        }
	
	        String info = "URI=" + systemId + " Line=" + spe.getLineNumber() +
	            ": " + spe.getMessage();
	        return info;
	    }
	    
	    // The following methods are standard SAX ErrorHandler methods.
	
	    public void warning(SAXParseException spe) throws SAXException
	    {
	        // Warnings are ignored
	    }
	    
	    /**
	     * Both validity errors and fatal errors are thrown, so an invalid bundle is rejected as
	     * firmly as malformed XML.
	     */
	    public void error(SAXParseException spe) throws SAXException
	    {
	        String message = "Error: " + getParseExceptionInfo(spe);
	        throw new SAXException(message);
	    }
	
	    public void fatalError(SAXParseException spe) throws SAXException
	    {
	        String message = "Fatal Error: " + getParseExceptionInfo(spe);
	        throw new SAXException(message);
	    }
	}
	
    /**
     * Expects exactly one file name and exits with status 1 otherwise.
     */
    static public void main(String[] argv)
    {
    	Document document = null;
        
        if (argv.length != 1)
        {
            System.err.println("Usage: java DomEcho filename");
            System.exit(1);
        }

        File f = new File(argv[0]);
        
        try
		{
			// A SAXException only has its message printed; the document stays null and the null
			// check below ends the run.
			document = EventBundleParser.parse(f, true);
		}
		catch (SAXException sxe)
		{
			System.out.println(sxe.getMessage());
		}
		
		// Exits with status 0 even after a failed parse.
		if( document == null )
		{
			System.out.println("++++Parse failed");
			System.exit(0);
		}
        
        try
        {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(System.out);
            // A transformer with no stylesheet copies the tree as it is, so the parsed document,
            // DTD defaults included, is printed as XML.
            transformer.transform(source, result);
        }
        catch (TransformerConfigurationException tce)
        {
            System.out.println ("\n** Transformer Factory error");
            System.out.println("   " + tce.getMessage() );
            
            // The nested cause is printed when there is one, because it usually shows the real
            // failure better than the wrapper does.
            Throwable x = tce;
            if (tce.getException() != null) {
                x = tce.getException();
            }
            x.printStackTrace();
        }
        catch (TransformerException te)
        {
            System.out.println ("\n** Transformation error");
            System.out.println("   " + te.getMessage() );
            
            Throwable x = te;
            if (te.getException() != null) {
                x = te.getException();
            }
            x.printStackTrace();
        }
    } 
}
