/*
 * Wraps JNDI DirContext calls (bind, destroySubcontext, lookup, rebind, search, getAttributes,
 * modifyAttributes) for schema link subclasses. Queries take contexts from a read pool and changes
 * take them from a write pool. init must run first: it finds both pools through the module context
 * and reuses the read pool for writes when no write pool is found. getConnection picks between the
 * pools by the IN/OUT type. Each wrapper takes one context, retries a generic NamingException on a
 * fresh connection up to MAX_ATTEMPTS calls, and maps selected NamingException subclasses to Uams
 * exceptions without retry. It hands the context back to its pool in a finally block that also
 * throws or returns.
 */
package mellano.uamsimpl.server.obj.storage.ldap.base;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.storage.ldap.base.LDAPConnectionPool;

import java.rmi.RemoteException;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;

/**
 * 
 * Base class for all schema binding classes.
 */

public abstract class LDAPObjectSchemaLinkBase implements LDAPObjectSchemaLink
{
    //== Connection Pool >>
        protected static int DEFAULT_CONNECTION_TYPE = LDAPObjectSchemaLinkBase.IN_CONNECTION;   

    // connection pool members
    protected static final int IN_CONNECTION  = 0;
    /**
     * Selector values for getConnection: IN_CONNECTION picks m_readPool and OUT_CONNECTION picks
     * m_writePool, and any other value makes getConnection throw. getObject, enumObjects and
     * getAttributes use IN; addObject, removeObject, setObject and modifyAttributes use OUT.
     */
    protected static final int OUT_CONNECTION = 1;
    
    /**
     * Configuration keys whose values init passes to the module context's lookup to find the read
     * and write LDAPConnectionPool services.
     */
    protected static final String PN_LDAP_READ_POOL_CLASS = "ldap.read.pool.service";
    protected static final String PN_LDAP_WRITE_POOL_CLASS = "ldap.write.pool.service";

    /**
     * With null defaults, an unset key passes null to ctx.lookup. If that yields no read pool,
     * init throws UamsConfigurationException; a null write pool is replaced by the read pool.
     */
    protected static final String DEFAULT_LDAP_READ_POOL_CLASS = null;
    protected static final String DEFAULT_LDAP_WRITE_POOL_CLASS = null;
    
    /**
     * Total directory calls a wrapper makes per invocation. A retryable NamingException on
     * attempts 1 to 4 swaps in a new connection, and on attempt 5 the wrapper gives up. So a call
     * makes at most 5 calls and 4 reconnections after the first getConnection.
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Set by init and shared by every wrapper; m_writePool may be the same object as m_readPool.
     * Before init both are null. getConnection then catches the NullPointerException and returns
     * null, and the wrapper's first call fails into a UamsOperationException.
     */
    protected LDAPConnectionPool m_readPool = null;
    protected LDAPConnectionPool m_writePool = null;
    //<<

    
// LINKING METHODS >>
    
    // initial binding
   
