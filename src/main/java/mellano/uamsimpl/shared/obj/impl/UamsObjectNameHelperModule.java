package mellano.uamsimpl.shared.obj.impl;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsObjectNameHelper;

public class UamsObjectNameHelperModule extends UamsAbstractModule {

	public static final String PN_OBJ_NAME_DELIM = "object.name.delim";
	public static final String PN_ROOT_NAMESPACE = "root.namespace";
	public static final String DEFAULT_ROOT_NAMESPACE_NAME = "$";

	protected String delimiter = null;	
	protected UamsService service = null;
	protected String rootnamespace = null;

	public UamsModuleDescriptor introduce()
	{
		return null;
	}
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException 
	{
		// When the properties are absent, the delimiter defaults to "@" and the root namespace to
		// "$".
		delimiter = props.getString( PN_OBJ_NAME_DELIM, "@" );
		rootnamespace = props.getString( PN_ROOT_NAMESPACE, DEFAULT_ROOT_NAMESPACE_NAME );
		// The helper reads delimiter and rootnamespace from this module at each call, not once at
		// creation.
		service = createService();
	}
	
	public void terminate() throws UamsOperationException 
	{
		// After terminate, getService() returns null.
		service = null;
	}

	public UamsService getService() 
	{
		return service;
	}
	
	//
	// helper methods
	//	
	
	protected UamsService createService()
	{
		return new UamsObjectNameHelperImpl();
	}
	
	//
	// inner classes
	//	
	
	protected class UamsObjectNameHelperImpl implements UamsObjectNameHelper
	{
		public String getRootNamespace() 
		{
			return rootnamespace;
		}
	
		public String getObjectNamespace( String objectFullName )
		{
			// No delimiter, or a delimiter at position 0, means the root namespace. With "@",
			// "a.b@x" gives "a.b" and "x" gives "$".
			int i = objectFullName.lastIndexOf(delimiter);
			if (i <= 0)
				return rootnamespace;
			return objectFullName.substring(0, i);
		}
	
		public String getObjectName( String objectFullName )
		{
			int i = objectFullName.lastIndexOf(delimiter);
			if (i <= 0)
				return objectFullName;
			// The whole delimiter after the match is skipped, so the split is exact for a
			// delimiter of any length.
			return objectFullName.substring(i + delimiter.length(), objectFullName.length());
	    }
	
	    public String getDefaultNamespaceNameDelimiter() 
	    {
	    	return delimiter;
	    }
	
		public String getNamespaceNameDelimiter(String objectFullName) 
		{
			return delimiter;
		}	    
	
		/**
		 * transform namespace name from (file) like form:
		 * top.down.name (or top.down) 
		 * to:
		 * top.down@name
		 * by replacing the last dot with the delimiter.
		 * This method generates canonical form of namespace name
		 * @param namespace noncanonical form of name of namespace 
		 */
		public String toCanonicalForm(String namespace)
		{		
			if (namespace == null)
				return null;
			namespace = namespace.trim();
			// With "@", "top.down.name" becomes "top.down@name". Input with no dot, or only a
			// leading dot, comes back trimmed.
			int i = namespace.lastIndexOf('.');
			if (i <= 0)
				return namespace;
			String ns_path = namespace.substring(0, i);
			String ns_name = namespace.substring(i+1, namespace.length());
			return ns_path + delimiter + ns_name;
		}	
	
		/**
		 * create full name of object from namespace name and short name.
		 * @param namespace_name namespace name.
		 * @param object_name short name of object.
		 * @return full name.
		 */
		public String toCanonicalForm( String namespace_name, String object_name )
		{
			// A null or root namespace yields the bare object name. With "@", "a@b" plus "x" gives
			// "a@b@x".
			if (namespace_name == null || namespace_name.equals(rootnamespace))
				return object_name;
			return 	namespace_name.concat(delimiter).concat(object_name);
		}
	
		/**
		 * create noncanonical form of namespace name.
		 * @param namespace canonical form (inner form) of namespace name
		 * @return noncanonical name (XML form)
		 */
		public String fromCanonicalForm(String namespace)
		{
			// Every delimiter is replaced by a dot, so "a@b@x" becomes "a.b.x".
			return replaceAll( namespace, delimiter, "." );
		}	
	
		/**
		 * check two namespaces for relation.
		 * @param firstNamespaceName first namespace to be checked 
		 * @param secondNamespaceName second namespace to be checked
		 * returns one of:
		 * 		0: if between first and second no relations (for example, it namespace "NotAlive" and "NotBob").
		 *		1: if firstNamespaceName equals secondNamespaceName. 
		 *      2: if firstNamespaceName is parent of secondNamespaceName (for example, it namespace "Bob" and "Bob@Obzorinator").
		 *      3: if secondNamespaceName is parent of firstNamespaceName (for example, it namespace "Bob@Obzorinator" and "Bob").
		 */
		public int isRelatedNamespaces(String firstNamespaceName, String secondNamespaceName)
		{
			// The null and root checks run before the equality test, so the root namespace counts
			// as the parent of every namespace.
			if (firstNamespaceName == null && secondNamespaceName == null)
				return 1;
			if (firstNamespaceName == null || firstNamespaceName.equals(rootnamespace))
				return 2;
			if (secondNamespaceName == null || secondNamespaceName.equals(rootnamespace))
				return 3;
			if (firstNamespaceName.equals(secondNamespaceName))
				return 1;
			if (isParentNamespace( firstNamespaceName, secondNamespaceName ))
				return 2;
			if (isParentNamespace( secondNamespaceName, firstNamespaceName ))
				return 3;
			return 0;
		}	
		
		private boolean isParentNamespace( String parent, String child )
		{
			if (!child.startsWith( parent ) || child.length() == parent.length())
				return false;
			return child.startsWith( delimiter, parent.length() ) || child.charAt( parent.length() ) == '.';
		}
		
		private String replaceAll( String src, String s1, String s2 )
		{
			// Literal, non-regex replacement, so a delimiter such as "." or "$" needs no escaping.
			int replace = src.indexOf(s1);
			if (replace < 0) return src;
			int length = s1.length();
			int start = 0;
			StringBuffer buff = new StringBuffer(length);
			while( replace > -1 ) 
			{
				buff.append(src.substring(start, replace));
				buff.append(s2);
				start  = replace + length;
				replace = src.indexOf(s1, start);
			}
			buff.append(src.substring(start));
			return buff.toString();
		}
	}
}
