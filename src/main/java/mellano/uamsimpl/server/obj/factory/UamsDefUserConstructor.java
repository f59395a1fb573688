package mellano.uamsimpl.server.obj.factory;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.impl.UamsDefUserUpdator;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * <code>UamsDefUserConstructor</code>
 * This class implements the UamsObjectConstructor interface
 * and can be used to create UamsUser objects.
 *
*/
public class UamsDefUserConstructor implements UamsObjectConstructor {

  /** 
   * <code>newObject</code> creates a new implementation of the UamsObject
   * interface.
   *
   * @param name the object name
   * @param spec an specification of the object state. 
   *             Note that the state of the object is not completely
   *             specified by the name. An object specification should be
   *             used to provide additional information for the creation
   *             of the object.
   * @return an implementation of the UamsObject interface. The implemented
   *             object is of some a subclass of UamsObject or of a class
   *             obtained by decorating a subclass of UamsObject. 
   * @exception UamsException <code>UamsException</code>
   */
  public UamsObject newObject(String name, UamsObjectSpec spec) 
    throws UamsIllegalArgumentException, UamsException {

    // Same name rule as for roles: null, empty or whitespace-only names fail, and a name that
    // passes is kept untrimmed.
    if (name == null || name.trim().equals("")) {
	  UamsIllegalArgumentException e =
	    new UamsIllegalArgumentException(800002);
	  // The error is logged here before it is thrown, so it reaches the debug log whatever the
	  // caller does with it.
	  DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, e);
	  throw e;
    }

	  UamsUser user = new UamsUserImpl(name);

	  // A null or non-hashtable spec is ignored, and the user then holds only its name.
	  if (spec instanceof UamsObjectHashtableSpec) 
              (new UamsDefUserUpdator()).update(user, spec);
 
          return user;
  }

}
