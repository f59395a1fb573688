/*
 * Gives policy code, during a check, a storage resource, the role hierarchy, role and namespace
 * object managers, an object factory, a name helper, a data manager and a ticket helper, plus a
 * key-value scratch store.
 */
package mellano.uams.authz.policy;

import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uams.obj.UamsResource;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectManager;

// Services and scratch properties a policy and its rules see during one check.
public interface UamsPolicyOperationalContext {
	UamsResource getStorageResource();
	UamsRoleHierarchyService getRoleHierarchyService();
	/**
	 * The role and namespace accessors return the same UamsObjectManager type; which manager backs
	 * each one is the implementation's choice.
	 */
	UamsObjectManager getRoleManagerService();
	UamsObjectManager getNamespaceManagerService();
	UamsObjectFactory getObjectFactoryService();
	UamsObjectNameHelper getUamsObjectNameHelper();
	UamsDataManager getUamsDataManager();
	UamsTicketHelper getUamsTicketHelper();
	/**
	 * These property methods mirror UamsPropertiesOwner, but this interface does not extend it.
	 */
	Object getProperty(String key);
	Object getProperty(String key, Object defaultValue);
	boolean setProperty(String key, Object val);
	Object removeProperty(String key);
}
