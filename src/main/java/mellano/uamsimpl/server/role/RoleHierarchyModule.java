/*
 * Answers role membership and role listing queries over a role hierarchy. A role player holds role
 * names, and each name can resolve, through a configured object manager, to a role that holds
 * further names. init resolves that manager, a session control service and a search depth from
 * configuration, and createService hands out a tracing service that reads them on every call.
 * Ticket-based calls first turn the ticket into a session owner, then fall through to the
 * owner-based calls. Membership is a bounded depth-first search. Listing walks the same graph,
 * skipping roles already entered in that call, and merges the names into one duplicate-free list.
 */
package mellano.uamsimpl.server.role;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.utils.FieldLengthValidator;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the state shared by the inner service classes. init must run before any query, because the
 * queries read role_manager, sessCtrService and searchDepth without checking them.
 */
public class RoleHierarchyModule extends UamsAbstractModule {
    /**
     * Configuration keys read by init. The role manager and session control entries are required
     * and have no default; the search depth falls back to DEFAULT_SEARCH_DEPTH.
     */
    public static final String PN_ROLE_MANAGER = "role.manager";
    public static final String PN_SEARCH_DEPTH = "search.depth";
    public static final String PN_SESSCTRL_SERVICE = "session.ctrl.service";

    public static final int DEFAULT_SEARCH_DEPTH = 256;

    /**
     * Resolves role names to role objects for every query. A UamsNotFoundException from it counts
     * as an absent role, while any other exception propagates to the caller.
     */
    protected UamsObjectManager role_manager;

    protected UamsSessionCtrlService sessCtrService = null;

    /**
     * Bounds expansion. isInRole matches names up to searchDepth + 1 hops from the owner, and
     * getRoles lists down to searchDepth hops below each direct role. With 0, only the owner's
     * direct roles are matched or listed.
     */
    protected int searchDepth;

    /**
     * Fails fast in a fixed order. A missing key or a failed role manager lookup raises
     * UamsConfigurationException, while a failed session control lookup raises
     * UamsOperationException. searchDepth is assigned only once both lookups succeed.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        super.init(ctx, props);

        String temp = props.getString(PN_ROLE_MANAGER, null);
        if (temp == null) {
            throw new UamsConfigurationException("Role manager not configured.");
        }

        // The lookup result is cast directly, so an object of another type makes init fail with
        // ClassCastException rather than a configuration error.
        role_manager = (UamsObjectManager) ctx.lookup(temp);
        if (role_manager == null) {
            throw new UamsConfigurationException("Role manager " + temp + " was not found.");
        }

        String sessCtrlServiceName =
            props.getString(PN_SESSCTRL_SERVICE, null);
        if (sessCtrlServiceName == null) {
            throw new UamsConfigurationException(
                "not configured: " + PN_SESSCTRL_SERVICE);
        }
        sessCtrService =
            (UamsSessionCtrlService) ctx.lookup(sessCtrlServiceName);
        if (sessCtrService == null) {
            throw new UamsOperationException("session_ctrl service not found: "
                + sessCtrlServiceName);
        }

        searchDepth = props.getInt(PN_SEARCH_DEPTH, DEFAULT_SEARCH_DEPTH);
    }

    /**
     * Only role_manager is cleared here; sessCtrService and searchDepth keep their values.
     */
    public void terminate() throws UamsOperationException {
        super.terminate();
        role_manager = null;
    }

    /**
     * The returned inner instance is bound to this module, so each call reads the module's current
     * fields.
     */
    protected UamsService createService() throws UamsOperationException {
        return new TraceRoleHierarchyService();
    }

