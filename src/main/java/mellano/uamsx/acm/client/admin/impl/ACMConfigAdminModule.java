/*
 * Loads an XML catalogue of ACM configuration groups and parameters during init and serves an
 * ACMConfigAdmin service that turns it into editable context objects. init resolves an environment
 * loader and a local properties manager through the module context. It then picks either a file on
 * disk or a classpath resource copied to a temporary file, parses it against XML_DTD and keeps the
 * resulting Document. The inner service reads that shared Document on each getConfigContext call
 * and overlays the values stored for the session by the properties manager; setConfigContext
 * writes edited values back through the same manager. init must complete before the service is
 * used, and terminate drops the Document, the manager and the service.
 */
package mellano.uamsx.acm.client.admin.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.module.UamsEnvironmentLoader;
import mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager;
import mellano.uamsimpl.shared.utils.xml.XmlToDomParser;
import mellano.uamsx.acm.client.admin.ACMConfigAdmin;
import mellano.uamsx.acm.client.admin.ACMConfigContext;
import mellano.uamsx.acm.client.admin.ACMConfigParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementation of the <code>ACMConfigAdmin</code> module.
 */
public class ACMConfigAdminModule extends UamsAbstractModule
{
    /**
     * Default file name, looked for under the system home directory and also used as the classpath
     * resource name.
     */
    public static final String ACM_SEC_CONFIG_PARAMS_FILENAME = "sec_config_params.xml";
    /**
     * Module property naming an explicit parameters file; setting it forces the file to be read
     * from disk.
     */
    public static final String ACM_SEC_CONFIG_PARAMS_FILENAME_PARAMETER = "sec.config.params.file";
    
    /**
     * DTD supplied on every parse: groups come before parameters, group names are XML IDs, each
     * parameter's group_name must reference one of them, and a parameter's children appear in the
     * fixed order defvalue, description, then the optional validvalues, minvalue and maxvalue.
     */
    public static final String XML_DTD = 
        "<!DOCTYPE acm_params_config [ \n" + 
        "<!ELEMENT acm_params_config (groups, parameters)> \n" + 
        "<!ELEMENT groups (group+)> \n" + 
        "<!ELEMENT parameters (parameter+)> \n" +
        "<!ELEMENT group (description)> \n" +
        "<!ATTLIST group name ID #REQUIRED> \n" +
        "<!ELEMENT parameter (defvalue, description, validvalues?, minvalue?, maxvalue?)> \n" +
        "<!ATTLIST parameter \n" +
        "name CDATA #REQUIRED \n"+
        "type (int | string | boolean | int_arr | string_arr) #REQUIRED \n" +
        "key CDATA #REQUIRED \n" +
        "group_name IDREF #REQUIRED > \n" +
        "<!ELEMENT defvalue (#PCDATA)> \n" +
        "<!ELEMENT description (#PCDATA)> \n" +
        "<!ELEMENT maxvalue (#PCDATA)> \n" +
        "<!ELEMENT minvalue (#PCDATA)> \n" +
        "<!ELEMENT validval (#PCDATA)> \n" +
        "<!ELEMENT validvalues (validval*)> \n" +
        "]> \n";
    
