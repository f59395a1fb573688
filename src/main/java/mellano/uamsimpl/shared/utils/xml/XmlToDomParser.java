package mellano.uamsimpl.shared.utils.xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Purpose :  Parse an XML document into DOM structure.
 *            Can also be used to build empty DOM structure and write it out in xml format.
 *            The main purpose is to support client's DOM proctocol between the client and the servers.
 */
public class XmlToDomParser 
{
	/**
	 * <p>
	 *  Constructor for parser
	 */
	
	public XmlToDomParser()
	{}
	
	/**
	 * <p>
	 * Build the document handller based on the parsing mode
	 * @param docFile File to parse
	 * @param dtdFileName DTD content to insert into the document
	 * @param isValidate validate document based on dtd.
	 * @return Document
	 * @exception SAXException - Parsing error 
	 */
	public static Document parse(File docFile,String dtdFileName,boolean isValidate) throws SAXException
	{				
		File parseFileName = null;
    	
    	if(docFile == null || !docFile.exists())
    	{
    		return null;
	    }
    	
        if(isValidate)
        {
        	parseFileName = createParseFile(docFile,dtdFileName);   
        }
        else
        {
        	parseFileName = docFile;
        }
  
    	if(parseFileName == null)
    	{
    		return null;
    	}
        
        FileInputStream in = null;
        try
        {
            in = new FileInputStream (parseFileName);
        }
        catch(FileNotFoundException e)		
        {
            return null;
        }

        Document document = null;
        try
        {
            document = parse(in,isValidate);
        }
        finally
        {
            try { in.close(); } catch(IOException e) {}
            if(isValidate)
                parseFileName.delete();
        }
        return document;
        
    }
	
	/**
	 * <p>
	 * Build the document handller based on the parsing mode
	 * @param in The input stream Containing the xml content.
	 * @param isValidate validate document based on dtd.
	 * @return Document
	 * @exception SAXException - Parsing error 
	 */
	public static Document parse(InputStream in,boolean isValidate) throws SAXException
	{
		Document document = null;
	    ClassLoader savedClassloader = Thread.currentThread().getContextClassLoader();
	    try {
	      Thread.currentThread().setContextClassLoader(XmlToDomParser.class.getClassLoader());
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			/**
			 * Tuning parser performance
			 * 
			 * NOTE  :  All client/server protocol messages are in style column
			 * 			to enforce this  one should check the following settings :
			 * 			
			 * 		    setIgnoringElementContentWhitespace(true)
			 *          setValidating(true)
			 */
			factory.setValidating(isValidate);				// This assignment turn on the validation mode
	    	                                            	// It's very important to mark it as true only in
	      	                                            	// the case of parsing the client XML.
	    	                                            	// If the validation false, we gain better parsing
	    	                                            	// performance.
	    	
			factory.setIgnoringElementContentWhitespace(true); // This will ignore all tabulations and spaces 
	                                                    	// parsed document.
			try
			{
				// Do not resolve external general entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				builder.setEntityResolver(new MyEntityResolver());
	    	    builder.setErrorHandler(new ReportErrorHandler(System.out));
	    	    document = builder.parse(in);
	    	}
			catch(ParserConfigurationException pce)
			{
				return null;
	    	}catch(IOException ioe){}
			
	    	return document;
    } finally {
      Thread.currentThread().setContextClassLoader(savedClassloader);
    }
     }

