/*
 * Exposes a UamsObjectManager service that stores, reads, updates, deletes and lists UamsObject
 * records in a relational database through a pluggable ExtObjectSchemaLink. init reads the
 * configuration, builds the symbol table used to translate filters, creates the schema link from a
 * configured class name and looks up a JDBCObjectPool in the module context. It must finish before
 * getService returns a non-null manager. Each manager call borrows one connection from the pool,
 * delegates the SQL work to the schema link, and hands the connection back in a finally block,
 * flagged with deleteOnRelease when the failure was typed RAC_ERROR. Failures are logged and
 * rethrown, with non-Uams exceptions wrapped as UamsOperationException code 900009.
 */
package mellano.uamsimpl.server.obj.storage.rdbms;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.storage.rdbms.JDBCObjectPool;
import mellano.uamsimpl.shared.filter.HashSymbolTable;
import mellano.uamsimpl.shared.filter.SQLFilterParser;
import mellano.uamsimpl.shared.filter.SymbolTable;
import mellano.uamsimpl.shared.utils.Tracer;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.sql.Connection;
import java.util.Vector;

/**
 * Represents a module which implements the UamsObjectManager service based on
 * the RDBMS storage
 * 
 */
public class RdbmsObjectManagerModule extends UamsAbstractModule {

    /**
     * Property key whose value is passed to HashSymbolTable; SQLFilterParser later uses that table
     * to convert filter strings.
     */
    protected static final String PN_TRANSLATION_TABLE = "name.map";

    /**
     * Required property holding the fully qualified ExtObjectSchemaLink class name; init fails
     * with a configuration error when it is absent.
     */
    protected static final String PN_SCHEMA_LINK_CLASS = "schema.link.class";

    /**
     * Property whose value is the name looked up in the module context to find the connection
     * pool, not a class to instantiate.
     */
    protected static final String PN_JDBC_POOL_CLASS = "jdbc.pool.service";

    /**
     * With no translation table configured, HashSymbolTable receives this null.
     */
    protected static final String DEFAULT_TRANSLATION_TABLE = null;

    /**
     * Set to a MyObjectManager by init, replaced by subclasses after their super.init call, and
     * reset to null by terminate.
     */
    protected UamsService m_manager = null;

    protected SymbolTable m_symTable = null;

    protected ExtObjectSchemaLink m_schemaLink = null;

    protected JDBCObjectPool m_pool = null;

    public UamsModuleDescriptor introduce() {
        return null;
    }

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        m_symTable = new HashSymbolTable(props.getString(PN_TRANSLATION_TABLE,
                DEFAULT_TRANSLATION_TABLE));

        // Read before any other setup, so a missing schema link aborts init before the pool is
        // looked up.
        String slname = props.getString(PN_SCHEMA_LINK_CLASS, null);

        if (slname == null) {
            throw new UamsConfigurationException(
                    "Object schema link not configured.");
        }

        try {
            // Loaded reflectively, so the class needs a public no-argument constructor; a wrong
            // type fails the cast inside the try and is reported as a configuration error.
            m_schemaLink = (ExtObjectSchemaLink) Class.forName(slname)
                    .newInstance();
        } catch (Exception e) {
            throw new UamsConfigurationException(UamsException
                    .getNestedMessage(
                            "Failed to intialialize schema link object", e));
        }

        // Runs outside the try, so exceptions from the schema link's own init propagate unwrapped.
        m_schemaLink.init(ctx, props);

        // If the property is missing, lookup receives null; the check below turns a null result
        // into a configuration error.
        m_pool = (JDBCObjectPool) ctx.lookup(props.getString(PN_JDBC_POOL_CLASS,
                null));

        if (m_pool == null) {
            throw new UamsConfigurationException(
                    "Failed to intialialize JDBC pool object");
        }