    /**
     * Created at the end of init and cleared by terminate; getService returns whichever is
     * current.
     */
    protected UamsService service = null;
    /**
     * Parsed parameter catalogue shared with the inner service, which reads it again on every
     * getConfigContext call.
     */
    protected Document doc = null;
    /**
     * When true, init parses the file on disk instead of the classpath resource, provided that
     * file exists.
     */
    protected boolean use_local = false;
    /**
     * Per-session store of saved values, resolved in init from the name given by
     * PN_LOCAL_PROPS_MANAGER.
     */
    protected UamsLocalPropertiesManager localPropsManager = null;
    public UamsModuleDescriptor introduce()
    {
        return null;
    }
    public static final String PN_USE_LOCAL = "use.local";
    public static final boolean DEFAULT_USE_LOCAL = false;
    public static final String PN_LOCAL_PROPS_MANAGER = "local.props.manager";
    public void init(UamsModuleManagmentContext ctx,
            UamsConfigProperties props) throws UamsOperationException
    {
    	// The environment loader supplies the home directory and resource prefix used below, so
    	// init fails at once without it.
    	UamsEnvironmentLoader env = (UamsEnvironmentLoader) ctx.lookup(
    			"system.properties");
    	if (env == null)
    		throw new UamsOperationException("Failed to obtain " +
    				"environment loader module.");
    	
    	// The manager name has no default, so an unconfigured or unresolvable name stops init
    	// before any file work.
    	String temp = props.getString(PN_LOCAL_PROPS_MANAGER, null);
    	if (temp == null)
    		throw new UamsConfigurationException("Not configured " + PN_LOCAL_PROPS_MANAGER);
    	localPropsManager = (UamsLocalPropertiesManager)ctx.lookup(temp);
    	if (localPropsManager == null)
    		throw new UamsConfigurationException("UAMS Local Properties Manager " +
    				temp + " was not found.");
    	
        use_local = props.getBoolean(PN_USE_LOCAL, DEFAULT_USE_LOCAL);
        // The home directory gets a trailing slash so that names can be appended, e.g. home /opt/m
        // gives /opt/m/sec_config_params.xml; an empty home leaves paths relative to the working
        // directory.
        String path = env.getProperty("mellano.system.home", "").trim();
        
        if (!path.equals("") && !path.endsWith("/"))
        	path += "/";
        
        String fileName = props.getString(ACM_SEC_CONFIG_PARAMS_FILENAME_PARAMETER, null);
        File f = null;
        // With no explicit name the default file may be missing, in which case the resource branch
        // below is taken.
        if (fileName == null || fileName.trim().equals(""))
        	f = new File(path+ACM_SEC_CONFIG_PARAMS_FILENAME);
        else 
        {
        	// An explicit name is tried as given, then relative to home; unlike the default file
        	// it must exist, and it always switches to reading from disk.
        	f = new File(fileName);
        	if (!f.exists())
        		f = new File(path+fileName);
        	use_local = true;
        	if (!f.exists())
        		throw new UamsOperationException("ACM Config Parameters XML file " +
        				f.getAbsolutePath() + " doesn't exist");
        }
        
        // Classpath prefix for the bundled resource; when it is empty the disk file is preferred
        // and the resource is looked up at the classpath root.
        String res = env.getProperty("mellano.uams.config.resource", "").trim();
        
        if (!res.equals(""))
        {
        	if (!res.endsWith("/"))
        		res += "/";
        }
        else
        	use_local = true;
        
        // Both conditions are needed because use_local can be true while the default file is
        // missing, and that case falls back to the resource.
        if (use_local && f.exists())
        {
        	try 
        	{
				doc = XmlToDomParser.parse(f, XML_DTD, true);
			}
        	catch (SAXException e)
			{
        		throw new UamsOperationException(
        			"Failed to parse the ACM Config Parameters XML file :" +
        			e.getMessage());
			}
        }
        else
        {
        	// copy the bundled resource to a temporary file and parse that
        	try 
        	{
        		// The resource name is the prefix plus the default file name, e.g. prefix conf
        		// gives conf/sec_config_params.xml.
        		InputStream resin = getClass().getClassLoader().
        		getResourceAsStream(res+ACM_SEC_CONFIG_PARAMS_FILENAME);
        		if (resin == null)
        			throw new UamsOperationException("ACM Config Parameters resource " +
        				res + ACM_SEC_CONFIG_PARAMS_FILENAME + " was not found");
        		// The copy goes to sec_config_params.xml.tmp under the home directory, one byte at
        		// a time, and is then parsed like a disk file.
        		FileOutputStream fout = new FileOutputStream(
        				path+ACM_SEC_CONFIG_PARAMS_FILENAME+".tmp");
        		int i = resin.read();
        		while (i != -1)
        		{
        			fout.write(i);
        			i = resin.read();
        		}
        		fout.close();
        		resin.close();
        		f = new File(path+ACM_SEC_CONFIG_PARAMS_FILENAME+".tmp");
        	}
        	catch (IOException e)
        	{
        		throw new UamsOperationException(
            			"Failed to create an ACM Config Parameters XML file :" +
            			e.getMessage());        		
        	}
					
			try
			{
				doc = XmlToDomParser.parse(f, XML_DTD, true);
			}
			catch (SAXException e)
			{
				throw new UamsOperationException(
				"Failed to parse the ACM Config Parameters XML file :" +
				e.getMessage());
			}
        }


        // The service is created only after doc is set, because it reads doc on each call.
        service = createService();
    }