    @Override
    public void  init(UamsModuleManagmentContext 	ctx, UamsConfigProperties props) throws UamsOperationException
    {
        // read configuration
        String readPpoolClassName = props.getString(PN_LDAP_READ_POOL_CLASS, 
            DEFAULT_LDAP_READ_POOL_CLASS);
        String writePpoolClassName = props.getString(PN_LDAP_WRITE_POOL_CLASS, 
            DEFAULT_LDAP_WRITE_POOL_CLASS);
            
        // locate pools
        m_readPool = (LDAPConnectionPool) ctx.lookup(readPpoolClassName);
        // The cast is not guarded, so a service of another type raises ClassCastException here,
        // which init does not catch.
        m_writePool = (LDAPConnectionPool) ctx.lookup(writePpoolClassName);
        
        // read pool is mandatory
        if(m_readPool == null)
            throw new UamsConfigurationException(
                "LDAPObjectSchemaLinkBase >>> Failed to intialialize LDAP connection pool object");

        // write pool falls back to the read pool
        if(m_writePool == null)
            m_writePool = m_readPool;
    };

// <<
    
// LDAP METHODS WRAPPER >>
    /**
     * Wrapper around DirContext.bind() method
     * 
     * @param rdn the name to bind; may not be empty
     * @param obj the object to bind; possibly null;
     * @param attrs the attributes to associate with the binding
     */
    public void  addObject(String rdn, UamsObject obj, Attributes attrs) throws UamsException
    {
        // Holds the mapped failure for the current pass; the finally block throws it, and that is
        // how every non-retry outcome leaves the method.
        UamsException exception = null;
        int attemps = 0;
        // Set on a pass that swaps in a fresh connection. The finally block then skips release
        // and return, so the loop runs again or a getConnection failure propagates, and clears
        // the flag so the next pass ends normally.
        boolean ctxFlag = false;

        DirContext ctx = null;

        // Taken once before the loop, so later passes only get a new context after a retryable
        // failure. If the pool yields null, ctx.bind throws NullPointerException, which the
        // generic catch turns into UamsOperationException.
        ctx = getConnection(LDAPObjectSchemaLinkBase.OUT_CONNECTION);

        // The counter advances inside the try, not in the for header. Every pass ends in the
        // finally block, which returns or throws unless ctxFlag was set. So the loop repeats only
        // after a reconnection, and the break statements below end in the finally block's throw.
        for(attemps = 0; attemps < MAX_ATTEMPTS; )
        {
            try
            {
                ++attemps;
            
                // actual method call
                ctx.bind( rdn, obj, attrs);
            }
            
            // 'insufficient access' error
            catch( NoPermissionException np) {
                // NoPermissionException and NameAlreadyBoundException extend NamingException, so
                // they must be caught before the generic NamingException handler or they would be
                // retried.
                exception = new UamsVerificationException(
                    UamsException.getNestedMessage("Insufficient access rights", np));
                break;
            }     
    
            // 'already exists' error
            catch( NameAlreadyBoundException e ) {
                // An entry already bound at rdn is reported as UamsDuplicationException with no
                // retry.
                exception = new UamsDuplicationException(
                    UamsException.getNestedMessage("Create failed", e));
                break;
            }     
    
            catch( NamingException ce ) {
                // drop the broken connection and retry with a fresh one
                if(attemps < MAX_ATTEMPTS)
                {
                    // Example: a NamingException on attempt 2 prints its explanation, releases the
                    // context with the true flag, fetches a new one and continues to attempt 3.
                    // The same failure on attempt 5 goes to the else branch instead.
                    System.out.println(ce.getExplanation());
                    
                	m_writePool.releaseResource(ctx, true);
            		// Cleared and marked before a new connection is requested. If getConnection
            		// throws, the finally block then skips the release, so the released context
            		// is not handed back a second time and the exception propagates.
            		ctx = null;
            		ctxFlag = true;
                    
            		ctx = getConnection(LDAPObjectSchemaLinkBase.OUT_CONNECTION);
                    
                    continue;
                }
                else
                {
                    // Final attempt: the context is released with the true flag and ctx is nulled,
                    // so the finally block skips a second release and only throws the mapped
                    // error.
                    m_writePool.releaseResource(ctx, true);
                    ctx = null;
                    exception = new  UamsOperationException(-1, UamsException.getNestedMessage(ce.getExplanation(), ce) );
                }
            }
    
            catch( Exception e ) {
                // Non-naming failures, including a NullPointerException from a null context, are
                // not retried. The finally block releases a non-null context through the
                // single-argument form and throws.
                exception = new  UamsOperationException(-1, UamsException.getNestedMessage(e.getMessage(), e) );
            }
                
            finally {
                // Exit path for success and for every mapped failure: hand the context back to the
                // write pool, then either throw the stored exception or return.
                if(!ctxFlag){
                    if(ctx != null)
                	    m_writePool.releaseResource(ctx);
                    
                    if(exception != null)
                        throw exception;
                    
                	return;
                }
                ctxFlag = false;
            }
        }
    };

