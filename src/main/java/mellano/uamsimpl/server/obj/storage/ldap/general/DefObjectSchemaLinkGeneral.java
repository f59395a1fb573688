/*
 * Provides LDAP search and naming helpers shared by the schema-link implementations, with the
 * match-everything filter left to subclasses through getAllFilter. init reads an optional project
 * class name and instantiates it as a ProjectExtender, whose symbol table later feeds the filter
 * parser. searchObjects and searchObjectsNames follow one pattern: take a connection from the read
 * pool, convert the uams filter to LDAP syntax, run the search, copy all results into memory, then
 * release the connection, retrying on a fresh connection after generic naming errors. The results
 * are wrapped in inner enumerations that yield either an object fetched by its uid or rid value,
 * or that value as a string.
 */
package mellano.uamsimpl.server.obj.storage.ldap.general;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.storage.ldap.base.LDAPObjectSchemaLink;
import mellano.uamsimpl.server.obj.storage.ldap.base.LDAPObjectSchemaLinkBase;
import mellano.uamsimpl.server.storage.ldap.general.ProjectExtender;
import mellano.uamsimpl.shared.filter.HashSymbolTable;
import mellano.uamsimpl.shared.filter.LDAPFilterParser;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * base functionality that is common to all the modes of deployment
 */
