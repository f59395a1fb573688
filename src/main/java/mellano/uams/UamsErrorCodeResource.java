package mellano.uams;

import mellano.uamsimpl.shared.utils.xml.XmlToDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Access to <code>ErrorCodeResource.xml</code>  
 *
 */
public class UamsErrorCodeResource
{
	public static final String	DEFAULT_ERR_XML_PATH = "resource/mellano/uams/ErrorCodeResource.xml";
	private static final String	tagERROR = "error";	
	
	public static FileInputStream	m_errCodStream = null;
	/**
	 * Null until the first init. getMsg and getDescription load the default resource when it is
	 * still null.
	 */
	public static volatile HashMap			m_errCodesHM = null;
	
	//HashMap initialization constants
	private final static int initSize = 100;
	/**
	 * Cast to float where the HashMap constructor takes it.
	 */
	private final static double initLoad = 0.75;
		
	// For internal use only
	public static void init(File errCodeFile) throws UamsOperationException
	{
		FileInputStream errStream = null;
				
		try
		{
			errStream = new FileInputStream(errCodeFile);
		}
		catch (FileNotFoundException nfe)
		{
			throw new UamsOperationException("<<UAMS: error code xml was not found.>>\n", nfe);
		}
		
		// call init with stream
		init(errStream);
	}
	
	// For internal use only
	public static void init(InputStream errCodeStream) throws UamsOperationException
	{
		// The map is filled here and assigned only when complete, so a failed parse keeps the
		// previous map (or null, and the lazy load in getMsg and getDescription is tried again),
		// and no other thread sees it half filled.
		HashMap errCodesHM = new HashMap(initSize, (float)initLoad);
		
		//Use DOM parser to access <XML> tags and attributes.
		Document errCodesDoc = null;
		if (errCodeStream == null)
			throw new UamsOperationException("<<UAMS: error code xml was not found.>>\n");
		try{
			errCodesDoc = XmlToDomParser.parse(errCodeStream, true);
		}
		catch (SAXException sxe){
			throw new UamsOperationException("<<UAMS: Parse failed.>>\n", sxe);
		}
		if (errCodesDoc == null){
			throw new UamsOperationException("<<UAMS: Error codes XML is invalid and cannot be parsed correctly>>");
		}
		System.out.println("UAMS DEBUG: CodeResource XML file is parsed.");
		
		ErrorProps errProps = null;
		Integer errCode = null;
		Node child = null;
		NodeList codesNL = errCodesDoc.getDocumentElement().getElementsByTagName(tagERROR);
		NodeList errPropsNL = null;
		for (int i=0; i<codesNL.getLength() ;i++ ){
			//Get error code properties
			errPropsNL = codesNL.item(i).getChildNodes();
			
			//Get the actual error code and save it as a key
			try
			{
				// Properties are read by position: child 0 is the code, 1 the message and 2 the
				// description. Element names are not checked.
				child = errPropsNL.item(0).getFirstChild();
				
				// An error element whose first child has no content is skipped and produces no map
				// entry.
				if (child == null)
					continue;
					
				// A code that is not numeric raises NumberFormatException, which is not caught
				// here and leaves init.
				errCode = new Integer(child.getNodeValue());
				errProps = new ErrorProps();
				errProps.code = errCode.intValue();
			}
			catch (DOMException dex){
				throw new UamsOperationException("<<UAMS: Failed to get an error code.>>\n", dex);
			}
			
			//Get rest of the error's properties
			try{
				child = errPropsNL.item(1).getFirstChild();				
				if(child != null){
					errProps.msg = new String(child.getNodeValue());
				}
				else{
					// Missing text is stored as "", which getMsg treats the same as an unknown
					// code.
					errProps.msg = new String("");
				}
				
				child = errPropsNL.item(2).getFirstChild();				
				if(child != null){
					errProps.desc = new String(child.getNodeValue());
				}
				else{
					errProps.desc = new String("");
				}
			}
			catch (DOMException dex){
				throw new UamsOperationException("<<UAMS: Failed to get an error property.>>\n", dex);
			}
			
			//Insert error props to HashMap
			errCodesHM.put(errCode, errProps);
		}
		m_errCodesHM = errCodesHM;
		System.out.println("UAMS DEBUG: CodeResource HashMap is initialized.");
	}
		
