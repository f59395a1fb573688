/*
 * Maps the basic LDAP operations of JNDI's DirContext (bind, destroySubcontext, lookup, rebind,
 * search, getAttributes and modifyAttributes) onto UamsException-throwing calls for subclasses.
 * Each method borrows a context through getConnection: from read_pool for lookups and searches,
 * and from write_pool for changes, so one of the init methods must run first. Access, missing-name
 * and similar naming failures map at once to specific Uams exceptions. Any other NamingException
 * makes the method discard the context and retry on a fresh one, up to MAX_ATTEMPTS passes. The
 * finally block of each pass returns a held context to its pool before the result is returned or
 * the exception thrown.
 */
package mellano.uamsimpl.server.storage.ldap.base;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;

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
 * Subclasses share the two pool fields and inherit the same borrow, retry and release pattern in
 * every operation below.
 */
public abstract class LDAPObjectSchemaLinkBase implements LDAPObjectSchemaLink {
	// constants
	protected static final String ROLE_OBJ = "ROLE";
	protected static final String USER_OBJ = "USER";

	protected static final int IN_CONNECTION = 0;
	protected static final int OUT_CONNECTION = 1;
	/**
	 * Not final, so it can be reassigned; only the no-argument getConnection reads it, and any
	 * value other than IN_CONNECTION or OUT_CONNECTION makes that call throw
	 * UamsOperationException.
	 */
	protected static int DEFAULT_CONNECTION_TYPE = IN_CONNECTION;

	// data
	protected LDAPConnectionPool read_pool = null;
	/**
	 * read_pool serves getObject, enumObjects and getAttributes, and this pool serves addObject,
	 * removeObject, setObject and modifyAttributes; both stay null until an init method runs.
	 */
	protected LDAPConnectionPool write_pool = null;

	/**
	 * Counts passes, not retries: with 5, a plain NamingException is retried on a new context four
	 * times, and the fifth failure is thrown.
	 */
	private static final int MAX_ATTEMPTS = 5;

	// ctor
	public LDAPObjectSchemaLinkBase() {
	}

	@Override
	public void init(LDAPConnectionPool pool) {
		// One pool serves reads and writes alike, so getConnection(IN_CONNECTION) and
		// getConnection(OUT_CONNECTION) draw from the same pool.
		write_pool = pool;
		read_pool = pool;
	}

	@Override
	public void init(LDAPConnectionPool i_rpool, LDAPConnectionPool i_wpool) {
		// Passing the same pool for both arguments behaves like the one-argument init.
		read_pool = i_rpool;
		write_pool = i_wpool;
	}