    /**
     * Wrapper around DirContext.destroySubcontext() method
     * 
     * @param rdn the name of the context to destroy; may not be empty
     */
    public void  removeObject(String rdn) throws UamsException
    {
        // Follows the same retry and release scheme as addObject, on the write pool.
        UamsException exception = null;
        int attemps = 0;
        boolean ctxFlag = false;

        DirContext ctx = null;

        ctx = getConnection(LDAPObjectSchemaLinkBase.OUT_CONNECTION);

        for(attemps = 0; attemps < MAX_ATTEMPTS; )
        {
	        try
            {
                ++attemps;
                
                // actual method call
                ctx.destroySubcontext(rdn);
            }
    
            catch(NoPermissionException np) {
                // Permission and missing-name errors skip retries here. Other NamingExceptions go
                // through the retry path.
                exception = new  UamsVerificationException(
                    UamsException.getNestedMessage("Insufficient access rights ", np));
                break;
            }

            // 'not found' error
            catch(NameNotFoundException e) {
                // A missing rdn becomes UamsNotFoundException whose message names the rdn, without
                // a retry.
                exception = new UamsNotFoundException(
                    UamsException.getNestedMessage(rdn + " was not found.", e));
                break;
            }
    
            catch( NamingException ce ) {
                // Attempts 1 to 4 reconnect and loop. ctxFlag is set before getConnection, so a
                // failure there propagates without the finally block releasing the dropped
                // context.
                if(attemps < MAX_ATTEMPTS)
                {
                    System.out.println(ce.getExplanation());
                    
                	m_writePool.releaseResource(ctx, true);
            		ctx = null;
                    
                    ctxFlag = true;
            		ctx = getConnection(LDAPObjectSchemaLinkBase.OUT_CONNECTION);
                    
                    continue;
                }
                else
                {
                    // Last attempt: after this release with the true flag, ctx is null, so the
                    // finally block only throws the UamsOperationException built below.
                    m_writePool.releaseResource(ctx, true);
                    ctx = null;
                    ce.printStackTrace();
                    exception = new  UamsOperationException(-1, UamsException.getNestedMessage(ce.getExplanation(), ce) );
    
                    ce.printStackTrace();
                }
            }
    
            catch( Exception e ) {
                exception = new  UamsOperationException(-1, UamsException.getNestedMessage(e.getMessage(), e) );
                e.printStackTrace();
            }
               
            finally {
                // Returns the context through the single-argument releaseResource on success or on
                // any mapped failure, then throws or returns.
                if(!ctxFlag){
                    if(ctx != null)
                        m_writePool.releaseResource(ctx);

                    if(exception != null)
                        throw exception;

                    return;
                }
                ctxFlag = false;
            }
        }
    }

