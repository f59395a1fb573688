package mellano.uamsimpl.server.obj.factory;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.impl.UamsDefRoleUpdator;

/**
 * <code>UamsDefRoleConstructor</code>
 * This class implements the UamsObjectConstructor interface
 * and can be used lo create UamsRole objects.
 *
*/
public class UamsDefRoleConstructor implements UamsObjectConstructor {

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

    // Null, empty and all-whitespace names are rejected. A name that passes keeps any surrounding
    // spaces, because trim() is used only for the test.
    if (name == null || name.trim().equals(""))
      throw new UamsIllegalArgumentException("Illegal role name.");

    UamsRole urole = new UamsRoleImpl(name);

    // Only a hashtable spec fills in role state. With a null spec or any other spec type, the role
    // carries just its name.
    if (spec instanceof UamsObjectHashtableSpec) 
     (new UamsDefRoleUpdator()).update(urole, spec);

    return urole;
  }
  
}
