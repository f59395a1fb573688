/*
 * Assigns consecutive integer ids to class names and resolves them both ways. init stores the
 * configured entries and builds the MyObjectType service. That service's constructor fills a map:
 * first the fixed default classes, then each configured entry. Before an entry gets an id, the
 * class it names must load. getTypeId maps a name to its id, and getTypes returns the names
 * ordered by id.
 */
package mellano.uamsimpl.server.obj;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectType;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p> Module that assigns a numeric type id to each known object class:
 * the default UAMS classes followed by the configured ones.
 * </p>
 */
public class UamsObjectTypeModule extends UamsAbstractModule  {
	public static final String PN_OBJECT_TYPES = "object.types";
	public static final String[] defaultClasses = {
		UamsUser.class.getName(),
		UamsRole.class.getName(),
		UamsNamespace.class.getName(),
		UamsResource.class.getName(),	
		UamsPolicy.class.getName(),
		UamsCryptoKey.class.getName()
	};
	
	protected String[] declaredClasses = null; 
	private static boolean isInstance = false;	
	protected UamsService m_objectType = null;
	
	public UamsObjectTypeModule() throws UamsSecurityException {
	}

	public UamsModuleDescriptor introduce() {
		return null;
	}
	
	public String getName() {
		return "object.type";
	}
	
	public void init(UamsModuleManagmentContext ctx,  
			UamsConfigProperties props) throws UamsOperationException {		
		// This must happen before createService, because the MyObjectType constructor reads
		// declaredClasses; if the property is missing, it stays null and only the six default
		// classes get ids.
		declaredClasses = props.getStringArray(PN_OBJECT_TYPES, null);
		m_objectType = createService();
	}
	
	
	protected UamsService createService() throws UamsOperationException {
		return new MyObjectType();
	}
	
	public void terminate() throws UamsOperationException {
		m_objectType = null;
	}
	
	public UamsService getService() {
		return m_objectType;
	}
	
	protected class MyObjectType implements UamsObjectType {		
		/**
		 * Keys are class entries and values are their type ids, which start at zero and run
		 * without gaps in the order the entries were added.
		 */
		protected Hashtable map = null;
		/**
		 * Holds the next free id; once init has run, it equals the number of entries in map.
		 */
		protected int count = 0;
		
		public MyObjectType() throws UamsOperationException {
			super();
			init();
		}
		
		/**
		 * Fills the type map; entries may be given as "class:suffix",
		 * in which case only the class part is checked for loading.
		 */
		protected void init() throws UamsOperationException {
			int i = 0;
			map = new Hashtable();
			String temp = null;
			try {
				for (i = 0; i < defaultClasses.length; i++) {
					temp = defaultClasses[i];
					// Defaults take ids 0 to 5 in array order, so UamsUser gets 0 and
					// UamsCryptoKey gets 5.
					Class.forName(temp); // check that class can be loaded
					Integer index = new Integer(count++);
					map.put(temp, index);
				}
				for (i = 0; declaredClasses != null && i < declaredClasses.length; i++) {
					int j = 0;
					String clsname = null;
					temp = declaredClasses[i].trim();
					j = temp.indexOf(':');
					clsname = temp;
					// Only a colon after the first character and before the last splits the entry:
					// for "pkg.Foo:edit", pkg.Foo is loaded but the key stays "pkg.Foo:edit",
					// while ":x" or "pkg.Foo:" is loaded as a whole.
					if (j > 0 && j < temp.length() -1 ) {
						clsname = temp.substring(0, j);
					}
					Class.forName(clsname); // check that class can be loaded
					// The duplicate check comes after loading, so a repeated entry must still
					// load; a repeat, including one naming a default class, gets no new id and
					// leaves count unchanged.
					if (map.containsKey(temp)) {
						continue; // already there
					}
					Integer index = new Integer(count++);
					map.put(temp, index);
				}				
			} catch(ClassNotFoundException e) {
				// temp holds the full entry, so the message shows it with any suffix, not just the
				// class part.
				throw new UamsConfigurationException(UamsException.getNestedMessage("Class " 
								+ temp + " was not found.", e)
							);
			}						
		}
		
		public int getTypeCount() {
			return count;
		}
		
		public int getTypeId(String className) throws UamsNotFoundException {
			// Lookup uses the exact stored key, so a name with extra spaces, or one missing its
			// configured suffix, is not found.
			Integer i = (Integer)map.get(className);
			if (i == null) {
				throw new UamsNotFoundException(
						"Class " + className + " is not declared at UAMS configuration."
					);
			}
			
			 return i.intValue();
		}
		
		public String[] getTypes() throws UamsException {
			// Entries are the stored keys, trimmed and without duplicates. The length equals
			// getTypeCount, and each position equals its type id.
			String[] res = new String[count];
			System.arraycopy(defaultClasses, 0, res, 0, defaultClasses.length);
			if (declaredClasses != null) {
				for (Enumeration e = map.keys(); e.hasMoreElements(); ) {
					String key = (String) e.nextElement();
					res[((Integer) map.get(key)).intValue()] = key;
				}
			}
			
			return res;
		}
	}
}