    /**
     * Wrapper around DirContext.lookup() method
     * 
     * @return object retrieved
     * 
     * @param rdn the name to look up; may not be empty
     */
    public Object getObject(String rdn) throws UamsException
    {
        UamsException exception = null;
        int attemps = 0;
        boolean ctxFlag = false;

        Object obj = null;

        DirContext ctx = null;

        // Reads draw from m_readPool, and every release in this method goes back to that same
        // pool.
        ctx = getConnection(LDAPObjectSchemaLinkBase.IN_CONNECTION);
            
        for(attemps = 0; attemps < MAX_ATTEMPTS; )
        {
            try
            {
                ++attemps;

                obj = ctx.lookup(rdn);
            }

            // 'insufficient access' error
            catch(NoPermissionException np) {
                exception = new  UamsVerificationException(
                    UamsException.getNestedMessage("Insufficient access rights ", np));
                break;
            }

            // 'not found' error
            catch(NameNotFoundException e) {
                // A missing rdn gives UamsNotFoundException naming it; permission and not-found
                // errors skip the retry path.
                exception = 
                    new UamsNotFoundException(UamsException.getNestedMessage(rdn + " was not found.", e));
                break;
            }

            catch( NamingException ce ) {
                // Any other NamingException is retried on a fresh read connection until the fifth
                // attempt, which releases the context with the true flag and reports
                // UamsOperationException.
                if(attemps < MAX_ATTEMPTS)
                {
                    System.out.println(ce.getExplanation());
                    
                	m_readPool.releaseResource(ctx, true);
            		ctx = null;
                    
                    ctxFlag = true;
                    ctx = getConnection(LDAPObjectSchemaLinkBase.IN_CONNECTION);

                    continue;
                }
                else
                {
                    m_readPool.releaseResource(ctx, true);
                    ctx = null;
                    ce.printStackTrace();
                    exception = new  UamsOperationException(-1, UamsException.getNestedMessage(ce.getExplanation(), ce) );
                }
            }

            catch( Exception e ) {
                exception = new  UamsOperationException(-1, UamsException.getNestedMessage(e.getMessage(), e) );
            }

            finally {
                if(!ctxFlag){
                    if(ctx != null)
                        m_readPool.releaseResource(ctx);

                    if(exception != null)
                        throw exception;

                    // The looked-up object is returned from the finally block after the context is
                    // released; when an exception is stored, it is thrown instead and obj is not
                    // returned.
                    return obj;
                }
                ctxFlag = false;
            }
        }
                
        return obj;
    }
    
    /**
     * Wrapper around DirContext.rebind() method
     * 
     * @param rdn the name to bind; may not be empty
     * @param obj the object to bind; possibly null;
     * @param attrs the attributes to associate with the binding
     */
    public void  setObject(String rdn, UamsObject obj, Attributes attrs) throws UamsException
    {
        UamsException exception = null;
        int attemps = 0;
        boolean ctxFlag = false;

        DirContext ctx = null;

        // Rebinding replaces an existing binding, so it uses the write pool like addObject.
        ctx = getConnection(LDAPObjectSchemaLinkBase.OUT_CONNECTION);

        for(attemps = 0; attemps < MAX_ATTEMPTS; )
        {
	        try
            {
                ++attemps;

                // actual method call
                ctx.rebind(rdn, obj,  attrs);
            }

            // 'not found' error
            catch(NameNotFoundException ne) {
                // Unlike the other wrappers, a missing name here gives a UamsNotFoundException
                // built with no message or cause.
                exception = new  UamsNotFoundException();
                break;
            }
            
            // 'insufficient access' error              
            catch(NoPermissionException np) {
                exception = new  UamsVerificationException(
                    UamsException.getNestedMessage("Insufficient access rights ", np));
                break;
            }

            catch( NamingException ce ) {
                // Retry branch for other NamingExceptions; on attempt 5 the context is released
                // with the true flag and a UamsOperationException is stored.
                if(attemps < MAX_ATTEMPTS)
                {
                    System.out.println(ce.getExplanation());
                    
                	m_writePool.releaseResource(ctx, true);
            		ctx = null;
                    
                    ctxFlag = true;
                    ctx = getConnection(LDAPObjectSchemaLinkBase.OUT_CONNECTION);
                    
                    continue;
                }
                else
                {
                    m_writePool.releaseResource(ctx, true);
                    ctx = null;
                    ce.printStackTrace();
                    exception = new  UamsOperationException(-1, UamsException.getNestedMessage(ce.getExplanation(), ce) );
                }
            }

            catch( Exception e ) {
                // Non-naming failures are also printed to standard output with their stack trace
                // before being mapped.
                System.out.println("Update failed: " + e);
                e.printStackTrace();

                exception = new  UamsOperationException(-1, UamsException.getNestedMessage(e.getMessage(), e) );
            }
            
            finally {
                // Single exit point: releases a still-held context, throws any stored exception,
                // otherwise returns.
                if(!ctxFlag){
                    if(ctx != null)
                        m_writePool.releaseResource(ctx);

                    if(exception != null)
                        throw exception;
                    
                	return;
                }
                ctxFlag = false;
            }
        }
    }
 
