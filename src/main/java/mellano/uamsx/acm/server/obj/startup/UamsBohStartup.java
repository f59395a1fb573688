package mellano.uamsx.acm.server.obj.startup;

import mellano.acmarch.boh.api.BusinessEntity;
import mellano.acmarch.boh.api.BusinessOrgHierarchy;
import mellano.acmarch.exceptions.ACMException;
import mellano.acmarch.exceptions.ArchException;
import mellano.acmarch.exceptions.ArchValidateException;
import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.log.UamsLog;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.server.storage.rdbms.JDBCObjectPool;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.startup.UamsStartupCallback;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.rmi.RemoteException;
import java.sql.Connection;

/**
 * This class is a UAMS extenstion module startup to synchronized
 * UAMS with business organization hierarchy (BOH). Module ensures that
 * each business entity (BE) in the BOH export correspondent namespace in UAMS.<br>
 *
 * To the contrary, <b>IT DOES NOT</b> ensure that each namespace in UAMS is
 * corresponds to BE in BOH.<br>
 *
 * Namespaces can be excluded from validation by using
 * <code>external.namespaces</code> configuration property.<br>
 *
 * Module configuration properties are as follows:
 * <br><b>jdbc.pool.service</b> name of JDBC pool to use.
 * <br><b>boh.table.name</b> name of table as configured for Business Org Hierarchy.
 * <br><b>boh.root.ns.name</b> name of BOH's root node name.
 * <br><b>external.namespaces</b> array of namespaces to be excluded in full-name form.
 * <p>
 */

public class UamsBohStartup implements UamsStartupCallback {
    /**
     * Name of service to get DB ConnectionFactory to connect
     * to the database.
     */
    public static final String PN_JDBC_POOL = "jdbc.pool.service";

    /**
     * Name of table as configured for Business Org Hierarchy.
     */
    public static final String PN_BOH_TABLE_NAME = "boh.table.name";

    /**
     * Name of BOH's root node name.
     */
    public static final String PN_ROOT_NS_NAME = "boh.root.ns.name";


    /**
     * Array of namespaces to be excluded in full-name form.
     */
    public static final String PN_EXTERNAL_NAMESPACES = "external.namespaces";

    /**
     * Delimiter of namespace hierarchy path items in it's description.
     */
    public static final String UAMS_NS_DESCRIPTION_DELIMITER = "/";

    /**
     * Implementation class name of UAMS namespace objects.
     */
    public static final String UAMS_NS_NAME = "mellano.uams.obj.UamsNamespace";

    /**
     * UAMS Data manager to manipulate UAMS namespaces.
     */
    protected UamsDataManager dataManager;

    /**
     * UAMS object factory to create namespaces in UAMS.
     */
    protected UamsObjectFactory factory;

    /**
     * JDBC pool service to access the database.
     */
    protected JDBCObjectPool pool;

    /**
     * UAMS object name helper to get namespace delimiter.
     */
    protected UamsObjectNameHelper nameHelper;

    /**
     * Name of table as configured for Business Org Hierarchy.
     */
    protected String dbTableName;

    /**
     * Root node name of business org hierarcy.
     */
    protected String rootNsName;

    /**
     * To be used in persistent objects manipulations.
     */
    protected String namespaceClassName;

    /**
     * Type ID of namespace to be used in persistent objects manipulations.
     */
    protected int nsType;

    /**
     * Hashtable specification to create namespaces in UAMS by using object factory.
     */
    protected UamsObjectHashtableSpec hashspec = null;

    /**
     * Authenticated user name to store namespaces.
     */
    protected String caller = null;

    /**
     * Additional external namespaces to be excluded.
     */
    protected String[] external_namespaces = null;