	/**
	 * Persists new object
	 *
	 * @param rdn
	 *            Relative Distinguished Name
	 * @param obj
	 *            Object
	 */
	public void addObject(String rdn, UamsObject obj, Attributes attrs)
			throws UamsException {
		UamsException exception = null;
		int attemps = 0;
		boolean ctxFlag = false;
		DirContext ctx = null;
		// Borrowed before the loop, so the first pass uses this context and later passes use only
		// contexts obtained in the retry branch. If getConnection returns null, bind throws
		// NullPointerException, which the final catch turns into UamsOperationException, and
		// finally releases nothing.
		ctx = getConnection(OUT_CONNECTION);

		attemps = 0;
		while (attemps < MAX_ATTEMPTS) {
			attemps++;
			try {
				ctx.bind(rdn, obj, attrs);
			} catch (NoPermissionException np) {
				exception = new UamsVerificationException(
						"Insufficient access rights");
			} catch (NameAlreadyBoundException e) {
				exception = new UamsDuplicationException("Create failed");
			} catch (NamingException ce) {
				// Only NamingExceptions not matched above reach here; on passes one to four the
				// context is released through the two-argument releaseResource and replaced.
				if (attemps < MAX_ATTEMPTS) {
					System.out.println(ce.getExplanation());
					write_pool.releaseResource(ctx, true);
					// ctx is cleared before getConnection so that, if getConnection throws,
					// finally sees a null ctx and does not release the old context a second time,
					// and the getConnection exception propagates.
					ctx = null;
					ctx = getConnection(OUT_CONNECTION);
					// The continue here runs finally first; this flag tells finally to skip its
					// release and throw steps and continue as well, so the new context is kept for
					// the next pass.
					ctxFlag = true;
					continue;
				}
				// Fifth pass: the context is released through the two-argument form and ctx is
				// nulled so finally does not release it again; the caller gets
				// UamsOperationException with code -1.
				write_pool.releaseResource(ctx, true);
				ctx = null;
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(ce.getExplanation(), ce));
			} catch (Exception e) {
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(e.getMessage(), e));

			} finally {
				// Example: three plain NamingExceptions and then a success means passes 1 to 3
				// swap contexts here, pass 4 binds, finally releases the fourth context with the
				// one-argument releaseResource, and the method returns.
				if (ctxFlag) {
					ctxFlag = false;
					continue;
				}
				// Reached on success and on every non-retried failure; ctx is null here after the
				// fifth-pass failure.
				if (ctx != null) {
					write_pool.releaseResource(ctx);
				}
				// The exception is thrown only after the context is back in its pool, so a
				// reported failure does not keep the context borrowed.
				if (exception != null) {
					throw exception;
				}
			}
			return;
		}
	}

	/**
	 * Removes existing object
	 * <p>
	 *
	 * @param rdn
	 *            Relative Distinguished Name of the existing object
	 */
	@Override
	public void removeObject(String rdn) throws UamsException {
		UamsException exception = null;
		int attemps = 0;
		boolean ctxFlag = false;
		DirContext ctx = null;
		ctx = getConnection(OUT_CONNECTION);

		attemps = 0;
		while (attemps < MAX_ATTEMPTS) {
			attemps++;
			try {
				// Same retry and release scheme as addObject on write_pool; a missing entry
				// becomes UamsNotFoundException naming rdn.
				ctx.destroySubcontext(rdn);
			} catch (NoPermissionException np) {
				exception = new UamsVerificationException(
						"Insufficient access rights ");
			} catch (NameNotFoundException e) {
				exception = new UamsNotFoundException(rdn + " was not found.");
			} catch (NamingException ce) {
				if (attemps < MAX_ATTEMPTS) {
					System.out.println(ce.getExplanation());
					write_pool.releaseResource(ctx, true);
					ctx = null;
					ctx = getConnection(OUT_CONNECTION);
					ctxFlag = true;
					continue;
				}
				write_pool.releaseResource(ctx, true);
				ctx = null;
				ce.printStackTrace();
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(ce.getExplanation(), ce));
				ce.printStackTrace();
			} catch (Exception e) {
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(e.getMessage(), e));
				e.printStackTrace();
			} finally {
				if (ctxFlag) {
					ctxFlag = false;
					continue;
				}
				if (ctx != null) {
					write_pool.releaseResource(ctx);
				}
				if (exception != null) {
					throw exception;
				}
			}
			return;
		}
	}

	/**
	 * Retrieves object with specified path Relative Distinguished Name
	 *
	 * @param rdn
	 *            Relative Distinguished Name of an object
	 * @return the object bound to rdn
	 */
	@Override
	public Object getObject(String rdn) throws UamsException {
		UamsException exception = null;
		int attemps = 0;
		boolean ctxFlag = false;
		Object obj = null;
		DirContext ctx = null;
		// Reads borrow from read_pool, so every release below must also go to read_pool, since the
		// context came from it.
		ctx = getConnection(IN_CONNECTION);

		while (attemps < MAX_ATTEMPTS) {
			attemps++;
			try {
				obj = ctx.lookup(rdn);
			} catch (NoPermissionException np) {
				exception = new UamsVerificationException(
						"Insufficient access rights");

			} catch (NameNotFoundException e) {
				exception = new UamsNotFoundException(rdn + " was not found.");
			} catch (NamingException ce) {
				if (attemps < MAX_ATTEMPTS) {
					System.out.println(ce.getExplanation());
					read_pool.releaseResource(ctx, true);
					ctx = null;
					ctx = getConnection(IN_CONNECTION);
					ctxFlag = true;
					continue;
				}
				read_pool.releaseResource(ctx, true);
				ctx = null;
				ce.printStackTrace();
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(ce.getExplanation(), ce));

			} catch (Exception e) {
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(e.getMessage(), e));

			} finally {
				if (ctxFlag) {
					ctxFlag = false;
					continue;
				}
				if (ctx != null) {
					read_pool.releaseResource(ctx);
				}
				if (exception != null) {
					throw exception;
				}
			}
			// Whatever lookup bound to rdn is returned as is, without a cast to UamsObject.
			return obj;
		}
		return obj;

	}


	/**
	 * Replaces object with specified path Relative Distinguished Name
	 *
	 * @param rdn
	 *            Relative Distinguished Name of the existing object (with path)
	 * @param obj
	 *            New object with updated values
	 */
	public void setObject(String rdn, UamsObject obj, Attributes attrs)
			throws UamsException {
		UamsException exception = null;
		int attemps = 0;
		boolean ctxFlag = false;
		DirContext ctx = null;
		ctx = getConnection(OUT_CONNECTION);

		while (attemps < MAX_ATTEMPTS) {
			attemps++;
			try {
				// rebind overwrites any existing binding for rdn; a NameNotFoundException from it
				// becomes a UamsNotFoundException without a message.
				ctx.rebind(rdn, obj, attrs);
			} catch (NameNotFoundException ne) {
				exception = new UamsNotFoundException();
			} catch (NoPermissionException np) {
				exception = new UamsVerificationException(
						"Insufficient access rights ");
			} catch (NamingException ce) {
				if (attemps < MAX_ATTEMPTS) {
					System.out.println(ce.getExplanation());
					write_pool.releaseResource(ctx, true);
					ctx = null;
					ctx = getConnection(OUT_CONNECTION);
					ctxFlag = true;
					continue;
				}
				write_pool.releaseResource(ctx, true);
				ctx = null;
				ce.printStackTrace();
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(ce.getExplanation(), ce));

			} catch (Exception e) {
				System.out.println("Update failed: " + e);
				e.printStackTrace();
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(e.getMessage(), e));

			} finally {
				if (ctxFlag) {
					ctxFlag = false;
					continue;
				}
				if (ctx != null) {
					write_pool.releaseResource(ctx);
				}
				if (exception != null) {
					throw exception;
				}
			}
			return;
		}
	}

	/**
	 * Enumerates objects inside an object defined by rdn
	 * <p>
	 *
	 * @param rdn
	 *            Relative Distinguished Name of the object to be enumerated
	 * @param filter
	 *            Filter expression
	 * @param ctls
	 *            SearchControls object
	 * @return UamsEnumeration
	 */
	public UamsEnumeration enumObjects(String rdn, String filter,
									   SearchControls ctls) throws UamsException {
		UamsException exception = null;
		NamingEnumeration sRes = null;
		int attemps = 0;
		boolean ctxFlag = false;
		DirContext ctx = null;
		ctx = getConnection(IN_CONNECTION);

		while (attemps < MAX_ATTEMPTS) {
			attemps++;
			try {
				sRes = ctx.search(rdn, filter, ctls);
				// read while the connection is still held
				sRes = mellano.uamsimpl.server.obj.storage.ldap.general.DefObjectSchemaLinkGeneral.copyResults(sRes);
			} catch (NoPermissionException np) {
				exception = new UamsVerificationException(
						"Insufficient access rights");
			} catch (InvalidSearchFilterException sfe) {
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(sfe.getExplanation(), sfe));

			} catch (InvalidSearchControlsException sce) {
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(sce.getExplanation(), sce));

			} catch (NamingException ce) {
				if (attemps < MAX_ATTEMPTS) {
					System.out.println(ce.getExplanation());
					read_pool.releaseResource(ctx, true);
					ctx = null;
					ctx = getConnection(IN_CONNECTION);
					ctxFlag = true;
					continue;
				}
				read_pool.releaseResource(ctx, true);
				ctx = null;
				System.out.println("Connection failure.");
				ce.printStackTrace();
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(ce.getExplanation(), ce));

			} catch (Exception e) {
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(e.getMessage(), e));

			} finally {
				if (ctxFlag) {
					ctxFlag = false;
					continue;
				}
				if (ctx != null) {
					read_pool.releaseResource(ctx);
				}
				if (exception != null) {
					throw exception;
				}
			}
			// The enumeration wraps the copied results, since by the time this runs finally has
			// already returned ctx to read_pool.
			return new LDAPObjectEnumeration(sRes);
		}
		return new LDAPObjectEnumeration(sRes);
	}

	/**
	 * Retrieves values of the LDAP entity attributes
	 *
	 * @param rdn
	 *            Relative Distinguished Name of the object
	 * @param attrNames
	 *            String array of LDAP entity attribute names to be retrieved
	 * @return Attributes
	 */
	public Attributes getAttributes(String rdn, String[] attrNames)
			throws UamsException {
		UamsException exception = null;

		int attemps = 0;
		boolean ctxFlag = false;
		Attributes attrs = null;
		DirContext ctx = null;
		ctx = getConnection(IN_CONNECTION);

		while (attemps < MAX_ATTEMPTS) {
			attemps++;
			try {
				// Per DirContext.getAttributes, a null attrNames requests all attributes of the
				// entry and an empty array requests none.
				attrs = ctx.getAttributes(rdn, attrNames);
			} catch (NoPermissionException np) {
				exception = new UamsVerificationException(
						"Insufficient access rights");
			} catch (NameNotFoundException e) {
				exception = new UamsNotFoundException(rdn + " was not found.");
			} catch (NamingException ne) {
				if (attemps < MAX_ATTEMPTS) {
					System.out.println(ne.getExplanation());
					read_pool.releaseResource(ctx, true);
					ctx = null;
					ctx = getConnection(IN_CONNECTION);
					ctxFlag = true;
					continue;
				}
				read_pool.releaseResource(ctx, true);
				ctx = null;
				ne.printStackTrace();
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(ne.getExplanation(), ne));
			} catch (Exception e) {
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(e.getMessage(), e));

			} finally {
				if (ctxFlag) {
					ctxFlag = false;
					continue;
				}
				if (ctx != null) {
					read_pool.releaseResource(ctx);
				}
				if (exception != null) {
					throw exception;
				}
			}
			return attrs;
		}
		return attrs;
	}

	/**
	 * Sets new values of the LDAP object attributes
	 * <p>
	 *
	 * @param rdn
	 *            Relative Distinguished Name of the object (with path)
	 * @param mods
	 *            ModificationItem array of entity attributes to be modified
	 */
	public void modifyAttributes(String rdn, ModificationItem[] mods)
			throws UamsException {
		UamsException exception = null;
		int attemps = 0;
		boolean ctxFlag = false;
		DirContext ctx = null;
		ctx = getConnection(OUT_CONNECTION);

		while (attemps < MAX_ATTEMPTS) {
			attemps++;
			try {
				// JNDI applies the ModificationItems in array order.
				ctx.modifyAttributes(rdn, mods);
			} catch (NoPermissionException np) {
				exception = new UamsVerificationException(
						"Insufficient access rights");
			} catch (NameNotFoundException e) {
				exception = new UamsNotFoundException(rdn + " was not found.");
			} catch (AttributeInUseException e) {
				exception = new UamsOperationException(-1,
						UamsException.getNestedMessage(e.getExplanation(), e));

			} catch (AttributeModificationException e) {
				exception = new UamsOperationException(-1,
						UamsException.getNestedMessage(e.getExplanation(), e));

			} catch (InvalidAttributeIdentifierException e) {
				exception = new UamsOperationException(-1,
						UamsException.getNestedMessage(e.getExplanation(), e));

			} catch (InvalidAttributesException e) {
				exception = new UamsOperationException(-1,
						UamsException.getNestedMessage(e.getExplanation(), e));
			} catch (InvalidAttributeValueException e) {
				exception = new UamsOperationException(-1,
						UamsException.getNestedMessage(e.getExplanation(), e));

			} catch (InvalidSearchControlsException e) {
				exception = new UamsOperationException(-1,
						UamsException.getNestedMessage(e.getExplanation(), e));

			} catch (InvalidSearchFilterException e) {
				exception = new UamsOperationException(-1,
						UamsException.getNestedMessage(e.getExplanation(), e));
			} catch (NoSuchAttributeException e) {
				exception = new UamsOperationException(-1,
						UamsException.getNestedMessage(e.getExplanation(), e));
			} catch (SchemaViolationException e) {
				exception = new UamsOperationException(-1,
						UamsException.getNestedMessage(e.getExplanation(), e));
			} catch (NamingException ne) {
				if (attemps < MAX_ATTEMPTS) {
					System.out.println(ne.getExplanation());
					write_pool.releaseResource(ctx, true);
					ctx = null;
					ctx = getConnection(OUT_CONNECTION);
					ctxFlag = true;
					continue;
				}
				write_pool.releaseResource(ctx, true);
				ctx = null;
				ne.printStackTrace();
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(ne.getExplanation(), ne));

			} catch (Exception e) {
				exception = new UamsOperationException(-1, UamsException
						.getNestedMessage(e.getMessage(), e));

			} finally {
				if (ctxFlag) {
					ctxFlag = false;
					continue;
				}
				if (ctx != null) {
					write_pool.releaseResource(ctx);
				}
				if (exception != null) {
					throw exception;
				}
			}
			return;
		}
	}
	
	/**
	 * Picks the pool from the mutable DEFAULT_CONNECTION_TYPE, which starts as IN_CONNECTION, that
	 * is, read_pool.
	 */
	protected DirContext getConnection() throws UamsOperationException {
		return getConnection(DEFAULT_CONNECTION_TYPE);
	}

	protected DirContext getConnection(int type) throws UamsOperationException {
		LDAPConnectionPool i_pool = null;
		// IN_CONNECTION maps to read_pool and OUT_CONNECTION to write_pool; any other int throws
		// before a pool is touched.
		switch (type) {
		case IN_CONNECTION:
			i_pool = read_pool;
			break;
		case OUT_CONNECTION:
			i_pool = write_pool;
			break;
		default:
			throw new UamsOperationException("Unknown connection pool type: "
					+ type);
		}
		DirContext ctx = null;
		try {
			// The pool's resource is cast to DirContext, so the pool must hold DirContext objects;
			// otherwise the cast fails and is caught below.
			ctx = (DirContext) i_pool.getIndividualResource();
		} catch (RemoteException e) {
			throw new UamsOperationException(-1, UamsException
					.getNestedMessage(e.getMessage(), e));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ctx;
	}
}