    /**
     * Wrapper around DirContext.search() method
     * 
     * @return instance of UamsEnumeration instance containing retrieved object names
     * 
     * @param rdn the name of the context to search; may not be empty.
     * @param filter the filter expression to use for the search; may not be null.
     * @param ctls the search controls that control the search.
     */
    public UamsEnumeration enumObjects(String rdn, String filter, SearchControls ctls) throws UamsException
    {
        UamsException exception = null;
        // Raw JNDI search result; on success it is wrapped in an LDAPObjectEnumeration, the
        // UamsEnumeration callers receive.
        NamingEnumeration sRes = null;

        int attemps = 0;
        boolean ctxFlag = false;
    
        DirContext ctx = null;

        // Searches draw from the read pool.
        ctx = getConnection(LDAPObjectSchemaLinkBase.IN_CONNECTION);

        for(attemps = 0; attemps < MAX_ATTEMPTS; )
        {
	        try
            {
                ++attemps;
                
                // method call
                sRes = ctx.search(rdn, filter, ctls);
            }
    
            // 'insufficient access' error
            catch(NoPermissionException np) {
                exception = new  UamsVerificationException(
                    UamsException.getNestedMessage("Insufficient access rights ", np));
                break;
            }
    
            catch(InvalidSearchFilterException sfe) {
                // Filter and control errors are caught ahead of the generic handler, so they end
                // the call as UamsOperationException instead of triggering a reconnect.
                exception =  
                    new UamsOperationException(-1, UamsException.getNestedMessage(sfe.getExplanation(), sfe) );
                break;
            }
            
            catch(InvalidSearchControlsException sce) {
                exception = 
                    new UamsOperationException(-1, UamsException.getNestedMessage(sce.getExplanation(), sce) );
                break;
            }

            catch( NamingException ce ) {
                // NameNotFoundException has no handler of its own here, so a missing search base
                // also lands in this retry branch.
                if(attemps < MAX_ATTEMPTS)
                {
                    System.out.println(ce.getExplanation());
                    
                	m_readPool.releaseResource(ctx, true);
            		ctx = null;
                    
                    ctxFlag = true;
                    ctx = getConnection(LDAPObjectSchemaLinkBase.IN_CONNECTION);
                    
                    continue;
                }
                else
                {
                    m_readPool.releaseResource(ctx, true);
                    ctx = null;
                    System.out.println("Connection failure.");
                    
                    ce.printStackTrace();
                    exception = new  UamsOperationException(-1, UamsException.getNestedMessage(ce.getExplanation(), ce) );
                }
            }
    
            catch( Exception e ) {
                exception = new  UamsOperationException(-1, UamsException.getNestedMessage(e.getMessage(), e) );
            }

            finally {
                if(!ctxFlag){
                    if(ctx != null)
                        m_readPool.releaseResource(ctx);

                    if(exception != null)
                        throw exception;
                        
                    // On success the finally block wraps sRes; the context has already been handed
                    // back to the read pool a few lines above.
                    return new LDAPObjectEnumeration(sRes);
                }
                ctxFlag = false;
            }
        }

        return new LDAPObjectEnumeration(sRes);
    }