    /**
     * Keeps no state of its own. Each search builds its own visited map or entered-role set, so
     * separate queries share only the module's fields.
     */
    protected class RoleHierarchyService
        implements UamsRoleHierarchyService { 

        /**
         * A true result from checkStrMaxLen raises UamsVerificationException. The requested role
         * must also resolve in the role manager before any search runs. Example: the owner holds
         * "admin" but the manager has no "admin" object; doesExist returns false and the method
         * returns false without looking at the owner.
         */
        public boolean isInRole(Object session, UamsRolePlayer owner,
            String role) throws UamsException {
            if (FieldLengthValidator.checkStrMaxLen(role))
                throw new UamsVerificationException(
                    "Role string is too long.");

            // Only a String session has its length checked; other session objects pass through
            // unchecked.
            if (session instanceof String)
                if (FieldLengthValidator.checkStrMaxLen((String) session))
                    throw new UamsVerificationException(
                        "Session string is too long.");

            if (!doesExist(session, role)) {
                if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                    Hashtable params = new Hashtable();
                    params.put("role", role == null ? "null" : role);
                    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE,
                        "Role is not present in the Database", params);
                }
                return false;
            } else {
                // Depth 0 stands for the owner itself. This call dispatches to the overridable
                // four-argument form.
                return isInRole(session, owner, role, 0);
            }
        } //end of isInRole()   

        /**
         * The fetched object is discarded; the result depends only on whether getObject throws
         * UamsNotFoundException. Other exceptions from the manager propagate instead of becoming
         * false.
         */
        protected boolean doesExist(Object session, String role) 
            throws UamsException {
            try {
                role_manager.getObject(session, role);
                return true;
            } catch (UamsNotFoundException e) {
                if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                    Hashtable params = new Hashtable();
                    params.put("role", role == null ? "null" : role);
                    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE,
                        "Role is not present in the database", params);
                }
                return false;
            }
        } //end of doesExist()

        public UamsEnumeration getRoles(Object session, String ticket)
            throws UamsException {
            UamsSession owner = null;

            if (FieldLengthValidator.checkStrMaxLen(ticket))
                throw new UamsVerificationException(
                    "Ticket string is too long.");

            if (session instanceof String)
                if (FieldLengthValidator.checkStrMaxLen((String) session))
                    throw new UamsVerificationException(
                        "Session string is too long.");

            // The ticket is resolved with null as the session argument of that call, and the
            // resulting session object acts as the role player for the listing.
            owner = sessCtrService.getSession(null, ticket);

            return getRoles(session, owner);
        } //end of getRoles()

        /**
         * Runs the same checks and ticket resolution as getRoles, plus the role length check. It
         * then delegates to the owner-based isInRole, which adds the existence check.
         */
        public boolean isInRole(Object session, String ticket, String role)
            throws UamsException {
            UamsSession owner = null;

            if (FieldLengthValidator.checkStrMaxLen(role))
                throw new UamsVerificationException(
                    "Role string is too long.");

            if (FieldLengthValidator.checkStrMaxLen(ticket))
                throw new UamsVerificationException(
                    "Ticket string is too long.");

            if (session instanceof String)
                if (FieldLengthValidator.checkStrMaxLen((String) session))
                    throw new UamsVerificationException(
                        "Session string is too long.");

            owner = sessCtrService.getSession(null, ticket);

            return isInRole(session, owner, role);
        } //end of isInRole(Object session, String ticket, String role)

        /**
         * Expands each direct role in turn and merges the results in order, so a role's
         * descendants come before it and earlier direct roles' trees come first. Example at the
         * default depth: the owner holds A, A holds B and C, and B holds D; the result is D, B, C,
         * A. owner must not be null.
         */
        public UamsEnumeration getRoles(Object session, UamsRolePlayer owner)
            throws UamsException {
            List res = new ArrayList();

            if (session instanceof String) {
                if (FieldLengthValidator.checkStrMaxLen((String) session))
                    throw new UamsVerificationException(
                        "Session string is too long.");
            }

            Enumeration roles = owner.getRoles();
            // Shared by the whole call, so a role reached through an earlier branch is not
            // expanded again. The first path that reaches a role decides the depth at which that
            // role's own names are expanded.
            HashSet enteredRoles = new HashSet();
            while (roles.hasMoreElements()) {
                String temp = (String) roles.nextElement();
                UamsRole player = null;
                try {
                    player = (UamsRole) role_manager.getObject(session, temp);
                    //Avoid loop in hierarchy. Eventually, we'll try to check 
                    //each role. So, entering root role will prevent from check
                    //any parent role.
                    enteredRoles.add(temp);
                } catch (UamsNotFoundException e) {
                    //For the present, we just ignore the incident . A better
                    // way may be to have DebugLogging when the following error
                    // occurs.
                    continue;
                }

                // Each direct role starts at depth 0, so the depth budget restarts for every
                // direct role.
                List roleList = listRoles(session, player, 0, enteredRoles);
                copyList(res, roleList);
            }
            // An owner with no resolvable roles yields an empty enumeration rather than null.
            // Direct roles that fail to resolve are left out of the result.
            return new UamsArrayEnumeration(res.toArray());
        } //end of getRoles(Object session, UamsRolePlayer owner)

        /**
         * Starts each search with a fresh visited map, so nothing carries over between calls. The
         * recursion runs in the private overload, so an override of this method sees only the
         * depth-0 entry.
         */
        protected boolean isInRole(Object session, UamsRolePlayer owner,
            String role, int depth) throws UamsException {
            return isInRole(session, owner, role, depth, new HashMap());
        }

        /**
         * Matches the player's own names before expanding any of them, and returns true on the
         * first match found depth-first. visited maps each role name to the smallest depth at
         * which it has been expanded in this search.
         */
        private boolean isInRole(Object session, UamsRolePlayer owner,
            String role, int depth, Map visited) throws UamsException {
            if (isInImmediateRole(owner, role)) {
                return true;
            }

            Enumeration roles = owner.getRoles();
            // The depth check sits in the loop condition, so a role at depth == searchDepth still
            // has its immediate roles matched but is not expanded. A role already expanded at the
            // same or a shallower depth is skipped, so cycles do not multiply the search.
            while (roles.hasMoreElements() && (depth < searchDepth)) {
                String temp = (String) roles.nextElement();
                Integer seen = (Integer) visited.get(temp);
                // Example: A is first expanded at depth 3 and recorded as 3. Reaching it later
                // from a depth-0 player gives depth + 1 = 1, which is smaller, so A is expanded
                // again and recorded as 1. Reaching it again at depth 1 or deeper is skipped.
                if (seen != null && seen.intValue() <= depth + 1)
                    continue;
                UamsRole player = null;
                try {
                    player = (UamsRole) role_manager.getObject(session, temp);
                } catch (UamsNotFoundException e) {
                    //For the present, we just ignore the incident . A better
                    // way may be to have DebugLogging when the following error
                    // occurs.
                    continue;
                }

                // Recorded after a successful lookup and before recursing, so a cycle back to this
                // role from inside its own subtree hits the skip check. Names that fail to resolve
                // are never recorded and are looked up again each time they appear.
                visited.put(temp, new Integer(depth + 1));
                if (isInRole(session, player, role, depth + 1, visited)) {
                    return true;
                }
            }
            return false;
        } //end of isInRole(Object session, UamsRolePlayer owner, String role, int depth)
		
        /**
         * Compares with equals on the requested name, so role must not be null. Matching is exact
         * and case-sensitive. Names are not looked up, so a held name matches even when no role
         * object for it exists.
         */
        protected boolean isInImmediateRole(
                 UamsRolePlayer owner, String role) {
            Enumeration roles = owner.getRoles();
            while(roles.hasMoreElements()){
                if(role.equals(roles.nextElement())){
                     return true;
                }
            }
            return false;
        } //end of isInImmediateRole

        /**
         * Returns the names below role, down to searchDepth, followed by role's own name. A child
         * is added to enteredRoles only after its lookup succeeds and before the descent, which
         * stops cycles from recursing.
         */
        protected List listRoles(Object session, UamsRole role, int depth,
                                Set enteredRoles)
                throws UamsException {
            String name = role.getName();
            ArrayList res = new ArrayList();

            Enumeration roles = role.getRoles();

            while(roles.hasMoreElements() && (depth < searchDepth)) {
                String temp = (String)roles.nextElement();
                if (enteredRoles.contains(temp))
                    continue;
                UamsRole player = null;
                try {
                    player = (UamsRole) role_manager.getObject(session, temp);
                    //Avoid loop in hierarchy. Eventually, we'll try to check 
                    //each role. So, entering root role will prevent from check
                    //any parent role.
                    enteredRoles.add(temp);
                } catch (UamsNotFoundException e) {
                    //For the present, we just ignore the incident . A better
                    // way may be to have DebugLogging when the following error
                    // occurs.
                    continue;
                }

                List roleList = listRoles(session, player, depth+1,
                                          enteredRoles);
                copyList(res, roleList);
            }

            // Added after the children, so the list is in post-order and always ends with this
            // role. At depth == searchDepth the loop does nothing and the result is just this
            // name.
            res.add(name);

            return res;
        }
        

        /**
         * Appends only the names not yet in res, keeping first-seen order. Each contains call
         * scans res, so the cost grows with the square of the list length.
         */
        protected void copyList(List res, List roleList) {
            for (Iterator iter = roleList.iterator(); iter.hasNext();) {
                Object role = iter.next();
                if (!res.contains(role))
                    res.add(role);
            }
        }
    }

    /**
     * createService hands out this subclass. Because the base methods call each other through
     * overridable methods, every recursive listRoles and copyList call also logs entry
     * and exit at its own depth.
     */
    protected class TraceRoleHierarchyService extends RoleHierarchyService {

        protected TraceRoleHierarchyService() {
            super();
        }

        public boolean isInRole(Object session, String ticket, String role)
            throws UamsException {
            // The guard skips building the parameter table when debug logging for this facility is
            // off.
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                // Hashtable rejects null values, so each null argument is logged as the string
                // "null".
                Hashtable params = new Hashtable();
                params.put("session", session == null ? "null" : session);
                params.put("ticket", ticket == null ? "null" : ticket);
                params.put("role", role == null ? "null" : role);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
            }

            // The base method reaches isInRole(session, owner, role) through dispatch, so the
            // override below logs a nested entry and exit pair.
            boolean returnObject = super.isInRole(session, ticket, role);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        protected boolean isInRole(Object session, UamsRolePlayer owner,
            String role, int depth) throws UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("session", session == null ? "null" : session);
                params.put("owner", owner == null ? "null" : owner);
                params.put("role", role == null ? "null" : role);
                // depth is logged as passed; from the base three-argument isInRole it is always 0.
                params.put("depth", new Integer(depth));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
            }

            boolean returnObject =
                super.isInRole(session, owner, role, depth);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        public boolean isInRole(Object session, UamsRolePlayer owner,
            String role) throws UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("session", session == null ? "null" : session);
                params.put("owner", owner == null ? "null" : owner);
                params.put("role", role == null ? "null" : role);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
            }

            boolean returnObject = super.isInRole(session, owner, role);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        protected boolean doesExist(Object session, String role) 
                throws UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("session", session == null ? "null" : session);
                params.put("role", role == null ? "null" : role);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
            }

            // The base doesExist has already logged this message for a missing role. Through
            // isInRole, one missing role is therefore reported three times in all.
            boolean returnObject = super.doesExist(session, role);
            if (!returnObject && DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("role", role == null ? "null" : role);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE,
                    "Role is not present in the database", params);
            }

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        public UamsEnumeration getRoles(Object session, UamsRolePlayer owner)
            throws UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("session", session == null ? "null" : session);
                params.put("owner", owner == null ? "null" : owner);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
            }

            // When reached from getRoles(session, ticket) through dispatch, its entry and exit
            // lines appear nested inside that call's pair.
            UamsEnumeration returnObject = super.getRoles(session, owner);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject",
                    returnObject == null ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        public UamsEnumeration getRoles(Object session, String ticket)
            throws UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("session", session == null ? "null" : session);
                params.put("ticket", ticket == null ? "null" : ticket);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
            }

            UamsEnumeration returnObject = super.getRoles(session, ticket);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject",
                    returnObject == null ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        protected boolean isInImmediateRole(
                        UamsRolePlayer rolePlayer, String role) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("rolePlayer",
                    rolePlayer == null ? "null" : rolePlayer);
                params.put("role", role == null ? "null" : role);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
            }

            // Called once for each player the membership search visits, so these lines trace every
            // level of the search even though the recursive isInRole calls are not logged.
            boolean returnObject =
                   super.isInImmediateRole(rolePlayer, role);


            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        protected List listRoles(Object session, UamsRole role, int depth,
                                 Set enteredRoles)
                                                           throws
                                                           UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("session", session == null ? "null" : session);
                params.put("role", role == null ? "null" : role);
                params.put("depth", new Integer(depth));
                // enteredRoles is the live set shared across the whole getRoles call, so it grows
                // between the entry lines of nested calls.
                params.put("enteredRoles", enteredRoles == null ? "null" : enteredRoles);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
            }

            List returnObject =
                   super.listRoles(session, role, depth, enteredRoles);


            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", returnObject == null ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        protected void copyList(List res, List roleList) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("res", res == null ? "null" : res);
                params.put("roleList", roleList == null ? "null" : roleList);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
            }

            // Called once for each expanded child and once for each direct role, so every merge
            // step is logged.
            super.copyList(res, roleList);


            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
                Hashtable params = new Hashtable();
                // The exit line carries an empty parameter table because copyList returns nothing.
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
            }
        }
    }
}