	/**
	     * <p>
	     * create a copy of the parse file.
	     * @param dest File to parse.
	     * @param dtd The dtd associated with the parsing file to add into the parsing file within the DOCTYPE section.
	     * 				If DTD does not exist pass empty string("") instead.
	     * @return File
	     */
	private static File createParseFile(File dest,String dtd)
	{
    	File dtdParseFile = null;
	    BufferedReader in = null;
	    BufferedWriter out = null;
	    try
	    {
	        try{   
	            StringBuilder builder = new StringBuilder();
	            builder.append(dest.getPath());
	            builder.append(System.nanoTime());
	            builder.append(Thread.currentThread().getId());
	            dtdParseFile = new File(builder.toString());
	            String str;
	            FileInputStream fis = new FileInputStream(dest);
	            InputStreamReader isr = new InputStreamReader(fis, "utf-8");
	            in = new BufferedReader(isr);
	            FileOutputStream fop = new FileOutputStream(dtdParseFile);
	            OutputStreamWriter osw = new OutputStreamWriter(fop, "utf-8");
	            out = new BufferedWriter(osw);
	            str = in.readLine();
	            out.write(str + "\n");
	            out.write(dtd+"\n"); 
	            for( str = in.readLine(); str != null ; str = in.readLine() )
	            {
	                out.write(str + "\n");
	            }       
	        }finally
	        {
	            if (in != null)
	                in.close();
	            if (out != null)
	                out.close();
	        }
	    }catch(IOException ioe)
	    {
	    	return null;
	    }
	    return dtdParseFile;
	}

	/**
	     * Class used to handle SAXParseException as an error handler for the SAXParser.
	     * 
	     */
	private static class ReportErrorHandler implements ErrorHandler {
	
	    private PrintStream out;
	    
	    ReportErrorHandler(PrintStream out)
	    {
	    	this.out = out;
	    }
	    
	    /**
	     * <p>
	     * Get the parsing exception info
	     */
	    private String getParseExceptionInfo(SAXParseException spe) {
	    	String systemId = spe.getSystemId();
		
	    	if (systemId == null) {
	    		systemId = "null";
	    	}
	    	
	    	StringBuffer sb = new StringBuffer();
	    	sb.append("URI=").append(systemId).
	    	   append(" Line=").append(spe.getLineNumber()).
	    	   append(" : ").append(spe.getMessage());
	    	
	    	return new String(sb);
	    }
	    
	    /**
	     * <p>
		 * A utility to handle warning
		 * @param spe  warning object
		 * @exception SAXException
		 */
		
	    public void warning(SAXParseException spe) throws SAXException {
	    	if (out != null)
	    		out.println("Warning: " + getParseExceptionInfo(spe));
	    }
	    
	    /**
	     * <p>
		 * A utility to handler error
		 * @param spe  Error object
		 * @exception SAXException
		 */
		
	    public void error(SAXParseException spe) throws SAXException {
		String message = "Error: " + getParseExceptionInfo(spe);
		if (out != null) {
		    out.print(message);
		    out.flush();
		}
		 throw new SAXException(message); 	        	
	    }
	    
	    /**
	     * <p>
		 * A utility to handle fatal exception
		 * @param spe  Fatal error object
		 * @exception SAXException
		 */
	    public void fatalError(SAXParseException spe) throws SAXException {
		String message = "Fatal Error: " + getParseExceptionInfo(spe);
		if (out != null) {
		    out.print(message);
		    out.flush();
		}
		throw new SAXException(message); 
	    }
	}
	
	/**
	 * Run DOM parser with the following options :
	 * [filename] 	- name of the file to parse
	 * [dtdfilename]- name of the dtd file associated with the parsing file.
	 */
    