    /**
     * Wrapper around DirContext.getAttributes() method
     * 
     * @return retrieved attributes
     * 
     * @param rdn the name of the object from which to retrieve attributes; may not be empty.
     * @param attrNames the identifiers of the attributes to retrieve. null indicates that all attributes should be retrieved. An empty array indicates that none should be retrieved.
     */
    public Attributes getAttributes(String rdn, String[] attrNames) throws UamsException
    {
        UamsException exception = null;
        int attemps = 0;
        boolean ctxFlag = false;

        Attributes attrs = null;

        DirContext ctx = null;

        // Attribute reads use the read pool; a null attrNames array is passed through unchanged to
        // DirContext.getAttributes.
        ctx = getConnection(LDAPObjectSchemaLinkBase.IN_CONNECTION);

        for(attemps = 0; attemps < MAX_ATTEMPTS; )
        {
            try
            {
                ++attemps;

                // method call
                attrs = ctx.getAttributes(rdn, attrNames);
            }

            // 'insufficient access' error
            catch(NoPermissionException np) {
                exception =
                    new  UamsVerificationException(
                    UamsException.getNestedMessage("Insufficient access rights ", np));
                break;
            }

            // 'not found' error
        	catch(NameNotFoundException e) {
                // A missing rdn becomes UamsNotFoundException naming the rdn, with no retry.
                exception = new UamsNotFoundException(
                    UamsException.getNestedMessage(rdn + " was not found.", e));
                break;
            }

            catch( NamingException ne ) {
                // Any other NamingException reconnects on attempts 1 to 4; attempt 5 releases with
                // the true flag and stores a UamsOperationException.
                if(attemps < MAX_ATTEMPTS)
                {
                    System.out.println(ne.getExplanation());
                    
                	m_readPool.releaseResource(ctx, true);
            		ctx = null;
                    
                    ctxFlag = true;
                    ctx = getConnection(LDAPObjectSchemaLinkBase.IN_CONNECTION);
                    
                    continue;
                }
                else
                {
                    m_readPool.releaseResource(ctx, true);
                    ctx = null;
                    ne.printStackTrace();
                    exception =
                        new  UamsOperationException(-1, UamsException.getNestedMessage(ne.getExplanation(), ne) );
                }
            }
            catch( Exception e ) {
                exception =
                    new  UamsOperationException(-1, UamsException.getNestedMessage(e.getMessage(), e) );
            }
            
            finally {
                // Releases the read context, then throws the stored exception or returns the
                // attributes fetched on the last pass.
                if(!ctxFlag){
                    if(ctx != null)
                        m_readPool.releaseResource(ctx);

                    if(exception != null)
                        throw exception;
                        
                    return attrs;
                }
                ctxFlag = false;
            }
   
        }
        return attrs;
    }

    /**
     * Wrapper around DirContext.modifyAttributes() method
     * 
     * @param rdn the path
     * @param mods an array of modification items to be applied. The result of applying the modifications in the order given must not leave any of the attributes without a value. Cannot be null.
     */