    public void terminate() throws UamsOperationException
    {
        service = null;
        doc = null;
        localPropsManager = null;
    }
    public UamsService getService()
    {
        return service;
    }
    /**
     * Returns a new inner instance bound to this module's doc and properties manager.
     */
    public UamsService createService()
    {
        return new ACMConfigAdminImpl();
    }

    /**
     * Non-static inner class, so each instance reads the enclosing module's current doc and
     * localPropsManager.
     */
    protected class ACMConfigAdminImpl implements ACMConfigAdmin
    {
        public ACMConfigAdminImpl()
        {
            
        }
        /**
         * Builds fresh group and parameter objects from doc on every call, so changes to a
         * returned context touch neither doc nor the stored values until it is passed to
         * setConfigContext.
         */
        public ACMConfigContext getConfigContext(Object session)
                                                                throws UamsSecurityException,
                                                                UamsOperationException
        {
            NodeList list = doc.getElementsByTagName("group");
            ACMConfigGroupImpl groups[] = new ACMConfigGroupImpl[list.getLength()];
            for (int i = 0; i < groups.length; i++)
            {
            	// The group's description is taken as the text under its first child; an empty
            	// description yields the empty string.
            	Node id_n = list.item(i).getAttributes().getNamedItem("name");
            	String group_name = id_n.getNodeValue();
            	Node desc_n = list.item(i).getFirstChild().getFirstChild();
            	String group_desc = "";
            	if (desc_n != null)
            		group_desc = desc_n.getNodeValue();
            	groups[i] = new ACMConfigGroupImpl(group_name, group_desc); 
            }
            NodeList plist = doc.getElementsByTagName("parameter");
            ACMConfigParameterImpl parameters[] = new ACMConfigParameterImpl[plist.getLength()];
            for (int i = 0; i < parameters.length; i++)
            {
            	Node item = plist.item(i);
            	NamedNodeMap map = item.getAttributes();
            	Node name_n = map.getNamedItem("name");
            	Node type_n = map.getNamedItem("type");
            	Node key_n = map.getNamedItem("key");
            	Node group_n = map.getNamedItem("group_name");
            	String name = name_n.getNodeValue();
            	String type = type_n.getNodeValue();
            	String key = key_n.getNodeValue();
            	String group_name = group_n.getNodeValue();
            	NodeList childs = item.getChildNodes();
            	// Index 0 must be defvalue; index 1 is description.
            	Node defval_n = childs.item(0).getFirstChild();
            	Node desc_n = childs.item(1).getFirstChild();
            	String param_defval = "";
            	if (defval_n != null)
            		param_defval = defval_n.getNodeValue();
            	String param_desc = "";
            	if (desc_n != null)
            		param_desc = desc_n.getNodeValue();
            	String minvalue = null;
            	String maxvalue = null;
            	String[] validvals = null;
            	// Optional children start after defvalue and description and are matched by name,
            	// so their relative order does not matter here.
            	for (int j = 2; j < childs.getLength(); j++)
            	{
            		Node n = childs.item(j);
            		String n_name = n.getNodeName();
            		if (n_name.equals("minvalue"))
            			minvalue = n.getFirstChild().getNodeValue();
            		if (n_name.equals("maxvalue"))
            			maxvalue = n.getFirstChild().getNodeValue();
            		if (n_name.equals("validvalues"))
            		{
            			NodeList validvalues = n.getChildNodes();
            			// A validvalues element with no validval children leaves validvals null
            			// rather than an empty array.
            			if (validvalues.getLength() > 0)
            				validvals = new String[validvalues.getLength()];
            			for (int k = 0; k < validvalues.getLength(); k++)
            				validvals[k] = (validvalues.item(k).getFirstChild() == null) ? "" :
            					validvalues.item(k).getFirstChild().getNodeValue();
            		}
            	}
            	// An unknown type word aborts the whole context, not just this parameter.
            	int t = parseType(type);
            	if (t == -1)
            		throw new UamsOperationException(
            			"Illegal type for parameter " + name); 
            	// Missing bounds mean the full int range; a non-numeric bound such as 5x rejects
            	// the whole context.
            	int min = Integer.MIN_VALUE;
            	int max = Integer.MAX_VALUE;
            	try
            	{
            		min = ((minvalue != null) ? 
            			Integer.parseInt(minvalue) : Integer.MIN_VALUE);
            		max = ((maxvalue != null) ?
            			Integer.parseInt(maxvalue) : Integer.MAX_VALUE);
            	}
            	catch (NumberFormatException e)
            	{
            		throw new UamsOperationException(
        				"Illegal MIN or MAX value for parameter " + name);
            	}
            	parameters[i] = new ACMConfigParameterImpl(name, group_name,
            		param_desc, t, key, param_defval, min, max, validvals);
            }
            // Entries are fetched once for the session; a parameter whose key is stored gets that
            // value validated through setValue, otherwise it takes its default without validation.
            Hashtable entries = localPropsManager.getEntries(session);
            for (int i = 0; i < parameters.length; i++)
            {
            	if (entries.containsKey(parameters[i].getKey()))
            	{
            		try
            		{
            			parameters[i].setValue((String)entries.get(parameters[i].getKey()));
            		}
            		catch (UamsIllegalArgumentException e)
            		{
            			// A stored value that fails the type or range check, e.g. 12 for an int
            			// with maxvalue 10, aborts the whole call.
            			throw new UamsOperationException(
            				"Illegal obtained value for paramter " +
            				parameters[i].getName());
            		}
            	}
            	else
            		parameters[i].resetToDefault();
            }
            return new ACMConfigContextImpl(groups, parameters);
        }
        // type codes: 0 string, 1 string array, 2 int, 3 int array, 4 boolean
        private int parseType(String type)
        {
        	// Matching ignores case, so INT and Int also give 2.
        	if (type.equalsIgnoreCase("string"))
        		return 0;
        	if (type.equalsIgnoreCase("int"))
        		return 2;
        	if (type.equalsIgnoreCase("boolean"))
        		return 4;
        	if (type.equalsIgnoreCase("string_arr"))
        		return 1;
        	if (type.equalsIgnoreCase("int_arr"))
        		return 3;
        	return -1;
        }
        /**
         * Merges the edited values into the session's current entries and writes the whole map
         * back with one putAll call.
         */
        public void setConfigContext(Object session, ACMConfigContext config)
                                                                             throws UamsSecurityException,
                                                                             UamsOperationException
        {
        	Hashtable map = localPropsManager.getEntries(session);
        	ACMConfigParameter parameters[] = config.getConfigParameters();
        	for (int i = 0; i < parameters.length; i++)
        	{
        		String val = parameters[i].getValue();
        		String def = parameters[i].getDefaultValue();
        		String key = parameters[i].getKey();
        		// Keys already stored are always overwritten, even with a value equal to the
        		// default; new keys are added only when the trimmed value differs from the
        		// default, e.g. default 10 and value " 10 " adds nothing.
        		if (map.containsKey(key))
        			map.put(key, val);
        		else if (!val.trim().equals(def))
        			map.put(key, val);
        	}
        	localPropsManager.putAll(session, map);
        }
    }
}
