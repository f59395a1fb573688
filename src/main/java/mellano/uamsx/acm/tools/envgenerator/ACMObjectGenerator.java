/*
 * Walks a parsed environments DOM document and creates or updates storage objects through the data
 * manager. generateObjects stores the document and its optional overrides element, then
 * constructEnvironments handles each environment element in document order: environment items,
 * physical environment, logical environment, roles and users. After all environments it handles
 * the newObjects section. Every object is written through createObject, whose outcome depends on
 * m_deleteFirst and m_updateMode. m_currentEnvNode is shared state set by the loop before each
 * constructOneEnvironment call, and the per-environment builders read it instead of taking a
 * parameter.
 */
package mellano.uamsx.acm.tools.envgenerator;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uamsimpl.shared.obj.generator.UamsObjectGeneratorImpl;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentImpl;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentItem;
import mellano.uamsx.acm.shared.obj.ACMUamsDefEnvironmentConstructor;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ACMObjectGenerator extends UamsObjectGeneratorImpl {
	
	protected Document m_envsData = null;
	protected Node m_currentEnvNode = null;
	/**
	 * First overrides element of the document, or null when there is none;
	 * constructEnvironmentItems consults it to replace an item's definition by name.
	 */
	protected Node m_overrdiesNode = null;
	/**
	 * Static and shared by all instances; maps a child tag name under an item's type element to
	 * the property key stored on the item.
	 */
	protected static Hashtable m_nameMap = null;
	protected boolean m_updateMode = false;
	
	private static final String DESCRIPTION = "description";
	
	static {
		// Several tags map to one key. For example ref_db_logid, app_db_logid and opr_db_logid all
		// become app_db_logid, so if one type element holds more than one of them, the child that
		// comes last wins.
		m_nameMap = new Hashtable();

    m_nameMap.put("host",                   "host");
    m_nameMap.put("port",                   "port");
    m_nameMap.put("key",                    "key");
    m_nameMap.put("userID",                 "User ID");
    m_nameMap.put("dataSource",             "Data Source");
    m_nameMap.put("TTC_SERVER",             "TTC_SERVER");
    m_nameMap.put("TTC_SERVER_DSN",         "TTC_SERVER_DSN");
    m_nameMap.put("UID",                    "UID");
    m_nameMap.put("PWD",                    "PWD");
    m_nameMap.put("daysBefore",             "Days Before");
    m_nameMap.put("daysAfter",              "Days After");
    m_nameMap.put("raterMagicNumber",       "Rater Magic Number");
    m_nameMap.put("maxResultsNum",          "Max Results Num");
    m_nameMap.put("ref_db_logid",           "app_db_logid");
    m_nameMap.put("ref_db_logpass",         "app_db_logpass");
    m_nameMap.put("ref_db_servername",      "app_db_servername");
    m_nameMap.put("app_db_logid",           "app_db_logid");
    m_nameMap.put("app_db_logpass",         "app_db_logpass");
    m_nameMap.put("app_db_servername",      "app_db_servername");
    m_nameMap.put("opr_db_logid",           "app_db_logid");
    m_nameMap.put("opr_db_logpass",         "app_db_logpass");
    m_nameMap.put("opr_db_servername",      "app_db_servername");
    m_nameMap.put("user",                   "user");
    m_nameMap.put("password",               "Password");
    m_nameMap.put("instance",               "instance");
    m_nameMap.put("tablename",              "tablename");
    m_nameMap.put("instance",               "instance");
    m_nameMap.put("provider",               "Provider");
    m_nameMap.put("language",               "Language");
    m_nameMap.put("ratedEvents",            "Rated Events");
    m_nameMap.put("rejectedEvents",         "Rejected Events");
    m_nameMap.put("preformanceIndicators",  "Preformance Indicators");
    m_nameMap.put("driver",                 "Driver");
    m_nameMap.put("use64Bit",               "Use 64 Bit");
    m_nameMap.put("eipName",                "Name");



    m_nameMap.put("market",                 "market");
    m_nameMap.put("applicationId",          "app_id");

    // The boh-prefixed tags map to the same keys as the plain user, password, host, port and
    // instance tags.
    m_nameMap.put("bohUser",                "user");
    m_nameMap.put("bohPassword",            "password");
    m_nameMap.put("bohHost",                "host");
    m_nameMap.put("bohPort",                "port");
    m_nameMap.put("bohInstance",            "instance");
    m_nameMap.put("market_code",            "market");
    m_nameMap.put("env_type",               "env_type");
    m_nameMap.put("wsnaddr",                "wsnaddr");
    m_nameMap.put("env_desc",               "env_desc");
    m_nameMap.put("partition",              "partition");
    
    m_nameMap.put("SubscriberList1",        "Subscriber List 1");
    m_nameMap.put("partitionId",            "Partition Id");

    m_nameMap.put("dbUser",                 "DB User");
    m_nameMap.put("dbPassword",             "DB Password");
    m_nameMap.put("dbInstance",             "DB Instance");
    m_nameMap.put("ttServerDSN",            "TT Server DSN");
    m_nameMap.put("ttNetworkAddress",       "TT Network Address");
    m_nameMap.put("ttNetworkPort",          "TT Network Port");
    m_nameMap.put("ttHostName",             "TT Host Name");
    m_nameMap.put("ttHostUsername",         "TT Host Username");
	}
	 
	/**
	* Method generateObjects
	* @param doc the environments document
	* @exception mellano.uams.UamsException     on any failure
	*/
	@Override
	public void generateObjects(Document doc) throws UamsException {
		
		m_envsData = doc;

		// getElementsByTagName searches all descendants of the root, not only direct children.
		NodeList overidesNL = m_envsData.getDocumentElement().getElementsByTagName("overrides");

		// Only the first overrides element is used; any later ones are ignored.
		m_overrdiesNode = (overidesNL.getLength() != 0) ? overidesNL.item(0) : null;

		constructEnvironments();

	}

	protected void constructEnvironments() throws UamsException {

		Element root = m_envsData.getDocumentElement();
		
		NodeList envsNL = root.getElementsByTagName("environment");
		
		// Each environment element becomes the current node before its builder runs, because
		// constructOneEnvironment and its helpers read m_currentEnvNode.
		for ( int i = 0; i < envsNL.getLength(); i++) {
			m_currentEnvNode = envsNL.item(i);
			constructOneEnvironment();
		}
		
		//create objects in new objects tag
		constructNewObjects();

	}
	
	 
	/**
	 * Creates the items listed under newObjects and attaches each one, by name, to a physical
	 * environment that must already exist.
	 */
	private void constructNewObjects() throws UamsException{
		
		//set delete flag to true so the object could be created if exists
		//later when done this flag would be reset to original value
		boolean deleteFirstOrig = m_deleteFirst;
		// Forces createObject to remove and recreate any existing object of the same name. The
		// caller's setting is restored at the end of the method.
		m_deleteFirst = true;
		
		// item(0) returns null when the document has no newObjects element, so the section is
		// optional.
		Node newObjectN = m_envsData.getDocumentElement().getElementsByTagName("newObjects").item(0);

		if ( newObjectN != null ) {

			NodeList envItemsNL = ((Element)newObjectN).getElementsByTagName("envItem");
		
			for ( int i = 0; i < envItemsNL.getLength(); i++ ) {
				// Each item has its own try block, so a UamsException on one item is printed and
				// the loop moves on to the next item.
				try{
						Node envItemN = envItemsNL.item(i);
			
						String envItemName = getChildTagValue(envItemN,"name");
						String className = getChildTagValue(envItemN,"className");
						UamsProperties envItemParams = new UamsProperties();

						String description = getChildTagValue(envItemN,DESCRIPTION);
						envItemParams.put(DESCRIPTION, description);	
			
						String application = getChildTagValue(envItemN,"application");
						envItemParams.put("scope", application);
			
						Node typeN = ((Element) envItemN ).getElementsByTagName("type").item(0);
						NamedNodeMap attributes = typeN.getAttributes();
						// Uses the value of the first attribute of the type element, whatever that
						// attribute's name is.
						String typeName = attributes.item(0).getNodeValue();
						envItemParams.put("type", typeName);
			
						NodeList typeNodes = typeN.getChildNodes();
						for ( int k = 0; k < typeNodes.getLength(); k++ ) {
			
							Node typeValueN = typeNodes.item(k);
							// Skips whitespace text nodes between child elements; each remaining
							// child contributes its first text child as the value.
							if (! typeValueN.getNodeName().equals("#text")) {
								String valName = typeValueN.getNodeName();
								String valVal = typeValueN.getChildNodes().item(0).getNodeValue();
			
								envItemParams.put(m_nameMap.get(valName), valVal);
							}
						}

						// A null result is turned into an exception, so this item is reported and
						// skipped without being linked to an environment.
						ACMEnvironmentItem item = (ACMEnvironmentItem)createObject(className,envItemName,envItemParams);
						if ( item == null ){
							throw new UamsOperationException("Failed to create and store environment item " + envItemName);
						}

						
						
						ACMEnvironmentImpl pe = null;
						//relate the environment item to the physical environemt 
						String peName = getChildTagValue(envItemN,"PEname");
						String peClassName = getChildTagValue(envItemN,"PEclassName");
						int classType = -1;
						// The physical environment's class name is resolved to a type id, which is
						// used for both the lookup and the write-back.
						classType = m_dataManager.getTypeId(peClassName);

						try{
							pe = (ACMEnvironmentImpl)m_dataManager.getObject(m_caller, peName, classType );
						}
						catch ( UamsNotFoundException e ) {
							throw new UamsIllegalArgumentException("Cannot relate environment item " + envItemName + " to the non-existing "+
							                                       " physical environemt " + peName + ". Please check the <newObjects> tag in input.xml file");

						}

						// Adds the item name to the stored environment and saves it, so the link
						// is stored rather than held only in memory.
						pe.addEnvItem(envItemName);

						m_dataManager.setObject(m_caller, pe, classType);
				}
				catch ( UamsException e ) {
					System.out.println(e.getMessage());
				}

			}
		}
			
		m_deleteFirst = deleteFirstOrig;
	}
	
	 
	/**
	 * The order matters. Items are created first because the physical environment lists their
	 * names, and the logical environment refers to the physical environment by name.
	 */
	protected void constructOneEnvironment() throws UamsException {
		
		// Construct environment items
		Vector envItems = constructEnvironmentItems();

		//Contruct physical environment
		constructOnePhysicalEnvironmet(envItems);

		//Construct logical environment
		String leName = constructOneLogicalEnvironmet();
		
		//Construct roles
		constructRoles();

		//Construct users
		constructUsers(leName);
	}
	 
  /**
   * Builds the physical environment from the acmEnv element. Items are passed as numbered
   * properties.
   */
  protected void constructOnePhysicalEnvironmet(Vector envItems) throws UamsException  {

		Node physicalEnvNode = getChildNode(m_currentEnvNode, "acmEnv");

		String className = getChildTagValue(physicalEnvNode, "className");
		String envName = getChildTagValue(physicalEnvNode, "name");

		UamsProperties props = new UamsProperties();

		props.put(ACMUamsDefEnvironmentConstructor.DESCRIPTION_KEY, getChildTagValue(physicalEnvNode, DESCRIPTION));
		props.put(ACMUamsDefEnvironmentConstructor.MULTI_SESSION_KEY, getChildTagValue(physicalEnvNode, "multiSession"));
		props.put(ACMUamsDefEnvironmentConstructor.TIME_RESTRICTION_KEY, getChildTagValue(physicalEnvNode, "timeRestriction"));

		// Numbering starts at 1. For items A and B this puts ENVIRONMENT_ITEM_PREFIX+"1"=A and
		// ENVIRONMENT_ITEM_PREFIX+"2"=B.
		for ( int idx = 1; idx <= envItems.size(); idx++ ) {
			props.put(ACMUamsDefEnvironmentConstructor.ENVIRONMENT_ITEM_PREFIX + idx,
			          envItems.elementAt(idx-1));
		}

		ACMEnvironmentImpl newPE = (ACMEnvironmentImpl)createObject(className, envName, props);
		
		// createObject returns null only when neither flag is set, so newPE is non-null here. In
		// this branch the item names are also added through addEnvItem and the environment is
		// stored again.
		if ( !m_deleteFirst && m_updateMode ) {
			for ( int idx = 1; idx <= envItems.size(); idx++ ) {
				newPE.addEnvItem(envItems.elementAt(idx-1).toString());
			}
  
			int classType = -1;
			classType = m_dataManager.getTypeId(className);
			m_dataManager.setObject(m_caller, newPE, classType);
		}
		
		ACMConfigEnvStartupModule.writeLogMessage("Create one physical environment: " + envName);
    
	}


			
	/**
	 * Builds the logical environment from acmLE, linking it to a business entity and a physical
	 * environment by name. Returns its name for constructUsers.
	 */
	protected String constructOneLogicalEnvironmet() throws UamsException  {
		Node logicalEnvNode = getChildNode(m_currentEnvNode, "acmLE");

		String className = getChildTagValue(logicalEnvNode, "className");
		String envName = getChildTagValue(logicalEnvNode, "name");

		UamsProperties props = new UamsProperties();

		props.put("businessEntity", getChildTagValue(logicalEnvNode, "BE"));
		props.put("environment", getChildTagValue(logicalEnvNode, "physicalEnv"));

		createObject(className, envName, props);
		ACMConfigEnvStartupModule.writeLogMessage("Create one logical environment: " + envName);

		return envName;
	}
			

	 
	protected Vector constructEnvironmentItems()
		throws UamsException, UamsIllegalArgumentException {

		// Only the first envItems element of the current environment is read. All items in it
		// share one className.
		Node envItemsN = ((Element) m_currentEnvNode).getElementsByTagName("envItems").item(0);

		String className = getChildTagValue(envItemsN, "className");

		NodeList envItemNL = ((Element) envItemsN ).getElementsByTagName("envItem");

		Vector envItemsNames = new Vector();

		for ( int i = 0; i < envItemNL.getLength(); i++) {
			

			Node envItemN = envItemNL.item(i);
			
			// Items marked valueSet No are neither created nor returned, so they are absent from
			// the physical environment's item list. Each envItem must contain a valueSet tag.
			if (getChildTagValue(envItemN, "valueSet").equals("No") ) {
				continue;
			}

			UamsProperties envItemParams = new UamsProperties();

			String envItemName = getChildTagValue(envItemN, "name");


			Node tmpNode = null;
			// When an override with the same name exists, its node replaces the original for
			// description, application and type. The item's name and the shared className still
			// come from the original element.
			if ( m_overrdiesNode != null ) {
			 	tmpNode = toOverrideNodeValue( envItemName );
			}

			if ( tmpNode != null ) {
				envItemN = tmpNode;
			}

			String description = getChildTagValue(envItemN, DESCRIPTION);
			envItemParams.put(DESCRIPTION, description);
			
			String application = getChildTagValue(envItemN, "application");
			envItemParams.put("scope", application);

			Node typeN = ((Element)envItemN).getElementsByTagName("type").item(0);
			NamedNodeMap attributes = typeN.getAttributes();
			String typeName = attributes.item(0).getNodeValue();
			envItemParams.put("type", typeName);
			NodeList typeNodes = typeN.getChildNodes();
			for ( int k = 0; k < typeNodes.getLength(); k++ ) {

				Node typeValueN = typeNodes.item(k);
				if (! typeValueN.getNodeName().equals("#text")) {
					String valName = typeValueN.getNodeName();
					String valVal = typeValueN.getChildNodes().item(0).getNodeValue();

					envItemParams.put(m_nameMap.get(valName), valVal);
				}
			}
				
			createObject(className,envItemName,envItemParams);
			// Names are collected in document order; this order sets the numbering used in
			// constructOnePhysicalEnvironmet.
			envItemsNames.addElement(envItemName);

      

		}
                
		// The message is logged even when no items were created.
		ACMConfigEnvStartupModule.writeLogMessage("Create " + envItemsNames.size() + "environment items");
		return envItemsNames;
	}

	/**
	 * Linear search of the overrides' envItem elements. The first element whose name matches is
	 * returned, or null if none matches.
	 */
	private Node toOverrideNodeValue(String name){

		Node overridingNode = null;

		NodeList envItemNL = ((Element)m_overrdiesNode).getElementsByTagName("envItem");

		for ( int i = 0; i < envItemNL.getLength(); i++ ) {

			Node envItemN = envItemNL.item(i);

			String objName = getChildTagValue(envItemN,"name");

			if ( objName.equals(name) ) {
				overridingNode = envItemN;
				break;
			}
		}

		return overridingNode;
	}
	 
	/**
	 * Creates every role under the current environment's roles element and stores any inner role
	 * names and security items on it.
	 */
	private void constructRoles() throws UamsException {

		int counter = 0;
		Node rolesN = ((Element)m_currentEnvNode).getElementsByTagName("roles").item(0);

		String className = getChildTagValue(rolesN, "className");

		NodeList roleNL = ((Element)rolesN).getElementsByTagName("role");

		for ( int i = 0; i < roleNL.getLength(); i++ ) {
			Node roleN = roleNL.item(i);

			UamsProperties roleProps = new UamsProperties();
			String roleName = getChildTagValue(roleN, "roleName");

			Node innerRolesN = ((Element)roleN).getElementsByTagName("innerRoles").item(0);
			if ( innerRolesN != null ){
				NodeList innerRoleNL = ((Element)innerRolesN).getElementsByTagName("innerRole");
				if ( innerRoleNL != null ){
					// The array is sized to the number of innerRole elements; each entry is that
					// element's first child text.
					String [] roles = new String [innerRoleNL.getLength()];
					for ( int j = 0; j < innerRoleNL.getLength(); j++ ) {
						roles[j] = innerRoleNL.item(j).getFirstChild().getNodeValue();
      	      		}
	  
					roleProps.put("roles", roles);
				}
			}

			Node secItemsN = ((Element)roleN).getElementsByTagName("securityItems").item(0);
			if ( secItemsN != null ) {
				NodeList secItemNL = ((Element)secItemsN).getElementsByTagName("securityItem");
				if ( secItemNL != null ) {
					UamsProperties secItemsProps = new UamsProperties();
					for ( int k = 0; k < secItemNL.getLength(); k++) {
						Node secItemN = secItemNL.item(k);
						// Security items become a nested key-to-value property table. If a key
						// repeats, the later value replaces the earlier one.
						secItemsProps.put(getChildTagValue(secItemN, "secItemKey"),
						getChildTagValue(secItemN, "secItemValue"));
																																
					}
      
					roleProps.put("SECURITY_ITEMS", secItemsProps);
				}
      
			}

			createObject(className, roleName, roleProps);
			counter++;
		}
		
		ACMConfigEnvStartupModule.writeLogMessage("Created " + counter + " roles");
	}
			
	/**
	 * Creates every user under the current environment's users element, together with their roles,
	 * dates and nested display properties.
	 */
	protected void constructUsers(String logicalEnv) throws UamsException {

		int counter = 0;
	
		Node usersN = ((Element)m_currentEnvNode).getElementsByTagName("users").item(0);

		String className = getChildTagValue(usersN, "className");

		NodeList userNL = ((Element)usersN).getElementsByTagName("user");

		for ( int i = 0; i < userNL.getLength(); i++) {
			Node userN = userNL.item(i);

			UamsProperties userProps = new UamsProperties();

			String userId = getChildTagValue(userN, "userID");
			String password = getChildTagValue(userN, "password");
			// The password text is stored under the credentials key.
			userProps.put("credentials", password);

			Node userRolesN = ((Element)userN).getElementsByTagName("userRoles").item(0);

			if ( userRolesN != null ) {
				NodeList userRoleNL = ((Element)userRolesN).getElementsByTagName("userRole");
				if ( userRoleNL != null ) {
					String [] userRoles = new String[userRoleNL.getLength()];

					for ( int j = 0; j < userRoleNL.getLength(); j++ ) {
						Node userRoleN = userRoleNL.item(j);
						userRoles[j] = userRoleN.getChildNodes().item(0).getNodeValue();
					}
					userProps.put("roles", userRoles);
				}
			}

			String expDate = getChildTagValue(userN, "expirationDate");
			userProps.put("expiration", expDate);

			String effDate = getChildTagValue(userN, "effectiveDate");
			userProps.put("effectiveDate", effDate);

			UamsProperties props = new UamsProperties();
			

			String fullName = getChildTagValue(userN, "userFullName");
			// fullName is null only when the tag is missing, in which case the user ID is used. An
			// empty userFullName tag yields "" and that empty value is kept.
			if ( fullName != null ) {
				props.put("FullName", fullName);
			} else {
				props.put("FullName", userId);
			}
			
			String ctcFlag = getChildTagValue(userN, "CreateWithCtc");

			// CreateWithCtc is put only for a case-insensitive true; any other value, or a missing
			// tag, leaves it out.
			if ( ctcFlag != null && ctcFlag.equalsIgnoreCase("true") ) {
				props.put("CreateWithCtc", "true");
			}


			userProps.put("properties", props);

			createObject(className, userId, userProps);
			counter++;
		}

		ACMConfigEnvStartupModule.writeLogMessage("Created " + counter + " users");

	}
	
	
	/**
	 * Returns the text of the first child of the first descendant with the given tag, at any
	 * depth. It returns "" when that element is empty and null when no such element exists.
	 */
	@Override
	protected String getChildTagValue(Node n, String tag) {
		Node nd = ((Element)n).getElementsByTagName(tag).item(0);
		if (nd != null) {
			Node child = nd.getFirstChild();
			return (child != null) ? child.getNodeValue() : "";
		}
		
		return null;
	}

	/**
	 * Writes one object and returns it, or returns null. If the object is not found, it is added.
	 * If it exists and m_deleteFirst is set, it is removed and then added again. If it exists and
	 * neither flag is set, null is returned. If it exists and only update mode is set, the new
	 * object is stored only when it differs from the stored one.
	 */
	protected Object createObject(String className, String objName, UamsProperties objProps)
		throws UamsException {
		UamsObject tmpObj = null;
		UamsObject obj = null;
		int classType = -1;
		
		//get class type
		classType = m_dataManager.getTypeId(className);
		
		try {

			// A UamsNotFoundException is caught below and leaves tmpObj null, which selects the
			// add path.
			tmpObj = m_dataManager.getObject(m_caller, objName, classType);

			if ( m_deleteFirst ) {
				m_dataManager.removeObject(m_caller,objName, classType);
				tmpObj = null;
			} else {
				if ( !m_updateMode )
					return null;
			}
		}catch( UamsNotFoundException e) {
			
		} catch ( UamsException e ) {
			// Other storage errors are rethrown, while non-storage exceptions are only printed and
			// processing continues.
			e.printStackTrace();
			throw e;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		//create UamsObjectHashtableSpec
		UamsObjectHashtableSpec hashspec = null;
		hashspec = new UamsObjectHashtableSpec(objProps);

		//create new obj
		obj = m_dataManager.newObject(m_caller, objName, hashspec, classType);
		
	  // tmpObj is null either when the object did not exist or when it was just removed.
	  if ( tmpObj == null ) {
			try{
				//add obj to dataManager
				m_dataManager.addObject(m_caller, obj, classType);		
			}catch( UamsException e) {
				System.out.println("Failed to add object:: " + className + "\t\t\tName: " + objName);
				e.printStackTrace();
				throw e;
			}

			try{
				// Reads the object back only to log it; a failure here is printed and does not
				// fail the call.
				Object o = m_dataManager.getObject(m_caller, objName, classType);
				ACMConfigEnvStartupModule.writeLogMessage("Created Object is: " + o.toString());
			}catch(UamsException e) {
				System.out.println("Could not obtain object: " + objName);
				e.printStackTrace();
			}
		}else {
			//object exists - do update
			if ( !m_updateMode || tmpObj.equals(obj) ) {
				// No write is made when the newly built object equals the stored one.
				return obj;
			}
      
			try {
				m_dataManager.setObject(m_caller, obj, classType);		
			}catch( UamsException e) {
				System.out.println("Failed to update object:: " + className + "\t\t\tName: " + objName);
				e.printStackTrace();
				throw e;
			}
      
		}
		
		return obj;
	}
	 
	/**
	 * Returns the first descendant with the given name at any depth, or null when there is none.
	 */
	protected Node getChildNode(Node parent, String childName){
		return ((Element)parent).getElementsByTagName(childName).item(0);
	}

	
	/**
	 * Sets the flag read by createObject and constructOnePhysicalEnvironmet; it should be set
	 * before generateObjects runs.
	 */
	protected void setUpdateMode(boolean mode) {
		m_updateMode = mode;
	}
}