public abstract class DefObjectSchemaLinkGeneral  extends LDAPObjectSchemaLinkBase
									   implements LDAPObjectSchemaLink
{
	//Constants
	protected static final String LDAP_SCHEMA_USERID_KEY               = "uid";
	/**
	 * Role id attribute; the result enumerations read it from any entry that has no uid attribute.
	 */
	protected static final String LDAP_SCHEMA_ROLEID_KEY               = "rid";
	protected static final String LDAP_SCHEMA_ENTRY_KEY				   = "cn";
	protected static final String OBJECTCLASS						   = "objectclass";




	/**
	 * Configuration key read in init; its value is a ProjectExtender class name, and the empty
	 * default disables the extender.
	 */
	protected static final String PN_LDAP_PROJECT					   = "ldap.manager.project";
	protected static final String DEFAULT_LDAP_PROJECT				   = "";





	/**
	 * Upper bound on search attempts per call, so at most four reconnects happen before a naming
	 * error is reported.
	 */
	protected static final int    MAX_ATTEMPTS                         = 5;


	//Members
	protected  String m_userRepository = null;
	protected  String m_rolesRepository = null;


	/**
	 * Stays null unless the project property names a class; buildLDAPFilter then parses filters
	 * without a symbol table.
	 */
	protected  ProjectExtender m_projectParamsProcessor=null;
	protected  String m_projectClassName =null;


    /**
     * Passed to getObject for each result that LDAPObjectEnumeration turns into an object.
     */
    protected Object    m_session           = null;

    public void init(UamsModuleManagmentContext context,
                     UamsConfigProperties       properties)
        throws UamsOperationException
    {
        // The parent must be initialised first; its pool and attribute access are used by every
        // search here.
        super.init(context, properties);

		m_projectClassName	= properties.getString(PN_LDAP_PROJECT, DEFAULT_LDAP_PROJECT);

		if (!m_projectClassName.equalsIgnoreCase(""))
		{
			try {
				// Reflection failures of any kind, such as a missing class, no public no-arg
				// constructor or a class that is not a ProjectExtender, end up in the catch below.
				m_projectParamsProcessor = (ProjectExtender) (Class.forName(m_projectClassName).newInstance());
			} catch (Exception e) {
                // An Error rather than an UamsOperationException is thrown, so callers that catch
                // only declared exceptions will not handle a bad project class.
                throw new Error(UamsException.getNestedMessage("DefObjectSchemaLinkGeneral fatal error: Could not instantiate project class.\n", e));
			}
		}
    }

    protected String buildRdn(String objName,String repository,String objId)
    {
        // Example: objName "alice", objId "uid", repository "ou=users" gives "uid=alice,ou=users";
        // with an empty or null objName the result is just "ou=users", without a leading comma.
        String rdn = buildObjRdn(objName,objId);
        if(!rdn.equals("") ) { rdn += ","; }
        rdn += repository;
        return rdn;
    }

    protected String buildObjRdn(String objName,String objId)
    {

        String rdn = "";
        // objId is the attribute name and objName its value, so the arguments go into the string
        // in reverse order.
        if(objName !=null && !objName.equals("")) { rdn = objId +"="+objName; }
        return rdn;
    }

    /**
     * Returns true when any value of the attribute equals objName ignoring case; a null attribute,
     * as when the entry has no objectclass, gives false.
     */
    protected boolean checkObjectClass(Attribute attr,String objName)throws NamingException
    {
        if(attr==null){return false;}
        boolean present = false;
        NamingEnumeration e = attr.getAll();
        while(e.hasMore())
        {
            String objectName = (String)e.next();
            // Object class names compare case-insensitively, so "Person" matches "person".
            if(objectName.equalsIgnoreCase(objName))
            {
                present = true;
                break;
            }
        }
        return present;
    }

    protected boolean isObjectClassSet(String rdn,String objectName)throws NamingException, UamsException
    {
        String[] attrNames = {OBJECTCLASS};
        Attribute attr = null;

        // Only the objectclass attribute is requested, keeping the read small.
        Attributes attrs = super.getAttributes(rdn,attrNames);
        attr = attrs.get(OBJECTCLASS);
        return checkObjectClass(attr,objectName);
    }


    protected UamsEnumeration searchObjects(String rdn,String filter,SearchControls ctls)
        throws UamsException
    {
        UamsException exception         = null;
        NamingEnumeration sRes          = null;
        int attemps                     = 0;
		boolean ctxFlag					= false;
		DirContext ctx						= null;




		// The connection is taken before the loop and replaced only in the generic NamingException
		// branch.
		ctx = getConnection(0);

        while((exception==null) && (attemps < MAX_ATTEMPTS) )
        {
            attemps++;
            // The three specific exceptions are subclasses of NamingException, so they must be
            // caught before it; they record an error that is not retried.
            try {
                sRes = ctx.search(rdn,
                                  buildLDAPFilter(filter,rdn),
                                  ctls
                                 );
                // Results are read fully here because the finally block below returns the
                // connection to the pool before the caller iterates.
                sRes = copyResults(sRes);
                //Put enumeration in the uamsEnumeration wrapper
                break;

            }
            catch(NoPermissionException np)
            {
                exception = new UamsVerificationException(UamsException.getNestedMessage("Insufficient access rights",np));

            }
            catch(InvalidSearchFilterException sfe)
            {
                exception = new UamsOperationException(-1,UamsException.getNestedMessage(sfe.getExplanation(),sfe));
            }

            catch(InvalidSearchControlsException sce)
            {
               exception = new UamsOperationException(-1,UamsException.getNestedMessage(sce.getExplanation(),sce));
            }
            catch(NamingException ce)
            {
                // On the fifth failure the connection is released as failed and ctx cleared, so
                // finally skips the normal release and throws the recorded error.
                if(attemps >= MAX_ATTEMPTS )
                {
                    m_readPool.releaseResource(ctx, true);
                    ctx = null;
                    System.out.println("Connection failure.");
                    ce.printStackTrace();
                   exception = new UamsOperationException(-1,UamsException.getNestedMessage(ce.getExplanation(),ce));
                }
                else
                {
                    //close the connection and get another one

                    System.out.println(ce.getExplanation());

					// Before the last attempt the failing connection is returned with the flag
					// true and a new one taken; ctxFlag tells finally not to release it or throw.
					m_readPool.releaseResource(ctx, true);
                    ctx = null;
                    ctx = getConnection(0);
                    ctxFlag = true;
                }
            }
            catch(Exception e)
            {
                exception = new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e));
            }
			finally
			{
				// Finally runs on every pass: after a reconnect it only resets the flag and the
				// loop retries; otherwise it releases any held ctx and throws any recorded
				// exception, so the loop never repeats with an error set.
				if (ctxFlag) {
					// the failed connection was already released and
					// replaced, so just retry with the new one

					ctxFlag = false;
				}
				else {
					// done: release the connection and
					// report any recorded error

					if (ctx != null)
						m_readPool.releaseResource(ctx);
					if (exception != null)
						throw exception;
				}
			}
        }

        // Reached only after a successful search, since every failure path throws from finally.
        return new LDAPObjectEnumeration(sRes);

    }

    /**
     * Runs the same search and retry steps as searchObjects but yields each entry's id string
     * instead of a fetched object.
     */
    protected UamsEnumeration searchObjectsNames(String rdn,
												 String filter,
                                                 SearchControls ctls)
        throws UamsException
    {
        UamsException exception         = null;
        NamingEnumeration sRes          = null;
        int attemps                     = 0;
		boolean ctxFlag					= false;
		DirContext ctx						= null;




		// The connection is taken before the loop and replaced only in the generic NamingException
		// branch.
		ctx = getConnection(0);

        while((exception==null) && (attemps < MAX_ATTEMPTS) )
        {
            attemps++;
            try {

                sRes = ctx.search(rdn,
								  buildLDAPFilter(filter,rdn),
                                  ctls
                                 );
                // Results are read fully here because the finally block below returns the
                // connection to the pool before the caller iterates.
                sRes = copyResults(sRes);
                //Put enumeration in the uamsEnumeration wrapper
                break;

            }
            catch(NoPermissionException np)
            {
                exception = new UamsVerificationException(UamsException.getNestedMessage("Insufficient access rights",np));

            }
            catch(InvalidSearchFilterException sfe)
            {
                exception = new UamsOperationException(-1,UamsException.getNestedMessage(sfe.getExplanation(),sfe));
            }

            catch(InvalidSearchControlsException sce)
            {
               exception = new UamsOperationException(-1,UamsException.getNestedMessage(sce.getExplanation(),sce));
            }
            catch(NamingException ce)
            {
                // On the fifth failure the connection is released as failed and ctx cleared, so
                // finally skips the normal release and throws the recorded error.
                if(attemps >= MAX_ATTEMPTS )
                {
                    m_readPool.releaseResource(ctx, true);
                    ctx = null;
                    System.out.println("Connection failure.");
                    ce.printStackTrace();
                   exception = new UamsOperationException(-1,UamsException.getNestedMessage(ce.getExplanation(),ce));
                }
                else
                {
                    //close the connection and get another one

                    System.out.println(ce.getExplanation());

					// Before the last attempt the failing connection is returned with the flag
					// true and a new one taken; ctxFlag tells finally not to release it or throw.
					m_readPool.releaseResource(ctx, true);
                    ctx = null;
                    ctx = getConnection(0);
                    ctxFlag = true;
                }
            }
            catch(Exception e)
            {
                exception = new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e));
            }
			finally
			{
				// After a reconnect only the flag is reset and the loop retries; otherwise the
				// held ctx is released and any recorded exception thrown.
				if (ctxFlag) {
					// the failed connection was already released and
					// replaced, so just retry with the new one

					ctxFlag = false;
				}
				else {
					// done: release the connection and
					// report any recorded error

					if (ctx != null)
						m_readPool.releaseResource(ctx);
					if (exception != null)
						throw exception;
				}
			}
        }

        return new LDAPObjNamesEnumeration(sRes);

    }



    /**
     * Walks the copied search results and turns each entry into an object through getObject, keyed
     * by the entry's uid value or, failing that, its rid value.
     */
    class LDAPObjectEnumeration implements UamsEnumeration
    {
        protected NamingEnumeration m_enum;

        public LDAPObjectEnumeration(NamingEnumeration elements)
        {
            m_enum = elements;

        }

        public boolean hasMore()
        {
            boolean ret = false;
            try
            {
                // A NamingException is swallowed and reported as no more elements.
                ret = m_enum.hasMore();
            }catch(NamingException e) {/*do nothing*/}

            return ret;
        }

        public Object next()throws UamsException
        {

            Object obj = null;
            Attributes attrs = null;

            try
              {
                // When the results are used up, next returns null; a NamingException is
                // reported as UamsOperationException.
                if(m_enum.hasMore())
                {
                    SearchResult sr = (SearchResult)m_enum.next();
                    attrs        = sr.getAttributes();

                    // The attribute ids are scanned with exact, case-sensitive comparison against
                    // "uid"; only if none matches is the rid attribute used.
                    NamingEnumeration e = attrs.getIDs();
                    boolean uid = false;
                    while(e.hasMoreElements())
                    {
                        if(((String)e.nextElement()).equals(LDAP_SCHEMA_USERID_KEY))
                            uid = true;
                    }
                    if(uid){
                    // The first value of the uid attribute is used, so entries with several uid
                    // values yield only one object.
                    obj = getObject(m_session, (String)attrs.get(LDAP_SCHEMA_USERID_KEY).get());
                    }else{
                    obj = getObject(m_session, (String)attrs.get(LDAP_SCHEMA_ROLEID_KEY).get());
                    }
                }
            }
            catch(NamingException e)
            {
                System.out.println(e);
                e.printStackTrace();
                throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getExplanation(),e));
            }

            return obj;
        }
      }


    /**
     * Walks the copied search results and yields each entry's uid value, or its rid value when no
     * uid attribute is present, as a String.
     */
    class LDAPObjNamesEnumeration implements UamsEnumeration
    {
        protected NamingEnumeration m_enum;

        public LDAPObjNamesEnumeration(NamingEnumeration elements)
        {
            m_enum = elements;
        }

        public boolean hasMore()
        {
            boolean ret = false;

            try
            {
                // A NamingException is swallowed and reported as no more elements.
                ret = m_enum.hasMore();
            }
            catch(NamingException e)
            {
                /*do nothing*/
            }

           return ret;

        }

        public Object next()throws UamsException
        {

            String objName = null;
            Attributes attrs = null;

            try
              {
                // When the results are used up, next returns null rather than throwing.
                if(m_enum.hasMore())
                {
                    SearchResult sr = (SearchResult)m_enum.next();
                    attrs        = sr.getAttributes();

                    NamingEnumeration e = attrs.getIDs();
                    boolean uid = false;
                    while(e.hasMoreElements())
                    {
                        // Same exact, case-sensitive match on "uid" as in LDAPObjectEnumeration.
                        if(((String)e.nextElement()).equals(LDAP_SCHEMA_USERID_KEY))
                            uid = true;
                    }
                    if(uid)
                    {
                        objName = (String)attrs.get(LDAP_SCHEMA_USERID_KEY).get();
                    }
                    else
                    {
                        objName = (String)attrs.get(LDAP_SCHEMA_ROLEID_KEY).get();
                    }
                }
            }
            catch(NamingException e)
            {
                System.out.println(e);
                e.printStackTrace();
                throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getExplanation(),e));
            }

            return objName;
        }
      }

	/**
	 * Null or whitespace-only filters, such as "  ", become the subclass filter for all objects
	 * under rdn; any other text is converted by LDAPFilterParser.
	 */
	private String buildLDAPFilter(String uamsFilter, String rdn)
														throws UamsOperationException
	{
		if (uamsFilter == null)
			return getAllFilter(rdn);
		if (uamsFilter.trim().equals(""))
			return getAllFilter(rdn);

		// the symbol table comes from the ProjectExtender object,
		// which is optional
		HashSymbolTable symTab = null;
		if(m_projectParamsProcessor!=null){
			// The mapping supplied by the project extender lets the parser translate filter names
			// before conversion.
			symTab = m_projectParamsProcessor.getMapping();
		}

		LDAPFilterParser filterParser =	new LDAPFilterParser(symTab);
		try
		{
			if (filterParser != null)
				return filterParser.convert(uamsFilter);
			else
				return uamsFilter;
		}
		catch(UamsIllegalArgumentException e)
		{
			// A conversion failure becomes an UamsOperationException, which the search methods
			// catch and report without retrying.
			throw new UamsOperationException(UamsException.getNestedMessage("DefObjectSchemaLinkGeneral : >>> Failed converting uams filter into LDAP filter",e));
		}
	}

	/*
	 reads all results while the connection is still held; the count limit of the
	 search controls ends the results, any other NamingException goes to the caller
	*/
	public static NamingEnumeration copyResults(NamingEnumeration src) throws NamingException
	{
		final java.util.Vector list = new java.util.Vector();
		try
		{
			// When SizeLimitExceededException is thrown, the entries read so far are kept, and
			// src.close is skipped.
			while (src.hasMore())
				list.add(src.next());
			src.close();
		}
		catch(javax.naming.SizeLimitExceededException e) {/*do nothing*/}
		// The copy lives only in memory, so the returned enumeration stays usable after the
		// connection goes back to the pool.
		final java.util.Enumeration it = list.elements();
		return new NamingEnumeration() {
			public boolean hasMore() { return it.hasMoreElements(); }
			public Object next() { return it.nextElement(); }
			public boolean hasMoreElements() { return it.hasMoreElements(); }
			public Object nextElement() { return it.nextElement(); }
			// Closing does nothing, since no connection or cursor stays behind the copy.
			public void close() {}
		};
	}

	/*
	 filter that matches all objects under the given rdn (e.g. all roles or all users);
	 it depends on the mode of deployment
	*/
	abstract protected String getAllFilter(String rdn);


}