    /**
     * Implementation of UamsStartupCallback.onStartup(UamsProperties, UamsConfigProperties).
     * @param uamsServicesTable provides access to UAMS services
     * @param props module configuration properties
     * @throws UamsOperationException if something gets wrong
     * @throws UamsSecurityException never thrown
     */
    public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props)
            throws UamsOperationException, UamsSecurityException {
        // Every service and required property is resolved before any BOH work starts. A
        // misconfigured module fails here with 1400004 or 1400003 naming the missing key, and UAMS
        // has not been touched yet.
        dataManager  = (UamsDataManager)
                uamsServicesTable.get("UamsDataManager");
        if (dataManager == null) {
            UamsOperationException ex = new UamsOperationException
                    (1400004, new String[] {
                            "UamsDataManager" });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }

        factory = (UamsObjectFactory)
                uamsServicesTable.get("UamsObjectFactory");
        if (factory == null) {
            UamsOperationException ex = new UamsOperationException
                    (1400004, new String[] {
                            "UamsObjectFactory" });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }

        pool = (JDBCObjectPool)uamsServicesTable.get(PN_JDBC_POOL);
        if (pool == null) {
            UamsOperationException ex = new UamsOperationException
                    (1400004, new String[] { PN_JDBC_POOL });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }

        nameHelper = (UamsObjectNameHelper)
                uamsServicesTable.get("UamsObjectNameHelper");
        if (nameHelper == null) {
            UamsOperationException ex = new UamsOperationException
                    (1400004, new String[] {
                            "UamsObjectNameHelper" });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }

        // There is no default: a missing table name or root name is a configuration error, not a
        // fallback.
        dbTableName = props.getString(PN_BOH_TABLE_NAME, null);
        if (dbTableName == null) {
            UamsConfigurationException ex = new UamsConfigurationException
                    (1400003, new String[] { PN_BOH_TABLE_NAME });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }

        rootNsName = props.getString(PN_ROOT_NS_NAME, null);
        if (rootNsName == null) {
            UamsConfigurationException ex = new UamsConfigurationException
                    (1400003, new String[] { PN_ROOT_NS_NAME });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }

        // This property is optional; null means no namespace is excluded from validation.
        external_namespaces = props.getStringArray(PN_EXTERNAL_NAMESPACES, null);

        namespaceClassName = UAMS_NS_NAME;
        nsType = -1;

        try {
            // nsType must be resolved before validate(), because every data manager and factory
            // call below works by this type ID.
            nsType = factory.getTypeId(namespaceClassName);
        } catch (UamsException e) {
            throw new UamsOperationException(1400002,
                    new String[] { getClass().getName() }, e);
        }

        validate();

        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "BOH is valid and updated");
    }

    /**
     * Validate that all UAMS namespaces are in BOH.
     * @throws UamsOperationException if error occur
     */
    protected void validate() throws UamsOperationException {
        // Validation runs in three stages: the root check, a check of every existing namespace,
        // then updateNsTree. The tree is written only after all existing namespaces pass, so a
        // single mismatch leaves UAMS unchanged.
        boolean isEmpty = false;
        BusinessOrgHierarchy boh = getBoh();
        BusinessEntity root = boh.getRoot();

        // BE IDs are compared as decimal strings, so the configured root name must be the root's
        // ID in that form, e.g. "1", not a display name.
        String name = null, rootName = new Integer(root.getId()).toString(), fullName = null;

        if (!rootNsName.equals(rootName)) {
            UamsOperationException ex = new UamsOperationException
                    (1400005, new String[] {
                            rootName, rootNsName });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }

        UamsEnumeration nsNames = null;
        try {
            nsNames = dataManager.getNames(null, null, 0L, nsType);
        } catch (UamsException e) {
            throw new UamsOperationException
                    (1400006, e);
        }

        try {
            if (!nsNames.hasMore()) {
                isEmpty = true;
            } else {
                boolean inBoh = false;
                while (nsNames.hasMore()) {
                    fullName = (String)nsNames.next();
                    // Excluded namespaces skip both checks below, and only an exact full-name
                    // match excludes them.
                    if (checkExternalNamespace(fullName))
                        continue;

                    // Only the object-name part is checked for existence here. The full path is
                    // checked separately below, so a valid ID under the wrong parent still fails.
                    name = nameHelper.getObjectName(fullName);
                    boolean nameInBOH = isNameInBOH(boh, name);
                    if (!nameInBOH) {
                        UamsOperationException ex = new UamsOperationException
                                (1400007,
                                new String[] { name });
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
                        throw ex;
                    }
                    // This cannot throw NumberFormatException, because isNameInBOH has already
                    // rejected names that do not parse.
                    int beId = new Integer(name).intValue();
                    inBoh = isFullnameInBoh(boh, fullName, beId);
                    if (!inBoh) {
                        UamsOperationException ex = new UamsOperationException
                                (1400007,
                                new String[] { fullName });
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
                        throw ex;
                    }
                }
            }
        } catch (UamsOperationException e) {
            // It is rethrown unchanged so the 1400007 failures above keep their code instead of
            // being wrapped as 1400008 by the next handler.
            throw e;
        } catch (UamsException e) {
            throw new UamsOperationException
                    (1400008, e);
        }

        // This is reached only when every non-external namespace has matched its BE path.
        updateNsTree(boh);
    }

    /**
     * Check, if this namespace is in list of external namespaces.
     * @param fullName name of namespace
     * @return true, if namespace is marked as external
     */
    protected boolean checkExternalNamespace(String fullName) {
        // A missing property means no exclusions.
        if (external_namespaces == null)
            return false;

        // The match is exact and case-sensitive, so listing a parent does not exclude its
        // children.
        for (int i = 0; i < external_namespaces.length; i++)
            if (fullName.equals(external_namespaces[i]))
                return true;

        return false;
    }

    /**
     * Initialize and get BOH instance by using JDBC connection.
     * @return BOH instance
     * @throws UamsOperationException if any error occurred
     */
    protected BusinessOrgHierarchy getBoh() throws UamsOperationException {
        Connection con = null;
        BusinessOrgHierarchy boh;

        try {
            con = pool.getConnection();
        } catch (RemoteException e) {
            UamsOperationException ex = new UamsOperationException
                    (1400009,
                            e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }

        try {
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
                    "Trying to initialize BOH...");
            // init must run before getInstance, which returns the hierarchy loaded from
            // dbTableName over this connection.
            BusinessOrgHierarchy.init(con, dbTableName);
            boh = BusinessOrgHierarchy.getInstance();
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY,
                    "BOH loaded successfully");
            return boh;
        } catch (ArchException ae) {
            UamsOperationException ex = new UamsOperationException
                    (1400010, ae);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }
    }

    /**
     * Check if namespace object is in BOH.
     * Fullname is traced to BOH tree to see, if BOH path is equivalent
     * to UAMS path to same object by transaltion all path items to
     * BE IDs.
     * @param boh BOH instance to check object
     * @param fullName name of namespace
     * @param beId business entity ID
     * @return true, if namespace corresponded to BE by it's path
     */
    protected boolean isFullnameInBoh(BusinessOrgHierarchy boh,
            String fullName, int beId) throws UamsOperationException {
        BusinessEntity[] path = null;
        try {
            path = boh.getPathToRoot(beId);
        } catch (ACMException e) {
            UamsOperationException ex = new UamsOperationException
                    (1400011,
                            new String[] { Integer.toString(beId)  }, e);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }
        // The namespace passes only if its full name equals the name rebuilt from its BE's path to
        // root. For example, BE 7 under 5 under root 1 must be named "1.5", the delimiter, then
        // "7".
        String uamsNamespaceName = bohToNsName(path);
        if (fullName.equals(uamsNamespaceName))
            return true;
        else
            return false;
    }

    /**
     * Check if object is in BOH.
     * @param boh BOH instance to check object
     * @param name name of object
     * @return true, if object is in BOH
     */
    protected boolean isNameInBOH(BusinessOrgHierarchy boh, String name)
            throws UamsOperationException {
        int id = -1;
        try {
            // Every namespace object name must be a BE ID; non-numeric names are rejected with
            // 1400012.
            id = new Integer(name).intValue();
        } catch (NumberFormatException e) {
            UamsOperationException ex = new UamsOperationException
                    (1400012,
                            new String[] { name  });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }

        BusinessEntity[] bes  =  null;
        try {
            bes = boh.getSubTree(id);
        } catch (ArchValidateException ave) {
            UamsOperationException ex = new UamsOperationException
                    (1400013,
                            new String[] { Integer.toString(id) }, ave);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }


        // Only a null subtree counts as "not in BOH"; any non-null array, even an empty one,
        // counts as present.
        if (bes != null)
            return true;
        else
            return false;
    }

    /**
     * Update and optionally create UAMS namespace try to be same as BOH.
     * @param boh BOH instance to update UAMS namespaces
     * @throws UamsOperationException if fail updates
     */
    protected void updateNsTree(BusinessOrgHierarchy boh) throws UamsOperationException {
        // This walks every BE in the root's subtree, so every BE ends up with a namespace.
        // Namespaces are created or updated here, never removed.
        BusinessEntity root = boh.getRoot();
        BusinessEntity[] bes = null;
        try {
            bes = boh.getSubTree(root.getId());
        } catch (ArchValidateException ave) {
            UamsOperationException ex = new UamsOperationException
                    (1400014,
                    ave);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
            throw ex;
        }

        BusinessEntity tempBe = null;
        BusinessEntity[] path = null;
        String uamsNamespaceName = null;
        String namespaceDescription = null;
        UamsNamespace obj = null;

        for (int i = 0; i < bes.length; i++) {
            tempBe = bes[i];
            try {
                path = boh.getPathToRoot(tempBe.getId());
            } catch (ACMException e) {
                UamsOperationException ex = new UamsOperationException
                        (1400011,
                                new String[] { Integer.toString(tempBe.getId())  }, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
                throw ex;
            }

            uamsNamespaceName = bohToNsName(path);
            // The description is rewritten on every startup, even for existing namespaces, so
            // edits made to it in UAMS do not survive a restart.
            namespaceDescription = getNamespaceDescription(path);

            obj = null;
            try {
                obj = (UamsNamespace)dataManager.getObject(
                        caller, uamsNamespaceName, nsType);
            } catch (UamsNotFoundException e) {
                // Not-found is the normal case for a new BE and leads to creation below. Any other
                // lookup error aborts with 1400015.
                obj = null;
            } catch (UamsException ue) {
                throw new UamsOperationException
                        (1400015,
                                new String[] { uamsNamespaceName }, ue);
            }
            if (obj == null) {
                try {
                    obj = (UamsNamespace)factory.newObject(caller,
                            uamsNamespaceName, hashspec, nsType);
                    // The description is set before addObject so the namespace is stored with it
                    // in one call.
                    obj.setProperty("description", namespaceDescription);
                    dataManager.addObject(caller, obj, nsType);
                } catch (UamsException e) {
                    throw new UamsOperationException
                            (1400016,
                                    new String[] { uamsNamespaceName }, e);
                }
            } else {
                try {
                    obj.setProperty("description", namespaceDescription);
                    dataManager.setObject(caller, obj, nsType);
                } catch (UamsException e) {
                    throw new UamsOperationException
                            (1400016,
                                    new String[] { uamsNamespaceName }, e);
                }
            }
        }
    }

    /**
     * Convert BOH path to UAMS namespace full name.
     * @param path array of BEs in BOH to get IDs
     * @return full name of namespace, corresonding to BE in BOH tree
     */
    protected String bohToNsName(BusinessEntity[] path) {
        // path[0] is the BE itself and the last element is the root; validation relies on this by
        // matching path[0] to the object name. The path must not be empty.
        int beId = 0;

        // A root-only path maps to its bare ID, e.g. "1".
        if (path.length == 1) {
            beId = path[0].getId();
            return new Integer(beId).toString();
        }

        StringBuffer namespaceName = new StringBuffer();
        int j = -1;
        // Root and intermediate IDs are joined with "."; only the step to path[0] uses the name
        // helper's delimiter. For path [7, 5, 1] the loop appends "1.", then the code below adds
        // "5", the delimiter and "7". For [7, 1] the loop does nothing and the result is "1", the
        // delimiter, "7".
        for (j = path.length - 1; j > 1; j--) {
            beId = path[j].getId();
            namespaceName.append(new Integer(beId).toString());
            namespaceName.append(".");
        }

        // j is always 1 here.
        beId = path[j].getId();
        namespaceName.append(new Integer(beId).toString());
        namespaceName.append(nameHelper.getNamespaceNameDelimiter(null));
        namespaceName.append(new Integer(path[0].getId()).toString());

        return namespaceName.toString();
    }

    /**
     * Convert BOH path to UAMS namespace description.
     * @param path array of BEs in BOH to get descriptions
     * @return descrption of namespace, corresonding to BE in BOH tree
     */
    protected String getNamespaceDescription(BusinessEntity[] path) {

        // A root-only path yields just the root's name.
        if (path.length == 1)
            return path[0].getName();

        StringBuffer namespaceName = new StringBuffer();
        int j = -1;
        // Unlike bohToNsName, the description runs root first with every step joined by "/". For
        // example, names [Sales, East, Corp] from BE to root give "Corp/East/Sales".
        for (j = path.length - 1; j > 0; j--) {
            namespaceName.append(path[j].getName());
            namespaceName.append(UAMS_NS_DESCRIPTION_DELIMITER);
        }

        namespaceName.append(path[0].getName());
        return namespaceName.toString();
    }
}