    public void modifyAttributes(String rdn, ModificationItem[] mods) throws UamsException
    {
        UamsException exception = null;
        int attemps = 0;
        boolean ctxFlag = false;

        DirContext ctx = null;

        // Modifications go through the write pool, which is the read pool when no write pool was
        // configured.
        ctx = getConnection(LDAPObjectSchemaLinkBase.OUT_CONNECTION);

        for(attemps = 0; attemps < MAX_ATTEMPTS; )
        {
            try
            {
                ++attemps;

                // Method call
                ctx.modifyAttributes(rdn, mods);
            }
            // 'insufficient access' error
            catch(NoPermissionException np) {
                exception = 
                    new  UamsVerificationException(
                    UamsException.getNestedMessage("Insufficient access rights", np));
                break;
            }
            // 'not found' error
        	catch(NameNotFoundException e) {
                exception =
                    new UamsNotFoundException(
                    UamsException.getNestedMessage(rdn + " was not found.", e));
                break;
            }
            catch(AttributeInUseException e) {
                // These NamingException subclasses are caught ahead of the generic handler. Each
                // maps to UamsOperationException with its explanation and ends the call without a
                // reconnect.
                exception = 
                    new UamsOperationException(-1, UamsException.getNestedMessage(e.getExplanation(), e) );
                break;
            }
            catch(AttributeModificationException e) {
                exception = 
                    new UamsOperationException(-1, UamsException.getNestedMessage(e.getExplanation(), e) );
                break;
            }
            catch(InvalidAttributeIdentifierException e) {
                exception = 
                    new UamsOperationException(-1, UamsException.getNestedMessage(e.getExplanation(), e) );
                break;
            }
            catch(InvalidAttributesException e) {
                exception = 
                    new UamsOperationException(-1, UamsException.getNestedMessage(e.getExplanation(), e) );
                break;
            }
            catch(InvalidAttributeValueException e) {
                exception = 
                    new UamsOperationException(-1, UamsException.getNestedMessage(e.getExplanation(), e) );
                break;
            }
            catch(InvalidSearchControlsException e) {
                // Search control and filter exceptions map the same way if the provider raises
                // them during a modify.
                exception = 
                    new UamsOperationException(-1, UamsException.getNestedMessage(e.getExplanation(), e) );
                break;
            }
            catch(InvalidSearchFilterException e) {
                exception = 
                    new UamsOperationException(-1, UamsException.getNestedMessage(e.getExplanation(), e) );
                break;
            }
            catch(NoSuchAttributeException e) {
                exception = 
                    new UamsOperationException(-1, UamsException.getNestedMessage(e.getExplanation(), e) );
                break;
            }
            catch(SchemaViolationException e) {
                exception = 
                    new UamsOperationException(-1, UamsException.getNestedMessage(e.getExplanation(), e) );
                break;
            }
            catch( NamingException ne ) {
                // Only NamingExceptions not matched above reach this branch and are retried on a
                // fresh write connection, up to the fifth attempt.
                if(attemps < MAX_ATTEMPTS)
                {
                    System.out.println(ne.getExplanation());
                    
                	m_writePool.releaseResource(ctx, true);
            		ctx = null;
                    
                    ctxFlag = true;
                    ctx = getConnection(LDAPObjectSchemaLinkBase.OUT_CONNECTION);
                    
                    continue;
                }
                else
                {
                    m_writePool.releaseResource(ctx, true);
                    ctx = null;
                    ne.printStackTrace();
                    exception = 
                        new UamsOperationException(-1, UamsException.getNestedMessage(ne.getExplanation(), ne) );
                }
            }
            catch( Exception e ) {
                exception = 
                    new UamsOperationException(-1, UamsException.getNestedMessage(e.getMessage(), e) );
            }

            finally {
                // Releases the write context through the single-argument form, then throws any
                // stored exception or returns.
                if(!ctxFlag){
                    if(ctx != null)
                        m_writePool.releaseResource(ctx);

                    if(exception != null)
                        throw exception;
                        
                	return;
                }
                ctxFlag = false;
            }
        }
    }

// <<
        
    
// CONNECTION POOL MANAGEMENT >>
    
    protected DirContext  getConnection() throws UamsOperationException
    {
        // Uses DEFAULT_CONNECTION_TYPE, which starts as IN_CONNECTION and so selects the read
        // pool. The field is not final, so a subclass that reassigns it changes this choice.
        return getConnection(DEFAULT_CONNECTION_TYPE);
    }
    
    /**
     * Returns a context from the pool chosen by type. A RemoteException becomes
     * UamsOperationException, while any other exception is printed and the method returns null.
     * The wrappers then meet that null as a NullPointerException on their first call.
     */
    protected DirContext  getConnection(int type) throws UamsOperationException
    {
        DirContext ctx;
        LDAPConnectionPool i_pool = null;

        // (re)define pool to be used
        switch(type)
        {
            case IN_CONNECTION:
                i_pool = m_readPool;
            break;

            case OUT_CONNECTION:
                i_pool = m_writePool;
            break;
                            
            default:
                // Only IN_CONNECTION and OUT_CONNECTION are accepted; any other value fails before
                // a pool is touched.
                throw new UamsOperationException("Unknown connection pool type: " + type);
        }
        
        ctx = null;
        try
        {
            // A null pool, as before init, raises NullPointerException here, which the generic
            // catch below prints before null is returned.
            ctx = (DirContext)i_pool.getIndividualResource();
        }
        catch(RemoteException e) {
            throw new UamsOperationException(-1,
                    UamsException.getNestedMessage(e.getMessage(), e) );
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return ctx;
    }
// <<

    
}