	public static void main (String argv[])throws Exception {
	
	    	Document document = null;
	        if (argv.length < 1) {
	            System.err.println ("Usage: filename [dtd_file]");
	            System.exit (1);
	        }
	        
	        File f = new File(argv[0]);
	        String dtd = "";
	        if (argv.length > 1) {
	        	File temp = new File(argv[1]);
	        	if (temp.exists()) {
	        		FileInputStream fr = new FileInputStream(temp);
	        		int c;
	        		StringBuffer sb = new StringBuffer();
	        		while(true) {
	        			if ((c = fr.read()) == -1)
	        				break;
	        			sb.append((char) c);
	        		}
	        				
	        		dtd = new String(sb); 
	        	}
	        }
	        try {
	        	document = parse(f,dtd,true);
	        	System.out.println("Document parsed.");
	        }catch (SAXException sxe) {
	        	System.out.println(sxe.getMessage());
	        }
	        
	        if(document == null)
	        {
	            System.out.println("++++Parse failed");
	            System.exit(0);
	        }
	        
	        // Serialize DOM
        
	        ClassLoader savedClassloader = Thread.currentThread().getContextClassLoader();
	        try {
	          Thread.currentThread().setContextClassLoader(XmlToDomParser.class.getClassLoader());

	          try { 
	            TransformerFactory tFactory = TransformerFactory.newInstance();             
	            Transformer transformer = tFactory.newTransformer(); 
     
	            DOMSource source = new DOMSource (document); 
	            StreamResult result = new StreamResult (System.out); 
     
	            transformer.transform (source, result); 
	          } catch (TransformerConfigurationException tce) { 
	            // Error generated by the transformer factory 
	            System.out.println ("\n** Transformer Factory error"); 
	            System.out.println("   " + tce.getMessage()); 
     
	            // Use the contained exception, if any 
	            Throwable x = tce; 
                if (tce.getException() != null) 
                    x = tce.getException(); 
                x.printStackTrace(); 
            } catch (TransformerException te) { 
                // Error generated by the transformer 
                System.out.println ("\n** Transformation error"); 
                System.out.println("   " + te.getMessage()); 

                // Use the contained exception, if any 
                Throwable x = te; 
                if (te.getException() != null) 
                    x = te.getException(); 
                x.printStackTrace(); 
          }
        } finally {
          Thread.currentThread().setContextClassLoader(savedClassloader);
        }
	         
	        System.out.println ("\nOK"); 
	    }
	    
	/**
	 *  This entity Resolver is used for avoiding an attempt to resolve external entities
	 */
	public static class MyEntityResolver implements EntityResolver 
	{    
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException 
		{        
			try 
			{
				new URI(systemId);
			} catch (URISyntaxException e) // not an Uri
			{
				e.printStackTrace();
				throw new SAXException(e);
			} 
			
			// block every external entity, whatever its scheme
			return new InputSource(new ByteArrayInputStream(new byte[0]));     
		} 
	}
	
    /**
     * <p>
     * Utility to create empty DOM structure to build protocol messages.
     * @return the creates empty document.
     */
    
	public static Document buildDom() {

    Document document = null;
    ClassLoader savedClassloader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(XmlToDomParser.class.getClassLoader());

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.newDocument();
            return document;
                
        }
        catch(ParserConfigurationException pce)
        {
        }
              
        return null;
      }
      finally {
        Thread.currentThread().setContextClassLoader(savedClassloader);
      }
    }    
	    
    /**
     * <p>
     * Write existing dom structure 
     * @param document - the write Document.
     * @param dest - the target file to write the DOM to.
     */
     
	public static void writeDom(Document document, File dest) throws IllegalArgumentException,TransformerException,IOException
	{
	
		if(document == null || dest == null)
		{
			throw new IllegalArgumentException();
		}
	
	    ClassLoader savedClassloader = Thread.currentThread().getContextClassLoader();
	    try {
	      Thread.currentThread().setContextClassLoader(XmlToDomParser.class.getClassLoader());

                TransformerFactory tFactory = TransformerFactory.newInstance();             
                Transformer transformer = tFactory.newTransformer(); 

                DOMSource source = new DOMSource (document); 
                
                FileOutputStream fop = new FileOutputStream(dest);
                OutputStreamWriter osw = new OutputStreamWriter(fop, "utf-8");
                try {
                StreamResult result = new StreamResult (osw); 

                transformer.transform (source, result); 
                } finally {
                    osw.close();
                }
                
      } finally {
        Thread.currentThread().setContextClassLoader(savedClassloader);
      }		
		
	}
	
	 /**
	     * <p>
	     * get the dtd file
	     * 
	     * @param dtdF - the dtd file name
	     * @return String the DTD file content as a string
	     */
	 public static String getDtd(String dtdF) {
		
		String dtd = "";
		int c = -1;
		  
	    FileInputStream fr = null;
		try {
			fr = new FileInputStream(dtdF);
		} catch (FileNotFoundException fe) {
			return "";
		}
	    
		StringBuffer sb = new StringBuffer();
	    try {
			while((c = fr.read()) != -1) {
				sb.append((char)c);
			}
			dtd = new String(sb);
		} catch (IOException ioe) {
			return "";
		} finally {
			try { fr.close(); } catch (IOException e) {}
		}
		return dtd;
	  }
	 
}