        // Created last, so getService keeps returning the previous value until every dependency
        // above has been set up.
        m_manager = new MyObjectManager();
    }

    /**
     * After this, getService returns null and manager calls made through an earlier reference find
     * null fields.
     */
    public void terminate() throws UamsOperationException {
        m_symTable = null;
        m_schemaLink = null;
        m_pool = null;
        m_manager = null;
    }

    public UamsService getService() {
        return m_manager;
    }

    /**
     * Inner class that reads the outer module's fields on every call, so it works only between
     * init and terminate.
     */
    protected class MyObjectManager implements UamsObjectManager {
        public void addObject(Object session, UamsObject obj)
                throws UamsException {
            Tracer.TRACE(this, "addObject", obj);
            activeCheck();
            obj.verify();

            Connection con = null;

            // Set only for RAC_ERROR failures and passed to releaseResource, so the pool learns
            // the connection failed that way.
            boolean deleteOnRelease = false;

            try {
                con = (Connection) m_pool.getIndividualResource();
                m_schemaLink.addObject(session, con, obj, m_pool
                        .getKeyDuplicationCode());
            } catch (UamsDuplicationException e) {
                throw e;
            } catch (UamsOperationException oe) {
                // Only RAC_ERROR flags the connection; other operation errors release it normally.
                if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                    deleteOnRelease = true;
                }
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } catch (UamsException ue) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, ue);
                throw ue;
            } catch (Exception e) {
                UamsOperationException oe = new UamsOperationException(
                        900009, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } finally {
                // con stays null when getIndividualResource itself threw, in which case there is
                // nothing to release.
                if (con != null) {
                    m_pool.releaseResource(con, deleteOnRelease);
                }
            }
        }

        public void removeObject(Object session, String name)
                throws UamsException {
            Tracer.TRACE(this, "removeObject", name);
            activeCheck();

            Connection con = null;

            boolean deleteOnRelease = false;

            try {
                con = (Connection) m_pool.getIndividualResource();
                m_schemaLink.deleteObject(session, con, name);
            } catch (UamsNotFoundException e) {
                throw e;
            } catch (UamsOperationException oe) {
                if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                    deleteOnRelease = true;
                }
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } catch (UamsException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, e);
                throw e;
            } catch (Exception e) {
                UamsOperationException oe = new UamsOperationException(
                        900009, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } finally {
                if (con != null) {
                    m_pool.releaseResource(con, deleteOnRelease);
                }
            }
        }

        public UamsObject getObject(Object session, String name)
                throws UamsException {
            Tracer.TRACE(this, "getObject", name);
            activeCheck();
            Connection con = null;
            UamsObject obj = null;

            boolean deleteOnRelease = false;

            try {
                con = (Connection) m_pool.getIndividualResource();
                // The schema link's result is cast to UamsObject; it is returned only after the
                // connection has been released.
                obj = (UamsObject) m_schemaLink.getObject(session, con, name);
            } catch (UamsNotFoundException e) {
                throw e;
            } catch (UamsOperationException oe) {
                if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                    deleteOnRelease = true;
                }
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } catch (UamsException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, e);
                throw e;
            } catch (Exception e) {
                UamsOperationException oe = new UamsOperationException(
                        900009, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } finally {
                if (con != null) {
                    m_pool.releaseResource(con, deleteOnRelease);
                }
            }

            return obj;
        }

        public void setObject(Object session, UamsObject obj)
                throws UamsException {
            Tracer.TRACE(this, "setObject", obj);
            activeCheck();
            obj.verify();

            Connection con = null;

            boolean deleteOnRelease = false;

            try {
                con = (Connection) m_pool.getIndividualResource();
                m_schemaLink.setObject(session, con, obj);
            } catch (UamsNotFoundException e) {
                throw e;
            } catch (UamsOperationException oe) {
                if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                    deleteOnRelease = true;
                }
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } catch (UamsException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, e);
                throw e;
            } catch (Exception e) {
                UamsOperationException oe = new UamsOperationException(
                        900009, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } finally {
                if (con != null) {
                    m_pool.releaseResource(con, deleteOnRelease);
                }
            }
        }

        public UamsEnumeration getObjects(Object session, String filter,
                long max) throws UamsException {
            Tracer.TRACE(this, "getObjects", "");
            activeCheck();
            Connection con = null;
            boolean deleteOnRelease = false;

            try {
                con = (Connection) m_pool.getIndividualResource();
                // A new parser is built per call over the shared symbol table, which maps filter
                // names before the filter becomes SQL.
                SQLFilterParser parser = new SQLFilterParser(m_symTable);
                // The enumeration is built while the connection is held; the finally block
                // releases the connection after this return value is computed.
                return m_schemaLink.enumObjects(session, con, parser
                        .convert(filter), max);
            } catch (UamsOperationException oe) {
                if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                    deleteOnRelease = true;
                }
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } catch (UamsException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, e);
                throw e;
            } catch (Exception e) {
                UamsOperationException oe = new UamsOperationException(
                        900009, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } finally {
                if (con != null) {
                    m_pool.releaseResource(con, deleteOnRelease);
                }
            }
        }

        public UamsEnumeration getNames(Object session, String filter, long max)
                throws UamsException {
            Tracer.TRACE(this, "getNames", "");
            activeCheck();
            Connection con = null;
            boolean deleteOnRelease = false;

            try {
                con = (Connection) m_pool.getIndividualResource();
                SQLFilterParser parser = new SQLFilterParser(m_symTable);
                // Names arrive as a Vector and are wrapped for the caller; the connection is
                // released once the wrapper exists.
                Vector v = m_schemaLink.getObjectsNames(session, con, parser
                        .convert(filter), max);
                return new UamsVectorEnumeration(v);
            } catch (UamsOperationException oe) {
                if (oe.getErrorType() == UamsOperationException.RAC_ERROR) {
                    deleteOnRelease = true;
                }
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } catch (UamsException ue) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, ue);
                throw ue;
            } catch (Exception e) {
                UamsOperationException oe = new UamsOperationException(
                        900009, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, oe);
                throw oe;
            } finally {
                if (con != null) {
                    m_pool.releaseResource(con, deleteOnRelease);
                }
            }
        }

    }
}