	/**
	 * 
	 * Retrieves UAMS exception error message from the resource file.
	 * Error message is used during exception creation to describe exception 
	 * details in addition to error code and operation context message.
	 * 
	 * @param code UAMS error code for exception.
	 * @return <code>String </code>error message.
	 */
	public static String getMsg(int code)
	{
		Integer err_code = new Integer(code);
		String err_msg = "";
		
		//Check for initialization
		if (m_errCodesHM == null){
			InputStream xmlStream = UamsErrorCodeResource.class.getClassLoader().getResourceAsStream(DEFAULT_ERR_XML_PATH);
			try{
				init(xmlStream);
			}
			catch (UamsOperationException uoe){
				// The code and the text are joined with no separator, e.g. "100001Error codes
				// HashMap...".
				err_msg = err_code.toString().concat("Error codes HashMap was not initialized properly.\nPlease verify that errCode.xml exists and valid.");
				return err_msg;
			}
		}
		
		//Get ErrorProps from errCodesHM
		ErrorProps err = null;
		err = (ErrorProps)m_errCodesHM.get(err_code);
		// An unknown code or an empty message falls back to the entry for code 1. For example, an
		// unlisted code 42 yields "1: <message of 1> 42". Entry 1 must exist.
		if ( (err == null) || (err.msg.equals("")) ){	//code was not found
			Integer not_found = new Integer(1);
			err = (ErrorProps)m_errCodesHM.get(not_found);
			err_msg = not_found.toString().concat(": ").concat(err.msg).concat(" ").concat(err_code.toString());
		}
		else{
			// For example, "100001: <message>".
			err_msg = err_code.toString().concat(": ").concat(err.msg);
		}
		return err_msg;
	}
		
	/**
	 * 
	 * Retrieves UAMS exception error description from the resource file.
	 * Error message is used during exception creation to describe exception 
	 * details in addition to error code, error message and operation context message.
	 * 
	 * @param code UAMS error code for exception.
	 * @return <code>String </code>error message.
	 */
	public static String getDescription(int code)
	{
		Integer err_code = new Integer(code);
		String err_msg = "";
		
		//Check for initialization
		if (m_errCodesHM == null){
			InputStream xmlStream = UamsErrorCodeResource.class.getClassLoader().getResourceAsStream(DEFAULT_ERR_XML_PATH);
			try{
				init(xmlStream);
			}
			catch (UamsOperationException uoe){
				err_msg = err_code.toString().concat("Error codes HashMap was not initialized properly.\nPlease verify that errCode.xml exists and valid.");
				return err_msg;
			}
		}
		
		//Get ErrorProps from errCodesHM
		ErrorProps err = null;
		err = (ErrorProps)m_errCodesHM.get(err_code);
		// The fallback uses code 1's message, not its description.
		if ( (err == null) || (err.desc.equals("")) ){	//code was not found
			Integer not_found = new Integer(1);
			err = (ErrorProps)m_errCodesHM.get(not_found);
			err_msg = not_found.toString().concat(": ").concat(err.msg).concat(" ").concat(err_code.toString());
		}
		else{
			err_msg = err_code.toString().concat(": ").concat(err.desc);
		}
		return err_msg;
	}
	
	
	/**
	 * 
	 * Returns list of error code properties from the HashMap.
	 * 
	 * @return Iterator of error code properties.
	 */
	public static Iterator getErrors()
	{
		// Call this only after init or a lookup has filled the map; m_errCodesHM is null before
		// that.
		return m_errCodesHM.values().iterator();
	}
		
	//Structure to contain error properties from XML
	public static class ErrorProps
	{
		public int	code = 0;
		public String	msg = "";
		public String	desc = "";
	}
	
		
}
